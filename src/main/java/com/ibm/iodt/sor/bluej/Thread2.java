/*
 * Runs q2, which selects only subjects, prints the rows, then closes the result set.
 */
package com.ibm.iodt.sor.bluej;

import com.ibm.iodt.sor.query.SPARQLResultSet;

public class Thread2 extends Thread {

	public Thread2() throws Exception {
		super();
	}

	@Override
	public void run() {
		try {
			SPARQLResultSet rs = engine.getSPARQLResultSet(q2);
			print(rs);
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
