/*
 * Turns compiler type bindings into records in a shared Facts sink: bean definitions from classes,
 * interfaces and @Bean methods, injection points, component and mapper scans, imports, property
 * keys, web endpoints and @ConfigurationProperties keys. scan is the entry point; it runs scanType
 * on a type and then recurses into its declared member types. scanType sends fields to field(),
 * methods to method(), and the chosen constructor to parameters(), then runs the scan, import,
 * endpoint and property passes. All output goes to the Facts object passed to the constructor. A
 * Positions object supplies source locations and optional details, and it is called while each
 * record is built. The static helpers binary, supertypes and full give every record the same
 * type-name format.
 */
package com.talmefen.engine.spring;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;

/**
 * Reads beans, injection points, scans, endpoints and configuration
 * properties from type bindings and records them as facts.
 */
final class TypeScanner {

    /** Source positions and source details for bindings. */
    interface Positions {
        Loc type(ITypeBinding t);
        Loc field(IVariableBinding f);
        Loc method(IMethodBinding m);
        Loc param(IMethodBinding m, int index);
        /**
         * Only type, field, method and param must be implemented. With the defaults,
         * KeyUse.literal, InjectionPoint.fix, property descriptions and property defaults stay
         * null. Callers pass param -1 for an annotation on a field or on the method itself rather
         * than on one parameter.
         */
        default Loc literal(IBinding owner, int param, String attribute) { return null; }
        default JsonObject fix(IBinding member, int param) { return null; }
        default String javadoc(IBinding member) { return null; }
        default String initializer(IVariableBinding field) { return null; }
    }

    /**
     * Erasures that target() unwraps into a "collection" wrapper. Only these exact interface names
     * match, so a field declared as ArrayList<Foo> is not unwrapped.
     */
    private static final Set<String> COLLECTIONS = Set.of("java.util.Collection", "java.util.List",
            "java.util.Set", "java.util.SortedSet", "java.util.NavigableSet");

    /**
     * Map erasures; target() unwraps them only when the key type is String, and property() uses
     * them to set the map flag.
     */
    private static final Set<String> MAPS = Set.of("java.util.Map", "java.util.SortedMap",
            "java.util.NavigableMap");

    /**
     * Lazy-lookup handles; target() records their single type argument with wrapper "provider".
     */
    private static final Set<String> PROVIDERS = Set.of("org.springframework.beans.factory.ObjectProvider",
            "org.springframework.beans.factory.ObjectFactory",
            "jakarta.inject.Provider", "javax.inject.Provider");

    /**
     * Shared output sink; every scan method appends to its collections and nothing is removed
     * here.
     */
    private final Facts out;
    private final Positions pos;
    private final String project;
    private final String language;

    /**
     * project and language are copied onto each bean, injection point and endpoint record; project
     * also goes onto scan specs.
     */
    TypeScanner(Facts out, Positions pos, String project, String language) {
        this.out = out;
        this.pos = pos;
        this.project = project;
        this.language = language;
    }

    /**
     * Null and recovered bindings are skipped, so unresolved types produce no facts.
     */
    void scan(ITypeBinding type) {
        if (type == null || type.isRecovered())
            return;
        // A RuntimeException stops this type's scan but is swallowed, so its nested types are
        // still visited. Records appended before the failure stay in the sink.
        try {
            scanType(type);
        } catch (RuntimeException ignored) {
        }
        // Recursion follows declared member types to any depth. Inner classes are scanned too, but
        // scanType never makes beans of them.
        for (ITypeBinding member : type.getDeclaredTypes()) {
            // Static nested types are container structure; record it. Inner
            // classes are instances of their owner and are not beans.
            if (Modifier.isStatic(member.getModifiers())
                    || member.isInterface()
                    || member.isEnum()
                    || member.isRecord()) {
                // Maps the nested type's binary name to its owner's binary name.
                out.enclosing.put(binary(member), binary(type));
            }
            scan(member);
        }
    }

