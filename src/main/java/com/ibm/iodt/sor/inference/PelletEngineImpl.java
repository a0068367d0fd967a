package com.ibm.iodt.sor.inference;

import aterm.ATermAppl;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.eodm.owl.OWLOntology;
import org.mindswap.pellet.KnowledgeBase;
import org.mindswap.pellet.utils.ATermUtils;

/**
 * Pellet wrapper to do tbox reasoning.
 */
public class PelletEngineImpl implements TBoxEngine {
    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(PelletEngineImpl.class);

    /**
     * singleton instance.
     */
    private static PelletEngineImpl instance;

    /**
     * dao instance underline sor.
     */
    private DAO dao;

    /**
     * Knowledge base object.
     */
    private KnowledgeBase kb;

    /**
     * pellet loader instance which translates sor graphs into a knowledge base.
     */
    private PelletLoader pelletLoader;

    /**
     * whether this instance has been initialized or not.
     */
    private boolean isInitialized;

    /**
     * graph uris list.
     */
    private String[] namedGraphs = null;

    /**
     * graph where kb result should be stored.
     */
    private String newGraphURI = null;

    /**
     * map class uri to class instance.
     */
    private Map<String, Concept> classMap = null;

    /**
     * map property uri to property instance.
     */
    private Map<String, Property> propertyMap = null;

    /**
     * private constructor.
     */
    private PelletEngineImpl() {
        this.kb = new KnowledgeBase();
        this.isInitialized = false;
        this.pelletLoader = PelletLoader.getInstance();
        this.classMap = new HashMap<String, Concept>();
        this.propertyMap = new HashMap<String, Property>();
    }

    /**
     * get a single pellet engine instance.
     * 
     * @return instance
     */
    public static PelletEngineImpl getInstance() {
        // Created on first call. Every caller shares this one instance, so any initialize replaces
        // the kb, maps and graphs seen by all callers.
        if (instance == null) {
            instance = new PelletEngineImpl();
        }

        return instance;
    }

    /**
     * classify the knowledge base and store the inferred subClassOf and subPropertyOf
     * relationships into the output graph.
     */
    @Override
    public boolean doTBoxInference() throws SORException {
        // A successful initialize must come first. clear() resets the flag, so inference after
        // clear() fails here.
        if (!this.isInitialized) {
            throw new SORException(
                    "please initialize tbox engine before executing tbox inference");
        }

        // classify runs before the subclass and subproperty queries. listClasses() and
        // listProperties() are evaluated as arguments, so classMap and propertyMap are filled
        // before the handlers read them.
        try {
            // do reasoning
            this.kb.classify();

            // do atomic subclass of inference
            this.handleSubClassOf(this.kb, listClasses(), this.newGraphURI);

            // do subproperty of inference
            this.handleSubPropertyOf(this.kb, listProperties(), this.newGraphURI);

        } catch (SQLException e) {
            // Only the list calls throw SQLException here; the handlers wrap their own SQL
            // failures in SORException.
            logger.error(new StringBuilder("fails to do tbox inference on new named graph ")
                    .append(this.newGraphURI).toString(), e);
            throw new SORException(new StringBuilder("fails to do tbox inference on new named graph")
                    .append(this.newGraphURI).toString(), e);
        }

        logger.info("finish all tbox inference...");

        return true;

    }

