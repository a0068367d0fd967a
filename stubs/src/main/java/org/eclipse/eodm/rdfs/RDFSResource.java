// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.rdfs;

import org.eclipse.emf.common.util.EList;

public interface RDFSResource {
    /** Namespace URI + local name, never null; "" for literals. */
    String getURI();
    void setLocalName(String localName);
    Namespace getNamespace();
    void setNamespace(Namespace namespace);
    EList getRDFType();
    EList getRDFValue();
    EList getRDFSLabel();
    EList getRDFSComment();
    EList getRDFSSeeAlso();
    EList getRDFSIsDefinedBy();
    EList getRDFSMember();
}
