/*
 * Checks PropsDoc.parse on properties and YAML text. It asserts the flattened keys in order, their
 * unescaped or unquoted values, their positions, the complex flag for values spread over lines,
 * and the document index after each separator. yamlParent is checked against raw lines, and the
 * last test parses every prefix of the samples.
 */
package com.talmefen.engine.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropsDocTest {

    static final String PROPERTIES = """
            # comment
            server.port = 8080
            app.name:demo
            a\\=b=c\\u0041
            multi=one \\
                two
            #---
            spring.config.activate.on-profile=dev
            """;

    static final String YAML = """
            server:
              port: "8080"   # quoted
            spring:
              profiles:
                active: dev
            list:
              - name: 'a # b'
                port: 1
              - b
            compact:
            - x
            text: |
              line1
                line2
            url: http://x#frag
            ---
            spring.config.activate.on-profile: dev
            """;

    private static Map<String, PropsDoc.Entry> byKey(PropsDoc doc) {
        Map<String, PropsDoc.Entry> out = new LinkedHashMap<>();
        doc.entries.forEach(e -> out.put(e.key, e));
        return out;
    }

    private static void span(PropsDoc.Entry e, int line, int keyStart, int keyEnd, int valueStart, int valueEnd) {
        assertEquals(line + " " + keyStart + " " + keyEnd + " " + valueStart + " " + valueEnd,
                e.line + " " + e.keyStart + " " + e.keyEnd + " " + e.valueStart + " " + e.valueEnd, e.key);
    }

    @Test
    void propertiesWithPositionsEscapesContinuationsAndDocuments() {
        Map<String, PropsDoc.Entry> e = byKey(PropsDoc.parse(PROPERTIES, false));
        assertEquals("[server.port, app.name, a=b, multi, spring.config.activate.on-profile]", e.keySet().toString());
        span(e.get("server.port"), 1, 0, 11, 14, 18);
        assertEquals("8080", e.get("server.port").value);
        span(e.get("app.name"), 2, 0, 8, 9, 13);
        assertEquals("cA", e.get("a=b").value);
        assertEquals("one two", e.get("multi").value);
        assertTrue(e.get("multi").complex);
        assertEquals(0, e.get("multi").document);
        assertEquals(1, e.get("spring.config.activate.on-profile").document);
    }

    @Test
    void yamlPathsListsScalarsAndDocuments() {
        PropsDoc doc = PropsDoc.parse(YAML, true);
        Map<String, PropsDoc.Entry> e = byKey(doc);
        assertEquals(List.of("server", "server.port", "spring", "spring.profiles", "spring.profiles.active", "list",
                "list[0].name", "list[0].port", "list[1]", "compact", "compact[0]", "text", "url",
                "spring.config.activate.on-profile"), List.copyOf(e.keySet()));
        assertNull(e.get("server").value);
        // Quotes are removed from the value, and the value's span covers them.
        assertEquals("8080", e.get("server.port").value);
        span(e.get("server.port"), 1, 2, 6, 8, 14);
        assertFalse(e.get("server.port").complex);
        assertEquals("a # b", e.get("list[0].name").value);
        assertEquals("1", e.get("list[0].port").value);
        assertEquals("b", e.get("list[1]").value);
        span(e.get("list[1]"), 8, 2, 3, 4, 5);
        assertEquals("x", e.get("compact[0]").value);
        // The literal block keeps the line break and the two spaces of extra indent, and the value
        // ends without a final newline.
        assertEquals("line1\n  line2", e.get("text").value);
        assertTrue(e.get("text").complex);
        assertEquals("http://x#frag", e.get("url").value);
        assertEquals(1, e.get("spring.config.activate.on-profile").document);
        // The keys that enclose a column, read from the raw lines above.
        assertEquals("spring.profiles", doc.yamlParent(4, 4));
        assertEquals("list", doc.yamlParent(7, 4));
        assertEquals("compact", doc.yamlParent(11, 2));
        assertEquals("", doc.yamlParent(16, 0));
    }

    @Test
    void halfTypedTextNeverFails() {
        // The third text mixes flow brackets, an unclosed quote, a dash line with colons and a
        // cut-off unicode escape. end % 7 and end % 5 vary the line and column passed to
        // yamlParent.
        for (String text : new String[] { PROPERTIES, YAML, "a: [b,\n  c]\nd: \"e\n  f\"\n- : :\n\\u12" })
            for (int end = 0; end <= text.length(); end++) {
                PropsDoc.parse(text.substring(0, end), true).yamlParent(end % 7, end % 5);
                PropsDoc.parse(text.substring(0, end), false);
            }
    }
}
