// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.impl;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.owl.AllValuesFromRestriction;
import org.eclipse.eodm.owl.CardinalityRestriction;
import org.eclipse.eodm.owl.ComplementClass;
import org.eclipse.eodm.owl.DatatypeSlot;
import org.eclipse.eodm.owl.EnumeratedClass;
import org.eclipse.eodm.owl.HasValueRestriction;
import org.eclipse.eodm.owl.Individual;
import org.eclipse.eodm.owl.IntersectionClass;
import org.eclipse.eodm.owl.MaxCardinalityRestriction;
import org.eclipse.eodm.owl.MinCardinalityRestriction;
import org.eclipse.eodm.owl.OWLClass;
import org.eclipse.eodm.owl.OWLDataRange;
import org.eclipse.eodm.owl.OWLDatatypeProperty;
import org.eclipse.eodm.owl.OWLFactory;
import org.eclipse.eodm.owl.OWLObjectProperty;
import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.ObjectSlot;
import org.eclipse.eodm.owl.Property;
import org.eclipse.eodm.owl.SomeValuesFromRestriction;
import org.eclipse.eodm.owl.UnionClass;
import org.eclipse.eodm.rdfs.RDFProperty;
import org.eclipse.eodm.rdfs.RDFSClass;
import org.eclipse.eodm.rdfs.RDFSLiteral;
import org.eclipse.eodm.rdfs.RDFSResource;
import org.eclipse.eodm.rdfs.impl.RDFSFactoryImpl.ClassImpl;
import org.eclipse.eodm.rdfs.impl.RDFSFactoryImpl.PropertyImpl;
import org.eclipse.eodm.rdfs.impl.RDFSFactoryImpl.ResourceImpl;

/** Plain-object implementations of the owl interfaces. */
public class OWLFactoryImpl implements OWLFactory {

    public OWLOntology createOWLOntology() { return new OntologyImpl(); }
    public OWLClass createOWLClass() { return new OWLClassImpl(); }
    public IntersectionClass createIntersectionClass() { return new IntersectionClassImpl(); }
    public UnionClass createUnionClass() { return new UnionClassImpl(); }
    public ComplementClass createComplementClass() { return new ComplementClassImpl(); }
    public EnumeratedClass createEnumeratedClass() { return new EnumeratedClassImpl(); }
    public AllValuesFromRestriction createAllValuesFromRestriction() { return new AllValuesFromImpl(); }
    public SomeValuesFromRestriction createSomeValuesFromRestriction() { return new SomeValuesFromImpl(); }
    public HasValueRestriction createHasValueRestriction() { return new HasValueImpl(); }
    public CardinalityRestriction createCardinalityRestriction() { return new CardinalityImpl(); }
    public MinCardinalityRestriction createMinCardinalityRestriction() { return new MinCardinalityImpl(); }
    public MaxCardinalityRestriction createMaxCardinalityRestriction() { return new MaxCardinalityImpl(); }
    public OWLDataRange createOWLDataRange() { return new DataRangeImpl(); }
    public Property createProperty() { return new OWLPropertyImpl(); }
    public OWLObjectProperty createOWLObjectProperty() { return new ObjectPropertyImpl(); }
    public OWLDatatypeProperty createOWLDatatypeProperty() { return new DatatypePropertyImpl(); }
    public Individual createIndividual() { return new IndividualImpl(); }
    public ObjectSlot createObjectSlot() { return new ObjectSlotImpl(); }
    public DatatypeSlot createDatatypeSlot() { return new DatatypeSlotImpl(); }

    // ---- classes ----

    public static class OWLClassImpl extends ClassImpl implements OWLClass {
        /**
         * These are plain BasicELists, which keep duplicates and send no notifications, unlike the
         * EObjectEList-based reference lists of EMF-generated classes, which reject duplicates and
         * notify adapters on change.
         */
        private final EList equivalentClass = new BasicEList<Object>(), disjointWith = new BasicEList<Object>();
        public EList getOWLEquivalentClass() { return equivalentClass; }
        public EList getOWLDisjointWith() { return disjointWith; }
    }

    public abstract static class RestrictionImpl extends OWLClassImpl {
        private RDFProperty onProperty;
        public RDFProperty getOWLOnProperty() { return onProperty; }
        public void setOWLOnProperty(RDFProperty property) { onProperty = property; }
    }

    public static class AllValuesFromImpl extends RestrictionImpl implements AllValuesFromRestriction {
        private RDFSClass filler;
        public RDFSClass getOWLAllValuesFrom() { return filler; }
        public void setOWLAllValuesFrom(RDFSClass c) { filler = c; }
    }

    public static class SomeValuesFromImpl extends RestrictionImpl implements SomeValuesFromRestriction {
        private RDFSClass filler;
        public RDFSClass getOWLSomeValuesFrom() { return filler; }
        public void setOWLSomeValuesFrom(RDFSClass c) { filler = c; }
    }

    public static class HasValueImpl extends RestrictionImpl implements HasValueRestriction {
        private RDFSResource value;
        public RDFSResource getOWLHasValue() { return value; }
        public void setOWLHasValue(RDFSResource v) { value = v; }
    }

    public static class CardinalityImpl extends RestrictionImpl implements CardinalityRestriction {
        private RDFSLiteral n;
        public RDFSLiteral getOWLCardinality() { return n; }
        public void setOWLCardinality(RDFSLiteral n) { this.n = n; }
    }

