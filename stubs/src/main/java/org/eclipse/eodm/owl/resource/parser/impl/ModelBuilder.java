// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.resource.parser.impl;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.owl.*;
import org.eclipse.eodm.owl.resource.parser.impl.TripleCollector.Lit;
import org.eclipse.eodm.owl.resource.parser.impl.TripleCollector.Triple;
import org.eclipse.eodm.rdf.resource.parser.element.URIReference;
import org.eclipse.eodm.rdfs.*;

/**
 * Turns one document's triples into model objects: classify every node (structure and
 * declarations, then position, then seeds, then usage), create one object per node, fill in the
 * references.
 */
final class ModelBuilder {
    enum K { ONT, CLASS, INTER, UNION, COMPL, ENUM, AVF, SVF, HV, CARD, MIN, MAX, DTYPE, DRANGE, OPROP, DPROP, PROP, IND, ANNOT }

    private static final Set<K> CLASSES = EnumSet.range(K.CLASS, K.MAX);
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
            RDFS = "http://www.w3.org/2000/01/rdf-schema#", OWL = "http://www.w3.org/2002/07/owl#",
            XSD = "http://www.w3.org/2001/XMLSchema#";
    private static final String TYPE = RDF + "type", FIRST = RDF + "first", REST = RDF + "rest", NIL = RDF + "nil",
            VALUE = RDF + "value", LABEL = RDFS + "label", COMMENT = RDFS + "comment", SEEALSO = RDFS + "seeAlso",
            DEFINEDBY = RDFS + "isDefinedBy", MEMBER = RDFS + "member", SUBCLASS = RDFS + "subClassOf",
            SUBPROP = RDFS + "subPropertyOf", DOMAIN = RDFS + "domain", RANGE = RDFS + "range",
            EQCLASS = OWL + "equivalentClass", DISJOINT = OWL + "disjointWith", EQPROP = OWL + "equivalentProperty",
            INVERSE = OWL + "inverseOf", ONPROP = OWL + "onProperty", AVF = OWL + "allValuesFrom",
            SVF = OWL + "someValuesFrom", HASVALUE = OWL + "hasValue", CARD = OWL + "cardinality",
            MINCARD = OWL + "minCardinality", MAXCARD = OWL + "maxCardinality", INTERSECTION = OWL + "intersectionOf",
            UNION = OWL + "unionOf", COMPLEMENT = OWL + "complementOf", ONEOF = OWL + "oneOf",
            SAMEAS = OWL + "sameAs", DIFFERENT = OWL + "differentFrom", DISTINCT = OWL + "distinctMembers",
            IMPORTS = OWL + "imports", VERSIONINFO = OWL + "versionInfo", PRIOR = OWL + "priorVersion",
            BACKWARD = OWL + "backwardCompatibleWith", INCOMPATIBLE = OWL + "incompatibleWith",
            ONTOLOGY = OWL + "Ontology", FUNCTIONAL = OWL + "FunctionalProperty",
            TRANSITIVE = OWL + "TransitiveProperty", SYMMETRIC = OWL + "SymmetricProperty",
            INVFUNCTIONAL = OWL + "InverseFunctionalProperty", NAMED_IND = OWL + "NamedIndividual";
    /** Types that do not make their subject an individual. */
    private static final Set<String> META = Set.of(OWL + "Class", RDFS + "Class", OWL + "Restriction",
            OWL + "ObjectProperty", OWL + "DatatypeProperty", TRANSITIVE, SYMMETRIC, FUNCTIONAL, INVFUNCTIONAL,
            RDF + "Property", OWL + "AnnotationProperty", OWL + "OntologyProperty", ONTOLOGY, RDFS + "Datatype",
            OWL + "DataRange", OWL + "AllDifferent", RDF + "List");
    private static final OWLFactory F = OWLFactory.eINSTANCE;
    private static final RDFSFactory R = RDFSFactory.eINSTANCE;

