package com.ibm.iodt.sor.db;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.CardinalityConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.Resource;
import com.ibm.iodt.sor.element.UtilityPropAssertion;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.SORException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every public method here is synchronized and calls queryLock() before it reads or writes a
 * table, so the overrides that only add that call still differ from the inherited methods.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex {
	
	/**
	 * Number of records updated since the last write.
	 */
	protected int updateCount = 0;
	
	/**
	 * If true, then store modifications until the transaction is committed.
	 */
	protected boolean isInTransaction = false;
	
	/**
	 * Utility for getting graph elements specifically for the Rete algorithm.
	 */
	protected ReteGraphUtil reteGraphUtil;
	
	/**
	 * Adds a property type with the given id to the database.
	 * @param p the property representing the datatype property that has the given id.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addDatatypePropertyType(Property p, Graph graph) throws SQLException {
		queryLock();
		// TODO:  check that this datatypeproperty does not exist in other types tables?
		boolean added = tableDatatypeProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		// Datatype, annotation and object property types are never passed to the Rete network;
		// only the transitive, symmetric, functional and inverse functional kinds are.
		if (added)
			updateCount++;
	}
	
	/**
	 * Adds a property type with the given id to the database.
	 * @param p the property representing the annotation property that has the given id.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addAnnotationPropertyType(Property p, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableAnnotationProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		// updateCount grows only when a new row was inserted.
		if (added)
			updateCount++;
	}
	
	/**
	 * Adds a property type with the given id to the database.  Also informs
	 * the Rete network of the added element when not in a transaction.
	 * @param p the property representing the transitive property to add.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addTransitivePropertyType(Property p, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableTransitiveProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		// Rete is informed only when insertTuple reports a new row, so a duplicate add neither
		// bumps updateCount nor sends a second notification.
		if (added) {
			updateCount++;
			// During a transaction the Rete network is not told of the new tuple here, so anything
			// relying on Rete notifications will not see it from this call. The tuple is {property
			// id, graph id}, in the same order as the inserted columns.
			if (!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleTransitiveProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Adds a property type with the given id to the database.  Also informs
	 * the Rete network of the added element when not in a transaction.
	 * @param p the property representing the symmetric property to add.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addSymmetricPropertyType(Property p, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableSymmetricProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added) {
			updateCount++;
			if (!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleSymmetricProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Adds a property type with the given id to the database.  Also informs
	 * the Rete network of the added element when not in a transaction.
	 * @param p the property representing the functional property to add.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addFunctionalPropertyType(Property p, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableFunctionalProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added) {
			updateCount++;
			if (!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleFunctionalProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Adds a property type with the given id to the database.  Also informs
	 * the Rete network of the added element when not in a transaction.
	 * @param p the property representing the inverse functional property to add.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addInverseFunctionalPropertyType(Property p, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableInverseFunctionalProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added) {
			updateCount++;
			if (!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleInverseFunctionalProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the object property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeObjectPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableObjectProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		// updateCount counts calls that removed at least one row, not the number of rows removed.
		// Deleting a row that is not there changes nothing.
		if (removed != 0)
			updateCount++;
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the datatype property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeDatatypePropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableDatatypeProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0)
			updateCount++;
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the annotation property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeAnnotationPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableAnnotationProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0)
			updateCount++;
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the transitive property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeTransitivePropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableTransitiveProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0) {
			updateCount++;
			// Mirrors addTransitivePropertyType: the Rete network hears of the removal only
			// outside a transaction, and only when a row was really deleted. The tuple order
			// {property id, graph id} must match the one used on add, or the removal will not line
			// up with the added tuple.
			if (!isInTransaction)
				informRemovedElement(graph, reteGraphUtil.tupleTransitiveProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the symmetric property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeSymmetricPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableSymmetricProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0) {
			updateCount++;
			if (!isInTransaction)
				informRemovedElement(graph, reteGraphUtil.tupleSymmetricProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the functional property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeFunctionalPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableFunctionalProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0) {
			updateCount++;
			if (!isInTransaction)
				informRemovedElement(graph, reteGraphUtil.tupleFunctionalProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the inverse functional property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeInverseFunctionalPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableInverseFunctionalProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0) {
			updateCount++;
			if (!isInTransaction)
				informRemovedElement(graph, reteGraphUtil.tupleInverseFunctionalProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Returns all the classes in the database.
	 * @param graph 
	 * @param version 
	 * @return the classes.
	 * @throws SQLException
	 */
	public synchronized Collection<Concept> listClasses(Graph graph, Version version) throws SQLException {
		queryLock();
		// The cache serves only the current state (version == null) and only once it is complete.
		// It holds entries for all graphs, so keys are filtered by graphID.
		if (cacheIDAndGraphToConcept.isComplete() && version == null) {
			ArrayList<Concept> list = new ArrayList<>();
			for (IDAndGraph ig : cacheIDAndGraphToConcept.keySet())
				if (ig.graphID == graph.getID())
					list.add(cacheIDAndGraphToConcept.get(ig));
			return list;
		}
		// A null version passes a null timestamp. Ids are read and the result set is closed before
		// selectConcept is called, so no per-id lookup runs while this result set is open.
		ResultSet rs = tableClass.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
		ArrayList<Long> list = new ArrayList<Long>();
		while (rs.next()) {
			long id = rs.getLong("id");
			list.add(id);
		}
		rs.close();
		
		ArrayList<Concept> result = new ArrayList<>();
		for (long id : list)
			result.add(selectConcept(id, graph, version));
		return result;
	}
	
	/**
	 * Returns all the min cardinality classes in the database.
	 * @param graph
	 * @param version
	 * @return the classes.
	 * @throws SQLException
	 */
	public synchronized Collection<CardinalityConcept> listMinCardinalityClasses(Graph graph, Version version) throws SQLException {
		queryLock();
		// queryByAllWithoutVersion is not limited by graph or version; ids come from every graph.
		// graph and version only reach selectMinCardinalityClass.
		ResultSet rs = tableMinCardinality.queryByAllWithoutVersion();
		ArrayList<CardinalityConcept> result = new ArrayList<>();
		ArrayList<Long> idList = new ArrayList<>();
		while (rs.next())
			idList.add(rs.getLong("id"));
		rs.close();
		for (long id : idList)
			result.add(selectMinCardinalityClass(id, graph, version));
		return result;
	}
	
	/**
	 * Returns all the max cardinality classes in the database.
	 * @param graph
	 * @param version
	 * @return the classes.
	 * @throws SQLException
	 */
	public synchronized Collection<CardinalityConcept> listMaxCardinalityClasses(Graph graph, Version version) throws SQLException {
		queryLock();
		// As in listMinCardinalityClasses, ids are gathered from all graphs and all versions. Only
		// selectMaxCardinalityClass receives graph and version.
		ResultSet rs = tableMaxCardinality.queryByAllWithoutVersion();
		ArrayList<CardinalityConcept> result = new ArrayList<>();
		ArrayList<Long> idList = new ArrayList<>();
		while (rs.next())
			idList.add(rs.getLong("id"));
		rs.close();
		for (long id : idList)
			result.add(selectMaxCardinalityClass(id, graph, version));
		return result;
	}
	
	/**
	 * Returns all the datatypes in the database.
	 * @return the datatypes.
	 * @throws SQLException
	 */
	@Override
	public synchronized Collection<Datatype> listDatatypes() throws SQLException {
		// Overridden only to take the lock before the inherited listing runs.
		queryLock();
		return super.listDatatypes();
	}
	
	/**
	 * Returns all the individuals in the database.
	 * @return the individuals.
	 * @throws SQLException
	 */
	public synchronized Collection<String> listIndividuals() throws SQLException {
		queryLock();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(tableIndividual.getTable());
		selectStmt.addResult(tableIndividual.getTable().getColumn("id"));
		// Rows are filtered on the hend column only, so individuals from every graph are returned.
		// Unlike the id-list methods, selectURI is called while this result set is still open.
		selectStmt.addWhere(new SQLExpressionUnary(203, tableIndividual.getTable().getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		ArrayList<String> result = new ArrayList<>();
		while (rs.next()) {
			result.add(selectURI(rs.getLong("id")));
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the individuals in the database.
	 * @param graph 
	 * @param version 
	 * @return the individuals.
	 * @throws SQLException
	 */
	public synchronized Collection<Individual> listIndividuals(Graph graph, Version version) throws SQLException {
		queryLock();
		List<Individual> result = new ArrayList<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableIndividual.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("id"));
		// Restricts the rows to the given graph; version is applied only through selectIndividual,
		// not in this WHERE clause.
		selectStmt.addWhere(new SQLExpressionBinary(106, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(203, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind = null;
		while (rs.next()) {
			ind = selectIndividual(rs.getLong("id"),graph,version);
			result.add(ind);
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the differentindividuals in the database.
	 * @param graph 
	 * @param version
	 * @return the differentindividuals.
	 * @throws SQLException
	 */
	public synchronized Map<Individual,List<Individual>> listDifferentIndividuals(Graph graph, Version version) throws SQLException {
		queryLock();
		// Returns an empty map when the graph has no matching rows.
		Map<Individual,List<Individual>> result = new HashMap<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableDifferentIndividual.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("individualid1"));
		selectStmt.addResult(table.getColumn("individualid2"));
		selectStmt.addWhere(new SQLExpressionBinary(106, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(203, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind1 = null, ind2 = null;
		while (rs.next()) {
			ind1 = selectIndividual(rs.getLong("individualid1"), graph, version);
			ind2 = selectIndividual(rs.getLong("individualid2"), graph, version);
			// Pairs are grouped under individualid1 only. A row (a, b) appears in a's list and is
			// not mirrored under b. Grouping depends on Individual's equals and hashCode, since
			// the keys are rebuilt for every row.
			List<Individual> list = result.get(ind1);
			if (list == null) {
				list = new ArrayList<>();
				list.add(ind2);
			} else {
				list.add(ind2);
			}
			// put is repeated on every row; for an existing list it stores the same list again.
			// Duplicate rows add duplicate entries to the list.
			result.put(ind1,list);
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the sameindividuals in the database.
	 * @param graph 
	 * @param version 
	 * @return the sameindividuals.
	 * @throws SQLException
	 */
	public synchronized Map<Individual,List<Individual>> listSameIndividuals(Graph graph, Version version) throws SQLException {
		queryLock();
		Map<Individual,List<Individual>> result = new HashMap<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableSameIndividual.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("individualid1"));
		selectStmt.addResult(table.getColumn("individualid2"));
		selectStmt.addWhere(new SQLExpressionBinary(106, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(203, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind1 = null, ind2 = null;
		while (rs.next()) {
			ind1 = selectIndividual(rs.getLong("individualid1"), graph, version);
			ind2 = selectIndividual(rs.getLong("individualid2"), graph, version);
			// Same grouping as listDifferentIndividuals: keyed by individualid1, with no reverse
			// entry for individualid2.
			List<Individual> list = result.get(ind1);
			if (list == null) {
				list = new ArrayList<>();
				list.add(ind2);
			} else {
				list.add(ind2);
			}
			result.put(ind1,list);
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the typeof in the database.
	 * @param graph 
	 * @param version
	 * @return the typeofs.
	 * @throws SQLException
	 */
	public synchronized Map<Individual,List<Concept>> listTypeOf(Graph graph, Version version) throws SQLException {
		
		queryLock();
		Map<Individual,List<Concept>> result = new HashMap<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableTypeOf.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("individualid"));
		selectStmt.addResult(table.getColumn("classid"));
		selectStmt.addWhere(new SQLExpressionBinary(106, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(203, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind = null;
		Concept concept = null;
		while (rs.next()) {
			ind = selectIndividual(rs.getLong("individualid"),graph,version);
			// The class is resolved with the same graph and version as the individual. An
			// individual typed by several classes gets one list holding all of them.
			concept = selectConcept(rs.getLong("classid"), graph, version);
			List<Concept> list = result.get(ind);
			if (list == null) {
				list = new ArrayList<>();
				list.add(concept);
			} else {
				list.add(concept);
			}
			result.put(ind,list);
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the relationshipInd in the database.
	 * @param graph
	 * @param version
	 * @return the relationshipInd.
	 * @throws SQLException
	 */
	public synchronized List<UtilityPropAssertion> listRelationshipInd(Graph graph, Version version) throws SQLException {
		queryLock();
		List<UtilityPropAssertion> result = new ArrayList<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableRelationshipIndividual.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("subjectid"));
		selectStmt.addResult(table.getColumn("predicateid"));
		selectStmt.addResult(table.getColumn("objectid"));
		selectStmt.addWhere(new SQLExpressionBinary(106, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(203, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind1 = null, ind2 = null;
		Property prop = null;
		while (rs.next()) {
			ind1 = selectIndividual(rs.getLong("subjectid"), graph, version);
			// Each row becomes one assertion, and duplicates are kept. Subject, predicate and
			// object are resolved separately, so one row costs three lookups.
			prop = selectProperty(rs.getLong("predicateid"), graph, version);
			ind2 = selectIndividual(rs.getLong("objectid"), graph, version);
			result.add(new UtilityPropAssertion(ind1, prop, ind2));
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the relationshipLit in the database.
	 * @param graph 
	 * @param version 
	 * @return the relationshipLit.
	 * @throws SQLException
	 */
	public synchronized List<UtilityPropAssertion> listRelationshipLit(Graph graph, Version version) throws SQLException {
		queryLock();
		List<UtilityPropAssertion> result = new ArrayList<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableRelationshipLiteral.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("subjectid"));
		selectStmt.addResult(table.getColumn("predicateid"));
		selectStmt.addResult(table.getColumn("objectid"));
		selectStmt.addWhere(new SQLExpressionBinary(106, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(203, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind1 = null;
		Literal literal = null;
		Property prop = null;
		while (rs.next()) {
			ind1 = selectIndividual(rs.getLong("subjectid"), graph, version);
			prop = selectProperty(rs.getLong("predicateid"), graph, version);
			// The literal is looked up by id alone; graph and version do not apply to it.
			literal = selectLiteral(rs.getLong("objectid"));
			result.add(new UtilityPropAssertion(ind1, prop, literal));
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the data ranges in the database.
	 * @return the data ranges.
	 * @throws SQLException
	 */
	@Override
	public synchronized Collection<DataRange> listDataRanges() throws SQLException {
		// Overridden only to take the lock before the inherited listing runs.
		queryLock();
		return super.listDataRanges();
	}
	
	/**
	 * Returns all the uri-versioned ontology objects in the database.
	 * @param graph
	 * @param version
	 * @return the ontologies.
	 * @throws SQLException
	 */
	public synchronized Collection<Ontology> listOntologyURI(Graph graph, Version version) throws SQLException {
		queryLock();
		// Cache path as in listClasses: used only for version == null and a complete cache, and
		// filtered by graph.
		if (cacheURIAndGraphToOntology.isComplete() && version == null) {
			ArrayList<Ontology> result = new ArrayList<>();
			for (URIAndGraph ug : cacheURIAndGraphToOntology.keySet())
				if (ug.graphID == graph.getID())
					result.add(cacheURIAndGraphToOntology.get(ug));
			return result;
		}
		ResultSet rs = tableOntology.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
		ArrayList<Long> idList = new ArrayList<>();
		while (rs.next()) {
			idList.add(rs.getLong("id"));
		}
		rs.close();
		ArrayList<Ontology> l = new ArrayList<>();
		for (long id : idList)
			l.add(selectOntology(id, graph, version));
		rs.close();
		return l;
	}
	
	/**
	 * Returns all the primitive classes in the database.
	 * @param graph 
	 * @param version 
	 * @return the classes.
	 * @throws SQLException
	 */
	public synchronized Collection<AtomicConcept> listPrimitiveClasses(Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet rs = tableClass.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
		ArrayList<AtomicConcept> result = new ArrayList<>();
		ArrayList<Long> idList = new ArrayList<>();
		while (rs.next()) {
			long id = rs.getLong("id");
			// Only ids for which classifyID returns 0 are kept. This method has no cache path and
			// always queries tableClass.
			if (classifyID(id) == 0)
				idList.add(id);
		}
		rs.close();
		for (long id : idList)
			result.add(selectPrimitiveClass(id, graph, version));
		return result;
	}
	
	/**
	 * Returns all the properties in the database.
	 * @param graph 
	 * @param version 
	 * @return the properties.
	 * @throws SQLException
	 */
	public synchronized Collection<Property> listProperties(Graph graph, Version version) throws SQLException {
		queryLock();
		// The property cache is used under the same conditions as the class cache: complete, with
		// a null version, and filtered by graph.
		if (cacheIDAndGraphToProperty.isComplete() && version == null) {
			ArrayList<Property> result = new ArrayList<>();
			for (IDAndGraph ig : cacheIDAndGraphToProperty.keySet())
				if (ig.graphID == graph.getID())
					result.add(cacheIDAndGraphToProperty.get(ig));
			return result;
		}
		// Ids are collected first and the result set is closed before selectProperty is called for
		// each one.
		ResultSet rs = tableProperty.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
		ArrayList<Long> list = new ArrayList<Long>();
		while (rs.next()) {
			long id = rs.getLong("id");
			list.add(id);
		}
		rs.close();
		ArrayList<Property> result = new ArrayList<Property>();
		for (long id : list)
			result.add(selectProperty(id, graph, version));
		return result;
	}
	
	/**
	 * Creates a resource with the given uri, and returns it.  If a
	 * resource already exists with that URI, then the
	 * existing resource is returned.
	 * @param uri
	 * @return the resource.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized Resource createResource(String uri) throws SQLException, SORException {
		queryLock();
		// An existing resource with the same URI is returned unchanged, and updateCount is not
		// incremented.
		Resource r = checkResource(uri);
		if (r != null)
			return r;
		
		// The new id comes from getNextID(0). The Resource is built here and handed to
		// addResultString, and this is the only place in this method where updateCount grows.
		long id = getNextID(0);
		r = new Resource(id, uri);
		// updateCount is incremented for each newly created resource, whether or not any table row
		// was written in this method.
		updateCount++;
		addResultString(r);
		return r;
	}
	
	/**
	 * Adds the lock call before delegating, so checks made from createResource and from outside go
	 * through the same locking.
	 */
	@Override
	public synchronized Resource checkResource(String uri) throws SQLException {
		queryLock();
		return super.checkResource(uri);
	}
	
}
