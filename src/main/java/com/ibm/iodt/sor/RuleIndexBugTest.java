/*
 * Runs ten JUnit cases that load the same ontology documents into one graph URI while creating and
 * removing the rule index at different points, so the resulting store contents can be compared
 * across orderings. Every case loads univ-bench-lite.owl and then the first two TestUtil.abox
 * entries. Every case ends with removeRuleIndex, then statTbox and statAbox, which append table
 * statistics to testcases/output/caseN.txt. Cases 3 to 7 wrap some steps in setBatchMode(true),
 * startTransaction, commit and setBatchMode(false), in that order. Config.uninstall and
 * Config.install run before each case.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 测试规则索引代码
 */
public class RuleIndexBugTest {
	/**
	 * Held in a static field but replaced by a new instance in setUp before every test, so no case
	 * reuses another case's manager.
	 */
	private static OntologyStoreManager manager;
	
	/**
	 * Runs once per class: the configuration file must be set before setUp calls Config.install,
	 * and the relative path is resolved against the working directory.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
	}
	
	@Before
	public void setUp() throws Exception {
		// Uninstall comes first so that whatever the previous case installed is taken down before
		// a new install is made for this case.
		Config.uninstall();
		Config.install();
		manager = new OntologyStoreManager();
	}
	
	/**
	 * 分2次读入3个本体，有创建规则索引操作
	 */
	@Test
	public void case0() throws Exception{
		// FileOutputStream throws FileNotFoundException if testcases/output does not exist, and it
		// truncates an existing case file on each run.
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case0.txt"));
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		
		// Loads only TestUtil.abox[0] and abox[1]; the array must hold at least two entries or
		// indexing throws ArrayIndexOutOfBoundsException.
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0); 
		}
		// The index is built after all three loads and removed straight away, so the statistics
		// show what removal leaves behind.
		manager.createRuleIndex(null, "http://store.example/sor/test");
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	/**
	 * 分2次读入3个本体，创建规则索引操作在读入前
	 */
	@Test
	public void case1() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case1.txt"));
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		// Here the index already exists while the two abox documents are loaded, so those loads
		// run against an indexed graph.
		manager.createRuleIndex(null, "http://store.example/sor/test");
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0); 
		}
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	/**
	 * 分2次读入3个本体，每次读入分别创建规则索引
	 */
	@Test
	public void case2() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case2.txt"));
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0);
			// Creating the index after each load means it is created twice with no removal in
			// between.
			manager.createRuleIndex(null, "http://store.example/sor/test");
		}
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	
	/**
	 * 分2次读入3个本体，读入后创建规则索引，在同一事务中提交
	 */
	@Test
	public void case3() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case3.txt"));
		// Batch mode is switched on before startTransaction and off only after commit, so all
		// three loads and the index creation share one transaction.
		manager.setBatchMode(true);
		manager.startTransaction();
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0); 
		}
		manager.createRuleIndex(null, "http://store.example/sor/test");
		manager.commit();	
		manager.setBatchMode(false);
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Test
	public void case4() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case4.txt"));
		manager.setBatchMode(true);
		manager.startTransaction();
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		// Only the schema load and index creation are inside the transaction; the abox loads below
		// run after batch mode is turned off.
		manager.createRuleIndex(null, "http://store.example/sor/test");
		manager.commit();	
		manager.setBatchMode(false);
		
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0); 
		}
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Test
	public void case5() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case5.txt"));
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		
		manager.setBatchMode(true);
		manager.startTransaction();
		// The index is created inside the transaction before the abox loads, which also run in
		// that same transaction.
		manager.createRuleIndex(null, "http://store.example/sor/test");
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0); 
		}
		manager.commit();	
		manager.setBatchMode(false);
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Test
	public void case6() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case6.txt"));
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		for(int i=0, size=2; i<size; i++) {
			// Each iteration opens and commits its own transaction, so two separate transactions
			// each hold one load and one index creation.
			manager.setBatchMode(true);
			manager.startTransaction();
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0);
			manager.createRuleIndex(null, "http://store.example/sor/test");
			manager.commit();	
			manager.setBatchMode(false);
		}
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Test
	public void case7() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case7.txt"));
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		for(int i=0, size=2; i<size; i++) {
			manager.setBatchMode(true);
			manager.startTransaction();
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0);
			manager.createRuleIndex(null, "http://store.example/sor/test");
			manager.commit();	
			manager.setBatchMode(false);
		}
		// The second pass reloads the same two abox files outside batch mode and recreates the
		// index after each, so the store receives each document twice.
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0);
			manager.createRuleIndex(null, "http://store.example/sor/test");
		}
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Test
	public void case8() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case8.txt"));
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		manager.createRuleIndex(null, "http://store.example/sor/test");
		for(int i=0, size=2; i<size; i++) {
			
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0);
			manager.createRuleIndex(null, "http://store.example/sor/test");
		}
		// These repeat loads of the same files happen with an index already in place and no
		// further creation.
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0);
		}
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Test
	public void case9() throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/case9.txt"));
		// The index is created before any document is loaded, on a graph that holds no data yet.
		manager.createRuleIndex(null, "http://store.example/sor/test");
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 0);
		for(int i=0, size=2; i<size; i++) {
			
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", 0);
		}
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	/**
	 * Wraps the TestUtil.statTbox output between a titled separator and a closing rule plus a
	 * blank line, so sections stay apart in the case file.
	 */
	public void statTbox(PrintStream out) throws SQLException, SORException{
		out.println("-----------------tbox statistic------------------");
		TestUtil.statTbox(out, 0, Config.getConnection());
		out.println("-------------------------------------------------");
		out.println();
	}
	
	/**
	 * Same layout as statTbox for the abox section; each case calls statTbox first, so tbox
	 * figures precede abox ones.
	 */
	public void statAbox(PrintStream out) throws SQLException, SORException{
		out.println("-----------------abox statistic------------------");
		TestUtil.statAbox(out, 0, Config.getConnection());
		out.println("-------------------------------------------------");
		out.println();
	}
	
}