    /**
     * initialize tbox engine with a given ontology.
     * 
     * @param knowledgeBase
     *            data source name
     * @param ontology
     *            a eodm ontology instance
     * @param inputGraphURIs
     *            gragph uri list
     * @param outputGraphURI
     *            graph where kb result should be stored
     * @return sucess or not
     * @throws SQLException
     *             exception
     * @throws SORException
     *             exception
     */
    public boolean initialize(String knowledgeBase, OWLOntology ontology, String[] inputGraphURIs,
            String outputGraphURI) throws SQLException, SORException {
        // A null or empty graph list is rejected before kb or the maps are touched, leaving the
        // engine uninitialized.
        if (inputGraphURIs == null || inputGraphURIs.length == 0) {
            this.isInitialized = false;
            throw new SORException("graph set should not be empty");
        }

        // get dao instance which connects underline sor
        this.dao = DAO.getInstance(knowledgeBase);
        if (this.dao == null) {
            this.isInitialized = false;
            throw new SORException("fails to initialize dao");
        }

        // clean kb
        this.kb.clear();

        // clean class map and property map
        this.classMap.clear();

        // Both maps are refilled during inference; clearing drops entries from a previous graph
        // set.
        this.propertyMap.clear();

        // translate the given ontology
        Eodm2KbTranslator translator = Eodm2KbTranslator.getInstance();
        // The translator is a shared instance, so it is cleared before each use.
        translator.clear();
        // The kb field now holds whatever translate returns; the ontology given here is the only
        // TBox source.
        this.kb = translator.translate(this.kb, ontology, false);

        // save results into another named graph
        this.namedGraphs = (String[]) inputGraphURIs.clone();
        this.newGraphURI = outputGraphURI;
        this.isInitialized = true;

        return true;
    }

    /**
     * initialize tbox engine.
     * 
     * @param knowledgeBase
     *            data source name
     * @param inputGraphURIs
     *            gragph uri list
     * @param outputGraphURI
     *            graph where kb result should be stored
     * @param loadAbox
     *            this parameter is just for pellet engine to decide if loading individuals
     * @return sucess or not
     * @throws SORException
     *             exception
     */
    @Override
    public boolean initialize(String knowledgeBase, String[] inputGraphURIs, String outputGraphURI,
            boolean loadAbox) throws SORException {
        if (inputGraphURIs == null || inputGraphURIs.length == 0) {
            this.isInitialized = false;
            throw new SORException("graph set should not be empty");
        }

        // get dao instance which connects underline sor
        this.dao = DAO.getInstance(knowledgeBase);
        if (this.dao == null) {
            this.isInitialized = false;
            throw new SORException("fails to initialize dao");
        }

        // clean kb
        this.kb.clear();

        // clean class map and property map
        this.classMap.clear();

        this.propertyMap.clear();

        // load from sor
        this.namedGraphs = (String[]) inputGraphURIs.clone();
        // This overload reads from the store through the shared loader, and loadAbox decides
        // whether individuals are loaded. The kb returned is the loader's own field, so a later
        // loader call clears it.
        this.kb = this.pelletLoader.sorToKnowledgeBase(this.dao, this.namedGraphs, loadAbox);

        // save results into another named graph
        this.newGraphURI = outputGraphURI;
        this.isInitialized = true;

        return true;
    }

    /**
     * clear knowledge base object.
     */
    @Override
    public void clear() {
        // The maps, graph list and output graph are left as they are; the next initialize resets
        // them.
        this.kb.clear();
        this.isInitialized = false;
    }

    /**
     * list all classes of the named graphs from underline sor and fill the class map.
     * 
     * @return class list
     * @throws SQLException
     *             exception
     */
    private List<AtomicConcept> listClasses() throws SQLException {
        // get available classes from metamodel
        List<AtomicConcept> list = new ArrayList<AtomicConcept>();

        int size = this.namedGraphs.length;
        for (int i = 0; i < size; i++) {
            // Lists from each graph are concatenated, so a class present in two graphs appears
            // twice in the list. The map keeps the last instance per URI.
            list.addAll(this.dao.listPrimitiveClasses(this.dao.checkGraph(this.namedGraphs[i]), null));
        }

        // fills class map
        AtomicConcept concept = null;
        size = list.size();
        for (int i = 0; i < size; i++) {
            concept = (AtomicConcept) list.get(i);
            this.classMap.put(concept.getURI(), concept);
        }

        return list;
    }

