/*
 * Checks that placeholder scanning returns each ${...} key in the order met, including keys nested
 * in defaults and inside #{...}. It trims keys, skips blank and unclosed ones, and gives an empty
 * list for null.
 */
package com.talmefen.engine.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaceholdersTest {

    @Test
    void keysInOrderWithNestedDefaultsAndExpressions() {
        List<Placeholders.Key> keys = Placeholders.keys("${a:${b:x}} #{${c} * 2} ${ :d} ${ e.f } ${open");
        assertEquals(List.of(new Placeholders.Key("a", "${b:x}"), new Placeholders.Key("b", "x"),
                new Placeholders.Key("c", null), new Placeholders.Key("e.f", null)), keys);
        assertEquals(List.of(), Placeholders.keys(null));
    }
}
