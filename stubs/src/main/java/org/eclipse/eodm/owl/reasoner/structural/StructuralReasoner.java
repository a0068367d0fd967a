// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.reasoner.structural;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.eodm.owl.AllValuesFromRestriction;
import org.eclipse.eodm.owl.CardinalityRestriction;
import org.eclipse.eodm.owl.ComplementClass;
import org.eclipse.eodm.owl.HasValueRestriction;
import org.eclipse.eodm.owl.Individual;
import org.eclipse.eodm.owl.IntersectionClass;
import org.eclipse.eodm.owl.MaxCardinalityRestriction;
import org.eclipse.eodm.owl.MinCardinalityRestriction;
import org.eclipse.eodm.owl.OWLClass;
import org.eclipse.eodm.owl.OWLObjectProperty;
import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.Property;
import org.eclipse.eodm.owl.SomeValuesFromRestriction;
import org.eclipse.eodm.owl.UnionClass;
import org.eclipse.eodm.owl.reasoner.OWLTaxonomyReasoner;
import org.eclipse.eodm.rdfs.RDFProperty;
import org.eclipse.eodm.rdfs.RDFSClass;
import org.eclipse.eodm.rdfs.RDFSResource;

/**
 * Structural subsumption over told axioms: subClassOf, equivalentClass, intersection and union
 * members, and existential restrictions compared through the property hierarchy. Named resources
 * are identified by URI, anonymous ones (blank-node URIs) by object identity.
 */
class StructuralReasoner implements OWLTaxonomyReasoner {
    private static final String THING = "http://www.w3.org/2002/07/owl#Thing";

    /** Class nodes: key -> index, one representative object per index, and all objects seen. */
    private final Map<Object, Integer> classIdx = new HashMap<>();
    private final List<RDFSClass> classRep = new ArrayList<>();
    private final List<RDFSClass> classObjs = new ArrayList<>();
    private final Map<Object, Integer> propIdx = new HashMap<>();
    private final List<RDFProperty> propRep = new ArrayList<>();
    private final List<RDFProperty> propObjs = new ArrayList<>();
    /** sup[i] = the class nodes that node i is subsumed by; propSup likewise for properties. */
    private BitSet[] sup, propSup;
    /** Every gathered class or property object -> its node index. */
    private final Map<Object, Integer> objIdx = new IdentityHashMap<>();
    private final List<SomeValuesFromRestriction> someValuesFrom = new ArrayList<>();

    public void initialize(OWLOntology ontology) {
        classIdx.clear(); classRep.clear(); classObjs.clear();
        propIdx.clear(); propRep.clear(); propObjs.clear();
        objIdx.clear(); someValuesFrom.clear();
        gather(ontology);
        closeProperties();
        closeClasses();
    }

    public List getDescendantClasses(OWLClass clazz) {
        Integer c = classIdx.get(key(clazz));
        if (c == null || sup == null) return new ArrayList<>(Collections.singletonList(clazz));
        List<OWLClass> result = new ArrayList<>();
        for (int i = 0; i < classRep.size(); i++)
            if (sup[i].get(c) && classRep.get(i) instanceof OWLClass oc && !isAnonymous(oc)) result.add(oc);
        return result;
    }

    public List getDescendantProperties(Property property) {
        Integer p = propIdx.get(key(property));
        if (p == null || propSup == null) return new ArrayList<>(Collections.singletonList(property));
        List<RDFProperty> result = new ArrayList<>();
        for (int i = 0; i < propRep.size(); i++)
            if (propSup[i].get(p) && propRep.get(i) instanceof Property q && !isAnonymous(q)) result.add(q);
        return result;
    }

    // ---- gathering ----

    private static boolean isAnonymous(RDFSResource r) {
        String uri = r.getURI();
        return uri == null || uri.isEmpty() || uri.startsWith("http://bnode.example#")
                || uri.startsWith("http://bnode.ibm.com#");
    }

    private static Object key(RDFSResource r) {
        return isAnonymous(r) ? r : r.getURI();
    }

    private void register(RDFSResource r, Map<Object, Integer> idx, List reps, List objs) {
        objs.add(r);
        objIdx.put(r, idx.computeIfAbsent(key(r), k -> { reps.add(r); return reps.size() - 1; }));
    }

