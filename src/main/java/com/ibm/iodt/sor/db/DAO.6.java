package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Each add and delete method writes one tuple. It increments updateCount only when the table
 * reports a real change: an insert that returned true, or a delete that removed at least one row.
 * Outside a transaction it also passes the same tuple to the rete graph. The tuple array lists the
 * columns in insert order with the graph ID last.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex{

	/**
	 * Counts only effective changes. Inserting a duplicate or deleting a missing tuple leaves it
	 * unchanged.
	 */
	protected int updateCount = 0;
	/*
	 * A rete graph is used to perform rule inferences.
	 * When a tuple in the database is added/deleted, if it is
	 * used in the rule indexing, inform the rete graph
	 * so that new inferences can be triggered, and consequently a part of
	 * inferences can be retracted.
	 */
	protected boolean isInTransaction = false;
	/**
	 * While this flag is true, add and delete methods still write and count, but they skip
	 * informAddedElement and informRemovedElement.
	 */
	protected ReteGraphUtil reteGraphUtil;
	private static Logger logger = Logger.getLogger(DAO.class);
	
	/**
	 * Returns null when no ontology row matches the ID, graph and version; no cache entry is made
	 * in that case. A null version passes a null timestamp to the query.
	 */
	public synchronized Ontology selectOntology(long id, Graph graph,
			Version version) throws SQLException {
		queryLock();
		
		ResultSet result = tableOntology.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());	
		// The first query only confirms the ontology exists in this graph. The URI comes from a
		// second lookup that has no version.
		if(result.next()){
			result.close();
			result = tableURI.queryByIDWithoutVersion(id);
			result.next();
			String uri = result.getString("uri");
			result.close();
			
			Ontology so = new Ontology(id, uri);
			
			// The cache key pairs the URI with the graph ID, so the same URI in two graphs gets
			// separate entries.
			cacheURIAndGraphToOntology.put(new URIAndGraph(uri, graph.getID()), so);
			
			return so;
		}else{
			result.close();
			return null;
		}
	}
	
	/**
	 * Changes to this table are counted but are not passed to the rete graph, unlike type, domain,
	 * range and same-individual tuples.
	 */
	public synchronized void addDifferentIndividual(
			Individual individual1, Individual individual2, Graph graph) throws SQLException, SORException {
		queryLock();
		boolean added = tableDifferentIndividual.insertTuple(
				new ParameterPair[] {
						new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added)
			updateCount++;
	}

	public synchronized boolean checkDifferentIndividual(Individual individual1,
			Individual individual2, Graph graph, Version version) throws SQLException, SORException {
		queryLock();
		ResultSet result = tableDifferentIndividual.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()), }, null);
		
		// True when at least one row matches. The result set is closed before returning in both
		// cases.
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Any nonzero delete count adds exactly one to updateCount, even if several rows were removed.
	 */
	public synchronized void deleteDifferentIndividual(
			Individual individual1, Individual individual2, Graph graph) throws SORException, SQLException {
		queryLock();
		int deleted = tableDifferentIndividual.deleteTupleByAll(
				new ParameterPair[] { new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()), });
		if (deleted != 0)
			updateCount++;
	}
	
	public synchronized void addDisjointClass(Concept class1, Concept class2,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableDisjointClass.insertTuple(
				new ParameterPair[] {
						new ParameterPair("classid1", class1.getID()),
						new ParameterPair("classid2", class2.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added)
			updateCount++;
	}
	
	public synchronized boolean checkDisjointClass(Concept class1, Concept class2,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableDisjointClass.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("classid1", class1.getID()),
						new ParameterPair("classid2", class2.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Stored in the type-of table and sent to the rete graph as an (individual, class, graph)
	 * tuple.
	 */
	public synchronized void addInstanceOf(Individual individual, Concept clazz,
			Graph graph) throws SQLException, SORException {
		queryLock();
		boolean added = tableTypeOf.insertTuple(
				new ParameterPair[] {
						new ParameterPair("individualid", individual.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added) {
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleTypeOf , 
					new long[]{individual.getID(), clazz.getID(), graph.getID()});
		}
	}
	
	/**
	 * Delegates to the ID overload, which does the insert, the counting and the rete notification.
	 */
	public synchronized void addInverseProperty(Property property1,
			Property property2, Graph graph) throws SQLException {
		queryLock();
		addInverseProperty(property1.getID(), property2.getID(), graph);
	}
	
	/**
	 * Takes raw property IDs, so callers that hold only IDs can add an inverse pair without
	 * building Property objects. The pair is stored in the order given.
	 */
	public synchronized void addInverseProperty(long property1,
			long property2, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableInversePropertyOf.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid1", property1),
						new ParameterPair("propertyid2", property2),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleInversePropertyOf , new long[]{property1, property2, graph.getID()});
		}
	}
	
	/**
	 * The rete graph is told of the removal with the same tuple layout that addInverseProperty
	 * uses, so it can retract what that tuple produced.
	 */
	public synchronized void deleteInversePropertyOf(Property property1, Property property2, Graph g)throws SQLException, SORException{
		queryLock();
		int deleted = tableInversePropertyOf.deleteTupleByAll( new ParameterPair [] {
				new ParameterPair("propertyid1", property1.getID()),
				new ParameterPair("propertyid2", property2.getID()),
				new ParameterPair("graphid", g.getID()) } );
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleInversePropertyOf , 
					new long[]{property1.getID(), property2.getID(), g.getID()});
			}
		}
	}
	
	public synchronized boolean checkInverseProperty(Property property1,
			Property property2, Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableInversePropertyOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid1", property1.getID()),
						new ParameterPair("propertyid2", property2.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void addPropertyDomain(Property property, Concept clazz,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableDomain.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleDomain , 
					new long[]{property.getID(), clazz.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkPropertyDomain(Property property, Concept clazz,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableDomain.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deletePropertyDomain(Property property, Concept clazz, Graph g)throws SQLException, SORException{
		queryLock();
		int deleted = tableDomain.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("propertyid", property.getID()),
				new ParameterPair("classid", clazz.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleDomain , 
					new long[]{property.getID(), clazz.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * Class ranges, data ranges and datatypes all report to the rete graph as tupleRange, with the
	 * range element's ID in the middle slot.
	 */
	public synchronized void addPropertyRange(Property property, Concept clazz,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableRange.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), clazz.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkPropertyRange(Property property, Concept clazz,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableRange.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deletePropertyRange(Property property, Concept clazz, Graph g) throws SQLException, SORException{
		queryLock();
		int deleted = tableRange.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("propertyid", property.getID()),
				new ParameterPair("classid", clazz.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), clazz.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * The range table keeps classes, data ranges and datatypes in the same "classid" column, so
	 * this overload and the Concept and Datatype overloads write, check and delete rows in one
	 * table. A data range ID matches any range row with that number, whatever kind of element the
	 * caller meant.
	 */
	public synchronized void addPropertyRange(Property property, DataRange dataRange,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableRange.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", dataRange.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), dataRange.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkPropertyRange(Property property, DataRange dataRange,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableRange.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", dataRange.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deletePropertyRange(Property property, DataRange dataRange, Graph g)throws SQLException, SORException{
		queryLock();
		int deleted = tableRange.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("propertyid", property.getID()),
				new ParameterPair("classid", dataRange.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), dataRange.getID(), g.getID()});
			}
		}
	}
	
	public synchronized void addPropertyRange(Property property, Datatype datatype,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableRange.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", datatype.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), datatype.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkPropertyRange(Property property, Datatype datatype,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableRange.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", datatype.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deletePropertyRange(Property property, Datatype datatype, Graph g)throws SQLException, SORException{
		queryLock();
		int deleted = tableRange.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("propertyid", property.getID()),
				new ParameterPair("classid", datatype.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), datatype.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * Returns true only when a row was inserted. A refused predicate returns false, and the
	 * utility path returns whatever addUtilityPropAssertion reports.
	 */
	public synchronized boolean addRelationship(Individual subject,
			Property predicate, Individual object, Graph graph) throws SQLException {
		queryLock();
		// A datatype property is refused here unless Config.isRDF() is set; the method then
		// returns false and writes nothing. Under RDF it falls through to the next test and is
		// stored as a utility property assertion instead.
		if(predicate.isDatatypeProperty() && ! Config.isRDF()){
			logger.warn("Datatype property is given when calling addRelationship on object property. No triple is added.");
			return false;
		}
		else if(! predicate.isObjectProperty()){
			return addUtilityPropAssertion(subject, predicate, object, graph);
		}else{
			boolean added = tableRelationshipIndividual.insertTuple(
					new ParameterPair[] {
							new ParameterPair("subjectid", subject.getID()),
							new ParameterPair("predicateid", predicate.getID()),
							new ParameterPair("objectid", object.getID()),
							new ParameterPair("graphid", graph.getID()) });
			if (added){
				updateCount++;
				if(!isInTransaction)
					informAddedElement(graph, reteGraphUtil.tupleRelationshipIndividual , 
						new long[]{subject.getID(), predicate.getID(), object.getID(), graph.getID()});
			}
			return added;
		}
	}
	
	public synchronized boolean addRelationship(Individual subject,
			Property predicate, Literal object, Graph graph) throws SQLException {
		queryLock();
		// This mirrors the Individual overload: an object property is refused unless
		// Config.isRDF() is set. The test below is a separate if, but the early return makes it
		// act as an else.
		if(predicate.isObjectProperty() && ! Config.isRDF()){
			logger.warn("Object property is given when calling addRelationship on datatype property. No triple is added.");
			return false;
		}
		// Predicates that are not datatype properties, including object properties under RDF, are
		// stored as utility property assertions.
		if(! predicate.isDatatypeProperty())
			return addUtilityPropAssertion(subject, predicate, object, graph);
		else{
			boolean added = tableRelationshipLiteral.insertTuple(
					new ParameterPair[] {
							new ParameterPair("subjectid", subject.getID()),
							new ParameterPair("predicateid", predicate.getID()),
							new ParameterPair("objectid", object.getID()),
							new ParameterPair("graphid", graph.getID()) });
			if (added){
				updateCount++;
				if(!isInTransaction)
					informAddedElement(graph, reteGraphUtil.tupleRelationshipLiteral , 
					new long[]{subject.getID(), predicate.getID(), object.getID(), graph.getID()});
			}
			return added;
		}
	}
	
	public synchronized void addSameIndividual(Individual individual1,
			Individual individual2, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableSameIndividual.insertTuple(
				new ParameterPair[] {
						new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleSameIndividual , 
					new long[]{individual1.getID(), individual2.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkSameIndividual(Individual individual1,
			Individual individual2, Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableSameIndividual.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deleteSameIndividual(
			Individual individual1, Individual individual2, Graph g)throws SQLException, SORException {
		queryLock();
		int deleted = tableSameIndividual.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("individualid1", individual1.getID()),
				new ParameterPair("individualid2", individual2.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleSameIndividual , 
					new long[]{individual1.getID(), individual2.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * Unlike the ID overload, this version inserts without checking first and tells the caller
	 * whether a row was added.
	 */
	public synchronized boolean addSubClassOf(Concept subClass,
			Concept superClass, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableSubClassOf.insertTuple( 
				new ParameterPair[] {
						new ParameterPair("subid", subClass.getID()),
						new ParameterPair("superid", superClass.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction){
				informAddedElement(graph, reteGraphUtil.tupleSubClassOf , 
					new long[]{subClass.getID(), superClass.getID(), graph.getID()});
			}
		}
		return added;
	}
	
	public synchronized void addSubClassOf(
			long subClass, long superClass, Graph graph) throws SQLException {
		queryLock();
		// The existence test runs against the current data, with no version timestamp, so an
		// existing pair produces no insert, no count change and no rete notification.
		if(! checkSubClassOf(subClass, superClass, graph)){
			boolean added = tableSubClassOf.insertTuple( 
					new ParameterPair[] {
							new ParameterPair("subid", subClass),
							new ParameterPair("superid", superClass),
							new ParameterPair("graphid", graph.getID()) });
			if (added){
				updateCount++;
				if(!isInTransaction)
					informAddedElement(graph, reteGraphUtil.tupleSubClassOf , 
						new long[]{subClass, superClass, graph.getID()});
			}
		}
	}
	
	public synchronized boolean checkSubClassOf(Concept subClass,
			Concept superClass, Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableSubClassOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("subid", subClass.getID()),
						new ParameterPair("superid", superClass.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Always checks the current data: the version timestamp passed is null.
	 */
	private synchronized boolean checkSubClassOf(
			long subClass, long superClass, Graph graph) throws SQLException {
		queryLock();
		ResultSet result = tableSubClassOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("subid", subClass),
						new ParameterPair("superid", superClass),
						new ParameterPair("graphid", graph.getID()), }, null);
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void addSubPropertyOf(Property subProperty,
			Property superProperty, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableSubPropertyOf.insertTuple(
				new ParameterPair[] {
						new ParameterPair("subid", subProperty.getID()),
						new ParameterPair("superid", superProperty.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleSubPropertyOf , 
					new long[]{subProperty.getID(), superProperty.getID(), graph.getID()});
		}
	}

	public synchronized void addSubPropertyOf(long subProperty, long superProperty,
			Graph graph) throws SQLException {
		queryLock();
		// As with addSubClassOf(long, long, Graph), the pair is looked up without a version before
		// inserting, so repeat calls leave updateCount unchanged.
		if(! checkSubPropertyOf(subProperty, superProperty, graph)){
			boolean added = tableSubPropertyOf.insertTuple(
					new ParameterPair[] {
							new ParameterPair("subid", subProperty),
							new ParameterPair("superid", superProperty),
							new ParameterPair("graphid", graph.getID()) });
			if (added){
				updateCount++;
				if(!isInTransaction)
					informAddedElement(graph, reteGraphUtil.tupleSubPropertyOf , 
						new long[]{subProperty, superProperty, graph.getID()});
			}
		}
	}

	public synchronized boolean checkSubPropertyOf(Property subProperty,
			Property superProperty, Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableSubPropertyOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("subid", subProperty.getID()),
						new ParameterPair("superid", superProperty.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Always checks the current data: the version timestamp passed is null.
	 */
	private synchronized boolean checkSubPropertyOf(long subProperty,
			long superProperty, Graph graph) throws SQLException {
		queryLock();
		ResultSet result = tableSubPropertyOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("subid", subProperty),
						new ParameterPair("superid", superProperty),
						new ParameterPair("graphid", graph.getID()), }, null);
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deleteSubPropertyOf(
			Property subProperty, Property superProperty, Graph g)throws SQLException, SORException {
		queryLock();
		int deleted = tableSubPropertyOf.deleteTupleByAll( new ParameterPair [] {
				new ParameterPair("subid", subProperty.getID()),
				new ParameterPair("superid", superProperty.getID()),
				new ParameterPair("graphid", g.getID()) } );
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleSubPropertyOf , 
					new long[]{subProperty.getID(), superProperty.getID(), g.getID()});		
			}
		}
	}
	
	/**
	 * Same as the public delete, but for callers that hold only IDs.
	 */
	private synchronized void deleteSubPropertyOf(
			long subId, long superId, long gid)throws SQLException, SORException {
		queryLock();
		int deleted = tableSubPropertyOf.deleteTupleByAll( new ParameterPair [] {
				new ParameterPair("subid", subId),
				new ParameterPair("superid", superId),
				new ParameterPair("graphid", gid) } );
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				// This overload takes only a graph ID, so the Graph is looked up with selectGraph.
				// The lookup happens only when a notification is actually sent, so deletes inside
				// a transaction skip it.
				this.informRemovedElement(selectGraph(gid), reteGraphUtil.tupleSubPropertyOf , 
					new long[]{subId, superId, gid});		
			}
		}
	}
	
}
