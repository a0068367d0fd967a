/*
 * Holds one test case's data, query and result file names plus a negativeParse flag defaulting to
 * false; toString prints them tab-separated.
 */
package com.ibm.iodt.sor.query;

class Item {
	String dataFile;
	String queryFile;
	String resultFile;
	boolean negativeParse = false;

	@Override
	public String toString() {
		return new StringBuilder().append("Data: ").append(dataFile).append("\tQuery: ").append(queryFile).append("\tResult: ")
				.append(resultFile).toString();
	}
}
