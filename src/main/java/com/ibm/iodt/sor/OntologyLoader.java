/*
 * Converts ontology data into storage calls on a DAO that keeps named classes, class expressions,
 * properties, individuals, literals and assertions per named graph. Parsed OWL models enter
 * through loadEODMModel, which creates the graph and then makes phased passes over the ontology
 * and its imports: declarations, then class expressions, then axioms, then facts and annotations.
 * Declarations go first because later phases refer to already stored classes and properties.
 * N-Triples text enters through loadTriple and loadNTriple, which map each triple to a DAO call
 * chosen by its predicate. The parse methods turn an OWL document into an OWLOntology, optionally
 * seeding the shared parser with classes and properties already stored in the graph.
 */
package com.ibm.iodt.sor;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.nt.AnonymousNode;
import com.ibm.iodt.sor.nt.NTLexer;
import com.ibm.iodt.sor.nt.NTParser;
import com.ibm.iodt.sor.nt.RDFLiteral;
import com.ibm.iodt.sor.nt.Term;
import com.ibm.iodt.sor.nt.URIReference;
import com.ibm.iodt.sor.utils.SORException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.owl.AllValuesFromRestriction;
import org.eclipse.eodm.owl.CardinalityRestriction;
import org.eclipse.eodm.owl.ComplementClass;
import org.eclipse.eodm.owl.DatatypeSlot;
import org.eclipse.eodm.owl.EnumeratedClass;
import org.eclipse.eodm.owl.HasValueRestriction;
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
import org.eclipse.eodm.owl.SomeValuesFromRestriction;
import org.eclipse.eodm.owl.UnionClass;
import org.eclipse.eodm.owl.resource.parser.OWLDocument;
import org.eclipse.eodm.owl.resource.parser.OWLParser;
import org.eclipse.eodm.owl.resource.parser.impl.OWLDocumentImpl;
import org.eclipse.eodm.owl.resource.parser.impl.OWLParserImpl;
import org.eclipse.eodm.rdfs.Namespace;
import org.eclipse.eodm.rdfs.PlainLiteral;
import org.eclipse.eodm.rdfs.RDFProperty;
import org.eclipse.eodm.rdfs.RDFSClass;
import org.eclipse.eodm.rdfs.RDFSDatatype;
import org.eclipse.eodm.rdfs.RDFSFactory;
import org.eclipse.eodm.rdfs.RDFSLiteral;
import org.eclipse.eodm.rdfs.RDFSResource;
import org.eclipse.eodm.rdfs.TypedLiteral;

class OntologyLoader {
	/**
	 * Shared by all instances; progress, warnings for skipped triples and wrapped failures are all
	 * reported here.
	 */
	private static Logger logger = Logger.getLogger(OntologyLoader.class);
		
	/**
	 * One parser per loader, reused across parse calls; every parse method calls clear() in its
	 * finally block so that documents and seeded terms from one call do not remain for the next.
	 */
	private OWLParser parser;
	private DAO dao;
	/**
	 * The lexer and parser are rebuilt on each loadTriple or loadNTriple call over that call's
	 * input, so these fields only hold the state of the latest call.
	 */
	private NTLexer ntLexer;
	private NTParser ntParser;
	
	/**
	 * Resolves the DAO through DAO.getInstance for the given knowledge base name; any SORException
	 * from that lookup reaches the caller before a parser is built.
	 */
	public OntologyLoader(String kbName) throws SORException {
		this(DAO.getInstance(kbName));
	}
	
	/**
	 * Every store operation in this class goes through the given DAO; the OWL parser is created
	 * here once and kept for the loader's lifetime.
	 */
	public OntologyLoader(DAO dao) {
		this.dao = dao;
		parser = new OWLParserImpl();
	}
	
	/**
	 * Creates or fetches the named graph first, because every later DAO call is scoped to it. With
	 * isPureAbox false the TBox is loaded before the ABox, so the facts can refer to classes and
	 * properties already stored. With isPureAbox true the TBox of the given ontology is skipped,
	 * and loadABox does the TBox passes for unstored imports only. The method only ever returns
	 * true; failures arrive as exceptions.
	 */
	public boolean loadEODMModel(OWLOntology onto, boolean isPureAbox, String graph) throws SQLException, 
																			SORException {
		Graph namedGraph = dao.createGraph(graph);
		if (!isPureAbox) {
			loadTBox(onto, namedGraph);
		}
		
		// In both modes the ABox pass runs last, after any TBox work on the same graph.
		loadABox(onto, isPureAbox, namedGraph);
		
		return true;
	}
	
	/**
	 * Runs four phases, each over the main ontology and then over every import whose URI is
	 * missing from the stored list: declarations, class expressions, axioms, and finally the facts
	 * of those imports. Each phase finishes for all ontologies before the next one starts. That
	 * way class expressions and axioms only meet classes and properties that are already declared,
	 * wherever they were defined.
	 */
	private void loadTBox(OWLOntology onto, Graph graph) throws SQLException,
																SORException{
		logger.info("begin to load whole TBox ... ");
		
		// The main ontology is declared first, and its ontology record is created before the
		// stored URI list is read on the next lines.
		parseTBox(onto, graph);
		
		EList list = onto.getOWLImports();
		// This snapshot is taken once and is not refreshed while imports are processed. An import
		// that is not listed here therefore goes through every phase below, even after the first
		// loop has created its ontology record.
		List<String> ontologys = listOntologyURI(dao.listOntologyURI(graph, null));
		OWLOntology ontology = null;		
		boolean flag = false;		
		int size = list.size();
		// The same linear membership test is repeated in each of the four loops below; each one
		// decides, per import, whether to skip it because its URI already appears in the snapshot.
		for(int i=0; i<size; i++){
			flag = false;
			Iterator<String> it = ontologys.iterator();
			ontology = (OWLOntology)list.get(i);
			while(it.hasNext()) {
				if(it.next().equals(ontology.getURI())) {
					flag = true;
					break;
				}
			}
			if(!flag) {
				parseTBox(ontology, graph);
			}
		}
		
		// Class expressions are built only after every named class and property from the main
		// ontology and its imports has been declared.
		parseTBoxClassExpression(onto, graph);
		
		flag = false;		
		for(int i=0; i<size; i++){
			flag = false;
			Iterator<String> it = ontologys.iterator();
			ontology = (OWLOntology)list.get(i);
			while(it.hasNext()) {
				if(it.next().equals(ontology.getURI())) {
					flag = true;
					break;
				}
			}
			if(!flag) {
				parseTBoxClassExpression(ontology, graph);
			}
		}
		
		// Axioms come third because they may refer to both named classes and the anonymous
		// expressions built in the previous phase.
		parseTBoxAxioms(onto, graph);
		
		flag = false;		
		for(int i=0; i<size; i++){
			flag = false;
			Iterator<String> it = ontologys.iterator();
			ontology = (OWLOntology)list.get(i);
			while(it.hasNext()) {
				if(it.next().equals(ontology.getURI())) {
					flag = true;
					break;
				}
			}
			if(!flag) {
				parseTBoxAxioms(ontology, graph);
			}
		}
				
		flag = false;
		// The facts of unstored imports are loaded here as part of the TBox pass; the main
		// ontology's own facts are left for loadABox.
		for(int i=0; i<size; i++){
			flag = false;
			Iterator<String> it = ontologys.iterator();
			ontology = (OWLOntology)list.get(i);
			while(it.hasNext()) {
				if(it.next().equals(ontology.getURI())) {
					flag = true;
					break;
				}
			}
			if(!flag) {
				parseABox(ontology, graph);
			}
		}
		
		logger.info("finish handling TBox ... ");
	}
	
	/**
	 * Declares the ontology, each property (with its type bits) and each named class, but builds
	 * no class expressions or axioms. Classes whose URI starts with the bnode prefix are skipped
	 * because they are anonymous expressions, which parseTBoxClassExpression handles later. RDFS
	 * datatypes and OWL data ranges are also RDFSClass instances, so they are excluded to keep
	 * them from being stored as classes.
	 */
	private void parseTBox(OWLOntology onto, Graph graph) throws SQLException,
																  SORException {
		String uri = onto.getURI().trim();
		Iterator it = onto.getContains().iterator();
		// The URI is trimmed before this check, so a URI made only of whitespace is treated as
		// missing and raises SORException before anything is stored.
		if (!uri.equals("")) {
			dao.createOntology(uri, graph);
			RDFSClass rdfsClass = null;
			Object obj = null;
			while (it.hasNext()) {
				obj = it.next();
				// Properties are tested before classes. An object that is both is handled only as
				// a property.
				if (obj instanceof RDFProperty) {
					parseProperty((RDFProperty) obj, graph);
				} else if (	(obj instanceof RDFSClass) &&
							!(obj instanceof RDFSDatatype) &&
							!(obj instanceof OWLDataRange)) {
						rdfsClass = (RDFSClass) obj;
						if (rdfsClass.getURI().startsWith("http://bnode.ibm.com#")) {
							continue;
						}
						else {
							dao.createPrimitiveClass(rdfsClass.getURI(), graph);
						}
				}
			}
		} else {
			throw new SORException("please specify the URI of the ontology");
		}
	}
	
