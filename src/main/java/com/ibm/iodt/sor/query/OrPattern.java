package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.QueryDAO;
import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.SelectStatementUnion;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class representing pattern formed as a disjunction of patterns (i.e. a UNION of pattern groups).
 */
public class OrPattern extends Pattern
{
	/** The list of patterns in this object */
	protected List<Pattern> patternList = new ArrayList<Pattern>();

	public void addPattern(Pattern pattern)
	{
		patternList.add(pattern);
	}
	
	/**
	 * Method for getting the list of Pattern objects that make up this OrPattern
	 * 
	 * @return  a List of Pattern objects which make up this OrPattern 
	 */
	public List<Pattern> getPatternList()
	{
		return patternList;
	}
	
	// inherit javadoc.  Special implementation for OrPatterns
	public SelectStatement toSQL(Graph[] graph, Graph[] namedGraph, Version version) throws SORException, SQLException
	{
		varTypeMap.clear();
		varNullableMap.clear();
		
		if(patternList.size()==0)
		{
			// create dummy datatable for output dummy data
			SelectStatementBasic s = new SelectStatementBasic();
			AbstractTableSingle tableDummy = (AbstractTableSingle) dao.getTableByName("dummy").getTable(graph, version);
			s.addFrom(tableDummy);
			s.addResult(tableDummy.getColumn("dummyid"));
			return s;
		}
		else if(patternList.size()==1)
		{
			SelectStatement statement = patternList.get(0).toSQL(graph, namedGraph, version);
			varTypeMap.putAll(patternList.get(0).getVariableTypeMap());
			varNullableMap.putAll(patternList.get(0).varNullableMap);
			return statement;
		}
		else
		{
			SelectStatement[] statements = new SelectStatement[patternList.size()];
			SelectStatementUnion union = new SelectStatementUnion();
			
			for(int i = 0; i < patternList.size(); i++)
			{
				Pattern p = patternList.get(i);
				statements[i] = p.toSQL(graph, namedGraph, version);
				
				// add varTypeMap of the pattern to this object
				Iterator<Map.Entry<Variable, Integer>> iter = p.getVariableTypeMap().entrySet().iterator();
				while(iter.hasNext())
				{
					Map.Entry<Variable, Integer> entry = iter.next();
				
					Variable var = entry.getKey();
					int type = entry.getValue();
					
					if(varTypeMap.containsKey(var))
					{
						varTypeMap.put(var, getVariableType(var) | type);
					}
					else
					{
						varTypeMap.put(var, type);
					}
				}
			}
		
			// make every union branch return a column for each variable from varTypeMap
			Variable[] variables = (Variable[])varTypeMap.keySet().toArray(new Variable[0]);
			
			for(int i = 0; i < patternList.size(); i++)
			{
				TableSubQuery t = new TableSubQuery("u"+i,statements[i]);
				SelectStatementBasic s = new SelectStatementBasic();
				s.addFrom(t);
				
				if(variables.length!=0)
				{
					Map<Variable, Integer> map = patternList.get(i).getVariableTypeMap();
					for(int j=0;j<variables.length;j++)
					{
						if(map.containsKey(variables[j])) 
						{
							s.addResult(t.getColumn(variables[j].getNickName()));
							
							if(i==0)
								setVariableNullable(variables[j],patternList.get(i).getVariableNullable(variables[j]));
							else
								setVariableNullable(variables[j],getVariableNullable(variables[j]) | patternList.get(i).getVariableNullable(variables[j]));
						}
						else // add a null column for that variable since it doesn't exist in this union pattern
						{
							s.addResult(new SQLExpressionNull(1),variables[j].getNickName());
							setVariableNullable(variables[j],true);
						}
					}
				}
				else // boolean query
				{
					s.addResult(new SQLExpressionConstant(0),"dummyid");
				}
				
				union.addSubQuery(s);
			}
			// UNION ALL
			union.setAll(true);
			
			return union;
		}
	}

	// inherit javadoc
	public void setDAO(QueryDAO dao) 
	{
		this.dao = dao; 
		for(int i = 0; i < patternList.size(); i++)
			patternList.get(i).setDAO(dao);
	}

	// inherit javadoc
	public void setInference(boolean isInference) 
	{
		this.isInference = isInference; 
		for(int i = 0; i < patternList.size(); i++)
			patternList.get(i).setInference(isInference);
	}
	
	// inherit javadoc.  Not implemented for OrPatterns
	public String toSQLQuery(String query, VarOrTerm graphTerm, String namedGraphTerm) 
	{
		return null;
	}
	
	// inherit javadoc.  Not implemented for OrPatterns
	public void setPatternVariables(VarOrTerm graphTerm, int patternNumber)
	{
	}
	
	// inherit javadoc
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("{ ");
		for(int i=0;i<patternList.size();i++)
		{
			if(i>0) sb.append("UNION ");
			sb.append(patternList.get(i));
			sb.append(" ");
		}
		sb.append("}");
		
		return sb.toString();
	}
}
