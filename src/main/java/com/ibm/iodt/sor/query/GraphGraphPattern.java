/*
 * Translates a GRAPH pattern, an inner AndPattern scoped by a graph URI or a graph variable, into
 * SQL. For a URI, the inner pattern is compiled against that named graph plus the graphs
 * dao.selectInferenceResult returns for it. For a variable, this is done for each named graph, and
 * the branches are combined in a UNION that binds the variable to each graph's ID. toSQL fills
 * varTypeMap and varNullableMap from the inner pattern, so they are meaningful only after it runs.
 * dao must be set first; setDAO also hands it to the inner pattern.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.QueryDAO;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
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
import java.util.Set;

public class GraphGraphPattern extends Pattern {

	protected VarOrTerm graphTerm = null;
	String normGraphTerm = null;
	/**
	 * Inner pattern; setDAO, setPatternVariables, toSQLQuery and toSQL all call into it, so it
	 * must be non-null.
	 */
	protected AndPattern graphPattern = null;

	@Override
	public void setDAO(QueryDAO dao) {
		this.dao = dao;
		graphPattern.setDAO(dao);
	}

	@Override
	public void setInference(boolean flag) {
		isInference = flag;
	}

	@Override
	public SelectStatement toSQL(Graph[] graph, Graph[] namedGraph, Version version) throws SORException, SQLException {
		if (graphTerm instanceof UriTerm) {
			String graphName = ((UriTerm) graphTerm).getUri();
			int i = 0;
			// Linear search of the named graphs by URI; if none matches, the query is rejected.
			while (i < namedGraph.length && !namedGraph[i].getUri().equals(graphName))
				i++;
			if (i >= namedGraph.length)
				throw new SORException("Invalid named graph.");
			ArrayList<Graph> newGraphs = new ArrayList<Graph> ();
			newGraphs.add(namedGraph[i]);
			// The inferred graphs are appended after the named graph, so the inner pattern is
			// matched against both asserted and inferred data.
			Graph[] inferencedGraph = dao.selectInferenceResult(newGraphs.toArray(new Graph[newGraphs.size()]));
			for (int j = 0; j < inferencedGraph.length; j ++)
				newGraphs.add(inferencedGraph[j]);
			SelectStatement result = graphPattern.toSQL(newGraphs.toArray(new Graph[newGraphs
					.size()]), namedGraph, version);
			// The maps are cleared and refilled from the inner pattern so they reflect only this
			// call's compilation.
			this.varNullableMap.clear();
			this.varTypeMap.clear();
			Set<Variable> variableSet = graphPattern.varTypeMap.keySet();
			Iterator<Variable> iter = variableSet.iterator();
			while (iter.hasNext()) {
				Variable v = iter.next();
				this.varNullableMap.put(v, graphPattern.varNullableMap.get(v));
				this.varTypeMap.put(v, graphPattern.varTypeMap.get(v));
			}
			return result;
		} else if (graphTerm instanceof Variable) {
			Variable graphVar = (Variable) graphTerm;
			SelectStatementUnion union = new SelectStatementUnion();
			// if no graph should be considered, just return one result
			if(namedGraph.length == 0)
			{
				SelectStatementBasic stmt = new SelectStatementBasic();
				// With no named graphs, one row with the constant 0 in a "dummyid" column is
				// returned and no variable columns are produced.
				stmt.addResult(new SQLExpressionConstant(0), "dummyid");
				return stmt;
			}

			for (int i = 0; i < namedGraph.length; i++) {
				ArrayList<Graph> newGraphs = new ArrayList<Graph> ();
				newGraphs.add(namedGraph[i]);
				Graph[] inferencedGraph = dao.selectInferenceResult(newGraphs.toArray(new Graph[newGraphs.size()]));
				for (int j = 0; j < inferencedGraph.length; j ++)
					newGraphs.add(inferencedGraph[j]);
				// Each branch is wrapped as a subquery aliased "union" plus its index, e.g.
				// "union0", "union1".
				TableSubQuery table = new TableSubQuery("union" + i, graphPattern.toSQL(newGraphs.toArray(new Graph[newGraphs
						.size()]), namedGraph, version));
				SelectStatementBasic stmt = new SelectStatementBasic();
				stmt.addFrom(table);

				// The inner pattern's maps are read again after each branch compiles. The outer
				// maps are overwritten each time, so they hold the values from the last branch.
				Set<Variable> varSet = graphPattern.varTypeMap.keySet();
				Iterator<Variable> varIter = varSet.iterator();
				while (varIter.hasNext()) {
					Variable v = varIter.next();
					varTypeMap.put(v, graphPattern.varTypeMap.get(v));
					varNullableMap.put(v, graphPattern.varNullableMap.get(v));
					// Columns are renamed to each variable's nickname, so every branch of the
					// UNION exposes the same column names.
					stmt.addResult(table.getColumn(v.getNickName()), v.getNickName());
				}
				// the graph variable might also occur inside the normal variables
				if(varSet.contains(graphVar))
				{
					// Restricts this branch to the inner column equal to this graph's ID.
					stmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
						  table.getColumn(graphVar.getNickName()),
						  new SQLExpressionConstant(namedGraph[i].getID())));
				}
				else
				{
				    // The graph variable is bound to a constant column holding this graph's ID,
				    // recorded with type 32 and as never null.
				    stmt.addResult(new SQLExpressionConstant(namedGraph[i].getID()), graphVar.getNickName());
				    varTypeMap.put(graphVar, 32);
				    varNullableMap.put(graphVar, false);
				}

				union.addSubQuery(stmt);
			}
			return union;
		}
		// Only UriTerm and Variable graph terms are handled; any other term throws.
		throw new SORException("Database Error!");
	}

	public VarOrTerm getTerm() {
		return graphTerm;
	}

	/**
	 * normGraphTerm is read only by toSQLQuery.
	 */
	public void setNormTerm(String nT) {
		normGraphTerm = nT;
	}

	public Pattern getPattern() {
		return graphPattern;
	}

	@Override
	public void setPatternVariables(VarOrTerm gT, int pLength) {
		// The passed graph term is ignored; the inner pattern always receives this pattern's own
		// graphTerm.
		gT = graphTerm;
		graphPattern.setPatternVariables(gT, pLength);
		// All of the inner pattern's variables, required and optional alike, go to
		// optPatternVarMap when the inner pattern is optional, and otherwise to patternVarMap.
		if(graphPattern.isOptional())
		{
			optPatternVarMap.putAll(graphPattern.getOptPatternVariables());
			optPatternVarMap.putAll(graphPattern.getPatternVariables());
		}
		else
		{
			patternVarMap.putAll(graphPattern.getOptPatternVariables());
			patternVarMap.putAll(graphPattern.getPatternVariables());
		}

	}

	@Override
	public String toSQLQuery(String hash, VarOrTerm gT, String nGT) {
		// Both passed arguments are ignored in favour of graphTerm and the normGraphTerm set
		// through setNormTerm.
		gT = graphTerm;
		StringBuffer patternStringBuffer = new StringBuffer();
		patternStringBuffer.append(graphPattern.toSQLQuery(hash, graphTerm, normGraphTerm));
		return patternStringBuffer.toString();
	}
}
