/*
 * Converts concepts, properties, datatypes, individuals, literals and data ranges into EODM OWL
 * objects and adds most of them to a given OWLOntology, reading stored URIs through a DAO. The
 * concept entry point dispatches on the concept's class and its numeric type code. The boolean,
 * restriction and cardinality translators call back into it, or into the property overload, for
 * their members, fillers and properties, so nested expressions are built depth first. Each URI
 * comes from the DAO or from the element, with a synthetic URI used when it is null, and is split
 * into a shared Namespace and a local name. Static URI-keyed maps hand back the first object
 * registered under a URI and keep it across calls until clear() runs. Without that reset, objects
 * cached for an earlier ontology would be returned and never added to a new one.
 */
package com.ibm.iodt.sor.inference;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.BooleanConcept;
import com.ibm.iodt.sor.element.CardinalityConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.EnumeratedConcept;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.RestrictionConcept;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.eodm.owl.AllValuesFromRestriction;
import org.eclipse.eodm.owl.CardinalityRestriction;
import org.eclipse.eodm.owl.ComplementClass;
import org.eclipse.eodm.owl.DatatypeSlot;
import org.eclipse.eodm.owl.EnumeratedClass;
import org.eclipse.eodm.owl.HasValueRestriction;
import org.eclipse.eodm.owl.Individual;
import org.eclipse.eodm.owl.IntersectionClass;
import org.eclipse.eodm.owl.MaxCardinalityRestriction;
import org.eclipse.eodm.owl.MinCardinalityRestriction;
import org.eclipse.eodm.owl.OWLClass;
import org.eclipse.eodm.owl.OWLDataRange;
import org.eclipse.eodm.owl.OWLDatatypeProperty;
import org.eclipse.eodm.owl.OWLFactory;
import org.eclipse.eodm.owl.OWLObjectProperty;
import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.ObjectSlot;
import org.eclipse.eodm.owl.Property;
import org.eclipse.eodm.owl.SomeValuesFromRestriction;
import org.eclipse.eodm.owl.UnionClass;
import org.eclipse.eodm.rdf.resource.parser.element.URIReference;
import org.eclipse.eodm.rdfs.Namespace;
import org.eclipse.eodm.rdfs.PlainLiteral;
import org.eclipse.eodm.rdfs.RDFSDatatype;
import org.eclipse.eodm.rdfs.RDFSFactory;
import org.eclipse.eodm.rdfs.RDFSLiteral;
import org.eclipse.eodm.rdfs.TypedLiteral;

/**
 * The EodmTermTranslator is a translator which translates IODT SOR Model
 * objects to EODM Model objects.
 * 
 */
class EodmTermTranslator {

  /**
   * Shared EMF factory singletons that create every OWL and RDFS object built by this class.
   */
  private static OWLFactory owlFactory = OWLFactory.eINSTANCE;
  private static RDFSFactory rdfFactory = RDFSFactory.eINSTANCE;

  /**
   * URI-keyed caches, one per kind of term. Each add method checks its map first, so the first
   * object stored under a URI is the one every later caller receives. The maps are static, so all
   * translations share them until clear() empties them.
   */
  private static HashMap<String, OWLClass> classMap = new HashMap<String, OWLClass>();
  private static HashMap<String, Property> propertyMap = new HashMap<String, Property>();
  /**
   * Namespaces are cached here but never added to the ontology's contents; terms only reference
   * them through setNamespace.
   */
  private static HashMap<String, Namespace> namespaceMap = new HashMap<String, Namespace>();
  private static HashMap<String, RDFSDatatype> datatypeMap = new HashMap<String, RDFSDatatype>();
  private static HashMap<String, OWLDataRange> datarangeMap = new HashMap<String, OWLDataRange>();
  private static HashMap<String, Individual> individualMap = new HashMap<String, Individual>();

  /**
   * Private constructor: the class is used only through its static methods.
   */
  private EodmTermTranslator() {};

  // if this bnode's uri is null, use a self-defined uri
  private static String handleBlankNode(long id, String uri) {
    // A null URI is replaced by a synthetic URI whose fragment is the numeric id, so two blank
    // nodes stay distinct as long as their ids differ. Example: id 42 with a null URI gives a URI
    // ending in "#42". A non-null URI is returned unchanged.
    if (uri == null) {
      return "http://bnode.example#" + id;
    }
    return uri;
  }

