/*
 * Builds the relational schema for one knowledge base, identified by the number kb, and the
 * production-rule network that derives RDFS and OWL facts over it. initTableCollection creates
 * each table, along with its columns, primary key and indexes. It registers each one in tables
 * and, under a name without the kb suffix, in tableNameMap, and it combines the two relationship
 * tables into one view. initTuples then reads those table fields and wraps them in TupleMapping
 * objects, some wrapping joins of a restriction table with the class table, so it must run after
 * initTableCollection. createReteGraph reads the tuple fields, so it must run after initTuples; it
 * adds one ProductionRule per inference pattern to a new ReteGraph. All output of one graph shares
 * a single timestamp, and removal closes a row's hend rather than deleting it.
 */
package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.CreatableTable;
import com.ibm.iodt.sor.db.sql.Datatype;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.Index;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.SelectStatementUnion;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableCollection;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.db.sql.View;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.SQLException;
import java.util.HashMap;

// schema for the knowledge base
public class DummyDAO {

  /**
   * Suffix added to each table, view, index and subquery name when the init methods run; for
   * example, kb = 3 gives uri3 and ind_uri_hash3. The names are fixed when a Table is built, so
   * changing kb afterwards renames nothing until initTableCollection and initTuples are called
   * again.
   */
  public int kb;

  /**
   * Only stores kb. No Table or TupleMapping exists yet, and every table and tuple field stays
   * null until the init methods are called.
   */
  public DummyDAO(int kb) {
   this.kb = kb; 
  }

  /**
   * Each of these fields is replaced by a fresh Table on every call to initTableCollection.
   * initTuples reads them, so it sees whatever set the latest call built.
   */
  public Table            tableURI;
  public Table            tableOntology;
  public Table            tableClass;
  public Table            tableProperty;
  public Table            tableObjectProperty;
  public Table            tableDatatypeProperty;
  public Table            tableAnnotationProperty;
  public Table            tableTransitiveProperty;
  public Table            tableSymmetricProperty;
  public Table            tableFunctionalProperty;
  public Table            tableInverseFunctionalProperty;
  public Table            tableDatatype;
  public Table            tableIndividual;
  public Table            tableLiteral;
  public Table            tableLiteralNumber;
  public Table            tableLiteralBoolean;
  public Table            tableLiteralDateTime;
  public Table            tableHasValue;
  public Table            tableOneOf;
  public Table            tableIntersection;
  public Table            tableUnion;
  public Table            tableDataRange;
  public Table            tableComplement;
  public Table            tableSomeValuesFrom;
  public Table            tableAllValuesFrom;
  public Table            tableCardinality;
  public Table            tableMinCardinality;
  public Table            tableMaxCardinality;

  /**
   * Relation tables between two ids. Each carries hstart, hend and graphid like the entity tables,
   * so a pair can be recorded once per graph per start time.
   */
  public Table            tableSubPropertyOf;
  public Table            tableSubClassOf;
  public Table            tableDisjointClass;
  public Table            tableInversePropertyOf;
  public Table            tableDomain;    
  public Table            tableRange;   

  /**
   * The two relationship tables share one column layout, which lets viewRelationship union them
   * column by column; tableTypeOf links an individual id to a class id.
   */
  public Table            tableRelationshipIndividual;
  public Table            tableRelationshipLiteral;
  public Table            tableTypeOf;   

  public Table            tableSameIndividual;
  public Table            tableDifferentIndividual;

  /**
   * tableUtility copies the relationship layout but is not part of viewRelationship. tableRuntime
   * is a string-keyed store of BigInt values.
   */
  public Table            tableUtility;
  public Table            tableRuntime;

  public Table            tableResultString;

  public Table            tableDummy;

  public Table            tableNAryMetadata;
  public Table            tableNAryCondition;

  public Table            tableHierarchy;
  public Table            tableHierarchyTree;

  /**
   * UNION ALL view over both relationship tables, built in initTableCollection from their six
   * shared columns.
   */
  public View             viewRelationship;

  /**
   * Maps the short name to the object built for it; for example, "uri" maps to the table named
   * uri3 when kb is 3. The view is stored here too under "relationship", because its type fits
   * CreatableTable.
   */
  public HashMap<String, CreatableTable>   tableNameMap = new HashMap<String, CreatableTable>();
  /**
   * Gathers the tables, the view and the indexes in the order initTableCollection adds them.
   */
  public TableCollection  tables = new TableCollection();
  /**
   * Filled at the end of initTableCollection with a fixed list of the tables built there, starting
   * with the URI table, followed by the restriction, set and literal tables.
   */
  public CreatableTable[] termTables;

  /**
   * The lock is held on this object for this method only; initTuples and createReteGraph do not
   * take it, so a call to them during a rebuild can read a mix of old and new fields.
   */
  public synchronized void initTableCollection() {

    // Emptying both collections first makes the method repeatable: a second call replaces their
    // contents instead of appending a second copy of each table and index.
    tables.clear();
    tableNameMap.clear();

    // init URI table
    tableURI = new Table("uri"+kb);
    // The last argument to addColumn is false for most key and data columns in this method. It is
    // true for hend, for datatypeid, for both dummy columns, and for the literal text columns
    // under one configuration.
    tableURI.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableURI.addColumn("uri", DatatypeFactory.createVarChar(768), false);
    // The index covers the int hashcode column rather than the 768-character uri column; the index
    // name also carries the kb suffix.
    tableURI.addColumn("hashcode", DatatypeFactory.createInt(), false);
    tableURI.setPrimaryKey("id");
    tables.addTable(tableURI);
    tables.addIndex( new Index("ind_uri_hash"+kb, tableURI.getColumn("hashcode")));
    tableNameMap.put("uri",tableURI);

    // init TUMO ontology table
    tableOntology = new Table("ontology"+kb);
    // Versioned entity layout, repeated for the class, property, individual and characteristic
    // tables. The key (id, graphid, hstart) lets one id hold several rows in the same graph, for
    // example id 5 in graph 1 with hstart 100 and again with hstart 200. hend is the only nullable
    // column.
    tableOntology.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableOntology.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableOntology.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableOntology.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableOntology.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableOntology); 
    tableNameMap.put("ontology",tableOntology);

