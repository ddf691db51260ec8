package com.talmefen.engine.spring;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The bean definitions, scans, imports and placeholder keys of an XML bean file.
 *
 * <p>A tolerant scan of tags and attributes rather than an XML parser: positions
 * are exact, and a file that is not well formed (it may be half edited) gives
 * what can be read of it.</p>
 */
final class XmlBeans {

    /** An attribute value and its offset in the text. */
    private record Value(String text, int offset) {
    }

    /** An open element: its local name, the profiles in force, and for a bean its class. */
    private record Open(String name, List<String> profiles, String beanClass) {
    }

    private final String text;
    private final String uri;
    private final LineIndex lines;
    private final Facts out = new Facts();
    private final Deque<Open> open = new ArrayDeque<>();
    /** Generated names already given, per class. */
    private final Map<String, Integer> generated = new HashMap<>();
    /** {name, alias} pairs of alias elements, applied at the end. */
    private final List<String[]> aliases = new ArrayList<>();

    private XmlBeans(String text, String uri) {
        this.text = text;
        this.uri = uri;
        this.lines = new LineIndex(text);
    }

    static Facts parse(String text, String uri) {
        XmlBeans x = new XmlBeans(text, uri);
        x.scan();
        for (String[] a : x.aliases) {
            for (Facts.BeanDef b : x.out.beans) {
                if (a[0].equals(b.name) || b.aliases.contains(a[0])) {
                    if (!b.aliases.contains(a[1]))
                        b.aliases.add(a[1]);
                    break;
                }
            }
        }
        return x.out;
    }

    private void scan() {
        int i = 0;
        while (i < text.length()) {
            int lt = text.indexOf('<', i);
            if (lt < 0) {
                text(i, text.length());
                return;
            }
            text(i, lt);
            if (text.startsWith("<!--", lt)) {
                i = after(lt, "-->");
            } else if (text.startsWith("<![CDATA[", lt)) {
                int end = text.indexOf("]]>", lt);
                text(lt + 9, end < 0 ? text.length() : end);
                i = after(lt, "]]>");
            } else if (text.startsWith("<?", lt) || text.startsWith("<!", lt)) {
                i = after(lt, ">");
            } else if (text.startsWith("</", lt)) {
                int gt = text.indexOf('>', lt);
                close(local(text.substring(lt + 2, gt < 0 ? text.length() : gt).strip()));
                i = gt < 0 ? text.length() : gt + 1;
            } else {
                i = element(lt + 1);
            }
        }
    }

    /** The index after the next {@code end} from {@code from}, or the text's end. */
    private int after(int from, String end) {
        int at = text.indexOf(end, from);
        return at < 0 ? text.length() : at + end.length();
    }

    private void close(String name) {
        // An end tag that matches no open element is ignored; one that does also closes the
        // elements left open inside it.
        if (open.stream().noneMatch(o -> o.name.equals(name)))
            return;
        Open o;
        do {
            o = open.pop();
        } while (!o.name.equals(name));
    }