    private void scanType(ITypeBinding type) {
        // Annotation declarations, anonymous classes and local classes never yield facts.
        if (type.isAnnotation() || type.isAnonymous() || type.isLocal())
            return;
        String self = binary(type);
        IAnnotationBinding[] annotations = type.getAnnotations();

        // Every interface is recorded as a candidate, annotated or not, in out.interfaces rather
        // than out.beans. The early return means its fields, methods, scans and imports are not
        // examined.
        if (type.isInterface()) {
            Facts.BeanDef i = new Facts.BeanDef();
            i.name = Names.beanName(self);
            i.type = self;
            // The @Mapper check is direct only, so the kind is "mapper" only when that annotation
            // is placed on the interface itself.
            i.kind = Annotations.direct(annotations, "org.apache.ibatis.annotations.Mapper") != null ? "mapper" : "interface";
            i.declaringType = self;
            i.packageName = type.getPackage() == null ? "" : type.getPackage().getName();
            i.isInterface = true;
            // True when the interface carries any annotation at all, not only Spring ones.
            i.annotatedInterface = annotations.length > 0;
            if (Annotations.direct(annotations, "org.springframework.data.repository.NoRepositoryBean") != null)
                i.conditions.add("org.springframework.data.repository.NoRepositoryBean");
            supertypes(type, i.assignable, i.parameterized);
            i.loc = pos.type(type);
            i.language = language;
            i.project = project;
            qualifiersOf(annotations, i.qualifiers);
            i.primary = Annotations.direct(annotations, "org.springframework.context.annotation.Primary") != null;
            out.interfaces.add(i);
            return;
        }
        // Enums are dropped here, after the interface branch, so they get neither bean nor member
        // scanning.
        if (type.isEnum())
            return;

        boolean isAbstract = Modifier.isAbstract(type.getModifiers());
        // Inner classes (non-static nested) need an enclosing instance, so
        // the container cannot create them.
        boolean innerInstance = type.isMember() && !Modifier.isStatic(type.getModifiers());
        // The stereotype is found through meta-annotations, so @Service, @Controller or a custom
        // annotation carrying @Component all count. The named and @ConfigurationProperties checks
        // are direct only.
        Annotations.Found stereotype = Annotations.meta(annotations, "org.springframework.stereotype.Component");
        IAnnotationBinding named = Annotations.direct(annotations, Annotations.NAMED);
        IAnnotationBinding props = Annotations.direct(annotations, "org.springframework.boot.context.properties.ConfigurationProperties");

        Facts.BeanDef bean = null;
        // A bean needs one of the three annotations and must not be an inner instance class.
        // Abstract classes still become beans and are marked isAbstract.
        if ((stereotype != null || named != null || props != null) && !innerInstance) {
            bean = new Facts.BeanDef();
            // Precedence is stereotype, then named, then properties. Example: a class with only
            // @ConfigurationProperties gets kind "properties".
            bean.kind = stereotype != null ? kind(annotations) : (named != null ? "component" : "properties");
            // top is the annotation actually written on the class. For a meta-found stereotype,
            // that annotation is the one the name is read from.
            IAnnotationBinding top = stereotype != null ? stereotype.top() : (named != null ? named : props);
            bean.stereotype = Annotations.name(top);
            // A @ConfigurationProperties-only bean never takes a name from value, because there
            // value is the prefix. Example: @Service("orders") gives the name "orders"; @Service
            // or @Service("") falls back to Names.beanName.
            String explicit = stereotype == null && named == null ? null : firstString(top, "value");
            bean.name = explicit == null || explicit.isEmpty() ? Names.beanName(self) : explicit;
            bean.type = self;
            bean.declaringType = self;
            bean.packageName = type.getPackage() == null ? "" : type.getPackage().getName();
            bean.isAbstract = isAbstract;
            // The meta lookup also catches annotations built on @Configuration.
            bean.configuration = Annotations.meta(annotations, "org.springframework.context.annotation.Configuration") != null;
            supertypes(type, bean.assignable, bean.parameterized);
            // Adds a FactoryBean's product type after the class's own supertypes, so the bean
            // matches injection points of either type.
            factoryProduct(type, bean);
            // Also collects qualifiers, @Primary, @Fallback, profiles and condition annotations
            // for the bean.
            conditions(annotations, bean);
            bean.loc = pos.type(type);
            bean.language = language;
            bean.project = project;
            out.beans.add(bean);
        }

        // Scan and import declarations count even on types that are not beans.
        scans(type, annotations, self);
        imports(annotations, self);
        // The property walk starts with a fresh seen set and depth 0 for each annotated class.
        if (props != null)
            properties(type, prefix(props), new HashSet<>(), 0);
        // Records keys from a class-level @ConditionalOnProperty even when the class is not a
        // bean.
        conditionKeys(annotations);

        // Members.
        for (IVariableBinding f : type.getDeclaredFields()) {
            // Only instance fields are checked for injection; static fields are ignored.
            if (!Modifier.isStatic(f.getModifiers()))
                field(type, f);
        }
        List<IMethodBinding> constructors = new ArrayList<>();
        // getDeclaredMethods includes constructors. These are set aside so that a single injection
        // constructor can be chosen after the loop.
        for (IMethodBinding m : type.getDeclaredMethods()) {
            if (m.isConstructor()) {
                // Explicit constructors only: a synthesized constructor has
                // nothing to inject into.
                if (!m.isSynthetic())
                    constructors.add(m);
            } else {
                // bean may be null here, so @Bean methods on a non-bean class still produce bean
                // definitions, but without inherited profiles or conditions.
                method(type, m, bean);
            }
        }
        // Implicit constructor injection applies only to concrete beans that
        // are not property holders.
        boolean constructorInjection = bean != null && !isAbstract && !"properties".equals(bean.kind);
        IMethodBinding chosen = null;
        // Each constructor annotated with @Autowired or @Inject replaces the previous pick, so
        // with several the last in binding order wins.
        for (IMethodBinding c : constructors) {
            IAnnotationBinding[] ca = c.getAnnotations();
            if (Annotations.direct(ca, "org.springframework.beans.factory.annotation.Autowired") != null
                    || Annotations.direct(ca, Annotations.INJECT) != null)
                chosen = c;
        }
        // Implicit fallback. Example: a concrete @Service with one explicit constructor (Repo r)
        // gets that constructor with annotation "implicit". With two unannotated constructors none
        // is chosen.
        if (chosen == null && constructorInjection && constructors.size() == 1) {
            chosen = constructors.get(0);
        }
        // Constructor parameters are recorded only when the type is a bean. An annotated
        // constructor on an abstract bean or a "properties" bean still counts.
        if (chosen != null && (constructorInjection || bean != null)) {
            IAnnotationBinding[] ca = chosen.getAnnotations();
            String annotation = Annotations.direct(ca, "org.springframework.beans.factory.annotation.Autowired") != null ? "autowired"
                    : Annotations.direct(ca, Annotations.INJECT) != null ? "inject" : "implicit";
            // Taken from @Autowired's required attribute, with true as the default. It is later
            // ANDed into every parameter that has no @Value.
            boolean required = Annotations.booleanValue(Annotations.direct(ca, "org.springframework.beans.factory.annotation.Autowired"), "required", true);
            parameters(type, chosen, "constructor", annotation, required);
        }

        // Web endpoints.
        if (bean != null && Annotations.meta(annotations, "org.springframework.stereotype.Controller") != null && !isAbstract)
            endpoints(type);
    }

    private static String kind(IAnnotationBinding[] annotations) {
        if (Annotations.meta(annotations, "org.springframework.web.bind.annotation.RestController") != null)
            return "restController";
        if (Annotations.meta(annotations, "org.springframework.stereotype.Controller") != null)
            return "controller";
        if (Annotations.meta(annotations, "org.springframework.context.annotation.Configuration") != null)
            return "configuration";
        if (Annotations.meta(annotations, "org.springframework.stereotype.Service") != null)
            return "service";
        if (Annotations.meta(annotations, "org.springframework.stereotype.Repository") != null)
            return "repository";
        return "component";
    }

