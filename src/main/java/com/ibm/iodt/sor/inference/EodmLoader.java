/*
 * Builds an EODM OWLOntology from the TBox, and optionally the ABox, held in named graphs of a
 * triple store. sorToEodm pulls each kind of element through list methods inherited from
 * AbstractLoader and hands every element to a private converter. Each converter turns SOR elements
 * into EODM terms through EodmTermTranslator, registers them on the ontology and links them. The
 * static state of EodmTermTranslator is cleared before and after each load, and the converters
 * read the dao field that sorToEodm sets first.
 */
package com.ibm.iodt.sor.inference;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.OWLAxiomAssertion;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.UtilityPropAssertion;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.eodm.owl.OWLClass;
import org.eclipse.eodm.owl.OWLDataRange;
import org.eclipse.eodm.owl.OWLFactory;
import org.eclipse.eodm.owl.OWLObjectProperty;
import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.rdf.resource.parser.element.URIReference;
import org.eclipse.eodm.rdfs.Namespace;
import org.eclipse.eodm.rdfs.RDFSDatatype;
import org.eclipse.eodm.rdfs.RDFSFactory;
import org.eclipse.eodm.rdfs.RDFSLiteral;

/**
 * A utility class to load the named graphs within SOR using EODM APIs
 */
class EodmLoader extends AbstractLoader {
	private Logger logger =Logger.getLogger(EodmLoader.class);	
	/**
	 * Created lazily by getInstance and then reused by every caller.
	 */
	private static EodmLoader instance;
	/**
	 * Namespace used when no property is met during loading.
	 */
	private static final String defaultURI="http://www.vendor.example/tbox/default";
	private static OWLFactory owlFactory=OWLFactory.eINSTANCE;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private EodmLoader(){
	}

	/**
	 * The first call creates the loader and later calls return that same object.
	 */
	public static EodmLoader getInstance(){
		if(instance == null){
			instance = new EodmLoader();
		}
		return instance;
	}
	
