package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.BooleanConcept;
import com.ibm.iodt.sor.element.CardinalityConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.EnumeratedConcept;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.RestrictionConcept;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.SORRuntimeException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Each lookup is synchronized and calls queryLock() first, so nested lookups re-enter the same
 * monitor, which Java monitors allow. Lookups with a null version use and fill the ID/URI caches.
 * Lookups with a version always go to the database and never touch the caches, so versioned
 * results never mix with current ones.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex {
	
	private SelectStatementBasic selectRuntime = null;
	private InsertStatementBasic insertRuntime = null;
	private UpdateStatement updateRuntime = null;

	/**
	 * Transaction tables are prepared first; then the select, insert and update statements are
	 * built against the table of tableRuntime.
	 */
	@Override
	protected synchronized void prepareStatement() throws SQLException {

		/*
		 * Prepare each statement in each instance of TransactionTable.
		 */
		for (final AbstractTransactionTable table : tableNameMap.values()) {
			table.prepareStatement(conn);
		}

		SQLExpressionConstant para1 = null;
		SQLExpressionConstant para2 = null;
		Table table = tableRuntime.getTable();

		// Select
		selectRuntime = new SelectStatementBasic();
		selectRuntime.addFrom(table);
		selectRuntime.addResult(table.getColumn("rvalue"));
		selectRuntime.addWhere(new SQLExpressionBinary(106,
				table.getColumn("rkey"), para1 = new SQLExpressionConstant("")));
		// The constant is registered as the statement's only parameter. Each statement registers
		// the constant objects it was built with.
		selectRuntime.registerParameter(para1);
		selectRuntime.prepareStatement(conn);

		// Insert
		insertRuntime = new InsertStatementBasic(table);
		insertRuntime.prepareStatement(conn);

		// Update
		updateRuntime = new UpdateStatement(table);
		// para1 is reassigned here, so the update registers its own constant and not the one from
		// the select.
		updateRuntime
				.addSetValue("rvalue", para1 = new SQLExpressionConstant(0));
		updateRuntime.addWhere(new SQLExpressionBinary(106,
				table.getColumn("rkey"), para2 = new SQLExpressionConstant("")));
		// Registration order matches the order of the markers in the SQL: the SET value comes
		// first, then the rkey condition.
		updateRuntime.registerParameter(para1);
		updateRuntime.registerParameter(para2);
		updateRuntime.prepareStatement(conn);
	}
	
	/**
	 * Returns every entity stored under this ID in the graph. The graph must be non-null; version
	 * may be null for the current state.
	 */
	public synchronized Entity[] selectEntity(final long id, final Graph graph,
			final Version version) throws SQLException {
		queryLock();
		final ArrayList<Entity> result = new ArrayList<Entity>();

		switch (classifyID(id)) {
		// Classification 0 is shared by several kinds, so every kind is tried. The same ID can
		// then yield more than one entity, e.g. both a property and a primitive class. Other
		// classifications give at most one entity.
		case 0:
			Entity e = selectDatatype(id);
			if (e != null) {
				result.add(e);
			}
			e = selectOntology(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			e = selectProperty(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			e = selectPrimitiveClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			e = selectIndividual(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;
			
		case 1:
			e = selectAllValuesFromClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 2:
			e = selectSomeValuesFromClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;
		
		case 3:
			e = selectHasValueClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;
			
		case 4:
			e = selectMaxCardinalityClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;
			
		case 5:
			e = selectMinCardinalityClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 6:
			e = selectCardinalityClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 7:
			e = selectIntersectionClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 8:
			e = selectUnionClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 9:
			e = selectComplementClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 10:
			e = selectEnumeratedClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 11:
			e = selectDataRange(id);
			if (e != null) {
				result.add(e);
			}
			break;

		case 12:
			e = selectLiteral(id);
			if (e != null) {
				result.add(e);
			}
			break;

		// Unknown classifications fail fast instead of returning an empty array.
		default:
			throw new SORRuntimeException("ID is not valid: " + id);
		}

		// The result is empty, not null, when no lookup finds the ID.
		return result.toArray(new Entity[] {});
	}
	
	@Override
	public synchronized Concept selectConcept(final long id, final Graph graph,
			final Version version) throws SQLException {
		queryLock();

		switch (classifyID(id)) {
		case 0:
			return selectPrimitiveClass(id, graph, version);

		case 1:
			return selectAllValuesFromClass(id, graph, version);

		case 2:
			return selectSomeValuesFromClass(id, graph, version);
		
		case 3:
			return selectHasValueClass(id, graph, version);
			
		case 4:
			return selectMaxCardinalityClass(id, graph, version);
			
		case 5:
			return selectMinCardinalityClass(id, graph, version);

		case 6:
			return selectCardinalityClass(id, graph, version);

		case 7:
			return selectIntersectionClass(id, graph, version);

		case 8:
			return selectUnionClass(id, graph, version);

		case 9:
			return selectComplementClass(id, graph, version);

		case 10:
			return selectEnumeratedClass(id, graph, version);

		// Classifications that selectEntity handles as data ranges or literals (11 and 12) are not
		// concepts, so they also end up here.
		default:
			throw new SORRuntimeException("ID is not a valid concept ID:"
					+ id);
		}
	}
	
	public synchronized RestrictionConcept selectAllValuesFromClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			// A cache hit of another concept kind returns null without a query. A miss on a cache
			// that reports itself complete also returns null, so nothing not already cached can be
			// found while that holds.
			if (cc != null) {
				// The type code checked here must match the one passed to the constructor below.
				// If they differ, cached entries are never returned.
				if (cc instanceof RestrictionConcept
						&& ((RestrictionConcept) cc).getType() == 400) {
					return (RestrictionConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get AllValuesFromSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : Long.valueOf(version.getTimestamp()));
		// The class table is queried at the requested version first. A row in the type-specific
		// table alone is not enough if the class does not exist in this graph at that version.
		if (rs.next()) {
			rs.close();
			rs = tableAllValuesFrom.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final long targetID = rs.getLong("targetid");
				// Column values are read and the result set closed before the nested selects,
				// because those selects query the class table and other tables again.
				rs.close();
				final RestrictionConcept r = new RestrictionConcept(id, 400, 
						selectProperty(propertyID, graph, version), selectConcept(targetID, graph, version));
				// The concept is cached only after its property and target are resolved, so a
				// cached entry is always fully built.
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
				}
				return r;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	public synchronized RestrictionConcept selectSomeValuesFromClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof RestrictionConcept
						&& ((RestrictionConcept) cc).getType() == 401) {
					return (RestrictionConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get SomeValuesFromSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableSomeValuesFrom.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final long targetID = rs.getLong("targetid");
				rs.close();
				final RestrictionConcept r = new RestrictionConcept(id, 401, 
						selectProperty(propertyID, graph, version), 
						selectConcept(targetID, graph, version));
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
				}
				return r;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}

	/**
	 * Same flow as selectAllValuesFromClass, except the target is resolved by its sign.
	 */
	public synchronized RestrictionConcept selectHasValueClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof RestrictionConcept
						&& ((RestrictionConcept) cc).getType() == 402) {
					return (RestrictionConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get HasValueSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableHasValue.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final long targetID = rs.getLong("targetid");
				rs.close();
				final RestrictionConcept r;
				// negative target IDs denote literals, others individuals
				if (targetID < 0) {
					r = new RestrictionConcept(id, 402, 
							selectProperty(propertyID, graph, version), 
							selectLiteral(targetID));
				} else {
					r = new RestrictionConcept(id, 402, 
						selectProperty(propertyID, graph, version), 
						selectIndividual(targetID, graph, version));
				}
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
				}
				return r;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	/**
	 * Max, min and exact cardinality use separate tables and type codes (502, 501, 500) but the
	 * same flow. Changing one usually means changing all three.
	 */
	public synchronized CardinalityConcept selectMaxCardinalityClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof CardinalityConcept
						&& ((CardinalityConcept) cc).getType() == 502) {
					return (CardinalityConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get MaxCardinalitySet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableMaxCardinality.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final int cardinality = rs.getInt("cardinality");
				rs.close();
				final CardinalityConcept c = new CardinalityConcept(id, 502, 
						selectProperty(propertyID, graph, version), cardinality);
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	public synchronized CardinalityConcept selectMinCardinalityClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof CardinalityConcept
						&& ((CardinalityConcept) cc).getType() == 501) {
					return (CardinalityConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get MinCardinalitySet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableMinCardinality.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final int cardinality = rs.getInt("cardinality");
				rs.close();
				final CardinalityConcept c = new CardinalityConcept(id, 501, 
						selectProperty(propertyID, graph, version), cardinality);
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	public synchronized CardinalityConcept selectCardinalityClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof CardinalityConcept
						&& ((CardinalityConcept) cc).getType() == 500) {
					return (CardinalityConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get CardinalitySet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableCardinality.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final int cardinality = rs.getInt("cardinality");
				rs.close();
				final CardinalityConcept c = new CardinalityConcept(id, 500, 
						selectProperty(propertyID, graph, version), cardinality);
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	public synchronized BooleanConcept selectIntersectionClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof BooleanConcept
						&& ((BooleanConcept) cc).getType() == 300) {
					return (BooleanConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get IntersectionSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableIntersection.queryByIDWithoutVersion(id);
			final ArrayList<Long> idList = new ArrayList<Long>();
			while (rs.next()) {
				idList.add(new Long(rs.getLong("memberid")));
			}
			rs.close();
			// An intersection with no member rows is treated as absent and returns null, not an
			// empty concept. It is also not cached.
			if (idList.size() == 0) {
				return null;
			}
			final BooleanConcept c = new BooleanConcept(id, 300);
			for (int i = 0; i < idList.size(); i++) {
				c.addMemberConcept(selectConcept(idList.get(i).longValue(),
						graph, version));
			}
			if (version == null) {
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
			}
			return c;
		} else {
			rs.close();
			return null;
		}
	}
	
	public synchronized BooleanConcept selectUnionClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof BooleanConcept
						&& ((BooleanConcept) cc).getType() == 301) {
					return (BooleanConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get UnionSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(),
			version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			rs.close();
			rs = tableUnion.queryByIDWithoutVersion(id);
			final ArrayList<Long> idList = new ArrayList<Long>();
			while (rs.next()) {
				idList.add(Long.valueOf(rs.getLong("memberid")));
			}
			rs.close();
			// No member rows means null, the same as in selectIntersectionClass.
			if (idList.size() == 0) {
				return null;
			}
			final BooleanConcept c = new BooleanConcept(id, 301);
			// Members are resolved through selectConcept, so a member may itself be any concept
			// kind, including another union.
			for (final Long mID : idList) {
				c.addMemberConcept(selectConcept(mID.longValue(), graph, version));
			}
			if (version == null) {
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
			}
			return c;
		} else {
			rs.close();
			return null;
		}
	}

	/**
	 * This override only adds the monitor and queryLock() around the inherited lookup. It keeps
	 * data-range lookups in line with the other selects.
	 */
	@Override
	public synchronized DataRange selectDataRange(final long id) throws SQLException {
		queryLock();

		return super.selectDataRange(id);
	}

	public synchronized BooleanConcept selectComplementClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof BooleanConcept
						&& ((BooleanConcept) cc).getType() == 302) {
					return (BooleanConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get ComplementSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableComplement.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long targetID = rs.getLong("targetid");
				rs.close();
				// A complement has exactly one member. Only the first row of the complement table
				// is read.
				final BooleanConcept c = new BooleanConcept(id, 302);
				c.addMemberConcept(selectConcept(targetID, graph, version));
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}

	public synchronized EnumeratedConcept selectEnumeratedClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				// Only the class is checked here, with no type code, because EnumeratedConcept has
				// a single kind.
				if (cc instanceof EnumeratedConcept) {
					return (EnumeratedConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get Class
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableOneOf.queryByIDWithoutVersion(id);
			final ArrayList<Long> idList = new ArrayList<Long>();
			while (rs.next()) {
				idList.add(new Long(rs.getLong("memberid")));
			}
			rs.close();
			// An enumeration without members returns null and is not cached.
			if (idList.size() == 0) {
				return null;
			}
			final EnumeratedConcept e = new EnumeratedConcept(id);
			for (int i = 0; i < idList.size(); i++) {
				// Members are looked up as individuals in the same graph and at the same version.
				e.addIndividual(selectIndividual(idList.get(i).longValue(),
						graph, version));
			}
			if (version == null) {
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), e);
			}
			return e;
		} else {
			rs.close();
			return null;
		}
	}

	public synchronized AtomicConcept selectPrimitiveClass(final long id, 
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof AtomicConcept) {
					return (AtomicConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get PrimitiveClass
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableURI.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final String uri = rs.getString("uri");
				rs.close();
				// The URI row is required; a class row without one gives null.
				final AtomicConcept c = new AtomicConcept(id, uri);
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
					// The URI cache is filled as well, so a later lookup by URI in this graph
					// finds the same object without a query.
					cacheURIAndGraphToPrimitiveClass.put
						(new URIAndGraph(uri, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}

	public synchronized Property selectProperty(final long id, final Graph graph,
			final Version version) throws SQLException {
		queryLock();

		// Properties use their own caches, separate from the concept cache, with the same
		// complete-cache rule.
		if (version == null) {
			final Property pp = cacheIDAndGraphToProperty.get
				(new IDAndGraph(id, graph.getID()));
			if (pp != null) {
				return pp;
			} else if (cacheIDAndGraphToProperty.isComplete()) {
				return null;
			}
		}

		// Get Property
		ResultSet rs = tableProperty.queryByIDAndGraphWithVersion
			(id, graph.getID(), version == null? null: version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableURI.queryByIDWithoutVersion(id);		
			rs.next();
			final String uri = rs.getString("uri");
			rs.close();
			// The property is built by getProperty with the same graph and version as the request.
			final Property p = getProperty(id, uri, graph, version);
			if (version == null) {
				// Both the URI and ID caches get the same object, so lookups by either key return
				// one shared instance.
				cacheURIAndGraphToProperty.put
					(new URIAndGraph(uri, graph.getID()), p);
				cacheIDAndGraphToProperty.put(new IDAndGraph(id, graph.getID()), p);
			}
			return p;
		} else {
			rs.close();
			return null;
		}
	}

}