    /** Reads the start tag whose name begins at {@code i}; returns the index after the tag. */
    private int element(int i) {
        int start = i;
        while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '>' && text.charAt(i) != '/')
            i++;
        String name = local(text.substring(start, i));
        Map<String, Value> attributes = new LinkedHashMap<>();
        boolean empty = false;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '>') {
                i++;
                break;
            } else if (c == '/' && text.startsWith("/>", i)) {
                empty = true;
                i += 2;
                break;
            } else {
                i = attribute(i, attributes);
            }
        }
        if (name.isEmpty())
            return i;
        Open parent = open.peek();
        List<String> profiles = parent == null ? List.of() : parent.profiles;
        Value profile = attributes.get("profile");
        if (name.equals("beans") && profile != null)
            profiles = split(profile.text);
        Value cls = attributes.get("class");
        if (name.equals("bean") && parent != null && parent.name.equals("beans"))
            bean(attributes, profiles);
        definitions(name, attributes, parent);
        for (Value v : attributes.values())
            keys(v.text, v.offset, v.text.length());
        if (!empty)
            open.push(new Open(name, profiles, name.equals("bean") && cls != null ? cls.text.strip() : null));
        return i;
    }

    /** Reads one attribute into {@code attributes}; returns the index after it. */
    private int attribute(int i, Map<String, Value> attributes) {
        int start = i;
        while (i < text.length() && "=>/ \t\r\n".indexOf(text.charAt(i)) < 0)
            i++;
        // A stray character that starts no name is stepped over.
        if (i == start)
            return i + 1;
        String name = local(text.substring(start, i));
        while (i < text.length() && Character.isWhitespace(text.charAt(i)))
            i++;
        if (i >= text.length() || text.charAt(i) != '=')
            return i;
        i++;
        while (i < text.length() && Character.isWhitespace(text.charAt(i)))
            i++;
        if (i >= text.length())
            return i;
        char quote = text.charAt(i);
        if (quote != '"' && quote != '\'') {
            int from = i;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '>')
                i++;
            attributes.put(name, new Value(text.substring(from, i), from));
            return i;
        }
        int end = text.indexOf(quote, i + 1);
        if (end < 0)
            end = text.length();
        attributes.put(name, new Value(text.substring(i + 1, end), i + 1));
        return Math.min(end + 1, text.length());
    }

    /** A top-level bean definition. */
    private void bean(Map<String, Value> attributes, List<String> profiles) {
        Facts.BeanDef b = new Facts.BeanDef();
        Value id = attributes.get("id");
        Value name = attributes.get("name");
        Value cls = attributes.get("class");
        List<String> names = new ArrayList<>();
        if (id != null && !id.text.isBlank())
            names.add(id.text.strip());
        if (name != null)
            for (String n : split(name.text))
                if (!names.contains(n))
                    names.add(n);
        String type = cls == null || cls.text.isBlank() ? null : cls.text.strip();
        // A bean made by another bean's factory method is of a type the file does not name.
        b.type = attributes.containsKey("factory-bean") ? null : type;
        b.declaringType = b.type;
        if (names.isEmpty() && type != null) {
            // The generated name is the class with a counter, and the first also answers to the
            // class name.
            int n = generated.merge(type, 1, Integer::sum) - 1;
            names.add(type + "#" + n);
            if (n == 0)
                names.add(type);
        }
        b.name = names.isEmpty() ? null : names.get(0);
        if (names.size() > 1)
            b.aliases.addAll(names.subList(1, names.size()));
        b.primary = "true".equals(string(attributes, "primary"));
        b.autowireCandidate = !"false".equals(string(attributes, "autowire-candidate"));
        b.isAbstract = "true".equals(string(attributes, "abstract"));
        b.profiles.addAll(profiles);
        b.kind = "xml";
        b.language = "xml";
        Value at = id != null ? id : name != null ? name : cls;
        b.loc = at != null ? loc(at.offset, at.text.length()) : null;
        out.beans.add(b);
    }

    /** Scans, imports and aliases. */
    private void definitions(String name, Map<String, Value> attributes, Open parent) {
        Value v;
        switch (name) {
            case "component-scan" -> scan("componentScan", attributes.get("base-package"));
            // The mybatis namespace's scan element.
            case "scan" -> scan("mapperScan", attributes.get("base-package"));
            case "import" -> {
                if ((v = attributes.get("resource")) != null)
                    out.importResources.computeIfAbsent(uri, k -> new LinkedHashSet<>()).add(v.text.strip());
            }
            case "alias" -> {
                if (attributes.get("name") != null && attributes.get("alias") != null)
                    aliases.add(new String[] { string(attributes, "name"), string(attributes, "alias") });
            }
            case "property" -> {
                // A mapper scanner configured as a plain bean.
                if (parent != null && parent.beanClass != null && parent.beanClass.endsWith("MapperScannerConfigurer")
                        && "basePackage".equals(string(attributes, "name")))
                    scan("mapperScan", attributes.get("value"));
            }
            default -> {
            }
        }
    }

    private void scan(String kind, Value packages) {
        if (packages == null)
            return;
        Facts.ScanSpec s = new Facts.ScanSpec();
        s.kind = kind;
        s.packages.addAll(split(packages.text));
        s.loc = loc(packages.offset, packages.text.length());
        out.scans.add(s);
    }

    /** Placeholder keys in text between tags. */
    private void text(int from, int to) {
        if (to > from && text.substring(from, to).contains("${")) {
            String t = text.substring(from, to);
            int lead = t.length() - t.stripLeading().length();
            keys(t.strip(), from + lead, t.strip().length());
        }
    }

    private void keys(String value, int offset, int length) {
        for (Placeholders.Key k : Placeholders.keys(value)) {
            Facts.KeyUse use = new Facts.KeyUse();
            use.key = k.key();
            use.defaultValue = k.defaultValue();
            use.loc = loc(offset, length);
            out.keyUses.add(use);
        }
    }

    private Loc loc(int offset, int length) {
        return Loc.of(uri, lines, offset, length);
    }

    private static String string(Map<String, Value> attributes, String name) {
        Value v = attributes.get(name);
        return v == null ? null : v.text.strip();
    }

    /** A list attribute: names or packages separated by commas, semicolons or blanks. */
    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split("[,;\\s]+"))
            if (!p.isEmpty())
                out.add(p);
        return out;
    }

    /** The name without its namespace prefix. */
    private static String local(String name) {
        return name.substring(name.indexOf(':') + 1);
    }
}
