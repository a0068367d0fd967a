// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.rdf.resource.parser.element;

/**
 * A URI split into namespace and local name: after the last '#', else the last '/', else the
 * last ':'; namespace + localName gives the URI back.
 */
public class URIReference {
    private final String namespace;
    private final String localName;

    public URIReference(String uri) {
        if (uri == null) uri = "";
        int i = uri.lastIndexOf('#');
        if (i < 0) i = uri.lastIndexOf('/');
        if (i < 0) i = uri.lastIndexOf(':');
        namespace = uri.substring(0, i + 1);
        localName = uri.substring(i + 1);
    }

    public String getNamespace() { return namespace; }

    public String getLocalName() { return localName; }

    public String toString() { return namespace + localName; }
}
