package com.ibm.iodt.sor.db;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.BooleanConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.RestrictionConcept;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rete.TupleMapping;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 
 * This is the DAO class that provides insert, delete and update methods. The
 * methods defined here update the {@link #updateCount}.
 * 
 */
public class DAO extends QueryDAOAdapter implements RuleIndex
{
	private static Logger logger = Logger.getLogger(DAO.class);

	/**
	 * {@link #updateCount} counts the modifications made through this DAO.
	 * 
	 * (Note that some operations only increase the updateCount if an insert or
	 * delete actually occurred and some operations always increment it)
	 */
	protected int updateCount = 0;

	/**
	 * While true, the add and remove methods here skip informing the rete graphs. Table writes and
	 * updateCount still happen.
	 */
	protected boolean isInTransaction = false;

	protected ReteGraphUtil reteGraphUtil;

	/**
	 * Rete graphs registered per graph id. deleteClass uses this map to drop intersection rules. A
	 * missing key means the graph has none.
	 */
	protected HashMap<Long, ArrayList<ReteGraph>> graphToReteGraphMap = new HashMap<Long, ArrayList<ReteGraph>>();

	/**
	 * Create a new Ontology corresponded to a specified uri in the specified
	 * Graph. If the ontology already exists, return the exist ontology.
	 * 
	 * @param uri
	 *            - specify the uri of a ontology.
	 * @param graph
	 *            - specify the graph to which the ontology belongs.
	 * @return the new Ontology if it doesn't exist or the exista Ontology if it
	 *         exists.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized Ontology createOntology(String uri, Graph graph) throws SQLException, SORException
	{
		queryLock();

		//see if ontology is already exist
		Ontology o = checkOntology(uri, graph, null);
		// An existing ontology is returned before createURI, so no row is written and updateCount
		// is unchanged.
		if (o != null){
			return o;
		}

		//make new ontology in the graph 
		long id = createURI(uri);

		//insert ontology into table
		boolean added = tableOntology.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
		}
		// The ontology is cached and added to the result strings even when insertTuple reported no
		// new row.
		o = new Ontology(id, uri);

		//cache the ontology
		cacheURIAndGraphToOntology.put(new URIAndGraph(uri, graph.getID()), o);

		//put ontology into result strings as well as result table
		addResultString(o);

		return o;
	}

	/**
	 * Create a new AtomicConcept corresponded to the given uri in the graph
	 * 
	 * @param uri
	 *            - specified uri of a AtomicConcept.
	 * @param graph
	 *            - specified graph to which the Concept belongs.
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized AtomicConcept createPrimitiveClass(String uri, Graph graph) throws SQLException, SORException
	{
		queryLock();

		//see if concept exists already
		AtomicConcept c = checkPrimitiveClass(uri, graph, null);
		if (c != null){
			return (AtomicConcept) c;
		}

		//concept not exists, make a new one
		long id = createURI(uri);
		c = new AtomicConcept(id, uri);

		//insert into table
		boolean added = tableClass.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });

		if (added){
			updateCount++;
		}

		cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
		cacheURIAndGraphToPrimitiveClass.put(new URIAndGraph(uri, graph.getID()), c);

		addResultString(c);

		return c;
	}

	/**
	 * Create a new Property corresponding to the specified uri and graph. If
	 * the Property already exists, update its types with new type.
	 * 
	 * @param uri
	 *            - specified uri of a property.
	 * @param type
	 *            - specified type of a property.
	 * @param graph
	 *            - specified graph to which the property belongs.
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized Property createProperty(String uri, short type, Graph graph) throws SQLException, SORException
	{
		queryLock();

		Property p = checkProperty(uri, graph, null);
		Property tmpProp = p;

		// Outside RDF mode an existing property is widened in place. In RDF mode the else branch
		// runs even when the property exists, writing the rows again and building a fresh
		// Property.
		if (p != null && !Config.isRDF()){
			//update the property with new type(s).
			//the existing datatype/object property bits are kept
			if ((p.getType() & 0x30) != (type & 0x30)){
				type = (short) ((type & ~0x30) | (p.getType() & 0x30));
			}

			//check if updated.
			if (p.getType() != (p.getType() | type)){
				p.addType(type);
				// Passes the full current type, so updatePropertyType re-syncs every type table
				// for this graph, not just the new bits.
				updatePropertyType(p, p.getType(), graph);
			}

			return p;
		}
		else{
			long id = createURI(uri);
			boolean added = tableProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });

			p = new Property(id, uri, type);
			if (p.isAnnotationProperty()){
				tableAnnotationProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isDatatypeProperty()){
				tableDatatypeProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isObjectProperty()){
				tableObjectProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isTransitive()){
				tableTransitiveProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isSymmetric()){
				tableSymmetricProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isFunctional()){
				tableFunctionalProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isInverseFunctional()){
				tableInverseFunctionalProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}

			if (added){
				updateCount++;
			}

			p = new Property(id, uri, type);

			//keep the datatype/object property bits of the existing property
			if (Config.isRDF() && tmpProp != null){
				if ((p.getType() & 0x10) != (tmpProp.getType() & 0x10)){
					p.addType((short) 16);
				}
				if ((p.getType() & 0x20) != (tmpProp.getType() & 0x20)){
					p.addType((short) 32);
				}
			}

			cacheURIAndGraphToProperty.put(new URIAndGraph(uri, graph.getID()), p);
			cacheIDAndGraphToProperty.put(new IDAndGraph(id, graph.getID()), p);

			addResultString(p);
		}

		return p;
	}

	/**
	 * Create a RestrictionConcept corresponding to the specified property,
	 * target and graph. If the RestrictionConcept already exists, return it.
	 * 
	 * @param property
	 *            - specified property of a Concept.
	 * @param target
	 *            - specified target of a Concept.
	 * @param graph
	 *            - specified Graph to which the RestricitonConcept belongs.
	 * @return a RestrictionConcept corresponding to the given parameters.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized RestrictionConcept createSomeValuesFromClass(Property property, Concept target, Graph graph)
			throws SQLException, SORException
	{
		queryLock();

		RestrictionConcept c = checkSomeValuesFromClass(property, target, graph, null);
		if (c != null){
			return c;
		}

		long id;
		boolean added = false;

		// The restriction row has no graph id, so one id is shared by every graph with the same
		// property and target. Only the tableClass row below is per graph.
		ResultSet rs = tableSomeValuesFrom.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next()){
			id = rs.getLong("id");
			rs.close();
		}
		else{
			// A new id is drawn only when no graph has this restriction yet. 2 is the same type
			// code that deleteClass routes to tableSomeValuesFrom.
			id = getNextID(2);
			added = tableSomeValuesFrom.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
					new ParameterPair("targetid", target.getID()) });
		}

		//add a class type to someValuesFrom
		tableClass.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });

		//increase update count if needed
		if (added){
			// The rete graphs hear of the restriction only when its definition row was newly
			// written, so adding it to a second graph sends no tuple. Nothing is sent while
			// isInTransaction is set.
			updateCount++;
			if (!isInTransaction){
				informAddedElement(graph, reteGraphUtil.tupleSomeValuesFrom, new long[] { id, property.getID(), target.getID(), graph.getID() });
			}
		}

		//cache the newly made restriction concept as well as put strings in resultstringcollections for query output
		c = new RestrictionConcept(id, 401, property, target);
		cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

		addResultString(c);

		return c;
	}

	/**
	 * Create the BooleanConcept corresponding with the given collection of
	 * memberConcepts and graph.If the BooleanConcept already exists, return it.
	 * 
	 * @param classes
	 *            - collection of memberConcepts of a BooleanConcept.
	 * @param graph
	 *            - specified graph to which the BooleanConcept belongs.
	 * @return a new BooleanConcept or a queried BooleanConcept.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized BooleanConcept createUnionClass(Collection<Concept> classes, Graph graph) throws SQLException, SORException
	{
		queryLock();

		// Checked before the lookup, so an empty collection never reaches
		// queryByAllMembersWithoutVersion or allocates an id.
		if (classes.size() == 0){
			throw new SORException("Number of classes cannot be zero.");
		}

		BooleanConcept b = checkUnionClass(classes, graph, null);

		if (b != null){
			return b;
		}

		//cannot find this union concept in table
		ArrayList<Long> idList = new ArrayList<Long>();

		for (Concept concept : classes){
			idList.add(concept.getID());
		}

		// Union members are looked up across all graphs, so an identical member set reuses the
		// existing id and its member rows are not written again.
		Long id = tableUnion.queryByAllMembersWithoutVersion(idList);

		if (id == null){
			id = getNextID(8);

			for (Iterator<Concept> iter = classes.iterator(); iter.hasNext();){
				Concept c = iter.next();

				// One row per member in iteration order. A member repeated in classes gets a row
				// for each occurrence.
				tableUnion.insertTuple(new ParameterPair[] { new ParameterPair("id", id.longValue()), new ParameterPair("memberid", c.getID()) });
			}

		}

		//add a Boolean concept type class as well
		boolean added = tableClass.insertTuple(new ParameterPair[] { new ParameterPair("id", id.longValue()), new ParameterPair("graphid", graph.getID()) });

		//increase the update count if a tuple was added
		if (added){
			// Only the per-graph class row counts. Writing the member rows alone does not raise
			// updateCount.
			updateCount++;
		}

		//create a boolean class and cache it
		b = new BooleanConcept(id, 301);
		b.addMemberConcepts(classes);
		cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), b);

		addResultString(b);

		//add its subclass
		Concept c = null;
		// Each member is made a subclass of the union, also when the union id was reused, so this
		// runs on every call that gets past the check.
		for (Iterator<Concept> iter = classes.iterator(); iter.hasNext();){
			c = iter.next();
			addSubClassOf(c, b, graph);
		}

		return b;
	}

	/**
	 * Delete a primitive class with the given uri and graph and return true if
	 * exists.
	 * 
	 * @param uri
	 *            - specified uri of a PrimitiveClass.
	 * @param graph
	 *            - specified graph to which the PrimitiveClass belongs.
	 * @return true if a primitive class with the given uri is deleted.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deletePrimitiveClass(String uri, Graph graph) throws SQLException, SORException
	{
		queryLock();

		// Null arguments throw here, while deleteOntology and deleteClass silently return on null.
		if ((uri == null) || (graph == null)){
			throw new SORException("either uri or graph is null");
		}

		//delete corresponding tuple by id and graph id.
		long id = createURI(uri);

		int removed = tableClass.deleteTupleByID(id, graph.getID());

		if (removed != 0){
			updateCount++;
		}

		// Cache entries are removed whether or not a row was deleted.
		cacheURIAndGraphToPrimitiveClass.remove(new URIAndGraph(uri, graph.getID()));
		cacheIDAndGraphToConcept.remove(new IDAndGraph(id, graph.getID()));

		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Delete a ontology with the given uri and graph.
	 * 
	 * @param uri
	 *            - specified the uri of an Ontology.
	 * @param graph
	 *            - specified the Graph to which the Ontology belongs.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized void deleteOntology(String uri, Graph graph) throws SQLException, SORException
	{
		queryLock();

		if ((uri == null) | (graph == null)){
			return;
		}

		//delete corresponding tuple by id and graph id.

		int removed = tableOntology.deleteTupleByID(createURI(uri), graph.getID());
		cacheURIAndGraphToOntology.remove(new URIAndGraph(uri, graph.getID()));

		if (removed != 0){
			updateCount++;
		}

	}

	/**
	 * Delete a class with its id and graph from the class table and inform the
	 * rete graphs of the removal.
	 * 
	 * @param id
	 *            - specified id of a type.
	 * @param graph
	 *            - specified Graph to which the class belongs.
	 * @throws SQLException
	 * @throws SORException
	 * 
	 */
	public synchronized void deleteClass(long id, Graph graph) throws SQLException, SORException
	{
		queryLock();

		if (graph == null){
			return;
		}

		int removed = tableClass.deleteTupleByID(id, graph.getID());
		// Nothing removed means no cache cleanup and no rete notice, and updateCount is left
		// unchanged.
		if (removed == 0){
			return;
		}

		int type = classifyID(id);

		//primitive class
		if (type == 0){
			// Only primitive classes have a URI cache entry. Its key is rebuilt from the id.
			cacheURIAndGraphToPrimitiveClass.remove(new URIAndGraph(selectURI(id), graph.getID()));
		}

		//inform the rete graphs of the removed class
		if (!isInTransaction){
			// Only the per-graph class row is gone and the restriction definition rows are kept,
			// so each case rereads them to rebuild the tuple for the rete notice. rs.next() is
			// expected to find that row.
			switch (type)
			{
			case 2:
				ResultSet rs = tableSomeValuesFrom.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleSomeValuesFrom, new long[] { id, rs.getLong("propertyid"), rs.getLong("targetid"),
						graph.getID() });
				rs.close();
				break;
			case 1:
				rs = tableAllValuesFrom.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleAllValuesFrom, new long[] { id, rs.getLong("propertyid"), rs.getLong("targetid"),
						graph.getID() });
				rs.close();
				break;
			case 3:
				rs = tableHasValue.queryByIDWithoutVersion(id);
				rs.next();
				long targetid = rs.getLong("targetid");
				TupleMapping mapping;
				// A hasValue target classified 12 is sent with the literal mapping, and any other
				// target with the individual mapping.
				if (classifyID(targetid) == 12){
					mapping = reteGraphUtil.tupleHasValueLiteral;
				}
				else{
					mapping = reteGraphUtil.tupleHasValueIndividual;
				}
				informRemovedElement(graph, mapping, new long[] { id, rs.getLong("propertyid"), targetid, graph.getID() });
				rs.close();
				break;
			case 6:
				rs = tableCardinality.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleCardinality, new long[] { id, rs.getLong("propertyid"), rs.getInt("cardinality"),
						graph.getID() });
				rs.close();
				break;
			case 5:
				rs = tableMinCardinality.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleMinCardinality, new long[] { id, rs.getLong("propertyid"), rs.getInt("cardinality"),
						graph.getID() });
				rs.close();
				break;
			case 4:
				rs = tableMaxCardinality.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleMaxCardinality, new long[] { id, rs.getLong("propertyid"), rs.getInt("cardinality"),
						graph.getID() });
				rs.close();
				break;
			case 7:
				// Intersection classes are handled as rules. The rule is removed from each rete
				// graph registered for this graph id, and a graph with no list is skipped.
				ArrayList<ReteGraph> reteList = graphToReteGraphMap.get(graph.getID());
				if (reteList != null){
					for (ReteGraph rete : reteList){
						reteGraphUtil.removeIntersectionRule(id, rete, conn);
					}
				}
				break;
			}
		}

		// Counted once per removed class row, whatever its type.
		updateCount++;

		//remove the concept from the cache
		cacheIDAndGraphToConcept.remove(new IDAndGraph(id, graph.getID()));
	}

	/**
	 * Delete the DisjointClass with its concepts and graph.
	 * 
	 * @param c1
	 *            - one element of Concept in DisjointClass.
	 * @param c2
	 *            - the other element of Concept in DisjointClass.
	 * @param graph
	 *            - specified graph to which the DisjointClass belongs.
	 * @throws SORException
	 * @throws SQLException
	 */
	public synchronized void deleteDisjointClass(Concept c1, Concept c2, Graph graph) throws SORException, SQLException
	{
		queryLock();

		if ((c1 == null) | (c2 == null) | (graph == null)){
			return;
		}

		int removed = tableDisjointClass.deleteTupleByAll(new ParameterPair[] { new ParameterPair("classid1", c1.getID()),
				new ParameterPair("classid2", c2.getID()), new ParameterPair("graphid", graph.getID()) });

		if (removed != 0){
			updateCount++;
		}
	}

	/**
	 * Delete an Individual with its id and graph.
	 * 
	 * @param id
	 *            - specified id of a Individual.
	 * @param graph
	 *            - specified graph to which the Individual belongs.
	 * @return true if an Individual with the given id was deleted.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteIndividual(long id, Graph graph) throws SQLException, SORException
	{
		queryLock();

		if (graph == null){
			throw new SORException("graph is null");
		}

		int removed = tableIndividual.deleteTupleByID(id, graph.getID());

		if (removed != 0){
			updateCount++;
		}

		// The URI is looked up after the row is deleted. The cache entry is dropped even when
		// nothing was removed.
		String uri = selectURI(id);

		cacheURIAndGraphToIndividual.remove(new URIAndGraph(uri, graph.getID()));

		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Delete a Property with its id and its graph.
	 * 
	 * @param id
	 *            - specified id of a Property.
	 * @param graph
	 *            - specified graph to which the Property belongs.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized void deleteProperty(long id, Graph graph) throws SQLException, SORException
	{

		queryLock();

		if (graph == null){
			return;
		}

		// Only a property found in this graph is deleted. Otherwise nothing changes and
		// updateCount stays the same.
		Property p = selectProperty(id, graph, null);

		//the property does not exist in this graph 
		if (p == null){
			return;
		}

		// Each type table row is removed before the tableProperty row, driven by the type bits of
		// p. Flags absent from p leave their rows in place.
		if (p.isAnnotationProperty()){
			removeAnnotationPropertyType(p, graph);
		}
		if (p.isDatatypeProperty()){
			removeDatatypePropertyType(p, graph);
		}
		if (p.isFunctional()){
			removeFunctionalPropertyType(p, graph);
		}
		if (p.isInverseFunctional()){
			removeInverseFunctionalPropertyType(p, graph);
		}
		if (p.isObjectProperty()){
			removeObjectPropertyType(p, graph);
		}
		if (p.isSymmetric()){
			removeSymmetricPropertyType(p, graph);
		}
		if (p.isTransitive()){
			removeTransitivePropertyType(p, graph);
		}

		int removed = tableProperty.deleteTupleByID(id, graph.getID());

		if (removed != 0){
			updateCount++;
		}

		String uri = selectURI(id);
		cacheURIAndGraphToProperty.remove(new URIAndGraph(uri, graph.getID()));
		cacheIDAndGraphToProperty.remove(new IDAndGraph(id, graph.getID()));

	}

	/**
	 * Delete a tuple where a individual is a instance of a class and the
	 * corresponding graph in the TypeOf table.
	 * 
	 * @param individual
	 *            - specified instance.
	 * @param clazz
	 *            - specified class.
	 * @param graph
	 *            - specified graph to which the type of tuple belongs.
	 * @return true if a tuple is deleted.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteInstanceOf(Individual individual, Concept clazz, Graph graph) throws SQLException, SORException
	{
		queryLock();

		if ((individual == null) || (clazz == null) || (graph == null)){
			throw new SORException("one of uris is null");
		}

		//delete the corresponding tuple from TypeOf table
		int removed = tableTypeOf.deleteTupleByAll(new ParameterPair[] { new ParameterPair("individualid", individual.getID()),
				new ParameterPair("classid", clazz.getID()), new ParameterPair("graphid", graph.getID()) });

		if (removed != 0){
			updateCount++;
			if (!isInTransaction){
				informRemovedElement(graph, reteGraphUtil.tupleTypeOf, new long[] { individual.getID(), clazz.getID(), graph.getID() });
			}
		}

		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Delete a subclass relation with its concepts and its graph.
	 * 
	 * @param subConcept
	 *            - specified subclass to be deleted.
	 * @param superConcept
	 *            - specified superclass of the relation to be deleted.
	 * @param graph
	 *            - specified graph to which the subclass belongs.
	 * @return true if a subclass is deleted.
	 * @throws SORException
	 * @throws SQLException
	 */
	public synchronized boolean deleteSubClassOf(Concept subConcept, Concept superConcept, Graph graph) throws SORException, SQLException
	{
		queryLock();

		if ((subConcept == null) | (superConcept == null) | (graph == null)){
			throw new SORException("either concepts' uris or graph is null");
		}

		int removed = tableSubClassOf.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subid", subConcept.getID()),
				new ParameterPair("superid", superConcept.getID()), new ParameterPair("graphid", graph.getID()) });

		if (removed != 0){
			updateCount++;
			if (!isInTransaction){
				informRemovedElement(graph, reteGraphUtil.tupleSubClassOf, new long[] { subConcept.getID(), superConcept.getID(), graph.getID() });
			}
		}

		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Works like the public overload but on raw ids. The Graph for the rete notice is looked up
	 * from gid, and only when a row was removed and no transaction is open.
	 */
	private synchronized void deleteSubClassOf(long subId, long superId, long gid) throws SORException, SQLException
	{
		queryLock();
		int removed = tableSubClassOf.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subid", subId), new ParameterPair("superid", superId),
				new ParameterPair("graphid", gid) });

		if (removed != 0){
			updateCount++;
			if (!isInTransaction){
				informRemovedElement(selectGraph(gid), reteGraphUtil.tupleSubClassOf, new long[] { subId, superId, gid });
			}
		}
	}

	/**
	 * DELETE a relationship with an individual, a data type property and a
	 * literal in its graph.
	 * 
	 * @param subject
	 *            - specified subject of relationship to be deleted.
	 * @param predicate
	 *            - specified data type property property of relationship to be
	 *            deleted.
	 * @param object
	 *            - specified object of relationship to be deleted.
	 * @param graph
	 *            - specified graph to which the relationship belongs.
	 * @return true if a relationship is deleted.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteRelationship(Individual subject, Property predicate, Literal object, Graph graph) throws SQLException, SORException
	{
		queryLock();

		if ((subject == null) || (predicate == null) || (object == null) || (graph == null)){
			throw new SORException("one of uris is null!");
		}

		// Outside RDF mode an object property is refused here. In RDF mode a property that is not
		// a datatype property falls through to the utility table below.
		if (predicate.isObjectProperty() && !Config.isRDF()){
			logger
					.warn("Object property is given when calling deleteRelationship on datatype property. No triple is deleted.");
			return false;
		}
		if (predicate.isDatatypeProperty()){
			int removed = tableRelationshipLiteral.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subjectid", subject.getID()),
					new ParameterPair("predicateid", predicate.getID()), new ParameterPair("objectid", object.getID()),
					new ParameterPair("graphid", graph.getID()) });
			if (removed != 0){
				updateCount++;
				if (!isInTransaction){
					informRemovedElement(graph, reteGraphUtil.tupleRelationshipLiteral, new long[] { subject.getID(), predicate.getID(),
							object.getID(), graph.getID() });
				}
			}
			if (removed != 0){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			//use utility assertions otherwise.
			return deleteUtilityPropAssertion(subject, predicate, object, graph);
		}
	}

	/**
	 * DELETE a relationship with two individuals and an object property and
	 * its graph.
	 * 
	 * @param subject
	 *            - specifeid subject of a relationship to be deleted.
	 * @param predicate
	 *            - specifeid object property of a relationship to be deleted.
	 * @param object
	 *            - specifeid object of a relationship to be deleted.
	 * @param graph
	 *            - specified graph to which the relationship belongs.
	 * @return true if a relationship is delted.
	 * @throws SORException
	 * @throws SQLException
	 */
	public synchronized boolean deleteRelationship(Individual subject, Property predicate, Individual object, Graph graph) throws SQLException,
			SORException
	{
		queryLock();

		if ((subject == null) | (predicate == null) | (object == null) | (graph == null)){
			throw new SORException("one of uris is null");
		}

		if (predicate.isDatatypeProperty() && !Config.isRDF()){
			logger
					.warn("Datatype property is given when calling deleteRelationship on object property. No triple is deleted.");
			return false;
		}
		if (predicate.isObjectProperty()){
			int removed = tableRelationshipIndividual.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subjectid", subject.getID()),
					new ParameterPair("predicateid", predicate.getID()), new ParameterPair("objectid", object.getID()),
					new ParameterPair("graphid", graph.getID()) });
			if (removed != 0){
				updateCount++;
				if (!isInTransaction){
					informRemovedElement(graph, reteGraphUtil.tupleRelationshipIndividual, new long[] { subject.getID(), predicate.getID(),
							object.getID(), graph.getID() });
				}
			}

			if (removed != 0){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			//use utility assertion otherwise. 
			return deleteUtilityPropAssertion(subject, predicate, object, graph);
		}
	}

	public synchronized boolean deleteUtilityPropAssertion(Entity subject, Property predicate, Entity object, Graph graph) throws SQLException, SORException
	{
		queryLock();
		if ((subject == null) || (predicate == null) || (object == null) || (graph == null)){
			throw new SORException("one of uris is null");
		}
		// Dispatch back to the typed deletes happens only when the predicate kind and entity types
		// match the branch there that deletes directly, so the two methods do not call each other
		// in a loop.
		if (predicate.isObjectProperty() && (subject instanceof Individual) && (object instanceof Individual)){
			return deleteRelationship((Individual) subject, predicate, (Individual) object, graph);
		}
		if (predicate.isDatatypeProperty() && (subject instanceof Individual) && (object instanceof Literal)){
			return deleteRelationship((Individual) subject, predicate, (Literal) object, graph);
		}
		// Utility rows are removed without informing the rete graphs.
		int removed = tableUtility.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subjectid", subject.getID()),
				new ParameterPair("predicateid", predicate.getID()), new ParameterPair("objectid", object.getID()),
				new ParameterPair("graphid", graph.getID()) });
		if (removed != 0){
			updateCount++;
		}
		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * type replaces the whole type set. Each clear bit deletes the property's row from that table
	 * in this graph, and each set bit inserts one. Bits: 1 transitive, 2 symmetric, 4 functional,
	 * 8 inverse functional, 0x10 datatype, 0x20 object, 0x40 annotation. updateCount is
	 * incremented once even if no row changed.
	 */
	public synchronized Property updatePropertyType(Property p, short type, Graph graph) throws SQLException, SORException
	{
		queryLock();

		if ((type & 0x40) == 0){
			//delete this type from tables
			removeAnnotationPropertyType(p, graph);
		}
		else{
			//insert tuple to tables
			addAnnotationPropertyType(p, graph);
		}

		if ((type & 0x10) == 0){
			//delete this type from tables
			removeDatatypePropertyType(p, graph);
		}
		else{
			addDatatypePropertyType(p, graph);
		}

		if ((type & 4) == 0){
			//delete this type from tables
			removeFunctionalPropertyType(p, graph);
		}
		else{
			addFunctionalPropertyType(p, graph);
		}

		if ((type & 8) == 0){
			//delete this type from tables
			removeInverseFunctionalPropertyType(p, graph);
		}
		else{
			addInverseFunctionalPropertyType(p, graph);
		}

		if ((type & 0x20) == 0){
			//delete this type from tables
			removeObjectPropertyType(p, graph);
		}
		else{
			addObjectPropertyType(p, graph);
		}

		if ((type & 2) == 0){
			//delete this type from tables
			removeSymmetricPropertyType(p, graph);
		}
		else{
			addSymmetricPropertyType(p, graph);
		}

		if ((type & 1) == 0){
			//delete this type from tables
			removeTransitivePropertyType(p, graph);
		}
		else{
			addTransitivePropertyType(p, graph);
		}

		p.setType(type);

		//p cache it now
		cacheURIAndGraphToProperty.put(new URIAndGraph(p.getURI(), graph.getID()), p);
		cacheIDAndGraphToProperty.put(new IDAndGraph(p.getID(), graph.getID()), p);

		updateCount++;

		return p;
	}

	public synchronized void addObjectPropertyType(Property p, Graph graph) throws SQLException
	{
		queryLock();
		boolean added = tableObjectProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", p.getID()), new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
		}
	}

}
