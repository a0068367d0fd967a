package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.QueryDAO;
import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.JoinedTableList;
import com.ibm.iodt.sor.db.sql.SQLExpressionAggregate;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.TableRenamed;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Query holds the parts of a query (result variables, pattern,
 * graphs, ordering and grouping) and generates the respective
 * SQL statement. The pattern table is obtained from Pattern.
 */
public class Query {
	/** indicates that this Query object is a SELECT query */
	public static final int SELECT = 1501;
    /** indicates that this Query object is an ASK query */
	public static final int ASK = 1502;
    /** indicates that this Query object is a CONSTRUCT query */
	public static final int CONSTRUCT =1503;

	/** indicates that the variable has no related aggregate function */
    public static final int FUNCTION_NONE = 2500;
    /** indicates that the variable is required to count in the query */
    public static final int FUNCTION_COUNT = 2501;
    /** indicates that the variable is required to get minimum value in the query */
    public static final int FUNCTION_MIN = 2502;
    /** indicates that the variable is required to get maximum value in the query */
    public static final int FUNCTION_MAX = 2503;
    
    /** true if the result rows are required to be distinct. */
    protected boolean isDistinct=false;
    /** true if inferred graphs should be included in the query. */
    protected boolean  isInference=false;
    /** type of this Query object, include SELECT, ASK, or CONSTRUCT. */
    protected int type = SELECT;
    /** Pattern object contains the WHERE clause of the query */
	protected Pattern pattern;
	
    /** list of result variables */
    protected ArrayList<Variable> resultList = new ArrayList<Variable>();
    /** list of the aggregate functions applied to the result variables */
    protected ArrayList<Integer> resultFunctionList = new ArrayList<Integer>();
    /** the map of variables to there Column instances for quick lookup later */
    protected HashMap<Variable, Column> varExpressionMap = new HashMap<Variable,Column>();
    /** the table to join the table of all string results */
    protected JoinedTableList joinedTable;
    /** the table containing all the IDs derived from the pattern */
    protected TableSubQuery patternTable;    
    
	/** list of variables in the ORDER BY clause */
	protected ArrayList<Variable> orderByList = new ArrayList<Variable>();
	/** a list of terminators (ASC|DESC) corresponding to orderByList */
	protected ArrayList<Boolean> orderByTypeList = new ArrayList<Boolean>();
	/** list of variables in the GROUP BY clause */
	protected ArrayList<Variable> groupByList = new ArrayList<Variable>();    

	/** the version of the data when doing the query */
    protected Version version=null;
    /** the graphs specified by FROM */
    protected ArrayList<String> defaultGraphs = new ArrayList<String>();
    /** the graphs specified by FROM NAMED */
    protected ArrayList<String> namedGraphs = new ArrayList<String>();

    /**
     * Set the Pattern object of this Query. 
     * Must be called before the generation of SQL. 
     * @param p special Pattern object of this query
     */
    public void setPattern(Pattern p){
    	pattern=p;
    }
    
    /**
     * Get the Pattern object of this Query. 
     * @return the Pattern object
     */
    public Pattern getPattern(){
    	return pattern;
    }
    
    /**
     * Set the default graphs.
     * @param graphURIs array of the graph URIs
     */
    public void setDefaultGraphs(String ...graphURIs) {
    	// Replaces any earlier default graphs. A null array leaves the list empty.
    	defaultGraphs.clear();
    	if (graphURIs==null) return;
        for (int i=0; i<graphURIs.length; i++) {
        	defaultGraphs.add(graphURIs[i]);
        }
    }    
	
    /**
     * Set the data version when for data query
     * @param version the special version of the data
     * @throws SORException declared for subclasses
     */
    public void setVersion(Version version) throws SORException {
        // The version is passed unchanged to pattern.toSQL when the SQL is generated.
        this.version=version;
    }    

    /**
     * Set the query type.
     * @param type the type of the query
     * @throws SORRuntimeException if the type is not SELECT, ASK or CONSTRUCT
     */
    public void setType(int type) {
    	// Any other value is rejected, and the current type stays unchanged.
    	if ((type != SELECT) && (type != ASK) && (type != CONSTRUCT))
    		throw new SORRuntimeException("Unsupported query type.");
    	
    	this.type=type;
    }
    
    /**
     * Get the query type
     * @return query type
     */
    public int getType() {
    	return type;
    }

