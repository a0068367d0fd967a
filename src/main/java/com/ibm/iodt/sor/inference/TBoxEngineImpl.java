/*
 * Computes class and property hierarchies with the EODM structural taxonomy reasoner and stores
 * the inferred subclass and subproperty statements in an output graph through the DAO. initialize
 * turns the input named graphs into one EODM ontology. It indexes the classes and properties of
 * that ontology and of its direct imports by URI, then marks the engine ready. doTBoxInference
 * must run after it: it lists the stored classes and properties of each input graph, matches them
 * by URI, asks the reasoner for their descendants and writes one statement per descendant. clear
 * resets the shared state so the single instance can be initialized again.
 */
package com.ibm.iodt.sor.inference;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.EList;
import org.eclipse.eodm.owl.OWLClass;
import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.reasoner.OWLTaxonomyReasoner;
import org.eclipse.eodm.owl.reasoner.structural.StructuralReasonerFactory;
import org.eclipse.eodm.rdfs.RDFProperty;

/**
 * Implementation of TBoxEngine. It leverages eclipse open data model(EODM)
 * project to execute TBox inference on given ontology result set.
 * 
 */
public class TBoxEngineImpl implements TBoxEngine {

	private static Logger logger = Logger.getLogger(TBoxEngineImpl.class);

	/**
	 * Created lazily by getInstance, so every caller shares this one object and the maps and flags
	 * below.
	 */
	private static TBoxEngineImpl instance = null;

	private OWLOntology owlOntology = null;

	/**
	 * Holds one entry per URI, filled by initialize. Stored classes are matched to reasoner
	 * classes through it, and classes without a URI never appear.
	 */
	private HashMap<String, OWLClass> classMap = null;

	private HashMap<String, RDFProperty> propertyMap = null;

	private DAO dao = null;

	private String[] namedGraphs = null;

	/**
	 * Graph that receives every inferred statement; it is set by initialize.
	 */
	private String newGraphURI = null;

	private EodmLoader eodmLoader = null;

	/**
	 * Set to true only at the end of a completed initialize. It is reset by clear and by the
	 * validation failures, and doTBoxInference refuses to run while it is false.
	 */
	private boolean isInitialized = false;

	private TBoxEngineImpl() {
		classMap = new HashMap<String, OWLClass>();
		propertyMap = new HashMap<String, RDFProperty>();
		isInitialized = false;
		eodmLoader = EodmLoader.getInstance();
	}

	public static TBoxEngineImpl getInstance() {
		if (instance == null) {
			instance = new TBoxEngineImpl();
		}
		return instance;
	}