    /**
     * Each source of a scan spec becomes its own record, and each falls back to the declaring
     * type's package when no package is named.
     */
    private void scans(ITypeBinding type, IAnnotationBinding[] annotations, String self) {
        String own = type.getPackage() == null ? "" : type.getPackage().getName();

        IAnnotationBinding app = Annotations.direct(annotations, "org.springframework.boot.autoconfigure.SpringBootApplication");
        Annotations.Found auto = Annotations.meta(annotations, "org.springframework.boot.autoconfigure.EnableAutoConfiguration");
        // A directly placed @SpringBootApplication or any annotation reaching
        // @EnableAutoConfiguration marks an application root.
        if (app != null || auto != null) {
            Facts.ScanSpec s = spec("componentScan", self, type);
            s.application = true;
            if (app != null) {
                // Only the direct @SpringBootApplication is read for base packages. An
                // auto-configuration reached another way always scans its own package.
                s.packages.addAll(Annotations.strings(Annotations.value(app, "scanBasePackages")));
                for (ITypeBinding t : Annotations.types(Annotations.value(app, "scanBasePackageClasses")))
                    s.packages.add(t.getPackage() == null ? "" : t.getPackage().getName());
            }
            // Example: com.acme.App with no attributes scans ["com.acme"]; a type in the unnamed
            // package scans [""].
            if (s.packages.isEmpty())
                s.packages.add(own);
            out.scans.add(s);
        }
        // Only a @ComponentScan placed directly on the type, or listed in a direct
        // @ComponentScans, counts here. A scan reached only through a meta-annotation adds no spec
        // of its own.
        List<IAnnotationBinding> componentScans = new ArrayList<>();
        IAnnotationBinding direct = Annotations.direct(annotations, "org.springframework.context.annotation.ComponentScan");
        if (direct != null)
            componentScans.add(direct);
        IAnnotationBinding container = Annotations.direct(annotations, "org.springframework.context.annotation.ComponentScans");
        if (container != null)
            componentScans.addAll(Annotations.annotations(Annotations.value(container, "value")));
        for (IAnnotationBinding a : componentScans) {
            Facts.ScanSpec s = spec("componentScan", self, type);
            // Package names come from Annotations.firstStrings over value and basePackages. Each
            // basePackageClasses entry then adds its package.
            s.packages.addAll(Annotations.firstStrings(a, "value", "basePackages"));
            for (ITypeBinding t : Annotations.types(Annotations.value(a, "basePackageClasses")))
                s.packages.add(t.getPackage() == null ? "" : t.getPackage().getName());
            if (s.packages.isEmpty())
                s.packages.add(own);
            out.scans.add(s);
        }
        // @MapperScan is read only when placed directly; its specs use kind "mapperScan".
        IAnnotationBinding mapperScan = Annotations.direct(annotations, "org.mybatis.spring.annotation.MapperScan");
        if (mapperScan != null) {
            Facts.ScanSpec s = spec("mapperScan", self, type);
            s.packages.addAll(Annotations.firstStrings(mapperScan, "value", "basePackages"));
            for (ITypeBinding t : Annotations.types(Annotations.value(mapperScan, "basePackageClasses")))
                s.packages.add(t.getPackage() == null ? "" : t.getPackage().getName());
            if (s.packages.isEmpty())
                s.packages.add(own);
            out.scans.add(s);
        }
    }

    /**
     * The location is that of the declaring type, so every spec from one type shares it.
     */
    private Facts.ScanSpec spec(String kind, String declaringType, ITypeBinding type) {
        Facts.ScanSpec s = new Facts.ScanSpec();
        s.kind = kind;
        s.declaringType = declaringType;
        s.loc = pos.type(type);
        s.project = project;
        return s;
    }

    /**
     * Checks each annotation that Annotations.all yields. Imports and resource locations are
     * grouped per declaring type in insertion-ordered sets, so repeats collapse.
     */
    private void imports(IAnnotationBinding[] annotations, String declaringType) {
        for (IAnnotationBinding a : Annotations.all(annotations)) {
            String n = Annotations.name(a);
            if ("org.springframework.context.annotation.Import".equals(n)) {
                for (ITypeBinding t : Annotations.types(Annotations.value(a, "value")))
                    out.imports.computeIfAbsent(declaringType, k -> new LinkedHashSet<>()).add(binary(t));
            } else if ("org.springframework.context.annotation.ImportResource".equals(n)) {
                for (String location : Annotations.firstStrings(a, "value", "locations"))
                    out.importResources.computeIfAbsent(declaringType, k -> new LinkedHashSet<>()).add(location);
            } else if ("org.springframework.boot.context.properties.EnableConfigurationProperties".equals(n)) {
                // Types enabled by @EnableConfigurationProperties go into one global collection,
                // not keyed by declaring type.
                for (ITypeBinding t : Annotations.types(Annotations.value(a, "value")))
                    out.enabledProperties.add(binary(t));
            }
        }
    }

    private void conditionKeys(IAnnotationBinding[] annotations) {
        IAnnotationBinding a = Annotations.direct(annotations, "org.springframework.boot.autoconfigure.condition.ConditionalOnProperty");
        if (a == null)
            return;
        String prefix = firstString(a, "prefix");
        for (String name : Annotations.firstStrings(a, "name", "value")) {
            Facts.KeyUse k = new Facts.KeyUse();
            // One trailing dot is dropped from the prefix. Example: prefix "app.feature." with
            // name "enabled" gives "app.feature.enabled"; with no prefix the key is "enabled".
            k.key = prefix == null || prefix.isEmpty() ? name : prefix.replaceAll("\\.$", "") + "." + name;
            out.keyUses.add(k);
        }
    }