  /**
   * As a front-end of all the private methods in this class, this method finds
   * out the corresponding process method of the input Concept and calls it to
   * process the Concept.
   * 
   */
  public static OWLClass toEodmTerm(OWLOntology ontology, DAO dao, Concept concept)
      throws SQLException {
    // Checks the element class first and then its getType() code. Example: a BooleanConcept with
    // type 301 goes to termUnion. A boolean, restriction or cardinality concept whose code matches
    // none of its cases breaks out of its switch and reaches the atomic cast below.
    if (concept instanceof BooleanConcept) {
      BooleanConcept bc = (BooleanConcept) concept;
      switch (bc.getType()) {
      case 300:
        return termIntersection(ontology, dao, bc);
      case 301:
        return termUnion(ontology, dao, bc);
      case 302:
        return termComplement(ontology, dao, bc);
      default:
        break;
      }
    } else if (concept instanceof RestrictionConcept) {
      RestrictionConcept rc = (RestrictionConcept) concept;
      switch (rc.getType()) {
      case 400:
        return termAllValuesFrom(ontology, dao, rc);
      case 401:
        return termSomeValuesFrom(ontology, dao, rc);
      case 402:
        return termHasValue(ontology, dao, rc);
      default:
        break;
      }
    } else if (concept instanceof CardinalityConcept) {
      CardinalityConcept cc = (CardinalityConcept) concept;
      switch (cc.getType()) {
      case 500:
        return termCardinality(ontology, dao, cc);
      case 501:
        return termMinCardinality(ontology, dao, cc);
      case 502:
        return termMaxCardinality(ontology, dao, cc);
      default:
        break;
      }
    } else if (concept instanceof EnumeratedConcept) {
      EnumeratedConcept ec = (EnumeratedConcept) concept;
      return termEnumeration(ontology, dao, ec);
    }
    // Every concept not returned above reaches this cast and is translated as a plain named class.
    AtomicConcept ac = (AtomicConcept) concept;
    return termPrimitiveClass(ontology, dao, ac);
  }

  /**
   * Translates IODT SOR IntersectionConcept to Intersection.
   * 
   */
  private static OWLClass termIntersection(OWLOntology ontology, DAO dao, BooleanConcept concept)
      throws SQLException {
    // Every concept translator starts the same way: look up the stored URI by id, substitute a
    // synthetic one when none is stored, and derive the shared Namespace and the local name from
    // that URI.
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    IntersectionClass owlClazz = owlFactory.createIntersectionClass();
    owlClazz.setLocalName(uriRef.getLocalName());
    owlClazz.setNamespace(ns);
    // The intersection is registered before its members are translated, and the cast expects any
    // class already cached under this URI to be an IntersectionClass too. If an instance was
    // already cached, the members are appended to that earlier instance.
    owlClazz = (IntersectionClass) addOWLClass(ontology, owlClazz);
    OWLClass memberClazz = null;
    Concept member = null;
    int size = concept.getMemberSize();
    for (int i = 0; i < size; ++i) {
      member = concept.getMemberConcept(i);
      // Members go through the general dispatcher, so they can themselves be boolean, restriction,
      // cardinality or enumerated concepts. The dispatcher already registers each member, so the
      // addOWLClass call that follows returns the same cached object.
      memberClazz = toEodmTerm(ontology, dao, member);
      memberClazz = addOWLClass(ontology, memberClazz);
      owlClazz.getOWLIntersectionOf().add(memberClazz);
    }
    return owlClazz;
  }

  /**
   * Translates IODT SOR UnionConcept to EODM Union.
   * 
   */
  private static OWLClass termUnion(OWLOntology ontology, DAO dao, BooleanConcept concept)
      throws SQLException {
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    // Mirrors termIntersection: the union is registered before its members, and each translated
    // member is appended to the union list in member order.
    UnionClass owlClazz = owlFactory.createUnionClass();
    owlClazz.setLocalName(uriRef.getLocalName());
    owlClazz.setNamespace(ns);
    owlClazz = (UnionClass) addOWLClass(ontology, owlClazz);
    OWLClass memberClazz = null;
    Concept member = null;
    int size = concept.getMemberSize();
    for (int i = 0; i < size; ++i) {
      member = concept.getMemberConcept(i);
      memberClazz = toEodmTerm(ontology, dao, member);
      memberClazz = addOWLClass(ontology, memberClazz);
      owlClazz.getOWLUnionOf().add(memberClazz);
    }
    return owlClazz;
  }

  /**
   * Translates IODT SOR ComplementConcept to ComplementClass.
   * 
   */
  private static OWLClass termComplement(OWLOntology ontology, DAO dao, BooleanConcept concept)
      throws SQLException {
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    ComplementClass owlClazz = owlFactory.createComplementClass();
    owlClazz.setLocalName(uriRef.getLocalName());
    owlClazz.setNamespace(ns);
    owlClazz = (ComplementClass) addOWLClass(ontology, owlClazz);
    // Members beyond index 0 are never read or translated.
    Concept member = concept.getMemberConcept(0); // only one member
    OWLClass clazz = toEodmTerm(ontology, dao, member);
    clazz = addOWLClass(ontology, clazz);
    // The complement is registered before its operand is translated. If a complement with this URI
    // was already cached, the operand set here replaces the one it held.
    owlClazz.setOWLComplementOf(clazz);
    return owlClazz;
  }

