package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.BooleanConcept;
import com.ibm.iodt.sor.element.CardinalityConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.EnumeratedConcept;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.RestrictionConcept;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.rule.RuleIndex;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Data access object. Its lookup and check methods take the query lock, query the
 * database for individuals, classes, properties, ontologies and terms, and use
 * caches when no version is given.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex
{	
	/**
	 * Each override below takes the query lock inside this object's monitor and then delegates to
	 * the inherited implementation.
	 */
	@Override
	public synchronized Literal selectLiteral(long id) throws SQLException
	{
		queryLock();
		return super.selectLiteral(id);
	}
	
	@Override
	public synchronized Datatype selectDatatype(long id) throws SQLException
	{
		queryLock();
		return super.selectDatatype(id);
	}
	
	/**
	 * Returns null when the id has no individual row in the graph at the given version. The URI
	 * row is read without a version.
	 */
	public synchronized Individual selectIndividual(long id, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableIndividual.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
		{
			rs.close();

			rs = tableURI.queryByIDWithoutVersion(id);
			rs.next();
			String uri = rs.getString("uri");
			rs.close();
			Individual i = new Individual(id, uri);

			// Only unversioned results are cached, so the cache always reflects the current state.
			// Storing under uri and graph lets a later checkIndividual call find this individual
			// without a query.
			if (version == null)
				cacheURIAndGraphToIndividual.put(new URIAndGraph(uri, graph.getID()), i);

			return i;
		}
		else
		{
			rs.close();
			return null;
		}
	}
		
	@Override
	public synchronized String selectURI(long id) throws SQLException
	{
		queryLock();
		return super.selectURI(id);
	}

	/**
	 * The restriction row is found by its structure alone, without a version. Whether that class
	 * belongs to the graph at the given version is decided only by the class table query that
	 * follows. Both misses give null.
	 */
	public synchronized RestrictionConcept checkAllValuesFromClass(Property property, Concept target, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableAllValuesFrom.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			// The first result set is closed before rs is reassigned, so each cursor is released
			// before the next query opens one.
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				RestrictionConcept r = new RestrictionConcept(id, 400, property, target);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);

				return r;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	/**
	 * Same two-step lookup as checkAllValuesFromClass, keyed on property and cardinality.
	 */
	public synchronized CardinalityConcept checkCardinalityClass(Property property, int cardinality, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				CardinalityConcept c = new CardinalityConcept(id, 500, property, cardinality);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	/**
	 * The complement is returned as a BooleanConcept whose single member is the complemented
	 * class.
	 */
	public synchronized BooleanConcept checkComplementClass(Concept complementClass, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableComplement.queryByTargetIDWithoutVersion(complementClass.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				BooleanConcept b = new BooleanConcept(id, 302);
				b.addMemberConcept(complementClass);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), b);

				return b;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	@Override
	public synchronized Datatype checkDatatype(String uri) throws SQLException
	{
		queryLock();
		return super.checkDatatype(uri);
	}

	@Override
	public synchronized DataRange checkDataRange(Collection<Literal> literals) throws SQLException
	{
		queryLock();
		return super.checkDataRange(literals);
	}
	
	/**
	 * Member ids are passed in the collection's iteration order. A null id from the member lookup
	 * means no stored enumeration matched, and then the graph check is skipped.
	 */
	public synchronized EnumeratedConcept checkEnumeratedClass(Collection<Individual> individuals, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ArrayList<Long> individualIDs = new ArrayList<Long>();
		for (Individual individual : individuals)
			individualIDs.add(Long.valueOf(individual.getID()));

		Long id = tableOneOf.queryByAllMembersWithoutVersion(individualIDs);
		if (id == null)
			return null;
		else
		{
			ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				EnumeratedConcept c = new EnumeratedConcept(id);
				c.addIndividuals(individuals);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();

				return null;
			}
		}
	}

	/**
	 * Same two-step lookup as checkAllValuesFromClass, against the hasValue table with an
	 * individual target.
	 */
	public synchronized RestrictionConcept checkHasValueClass(Property property, Individual target, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableHasValue.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				RestrictionConcept r = new RestrictionConcept(id, 402, property, target);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);

				return r;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	/**
	 * Same as the Individual overload. Only the target type differs, and both overloads use the
	 * same table and kind code.
	 */
	public synchronized RestrictionConcept checkHasValueClass(Property property, Literal target, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableHasValue.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				RestrictionConcept r = new RestrictionConcept(id, 402, property, target);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);

				return r;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}
	
	@Override
	public synchronized Individual checkIndividual(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		// With no version, the cache answers first. Once the cache reports itself complete, a miss
		// means the URI is absent and the database is not queried. A versioned lookup always
		// bypasses the cache, both for reading and for storing.
		if (version == null)
		{
			Individual cachedIndividual = cacheURIAndGraphToIndividual.get(new URIAndGraph(uri, graph.getID()));
			if (cachedIndividual != null)
				return cachedIndividual;
			else if (cacheURIAndGraphToIndividual.isComplete())
				return null;
		}

		// The URI table is searched by String.hashCode(), so several rows can share one hash. Each
		// row's text is compared with equals, and the first exact match decides the result. If
		// that id has no row in the graph at the given version, null is returned without reading
		// further rows.
		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");
			if (u.equals(uri))
			{
				long id = rs.getLong("id");
				rs.close();
				rs = tableIndividual.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
				if (rs.next())
				{
					rs.close();

					Individual i = new Individual(id, uri);

					if (version == null)
						cacheURIAndGraphToIndividual.put(new URIAndGraph(uri, graph.getID()), i);

					return i;
				}
				else
				{
					rs.close();
					return null;
				}
			}
		}

		rs.close();

		return null;
	}
	
	/**
	 * This is an existence test: it is true when at least one typeOf row matches the individual,
	 * class and graph at the given version. The result set is closed before returning.
	 */
	public synchronized boolean checkInstanceOf(Individual individual, Concept clazz, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableTypeOf.queryByAllWithVersion
		(
			new ParameterPair[]
			{
				new ParameterPair("individualid", individual.getID()) ,
				new ParameterPair("classid", clazz.getID()) ,
				new ParameterPair("graphid", graph.getID())
			},
			version == null ? null : version.getTimestamp()
		);

		boolean b = rs.next();
		rs.close();
		return b;
	}

	/**
	 * Member ids are passed in the collection's iteration order. The class table check for graph
	 * and version runs only when the member lookup finds an id.
	 */
	public synchronized BooleanConcept checkIntersectionClass(Collection<Concept> classes, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ArrayList<Long> idList = new ArrayList<Long>();
		for (Concept c : classes)
			idList.add(c.getID());

		Long id = tableIntersection.queryByAllMembersWithoutVersion(idList);
		if (id == null)
			return null;
		else
		{
			ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				BooleanConcept c = new BooleanConcept(id, 300);
				c.addMemberConcepts(classes);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();

				return null;
			}
		}
	}

	@Override
	public synchronized Literal checkLiteral(String lexical, String langTag, Datatype datatype) throws SQLException
	{
		queryLock();
		return super.checkLiteral(lexical, langTag, datatype);
	}
	
	/**
	 * Same two-step lookup as checkCardinalityClass, against the max cardinality table.
	 */
	public synchronized CardinalityConcept checkMaxCardinalityClass(Property property, int cardinality, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableMaxCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				CardinalityConcept c = new CardinalityConcept(id, 502, property, cardinality);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	/**
	 * Same two-step lookup as checkCardinalityClass, against the min cardinality table.
	 */
	public synchronized CardinalityConcept checkMinCardinalityClass(Property property, int cardinality, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableMinCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				CardinalityConcept c = new CardinalityConcept(id, 501, property, cardinality);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}
	
	@Override
	public synchronized Ontology checkOntology(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		// Same cache rule as in checkIndividual, using the ontology cache.
		if (version == null)
		{
			Ontology cachedOntology = cacheURIAndGraphToOntology.get(new URIAndGraph(uri, graph.getID()));
			if (cachedOntology != null)
				return cachedOntology;
			else if (cacheURIAndGraphToOntology.isComplete())
				return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");
			if (u.equals(uri))
			{
				long id = rs.getLong("id");
				rs.close();
				rs = tableOntology.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
				if (rs.next())
				{
					rs.close();

					Ontology o = new Ontology(id, u);

					if (version == null)
						cacheURIAndGraphToOntology.put(new URIAndGraph(u, graph.getID()), o);

					return o;
				}
				else
				{
					rs.close();
					return null;
				}
			}
		}
		rs.close();

		return null;
	}
	
	@Override
	public synchronized AtomicConcept checkPrimitiveClass(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		// Same cache rule as in checkIndividual, using the primitive class cache.
		if (version == null)
		{
			AtomicConcept cachedPrimitive = cacheURIAndGraphToPrimitiveClass.get(new URIAndGraph(uri, graph.getID()));
			if (cachedPrimitive != null)
				return cachedPrimitive;
			else if (cacheURIAndGraphToPrimitiveClass.isComplete())
				return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");
			if (uri.equals(u))
			{
				long id = rs.getLong("id");
				rs.close();

				rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
				if (rs.next())
				{
					rs.close();

					AtomicConcept c = new AtomicConcept(id, u);

					if (version == null)
					{
						// An unversioned atomic class goes into both caches, so later lookups by
						// id or by URI return this same object.
						cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
						cacheURIAndGraphToPrimitiveClass.put(new URIAndGraph(uri, graph.getID()), c);
					}

					return c;
				}
				else
				{
					rs.close();
					return null;
				}
			}
		}
		rs.close();

		return null;
	}
	
	@Override
	public synchronized Property checkProperty(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		// Same cache rule as in checkIndividual, using the property cache.
		if (version == null)
		{
			Property cachedProperty = cacheURIAndGraphToProperty.get(new URIAndGraph(uri, graph.getID()));
			if (cachedProperty != null)
				return cachedProperty;
			else if (cacheURIAndGraphToProperty.isComplete())
				return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");
			if (uri.equals(u))
			{
				long id = rs.getLong("id");
				rs.close();
				rs = tableProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
				if (rs.next())
				{
					rs.close();

					// getProperty builds the property object. Only the URI-keyed property cache is
					// filled here.
					Property p = getProperty(id, uri, graph, version);

					if (version == null)
						cacheURIAndGraphToProperty.put(new URIAndGraph(uri, graph.getID()), p);

					return p;
				}
				else
				{
					rs.close();
					return null;
				}
			}
		}
		rs.close();

		return null;
	}
	
	/**
	 * This is true when at least one relationship row links subject, predicate and the individual
	 * object in the graph at the given version.
	 */
	public synchronized boolean checkRelationship(Individual subject, Property predicate, Individual object, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableRelationshipIndividual.queryByAllWithVersion
		(
			new ParameterPair[]
			{
				new ParameterPair("subjectid", subject.getID()),
				new ParameterPair("predicateid", predicate.getID()),
				new ParameterPair("objectid", object.getID()),
				new ParameterPair("graphid", graph.getID())
			},
			version == null ? null : version.getTimestamp()
		);

		boolean b = rs.next();
		rs.close();
		return b;
	}

	/**
	 * Same test as the Individual overload, but against the table for literal objects.
	 */
	public synchronized boolean checkRelationship(Individual subject, Property predicate, Literal object, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableRelationshipLiteral.queryByAllWithVersion
		(
			new ParameterPair[]
			{
				new ParameterPair("subjectid", subject.getID()),
				new ParameterPair("predicateid", predicate.getID()),
				new ParameterPair("objectid", object.getID()),
				new ParameterPair("graphid", graph.getID())
			},
			version == null ? null : version.getTimestamp()
		);

		boolean b = rs.next();
		rs.close();
		return b;
	}
	
	/**
	 * Same two-step lookup as checkAllValuesFromClass, against the someValuesFrom table.
	 */
	public synchronized RestrictionConcept checkSomeValuesFromClass(Property property, Concept target, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableSomeValuesFrom.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				RestrictionConcept r = new RestrictionConcept(id, 401, property, target);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);

				return r;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}
	
	/**
	 * Same as checkIntersectionClass, but against the union table.
	 */
	public synchronized BooleanConcept checkUnionClass(Collection<Concept> classes, Graph graph, Version version) throws SQLException
	{
		queryLock();
		
		ArrayList<Long> idList = new ArrayList<Long>();
		for (Concept concept : classes)
			idList.add(concept.getID());

		Long id = tableUnion.queryByAllMembersWithoutVersion(idList);
		if (id == null)
			return null;
		else
		{
			ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				BooleanConcept c = new BooleanConcept(id, 301);
				c.addMemberConcepts(classes);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();
				return null;
			}
		}
	}

	/**
	 * One URI can name several kinds of entity in the same graph. Each kind is looked up
	 * separately and every hit is returned, in the order ontology, datatype, property, class,
	 * individual. An unknown URI gives an empty array, never null. The nested select calls
	 * re-enter this object's monitor, which Java allows for the same thread.
	 */
	@Override
	public synchronized Entity[] checkTermByURI(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ArrayList<Entity> result = new ArrayList<Entity>();

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");

			if (u.equals(uri))
			{
				long id = rs.getLong("id");
				// The hash result set is closed here because this branch always returns, so it is
				// never read again.
				rs.close();

				Ontology o = selectOntology(id, graph, version);
				if (o != null)
					result.add(o);

				Datatype d = selectDatatype(id);
				if (d != null)
					result.add(d);
				
				Property p = selectProperty(id, graph, version);
				if (p != null)
				{
					if (p.isDatatypeProperty())
					{
						// Each property probe runs its own statement on conn and closes both the
						// result set and the statement before the property is added. The condition
						// on hend depends on whether a version was given.
						Table table = tableObjectProperty.getTable();
						Statement stmt = conn.createStatement();
						SelectStatementBasic selectStmt = new SelectStatementBasic();
						selectStmt.addFrom(table);
						selectStmt.addResult(table.getColumn("id"));
						selectStmt.addWhere(new SQLExpressionBinary(106, table.getColumn("id"), new SQLExpressionConstant(id)));
						selectStmt.addWhere(new SQLExpressionBinary(106, table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
						if (version != null)
							selectStmt.addWhere(new SQLExpressionBinary(106, table.getColumn("hend"), new SQLExpressionNull(1)));
						else
							selectStmt.addWhere(new SQLExpressionUnary(203, table.getColumn("hend")));
						ResultSet rs2 = stmt.executeQuery(selectStmt.getSQL());
						if (rs2.next())
							p.setObjectProperty();
						rs2.close();
						stmt.close();
					}
					else
					{
						Table table = tableDatatypeProperty.getTable();
						Statement stmt = conn.createStatement();
						SelectStatementBasic selectStmt = new SelectStatementBasic();
						selectStmt.addFrom(table);
						selectStmt.addResult(table.getColumn("id"));
						selectStmt.addWhere(new SQLExpressionBinary(106, table.getColumn("id"), new SQLExpressionConstant(id)));
						selectStmt.addWhere(new SQLExpressionBinary(106, table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
						if (version != null)
							selectStmt.addWhere(new SQLExpressionBinary(106, table.getColumn("hend"), new SQLExpressionNull(1)));
						else
							selectStmt.addWhere(new SQLExpressionUnary(203, table.getColumn("hend")));
						ResultSet rs2 = stmt.executeQuery(selectStmt.getSQL());
						if (rs2.next())
							p.setDatatypeProperty();
						rs2.close();
						stmt.close();
					}
					result.add(p);
				}

				AtomicConcept c = selectPrimitiveClass(id, graph, version);
				if (c != null)
					result.add(c);

				Individual i = selectIndividual(id, graph, version);
				if (i != null)
					result.add(i);

				return result.toArray(new Entity[result.size()]);
			}
		}
		rs.close();

		return new Entity[0];
	}
	
	@Override
	public synchronized Graph checkGraph(String uri) throws SQLException
	{
		queryLock();
		return super.checkGraph(uri);
	}

}
