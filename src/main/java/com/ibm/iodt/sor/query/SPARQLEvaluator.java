/*
 * Runs SPARQL test cases against the store. For each subfolder of the test path it reads the
 * manifest files, turns each entry into an Item naming its data, query and result files, and hands
 * it to dealWithQuery. That method loads the data into one fixed graph, runs the query with all
 * graphs as default, and compares the answer with the expected result parsed by ResultParser. It
 * writes the verdict to stdout, log.txt and queryTable.txt and clears all tables on every return
 * path, so each case starts from an empty store.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.utils.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Vector;

/**
 *
 * Runs manifest-described SPARQL test cases against the store and logs the outcome.
 */

public class SPARQLEvaluator
{
	public static final String graph = "http://graph.example";

	public static final String path = "testcases/testcase/";

	DAO dao;

	SPARQLQueryEngine engine;
	
	PrintStream log;
	
	PrintStream queryTable;

	/**
	 * Sets the configuration file, reinstalls and clears all tables, so data already in the store
	 * is removed whenever an evaluator is created.
	 */
	public SPARQLEvaluator() throws Exception
	{
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install();
		dao = DAO.getInstance("default");
		dao.clearAllTables();
		engine = new SPARQLQueryEngine("default");
		log = new PrintStream("./testcases/log.txt");
		queryTable = new PrintStream("./testcases/queryTable.txt");
	}
	
	/**
	 * Walks one manifest entry's property chain: a type of mf:NegativeSyntaxTest sets
	 * negativeParse; mf:action is either a blank node whose qt:query gives the query file and
	 * whose other properties give the data file, or the query IRI itself; mf:result gives the
	 * result file.
	 */
	Item getItem(Property prop)
	{
		Item item = new Item();
		for (Property p = prop; p != null; p = p.next)
		{
			// The empty else binds to the inner if, so the following else if stays attached to the
			// rdf:type test.
			if (p.predicate.name.equals("rdf:type"))
				if (((Individual)p.object.node).name.equals("mf:NegativeSyntaxTest"))
					item.negativeParse = true;
				else ;
			else if (p.predicate.name.equals("mf:action"))
			{
				if (p.object.node instanceof Blank)
					{	Blank b = (Blank)p.object.node;
					for (Property _p = b.property; _p != null; _p = _p.next)
						if (_p.predicate.name.equals("qt:query"))
							item.queryFile = ((Individual)_p.object.node).name;
						else  item.dataFile = ((Individual)_p.object.node).name;
					}
				else
				item.queryFile = ((Individual)p.object.node).name;
			}
			else if (p.predicate.name.equals("mf:result"))
				item.resultFile = ((Individual)p.object.node).name;
		}
		item.dataFile = (item.dataFile == null) ? null : getCoreStr(item.dataFile);
		item.queryFile = (item.queryFile == null) ? null : getCoreStr(item.queryFile);
		item.resultFile = (item.resultFile == null) ? null : getCoreStr(item.resultFile);
		return item;
	}

	/**
	 * Strips one pair of angle brackets, e.g. <data.ttl> becomes data.ttl; a name without both
	 * brackets is returned unchanged.
	 */
	String getCoreStr(String str)
	{
		if (str.startsWith("<") && str.endsWith(">"))
			return str.substring(1, str.length()-1);
		return str;
	}
	
	/**
	 * Walks the parsed node chain: a tuple whose subject is unnamed or <> contributes each blank
	 * node of its mf:entries list, any other tuple is itself an entry, and prefix nodes are
	 * skipped.
	 */
	Vector<Item> getList(String file)
	throws Exception
	{
		Vector<Item> result = new Vector<Item>();
		Node node = TTLParser.parseNode(file);
		while (node != null)
		{
			if (node instanceof Tuple)
			{
				Tuple t = (Tuple)node;
				Individual subject = t.subject;
				if (subject.name == null || subject.name.equals("<>"))
				{
					for (Property prop = t.property; prop != null; prop = prop.next)
						if (prop.predicate.name.equals("mf:entries") && prop.object.node instanceof Blank)
						{
							for (NodeList bPoint = prop.object; bPoint != null; bPoint = bPoint.next)
							{
								Blank blank = (Blank)bPoint.node;
								result.add(getItem(blank.property));
							}
						}
				}
				else
				{
					result.add(getItem(t.property));
				}
				node = t.next;
			}
			else
				node = ((Prefix)node).next;
		}
		return result;
	}