	/**
	 * Initialize tbox engine based on given named graphs.
	 * 
	 * @param knowledgeBase
	 * @param inputGraphURIs
	 * @param outputGraphURI
	 * @param loadAbox
	 * @return true once initialized
	 */
	@Override
	public boolean initialize(String knowledgeBase, String[] inputGraphURIs,
			String outputGraphURI, boolean loadAbox) throws SORException {
		// Rejects a null or empty graph array before the DAO is touched, so the engine stays
		// uninitialized.
		if (inputGraphURIs == null || inputGraphURIs.length == 0) {
			isInitialized = false ;
			throw new SORException("graph set should not be empty");
		}
		
		this.dao = DAO.getInstance(knowledgeBase);
		if (dao == null) {
			isInitialized = false ;
			throw new SORException("fails to initialize dao");
		}
		
		// Copies the array so that later changes to the caller's array do not change which graphs
		// the listing methods read.
		this.namedGraphs = (String[])inputGraphURIs.clone() ;

		// loadAbox is passed straight to the loader, which decides whether instance data is
		// included.
		this.owlOntology = eodmLoader.sorToEodm(this.dao, namedGraphs,
				loadAbox);
		this.newGraphURI = outputGraphURI;

		// lookup classes defined in the ontology
		classMap.clear();
		// Both maps are cleared so entries from an earlier initialize cannot match. Because keys
		// are URIs, a URI seen twice keeps the object put last.
		propertyMap.clear();

		List<OWLClass> classList = null;
		OWLClass owlClazz = null;
		List<RDFProperty> propertyList = null;
		RDFProperty owlProperty = null;
		OWLOntology ontology = null;
		EList ontologyList = null;

		// If the loader returns null, the maps stay empty but the engine is still marked
		// initialized.
		if (owlOntology != null) {
			classList = (List<OWLClass>) this.owlOntology
					.getResourceList(OWLClass.class);
			propertyList = (List<RDFProperty>) this.owlOntology
					.getResourceList(RDFProperty.class);

			// Only the direct imports of the main ontology are visited. Their resources are
			// appended to the lists returned for the main ontology.
			ontologyList = this.owlOntology.getOWLImports();
			int count = ontologyList.size();
			for (int j = 0; j < count; j++) {
				ontology = (OWLOntology) ontologyList.get(j);

				classList.addAll(ontology.getResourceList(OWLClass.class));
				propertyList.addAll(ontology
						.getResourceList(RDFProperty.class));
			}

			for (Iterator<OWLClass> it = classList.iterator(); it.hasNext();) {
				owlClazz = it.next();
				// Lookups during inference are by URI, so entries without one are left out.
				if (owlClazz.getURI() != null) {
					classMap.put(owlClazz.getURI(), owlClazz);
				}
			}

			for (Iterator<RDFProperty> it = propertyList.iterator(); it
					.hasNext();) {
				owlProperty = it.next();
				if (owlProperty.getURI() != null) {
					propertyMap.put(owlProperty.getURI(), owlProperty);
				}
			}
		}
		isInitialized = true;
		return true;
	}

	/**
	 * Execute tbox inference, writing the results into the output graph
	 * given at initialization.
	 * 
	 * @return true once the inference is finished
	 * @throws SORException
	 */
	@Override
	public boolean doTBoxInference() throws SORException {
		// Inference needs the ontology, graphs and maps that initialize sets up.
		if(!isInitialized) 
			throw new SORException("please initialize tbox engine before executing tbox inference") ;
		
		// A new reasoner is built on every call and fed the ontology currently held.
		StructuralReasonerFactory factory = StructuralReasonerFactory.instance();
		OWLTaxonomyReasoner reasoner = factory.createOWLTaxonmyReasoner();
		
		try {
			reasoner.initialize(this.owlOntology);
			// handle subClassOf element
			this.handleSubClassOf(reasoner, this.listPrimitiveClasses(),
					this.newGraphURI);

			// handle subPropertyOf element
			this.handleSubPropertyOf(reasoner, this.listProperties(),
					this.newGraphURI);
		} catch (SQLException e) {
			// This catch covers SQL failures while listing classes or properties; the handle
			// methods wrap their own SQL failures.
			logger.error("fails to do tbox inference on new named graph " + this.newGraphURI, e) ;
			throw new SORException("fails to do tbox inference on new named graph" + this.newGraphURI, e) ;
		}

		logger.info("finish all tbox inference...");
		return true;
	}

	public OWLOntology getOwlOntology() {
		return owlOntology;
	}

	/**
	 * Concatenates the primitive classes of each input graph in array order. Duplicates across
	 * graphs are not removed, so a class stored in two graphs is handled twice.
	 */
	private List<AtomicConcept> listPrimitiveClasses() throws SQLException {
		List<AtomicConcept> list = new ArrayList<AtomicConcept>();
		for (int i = 0, size = this.namedGraphs.length; i < size; i++) {
			list.addAll(this.dao.listPrimitiveClasses(this.dao
					.checkGraph(this.namedGraphs[i]), null));
		}
		return list;
	}