    private void field(ITypeBinding owner, IVariableBinding f) {
        IAnnotationBinding[] annotations = f.getAnnotations();
        IAnnotationBinding value = Annotations.direct(annotations, "org.springframework.beans.factory.annotation.Value");
        IAnnotationBinding autowired = Annotations.direct(annotations, "org.springframework.beans.factory.annotation.Autowired");
        IAnnotationBinding inject = Annotations.direct(annotations, Annotations.INJECT);
        IAnnotationBinding resource = Annotations.direct(annotations, Annotations.RESOURCE);
        if (value == null && autowired == null && inject == null && resource == null)
            return;

        Facts.InjectionPoint i = point(owner, "field", null, f.getName(), f.getType(), annotations);
        i.loc = pos.field(f);
        // Precedence is @Value, then @Resource, then @Autowired/@Inject. A field carrying both
        // @Value and @Autowired is recorded as "value".
        if (value != null) {
            value(i, value, pos.literal(f, -1, "org.springframework.beans.factory.annotation.Value"));
        } else if (resource != null) {
            resource(i, resource, f.getName());
        } else {
            i.annotation = autowired != null ? "autowired" : "inject";
            // &= keeps a false already set by a @Nullable annotation in point().
            i.required &= Annotations.booleanValue(autowired, "required", true);
        }
        // The fix is requested with param -1 because it refers to the field itself.
        i.fix = pos.fix(f, -1);
        out.injections.add(i);
    }

    private void method(ITypeBinding owner, IMethodBinding m, Facts.BeanDef component) {
        IAnnotationBinding[] annotations = m.getAnnotations();
        Annotations.Found bean = Annotations.meta(annotations, "org.springframework.context.annotation.Bean");
        // Abstract @Bean methods are not factories and fall through to the later checks.
        if (bean != null && !Modifier.isAbstract(m.getModifiers())) {
            beanMethod(owner, m, bean.top(), annotations, component);
            // A @Bean method's parameters are always resolved, so each gets an implicit, required
            // injection point.
            parameters(owner, m, "beanMethod", "implicit", true);
            return;
        }
        if (Annotations.direct(annotations, "org.springframework.beans.factory.annotation.Autowired") != null
                || Annotations.direct(annotations, Annotations.INJECT) != null) {
            boolean required = Annotations.booleanValue(Annotations.direct(annotations, "org.springframework.beans.factory.annotation.Autowired"), "required", true);
            // Example: setRepo(Repo) is a "setter"; init(A, B) or a one-argument method not
            // starting with "set" is a "method".
            String kind = m.getName().startsWith("set") && m.getParameterTypes().length == 1 ? "setter" : "method";
            parameters(owner, m, kind,
                    Annotations.direct(annotations, "org.springframework.beans.factory.annotation.Autowired") != null ? "autowired" : "inject",
                    required);
            return;
        }
        // A single-argument method annotated with @Resource or @Value is a
        // setter injection point.
        IAnnotationBinding resource = Annotations.direct(annotations, Annotations.RESOURCE);
        if (resource != null && m.getParameterTypes().length == 1) {
            // For setX the decapitalized remainder becomes the property, which is also the default
            // resource name. Other method names are used whole.
            String property = m.getName().startsWith("set") ? Names.decapitalize(m.getName().substring(3)) : m.getName();
            // Qualifiers and @Nullable come from the parameter's annotations here, not from the
            // method's.
            Facts.InjectionPoint i = point(owner, "setter", m.getName(), property, m.getParameterTypes()[0],
                    m.getParameterAnnotations(0));
            resource(i, resource, property);
            i.loc = pos.method(m);
            out.injections.add(i);
            return;
        }
        IAnnotationBinding value = Annotations.direct(annotations, "org.springframework.beans.factory.annotation.Value");
        if (value != null && m.getParameterTypes().length == 1) {
            // Unlike the @Resource case, the name stays null and qualifiers are read from the
            // method's own annotations.
            Facts.InjectionPoint i = point(owner, "setter", m.getName(), null, m.getParameterTypes()[0], annotations);
            i.loc = pos.method(m);
            value(i, value, pos.literal(m, -1, "org.springframework.beans.factory.annotation.Value"));
            out.injections.add(i);
        }
    }

    private void beanMethod(ITypeBinding owner, IMethodBinding m, IAnnotationBinding beanAnnotation,
            IAnnotationBinding[] annotations, Facts.BeanDef component) {
        ITypeBinding returnType = m.getReturnType();
        // void methods register nothing, and neither do methods whose return type is null.
        if (returnType == null || "void".equals(returnType.getName()))
            return;
        Facts.BeanDef b = new Facts.BeanDef();
        b.kind = "bean";
        // Empty strings are removed before the choice. Example: @Bean({"a","b"}) gives the name
        // "a" with alias "b"; plain @Bean uses the method name.
        List<String> names = new ArrayList<>(Annotations.firstStrings(beanAnnotation, "name", "value"));
        names.removeIf(String::isEmpty);
        b.name = names.isEmpty() ? m.getName() : names.get(0);
        if (names.size() > 1)
            b.aliases.addAll(names.subList(1, names.size()));
        b.type = binary(returnType);
        b.declaringType = binary(owner);
        b.method = m.getName();
        b.packageName = owner.getPackage() == null ? "" : owner.getPackage().getName();
        // Defaults to true when autowireCandidate is not set.
        b.autowireCandidate = Annotations.booleanValue(beanAnnotation, "autowireCandidate", true);
        supertypes(returnType, b.assignable, b.parameterized);
        // A @Bean returning a FactoryBean is also assignable to the product type.
        factoryProduct(returnType, b);
        conditions(annotations, b);
        // Bean methods inherit the profiles and conditions of their enclosing bean class. Example:
        // @Profile("dev") on a configuration adds "dev" to each of its beans.
        if (component != null) {
            b.profiles.addAll(component.profiles);
            b.conditions.addAll(component.conditions);
        }
        b.loc = pos.method(m);
        b.language = language;
        b.project = project;
        out.beans.add(b);

        // @ConfigurationProperties on a @Bean method binds keys onto the returned type.
        IAnnotationBinding props = Annotations.direct(annotations, "org.springframework.boot.context.properties.ConfigurationProperties");
        if (props != null)
            properties(returnType, prefix(props), new HashSet<>(), 0);
        conditionKeys(annotations);
    }

