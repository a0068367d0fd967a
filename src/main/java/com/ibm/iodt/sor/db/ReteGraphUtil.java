/*
 * Turns OWL-style schema and instance tables into a rule network and translates user rules into
 * production rules over those same tables. The constructor resolves table handles from the DAO.
 * initTupleMappings(kb) must run next, because the tuple mapping fields stay null until it does.
 * createReteGraph then builds a ReteGraph from a fixed set of named rules, plus one "Intersection"
 * rule per intersection class read from the database, and removeStandardProductionRule removes
 * rules by those same names. toProductionRule converts a user Rule through addLHSTuple,
 * addRHSTuple, toTupleBinding and toBinding; its three GID3 mappings are single shared objects
 * whose graph ids are overwritten on each conversion, which is one reason every public method is
 * synchronized.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.Datatype;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.rete.ProductionRule;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rete.TupleMapping;
import com.ibm.iodt.sor.rule.ClassTuple;
import com.ibm.iodt.sor.rule.DatatypePropertyTuple;
import com.ibm.iodt.sor.rule.IndividualTerm;
import com.ibm.iodt.sor.rule.LiteralTerm;
import com.ibm.iodt.sor.rule.ObjectPropertyTuple;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.Term;
import com.ibm.iodt.sor.rule.Tuple;
import com.ibm.iodt.sor.rule.VariableTerm;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Package-private helper that holds the table handles and tuple mappings shared by all
 * rule-building methods below; one instance serves one DAO.
 */
class ReteGraphUtil {
	
	/**
	 * Used for table lookup at construction and, during rule conversion, to turn URIs and literals
	 * into database ids.
	 */
	protected DAO dao;
	/**
	 * Table handles, all filled by initTables from fixed table names; the mappings and queries
	 * below read columns from them by name.
	 */
	protected Table tableClass;
	protected Table tableTransitiveProperty;
	protected Table tableSymmetricProperty;
	protected Table tableFunctionalProperty;
	protected Table tableInverseFunctionalProperty;
	protected Table tableHasValue;
	protected Table tableSomeValuesFrom;
	protected Table tableAllValuesFrom;
	protected Table tableCardinality;
	protected Table tableMinCardinality;
	protected Table tableMaxCardinality;
	protected Table tableSubPropertyOf;
	protected Table tableSubClassOf;
	protected Table tableInversePropertyOf;
	protected Table tableDomain;
	protected Table tableRange;
	protected Table tableRelationshipIndividual;
	protected Table tableRelationshipLiteral;
	protected Table tableTypeOf;
	protected Table tableSameIndividual;
	protected Table tableIntersection;
	
	/**
	 * Mappings over the tables above, assigned only in initTupleMappings; the fixed rules in
	 * createReteGraph refer to these exact objects.
	 */
	protected TupleMapping tupleSymmetricProperty;
	protected TupleMapping tupleTransitiveProperty;
	protected TupleMapping tupleFunctionalProperty;
	protected TupleMapping tupleInverseFunctionalProperty;
	protected TupleMapping tupleSubPropertyOf;
	protected TupleMapping tupleSubClassOf;
	protected TupleMapping tupleInversePropertyOf;
	protected TupleMapping tupleDomain;
	protected TupleMapping tupleRange;
	protected TupleMapping tupleSameIndividual;
	protected TupleMapping tupleTypeOf;
	protected TupleMapping tupleRelationshipIndividual;
	protected TupleMapping tupleRelationshipLiteral;
	protected TupleMapping tupleAllValuesFrom;
	protected TupleMapping tupleSomeValuesFrom;
	protected TupleMapping tupleHasValueIndividual;
	protected TupleMapping tupleHasValueLiteral;
	protected TupleMapping tupleMinCardinality;
	protected TupleMapping tupleMaxCardinality;
	protected TupleMapping tupleCardinality;	
	
	/**
	 * Named mappings used for user-defined rule tuples; toRHSTupleMapping and toLHSTupleMapping
	 * reset their input and output graph ids on every call, so they always hold the ids of the
	 * latest conversion.
	 */
	protected TupleMapping tupleTypeOfWithGID3;
	protected TupleMapping tupleRelationshipIndividualWithGID3;
	protected TupleMapping tupleRelationshipLiteralWithGID3;
	
	/**
	 * Tables are resolved eagerly, so every fixed table name used by initTables must already be
	 * known to the DAO when this runs.
	 */
	public ReteGraphUtil(DAO dao) {
		this.dao = dao;
		initTables();
	}

	/**
	 * Each handle is taken from the DAO result without a null check, so the name strings here must
	 * match the DAO's table names exactly.
	 */
	protected void initTables() {
		tableClass = dao.getTableByName("class").getTable();
		tableTransitiveProperty = dao.getTableByName("property_tra").getTable();
		tableSymmetricProperty = dao.getTableByName("property_sym").getTable();
		tableFunctionalProperty = dao.getTableByName("property_fun").getTable();
		tableInverseFunctionalProperty = dao.getTableByName("property_inf").getTable();
		tableHasValue = dao.getTableByName("hasvalue").getTable();
		tableSomeValuesFrom = dao.getTableByName("somevaluesfrom").getTable();
		tableAllValuesFrom = dao.getTableByName("allvaluesfrom").getTable();
		tableCardinality = dao.getTableByName("cardinality").getTable();
		tableMinCardinality = dao.getTableByName("mincardinality").getTable();
		tableMaxCardinality = dao.getTableByName("maxcardinality").getTable();
		tableSubPropertyOf = dao.getTableByName("subpropertyof").getTable();
		tableSubClassOf = dao.getTableByName("subclassof").getTable();
		tableInversePropertyOf = dao.getTableByName("inversepropertyof").getTable();
		tableDomain = dao.getTableByName("domain").getTable();
		tableRange = dao.getTableByName("range").getTable();
		tableRelationshipIndividual = dao.getTableByName("relationshipind").getTable();
		tableRelationshipLiteral = dao.getTableByName("relationshiplit").getTable();
		tableTypeOf = dao.getTableByName("typeof").getTable();
		tableSameIndividual = dao.getTableByName("sameindividual").getTable();
		tableIntersection = dao.getTableByName("intersection").getTable();
	}
	
