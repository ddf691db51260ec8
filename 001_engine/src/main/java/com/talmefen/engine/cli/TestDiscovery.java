package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Finds the tests in source text, without compiling it, by a structural scan over tokens.
 *
 * <p>A test that is not discovered (an unusual annotation, a multi-line declaration)
 * is simply left out of the result.
 */
final class TestDiscovery {

    private static final Set<String> TEST_ANNOTATIONS = Set.of(
        "Test", "ParameterizedTest", "RepeatedTest", "TestFactory", "TestTemplate",
        "Property", "Example");

    private static final Set<String> TYPE_KEYWORDS =
        Set.of("class", "interface", "enum", "record", "object", "trait");

    /** A type or test method found by {@link #parse}. */
    static final class TestItem {
        String name;
        /** {@code a.b.Outer$Inner}: what a test task accepts and what resolves to a class. */
        String qualifiedName;
        int line, column, length;
        boolean nested;
        final List<TestItem> methods = new ArrayList<>();
        final List<TestItem> types = new ArrayList<>();
        boolean classLevelTest; // @RunWith, or @Test on the class itself outside Scala
        boolean junit3;
        boolean isAbstract;

        boolean isTestClass() {
            // An abstract type, interface or trait is never reported, even when it declares tests;
            // a type with only test-holding nested types is reported.
            return !isAbstract && (classLevelTest || !methods.isEmpty()
                || types.stream().anyMatch(TestItem::isTestClass));
        }
    }

    private record Token(String text, int line, int column, boolean word) {}

    private TestDiscovery() {}

    static JsonArray find(String text, boolean scala) {
        JsonArray out = new JsonArray();
        for (TestItem type : parse(text, scala)) addType(out, type);
        return out;
    }

    private static void addType(JsonArray out, TestItem type) {
        if (!type.isTestClass()) return;
        JsonObject t = new JsonObject();
        t.addProperty("name", type.qualifiedName);
        t.addProperty("simpleName", type.name);
        t.add("range", range(type));
        JsonArray methods = new JsonArray();
        for (TestItem m : type.methods) {
            JsonObject method = new JsonObject();
            method.addProperty("name", m.name);
            method.add("range", range(m));
            methods.add(method);
        }
        t.add("methods", methods);
        out.add(t);
        for (TestItem nested : type.types) addType(out, nested);
    }

    /**
     * The range covers only the name token on one line; columns are 0-based character offsets
     * within the line.
     */
    private static JsonObject range(TestItem item) {
        JsonObject start = new JsonObject();
        start.addProperty("line", item.line);
        start.addProperty("character", item.column);
        JsonObject end = new JsonObject();
        end.addProperty("line", item.line);
        end.addProperty("character", item.column + item.length);
        JsonObject range = new JsonObject();
        range.add("start", start);
        range.add("end", end);
        return range;
    }