    // init TUMO class table
    tableClass = new Table("class"+kb);
    tableClass.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableClass.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableClass.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableClass.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableClass.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableClass);  
    tableNameMap.put("class",tableClass);

    // init TUMO Property (Object, Datatype, Annotation, Ontology) table
    tableProperty = new Table("property"+kb);
    // Same layout as the ontology table; only the table name and the map key change.
    tableProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableProperty.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableProperty.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableProperty.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableProperty); 
    tableNameMap.put("property",tableProperty);

    // init TUMO ObjectProperty table
    tableObjectProperty = new Table("property_obj"+kb);
    // The object, datatype and annotation property tables copy the property layout unchanged. None
    // of them is wrapped by initTuples, so the rule graph never reads them.
    tableObjectProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableObjectProperty.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableObjectProperty.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableObjectProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableObjectProperty.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableObjectProperty);  
    tableNameMap.put("property_obj",tableObjectProperty);

    // init TUMO DatatypeProperty table
    tableDatatypeProperty = new Table("property_dat"+kb);
    tableDatatypeProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableDatatypeProperty.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableDatatypeProperty.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableDatatypeProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableDatatypeProperty.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableDatatypeProperty);  
    tableNameMap.put("property_dat",tableDatatypeProperty);

    // init TUMO AnnotationProperty table
    tableAnnotationProperty = new Table("property_ann"+kb);
    tableAnnotationProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableAnnotationProperty.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableAnnotationProperty.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableAnnotationProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableAnnotationProperty.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableAnnotationProperty);  
    tableNameMap.put("property_ann",tableAnnotationProperty);

    // init TUMO TransitiveProperty table
    tableTransitiveProperty = new Table("property_tra"+kb);
    // The transitive, symmetric, functional and inverse-functional tables share this layout.
    // initTuples wraps each as a one-column id tuple, and the rules then read it as the set of
    // properties P with that characteristic.
    tableTransitiveProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableTransitiveProperty.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableTransitiveProperty.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableTransitiveProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableTransitiveProperty.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableTransitiveProperty);  
    tableNameMap.put("property_tra",tableTransitiveProperty);

    // init TUMO SymmetricProperty table
    tableSymmetricProperty = new Table("property_sym"+kb);
    tableSymmetricProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableSymmetricProperty.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableSymmetricProperty.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableSymmetricProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableSymmetricProperty.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableSymmetricProperty);  
    tableNameMap.put("property_sym",tableSymmetricProperty);

    // init TUMO FunctionalProperty table
    tableFunctionalProperty = new Table("property_fun"+kb);
    tableFunctionalProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableFunctionalProperty.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableFunctionalProperty.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableFunctionalProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableFunctionalProperty.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableFunctionalProperty);   
    tableNameMap.put("property_fun",tableFunctionalProperty);

    // init TUMO InverseFunctionalProperty table
    tableInverseFunctionalProperty = new Table("property_inf"+kb);
    tableInverseFunctionalProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableInverseFunctionalProperty.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableInverseFunctionalProperty.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableInverseFunctionalProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableInverseFunctionalProperty.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableInverseFunctionalProperty);   
    tableNameMap.put("property_inf",tableInverseFunctionalProperty);

    // init TUMO Datatype table
    tableDatatype = new Table("datatype"+kb);
    // Unlike the entity tables, the datatype table has no hstart, hend or graphid, so each
    // datatype id has exactly one row shared by all graphs.
    tableDatatype.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableDatatype.addColumn("uri", DatatypeFactory.createVarChar(768), false);
    tableDatatype.setPrimaryKey("id");
    tables.addTable(tableDatatype);  
    tableNameMap.put("datatype",tableDatatype);

    // init TUMO Individual table
    tableIndividual = new Table("individual"+kb);
    tableIndividual.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableIndividual.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableIndividual.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableIndividual.setPrimaryKey("id", "graphid", "hstart");
    tables.addTable(tableIndividual);  
    tableNameMap.put("individual",tableIndividual);

    // init TUMO Literal table
    tableLiteral = new Table("literal"+kb);
    tableLiteral.addColumn("id", DatatypeFactory.createBigInt(), false);
    // Whether lexical and lang may be null depends on the configured database type: the flag is
    // true only when Config.getDatabaseType() returns 3, and false for any other value.
    tableLiteral.addColumn("lexical", DatatypeFactory.createVarChar(1950), Config.getDatabaseType() == 3 );
    tableLiteral.addColumn("lang", DatatypeFactory.createVarChar(100), Config.getDatabaseType() == 3 );
    // datatypeid is nullable, so a literal row can exist without a datatype id; the hashcode
    // column below is indexed like the URI hash.
    tableLiteral.addColumn("datatypeid", DatatypeFactory.createBigInt(), true);
    tableLiteral.addColumn("hashcode", DatatypeFactory.createInt(), false);
    tableLiteral.setPrimaryKey("id");
    tables.addTable(tableLiteral);
    tables.addIndex(new Index("ind_lithash"+kb, tableLiteral.getColumn("hashcode")));
    tableNameMap.put("literal",tableLiteral);

    // init TUMO literal number table
    tableLiteralNumber = new Table("lit_number"+kb);
    // Numeric values are kept as DOUBLE and indexed on value, keyed by the same id as the literal
    // row they describe.
    tableLiteralNumber.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableLiteralNumber.addColumn("value", DatatypeFactory.createDouble(), false);
    tableLiteralNumber.setPrimaryKey("id");
    tables.addTable(tableLiteralNumber);
    tables.addIndex(new Index("ind_lit_num"+kb, tableLiteralNumber.getColumn("value")));
    tableNameMap.put("lit_number",tableLiteralNumber);

    // init TUMO literal Boolean table
    tableLiteralBoolean = new Table("lit_boolean"+kb);
    tableLiteralBoolean.addColumn("id", DatatypeFactory.createBigInt(), false);
    // Boolean values are stored as SMALLINT and, unlike the number and date-time tables, get no
    // value index.
    tableLiteralBoolean.addColumn("value", DatatypeFactory.createSmallInt(), false);
    tableLiteralBoolean.setPrimaryKey("id");
    tables.addTable(tableLiteralBoolean);
    tableNameMap.put("lit_boolean",tableLiteralBoolean);

    // init TUMO literal DateTime table
    tableLiteralDateTime = new Table("lit_datetime"+kb);
    tableLiteralDateTime.addColumn("id", DatatypeFactory.createBigInt(), false);
    // Date-time values are stored as BIGINT and indexed on value.
    tableLiteralDateTime.addColumn("value", DatatypeFactory.createBigInt(), false);
    tableLiteralDateTime.setPrimaryKey("id");
    tables.addTable(tableLiteralDateTime);
    tables.addIndex(new Index("ind_lit_dt"+kb, tableLiteralDateTime.getColumn("value")));
    tableNameMap.put("lit_datetime",tableLiteralDateTime);

    // init TUMO intersection table
    tableIntersection = new Table("intersection"+kb);
    // Set table: one row per member, so a collection with three members has three rows sharing its
    // id. The composite key (id, memberid) rejects listing the same member twice.
    tableIntersection.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableIntersection.addColumn("memberid", DatatypeFactory.createBigInt(), false);
    tableIntersection.setPrimaryKey("id", "memberid");
    tables.addTable(tableIntersection);
    // The key leads with id, so this separate memberid index serves lookups from a member back to
    // the collections that contain it. The union, oneof and datarange tables repeat the same
    // pattern.
    tables.addIndex(new Index("ind_intersection"+kb, tableIntersection.getColumn("memberid")));
    tableNameMap.put("intersection",tableIntersection);

    // init TUMO union table
    tableUnion = new Table("union"+kb);
    tableUnion.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableUnion.addColumn("memberid", DatatypeFactory.createBigInt(), false);
    tableUnion.setPrimaryKey("id", "memberid");
    tables.addTable(tableUnion);
    tables.addIndex(new Index("ind_union"+kb, tableUnion.getColumn("memberid")));
    tableNameMap.put("union",tableUnion);

    // init TUMO oneOf table
    tableOneOf = new Table("oneof"+kb);
    tableOneOf.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableOneOf.addColumn("memberid", DatatypeFactory.createBigInt(), false);
    tableOneOf.setPrimaryKey("id", "memberid");
    tables.addTable(tableOneOf);
    tables.addIndex(new Index("ind_oneof"+kb, tableOneOf.getColumn("memberid")));
    tableNameMap.put("oneof",tableOneOf);

    // init TUMO dataRange table
    tableDataRange = new Table("datarange"+kb);
    tableDataRange.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableDataRange.addColumn("memberid", DatatypeFactory.createBigInt(), false);
    tableDataRange.setPrimaryKey("id", "memberid");
    tables.addTable(tableDataRange);
    tables.addIndex(new Index("ind_datarange"+kb, tableDataRange.getColumn("memberid")));
    tableNameMap.put("datarange",tableDataRange);

    // init TUMO complement table
    tableComplement = new Table("complement"+kb);
    // Keyed on id alone, so each complement id holds exactly one targetid.
    tableComplement.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableComplement.addColumn("targetid", DatatypeFactory.createBigInt(), false);
    tableComplement.setPrimaryKey("id");
    tables.addTable(tableComplement);
    tableNameMap.put("complement",tableComplement);

    // init TUMO SomeValuesFrom table
    tableSomeValuesFrom = new Table("somevaluesfrom"+kb);
    // Restriction tables are keyed on id alone, with one property and one target or cardinality
    // per id. They have no hstart, hend or graphid columns; initTuples takes those from the class
    // row with the same id.
    tableSomeValuesFrom.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableSomeValuesFrom.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
    tableSomeValuesFrom.addColumn("targetid", DatatypeFactory.createBigInt(), false);
    tableSomeValuesFrom.setPrimaryKey("id");
    tables.addTable(tableSomeValuesFrom);
    tableNameMap.put("somevaluesfrom",tableSomeValuesFrom);

    // init TUMO AllValuesFrom table
    tableAllValuesFrom = new Table("allvaluesfrom"+kb);
    tableAllValuesFrom.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableAllValuesFrom.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
    tableAllValuesFrom.addColumn("targetid", DatatypeFactory.createBigInt(), false);
    tableAllValuesFrom.setPrimaryKey("id");
    tables.addTable(tableAllValuesFrom);
    tableNameMap.put("allvaluesfrom",tableAllValuesFrom);

    // init TUMO HasValue table
    tableHasValue = new Table("hasvalue"+kb);
    tableHasValue.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableHasValue.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
    tableHasValue.addColumn("targetid", DatatypeFactory.createBigInt(), false);
    tableHasValue.setPrimaryKey("id");
    tables.addTable(tableHasValue);
    tableNameMap.put("hasvalue",tableHasValue);

    // init TUMO Cardinality table
    tableCardinality = new Table("cardinality"+kb);
    // The cardinality value is an INT, while every id column in this schema is a BIGINT.
    tableCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
    tableCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
    tableCardinality.setPrimaryKey("id");
    tables.addTable(tableCardinality);
    tableNameMap.put("cardinality",tableCardinality);

    // init TUMO MinCardinality table
    tableMinCardinality = new Table("mincardinality"+kb);
    tableMinCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableMinCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
    tableMinCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
    tableMinCardinality.setPrimaryKey("id");
    tables.addTable(tableMinCardinality);
    tableNameMap.put("mincardinality",tableMinCardinality);

    // init TUMO MaxCardinality table
    tableMaxCardinality = new Table("maxcardinality"+kb);
    tableMaxCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableMaxCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
    tableMaxCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
    tableMaxCardinality.setPrimaryKey("id");
    tables.addTable(tableMaxCardinality);
    tableNameMap.put("maxcardinality",tableMaxCardinality);

    // init TUMO SubPropertyOf table
    tableSubPropertyOf = new Table("subpropertyof"+kb);
    tableSubPropertyOf.addColumn("subid", DatatypeFactory.createBigInt(), false);
    tableSubPropertyOf.addColumn("superid", DatatypeFactory.createBigInt(), false);
    tableSubPropertyOf.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableSubPropertyOf.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableSubPropertyOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    // The key leads with subid, so the index on (superid, graphid) below is what serves lookups
    // from the super-property side. The sub-class table repeats this.
    tableSubPropertyOf.setPrimaryKey("subid", "superid", "graphid", "hstart");
    tables.addTable(tableSubPropertyOf);
    tables.addIndex(new Index("ind_sub_prop"+kb, tableSubPropertyOf.getColumn("superid"),tableSubPropertyOf.getColumn("graphid") ));
    tableNameMap.put("subpropertyof",tableSubPropertyOf);

    // init TUMO SubClassOf table
    tableSubClassOf = new Table("subclassof"+kb);
    tableSubClassOf.addColumn("subid", DatatypeFactory.createBigInt(), false);
    tableSubClassOf.addColumn("superid", DatatypeFactory.createBigInt(), false);
    tableSubClassOf.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableSubClassOf.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableSubClassOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableSubClassOf.setPrimaryKey("subid", "superid", "graphid", "hstart");
    tables.addTable(tableSubClassOf);   
    tables.addIndex(new Index("ind_sub_class"+kb, tableSubClassOf.getColumn("superid"),tableSubClassOf.getColumn("graphid") ));
    tableNameMap.put("subclassof",tableSubClassOf);

    // init TUMO DisjointClass table
    tableDisjointClass = new Table("disjointclass"+kb);
    // The disjoint-class and inverse-property tables have a key only and no extra index. Of the
    // two, only the inverse-property table is wrapped by initTuples.
    tableDisjointClass.addColumn("classid1", DatatypeFactory.createBigInt(), false);
    tableDisjointClass.addColumn("classid2", DatatypeFactory.createBigInt(), false);
    tableDisjointClass.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableDisjointClass.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableDisjointClass.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableDisjointClass.setPrimaryKey("classid1", "classid2", "graphid", "hstart");
    tables.addTable(tableDisjointClass);  
    tableNameMap.put("disjointclass",tableDisjointClass);

    // init TUMO InversePropertyOf table
    tableInversePropertyOf = new Table("inversepropertyof"+kb);
    tableInversePropertyOf.addColumn("propertyid1", DatatypeFactory.createBigInt(), false);
    tableInversePropertyOf.addColumn("propertyid2", DatatypeFactory.createBigInt(), false);
    tableInversePropertyOf.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableInversePropertyOf.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableInversePropertyOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableInversePropertyOf.setPrimaryKey("propertyid1", "propertyid2", "graphid", "hstart");
    tables.addTable(tableInversePropertyOf);    
    tableNameMap.put("inversepropertyof",tableInversePropertyOf);

    // init TUMO Domain table
    tableDomain = new Table("domain"+kb);
    tableDomain.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
    tableDomain.addColumn("classid", DatatypeFactory.createBigInt(), false);
    tableDomain.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableDomain.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableDomain.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    // The key leads with propertyid, and the index on (classid, graphid) covers lookups by class.
    // The range table copies both.
    tableDomain.setPrimaryKey("propertyid", "classid", "graphid", "hstart");
    tables.addTable(tableDomain);   
    tables.addIndex(new Index("ind_domain"+kb, tableDomain.getColumn("classid"), tableDomain.getColumn("graphid")));
    tableNameMap.put("domain",tableDomain);

    // init TUMO Range table
    tableRange = new Table("range"+kb);
    tableRange.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
    tableRange.addColumn("classid", DatatypeFactory.createBigInt(), false);
    tableRange.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableRange.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableRange.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableRange.setPrimaryKey("propertyid", "classid","graphid", "hstart");
    tables.addTable(tableRange);    
    tables.addIndex(new Index("ind_range"+kb, tableRange.getColumn("classid"), tableRange.getColumn("graphid")));
    tableNameMap.put("range",tableRange);

    // init TUMO RelationshipIndividual table (individual to indvidual relationships)
    tableRelationshipIndividual = new Table("relationshipind"+kb);
    tableRelationshipIndividual.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
    tableRelationshipIndividual.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
    tableRelationshipIndividual.addColumn("objectid", DatatypeFactory.createBigInt(), false);
    tableRelationshipIndividual.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableRelationshipIndividual.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableRelationshipIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    // The key starts with subjectid; the index on (predicateid, objectid, graphid) covers lookups
    // that start from the predicate and object.
    tableRelationshipIndividual.setPrimaryKey("subjectid", "predicateid", "objectid", "graphid", "hstart");
    tableRelationshipIndividual.addDimension("predicateid");
    tables.addTable(tableRelationshipIndividual);
    Index index = new Index("ind_ri_po"+kb, tableRelationshipIndividual.getColumn("predicateid"), tableRelationshipIndividual.getColumn("objectid"), tableRelationshipIndividual.getColumn("graphid"));
    // The index is always added, but it is marked clustered only when the configured database type
    // is not 5.
    if( Config.getDatabaseType() != 5 )  
      index.setClustered(true);
    tables.addIndex(index);
    tableNameMap.put("relationshipind",tableRelationshipIndividual);

    // init TUMO RelationshipLiteral table (individual literal relationships)
    tableRelationshipLiteral = new Table("relationshiplit"+kb);
    tableRelationshipLiteral.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
    tableRelationshipLiteral.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
    tableRelationshipLiteral.addColumn("objectid", DatatypeFactory.createBigInt(), false);
    tableRelationshipLiteral.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableRelationshipLiteral.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableRelationshipLiteral.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableRelationshipLiteral.setPrimaryKey("subjectid", "predicateid", "objectid", "graphid", "hstart");
    tableRelationshipLiteral.addDimension("predicateid");
    tables.addTable(tableRelationshipLiteral);
    index = new Index("ind_rl_po"+kb, tableRelationshipLiteral.getColumn("predicateid"), tableRelationshipLiteral.getColumn("objectid"), tableRelationshipLiteral.getColumn("graphid"));
    if( Config.getDatabaseType() != 5 )  
      index.setClustered(true);
    tables.addIndex(index);
    tableNameMap.put("relationshiplit",tableRelationshipLiteral);

    // init TUMO Relationship View
    SelectStatementUnion u = new SelectStatementUnion();
    // Both branches of the union list the same six columns in the same order. A union pairs
    // columns by position, so reordering one branch alone would put values under the wrong columns
    // of the view.
    SelectStatementBasic s = new SelectStatementBasic();
    s.addFrom(tableRelationshipIndividual);
    s.addResult(tableRelationshipIndividual.getColumn("subjectid"));
    s.addResult(tableRelationshipIndividual.getColumn("predicateid"));
    s.addResult(tableRelationshipIndividual.getColumn("objectid"));
    s.addResult(tableRelationshipIndividual.getColumn("hstart"));
    s.addResult(tableRelationshipIndividual.getColumn("hend"));
    s.addResult(tableRelationshipIndividual.getColumn("graphid"));
    u.addSubQuery( s );
    s = new SelectStatementBasic();
    s.addFrom(tableRelationshipLiteral);
    s.addResult(tableRelationshipLiteral.getColumn("subjectid"));
    s.addResult(tableRelationshipLiteral.getColumn("predicateid"));
    s.addResult(tableRelationshipLiteral.getColumn("objectid"));
    s.addResult(tableRelationshipLiteral.getColumn("hstart"));
    s.addResult(tableRelationshipLiteral.getColumn("hend"));
    s.addResult(tableRelationshipLiteral.getColumn("graphid"));
    u.addSubQuery( s );
    // setAll(true) keeps duplicate rows rather than removing them, so a triple stored in both
    // relationship tables appears twice in the view.
    u.setAll(true);
    // The view is named relationship plus kb, and it is added to the same collection as the tables
    // it reads.
    viewRelationship =new View("relationship"+kb, u);
    tables.addTable( viewRelationship );
    tableNameMap.put("relationship",viewRelationship);

    // init TUMO TypeOf table
    tableTypeOf = new Table("typeof"+kb);
    tableTypeOf.addColumn("individualid", DatatypeFactory.createBigInt(), false);
    tableTypeOf.addColumn("classid", DatatypeFactory.createBigInt(), false);
    tableTypeOf.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableTypeOf.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableTypeOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableTypeOf.setPrimaryKey("individualid", "classid", "graphid", "hstart");
    // The key leads with individualid, and the index on (classid, graphid) covers lookups by
    // class.
    tableTypeOf.addDimension("classid");
    tables.addTable(tableTypeOf);    
    // Unlike the relationship tables, where only clustering depends on the database type, the
    // typeof index is skipped entirely when the type is 5, leaving only the primary key.
    if(  Config.getDatabaseType() != 5 )  
    {         
      index = new Index("ind_to_c"+kb, tableTypeOf.getColumn("classid"), tableTypeOf.getColumn("graphid") );
      index.setClustered(true);
      tables.addIndex(index); 
    } 
    tableNameMap.put("typeof",tableTypeOf);

    // init TUMO SameIndividual table
    tableSameIndividual = new Table("sameindividual"+kb);
    // The same-individual and different-individual tables have a key but no extra index. Only the
    // same-individual table is wrapped by initTuples, so the rules can only produce equality
    // facts.
    tableSameIndividual.addColumn("individualid1", DatatypeFactory.createBigInt(), false);
    tableSameIndividual.addColumn("individualid2", DatatypeFactory.createBigInt(), false);
    tableSameIndividual.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableSameIndividual.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableSameIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableSameIndividual.setPrimaryKey("individualid1", "individualid2", "graphid", "hstart");
    tables.addTable(tableSameIndividual);  
    tableNameMap.put("sameindividual",tableSameIndividual);

    // init TUMO DifferentIndividual table
    tableDifferentIndividual = new Table("differentindividual"+kb);
    tableDifferentIndividual.addColumn("individualid1", DatatypeFactory.createBigInt(), false);
    tableDifferentIndividual.addColumn("individualid2", DatatypeFactory.createBigInt(), false);
    tableDifferentIndividual.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableDifferentIndividual.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableDifferentIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableDifferentIndividual.setPrimaryKey("individualid1", "individualid2", "graphid", "hstart");
    tables.addTable(tableDifferentIndividual);  
    tableNameMap.put("differentindividual",tableDifferentIndividual);

    // init Utility table
    tableUtility = new Table("utility"+kb);
    // Same layout, key, dimension and index handling as the relationship tables, but it stays
    // outside viewRelationship and outside the rule graph.
    tableUtility.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
    tableUtility.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
    tableUtility.addColumn("objectid", DatatypeFactory.createBigInt(), false);
    tableUtility.addColumn("hstart", DatatypeFactory.createBigInt(), false);
    tableUtility.addColumn("hend", DatatypeFactory.createBigInt(), true);
    tableUtility.addColumn("graphid", DatatypeFactory.createBigInt(), false);
    tableUtility.setPrimaryKey("subjectid", "predicateid", "objectid", "graphid", "hstart");
    tableUtility.addDimension("predicateid");
    tables.addTable(tableUtility);
    index = new Index("ind_utility_po"+kb, tableUtility.getColumn("predicateid"), tableUtility.getColumn("objectid"), tableUtility.getColumn("graphid"));
    if( Config.getDatabaseType() != 5 )  
      index.setClustered(true);
    tables.addIndex(index);
    tableNameMap.put("utility",tableUtility);

    // init TUMO Runtime table
    tableRuntime = new Table("runtime"+kb);
    // Simple key-value table: the key is a VARCHAR of at most 20 characters and the value is a
    // BIGINT, one row per key.
    tableRuntime.addColumn("rkey", DatatypeFactory.createVarChar(20), false);
    tableRuntime.addColumn("rvalue", DatatypeFactory.createBigInt(), false);
    tableRuntime.setPrimaryKey("rkey");
    tables.addTable(tableRuntime);    
    tableNameMap.put("runtime",tableRuntime);

    // init resultstring table
    tableResultString = new Table("resultstring"+kb);
    // Holds strings keyed by a BIGINT id, in a VARCHAR(1951) column, with no hash index.
    tableResultString.addColumn("id", DatatypeFactory.createBigInt(), false);
    tableResultString.addColumn("string", DatatypeFactory.createVarChar(1951), false);
    tableResultString.setPrimaryKey("id");
    tables.addTable(tableResultString);   
    tableNameMap.put("resultstring",tableResultString);

    // init dummy table
    tableDummy = new Table("dummy"+kb);
    // The dummy table has no primary key and both of its columns are nullable.
    tableDummy.addColumn("dummyid", DatatypeFactory.createBigInt(), true);
    tableDummy.addColumn("dummystring", DatatypeFactory.createVarChar(10), true);
    tables.addTable(tableDummy);  
    tableNameMap.put("dummy",tableDummy);
    
    // initialize array of term tables
    termTables = new CreatableTable[] { tableURI, 
        tableAllValuesFrom, tableSomeValuesFrom, tableHasValue, 
        tableMaxCardinality, tableMinCardinality, tableCardinality,
        tableIntersection, tableUnion, tableComplement, tableOneOf, tableDataRange,
        tableLiteral, tableNAryMetadata };
  }
  /**
   * Assigned by initTuples and null until it runs; createReteGraph passes these to the rules as
   * left-hand and right-hand patterns.
   */
  public TupleMapping tupleSymmetricProperty;
  public TupleMapping tupleTransitiveProperty;
  public TupleMapping tupleFunctionalProperty;
  public TupleMapping tupleInverseFunctionalProperty;
  
  public TupleMapping tupleSubPropertyOf;
  public TupleMapping tupleSubClassOf;
  public TupleMapping tupleInversePropertyOf;
  public TupleMapping tupleDomain;
  public TupleMapping tupleRange;
  
  public TupleMapping tupleSameIndividual;
  public TupleMapping tupleTypeOf;
  public TupleMapping tupleRelationshipIndividual;
  public TupleMapping tupleRelationshipLiteral;
  
  /**
   * These six wrap subqueries that join a restriction table with the class table instead of
   * wrapping the restriction table itself.
   */
  public TupleMapping tupleAllValuesFrom;
  public TupleMapping tupleSomeValuesFrom;
  public TupleMapping tupleHasValueIndividual;
  public TupleMapping tupleHasValueLiteral;
  public TupleMapping tupleMinCardinality;
  public TupleMapping tupleMaxCardinality;
  public TupleMapping tupleCardinality;
  
   /**
    * Reads the table fields set by initTableCollection, so it must run after that method;
    * otherwise each constructor here receives null tables. Each call builds new mappings and
    * subqueries.
    */
   public void initTuples() {

	    // One-column mappings: in the rules these appear with a single variable, P, which
	    // restricts a relationship tuple to properties listed in this table.
	    tupleSymmetricProperty = new TupleMapping(tableSymmetricProperty,
	        new String[] { "id" }, new String[] { "id" });

	    tupleTransitiveProperty = new TupleMapping(tableTransitiveProperty,
	        new String[] { "id" }, new String[] { "id" });

	    tupleFunctionalProperty = new TupleMapping(tableFunctionalProperty,
	        new String[] { "id" }, new String[] { "id" });

	    tupleInverseFunctionalProperty = new TupleMapping(tableInverseFunctionalProperty,
	        new String[] { "id" }, new String[] { "id" });

	    // Two-column mappings. The order of the names fixes the variable order in the rules, so
	    // ("X", "Y") on this tuple binds X to subid and Y to superid.
	    tupleSubPropertyOf = new TupleMapping(tableSubPropertyOf,
        new String[] { "subid", "superid" },
        new String[] { "subid", "superid" });

	    tupleSubClassOf = new TupleMapping(tableSubClassOf,
        new String[] { "subid", "superid" },
        new String[] { "subid", "superid" });

	    tupleInversePropertyOf = new TupleMapping(tableInversePropertyOf,
        new String[] { "propertyid1", "propertyid2" },
        new String[] { "propertyid1", "propertyid2" });

	    tupleDomain = new TupleMapping(tableDomain,
        new String[] { "propertyid", "classid" },
        new String[] { "propertyid", "classid" });

	    tupleRange = new TupleMapping(tableRange,
        new String[] { "propertyid", "classid" },
        new String[] { "propertyid", "classid" });

	    tupleSameIndividual = new TupleMapping(tableSameIndividual,
        new String[] { "individualid1", "individualid2" },
        new String[] { "individualid1", "individualid2" });

	    tupleTypeOf = new TupleMapping(tableTypeOf,
      new String[] { "individualid", "classid" },
      new String[] { "individualid", "classid" });

	    // The column order subject, predicate, object matches the variable order used in the
	    // rules, so ("X", "P", "Y") binds P to predicateid.
	    tupleRelationshipIndividual = new TupleMapping(tableRelationshipIndividual,
        new String[] { "subjectid", "predicateid", "objectid" },
        new String[] { "subjectid", "predicateid", "objectid" });

	    tupleRelationshipLiteral = new TupleMapping(tableRelationshipLiteral,
        new String[] { "subjectid", "predicateid", "objectid" },
        new String[] { "subjectid", "predicateid", "objectid" });     

	    // construct flat TUMO view for AllValuesFrom restriction
	    SelectStatementBasic s = new SelectStatementBasic();   
	    // Joins the restriction with the class row of the same id to borrow that row's hstart,
	    // hend and graphid. For example, restriction (7, 3, 9) with class row (7, hstart 100, hend
	    // null, graph 1) gives the view row (7, 3, 9, 100, null, 1).
	    s.addFrom(tableClass);
	    s.addFrom(tableAllValuesFrom);
	    s.addResult( tableAllValuesFrom.getColumn("id") );
	    s.addResult( tableAllValuesFrom.getColumn("propertyid") ); 
	    s.addResult( tableAllValuesFrom.getColumn("targetid") );
	    s.addResult( tableClass.getColumn("hstart") ); 
	    s.addResult( tableClass.getColumn("hend") );
	    s.addResult( tableClass.getColumn("graphid") );
	    // Because this is an equality join, a restriction id with no class row yields no view row.
	    // A class id with two versions, which differ in hstart, yields two rows, one per version.
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableAllValuesFrom.getColumn("id"), tableClass.getColumn("id")));
	    // The subquery is named with the kb suffix; its three mapped columns are all typed BIGINT,
	    // and id is listed again as the last argument.
	    tupleAllValuesFrom = new TupleMapping( new TableSubQuery("viewAllValues"+kb, s),
	        new String[] { "id", "propertyid", "targetid" }, 
	        new Datatype[] { DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt() }, 
	        new String[] { "id" });

	    // construct flat TUMO view for SomeValuesFrom restriction
	    s = new SelectStatementBasic();   
	    s.addFrom(tableClass);
	    s.addFrom(tableSomeValuesFrom);
	    s.addResult( tableSomeValuesFrom.getColumn("id") );
	    s.addResult( tableSomeValuesFrom.getColumn("propertyid") ); 
	    s.addResult( tableSomeValuesFrom.getColumn("targetid") );
	    s.addResult( tableClass.getColumn("hstart") ); 
	    s.addResult( tableClass.getColumn("hend") );
	    s.addResult( tableClass.getColumn("graphid") );
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableSomeValuesFrom.getColumn("id"), tableClass.getColumn("id")));   
	    tupleSomeValuesFrom = new TupleMapping( new TableSubQuery("viewSomeValues"+kb, s),
	        new String[] { "id", "propertyid", "targetid" }, 
	        new Datatype[] { DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt() }, 
	        new String[] { "id" });

	    // construct flat TUMO view for HasValue individual restriction
	    s = new SelectStatementBasic();   
	    s.addFrom(tableClass);
	    s.addFrom(tableHasValue);
	    s.addResult( tableHasValue.getColumn("id") );
	    s.addResult( tableHasValue.getColumn("propertyid") ); 
	    s.addResult( tableHasValue.getColumn("targetid") );
	    s.addResult( tableClass.getColumn("hstart") ); 
	    s.addResult( tableClass.getColumn("hend") );
	    s.addResult( tableClass.getColumn("graphid") );
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableHasValue.getColumn("id"), tableClass.getColumn("id")));
	    // The two hasValue views differ only in this comparison of targetid with the constant 0
	    // (GREATER_THAN here, LESSER_THAN in viewHasValueLit). That comparison alone decides whether a
	    // hasValue row feeds the individual rules or the literal rules.
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.GREATER_THAN, tableHasValue.getColumn("targetid"), new SQLExpressionConstant(0)));   
	    tupleHasValueIndividual = new TupleMapping( new TableSubQuery("viewHasValueInd"+kb, s),
	        new String[] { "id", "propertyid", "targetid" }, 
	        new Datatype[] { DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt() }, 
	        new String[] { "id" });

	    // construct flat TUMO view for HasValue literal restriction
	    s = new SelectStatementBasic();   
	    s.addFrom(tableClass);
	    s.addFrom(tableHasValue);
	    s.addResult( tableHasValue.getColumn("id") );
	    s.addResult( tableHasValue.getColumn("propertyid") ); 
	    s.addResult( tableHasValue.getColumn("targetid") );
	    s.addResult( tableClass.getColumn("hstart") ); 
	    s.addResult( tableClass.getColumn("hend") );
	    s.addResult( tableClass.getColumn("graphid") );
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableHasValue.getColumn("id"), tableClass.getColumn("id")));
	    // The test is strictly less than 0. A hasValue row with targetid exactly 0 passes neither
	    // this filter nor the greater-than filter, so it feeds no hasValue rule.
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.LESSER_THAN, tableHasValue.getColumn("targetid"), new SQLExpressionConstant(0)));   
	    tupleHasValueLiteral = new TupleMapping( new TableSubQuery("viewHasValueLit"+kb, s),
	        new String[] { "id", "propertyid", "targetid" }, 
	        new Datatype[] { DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt() }, 
	        new String[] { "id" });

	    // construct flat TUMO view for MinCardinality restriction
	    s = new SelectStatementBasic();   
	    s.addFrom(tableClass);
	    s.addFrom(tableMinCardinality);
	    s.addResult( tableMinCardinality.getColumn("id") );
	    s.addResult( tableMinCardinality.getColumn("propertyid") ); 
	    s.addResult( tableMinCardinality.getColumn("cardinality") );
	    s.addResult( tableClass.getColumn("hstart") ); 
	    s.addResult( tableClass.getColumn("hend") );
	    s.addResult( tableClass.getColumn("graphid") );
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableMinCardinality.getColumn("id"), tableClass.getColumn("id")));   
	    // The third mapped column here is the INT cardinality rather than a BIGINT target; the
	    // rules bind it to the constant 1L instead of a variable.
	    tupleMinCardinality = new TupleMapping( new TableSubQuery("viewMinCardinality"+kb, s),
	        new String[] { "id", "propertyid", "cardinality" }, 
	        new Datatype[] { DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt(), DatatypeFactory.createInt() }, 
	        new String[] { "id" });

	    // construct flat TUMO view for MaxCardinality restriction
	    s = new SelectStatementBasic();   
	    s.addFrom(tableClass);
	    s.addFrom(tableMaxCardinality);
	    s.addResult( tableMaxCardinality.getColumn("id") );
	    s.addResult( tableMaxCardinality.getColumn("propertyid") ); 
	    s.addResult( tableMaxCardinality.getColumn("cardinality") );
	    s.addResult( tableClass.getColumn("hstart") ); 
	    s.addResult( tableClass.getColumn("hend") );
	    s.addResult( tableClass.getColumn("graphid") );
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableMaxCardinality.getColumn("id"), tableClass.getColumn("id")));   
	    tupleMaxCardinality = new TupleMapping( new TableSubQuery("viewMaxCardinality"+kb, s),
	        new String[] { "id", "propertyid", "cardinality" }, 
	        new Datatype[] { DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt(), DatatypeFactory.createInt() }, 
	        new String[] { "id" });

	    // construct flat TUMO view for Cardinality restriction
	    s = new SelectStatementBasic();   
	    s.addFrom(tableClass);
	    s.addFrom(tableCardinality);
	    s.addResult( tableCardinality.getColumn("id") );
	    s.addResult( tableCardinality.getColumn("propertyid") ); 
	    s.addResult( tableCardinality.getColumn("cardinality") );
	    s.addResult( tableClass.getColumn("hstart") ); 
	    s.addResult( tableClass.getColumn("hend") );
	    s.addResult( tableClass.getColumn("graphid") );
	    s.addWhere( new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableCardinality.getColumn("id"), tableClass.getColumn("id")));   
	    tupleCardinality = new TupleMapping( new TableSubQuery("viewCardinality"+kb, s),
	        new String[] { "id", "propertyid", "cardinality" }, 
	        new Datatype[] { DatatypeFactory.createBigInt(), DatatypeFactory.createBigInt(), DatatypeFactory.createInt() }, 
	        new String[] { "id" });
	  }
  
  /**
   * Needs initTuples to have run, since each rule reads the tuple fields. The prefix and graph ids
   * go unchanged to the ReteGraph constructor.
   */
  public ReteGraph createReteGraph(String tableNamePrefix, long[] inputGraphIDs,
      long outputGraphID) {
    ReteGraph rete;
    try {
      // Taken once, before any rule is added, so every output row and every removal made through
      // this graph carries the same timestamp.
      long time = System.currentTimeMillis();

      // Each call creates its own graph and new ProductionRule objects; nothing here is cached on
      // this object or shared between graphs.
      rete = new ReteGraph(tableNamePrefix, inputGraphIDs, outputGraphID);
      // constrain input rows on hend; output rows get a null hend
      rete.addInputConstraint(SQLExpressionUnary.IS_NULL, "hend");
      rete.setOutputValue("hend", new SQLExpressionNull(1));
      // Must follow the graph's construction because it configures that instance; the same time
      // value drives both hstart and the removal marker.
      setReteGraphOutputTransaction(rete, time);
      
      ProductionRule rule;

      // RDFS subproperty transitivity
      rule = new ProductionRule("SubPropertyTransitive");
      // Y joins the two pairs: (a, b) and (b, c) yield (a, c). Repeated firing over derived rows
      // extends longer chains one step at a time.
      rule.addLHSTuple(tupleSubPropertyOf, "X", "Y");
      rule.addLHSTuple(tupleSubPropertyOf, "Y", "Z");
      // Without this check, the cycle (a, b), (b, a) would derive (a, a) and (b, b). The sub-class
      // and sameAs transitivity rules apply the same exclusion.
      rule.addDistinctConstraint("X", "Z");
      rule.setRHSTuple(tupleSubPropertyOf, "X", "Z");
      rete.addProductionRule(rule, null);

      // RDFS subclass transitivity
      rule = new ProductionRule("SubClassTransitive");
      rule.addLHSTuple(tupleSubClassOf, "X", "Y");
      rule.addLHSTuple(tupleSubClassOf, "Y", "Z");
      rule.addDistinctConstraint("X", "Z");
      rule.setRHSTuple(tupleSubClassOf, "X", "Z");
      rete.addProductionRule(rule, null);

      // OWL inverse property symmetry
      rule = new ProductionRule("InversePropertySymmetric");
      // A single pair (p, q) yields (q, p), so every inverse pair exists in both orders. The
      // InverseProperty rule below relies on this to map edges in both directions.
      rule.addLHSTuple(tupleInversePropertyOf, "X", "Y");           
      rule.setRHSTuple(tupleInversePropertyOf, "Y", "X");
      rete.addProductionRule(rule, null);

      // OWL sameAs symmetry
      rule = new ProductionRule("SameAsSymmetric");
      // From (a, b), this adds (b, a). Together with the transitivity rule, this makes the sameAs
      // relation close over pairs in both directions.
      rule.addLHSTuple(tupleSameIndividual, "X", "Y");
      rule.setRHSTuple(tupleSameIndividual, "Y", "X");
      rete.addProductionRule(rule, null);

      // OWL sameAs transitivity
      rule = new ProductionRule("SameAsTransitive");
      rule.addLHSTuple(tupleSameIndividual, "X", "Y");
      rule.addLHSTuple(tupleSameIndividual, "Y", "Z");
      rule.addDistinctConstraint("X", "Z");
      rule.setRHSTuple(tupleSameIndividual, "X", "Z");
      rete.addProductionRule(rule, null);

      // OWL symmetric property programming
      rule = new ProductionRule("SymmetricProperty");
      // P must appear in the symmetric-property table. The distinct constraint skips a
      // relationship x P x, whose mirror would be the row itself.
      rule.addLHSTuple(tupleSymmetricProperty, "P");             
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.addDistinctConstraint("X", "Y");
      rule.setRHSTuple(tupleRelationshipIndividual, "Y", "P", "X");
      rete.addProductionRule(rule, null);

      // OWL transitive property programming
      rule = new ProductionRule("TransitiveProperty");
      // The same P binds all three tuples, so chains are built only along one transitive property
      // at a time: a P b and b P c give a P c.
      rule.addLHSTuple(tupleTransitiveProperty, "P");              
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.addLHSTuple(tupleRelationshipIndividual, "Y", "P", "Z");
      rule.setRHSTuple(tupleRelationshipIndividual, "X", "P", "Z");
      rete.addProductionRule(rule, null);

      // OWL functional property programming
      rule = new ProductionRule("FunctionalProperty");
      // Two different objects of one subject under a functional P are made equal. Since Y and Z
      // can bind in either order, both (y, z) and (z, y) are derived.
      rule.addLHSTuple(tupleFunctionalProperty, "P");               
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Z");
      rule.addDistinctConstraint("Y", "Z");
      rule.setRHSTuple(tupleSameIndividual, "Y", "Z");
      rete.addProductionRule(rule, null);

      // OWL inverse functional property programming for individuals
      rule = new ProductionRule("InverseFunctionalPropertyIndividual");
      // Mirror of the functional rule: two subjects that share an object under an
      // inverse-functional P are made the same individual.
      rule.addLHSTuple(tupleInverseFunctionalProperty, "P");               
      rule.addLHSTuple(tupleRelationshipIndividual, "Y", "P", "X");
      rule.addLHSTuple(tupleRelationshipIndividual, "Z", "P", "X");
      rule.addDistinctConstraint("Y", "Z");
      rule.setRHSTuple(tupleSameIndividual, "Y", "Z");
      rete.addProductionRule(rule, null);

      // OWL inverse functional property programming for literals
      rule = new ProductionRule("InverseFunctionalPropertyLiteral");
      rule.addLHSTuple(tupleInverseFunctionalProperty, "P");                
      // Here the shared object X is a literal id, yet the result still equates the two subjects Y
      // and Z, not the literal.
      rule.addLHSTuple(tupleRelationshipLiteral, "Y", "P", "X");
      rule.addLHSTuple(tupleRelationshipLiteral, "Z", "P", "X");
      rule.addDistinctConstraint("Y", "Z");
      rule.setRHSTuple(tupleSameIndividual, "Y", "Z");
      rete.addProductionRule(rule, null);

      // OWL sameas individual programing 1
      rule = new ProductionRule("SameIndividual1");
      // Copies each outgoing individual relationship of X to Y. Since sameAs is symmetric, Y's
      // relationships also flow back to X.
      rule.addLHSTuple(tupleSameIndividual, "X", "Y");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "O");
      rule.setRHSTuple(tupleRelationshipIndividual, "Y", "P", "O");
      rete.addProductionRule(rule, null);

      // OWL sameas literal programing 2
      rule = new ProductionRule("SameIndividual2");
      // Same copy as the previous rule, applied to literal relationships; the object O stays a
      // literal id.
      rule.addLHSTuple(tupleSameIndividual, "X", "Y");
      rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "O");
      rule.setRHSTuple(tupleRelationshipLiteral, "Y", "P", "O");
      rete.addProductionRule(rule, null);

      // OWL sameas individual programing 3
      rule = new ProductionRule("SameIndividual3");
      // Copies incoming relationships: S P x becomes S P y, so edges that point at either
      // individual point at both.
      rule.addLHSTuple(tupleSameIndividual, "X", "Y");
      rule.addLHSTuple(tupleRelationshipIndividual, "S", "P", "X");     
      rule.setRHSTuple(tupleRelationshipIndividual, "S", "P", "Y"); 
      rete.addProductionRule(rule, null);

      // OWL sameas typeof programing
      rule = new ProductionRule("SameIndividual4");
      // Copies class memberships, so equal individuals end up with the same types.
      rule.addLHSTuple(tupleSameIndividual, "X", "Y");
      rule.addLHSTuple(tupleTypeOf, "X", "C");
      rule.setRHSTuple(tupleTypeOf, "Y", "C");
      rete.addProductionRule(rule, null);

      // OWL inverse property programming
      rule = new ProductionRule("InverseProperty");
      // With (p, q), a p b gives b q a. Because InversePropertySymmetric also derives (q, p), any
      // q edge gives the matching p edge back.
      rule.addLHSTuple(tupleInversePropertyOf, "P", "Q");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");                       
      rule.setRHSTuple(tupleRelationshipIndividual, "Y", "Q", "X");
      rete.addProductionRule(rule, null);

      // RDFS subproperty programming for individuals
      rule = new ProductionRule("SubPropertyIndividual");
      // A relationship under a sub-property is repeated under its super-property; with the
      // transitive sub-property rows, it reaches every ancestor property.
      rule.addLHSTuple(tupleSubPropertyOf, "P", "Q");
      rule.addLHSTuple(tupleRelationshipIndividual,  "X", "P", "Y");        
      rule.setRHSTuple(tupleRelationshipIndividual, "X", "Q", "Y"); 
      rete.addProductionRule(rule, null);

      // RDFS subproperty programming for literals
      rule = new ProductionRule("SubPropertyLiteral");
      rule.addLHSTuple(tupleSubPropertyOf, "P", "Q");
      rule.addLHSTuple(tupleRelationshipLiteral,  "X", "P", "Y");                 
      rule.setRHSTuple(tupleRelationshipLiteral, "X", "Q", "Y");
      rete.addProductionRule(rule, null);

      // RDFS domain/type(2) programming for individual
      rule = new ProductionRule("DomainIndividual");
      // The subject of any relationship whose property has domain C gets type C. This rule and
      // DomainLiteral cover both relationship tables.
      rule.addLHSTuple(tupleDomain, "P", "C");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");                     
      rule.setRHSTuple(tupleTypeOf, "X", "C");
      rete.addProductionRule(rule, null);

      // RDFS domain/type(2) programming for literal
      rule = new ProductionRule("DomainLiteral");
      rule.addLHSTuple(tupleDomain, "P", "C");
      rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "Y");                    
      rule.setRHSTuple(tupleTypeOf, "X", "C");
      rete.addProductionRule(rule, null);

      // RDFS range/type(1) programming
      rule = new ProductionRule("Range");
      // Only the individual relationship table feeds this rule, so the typed object Y is always an
      // individual id and never a literal id.
      rule.addLHSTuple(tupleRange, "P", "C");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");                           
      rule.setRHSTuple(tupleTypeOf, "Y", "C");
      rete.addProductionRule(rule, null);

      // RDFS subclass programming
      rule = new ProductionRule("SubClass");
      // Membership moves up one super-class per firing; the transitive sub-class rows let it reach
      // every ancestor.
      rule.addLHSTuple(tupleSubClassOf, "C", "D");
      rule.addLHSTuple(tupleTypeOf, "X", "C");                                 
      rule.setRHSTuple(tupleTypeOf, "X", "D");
      rete.addProductionRule(rule, null);

      // OWL allValuesFrom programming
      rule = new ProductionRule("AllValuesFrom");
      // C is the restriction's id and, through the view's join, also a class id. An individual x
      // of type C with x P y makes y of type D, the restriction's target.
      rule.addLHSTuple(tupleAllValuesFrom, "C", "P", "D");
      rule.addLHSTuple(tupleTypeOf, "X", "C");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.setRHSTuple(tupleTypeOf, "Y", "D");
      rete.addProductionRule(rule, null);

      // OWL someValuesFrom programming
      rule = new ProductionRule("SomeValuesFrom");
      // Opposite direction of AllValuesFrom: if x P y and y is of type D, then x is of type C.
      rule.addLHSTuple(tupleSomeValuesFrom, "C", "P", "D");
      rule.addLHSTuple(tupleTypeOf, "Y", "D");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.setRHSTuple(tupleTypeOf, "X", "C");
      rete.addProductionRule(rule, null);

      // OWL hasValue programming for individuals 1
      rule = new ProductionRule("HasValueIndividual1");
      // Any subject related to the exact target y by P becomes a member of C.
      rule.addLHSTuple(tupleHasValueIndividual, "C", "P", "Y");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.setRHSTuple(tupleTypeOf, "X", "C");
      rete.addProductionRule(rule, null);

      // OWL hasValue programming for individuals 2
      rule = new ProductionRule("HasValueIndividual2");
      // Reverse of the previous rule: each member of C gets the relationship x P y, so membership
      // and the value imply each other.
      rule.addLHSTuple(tupleHasValueIndividual, "C", "P", "Y");
      rule.addLHSTuple(tupleTypeOf, "X", "C");
      rule.setRHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rete.addProductionRule(rule, null);

      // OWL hasValue programming for literals 1
      rule = new ProductionRule("HasValueLiteral1");
      // Same pair of directions as the individual rules, but reading tupleHasValueLiteral, which
      // holds only the negative targetid rows.
      rule.addLHSTuple(tupleHasValueLiteral, "C", "P", "Y");
      rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "Y");
      rule.setRHSTuple(tupleTypeOf, "X", "C");
      rete.addProductionRule(rule, null);

      // OWL hasValue programming for literals 2
      rule = new ProductionRule("HasValueLiteral2");
      rule.addLHSTuple(tupleHasValueLiteral, "C", "P", "Y");
      rule.addLHSTuple(tupleTypeOf, "X", "C");
      rule.setRHSTuple(tupleRelationshipLiteral, "X", "P", "Y");
      rete.addProductionRule(rule, null);

      // OWL minCardinality 1 programming for individuals
      rule = new ProductionRule("MinCardinalityIndividual");
      // The third position is the constant 1L rather than a variable, so only restrictions with
      // cardinality 1 match. Then any single P relationship puts the subject in C.
      rule.addLHSTuple(tupleMinCardinality, "C", "P", 1L);
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.setRHSTuple(tupleTypeOf, "X", "C");
      rete.addProductionRule(rule, null);

      // OWL minCardinality 1 programming for literals
      rule = new ProductionRule("MinCardinalityLiteral");
      // Literal counterpart: a single literal-valued P relationship puts the subject in C.
      rule.addLHSTuple(tupleMinCardinality, "C", "P", 1L);
      rule.addLHSTuple(tupleRelationshipLiteral, "X", "P", "Y");
      rule.setRHSTuple(tupleTypeOf, "X", "C");
      rete.addProductionRule(rule, null);

      // OWL maxCardinality 1 programming
      rule = new ProductionRule("MaxCardinality");
      // For a member x of C, where P is limited to one value, two different values y and z of x P
      // are made the same individual.
      rule.addLHSTuple(tupleMaxCardinality, "C", "P", 1L);
      rule.addLHSTuple(tupleTypeOf, "X", "C");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Z");
      rule.addDistinctConstraint("Y", "Z");
      rule.setRHSTuple(tupleSameIndividual, "Y", "Z");
      rete.addProductionRule(rule, null);

      // OWL cardinality 1 programming
      rule = new ProductionRule("Cardinality");
      // Same shape as the max-cardinality rule: an exact cardinality of 1 implies at most one
      // value, and this rule only uses that bound.
      rule.addLHSTuple(tupleCardinality, "C", "P", 1L);
      rule.addLHSTuple(tupleTypeOf, "X", "C");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Y");
      rule.addLHSTuple(tupleRelationshipIndividual, "X", "P", "Z");
      rule.addDistinctConstraint("Y", "Z");
      rule.setRHSTuple(tupleSameIndividual, "Y", "Z");
      rete.addProductionRule(rule, null);

    } catch (SQLException e) {
      // Some call in the try declares the checked SQLException. It is rethrown unchecked, so
      // callers need no throws clause and never receive a partly built graph.
      throw new SORRuntimeException(e);
    }
    return rete;
  }

  /**
   * Public, so a caller can set a different time on a graph it already holds. With time 1000, new
   * output rows get hstart 1000, and a removed row is kept with hend set to 1000; since inputs
   * require hend to be null, that row then stops matching rules.
   */
  public void setReteGraphOutputTransaction(ReteGraph rete, long time) {
    // set hstart of output
    rete.setOutputValue("hstart", time);
    // remove by setting hend to time instead of deleting
    rete.setUpdateRemoveMode(new String[] { "hend" }, new SQLExpression[] { new SQLExpressionConstant(time) });
  }
}