    /**
     * list all properties of the named graphs from underline sor and fill the property map.
     * 
     * @return property list
     * @throws SQLException
     *             exception
     */
    private List<Property> listProperties() throws SQLException {
        // get properties from named graphs.
        List<Property> list = new ArrayList<Property>();

        int size = this.namedGraphs.length;
        for (int i = 0; i < size; i++) {
            // As with classes, a property in several graphs appears once per graph in the list,
            // and the map keeps the last one per URI.
            list.addAll(this.dao.listProperties(this.dao.checkGraph(this.namedGraphs[i]), null));
        }

        // fill property map
        Property property = null;
        size = list.size();
        for (int i = 0; i < size; i++) {
            property = (Property) list.get(i);
            this.propertyMap.put(property.getURI(), property);
        }

        return list;
    }

    /**
     * used to calculate ALL atomic subclassOf relationship.
     * 
     * @param knowledgeBase
     *            knowledge base object
     * @param classList
     *            class list
     * @param graph
     *            output named graph uri
     * @throws SORException
     *             exception
     */
    private void handleSubClassOf(KnowledgeBase knowledgeBase, List<AtomicConcept> classList,
            String graph) throws SORException {
        String uri = null;
        AtomicConcept clazz = null;
        try {
            ATermAppl term = null;
            // The output graph is obtained once and every inferred pair is written into it.
            Graph namedGraph = this.dao.createGraph(graph);
            Iterator<AtomicConcept> it = classList.iterator();

            while (it.hasNext()) {
                clazz = (AtomicConcept) it.next();

                // pellet already add OWL#Thing and OWL#Nothing for each class
                if (clazz.getURI().equals("http://www.w3.org/2002/07/owl#Thing")) {
                    continue;
                }

                term = PelletTermTranslator.term(clazz);
                // record subclasses
                Set<Set<ATermAppl>> set = knowledgeBase.getSubClasses(term);
                // Pellet groups names into sets of equivalent classes. They are flattened to
                // atomic URIs without TOP or BOTTOM.
                List<String> list = this.translatePelletClassSet(set);
                Iterator<String> it2 = list.iterator();

                while (it2.hasNext()) {
                    uri = (String) it2.next();

                    // classMap holds only classes listed from the input graphs, so a URI known to
                    // Pellet from elsewhere maps to null.
                    Concept subClazz = (Concept) this.classMap.get(uri);
                    if (subClazz == null) {
                        continue;
                    }

                    // A pair is found from both ends. For A subClassOf B, handling B adds (A, B)
                    // here and handling A adds (A, B) again below.
                    this.dao.addSubClassOf(subClazz, clazz, namedGraph);
                }

                // record superclasses
                set = knowledgeBase.getSuperClasses(term);
                list = this.translatePelletClassSet(set);
                it2 = list.iterator();

                while (it2.hasNext()) {
                    uri = (String) it2.next();

                    Concept superClazz = (Concept) this.classMap.get(uri);
                    if (superClazz == null) {
                        continue;
                    }

                    this.dao.addSubClassOf(clazz, superClazz, namedGraph);
                }
            }
        } catch (SQLException e) {
            logger.error(new StringBuilder("fails to subClassOf inference on graph").append(graph)
                    .toString(), e);
            throw new SORException(new StringBuilder("fails to subClassOf inference on graph")
                    .append(graph).toString(), e);
        }

        logger.info(new StringBuilder("finish subClassOf inference on graph ").append(graph)
                .toString());

        return;
    }