	/**
	 * Builds the type as a bit set and passes it to createProperty. Example: an object property
	 * that is functional and transitive gets 0x20|4|1 = 37. A functional datatype property gets
	 * 0x10|4 = 20. A plain RDFProperty that is neither kind gets 0.
	 */
	private Property parseProperty(RDFProperty property, Graph graph) throws SQLException,
																SORException {
		// type bits: 0x20 object, 0x10 datatype, 4 functional, 8 inverse functional, 2 symmetric, 1 transitive
		short pType = 0;
		// Each characteristic getter returns a Boolean that may be null, so null is treated as
		// false instead of being unboxed.
		if (property instanceof OWLObjectProperty) {
			pType |= 0x20;
			OWLObjectProperty oop = (OWLObjectProperty) property;
			if(oop.getFunctional()!=null && oop.getFunctional() ) {
				pType |= 4;
			}
			if(oop.getInverseFunctional()!=null && oop.getInverseFunctional() ) {
				pType |= 8;
			}
			if(oop.getSymmetric()!=null && oop.getSymmetric()) {
				pType |= 2;
			}
			if(oop.getTransitive()!=null && oop.getTransitive()) {
				pType |= 1;	
			}
		} else if (property instanceof OWLDatatypeProperty) {
			// Only the functional bit applies to datatype properties; the other characteristics
			// are not read for them.
			pType |= 0x10;
			OWLDatatypeProperty odp = (OWLDatatypeProperty) property;
			if(odp.getFunctional()!=null && odp.getFunctional() ) {
				pType |= 4;
			}
		}
		// The same DAO call serves both a first declaration and later references from restrictions
		// and axioms, with the type recomputed from the EODM object each time.
		return dao.createProperty(property.getURI(), pType, graph);
	}
	
	/**
	 * Ties every named class that is defined by an expression to that expression.
	 * parseClassRestriction builds the expression. If the result is not an AtomicConcept, the
	 * named class is made equivalent to it by storing subclass links in both directions. A plain
	 * named class falls through parseClassRestriction to createPrimitiveClass and gets an
	 * AtomicConcept, so no links are written for it. Classes with bnode URIs are expressions
	 * themselves, so no named class is stored for them.
	 */
	private void parseTBoxClassExpression(OWLOntology onto, Graph graph) throws SQLException,
																				SORException {
		String uri = onto.getURI().trim();
		Iterator it = onto.getContains().iterator();
		if (!uri.equals("")) {
			dao.createOntology(uri, graph);
			RDFSClass rdfClass = null;
			Object obj = null;
			Concept c = null;
			Concept c2 = null;
			while (it.hasNext()) {
				obj = it.next();
				if (	(obj instanceof RDFSClass) &&
						!(obj instanceof RDFSDatatype) &&
						!(obj instanceof OWLDataRange) ) {
					rdfClass = (RDFSClass) obj;
					// Called for every class, including bnode expressions. Their nested parts get
					// stored here even though the outer anonymous class itself gets no named
					// equivalent.
					c2 = parseClassRestriction(rdfClass, graph);
					if (!(c2 instanceof AtomicConcept)
							&& !rdfClass.getURI().startsWith("http://bnode.ibm.com#")) {
						c = dao.createPrimitiveClass(rdfClass.getURI(), graph);
						dao.addSubClassOf(c, c2, graph);
						dao.addSubClassOf(c2, c, graph);
					}
				}
			}
		} else {
			throw new SORException("please specify the URI of the ontology");
		}
	}
	
	/**
	 * Maps each OWL restriction or boolean class to its DAO concept and recurses through
	 * parseClass for fillers and members. Because of that recursion, nested bnode expressions are
	 * expanded, while nested named classes become primitive classes instead of being expanded. A
	 * class that matches none of the kinds is stored as a primitive class if it is named. If it
	 * carries a bnode URI it cannot be represented, and SORException is thrown.
	 */
	private Concept parseClassRestriction(RDFSClass rdfClass, Graph graph) throws SQLException,
																					SORException {
		EList elist = null;
		int size = 0;
		if (rdfClass instanceof AllValuesFromRestriction) {
			AllValuesFromRestriction allValueFrom = 
				(AllValuesFromRestriction) rdfClass;
			return dao.createAllValuesFromClass(
					parseProperty(allValueFrom.getOWLOnProperty(),graph),
					parseClass(allValueFrom.getOWLAllValuesFrom(), graph),
					graph);
		} else if (rdfClass instanceof SomeValuesFromRestriction) {
			SomeValuesFromRestriction someValueFrom = 
				(SomeValuesFromRestriction) rdfClass;
			return dao.createSomeValuesFromClass(
					parseProperty(someValueFrom.getOWLOnProperty(), graph),
					parseClass(someValueFrom.getOWLSomeValuesFrom(), graph),
					graph);
		} else if (rdfClass instanceof CardinalityRestriction) {
			CardinalityRestriction cardinality =
				(CardinalityRestriction) rdfClass;
			// The cardinality comes from the literal's lexical form, so "2" becomes 2. A
			// non-numeric form makes Integer.parseInt throw NumberFormatException, which is
			// unchecked and goes straight to the caller of the load.
			return dao.createCardinalityClass(
					parseProperty(cardinality.getOWLOnProperty(), graph),
					Integer.parseInt(cardinality.getOWLCardinality()
						.getLexicalForm()),
					graph);
		} else if (rdfClass instanceof MinCardinalityRestriction) {
			MinCardinalityRestriction minCard = 
				(MinCardinalityRestriction) rdfClass;
			return dao.createMinCardinalityClass(
					parseProperty(minCard.getOWLOnProperty(), graph),
					Integer.parseInt(minCard.getOWLMinCardinality()
						.getLexicalForm()),
					graph);
		} else if (rdfClass instanceof MaxCardinalityRestriction) {
			MaxCardinalityRestriction maxCard = 
				(MaxCardinalityRestriction) rdfClass;
			return dao.createMaxCardinalityClass(
					parseProperty(maxCard.getOWLOnProperty(), graph),
					Integer.parseInt(maxCard.getOWLMaxCardinality()
						.getLexicalForm()),
					graph);
		} else if (rdfClass instanceof HasValueRestriction) {
			HasValueRestriction hasValueFrom = 
				(HasValueRestriction) rdfClass;
			// The hasValue filler may be a literal or a resource. Each literal subtype keeps a
			// different amount of detail when it is converted to a stored literal.
			RDFSResource resource = hasValueFrom.getOWLHasValue();
			RDFProperty property = hasValueFrom.getOWLOnProperty();
			// Only plain literals keep a language, with null mapped to the empty string. Only
			// typed literals get a datatype, created from the datatype URI. Any other literal
			// keeps just its lexical form.
			if (resource instanceof RDFSLiteral) {
				if (resource instanceof PlainLiteral) {
					PlainLiteral literal = (PlainLiteral) resource;
					return dao.createHasValueClass(
							parseProperty(property, graph),
							dao.createLiteral(literal.getLexicalForm(),
									literal.getLanguage()==null ? "" : literal.getLanguage(),
									null),
							graph);
				} else if (resource instanceof TypedLiteral) {
					TypedLiteral literal = (TypedLiteral) resource;
					return dao.createHasValueClass(
							parseProperty(property, graph),
							dao.createLiteral(
									literal.getLexicalForm(),
									"",
									dao.createDatatype(literal.getDatatype()
											.getURI())),
							graph);
				} else {
					RDFSLiteral literal = (RDFSLiteral) resource;
					return dao.createHasValueClass(
							parseProperty(property, graph),
							dao.createLiteral(literal.getLexicalForm(), "",
									null),
							graph);
				}
			} else {
				// A non-literal filler is stored as an individual named by its URI, whatever its
				// EODM type.
				return dao.createHasValueClass(
						parseProperty(property, graph),
						dao.createIndividual(resource.getURI(), graph),
						graph);
			}
		} else if (rdfClass instanceof IntersectionClass) {
			// Members are collected in a HashSet, so members that compare equal as Concepts are
			// stored once. The order of the OWL list is not kept.
			IntersectionClass intersectClass = 
				(IntersectionClass) rdfClass;
			
			elist = intersectClass.getOWLIntersectionOf();
			size = elist.size();
			HashSet<Concept> memberSet = new HashSet<Concept>();
			for (int i = 0; i < size; i++)
				memberSet.add(parseClass((RDFSClass)elist.get(i), graph));
			return dao.createIntersectionClass(memberSet, graph);
		} else if (rdfClass instanceof UnionClass) {
			UnionClass unionClass = (UnionClass) rdfClass;
			elist = unionClass.getOWLUnionOf();
			size = elist.size();
			HashSet<Concept> memberSet = new HashSet<Concept>();
			for (int i = 0; i < size; i++)
				memberSet.add(parseClass((RDFSClass) elist.get(i), graph));
			return dao.createUnionClass(memberSet, graph);
		} else if (rdfClass instanceof ComplementClass) {
			ComplementClass complementClass = 
				(ComplementClass) rdfClass;
			return dao.createComplementClass(
					parseClass(complementClass.getOWLComplementOf(), graph),
					graph);
		} else if (rdfClass instanceof EnumeratedClass) {
			// Each oneOf entry is cast to an EODM Individual and stored by its URI. A member of
			// any other type makes the cast fail with ClassCastException.
			EnumeratedClass enumClass = 
				(EnumeratedClass) rdfClass;
			elist = enumClass.getOWLOneOf();
			size = elist.size();
			HashSet<Individual> memberSet = new HashSet<Individual>();
			for (int i = 0; i < size; i++)
				memberSet.add(dao.createIndividual(((org.eclipse.eodm.owl.Individual) 
						elist.get(i)).getURI(), graph));
			return dao.createEnumeratedClass(memberSet, graph);
		}
		// Reached only when no restriction or boolean kind matched.
		if (rdfClass.getURI().startsWith("http://bnode.ibm.com#")){
			throw new SORException("unknown concept " + rdfClass.getURI());
		} else {
			return parseClass(rdfClass, graph);
		}
	}
	