    /** Walks everything reachable from the ontology (and its imports) through class and property links. */
    @SuppressWarnings("unchecked")
    private void gather(OWLOntology ontology) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Object> todo = new LinkedList<>(); // accepts the nulls of unset links
        todo.add(ontology);
        while (!todo.isEmpty()) {
            Object o = todo.poll();
            if (o == null || !seen.add(o)) continue;
            if (o instanceof OWLOntology ont) {
                todo.addAll(ont.getContains());
                todo.addAll(ont.getOWLImports());
            } else if (o instanceof RDFSClass c) {
                register(c, classIdx, classRep, classObjs);
                todo.addAll(c.getRDFSSubClassOf());
                todo.addAll(c.getSubClass());
                if (c instanceof OWLClass oc) {
                    todo.addAll(oc.getOWLEquivalentClass());
                    todo.addAll(oc.getOWLDisjointWith());
                }
                todo.addAll(members(c));
                if (c instanceof ComplementClass cc) todo.add(cc.getOWLComplementOf());
                todo.add(onProperty(c));
                if (c instanceof SomeValuesFromRestriction r) todo.add(r.getOWLSomeValuesFrom());
                if (c instanceof AllValuesFromRestriction r) todo.add(r.getOWLAllValuesFrom());
            } else if (o instanceof RDFProperty p) {
                register(p, propIdx, propRep, propObjs);
                todo.addAll(p.getRDFSSubPropertyOf());
                todo.addAll(p.getSubProperty());
                todo.addAll(p.getRDFSDomain());
                todo.addAll(p.getRDFSRange());
                if (p instanceof Property q) todo.addAll(q.getOWLEquivalentProperty());
                if (p instanceof OWLObjectProperty op) {
                    todo.add(op.getOWLInverseOf());
                    todo.addAll(op.getInvOWLInverseOf());
                }
            } else if (o instanceof Individual ind) {
                todo.addAll(ind.getRDFType());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> members(RDFSClass c) {
        if (c instanceof IntersectionClass ic) return ic.getOWLIntersectionOf();
        if (c instanceof UnionClass uc) return uc.getOWLUnionOf();
        return Collections.emptyList();
    }

    private static RDFProperty onProperty(RDFSClass c) {
        if (c instanceof SomeValuesFromRestriction r) return r.getOWLOnProperty();
        if (c instanceof AllValuesFromRestriction r) return r.getOWLOnProperty();
        if (c instanceof HasValueRestriction r) return r.getOWLOnProperty();
        if (c instanceof CardinalityRestriction r) return r.getOWLOnProperty();
        if (c instanceof MinCardinalityRestriction r) return r.getOWLOnProperty();
        if (c instanceof MaxCardinalityRestriction r) return r.getOWLOnProperty();
        return null;
    }

    // ---- closures ----

    private int cls(Object o) {
        return o instanceof RDFSClass ? objIdx.getOrDefault(o, -1) : -1;
    }

    private int prop(Object o) {
        return o instanceof RDFProperty ? objIdx.getOrDefault(o, -1) : -1;
    }

    private static BitSet[] reflexive(int n) {
        BitSet[] s = new BitSet[n];
        for (int i = 0; i < n; i++) { s[i] = new BitSet(n); s[i].set(i); }
        return s;
    }

    /** Warshall: closes s under transitivity. */
    private static void transitive(BitSet[] s) {
        for (int k = 0; k < s.length; k++)
            for (int i = 0; i < s.length; i++)
                if (i != k && s[i].get(k)) s[i].or(s[k]);
    }

    private void closeProperties() {
        propSup = reflexive(propRep.size());
        for (RDFProperty p : propObjs) {
            int i = prop(p);
            for (Object q : p.getRDFSSubPropertyOf()) if (prop(q) >= 0) propSup[i].set(prop(q));
            if (p instanceof Property op)
                for (Object q : op.getOWLEquivalentProperty())
                    if (prop(q) >= 0) { propSup[i].set(prop(q)); propSup[prop(q)].set(i); }
        }
        transitive(propSup);
    }

    private void closeClasses() {
        int n = classRep.size();
        sup = reflexive(n);
        int thing = classIdx.getOrDefault(THING, -1);
        List<RDFSClass> exprs = new ArrayList<>();
        for (RDFSClass c : classObjs) {
            int i = cls(c);
            if (thing >= 0) sup[i].set(thing);
            for (Object d : c.getRDFSSubClassOf()) if (cls(d) >= 0) sup[i].set(cls(d));
            if (c instanceof OWLClass oc)
                for (Object d : oc.getOWLEquivalentClass())
                    if (cls(d) >= 0) { sup[i].set(cls(d)); sup[cls(d)].set(i); }
            for (Object m : members(c)) {
                if (cls(m) < 0) continue;
                if (c instanceof IntersectionClass) sup[i].set(cls(m));
                else sup[cls(m)].set(i);
            }
            if (c instanceof SomeValuesFromRestriction r) someValuesFrom.add(r);
            if (c instanceof IntersectionClass || c instanceof UnionClass || c instanceof SomeValuesFromRestriction)
                exprs.add(c);
        }
        boolean changed = true;
        while (changed) {
            transitive(sup);
            changed = false;
            for (int x = 0; x < n; x++)
                for (RDFSClass y : exprs) {
                    int j = cls(y);
                    if (!sup[x].get(j) && subsumedBy(x, y)) { sup[x].set(j); changed = true; }
                }
        }
    }

    /** The structural rules: does node x fall under expression y, given the current sup sets? */
    private boolean subsumedBy(int x, RDFSClass y) {
        if (y instanceof IntersectionClass ic) {
            if (ic.getOWLIntersectionOf().isEmpty()) return false;
            for (Object m : ic.getOWLIntersectionOf()) if (cls(m) < 0 || !sup[x].get(cls(m))) return false;
            return true;
        }
        if (y instanceof UnionClass uc) {
            for (Object m : uc.getOWLUnionOf()) if (cls(m) >= 0 && sup[x].get(cls(m))) return true;
            return false;
        }
        if (y instanceof SomeValuesFromRestriction r) {
            int q = prop(r.getOWLOnProperty()), d = cls(r.getOWLSomeValuesFrom());
            if (q < 0 || d < 0) return false;
            for (SomeValuesFromRestriction z : someValuesFrom) {
                if (sup[x].get(cls(z))) {
                    int p = prop(z.getOWLOnProperty()), c = cls(z.getOWLSomeValuesFrom());
                    if (p >= 0 && c >= 0 && propSup[p].get(q) && sup[c].get(d)) return true;
                }
            }
        }
        return false;
    }
}