    private void parameters(ITypeBinding owner, IMethodBinding m, String kind, String annotation, boolean required) {
        ITypeBinding[] types = m.getParameterTypes();
        String[] names = parameterNames(m);
        for (int p = 0; p < types.length; p++) {
            IAnnotationBinding[] annotations = m.getParameterAnnotations(p);
            // Constructors are named by the owner's simple name; other members by the method name.
            Facts.InjectionPoint i = point(owner, kind, m.isConstructor() ? owner.getName() : m.getName(),
                    names[p], types[p], annotations);
            i.loc = pos.param(m, p);
            IAnnotationBinding value = Annotations.direct(annotations, "org.springframework.beans.factory.annotation.Value");
            if (value != null) {
                value(i, value, pos.literal(m, p, "org.springframework.beans.factory.annotation.Value"));
            } else {
                i.annotation = annotation;
                i.required &= required;
            }
            i.fix = pos.fix(m, p);
            out.injections.add(i);
        }
    }

    /**
     * Always returns one slot per parameter. Slots stay null when names are missing, shorter than
     * the parameter list, look like arg0, arg1, and so on, or throw on lookup.
     */
    private static String[] parameterNames(IMethodBinding m) {
        String[] names = new String[m.getParameterTypes().length];
        try {
            String[] declared = m.getParameterNames();
            for (int i = 0; i < names.length && declared != null && i < declared.length; i++)
                names[i] = declared[i] == null || declared[i].matches("arg\\d+") ? null : declared[i];
        } catch (RuntimeException ignored) {
            // Names unavailable: they stay null.
        }
        return names;
    }

    private Facts.InjectionPoint point(ITypeBinding owner, String kind, String member, String name,
            ITypeBinding declared, IAnnotationBinding[] annotations) {
        Facts.InjectionPoint i = new Facts.InjectionPoint();
        i.kind = kind;
        i.declaringType = binary(owner);
        i.member = member;
        i.name = name;
        i.language = language;
        i.project = project;
        qualifiersOf(annotations, i.qualifiers);
        for (IAnnotationBinding a : annotations) {
            String n = Annotations.name(a);
            // Matches a Nullable annotation from any package by its name suffix.
            if (n != null && n.endsWith(".Nullable"))
                i.required = false;
        }
        target(i, declared);
        return i;
    }

    /**
     * Unwraps only one level. Examples: List<Foo> gives collection Foo; Map<String, Foo> gives map
     * Foo; Map<Integer, Foo> keeps type java.util.Map; Optional<List<Foo>> gives optional
     * java.util.List.
     */
    private static void target(Facts.InjectionPoint i, ITypeBinding declared) {
        if (declared == null || declared.isRecovered()) {
            i.unresolved = true;
            return;
        }
        // Unwrap arrays, Optional, providers, collections and String-keyed maps.
        ITypeBinding t = declared;
        // Only one-dimensional arrays unwrap; Foo[][] stays as "Foo[][]" with no wrapper.
        if (t.isArray() && t.getDimensions() == 1) {
            i.wrapper = "array";
            t = t.getElementType();
        } else {
            // Matching uses the erased qualified name. A raw List has no type arguments, so t
            // becomes null and the point is unresolved.
            String erasure = t.getErasure().getQualifiedName();
            ITypeBinding[] args = t.getTypeArguments();
            if ("java.util.Optional".equals(erasure)) {
                i.wrapper = "optional";
                t = args.length == 1 ? args[0] : null;
            } else if (PROVIDERS.contains(erasure)) {
                i.wrapper = "provider";
                t = args.length == 1 ? args[0] : null;
            } else if (COLLECTIONS.contains(erasure)) {
                i.wrapper = "collection";
                t = args.length == 1 ? args[0] : null;
            } else if (MAPS.contains(erasure) && args.length == 2
                    && "java.lang.String".equals(args[0].getQualifiedName())) {
                i.wrapper = "map";
                t = args[1];
            }
        }
        // Outcomes: a missing or recovered type is unresolved; a type variable T is unresolved
        // with a null type; ? extends Foo records Foo; an unbounded ? leaves type null but not
        // unresolved.
        if (t == null || t.isTypeVariable() || t.isWildcardType() || t.isRecovered()) {
            // Type variables and missing or recovered types leave the point
            // unresolved; a bounded wildcard records its bound.
            i.unresolved = t == null || t.isRecovered();
            i.type = t != null && t.isWildcardType() && t.getBound() != null ? binary(t.getBound()) : null;
            if (i.type == null && t != null && t.isTypeVariable())
                i.unresolved = true;
            return;
        }
        // Primitives use their keyword, such as "int", and get no supertypes.
        if (t.isPrimitive()) {
            i.type = t.getName();
            return;
        }
        i.type = binary(t);
        // The full form is kept only when all type arguments are concrete. Example: Repo<Order>
        // gives "Repo<Order>" in binary names, while Repo<T> falls back to the erased name.
        i.fullType = t.isParameterizedType() && concrete(t) ? full(t) : i.type;
        // Only the erased supertypes are kept; the parameterized forms go into a throwaway map.
        supertypes(t, i.typeSupers, new HashMap<>());
    }

    private void value(Facts.InjectionPoint i, IAnnotationBinding value, Loc literal) {
        i.annotation = "value";
        i.value = firstString(value, "value");
        for (Placeholders.Key k : Placeholders.keys(i.value)) {
            Facts.KeyUse use = new Facts.KeyUse();
            use.key = k.key();
            use.defaultValue = k.defaultValue();
            // The key's location is copied from i.loc, so callers must set i.loc before calling
            // here. All three callers do.
            use.loc = i.loc;
            use.literal = literal;
            out.keyUses.add(use);
        }
    }

    private static void resource(Facts.InjectionPoint i, IAnnotationBinding resource, String defaultName) {
        i.annotation = "resource";
        String name = firstString(resource, "name");
        // An empty or missing name falls back to the field or property name.
        i.resourceName = name == null || name.isEmpty() ? defaultName : name;
        ITypeBinding type = Annotations.types(Annotations.value(resource, "type")).stream().findFirst().orElse(null);
        // An explicit type attribute other than Object re-targets the point, overriding what the
        // declaration gave.
        if (type != null && !"java.lang.Object".equals(type.getQualifiedName()))
            target(i, type);
    }

