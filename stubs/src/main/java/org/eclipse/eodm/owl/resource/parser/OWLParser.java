// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.resource.parser;

import java.util.List;

import org.eclipse.eodm.owl.OWLOntology;

/**
 * Parses OWL documents into model objects. The seed lists (already stored classes and properties,
 * stored ontology URIs) are kind hints only. Errors are RuntimeExceptions.
 */
public interface OWLParser {
    void addOWLDocument(OWLDocument document);

    void addOWLDocument(OWLDocument document, List ontologyList, List<String> uriList);

    void setOntologyURIList(List ontologyList, List<String> uriList);

    OWLOntology parseOWLDocument(OWLDocument document);

    /** Forgets documents, seeds and results. */
    void clear();
}