	/**
	 * Add a variable to the Select
	 * @param v variable to be added
	 */
    public void addResultVariable(Variable v){
    	addResultVariable(v, FUNCTION_NONE);
    }
    
	/**
	 * Add a variable to the Select, together with the required aggregate function. 
	 * @param v variable to be added
     * @param aggregateFunctionType the aggregate function required for the variable,
     *                              which should be {@link #FUNCTION_NONE}, {@link #FUNCTION_COUNT}, {@link #FUNCTION_MIN}, {@link #FUNCTION_MAX}.
     * @throws SORRuntimeException if the aggregateFunctionType is invalid
	 */
    public void addResultVariable(Variable v, int aggregateFunctionType){
    	// The value is checked before either list is changed, so a rejected call leaves resultList
    	// and resultFunctionList the same length.
    	if (!((aggregateFunctionType == FUNCTION_NONE)
				|| (aggregateFunctionType == FUNCTION_COUNT)
				|| (aggregateFunctionType == FUNCTION_MIN)
				|| (aggregateFunctionType == FUNCTION_MAX)))
    			throw new SORRuntimeException("Invalid aggregate function type");
    	
    	resultList.add(v);
    	resultFunctionList.add(new Integer(aggregateFunctionType));
    }
    
    /**
     * Add a variable to the Orderby clause list. 
     * @param var variable to be added
     * @param isAsc if true, add ASC terminator. 
     *        if false, add DESC terminator. 
     */
    public void addOrderByVar(Variable var, boolean isAsc){
        orderByList.add(var);
        // Kept parallel to orderByList: true means ASC and false means DESC.
        orderByTypeList.add(Boolean.valueOf(isAsc));
    }
    
    /**
     * Add a variable to the Groupby list. 
     * @param var variable to be added
     */
    public void addGroupByVar(Variable var){
        groupByList.add(var);
    }

    /**
     * Add a graph to the default graphs. 
     * @param uri URI of the graph
     */
    public void addDefaultGraph(String uri) {
        defaultGraphs.add(uri);
    }    
    
    /**
     * Add a graph to the named graphs. 
     * @param uri URI of the graph
     */
    public void addNamedGraph(String uri) {
        namedGraphs.add(uri);
    }    
    
    /**
     * Get the ArrayList containing the variable in the SELECT clause. 
     * @return list of variables in the SELECT clause. 
     */
    public List<Variable> getResultList() {
    	return resultList;
    }

    /**
     * Get the ArrayList containing the aggregate function of each variable to be returned by the SELECT clause
     * @return list of aggregate functions specified in the query
     */
    public List<Integer> getResultFunctionList() {
        return resultFunctionList;
    }
    
    /**
     * Set the inference flag, which is also passed on to the pattern.
     * 
     * @param flag true if inferred graphs should be included.
     * 			   false if not, default
     * @throws SORException thrown by the pattern
     */
    public void setInference(boolean flag) throws SORException {
    	this.isInference=flag;
    	// The pattern is used here, so setPattern must be called before this method.
    	pattern.setInference(flag);    	
    }
    
    /**
     * Set the distinct flag. 
     * @param isDistinct if true, the Query result must not have duplicated rows. 
     *                   If false, not necessarily.
     */
    public void setDistinct(boolean isDistinct) {
        this.isDistinct=isDistinct;
    }

