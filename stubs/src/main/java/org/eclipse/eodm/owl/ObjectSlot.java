// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.rdfs.RDFProperty;

/** The values of one property on one individual; the content holds Individuals. */
public interface ObjectSlot {
    RDFProperty getProperty();
    void setProperty(RDFProperty property);
    EList getContent();
}
