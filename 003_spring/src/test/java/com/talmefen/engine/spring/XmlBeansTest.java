/*
 * Checks XmlBeans.parse on one XML bean file. It asserts the beans with their names, aliases,
 * types, flags and profiles, the component-scan packages, the imports keyed by the file's URI, and
 * the placeholder keys used in attribute values. A second test parses every prefix and some broken
 * snippets without failing.
 */
package com.talmefen.engine.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class XmlBeansTest {

    static final String XML = """
            <?xml version="1.0"?>
            <beans xmlns:context="http://www.springframework.org/schema/context">
              <!-- <bean id="commented" class="x.Y"/> -->
              <context:component-scan base-package="com.a, com.b"/>
              <import resource="classpath:more.xml"/>
              <bean id="store" name="s1,s2" class="com.x.Store" primary="true">
                <property name="url" value="${db.url:jdbc:h2:mem}"/>
                <property name="inner"><bean class="com.x.Inner"/></property>
              </bean>
              <bean class="com.x.Plain" autowire-candidate="false"/>
              <bean id="made" factory-bean="store" factory-method="make"/>
              <alias name="store" alias="shop"/>
              <beans profile="dev,qa">
                <bean id="devOnly" class="com.x.Dev"/>
              </beans>
            </beans>
            """;

    @Test
    void beansScansImportsAndKeys() {
        Facts f = XmlBeans.parse(XML, "file:///b.xml");
        // The commented-out bean and the inner bean under a property are not listed. The unnamed
        // bean is named after its class plus "#0".
        assertEquals(List.of("store", "com.x.Plain#0", "made", "devOnly"), f.beans.stream().map(b -> b.name).toList());
        Facts.BeanDef store = f.beans.get(0);
        // Aliases come first from name's comma list, then from the alias element that points at
        // store.
        assertEquals(List.of("s1", "s2", "shop"), store.aliases);
        assertEquals("com.x.Store", store.type);
        assertTrue(store.primary);
        assertEquals("5:12-5:17", store.loc.line + ":" + store.loc.character + "-" + store.loc.endLine + ":" + store.loc.endCharacter);
        assertFalse(f.beans.get(1).autowireCandidate);
        assertEquals(List.of("com.x.Plain"), f.beans.get(1).aliases);
        // The factory-bean definition has no class attribute, so its type stays null.
        assertNull(f.beans.get(2).type);
        assertEquals(List.of("dev", "qa"), f.beans.get(3).profiles);
        assertEquals(List.of("com.a", "com.b"), f.scans.get(0).packages);
        assertEquals("{file:///b.xml=[classpath:more.xml]}", f.importResources.toString());
        assertEquals("db.url=jdbc:h2:mem@6", f.keyUses.get(0).key + "=" + f.keyUses.get(0).defaultValue + "@" + f.keyUses.get(0).loc.line);
    }

    @Test
    void badXmlGivesWhatCanBeRead() {
        for (int end = 0; end <= XML.length(); end++)
            XmlBeans.parse(XML.substring(0, end), "file:///b.xml");
        for (String bad : new String[] { "<", "</>", "<<bean id=", "<bean id='x", "<beans><bean/></x></beans>", "a < b > c ${" })
            XmlBeans.parse(bad, "file:///b.xml");
    }
}
