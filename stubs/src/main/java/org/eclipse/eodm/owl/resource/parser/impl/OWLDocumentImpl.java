// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.owl.resource.parser.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.eclipse.eodm.owl.resource.parser.OWLDocument;

/** A document read from a file path or from a caller's stream. */
public class OWLDocumentImpl implements OWLDocument {
    private static final String FALLBACK_BASE = "http://localhost/eodm/default.owl";

    private final String location;
    private final String publicURI;
    private final InputStream stream;
    private String defaultBase;

    public OWLDocumentImpl(String location, String publicURI, boolean isLocalFile) {
        this.location = location;
        this.publicURI = publicURI;
        this.stream = null;
    }

    public OWLDocumentImpl(InputStream stream) {
        this.location = null;
        this.publicURI = null;
        this.stream = stream;
    }

    public void setDefaultBaseURI(String baseURI) {
        this.defaultBase = baseURI;
    }

    /** True when {@link #open()} opens a file the parser must close. */
    boolean isFile() {
        return stream == null;
    }

    InputStream open() {
        if (stream != null) return stream;
        try {
            return new FileInputStream(location);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot open " + location, e);
        }
    }

    /** Never null: ARP drops triples with relative URIs when it has no base. */
    String baseURI() {
        if (defaultBase != null) return defaultBase;
        if (publicURI != null) return publicURI;
        if (location != null) return new File(location).getAbsoluteFile().toURI().toString();
        return FALLBACK_BASE;
    }
}
