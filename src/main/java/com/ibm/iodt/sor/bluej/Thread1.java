/*
 * Runs q1, which selects every subject, predicate and object, prints the rows, then closes the
 * result set.
 */
package com.ibm.iodt.sor.bluej;

import com.ibm.iodt.sor.query.SPARQLResultSet;

public class Thread1 extends Thread {
	
	public Thread1() throws Exception {
		super();
	}

	@Override
	public void run() {
		try {
			SPARQLResultSet rs = engine.getSPARQLResultSet(q1);
			print(rs);
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
