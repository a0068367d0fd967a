/*
 * Reads an expected-result file for a SPARQL test and turns it into a ResultSet, choosing a parser
 * by the file's suffix: Turtle result-set graphs, XML results, one-line JSON boolean results, or
 * RDF/XML result-set graphs. The table parsers first map each variable name to a column index,
 * then fill one String row per solution. In these rows IRIs are stored bare, and literals are
 * wrapped in double quotes with an optional ^^<datatype> and @lang suffix. The XML parser also
 * marks blank nodes with a _: prefix. A file that holds a boolean element gives a boolean
 * ResultSet instead.
 */
package com.ibm.iodt.sor.query;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * 
 * resultset Parser
 * resultset: standard result files (result.srx / result.ttl / result.rdf / result.srj),
 *            parsed into a String[][] table or a boolean
 * 
 */
public class ResultParser
{
	/**
	 * Dispatches on the name's ending only; any other suffix, e.g. result.json, returns null
	 * rather than throwing.
	 */
	public static ResultSet parseFile(String file) throws Exception
	{
		if (file.endsWith(".srx"))
			return parseSRXFile(file);
		else if (file.endsWith(".ttl"))
			return parseTTLFile(file);
		else if (file.endsWith(".srj"))
			return parseSRJFile(file);
		else if (file.endsWith(".rdf"))
			return parseRDFFile(file);
		return null;
	}
	
	/**
	 * Predicate IRIs of the result-set vocabulary, which parseTTLFile compares against each
	 * triple's predicate as whole strings.
	 */
	final public static String resStr = 
		"http://www.w3.org/2001/sw/DataAccess/tests/result-set#resultVariable";
	final public static String solStr = 
		"http://www.w3.org/2001/sw/DataAccess/tests/result-set#solution";
	final public static String binStr = 
		"http://www.w3.org/2001/sw/DataAccess/tests/result-set#binding";
	final public static String varStr = 
		"http://www.w3.org/2001/sw/DataAccess/tests/result-set#variable";
	final public static String valStr = 
		"http://www.w3.org/2001/sw/DataAccess/tests/result-set#value";

	/**
	 * Works in nested scans over the whole triple array: resultVariable triples fix the column
	 * order, each solution triple opens a row, and for each binding of that solution every triple
	 * is scanned again to find its variable and value.
	 */
	public static ResultSet parseTTLFile(String file) throws Exception
	{
		Triple[] tripleList   = TTLParser.parseTriple(file);
		Hashtable<String, Integer> table  = new Hashtable<String, Integer>();
		int    l  = 0;
		Vector<String> varName  = new Vector<String>();

		for (int i = 0; i < tripleList.length; ++i)
		{
			if (tripleList[i].predicate.equals(resStr))
			{
				// Columns follow the order of appearance; a repeated variable name overwrites its
				// map entry but still adds a column.
				table.put(tripleList[i].object, l);
				varName.add(tripleList[i].object);
				l++;
			}
		}

		Vector<String[]> result = new Vector<String[]>();
		for (int i = 0; i < tripleList.length; ++i)
		{
			if (tripleList[i].predicate.equals(solStr))
			{
				// Slots for variables the solution does not bind stay null.
				String[] res = new String[l];
				String obj = tripleList[i].object;	

				for (int j = 0; j < tripleList.length; ++j)
				{
					// Triples with a null subject are skipped so that equals is never called on
					// null.
					if (tripleList[j].subject != null && tripleList[j].subject.equals(obj) && tripleList[j].predicate.equals(binStr))
					{
						String _obj = tripleList[j].object;
						String  _var = null;
						String  _val = null;
						for (int k = 0; k < tripleList.length; ++k)
						{
							if (tripleList[k].subject != null && tripleList[k].subject.equals(_obj))
							{
								if (tripleList[k].predicate.equals(varStr))
									_var = tripleList[k].object; 
								if (tripleList[k].predicate.equals(valStr))
								{
									_val = tripleList[k].object;
									// Builds the same form as parseSRXFile so tables from
									// different formats compare equal, e.g. object hi with
									// language tag en becomes "hi"@en.
									if (tripleList[k].isLiteral)
										_val = "\"" + _val + "\"";
									if (tripleList[k].datatype != null)
										_val += "^^" + "<" + tripleList[k].datatype + ">";
									if (tripleList[k].lanTag != null)
										_val += "@" + tripleList[k].lanTag;
								}
							}
						}
						// If a binding's variable was never declared by a resultVariable triple,
						// table.get returns null and unboxing it throws NullPointerException.
						res[table.get(_var)] = _val;
					}
				}
				result.add(res);
			}
		}
		return new ResultSet(varName.toArray(new String[varName.size()]),
				result.toArray(new String[result.size()][]));
	}

