// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.rdfs.RDFSResource;

public interface OWLOntology extends RDFSResource {
    EList getContains();
    EList getOWLImports();
    EList getOWLVersionInfo();
    EList getOWLPriorVersion();
    EList getOWLBackwardCompatibleWith();
    EList getOWLIncompatibleWith();
    /** A fresh, mutable list of the contained resources that are instances of {@code type}. */
    EList getResourceList(Class type);
}
