// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.rdfs;

public interface RDFSDatatype extends RDFSClass {
}
