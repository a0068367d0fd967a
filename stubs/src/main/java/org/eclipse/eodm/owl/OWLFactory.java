// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.eodm.owl.impl.OWLFactoryImpl;

public interface OWLFactory {
    /**
     * In this stub eINSTANCE is a plain new OWLFactoryImpl, whereas EMF-generated models obtain it
     * from OWLFactoryImpl.init(), which looks the factory up in the EMF package registry.
     */
    OWLFactory eINSTANCE = new OWLFactoryImpl();

    OWLOntology createOWLOntology();
    OWLClass createOWLClass();
    IntersectionClass createIntersectionClass();
    UnionClass createUnionClass();
    ComplementClass createComplementClass();
    EnumeratedClass createEnumeratedClass();
    AllValuesFromRestriction createAllValuesFromRestriction();
    SomeValuesFromRestriction createSomeValuesFromRestriction();
    HasValueRestriction createHasValueRestriction();
    CardinalityRestriction createCardinalityRestriction();
    MinCardinalityRestriction createMinCardinalityRestriction();
    MaxCardinalityRestriction createMaxCardinalityRestriction();
    OWLDataRange createOWLDataRange();
    Property createProperty();
    OWLObjectProperty createOWLObjectProperty();
    OWLDatatypeProperty createOWLDatatypeProperty();
    Individual createIndividual();
    ObjectSlot createObjectSlot();
    DatatypeSlot createDatatypeSlot();
}
