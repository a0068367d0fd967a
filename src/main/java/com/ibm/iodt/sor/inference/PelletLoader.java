package com.ibm.iodt.sor.inference;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.eodm.owl.OWLOntology;
import org.mindswap.pellet.KnowledgeBase;

/**
 * returns a knowledge base object built from named graphs of the sor.
 */
class PelletLoader extends AbstractLoader {

    /**
     * logger.
     */
    private Logger logger = Logger.getLogger(PelletLoader.class);

    /**
     * singleton instance of pellet loader.
     */
    private static PelletLoader instance;

    /**
     * knowledge base object.
     */
    private KnowledgeBase kb = new KnowledgeBase();

    /**
     * sor graph uri list, which used to differentiate one named graph from others.
     */
    private String[] namedGraphs;

    /**
     * private constructor.
     */
    private PelletLoader() {

    }

    /**
     * fetch a single loader instance.
     * 
     * @return pellet loader instance
     */
    static PelletLoader getInstance() {
        // Created on first call and shared, so the kb field is reused. The knowledge base returned
        // by one call is the object the next call clears.
        if (instance == null) {
            instance = new PelletLoader();
        }

        return instance;
    }

    /**
     * translate the given named graphs of the sor into a knowledge base.
     */
    KnowledgeBase sorToKnowledgeBase(DAO dao, String[] graphs, boolean loadAbox)
            throws SORException {
        // Null or empty graph lists are rejected before the dao, graph list or kb are changed.
        if (graphs == null || graphs.length == 0) {
            throw new SORException("please specify the named graphs");
        }

        logger.info("translate sor to knowledge base...");

        // initialize dao and graph uri list.
        this.dao = dao;
        // The array is cloned so the caller cannot change the graph list afterwards.
        this.namedGraphs = (String[]) graphs.clone();

        // initialize knowledge base
        this.kb.clear();

        // add loaded tbox into knowledge base
        try {
            EodmLoader loader = EodmLoader.getInstance();
            // loadAbox decides whether individuals are loaded along with the TBox from the listed
            // graphs.
            OWLOntology ontology = loader.sorToEodm(this.dao, this.namedGraphs, loadAbox);
            Eodm2KbTranslator translator = Eodm2KbTranslator.getInstance();
            // The shared translator is cleared before translating into the freshly cleared kb.
            translator.clear();
            this.kb = translator.translate(this.kb, ontology, loadAbox);
        } catch (SQLException e) {
            logger.error(
                    new StringBuilder(
                            "fails to translate tbox axioms of {").append(
                            toString(graphs)).append("} into knowledge base")
                            .toString(), e);
            throw new SORException(new StringBuilder(
                    "fails to translate tbox axioms of {").append(
                    toString(graphs)).append("} into knowledge base")
                    .toString(), e);
        }

        logger.info("finish translating knowledge base...");

        return this.kb;
    }
}
