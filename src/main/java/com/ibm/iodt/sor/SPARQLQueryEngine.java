package com.ibm.iodt.sor;

import antlr.ANTLRException;

import com.ibm.iodt.sor.db.SPARQLDAO;
import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.CreatableTable;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionIn;
import com.ibm.iodt.sor.db.sql.SQLExpressionLike;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.Timestamp;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.query.Query;
import com.ibm.iodt.sor.query.SPARQLLexer;
import com.ibm.iodt.sor.query.SPARQLParser;
import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/***
 * 
 * SPARQLQueryEngine.java 
 *  
 * This is SPARQL query engine providing SPARQL query on SOR.
 */
public class SPARQLQueryEngine {
	/****
	 * Query International Term API:
	 * We wrap the SPARQL API and expose a few Query-International-Term APIs to generate
	 * SPARQL query string that extracts atomic concept(s).          
	 */
	
	// query relationship type:
	public static final int SUBCLASSOF = 0;
	public static final int SUPERCLASSOF = 1;
	
	// query regular expression occurrence type:
	public static final int MUST = 101; // need to satisfy all terms in list
	/**
	 * These values do not overlap the description types 2 to 7. filter treats any value other than
	 * MUST as SHOULD.
	 */
	public static final int SHOULD = 102; // can satisfy any term in list

	// query for OWL description type:
	public static final int RDF_VALUE = 2;
	public static final int RDFS_LABEL = 3;
	public static final int RDFS_COMMENT = 4;
	public static final int RDFS_SEEALSO = 5;
	public static final int RDFS_DEFINED_BY = 6;
	public static final int RDFS_MEMBER = 7;
	
	
	private static final boolean debug = true;
	/*
	 * Logging
	 */
	private static Logger logger = Logger.getLogger(SPARQLQueryEngine.class);
	
	/*
	 * Ontology Store's name.
	 */
	protected String ontologyStoreName = "default";
	
	/*
	 * the SPARQL DAO instance.
	 */
	protected SPARQLDAO dao = null;
	
	/*
	 * to turn on inference reasoning during SPARQL query or not
	 */
	protected boolean inferenceSwitch = true;

	/*
	 * as default, a SPARQL query is a graph-based query. user shall provide an array of graphs
	 * against which a SPARQL query will operate.  
	 */
	protected String[] defaultGraphs = null;
	
	/*
	 * from-named graph(s).
	 */
	protected String[] fromNamedGraphs = null;
	
	/*
	 * As default, a SPARQL query is a version-less query. In other words, no temporal constraint
	 * applies to a SPARQL query. However, if a version is provided, then only term in the graph that 
	 * was valid during tht version, will be search.
	 */
	protected Version defaultVersion = null; 

	/**
	 * create an instance of SPARQLQueryEngine.
	 * 
	 * @param ontologyStoreName: name of ontology store 
	 * @throws SORException
	 */
	public SPARQLQueryEngine(String ontologyStoreName) throws SORException {
		try{
			this.ontologyStoreName = ontologyStoreName;
			// Any SQLException while creating the DAO is wrapped in SORException.
			this.dao = new SPARQLDAO(this.ontologyStoreName);
			this.defaultGraphs = null;
			this.defaultVersion = null;
		}catch(SQLException e){
			throw new SORException("Database error occured.", e);
		}
	}

	/**
	 * create an instance of SPARQLQueryEngine .
	 * 
	 * @param ontologyStoreName: name of ontology store 
	 * @param defaultGraphs
	 * @throws SORException
	 */
	public SPARQLQueryEngine(String ontologyStoreName, String... defaultGraphs) throws SORException{
		// The other constructors delegate here first, so the DAO is created before graphs or
		// version are set.
		this(ontologyStoreName);
		this.defaultGraphs = defaultGraphs;
	}