    /**
     * used to calculate ALL subproperty of relationship.
     * 
     * @param knowledgeBase
     *            knowledge base object
     * @param propertyList
     *            all properties list
     * @param graph
     *            output named graph uri
     * @throws SORException
     *             exception
     */
    private void handleSubPropertyOf(KnowledgeBase knowledgeBase, List<Property> propertyList,
            String graph) throws SORException {
        String uri = null;
        Property property = null;
        try {

            ATermAppl term = null;
            Graph namedGraph = this.dao.createGraph(graph);
            Iterator<Property> it = propertyList.iterator();

            while (it.hasNext()) {
                property = (Property) it.next();

                term = PelletTermTranslator.term(property);
                // A property with no Pellet term is skipped without querying the knowledge base.
                if (term == null) {
                    // property has no pellet term, skip it
                    continue;
                }

                // record subproperties
                Set<Set<ATermAppl>> set = knowledgeBase.getSubProperties(term);
                List<String> list = this.translatePelletPropertySet(set);
                Iterator<String> it2 = list.iterator();

                while (it2.hasNext()) {
                    uri = (String) it2.next();

                    Property subProperty = (Property) this.propertyMap.get(uri);
                    if (subProperty == null) {
                        continue;
                    }

                    // As with classes, each pair can be added once from each end.
                    this.dao.addSubPropertyOf(subProperty, property, namedGraph);
                }

                // record superproperties
                set = knowledgeBase.getSuperProperties(term);
                list = this.translatePelletPropertySet(set);
                it2 = list.iterator();

                while (it2.hasNext()) {
                    uri = (String) it2.next();

                    Property superProperty = (Property) this.propertyMap.get(uri);
                    if (superProperty == null) {
                        continue;
                    }

                    this.dao.addSubPropertyOf(property, superProperty, namedGraph);
                }

            }
        } catch (SQLException e) {
            logger.error(new StringBuilder("fails to subPropertyOf inference on graph").append(graph)
                    .toString(), e);
            throw new SORException(new StringBuilder("fails to subPropertyOf inference on graph")
                    .append(graph).toString(), e);
        }

        logger.info(new StringBuilder("finish subPropertyOf inference on graph ").append(graph)
                .toString());

        return;
    }

    /**
     * translate class names set returned from pellet into uri list
     * 
     * @param set
     *            set of class name
     * 
     * @return uri list
     */
    private List<String> translatePelletClassSet(Set<Set<ATermAppl>> set) {
        String uri = null;
        ATermAppl term = null;
        List<String> result = new ArrayList<String>();
        Iterator<Set<ATermAppl>> it = set.iterator();

        while (it.hasNext()) {
            Set<ATermAppl> entitySet = (Set<ATermAppl>) it.next();
            Iterator<ATermAppl> it2 = entitySet.iterator();

            while (it2.hasNext()) {
                term = (ATermAppl) it2.next();

                // TOP and BOTTOM appear in every class hierarchy and carry no information for the
                // output graph.
                if (term.equals(ATermUtils.TOP) || term.equals(ATermUtils.BOTTOM)) {
                    continue;
                }

                // parse atomic class
                if (term.getArity() == 0) {
                    uri = term.getName();
                    // The result keeps first-seen order with no duplicates. The contains check
                    // makes this quadratic in the number of names.
                    if (uri != null && !result.contains(uri)) {
                        result.add(uri);
                    }
                }
            }
        }

        return result;
    }

    /**
     * translate property names set returned from pellet into uri list
     * 
     * @param set
     *            set of property name
     * 
     * @return uri list
     */
    private List<String> translatePelletPropertySet(Set<Set<ATermAppl>> set) {
        String uri = null;
        ATermAppl term = null;
        List<String> result = new ArrayList<String>();
        Iterator<Set<ATermAppl>> it = set.iterator();

        while (it.hasNext()) {
            Set<ATermAppl> entitySet = (Set<ATermAppl>) it.next();
            Iterator<ATermAppl> it2 = entitySet.iterator();

            while (it2.hasNext()) {
                term = (ATermAppl) it2.next();

                // Pellet's top and bottom properties are in every property hierarchy and are not
                // in the store.
                if (term.equals(ATermUtils.TOP_OBJECT_PROPERTY) || term.equals(ATermUtils.BOTTOM_OBJECT_PROPERTY)
                        || term.equals(ATermUtils.TOP_DATA_PROPERTY) || term.equals(ATermUtils.BOTTOM_DATA_PROPERTY)) {
                    continue;
                }

                uri = term.getName();
                if (uri != null && !result.contains(uri)) {
                    result.add(uri);
                }
            }
        }

        return result;
    }
}
