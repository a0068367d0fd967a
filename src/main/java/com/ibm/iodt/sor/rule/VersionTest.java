/*
 * JUnit tests for named versions of an ontology store, sharing one static manager (in batch mode)
 * and one SPARQL engine built once before any test. testVersion runs three rounds that each open a
 * transaction, change the test graph, record a version and commit. After each round it points the
 * engine at that graph and version and prints every subject and object. The other tests create
 * versions by name, by timestamp or by both, then look versions up or delete them.
 */
package com.ibm.iodt.sor.rule;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class VersionTest {

    /**
     * Static, so every test method in the class works on the same store connection and sees
     * versions made by the others.
     */
    private static OntologyStoreManager manager = null;
    private static SPARQLQueryEngine engine;

    /**
     * @throws java.lang.Exception
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // The config file is set first, then uninstall runs before install, so each run starts
        // from a freshly installed store rather than data left by an earlier run.
        Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
        Config.uninstall();
        Config.install();
        manager = new OntologyStoreManager();
        manager.setBatchMode(true);
        engine = new SPARQLQueryEngine("default");
    }

    @Test
    public void testVersion() throws Exception {
        // Version names are plain strings here, while the other tests use URI-style names;
        // createVersion and getVersion accept both.
        String v1 = "2008-4-8-1";
        String v2 = "2008-4-8-2";
        String v3 = "2008-4-8-3";

        // The load and createVersion sit in one transaction, so the version is recorded by the
        // same commit that stores the loaded triples.
        manager.startTransaction();
        manager.loadNTriple("./testcases/v1.nt", "http://store.example/sor/test");
        manager.createVersion(v1);
        manager.commit();

        engine.setDefaultGraph("http://store.example/sor/test");
        // The engine takes a Version object rather than a name, so the name is first resolved
        // through the manager; queries then run against that snapshot of the default graph.
        engine.setDefaultVersion(manager.getVersion(v1));
        System.out.println("---------------------v1--------------------");
        print(engine.getSPARQLResultSet("select ?s ?o where {?s ?p ?o}"));

        manager.startTransaction();
        // One literal-valued assertion is removed before v2.nt is loaded, so v2 differs from v1 by
        // that removal as well as by the new triples.
        manager.deleteDatatypeRoleAssertion("urn:uuid:afd28f21-0107-45d9-88a5-5c8787d44b91", "http://www.w3.org/ns/wsdl-rdf#localName", "GetEmployeeWorkTime", "", "http://www.w3.org/2001/XMLSchema#string", "http://store.example/sor/test");

        manager.loadNTriple("./testcases/v2.nt", "http://store.example/sor/test");
        manager.createVersion(v2);
        manager.commit();

        System.out.println("---------------------v2--------------------");

        engine.setDefaultGraph("http://store.example/sor/test");
        engine.setDefaultVersion(manager.getVersion(v2));
        print(engine.getSPARQLResultSet("select ?s ?o where {?s ?p ?o}"));

        manager.startTransaction();
        manager.deleteDatatypeRoleAssertion("urn:uuid:afd28f21-0107-45d9-88a5-5c8787d44b91", "http://www.w3.org/ns/wsdl-rdf#localName", "GetEmployeeWorkTimeXXXXXX", "", "http://www.w3.org/2001/XMLSchema#string", "http://store.example/sor/test");

        manager.loadNTriple("./testcases/v3.nt", "http://store.example/sor/test");
        manager.createVersion(v3);
        manager.commit();
        System.out.println("---------------------v3--------------------");
        engine.setDefaultGraph("http://store.example/sor/test");
        engine.setDefaultVersion(manager.getVersion(v3));
        print(engine.getSPARQLResultSet("select ?s ?o where {?s ?p ?o}"));
    }

    /**
     * Prints one line per result row: each bound variable's value followed by its name in angle
     * brackets, and "#" ends the row; a row with s=a and o=b prints "a<s>   b<o>   #".
     */
    public void print(SPARQLResultSet rs) throws Exception {
        while (rs.next()) {
            List<String> list = rs.getVariableNameList();
            for (int j = 0; j < list.size(); j++) {
                System.out.print(rs.getString(list.get(j)) + "<" + list.get(j) + ">" + "   ");
            }
            System.out.println("#");
        }
    }

    @Test
    public void testCreateVersion() throws Exception {
        // Exercises three createVersion overloads: timestamp only, name only, and name with an
        // explicit timestamp.
        manager.createVersion(System.currentTimeMillis());
        manager.createVersion("http://store.example/version#v1");

        manager.createVersion("http://store.example/version#v2", System.currentTimeMillis());
    }

    @Test
    public void testGetVersion() throws Exception {
        // Creates its own name so that it does not depend on the order the tests run in.
        manager.createVersion("http://store.example/version#v3");
        Version version = manager.getVersion("http://store.example/version#v3");
        Assert.assertEquals(version.getName(), "http://store.example/version#v3");

        // The no-argument getVersion returns every stored version, which is printed as name and
        // timestamp pairs.
        Version[] versions = manager.getVersion();
        for (Version v : versions) {
            System.out.println(v.getName() + ":" + v.getTimestamp());
        }
    }

    @Test
    public void testDeleteVersion() throws Exception {
        manager.createVersion("http://store.example/version#v4");
        manager.deleteVersion("http://store.example/version#v4");
        // After deleteVersion, a lookup by the same name is expected to return null rather than
        // throw.
        Version v = manager.getVersion("http://store.example/version#v4");
        Assert.assertNull(v);
    }
}
