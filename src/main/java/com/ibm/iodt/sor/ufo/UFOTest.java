/*
 * JUnit 4 checks that load N-Triples files into graph g1 and query them back through
 * SPARQLQueryEngine, covering version evolution, rule-based inference and rdf:type as a plain
 * predicate. Class setup registers the DB2 configuration and calls uninstall then install once,
 * and setUp creates a fresh manager and engine for each test. Results are printed to standard
 * output; only test4, which bulk-loads one file, runs without @Ignore.
 */
package com.ibm.iodt.sor.ufo;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class UFOTest {
    protected static final int option = 0;

    protected static final String g1 = "http://wbg";
    protected static final String g2 = "http://linkage";
    protected static final String[] gs = new String[] {g1, g2};

    protected OntologyStoreManager manager = null;
    protected SPARQLQueryEngine engine = null;
    
    @BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install();
	}
    
    @Before
    public void setUp() throws Exception {
        manager = new OntologyStoreManager();
        engine = new SPARQLQueryEngine("default");
    }

    @After
    public void tearDown() throws Exception {
    }

    @Ignore
    @Test
    public void test0() throws Exception {

        String query = "SELECT ?s ?p ?o WHERE { ?s ?p ?o. }";

        String v1 = "v1";
        Version v = null;
        // Each version step runs startTransaction, createVersion, the changes, then commit, so the
        // version is created inside the same transaction as the changes that follow it.
        manager.startTransaction();
        v = manager.createVersion(v1);
        manager.loadNTriple("testcases/v1.nt", g1);
        manager.commit();

        // The default graph and version are set on the engine, so later getSPARQLResultSet calls
        // without those arguments use them.
        engine.setDefaultGraph(g1);
        engine.setDefaultVersion(v);
        System.out.println("------------ v1 --------------");
        SPARQLResultSet rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();
        System.out.println();


        String v2 = "v2";
        manager.startTransaction();
        v = manager.createVersion(v2);
        // One localName literal is deleted before v2.nt is loaded, within the transaction that
        // creates v2.
        manager.deleteDatatypeRoleAssertion("urn:uuid:afd28f21", "http://www.w3.org/ns/wsdl-rdf#localName", "GetEmployeeWorkTime", "", "http://www.w3.org/2001/XMLSchema#string", g1);

        manager.loadNTriple("testcases/v2.nt", g1);
        manager.commit();

        System.out.println("version evolution: v1 -> v2");
        engine.setDefaultVersion(v);
        System.out.println("------------ v2 --------------");
        rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();
        System.out.println();

        // getVersion looks an earlier version up by its name, so the query prints the v1 state
        // after v2 has been committed.
        engine.setDefaultVersion(manager.getVersion(v1));
        System.out.println("------------ v1 --------------");
        rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();
        System.out.println();

        String v3 = "v3";
        manager.startTransaction();
        v = manager.createVersion(v3);
        // The lexical value deleted in this step differs from the one deleted in the v2 step.
        manager.deleteDatatypeRoleAssertion("urn:uuid:afd28f21", "http://www.w3.org/ns/wsdl-rdf#localName", "GetEmployeeWorkTimeXXXXXX", "", "http://www.w3.org/2001/XMLSchema#string", g1);
        manager.loadNTriple("testcases/v3.nt", g1);
        manager.commit();

        System.out.println("version evolution: v2 -> v3");
        engine.setDefaultVersion(v);
        System.out.println("------------ v3 --------------");
        rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();
        System.out.println();

        engine.setDefaultVersion(manager.getVersion(v2));
        System.out.println("------------ v2 --------------");
        rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();
        System.out.println();

        engine.setDefaultVersion(manager.getVersion(v1));
        System.out.println("------------ v1 --------------");
        rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();
        System.out.println();
    }
    
    @Ignore
    @Test
    public void test1() throws Exception {
        manager.loadOWLDocument("testcases/dataset/mdw/Wbg.owl", false, g1, option);
        // createRuleIndex is called with null and g1 after the ontology is loaded and before
        // inference is turned on for the engine.
        manager.createRuleIndex(null, g1);


        String query = "SELECT ?s ?p ?o WHERE { ?s ?p ?o. }";
        engine.setDefaultGraph(g1);
        // With inference on, all triples are printed three times: before the classify link is
        // added, after it is added, and after it is deleted.
        engine.setInference(true);

        SPARQLResultSet rs = engine.getSPARQLResultSet(query);
        print(rs);

        manager.addObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://registry.example/resource/2008/wsdl.service(CustomerInformationService)", g1);
        rs = engine.getSPARQLResultSet(query);
        print(rs);

        manager.deleteObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://registry.example/resource/2008/wsdl.service(CustomerInformationService)", g1);
        rs = engine.getSPARQLResultSet(query);
        print(rs);
    }

    /*
    * test keyword name such as type, class, etc.
    */
    @Ignore
    @Test
    public void test2() throws Exception {

        // rdf:type is written as an ordinary object assertion, then queried both through a full
        // scan and as a fixed predicate.
        manager.addObjectRoleAssertion("http://a", "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", "http://b", g1);

        String query = "SELECT ?s ?p ?o WHERE { ?s ?p ?o. }";

        engine.setDefaultGraph(g1);
        SPARQLResultSet rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();

        query = "SELECT ?s WHERE {?s <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://b>}";
        rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();
    }

    @Ignore
    @Test
    public void test3() throws Exception {
        // Each line of the file is passed to addTriple one at a time; the finally block closes the
        // reader even when addTriple throws.
        BufferedReader in = new BufferedReader(new FileReader(new File("testcases/dataset/nt/v1.nt")));
        
        String line=null;
        try {
            while((line = in.readLine())!=null)
                manager.addTriple(line, g1);
        } finally {
            in.close();
        }
    }

    @Test
    public void test4() throws Exception {
        // The same file that test3 reads line by line is loaded here in a single loadNTriple call.
        manager.loadNTriple("testcases/dataset/nt/v1.nt", g1);
    }
    

    /**
     * For each row, prints every variable's value followed by its name in angle brackets, then
     * "#"; the caller closes the result set.
     */
    protected void print(SPARQLResultSet rs)throws Exception {
		while(rs.next()){
			List list = rs.getVariableNameList();
			for(int i=0; i<list.size(); i++){
				System.out.print(rs.getString((String) list.get(i)) + "<" + list.get(i) + ">" + "   ");
			}
			System.out.println("#");
		}
	}
}
