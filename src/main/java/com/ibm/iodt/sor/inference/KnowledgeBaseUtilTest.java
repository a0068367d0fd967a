package com.ibm.iodt.sor.inference;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.utils.Config;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.resource.parser.OWLDocument;
import org.eclipse.eodm.owl.resource.parser.OWLParser;
import org.eclipse.eodm.owl.resource.parser.impl.OWLDocumentImpl;
import org.eclipse.eodm.owl.resource.parser.impl.OWLParserImpl;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mindswap.pellet.KnowledgeBase;

public class KnowledgeBaseUtilTest {

    /**
     * ontology store manager.
     */
    private static OntologyStoreManager ontologyStoreManager = null;

    /**
     * set up test.
     * 
     * @throws Exception
     *             exception
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // The configuration file is set before uninstall and install, so that both calls run with
        // the DB2 settings.
        Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
        Config.uninstall();
        Config.install();

        // Must be assigned before loadOwlDocument, which reads this static field and would
        // otherwise fail on null.
        ontologyStoreManager = new OntologyStoreManager();

        loadOwlDocument();
    }

    /**
     * test translate method.
     * 
     * @throws Exception
     *             exception
     */
    @Test
    public void testTranslate() throws Exception {
        KnowledgeBase kb = null;

        DAO dao = KnowledgeBaseUtil.dao("default");
        kb = KnowledgeBaseUtil.translate(dao, new String[] { "http://ontology.example/test" }, true);

        Assert.assertTrue(KnowledgeBaseUtil.isTBoxConsistent(kb));
        Assert.assertTrue(KnowledgeBaseUtil.isABoxConsistent(kb));

        // Same graph through the data-source-name overload, so both entry points are checked to
        // give consistent results.
        kb = KnowledgeBaseUtil.translate("default",
                new String[] { "http://ontology.example/test" }, true);
        Assert.assertTrue(KnowledgeBaseUtil.isTBoxConsistent(kb));
        Assert.assertTrue(KnowledgeBaseUtil.isABoxConsistent(kb));
    }

    /**
     * test merge method.
     * 
     * @throws Exception
     *             exception
     */
    @Test
    public void testMerge() throws Exception {
        KnowledgeBase kb = null;
        DAO dao = KnowledgeBaseUtil.dao("default");

        OWLParser parser = new OWLParserImpl();
        // Parses the same file that setup loaded into the store, so the merged ontology overlaps
        // with the stored graph.
        OWLDocument owlDoc = new OWLDocumentImpl(new File("testcases/dataset/abox/univ-bench-lite.owl").getAbsolutePath(),
                null, true);
        OWLOntology ontology = parser.parseOWLDocument(owlDoc);
        kb = KnowledgeBaseUtil.merge(dao, new String[] { "http://ontology.example/test" }, ontology, true);
        
        Assert.assertTrue(KnowledgeBaseUtil.isTBoxConsistent(kb));
        Assert.assertTrue(KnowledgeBaseUtil.isABoxConsistent(kb));

        kb = KnowledgeBaseUtil.merge("default", new String[] { "http://ontology.example/test" }, ontology, true);
        Assert.assertTrue(KnowledgeBaseUtil.isTBoxConsistent(kb));
        Assert.assertTrue(KnowledgeBaseUtil.isABoxConsistent(kb));
    }

    /**
     * load owl document.
     * 
     * @throws Exception
     *             exception
     */
    public static void loadOwlDocument() throws Exception {
        int option = 0;
        ontologyStoreManager.setBatchMode(true);
        // All three loads share one transaction in batch mode, and nothing is stored until the
        // commit below.
        ontologyStoreManager.startTransaction();
        ontologyStoreManager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false,
                "http://ontology.example/test", option);
        // Loads only the first two entries of TestUtil.abox, all into the same graph as the TBox
        // file.
        for (int i = 0; i < 2; i++) {
            ontologyStoreManager.loadOWLDocument(TestUtil.abox[i], false, "http://ontology.example/test", option);
        }
        ontologyStoreManager.commit();
        ontologyStoreManager.setBatchMode(false);
    }
}