	/**
	 * Entry point for any class reference. A bnode URI means an anonymous expression, which is
	 * expanded through parseClassRestriction; any other URI is stored as a primitive class. The
	 * two methods recurse into each other until every nested expression has been reached.
	 */
	private Concept parseClass(RDFSClass rdfClass, Graph graph) throws SQLException,
																		SORException {
		String uri = rdfClass.getURI();
		if(uri.startsWith("http://bnode.ibm.com#")) {
			return parseClassRestriction(rdfClass, graph);
		} else {
			return dao.createPrimitiveClass(uri, graph);
		}
		
	}
	
	/**
	 * Stores subclass, disjointness and equivalence axioms for every class, and hands properties
	 * to parsePropertyAxioms. Unlike the two earlier phases, this one creates the ontology record
	 * without rejecting an empty URI.
	 */
	private void parseTBoxAxioms(OWLOntology onto, Graph graph) throws SQLException,
																		SORException {
		String uri = onto.getURI().trim();
		dao.createOntology(uri, graph);
		Iterator it =  onto.getContains().iterator();
		RDFSClass clazz1 = null;
		RDFSClass clazz2 = null;
		OWLClass owlClass = null;
		
		Concept c = null;
		Concept c2 = null;
		Object obj = null;
		
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof RDFProperty) {
				parsePropertyAxioms((RDFProperty) obj, graph);
			} else if (	(obj instanceof RDFSClass) && 
					!(obj instanceof RDFSDatatype) && 
					!(obj instanceof OWLDataRange)) {
				clazz1 = (RDFSClass) obj;
				c = parseClass(clazz1, graph);
				
				
				// Each axiom side goes through parseClass, so an anonymous superclass is stored as
				// its expression rather than as a named class.
				Iterator axiom = clazz1.getRDFSSubClassOf().iterator();
				while (axiom.hasNext()) {
					clazz2 = (RDFSClass) axiom.next();
					c2 = parseClass(clazz2, graph);
					dao.addSubClassOf(c, c2, graph);
				}
				
				if (clazz1 instanceof OWLClass) {
					owlClass = (OWLClass) clazz1;
					axiom = owlClass.getOWLDisjointWith().iterator();
					while (axiom.hasNext()) {
						clazz2 = (RDFSClass) axiom.next();
						c2 = parseClass(clazz2, graph);
						dao.addDisjointClass(c, c2, graph);
					}
					
					// An equivalence is stored as two subclass links, the same encoding
					// parseTBoxClassExpression uses.
					axiom = owlClass.getOWLEquivalentClass().iterator();
					while (axiom.hasNext()) {
						clazz2 = (RDFSClass) axiom.next();
						c2 = parseClass(clazz2, graph);
						dao.addSubClassOf(c, c2, graph);
						dao.addSubClassOf(c2, c, graph);
					}
				}
			}
		}
	}
	
	/**
	 * Stores the subproperty, domain, range, equivalence and inverse axioms of one property. The
	 * property is re-declared through parseProperty first, so its type bits are current before
	 * links are added.
	 */
	private void parsePropertyAxioms(RDFProperty rdfProperty, Graph graph) throws SQLException,
																			SORException {
		Property property = parseProperty(rdfProperty, graph);
		RDFProperty superProperty = null;
		Iterator it = rdfProperty.getRDFSSubPropertyOf()
			.iterator();
		
		while (it.hasNext()) {
			superProperty = (RDFProperty) it.next();
			dao.addSubPropertyOf(property, parseProperty(superProperty, graph), graph);
		}
		
		// Domains go through parseClass, so anonymous domain expressions are expanded.
		it = rdfProperty.getRDFSDomain().iterator();
		RDFSClass clazz = null;
		
		while (it.hasNext()) {
			clazz = (RDFSClass) it.next();
			dao.addPropertyDomain(property, parseClass(clazz, graph), graph);
		}

		Object range = null;
		// The range kind follows the property kind. Object properties take a class. Datatype
		// properties take a named datatype or an enumerated data range. Ranges of properties that
		// are neither kind, and datatype ranges of any other type, are ignored.
		it = rdfProperty.getRDFSRange().iterator();		
		while (it.hasNext()) {
			range = it.next();
			if (rdfProperty instanceof OWLObjectProperty) {
				dao.addPropertyRange(property, parseClass((RDFSClass) range, graph), graph);
			} else if (rdfProperty instanceof OWLDatatypeProperty) {
				if (range instanceof RDFSDatatype) {
					dao.addPropertyRange(property, 
						dao.createDatatype(((RDFSDatatype) range).getURI()), graph);
				} else if (range instanceof OWLDataRange){
					dao.addPropertyRange(property, parseDataRange((OWLDataRange) range), graph);
				}
			} 
		}
		
		Property p = null;
		// An equivalence is stored as two subproperty links.
		if (rdfProperty instanceof org.eclipse.eodm.owl.Property) {
			it = ((org.eclipse.eodm.owl.Property) rdfProperty)
				.getOWLEquivalentProperty().iterator();
			
			while (it.hasNext()) {
				p = parseProperty((RDFProperty) it.next(),	graph);
				dao.addSubPropertyOf(property, p, graph);
				dao.addSubPropertyOf(p, property, graph);
			}
		} 
		
		// This reads the properties that refer to this one through inverseOf, and stores one
		// inverse link per referring property from this side only.
		if (rdfProperty instanceof OWLObjectProperty) {
			it = ((OWLObjectProperty) rdfProperty)
				.getInvOWLInverseOf().iterator();
			
			while (it.hasNext()) {
				p = parseProperty((RDFProperty) it.next(),	graph);
				dao.addInverseProperty(property, p, graph);
			}
		}
	}
	
	/**
	 * Converts each oneOf literal in list order, and keeps duplicates, before creating the data
	 * range.
	 */
	private DataRange parseDataRange(OWLDataRange range) throws SQLException,
																SORException {
		ArrayList<Literal> literals = new ArrayList<Literal>();
		Iterator it = range.getOWLOneOf().iterator();
		
		while (it.hasNext()) {
			literals.add(parseLiteral((RDFSLiteral) it.next()));
		}
		
		return dao.createDataRange(literals);
	}
	
	/**
	 * Shared by data ranges, datatype slots and annotations. Typed literals keep their datatype,
	 * plain literals keep their language (null becomes ""), and any other literal keeps only its
	 * lexical form.
	 */
	private Literal parseLiteral(RDFSLiteral literal) throws SQLException,
																SORException {
		if (literal instanceof TypedLiteral) {
			TypedLiteral tl = (TypedLiteral) literal;
			return dao.createLiteral(tl.getLexicalForm(), 
						"",
						dao.createDatatype(tl.getDatatype().getURI()));
		} else if (literal instanceof PlainLiteral) {
			PlainLiteral pl = (PlainLiteral) literal;
			return dao.createLiteral(literal.getLexicalForm(), 
						pl.getLanguage()==null ? "" : pl.getLanguage(),
						null);
		} else {
			return dao.createLiteral(literal.getLexicalForm(), "", null);
		}
	}
	
	/**
	 * Loads facts and annotations. When isPureAbox is true, each import not yet stored in the
	 * graph first gets the three TBox phases here, because loadTBox was skipped. After that, the
	 * facts of every unstored import are loaded, and the main ontology's facts come last.
	 */
	private void loadABox(OWLOntology onto, boolean isPureAbox, Graph graph) throws SQLException, SORException {
		logger.info("begin to load whole ABox ... ");
		
		EList list = onto.getOWLImports();
		// This snapshot is read after any loadTBox work, so it reflects whatever ontologies the
		// DAO lists for the graph at this point.
		List<String> ontologys = listOntologyURI(dao.listOntologyURI(graph, null));
		
		int size = list.size();
		OWLOntology ontology = null;
		for(int i=0; i<size; i++){
			ontology = (OWLOntology)list.get(i);
			// The isPureAbox test sits inside each of the three TBox loops; with false, those
			// loops visit the imports but do nothing.
			if(!ontologys.contains(ontology.getURI()) && isPureAbox) {
				parseTBox(ontology, graph);
			}
		}
		
		for(int i=0; i<size; i++){
			ontology = (OWLOntology)list.get(i);
			if(!ontologys.contains(ontology.getURI()) && isPureAbox) {
				parseTBoxClassExpression(ontology, graph);
			}
		}
		
		for(int i=0; i<size; i++){
			ontology = (OWLOntology)list.get(i);
			if(!ontologys.contains(ontology.getURI()) && isPureAbox) {
				parseTBoxAxioms(ontology, graph);
			}
		}
				
		// This fact loop is not gated by isPureAbox, so unstored imports get their facts loaded in
		// both modes.
		for(int i=0; i<size; i++){
			ontology = (OWLOntology)list.get(i);
			if(!ontologys.contains(ontology.getURI())) {
				parseABox(ontology, graph);
			}
		}
		// The main ontology's facts are loaded unconditionally, after all import work.
		parseABox(onto, graph);
		
		logger.info("finish loading whole ABox ... ");		
	}
	
	/**
	 * An empty or whitespace-only ontology URI is rejected before anything is stored. Individuals
	 * become facts through parseFact. Classes and properties keep only their annotation values
	 * here, because their structure was stored by the TBox phases. Ontology-level version links
	 * and the ontology's own annotations are stored last.
	 */
	private void parseABox(OWLOntology onto, Graph graph) throws SQLException,
																SORException {
		String uri = onto.getURI().trim();		Object obj = null;
		
		if (!uri.equals("")) {
			dao.createOntology(onto.getURI(), graph);
			Iterator it = onto.getContains().iterator();
			
			while (it.hasNext()) {
				obj = it.next();
				if (obj instanceof org.eclipse.eodm.owl.Individual) {
					parseFact((org.eclipse.eodm.owl.Individual) obj, graph);
				} 
				// This is a separate if, not an else branch, so an object that is both an
				// individual and a class or property gets its facts and its annotations stored.
				if(obj instanceof RDFSClass || obj instanceof RDFProperty) {
					parseUtilityProperty((RDFSResource) obj, graph);
				}
			}
			
			parseOntologyProperty(onto, graph);
			
			parseUtilityProperty(onto, graph);
		} else {
			throw new SORException("please specify the URI of the ontology");
		}	
	}
	
	/**
	 * Stores everything attached to one individual. It creates the individual, adds its types
	 * (anonymous types are expanded through parseClass), its object and datatype property values,
	 * its sameAs and differentFrom links, and then its annotation values through handleUtility.
	 * Each annotation property is created once per kind with type 64 before its values are added.
	 */
	private void parseFact(org.eclipse.eodm.owl.Individual ind, Graph graph)
			throws SQLException, SORException {
		Iterator it = ind.getRDFType().iterator();
		RDFSClass rdfsClass = null;
		RDFSResource rdfsResource = null;
		Literal literal = null;
		DatatypeSlot ds = null;
		ObjectSlot os = null;
		Individual ind2 = null;
		Property property = null;
		Individual individual = 
			dao.createIndividual(ind.getURI(), graph);
		
		// Every listed rdf:type becomes one instance-of assertion; an individual with no types
		// gets none.
		while (it.hasNext()) {
			rdfsClass = (RDFSClass) it.next();
			dao.addInstanceOf(individual, parseClass(rdfsClass, graph), graph);
		}
		
		// Each object slot can hold several targets, and each one gets its own relationship. The
		// slot's property is re-declared per value through parseProperty.
		it = ind.getObjectSlot().iterator();	
		while (it.hasNext()) {
			os = (ObjectSlot) it.next();
			Iterator content = os.getContent().iterator();
			while (content.hasNext()) {
				ind2 = 
					dao.createIndividual(((org.eclipse.eodm.owl.Individual) content.next()).getURI(), graph);
				property = parseProperty(os.getProperty(), graph);
				handleRelationshipAssertion(individual, property, ind2, graph);
			}
		}
		
		it = ind.getDatatypeSlot().iterator();
		while (it.hasNext()) {
			ds = (DatatypeSlot) it.next();
			Iterator content = ds.getContent().iterator();
			while (content.hasNext()) {
				Object obj = content.next();
				literal = parseLiteral((RDFSLiteral) obj);
				property = parseProperty(ds.getProperty(), graph);
				handleRelationshipAssertion(individual, property, literal, graph);
			}
		}
		
		org.eclipse.eodm.owl.Individual ind1 = null;
		// Same-as and different-from links go through helpers that store both directions and drop
		// self-links.
		it = ind.getOWLSameAs().iterator();
		while (it.hasNext()) {
			ind1 = (org.eclipse.eodm.owl.Individual) it.next();
			handleSameIndividual(individual, dao.createIndividual(ind1.getURI(), graph), graph);
		}
		
		it = ind.getOWLDifferentFrom().iterator();
		while (it.hasNext()) {
			ind1 = (org.eclipse.eodm.owl.Individual) it.next();
			handleDiffIndividual(individual, dao.createIndividual(ind1.getURI(), graph), graph);
		}
		
		
		it = ind.getRDFValue().iterator();
		property = 
			dao.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#value", (short) 64, graph);
		while (it.hasNext()) {
			rdfsResource = (RDFSResource) it.next();
			// An annotation value with an empty URI is read as a literal; any other value is
			// stored as a resource and looked up by URI first. This same test is repeated for the
			// seeAlso, isDefinedBy and member values below.
			if (rdfsResource.getURI().equals("")) {
				handleUtility(individual, property, parseLiteral((RDFSLiteral)rdfsResource), graph);
			} else {
				handleUtility(individual, property, parseResource(rdfsResource, graph), graph);
			}
			
		}
		
		it = ind.getRDFSLabel().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#label", (short) 64, graph);
		while (it.hasNext()) {
			handleUtility(individual, property, parseLiteral((RDFSLiteral) it.next()), graph);
		}
		
		it = ind.getRDFSComment().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#comment", (short) 64, graph);
		while (it.hasNext()) {
			handleUtility(individual, property, parseLiteral((RDFSLiteral) it.next()), graph);
		}
		
		it = ind.getRDFSSeeAlso().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#seeAlso", (short) 64, graph);
		while (it.hasNext()) {
			rdfsResource = (RDFSResource) it.next();
			if (rdfsResource.getURI().equals("")) {
				handleUtility(individual, property, parseLiteral((RDFSLiteral)rdfsResource), graph);
			} else {
				handleUtility(individual, property, parseResource(rdfsResource, graph), graph);
			}
			
		}
		
		it = ind.getRDFSIsDefinedBy().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#isDefinedBy", (short) 64, graph);
		while (it.hasNext()) {
			rdfsResource = (RDFSResource) it.next();
			if (rdfsResource.getURI().equals("")) {
				handleUtility(individual, property, parseLiteral((RDFSLiteral)rdfsResource), graph);
			} else {
				handleUtility(individual, property, parseResource(rdfsResource, graph), graph);
			}
			
		}
		
		it = ind.getRDFSMember().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#member", (short) 64, graph);
		while (it.hasNext()) {
			rdfsResource = (RDFSResource) it.next();
			if (rdfsResource.getURI().equals("")) {
				handleUtility(individual, property, parseLiteral((RDFSLiteral)rdfsResource), graph);
			} else {
				handleUtility(individual, property, parseResource(rdfsResource, graph), graph);
			}
			
		}
	}
	
	/**
	 * Stores the ontology's version info as literals, and its prior-version, backward-compatible
	 * and incompatible links as resources. A linked resource already stored in the graph is
	 * reused; otherwise parseResource creates it. The subject is the stored term found under the
	 * ontology URI.
	 */
	private void parseOntologyProperty(OWLOntology onto, Graph graph) throws SQLException,
																			SORException {
		Property property = null;
		RDFSResource res = null;
		Entity obj = null;
		Entity subject = findResourceByURIAndGraph(onto.getURI(), graph);
		Iterator it = onto.getOWLVersionInfo().iterator();
		while (it.hasNext()) {
			property = 
				dao.createProperty("http://www.w3.org/2002/07/owl#versionInfo", (short) 64, graph);
			handleUtility(subject, property, parseLiteral((RDFSLiteral) it.next()), graph);
		}
		
		// The property is re-created on every loop iteration; the DAO call simply returns the same
		// URI and type each time.
		it = onto.getOWLPriorVersion().iterator();
		while (it.hasNext()) {
			res = (RDFSResource) it.next();
			obj = findResourceByURIAndGraph(res.getURI(), graph);
			if (obj == null) {
				obj = parseResource(res, graph);
			}
			property = 
				dao.createProperty("http://www.w3.org/2002/07/owl#priorVersion", (short) 64, graph);
			handleUtility(subject, property, obj, graph);
		}
		
		it = onto.getOWLBackwardCompatibleWith().iterator();
		while (it.hasNext()) {
			res = (RDFSResource) it.next();
			obj = findResourceByURIAndGraph(res.getURI(), graph);
			if (obj == null) {
				obj = parseResource(res, graph);
			}
			property = 
				dao.createProperty("http://www.w3.org/2002/07/owl#backwardCompatibleWith", (short) 64, graph);
			handleUtility(subject, property, obj, graph);
		}
		
		it = onto.getOWLIncompatibleWith().iterator();
		while (it.hasNext()) {
			res = (RDFSResource) it.next();
			obj = findResourceByURIAndGraph(res.getURI(), graph);
			if (obj == null) {
				obj = parseResource(res, graph);
			}
			property = 
				dao.createProperty("http://www.w3.org/2002/07/owl#incompatibleWith", (short) 64, graph);
			handleUtility(subject, property, obj, graph);
		}
	}
	
	/**
	 * Stores rdf:value and the rdfs label, comment, seeAlso, isDefinedBy and member annotations of
	 * a class, property or ontology. The subject is found or created through parseResource, and
	 * every annotation property is created with type 64.
	 */
	private void parseUtilityProperty(RDFSResource resource, Graph graph) throws SQLException,
																				SORException {
		// Resources in the bnode namespace are anonymous expressions, so their annotations are not
		// stored.
		if(resource.getNamespace().getURI().equals("http://bnode.ibm.com#")) {
			return;
		}
		Property property = null;
		RDFSResource rdfsResource = null;
		Entity res = parseResource(resource, graph);
		
		Iterator it = resource.getRDFValue().iterator();
		property = 
			dao.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#value", (short) 64, graph);
		while (it.hasNext()) {
			rdfsResource = (RDFSResource) it.next();
			if (rdfsResource.getURI().equals("")) {
				handleUtility(res, property, parseLiteral((RDFSLiteral)rdfsResource), graph);
			} else {
				handleUtility(res, property, parseResource(rdfsResource, graph), graph);
			}
			
		}
		
		it = resource.getRDFSLabel().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#label", (short) 64, graph);
		while (it.hasNext()) {
			handleUtility(res, property, parseLiteral((RDFSLiteral) it.next()), graph);
		}
		
		it = resource.getRDFSComment().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#comment", (short) 64, graph);
		while (it.hasNext()) {
			handleUtility(res, property, parseLiteral((RDFSLiteral) it.next()), graph);
		}
		
		it = resource.getRDFSSeeAlso().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#seeAlso", (short) 64, graph);
		while (it.hasNext()) {
			rdfsResource = (RDFSResource) it.next();
			if (rdfsResource.getURI().equals("")) {
				handleUtility(res, property, parseLiteral((RDFSLiteral)rdfsResource), graph);
			} else {
				handleUtility(res, property, parseResource(rdfsResource, graph), graph);
			}
			
		}
		
		it = resource.getRDFSIsDefinedBy().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#isDefinedBy", (short) 64, graph);
		while (it.hasNext()) {
			rdfsResource = (RDFSResource) it.next();
			if (rdfsResource.getURI().equals("")) {
				handleUtility(res, property, parseLiteral((RDFSLiteral)rdfsResource), graph);
			} else {
				handleUtility(res, property, parseResource(rdfsResource, graph), graph);
			}
			
		}
		
		it = resource.getRDFSMember().iterator();
		property = 
			dao.createProperty("http://www.w3.org/2000/01/rdf-schema#member", (short) 64, graph);
		while (it.hasNext()) {
			rdfsResource = (RDFSResource) it.next();
			if (rdfsResource.getURI().equals("")) {
				handleUtility(res, property, parseLiteral((RDFSLiteral)rdfsResource), graph);
			} else {
				handleUtility(res, property, parseResource(rdfsResource, graph), graph);
			}
			
		}
	}
	
	/**
	 * Reuses a term already stored under this URI in the graph; otherwise creates a plain
	 * resource. Note that createResource is not passed the graph.
	 */
	private Entity parseResource(RDFSResource res, Graph graph) throws SQLException,
																		SORException {
		Entity r = findResourceByURIAndGraph(res.getURI(), graph);
		if (r == null) {
			r = dao.createResource(res.getURI());
		}
		return r;
	}
	
	/**
	 * checkTermByURI may return several matches; only the first is used, and an empty array gives
	 * null.
	 */
	private Entity findResourceByURIAndGraph(String uri, Graph graph) throws SQLException,
																			SORException {
		Entity[] ee = dao.checkTermByURI(uri, graph, null);
		return ee.length == 0 ? null : ee[0];
	}
	
	/**
	 * Entities that are neither individuals nor literals are dropped without any error.
	 */
	private void handleRelationshipAssertion(Individual ind, 
		Property property, Entity entity, Graph graph) throws SQLException,
																SORException {
		if (entity instanceof Individual) {
			dao.addRelationship(ind, property, (Individual) entity, graph);
		} else if (entity instanceof Literal) {
			dao.addRelationship(ind, property, (Literal) entity, graph);
		}
	}
	
	/**
	 * Equal IDs mean the same stored individual, so the self-link is skipped. Otherwise the link
	 * is written in both directions so that queries from either side find it.
	 */
	private void handleSameIndividual(Individual ind1, Individual ind2, Graph graph)
			throws SQLException, SORException {
		if(ind1.getID() == ind2.getID()) {
			return;
		}
		dao.addSameIndividual(ind1, ind2, graph);
		dao.addSameIndividual(ind2, ind1, graph);
	}
	
	/**
	 * Like handleSameIndividual: self-links are skipped and the link is written both ways.
	 */
	private void handleDiffIndividual(Individual ind1, Individual ind2, Graph graph)
			throws SQLException, SORException {
		if(ind1.getID() == ind2.getID()) {
			return;
		}
		dao.addDifferentIndividual(ind1, ind2, graph);
		dao.addDifferentIndividual(ind2, ind1, graph);
	}
	
	private void handleUtility(Entity sub, Property prop, Entity obj, Graph graph)
			throws SQLException, SORException {
		dao.addUtilityPropAssertion(sub, prop, obj, graph);
	}
	
	/**
	 * Keeps the DAO's iteration order and any duplicates. The result is searched linearly by the
	 * import loops.
	 */
	private List<String> listOntologyURI(Collection<Ontology> ontologys) {
		List<String> list = new ArrayList<String>();
		Iterator<Ontology> it = ontologys.iterator();
		while(it.hasNext()) {
			list.add(((Ontology)it.next()).getURI());
		}
		return list;
	}
	
	/**
	 * Uses the ontology's own URI as the graph name, so each ontology loads into a graph of the
	 * same name.
	 */
	public boolean loadEODMModel(OWLOntology onto, boolean isPureAbox) throws SQLException, SORException {
		return loadEODMModel(onto, isPureAbox, onto.getURI());
	}
	
	/**
	 * Parses exactly one N-Triples line and maps it by predicate. rdf:type stores class and
	 * property declarations or instance-of facts. rdfs:subClassOf, subPropertyOf, domain and range
	 * store schema links. Any other predicate stores a relationship or an annotation. Returns
	 * false, after logging, for anonymous nodes and for literals where a URI is required. Every
	 * other exception, including parser errors, is wrapped in SORException with the line text.
	 */
	public boolean loadTriple(String line, String graph) throws SORException, RecognitionException, TokenStreamException {
		try {
			Term[] triple = null;
			String subject = null;
			String predicate = null;
			String object = null;
			
			Graph namedGraph = dao.createGraph(graph);
			
			// The lexer and parser fields are replaced for each line, so nothing carries over from
			// earlier calls.
			ntLexer = new NTLexer(new StringReader(line));
			ntParser = new NTParser(ntLexer);
			
			triple = ntParser.triple();
			// Blank-node subjects or objects are rejected, while the predicate is cast to a URI
			// reference directly.
			if (triple[0] instanceof AnonymousNode || triple[2] instanceof AnonymousNode) {
				logger.warn("Warning: found anonymous node and it is not supported by SOR.");
				logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
				return false;
			}
			subject = ((URIReference)triple[0]).getUri();
			predicate = ((URIReference)triple[1]).getUri();
			// A null object marks a literal (or other non-URI) object; every branch below tests
			// object against null to tell the two apart.
			object = (triple[2] instanceof URIReference) ? ((URIReference)triple[2]).getUri() : null;
			
			if (predicate.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
				if (object != null && (object.equals("http://www.w3.org/2002/07/owl#Class") ||
						object.equals("http://www.w3.org/2000/01/rdf-schema#Class"))) {
					// Both owl:Class and rdfs:Class declarations produce the same primitive class.
					dao.createPrimitiveClass(subject, namedGraph);
					return true;
				} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#ObjectProperty")) {
					dao.createProperty(subject, (short) 32, namedGraph);
					return true;
				} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#DatatypeProperty")) {
					dao.createProperty(subject, (short) 16, namedGraph);
					return true;
				} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#TransitiveProperty")) {
					dao.createProperty(subject, (short) 33, namedGraph);
					return true;
				} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#SymmetricProperty")) {
					dao.createProperty(subject, (short) 34, namedGraph);
					return true;
				} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#FunctionalProperty")) {
					// Functional adds bit 4 to an existing type, so a stored datatype property of
					// type 16 becomes 20. An unknown property is assumed to be an object property
					// and gets 36, which is 32|4.
					Property p = dao.checkProperty(subject, namedGraph, null);
					if(p==null) {
						logger.warn("Warning: property " + "" + subject + " is " + " supposed to be an Object Property.");
						dao.createProperty(subject, (short) 36, namedGraph);
						return true;
					} else {
						// createProperty is called again with the widened type on a URI that
						// already exists, so the updated bits take effect through that call.
						dao.createProperty(subject, (short) (p.getType() | 4), namedGraph);
						return true;
					}
				} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#InverseFunctionalProperty")) {
					Property p = dao.checkProperty(subject, namedGraph, null);
					if(p==null) {
						logger.warn("Warning: property " + "" + subject + " is " + "supposed to be an Object Property.");
						// 40 is 32|8: a new object property marked inverse functional.
						dao.createProperty(subject, (short) 40, namedGraph);
						return true;
					} else {
						dao.createProperty(subject, (short) (p.getType() | 8), namedGraph);
						return true;
					}
				} else if (object == null) {
					logger.error("Error: rdf:type cannot be a literal.");
					logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					return false;
				} else {
					Individual sub = dao.createIndividual(subject, namedGraph);
					AtomicConcept obj = dao.createPrimitiveClass(object, namedGraph);
					dao.addInstanceOf(sub, obj, namedGraph);
					return true;
				}
			} else if (predicate.equals("http://www.w3.org/2000/01/rdf-schema#subClassOf")) {
				if (object == null) {
					logger.error("Error: rdfs:subClassOf cannot be a literal.");
					logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					return false;
				} else {
					AtomicConcept sub = dao.createPrimitiveClass(subject, namedGraph);
					AtomicConcept obj = dao.createPrimitiveClass(object, namedGraph);
					dao.addSubClassOf(sub, obj, namedGraph);
					return true;
				}
			} else if (predicate.equals("http://www.w3.org/2000/01/rdf-schema#subPropertyOf")) {
				if (object == null) {
					logger.error("Error: rdfs:subPropertyOf cannot be a literal.");
					logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					return false;
				} else {
					Property sub = dao.checkProperty(subject, namedGraph, null);
					Property obj = dao.checkProperty(object, namedGraph, null);
					// When neither side is known, both are assumed to be object properties. When
					// one side is missing, it copies the other's kind bits only (type & 48).
					// Example: a known object property of type 36 gives the new one 36 & 48 = 32,
					// so the functional bit is not copied.
					if(sub==null && obj==null) {
						logger.warn("Warning: property " + subject + "and " + object + " is supposed to be an Object Properties.");
						sub = dao.createProperty(subject, (short) 32, namedGraph);
						obj = dao.createProperty(object, (short) 32, namedGraph);
					} else if( sub==null ) {					
						sub = dao.createProperty(subject, (short)(obj.getType() & 48), namedGraph);
					} else if ( obj==null ) {
						obj = dao.createProperty(object, (short)(sub.getType() & 48), namedGraph);
					}					
					dao.addSubPropertyOf(sub, obj, namedGraph);
					return true;
				}
			} else if (predicate.equals("http://www.w3.org/2000/01/rdf-schema#domain")) {
				if (object == null) {
					logger.error("Error: rdfs:domain cannot be a literal.");
					logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					return false;
				} else {
					// An unknown property used with rdfs:domain is created as an object property;
					// the domain class is stored as a primitive class.
					Property sub = dao.checkProperty(subject, namedGraph, null);
					if(sub==null) {
						logger.error("Warning: property " + subject + " is supposed to be an Object Property.");
						sub = dao.createProperty(subject, (short) 32, namedGraph);
					}
					AtomicConcept obj = dao.createPrimitiveClass(object, namedGraph);
					dao.addPropertyDomain(sub, obj, namedGraph);
					return true;
				}
			} else if (predicate.equals("http://www.w3.org/2000/01/rdf-schema#range")) {
				if (object == null) {
					logger.error("Error: rdfs:ramge cannot be a literal.");
					logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					return false;
				} else {
					// Unlike domain, range does not look up the existing property first; it always
					// calls createProperty with 32 and stores the object as a primitive class.
					Property sub = dao.createProperty(subject, (short) 32, namedGraph);
					AtomicConcept obj = dao.createPrimitiveClass(object, namedGraph);
					dao.addPropertyRange(sub, obj, namedGraph);
					return true;
				}
			} else {
				// An unseen predicate gets its kind from this first use: 32 for a URI object, 16
				// for a literal.
				Property pre = dao.checkProperty(predicate, namedGraph, null);
				if(pre == null) {
					if(object != null) {
						pre = dao.createProperty(predicate, (short) 32, namedGraph);
					} else {
						pre = dao.createProperty(predicate, (short) 16, namedGraph);
					}
				}
				
				if(pre.isObjectProperty())	{
					if (object == null) {
						// A null or non-literal object (not a URI) is rejected. For a literal
						// value, the datatype bit is added to the object property below, so a
						// property used both ways ends up with 48.
						if(triple[2] == null || !(triple[2] instanceof RDFLiteral)) {
							logger.error("Error: Object Property cannot be a literal.");
							logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
							return false;
						} else if(pre.getType() != (pre.getType() | 16)) {
							pre.addType((short) 16);
							dao.updatePropertyType(pre, pre.getType(), namedGraph);
							
						}
						Individual sub = dao.createIndividual(subject, namedGraph);
						RDFLiteral l = (RDFLiteral) triple[2];
						try {
							Literal obj = dao.createLiteral(l.getLexical(), 
								l.getLanguage(), (l.getDatatype() == null ? null : dao.createDatatype(l.getDatatype())));
							dao.addRelationship(sub, pre, obj, namedGraph);
							return true;
						} catch (Exception e) {
							logger.error("Literal [ " + l.getLexical() + ", " + l.getDatatype() + " ]");
							throw new SORException("fails to load a triple: " + line, e);
						} 
					}
					Individual sub = dao.createIndividual(subject, namedGraph);
					Individual obj = dao.createIndividual(object, namedGraph);
					dao.addRelationship(sub, pre, obj, namedGraph);
					return true;
				} else if (pre.isDatatypeProperty()) {
					if(object == null) {
						Individual sub = dao.createIndividual(subject, namedGraph);
						RDFLiteral l = (RDFLiteral) triple[2];
						Literal obj = dao.createLiteral(l.getLexical(), 
							l.getLanguage(), (l.getDatatype() == null ? null : dao.createDatatype(l.getDatatype())));
						dao.addRelationship(sub, pre, obj, namedGraph);
						return true;
					} else {
						if(triple[2] == null) {
							logger.error("Error: Datatype Property must be a literal.");
							logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
							return false;
						}
						if(pre.getType() != (pre.getType() | 32)) {
							pre.addType((short) 32);
							dao.updatePropertyType(pre, pre.getType(), namedGraph);
						}
						Individual sub = dao.createIndividual(subject, namedGraph);
						Individual obj = dao.createIndividual(object, namedGraph);
						dao.addRelationship(sub, pre, obj, namedGraph);
						return true;
					}
				} else {
					// For a predicate that is neither kind, the subject and object are looked up
					// as existing terms, with new individuals created only when the lookup fails.
					// The triple is then stored as a utility assertion, not as a relationship.
					Entity obj = null;
					if (object == null) {
						RDFLiteral l = (RDFLiteral) triple[2];
						obj = dao.createLiteral(l.getLexical(), 
								l.getLanguage(), 
								(l.getDatatype() == null ? null : dao.createDatatype(l.getDatatype())));
					} else {
						Entity[] objs = dao.checkTermByURI(object, namedGraph, null);
						if(objs.length > 0) {
							obj = objs[0];
						} else {
							logger.warn("Warning: annotation type of the object cannot be determined. An individual " + 
									object + " is created.");
							obj = dao.createIndividual(object, namedGraph);
						}
					}
					Entity sub = null;
					Entity[] subs = dao.checkTermByURI(subject, namedGraph, null);
					if(subs.length > 0) {
						sub = subs[0];
					} else {
						logger.warn("Warning: annotation type of the subject cannot be determined. An individual " + 
							subject + " is created.");
						sub = dao.createIndividual(subject, namedGraph);
					}
						
					dao.addUtilityPropAssertion(sub, pre, obj, namedGraph);
					return true;
				}
			}			
		} catch (Exception e) {
			logger.error("fails to load a triple: " + line, e);
			throw new SORException("fails to load a triple: " + line, e);
		} 
	}
	
	/**
	 * Streams a whole N-Triples file through the same predicate mapping as loadTriple. Triples
	 * that loadTriple would reject with false are logged and skipped here, and loading continues.
	 * Any exception ends the load as a SORException naming the file. The reader is closed in
	 * finally, and errors from closing are ignored. The method only returns true.
	 */
	public boolean loadNTriple(String file, String graph) throws SORException, RecognitionException, TokenStreamException {
		BufferedReader fin = null;
		try {
			Term[] triple = null;
			String subject = null;
			String predicate = null;
			String object = null;
			
			Graph namedGraph = dao.createGraph(graph);
		
			fin = new BufferedReader(new FileReader(new File(file)));
			ntLexer = new NTLexer(fin);
			ntParser = new NTParser(ntLexer);
			
			// Counts every parsed line, skipped ones included. Progress is logged when i+1 is a
			// multiple of 10000, so the first message is "insert 9999 triples" while triple 10000
			// is being handled.
			int i=0;
			while ((triple = ntParser.line()) != null) {
				if ((i + 1) % 10000 == 0) {
					logger.info("insert " + i + " triples...");
				}
				// Anonymous-node triples still advance the counter before continue, so they count
				// toward progress.
				if (triple[0] instanceof AnonymousNode || triple[2] instanceof AnonymousNode) {
					logger.warn("Warning: found anonymous node and it is not supported by SOR.");
					logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					i++;
					continue;
				}
				subject = ((URIReference)triple[0]).getUri();
				predicate = ((URIReference)triple[1]).getUri();
				object = (triple[2] instanceof URIReference) ? ((URIReference)triple[2]).getUri() : null;
				
				if (predicate.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
					if (object != null && (object.equals("http://www.w3.org/2002/07/owl#Class") ||
							object.equals("http://www.w3.org/2000/01/rdf-schema#Class"))) {
						dao.createPrimitiveClass(subject, namedGraph);
					} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#ObjectProperty")) {
						dao.createProperty(subject, (short) 32, namedGraph);
					} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#DatatypeProperty")) {
						dao.createProperty(subject, (short) 16, namedGraph);
					} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#TransitiveProperty")) {
						dao.createProperty(subject, (short) 33, namedGraph);
					} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#SymmetricProperty")) {
						dao.createProperty(subject, (short) 34, namedGraph);
					} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#FunctionalProperty")) {
						Property p = dao.checkProperty(subject, namedGraph,null);
						if(p==null) {
							logger.warn("Warning: property " + "" + subject + " is " + " supposed to be an Object Property.");
							dao.createProperty(subject, (short) 36, namedGraph);
						}else {
							dao.createProperty(subject, (short) (p.getType() | 4), namedGraph);
						}
					} else if (object != null && object.equals("http://www.w3.org/2002/07/owl#InverseFunctionalProperty") ) {
						Property p=dao.checkProperty(subject, namedGraph, null);
						if(p==null) {
							logger.warn("Warning: property " + "" + subject + " is " + "supposed to be an Object Property.");
							dao.createProperty(subject, (short) 40, namedGraph);
						}else {
							dao.createProperty(subject, (short) (p.getType() | 8), namedGraph);
						}
					} else if (object == null) {
						logger.error("Error: rdf:type cannot be a literal.");
						logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					} else {
						Individual sub = dao.createIndividual(subject, namedGraph);
						AtomicConcept obj = dao.createPrimitiveClass(object, namedGraph);
						dao.addInstanceOf(sub, obj, namedGraph);
					}
				} else if (predicate.equals("http://www.w3.org/2000/01/rdf-schema#subClassOf")) {
					if (object == null) {
						logger.error("Error: rdfs:subClassOf cannot be a literal.");
						logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					} else {
						AtomicConcept sub = dao.createPrimitiveClass(subject, namedGraph);
						AtomicConcept obj = dao.createPrimitiveClass(object, namedGraph);
						dao.addSubClassOf(sub, obj, namedGraph);
					}
				} else if (predicate.equals("http://www.w3.org/2000/01/rdf-schema#subPropertyOf")) {
					if (object == null) {
						logger.error("Error: rdfs:subPropertyOf cannot be a literal.");
						logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					} else {
						Property sub = dao.checkProperty(subject, namedGraph, null);
						Property obj = dao.checkProperty(object, namedGraph, null);
						if(sub==null && obj==null) {
							logger.warn("Warning: property " + subject + "and " + object + " is supposed to be an Object Properties.");
							sub = dao.createProperty(subject, (short) 32, namedGraph);
							obj = dao.createProperty(object, (short) 32, namedGraph);
						}else if( sub==null  ) {						
							sub = dao.createProperty(subject, (short)(obj.getType() & 48), namedGraph);
						}else if ( obj==null ) {
							obj = dao.createProperty(object, (short)(sub.getType() & 48), namedGraph);
						}											
						dao.addSubPropertyOf(sub, obj, namedGraph);
					}
				} else if (predicate.equals("http://www.w3.org/2000/01/rdf-schema#domain")) {
					if (object == null) {
						logger.error("Error: rdfs:domain cannot be a literal.");
						logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					} else {
						Property sub = dao.checkProperty(subject, namedGraph, null);
						if(sub == null)  {
								logger.error("Warning: property " + subject + " is supposed to be an Object Property.");
								sub = dao.createProperty(subject, (short) 32, namedGraph);
						}
						AtomicConcept obj = dao.createPrimitiveClass(object, namedGraph);
						dao.addPropertyDomain(sub, obj, namedGraph);
					}
				} else if (predicate.equals("http://www.w3.org/2000/01/rdf-schema#range")) {
					if (object == null) {
						logger.error("Error: rdfs:ramge cannot be a literal.");
						logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
					} else {
						Property sub = dao.createProperty(subject, (short) 32, namedGraph);
						AtomicConcept obj = dao.createPrimitiveClass(object, namedGraph);
						dao.addPropertyRange(sub, obj, namedGraph);
					}
				} else {
					Property pre = dao.checkProperty(predicate, namedGraph, null);
					if(pre==null) {
						if(object!=null) {
							pre = dao.createProperty(predicate, (short) 32, namedGraph);
						} else {
							pre = dao.createProperty(predicate, (short) 16, namedGraph);
						}
					}
					
					// The nested checks here match the single combined condition in loadTriple,
					// but a rejected line is only logged instead of ending the call.
					if(pre.isObjectProperty())	{
						if (object == null) {
							if(triple[2]!=null) {
								if(!(triple[2] instanceof RDFLiteral)) {
									logger.error("Error: Object Property cannot be a literal.");
									logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
								} else {
									if(pre.getType() != (pre.getType() | 16)) {
										pre.addType((short) 16);
										dao.updatePropertyType(pre, pre.getType(), namedGraph);
										
									}
									Individual sub = dao.createIndividual(subject, namedGraph);
									RDFLiteral l = (RDFLiteral) triple[2];
									try {
										Literal obj = dao.createLiteral(l.getLexical(), 
											l.getLanguage(), (l.getDatatype() == null ? null : dao.createDatatype(l.getDatatype())));
										dao.addRelationship(sub, pre, obj, namedGraph);
									} catch (Exception e) {
										logger.error("Literal [ " + l.getLexical() + ", " + l.getDatatype() + " ]");
										throw new SORException("fails to load ontology from NTriple: " + file, e);
									} 
								}
							} else {
								logger.error("Error: Object Property cannot be a literal.");
								logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
							}
						} else {
							Individual sub = dao.createIndividual(subject, namedGraph);
							Individual obj = dao.createIndividual(object, namedGraph);
							dao.addRelationship(sub, pre, obj, namedGraph);
						}
					} else if (pre.isDatatypeProperty()) {
						if(object == null) {
							Individual sub = dao.createIndividual(subject, namedGraph);
							RDFLiteral l = (RDFLiteral) triple[2];
							Literal obj = dao.createLiteral(l.getLexical(), 
								l.getLanguage(), (l.getDatatype() == null ? null : dao.createDatatype(l.getDatatype())));
							dao.addRelationship(sub, pre, obj, namedGraph);
						} else {
							if(triple[2]!=null) {
								if(pre.getType() != (pre.getType() | 32)) {
									pre.addType((short) 32);
									dao.updatePropertyType(pre, pre.getType(), namedGraph);
								}
								Individual sub = dao.createIndividual(subject, namedGraph);
								Individual obj = dao.createIndividual(object, namedGraph);
								dao.addRelationship(sub, pre, obj, namedGraph);
							} else {
								logger.error("Error: Datatype Property must be a literal.");
								logger.warn("The triple is: " + triple[0] + " " + triple[1] + " " +triple[2]);
							}
						} 
					} else {
						Entity obj = null;
						if (object == null) {
							RDFLiteral l = (RDFLiteral) triple[2];
							obj = dao.createLiteral(l.getLexical(), 
									l.getLanguage(), 
									(l.getDatatype() == null ? null : dao.createDatatype(l.getDatatype())));
						} else {
							Entity[] objs=dao.checkTermByURI(object, namedGraph, null);
							if(objs.length>0) {
								obj = objs[0];
							} else {
								logger.warn("Warning: annotation type of the object cannot be determined. An individual " + 
										object + " is created.");
								obj = dao.createIndividual(object, namedGraph);
							}
						}
						Entity sub=null;
						Entity[] subs=dao.checkTermByURI(subject, namedGraph, null);
						if(subs.length>0) {
							sub = subs[0];
						} else {
							logger.warn("Warning: annotation type of the subject cannot be determined. An individual " + 
								subject + " is created.");
							sub = dao.createIndividual(subject, namedGraph);
						}	
						dao.addUtilityPropAssertion(sub, pre, obj, namedGraph);
					}
				}
	
				// Reached after every handled triple, including ones logged as errors, so i counts
				// all non-anonymous lines as well.
				i++;
			}
			return true;
		} catch (Exception e) {
			logger.error("fails to load ontology from NTriple: " + file, e);
			throw new SORException("fails to load ontology from NTriple: " + file, e);
		} finally {
			if (fin != null) {
				try {
					fin.close();
					fin = null;
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Before parsing, the parser is seeded with the classes and properties already stored in the
	 * graph, plus the URIs of stored ontologies, so references to them can be resolved. Database
	 * errors and runtime parse errors are both wrapped in SORException. The shared parser is
	 * cleared whether parsing succeeds or fails.
	 */
	OWLOntology parse(String file, boolean isPureAbox,String graph) throws SORException {
		OWLDocument owlDoc = null;
		try {
			owlDoc = new OWLDocumentImpl(file,null,true);	
			List ontologyList = loadOWLOntologyFromSOR(graph);
			// checkGraph, not createGraph, is used here, while loadOWLOntologyFromSOR creates the
			// graph for its class listing one line earlier.
			List<String> uriList = listOntologyURI(dao.listOntologyURI(dao.checkGraph(graph), null));
			parser.setOntologyURIList(ontologyList, uriList);
			parser.addOWLDocument(owlDoc, ontologyList, uriList);
			return parser.parseOWLDocument(owlDoc);		
		} catch(SQLException e) {
			logger.error("fails to load ontology from sor",e);
			throw new SORException("fails to load ontology from sor",e);
		} catch(RuntimeException e) {
			logger.error("fails to parse OWL document",e);
			throw new SORException("fails to parse OWL document",e);
		} finally {
			parser.clear();
			owlDoc = null;
		}
	}
	
	/**
	 * Parses the file on its own, without seeding terms from any stored graph, so only the
	 * document's own definitions and imports are known to the parser.
	 */
	OWLOntology parse(String file, boolean isPureAbox) throws SORException {
		OWLDocument owlDoc = null;
		try {
			owlDoc = new OWLDocumentImpl(file, null, true);
			parser.addOWLDocument(owlDoc);
			return parser.parseOWLDocument(owlDoc);
		} catch(RuntimeException e) {
			logger.error("fails to parse OWL document",e);
			throw new SORException("fails to parse OWL document",e);
		} finally {
			parser.clear();
			owlDoc = null;
		}
		
	}
	
	/**
	 * Stream form of the seeded parse. The default base URI is set before parsing so that relative
	 * references in the stream resolve against xmlBase.
	 */
	OWLOntology parse(InputStream stream,String xmlBase, boolean isPureAbox,String graph) throws SORException {
		OWLDocument owlDoc = null;
		try {			
			owlDoc = new OWLDocumentImpl(stream);
			List ontologyList = loadOWLOntologyFromSOR(graph);
			List<String> uriList = listOntologyURI(dao.listOntologyURI(dao.checkGraph(graph), null));
			owlDoc.setDefaultBaseURI(xmlBase);
			parser.setOntologyURIList(ontologyList, uriList);
			parser.addOWLDocument(owlDoc, ontologyList, uriList);
			return parser.parseOWLDocument(owlDoc);
		} catch(SQLException e) {
			logger.error("fails to load ontology from sor",e);
			throw new SORException("fails to load ontology from sor",e);
		} catch(RuntimeException e) {
			logger.error("fails to parse OWL document",e);
			throw new SORException("fails to parse OWL document",e);
		} finally {
			parser.clear();
			owlDoc = null;
		}
	}
	
	/**
	 * Stream form of the unseeded parse; xmlBase becomes the document's default base URI before
	 * parsing.
	 */
	OWLOntology parse(InputStream stream, String xmlBase, boolean isPureAbox) throws SORException {
		OWLDocument owlDoc = null;
		try {	
			owlDoc = new OWLDocumentImpl(stream);
			owlDoc.setDefaultBaseURI(xmlBase);
			parser.addOWLDocument(owlDoc);
			return parser.parseOWLDocument(owlDoc);		
		} catch(RuntimeException e) {
			logger.error("fails to parse OWL document",e);
			throw new SORException("fails to parse OWL document",e);
		} finally {
			parser.clear();
			owlDoc = null;
		}
	}
	
	/**
	 * Reads a simple line format: "<p:subject> <p:predicate> <p:object> ." or a quoted literal
	 * object. Each name is rebuilt as prefix plus the text between the first ':' and the last '>'.
	 * rdf:type lines become instance-of facts, quoted objects become datatype-property values, and
	 * anything else becomes an object-property relationship. A line that breaks this pattern
	 * throws, and the whole load ends as SORException.
	 */
	public boolean loadTriple (String prefix, String file,String graph) throws SORException {
		BufferedReader fin = null;
		try {
			String line = null;
			String[] parts = null;
			Individual subject = null;
			Individual object = null;
			Property property = null;
			Literal literal = null;
			AtomicConcept concept = null;
			
			Graph namedGraph = dao.createGraph(graph);
						
			fin = new BufferedReader(new FileReader(new File(file)));
			
			while ((line = fin.readLine()) != null) {
				line = line.trim();
				// A trailing period is dropped and the line trimmed again, so "<a:x> <a:y> <a:z>
				// ." yields three clean parts.
				if(line.endsWith(".")) {
					line = line.substring(0, line.length()-1).trim();
				}
								
				// The limit of 3 keeps any spaces inside a literal object as part of parts[2]. A
				// blank line yields a single part, so reading parts[1] throws.
				parts = line.split("[ \n\r\t]+", 3);
				subject = dao.createIndividual(prefix + parts[0].substring(parts[0].indexOf(':') + 1, parts[0].lastIndexOf('>')), namedGraph);
					
				// Only the full-URI form of rdf:type is recognised here. Any other spelling is
				// treated as an ordinary property.
				if(parts[1].equals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>")) {
					concept = dao.createPrimitiveClass(prefix + parts[2].substring(parts[2].indexOf(':') + 1, parts[2].lastIndexOf('>')), namedGraph);
					dao.addInstanceOf(subject, concept, namedGraph);
				} else if (parts[2].startsWith("\"")) {
					property = dao.createProperty(prefix + parts[1].substring(parts[1].indexOf(':') + 1, parts[1].lastIndexOf('>')), (short) 16, namedGraph);
					// Only the first and last characters are stripped, so "\"42\"" becomes 42. The
					// literal is stored with no language and no datatype.
					literal = dao.createLiteral(parts[2].substring(1, parts[2].length()-1), "", null);
					dao.addRelationship(subject, property, literal, namedGraph);
				} else {
					property = dao.createProperty(prefix + parts[1].substring(parts[1].indexOf(':') + 1, parts[1].lastIndexOf('>')), (short) 32, namedGraph);
					object = dao.createIndividual(prefix + parts[2].substring(parts[2].indexOf(':') + 1, parts[2].lastIndexOf('>')), namedGraph);
					dao.addRelationship(subject, property, object, namedGraph);
				}				
			}
			return true;
		} catch (Exception e) {
			logger.error("fails to load ontology from Triple: " + prefix + file, e);
			throw new SORException("fails to load ontology from Triple: " + prefix + file, e);
		} finally {
			if (fin != null) {
				try {
					fin.close();
					fin = null;
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Rebuilds the graph's stored primitive classes and object or datatype properties as EODM
	 * objects, so the parser can treat them as already defined. Each distinct namespace URI gets
	 * one Namespace object, kept in namespaceList and shared by every class and property in that
	 * namespace.
	 */
	private List loadOWLOntologyFromSOR(String graph) throws SQLException, SORException {
		List ontologyList = new ArrayList();
		List<Namespace> namespaceList = new ArrayList<Namespace>();
		AtomicConcept concept = null;
		Property property = null;
		org.eclipse.eodm.rdf.resource.parser.element.URIReference uri = null;
		org.eclipse.eodm.owl.Property owlProperty = null;
		Namespace namespace = null;
		OWLClass owlClass = null;
		boolean flag = false;
		
		// Classes come from a graph fetched with createGraph; properties below come from
		// checkGraph.
		List<AtomicConcept> classList = new ArrayList(dao.listPrimitiveClasses(dao.createGraph(graph), null));
		Iterator<AtomicConcept> it = classList.iterator();
		while(it.hasNext()) {
			flag = false;
			concept = (AtomicConcept)it.next();
			uri = new org.eclipse.eodm.rdf.resource.parser.element.URIReference(concept.getURI());
			owlClass = OWLFactory.eINSTANCE.createOWLClass();
			Iterator<Namespace> nsIt = namespaceList.iterator();
			while(nsIt.hasNext()){
				namespace = (Namespace)nsIt.next();
				if(uri.getNamespace().equals(namespace.getURI())) {
					flag = true;
					break;
				}
			}
			// flag is true only when the loop broke on a match, so namespace then holds the
			// matching entry. Otherwise a fresh Namespace is created and recorded for later items.
			if(flag && namespace != null) {
				owlClass.setLocalName(uri.getLocalName());
				owlClass.setNamespace(namespace);
				ontologyList.add(owlClass);
			} else {
				namespace = RDFSFactory.eINSTANCE.createNamespace();
				namespace.setURI(uri.getNamespace());
				owlClass.setLocalName(uri.getLocalName());
				owlClass.setNamespace(namespace);
				ontologyList.add(owlClass);
				namespaceList.add(namespace);
			}
		}
		
		namespace = null;
		// namespaceList is kept from the class loop, so properties reuse the namespaces already
		// created for classes.
		List<Property> propertyList = new ArrayList(dao.listProperties(dao.checkGraph(graph), null));
		Iterator<Property> it1 = propertyList.iterator();
		while(it1.hasNext()) {
			flag = false;
			property = (Property)it1.next();
			uri = new org.eclipse.eodm.rdf.resource.parser.element.URIReference(property.getURI());
			
			// The datatype test comes first, so a property that reports both kinds is rebuilt as a
			// datatype property. Properties of neither kind are left out of the list.
			if(property.isDatatypeProperty()) {
				owlProperty = OWLFactory.eINSTANCE.createOWLDatatypeProperty(); 
			} else if(property.isObjectProperty()) {
				owlProperty = OWLFactory.eINSTANCE.createOWLObjectProperty(); 
			} else {
				continue;
			}
			Iterator<Namespace> nsIt = namespaceList.iterator();
			while(nsIt.hasNext()){
				namespace = (Namespace)nsIt.next();
				if(uri.getNamespace().equals(namespace.getURI())) {
					flag = true;
					break;
				}
			}
			if(flag && namespace != null) {
				owlProperty.setLocalName(uri.getLocalName());
				owlProperty.setNamespace(namespace);
				ontologyList.add(owlProperty);
			} else {
				namespace = RDFSFactory.eINSTANCE.createNamespace();
				namespace.setURI(uri.getNamespace());
				owlProperty.setLocalName(uri.getLocalName());
				owlProperty.setNamespace(namespace);
				ontologyList.add(owlProperty);
				namespaceList.add(namespace);
			}
		}
		// The list holds OWLClass and OWL property objects in DAO order, classes first.
		return ontologyList;
	}
}
