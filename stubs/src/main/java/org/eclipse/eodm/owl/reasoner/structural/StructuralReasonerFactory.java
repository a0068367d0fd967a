// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.reasoner.structural;

import org.eclipse.eodm.owl.reasoner.OWLTaxonomyReasoner;

public class StructuralReasonerFactory {
    private static final StructuralReasonerFactory INSTANCE = new StructuralReasonerFactory();

    public static StructuralReasonerFactory instance() { return INSTANCE; }

    public OWLTaxonomyReasoner createOWLTaxonmyReasoner() { return new StructuralReasoner(); }
}
