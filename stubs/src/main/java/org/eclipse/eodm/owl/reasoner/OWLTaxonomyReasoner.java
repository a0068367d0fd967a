// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.reasoner;

import java.util.List;

import org.eclipse.eodm.owl.OWLClass;
import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.Property;

/** Computes the class and property taxonomy of an ontology. */
public interface OWLTaxonomyReasoner {
    void initialize(OWLOntology ontology);

    /** The named classes subsumed by {@code clazz} (including itself and its equivalents). */
    List getDescendantClasses(OWLClass clazz);

    /** The named properties that are sub-properties of {@code property} (including itself). */
    List getDescendantProperties(Property property);
}