    private final TripleCollector g;
    private final String mainURI;
    /** Per predicate: bit 1 = has literal objects, bit 2 = has resource objects. */
    private final Map<String, Integer> usage = new HashMap<>();
    private final Map<String, K> kind = new HashMap<>();
    private final Map<String, RDFSResource> objs = new HashMap<>();
    private final Map<String, Namespace> namespaces = new HashMap<>();
    private final Map<String, Object> slots = new HashMap<>();
    private OWLOntology main;
    private Function<String, OWLOntology> resolver;

    ModelBuilder(TripleCollector g, String base) {
        this.g = g;
        String uri = null;
        for (Triple t : g.triples) {
            if (t.p().equals(TYPE) && ONTOLOGY.equals(t.o()) && !t.s().startsWith(TripleCollector.BNODE)) {
                uri = t.s();
                break;
            }
        }
        this.mainURI = uri != null ? uri : base.indexOf('#') < 0 ? base : base.substring(0, base.indexOf('#'));
        for (Triple t : g.triples) usage.merge(t.p(), t.o() instanceof Lit ? 1 : 2, (a, b) -> a | b);
    }

    String mainURI() {
        return mainURI;
    }

    OWLOntology mainOntology() {
        if (main == null) {
            main = F.createOWLOntology();
            name(main, mainURI);
            objs.put(mainURI, main);
        }
        return main;
    }

    /** Builds the model; resolver gives the ontology of another added document, or null. */
    void build(Map<String, K> seeds, Function<String, OWLOntology> resolver) {
        this.resolver = resolver;
        mainOntology();
        classify(seeds);
        for (Triple t : g.triples) { // creation in document order gives contains its order
            for (Object n : new Object[] { t.s(), t.p(), t.o() }) {
                if (n instanceof String s && kind.containsKey(s)) node(s);
            }
        }
        for (Map.Entry<String, Map<String, List<Object>>> e : g.index.entrySet()) {
            String s = e.getKey();
            if (g.get(s, TYPE).contains(OWL + "AllDifferent")) allDifferent(items(first(s, DISTINCT)));
            K k = kind.get(s);
            RDFSResource r = (k != null && k != K.ANNOT) || s.equals(mainURI) ? node(s) : null;
            if (r == null) continue;
            for (Map.Entry<String, List<Object>> po : e.getValue().entrySet()) {
                for (Object o : po.getValue()) fill(s, r, po.getKey(), o);
            }
        }
    }

    // ---- classification ----

    private void classify(Map<String, K> seeds) {
        for (String s : g.index.keySet()) {
            K k = structural(s);
            if (k == null) k = declared(s);
            if (k != null) kind.put(s, k);
        }
        for (Triple t : g.triples) position(t);
        for (Map.Entry<String, K> e : kind.entrySet()) {
            if (e.getValue() == K.PROP) e.setValue(resolveProperty(e.getKey(), seeds));
        }
        for (Triple t : g.triples) {
            if (t.p().equals(RANGE)) mark(t.o(), kind.get(t.s()) == K.DPROP || datatypeish(t.o()) ? K.DTYPE : K.CLASS);
        }
        for (Triple t : g.triples) {
            seed(t.s(), seeds);
            if (t.o() instanceof String o) seed(o, seeds);
        }
        for (Triple t : g.triples) {
            if (t.p().equals(TYPE) ? !META.contains(t.o()) : userPredicate(t.p())) mark(t.s(), K.IND);
        }
        for (Triple t : g.triples) {
            if (userPredicate(t.p()) && kind.get(t.s()) == K.IND) {
                if (t.o() instanceof String o) mark(o, K.IND);
                if (!kind.containsKey(t.p())) kind.put(t.p(), resolveProperty(t.p(), seeds));
            }
        }
    }

    /** Class expressions and data ranges recognised by their defining predicates. */
    private K structural(String s) {
        if (has(s, ONPROP)) {
            return has(s, AVF) ? K.AVF : has(s, SVF) ? K.SVF : has(s, HASVALUE) ? K.HV : has(s, CARD) ? K.CARD
                    : has(s, MINCARD) ? K.MIN : has(s, MAXCARD) ? K.MAX : K.CLASS;
        }
        if (has(s, INTERSECTION)) return K.INTER;
        if (has(s, UNION)) return K.UNION;
        if (has(s, COMPLEMENT)) return K.COMPL;
        if (has(s, ONEOF)) return isDataRange(s) ? K.DRANGE : K.ENUM;
        return null;
    }

