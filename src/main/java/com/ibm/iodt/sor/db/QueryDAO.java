/*
 * Declares the naming vocabulary and query contract for a relational store of ontology elements.
 * Its string constants fix table, view and column names, the W3C RDF and OWL URIs for property
 * kinds, and VARCHAR widths. Its methods run SQL and turn URIs, literal parts and numeric ids into
 * element objects such as Graph, Property, Literal and Concept. Callers pass these names to
 * getTableByName and getViewByName or build query text from them, so renaming a constant changes
 * every schema reference that goes through it. Every query method declares SQLException, so
 * database failures reach the caller unchanged.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.AbstractStatementQuery;
import com.ibm.iodt.sor.db.sql.View;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.Resource;
import com.ibm.iodt.sor.element.Version;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Every field declared in an interface is implicitly public, static and final, so implementing
 * classes inherit these names and can use them unqualified, and no code can reassign them.
 */
public interface QueryDAO {

    public final static String TABLE_NAME_LATCH = "latch";

    public final static String TABLE_NAME_KB = "kb";

    public final static String TABLE_NAME_URI = "uri";

    public final static String TABLE_NAME_LITERAL = "literal";

    /**
     * Number, boolean and date-time literals each get a table name separate from the general
     * literal table, so code that stores or reads typed values must pick the table that matches
     * the value's kind.
     */
    public final static String TABLE_NAME_LITERAL_NUMBER = "lit_number";

    public final static String TABLE_NAME_LITERAL_BOOLEAN = "lit_boolean";

    public final static String TABLE_NAME_LITERAL_DATE_TIME = "lit_datetime";

    public final static String TABLE_NAME_ONTOLOGY = "ontology";

    public final static String TABLE_NAME_CLASS = "class";

    public final static String TABLE_NAME_PROPERTY = "property";

    /**
     * The property sub-tables share the "property_" prefix plus a three-letter suffix; each value
     * is a distinct string, so code that lists property tables must name each one explicitly.
     */
    public final static String TABLE_NAME_OBJECT_PROPERTY = "property_obj";

    public final static String TABLE_NAME_DATATYPE_PROPERTY = "property_dat";

    public final static String TABLE_NAME_ANNOTATION_PROPERTY = "property_ann";

    public final static String TABLE_NAME_TRANSITIVE_PROPERTY = "property_tra";

    public final static String TABLE_NAME_SYMMETRIC_PROPERTY = "property_sym";

    public final static String TABLE_NAME_FUNCTIONAL_PROPERTY = "property_fun";

    public final static String TABLE_NAME_INVERSE_FUNCTIONAL_PROPERTY = "property_inf";

    public final static String TABLE_NAME_DATATYPE = "datatype";

    public final static String TABLE_NAME_INDIVIDUAL = "individual";

    public final static String TABLE_NAME_INTERSECTION = "intersection";

    public final static String TABLE_NAME_UNION = "union";

    public final static String TABLE_NAME_ONE_OF = "oneof";

    public final static String TABLE_NAME_DATA_RANGE = "datarange";

    public final static String TABLE_NAME_COMPLEMENT = "complement";

    public final static String TABLE_NAME_SOME_VALUES_FROM = "somevaluesfrom";

    public final static String TABLE_NAME_ALL_VALUES_FROM = "allvaluesfrom";

    public final static String TABLE_NAME_HAS_VALUE = "hasvalue";

    public final static String TABLE_NAME_CARDINALITY = "cardinality";

    public final static String TABLE_NAME_MIN_CARDINALITY = "mincardinality";

    public final static String TABLE_NAME_MAX_CARDINALITY = "maxcardinality";

    public final static String TABLE_NAME_SUB_PROPERTY_OF = "subpropertyof";

    public final static String TABLE_NAME_SUB_CLASS_OF = "subclassof";

    public final static String TABLE_NAME_DISJOINT_CLASS = "disjointclass";

    public final static String TABLE_NAME_INVERSE_PROPERTY_OF = "inversepropertyof";

    public final static String TABLE_NAME_DOMAIN = "domain";

