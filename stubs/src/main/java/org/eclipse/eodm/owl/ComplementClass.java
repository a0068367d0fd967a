// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.eodm.rdfs.RDFSClass;

public interface ComplementClass extends OWLClass {
    RDFSClass getOWLComplementOf();
    void setOWLComplementOf(RDFSClass complement);
}
