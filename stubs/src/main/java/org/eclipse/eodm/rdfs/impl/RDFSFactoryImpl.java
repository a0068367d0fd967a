// Stand-in for the EODM library, written for this project (the library is not available from any registry).
package org.eclipse.eodm.rdfs.impl;

import java.util.function.Function;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.rdfs.Namespace;
import org.eclipse.eodm.rdfs.PlainLiteral;
import org.eclipse.eodm.rdfs.RDFProperty;
import org.eclipse.eodm.rdfs.RDFSClass;
import org.eclipse.eodm.rdfs.RDFSDatatype;
import org.eclipse.eodm.rdfs.RDFSFactory;
import org.eclipse.eodm.rdfs.RDFSLiteral;
import org.eclipse.eodm.rdfs.RDFSResource;
import org.eclipse.eodm.rdfs.TypedLiteral;

/** Plain-object implementations of the rdfs interfaces; the owl implementations extend them. */
public class RDFSFactoryImpl implements RDFSFactory {

    public Namespace createNamespace() { return new NamespaceImpl(); }
    public RDFSDatatype createRDFSDatatype() { return new DatatypeImpl(); }
    public RDFSLiteral createRDFSLiteral() { return new LiteralImpl(); }
    public PlainLiteral createPlainLiteral() { return new PlainLiteralImpl(); }
    public TypedLiteral createTypedLiteral() { return new TypedLiteralImpl(); }

    /**
     * A list kept in sync with a list on each element: adding x here adds the owner to
     * {@code opposite(x)}, removing x here removes the owner there. {@code opposite} returns null
     * for elements that have no opposite list.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class OppositeList extends BasicEList<Object> {
        private final Object owner;
        private final Function<Object, EList> opposite;

        public OppositeList(Object owner, Function<Object, EList> opposite) {
            this.owner = owner;
            this.opposite = opposite;
        }

        // Unlike EMF's generated reference lists, which refuse an element they already hold, this
        // BasicEList accepts the same element twice. The owner is still put into the opposite list
        // only once, and didRemove leaves it there until the last copy has been removed.
        @Override
        protected void didAdd(int index, Object o) {
            EList other = opposite.apply(o);
            if (other != null && !other.contains(owner)) other.add(owner);
        }

        @Override
        protected void didRemove(int index, Object o) {
            EList other = opposite.apply(o);
            if (other != null && !contains(o)) other.remove(owner);
        }
    }

    public static class NamespaceImpl implements Namespace {
        private String uri;
        public String getURI() { return uri; }
        public void setURI(String uri) { this.uri = uri; }
        public String toString() { return String.valueOf(uri); }
    }

    public static class ResourceImpl implements RDFSResource {
        private String localName;
        private Namespace namespace;
        /**
         * These plain BasicEList lists also accept duplicates, unlike EMF's reference lists, which
         * keep each element once.
         */
        private final EList type = new BasicEList<Object>(), value = new BasicEList<Object>(),
                label = new BasicEList<Object>(), comment = new BasicEList<Object>(),
                seeAlso = new BasicEList<Object>(), isDefinedBy = new BasicEList<Object>(),
                member = new BasicEList<Object>();

        public String getURI() {
            String ns = namespace == null ? null : namespace.getURI();
            return (ns == null ? "" : ns) + (localName == null ? "" : localName);
        }
        public void setLocalName(String localName) { this.localName = localName; }
        public Namespace getNamespace() { return namespace; }
        public void setNamespace(Namespace namespace) { this.namespace = namespace; }
        public EList getRDFType() { return type; }
        public EList getRDFValue() { return value; }
        public EList getRDFSLabel() { return label; }
        public EList getRDFSComment() { return comment; }
        public EList getRDFSSeeAlso() { return seeAlso; }
        public EList getRDFSIsDefinedBy() { return isDefinedBy; }
        public EList getRDFSMember() { return member; }
        public String toString() { return getClass().getSimpleName() + "<" + getURI() + ">"; }
    }

    public static class ClassImpl extends ResourceImpl implements RDFSClass {
        private final EList subClassOf = new OppositeList(this, o -> o instanceof RDFSClass c ? c.getSubClass() : null);
        private final EList subClass = new OppositeList(this, o -> o instanceof RDFSClass c ? c.getRDFSSubClassOf() : null);
        public EList getRDFSSubClassOf() { return subClassOf; }
        public EList getSubClass() { return subClass; }
    }

    public static class PropertyImpl extends ResourceImpl implements RDFProperty {
        private final EList subPropertyOf = new OppositeList(this, o -> o instanceof RDFProperty p ? p.getSubProperty() : null);
        private final EList subProperty = new OppositeList(this, o -> o instanceof RDFProperty p ? p.getRDFSSubPropertyOf() : null);
        private final EList domain = new BasicEList<Object>(), range = new BasicEList<Object>();
        public EList getRDFSSubPropertyOf() { return subPropertyOf; }
        public EList getSubProperty() { return subProperty; }
        public EList getRDFSDomain() { return domain; }
        public EList getRDFSRange() { return range; }
    }

    public static class DatatypeImpl extends ClassImpl implements RDFSDatatype {
    }

    public static class LiteralImpl extends ResourceImpl implements RDFSLiteral {
        private String lexicalForm;
        @Override
        public String getURI() { return ""; }
        public String getLexicalForm() { return lexicalForm; }
        public void setLexicalForm(String lexicalForm) { this.lexicalForm = lexicalForm; }
        public String toString() { return "\"" + lexicalForm + "\""; }
    }

    public static class PlainLiteralImpl extends LiteralImpl implements PlainLiteral {
        private String language;
        public String getLanguage() { return language; }
        public void setLanguage(String language) { this.language = language; }
    }

    public static class TypedLiteralImpl extends LiteralImpl implements TypedLiteral {
        private RDFSDatatype datatype;
        public RDFSDatatype getDatatype() { return datatype; }
        public void setDatatype(RDFSDatatype datatype) { this.datatype = datatype; }
    }
}