    public final static String TABLE_NAME_RANGE = "range";

    public final static String TABLE_NAME_RELATIONSHIP_INDIVIDUAL = "relationshipind";

    public final static String TABLE_NAME_RELATIONSHIP_LITERAL = "relationshiplit";

    public final static String TABLE_NAME_TYPE_OF = "typeof";

    public final static String TABLE_NAME_SAME_INDIVIDUAL = "sameindividual";

    public final static String TABLE_NAME_DIFFERENT_INDIVIDUAL = "differentindividual";

    public final static String TABLE_NAME_UTILITY = "utility";

    public final static String TABLE_NAME_RUNTIME = "runtime";

    public final static String TABLE_NAME_RESULT_STRING = "resultstring";

    public final static String TABLE_NAME_DUMMY = "dummy";

    /**
     * These three names differ from relationshipind or typeof and differentindividual only by a
     * trailing "s"; they are separate strings, so one name never resolves to the other's table.
     */
    public final static String TABLE_NAME_RELATIONSHIP_S = "relationships";

    public final static String TABLE_NAME_TYPE_OF_S = "typeofs";

    public final static String TABLE_NAME_DIFFERENT_INDIVIDUAL_S = "differentindividuals";

    public final static String TABLE_NAME_VERSION = "version";

    public final static String TABLE_NAME_INFERENCE_RESULT = "inferenceresult";

    public final static String TABLE_NAME_RULE_SET = "ruleset";

    public final static String TABLE_NAME_RULE = "rule";

    public final static String TABLE_NAME_GRAPH = "graph";

    public final static String TABLE_NAME_DEPRECATED_CLASS = "deprecatedclass";

    public final static String TABLE_NAME_DEPRECATED_PROPERTY = "deprecatedproperty";

    /**
     * The only view-name constant here; getViewByName is the method in this interface that accepts
     * view names, while table names go to getTableByName.
     */
    public final static String VIEW_NAME_RELATIONSHIP = "relationship";

    public final static String COLUMN_NAME_LOCKED = "locked";

    public final static String COLUMN_NAME_KB_NAME = "name";

    public final static String COLUMN_NAME_ID = "id";

    public final static String COLUMN_NAME_ID_TYPE = "idtype";

    /**
     * Same string as TABLE_NAME_URI, "uri", so the surrounding SQL must decide whether the word
     * means the table or the column.
     */
    public final static String COLUMN_NAME_URI = "uri";

    public final static String COLUMN_NAME_HASHCODE = "hashcode";

    public final static String COLUMN_NAME_GRAPH_ID = "graphid";

    public final static String COLUMN_NAME_START = "hstart";

    public final static String COLUMN_NAME_END = "hend";

    public final static String COLUMN_NAME_PROPERTY_CLASS = "pclass";

    /**
     * The literal columns lexical, lang and datatypeid match the three arguments of checkLiteral:
     * lexical form, language tag and datatype.
     */
    public final static String COLUMN_NAME_LEXICAL_FORM = "lexical";

    public final static String COLUMN_NAME_LANGUAGE_TAG = "lang";

    public final static String COLUMN_NAME_DATATYPE_ID = "datatypeid";

    public final static String COLUMN_NAME_VALUE = "value";

    public final static String COLUMN_NAME_PROPERTY_ID = "propertyid";

    public final static String COLUMN_NAME_TARGET_ID = "targetid";

    public final static String COLUMN_NAME_MEMBER_ID = "memberid";

    /**
     * Same string as TABLE_NAME_CARDINALITY, so "cardinality" can denote either the table or its
     * column depending on where it appears in a query.
     */
    public final static String COLUMN_NAME_CARDINALITY = "cardinality";

    public final static String COLUMN_NAME_SUB_ID = "subid";

    public final static String COLUMN_NAME_SUPER_ID = "superid";

    /**
     * Numbered column pairs (classid1 and classid2, propertyid1 and propertyid2, individualid1 and
     * individualid2) hold both ends of a two-member relation; code reading them must keep the 1
     * and 2 order consistent.
     */
    public final static String COLUMN_NAME_CLASS_ID_1 = "classid1";

