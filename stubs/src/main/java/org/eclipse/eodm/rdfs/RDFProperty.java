// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.rdfs;

import org.eclipse.emf.common.util.EList;

public interface RDFProperty extends RDFSResource {
    EList getRDFSSubPropertyOf();
    /** Opposite of {@link #getRDFSSubPropertyOf()}. */
    EList getSubProperty();
    EList getRDFSDomain();
    EList getRDFSRange();
}