    /**
     * Convert the Query to SQL using the pattern and the given graphs. 
     * @param dao the data access object
     * @return SelectStatement tree to be executed to fetch the query result
     * @throws SORException when a variable is not found in the query patterns
     * @throws SQLException thrown by the database
     */
    public SelectStatement toSQL(QueryDAO dao) throws SORException, SQLException {
        // The pattern needs the DAO before pattern.toSQL and getVariableTypeMap are used below.
        pattern.setDAO(dao);
        
        // Get graphs from default graphs, named graphs; unknown graphs are skipped
        ArrayList<Graph> graphList = new ArrayList<Graph>();
        ArrayList<Graph> namedGraphList = new ArrayList<Graph>();
        if (defaultGraphs.size()!=0) {
        	for (String graphName: defaultGraphs){
                Graph g=dao.checkGraph(graphName);
                if (g!=null) graphList.add(g);
        	}
        }        
        if (namedGraphs.size()!=0) {
        	for (String graphName: namedGraphs){
                Graph g=dao.checkGraph(graphName);
                if (g!=null) namedGraphList.add(g);
        	}
        }        
        // Inference is looked up only for graphs that exist, and the inferred graphs are appended
        // after the given ones. The lookup runs even when a list is empty.
        if (isInference) {
            Graph[] inferredFromGraph=dao.selectInferenceResult(graphList.toArray(new Graph[graphList.size()]));
            for (int i=0; i < inferredFromGraph.length; i++) {
                graphList.add(inferredFromGraph[i]);
            }
            Graph[] inferredFromNamedGraph=dao.selectInferenceResult(namedGraphList.toArray(new Graph[namedGraphList.size()]));
            for (int i=0; i<inferredFromNamedGraph.length; i++) {
                namedGraphList.add(inferredFromNamedGraph[i]);
            }
        }
        Graph[] graph= graphList.toArray(new Graph[graphList.size()]);
        Graph[] namedGraph = namedGraphList.toArray(new Graph[namedGraphList.size()]);
         
        // Graph names that checkGraph does not know were dropped above, so a query naming only
        // unknown graphs also ends here.
        if (graph.length == 0) {
            if (namedGraph.length ==0) 
            	throw new SORRuntimeException("No default and named graphs are given!");
            else {            	
            	// with FROM NAMED and w/o FROM. Use the graphs in FROM NAMED as FROM 
            	graph=(Graph[])namedGraph.clone();
            	// Without FROM, the FROM NAMED graphs act as the default graphs and the named list
            	// is emptied, so no graph is passed in both roles.
            	namedGraph=new Graph[0];
            }
        }

        // generate the pattern table from the pattern and the graphs
        patternTable = new TableSubQuery("t", pattern.toSQL(graph, namedGraph, version));
        joinedTable = new JoinedTableList();
        // The pattern table is the first entry of the join list, and every string table is joined
        // onto it afterwards.
        joinedTable.addJoinedTable(patternTable, 1, null);

        // add all the variables in the pattern as the result, if it is SELECT but no result variable specified
        if (resultList.size()==0 && type==SELECT){
        	// A SELECT with no result variables returns every pattern variable, in the key order
        	// of the pattern's map. This changes resultList itself, so a later call sees a
        	// non-empty list and does not add them again.
        	resultList.addAll(pattern.getVariableTypeMap().keySet());

    		// distinct setting can be ignored, because the resultList.size==0 means
    		// "SELECT" + one of "*, ?x, $y"
    		// therefore, no "distinct/reduce" is specified. 
    		
        	for (int i=0; i<resultList.size(); i++) {
                // Keeps resultFunctionList the same length as resultList, index by index, as the
                // loop over the results below expects.
                resultFunctionList.add(new Integer(FUNCTION_NONE));
        	}
        }

        // map the variables to their string columns
        varExpressionMap.clear();
        // Result variables are mapped first, so they take the lowest aliases. A variable that also
        // appears in ORDER BY or GROUP BY is joined only once.
        for (int i=0; i<resultList.size(); i++) {
            Variable var = (Variable)resultList.get(i);
            addVariableExpression(var,dao, graph);
        }

        for (int i=0; i<orderByList.size(); i++) {
            Variable var = (Variable)orderByList.get(i);
            addVariableExpression(var,dao, graph);
        }

        for (int i=0; i<groupByList.size(); i++) {
            Variable var = (Variable)groupByList.get(i);
            addVariableExpression(var,dao, graph);
        }
       
        SelectStatementBasic s = new SelectStatementBasic();
        s.addFrom(joinedTable);
        if (resultList.size()!=0) {
            for (int i=0; i<resultList.size(); i++) {
                Variable var = (Variable)resultList.get(i);
                    Column column = (Column)varExpressionMap.get(var);
                    // Every entry is one of the four function types, because addResultVariable
                    // rejects other values before adding anything.
                    switch (((Integer)resultFunctionList.get(i)).intValue()) {
                        case FUNCTION_NONE:
                            // Result columns are aliased r0, r1, ... by their position in
                            // resultList, not by the alias of their string table.
                            s.addResult(column, "r" + i);
                            break;
                        case FUNCTION_COUNT:
                            s.addResult(new SQLExpressionAggregate(301,column), "r" + i);
                            break;
                        case FUNCTION_MIN:
                            s.addResult(new SQLExpressionAggregate(302,column), "r" + i);
                            break;
                        case FUNCTION_MAX:
                            s.addResult(new SQLExpressionAggregate(303,column), "r" + i);
                            break;
                    }
            }
        } else {
            // with no result variables, a dummy constant column is selected
            s.addResult(new SQLExpressionConstant(0), "dummyid");
        }

        for (int i=0; i<orderByList.size(); i++) {
            Variable var = (Variable)orderByList.get(i);
            boolean isAsc = ((Boolean)orderByTypeList.get(i)).booleanValue();
            // The column is always present, because addVariableExpression either mapped every
            // ORDER BY variable above or threw.
            Column column = (Column)varExpressionMap.get(var);
            // DISTINCT needs every ORDER BY column in the select list; it goes after the results.
            if (isDistinct && !resultList.contains(var)) s.addResult(column, "o" + i);
            s.addOrderBy(column, isAsc);
        }
        for (int i=0; i<groupByList.size(); i++) {
            Variable var = (Variable)groupByList.get(i);
            Column column = (Column)varExpressionMap.get(var);
            s.addGroupBy(column);
        }

        s.setDistinct(isDistinct);
        
        // The statement returned is the optimized one, not s itself.
        SelectStatement sql=s.optimize();
        return sql;
    }

