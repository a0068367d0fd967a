// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.resource.parser.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.eodm.owl.OWLDatatypeProperty;
import org.eclipse.eodm.owl.OWLObjectProperty;
import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.resource.parser.OWLDocument;
import org.eclipse.eodm.owl.resource.parser.OWLParser;
import org.eclipse.eodm.rdfs.RDFSClass;
import org.eclipse.eodm.rdfs.RDFSResource;

/**
 * Parses documents with ModelBuilder. An import naming the ontology of another added document is
 * built from that document; any other import is a URI-only ontology and is never fetched.
 */
public class OWLParserImpl implements OWLParser {
    private final List<OWLDocument> documents = new ArrayList<>();
    private final Map<String, ModelBuilder.K> seeds = new HashMap<>();
    private final Map<OWLDocument, ModelBuilder> builders = new IdentityHashMap<>();
    private final Map<OWLDocument, OWLOntology> results = new IdentityHashMap<>();

    public void addOWLDocument(OWLDocument document) {
        if (!documents.contains(document)) documents.add(document);
    }

    public void addOWLDocument(OWLDocument document, List ontologyList, List<String> uriList) {
        addOWLDocument(document);
        addSeeds(ontologyList, uriList);
    }

    public void setOntologyURIList(List ontologyList, List<String> uriList) {
        seeds.clear();
        addSeeds(ontologyList, uriList);
    }

    private void addSeeds(List ontologyList, List<String> uriList) {
        if (ontologyList != null) {
            for (Object o : ontologyList) {
                ModelBuilder.K k = o instanceof OWLObjectProperty ? ModelBuilder.K.OPROP
                        : o instanceof OWLDatatypeProperty ? ModelBuilder.K.DPROP
                        : o instanceof RDFSClass ? ModelBuilder.K.CLASS : null;
                if (k != null) seeds.put(((RDFSResource) o).getURI(), k);
            }
        }
        if (uriList != null) {
            for (String u : uriList) seeds.putIfAbsent(u, ModelBuilder.K.ONT);
        }
    }

    public OWLOntology parseOWLDocument(OWLDocument document) {
        OWLOntology done = results.get(document);
        if (done != null) return done;
        ModelBuilder b = builder(document);
        // Registered before building, so a cycle of imports ends at this object.
        results.put(document, b.mainOntology());
        b.build(seeds, this::importedOntology);
        return b.mainOntology();
    }

    private ModelBuilder builder(OWLDocument document) {
        return builders.computeIfAbsent(document,
                d -> new ModelBuilder(TripleCollector.parse((OWLDocumentImpl) d), ((OWLDocumentImpl) d).baseURI()));
    }

    /** The ontology of another added document with this URI, parsed on demand, or null. */
    private OWLOntology importedOntology(String uri) {
        for (OWLDocument d : new ArrayList<>(documents)) {
            if (builder(d).mainURI().equals(uri)) return parseOWLDocument(d);
        }
        return null;
    }

    public void clear() {
        documents.clear();
        seeds.clear();
        builders.clear();
        results.clear();
    }
}