	/**
	 * Same pattern as listPrimitiveClasses, for properties.
	 */
	private List<Property> listProperties() throws SQLException {
		List<Property> list = new ArrayList<Property>();
		for (int i = 0, size = this.namedGraphs.length; i < size; i++) {
			list.addAll(this.dao.listProperties(this.dao
					.checkGraph(this.namedGraphs[i]), null));
		}
		return list;
	}

	/**
	 * For each stored class it finds the EODM class by URI and asks the reasoner for its
	 * descendants. Each descendant other than the class itself becomes "descendant subClassOf
	 * class" in graph g. For example, if the descendants of A are A, B and C, it writes B under A
	 * and C under A.
	 */
	private void handleSubClassOf(OWLTaxonomyReasoner reasoner,
			List<AtomicConcept> classList, String graph) throws SORException {
		String uri = null;
		List subClassList = null;
		OWLClass owlclass = null;
		AtomicConcept clazz = null;

		try {
			// The output graph is obtained once, and every statement of the loop goes into it.
			Graph g = this.dao.createGraph(graph);
			for (Iterator<AtomicConcept> it = classList.iterator(); it.hasNext();) {
				clazz = it.next();
				// The OWL top class is skipped, so no statement names it as the superclass.
				if (clazz.getURI().equals("http://www.w3.org/2002/07/owl#Thing"))
					continue; // ignore thing

				owlclass = classMap.get(clazz.getURI());
				if (owlclass == null)
					continue; // ignore unknow class type

				subClassList = reasoner.getDescendantClasses(owlclass);
				for (Iterator<OWLClass> ts = subClassList.iterator(); ts
						.hasNext();) {
					uri = ts.next().getURI();
					if (uri.equals(clazz.getURI()))
						continue; // ignore self statement

					// The descendant is referenced by the URI created from its text, and the
					// superclass by its stored ID.
					this.dao.addSubClassOf(this.dao.createURI(uri), clazz.getID(), g);
				}
			}
		} catch (SQLException e) {
			logger.error("fails to subClassOf inference on graph" + graph, e) ;
			throw new SORException("fails to subClassOf inference on graph" + graph , e)  ;
		}

		logger.info("finish subClassOf inference on graph " + graph);
	}

	/**
	 * Mirrors handleSubClassOf for properties, but with no top-property exclusion. The cast is
	 * needed because getDescendantProperties takes the EODM OWL property type.
	 */
	private void handleSubPropertyOf(OWLTaxonomyReasoner reasoner,
			List<Property> propertyList, String graph) throws SORException {
		String uri = null;
		List subPropertyList = null;
		RDFProperty owlProperty = null;
		Property property = null;

		try {
			Graph g = this.dao.createGraph(graph);
			for (Iterator<Property> it = propertyList.iterator(); it.hasNext();) {
				property = it.next();

				owlProperty = propertyMap.get(property.getURI());
				if (owlProperty == null)
					continue; // ignore unknow property type

				subPropertyList = reasoner
						.getDescendantProperties((org.eclipse.eodm.owl.Property) owlProperty);
				for (Iterator<RDFProperty> ts = subPropertyList.iterator(); ts.hasNext();) {
					uri = ts.next().getURI();
					if (uri.equals(property.getURI()))
						continue; // ignore self statement

					this.dao.addSubPropertyOf(this.dao.createURI(uri), property.getID(), g);
				}
			}
		} catch (SQLException e) {
			logger.error("fails to subPropertyOf inference on graph" + graph, e) ;
			throw new SORException("fails to subPropertyOf inference on graph" + graph , e)  ;
		}

		logger.info("finish subPropertyOf inference on graph " + graph);
	}

	/**
	 * Clear tbox engine's internal data and state
	 */
	@Override
	public void clear() {
		// The DAO and loader are kept; initialize must be called again before the next inference.
		this.owlOntology = null;
		this.namedGraphs = null ;
		this.newGraphURI = null;
		classMap.clear();
		propertyMap.clear();
		isInitialized = false ;
	}
}
