// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.resource.parser.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.hp.hpl.jena.rdf.arp.ALiteral;
import com.hp.hpl.jena.rdf.arp.ARP;
import com.hp.hpl.jena.rdf.arp.AResource;
import com.hp.hpl.jena.rdf.arp.StatementHandler;

/** Collects ARP's triples into an in-memory graph: subject -> predicate -> objects. */
class TripleCollector implements StatementHandler, ErrorHandler {
    static final String BNODE = "http://bnode.ibm.com#";
    private static final String XML_LITERAL = "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral";

    /** A literal object. lang is null without a tag; dt is null for plain literals. */
    record Lit(String lex, String lang, String dt) {}

    /** Triple with a String (node key) or Lit object. */
    record Triple(String s, String p, Object o) {}

    final List<Triple> triples = new ArrayList<>();
    final Map<String, Map<String, List<Object>>> index = new LinkedHashMap<>();
    /** Makes blank-node keys unique across documents; holds no '#' or '/'. */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    static TripleCollector parse(OWLDocumentImpl doc) {
        TripleCollector c = new TripleCollector();
        ARP arp = new ARP();
        arp.getHandlers().setStatementHandler(c);
        arp.getHandlers().setErrorHandler(c);
        InputStream in = doc.open();
        try {
            arp.load(in, doc.baseURI());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (SAXException e) {
            throw new RuntimeException("RDF/XML error: " + e.getMessage(), e);
        } finally {
            if (doc.isFile()) {
                try { in.close(); } catch (IOException e) { /* ignored */ }
            }
        }
        return c;
    }

    List<Object> get(String s, String p) {
        Map<String, List<Object>> m = index.get(s);
        List<Object> l = m == null ? null : m.get(p);
        return l == null ? List.of() : l;
    }

    private String key(AResource r) {
        return r.isAnonymous() ? BNODE + token + "_" + r.getAnonymousID() : r.getURI();
    }

    private void add(String s, String p, Object o) {
        triples.add(new Triple(s, p, o));
        index.computeIfAbsent(s, k -> new LinkedHashMap<>()).computeIfAbsent(p, k -> new ArrayList<>()).add(o);
    }

    public void statement(AResource s, AResource p, AResource o) {
        add(key(s), key(p), key(o));
    }

    public void statement(AResource s, AResource p, ALiteral o) {
        String lang = o.getLang() == null || o.getLang().isEmpty() ? null : o.getLang();
        String dt = o.getDatatypeURI() == null && o.isWellFormedXML() ? XML_LITERAL : o.getDatatypeURI();
        add(key(s), key(p), new Lit(o.toString(), dt == null ? lang : null, dt));
    }

    public void warning(SAXParseException e) {}

    public void error(SAXParseException e) throws SAXException { throw e; }

    public void fatalError(SAXParseException e) throws SAXException { throw e; }
}
