/*
 * Interns query variables by name, so repeated names share one Variable with a nickname "v0",
 * "v1", … assigned in order of first request.
 */
package com.ibm.iodt.sor.query;

import java.util.HashMap;

public class VariableManager {
	protected HashMap<String, Variable> varMap = new HashMap<String, Variable>();

	protected int uID = 0;

	public synchronized Variable getVariable(String name) {
		Variable v = varMap.get(name);
		if (v == null) {
			v = new Variable(name, "v" + uID++);
			varMap.put(name, v);
		}
		return v;
	}

}