    private K declared(String s) {
        List<Object> ts = g.get(s, TYPE);
        if (ts.contains(ONTOLOGY)) return K.ONT;
        if (ts.contains(OWL + "ObjectProperty") || ts.contains(TRANSITIVE) || ts.contains(SYMMETRIC)
                || ts.contains(INVFUNCTIONAL)) return K.OPROP;
        if (ts.contains(OWL + "DatatypeProperty")) return K.DPROP;
        if (ts.contains(RDF + "Property") || ts.contains(FUNCTIONAL)) return K.PROP;
        if (ts.contains(OWL + "AnnotationProperty") || ts.contains(OWL + "OntologyProperty")) return K.ANNOT;
        if (ts.contains(OWL + "DataRange")) return K.DRANGE;
        if (ts.contains(RDFS + "Datatype")) return K.DTYPE;
        if (ts.contains(OWL + "Class") || ts.contains(RDFS + "Class") || ts.contains(OWL + "Restriction")) return K.CLASS;
        return null;
    }

    private void position(Triple t) {
        String s = t.s();
        Object o = t.o();
        switch (t.p()) {
            case SUBCLASS, EQCLASS, DISJOINT -> { mark(s, K.CLASS); markClass(o); }
            case TYPE -> { if (!META.contains(o) && !NAMED_IND.equals(o)) markClass(o); }
            case COMPLEMENT, AVF, SVF -> markClass(o);
            case INTERSECTION, UNION -> items(o).forEach(this::markClass);
            case ONEOF -> { if (kind.get(s) == K.ENUM) items(o).forEach(m -> mark(m, K.IND)); }
            case DISTINCT -> items(o).forEach(m -> mark(m, K.IND));
            case DOMAIN -> { mark(s, K.PROP); markClass(o); }
            case RANGE -> mark(s, K.PROP);
            case SUBPROP, EQPROP -> { mark(s, K.PROP); mark(o, K.PROP); }
            case INVERSE -> { objectProperty(s); objectProperty(o); }
            case ONPROP -> mark(o, K.PROP);
            case HASVALUE -> mark(o, K.IND);
            case SAMEAS, DIFFERENT -> { mark(s, K.IND); mark(o, K.IND); }
            case IMPORTS, PRIOR, BACKWARD, INCOMPATIBLE -> { mark(s, K.ONT); mark(o, K.ONT); }
            default -> { }
        }
        if (o instanceof Lit l && l.dt() != null) mark(l.dt(), K.DTYPE);
    }

    /** An rdf:Property or FunctionalProperty alone, or an undeclared predicate: range, then seed, then usage. */
    private K resolveProperty(String p, Map<String, K> seeds) {
        for (Object r : g.get(p, RANGE)) {
            if (datatypeish(r)) return K.DPROP;
            if (r instanceof String s && CLASSES.contains(kind.get(s))) return K.OPROP;
        }
        K seed = seeds.get(p);
        if (seed == K.OPROP || seed == K.DPROP) return seed;
        int use = usage.getOrDefault(p, 0);
        return use == 1 ? K.DPROP : use == 2 ? K.OPROP : K.PROP;
    }

    private void seed(String n, Map<String, K> seeds) {
        K k = seeds.get(n);
        if (k != null) mark(n, k);
    }

    private void mark(Object n, K k) {
        if (n instanceof String s) kind.putIfAbsent(s, k);
    }

    private void markClass(Object n) {
        mark(n, datatypeish(n) ? K.DTYPE : K.CLASS);
    }

    private void objectProperty(Object n) {
        if (n instanceof String s && (kind.get(s) == null || kind.get(s) == K.PROP)) kind.put(s, K.OPROP);
    }

    private boolean datatypeish(Object n) {
        return n instanceof String s && (s.startsWith(XSD) || s.equals(RDFS + "Literal")
                || g.get(s, TYPE).contains(RDFS + "Datatype") || isDataRange(s));
    }