	/**
	 * create an instance of SPARQLQueryEngine .
	 * 
	 * @param ontologyStoreName: name of ontology store 
	 * @param version
	 * @throws SORException
	 */
	public SPARQLQueryEngine(String ontologyStoreName, Version version) throws SORException{
		this(ontologyStoreName);
		this.defaultVersion = version;
	}
	
	/**
	 * create an instance of SPARQLQueryEngine.
	 * 
	 * @param ontologyStoreName: name of ontology store 
	 * @param defaultVersion
	 * @param defaultGraphs
	 * @throws SORException
	 */
	public SPARQLQueryEngine(String ontologyStoreName, Version defaultVersion, String... defaultGraphs) throws SORException{
		// The version is set through the two-argument constructor, then the graphs.
		this(ontologyStoreName, defaultVersion);
		this.defaultGraphs = defaultGraphs;
	}
	
	/**
	 * set Inference switch on or off.
	 * 
	 * @param flag
	 */
	public void setInference(boolean flag){
		this.inferenceSwitch = flag;
	}
	
	/**
	 * set default graph(s) against which a SPARQL query operates.
	 * 
	 * @param graphName
	 */
	public void setDefaultGraph(String... graphName){
		// The array reference is kept as passed. An empty array makes parse leave each Query's
		// graphs alone.
		this.defaultGraphs = graphName;
	}
	
	/**
	 * set from-named graph(s).
	 * 
	 * @param from
	 */
	public void setFromNamedGraph(String... from){
		this.fromNamedGraphs = from;
	}
	
	/**
	 * set default version which a SPARQL query operates.
	 * 
	 * @param version
	 */
	public void setDefaultVersion(Version version){
		this.defaultVersion = version;
	}
	
	/**
	 * execute SPARQL query.
	 * 
	 * @param sparql: SPARQL query string
	 * @throws SORException
	 * @return SQL result set
	 */
	public ResultSet execute(String sparql) throws SORException {
		return this.execute(this.parse(sparql));
	}
	
	/**
	 * execute a parsed SPARQL query.
	 * 
	 * @param query: parsed SPARQL query
	 * @throws SORException
	 * @return SQL result set
	 */
	protected ResultSet execute(Query query) throws SORException {
		try{
			// Every query runs with DISTINCT, whatever the SPARQL text says.
			query.setDistinct(true);
			// debug is a compile-time constant. While it is true, the SQL of every query is
			// printed to standard output, and toSQL/optimize run a second time for that.
			if (debug == true){
				System.out.println(query.toSQL(dao).optimize().getSQL());
			}
			return this.dao.executeQuery(query.toSQL(dao).optimize());
		}catch(SQLException e){
			throw new SORException("DB errors.", e);
		}
	}
	
	/**
	 * execute SPARQL query and return a SPARQL result set.
	 * 
	 * @param sparql: string of SPARQL query
	 * @throws SORException
	 * @return 
	 */
	public SPARQLResultSet getSPARQLResultSet(String sparql) throws SORException{
		try{
			// SPARQLResultSet is given the Query that ran: toSQL fills in the variables of SELECT *.
			Query query = this.parse(sparql);
			ResultSet rs = this.execute(query);
			return new SPARQLResultSet(rs, query);
		}catch(SQLException e){
			throw new SORException("DB errors.", e);
		}
	}
	
	/**
	 * execute SPARQL query at a given version and return a SPARQL result set.
	 * 
	 * @param sparql: SPARQL query string
	 * @param version: given version
	 * @throws SORException
	 * @return 
	 */
	public SPARQLResultSet getSPARQLResultSet(String sparql, Version version) throws SORException{
		try{
			// The version is stored on the engine and stays in effect for all later queries, not
			// just this one.
			this.setDefaultVersion(version);
			Query query = this.parse(sparql);
			ResultSet rs = this.execute(query);
			return new SPARQLResultSet(rs, query);
		}catch(SQLException e){
			throw new SORException("DB errors.", e);
		}
	}
	