    private static void qualifiersOf(IAnnotationBinding[] annotations, List<String> out) {
        for (IAnnotationBinding a : annotations) {
            String n = Annotations.name(a);
            if ("org.springframework.beans.factory.annotation.Qualifier".equals(n) || Annotations.NAMED.contains(n)) {
                String value = firstString(a, "value");
                if (value != null && !value.isEmpty())
                    out.add(value);
            } else if (Annotations.meta(new IAnnotationBinding[] { a }, "org.springframework.beans.factory.annotation.Qualifier") != null
                    && !"org.springframework.stereotype.Component".equals(n)) {
                // A custom qualifier annotation: recorded by its own name.
                out.add("@" + n);
            }
        }
    }

    /**
     * Fills bean-level selection data. primary and fallback are ORed, so a flag set earlier is
     * kept.
     */
    private static void conditions(IAnnotationBinding[] annotations, Facts.BeanDef b) {
        qualifiersOf(annotations, b.qualifiers);
        b.primary |= Annotations.direct(annotations, "org.springframework.context.annotation.Primary") != null;
        b.fallback |= Annotations.direct(annotations, "org.springframework.context.annotation.Fallback") != null;
        IAnnotationBinding profile = Annotations.direct(annotations, "org.springframework.context.annotation.Profile");
        if (profile != null)
            b.profiles.addAll(Annotations.strings(Annotations.value(profile, "value")));
        // Conditions are stored by simple name. Example: @ConditionalOnMissingBean is stored as
        // "@ConditionalOnMissingBean", and any annotation built on @Conditional is caught too.
        // @Profile is kept apart in profiles.
        for (IAnnotationBinding a : annotations) {
            String n = Annotations.name(a);
            if (n == null || "org.springframework.context.annotation.Profile".equals(n))
                continue;
            if (n.contains(".ConditionalOn") || "org.springframework.context.annotation.Conditional".equals(n)
                    || Annotations.meta(new IAnnotationBinding[] { a }, "org.springframework.context.annotation.Conditional") != null)
                b.conditions.add("@" + a.getAnnotationType().getName());
        }
    }

    /** Adds the product type of a FactoryBean to the bean's types. */
    private static void factoryProduct(ITypeBinding type, Facts.BeanDef b) {
        // Example: class ClientFactory implements FactoryBean<Client> adds Client and its
        // supertypes. FactoryBean<T> with T unresolved adds nothing.
        ITypeBinding factory = find(type, "org.springframework.beans.factory.FactoryBean", new HashSet<>());
        if (factory == null || factory.getTypeArguments().length != 1)
            return;
        ITypeBinding product = factory.getTypeArguments()[0];
        if (product.isTypeVariable() || product.isWildcardType())
            return;
        supertypes(product, b.assignable, b.parameterized);
    }

    /**
     * Depth-first search: superclasses first, then interfaces. Binding keys in seen stop revisits.
     * Returns the parameterized supertype as seen from t, so its type argument is the concrete
     * product.
     */
    private static ITypeBinding find(ITypeBinding t, String erasure, Set<String> seen) {
        if (t == null || !seen.add(t.getKey()))
            return null;
        if (erasure.equals(t.getErasure().getQualifiedName()))
            return t;
        ITypeBinding found = find(t.getSuperclass(), erasure, seen);
        if (found != null)
            return found;
        for (ITypeBinding i : t.getInterfaces()) {
            found = find(i, erasure, seen);
            if (found != null)
                return found;
        }
        return null;
    }

    // ---- endpoints ---------------------------------------------------------

    private void endpoints(ITypeBinding controller) {
        // The nearest class in the superclass chain with a @RequestMapping-based annotation gives
        // the class paths. A subclass mapping hides any in its ancestors.
        List<String> classPaths = new ArrayList<>();
        for (ITypeBinding c = controller; c != null && !"java.lang.Object".equals(c.getQualifiedName()); c = c.getSuperclass()) {
            Annotations.Found mapping = Annotations.meta(c.getAnnotations(), "org.springframework.web.bind.annotation.RequestMapping");
            if (mapping != null) {
                classPaths.addAll(paths(mapping));
                break;
            }
        }
        // A lone empty path keeps the cross product below non-empty, so method paths stand alone.
        if (classPaths.isEmpty())
            classPaths.add("");
        Set<String> seen = new HashSet<>();
        // The chain runs from the most derived class upward, then adds all interfaces, so
        // overrides are seen before their originals.
        List<ITypeBinding> chain = new ArrayList<>();
        for (ITypeBinding c = controller; c != null && !"java.lang.Object".equals(c.getQualifiedName()); c = c.getSuperclass())
            chain.add(c);
        // Iterates over a copy because collectInterfaces appends to chain.
        for (ITypeBinding c : new ArrayList<>(chain))
            collectInterfaces(c, chain, new HashSet<>());
        for (ITypeBinding c : chain) {
            for (IMethodBinding m : c.getDeclaredMethods()) {
                if (m.isConstructor() || Modifier.isStatic(m.getModifiers()))
                    continue;
                Annotations.Found mapping = Annotations.meta(m.getAnnotations(), "org.springframework.web.bind.annotation.RequestMapping");
                if (mapping == null)
                    continue;
                // Overrides repeat the handler: the most derived declaration wins.
                StringBuilder sig = new StringBuilder(m.getName());
                // The signature is the name plus erased parameter types. A subclass override
                // without a mapping is skipped before seen.add, so the base declaration then
                // supplies the endpoint.
                for (ITypeBinding p : m.getParameterTypes())
                    sig.append(',').append(p.getErasure().getQualifiedName());
                if (!seen.add(sig.toString()))
                    continue;
                Facts.Endpoint e = new Facts.Endpoint();
                // Cross product of class and method paths, with duplicates removed. Example:
                // ["/api"] with ["users", "/people"] gives "/api/users" and "/api/people".
                for (String cp : classPaths)
                    for (String mp : paths(mapping)) {
                        String combined = combine(cp, mp);
                        if (!e.paths.contains(combined))
                            e.paths.add(combined);
                    }
                IAnnotationBinding top = mapping.top();
                // HTTP methods are read from the annotation written on the method, and from the
                // matched meta-annotation when the first gives none.
                List<String> methods = Annotations.enumNames(Annotations.value(top, "method"));
                if (methods.isEmpty() && mapping.found() != top)
                    methods = Annotations.enumNames(Annotations.value(mapping.found(), "method"));
                e.methods.addAll(methods);
                e.produces.addAll(attribute(mapping, "produces"));
                e.consumes.addAll(attribute(mapping, "consumes"));
                e.params.addAll(attribute(mapping, "params"));
                e.headers.addAll(attribute(mapping, "headers"));
                e.controller = binary(controller);
                e.declaringType = binary(c);
                e.handler = m.getName();
                e.loc = pos.method(m);
                e.language = language;
                e.project = project;
                out.endpoints.add(e);
            }
        }
    }

