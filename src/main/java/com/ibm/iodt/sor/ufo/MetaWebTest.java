/*
 * JUnit 4 checks of an ontology store: OntologyStoreManager writes classes, individuals and
 * triples into graph g1, and SPARQLQueryEngine reads them back, sometimes pinned to a Version
 * created after the writes. The class-level setup registers a DB2 configuration file and then
 * calls uninstall and install once before any test, while setUp builds a fresh manager and engine
 * for each test. Results go to standard output through the three print overloads, and add/delete
 * outcomes are logged through message. Every test here carries @Ignore, so JUnit skips all of them
 * unless that annotation is removed.
 */
package com.ibm.iodt.sor.ufo;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.element.Timestamp;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class MetaWebTest {
	
	/**
	 * Passed as the last argument of every loadOWLDocument call in this class.
	 */
	protected static final int 	option	= 0; 
	protected static final Logger logger = Logger.getLogger(MetaWebTest.class);

	/**
	 * Graph name that every write in this class targets and that the engine uses as its default
	 * graph for queries.
	 */
	protected static final String g1 = "http://wbg";
	protected static long time = 0;
	protected OntologyStoreManager manager = null;
	protected SPARQLQueryEngine engine = null;
	
	/**
	 * Runs once before all tests; the relative path is resolved against the JVM working directory,
	 * and the configuration stream is registered before uninstall and install are called in that
	 * order.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install();
	}

	/**
	 * Each test gets its own manager and an engine built with the name "default", so engine
	 * settings such as the default graph do not carry over between tests.
	 */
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
		// Loads Wbg.owl into g1 and adds two classify links to the same service plus one literal,
		// then prints all triples at a version, deletes one link and prints again at a newer
		// version so the two listings can be compared.
		manager.loadOWLDocument("testcases/Wbg.owl", false, g1, option);
		manager.addObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://registry.example/resource/2008/wsdl.service(CustomerInformationService)", g1);
		manager.addObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/AddressNumber", "http://metamodel.example/2007/metamodel/wbg/classify", "http://registry.example/resource/2008/wsdl.service(CustomerInformationService)", g1);		
		String lex = new String();
		// Builds the literal "aaaaaaaaaa": ten passes, each appending one "a" to the initially
		// empty string.
		for(int i=0;i<10;i++)
		{
			lex = lex + "a";
		}
		manager.addDatatypeRoleAssertion("http://terms.example/resource/2008/wbg/term/AddressNumber", "http://metamodel.example/2007/metamodel/wbg/classify", lex, "en", null, g1);
		String query = "SELECT ?s ?p ?o WHERE { ?s ?p ?o. }";
		engine.setDefaultGraph(g1);
		// The version is stamped with the current millisecond time and the query is evaluated
		// against it rather than against the default version.
		long time = System.currentTimeMillis();
		Version v = manager.createVersion(time);
		SPARQLResultSet rs = engine.getSPARQLResultSet(query, v);
		print(rs);
		// The result set is closed before the variable is reused for the second query.
		rs.close();
		manager.deleteObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/AddressNumber", "http://metamodel.example/2007/metamodel/wbg/classify", "http://registry.example/resource/2008/wsdl.service(CustomerInformationService)", g1);
		engine.setDefaultGraph(g1);
		// A fresh time is taken after the delete so the second version is created after the
		// deletion.
		time = System.currentTimeMillis();
		v = manager.createVersion(time);
		rs = engine.getSPARQLResultSet(query, v);
		print(rs);
		rs.close();
	}
	
	@Ignore
	@Test
	public void test1() throws Exception {
		String clazz1 = "http://person";
		String clazz2 = "http://animal";
		boolean added = false;
		boolean removed = false;
		// Each add and delete below is called twice in a row on the same arguments, so the log
		// shows the boolean returned for a first call next to the one returned for a repeat;
		// message turns true into "successfully" and false into "failure".
		added = manager.addClass(clazz1, g1);
		logger.info("add class <" + clazz1 + "> " + message(added));
		added = manager.addClass(clazz2, g1);
		logger.info("add class <" + clazz2 + "> " + message(added));
		added = manager.addClass(clazz2, g1);
		logger.info("add class <" + clazz2 + "> " + message(added));
		
		added = manager.addClassSubsumption(clazz1, clazz2, g1);
		logger.info("add subClassOf <" + clazz1 + ", " + clazz2 + "> " + message(added));
		added = manager.addClassSubsumption(clazz1, clazz2, g1);
		logger.info("add subClassOf <" + clazz1 + ", " + clazz2 + "> " + message(added));
		
		removed = manager.deleteClassSubsumption(clazz1, clazz2, g1);
		logger.info("delete subClassOf <" + clazz1 + ", " + clazz2 + "> " + message(removed));
		removed = manager.deleteClassSubsumption(clazz1, clazz2, g1);
		logger.info("delete subClassOf <" + clazz1 + ", " + clazz2 + "> " + message(removed));
		
		removed = manager.deleteClass(clazz1, g1);
		logger.info("delete class <" + clazz1 + "> " + message(removed));
		removed = manager.deleteClass(clazz1, g1);
		logger.info("delete class <" + clazz1 + "> " + message(removed));
		
		String ind1 = "http://watson";
		String ind2 = "http://tom";
		
		// The ontology is loaded only here, after the class operations and before the individual
		// operations.
		manager.loadOWLDocument("testcases/Wbg.owl", false, g1, option);
		
		added = manager.addIndividual(ind1, g1);
		logger.info("add individual <" + ind1 + "> " + message(added));
		added = manager.addIndividual(ind2, g1);
		logger.info("add individual <" + ind2 + "> " + message(added));
		added = manager.addIndividual(ind2, g1);
		logger.info("add individual <" + ind2 + "> " + message(added));
		
		added = manager.addTypeOfAssertion(ind1, clazz1, g1);
		logger.info("add typeOf <" + ind1 + ", " + clazz1 + "> " + message(added));
		added = manager.addTypeOfAssertion(ind1, clazz1, g1);
		logger.info("add typeOf <" + ind1 + ", " + clazz1 + "> " + message(added));
		
		removed = manager.deleteTypeOfAssertion(ind1, clazz1, g1);
		logger.info("delete typeOf <" + ind1 + ", " + clazz1 + "> " + message(removed));
		removed = manager.deleteTypeOfAssertion(ind1, clazz1, g1);
		logger.info("delete typeOf <" + ind1 + ", " + clazz1 + "> " + message(removed));
		
		added = manager.addDatatypeRoleAssertion(ind1, "http://metamodel.example/2007/metamodel/wbg/classify", "name", "en", null, g1);
		logger.info("add datatype assertion <" + ind1 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name@en> " + message(added));
		added = manager.addDatatypeRoleAssertion(ind2, "http://metamodel.example/2007/metamodel/wbg/classify", "name", "en", null, g1);
		logger.info("add datatype assertion <" + ind2 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name@en> " + message(added));
		added = manager.addDatatypeRoleAssertion(ind2, "http://metamodel.example/2007/metamodel/wbg/classify", "name", "en", null, g1);
		logger.info("add datatype assertion <" + ind2 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name@en> " + message(added));
		
		removed = manager.deleteDatatypeRoleAssertion(ind2, "http://metamodel.example/2007/metamodel/wbg/classify", "name", "en", null, g1);
		logger.info("delete datatype assertion <" + ind2 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name@en> " + message(removed));
		removed = manager.deleteDatatypeRoleAssertion(ind2, "http://metamodel.example/2007/metamodel/wbg/classify", "name", "en", null, g1);
		logger.info("delete datatype assertion <" + ind2 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name@en> " + message(removed));
		
		// The literal text "name" is passed as the object of an object assertion, the same text
		// used as the lexical value of the datatype assertions above.
		added = manager.addObjectRoleAssertion(ind1, "http://metamodel.example/2007/metamodel/wbg/classify", "name", g1);
		logger.info("add object assertion <" + ind1 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name> " + message(added));
		added = manager.addObjectRoleAssertion(ind2, "http://metamodel.example/2007/metamodel/wbg/classify", "name", g1);
		logger.info("add object assertion <" + ind2 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name> " + message(added));
		added = manager.addObjectRoleAssertion(ind2, "http://metamodel.example/2007/metamodel/wbg/classify", "name", g1);
		logger.info("add object assertion <" + ind2 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name> " + message(added));
		
		removed = manager.deleteObjectRoleAssertion(ind2, "http://metamodel.example/2007/metamodel/wbg/classify", "name", g1);
		logger.info("delete object assertion <" + ind2 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name> " + message(removed));
		removed = manager.deleteObjectRoleAssertion(ind2, "http://metamodel.example/2007/metamodel/wbg/classify", "name", g1);
		logger.info("delete object assertion <" + ind2 + ", " + "http://metamodel.example/2007/metamodel/wbg/classify, name> " + message(removed));
		
		removed = manager.deleteIndividual(ind1, g1);
		logger.info("delete individual <" + ind1 + "> " + message(removed));
		removed = manager.deleteIndividual(ind1, g1);
		logger.info("delete individual <" + ind1 + "> " + message(removed));
	}
	
	@Ignore
	@Test
	public void test2() throws Exception {
		manager.loadOWLDocument("testcases/Wbg.owl", false, g1, option);
		manager.addObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://registry.example/resource/2008/wsdl.service(CustomerInformationService)", g1);
		manager.addObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/AddressNumber", "http://metamodel.example/2007/metamodel/wbg/classify", "http://registry.example/resource/2008/wsdl.service(CustomerInformationService)", g1);
		
		// The filter keeps only rows whose predicate is classify and whose object is the service,
		// so the two links added just above fall within it.
		String query = "select ?s ?p ?o where {?s ?p ?o. filter (?p = <http://metamodel.example/2007/metamodel/wbg/classify> && ?o = <http://registry.example/resource/2008/wsdl.service(CustomerInformationService)>)} ";
		engine.setDefaultGraph(g1);
		// No version argument here, unlike test0, so the engine's own defaults apply.
		SPARQLResultSet rs = engine.getSPARQLResultSet(query);
		print(rs);
	}
	/**
	 * test getTimestamp() with versions
	 * @throws Exception
	 */
	@Ignore
	@Test
	public void test3() throws Exception {
		String v1 = "v1";
		String v2 = "v2";
		// The triple exists when v1 is created and is deleted afterwards; getTimestamp is then
		// asked for it at v1, and after re-adding and creating v2 it is asked again, so the two
		// printed hstart/hend pairs can be compared.
		manager.addObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://zz", g1);
		manager.createVersion(v1);

		manager.deleteObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://zz", g1);
		Timestamp rs = engine.getTimestamp("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://zz", g1, v1);
		print(rs);
		
		manager.addObjectRoleAssertion("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://zz", g1);
		manager.createVersion(v2);
		rs = engine.getTimestamp("http://terms.example/resource/2008/wbg/term/Customer_ID", "http://metamodel.example/2007/metamodel/wbg/classify", "http://zz", g1, v2);
		print(rs);
	}
	
	/*
	 * test subject with several objects
	 */
	@Ignore
	@Test
	public void test4() throws Exception {	   
		// The subject gets both an object value and a literal on the same property; the literal is
		// then deleted using empty strings for both language and datatype, the same values it was
		// added with.
		manager.addObjectRoleAssertion("http://subject", "http://property", "http://object", g1);
		manager.addDatatypeRoleAssertion("http://subject", "http://property","lexical","","",g1);
		
		manager.deleteDatatypeRoleAssertion("http://subject", "http://property","lexical","","",g1);
		
		// The first query prints every remaining value of that property on the subject, and the
		// second prints every triple in g1.
		String query = "SELECT ?o WHERE { <http://subject> <http://property> ?o. }";
		engine.setDefaultGraph(g1);
		SPARQLResultSet rs = engine.getSPARQLResultSet(query);
		print(rs);
		rs.close();
		query = "SELECT ?s ?p ?o WHERE {?s ?p ?o .}";
		rs = engine.getSPARQLResultSet(query);
		print(rs);
		rs.close();
	}
	
	/*
	 * test a long lexical form, read back and deleted
	 */
	@Ignore
	@Test
	public void test5() throws Exception {
		String lex = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";  
		// The subject and property are the bare names "s" and "p", which the query refers to as
		// <s> and <p>.
		manager.addDatatypeRoleAssertion("s", "p",lex,"","",g1);
		String query = "SELECT ?o WHERE { <s> <p> ?o. }";
		engine.setDefaultGraph(g1);
		SPARQLResultSet rs = engine.getSPARQLResultSet(query);
		while(rs.next()){
			List list = rs.getVariableNameList();
			for(int i=0; i<list.size(); i++){
				// substring(1) drops the first character of each value returned by getString
				// before printing it.
				System.out.println(rs.getString((String) list.get(i)).substring(1));
				// The delete is issued while the result set is still being iterated, using the
				// returned value without its first character as the lexical form.
				manager.deleteDatatypeRoleAssertion("s", "p",rs.getString((String) list.get(i)).substring(1),"","",g1);
			}
		}
		rs.close();
	}
	
	/**
	 * test version 
	 * @throws Exception
	 */
	@Ignore
	@Test
	public void test6() throws Exception {
		// Five versions are created under two different name prefixes, then getVersion is called
		// with one prefix and each returned row is printed.
		manager.createVersion("http://www.vendor.example#v1");
		manager.createVersion("http://www.vendor.example#v2");
		manager.createVersion("http://www.vendor.example#v3");
		manager.createVersion("http://cn.vendor.example#v1");
		manager.createVersion("http://cn.vendor.example#v2");
		ResultSet rs = engine.getVersion("http://www.vendor.example#");
		print(rs);
		rs.close();
	}
	
	
	/**
	 * Maps true to "successfully" and false to "failure" for the log lines.
	 */
	protected String message(boolean flag)
	{
		return flag ? "successfully" : "failure";
	}
	
	/**
	 * For each row, prints every variable's value followed by the variable name in angle brackets,
	 * then "#" to end the row; the variable list is read again on each row, and the result set is
	 * left open for the caller to close.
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
	
	/**
	 * Prints only column 1 of each row, since JDBC columns are numbered from 1, followed by "#".
	 */
	protected void print(ResultSet rs)throws Exception {
		while(rs.next()){
			System.out.println(rs.getString(1) + "#");
		}
	}
	
	/**
	 * Prints the hstart and hend values of the Timestamp on one line.
	 */
	protected void print(Timestamp rs)throws Exception {
		System.out.println("<hstart=" + rs.hstart() + "> <hend= " + rs.hend() + ">");
	}
}