	/**
	 * parse SPARQL query string to SQL query DAO object.
	 * 
	 * @param sparql: SPARQL query string
	 * @throws SORException
	 * @return SQL query DAO object 
	 */
	protected Query parse(String sparql) throws SORException {
		try{
			SPARQLLexer lexer= new SPARQLLexer(new StringReader(sparql));
			SPARQLParser parser = new SPARQLParser(lexer);
			Query result = parser.query();
			result.setInference(this.inferenceSwitch);
			// A null or empty defaultGraphs leaves the graphs the parsed Query already holds
			// untouched.
			if (this.defaultGraphs != null && this.defaultGraphs.length != 0){
				result.setDefaultGraphs(this.defaultGraphs);
			}
			if (this.fromNamedGraphs != null){
				for (String graph : this.fromNamedGraphs) result.addNamedGraph(graph);
			}
			// The version is always applied, so a null defaultVersion is also set on every Query.
			result.setVersion(this.defaultVersion);
			return result;
		}catch(ANTLRException e){
			throw new SORException("SPARQL parser errors.", e);
		}catch(SORRuntimeException e){
			throw new SORException(e);
		}
	}
	
	/**
	 * check given atomic concept exist in the SOR.
	 * 
	 * @param uri: atomic concept uri
	 * @param graphName: graph name
	 * @param version: version id
	 * @return 
	 * @throws SQLException
	 */
	public boolean checkTermByURI(String uri, String graphName, String version) throws SORException, SQLException{
		Graph graph = this.dao.checkGraph(graphName);
		Version ver = this.dao.selectVersion(version);
		
		// The term counts as existing when the DAO returns a non-empty array for that graph and
		// version.
		if (this.dao.checkTermByURI(uri, graph, ver).length != 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * close SPARQL query engine.
	 * 
	 * @throws SORException
	 */
	public void close() throws SORException{
		this.dao.closeConnection();
	}

	/**
	 * @param S: E_id of Subject
	 * @param P: E_id of Predicate
	 * @param O: E_id of Object
	 * @param G: E_id of Graph
	 * @param V: Version
	 * @return a JDBC ResultSet contains the start and end time of a fact in the result.
	 * @throws SQLException
	 */
	protected ResultSet selectTriple(long S, long P, long O, long G, Version V) throws SQLException {

		AbstractTableSingle rel = this.dao.getRelationshipTable();

		// hstart is selected before hend, so callers read them as columns 1 and 2. All four ids
		// must match the relationship row.
		SelectStatementBasic sel = new SelectStatementBasic();
		sel.addResult(rel.getColumn("hstart"));
		sel.addResult(rel.getColumn("hend"));
		sel.addFrom(rel);

		SQLExpression exp = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, rel.getColumn("subjectid"), new SQLExpressionConstant(S));
		sel.addWhere(exp);

		exp = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, rel.getColumn("predicateid"), new SQLExpressionConstant(P));
		sel.addWhere(exp);

		exp = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, rel.getColumn("objectid"), new SQLExpressionConstant(O));
		sel.addWhere(exp);

