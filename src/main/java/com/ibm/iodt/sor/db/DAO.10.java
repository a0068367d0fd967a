package com.ibm.iodt.sor.db;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.SQLExpressionAggregate;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.OWLAxiomAssertion;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rete.TupleMapping;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class DAO extends QueryDAOAdapter implements RuleIndex {


	private ReentrantLock transactionLock = new ReentrantLock();
	protected AbstractTransactionTable[] termTables;
	/**
	 * Per-type state for getNextID, indexed like termTables. freeID holds up to 1000 reusable ids
	 * per type.
	 */
	protected long[] maxID = new long[13];
	protected long[] lastFetchedID = new long[13];
	protected int[] freeIDIndex = new int[13];
	protected long[][] freeID = new long[13][1000];
	protected int updateCount = 0;
	protected boolean isInTransaction = false;
	protected long transactionTime;
	protected ReteGraphUtil reteGraphUtil;
	protected HashMap<String, ReteGraph> reteMap = new HashMap<String, ReteGraph>();
	protected HashMap<Long, ArrayList<ReteGraph>> graphToReteGraphMap = new HashMap<Long, ArrayList<ReteGraph>>();
	private static Logger logger = Logger.getLogger(DAO.class);


	/**
	 * Collects the axioms of one graph from each relation table. The number passed to
	 * OWLAxiomAssertion is fixed per table, for example 0 for subClassOf rows and 3 for its
	 * equality rows. A null version passes a null timestamp.
	 */
	public synchronized List<OWLAxiomAssertion> getOWLAxiom(Graph graph, Version version) throws SQLException {
		queryLock();

		ArrayList<OWLAxiomAssertion> list = new ArrayList<OWLAxiomAssertion>();
		OWLAxiomAssertion axiom;

		{
			ResultSet rs = tableSubClassOf.queryByRelationWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectConcept(rs.getLong("subid"), graph, version), 0, selectConcept(rs.getLong("superid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableSubPropertyOf.queryByRelationWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectProperty(rs.getLong("subid"), graph, version), 1, selectProperty(rs.getLong("superid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableDisjointClass.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectConcept(rs.getLong("classid1"), graph, version), 2, selectConcept(rs.getLong("classid2"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableDomain.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectProperty(rs.getLong("propertyid"), graph, version), 7, selectConcept(rs.getLong("classid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableRange.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				// One classid can map to several entities. A range axiom is added for each one
				// that is a Concept, DataRange or Datatype, and the rest are dropped.
				Entity[] ee = selectEntity(rs.getLong("classid"), graph, version);
				for (int i = 0; i < ee.length; i++) {
					if (ee[i] instanceof Concept || ee[i] instanceof DataRange || ee[i] instanceof Datatype)
						list.add(new OWLAxiomAssertion(selectProperty(rs.getLong("propertyid"), graph, version), 8, ee[i]));
				}
			}
			rs.close();
		}

		{
			ResultSet rs = tableInversePropertyOf.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectProperty(rs.getLong("propertyid1"), graph, version), 9, selectProperty(rs.getLong("propertyid2"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableSubPropertyOf.queryByEqualityWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectProperty(rs.getLong("subid"), graph, version), 4, selectProperty(rs.getLong("superid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableSubClassOf.queryByEqualityWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectConcept(rs.getLong("subid"), graph, version), 3, selectConcept(rs.getLong("superid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}
		return list;
	}


	public synchronized Graph createGraph(String uri) throws SQLException, SORException {
		queryLock();
		Graph graph;
		try {
			graph = cacheGraphNameToGraph.get(uri);
			if (graph != null)
				return graph;
			// Once the cache is complete, a miss means the graph is new, so the database check is
			// skipped.
			if (!cacheGraphNameToGraph.isComplete()) {
				graph = checkGraph(uri);
				if (graph != null)
					return graph;
			}

			long id = createURI(uri);
			// The id comes from the full URI. Only the stored and cached string is cut to 768
			// characters.
			if (uri.length() > 768) {
				uri = new String(uri.getBytes(), "utf-8");
				uri = uri.substring(0, 768);
			}

			boolean added;
			added = tableGraph.insertTuple(new ParameterPair[] {new ParameterPair("id", id), new ParameterPair("uri", uri)});

			// updateCount counts only rows the insert actually added.
			if (added)
				updateCount++;
			graph = new Graph(id, uri);
			// Every new graph is seeded with owl:Thing and the built-in RDF, RDFS and OWL
			// properties. rdf:type gets flag 32 and the rest get 64.
			createPrimitiveClass("http://www.w3.org/2002/07/owl#Thing", graph);
			createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", (short) 32, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#label", (short) 64, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#comment", (short) 64, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#seeAlso", (short) 64, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#isDefinedBy", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#versionInfo", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#priorVersion", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#backwardCompatibleWith", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#incompatibleWith", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#imports", (short) 64, graph);
			createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#value", (short) 64, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#member", (short) 64, graph);
			addResultString(id, uri);
			// The graph is cached only after seeding, so a failure above leaves it out of the
			// cache.
			cacheGraphNameToGraph.put(uri, graph);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is supported on every Java platform, so this is not expected to be reached.
			throw new SORException("Unsupported character in URI");
		}
		return graph;
	}



	/**
	 * Read overrides call queryLock first so they do not run during another thread's transaction.
	 */
	@Override
	public synchronized Graph selectGraph(long id) throws SQLException {
		queryLock();
		return super.selectGraph(id);
	}

	public synchronized Concept[] selectTypeOfIndividual(long id) throws SQLException {
		queryLock();
		ArrayList<Concept> concepts = new ArrayList<Concept>();

		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addResult(tableTypeOf.getTable().getColumn("classid"));
		selectStmt.addResult(tableTypeOf.getTable().getColumn("graphid"));
		selectStmt.addFrom(tableTypeOf.getTable());
		selectStmt.addWhere(new SQLExpressionBinary(106, 
				tableTypeOf.getTable().getColumn("individualid"), new SQLExpressionConstant(id)));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());

		while(rs.next()) {
			// selectGraph re-enters this object's monitor, which Java allows.
			concepts.add(selectConcept(rs.getLong("classid"), selectGraph(rs.getLong("graphid")), null));
		}
		rs.close();
		Concept[] result = new Concept[concepts.size()];
		return concepts.toArray(result);
	}

	@Override
	public synchronized String[] selectAllGraphs() throws SQLException {
		queryLock();
		return super.selectAllGraphs();
	}

	public synchronized Version createVersion(String versionName, Long timestamp, String property, String propertyValue) throws SQLException, SORException {
		queryLock();
		try {
			// Calls are serialized and at least 5 ms apart, so default timestamps from
			// currentTimeMillis differ. An interrupt during the sleep is swallowed and the
			// interrupt flag stays cleared.
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}

		if (timestamp == null)
			timestamp = System.currentTimeMillis();

		// Without a name nothing is stored, and only the passed values are returned.
		if (versionName == null)
			return new Version(versionName, timestamp, property, propertyValue);


		ParameterPair propPair, valPair;


		if (property == null) {
			propPair = new ParameterPair("vproperty");
		} else {
			// Text over the column limits is cut: 768 characters for the property and 1950 for its
			// value. A null is stored as a pair with no value.
			if (property.length() > 768) {
				property = property.substring(0, 768);
			}
			propPair = new ParameterPair("vproperty", property);
		}
		if (propertyValue == null) {
			valPair = new ParameterPair("vpropertyval");
		} else {
			if (propertyValue.length() > 1950) {
				propertyValue = propertyValue.substring(0, 1950);
			}
			valPair = new ParameterPair("vpropertyval", propertyValue);
		}

		long id = createURI(versionName);
		tableVersion.insertTuple(new ParameterPair[] {new ParameterPair("id", id),
			propPair,
			valPair,
			new ParameterPair("vstamp", timestamp.longValue())
		});
		// The returned Version carries no property or value even when they were stored.
		return new Version(versionName, timestamp, null, null);
	}


	@Override
	public synchronized Version selectVersion(String uri) throws SQLException, SORException {
		queryLock();
		return super.selectVersion(uri);
	}

	@Override
	public synchronized Version[] selectVersion() throws SQLException, SORException {
		queryLock();
		return super.selectVersion();
	}

	public synchronized void deleteVersion(String versionName) throws SQLException, SORException {
		queryLock();
		// Uses the same createURI call as createVersion, so this targets the row written there.
		long id = createURI(versionName);
		Statement stmt;
		stmt = conn.createStatement();
		DeleteStatement deleteStmt = new DeleteStatement(tableVersion.getTable());
		deleteStmt.addWhere(new SQLExpressionBinary(106, tableVersion.getTable().getColumn("id"), new SQLExpressionConstant(id)));
		stmt.execute(deleteStmt.getSQL());
		stmt.close();
	}


	/**
	 * Starts with flags 0 and sets one flag for each property table that has a row for this id in
	 * the graph.
	 */
	private synchronized Property getProperty(long id, String uri, Graph graph, Version version) throws SQLException {
		queryLock();
		Property p = new Property(id, uri, (short) 0);

		ResultSet rs = tableObjectProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setObjectProperty();
		rs.close();
		rs = tableDatatypeProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setDatatypeProperty();
		rs.close();
		rs = tableAnnotationProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setAnnotationProperty();
		rs.close();
		rs = tableTransitiveProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setTransitive();
		rs.close();
		rs = tableSymmetricProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setSymmetric();
		rs.close();
		rs = tableFunctionalProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setFunctional();
		rs.close();
		rs = tableInverseFunctionalProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setInverseFunctional();
		rs.close();

		return p;
	}

	// **************** Inform Reasoner **************** //

	private synchronized void informAddedElement(Graph graph, TupleMapping tupleMapping, long[] elements) throws SQLException {
		queryLock();

		if (!Config.withReasoning())
			return;
		ArrayList<ReteGraph> retes = graphToReteGraphMap.get(graph.getID());
		if (retes != null) {
			for (ReteGraph rete : retes) {
				// Each rete registered for the graph has its output transaction stamped with the
				// current time, then gets the element as a one-row batch.
				reteGraphUtil.setReteGraphOutputTransaction(rete, System.currentTimeMillis());
				rete.addElements(tupleMapping, new long[][] {elements}, conn);
			}
		}
	}

	private synchronized void informRemovedElement(Graph graph, TupleMapping tupleMapping, long[] elements) throws SQLException {
		queryLock();

		if (!Config.withReasoning())
			return;
		ArrayList<ReteGraph> retes = graphToReteGraphMap.get(graph.getID());
		if (retes != null) {
			for (ReteGraph rete : retes) {
				reteGraphUtil.setReteGraphOutputTransaction(rete, System.currentTimeMillis());
				rete.removeElements(tupleMapping, new long[][] {elements}, conn);
			}
		}
	}

	/**
	 * Hands out an id for the term table of this type in three stages: fresh ids up to
	 * ID_RANGE[type][1], then the freeID stack, then a scan of the table for gaps. Every id is
	 * scaled by ID_RANGE[type][2].
	 */
	protected synchronized long getNextID(int type) throws SORException {
		queryLock();
		if (maxID[type] < ID_RANGE[type][1]) {
			// Example: maxID 5, upper bound 10 and stride 2 give id 6, which is returned as 12.
			maxID[type]++;
			return (maxID[type])*ID_RANGE[type][2];
		}
		// Free ids are kept on a stack, so the last one collected is handed out first.
		if (freeIDIndex[type] > 0)
			return freeID[type][--freeIDIndex[type]]*ID_RANGE[type][2];

		try {
			Statement stmt = conn.createStatement();
			SelectStatementBasic s;
			ResultSet rs;

			s = new SelectStatementBasic();
			s.addFrom(termTables[type].getTable());
			s.addResult(new SQLExpressionAggregate(301, termTables[type].getTable().
					getColumn("id")), "v");
			rs = stmt.executeQuery(s.getSQL());
			rs.next();
			long temp = rs.getLong(1);
			rs.close();
			// Fails once the aggregate over the id column reaches the size of the range, upper
			// minus lower plus one. For example, a range of 1 to 1000 fails at 1000.
			if (temp >= ID_RANGE[type][1] - ID_RANGE[type][0] + 1) {
				logger.fatal("No available ID for storage in table " + termTables[type].getTable().getName() + kb);
				throw new SORException("No available ID for storage in table " + termTables[type].getTable().getName() + kb);
			}
			// The first pass resumes after lastFetchedID. The second pass restarts at the lower
			// bound, so gaps behind the cursor are found once the tail is used up.
			for (int i = 0; i < 2; ++i) {
				s = new SelectStatementBasic();
				s.addFrom(termTables[type].getTable());
				if (ID_RANGE[type][2] == 1) {
					s.addResult(termTables[type].getTable().getColumn("id"), "id");
					s.addWhere(new SQLExpressionBinary(108, 
							termTables[type].getTable().getColumn("id"), new SQLExpressionConstant(lastFetchedID[type])));
					s.addOrderBy(termTables[type].getTable().getColumn("id"), true);
				}
				else {
					s.addResult(new SQLExpressionUnary(201, termTables[type].getTable().getColumn("id")), "id");
					s.addWhere(new SQLExpressionBinary(110, 
							termTables[type].getTable().getColumn("id"), new SQLExpressionConstant(lastFetchedID[type])));
					s.addOrderBy(termTables[type].getTable().getColumn("id"), false);
				}
				rs = stmt.executeQuery(s.getSQL());
				// This is only reached with an empty stack, so resetting the index drops nothing.
				freeIDIndex[type] = 0;
				long nextUsedID = lastFetchedID[type];
				while(rs.next()) {
					nextUsedID = rs.getLong(1);
					// Walks the cursor up to the next used id and pushes every id it skips. For
					// example, cursor 4 with used ids 5 and 8 pushes 6 and 7.
					do {
						lastFetchedID[type]++;
						if (nextUsedID == lastFetchedID[type])
							break;
						freeID[type][freeIDIndex[type]++] = lastFetchedID[type];

					} while (freeIDIndex[type] != 1000);
					// The buffer holds at most 1000 ids. Once it is full, reading stops and
					// lastFetchedID stays at the last pushed id, so the next scan resumes there.
					if (freeIDIndex[type] == 1000)
						break;
				}
				rs.close();

				// Ids above the last used one are free up to the upper bound. For example, last
				// used 8 with bound 10 pushes 9 and 10, and 10 is returned. Advancing
				// lastFetchedID keeps a later scan from pushing them again.
				while (nextUsedID < ID_RANGE[type][1] && freeIDIndex[type] < 1000) {
					freeID[type][freeIDIndex[type]++] = ++nextUsedID;
					lastFetchedID[type]++;
				}

				if (freeIDIndex[type] > 0) {
					stmt.close();
					return freeID[type][--freeIDIndex[type]]*ID_RANGE[type][2];
				}
				// Nothing was free after the cursor, so it is rewound to just below the lower
				// bound for the second pass.
				lastFetchedID[type] = ID_RANGE[type][0] - 1;
			}
			throw new SORException("No available ID for storage in table " + termTables[type].getTable().getName() + kb);

		} catch (SQLException e) {
			logger.fatal("Cannot get ID list.", e);
			throw new SORException("Database access error.", e);
		}
	}

	/**
	 * Waits while another thread holds the transaction lock, then releases it at once. Reads
	 * therefore wait for an open transaction to end without holding the lock themselves. The
	 * owning thread passes straight through.
	 */
	private synchronized void queryLock() {
		if (transactionLock.isHeldByCurrentThread())
			return;
		transactionLock.lock();
		transactionLock.unlock();
	}

	/**
	 * The lock stays held until commit. commit must run on this same thread, because
	 * ReentrantLock.unlock from any other thread throws IllegalMonitorStateException.
	 */
	public synchronized void startTransaction() {
		isInTransaction = true;
		transactionTime = System.currentTimeMillis();
		transactionLock.lock();
	}



	private synchronized void tboxCommit() throws SQLException, SORException {

		// In concurrency mode the rete graphs are dropped and the rule index is reloaded before
		// anything is committed.
		if (Config.getConcurrencyMode()) {
			reteMap.clear();
			loadRuleIndex();
		}
		for (AbstractTransactionTable table : tableNameMap.values())
			table.clearDuplicateFromTempTable();
		tableOntology.commit();
		tableDisjointClass.commit();
		tableIndividual.commit();

		tableDifferentIndividual.commit();
		tableUtility.commit();
		tableProperty.commit();
		tableAnnotationProperty.commit();
		tableDatatypeProperty.commit();
		tableObjectProperty.commit();
		tableSymmetricProperty.commit();
		// Each inform follows its own table's commit and reads that table's temp rows.
		informElementsInTempTable(reteGraphUtil.tupleSymmetricProperty, tableSymmetricProperty, new String[] {"id", "graphid"});
		tableTransitiveProperty.commit();
		informElementsInTempTable(reteGraphUtil.tupleTransitiveProperty, tableTransitiveProperty, new String[] {"id", "graphid"});
		tableFunctionalProperty.commit();
		informElementsInTempTable(reteGraphUtil.tupleFunctionalProperty, tableFunctionalProperty, new String[] {"id", "graphid"});
		tableInverseFunctionalProperty.commit();
		informElementsInTempTable(reteGraphUtil.tupleInverseFunctionalProperty, tableInverseFunctionalProperty, new String[] {"id", "graphid"});
		tableInversePropertyOf.commit();
		informElementsInTempTable(reteGraphUtil.tupleInversePropertyOf, tableInversePropertyOf, new String[] {"propertyid1", "propertyid2", "graphid"});
		// Restriction, cardinality and intersection informs run after the class commit and before
		// subclass, domain and range rows are sent.
		tableClass.commit();
		informClassesInTempTable(reteGraphUtil.tupleAllValuesFrom, tableAllValuesFrom, new String[] {"id", "propertyid", "targetid", "graphid"});
		informClassesInTempTable(reteGraphUtil.tupleSomeValuesFrom, tableSomeValuesFrom, new String[] {"id", "propertyid", "targetid", "graphid"});
		informHasValueLiteral(reteGraphUtil.tupleHasValueLiteral);
		informHasValueIndividual(reteGraphUtil.tupleHasValueIndividual);
		informClassesInTempTable(reteGraphUtil.tupleMinCardinality, tableMinCardinality, new String[] {"id", "propertyid", "cardinality", "graphid"});
		informClassesInTempTable(reteGraphUtil.tupleMaxCardinality, tableMaxCardinality, new String[] {"id", "propertyid", "cardinality", "graphid"});
		informClassesInTempTable(reteGraphUtil.tupleCardinality, tableCardinality, new String[] {"id", "propertyid", "cardinality", "graphid"});
		informInsersectionClass();
		tableSubPropertyOf.commit();
		informElementsInTempTable(reteGraphUtil.tupleSubPropertyOf, tableSubPropertyOf, new String[] {"subid", "superid", "graphid"});
		tableSubClassOf.commit();
		informElementsInTempTable(reteGraphUtil.tupleSubClassOf, tableSubClassOf, new String[] {"subid", "superid", "graphid"});
		tableDomain.commit();
		informElementsInTempTable(reteGraphUtil.tupleDomain, tableDomain, new String[] {"propertyid", "classid", "graphid"});
		tableRange.commit();
		informElementsInTempTable(reteGraphUtil.tupleRange, tableRange, new String[] {"propertyid", "classid", "graphid"});
		tableSameIndividual.commit();
		informElementsInTempTable(reteGraphUtil.tupleSameIndividual, tableSameIndividual, new String[] {"individualid1", "individualid2", "graphid"});
		tableRelationshipIndividual.commit();
		informElementsInTempTable(reteGraphUtil.tupleRelationshipIndividual, tableRelationshipIndividual, new String[] {"subjectid", "predicateid", "objectid", "graphid"});
		tableRelationshipLiteral.commit();
		informElementsInTempTable(reteGraphUtil.tupleRelationshipLiteral, tableRelationshipLiteral, new String[] {"subjectid", "predicateid", "objectid", "graphid"}); 
		tableTypeOf.commit();
		informElementsInTempTable(reteGraphUtil.tupleTypeOf, tableTypeOf, new String[] {"individualid", "classid", "graphid"});


		// Temp tables are emptied only after every inform has read them. A throw above leaves them
		// filled.
		for (AbstractTransactionTable table : tableNameMap.values())
			table.clearTempTable();
	}

	public synchronized void commit() throws SQLException, SORException {
		// If tboxCommit throws, isInTransaction stays true and this thread keeps the lock.
		tboxCommit();
		isInTransaction = false;
		transactionLock.unlock();
	}

}