    /**
     * Adds interfaces depth-first. The out.contains check keeps interfaces shared by several
     * classes in the chain from being added twice.
     */
    private static void collectInterfaces(ITypeBinding t, List<ITypeBinding> out, Set<String> seen) {
        for (ITypeBinding i : t.getInterfaces()) {
            if (seen.add(i.getKey()) && !out.contains(i)) {
                out.add(i);
                collectInterfaces(i, out, seen);
            }
        }
    }

    /**
     * Same fallback as the HTTP methods: the written annotation first, then the matched
     * meta-annotation.
     */
    private static List<String> attribute(Annotations.Found mapping, String member) {
        List<String> values = Annotations.strings(Annotations.value(mapping.top(), member));
        if (values.isEmpty() && mapping.found() != mapping.top())
            values = Annotations.strings(Annotations.value(mapping.found(), member));
        return values;
    }

    /**
     * Never returns an empty list: with no value or path attribute it returns [""].
     */
    private static List<String> paths(Annotations.Found mapping) {
        List<String> out = Annotations.firstStrings(mapping.top(), "value", "path");
        if (out.isEmpty() && mapping.found() != mapping.top())
            out = Annotations.firstStrings(mapping.found(), "value", "path");
        if (out.isEmpty())
            out.add("");
        return out;
    }

    /**
     * Null and blank parts count as empty. Examples: ("", "") gives "/"; ("api", "users") gives
     * "/api/users"; ("/api/", "/users") gives "/api/users"; ("/api", "") gives "/api".
     */
    static String combine(String a, String b) {
        String x = a == null ? "" : a.strip();
        String y = b == null ? "" : b.strip();
        if (x.isEmpty() && y.isEmpty())
            return "/";
        if (x.isEmpty())
            return slash(y);
        if (y.isEmpty())
            return slash(x);
        // Trailing slashes on the left and leading slashes on the right collapse to one; a
        // trailing slash on the right is kept, as in ("/a", "b/") giving "/a/b/".
        return slash(x).replaceAll("/+$", "") + "/" + y.replaceAll("^/+", "");
    }

    /**
     * Adds a leading slash only when one is missing.
     */
    private static String slash(String p) {
        return p.startsWith("/") ? p : "/" + p;
    }

    // ---- @ConfigurationProperties ------------------------------------------

    private static String prefix(IAnnotationBinding props) {
        // prefix wins over value; with neither the result is "", and keys then start with no dot.
        String p = firstString(props, "prefix");
        if (p == null || p.isEmpty())
            p = firstString(props, "value");
        return p == null ? "" : p;
    }

