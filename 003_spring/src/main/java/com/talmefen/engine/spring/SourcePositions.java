/*
 * Maps JDT bindings back to source ranges and edit anchors inside one parsed compilation unit. The
 * constructor walks the tree once and indexes type, field and method declarations by binding key.
 * The position lookups find a binding's node there and hand anything not declared in this unit to
 * the supplied Locations. `range` turns node offsets into zero-based lines and columns. The
 * annotation helpers read modifiers off the indexed nodes to locate string literals, describe a
 * qualifier edit as JSON, and pull a field's doc text or initializer out as a property value.
 */
package com.talmefen.engine.spring;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Source positions read from a {@link CompilationUnit}.
 */
final class SourcePositions implements TypeScanner.Positions {

    private final CompilationUnit ast;
    private final String uri;
    private final String source;
    private final Locations elsewhere;
    /**
     * Keys are a type's binding key, or the generic declaration's key for fields and methods, so a
     * substituted or parameterized binding reaches the same declaration node.
     */
    private final Map<String, ASTNode> nodes = new HashMap<>();

    SourcePositions(CompilationUnit ast, String uri, String source, Locations elsewhere) {
        this.ast = ast;
        this.uri = uri;
        this.source = source;
        this.elsewhere = elsewhere;
        // The walk runs in the constructor, so the index is complete before any lookup; nothing
        // adds to it later.
        ast.accept(new ASTVisitor() {
            @Override
            public void endVisit(TypeDeclaration node) {
                put(node);
            }

            @Override
            public void endVisit(EnumDeclaration node) {
                put(node);
            }

            @Override
            public void endVisit(RecordDeclaration node) {
                put(node);
            }

            // Declarations whose binding fails to resolve are left out, so lookups for them go to
            // `elsewhere` or return null.
            private void put(AbstractTypeDeclaration node) {
                ITypeBinding b = node.resolveBinding();
                if (b != null)
                    nodes.put(b.getKey(), node);
            }

            @Override
            public boolean visit(VariableDeclarationFragment node) {
                // Only fragments of field declarations are indexed; local variable fragments are
                // skipped.
                if (node.getParent() instanceof FieldDeclaration) {
                    IVariableBinding b = node.resolveBinding();
                    if (b != null)
                        nodes.put(b.getVariableDeclaration().getKey(), node);
                }
                // Returning false stops the walk from entering the fragment's children, including
                // its initializer.
                return false;
            }

            @Override
            public boolean visit(MethodDeclaration node) {
                IMethodBinding b = node.resolveBinding();
                if (b != null)
                    nodes.put(b.getMethodDeclaration().getKey(), node);
                // Returning true keeps walking the body, so local types and their methods are
                // indexed too.
                return true;
            }
        });
    }

    /** Zero-based, end-exclusive range of a node. */
    Loc range(ASTNode node) {
        int start = node.getStartPosition();
        int end = start + node.getLength();
        return new Loc(uri, ast.getLineNumber(start) - 1, ast.getColumnNumber(start), ast.getLineNumber(end) - 1,
                ast.getColumnNumber(end));
    }

    @Override
    public Loc type(ITypeBinding t) {
        // The range covers only the declared name, not the whole declaration.
        ASTNode node = nodes.get(t.getKey());
        if (node instanceof AbstractTypeDeclaration d)
            return range(d.getName());
        return elsewhere.of(t);
    }

    @Override
    public Loc field(IVariableBinding f) {
        ASTNode node = nodes.get(f.getVariableDeclaration().getKey());
        if (node instanceof VariableDeclarationFragment v)
            return range(v.getName());
        return elsewhere.of(f);
    }

    @Override
    public Loc method(IMethodBinding m) {
        ASTNode node = nodes.get(m.getMethodDeclaration().getKey());
        if (node instanceof MethodDeclaration d)
            return range(d.getName());
        return elsewhere.of(m);
    }

    @Override
    public Loc param(IMethodBinding m, int index) {
        // Record components are SingleVariableDeclarations too, so a record constructor's
        // parameter gives its component's name.
        ASTNode param = parameter(m, index);
        if (param instanceof SingleVariableDeclaration v)
            return range(v.getName());
        // no parameter declaration: fall back to the method's name, then to the declaring type's.
        ASTNode node = nodes.get(m.getMethodDeclaration().getKey());
        if (node instanceof MethodDeclaration d)
            return range(d.getName());
        // Reached for parameters with neither a parameter node nor a method node, such as an
        // implicit record constructor, whose range then becomes the record's name.
        ASTNode type = nodes.get(m.getDeclaringClass().getKey());
        if (type instanceof AbstractTypeDeclaration d)
            return range(d.getName());
        return elsewhere.parameter(m, index);
    }

