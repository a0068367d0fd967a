/*
 * Translates an EODM OWL ontology and its direct imports into a Pellet knowledge base. Each
 * ontology's contents are walked in four passes: class declarations, property declarations, class
 * and property axioms, and, only when loadAbox is set, individuals with their types, property
 * values and same/different links. Referenced individuals and literals are added to the knowledge
 * base before any assertion that uses them. A single shared instance is handed out by getInstance,
 * and its kb field points to whichever knowledge base was passed last to translate.
 */
package com.ibm.iodt.sor.inference;

import aterm.ATermAppl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.owl.DatatypeSlot;
import org.eclipse.eodm.owl.EnumeratedClass;
import org.eclipse.eodm.owl.HasValueRestriction;
import org.eclipse.eodm.owl.Individual;
import org.eclipse.eodm.owl.OWLClass;
import org.eclipse.eodm.owl.OWLDatatypeProperty;
import org.eclipse.eodm.owl.OWLObjectProperty;
import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.ObjectSlot;
import org.eclipse.eodm.owl.Property;
import org.eclipse.eodm.rdfs.PlainLiteral;
import org.eclipse.eodm.rdfs.RDFSClass;
import org.eclipse.eodm.rdfs.RDFSLiteral;
import org.eclipse.eodm.rdfs.RDFSResource;
import org.eclipse.eodm.rdfs.TypedLiteral;
import org.mindswap.pellet.KnowledgeBase;

final class Eodm2KbTranslator {
	private static Logger logger = Logger.getLogger(Eodm2KbTranslator.class);
	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static Eodm2KbTranslator instance = null;
	private KnowledgeBase kb = new KnowledgeBase();

	private Eodm2KbTranslator() {
	}

	static Eodm2KbTranslator getInstance() {
		if (instance == null)
			instance = new Eodm2KbTranslator();
		return instance;
	}

	/**
	 * Clears whichever knowledge base the last translate call stored, or the one built at
	 * construction if translate has not run yet.
	 */
	void clear() {
		kb.clear();
	}

	/**
	 * Returns the same kb object it was given, now filled, and keeps it as the instance's current
	 * knowledge base.
	 */
	KnowledgeBase translate(KnowledgeBase kb, OWLOntology ontology,
			boolean loadAbox) throws SQLException {
		logger.info("translate eodm into the corresponding knowledge base...");
		this.kb = kb;
		// The URI list is local to each call, so duplicates are skipped only among the root
		// ontology and its direct imports within this call.
		List<String> uriList = new ArrayList<String>();
		if (!uriList.contains(ontology.getURI())) {
			translateOwlOntology(kb, ontology, loadAbox);
			uriList.add(ontology.getURI());
		}

		OWLOntology tOntology = null;
		// Only the root's own imports are read; imports of those imported ontologies are not
		// followed here.
		EList list = ontology.getOWLImports();
		for (int i = 0, size = list.size(); i < size; i++) {
			tOntology = (OWLOntology) list.get(i);
			if (!uriList.contains(tOntology.getURI())) {
				translateOwlOntology(kb, tOntology, loadAbox);
				uriList.add(tOntology.getURI());
			}
		}
		logger.info("finish translating knowledge base...");
		return this.kb;
	}

	/**
	 * The passes run in order so that every class and property in this ontology is declared before
	 * any axiom that names it is added.
	 */
	private void translateOwlOntology(KnowledgeBase kb, OWLOntology ontology,
			boolean loadAbox) throws SQLException {
		EList list = ontology.getContains();

		// handle classes
		Iterator i = list.iterator();
		RDFSResource resource = null;
		while (i.hasNext()) {
			resource = (RDFSResource) i.next();
			if (resource instanceof OWLClass)
				translateOwlClass(kb, (OWLClass) resource);
		}

		// handle properties
		i = list.iterator();
		while (i.hasNext()) {
			resource = (RDFSResource) i.next();
			if (resource instanceof Property)
				translateOwlProperty(kb, (Property) resource);
		}

		// handle class and property axioms
		i = list.iterator();
		while (i.hasNext()) {
			resource = (RDFSResource) i.next();
			if (resource instanceof OWLClass)
				translateOwlClassAxiom(kb, (OWLClass) resource);
			else if (resource instanceof Property)
				translateOwlPropertyAxiom(kb, (Property) resource);
		}

		// handle individuals
		i = list.iterator();
		while (i.hasNext()) {
			resource = (RDFSResource) i.next();
			// With loadAbox false, this loop still walks the contents but adds nothing.
			if (loadAbox)
				translateRDFSResource(kb, resource);
		}
	}