    public static class MinCardinalityImpl extends RestrictionImpl implements MinCardinalityRestriction {
        private RDFSLiteral n;
        public RDFSLiteral getOWLMinCardinality() { return n; }
        public void setOWLMinCardinality(RDFSLiteral n) { this.n = n; }
    }

    public static class MaxCardinalityImpl extends RestrictionImpl implements MaxCardinalityRestriction {
        private RDFSLiteral n;
        public RDFSLiteral getOWLMaxCardinality() { return n; }
        public void setOWLMaxCardinality(RDFSLiteral n) { this.n = n; }
    }

    public static class IntersectionClassImpl extends OWLClassImpl implements IntersectionClass {
        private final EList members = new BasicEList<Object>();
        public EList getOWLIntersectionOf() { return members; }
    }

    public static class UnionClassImpl extends OWLClassImpl implements UnionClass {
        private final EList members = new BasicEList<Object>();
        public EList getOWLUnionOf() { return members; }
    }

    public static class ComplementClassImpl extends OWLClassImpl implements ComplementClass {
        private RDFSClass complement;
        public RDFSClass getOWLComplementOf() { return complement; }
        public void setOWLComplementOf(RDFSClass c) { complement = c; }
    }

    public static class EnumeratedClassImpl extends OWLClassImpl implements EnumeratedClass {
        private final EList oneOf = new BasicEList<Object>();
        public EList getOWLOneOf() { return oneOf; }
    }

    public static class DataRangeImpl extends ClassImpl implements OWLDataRange {
        private final EList oneOf = new BasicEList<Object>();
        public EList getOWLOneOf() { return oneOf; }
    }

    // ---- properties ----

    public static class OWLPropertyImpl extends PropertyImpl implements Property {
        private final EList equivalentProperty = new BasicEList<Object>();
        private Boolean functional;
        public EList getOWLEquivalentProperty() { return equivalentProperty; }
        public Boolean getFunctional() { return functional; }
        public void setFunctional(Boolean functional) { this.functional = functional; }
    }

    public static class ObjectPropertyImpl extends OWLPropertyImpl implements OWLObjectProperty {
        private Boolean inverseFunctional, symmetric, transitive;
        private OWLObjectProperty inverseOf;
        /** Properties whose inverseOf is this one; adding P sets P.inverseOf = this. */
        @SuppressWarnings("serial")
        private final EList invInverseOf = new BasicEList<Object>() {
            @Override
            protected void didAdd(int index, Object o) {
                if (o instanceof ObjectPropertyImpl p && p.inverseOf != ObjectPropertyImpl.this) {
                    if (p.inverseOf instanceof ObjectPropertyImpl old) old.invInverseOf.remove(p);
                    p.inverseOf = ObjectPropertyImpl.this;
                }
            }
            @Override
            protected void didRemove(int index, Object o) {
                if (o instanceof ObjectPropertyImpl p && p.inverseOf == ObjectPropertyImpl.this && !contains(o))
                    p.inverseOf = null;
            }
        };
        public Boolean getInverseFunctional() { return inverseFunctional; }
        public void setInverseFunctional(Boolean v) { inverseFunctional = v; }
        public Boolean getSymmetric() { return symmetric; }
        public void setSymmetric(Boolean v) { symmetric = v; }
        public Boolean getTransitive() { return transitive; }
        public void setTransitive(Boolean v) { transitive = v; }
        public OWLObjectProperty getOWLInverseOf() { return inverseOf; }
        public EList getInvOWLInverseOf() { return invInverseOf; }
    }

    public static class DatatypePropertyImpl extends OWLPropertyImpl implements OWLDatatypeProperty {
    }

    // ---- individuals and slots ----

    public static class IndividualImpl extends ResourceImpl implements Individual {
        private final EList objectSlot = new BasicEList<Object>(), datatypeSlot = new BasicEList<Object>(),
                sameAs = new BasicEList<Object>(), differentFrom = new BasicEList<Object>();
        public EList getObjectSlot() { return objectSlot; }
        public EList getDatatypeSlot() { return datatypeSlot; }
        public EList getOWLSameAs() { return sameAs; }
        public EList getOWLDifferentFrom() { return differentFrom; }
    }

    public static class SlotImpl {
        private RDFProperty property;
        private final EList content = new BasicEList<Object>();
        public RDFProperty getProperty() { return property; }
        public void setProperty(RDFProperty property) { this.property = property; }
        public EList getContent() { return content; }
    }

    public static class ObjectSlotImpl extends SlotImpl implements ObjectSlot {
    }

    public static class DatatypeSlotImpl extends SlotImpl implements DatatypeSlot {
    }

    // ---- ontology ----

    public static class OntologyImpl extends ResourceImpl implements OWLOntology {
        private final EList contains = new BasicEList<Object>(), imports = new BasicEList<Object>(),
                versionInfo = new BasicEList<Object>(), priorVersion = new BasicEList<Object>(),
                backwardCompatibleWith = new BasicEList<Object>(), incompatibleWith = new BasicEList<Object>();
        public EList getContains() { return contains; }
        public EList getOWLImports() { return imports; }
        public EList getOWLVersionInfo() { return versionInfo; }
        public EList getOWLPriorVersion() { return priorVersion; }
        public EList getOWLBackwardCompatibleWith() { return backwardCompatibleWith; }
        public EList getOWLIncompatibleWith() { return incompatibleWith; }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public EList getResourceList(Class type) {
            EList result = new BasicEList<Object>();
            for (Object o : contains) if (type.isInstance(o)) result.add(o);
            return result;
        }
    }
}