    private boolean isDataRange(String s) {
        if (g.get(s, TYPE).contains(OWL + "DataRange")) return true;
        List<Object> members = items(first(s, ONEOF));
        return !members.isEmpty() && members.get(0) instanceof Lit;
    }

    private boolean userPredicate(String p) {
        return !p.startsWith(RDF) && !p.startsWith(RDFS) && !p.startsWith(OWL) && kind.get(p) != K.ANNOT;
    }

    // ---- objects ----

    /** The object for a node; a node of no kind (e.g. a seeAlso target) gets a bare Individual outside contains. */
    private RDFSResource node(String uri) {
        RDFSResource r = objs.get(uri);
        if (r != null) return r;
        K k = kind.get(uri);
        if (k == K.ONT && (r = resolver.apply(uri)) != null) {
            objs.put(uri, r);
            return r;
        }
        r = switch (k == null ? K.ANNOT : k) {
            case ONT -> F.createOWLOntology();
            case CLASS -> F.createOWLClass();
            case INTER -> F.createIntersectionClass();
            case UNION -> F.createUnionClass();
            case COMPL -> F.createComplementClass();
            case ENUM -> F.createEnumeratedClass();
            case AVF -> F.createAllValuesFromRestriction();
            case SVF -> F.createSomeValuesFromRestriction();
            case HV -> F.createHasValueRestriction();
            case CARD -> F.createCardinalityRestriction();
            case MIN -> F.createMinCardinalityRestriction();
            case MAX -> F.createMaxCardinalityRestriction();
            case DTYPE -> R.createRDFSDatatype();
            case DRANGE -> F.createOWLDataRange();
            case OPROP -> F.createOWLObjectProperty();
            case DPROP -> F.createOWLDatatypeProperty();
            case PROP -> F.createProperty();
            case IND, ANNOT -> F.createIndividual();
        };
        name(r, uri);
        objs.put(uri, r);
        boolean builtin = uri.startsWith(RDF) || uri.startsWith(RDFS) || uri.startsWith(OWL) || uri.startsWith(XSD);
        boolean blankClass = k == K.CLASS && uri.startsWith(TripleCollector.BNODE);
        if (k != null && k != K.ONT && k != K.ANNOT && !builtin && !blankClass) main.getContains().add(r);
        return r;
    }

    private RDFSResource value(Object o) {
        return o instanceof Lit l ? literal(l, false) : node((String) o);
    }

    private RDFSResource nodeOrNull(Object o) {
        return o instanceof String s ? node(s) : null;
    }

    private void name(RDFSResource r, String uri) {
        URIReference ref = new URIReference(uri);
        r.setLocalName(ref.getLocalName());
        r.setNamespace(namespaces.computeIfAbsent(ref.getNamespace(), ns -> {
            Namespace n = R.createNamespace();
            n.setURI(ns);
            return n;
        }));
    }

    private RDFSLiteral literal(Lit l, boolean trim) {
        String lex = trim ? l.lex().trim() : l.lex();
        if (l.dt() != null) {
            TypedLiteral t = R.createTypedLiteral();
            t.setLexicalForm(lex);
            RDFSResource dt = node(l.dt());
            if (!(dt instanceof RDFSDatatype)) { // a URI used both as a datatype and as something else
                dt = R.createRDFSDatatype();
                name(dt, l.dt());
            }
            t.setDatatype((RDFSDatatype) dt);
            return t;
        }
        PlainLiteral p = R.createPlainLiteral();
        p.setLexicalForm(lex);
        p.setLanguage(l.lang());
        return p;
    }

    // ---- references ----

