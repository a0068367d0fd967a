// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.eodm.rdfs.RDFProperty;
import org.eclipse.eodm.rdfs.RDFSClass;

public interface SomeValuesFromRestriction extends OWLClass {
    RDFProperty getOWLOnProperty();
    void setOWLOnProperty(RDFProperty property);
    RDFSClass getOWLSomeValuesFrom();
    void setOWLSomeValuesFrom(RDFSClass someValuesFrom);
}