  /**
   * Translates IODT SOR ValuesFromRestriction to owl:allValuesFromRestriction
   * 
   */
  private static OWLClass termAllValuesFrom(OWLOntology ontology, DAO dao,
      RestrictionConcept concept) throws SQLException {
    // The property and the filler class are translated and registered before the restriction. They
    // are therefore added to the ontology even when a restriction with this URI already exists.
    Property property = toEodmTerm(ontology, dao, concept.getProperty());
    property = addOWLProperty(ontology, property);
    OWLClass value = toEodmTerm(ontology, dao, concept.getRangeClass());
    value = addOWLClass(ontology, value);
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    AllValuesFromRestriction allValueFrom = owlFactory.createAllValuesFromRestriction();
    allValueFrom.setLocalName(uriRef.getLocalName());
    allValueFrom.setNamespace(ns);
    allValueFrom.setOWLOnProperty(property);
    allValueFrom.setOWLAllValuesFrom(value);
    // Registration happens last. If a class with this URI is already cached, the newly built
    // restriction, with its property and filler, is dropped and the cached object is returned
    // unchanged.
    return addOWLClass(ontology, allValueFrom);
  }

  /**
   * Translates IODT SOR SomeValuesFromRestriction to
   * owl:someValuesFromRestriction
   * 
   */
  private static OWLClass termSomeValuesFrom(OWLOntology ontology, DAO dao,
      RestrictionConcept concept) throws SQLException {
    // Same order as termAllValuesFrom: property and filler first, then the restriction is built
    // and registered last, where a cached restriction with the same URI takes precedence.
    Property property = toEodmTerm(ontology, dao, concept.getProperty());
    property = addOWLProperty(ontology, property);
    OWLClass value = toEodmTerm(ontology, dao, concept.getRangeClass());
    value = addOWLClass(ontology, value);
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    SomeValuesFromRestriction someValueFrom = owlFactory.createSomeValuesFromRestriction();
    someValueFrom.setLocalName(uriRef.getLocalName());
    someValueFrom.setNamespace(ns);
    someValueFrom.setOWLOnProperty(property);
    someValueFrom.setOWLSomeValuesFrom(value);
    return addOWLClass(ontology, someValueFrom);
  }