    public final static String COLUMN_NAME_CLASS_ID_2 = "classid2";

    public final static String COLUMN_NAME_PROPERTY_ID_1 = "propertyid1";

    public final static String COLUMN_NAME_PROPERTY_ID_2 = "propertyid2";

    public final static String COLUMN_NAME_INDIVIDUAL_ID_1 = "individualid1";

    public final static String COLUMN_NAME_INDIVIDUAL_ID_2 = "individualid2";

    public final static String COLUMN_NAME_CLASS_ID = "classid";

    public final static String COLUMN_NAME_INDIVIDUAL_ID = "individualid";

    public final static String COLUMN_NAME_SUBJECT_ID = "subjectid";

    public final static String COLUMN_NAME_PREDICATE_ID = "predicateid";

    public final static String COLUMN_NAME_OBJECT_ID = "objectid";

    /**
     * Runtime keys are bounded by VARCHAR_LENGTH_RUNTIME_KEY, so a key longer than 20 characters
     * does not fit this column's declared width.
     */
    public final static String COLUMN_NAME_RUNTIME_KEY = "rkey";

    public final static String COLUMN_NAME_RUNTIME_VALUE = "rvalue";

    public final static String COLUMN_NAME_STRING = "string";

    public final static String COLUMN_NAME_DUMMY_ID = "dummyid";

    public final static String COLUMN_NAME_DUMMY_STRING = "dummystring";

    public final static String COLUMN_NAME_CLASS_SET = "classset";

    public final static String COLUMN_NAME_GENERIC = "generic";

    public final static String COLUMN_NAME_INDIVIDUAL_COUNT = "icount";

    public final static String COLUMN_NAME_EDGE_COUNT = "ecount";

    public final static String COLUMN_NAME_NODE_ID = "nodeid";

    public final static String COLUMN_NAME_NODE_ID_1 = "nodeid1";

    public final static String COLUMN_NAME_NODE_ID_2 = "nodeid2";

    public final static String COLUMN_NAME_MAX_NEIGHBOUR_COUNT = "maxcount";

    public final static String COLUMN_NAME_HIERARCHY_CONDITION_ID = "hconditionid";

    public final static String COLUMN_NAME_HIERARCHY_ID = "hierarchyid";

    public final static String COLUMN_NAME_CONDITION_COUNT = "ccount";

    public final static String COLUMN_NAME_CONDITION_INDEX = "cindex";

    public final static String COLUMN_NAME_GRAPH_SET_ID = "gsetid";

    public final static String COLUMN_NAME_RULE_SET_ID = "rsetid";

    /**
     * The stored names gid1, gid2 and gid3 carry no meaning of their own; only these constant
     * names tell the TBox, common-rule and user-rule inferenced graph columns apart.
     */
    public final static String COLUMN_NAME_TBOX_INFERENCED_GRAPH = "gid1";

    public final static String COLUMN_NAME_COMMONRULE_INFERENCED_GRAPH = "gid2";

    public final static String COLUMN_NAME_USERRULE_INFERENCED_GRAPH = "gid3";

    public final static String COLUMN_NAME_RULE_ID = "rid";

    public final static String COLUMN_NAME_RULE_CONTENT = "rcontent";

    public final static String COLUMN_NAME_VERSION_STAMP = "vstamp";

    public final static String COLUMN_NAME_VERSION_PROPERTY = "vproperty";

    public final static String COLUMN_NAME_VERSION_PROPERTY_VALUE = "vpropertyval";
    
    public final static String COLUMN_NAME_TEMP_TAG = "temptag";

    /**
     * The first URI is in the RDF syntax namespace and the other six are in the OWL namespace;
     * they are full URIs, so comparisons against them must use the complete string rather than a
     * local name.
     */
    public final static String RESOURCE_NAME_PROPERTY = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Property";

    public final static String RESOURCE_NAME_TRANSITIVE_PROPERTY = "http://www.w3.org/2002/07/owl#TransitiveProperty";

