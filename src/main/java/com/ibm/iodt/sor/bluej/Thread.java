/*
 * Abstract Runnable base for concurrent query threads; each instance sets the configuration and
 * opens its own manager and engine. Subclasses run q1 or q2 and pass the rows to print. Within
 * this package the name Thread resolves to this type, not java.lang.Thread.
 */
package com.ibm.iodt.sor.bluej;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;
import java.util.List;

/**
 * Main thread for multiple thread environment
 */
public abstract class Thread implements Runnable
{
	protected OntologyStoreManager manager;
	protected SPARQLQueryEngine engine;
	protected String q1 = "select ?s ?p ?o where {?s ?p ?o.}";
	protected String q2 = "select ?s where {?s ?p ?o.}";
	
	public Thread() throws Exception {
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		manager = new OntologyStoreManager();
		engine = new SPARQLQueryEngine("default");
		// The engine's default graph is set to every named graph the manager reports, so q1 and q2
		// query across all of them.
		engine.setDefaultGraph(manager.getAllNamedGraphs());
	}
	/**
	 * print all the result
	 * @param rs query result
	 * @throws Exception
	 */
	public void print(SPARQLResultSet rs) throws Exception 
	{
		while (rs.next()) {
			List<String> list = rs.getVariableNameList();
			for (int j = 0; j < list.size(); j++) {
				System.out.print(rs.getString(list.get(j))+"<"+ list.get(j)+ ">"+ "   ");
			}
			System.out.println("#");
		}
	}
}