    /** The source node of parameter {@code index}: the parameter declaration, or for a record's canonical constructor the
     *  record component. */
    private ASTNode parameter(IMethodBinding m, int index) {
        ASTNode node = nodes.get(m.getMethodDeclaration().getKey());
        // The bounds check also covers a compact record constructor, whose declaration lists no
        // parameters: index 0 then falls through to the record's first component.
        if (node instanceof MethodDeclaration d && index < d.parameters().size())
            return (ASTNode) d.parameters().get(index);
        ASTNode type = nodes.get(m.getDeclaringClass().getKey());
        if (m.isConstructor() && type instanceof RecordDeclaration r && index < r.recordComponents().size())
            return (ASTNode) r.recordComponents().get(index);
        return null;
    }

    /** The modifiers of an annotated element: a field, a method, or one of its parameters. */
    @SuppressWarnings("unchecked")
    private List<Object> modifiers(IBinding element, int param) {
        // A field's annotations sit on the FieldDeclaration shared by all its fragments, so in `@A
        // int a, b;` both a and b see `@A`.
        if (element instanceof IVariableBinding f) {
            ASTNode node = nodes.get(f.getVariableDeclaration().getKey());
            if (node != null && node.getParent() instanceof FieldDeclaration fd)
                return fd.modifiers();
        } else if (element instanceof IMethodBinding m) {
            if (param >= 0) {
                ASTNode p = parameter(m, param);
                if (p instanceof SingleVariableDeclaration v)
                    return v.modifiers();
            } else {
                ASTNode node = nodes.get(m.getMethodDeclaration().getKey());
                if (node instanceof MethodDeclaration d)
                    return d.modifiers();
            }
        }
        // An empty list makes `annotation` return null, so `literal` and the autowired check find
        // nothing.
        return List.of();
    }