    public final static String RESOURCE_NAME_SYMMETRIC_PROPERTY = "http://www.w3.org/2002/07/owl#SymmetricProperty";

    public final static String RESOURCE_NAME_FUNCTIONAL_PROPERTY = "http://www.w3.org/2002/07/owl#FunctionalProperty";

    public final static String RESOURCE_NAME_INVERSE_FUNCTIONAL_PROPERTY = "http://www.w3.org/2002/07/owl#InverseFunctionalProperty";

    public final static String RESOURCE_NAME_DATATYPE_PROPERTY = "http://www.w3.org/2002/07/owl#DatatypeProperty";

    public final static String RESOURCE_NAME_OBJECT_PROPERTY = "http://www.w3.org/2002/07/owl#ObjectProperty";

    /**
     * Widths are character counts for VARCHAR columns, for example a URI of 768 characters fits
     * exactly and one of 769 does not; the result-string width of 1951 is one more than the 1950
     * used for lexical forms, class sets, version property values and rules.
     */
    public final static int VARCHAR_LENGTH_URI = 768;

    public final static int VARCHAR_LENGTH_LEXICAL = 1950;

    public final static int VARCHAR_LENGTH_LANGUAGE = 100;

    public final static int VARCHAR_LENGTH_RUNTIME_KEY = 20;

    public final static int VARCHAR_LENGTH_RESULT_STRING = 1951;

    public final static int VARCHAR_LENGTH_CLASS_SET = 1950;

    public final static int VARCHAR_LENGTH_VERSION_PROPERTY_VALUE = 1950;

    public final static int VARCHAR_LENGTH_RULE = 1950;

    /**
     * Returns a plain int, so callers get a numeric store identifier rather than an element
     * object.
     */
    public int getDefaultOntologyStore();

    public AbstractTransactionTable getTableByName(String name);

    public View getViewByName(String name);

    /**
     * Takes a property-type string and returns a Resource, which lets callers obtain property-kind
     * resources by name instead of building them from the RESOURCE_NAME URIs themselves.
     */
    public Resource getPropertyTypeResource(String prop_type);

    /**
     * Two overloads return a JDBC ResultSet: this one takes raw SQL text, the next takes an
     * AbstractStatementQuery, so callers choose between building the string themselves and passing
     * a query object.
     */
    public ResultSet executeQuery(String query) throws SQLException;

    public ResultSet executeQuery(AbstractStatementQuery query) throws SQLException;

    /**
     * checkGraph, checkDatatype and checkResource take only a URI, while checkProperty,
     * checkIndividual, checkPrimitiveClass and checkOntology also take a Graph and a Version, so
     * the same URI can give different results for different graph and version arguments.
     */
    public Graph checkGraph(String uri) throws SQLException;

    public Datatype checkDatatype(String uri) throws SQLException;

    public Property checkProperty(String uri, Graph graph, Version version) throws SQLException;

    public Individual checkIndividual(String uri, Graph graph, Version version) throws SQLException;

    public AtomicConcept checkPrimitiveClass(String uri, Graph graph, Version version) throws SQLException;

    /**
     * A literal is identified by the three values lexical form, language tag and datatype, so two
     * calls that differ in any one of them describe different literals.
     */
    public Literal checkLiteral(String lexical_form, String language_tag, Datatype datatype) throws SQLException;

    public Ontology checkOntology(String uri, Graph graph, Version version) throws SQLException;

    public Resource checkResource(String uri) throws SQLException;

    /**
     * Returns an array rather than a single Entity, so one URI can yield several entities within
     * the given graph and version, and callers must handle any number of entries.
     */
    public Entity[] checkTermByURI(String uri, Graph graph, Version version) throws SQLException;

    /**
     * Looks a concept up by its numeric id instead of a URI; the long type matches ids taken from
     * the id columns of the tables named above.
     */
    public Concept selectConcept(long concept_id, Graph graph, Version version) throws SQLException;
    
    /**
     * Takes and returns Graph arrays, so callers get graphs back from the same database layer that
     * runs the other queries.
     */
    public Graph[] selectInferenceResult(Graph[] graph_list) throws SQLException;
}
