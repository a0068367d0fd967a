package com.ibm.iodt.sor.db;
import com.ibm.iodt.sor.db.sql.SQLUtils;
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
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.RestrictionConcept;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.SORException;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Write side of the store. Every create method is synchronized and takes the query lock first. It
 * returns an existing element when its check method finds one, and otherwise inserts rows, caches
 * the element and adds its result string.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex {
    /**
     * Counts inserts that reported a new row.
     */
    protected int updateCount = 0;
    /**
     * While true, newly added elements are not pushed to the rete graphs.
     */
    protected boolean isInTransaction = false;
    protected ReteGraphUtil reteGraphUtil;
    /**
     * Maps a graph id to the rete graphs that receive intersection rules for that graph.
     */
    protected HashMap<Long, ArrayList<ReteGraph>> graphToReteGraphMap = new HashMap<Long, ArrayList<ReteGraph>>();



    public synchronized boolean addUtilityPropAssertion(Entity subject, Property predicate, Entity object, Graph graph) throws SQLException {
        queryLock();
        // Object properties between individuals, and datatype properties from an individual to a
        // literal, go through addRelationship; any other combination is stored in the utility
        // table.
        if (predicate.isObjectProperty() && subject instanceof Individual && object instanceof Individual) {
            return addRelationship((Individual)subject, predicate, (Individual)object, graph);
        }
        else if (predicate.isDatatypeProperty() && subject instanceof Individual && object instanceof Literal) {
            return addRelationship((Individual)subject, predicate, (Literal)object, graph);
        }
        else {
            // added is false when the tuple insert reports no new row; updateCount rises only on
            // true.
            boolean added = tableUtility.insertTuple(new ParameterPair("subjectid", subject.getID()),
                    new ParameterPair("predicateid", predicate.getID()), new ParameterPair("objectid", object.getID()),
                    new ParameterPair("graphid", graph.getID()));
            if (added) {
                updateCount++;
            }
            return added;
        }
    }

    public synchronized boolean checkUtilityPropAssertion(Entity subject, Property predicate, Entity object, Graph graph, Version version) throws SQLException {
        queryLock();
        // A null version passes null as the timestamp filter.
        ResultSet rs = tableUtility.queryByAllWithVersion(new ParameterPair[] {new ParameterPair("subjectid", subject.getID()), new ParameterPair("predicateid", predicate.getID()),
                new ParameterPair("objectid", object.getID()), new ParameterPair("graphid", graph.getID())}, (version == null) ? null : Long.valueOf(version.getTimestamp()));
        boolean b = rs.next();
        // The result set is closed before returning; only the presence of a row matters.
        rs.close();
        return b;
    }

    public synchronized RestrictionConcept createAllValuesFromClass(Property property, Concept target, Graph graph) throws SQLException, SORException {
        queryLock();
        RestrictionConcept c = checkAllValuesFromClass(property, target, graph, null);
        if (c != null) {
            return c;
        }
        // Restriction rows are shared across graphs. The lookup ignores graph and version, so the
        // same property and target reuse one id, and only a new link row in tableClass ties it to
        // this graph.
        ResultSet rs = tableAllValuesFrom.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
        long id;
        boolean added = false;
        if (!rs.next()) {
            rs.close();
            id = getNextID(1);
            added = tableAllValuesFrom.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("targetid", target.getID()));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        // Only a newly inserted restriction row counts as an update and reaches the rete graphs;
        // linking an existing id to a further graph does neither. Inside a transaction the
        // notification is skipped.
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleAllValuesFrom, new long[] {id, property.getID(), target.getID(), graph.getID()});
            }
        }
        c = new RestrictionConcept(id, 400, property, target);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    /**
     * The cardinality value travels in the long array sent to the rete graphs.
     */
    public synchronized CardinalityConcept createCardinalityClass(Property property, int cardinality, Graph graph) throws SQLException, SORException {
        queryLock();
        CardinalityConcept c = checkCardinalityClass(property, cardinality, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
        long id;
        if (!rs.next()) {
            rs.close();
            id = getNextID(6);
            added = tableCardinality.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("cardinality", cardinality));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleCardinality, new long[] {id, property.getID(), cardinality, graph.getID()});
            }
        }
        c = new CardinalityConcept(id, 500, property, cardinality);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    public synchronized BooleanConcept createComplementClass(Concept complementClass, Graph graph) throws SQLException, SORException {
        queryLock();
        BooleanConcept c = checkComplementClass(complementClass, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableComplement.queryByTargetIDWithoutVersion(complementClass.getID());
        long id;
        if (!rs.next()) {
            rs.close();
            id = getNextID(9);
            added = tableComplement.insertTuple(new ParameterPair("id", id), new ParameterPair("targetid", complementClass.getID()));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        // Complement classes count the new row as an update but send no rete notification.
        if (added) {
            updateCount++;
        }
        c = new BooleanConcept(id, 302);
        c.addMemberConcept(complementClass);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    /**
     * Data ranges are not tied to a graph and not cached here. When checkDataRange finds no match,
     * a fresh id is always allocated.
     */
    public synchronized DataRange createDataRange(Collection<Literal> literals) throws SQLException, SORException {
        queryLock();
        // An empty collection is rejected before any lookup.
        if (literals.size() == 0) {
            throw new SORException("Number of literals cannot be zero.");
        }
        DataRange d = checkDataRange(literals);
        if (d != null) {
            return d;
        }
        boolean added = false;
        ArrayList<Long> literalIDs = new ArrayList<Long>();
        for (Literal l : literals) {
            literalIDs.add(new Long(l.getID()));
        }
        long id = getNextID(11);
        // added keeps only the last member insert's result, so one range raises updateCount by at
        // most one.
        for (Iterator<Literal> iter = literals.iterator(); iter.hasNext(); ) {
            Literal l = iter.next();
            added = tableDataRange.insertTuple(new ParameterPair("id", id), new ParameterPair("memberid", l.getID()));
        }
        d = new DataRange(id);
        d.addLiterals(literals);
        addResultString(d);
        if (added) {
            updateCount++;
        }
        return d;
    }

    public synchronized Datatype createDatatype(String uri) throws SQLException, SORException {
        queryLock();
        try {
            Datatype d = checkDatatype(uri);
            if (d != null) {
                return d;
            }
            // The URI row is created from the full string; only the datatype row and the cache key
            // use the value cut to 768 characters.
            long id = createURI(uri);
            if (uri.length() > 768) {
                uri = new String(uri.getBytes(), "utf-8");
                uri = uri.substring(0, 768);
            }
            boolean added = tableDatatype.insertTuple(new ParameterPair("id", id), new ParameterPair("uri", uri));
            if (added) {
                updateCount++;
            }
            d = new Datatype(id, uri);
            cacheURIToDatatype.put(uri, d);
            addResultString(d);
            return d;
        } catch (UnsupportedEncodingException e) {
            throw new SORException("Unsupported character in URI");
        }
    }

    public synchronized EnumeratedConcept createEnumeratedClass(Collection<Individual> individuals, Graph graph) throws SQLException, SORException {
        queryLock();
        if (individuals.size() == 0) {
            throw new SORException("Number of individuals cannot be zero.");
        }
        EnumeratedConcept c = checkEnumeratedClass(individuals, graph, null);
        if (c != null) {
            return c;
        }
        ArrayList<Long> idList = new ArrayList<Long>();
        for (Individual i : individuals) {
            idList.add(new Long(i.getID()));
        }
        // A oneOf row set with exactly these members is reused; otherwise each individual is
        // written under a fresh id.
        Long id = tableOneOf.queryByAllMembersWithoutVersion(idList);
        if (id == null) {
            id = new Long(getNextID(10));
            for (Individual i : individuals) {
                tableOneOf.insertTuple(new ParameterPair("id", id.longValue()), new ParameterPair("memberid", i.getID()));
            }
        }
        c = new EnumeratedConcept(id);
        for (Individual i : individuals) {
            c.addIndividual(i);
        }
        // updateCount follows the graph link here, and no rete notification is sent for enumerated
        // classes.
        boolean added = tableClass.insertTuple(new ParameterPair("id", id.longValue()), new ParameterPair("graphid", graph.getID()));
        cacheIDAndGraphToConcept.put(new IDAndGraph(id.longValue(), graph.getID()), c);
        addResultString(c);
        if (added) {
            updateCount++;
        }
        return c;
    }


    public synchronized RestrictionConcept createHasValueClass(Property property, Individual target, Graph graph) throws SQLException, SORException {
        queryLock();
        RestrictionConcept c = checkHasValueClass(property, target, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableHasValue.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
        long id;
        if (!rs.next()) {
            rs.close();
            id = getNextID(3);
            added = tableHasValue.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("targetid", target.getID()));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleHasValueIndividual, new long[] {id, property.getID(), target.getID(), graph.getID()});
            }
        }
        c = new RestrictionConcept(id, 402, property, target);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    /**
     * Literal targets share the hasValue table, id sequence and concept code with individual
     * targets; only the rete tuple differs.
     */
    public synchronized RestrictionConcept createHasValueClass(Property property, Literal target, Graph graph) throws SQLException, SORException {
        queryLock();
        RestrictionConcept c = checkHasValueClass(property, target, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableHasValue.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
        long id;
        if (!rs.next()) {
            rs.close();
            id = getNextID(3);
            added = tableHasValue.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("targetid", target.getID()));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleHasValueLiteral, new long[] {id, property.getID(), target.getID(), graph.getID()});
            }
        }
        c = new RestrictionConcept(id, 402, property, target);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    public synchronized long createURI(String uri) throws SQLException, SORException {
        queryLock();
        try {
            // String.hashCode only narrows the candidates; the loop compares the stored text,
            // because distinct URIs can share a hash, e.g. "Aa" and "BB" both hash to 2112.
            ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
            while (rs.next()) {
                String u = rs.getString("uri");
                if (u.equals(uri)) {
                    long id = rs.getLong("id");
                    rs.close();
                    return id;
                }
            }
            rs.close();
            long id = getNextID(0);
            // URIs over 768 characters are cut to their first 768 characters, and the stored
            // hashcode is taken from the cut value.
            if (uri.length() > 768) {
                uri = new String(uri.getBytes(), "utf-8");
                uri = uri.substring(0, 768);
            }
            boolean added = tableURI.insertTuple(new ParameterPair("id", id), new ParameterPair("uri", uri),
                    new ParameterPair("hashcode", uri.hashCode()));
            if (added) {
                updateCount++;
            }
            return id;
        } catch (UnsupportedEncodingException e) {
            throw new SORException("Unsupported character in the URI");
        }
    }

    public synchronized Individual createIndividual(String uri, Graph graph) throws SQLException, SORException {
        queryLock();
        Individual i = checkIndividual(uri, graph, null);
        if (i != null) {
            return i;
        }
        // An individual shares its id with its URI row, so the same URI yields the same id in
        // every graph; only the tableIndividual link is per graph.
        long id = createURI(uri);
        boolean added = tableIndividual.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
        }
        i = new Individual(id, uri);
        cacheURIAndGraphToIndividual.put(new URIAndGraph(uri, graph.getID()), i);
        addResultString(i);
        return i;
    }

    public synchronized BooleanConcept createIntersectionClass(Collection<Concept> classes, Graph graph) throws SQLException, SORException {
        queryLock();
        if (classes.size() == 0) {
            throw new SORException("Number of classes cannot be zero.");
        }
        BooleanConcept b = checkIntersectionClass(classes, graph, null);
        if (b != null) {
            return b;
        }
        ArrayList<Long> idList = new ArrayList<Long>();
        for (Concept c : classes) {
            idList.add(new Long(c.getID()));
        }
        // An intersection with exactly these members is reused by id; otherwise one row per member
        // is written under a fresh id.
        Long id = tableIntersection.queryByAllMembersWithoutVersion(idList);
        if (id == null) {
            id = new Long(getNextID(7));
            for (Concept c : classes) {
                tableIntersection.insertTuple(new ParameterPair("id", id.longValue()), new ParameterPair("memberid", c.getID()));
            }
        }
        b = new BooleanConcept(id, 300);
        boolean added = tableClass.insertTuple(new ParameterPair("id", id.longValue()), new ParameterPair("graphid", graph.getID()));
        b.addMemberConcepts(classes);
        // Here updateCount and the rete rules follow the tableClass link, not the member rows, so
        // linking an existing intersection to a new graph does register it.
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                // Member ids follow the iteration order of classes.
                long[] ids = new long[classes.size()];
                int i = 0;
                for (Concept c : classes) {
                    ids[i] = c.getID();
                    i++;
                }
                // Every rete graph registered for this graph id gets the rule; with none
                // registered the map yields null and nothing is sent.
                ArrayList<ReteGraph> retes = graphToReteGraphMap.get(graph.getID());
                if (retes != null) {
                    for (ReteGraph rete : retes) {
                        reteGraphUtil.addIntersectionRule(id.longValue(), ids, rete, conn);
                    }
                }
            }
        }
        cacheIDAndGraphToConcept.put(new IDAndGraph(id.longValue(), graph.getID()), b);
        addResultString(b);
        // Each member becomes a superclass of the intersection. This runs after the concept is
        // cached and added to the results.
        Concept c = null;
        for (Iterator<Concept> iter = classes.iterator(); iter.hasNext(); ) {
            c = iter.next();
            addSubClassOf(b, c, graph);
        }
        return b;
    }

    public synchronized Literal createLiteral(String lexical, String langTag, Datatype datatype) throws SQLException, SORException {
        queryLock();
        try {
            Literal l = checkLiteral(lexical, langTag, datatype);
            if (l != null) {
                return l;
            }
            // Lexical forms over 1950 characters are cut to 1950, and the hashcode column is
            // computed from the cut value.
            if (lexical.length() > 1950) {
                lexical = new String(lexical.getBytes(), "utf-8");
                lexical = lexical.substring(0, 1950);
            }
            long id = getNextID(12);
            l = new Literal(id, lexical, langTag, datatype);
            boolean added = tableLiteral.insertTuple(new ParameterPair("id", id), new ParameterPair("lexical", lexical),
                    new ParameterPair("lang", langTag), (datatype == null) ? new ParameterPair("datatypeid")
                            : new ParameterPair("datatypeid", datatype.getID()), new ParameterPair("hashcode", lexical.hashCode()));
            if (added) {
                updateCount++;
            }
            addResultString(l);
            // XSD-typed literals also get a typed value row: dateTime as a long, boolean as 1 or
            // 0, and the listed numeric types as a double. Other datatypes, including other XSD
            // ones, get only the lexical row.
            if (datatype != null && datatype.getURI().startsWith("http://www.w3.org/2001/XMLSchema#")) {
                String uri = datatype.getURI();
                if (uri.equals("http://www.w3.org/2001/XMLSchema#dateTime")) {
                    try {
                        long dateTime = SQLUtils.parseXSDDateTime(lexical);
                        tableLiteralDateTime.insertTuple(new ParameterPair[] {new ParameterPair("id", id), new ParameterPair("value", dateTime)});
                    } catch (IllegalArgumentException e) {
                        throw new SORException("Invalid literal lexical form for xsd:dateTime", e);
                    }
                } else if (uri.equals("http://www.w3.org/2001/XMLSchema#boolean")) {
                    try {
                        boolean bool = SQLUtils.parseXSDBoolean(lexical);
                        tableLiteralBoolean.insertTuple(new ParameterPair[] {new ParameterPair("id", id), new ParameterPair("value", bool ? 1 : 0)});
                    } catch (IllegalArgumentException e) {
                        throw new SORException("Invalid literal lexical form for xsd:boolean", e);
                    }
                } else if (uri.equals("http://www.w3.org/2001/XMLSchema#double") || uri.equals("http://www.w3.org/2001/XMLSchema#float") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#decimal") || uri.equals("http://www.w3.org/2001/XMLSchema#integer") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#long") || uri.equals("http://www.w3.org/2001/XMLSchema#int") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#short") || uri.equals("http://www.w3.org/2001/XMLSchema#byte") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#nonPositiveInteger") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#negativeInteger") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#nonNegativeInteger") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#positiveInteger") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#unsignedLong") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#unsignedInt") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#unsignedShort") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#unsignedByte")) {
                    try {
                        double number = SQLUtils.parseXSDNumber(lexical, uri);
                        tableLiteralNumber.insertTuple(new ParameterPair("id", id), new ParameterPair("value", number));
                    } catch (IllegalArgumentException e) {
                        throw new SORException(new StringBuilder().append("Invalid literal lexical form for xsd:").append(
                                uri.substring("http://www.w3.org/2001/XMLSchema#".length())).toString(), e);
                    }
                }
            }
            // The cache key holds the datatype URI, or null for untyped literals.
            cacheLexicalToLiteral.put(new LiteralKey(lexical, langTag, (datatype == null) ? null : datatype.getURI()), l);
            return l;
        } catch (UnsupportedEncodingException e) {
            throw new SORException("Unsupported character in the literal");
        }
    }

    public synchronized CardinalityConcept createMaxCardinalityClass(Property property, int cardinality, Graph graph) throws SQLException, SORException {
        queryLock();
        CardinalityConcept c = checkMaxCardinalityClass(property, cardinality, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableMaxCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
        long id;
        if (!rs.next()) {
            id = getNextID(4);
            rs.close();
            added = tableMaxCardinality.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("cardinality", cardinality));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleMaxCardinality, new long[] {id, property.getID(), cardinality, graph.getID()});
            }
        }
        c = new CardinalityConcept(id, 502, property, cardinality);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    public synchronized CardinalityConcept createMinCardinalityClass(Property property, int cardinality, Graph graph) throws SQLException,
            SORException {
        queryLock();
        CardinalityConcept c = checkMinCardinalityClass(property, cardinality, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableMinCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
        long id;
        if (!rs.next()) {
            id = getNextID(5);
            rs.close();
            added = tableMinCardinality.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("cardinality", cardinality));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleMinCardinality, new long[] {id, property.getID(), cardinality, graph.getID()});
            }
        }
        c = new CardinalityConcept(id, 501, property, cardinality);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }


}
