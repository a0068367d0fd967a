// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.rdfs;

import org.eclipse.emf.common.util.EList;

public interface RDFSClass extends RDFSResource {
    EList getRDFSSubClassOf();
    /** Opposite of {@link #getRDFSSubClassOf()}. */
    EList getSubClass();
}