	/**
	 * Loads TBox (class, property, and asserted axiom) and, if required, ABox
	 * @param dao,
	 * the DAO of the triple store where active graphs resides
	 * @param graphs, a list of named graphs' names to be loaded
	 * @throws SORException     if the specified graphs is empty
     */
	public OWLOntology sorToEodm(DAO dao,String[] graphs,boolean loadAbox) throws SORException {
		// Checked before any state is touched, so an empty request leaves the translator and dao
		// untouched.
		if (graphs == null || graphs.length == 0)
			throw new SORException("please specify the named graphs");
		// Starts from an empty translator state so terms from an earlier load do not leak into
		// this ontology; the finally block clears it again.
		EodmTermTranslator.clear();
		OWLOntology ontology=null;
		try{
			// Must be set before the converters run, since each of them passes this field to
			// EodmTermTranslator.
			this.dao=dao;
			List<Concept> cList;
			List<Property> pList;
			List<Datatype> tList;
			List<OWLAxiomAssertion> aList;
			List<DataRange> rList;
			List<Individual> iList;
			List<UtilityPropAssertion> dList;
			
			ontology=owlFactory.createOWLOntology();
			Namespace namespace=null;
			
			Concept c=null;
			// Classes, properties and datatypes are registered on the ontology before the axioms
			// that connect them.
			cList=listClasses(graphs);
			for(Iterator<Concept> cIter=cList.iterator();cIter.hasNext();){
				c=(Concept)cIter.next();
				toOWLClass(ontology,c);
			}

			Property p=null;
			pList=listProperties(graphs);
			for(Iterator<Property> pIter=pList.iterator();pIter.hasNext();){
				p=(Property)pIter.next();
				toOWLProperty(ontology,p);
			}
			
			Datatype t=null;
			// Unlike the other list calls, this one takes no graph names.
			tList=listDatatypes();
			for(Iterator<Datatype> tIter=tList.iterator();tIter.hasNext();){
				t=(Datatype)tIter.next();
				toOWLDatatype(ontology,t);
			}

			OWLAxiomAssertion a=null;
			// Each axiom is dispatched by its integer property code in toOWLAxiom.
			aList=listOWLAxioms(graphs);
			for(Iterator<OWLAxiomAssertion> aIter=aList.iterator();aIter.hasNext();){
				a=(OWLAxiomAssertion)aIter.next();
				toOWLAxiom(ontology,a);
			}
			
			// Data ranges, individuals and all individual assertions are loaded only when the flag
			// is true; otherwise the ontology holds TBox terms only.
			if(loadAbox){
				DataRange r=null;
				// Like listDatatypes, this call takes no graph names.
				rList=listDataRanges();
				for(Iterator<DataRange> rIter=rList.iterator();rIter.hasNext();){
					r=(DataRange)rIter.next();
					toOWLDataRange(ontology,r);
				}
				
				Individual i=null;
				iList=listIndividuals(graphs);
				for(Iterator<Individual> iIter=iList.iterator();iIter.hasNext();){
					i=(Individual)iIter.next();
					toOWLIndividual(ontology,i);
				}
				
				Map.Entry<Individual,List<Individual>> entry=null;
				Map<Individual,List<Individual>> map=null;
				
				// Each key maps to a list of individuals, and each pair gets its own call; a key a
				// with list [b, c] gives two calls, (a, b) and (a, c).
				map=listDifferentIndividuals(graphs);
				Set<Map.Entry<Individual,List<Individual>>> set=map.entrySet();
				for(Iterator<Map.Entry<Individual,List<Individual>>> mapIter=set.iterator();mapIter.hasNext();){
					entry=(Map.Entry<Individual,List<Individual>>)mapIter.next();
					i=(Individual)entry.getKey();
					iList=entry.getValue();
					for(Iterator<Individual> listIter=iList.iterator();listIter.hasNext();){
						Individual unify=(Individual)listIter.next();
						toOWLDiffIndividual(ontology,i,unify);
					}	
				}
				// Same pairing as for different individuals, but the link added is owl:sameAs.
				map=listSameIndividuals(graphs);
				set=map.entrySet();
				for(Iterator<Map.Entry<Individual,List<Individual>>> mapIter=set.iterator();mapIter.hasNext();){
					entry=(Map.Entry<Individual,List<Individual>>)mapIter.next();
					i=(Individual)entry.getKey();
					iList=entry.getValue();
					for(Iterator<Individual> listIter=iList.iterator();listIter.hasNext();){
						Individual unify=(Individual)listIter.next();
						toOWLSameIndividual(ontology,i,unify);
					}
				}
				
				Map.Entry<Individual,List<Concept>> entry2=null;
				Map<Individual,List<Concept>> map2=null;
				// Each individual maps to its list of classes, and each class becomes one rdf:type
				// link.
				map2=listTypeOf(graphs);
				Set<Map.Entry<Individual,List<Concept>>> set2=map2.entrySet();
				for(Iterator<Map.Entry<Individual,List<Concept>>> mapIter=set2.iterator();mapIter.hasNext();){
					entry2=mapIter.next();
					i=(Individual)entry2.getKey();
					cList=entry2.getValue();
					for(Iterator<Concept> listIter=cList.iterator();listIter.hasNext();){
						Concept conc=(Concept)listIter.next();
						toOWLTypeOf(ontology,i,conc);
					}
				}
	
				Individual ind0=null;
				Individual ind1=null;
				Literal ind2=null;
				UtilityPropAssertion slot=null;
				// Object-property assertions; p is reassigned here, which affects the namespace
				// chosen after the ABox is loaded.
				dList=listRelationshipInd(graphs);
				for(Iterator<UtilityPropAssertion> listIter=dList.iterator();listIter.hasNext();){
					slot=(UtilityPropAssertion)listIter.next();
					ind0=(Individual)slot.getSubject();
					p=slot.getProperty();
					ind1=(Individual)slot.getObject();
					toOWLObjectSlot(ontology,ind0,p,ind1);
				}
				// Datatype-property assertions, whose objects are literals rather than
				// individuals; p is reassigned again here.
				dList=listRelationshipLit(graphs);
				for(Iterator<UtilityPropAssertion> listIter=dList.iterator();listIter.hasNext();){
					slot=(UtilityPropAssertion)listIter.next();
					ind0=(Individual)slot.getSubject();
					p=slot.getProperty();
					ind2=(Literal)slot.getObject();
					if(ind0.getURI().equals("http://www.Department0.University0.edu/AssistantProfessor0#Publication0")){
					    System.out.println("<"+ind0.getURI()+", "+p.getURI()+", "+ind2.getLexicalForm()+">");
					}
					toOWLDatatypeSlot(ontology,ind0,p,ind2);
				}
			}
			URIReference uriRef=null;
			// The namespace comes from the last property held in p. With no properties and no
			// ABox, p stays null and the default URI is used. With the ABox loaded, p is the
			// property of the last literal assertion, or, if there are none, of the last object
			// assertion.
			if(p==null){
				uriRef=new URIReference(defaultURI);
			}
			else{
				uriRef=new URIReference(p.getURI());
			}
			namespace=RDFSFactory.eINSTANCE.createNamespace();
			namespace.setURI(uriRef.getNamespace());
			ontology.setNamespace(namespace);
		}
		catch(SQLException se){
			// The SQLException is logged and then rethrown wrapped in SORException, so callers see
			// a single exception type.
			logger.error("fails to translate tbox axioms of {"+toString(graphs)+"} into eodm",se);
			throw new SORException("fails to translate tbox axioms of {"+toString(graphs)+"} into eodm",se);
		}
		finally{
			// Runs on success and on failure, so no translated terms stay behind in the static
			// translator.
			EodmTermTranslator.clear();
		}
		return ontology;
	}