    private void fill(String s, RDFSResource r, String p, Object o) {
        switch (p) {
            case LABEL -> { if (o instanceof Lit l) r.getRDFSLabel().add(literal(l, false)); return; }
            case COMMENT -> { if (o instanceof Lit l) r.getRDFSComment().add(literal(l, false)); return; }
            case SEEALSO -> { r.getRDFSSeeAlso().add(value(o)); return; }
            case DEFINEDBY -> { r.getRDFSIsDefinedBy().add(value(o)); return; }
            case MEMBER -> { r.getRDFSMember().add(value(o)); return; }
            case VALUE -> { r.getRDFValue().add(value(o)); return; }
            default -> { }
        }
        if (r instanceof OWLOntology ont) {
            switch (p) {
                case VERSIONINFO -> { if (o instanceof Lit l) ont.getOWLVersionInfo().add(literal(l, false)); }
                case PRIOR -> addOnce(ont.getOWLPriorVersion(), value(o));
                case BACKWARD -> addOnce(ont.getOWLBackwardCompatibleWith(), value(o));
                case INCOMPATIBLE -> addOnce(ont.getOWLIncompatibleWith(), value(o));
                case IMPORTS -> { if (nodeOrNull(o) instanceof OWLOntology i) addOnce(ont.getOWLImports(), i); }
                default -> { }
            }
        } else if (r instanceof RDFSClass c) {
            fillClass(c, p, o);
        } else if (r instanceof RDFProperty prop) {
            fillProperty(prop, p, o);
        } else if (r instanceof Individual ind) {
            fillIndividual(s, ind, p, o);
        }
    }

    private void fillClass(RDFSClass c, String p, Object o) {
        RDFSResource v = nodeOrNull(o);
        switch (p) {
            case SUBCLASS -> { if (v instanceof RDFSClass) addOnce(c.getRDFSSubClassOf(), v); }
            case EQCLASS -> { if (c instanceof OWLClass x && v instanceof OWLClass) addOnce(x.getOWLEquivalentClass(), v); }
            case DISJOINT -> { if (c instanceof OWLClass x && v instanceof OWLClass) addOnce(x.getOWLDisjointWith(), v); }
            case ONPROP -> { if (v instanceof RDFProperty rp) onProperty(c, rp); }
            case AVF -> { if (c instanceof AllValuesFromRestriction x && v instanceof RDFSClass y) x.setOWLAllValuesFrom(y); }
            case SVF -> { if (c instanceof SomeValuesFromRestriction x && v instanceof RDFSClass y) x.setOWLSomeValuesFrom(y); }
            case HASVALUE -> { if (c instanceof HasValueRestriction x) x.setOWLHasValue(value(o)); }
            case CARD -> { if (c instanceof CardinalityRestriction x && o instanceof Lit l) x.setOWLCardinality(literal(l, true)); }
            case MINCARD -> { if (c instanceof MinCardinalityRestriction x && o instanceof Lit l) x.setOWLMinCardinality(literal(l, true)); }
            case MAXCARD -> { if (c instanceof MaxCardinalityRestriction x && o instanceof Lit l) x.setOWLMaxCardinality(literal(l, true)); }
            case INTERSECTION -> { if (c instanceof IntersectionClass x) members(o, OWLClass.class, x.getOWLIntersectionOf()); }
            case UNION -> { if (c instanceof UnionClass x) members(o, OWLClass.class, x.getOWLUnionOf()); }
            case COMPLEMENT -> { if (c instanceof ComplementClass x && v instanceof RDFSClass y) x.setOWLComplementOf(y); }
            case ONEOF -> {
                if (c instanceof EnumeratedClass x) members(o, Individual.class, x.getOWLOneOf());
                if (c instanceof OWLDataRange x) {
                    for (Object m : items(o)) if (m instanceof Lit l) x.getOWLOneOf().add(literal(l, false));
                }
            }
            default -> { }
        }
    }

    private void onProperty(RDFSClass c, RDFProperty p) {
        if (c instanceof AllValuesFromRestriction x) x.setOWLOnProperty(p);
        else if (c instanceof SomeValuesFromRestriction x) x.setOWLOnProperty(p);
        else if (c instanceof HasValueRestriction x) x.setOWLOnProperty(p);
        else if (c instanceof CardinalityRestriction x) x.setOWLOnProperty(p);
        else if (c instanceof MinCardinalityRestriction x) x.setOWLOnProperty(p);
        else if (c instanceof MaxCardinalityRestriction x) x.setOWLOnProperty(p);
    }