    /**
     * seen is shared across the whole walk from one root, so cycles end and a type reached twice
     * is expanded only once. depth > 6 stops nesting after seven levels, counting from 0.
     */
    private void properties(ITypeBinding type, String prefix, Set<String> seen, int depth) {
        if (type == null || depth > 6 || !seen.add(type.getKey()) || type.isPrimitive())
            return;
        // For example, prefix "app" gives the base "app."; an empty prefix gives no leading dot.
        String base = prefix.isEmpty() ? "" : prefix + ".";
        List<IMethodBinding> constructors = new ArrayList<>();
        Set<String> setters = new HashSet<>();
        Set<String> getters = new HashSet<>();
        // Walks the class and its superclasses up to the first java.* type. Setter and getter
        // names are collected from all of them, but constructors with parameters only from the
        // type itself.
        for (ITypeBinding t = type; t != null && !t.getQualifiedName().startsWith("java."); t = t.getSuperclass()) {
            for (IMethodBinding m : t.getDeclaredMethods()) {
                if (m.isConstructor()) {
                    if (t == type && m.getParameterTypes().length > 0)
                        constructors.add(m);
                } else if (m.getName().startsWith("set") && m.getParameterTypes().length == 1) {
                    setters.add(Names.decapitalize(m.getName().substring(3)));
                } else if ((m.getName().startsWith("get") || m.getName().startsWith("is"))
                        && m.getParameterTypes().length == 0) {
                    getters.add(Names.decapitalize(m.getName().substring(m.getName().startsWith("is") ? 2 : 3)));
                }
            }
        }
        // Record-style and constructor binding: properties are the parameters.
        if (type.isRecord() || (setters.isEmpty() && constructors.size() == 1)) {
            // Constructor binding applies to records, or to a type with no setters and exactly one
            // constructor with parameters. Each named parameter becomes a key, and the field walk
            // is then skipped.
            IMethodBinding c = constructors.isEmpty() ? null : constructors.get(0);
            if (c != null) {
                String[] names = parameterNames(c);
                ITypeBinding[] types = c.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    // A parameter without a known name cannot produce a key and is skipped.
                    if (names[i] == null)
                        continue;
                    property(type, base + Names.kebab(names[i]), types[i], null, pos.param(c, i), null, null, false, seen, depth);
                }
                return;
            }
        }
        for (ITypeBinding t = type; t != null && !t.getQualifiedName().startsWith("java."); t = t.getSuperclass()) {
            for (IVariableBinding f : t.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                ITypeBinding ft = f.getType();
                boolean nested = !isLeaf(ft, f);
                // A field binds when it has a setter, or a getter only if its type is nested or a
                // container that is filled in place. Example: List<String> hosts with only
                // getHosts() binds; int port with only getPort() does not.
                if (!setters.contains(f.getName())
                        && !(getters.contains(f.getName()) && (nested || isContainer(ft))))
                    continue;
                // Constructor-bound keys are never marked deprecated and get no description or
                // default.
                boolean deprecated = Annotations.direct(f.getAnnotations(), "java.lang.Deprecated") != null;
                property(type, base + Names.kebab(f.getName()), ft, f, pos.field(f), pos.javadoc(f), pos.initializer(f),
                        deprecated, seen, depth);
            }
        }
    }

    /**
     * Non-leaf, non-container types recurse, with the full key as the new prefix. Everything else
     * becomes one recorded property.
     */
    private void property(ITypeBinding owner, String name, ITypeBinding type, IVariableBinding field, Loc loc,
            String description, String defaultValue, boolean deprecated, Set<String> seen, int depth) {
        if (type == null)
            return;
        if (!isLeaf(type, field) && !isContainer(type)) {
            properties(type, name, seen, depth + 1);
            return;
        }
        Facts.SourceProperty p = new Facts.SourceProperty();
        p.name = name;
        // Uses the qualified source name, such as "java.util.List", not the binary name used
        // elsewhere.
        p.type = type.isPrimitive() ? type.getName() : type.getQualifiedName();
        p.description = description;
        p.defaultValue = defaultValue;
        p.sourceType = binary(owner);
        p.deprecated = deprecated;
        // Set for the map erasures and for java.util.Properties; such keys take arbitrary
        // sub-keys.
        p.map = MAPS.contains(type.getErasure().getQualifiedName()) || "java.util.Properties".equals(type.getQualifiedName());
        p.loc = loc;
        out.properties.add(p);
    }

    /**
     * Because of the prefix test, any java.util erasure counts, not only the listed sets.
     */
    private static boolean isContainer(ITypeBinding t) {
        String e = t.getErasure().getQualifiedName();
        return t.isArray() || COLLECTIONS.contains(e) || MAPS.contains(e) || e.startsWith("java.util.");
    }

    /** Leaf property type: bound directly from one key. */
    private static boolean isLeaf(ITypeBinding t, IVariableBinding field) {
        // Interfaces count as leaves here, so a Map or List field is never expanded as a nested
        // group.
        if (t.isPrimitive() || t.isEnum() || t.isArray() || t.isInterface() || t.isRecovered())
            return true;
        String q = t.getErasure().getQualifiedName();
        // JDK, javax and jakarta types are bound from one key.
        if (q.startsWith("java.") || q.startsWith("javax.") || q.startsWith("jakarta."))
            return true;
        // Spring value types are matched by name suffix within the Spring package.
        if (q.startsWith("org.springframework.")
                && (q.endsWith("DataSize") || q.endsWith("Resource") || q.endsWith("MimeType")
                        || q.endsWith("MediaType") || q.endsWith("DataUnit")))
            return true;
        // @NestedConfigurationProperty marks the field's type as nested.
        if (field != null
                && Annotations.direct(field.getAnnotations(), "org.springframework.boot.context.properties.NestedConfigurationProperty") != null)
            return false;
        // Otherwise, a source type, a member type or a record is nested. Example: a top-level Pool
        // class from source used as a field type is expanded under its own prefix.
        return !t.isFromSource() && !t.isMember() && !t.isRecord();
    }

    // ---- type names --------------------------------------------------------

    /** Erased binary name; arrays and primitives in their source form. */
    static String binary(ITypeBinding t) {
        // Examples: int[][] gives "int[][]"; a nested class gives its binary name with '$'; the
        // qualified name is used when no binary name exists.
        if (t == null)
            return null;
        if (t.isArray())
            return binary(t.getElementType()) + "[]".repeat(t.getDimensions());
        if (t.isPrimitive())
            return t.getName();
        ITypeBinding e = t.getErasure();
        String b = e.getBinaryName();
        return b != null ? b : e.getQualifiedName();
    }

    /** Erased transitive supertypes, plus full parameterized forms. */
    static void supertypes(ITypeBinding t, Set<String> erasures, Map<String, String> parameterized) {
        if (t == null || t.isPrimitive())
            return;
        // Object is never recorded, and it ends every upward walk.
        String b = binary(t);
        if (b == null || "java.lang.Object".equals(b))
            return;
        // The parameterized form is stored before the repeat check, and putIfAbsent keeps the
        // first one reached. Example: Repo extends Base<Order> maps Base to "Base<Order>".
        if (t.isParameterizedType() && concrete(t))
            parameterized.putIfAbsent(b, full(t));
        // A supertype reached twice, such as a shared interface, is walked only once.
        if (!erasures.add(b))
            return;
        supertypes(t.getSuperclass(), erasures, parameterized);
        for (ITypeBinding i : t.getInterfaces())
            supertypes(i, erasures, parameterized);
    }

    /**
     * True only when no type argument, at any depth, is a type variable, wildcard or capture.
     */
    private static boolean concrete(ITypeBinding t) {
        for (ITypeBinding a : t.getTypeArguments()) {
            if (a.isTypeVariable() || a.isWildcardType() || a.isCapture())
                return false;
            if (a.isParameterizedType() && !concrete(a))
                return false;
        }
        return true;
    }

    /** Binary name with its type arguments spelled out. */
    static String full(ITypeBinding t) {
        // Example: Map<String, List<Foo>> gives
        // "java.util.Map<java.lang.String,java.util.List<Foo>>", with no spaces after commas.
        StringBuilder s = new StringBuilder(binary(t));
        ITypeBinding[] args = t.getTypeArguments();
        if (args.length > 0) {
            s.append('<');
            for (int i = 0; i < args.length; i++) {
                if (i > 0)
                    s.append(',');
                s.append(full(args[i]));
            }
            s.append('>');
        }
        return s.toString();
    }

    /**
     * Returns null rather than "" when the attribute yields no strings.
     */
    static String firstString(IAnnotationBinding a, String member) {
        List<String> values = Annotations.strings(Annotations.value(a, member));
        return values.isEmpty() ? null : values.get(0);
    }
}
