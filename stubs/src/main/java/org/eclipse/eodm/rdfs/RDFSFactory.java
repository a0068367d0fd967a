// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.rdfs;

import org.eclipse.eodm.rdfs.impl.RDFSFactoryImpl;

public interface RDFSFactory {
    RDFSFactory eINSTANCE = new RDFSFactoryImpl();

    Namespace createNamespace();
    RDFSDatatype createRDFSDatatype();
    RDFSLiteral createRDFSLiteral();
    PlainLiteral createPlainLiteral();
    TypedLiteral createTypedLiteral();
}