	/**
	 * Translates the concept and then registers the resulting class on the ontology.
	 */
	private void toOWLClass(OWLOntology ontology,Concept c) throws SORException{
		try{
			OWLClass clazz=EodmTermTranslator.toEodmTerm(ontology,dao,c);
			EodmTermTranslator.addOWLClass(ontology,clazz);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl classes",se);
		}
	}

	/**
	 * Translates the SOR property into an EODM property and registers it on the ontology.
	 */
	private void toOWLProperty(OWLOntology ontology,Property p) throws SORException{
		try{
			org.eclipse.eodm.owl.Property property=EodmTermTranslator.toEodmTerm(ontology,dao,p);
			EodmTermTranslator.addOWLProperty(ontology,property);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl properties",se);
		}		
	}
	
	/**
	 * Translates the datatype and registers it as an RDFS datatype on the ontology.
	 */
	private void toOWLDatatype(OWLOntology ontology,Datatype t) throws SORException{
		try{
			RDFSDatatype datatype=EodmTermTranslator.toEodmTerm(ontology,dao,t);
			EodmTermTranslator.addOWLDatatype(ontology, datatype);
		}
		catch(SQLException se){
			throw new SORException("fails to translate datatype",se);
		}     
	}
	
	/**
	 * The integer code from a.getProperty() chooses the relation; a code not listed in the switch
	 * adds nothing and raises no error.
	 */
	private void toOWLAxiom(OWLOntology ontology,OWLAxiomAssertion a) throws SORException{
		try{
			OWLClass clazz=null;
			org.eclipse.eodm.owl.Property property=null;

			// In each case the subject is translated and the translated object is added to the
			// matching collection on the subject, so the link is stored on the subject side only.
			switch(a.getProperty()){
				case 0: // rdfs:subClassOf
					clazz=EodmTermTranslator.toEodmTerm(ontology,dao,(Concept)a.getSubject());
					clazz.getRDFSSubClassOf().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Concept)a.getObject()));
					break;
				case 1: // rdfs:subPropertyOf
					property=EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getSubject());
					property.getRDFSSubPropertyOf().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getObject()));
					break;
				case 2: // owl:disjointWith
					clazz=EodmTermTranslator.toEodmTerm(ontology,dao,(Concept)a.getSubject());
					clazz.getOWLDisjointWith().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Concept)a.getObject()));
					break;
				case 3: // owl:equivalentClass
					clazz=EodmTermTranslator.toEodmTerm(ontology,dao,(Concept)a.getSubject());
					clazz.getOWLEquivalentClass().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Concept)a.getObject()));
					break;
				case 4: // owl:equivalentProperty
					property=EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getSubject());
					property.getOWLEquivalentProperty().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getObject()));
					break;
				case 7: // rdfs:domain
					property=EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getSubject());
					property.getRDFSDomain().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Concept)a.getObject()));
					break;
				case 8: // rdfs:range
					// The range object can be a class, a datatype or a data range, and each is
					// translated with its own overload; an object of any other type is skipped.
					Object object=a.getObject();
					if(object instanceof Concept){
						property=EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getSubject());
						property.getRDFSRange().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Concept)a.getObject()));
					}
					else if(object instanceof Datatype){
						property=EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getSubject());
						property.getRDFSRange().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Datatype)a.getObject()));
					}
					else if(object instanceof DataRange){
						property=EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getSubject());
						property.getRDFSRange().add(EodmTermTranslator.toEodmTerm(ontology,dao,(DataRange)a.getObject()));
					}
					break;
				case 9: // owl:inverseOf
					property=EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getSubject());
					// The inverse is recorded only when the subject translates to an
					// OWLObjectProperty; for other property kinds the axiom is dropped.
					if (property instanceof OWLObjectProperty){
						((OWLObjectProperty)property).getInvOWLInverseOf().add(EodmTermTranslator.toEodmTerm(ontology,dao,(Property)a.getObject()));
					}
					break;
			}
		}
		catch(SQLException se){
			throw new SORException("fails to translate axiom",se);
		}     
	}
	
	/**
	 * Translates the data range and registers it on the ontology; sorToEodm calls this only when
	 * the ABox is loaded.
	 */
	private void toOWLDataRange(OWLOntology ontology,DataRange r) throws SORException{
		try{
			OWLDataRange rg=EodmTermTranslator.toEodmTerm(ontology,dao,r);
			EodmTermTranslator.addOWLDataRange(ontology,rg);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl data range",se);
		}
	}

	/**
	 * Translates the individual and registers it on the ontology.
	 */
	private void toOWLIndividual(OWLOntology ontology,Individual i) throws SORException{
		try{
			org.eclipse.eodm.owl.Individual ind=EodmTermTranslator.toEodmTerm(ontology,dao,i);
			EodmTermTranslator.addOWLIndividual(ontology,ind);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl individual",se);
		}
	}

	/**
	 * Both individuals are registered first, then each is added to the other's differentFrom list,
	 * so the relation is stored in both directions.
	 */
	private void toOWLDiffIndividual(OWLOntology ontology,Individual i0,Individual i1) throws SORException{
		try{
			org.eclipse.eodm.owl.Individual ind0=EodmTermTranslator.toEodmTerm(ontology,dao,i0);
			org.eclipse.eodm.owl.Individual ind1=EodmTermTranslator.toEodmTerm(ontology,dao,i1);
			EodmTermTranslator.addOWLIndividual(ontology,ind0);
			EodmTermTranslator.addOWLIndividual(ontology,ind1);
			ind0.getOWLDifferentFrom().add(ind1);
			ind1.getOWLDifferentFrom().add(ind0);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl different individual",se);
		}
	}

	/**
	 * Registers both individuals and adds each to the other's sameAs list, storing the link in
	 * both directions.
	 */
	private void toOWLSameIndividual(OWLOntology ontology,Individual i0,Individual i1) throws SORException{
		try{
			org.eclipse.eodm.owl.Individual ind0=EodmTermTranslator.toEodmTerm(ontology,dao,i0);
			org.eclipse.eodm.owl.Individual ind1=EodmTermTranslator.toEodmTerm(ontology,dao,i1);
			EodmTermTranslator.addOWLIndividual(ontology,ind0);
			EodmTermTranslator.addOWLIndividual(ontology,ind1);
			ind0.getOWLSameAs().add(ind1);
			ind1.getOWLSameAs().add(ind0);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl same individual",se);
		}
	}

	/**
	 * Registers both the individual and the class before adding the class to the individual's
	 * rdf:type, so the type link targets a class held by the ontology.
	 */
	private void toOWLTypeOf(OWLOntology ontology,Individual i,Concept c) throws SORException{
		try{
			org.eclipse.eodm.owl.Individual ind=EodmTermTranslator.toEodmTerm(ontology,dao,i);
			OWLClass clazz=EodmTermTranslator.toEodmTerm(ontology,dao,c);
			EodmTermTranslator.addOWLIndividual(ontology,ind);
			EodmTermTranslator.addOWLClass(ontology,clazz);
			ind.getRDFType().add(clazz);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl typeof",se);
		}
	}

	/**
	 * Subject, object and property are translated and registered; then the five-argument
	 * translator overload is given the translated terms to build the assertion.
	 */
	private void toOWLObjectSlot(OWLOntology ontology,Individual i0,Property p,Individual i1) throws SORException{
		try{
			org.eclipse.eodm.owl.Individual ind0=EodmTermTranslator.toEodmTerm(ontology,dao,i0);
			org.eclipse.eodm.owl.Individual ind1=EodmTermTranslator.toEodmTerm(ontology,dao,i1);
			org.eclipse.eodm.owl.Property property=EodmTermTranslator.toEodmTerm(ontology,dao,p);
			EodmTermTranslator.addOWLIndividual(ontology,ind0);
			EodmTermTranslator.addOWLIndividual(ontology,ind1);
			EodmTermTranslator.addOWLProperty(ontology,property);
			EodmTermTranslator.toEodmTerm(ontology,dao,ind0,property,ind1);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl typeof",se);
		}
	}
	
	/**
	 * Same steps as toOWLObjectSlot, but the object is translated to an RDFSLiteral, so no second
	 * individual is registered.
	 */
	private void toOWLDatatypeSlot(OWLOntology ontology,Individual i,Property p,Literal l) throws SORException{
		try{
			org.eclipse.eodm.owl.Individual ind0=EodmTermTranslator.toEodmTerm(ontology,dao,i);
			org.eclipse.eodm.owl.Property property=EodmTermTranslator.toEodmTerm(ontology,dao,p);
			RDFSLiteral literal=EodmTermTranslator.toEodmTerm(ontology,dao,l);
			EodmTermTranslator.addOWLIndividual(ontology,ind0);
			EodmTermTranslator.addOWLProperty(ontology,property);
			EodmTermTranslator.toEodmTerm(ontology,dao,ind0,property,literal);
		}
		catch(SQLException se){
			throw new SORException("fails to translate owl typeof",se);
		}
	}
}
