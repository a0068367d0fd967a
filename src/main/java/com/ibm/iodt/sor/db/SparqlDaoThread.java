/*
 * Runs each query file listed in TestUtil.sparql in order against an engine opened with "default".
 * It writes every result row to the output stream, then the total elapsed time. The file
 * constructor opens that stream. The finally block closes the engine and stream, so one object
 * serves a single run.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.query.SPARQLResultSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.List;

public class SparqlDaoThread extends Thread {
	private SPARQLQueryEngine engine;
	private PrintStream out;

	public SparqlDaoThread() throws Exception {
		engine = new SPARQLQueryEngine("default");
	}

	public SparqlDaoThread(String file) throws Exception {
		this();
		out = new PrintStream(new FileOutputStream(new File(file)));
	}

	public void run() {
		SPARQLResultSet rs = null;
		try {
			long t1 = System.currentTimeMillis();
			int count = TestUtil.sparql.length;
			for (int i = 0; i < count; i++) {
				// each entry names a file holding the query text
				rs = engine.getSPARQLResultSet(getSparql(TestUtil.sparql[i]));
				print(rs);
				rs.close();
				rs = null;
			}
			out.println("------------------------------------------");
			// Elapsed milliseconds divided by 1000.0 keep the fraction, e.g. 2500 ms prints 2.5
			// seconds.
			out.println((System.currentTimeMillis() - t1) / 1000.0 + " seconds");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The result set is set to null after each normal close, so only one left open by an
			// exception is closed here.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				engine.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (out != null)
				out.close();
		}
	}

	/**
	 * Lines are joined with a line break after each, so a query may spread over several lines.
	 */
	private String getSparql(String file) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String str = "";
		String line;
		while ((line = reader.readLine()) != null) {
			str += line + "\n";
		}
		reader.close();
		return str;
	}

	private void print(SPARQLResultSet rs) throws Exception {
		while (rs.next()) {
			// Each row prints as value<name> for every variable, then a "#" marker.
			List<String> list = rs.getVariableNameList();
			for (int i = 0; i < list.size(); i++)
				out.print(rs.getString(list.get(i)) + "<" + list.get(i) + ">" + "   ");
			out.println("#");
		}
	}
}
