// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.emf.common.util.EList;

public interface IntersectionClass extends OWLClass {
    EList getOWLIntersectionOf();
}
