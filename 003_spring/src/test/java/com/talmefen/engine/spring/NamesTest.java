/*
 * Checks the name helpers against the forms asserted below. Relaxed keys fold case, dashes and
 * underscores so that each spelling gives one key, while bracketed parts keep their text.
 */
package com.talmefen.engine.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NamesTest {

    @Test
    void relaxedFormIsOneKeyForEverySpelling() {
        for (String k : new String[] { "server.max-http-header-size", "server.maxHttpHeaderSize",
                "SERVER.MAX_HTTP_HEADER_SIZE", "server.maxhttpheadersize" })
            assertEquals("server.maxhttpheadersize", Names.relaxed(k), k);
        // Indexes and bracketed map keys are kept as written.
        assertEquals("logging.level[com.Foo-Bar]", Names.relaxed("logging.level[com.Foo-Bar]"));
        // Only the text outside brackets is folded, so "first-Name" becomes "firstname" and "[0]"
        // stays as written.
        assertEquals("my.list[0].firstname", Names.relaxed("my.list[0].first-Name"));
        assertEquals(Names.relaxed("ALWAYS"), Names.relaxed("always"));
    }

    @Test
    void beanAndPropertyNames() {
        assertEquals("myService", Names.beanName("com.x.MyService"));
        // A simple name that starts with two capitals keeps its case, unlike MyService, which
        // becomes myService.
        assertEquals("URLCodec", Names.beanName("com.x.URLCodec"));
        assertEquals("outer.Inner", Names.beanName("a.Outer$Inner"));
        assertEquals("max-size", Names.kebab("maxSize"));
        assertEquals("maxSize", Names.camel("max-size"));
        assertEquals("Map<String,Duration>", Names.simple("java.util.Map<java.lang.String,java.time.Duration>"));
    }
}