	/**
	 * kb is appended to each subquery view name, so kb = 3 gives "viewAllValues3",
	 * "viewHasValueInd3" and so on. It builds plain table mappings first, then six views that each
	 * join a restriction table to the class table on id. Every view declares three typed columns
	 * with key "id".
	 */
	public void initTupleMappings(int kb) {
		// These three carry a name string as their first argument; they are the only mappings
		// whose graph ids are changed later by the conversion methods.
		tupleTypeOfWithGID3 = new TupleMapping("tableTypeOf_gid3",
				tableTypeOf,
				new String[]{"individualid", "classid"},
				new String[]{"individualid", "classid"});
		tupleRelationshipIndividualWithGID3 = new TupleMapping("tableRelationshipInd_gid3",
				tableRelationshipIndividual,
				new String[]{"subjectid", "predicateid", "objectid"},
				new String[]{"subjectid", "predicateid", "objectid"});
		tupleRelationshipLiteralWithGID3 = new TupleMapping("tableRelationshipLit_gid3",
				tableRelationshipLiteral,
				new String[]{"subjectid", "predicateid", "objectid"},
				new String[]{"subjectid", "predicateid", "objectid"});
		
		// Scratch variables reused for every view below; each one is reassigned before the
		// TupleMapping that uses it.
		SelectStatementBasic s = null;
		String [] columnNames = null;
		Datatype[] datatypes = null;
		String[] keyColumns = null;
		
		// For plain table mappings the same column list is passed as both string arrays.
		tupleSymmetricProperty = new TupleMapping(tableSymmetricProperty, 
				new String[]{"id"}, 
				new String[]{"id"});
		
		tupleTransitiveProperty = new TupleMapping(tableTransitiveProperty, 
				new String[]{"id"}, 
				new String[]{"id"});
		
		tupleFunctionalProperty = new TupleMapping(tableFunctionalProperty, 
				new String[]{"id"}, 
				new String[]{"id"});
		
		tupleInverseFunctionalProperty = new TupleMapping(tableInverseFunctionalProperty, 
				new String[]{"id"}, 
				new String[]{"id"});
		
		tupleSubPropertyOf = new TupleMapping(tableSubPropertyOf, 
				new String[]{"subid", "superid"}, 
				new String[]{"subid", "superid"});
		
		tupleSubClassOf = new TupleMapping(tableSubClassOf, 
				new String[]{"subid", "superid"}, 
				new String[]{"subid", "superid"});
		
		tupleInversePropertyOf = new TupleMapping(tableInversePropertyOf, 
				new String[]{"propertyid1", "propertyid2"}, 
				new String[]{"propertyid1", "propertyid2"});
		
		tupleDomain = new TupleMapping(tableDomain, 
				new String[]{"propertyid", "classid"},
				new String[]{"propertyid", "classid"});
		
		tupleRange = new TupleMapping(tableRange, 
				new String[]{"propertyid", "classid"},
				new String[]{"propertyid", "classid"});
		
		tupleSameIndividual = new TupleMapping(tableSameIndividual, 
				new String[]{"individualid1", "individualid2"}, 
				new String[]{"individualid1", "individualid2"});		
		
		tupleTypeOf = new TupleMapping(tableTypeOf, 
				new String[]{"individualid", "classid"},
				new String[]{"individualid", "classid"});
		
		tupleRelationshipIndividual = new TupleMapping(tableRelationshipIndividual, 
				new String[]{"subjectid", "predicateid", "objectid"}, 
				new String[]{"subjectid", "predicateid", "objectid"});
		
		tupleRelationshipLiteral = new TupleMapping(tableRelationshipLiteral, 
				new String[]{"subjectid", "predicateid", "objectid"}, 
				new String[]{"subjectid", "predicateid", "objectid"});

		// The allValuesFrom view joins on id, so each restriction row is paired with the class row
		// of the same id. hstart, hend and graphid in the select list therefore come from that
		// class row, not from the restriction table.
		s = new SelectStatementBasic();
		s.addFrom(tableClass);
		s.addFrom(tableAllValuesFrom);
		s.addResult(tableAllValuesFrom.getColumn("id"));
		s.addResult(tableAllValuesFrom.getColumn("propertyid"));
		s.addResult(tableAllValuesFrom.getColumn("targetid"));
		s.addResult(tableClass.getColumn("hstart"));
		s.addResult(tableClass.getColumn("hend"));
		s.addResult(tableClass.getColumn("graphid"));
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
		        tableAllValuesFrom.getColumn("id"), 
		        tableClass.getColumn("id")));
		// Only the first three selected columns are declared to the mapping; hstart, hend and
		// graphid are selected but not named here.
		columnNames = new String[] {"id", "propertyid", "targetid"};
		datatypes = new Datatype[]{
		        DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt()};
		keyColumns = new String[] {"id"};
		tupleAllValuesFrom = new TupleMapping(
		        new TableSubQuery("viewAllValues" + kb, s), 
		        columnNames, 
		        datatypes, 
		        keyColumns);
		
		// Same shape as the allValuesFrom view, over the someValuesFrom table.
		s = new SelectStatementBasic();
		s.addFrom(tableClass);
		s.addFrom(tableSomeValuesFrom);
		s.addResult(tableSomeValuesFrom.getColumn("id"));
		s.addResult(tableSomeValuesFrom.getColumn("propertyid"));
		s.addResult(tableSomeValuesFrom.getColumn("targetid"));
		s.addResult(tableClass.getColumn("hstart"));
		s.addResult(tableClass.getColumn("hend"));
		s.addResult(tableClass.getColumn("graphid"));
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
		        tableSomeValuesFrom.getColumn("id"), 
		        tableClass.getColumn("id")));
		columnNames = new String[] {"id", "propertyid", "targetid"};
		datatypes = new Datatype[]{
		        DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt()};
		keyColumns = new String[] {"id"};
		tupleSomeValuesFrom = new TupleMapping(
		        new TableSubQuery("viewSomeValues" + kb, s), 
		        columnNames, 
		        datatypes, 
		        keyColumns);
		
		// HasValue view for individual targets; it has the same join as the views above plus the
		// targetid filter that follows.
		s = new SelectStatementBasic();
		s.addFrom(tableClass);
		s.addFrom(tableHasValue);
		s.addResult(tableHasValue.getColumn("id"));
		s.addResult(tableHasValue.getColumn("propertyid"));
		s.addResult(tableHasValue.getColumn("targetid"));
		s.addResult(tableClass.getColumn("hstart"));
		s.addResult(tableClass.getColumn("hend"));
		s.addResult(tableClass.getColumn("graphid"));
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
		        tableHasValue.getColumn("id"), 
				tableClass.getColumn("id")));
		// The two hasValue views are identical except for this clause. It compares targetid with 0
		// using GREATER_THAN here and LESSER_THAN in viewHasValueLit, as literal ids are negative.
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.GREATER_THAN, 
				tableHasValue.getColumn("targetid"), 
				new SQLExpressionConstant(0)));
		columnNames = new String[] {"id", "propertyid", "targetid"};
		datatypes = new Datatype[]{
		        DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt()};
		keyColumns = new String[] {"id"};
		tupleHasValueIndividual = new TupleMapping(
		        new TableSubQuery("viewHasValueInd" + kb, s), 
		        columnNames, 
		        datatypes, 
		        keyColumns);
		
		s = new SelectStatementBasic();
		s.addFrom(tableClass);
		s.addFrom(tableHasValue);
		s.addResult(tableHasValue.getColumn("id"));
		s.addResult(tableHasValue.getColumn("propertyid"));
		s.addResult(tableHasValue.getColumn("targetid"));
		s.addResult(tableClass.getColumn("hstart"));
		s.addResult(tableClass.getColumn("hend"));
		s.addResult(tableClass.getColumn("graphid"));
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
		        tableHasValue.getColumn("id"), 
				tableClass.getColumn("id")));
		// A targetid equal to 0 passes neither this test nor the GREATER_THAN test, so such a row
		// appears in neither hasValue view.
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.LESSER_THAN, 
				tableHasValue.getColumn("targetid"), 
				new SQLExpressionConstant(0)));
		columnNames = new String[] {"id", "propertyid", "targetid"};
		datatypes = new Datatype[]{
		        DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt()};
		keyColumns = new String[] {"id"};
		tupleHasValueLiteral = new TupleMapping(
		        new TableSubQuery("viewHasValueLit" + kb, s), 
		        columnNames, 
		        datatypes, 
		        keyColumns);
		
		// The three cardinality views expose a "cardinality" column typed Int instead of BigInt;
		// the cardinality rules in createReteGraph bind that position to the constant 1L.
		s = new SelectStatementBasic();
		s.addFrom(tableClass);
		s.addFrom(tableMinCardinality);
		s.addResult(tableMinCardinality.getColumn("id"));
		s.addResult(tableMinCardinality.getColumn("propertyid"));
		s.addResult(tableMinCardinality.getColumn("cardinality"));
		s.addResult(tableClass.getColumn("hstart"));
		s.addResult(tableClass.getColumn("hend"));
		s.addResult(tableClass.getColumn("graphid"));
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
		        tableMinCardinality.getColumn("id"), 
		        tableClass.getColumn("id")));
		columnNames = new String[] {"id", "propertyid", "cardinality"};
		datatypes = new Datatype[]{
		        DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt(), 
				DatatypeFactory.createInt()};
		keyColumns = new String[] {"id"};
		tupleMinCardinality = new TupleMapping(
		        new TableSubQuery("viewMinCardinality" + kb, s), 
		        columnNames, 
		        datatypes, 
		        keyColumns);
		
		s = new SelectStatementBasic();
		s.addFrom(tableClass);
		s.addFrom(tableMaxCardinality);
		s.addResult(tableMaxCardinality.getColumn("id"));
		s.addResult(tableMaxCardinality.getColumn("propertyid"));
		s.addResult(tableMaxCardinality.getColumn("cardinality"));
		s.addResult(tableClass.getColumn("hstart"));
		s.addResult(tableClass.getColumn("hend"));
		s.addResult(tableClass.getColumn("graphid"));
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
		        tableMaxCardinality.getColumn("id"), 
		        tableClass.getColumn("id")));
		columnNames = new String[] {"id", "propertyid", "cardinality"};
		datatypes = new Datatype[]{
		        DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt(), 
				DatatypeFactory.createInt()};
		keyColumns = new String[] {"id"};
		tupleMaxCardinality = new TupleMapping(
		        new TableSubQuery("viewMaxCardinality" + kb, s), 
		        columnNames, 
		        datatypes, 
		        keyColumns);
		
		s = new SelectStatementBasic();
		s.addFrom(tableClass);
		s.addFrom(tableCardinality);
		s.addResult(tableCardinality.getColumn("id"));
		s.addResult(tableCardinality.getColumn("propertyid"));
		s.addResult(tableCardinality.getColumn("cardinality"));
		s.addResult(tableClass.getColumn("hstart"));
		s.addResult(tableClass.getColumn("hend"));
		s.addResult(tableClass.getColumn("graphid"));
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
		        tableCardinality.getColumn("id"), 
		        tableClass.getColumn("id")));
		columnNames = new String[] {"id", "propertyid", "cardinality"};
		datatypes = new Datatype[]{
		        DatatypeFactory.createBigInt(), 
				DatatypeFactory.createBigInt(), 
				DatatypeFactory.createInt()};
		keyColumns = new String[] {"id"};
		tupleCardinality = new TupleMapping(
		        new TableSubQuery("viewCardinality" + kb, s), 
		        columnNames, 
		        datatypes, 
		        keyColumns);
	}
	
	/**
	 * Builds a new ReteGraph over the given input graphs and output graph, then adds each fixed
	 * rule with a null connection. It then reads intersection classes from the database and adds
	 * one rule per class. Any SQLException, including from the intersection queries, is rethrown
	 * as SORException. initTupleMappings must have run first.
	 */
	public synchronized ReteGraph createReteGraph(String tableNamePrefix, long[] inputGraphIDs, long outputGraphID) throws SORException {
		try {
			// One timestamp serves this whole build: setReteGraphOutputTransaction uses it as
			// hstart for produced rows and as the hend constant in update-remove mode.
			long time = System.currentTimeMillis();

			ReteGraph rete = new ReteGraph(tableNamePrefix, inputGraphIDs, outputGraphID);
			// Only input rows whose hend is null are matched, and produced rows get a null hend,
			// so new facts stay visible to later matching.
			rete.addInputConstraint(SQLExpressionUnary.IS_NULL, "hend");
			rete.setOutputValue("hend", new SQLExpressionNull(1));
			setReteGraphOutputTransaction(rete, time);
			
			// Variables shared between LHS tuples act as join keys. For example,
			// subPropertyOf(a,b) and subPropertyOf(b,c) bind X=a, Y=b, Z=c and produce
			// subPropertyOf(a,c). The distinct constraint stops a cycle a→b→a from producing
			// subPropertyOf(a,a).
			ProductionRule rule = new ProductionRule("SubPropertyTransitive");
			rule.addLHSTuple(tupleSubPropertyOf, "X", "Y");
			rule.addLHSTuple(tupleSubPropertyOf, "Y", "Z");
			rule.addDistinctConstraint("X", "Z");
			rule.setRHSTuple(tupleSubPropertyOf, "X", "Z");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("SubClassTransitive");
			rule.addLHSTuple(tupleSubClassOf, "X", "Y");
			rule.addLHSTuple(tupleSubClassOf, "Y", "Z");
			rule.addDistinctConstraint("X", "Z");
			rule.setRHSTuple(tupleSubClassOf, "X", "Z");
			rete.addProductionRule(rule, null);

			// No distinct constraint here: a pair (a,a) only reproduces itself.
			rule = new ProductionRule("InversePropertySymmetric");
			rule.addLHSTuple(tupleInversePropertyOf, "X", "Y");
			rule.setRHSTuple(tupleInversePropertyOf, "Y", "X");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("SameAsSymmetric");
			rule.addLHSTuple(tupleSameIndividual, "X", "Y");
			rule.setRHSTuple(tupleSameIndividual, "Y", "X");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("SameAsTransitive");
			rule.addLHSTuple(tupleSameIndividual, "X", "Y");
			rule.addLHSTuple(tupleSameIndividual, "Y", "Z");
			rule.addDistinctConstraint("X", "Z");
			rule.setRHSTuple(tupleSameIndividual, "X", "Z");
			rete.addProductionRule(rule, null);

			// For a property id P listed in the symmetric table, each relationship X-P-Y with X
			// different from Y yields Y-P-X.
			rule = new ProductionRule("SymmetricProperty");
			rule.addLHSTuple(tupleSymmetricProperty, "P");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.addDistinctConstraint("X", "Y");
			rule.setRHSTuple(tupleRelationshipIndividual, "Y", "P", "X");
			rete.addProductionRule(rule, null);
			
			// Chains X-P-Y and Y-P-Z for a transitive P into X-P-Z; unlike the subPropertyOf
			// transitive rule, no distinct constraint is set here.
			rule = new ProductionRule("TransitiveProperty");
			rule.addLHSTuple(tupleTransitiveProperty, "P");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.addLHSTuple(tupleRelationshipIndividual, "Y", "P", "Z");
			rule.setRHSTuple(tupleRelationshipIndividual, "X", "P", "Z");
			rete.addProductionRule(rule, null);

			// If a functional P links one subject X to two different objects Y and Z, the rule
			// records Y and Z as the same individual.
			rule = new ProductionRule("FunctionalProperty");
			rule.addLHSTuple(tupleFunctionalProperty, "P");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Z");
			rule.addDistinctConstraint("Y", "Z");
			rule.setRHSTuple(tupleSameIndividual, "Y", "Z");
			rete.addProductionRule(rule, null);
			
			// Inverse-functional case: two different subjects Y and Z sharing the object X under P
			// are recorded as the same individual.
			rule = new ProductionRule("InverseFunctionalPropertyIndividual");
			rule.addLHSTuple(tupleInverseFunctionalProperty, "P");
			rule.addLHSTuple(tupleRelationshipIndividual, "Y", "P", "X");
			rule.addLHSTuple(tupleRelationshipIndividual, "Z", "P", "X");
			rule.addDistinctConstraint("Y", "Z");
			rule.setRHSTuple(tupleSameIndividual, "Y", "Z");
			rete.addProductionRule(rule, null);

			// Same as the rule above, but the shared object X is matched in the literal
			// relationship table.
			rule = new ProductionRule("InverseFunctionalPropertyLiteral");
			rule.addLHSTuple(tupleInverseFunctionalProperty, "P");
			rule.addLHSTuple(tupleRelationshipLiteral, "Y", "P", "X");
			rule.addLHSTuple(tupleRelationshipLiteral, "Z", "P", "X");
			rule.addDistinctConstraint("Y", "Z");
			rule.setRHSTuple(tupleSameIndividual, "Y", "Z");
			rete.addProductionRule(rule, null);
			
			// SameIndividual1 to SameIndividual4 copy facts from X to Y for each sameIndividual
			// pair (X,Y): outgoing individual and literal relationships, incoming individual
			// relationships, and types. SameAsSymmetric also supplies (Y,X), so facts are copied
			// in both directions.
			rule = new ProductionRule("SameIndividual1");
			rule.addLHSTuple(tupleSameIndividual, "X", "Y");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "O");
			rule.setRHSTuple(tupleRelationshipIndividual, "Y", "P", "O");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("SameIndividual2");
			rule.addLHSTuple(tupleSameIndividual, "X", "Y");
			rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "O");
			rule.setRHSTuple(tupleRelationshipLiteral, "Y", "P", "O");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("SameIndividual3");
			rule.addLHSTuple(tupleSameIndividual, "X", "Y");
			rule.addLHSTuple(tupleRelationshipIndividual, "S", "P", "X");
			rule.setRHSTuple(tupleRelationshipIndividual, "S", "P", "Y");
			rete.addProductionRule(rule, null);

			rule = new ProductionRule("SameIndividual4");
			rule.addLHSTuple(tupleSameIndividual, "X", "Y");
			rule.addLHSTuple(tupleTypeOf, "X", "C");
			rule.setRHSTuple(tupleTypeOf, "Y", "C");
			rete.addProductionRule(rule, null);
		
			// For inverse properties P and Q, X-P-Y yields Y-Q-X; with InversePropertySymmetric,
			// Q-relationships are also turned back into P-relationships.
			rule = new ProductionRule("InverseProperty");
			rule.addLHSTuple(tupleInversePropertyOf, "P", "Q");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.setRHSTuple(tupleRelationshipIndividual, "Y", "Q", "X");
			rete.addProductionRule(rule, null);
			
			// A relationship under sub-property P is copied under super-property Q; the individual
			// and literal tables are handled by two separate rules.
			rule = new ProductionRule("SubPropertyIndividual");
			rule.addLHSTuple(tupleSubPropertyOf, "P", "Q");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.setRHSTuple(tupleRelationshipIndividual, "X", "Q", "Y");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("SubPropertyLiteral");
			rule.addLHSTuple(tupleSubPropertyOf, "P", "Q");
			rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "Y");
			rule.setRHSTuple(tupleRelationshipLiteral, "X", "Q", "Y");
			rete.addProductionRule(rule, null);
 
			// The subject of any relationship on P, individual or literal, gets type C when C is a
			// domain of P.
			rule = new ProductionRule("DomainIndividual");
			rule.addLHSTuple(tupleDomain, "P", "C");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "X", "C");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("DomainLiteral");
			rule.addLHSTuple(tupleDomain, "P", "C");
			rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "X", "C");
			rete.addProductionRule(rule, null);
   
			// Range typing is only derived from individual relationships; only that table's object
			// Y is typed with C.
			rule = new ProductionRule("Range");
			rule.addLHSTuple(tupleRange, "P", "C");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "Y", "C");
			rete.addProductionRule(rule, null);

			rule = new ProductionRule("SubClass");
			rule.addLHSTuple(tupleSubClassOf, "C", "D");
			rule.addLHSTuple(tupleTypeOf, "X", "C");
			rule.setRHSTuple(tupleTypeOf, "X", "D");
			rete.addProductionRule(rule, null);

			// For a class C with allValuesFrom(P, D), every individual object Y reached by P from
			// an instance X of C gets type D.
			rule = new ProductionRule("AllValuesFrom");
			rule.addLHSTuple(tupleAllValuesFrom, "C", "P", "D");
			rule.addLHSTuple(tupleTypeOf, "X", "C");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "Y", "D");
			rete.addProductionRule(rule, null);

			// The reverse direction from AllValuesFrom: a subject X with a P-link to some instance
			// Y of D is typed with the restriction class C.
			rule = new ProductionRule("SomeValuesFrom");
			rule.addLHSTuple(tupleSomeValuesFrom, "C", "P", "D");
			rule.addLHSTuple(tupleTypeOf, "Y", "D");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "X", "C");
			rete.addProductionRule(rule, null);

			// The ...1 hasValue rules infer type C from a matching relationship; the ...2 rules
			// infer the relationship from type C. Individual and literal targets use the separate
			// views split by the sign of targetid.
			rule = new ProductionRule("HasValueIndividual1");
			rule.addLHSTuple(tupleHasValueIndividual, "C", "P", "Y");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "X", "C");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("HasValueIndividual2");
			rule.addLHSTuple(tupleHasValueIndividual, "C", "P", "Y");
			rule.addLHSTuple(tupleTypeOf, "X", "C");
			rule.setRHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("HasValueLiteral1");
			rule.addLHSTuple(tupleHasValueLiteral, "C", "P", "Y");
			rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "X", "C");
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("HasValueLiteral2");
			rule.addLHSTuple(tupleHasValueLiteral, "C", "P", "Y");
			rule.addLHSTuple(tupleTypeOf, "X", "C");
			rule.setRHSTuple(tupleRelationshipLiteral, "X", "P", "Y");
			rete.addProductionRule(rule, null);

			// The constant 1L in the cardinality position limits this rule to restrictions whose
			// cardinality value is 1; one relationship on P is then enough to type X with C.
			rule = new ProductionRule("MinCardinalityIndividual");
			rule.addLHSTuple(tupleMinCardinality, "C", "P", 1L);
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "X", "C");
			rete.addProductionRule(rule, null);

			rule = new ProductionRule("MinCardinalityLiteral");
			rule.addLHSTuple(tupleMinCardinality, "C", "P", 1L);
			rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "Y");
			rule.setRHSTuple(tupleTypeOf, "X", "C");
			rete.addProductionRule(rule, null);
			
			// For an instance X of a class whose P has cardinality 1, two different individual
			// objects Y and Z of X under P are merged as the same individual.
			rule = new ProductionRule("MaxCardinality");
			rule.addLHSTuple(tupleMaxCardinality, "C", "P", 1L);
			rule.addLHSTuple(tupleTypeOf, "X", "C");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Z");
			rule.addDistinctConstraint("Y", "Z");
			rule.setRHSTuple(tupleSameIndividual, "Y", "Z");			
			rete.addProductionRule(rule, null);
			
			rule = new ProductionRule("Cardinality");
			rule.addLHSTuple(tupleCardinality, "C", "P", 1L);
			rule.addLHSTuple(tupleTypeOf, "X", "C");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
			rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Z");
			rule.addDistinctConstraint("Y", "Z");
			rule.setRHSTuple(tupleSameIndividual, "Y", "Z");			
			rete.addProductionRule(rule, null);
			
			// rhsID and lhsID are parallel lists: index i holds an intersection class id and the
			// member class ids collected for it, in first-seen order. Rows (10,3), (10,4), (11,5)
			// give rhsID [10, 11] and lhsID [[3, 4], [5]].
			ArrayList<Long> idList = null;
			ArrayList<ArrayList<Long>> lhsID = new ArrayList<ArrayList<Long>>();	//store id for memberid for each intersection id 
			ArrayList<Long> rhsID = new ArrayList<Long>();		//store id for intersection id	
			// The statement is reused for every per-graph query in the loop below.
			Connection conn = Config.getConnection();
	    	Statement stmt = conn.createStatement();
	    	ResultSet rs = null;
	    	int size = 0;
	    	long id = 0;
	    	long memberID = 0;
			
			// the last two input graphs are not scanned for intersections
			size = inputGraphIDs.length-2;
			// With fewer than three input graph ids, size is 0 or negative and no intersection
			// rules are read.
			for (int i=0; i < size; i++) {
				SelectStatementBasic selectStmt = new SelectStatementBasic();
				selectStmt.addResult(tableIntersection.getColumn("id"));
				selectStmt.addResult(tableIntersection.getColumn("memberid"));
				selectStmt.addFrom(tableIntersection);
				selectStmt.addFrom(tableClass);
				selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableIntersection.getColumn("id"), tableClass.getColumn("id")));
				// Only intersections whose class row belongs to input graph i and still has a null
				// hend are collected.
				selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableClass.getColumn("graphid"), new SQLExpressionConstant(inputGraphIDs[i])));
				// This hend condition is the same IS_NULL test that createReteGraph sets as the
				// graph's input constraint.
				selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, tableClass.getColumn("hend")));
				
				rs = stmt.executeQuery(selectStmt.getSQL());
				while (rs.next()) {
					id = rs.getLong("id");
					memberID = rs.getLong("memberid");
					
					// contains and indexOf are linear scans, so collecting grows quadratically
					// with the number of distinct intersection ids.
					if (!rhsID.contains(id)) {
						rhsID.add(id);
						idList = new ArrayList<Long>();
						idList.add(memberID);
						lhsID.add(idList);
					}else{
						lhsID.get(rhsID.indexOf(id)).add(memberID);
					}
				}				
				rs.close();
			}
			stmt.close();
			
			// Each collected intersection becomes one rule "Intersection<id>": an X typed with
			// every member class is typed with the intersection class. For rhsID 10 with members
			// [3, 4], typeOf(X,3) and typeOf(X,4) give typeOf(X,10).
			size = lhsID.size();
			for (int i=0; i<size; i++) {
				idList = lhsID.get(i);
				id = rhsID.get(i);
				
				// This name format is the one that addIntersectionRule, removeIntersectionRule and
				// removeStandardProductionRule build or look up.
				rule = new ProductionRule("Intersection" + id);
				for (long mID:idList) {
					rule.addLHSTuple(tupleTypeOf, "X", mID);
				}
				rule.setRHSTuple(tupleTypeOf, "X", id);
				rete.addProductionRule(rule, null);
			}
	
			return rete;
		} catch (SQLException e) {
			// SQL failures from the intersection queries reach the caller only as this
			// SORException, with the SQLException kept as its cause.
			throw new SORException("fail to create rete graph", e);
		}			
	}
	
	/*
	 * remove standard production rules and intersection rules.
	 * @param rete
	 * @param inputGraphIDs
	 * @param conn: not null, the caller provides the connection.
	 * @throws SQLException
	 */
	public synchronized void removeStandardProductionRule(ReteGraph rete, long[] inputGraphIDs, Connection conn) throws SQLException {
		// Removes each fixed rule by the exact name it was given in createReteGraph; a renamed
		// rule there must be renamed here too. conn is supplied and kept open by the caller.
		rete.removeProductionRule("SubPropertyTransitive", conn);
		rete.removeProductionRule("SubClassTransitive", conn);
		rete.removeProductionRule("InversePropertySymmetric", conn);
		rete.removeProductionRule("SameAsSymmetric", conn);
		rete.removeProductionRule("SameAsTransitive", conn);
		rete.removeProductionRule("SymmetricProperty", conn);
		rete.removeProductionRule("TransitiveProperty", conn);
		rete.removeProductionRule("FunctionalProperty", conn);
		rete.removeProductionRule("InverseFunctionalPropertyIndividual", conn);
		rete.removeProductionRule("InverseFunctionalPropertyLiteral", conn);
		rete.removeProductionRule("SameIndividual1", conn);
		rete.removeProductionRule("SameIndividual2", conn);
		rete.removeProductionRule("SameIndividual3", conn);
		rete.removeProductionRule("SameIndividual4", conn);
		rete.removeProductionRule("InverseProperty", conn);
		rete.removeProductionRule("SubPropertyIndividual", conn);
		rete.removeProductionRule("SubPropertyLiteral", conn);
		rete.removeProductionRule("DomainIndividual", conn);
		rete.removeProductionRule("DomainLiteral", conn);
		rete.removeProductionRule("Range", conn);
		rete.removeProductionRule("SubClass", conn);
		rete.removeProductionRule("AllValuesFrom", conn);
		rete.removeProductionRule("SomeValuesFrom", conn);
		rete.removeProductionRule("HasValueIndividual1", conn);
		rete.removeProductionRule("HasValueIndividual2", conn);
		rete.removeProductionRule("HasValueLiteral1", conn);
		rete.removeProductionRule("HasValueLiteral2", conn);
		rete.removeProductionRule("MinCardinalityIndividual", conn);
		rete.removeProductionRule("MinCardinalityLiteral", conn);
		rete.removeProductionRule("MaxCardinality", conn);
		rete.removeProductionRule("Cardinality", conn);
		
    	// idList keeps intersection ids already handled, so each "Intersection<id>" rule is
    	// removed only once even when several member rows or graphs return the same id.
    	ArrayList<Long> idList = new ArrayList<Long>();
    	Statement stmt = conn.createStatement();
    	ResultSet rs = null;
    	// Unlike createReteGraph, this loop queries every input graph id, including the last two.
    	int size = inputGraphIDs.length;
		for (int i=0; i < size; i++) {
			SelectStatementBasic selectStmt = new SelectStatementBasic();
			selectStmt.addResult(tableIntersection.getColumn("id"));
			selectStmt.addResult(tableIntersection.getColumn("memberid"));
			selectStmt.addFrom(tableIntersection);
			selectStmt.addFrom(tableClass);
			selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableIntersection.getColumn("id"), tableClass.getColumn("id")));
			selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableClass.getColumn("graphid"), new SQLExpressionConstant(inputGraphIDs[i])));
			// This uses the same filters as the collection query in createReteGraph, so it finds
			// the intersection ids whose class rows currently have a null hend.
			selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, tableClass.getColumn("hend")));
			
			rs = stmt.executeQuery(selectStmt.getSQL());
			long id = 0;
			while (rs.next()) {
				id = rs.getLong("id");
				
				if (!idList.contains(id)) {
					idList.add(id);
					rete.removeProductionRule("Intersection" + id, conn);
				}
			}				
			rs.close();
		}
		stmt.close();
	}
	
	/**
	 * Produced rows get hstart = time, and update-remove mode is given the hend column with the
	 * constant time. This is the same time value that createReteGraph took at its start.
	 */
	protected synchronized void setReteGraphOutputTransaction(ReteGraph rete, long time) {
		rete.setOutputValue("hstart", time);
		rete.setUpdateRemoveMode(
				new String[] {"hend"}, 
				new SQLExpression[] {new SQLExpressionConstant(time)});
	}
	
	/**
	 * The rule name comes from getProductionRuleName; body tuples become LHS tuples in body order
	 * and the head becomes the single RHS tuple. Both use the given graph ids through the shared
	 * GID3 mappings.
	 */
	public synchronized ProductionRule toProductionRule(String ruleSetURI, Rule rule, long outputGraphID, long... inputGraphIDs) throws SQLException, SORException {
		Tuple head = rule.getHead();
		Tuple[] body = rule.getBody();
		ProductionRule productionRule = new ProductionRule(getProductionRuleName(ruleSetURI, rule.getURI()));
		addLHSTuple(productionRule, body, outputGraphID, inputGraphIDs);
		addRHSTuple(productionRule, head, outputGraphID, inputGraphIDs);
		return productionRule;
	}
	
	/**
	 * The value returned by dao.createURI for the rule URI is appended as text; if it were 42,
	 * ruleset "rs" would give "rs_rule_42".
	 */
	public synchronized String getProductionRuleName(String rulesetURI, String ruleURI) throws SQLException, SORException {		
		return rulesetURI + "_rule_" + dao.createURI(ruleURI);
	}
	
	/*
	 * can be use to add various intersection rules.
	 * @param classID: intersection id, id of new created anonymous class.
	 * @param memberIDs: elements in the intersection
	 * @param rete
	 * @param conn: Connection created by the caller.
	 */
	public synchronized void addIntersectionRule(long classID, long[] memberIDs, ReteGraph rete, Connection conn) throws SQLException {
		// The new rule is used here only for its name when checking for an existing rule. If a
		// rule with the same name already exists, the call returns without change, and the
		// memberIDs of this call are ignored.
		ProductionRule rule = null;
		rule = new ProductionRule("Intersection" + classID);

		if (rete.getRule(rule.getName())!=null){
			return;
		}
		// Each member class adds one typeOf(X, memberID) tuple on the same variable X, so X must
		// have every member type to match.
		for (long memberID: memberIDs) {
			rule.addLHSTuple(tupleTypeOf, "X", memberID);
		}
		rule.setRHSTuple(tupleTypeOf, "X", classID);
		// Unlike createReteGraph, this passes the caller's connection to addProductionRule.
		rete.addProductionRule(rule, conn);
		
	}
	
	/*
	 * to remove some intersection rule frm rete
	 * @param classID: intersection id, id of new created anonymous class.
	 * @param rete
	 * @param conn: Connection created by the caller.
	 */
	public synchronized void removeIntersectionRule(long classID, ReteGraph rete, Connection conn) throws SQLException {
		// The rule object only supplies the name for the lookup below; it is never added to the
		// graph.
		ProductionRule rule = null;
		rule = new ProductionRule("Intersection" + classID);

		// nothing to remove when the rule is absent
		if (rete.getRule(rule.getName())==null){
			return;
		}
		
		rete.removeProductionRule("Intersection" + classID, conn);
	}
	
	/**
	 * The mapping and the binding array must agree in column order: individual and class, or
	 * subject, predicate and object.
	 */
	synchronized void addRHSTuple(ProductionRule rule, Tuple tuple, long outputGraphID, long... inputGraphIDs) throws SQLException, SORException {
		TupleMapping mapping = toRHSTupleMapping(tuple, outputGraphID, inputGraphIDs);
		Object[] binding = toTupleBinding(tuple);
		
		rule.setRHSTuple(mapping, binding);
	}
	
	/**
	 * Tuples are added in array order; each one gets its own mapping choice and its own binding
	 * array.
	 */
	synchronized void addLHSTuple(ProductionRule rule, Tuple[] tuples, long outputGraphID, long... inputGraphIDs) throws SQLException, SORException {
		Tuple tuple = null;
		TupleMapping mapping = null;
		Object[] binding = null;
		int size = tuples.length;
		for (int i=0; i<size; i++) {
			tuple = tuples[i];
			mapping = toLHSTupleMapping(tuple, outputGraphID, inputGraphIDs);
			binding = toTupleBinding(tuple);
			
			rule.addLHSTuple(mapping, binding);
		}
	}
	
	/**
	 * Head tuples always map to one of the shared GID3 mappings, whether or not they are
	 * user-defined. A tuple that is neither a ClassTuple nor an ObjectPropertyTuple is treated as
	 * a literal relationship.
	 */
	synchronized TupleMapping toRHSTupleMapping(Tuple tuple, long outputGraphID, long... inputGraphIDs) {
		if (tuple instanceof ClassTuple) {
			// This sets graph ids on a shared mapping object, so any rule already built with it
			// now sees these ids as well.
			tupleTypeOfWithGID3.setInputGraphIDs(inputGraphIDs);
			tupleTypeOfWithGID3.setOutputGraphID(outputGraphID);
			return tupleTypeOfWithGID3;
		} else if (tuple instanceof ObjectPropertyTuple) {
			tupleRelationshipIndividualWithGID3.setInputGraphIDs(inputGraphIDs);
			tupleRelationshipIndividualWithGID3.setOutputGraphID(outputGraphID);
			return tupleRelationshipIndividualWithGID3;
		} else {
			tupleRelationshipLiteralWithGID3.setInputGraphIDs(inputGraphIDs);
			tupleRelationshipLiteralWithGID3.setOutputGraphID(outputGraphID);
			return tupleRelationshipLiteralWithGID3;
		}
	}
	
	/**
	 * Only user-defined body tuples use the GID3 mappings with the given graph ids; other tuples
	 * map to the plain table mappings, and the graph id arguments are not used.
	 */
	synchronized TupleMapping toLHSTupleMapping(Tuple tuple, long outputGraphID, long... inputGraphIDs) {
		if (tuple.isDefinedByUser()) {
			if (tuple instanceof ClassTuple) {
				tupleTypeOfWithGID3.setInputGraphIDs(inputGraphIDs);
				tupleTypeOfWithGID3.setOutputGraphID(outputGraphID);
				return tupleTypeOfWithGID3;
			} else if (tuple instanceof ObjectPropertyTuple) {
				tupleRelationshipIndividualWithGID3.setInputGraphIDs(inputGraphIDs);
				tupleRelationshipIndividualWithGID3.setOutputGraphID(outputGraphID);
				return tupleRelationshipIndividualWithGID3;
			} else {
				tupleRelationshipLiteralWithGID3.setInputGraphIDs(inputGraphIDs);
				tupleRelationshipLiteralWithGID3.setOutputGraphID(outputGraphID);
				return tupleRelationshipLiteralWithGID3;
			}
		} else {
			if (tuple instanceof ClassTuple) {
				return tupleTypeOf;
			} else if (tuple instanceof ObjectPropertyTuple) {
				return tupleRelationshipIndividual;
			} else {
				return tupleRelationshipLiteral;
			}
		}
	}
	
	/**
	 * The binding order follows the mapping columns: [individual, class id] for a class tuple, and
	 * [subject, property id, object] for the other two kinds. URIs are turned into ids through
	 * dao.createURI.
	 */
	synchronized Object[] toTupleBinding(Tuple tuple) throws SQLException, SORException {
		Object[] bindings = null;
		
		if (tuple instanceof ClassTuple) {
			bindings = new Object[2];
			ClassTuple classTuple = (ClassTuple) tuple;
			bindings[0] = toBinding(classTuple.getIndividual());
			bindings[1] = dao.createURI(classTuple.getClassURI());
		} else if (tuple instanceof ObjectPropertyTuple) {
			bindings = new Object[3];
			ObjectPropertyTuple objectTuple = (ObjectPropertyTuple) tuple;
			bindings[0] = toBinding(objectTuple.getSubject());
			bindings[1] = dao.createURI(objectTuple.getPropertyURI());
			bindings[2] = toBinding(objectTuple.getObject());
		} else {
			// Anything that is neither a ClassTuple nor an ObjectPropertyTuple is cast to
			// DatatypePropertyTuple, so any other Tuple type fails here with ClassCastException.
			bindings = new Object[3];
			DatatypePropertyTuple typeTuple = (DatatypePropertyTuple) tuple;
			bindings[0] = toBinding(typeTuple.getSubject());
			bindings[1] = dao.createURI(typeTuple.getPropertyURI());
			bindings[2] = toBinding(typeTuple.getObject());
		}
		
		return  bindings;
	}

	synchronized Object toBinding(Term term) throws SQLException, SORException {
	
		// type 0: variable, type 1: literal, otherwise individual
		if (term.getType() == 0) {
			// A variable binds through its expression, which lets terms shared across tuples join
			// in the same way as the variable names in the fixed rules.
			return ((VariableTerm) term).getExpression();
		} else if (term.getType() == 1) {
			LiteralTerm literalTerm = (LiteralTerm) term;
			// The literal's datatype is resolved through checkDatatype first, and createLiteral
			// then receives the lexical form, language and that datatype.
			com.ibm.iodt.sor.element.Datatype datatype = dao.checkDatatype(literalTerm.getDatatype());
			Literal literal = dao.createLiteral(
					literalTerm.getLexical(),
					literalTerm.getLanguage(),
					datatype);
			// A literal binds as its database id, not as its text, so it matches the id columns of
			// the relationship tables.
			return literal.getID();
		} else {
			// Any type code other than 0 or 1 is cast to IndividualTerm and bound as the id
			// created for its URI.
			return dao.createURI(((IndividualTerm) term).getURI());
		}
	}

}
