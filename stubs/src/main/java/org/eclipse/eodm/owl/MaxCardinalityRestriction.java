// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.eodm.rdfs.RDFProperty;
import org.eclipse.eodm.rdfs.RDFSLiteral;

public interface MaxCardinalityRestriction extends OWLClass {
    RDFProperty getOWLOnProperty();
    void setOWLOnProperty(RDFProperty property);
    RDFSLiteral getOWLMaxCardinality();
    void setOWLMaxCardinality(RDFSLiteral maxCardinality);
}