		exp = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, rel.getColumn("graphid"), new SQLExpressionConstant(G));
		sel.addWhere(exp);

		// A null version throws SORRuntimeException("No such version") without querying. The two
		// conditions compare the version's timestamp with hstart and with hend, the latter
		// alternatively combined with a unary test on hend.
		if (V != null){
			exp = new SQLExpressionBinary(SQLExpressionBinary.GREATER_OR_EQUAL, new SQLExpressionConstant(V.getTimestamp()), rel.getColumn("hstart"));
			sel.addWhere(exp);
			
			SQLExpression exp1 = new SQLExpressionBinary(SQLExpressionBinary.LESSER_THAN, new SQLExpressionConstant(V.getTimestamp()), rel.getColumn("hend"));
			SQLExpression exp2 = new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, rel.getColumn("hend"));
			exp = new SQLExpressionBinary(SQLExpressionBinary.OR, exp1, exp2);
			sel.addWhere(exp);

			return this.dao.executeQuery(sel);
		}else{
			throw new SORRuntimeException("No such version");
		}
	}

	/**
	 * retrieve all versions that satisfy the given pattern.
	 * 
	 *  
	 * @param pattern
	 * @return all versions satisfying the pattern
	 * @throws SORException
	 * @throws SQLException 
	 */
	public ResultSet getVersion(String pattern) throws SORException, SQLException{
		Table version = this.dao.getTableByName("version").getTable();
		Table uri = this.dao.getTableByName("uri").getTable();

		SelectStatementBasic s = new SelectStatementBasic();
		s.addResult(uri.getColumn("uri"));
		s.addFrom(version);
		s.addFrom(uri);

		// Version names come from the uri table, joined on id.
		SQLExpression exp = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, version.getColumn("id"), uri.getColumn("id"));
		s.addWhere(exp);

		// The pattern is matched as a prefix because "%" is appended. A null pattern becomes
		// "null%".
		exp = new SQLExpressionLike(uri.getColumn("uri"), new SQLExpressionConstant(pattern + "%"), new SQLExpressionConstant("@"));
		s.addWhere(exp);

		return dao.executeQuery(s.getSQL());				
	}

	/**
	 * Retrieve the timestamp(a timestamp is an interval of start time to end time) of the fact when it 
	 * first time appeared in the ontology and the last time it is deleted in the ontology.
	 * If this fact was never removed from the ontology, then it's end time will be the max date.
	 * 
	 * @param subject: subject URI
	 * @param predicate: predicate URI
	 * @param object: object URI
	 * @param graphName: graph name
	 * @param expectedVersion: expected version
	 * @return a resulting timestamp
	 * @throws SQLException
	 * @throws SORException
	 */
	public Timestamp getTimestamp(String subject, 
			String predicate, 
			String object,
			String graphName, 
			String expectedVersion) 
	throws SQLException, SORException{

		Graph graph = this.dao.checkGraph(graphName);

		Individual sub = this.dao.checkIndividual(subject, graph, null);
		Property pred = this.dao.checkProperty(predicate, graph, null);
		Individual obj = this.dao.checkIndividual(object, graph, null);
		Version expectedVer = this.dao.selectVersion(expectedVersion);

		// A null expectedVer makes selectTriple throw SORRuntimeException.
		ResultSet result = selectTriple(sub.getID(), pred.getID(), obj.getID(), graph.getID(), expectedVer);
		Timestamp timestamp = null;

		// Only the first matching row is used. With no row the method returns null.
		if (result.next()){
			timestamp = new Timestamp(result.getLong(1), result.getLong(2));
		}
		result.close();
		return timestamp;				
	}

	/**
	 * Retrieve the timestamp(a timestamp is an interval of start time to end time) of the fact when it 
	 * first time appeared in the ontology and the time it is deleted in the ontology.
	 * If this fact was never removed from the ontology, then it's end time will be the max date;
	 * 
	 * @param subject: subject URI
	 * @param predicate: predicate URI
	 * @param value: literal's lexical value
	 * @param languageLabel: literal's language label
	 * @param dataType:literal's data type
	 * @param graphName: name of graph
	 * @param expectedVersion: expected version
	 * @return a resulting timestamp
	 * @throws SQLException
	 * @throws SORException
	 */
	public Timestamp getTimestamp(String subject, 
			String predicate, 
			String value,
			String languageLabel,
			String dataType,
			String graphName, 
			String expectedVersion) 
	throws SQLException, SORException{

		Graph graph = this.dao.checkGraph(graphName);

		Individual sub = this.dao.checkIndividual(subject, graph, null);
		Property pred = this.dao.checkProperty(predicate, graph, null);
		// The literal is looked up by value, language label and datatype together.
		Literal literal = this.dao.checkLiteral(value, languageLabel, this.dao.checkDatatype(dataType));
		Version expectedVer = this.dao.selectVersion(expectedVersion);

		ResultSet result = selectTriple(sub.getID(), pred.getID(), literal.getID(), graph.getID(), expectedVer);
		Timestamp timestamp = null;

		if (result.next()){
			timestamp = new Timestamp(result.getLong(1), result.getLong(2));
		}
		result.close();
		return timestamp;				
	}

	
	/***********************************************************************************************
	 * 
	 * Utility Functions:
	 * 
	 * ****************************************************************************************
	 */
	/**
	 * Retrieve the root concepts of a given ontology at a given version;
	 * 
	 * @param ontologyName: name of ontology
	 * @param version: desired version
	 * @return list of root concepts' uris
	 * @throws SORException
	 */
	public List<String> getRootConceptsOfOntology(String ontologyName, Version version) throws SORException{
		List<String> result = null;

		ResultSet rs = null;
		// A SQLException is held rather than thrown so the finally block closes rs first. Any
		// error from closing is dropped.
		SORException err=null; 
		try{
			// Both views are scoped to the one named graph and the given version.
			AbstractTableSingle view = this.dao.getTableByName("class").getTable(new Graph[]{this.dao.checkGraph(ontologyName)}, version);
			AbstractTableSingle subclassofView = this.dao.getTableByName("subclassof").getTable(new Graph[]{this.dao.checkGraph(ontologyName)}, version);
			CreatableTable uriTable = this.dao.getTableByName("uri").getTable();

			SelectStatementBasic s = new SelectStatementBasic();
			s.addFrom(view);
			s.addFrom(uriTable);
			s.addResult(uriTable.getColumn("uri"));
			s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, view.getColumn("id"),uriTable.getColumn("id")));

			// Root selection rests on s1, a list of subid values from subclassof. The outer query
			// tests class ids for membership in that list, wrapped in a unary expression.
			SelectStatementBasic s1 = new SelectStatementBasic();
			s1.addFrom(subclassofView);
			s1.addResult(subclassofView.getColumn("subid"));
			s1.addWhere(new SQLExpressionBinary(SQLExpressionBinary.NOT_EQUAL, subclassofView.getColumn("subid"),subclassofView.getColumn("superid")));

			s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.NOT,
					new SQLExpressionIn(new Column[]{view.getColumn("id")}, s1)));

			rs = this.dao.executeQuery(s);

			// With no matching rows the result is an empty list. It stays null only when an
			// exception is about to be thrown.
			result = new ArrayList<String>();
			while (rs.next()){
				result.add(rs.getString(1));
			}

		}catch(SQLException e){
			err = new SORException("encountered DB errors.", e);
		}finally{
			try{
				if (rs != null)
					rs.close();
			}catch(SQLException e){}
		}
		if (err != null){
			throw err;
		}else{
			return result;
		}
	}

	/**
	 * To get concepts with descriptions of type(s) X, and with description(s) containing terms Y
	 * from all ontologies store in SOR;
	 * Supported description type(s) include:
	 * <1> RDF_VALUE: value of concept;
	 * <2> RDFS_LABEL: label of concept;
	 * <3> RDFS_COMMENT: comment of concept;
	 * <4> RDFS_SEEALSO: see also of concept;
	 * <5> RDFS_DEFINED_BY: is defined by of concept;
	 * <6> RDFS_MEMBER: member of concept.
	 * 
	 * @param descriptionType: list of description type(s)
	 * @param termList: list of terms
	 * @param occurrence: occurrence constraint (MUST or SHOULD)
	 * @return a sparql result set contains a list of atomic concepts.
	 * @throws SORException
	 * @throws SQLException 
	 */
	public SPARQLResultSet getConceptsWithDescription(List<Integer> descriptionType, List<String> termList, int occurrence) throws SORException, SQLException{
		String sparql = "SELECT ?x WHERE { ";
		sparql = this.appendFilterStatement(descriptionType, sparql, termList, occurrence);

		// This replaces the engine's default graphs with every graph in the store. The setting
		// persists for later queries on this engine.
		this.setDefaultGraph(this.dao.selectAllGraphs());

		SPARQLResultSet rs = this.getSPARQLResultSet(sparql);
		return rs;
	}
	
	/**
	 * To get concepts with descriptions of type(s) X and with description(s) containing terms Y from a graph 
	 * with name Z.
	 * 
	 * @see #getConceptsWithDescription(List, List, int)
	 * 
	 * @param descriptionType
	 * @param termList
	 * @param occurrence
	 * @param graph
	 * @return a sparql result set contains a list of atomic concepts.
	 * @throws SORException 
	 */
	public SPARQLResultSet getConceptsWithDescription(List<Integer> descriptionType, List<String> termList, int occurrence, 
			String graph) throws SORException{
		// A null or empty graph is rejected and logged before the engine's default graphs are
		// touched.
		if (graph == null || graph.length() == 0){
			SORException err = new SORException("Invalid graph URI");
			logger.error("Invalid graph URI");
			throw err;
		}

		String sparql = "SELECT ?x WHERE { ";
		sparql = this.appendFilterStatement(descriptionType, sparql, termList, occurrence);
		// The graph is passed as a graph name with surrounding angle brackets stripped. It is not
		// spliced into the query text.
		String[] param = new String[]{this.parseURI(graph)};

		// This overwrites the engine's default graphs, and later queries keep using this single
		// graph.
		this.setDefaultGraph(param);
		return this.getSPARQLResultSet(sparql);
	}
	
	/**
	 * append filter statement to SPARQL query string.
	 * 
	 * @param descriptionType: a list of description types
	 * @param sparql: SPARQL query string
	 * @param termList: a list of term
	 * @return SPARQL statement 
	 * @throws SORException
	 */
	protected String appendFilterStatement(List<Integer> descriptionType, String sparql, List<String> termList, int occurrence) throws SORException{
		List<String> var = new ArrayList<String>();
		int i = 1;
		// Each accepted type gets its own variable, numbered from 1. A type listed twice yields
		// two independent variables (?var1, ?var2) that both have to match. An unknown type throws
		// before any query is run.
		for (int type : descriptionType){
			switch(type){
			case SPARQLQueryEngine.RDF_VALUE:
				var.add("?var" + i);
				sparql += "?x rdf:value ?var" + i++ + " . ";
				break;
			case SPARQLQueryEngine.RDFS_LABEL:
				var.add("?var" + i);
				sparql += "?x rdfs:label ?var" + i++ + " . ";
				break;
			case SPARQLQueryEngine.RDFS_COMMENT:
				var.add("?var" + i);
				sparql += "?x rdfs:comment ?var" + i++ + " . ";
				break;
			case SPARQLQueryEngine.RDFS_SEEALSO:
				var.add("?var" + i);
				sparql += "?x rdfs:seeAlso ?var" + i++ + " . ";
				break;
			case SPARQLQueryEngine.RDFS_DEFINED_BY:
				var.add("?var" + i);
				sparql += "?x rdfs:isDefinedBy ?var" + i++ + " . ";
				break;
			case SPARQLQueryEngine.RDFS_MEMBER:
				var.add("?var" + i);
				sparql += "?x rdfs:member ?var" + i++ + " . ";
				break;
			default:
				throw new SORException("unknown description type " + descriptionType);
			}
		}

		// The closing " }" completes the "SELECT ?x WHERE { " opened by the callers. For
		// RDFS_LABEL and "Artist" under MUST the result is: SELECT ?x WHERE { ?x rdfs:label ?var1
		// . FILTER ((regex(?var1, "Artist"))) . }
		sparql += this.filter(var, termList, occurrence) + " }";

		return sparql;
	}
	
	/**
	 * build the "FILTER" statement used in the SPARQL query.
	 * 
	 * @param varList: list of variables
	 * @param termList: list of terms
	 * @param occurrence: occurrence constraint
	 * @return "FILTER" statement
	 */
	protected String filter(List<String> varList, List<String> termList, int occurrence){
		StringBuffer result = new StringBuffer();
		result.append("FILTER (");

		int size1 = varList.size();
		for (int i = 0; i < size1; i++){
			result.append("(");

			int size2 = termList.size();
			for (int j = 0; j < size2; j++){
				// Terms are escaped only as string literals, so regex metacharacters pass through
				// and each term acts as a regular expression. Example with variables ?var1, ?var2
				// and terms "a", "b" under MUST: FILTER ((regex(?var1, "a") && regex(?var1, "b"))
				// && (regex(?var2, "a") && regex(?var2, "b"))) .
				result.append("regex(" + varList.get(i) + ", \"" + escapeLiteral(termList.get(j)) + "\")");
				if (j != size2 - 1){
					// Only the joiner between the terms of one variable depends on occurrence. Any
					// value other than MUST joins them with ||.
					if (occurrence == MUST){
						result.append(" && ");
					}else{
						result.append(" || ");
					}
				}
			}
			// Groups for different variables are always joined with &&, even under SHOULD, so
			// every requested description type must match.
			if (i != size1 - 1){
				result.append(") && ");
			}else{
				result.append(")");
			}
		}
		result.append(") .");
		return result.toString();
	}

	/**
	 * retrieve concepts that holds a superclass/subclass relationship with the
	 * given concept "uri" from all ontologies store in the SOR.
	 * 
	 * @param relationship: superclass or subclass?
	 * @param uri
	 * @return a sparql result set contains a list of atomic concepts.
	 * @throws SORException
	 * @throws SQLException
	 */
	public SPARQLResultSet getConceptsWithRelationship(int relationship, String uri) throws SORException, SQLException{
		String sparql = null;

		// SUBCLASSOF returns classes that are subclasses of uri. SUPERCLASSOF returns classes that
		// uri is a subclass of. An unknown value throws before the graphs are changed.
		switch(relationship){
		case SPARQLQueryEngine.SUBCLASSOF:
			// iriRef rejects characters that would break out of the <...> IRI.
			sparql = "SELECT ?x WHERE { ?x rdf:type owl:Class . ?x rdfs:subClassOf <" + this.iriRef(uri) + "> . }";
			break;
		case SPARQLQueryEngine.SUPERCLASSOF:
			sparql = "SELECT ?x WHERE { ?x rdf:type owl:Class . <" + this.iriRef(uri) + "> rdfs:subClassOf ?x . }";
			break;
		default:
			throw new SORException("unknown relationship " + relationship);
		}

		// Every graph in the store becomes, and stays, the engine's default graph set.
		String[] graphList = this.dao.selectAllGraphs();
		
		this.setDefaultGraph(graphList);
		SPARQLResultSet rs = this.getSPARQLResultSet(sparql);
		return rs;
	}
	
	/**
	 * retrieve concepts that holds a superclss/subclass relationship with the
	 * given concept "uri" from the ontology with name X.
	 * 
	 * @param relationship: superclass or subclass?
	 * @param uri: given termURI
	 * @param graph: URI of the given graph
	 * @return a sparql result set contains a list of atomic concepts.
	 * @throws SORException
	 */
	public SPARQLResultSet getConceptsWithRelationship(int relationship, String uri, String graph) throws SORException{
		String sparql = null;

		// The mapping is the same as in the all-graph variant, but only the given graph is
		// searched, and it stays the default afterwards.
		switch(relationship){
		case SPARQLQueryEngine.SUBCLASSOF:
			sparql = "SELECT ?x WHERE { ?x rdf:type owl:Class . ?x rdfs:subClassOf <" + this.iriRef(uri) + "> . }";
			break;
		case SPARQLQueryEngine.SUPERCLASSOF:
			sparql = "SELECT ?x WHERE { ?x rdf:type owl:Class . <" + this.iriRef(uri) + "> rdfs:subClassOf ?x . }";
			break;
		default:
			throw new SORException("unknown relationship " + relationship);
		}

		String[] graphList = new String[]{this.parseURI(graph)};
		this.setDefaultGraph(graphList);
		return this.getSPARQLResultSet(sparql);
	}

	/**
	 * retrieve all atomic concepts from given ontology X;
	 *
	 * @param graph: given ontology uri;
	 * @return a sparql result set contains a list of atomic concepts.
	 * @throws SORException
	 */
	public SPARQLResultSet getConceptsWithOntology(String graph) throws SORException{
		String sparql = "SELECT ?x WHERE { ?x rdf:type owl:Class . }";
		
		String[] graphList = new String[]{this.parseURI(graph)};
		this.setDefaultGraph(graphList);
		return this.getSPARQLResultSet(sparql);
	}
	
	/**
	 * parse the URI by removing starting "<" and ending ">".
	 * 
	 * @param uri
	 * @return result
	 */
	protected String parseURI(String uri){
		if (uri.startsWith("<") == true){
			uri = uri.substring(1);
		}
		// The guard covers an empty string, including the one left by a lone "<". A
		// lastIndexOf(">") equal to lastIndex just means the last character is ">".
		int lastIndex = uri.length() - 1;
		if (lastIndex >= 0 && uri.lastIndexOf(">") == lastIndex){
			uri = uri.substring(0, lastIndex);
		}
		return uri;
	}

	/**
	 * parse the URI and check that it only contains characters allowed in a SPARQL IRI reference.
	 */
	private String iriRef(String uri) throws SORException{
		String value = this.parseURI(uri);
		for (int k = 0; k < value.length(); k++){
			char c = value.charAt(k);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0){
				throw new SORException("Invalid URI " + value);
			}
		}
		return value;
	}

	/**
	 * escape a value for use inside a double-quoted SPARQL string literal.
	 */
	private static String escapeLiteral(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++){
			char c = s.charAt(k);
			// Each input character is handled exactly once, so the backslashes added for quotes
			// are not escaped a second time.
			switch(c){
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * To get ontology(s) which contain an atomic concept or individual with for example 
	 * uri :  US_v1_0.owl#PresidentOfUnitedStates_FM
	 * All ontology which contain a concept or individual defined as .. concept with this uri is returned.
	 * 
	 * @param atomicConceptURI
	 * @return string array of ontology URIs.
	 * @throws SORException
	 */
	public String[] getOntologyWithConcept(String atomicConceptURI) throws SORException{
		try{
			List<String> list = new ArrayList<String>();
			String[] graphNames = this.dao.selectAllGraphs();
			// Each graph is added at most once, because the individual lookup runs only when no
			// class matches. Graphs for which checkGraph gives null are skipped.
			for (String graphName : graphNames){
				Graph thisGraph = this.dao.checkGraph(graphName);
				if (thisGraph != null){
					AtomicConcept concept = this.dao.checkPrimitiveClass(atomicConceptURI, thisGraph, null);
					if (concept != null){
						list.add(graphName);
					}else{
						Individual inv = this.dao.checkIndividual(atomicConceptURI, thisGraph, null);
						if (inv != null){
							list.add(graphName);
						}
					}
				}
			}
			// When nothing matches, a zero-length array is returned.
			String[] result = new String[list.size()];
			return list.toArray(result);
		}catch(SQLException e){
			logger.error("fail to get named graphs", e);
			throw new SORException("fail to get named graphs",e);
		}
	}

}
