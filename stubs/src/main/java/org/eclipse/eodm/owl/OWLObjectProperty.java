// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl;

import org.eclipse.emf.common.util.EList;

public interface OWLObjectProperty extends Property {
    Boolean getInverseFunctional();
    void setInverseFunctional(Boolean value);
    Boolean getSymmetric();
    void setSymmetric(Boolean value);
    Boolean getTransitive();
    void setTransitive(Boolean value);
    OWLObjectProperty getOWLInverseOf();
    /** Opposite of {@link #getOWLInverseOf()}: adding P here sets P's inverse to this property. */
    EList getInvOWLInverseOf();
}