    /** The top-level types of the source, with their nested types and test methods. */
    static List<TestItem> parse(String text, boolean scala) {
        List<Token> tokens = tokenize(text, scala);
        List<TestItem> top = new ArrayList<>();
        String pkg = "";
        Deque<TestItem> types = new ArrayDeque<>();
        Deque<Integer> typeDepths = new ArrayDeque<>();
        int depth = 0;
        List<String> annotations = new ArrayList<>();
        List<String> modifiers = new ArrayList<>();
        // The declared type whose opening '{' has not been seen yet.
        TestItem pendingType = null;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            String s = t.text();
            if (s.equals("package") && depth == 0 && types.isEmpty()) {
                StringBuilder name = new StringBuilder();
                int j = qualifiedName(tokens, i + 1, name);
                // Scala allows chained package clauses, which concatenate; in other languages a
                // later package statement replaces the earlier one.
                pkg = pkg.isEmpty() || !scala ? name.toString() : pkg + "." + name;
                i = j - 1;
            } else if (s.equals("@")) {
                StringBuilder qualified = new StringBuilder();
                int j = qualifiedName(tokens, i + 1, qualified);
                // Only the last segment of the annotation's name counts.
                String last = qualified.isEmpty() ? null
                    : qualified.substring(qualified.lastIndexOf(".") + 1);
                // `@interface Marker {}` is a declaration, not an annotation.
                if (last != null && !last.equals("interface")) annotations.add(last);
                // Skip the argument list so its identifiers are never read as declarations.
                if (j < tokens.size() && tokens.get(j).text().equals("(")) j = skipParens(tokens, j);
                i = j - 1;
            } else if (s.equals("{")) {
                depth++;
                if (pendingType != null) {
                    types.push(pendingType);
                    typeDepths.push(depth);
                    pendingType = null;
                }
                annotations.clear();
                modifiers.clear();
            } else if (s.equals("}")) {
                // Only a '}' at the depth where a type body opened closes that type; braces of
                // method bodies and blocks just change the depth.
                if (!typeDepths.isEmpty() && typeDepths.peek() == depth) {
                    typeDepths.pop();
                    types.pop();
                }
                depth--;
                annotations.clear();
                modifiers.clear();
            } else if (s.equals(";")) {
                // Outside Scala a ';' ends a declaration that had no body.
                annotations.clear();
                modifiers.clear();
                // Scala keeps the pending type, because a Scala declaration can span lines before
                // its '{'.
                if (pendingType != null && !scala) pendingType = null;
            } else if (t.word() && TYPE_KEYWORDS.contains(s) && i + 1 < tokens.size()
                    && tokens.get(i + 1).word() && (i <= 0 || !tokens.get(i - 1).text().equals("."))) {
                // A keyword after '.' is a member access, not a declaration.
                Token name = tokens.get(i + 1);
                TestItem type = new TestItem();
                type.name = name.text(); type.line = name.line(); type.column = name.column();
                type.length = name.text().length();
                type.isAbstract = modifiers.contains("abstract") || s.equals("interface") || s.equals("trait");
                type.classLevelTest = annotations.contains("RunWith") || (annotations.contains("Test") && !scala);
                TestItem outer = types.peek();
                if (outer == null) {
                    type.qualifiedName = pkg.isEmpty() ? type.name : pkg + "." + type.name;
                    top.add(type);
                } else {
                    type.nested = true;
                    type.qualifiedName = outer.qualifiedName + "$" + type.name;
                    outer.types.add(type);
                }
                // A TestCase between the name and '{' marks a JUnit 3 test class.
                for (int j = i + 2; j < tokens.size() && !tokens.get(j).text().equals("{")
                        && !tokens.get(j).text().equals(";"); j++) {
                    if (tokens.get(j).text().equals("TestCase")) type.junit3 = true;
                }
                // The '{' has not been seen yet: this type is its owner.
                pendingType = type;
                annotations.clear(); modifiers.clear();
                // The declared name must not be re-read as an `ident (` method.
                i++;
                // Scala constructor parameters may declare val or var: they are not members.
                while (scala && i + 1 < tokens.size() && tokens.get(i + 1).text().equals("("))
                    i = skipParens(tokens, i + 1) - 1;
            } else if (t.word() && isModifier(s)) {
                modifiers.add(s);
            } else {
                // In Scala a member declaration means the pending type has no body.
                if (scala && pendingType != null
                        && (s.equals("def") || s.equals("val") || s.equals("var"))) {
                    pendingType = null;
                }
                TestItem owner = types.peek();
                // Only declarations directly inside the innermost open type body count.
                if (owner != null && typeDepths.peek() == depth) {
                    Token method = null;
                    // Scala names methods after `def`; otherwise the name directly precedes
                    // `(` and follows a type, '>' or ']', never a statement keyword; a name that
                    // is the type's own is a constructor.
                    if (scala && s.equals("def") && i + 1 < tokens.size()
                            && tokens.get(i + 1).word()) {
                        method = tokens.get(i + 1);
                        i++;
                    } else if (!scala && t.word() && i + 1 < tokens.size()
                            && tokens.get(i + 1).text().equals("(") && i > 0
                            && (tokens.get(i - 1).word() || tokens.get(i - 1).text().equals(">")
                                || tokens.get(i - 1).text().equals("]"))
                            && !s.equals("new") && !isKeyword(tokens.get(i - 1).text())
                            && !s.equals(owner.name)) {
                        method = t;
                    } else if (!scala && t.word() && i + 1 < tokens.size()
                            && tokens.get(i + 1).text().equals("(")) {
                        // A call, not a declaration: its annotations must not bleed onto
                        // the next real member.
                        annotations.clear();
                    }
                    if (method != null) {
                        boolean test = annotations.stream().anyMatch(TEST_ANNOTATIONS::contains)
                            || owner.junit3 && method.text().startsWith("test") && modifiers.contains("public")
                            || owner.classLevelTest && annotations.isEmpty()
                                && modifiers.contains("public") && !modifiers.contains("static");
                        if (test) {
                            TestItem m = new TestItem();
                            m.name = method.text(); m.line = method.line(); m.column = method.column();
                            m.length = method.text().length();
                            // Only the first method of a given name is kept, so overloads show up
                            // once.
                            if (owner.methods.stream().noneMatch(x -> x.name.equals(m.name))) {
                                owner.methods.add(m);
                            }
                        }
                        annotations.clear(); modifiers.clear();
                        // Skip the parameter list.
                        if (!scala) i = skipParens(tokens, i + 1) - 1;
                    }
                }
            }
        }
        return top;
    }

    private static boolean isModifier(String s) {
        return switch (s) {
            case "public", "protected", "private", "static", "final", "abstract",
                 "synchronized", "native", "default", "sealed", "override", "implicit",
                 "lazy", "case", "strictfp", "transient", "volatile" -> true;
            default -> false;
        };
    }

    private static boolean isKeyword(String s) {
        return switch (s) {
            case "return", "throw", "else", "case", "new", "assert", "yield" -> true;
            default -> false;
        };
    }

    /** Reads {@code a.b.C} starting at {@code start}; returns the index after it. */
    private static int qualifiedName(List<Token> tokens, int start, StringBuilder out) {
        int j = start;
        if (j < tokens.size() && tokens.get(j).word()) {
            out.append(tokens.get(j).text());
            j++;
            while (j + 1 < tokens.size() && tokens.get(j).text().equals(".")
                    && tokens.get(j + 1).word()) {
                out.append('.').append(tokens.get(j + 1).text());
                j += 2;
            }
        }
        return j;
    }

    /** Given the index of a {@code (}, returns the index just past its {@code )}. */
    private static int skipParens(List<Token> tokens, int open) {
        int level = 0;
        for (int j = open; j < tokens.size(); j++) {
            String s = tokens.get(j).text();
            if (s.equals("(")) level++;
            else if (s.equals(")") && --level == 0) return j + 1;
        }
        return tokens.size(); // unbalanced: give up on the span
    }

    private static List<Token> tokenize(String text, boolean scala) {
        List<Token> out = new ArrayList<>();
        int line = 0, lineStart = 0, n = text.length();
        for (int i = 0; i < n; ) {
            char c = text.charAt(i);
            if (c == '\n') {
                line++; i++; lineStart = i;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                while (i < n && text.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int level = 0;
                while (i < n) {
                    if (text.startsWith("/*", i)) { level++; i += 2; if (!scala && level > 1) level = 1; }
                    else if (text.startsWith("*/", i)) { level--; i += 2; if (level == 0) break; }
                    else {
                        if (text.charAt(i) == '\n') { line++; lineStart = i + 1; }
                        i++;
                    }
                }
            } else if (text.startsWith("\"\"\"", i)) {
                int end = text.indexOf("\"\"\"", i + 3);
                end = end < 0 ? n : end + 3;
                // Quotes right after the closing delimiter still belong to the string.
                while (end < n && text.charAt(end) == '"') end++;
                for (int j = i; j < end; j++) {
                    if (text.charAt(j) == '\n') { line++; lineStart = j + 1; }
                }
                i = end;
            } else if (c == '"' || (c == '\'' && !(scala && isScalaSymbol(text, i)))) {
                // A Scala 'symbol is not a char literal: 'pt would otherwise swallow half
                // the file searching for its closing quote.
                int j = i + 1;
                // An unterminated string or char literal stops at the end of the line, so one
                // stray quote cannot hide the rest of the file.
                while (j < n && text.charAt(j) != c && text.charAt(j) != '\n') {
                    // A backslash skips the following character, so an escaped quote does not end
                    // the literal.
                    j += text.charAt(j) == '\\' ? 2 : 1;
                }
                i = Math.min(n, j + 1);
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(text.charAt(j))) j++;
                out.add(new Token(text.substring(i, j), line, i - lineStart, true));
                i = j;
            } else if (scala && c == '`') {
                // Scala spells keyword-named members `def `test`` — the name is the span
                // between the backticks, same-line.
                int j = text.indexOf('`', i + 1);
                // The closing backtick must be on the same line; otherwise the backtick becomes a
                // single-character token.
                if (j > 0 && text.lastIndexOf('\n', j) < i) {
                    out.add(new Token(text.substring(i + 1, j), line, i - lineStart + 1, true));
                    i = j + 1;
                    continue;
                }
                out.add(new Token(String.valueOf(c), line, i - lineStart, false));
                i++;
            } else if (Character.isDigit(c)) {
                // Swallowing alphanumerics keeps 0xFF, 1f and 100L from becoming idents.
                int j = i + 1;
                // Numbers produce no token; '.' and '_' are swallowed as well, so 1.5f and 1_000
                // are consumed whole.
                while (j < n && (Character.isLetterOrDigit(text.charAt(j))
                        || text.charAt(j) == '.' || text.charAt(j) == '_')) j++;
                i = j;
            } else {
                out.add(new Token(String.valueOf(c), line, i - lineStart, false));
                i++;
            }
        }
        return out;
    }

    /** {@code 'ident} with no closing quote is a symbol literal; {@code 'x'} is not. */
    private static boolean isScalaSymbol(String text, int i) {
        // 'x' is a char literal; 'ab with no quote at i+3 is a symbol; an escaped char such as
        // '\n' is never a symbol.
        if (i + 2 < text.length() && text.charAt(i + 2) == '\'') return false;
        return i + 1 < text.length() && text.charAt(i + 1) != '\\'
            && Character.isJavaIdentifierStart(text.charAt(i + 1))
            && (i + 3 >= text.length() || text.charAt(i + 3) != '\'');
    }
}