	private void translateOwlClass(KnowledgeBase kb, OWLClass clazz)
			throws SQLException {
		// add named class
		ATermAppl term = PelletTermTranslator.term(clazz);
		if (term.getName().equals("http://ontology.example/univ-bench-lite.owl#Z"))
			System.out.println();
		// Enumeration members and hasValue values are added first, even for classes that are not
		// named.
		translateDependentTerm(kb, clazz);
		if (PelletTermTranslator.isNamedClass(clazz)) {
			if (PelletTermTranslator.isPrimitiveClass(clazz)) {
				// A named primitive class is added under its own term.
				kb.addClass(term);
			} else {
				// A named non-primitive class gets a second term built from its URI, which is
				// declared and made equivalent to the class term.
				ATermAppl eq = PelletTermTranslator.termEodmURI(clazz
						.getURI());
				kb.addClass(eq);
				kb.addEquivalentClass(term, eq);
			}
		}
		return;
	}

	@SuppressWarnings("unchecked")
	private void translateOwlClassAxiom(KnowledgeBase kb, OWLClass clazz)
			throws SQLException {

		ATermAppl term = PelletTermTranslator.term(clazz);
		// Direction matters: each class listed by getSubClass is added as a subclass of this
		// class, not the other way round.
		Iterator<OWLClass> it = clazz.getSubClass().iterator();
		for (; it.hasNext();) {
			kb.addSubClass(PelletTermTranslator.term(it.next()), term);
		}

		OWLClass tcls = null;
		it = clazz.getOWLEquivalentClass().iterator();
		for (; it.hasNext();) {
			{
				if (term.getName().equals(
						"http://ontology.example/univ-bench-lite.owl#Z"))
					System.out.println();
			}

			tcls = (OWLClass) it.next();
			ATermAppl equivalent = PelletTermTranslator.term(tcls);
			kb.addEquivalentClass(term, equivalent);
		}
		// Adds a disjointness axiom between this class and each class it is declared disjoint
		// with.
		it = clazz.getOWLDisjointWith().iterator();
		for (; it.hasNext();) {
			kb.addDisjointClass(term, PelletTermTranslator.term(it.next()));
		}
	}

	private void translateOwlProperty(KnowledgeBase kb, Property property)
			throws SQLException {
		// add property
		ATermAppl term = PelletTermTranslator.term(property);
		// Only object properties carry inverse-functional, symmetric and transitive settings; a
		// null flag counts as false.
		if (property instanceof OWLObjectProperty) {
			kb.addObjectProperty(term);
			OWLObjectProperty prop = (OWLObjectProperty) property;

			// special property axioms
			Boolean val = prop.getInverseFunctional();
			if (val != null && val.booleanValue()) {
				kb.addInverseFunctionalProperty(term);
			}

			val = prop.getSymmetric();
			if (val != null && val.booleanValue()) {
				kb.addSymmetricProperty(term);
			}

			val = prop.getTransitive();
			if (val != null && val.booleanValue()) {
				kb.addTransitiveProperty(term);
			}
		} else if (property instanceof OWLDatatypeProperty) {
			// A property that is neither object nor datatype is not declared here, yet it can
			// still be marked functional below.
			kb.addDatatypeProperty(term);
		}

		// The functional flag is checked for every kind of property, and a null flag is treated as
		// false.
		Boolean val = property.getFunctional();
		if (val != null && val.booleanValue()) {
			kb.addFunctionalProperty(term);
		}
	}

