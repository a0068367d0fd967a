/*
 * Holds a query outcome either as a table of string rows with column names or as an ASK boolean; a
 * null listVal marks the boolean form. Instances come from ResultParser or from a SPARQLResultSet.
 * equals and equalsByOrder compare an actual result against an expected one, matching columns by
 * name and treating any two values that start with _: as equal.
 */
package com.ibm.iodt.sor.query;

import java.util.List;
import java.util.Vector;

/**
 * 
 * RDF store result data structure
 * 
 */
public class ResultSet
{
	/**
	 * A null slot means the variable is unbound in that row; a null field means the result is the
	 * boolean.
	 */
	public String[][] listVal;

	public String[]   varName;

	public boolean    boolVal;

	/**
	 * Constructor.
	 * 
	 * @param varName
	 *            variable array of the result set
	 * @param strs
	 *            value array of the result set
	 */
	ResultSet(String[] varName, String[][] strs)
	{
		listVal = strs;
		this.varName = varName;
	}

	/**
	 * Constructor.
	 * 
	 * @param boolVal
	 *            boolean result of an ASK query
	 */
	ResultSet(boolean boolVal)
	{
		listVal = null;
		this.boolVal = boolVal;
	}

	/**
	 * Constructor.
	 * 
	 * @param rs
	 *            query result to copy; it is closed after reading
	 */
	ResultSet(SPARQLResultSet rs) throws Exception
	{
		// Reads every row and then closes rs, so the source result set cannot be read again
		// afterwards.
		if (!rs.isAsk())
		{
			List<String> varList = rs.getVariableNameList();
			varName = new String[varList.size()];
			for (int i = 0; i < varList.size(); ++i)
				varName[i] = varList.get(i);
			Vector<String[]> result = new Vector<String[]>();
			// The row width comes from the result function list, not from the number of variable
			// names.
			int size = rs.getResultFunctionList().size();
			while (rs.next())
			{
				String[] strs = new String[size];
				for (int i = 0; i < size; ++i)
					strs[i] = rs.getString(i);
				result.add(strs);
			}
			rs.close();
			listVal = result.toArray(new String[result.size()][]);
		}
		else
		{
			listVal = null;
			boolVal = rs.getAskResult();
		}
	}
	
	public boolean isAsk()
	{
		if (listVal == null)
			return true;
		return false;
	}

	/**
	 * Compares rows without regard to order: each row i of other is paired with the first unused
	 * row j of this one whose every column agrees, looking the column up in other by name. A
	 * column missing from other, or any row of other left without a partner, returns false. For
	 * example, _:b0 and _:x count as equal.
	 */
	public boolean equals(ResultSet other) throws Exception
	{
		if (other == null)
			return false;
		if (!other.isAsk() && !isAsk())
		{
			if (other.listVal.length != listVal.length)
				return false;

			// Marks rows of this table already paired, so two identical rows in other cannot both
			// pair with the same row here.
			boolean matched[] = new boolean[other.listVal.length];
			for (int i = 0; i < listVal.length; ++i)
			{
				int j = 0;
				for (j = 0; j < listVal.length; ++j)
					if (!matched[j])
					{
						int k = 0;
						for (k = 0; k < listVal[j].length; ++k)
						{
							int kk = other.getColumn(varName[k]);
							if (kk == -1)
								break;
							if (listVal[j][k] != null && other.listVal[i][kk] != null)
							{
								if (! (listVal[j][k].startsWith("_:") && other.listVal[i][kk].startsWith("_:")))
									if (!listVal[j][k].equals(other.listVal[i][kk]))
										break;
							}
							else
								if (listVal[j][k] != other.listVal[i][kk])
									break;
						}
						if (k >= listVal[j].length)
						{
							matched[j] = true;
							break;
						}
					}
				if (j >= listVal.length)
					return false;
			}
			return true;
		}
		else if (other.isAsk() && isAsk() && boolVal == other.boolVal)
			return true;
		else
			return false;
	}

	/**
	 * Uses the same per-cell rules as equals, but compares row i only with row i.
	 */
	public boolean equalsByOrder(ResultSet other)
	throws Exception
	{
		if (other == null)
			return false;
		if (!other.isAsk() && !isAsk())
		{
			if (other.listVal.length != listVal.length)
				return false;

			for (int i = 0; i < listVal.length; ++i)
			{
				int k = 0;
				for (k = 0; k < listVal[i].length; ++k)
				{
						int kk = other.getColumn(varName[k]);
						if (kk == -1)
							break;
						if (listVal[i][k] != null && other.listVal[i][kk] != null)
						{
							if (! (listVal[i][k].startsWith("_:") && other.listVal[i][kk].startsWith("_:")))	
								if (!listVal[i][k].equals(other.listVal[i][kk]))
									break;
						}
						else if (listVal[i][k] != other.listVal[i][kk])
							break;
				}
				if (k < listVal[i].length)
					return false;
			}
			return true;
		}
		else if (other.isAsk() && isAsk() && boolVal == other.boolVal)
			return true;
		else
			return false;
	}

	
	/**
	 * Linear search by exact name; -1 when the name is absent.
	 */
	public int getColumn(String colName)
	{
		for (int i = 0; i < varName.length; ++i)
			if (colName.equals(varName[i]))
				return i;
		return -1;
	}

	@Override
	public String toString()
	{
		if (listVal == null)
			return boolVal ? "true" : "false";
		String res = "\t[";
		for (int i = 0; i < varName.length; ++i)
			res += varName[i] + " ";
		res += "]\n";
		for (int i = 0; i < listVal.length; ++i)
		{
			res += "\t";
			for (int j = 0; j < listVal[i].length; ++j)
				res += listVal[i][j] + " ";
			res += "\n";
		}
		return res;
	}
}