	public void dealWithQuery(String path, Item item)
	throws Exception
	{
		// The case name is the last segment after splitting on slashes or backslashes, e.g.
		// "testcases/testcase/basic" gives "basic". File paths below are joined with slashes.
		String message = "Path: " + path.split("[\\\\/]")[path.split("[\\\\/]").length-1] + "\t" + item;
		// Writes the case name and its three files as tab-separated fields; the verdict appended
		// later is Correct, Error (result mismatch), Error 2 (parse failure), Error 3 (data load
		// failure) or Error 4 (a negative test that parsed).
		queryTable.print(path.split("[\\\\/]")[path.split("[\\\\/]").length-1] + "\t" + item.dataFile + "\t" + item.queryFile + "\t" + item.resultFile);
		System.out.print(message);
		log.print(message);
		Graph g = dao.createGraph(graph);
		// dealt with data file
		try
		{
			if (item.dataFile != null)
			{
				Triple[] tripleList = TTLParser.parseTriple(path + "/" + item.dataFile);
				for (int i = 0; i < tripleList.length; ++i)
					if (tripleList[i].isLiteral)
					{
						dao.addRelationship(
						dao.createIndividual(tripleList[i].subject, g),
						dao.createProperty(tripleList[i].predicate, (short)16, g),
						dao.createLiteral(tripleList[i].object, tripleList[i].lanTag == null ? "" : tripleList[i].lanTag, tripleList[i].datatype == null ? null : dao.createDatatype(tripleList[i].datatype)), g);
					}
					else
						dao.addRelationship(
						dao.createIndividual(tripleList[i].subject, g),
						dao.createProperty(tripleList[i].predicate, (short)32, g),
						dao.createIndividual(tripleList[i].object, g), g);
			}
		}
		catch (Exception e)
		{
			System.out.println("\tUnmatched!(Data Insertion Error)");
			log.println("\tUnmatched!(Data Insertion Error)");
			queryTable.println("\tError 3");
			// Clears the tables before the early return so the next case does not see partial
			// data.
			dao.clearAllTables();
			e.printStackTrace();
			return;
		}

		BufferedReader reader = new BufferedReader(new FileReader(path + "/" + item.queryFile));

		String content = "";
		String line = null;

		try
		{
		while ((line = reader.readLine()) != null)
		{
			// Drops whole lines whose trimmed text starts with #; a comment after code on the same
			// line is kept.
			if (line.trim().startsWith("#")) continue;
			content += line + "\n";
		}
		}
		finally
		{
			reader.close();
		}

		SPARQLResultSet rs = null;
		try
		{
			engine.setDefaultGraph(dao.selectAllGraphs());
			rs = engine.getSPARQLResultSet(content);
		}	
		catch (Exception e)
		{
			// For a negative syntax test a parse failure is the expected outcome and counts as a
			// match.
			if (item.negativeParse)
			{
				message = "\tMatched!";
				queryTable.println("\tCorrect");
			}
			else
			{
				message = "\tUnmatched!(Parsing Error!)";
				queryTable.println("\tError 2");
			}
			System.out.println(message);
			log.println(message);
			dao.clearAllTables();
			e.printStackTrace();
			return;
		}

		// negative parse test
		if (item.negativeParse)
		{
			message = "\tUnmatched!(Negative Parsing Error!)";
			System.out.println(message);
			log.println(message);
			queryTable.println("\tError 4");
			dao.clearAllTables();
			return;
		}

		String resStr = null;

		// Result files whose name contains sort are compared row by row in order; all others
		// ignore row order. Without a result file, a query that runs counts as a match.
		if (item.resultFile != null)
		{
			// Building the ResultSet reads and closes rs.
			ResultSet result = new ResultSet(rs);

			ResultSet standardResult = ResultParser.parseFile(path + "/" + item.resultFile);
			
			if ((!item.resultFile.contains("sort") && result.equals(standardResult)) 
					|| 
				(item.resultFile.contains("sort") && result.equalsByOrder(standardResult)))
			{
				message  ="\tMatched!";
				queryTable.println("\tCorrect");
			}
			else
			{
				message  ="\tUnmatched!(Inconsistent with standard result)";
				queryTable.println("\tError");
			}
			resStr = "\tResult:\n\t\t" + result + "\n###Standard Result:\n\t\t" + standardResult + "\n";
		}
		else
		{
			message = "\tMatched!";
			queryTable.println("\tCorrect");
		}

		System.out.println(message);
		log.println(message);
		// The tables are cleared before the result dump is printed.
		dao.clearAllTables();
		if (resStr != null)
		{
			System.out.print(resStr);
			log.print(resStr);
		}
	}

	/**
	 * Only folders one level below the test path are searched, and any file whose name contains
	 * manifest is read as a manifest.
	 */
	public void run() throws Exception
	{
		File root = new File(path);
		File[] folks = root.listFiles();
		for (int i = 0; i < folks.length; ++i)
			if (folks[i].isDirectory())
			{
				File[] files = folks[i].listFiles();
				for (int j = 0; j < files.length; ++j)
					if (files[j].getName().contains("manifest"))
					{
						Vector<Item> items = getList(files[j].getAbsolutePath());
						for (int k = 0; k < items.size(); ++k) dealWithQuery(folks[i].getAbsolutePath(), items.elementAt(k));
					}
			}
	}
	
	/**
	 * Runs one case without a manifest; negativeParse keeps its default, so a parse failure counts
	 * as an error.
	 */
	public void testSingle(String path, String dataFile, String queryFile, String resultFile) throws Exception
	{
		Item item = new Item();
		item.dataFile = dataFile;
		item.queryFile = queryFile;
		item.resultFile = resultFile;
		dealWithQuery(path, item);
	}

	public static void main(String args[]) throws Exception
	{
		SPARQLEvaluator evaluator = new SPARQLEvaluator();
		evaluator.run();
	}
}
