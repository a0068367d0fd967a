// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.rdfs.RDFSResource;

public interface Individual extends RDFSResource {
    EList getObjectSlot();
    EList getDatatypeSlot();
    EList getOWLSameAs();
    EList getOWLDifferentFrom();
}