    /**
     * add a new string value joined table to the existing one
     * @param var the variable to be bound
     * @param dao the data access object which holds the table information
     * @param graph the graphs to be reached in the query
     * @throws SORException when the variable is not found in the query patterns
     */
    protected void addVariableExpression(Variable var, QueryDAO dao, Graph[] graph) throws SORException{
    	// the variable must appear in the pattern
    	if (!pattern.getVariableTypeMap().containsKey(var))
    		throw new SORException("The variable "+var.getName()+" is not appeared in the query patterns.");

		// join the string table only once per variable
		if (!varExpressionMap.containsKey(var)) {
			// Each variable joined for the first time gets the table alias "r" plus the current
			// map size, so aliases run r0, r1, r2 in first-use order. The put below raises the
			// size, which keeps the next alias distinct.
			AbstractTableSingle table = new TableRenamed("r"+varExpressionMap.size(), dao.getTableByName("resultstring").getTable());
			// The string table is joined to the pattern table by matching the pattern column named
			// after the variable's nick name with the table's id column. This is why patternTable
			// and joinedTable must already exist before any variable is added.
			joinedTable.addJoinedTable(table, 2, new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, 
				patternTable.getColumn(var.getNickName()), 
				table.getColumn("id")));
			// Later lookups for SELECT, ORDER BY and GROUP BY read this string column, never the
			// id column of the pattern table.
			varExpressionMap.put(var, table.getColumn("string"));
        }
    }
    
	/**
	 * Return the string of the Query object.
	 * This may not be the exact submitted query string. 
	 */
    public String toString(){
		StringBuffer sb = new StringBuffer();
		switch (type) {
		case SELECT:
			sb.append("SELECT ");
			for (int i=0; i<resultList.size(); i++){
				switch (((Integer)resultFunctionList.get(i)).intValue()) {
		            case FUNCTION_NONE:
		        		sb.append(resultList.get(i));
		        		sb.append(" ");		            	
		                break;
		            case FUNCTION_COUNT:
		                sb.append("COUNT(");
		        		sb.append(resultList.get(i));
		                sb.append(") ");		                
		                break;
		            case FUNCTION_MIN:
		                sb.append("MIN(");
		        		sb.append(resultList.get(i));
		                sb.append(") ");
		                break;
		            case FUNCTION_MAX:
		                sb.append("MAX(");
		        		sb.append(resultList.get(i));
		                sb.append(") ");		                
		                break;
				}
			}
			break;
		case CONSTRUCT:
			sb.append("CONSTRUCT ");
			break;
		default:
			sb.append("ASK ");
			break;
		}	
		
		sb.append(pattern.toString());

    	if (groupByList.size()>0) {
    		sb.append(" GROUP BY");
    		for (int i=0; i<groupByList.size(); i++){
    			sb.append(" ");
        		sb.append(groupByList.get(i));
    		}
    	}

    	if (orderByList.size()>0) {
    		sb.append(" ORDER BY");
    		for (int i=0; i<orderByList.size(); i++){
    			// true prints ASC and false prints DESC, matching the flag given to addOrderByVar.
    			if (orderByTypeList.get(i).booleanValue()){
    				sb.append(" ASC(");
    			} else{
    				sb.append(" DESC(");
    			}
        		sb.append(orderByList.get(i));
    			sb.append(")");
    		}
    	}
    	return sb.toString();
    }
}