	/**
	 * Recognises only ASK results, and only when the first line exactly matches one of two compact
	 * JSON texts; any other content returns null, and an empty file makes readLine return null so
	 * line.equals throws.
	 */
	public static ResultSet parseSRJFile(String file) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		try
		{
			line = reader.readLine();
		}
		finally
		{
			reader.close();
		}
		if (line.equals("{\"head\":{},\"boolean\":true}"))
			return new ResultSet(true);
		else
			if (line.equals("{\"head\":{},\"boolean\":false}"))
				return new ResultSet(false);
		return null;
	}
	
	/**
	 * parse SRX file
	 */
	public static ResultSet parseSRXFile(String fileName) throws Exception
	{
		Hashtable<String, Integer> table  = new Hashtable<String, Integer>();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new File(fileName));
		Element root = doc.getDocumentElement();

		// The head element is looked up before the boolean check but is only used for table
		// results.
		Element headNode = (Element)root.getElementsByTagName("head").item(0);
		
		org.w3c.dom.NodeList tlist = root.getElementsByTagName("boolean");
		
		// Any text other than exactly true, such as TRUE or true padded with whitespace, is read
		// as false.
		if (tlist.getLength() > 0)
		{
			String s = tlist.item(0).getTextContent();
			if (s.equals("true"))
				return new ResultSet(true);
			else
				return new ResultSet(false);
		}
		
		Element resultsNode = (Element)root.getElementsByTagName("results").item(0);
		
		// Column order follows the variable elements under head; the map lets bindings, which may
		// come in any order, find their column.
		org.w3c.dom.NodeList variableNodes = headNode.getElementsByTagName("variable");
		Vector<String> varName  = new Vector<String>();
		
		for (int i = 0; i < variableNodes.getLength(); ++i)
		{
			table.put(((Element)variableNodes.item(i)).getAttribute("name"), i);
			varName.add(((Element)variableNodes.item(i)).getAttribute("name"));
		}
		
		org.w3c.dom.NodeList resList   = resultsNode.getElementsByTagName("result");
		String[][] result  = new String[resList.getLength()][variableNodes.getLength()];
		
		for (int i = 0; i < resList.getLength(); ++i)
		{
			org.w3c.dom.NodeList bindingList = ((Element)resList.item(i)).getElementsByTagName("binding");
			for (int j = 0; j < bindingList.getLength(); ++j)
			{
				org.w3c.dom.NodeList uriList     = ((Element)bindingList.item(j)).getElementsByTagName("uri");
				org.w3c.dom.NodeList literalList = ((Element)bindingList.item(j)).getElementsByTagName("literal");
				org.w3c.dom.NodeList bnodeList   = ((Element)bindingList.item(j)).getElementsByTagName("bnode");
				Element e = null;
				// A binding name that head does not declare makes table.get return null, which
				// throws on unboxing.
				int     k = table.get(((Element)bindingList.item(j)).getAttribute("name"));
				// One uri child selects the IRI branch, otherwise one literal child; anything else
				// is handled as a blank node, so a binding with none of these throws when item(0)
				// is null.
				if (uriList.getLength() == 1)
				{
					e  = (Element)uriList.item(0);
					result[i][k] = e.getFirstChild().getTextContent();
				}
				else if (literalList.getLength() == 1)
				{
					e  = (Element)literalList.item(0);
					// An empty literal element has no child and gives "" (two quote characters).
					if (e.getFirstChild() == null)
						result[i][k] = "\"\"";
					else
						result[i][k] = "\"" + e.getFirstChild().getTextContent()+"\"";
					
					// getAttribute returns an empty string for an absent attribute, so only a
					// present datatype adds a suffix, e.g. 5 with an integer datatype gives
					// "5"^^<that IRI>.
					String type = e.getAttribute("datatype");
					if (!type.equals(""))
					{
						result[i][k] += "^^<" + type + ">";
					}
					// The attribute is looked up by its prefixed name because the default
					// DocumentBuilderFactory is not namespace aware.
					String lan = e.getAttribute("xml:lang");
					
					if (!lan.equals(""))
					{
						result[i][k] += "@" + lan;
					}
				}
				else
				{
					e  = (Element)bnodeList.item(0);
					result[i][k] = "_:" + e.getFirstChild().getTextContent();
				}
			}
		}
		return new ResultSet(varName.toArray(new String[varName.size()]), result);
	}
	
	public static ResultSet parseRDFFile(String fileName) throws Exception
	{
		Hashtable<String, Integer> table  = new Hashtable<String, Integer>();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new File(fileName));
		Element root = doc.getDocumentElement();

		
		org.w3c.dom.NodeList tlist = root.getElementsByTagName("boolean");
		
		if (tlist.getLength() > 0)
		{
			String s = tlist.item(0).getTextContent();
			if (s.equals("true"))
				return new ResultSet(true);
			else
				return new ResultSet(false);
		}
		// Element names are matched with the rs: prefix as literal text, so the same vocabulary
		// written under another prefix is not found.
		Element resultsNode = (Element)root.getElementsByTagName("rs:ResultSet").item(0);		
		// Variables are collected from the whole document, not only from inside the ResultSet
		// element.
		org.w3c.dom.NodeList variableNodes = root.getElementsByTagName("rs:resultVariable");
		Vector<String> varName  = new Vector<String>();
		
		for (int i = 0; i < variableNodes.getLength(); ++i)
		{
			String content = variableNodes.item(i).getTextContent();
			table.put(content, i);
			varName.add(content);
		}
		
		org.w3c.dom.NodeList resList   = resultsNode.getElementsByTagName("rs:solution");
		String[][] result  = new String[resList.getLength()][variableNodes.getLength()];
		
		for (int i = 0; i < resList.getLength(); ++i)
		{
			org.w3c.dom.NodeList bindingList = ((Element)resList.item(i)).getElementsByTagName("rs:binding");
			for (int j = 0; j < bindingList.getLength(); ++j)
			{
			    org.w3c.dom.NodeList literalList = ((Element)bindingList.item(j)).getElementsByTagName("rs:value");
				Element e = null;
				// The column comes from the text of the binding's first rs:variable child.
				int     k = table.get(((Element)bindingList.item(j)).getElementsByTagName("rs:variable").item(0).getTextContent());
				e  = (Element)literalList.item(0);
				// A value with rdf:resource is an IRI and is stored bare; otherwise it is a quoted
				// literal with an optional ^^<datatype>, and no language tag is read in this
				// format.
				if (e.getAttribute("rdf:resource").equals(""))
				{
					if (e.getFirstChild() == null)
						result[i][k] = "\"\"";
					else
						result[i][k] = "\"" + e.getFirstChild().getTextContent()+"\"";
					
					String type = e.getAttribute("rdf:datatype");
					if (!type.equals(""))
					{
						result[i][k] += "^^<" + type + ">";
					}
				}
				else
					result[i][k] = e.getAttribute("rdf:resource");
			}
		}
		return new ResultSet(varName.toArray(new String[varName.size()]), result);
	}
	
	/**
	 * Prints each plain file's path and its parsed result; subfolders are skipped.
	 */
	public static void main(String[] args) throws Exception
	{
		File[] files = (new File("./testcases/rq/")).listFiles();
		
		for (int f = 0; f < files.length; ++f)
		{
			if (files[f].isFile())
			{
				System.out.println(files[f].getAbsolutePath());
				ResultSet result = parseFile(files[f].getAbsolutePath());
				System.out.println(result);
			}
		}
	}
}
