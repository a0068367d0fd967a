// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.rdfs.RDFSClass;

/** A data range: neither an OWLClass nor an RDFSDatatype. */
public interface OWLDataRange extends RDFSClass {
    /** Literal members; duplicates and order are kept. */
    EList getOWLOneOf();
}
