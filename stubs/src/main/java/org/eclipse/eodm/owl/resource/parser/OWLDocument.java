// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.resource.parser;

/** An RDF/XML document to parse. */
public interface OWLDocument {
    /** Base URI for relative references; null keeps the document's own base. */
    void setDefaultBaseURI(String baseURI);
}