  /**
   * Translates IODT SOR HasValueRestriction to owl:hasValueRestriction.
   * 
   */
  private static OWLClass termHasValue(OWLOntology ontology, DAO dao, RestrictionConcept concept)
      throws SQLException {
    // There are three outcomes. A literal with a datatype gives a typed literal value, a literal
    // without one gives a plain literal with a language tag, and no literal gives an individual
    // value. All three end with a HasValueRestriction named by the concept's own URI.
    Property property = toEodmTerm(ontology, dao, concept.getProperty());
    property = addOWLProperty(ontology, property);
    // id and uri are reused, first for the literal or individual and then for the restriction
    // itself, so their values change partway through each branch.
    long id = 0L;
    String uri = null;

    if (concept.getHasValueLiteral() != null) {
      // has value literal, an owl:Datatype restriction
      Literal literal = concept.getHasValueLiteral(); // get Literal
      Datatype datatype = literal.getDatatype();
      URIReference uriRef;
      Namespace ns;
      RDFSDatatype rdfsDatatype;
      if (datatype != null) {

        // Datatype of Literal exist, set rdfsDatatype of TypedLiteral
        uriRef = new URIReference(datatype.getURI());
        // This datatype URI is taken straight from the Datatype, without the blank-node
        // substitution used for the other URIs. The datatype is registered before the literal
        // refers to it, so the literal points at the cached instance.
        ns = addNamespace(uriRef);
        rdfsDatatype = rdfFactory.createRDFSDatatype();
        rdfsDatatype.setLocalName(uriRef.getLocalName());
        rdfsDatatype.setNamespace(ns);
        rdfsDatatype = addOWLDatatype(ontology, rdfsDatatype);
        id = literal.getID();
        uri = dao.selectURI(id);
        uriRef = new URIReference(handleBlankNode(id, uri));
        ns = addNamespace(uriRef);
        // The typed literal is named from the literal's own id. It is attached only as the
        // restriction's value and is not added to the ontology contents.
        TypedLiteral value = rdfFactory.createTypedLiteral();
        value.setLocalName(uriRef.getLocalName());
        value.setNamespace(ns);
        value.setLexicalForm(literal.getLexicalForm());
        value.setDatatype(rdfsDatatype);
        id = concept.getID();
        uri = dao.selectURI(id);
        uriRef = new URIReference(handleBlankNode(id, uri));
        ns = addNamespace(uriRef);
        HasValueRestriction hasValue = owlFactory.createHasValueRestriction();
        hasValue.setLocalName(uriRef.getLocalName());
        hasValue.setNamespace(ns);
        // Unlike the other restriction translators, this method registers before setting the value
        // and the property. When the URI is already cached, the value and property are written
        // onto the earlier instance and replace what it held.
        hasValue = (HasValueRestriction) addOWLClass(ontology, hasValue);
        hasValue.setOWLHasValue(value);
        hasValue.setOWLOnProperty(property);
        return hasValue;
      }
      // if datatype is null, then value is a rdf:plainLiteral
      id = literal.getID();
      // This branch is reached only when the literal has no datatype. The plain literal takes
      // whatever language tag the literal reports, and like the typed case it is not added to the
      // ontology on its own.
      uri = dao.selectURI(id);
      URIReference uriRef2 = new URIReference(handleBlankNode(id, uri));
      Namespace ns2 = addNamespace(uriRef2);
      PlainLiteral value = rdfFactory.createPlainLiteral();
      value.setLocalName(uriRef2.getLocalName());
      value.setNamespace(ns2);
      value.setLexicalForm(literal.getLexicalForm());
      value.setLanguage(literal.getLangTag());
      id = concept.getID();
      uri = dao.selectURI(id);
      uriRef2 = new URIReference(handleBlankNode(id, uri));
      ns2 = addNamespace(uriRef2);
      HasValueRestriction hasValue = owlFactory.createHasValueRestriction();
      hasValue.setLocalName(uriRef2.getLocalName());
      hasValue.setNamespace(ns2);
      hasValue = (HasValueRestriction) addOWLClass(ontology, hasValue);
      hasValue.setOWLHasValue(value);
      hasValue.setOWLOnProperty(property);
      return hasValue;
    } else {
      // else is a Individual
      com.ibm.iodt.sor.element.Individual individual = concept.getHasValueIndividual();
      // With no literal value, the restriction's value is an individual, named from the URI the
      // DAO stores for its id.
      id = individual.getID();
      uri = dao.selectURI(id);
      URIReference uriRef = new URIReference(handleBlankNode(id, uri));
      Namespace ns = addNamespace(uriRef);
      Individual value = null;
      value = owlFactory.createIndividual();
      value.setLocalName(uriRef.getLocalName());
      value.setNamespace(ns);
      OWLClass owlClazz = null;

      // The DAO supplies the individual's types. Each type is translated through the dispatcher
      // and appended to rdf:type before the individual is registered. A new individual therefore
      // carries these types, while an individual already cached under the URI keeps only the types
      // it had before.
      Concept[] concepts = dao.selectTypeOfIndividual(id);
      int size = concepts.length;
      for (int i = 0; i < size; ++i) {
        owlClazz = toEodmTerm(ontology, dao, concepts[i]);
        owlClazz = addOWLClass(ontology, owlClazz);
        value.getRDFType().add(owlClazz);
      }

      value = addOWLIndividual(ontology, value);
      id = concept.getID();
      uri = dao.selectURI(id);
      uriRef = new URIReference(handleBlankNode(id, uri));
      ns = addNamespace(uriRef);

      HasValueRestriction hasValue = owlFactory.createHasValueRestriction();
      hasValue.setLocalName(uriRef.getLocalName());
      hasValue.setNamespace(ns);
      // As with the literal cases, the restriction is registered before its value and property are
      // set, so a cached restriction with this URI gets both overwritten.
      hasValue = (HasValueRestriction) addOWLClass(ontology, hasValue);
      hasValue.setOWLHasValue(value);
      hasValue.setOWLOnProperty(property);
      return hasValue;
    }
  }

  /**
   * Translates IODT SOR CardinalityConcept to owl:cardinalityRestriction.
   * 
   */
  private static OWLClass termCardinality(OWLOntology ontology, DAO dao,
      CardinalityConcept concept) throws SQLException {
    Property property = toEodmTerm(ontology, dao, concept.getProperty());
    property = addOWLProperty(ontology, property);
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);
    // The count becomes the literal's lexical form through string concatenation. Example: a
    // cardinality of 3 gives the lexical form "3". The literal reuses the restriction's local name
    // and namespace, and only the restriction is registered.
    int n = concept.getCardinality();
    RDFSLiteral value = rdfFactory.createRDFSLiteral();
    value.setLocalName(uriRef.getLocalName());
    value.setNamespace(ns);
    value.setLexicalForm(n + "");