    /** The annotation of this type among the given modifiers, via its binding where it resolves, else by name suffix. */
    private static Annotation annotation(List<Object> modifiers, String fqn) {
        for (Object o : modifiers) {
            if (!(o instanceof Annotation a))
                continue;
            // A resolved annotation must match the qualified name exactly. An unresolved one is
            // matched on its written name, either whole or as a suffix: a bare `Qualifier` matches
            // "org.springframework.beans.factory.annotation.Qualifier" through ".Qualifier".
            ITypeBinding t = a.resolveTypeBinding();
            String name = t == null ? a.getTypeName().getFullyQualifiedName() : t.getQualifiedName();
            if (fqn.equals(name) || t == null && fqn.endsWith("." + name))
                return a;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Loc literal(IBinding element, int param, String annotation) {
        // Only the `value` member is read, written either as `@X("a")` or as `@X(value = "a")`. A
        // marker annotation, a missing annotation, or a value that is not a plain string literal
        // (a constant or a concatenation) gives null.
        Annotation a = annotation(modifiers(element, param), annotation);
        Expression value = null;
        if (a instanceof SingleMemberAnnotation s)
            value = s.getValue();
        else if (a instanceof NormalAnnotation n)
            for (Object o : n.values()) {
                MemberValuePair pair = (MemberValuePair) o;
                if ("value".equals(pair.getName().getIdentifier()))
                    value = pair.getValue();
            }
        // The literal's range includes its quotes.
        return value instanceof StringLiteral ? range(value) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JsonObject fix(IBinding element, int param) {
        JsonObject fix = new JsonObject();
        boolean inline;
        int at;
        // For a field, the anchor is its first modifier, else its type, and the qualifier goes on
        // a line of its own. For a parameter, the anchor is the parameter's own start and the
        // qualifier is placed inline.
        if (element instanceof IVariableBinding f) {
            ASTNode node = nodes.get(f.getVariableDeclaration().getKey());
            if (node == null || !(node.getParent() instanceof FieldDeclaration fd))
                return null;
            inline = false;
            at = fd.modifiers().isEmpty() ? fd.getType().getStartPosition() : ((ASTNode) fd.modifiers().get(0)).getStartPosition();
        } else if (element instanceof IMethodBinding m && param >= 0) {
            ASTNode p = parameter(m, param);
            if (!(p instanceof SingleVariableDeclaration v))
                return null;
            inline = true;
            at = v.getStartPosition();
        } else {
            return null;
        }

        // Line and character are zero-based, the same convention `range` uses.
        fix.addProperty("qualifierLine", ast.getLineNumber(at) - 1);
        fix.addProperty("qualifierCharacter", ast.getColumnNumber(at));
        fix.addProperty("qualifierInline", inline);
        // `lineStart` is the offset where the anchor's line begins. Every non-space character
        // between it and the anchor becomes a space, so tabs survive: for "\tprivate Foo f;"
        // anchored at 'p' the indent is "\t", and for a parameter after "void m(" it is seven
        // spaces.
        int lineStart = at - ast.getColumnNumber(at);
        fix.addProperty("indent", source.substring(Math.max(0, lineStart), at).replaceAll("\\S", " "));

        // `importLine` is added only when Qualifier is neither imported by name nor through an
        // on-demand import of its package.
        if (!imports("org.springframework.beans.factory.annotation.Qualifier"))
            fix.addProperty("importLine", importLine());

        // Outside constructors, report the range of a bare @Autowired on the element.
        boolean constructor = element instanceof IMethodBinding m && m.isConstructor();
        // For a parameter, `-1` reads the enclosing method's own modifiers. Only a bare
        // `@Autowired` is reported; `@Autowired(required = false)` is a NormalAnnotation and is
        // skipped.
        Annotation autowired = constructor ? null : annotation(modifiers(element, -1), "org.springframework.beans.factory.annotation.Autowired");
        if (autowired instanceof MarkerAnnotation)
            fix.add("autowired", range(autowired).range());
        return fix;
    }

    @SuppressWarnings("unchecked")
    private boolean imports(String fqn) {
        // Static imports never count, and an on-demand import counts only when its name equals the
        // package part of `fqn`.
        String pkg = Names.packageOf(fqn);
        for (Object o : ast.imports()) {
            ImportDeclaration i = (ImportDeclaration) o;
            String name = i.getName().getFullyQualifiedName();
            if (!i.isStatic() && (name.equals(fqn) || i.isOnDemand() && name.equals(pkg)))
                return true;
        }
        return false;
    }

    /** The first line for a new import: after the last existing import, else after the package declaration, else the top. */
    @SuppressWarnings("unchecked")
    private int importLine() {
        List<?> imports = ast.imports();
        if (!imports.isEmpty()) {
            ASTNode last = (ASTNode) imports.get(imports.size() - 1);
            return ast.getLineNumber(last.getStartPosition() + last.getLength());
        }
        if (ast.getPackage() != null) {
            ASTNode p = ast.getPackage();
            return ast.getLineNumber(p.getStartPosition() + p.getLength());
        }
        return 0;
    }

    /**
     * The description carried by a field's documentation: the body text before the first block tag, or null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public String javadoc(IBinding member) {
        if (!(member instanceof IVariableBinding f))
            return null;
        ASTNode node = nodes.get(f.getVariableDeclaration().getKey());
        // Only field docs are read, and the comment comes from the whole FieldDeclaration, so
        // every fragment of `int a, b;` shares it.
        if (node == null || !(node.getParent() instanceof FieldDeclaration fd))
            return null;
        Javadoc doc = fd.getJavadoc();
        if (doc == null)
            return null;

        StringBuilder text = new StringBuilder();
        for (Object t : doc.tags()) {
            TagElement tag = (TagElement) t;
            // The description is the leading tag whose name is null; the first named block tag
            // such as `@see` ends it.
            if (tag.getTagName() != null)
                break;
            for (Object f2 : tag.fragments()) {
                if (f2 instanceof TextElement te)
                    text.append(te.getText().strip()).append(' ');
                else if (f2 instanceof TagElement inner) // an inline tag: keep the name it refers to
                    for (Object g : inner.fragments()) {
                        if (g instanceof TextElement te2)
                            text.append(te2.getText().strip()).append(' ');
                        else if (g instanceof ASTNode n)
                            text.append(n.toString().strip()).append(' ');
                    }
                else if (f2 instanceof ASTNode n)
                    text.append(n.toString().strip()).append(' '); // a link's target, and the like
            }
        }
        String s = text.toString().strip();
        // A doc with no description, or only whitespace before its first block tag, gives null
        // rather than an empty string.
        return s.isEmpty() ? null : s;
    }

    /** A field's initializer as a property value, or null when it is not a literal or an enum constant. */
    @Override
    public String initializer(IVariableBinding f) {
        ASTNode node = nodes.get(f.getVariableDeclaration().getKey());
        // Only fields declared in this unit with an initializer are considered; anything else
        // gives null.
        if (!(node instanceof VariableDeclarationFragment v) || v.getInitializer() == null)
            return null;
        Expression e = v.getInitializer();
        if (e instanceof StringLiteral s)
            return s.getLiteralValue();
        // A type suffix is dropped: "10L" gives "10", "1.5f" gives "1.5", "0xFFL" gives "0xFF"; a
        // hex integer's last digit F or D is kept, and underscores and other spellings are left as
        // written.
        if (e instanceof NumberLiteral n)
            return n.getToken().replaceAll(n.getToken().matches("(?i)0x[^p]*") ? "[lL]$" : "[lLdDfF]$", "");
        if (e instanceof BooleanLiteral b)
            return String.valueOf(b.booleanValue());
        if (e instanceof SimpleName || e instanceof QualifiedName) {
            // An enum constant: the value a kebab-case property reads for it.
            IBinding b = e instanceof SimpleName sn ? sn.resolveBinding()
                    : ((QualifiedName) e).resolveBinding();
            if (b instanceof IVariableBinding vb && vb.isEnumConstant())
                return vb.getName().toLowerCase(Locale.ROOT).replace('_', '-');
        }
        return null;
    }
}