    private void fillProperty(RDFProperty prop, String p, Object o) {
        RDFSResource v = nodeOrNull(o);
        switch (p) {
            case SUBPROP -> { if (v instanceof RDFProperty) addOnce(prop.getRDFSSubPropertyOf(), v); }
            case DOMAIN -> { if (v instanceof RDFSClass) addOnce(prop.getRDFSDomain(), v); }
            case RANGE -> { if (v instanceof RDFSClass) addOnce(prop.getRDFSRange(), v); }
            case EQPROP -> { if (prop instanceof Property x && v instanceof Property) addOnce(x.getOWLEquivalentProperty(), v); }
            case INVERSE -> {
                if (prop instanceof OWLObjectProperty x && v instanceof OWLObjectProperty y) addOnce(y.getInvOWLInverseOf(), x);
            }
            case TYPE -> {
                if (FUNCTIONAL.equals(o) && prop instanceof Property x) x.setFunctional(Boolean.TRUE);
                if (prop instanceof OWLObjectProperty x) {
                    if (TRANSITIVE.equals(o)) x.setTransitive(Boolean.TRUE);
                    if (SYMMETRIC.equals(o)) x.setSymmetric(Boolean.TRUE);
                    if (INVFUNCTIONAL.equals(o)) x.setInverseFunctional(Boolean.TRUE);
                }
            }
            default -> { }
        }
    }

    private void fillIndividual(String s, Individual ind, String p, Object o) {
        RDFSResource v = nodeOrNull(o);
        switch (p) {
            case TYPE -> { if (v instanceof RDFSClass && !NAMED_IND.equals(o)) addOnce(ind.getRDFType(), v); }
            case SAMEAS -> { if (v instanceof Individual) addOnce(ind.getOWLSameAs(), v); }
            case DIFFERENT -> { if (v instanceof Individual) addOnce(ind.getOWLDifferentFrom(), v); }
            default -> {
                if (!userPredicate(p) || !(node(p) instanceof RDFProperty prop)) return;
                if (o instanceof Lit l) {
                    DatatypeSlot slot = (DatatypeSlot) slots.computeIfAbsent(s + " D " + p, k -> {
                        DatatypeSlot d = F.createDatatypeSlot();
                        d.setProperty(prop);
                        ind.getDatatypeSlot().add(d);
                        return d;
                    });
                    slot.getContent().add(literal(l, false));
                } else if (v instanceof Individual) {
                    ObjectSlot slot = (ObjectSlot) slots.computeIfAbsent(s + " O " + p, k -> {
                        ObjectSlot os = F.createObjectSlot();
                        os.setProperty(prop);
                        ind.getObjectSlot().add(os);
                        return os;
                    });
                    addOnce(slot.getContent(), v);
                }
            }
        }
    }

    private void allDifferent(List<Object> members) {
        List<Individual> inds = new ArrayList<>();
        for (Object m : members) if (nodeOrNull(m) instanceof Individual i) inds.add(i);
        for (int i = 0; i < inds.size(); i++) {
            for (int j = i + 1; j < inds.size(); j++) addOnce(inds.get(i).getOWLDifferentFrom(), inds.get(j));
        }
    }

    // ---- graph helpers ----

    private boolean has(String s, String p) {
        return !g.get(s, p).isEmpty();
    }

    private Object first(String s, String p) {
        List<Object> l = g.get(s, p);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Members of an rdf:first/rdf:rest list. */
    private List<Object> items(Object head) {
        List<Object> out = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        while (head instanceof String h && !h.equals(NIL) && seen.add(h)) {
            Object f = first(h, FIRST);
            if (f != null) out.add(f);
            head = first(h, REST);
        }
        return out;
    }

    private void members(Object list, Class<?> type, EList target) {
        for (Object m : items(list)) {
            RDFSResource r = nodeOrNull(m);
            if (type.isInstance(r)) addOnce(target, r);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addOnce(EList list, Object o) {
        if (o != null && !list.contains(o)) list.add(o);
    }
}