    CardinalityRestriction cardinality = owlFactory.createCardinalityRestriction();
    cardinality.setLocalName(uriRef.getLocalName());
    cardinality.setNamespace(ns);
    cardinality.setOWLOnProperty(property);
    cardinality.setOWLCardinality(value);
    return addOWLClass(ontology, cardinality);
  }

  /**
   * Translates IODT SOR MaxCardinalityConcept to owl:MaxcardinalityRestriction.
   * 
   */
  private static OWLClass termMaxCardinality(OWLOntology ontology, DAO dao,
      CardinalityConcept concept) throws SQLException {
    // Same steps as termCardinality, with a different restriction kind and setter. The dispatcher
    // sends type code 502 here and 501 to termMinCardinality.
    Property property = toEodmTerm(ontology, dao, concept.getProperty());
    property = addOWLProperty(ontology, property);
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);
    int n = concept.getCardinality();
    RDFSLiteral value = rdfFactory.createRDFSLiteral();
    value.setLocalName(uriRef.getLocalName());
    value.setNamespace(ns);
    value.setLexicalForm(n + "");
    MaxCardinalityRestriction maxCardinality = owlFactory.createMaxCardinalityRestriction();
    maxCardinality.setLocalName(uriRef.getLocalName());
    maxCardinality.setNamespace(ns);
    maxCardinality.setOWLOnProperty(property);
    maxCardinality.setOWLMaxCardinality(value);
    return addOWLClass(ontology, maxCardinality);
  }

  /**
   * Translates IODT SOR MinCardinalityConcept to owl:MincardinalityRestriction.
   * 
   */
  private static OWLClass termMinCardinality(OWLOntology ontology, DAO dao,
      CardinalityConcept concept) throws SQLException {
    // Same steps as termCardinality, building a minimum-cardinality restriction and registering it
    // last, so a cached restriction with this URI wins.
    Property property = toEodmTerm(ontology, dao, concept.getProperty());
    property = addOWLProperty(ontology, property);
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);
    int n = concept.getCardinality();
    RDFSLiteral value = rdfFactory.createRDFSLiteral();
    value.setLocalName(uriRef.getLocalName());
    value.setNamespace(ns);
    value.setLexicalForm(n + "");
    MinCardinalityRestriction minCardinality = owlFactory.createMinCardinalityRestriction();
    minCardinality.setLocalName(uriRef.getLocalName());
    minCardinality.setNamespace(ns);
    minCardinality.setOWLOnProperty(property);
    minCardinality.setOWLMinCardinality(value);
    return addOWLClass(ontology, minCardinality);
  }

  /**
   * Translates an IODT SOR Enumerated Concept to an EODM enumerated class.
   * 
   */
  private static OWLClass termEnumeration(OWLOntology ontology, DAO dao, EnumeratedConcept concept)
      throws SQLException {
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    EnumeratedClass owlClazz = owlFactory.createEnumeratedClass();
    owlClazz.setLocalName(uriRef.getLocalName());
    owlClazz.setNamespace(ns);
    // The enumerated class is registered before its individuals are built, so each individual's
    // rdf:type refers to the instance that is actually cached.
    owlClazz = (EnumeratedClass) addOWLClass(ontology, owlClazz);
    com.ibm.iodt.sor.element.Individual individual = null;
    Individual owlIndividual = null;
    Iterator<com.ibm.iodt.sor.element.Individual> it = concept.getIndividuals().iterator();
    while (it.hasNext()) {
      individual = it.next();
      id = individual.getID();
      // Individual URIs here come from the element itself rather than the DAO, the same source the
      // individual translator further down uses.
      uri = individual.getURI();
      uriRef = new URIReference(handleBlankNode(id, uri));
      ns = addNamespace(uriRef);
      owlIndividual = owlFactory.createIndividual();
      owlIndividual.setLocalName(uriRef.getLocalName());
      owlIndividual.setNamespace(ns);
      // Each individual is typed as this class, registered, and then listed in oneOf. If the URI
      // was already cached, the cached individual goes into oneOf and the new one, with the type
      // just added, is discarded.
      owlIndividual.getRDFType().add(owlClazz);
      owlIndividual = addOWLIndividual(ontology, owlIndividual);
      owlClazz.getOWLOneOf().add(owlIndividual);
    }
    return owlClazz;
  }

  /**
   * Translates an IODT SOR Atomic Concept to an EODM class.
   * 
   */
  private static OWLClass termPrimitiveClass(OWLOntology ontology, DAO dao, AtomicConcept concept)
      throws SQLException {
    // The simplest case: a plain OWLClass named by the concept's URI, or the class already cached
    // under that URI.
    long id = concept.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    OWLClass owlClazz = owlFactory.createOWLClass();
    owlClazz.setLocalName(uriRef.getLocalName());
    owlClazz.setNamespace(ns);
    return addOWLClass(ontology, owlClazz);
  }

  // to check whether the input clazz has already exist in the ontology
  static boolean isClassExist(String uri) {
    // Only this translator's cache is consulted, not the ontology's contents, so after clear() no
    // URI counts as existing.
    return classMap.containsKey(uri);
  }

  // add OWLClass to the ontology
  static OWLClass addOWLClass(OWLOntology ontology, OWLClass clazz) {
    // Returns the cached class when the URI is known. Otherwise it appends the class to the
    // ontology contents and caches it. Callers must keep the returned object, because the argument
    // may be discarded. Example: two atomic concepts with the same URI produce one OWLClass in the
    // ontology.
    String uri = clazz.getURI();
    if (isClassExist(uri)) {
      return classMap.get(uri);
    }
    ontology.getContains().add(clazz);
    classMap.put(uri, clazz);
    return clazz;
  }

  // to check whether the input property has already exist in the ontology
  static boolean isPropertyExist(String uri) {
    return propertyMap.containsKey(uri);
  }

  // add Property to the ontology
  static Property addOWLProperty(OWLOntology ontology, Property property) {
    // Same contract as addOWLClass, applied to properties: the first instance registered under a
    // URI is the one returned from then on.
    String uri = property.getURI();
    if (isPropertyExist(uri)) {
      return propertyMap.get(uri);
    }
    ontology.getContains().add(property);
    propertyMap.put(uri, property);
    return property;
  }

  // returns the cached Namespace of the URI, creating it if needed
  private static Namespace addNamespace(URIReference uriRef) {
    // Keyed by the namespace part that URIReference reports, so every term in one namespace shares
    // a single Namespace object.
    String uri = uriRef.getNamespace();
    if (namespaceMap.containsKey(uri)) {
      return namespaceMap.get(uri);
    }
    Namespace ns = rdfFactory.createNamespace();
    ns.setURI(uriRef.getNamespace());
    namespaceMap.put(uri, ns);
    return ns;
  }

  // to check whether the input RDFSDatatype has already exist in the ontology
  static boolean isDatatypeExist(String uri) {
    return datatypeMap.containsKey(uri);
  }

  // add RDFSDatatype to the ontology
  static RDFSDatatype addOWLDatatype(OWLOntology ontology, RDFSDatatype datatype) {
    // Same first-registered-wins rule as the other add methods, applied to datatypes.
    String uri = datatype.getURI();
    if (isDatatypeExist(uri)) {
      return datatypeMap.get(uri);
    }
    ontology.getContains().add(datatype);
    datatypeMap.put(uri, datatype);
    return datatype;
  }

  // add OWLDataRange to the ontology
  static OWLDataRange addOWLDataRange(OWLOntology ontology, OWLDataRange dataRange) {
    // Data ranges have no separate exists check. The cache is consulted directly, with the same
    // first-registered-wins rule.
    String uri = dataRange.getURI();
    if (datarangeMap.containsKey(uri)) {
      return datarangeMap.get(uri);
    }
    ontology.getContains().add(dataRange);
    datarangeMap.put(uri, dataRange);
    return dataRange;
  }

  // add Individual to the ontology
  static Individual addOWLIndividual(OWLOntology ontology, Individual individual) {
    // Same first-registered-wins rule for individuals. Types or other data on a discarded
    // duplicate are lost.
    String uri = individual.getURI();
    if (individualMap.containsKey(uri)) {
      return individualMap.get(uri);
    }
    ontology.getContains().add(individual);
    individualMap.put(uri, individual);
    return individual;
  }

  /**
   * Converts an IODT SOR Property to an owl:OWLProperty. If the IODT SOR
   * Property is DatatypeProperty, this method returns an
   * owl:OWLDatatypeProperty. If the IODT SOR Property is an ObjectProperty,
   * this method returns an owl:OWLObjectProperty. If the IODT SOR Property is
   * neither DatatypeProperty nor ObjectProperty, this method returns an
   * OWLProperty.
   * 
   */
  public static Property toEodmTerm(OWLOntology ontology, DAO dao,
      com.ibm.iodt.sor.element.Property property) throws SQLException {
    // Selects the EODM property kind from the element's flags, in this order: datatype property,
    // object property, and otherwise a generic Property.
    long id = property.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    if (property.isDatatypeProperty()) {
      OWLDatatypeProperty owlProperty = owlFactory.createOWLDatatypeProperty();
      owlProperty.setLocalName(uriRef.getLocalName());
      owlProperty.setNamespace(ns);
      // Characteristic flags are only ever set to true. A false flag leaves the new object's
      // default in place.
      if (property.isFunctional()) {
        owlProperty.setFunctional(true);
      }
      // Registration is last, so when the URI is already cached, the cached property is returned
      // and the flags set here are not applied to it.
      return addOWLProperty(ontology, owlProperty);
    } else if (property.isObjectProperty()) {
      OWLObjectProperty owlProperty = owlFactory.createOWLObjectProperty();
      owlProperty.setLocalName(uriRef.getLocalName());
      owlProperty.setNamespace(ns);
      if (property.isFunctional()) {
        owlProperty.setFunctional(true);
      }
      if (property.isInverseFunctional()) {
        owlProperty.setInverseFunctional(true);
      }
      if (property.isSymmetric()) {
        owlProperty.setSymmetric(true);
      }
      if (property.isTransitive()) {
        owlProperty.setTransitive(true);
      }
      // Only object properties take the inverse-functional, symmetric and transitive flags, and
      // all of them are checked independently.
      return addOWLProperty(ontology, owlProperty);
    } else {
      Property owlProperty = owlFactory.createProperty();
      owlProperty.setLocalName(uriRef.getLocalName());
      owlProperty.setNamespace(ns);
      return addOWLProperty(ontology, owlProperty);
    }
  }

  /**
   * Converts an imported IODT SOR Datatype entity to an EODM RDFSDatatype
   * 
   */
  public static RDFSDatatype toEodmTerm(OWLOntology ontology, DAO dao, Datatype datatype)
      throws SQLException {
    // The datatype is named from the DAO's URI for its id and is registered under that URI,
    // sharing the cache that termHasValue uses.
    long id = datatype.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    RDFSDatatype rdfDatatype = rdfFactory.createRDFSDatatype();
    rdfDatatype.setLocalName(uriRef.getLocalName());
    rdfDatatype.setNamespace(ns);
    return addOWLDatatype(ontology, rdfDatatype);
  }

  /**
   * Converts an IODT SOR Individual entity to an EODM Individual
   * 
   */
  public static Individual toEodmTerm(OWLOntology ontology, DAO dao,
      com.ibm.iodt.sor.element.Individual individual) throws SQLException {
    long id = individual.getID();
    // The URI comes from the element rather than the DAO, matching how termEnumeration names its
    // individuals.
    String uri = individual.getURI();
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    Individual owlIndividual = owlFactory.createIndividual();
    owlIndividual.setLocalName(uriRef.getLocalName());
    owlIndividual.setNamespace(ns);
    return addOWLIndividual(ontology, owlIndividual);
  }

  /**
   * Converts an IODT SOR Literal entity to an EODM Literal
   * 
   */
  public static RDFSLiteral toEodmTerm(OWLOntology ontology, DAO dao, Literal literal)
      throws SQLException {
    URIReference uriRef = null;
    Namespace ns = null;
    TypedLiteral typedLiteral = null;
    PlainLiteral plainLiteral = null;
    RDFSDatatype rdfsDatatype = null;
    // The literal returned here is not added to the ontology or to any cache. Whoever receives it
    // decides where it is attached.
    long id = literal.getID();
    String uri = dao.selectURI(id);
    Datatype datatype = literal.getDatatype();
    if (datatype != null) {

      // Instance of a Resource of a specific Datatype.
      typedLiteral = rdfFactory.createTypedLiteral();
      uriRef = new URIReference(handleBlankNode(id, uri));
      ns = addNamespace(uriRef);
      typedLiteral.setLocalName(uriRef.getLocalName());
      typedLiteral.setNamespace(ns);
      // Here the datatype name does go through the blank-node substitution. A new RDFSDatatype is
      // created on each call instead of being taken from the datatype cache.
      uriRef = new URIReference(handleBlankNode(datatype.getID(), datatype.getURI()));
      ns = addNamespace(uriRef);
      rdfsDatatype = rdfFactory.createRDFSDatatype();
      rdfsDatatype.setLocalName(uriRef.getLocalName());
      rdfsDatatype.setNamespace(ns);
      typedLiteral.setDatatype(rdfsDatatype);
      typedLiteral.setLexicalForm(literal.getLexicalForm());
      return typedLiteral;
    } else {

      // A litera may have a language tag.
      plainLiteral = rdfFactory.createPlainLiteral();
      uriRef = new URIReference(handleBlankNode(id, uri));
      ns = addNamespace(uriRef);
      plainLiteral.setLocalName(uriRef.getLocalName());
      plainLiteral.setNamespace(ns);
      plainLiteral.setLexicalForm(literal.getLexicalForm());
      plainLiteral.setLanguage(literal.getLangTag());
      return plainLiteral;
    }
  }

  /**
   * Adds ind2 to the ObjectSlot of ind1 for the given Property, creating the
   * ObjectSlot if needed
   * 
   */
  public static ObjectSlot toEodmTerm(OWLOntology ontology, DAO dao, Individual ind1,
      Property property, Individual ind2) throws SORException {

    // Scans ind1's slots in list order. The first slot with a null property ends the scan and
    // leads to a new slot. Otherwise the first slot whose property URI matches gets ind2 appended
    // and is returned.
    ObjectSlot os = null;
    Iterator<ObjectSlot> it = ind1.getObjectSlot().iterator();
    while (it.hasNext()) {
      // if an ObjectSlot s with s.property==null exists, stop searching and
      // create a new ObjectSlot
      os = it.next();
      if (os.getProperty() == null) {
        break;
      }
      // if an ObjectSlot s with s.property.uri == property.uri exists, reuse this
      // ObjectSlot
      if (os.getProperty().getURI().equals(property.getURI())) {
        os.getContent().add(ind2);
        return os;
      }
    }

    // Reached when no slot matched or a null-property slot stopped the scan. The cast requires the
    // property to be an OWLObjectProperty.
    os = owlFactory.createObjectSlot();
    os.setProperty((OWLObjectProperty) property);
    os.getContent().add(ind2);
    ind1.getObjectSlot().add(os);
    return os;
  }

  /**
   * Adds the literal to the DatatypeSlot of ind for the given Property,
   * creating the DatatypeSlot if needed
   * 
   */
  public static DatatypeSlot toEodmTerm(OWLOntology ontology, DAO dao, Individual ind,
      Property property, RDFSLiteral literal) throws SORException {

    DatatypeSlot ds = null;
    // Uses the same scan as the ObjectSlot method, over the individual's datatype slots, appending
    // the literal to the first slot whose property URI matches.
    Iterator<DatatypeSlot> it = ind.getDatatypeSlot().iterator();
    while (it.hasNext()) {
      ds = it.next();
      // if a DatatypeSlot with s.property==null exists, stop searching and
      // create a new DatatypeSlot
      if (ds.getProperty() == null) {
        break;
      }
      // if a DatatypeSlot s with s.property.uri == property.uri exists, reuse
      // this DatatypeSlot
      if (ds.getProperty().getURI().equals(property.getURI())) {
        ds.getContent().add(literal);
        return ds;
      }
    }

    // Reached when no slot matched or a null-property slot stopped the scan. The cast requires the
    // property to be an OWLDatatypeProperty.
    ds = owlFactory.createDatatypeSlot();
    ds.setProperty((OWLDatatypeProperty) property);
    ds.getContent().add(literal);
    ind.getDatatypeSlot().add(ds);
    return ds;
  }

  /**
   * Converts an IODT SOR DataRange entity to an EODM OWLDataRange
   * 
   */
  public static OWLDataRange toEodmTerm(OWLOntology ontology, DAO dao, DataRange dataRange)
      throws SQLException {
    // The data range is named from the DAO's URI for its id, while each member literal is named
    // from its own id.
    long id = dataRange.getID();
    String uri = dao.selectURI(id);
    URIReference uriRef = new URIReference(handleBlankNode(id, uri));
    Namespace ns = addNamespace(uriRef);

    // A OWLDataRange is either an enumeration containing only literal value
    // references or a list of primitive datatype references. Here we do not
    // handle the latter case
    OWLDataRange owlDataRange = owlFactory.createOWLDataRange();
    owlDataRange.setLocalName(uriRef.getLocalName());
    owlDataRange.setNamespace(ns);
    TypedLiteral typedLiteral = null;
    PlainLiteral plainLiteral = null;
    RDFSDatatype rdfsDatatype = null;
    Datatype datatype = null;
    Literal literal = null;
    // owlDataRange.getOWLOneOf()--->RDFSLiteral
    Iterator<Literal> it = dataRange.getLiterals().iterator();
    // Literals are translated as in the literal overload: typed when a datatype is present,
    // otherwise plain with a language tag. They are appended to oneOf in iteration order. Neither
    // the literals nor their datatypes are cached or added to the ontology separately.
    while (it.hasNext()) {
      literal = it.next();
      id = literal.getID();
      uri = dao.selectURI(id);
      datatype = literal.getDatatype();
      if (datatype != null) {
        // Instance of a Resource of a specific Datatype
        typedLiteral = rdfFactory.createTypedLiteral();
        uriRef = new URIReference(handleBlankNode(id, uri));
        ns = addNamespace(uriRef);
        typedLiteral.setLocalName(uriRef.getLocalName());
        typedLiteral.setNamespace(ns);
        uriRef = new URIReference(handleBlankNode(datatype.getID(), datatype.getURI()));
        ns = addNamespace(uriRef);
        rdfsDatatype = rdfFactory.createRDFSDatatype();
        rdfsDatatype.setLocalName(uriRef.getLocalName());
        rdfsDatatype.setNamespace(ns);
        typedLiteral.setDatatype(rdfsDatatype);
        typedLiteral.setLexicalForm(literal.getLexicalForm());
        owlDataRange.getOWLOneOf().add(typedLiteral);
      } else {
        // A litera may have a language tag
        plainLiteral = rdfFactory.createPlainLiteral();
        uriRef = new URIReference(handleBlankNode(id, uri));
        ns = addNamespace(uriRef);
        plainLiteral.setLocalName(uriRef.getLocalName());
        plainLiteral.setNamespace(ns);
        plainLiteral.setLexicalForm(literal.getLexicalForm());
        plainLiteral.setLanguage(literal.getLangTag());
        owlDataRange.getOWLOneOf().add(plainLiteral);
      }
    }
    // Registered last, so if the URI is already cached, the freshly built range and its literals
    // are dropped and the cached range is returned.
    return addOWLDataRange(ontology, owlDataRange);
  }

  /**
   * Clear all the Term Hashmaps(for Imported Concept/Property/Datatype...)
   * 
   */
  static void clear() {
    // Empties every cache, including namespaces. The next translation then creates fresh objects
    // even for URIs seen before, while objects already added to an ontology remain there.
    classMap.clear();
    propertyMap.clear();
    namespaceMap.clear();
    datatypeMap.clear();
    datarangeMap.clear();
    individualMap.clear();
  }
}