	@SuppressWarnings("unchecked")
	private void translateOwlPropertyAxiom(KnowledgeBase kb, Property property)
			throws SQLException {
		ATermAppl term = PelletTermTranslator.term(property);
		// Each declared domain and range class becomes a separate domain or range axiom on this
		// property.
		Iterator<RDFSClass> it = property.getRDFSDomain().iterator();
		for (; it.hasNext();) {
			kb.addDomain(term, PelletTermTranslator.term(it.next()));
		}
		it = property.getRDFSRange().iterator();
		for (; it.hasNext();) {
			kb.addRange(term, PelletTermTranslator.term(it.next()));
		}
		Iterator<Property> ip = property.getOWLEquivalentProperty().iterator();
		for (; ip.hasNext();) {
			kb.addEquivalentProperty(term, PelletTermTranslator.term(ip.next()));
		}
		// Each property listed by getSubProperty becomes a sub-property of this one.
		ip = property.getSubProperty().iterator();
		for (; ip.hasNext();) {
			kb.addSubProperty(PelletTermTranslator.term(ip.next()), term);
		}
		// inverseOf, here in the axiom pass so that the inverse is declared already
		if (property instanceof OWLObjectProperty) {
			OWLObjectProperty inv = ((OWLObjectProperty) property).getOWLInverseOf();
			if (inv != null) {
				kb.addInverseProperty(term, PelletTermTranslator.term(inv));
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void translateRDFSResource(KnowledgeBase kb, RDFSResource resource)
			throws SQLException {
		// Resources that are not individuals, such as classes and properties, are ignored in this
		// pass.
		if (resource instanceof Individual) {
			Individual ind = (Individual) resource;
			ATermAppl individual = PelletTermTranslator.term(ind);
			kb.addIndividual(individual);
			Iterator<RDFSClass> it = ind.getRDFType().iterator();
			for (; it.hasNext();) {
				kb.addType(individual, PelletTermTranslator.term(it.next()));
			}

			ATermAppl property = null;
			ATermAppl other = null;
			Iterator<ObjectSlot> oit = ind.getObjectSlot().iterator();
		
			for (; oit.hasNext();) {
				ObjectSlot os = oit.next();
				property = PelletTermTranslator.term(os.getProperty());
				Iterator<Individual> it_ = os.getContent().iterator();

				for (; it_.hasNext();) {
					other = PelletTermTranslator.term(it_.next());
					// The target is added as an individual before the value is asserted, so
					// targets that are not in the ontology's contents still exist in the knowledge
					// base.
					kb.addIndividual(other);
					kb.addPropertyValue(property, individual, other);
				}
			}

			ATermAppl literal = null;
			Iterator<DatatypeSlot> dit = ind.getDatatypeSlot().iterator();
			DatatypeSlot ds = null;
			for (; dit.hasNext();) {
				ds = dit.next();
				property = PelletTermTranslator
						.term(ds.getProperty());
				Iterator<RDFSLiteral> it_ = ds.getContent().iterator();

				for (; it_.hasNext();) {
					literal = PelletTermTranslator
							.term((RDFSResource) it_.next());
					// The literal is registered in the ABox before it is used as a datatype
					// property value.
					kb.getABox().addLiteral(literal);
					kb.addPropertyValue(property, individual, literal);
				}
			}

			Iterator<Individual> is = ind.getOWLSameAs().iterator();
			for (; is.hasNext();) {
				other = PelletTermTranslator.term(is.next());
				// Same-as and different-from partners are added as individuals first, just as
				// object-slot targets are.
				kb.addIndividual(other);
				kb.addSame(individual, other);
			}

			is = ind.getOWLDifferentFrom().iterator();
			for (; is.hasNext();) {
				other = PelletTermTranslator.term(is.next());
				kb.addIndividual(other);
				kb.addDifferent(individual, other);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void translateDependentTerm(KnowledgeBase kb, OWLClass clazz)
			throws SQLException {
		// An enumerated class contributes each oneOf member; a hasValue restriction contributes
		// its single value; any other class adds nothing.
		if (clazz instanceof EnumeratedClass) {
			EnumeratedClass ec = (EnumeratedClass) clazz;
			Iterator<RDFSResource> it = ec.getOWLOneOf().iterator();
			for (; it.hasNext();) {
				addeRDFSResource(kb, it.next());
			}
			return;
		} else if (clazz instanceof HasValueRestriction) {
			HasValueRestriction rc = (HasValueRestriction) clazz;
			addeRDFSResource(kb, rc.getOWLHasValue());
		}
		return;
	}

	private void addeRDFSResource(KnowledgeBase kb, RDFSResource resource)
			throws SQLException {

		ATermAppl term = PelletTermTranslator.term(resource);
		// Typed and plain literals go into the ABox as literals; every other resource is added as
		// an individual.
		if (resource instanceof TypedLiteral)
			kb.getABox().addLiteral(term);
		else if (resource instanceof PlainLiteral)
			kb.getABox().addLiteral(term);
		else 
			kb.addIndividual(term);
	}
}
