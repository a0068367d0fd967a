package com.ibm.iodt.sor.db;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.Index;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.Config;

/**
 * DAO to the database storing ontology data.
 *
 */
public class DAO extends QueryDAOAdapter implements RuleIndex{

	/**
	 * All term tables used by the DAO, in a fixed order.
	 * All sub classes that contain implementation independent code shall 
	 * use this array to manipulate term table.
	 */
    protected AbstractTransactionTable termTables[];
    
    
    /**
     * Initialize the table collection 
     */
    @Override protected synchronized void initTableCollection() {
    	// ind is reused for each relationship and utility index below, and it stays null until the
    	// relationshipind index is built.
    	Index ind = null;
        // Both registries are emptied first, so calling this method again rebuilds the collection
        // instead of registering every table and index a second time.
        tables.clear();
        tableNameMap.clear();

        //latch is only created in concurrency mode
        if (Config.getConcurrencyMode()){
            // The latch is created only when Config.getConcurrencyMode() is true. Otherwise no
            // "latch" entry goes into tableNameMap, and tableLatch is not assigned here.
            tableLatch = new TransactionTable("latch" + kb, false, this);
            tableLatch.addColumn("locked", DatatypeFactory.createInt(), false);
            // The single locked column is also the key, so each lock value can appear only once.
            tableLatch.setPrimaryKey("locked");
            tables.addTable(tableLatch.getTable());
            tableNameMap.put("latch", tableLatch);
        }
        
		// Every table and index name gets kb appended, so objects built for different kb values
		// don't collide by name. This table is built with false and keyed on id alone, so URI ids
		// are not scoped to a graph and no temp table is registered.
		tableURI = new TransactionTable("uri" + kb, false, this);	//map URI string to integer
		// Columns must be added before setPrimaryKey or getColumn name them, which is why each
		// block adds its columns first.
		tableURI.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableURI.addColumn("uri", DatatypeFactory.createVarChar(768), false);
		tableURI.addColumn("hashcode", DatatypeFactory.createInt(), false);
		tableURI.setPrimaryKey("id");
		tables.addTable(tableURI.getTable());
		// hashcode has no unique constraint, so two different URIs may share a value. This index
		// serves lookups by hash, while the uri column itself gets no index.
		tables.addIndex(new Index("ind_uri_hash" + kb, tableURI.getTable().getColumn("hashcode")));
		tableNameMap.put("uri", tableURI);

        tableOntology = new TransactionTable("ontology" + kb, true, this);		//list of ontology
        tableOntology.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableOntology.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        // graphid leads the key, so the same id may be stored once per graph, and lookups by graph
        // can use the key prefix.
        tableOntology.setPrimaryKey("graphid", "id");
		tables.addTable(tableOntology.getTable());
		// A table built with true as second argument also registers getTempTable(), and every such
		// table here has a graphid column. A new table built with true needs both addTable calls,
		// or its temp table is left out of the collection.
		tables.addTable(tableOntology.getTempTable());
        tableNameMap.put("ontology", tableOntology);

		tableClass = new TransactionTable("class" + kb, true, this);		//list of class
		tableClass.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableClass.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableClass.setPrimaryKey("graphid", "id");
		tables.addTable(tableClass.getTable());
		tables.addTable(tableClass.getTempTable());
		tableNameMap.put("class", tableClass);

		tableProperty = new TransactionTable("property" + kb, true, this);	//all type of properties
		tableProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableProperty.getTable());
		tables.addTable(tableProperty.getTempTable());
		tableNameMap.put("property", tableProperty);

		tableObjectProperty = new TransactionTable("property_obj" + kb, true, this);		//object properties
		tableObjectProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableObjectProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableObjectProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableObjectProperty.getTable());
		tables.addTable(tableObjectProperty.getTempTable());
		tableNameMap.put("property_obj", tableObjectProperty);

		tableDatatypeProperty = new TransactionTable("property_dat" + kb, true, this);	//datatype properties
		tableDatatypeProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableDatatypeProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableDatatypeProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableDatatypeProperty.getTable());
		tables.addTable(tableDatatypeProperty.getTempTable());
		tableNameMap.put("property_dat", tableDatatypeProperty);

		tableAnnotationProperty = new TransactionTable("property_ann" + kb, true, this);	//annotation properties
        tableAnnotationProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableAnnotationProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableAnnotationProperty.setPrimaryKey("graphid", "id");
        tables.addTable(tableAnnotationProperty.getTable());
        tables.addTable(tableAnnotationProperty.getTempTable());
        tableNameMap.put("property_ann", tableAnnotationProperty);
		
		tableTransitiveProperty = new TransactionTable("property_tra" + kb, true, this);	//transitive properties
		tableTransitiveProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableTransitiveProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableTransitiveProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableTransitiveProperty.getTable());
		tables.addTable(tableTransitiveProperty.getTempTable());
		tableNameMap.put("property_tra", tableTransitiveProperty);
		
		tableSymmetricProperty = new TransactionTable("property_sym" + kb, true, this);	//symmetric properties
        tableSymmetricProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableSymmetricProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableSymmetricProperty.setPrimaryKey("graphid", "id");
        tables.addTable(tableSymmetricProperty.getTable());
        tables.addTable(tableSymmetricProperty.getTempTable());
        tableNameMap.put("property_sym", tableSymmetricProperty);
        
        tableFunctionalProperty = new TransactionTable("property_fun" + kb, true, this);	//functional properties
        tableFunctionalProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableFunctionalProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableFunctionalProperty.setPrimaryKey("graphid", "id");
        tables.addTable(tableFunctionalProperty.getTable());
        tables.addTable(tableFunctionalProperty.getTempTable());
        tableNameMap.put("property_fun", tableFunctionalProperty);

        tableInverseFunctionalProperty = new TransactionTable("property_inf" + kb, true, this);	//inverse functional properties
        tableInverseFunctionalProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableInverseFunctionalProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableInverseFunctionalProperty.setPrimaryKey("graphid", "id");
        tables.addTable(tableInverseFunctionalProperty.getTable());
        tables.addTable(tableInverseFunctionalProperty.getTempTable());
        tableNameMap.put("property_inf", tableInverseFunctionalProperty);

        tableDatatype = new TransactionTable("datatype" + kb, false, this);		//list of datatype
        tableDatatype.addColumn("id", DatatypeFactory.createBigInt(), false);
		// Datatype URIs are keyed by id only and have no hash column or index, unlike the uri
		// table.
		tableDatatype.addColumn("uri", DatatypeFactory.createVarChar(768), false);
        tableDatatype.setPrimaryKey("id");
		tables.addTable(tableDatatype.getTable());
		tableNameMap.put("datatype", tableDatatype);
		
		tableIndividual = new TransactionTable("individual" + kb, true, this);		//list of individual
		tableIndividual.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableIndividual.setPrimaryKey("graphid", "id");
		tables.addTable(tableIndividual.getTable());
		tables.addTable(tableIndividual.getTempTable());
		tableNameMap.put("individual", tableIndividual);

		tableLiteral = new TransactionTable("literal" + kb, false, this);		//list of literal
		tableLiteral.addColumn("id", DatatypeFactory.createBigInt(), false);
		// The nullable flag is the result of this comparison, so lexical may be null only when
		// Config.getDatabaseType() returns 3 and is NOT NULL on every other type.
		tableLiteral.addColumn("lexical", DatatypeFactory.createVarChar(1950), Config.getDatabaseType() == 3);	//nullable only for database type 3
		// lang follows the same rule as lexical: nullable only for database type 3.
		tableLiteral.addColumn("lang", DatatypeFactory.createVarChar(100), Config.getDatabaseType() == 3);	//nullable only for database type 3
		// datatypeid is nullable on every database type, so a literal row need not reference a
		// datatype.
		tableLiteral.addColumn("datatypeid", DatatypeFactory.createBigInt(), true);
		tableLiteral.addColumn("hashcode", DatatypeFactory.createInt(), false);	//use for fast index
		tableLiteral.setPrimaryKey("id");
		tables.addTable(tableLiteral.getTable());
		// As with uri, the literal hash is not unique, so equal hashcode values may belong to
		// different literals.
		tables.addIndex(new Index("ind_lithash" + kb, tableLiteral.getTable().getColumn("hashcode")));
		tableNameMap.put("literal", tableLiteral);

		tableLiteralNumber = new TransactionTable("lit_number" + kb, false, this);	//numeric literal values
		tableLiteralNumber.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableLiteralNumber.addColumn("value", DatatypeFactory.createDouble(), false);
		tableLiteralNumber.setPrimaryKey("id");
		tables.addTable(tableLiteralNumber.getTable());
		// Numeric literal values are stored as DOUBLE and indexed, so value comparisons can use
		// the index.
		tables.addIndex(new Index("ind_lit_num" + kb, tableLiteralNumber.getTable().getColumn("value")));
		tableNameMap.put("lit_number", tableLiteralNumber);

		tableLiteralBoolean = new TransactionTable("lit_boolean" + kb, false, this);//boolean literal values
		tableLiteralBoolean.addColumn("id", DatatypeFactory.createBigInt(), false);
		// Boolean values use SMALLINT and, unlike number and date-time values, get no index.
		tableLiteralBoolean.addColumn("value", DatatypeFactory.createSmallInt(), false);
		tableLiteralBoolean.setPrimaryKey("id");
		tables.addTable(tableLiteralBoolean.getTable());
		tableNameMap.put("lit_boolean", tableLiteralBoolean);

		tableLiteralDateTime = new TransactionTable("lit_datetime" + kb, false, this);//DateTime literal values
		tableLiteralDateTime.addColumn("id", DatatypeFactory.createBigInt(), false);
		// Date-time values are stored as BIGINT rather than a date type and are indexed the same
		// way as lit_number.
		tableLiteralDateTime.addColumn("value", DatatypeFactory.createBigInt(), false);
		tableLiteralDateTime.setPrimaryKey("id");
		tables.addTable(tableLiteralDateTime.getTable());
		tables.addIndex(new Index("ind_lit_dt" + kb, tableLiteralDateTime.getTable().getColumn("value")));
		tableNameMap.put("lit_datetime", tableLiteralDateTime);

		tableIntersection = new TransactionTable("intersection" + kb, false, this);	//intersectionOf
		tableIntersection.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableIntersection.addColumn("memberid", DatatypeFactory.createBigInt(), false);
		tableIntersection.setPrimaryKey("id", "memberid");
		tables.addTable(tableIntersection.getTable());
		// The key (id, memberid) allows many members per id. memberid is only its second column,
		// so this extra index serves lookups by member.
		tables.addIndex(new Index("ind_intsect" + kb, tableIntersection.getTable().getColumn("memberid")));
		tableNameMap.put("intersection", tableIntersection);
        
		tableUnion = new TransactionTable("union" + kb, false, this);			//unionOf
        tableUnion.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableUnion.addColumn("memberid", DatatypeFactory.createBigInt(), false);
        tableUnion.setPrimaryKey("id", "memberid");
        tables.addTable(tableUnion.getTable());
		tables.addIndex(new Index("ind_union" + kb, tableUnion.getTable().getColumn("memberid")));
        tableNameMap.put("union", tableUnion);
        
		tableOneOf = new TransactionTable("oneof" + kb, false, this);			//oneOf
        tableOneOf.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableOneOf.addColumn("memberid", DatatypeFactory.createBigInt(), false);
        tableOneOf.setPrimaryKey("id", "memberid");
        tables.addTable(tableOneOf.getTable());
		tables.addIndex(new Index("ind_oneof" + kb, tableOneOf.getTable().getColumn("memberid")));
        tableNameMap.put("oneof", tableOneOf);
        
		tableDataRange = new TransactionTable("datarange" + kb, false, this);				//dataRange
        tableDataRange.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableDataRange.addColumn("memberid", DatatypeFactory.createBigInt(), false);
        tableDataRange.setPrimaryKey("id", "memberid");
        tables.addTable(tableDataRange.getTable());
		tables.addIndex(new Index("ind_datarange" + kb, tableDataRange.getTable().getColumn("memberid")));
        tableNameMap.put("datarange", tableDataRange);
        
		tableComplement = new TransactionTable("complement" + kb, false, this);		//complementOf
        tableComplement.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableComplement.addColumn("targetid", DatatypeFactory.createBigInt(), false);
        // This table is keyed on id alone, so each id holds exactly one targetid, unlike the
        // member tables above, which hold many.
        tableComplement.setPrimaryKey("id");
        tables.addTable(tableComplement.getTable());
        tableNameMap.put("complement", tableComplement);

		tableSomeValuesFrom = new TransactionTable("somevaluesfrom" + kb, false, this);		//someValuesFrom
        tableSomeValuesFrom.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableSomeValuesFrom.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableSomeValuesFrom.addColumn("targetid", DatatypeFactory.createBigInt(), false);
        // This table is keyed on id alone, so each id has exactly one propertyid and one targetid;
        // allvaluesfrom and hasvalue follow the same rule.
        tableSomeValuesFrom.setPrimaryKey("id");
        tables.addTable(tableSomeValuesFrom.getTable());
        tableNameMap.put("somevaluesfrom", tableSomeValuesFrom);
        
		tableAllValuesFrom = new TransactionTable("allvaluesfrom" + kb, false, this);		//allValuesFrom
        tableAllValuesFrom.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableAllValuesFrom.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableAllValuesFrom.addColumn("targetid", DatatypeFactory.createBigInt(), false);
        tableAllValuesFrom.setPrimaryKey("id");
        tables.addTable(tableAllValuesFrom.getTable());
        tableNameMap.put("allvaluesfrom", tableAllValuesFrom);

		tableHasValue = new TransactionTable("hasvalue" + kb, false, this);		//hasValue
        tableHasValue.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableHasValue.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableHasValue.addColumn("targetid", DatatypeFactory.createBigInt(), false);
        tableHasValue.setPrimaryKey("id");
        tables.addTable(tableHasValue.getTable());
        tableNameMap.put("hasvalue", tableHasValue);

		tableCardinality = new TransactionTable("cardinality" + kb, false, this);		//cardinality
        tableCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
        // Each id has one cardinality. The value is an INT, while all ids are BIGINT;
        // mincardinality and maxcardinality share this layout.
        tableCardinality.setPrimaryKey("id");
        tables.addTable(tableCardinality.getTable());
        tableNameMap.put("cardinality", tableCardinality);

        tableMinCardinality = new TransactionTable("mincardinality" + kb, false, this);		//minCardinality
        tableMinCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableMinCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableMinCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
        tableMinCardinality.setPrimaryKey("id");
        tables.addTable(tableMinCardinality.getTable());
        tableNameMap.put("mincardinality", tableMinCardinality);
        
        tableMaxCardinality = new TransactionTable("maxcardinality" + kb, false, this);		//maxCardinality
        tableMaxCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableMaxCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableMaxCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
        tableMaxCardinality.setPrimaryKey("id");
        tables.addTable(tableMaxCardinality.getTable());
        tableNameMap.put("maxcardinality", tableMaxCardinality);
        
		tableSubPropertyOf = new TransactionTable("subpropertyof" + kb, true, this);		//rdfs:subPropertyOf
        tableSubPropertyOf.addColumn("subid", DatatypeFactory.createBigInt(), false);
        tableSubPropertyOf.addColumn("superid", DatatypeFactory.createBigInt(), false);
        tableSubPropertyOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableSubPropertyOf.setPrimaryKey("graphid", "subid", "superid");
        tables.addTable(tableSubPropertyOf.getTable());
        tables.addTable(tableSubPropertyOf.getTempTable());
        // The key starts with graphid and subid. superid is only its third column, so this index
        // covers lookups by graph and superid.
        tables.addIndex(new Index("ind_sub_prop"+kb, tableSubPropertyOf.getTable().getColumn("graphid"), tableSubPropertyOf.getTable().getColumn("superid")));
        tableNameMap.put("subpropertyof", tableSubPropertyOf);

		tableSubClassOf = new TransactionTable("subclassof" + kb, true, this);			//rdfs:subClassOf
        tableSubClassOf.addColumn("subid", DatatypeFactory.createBigInt(), false);
        tableSubClassOf.addColumn("superid", DatatypeFactory.createBigInt(), false);
        tableSubClassOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableSubClassOf.setPrimaryKey("graphid", "subid", "superid");
        tables.addTable(tableSubClassOf.getTable());
        tables.addTable(tableSubClassOf.getTempTable());
        tables.addIndex(new Index("ind_sub_class"+kb, tableSubClassOf.getTable().getColumn("graphid"), tableSubClassOf.getTable().getColumn("superid")));
        tableNameMap.put("subclassof", tableSubClassOf);

        tableDisjointClass = new TransactionTable("disjointclass" + kb, true, this);			//disjointWith
        tableDisjointClass.addColumn("classid1", DatatypeFactory.createBigInt(), false);
        tableDisjointClass.addColumn("classid2", DatatypeFactory.createBigInt(), false);
        tableDisjointClass.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableDisjointClass.setPrimaryKey("graphid", "classid1", "classid2");
        tables.addTable(tableDisjointClass.getTable());
        tables.addTable(tableDisjointClass.getTempTable());
        tableNameMap.put("disjointclass", tableDisjointClass);

        tableInversePropertyOf = new TransactionTable("inversepropertyof" + kb, true, this);			//inverseOf
        tableInversePropertyOf.addColumn("propertyid1", DatatypeFactory.createBigInt(), false);
        tableInversePropertyOf.addColumn("propertyid2", DatatypeFactory.createBigInt(), false);
        tableInversePropertyOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableInversePropertyOf.setPrimaryKey("graphid", "propertyid1", "propertyid2");
        tables.addTable(tableInversePropertyOf.getTable());
        tables.addTable(tableInversePropertyOf.getTempTable());
        tableNameMap.put("inversepropertyof", tableInversePropertyOf);

        tableDomain = new TransactionTable("domain" + kb, true, this);			//rdfs:domain
        tableDomain.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableDomain.addColumn("classid", DatatypeFactory.createBigInt(), false);
        tableDomain.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableDomain.setPrimaryKey("graphid", "propertyid", "classid");
        tables.addTable(tableDomain.getTable());
        tables.addTable(tableDomain.getTempTable());
        // classid is the third key column, so this index covers lookups by graph and class.
        tables.addIndex(new Index("ind_domain"+kb, tableDomain.getTable().getColumn("graphid"), tableDomain.getTable().getColumn("classid")));
        tableNameMap.put("domain", tableDomain);

        tableRange = new TransactionTable("range" + kb, true, this);			//rdfs:range
        tableRange.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableRange.addColumn("classid", DatatypeFactory.createBigInt(), false);
        tableRange.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableRange.setPrimaryKey("graphid", "propertyid", "classid");
        tables.addTable(tableRange.getTable());
        tables.addTable(tableRange.getTempTable());
        // This index mirrors the domain index: it covers lookups by graph and classid, which is
        // only third in the key.
        tables.addIndex(new Index("ind_range"+kb, tableRange.getTable().getColumn("graphid"), tableRange.getTable().getColumn("classid")));
        tableNameMap.put("range", tableRange);

		tableRelationshipIndividual = new TransactionTable("relationshipind" + kb, true, this);			//relationship between individuals
        tableRelationshipIndividual.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
        tableRelationshipIndividual.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
        tableRelationshipIndividual.addColumn("objectid", DatatypeFactory.createBigInt(), false);
        tableRelationshipIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableRelationshipIndividual.setPrimaryKey("graphid", "subjectid", "predicateid", "objectid");
        // The dimensions here are graphid and predicateid, while relationshiplit and utility use
        // predicateid alone.
        tableRelationshipIndividual.getTable().addDimension("graphid", "predicateid");
        tables.addTable(tableRelationshipIndividual.getTable());
        tables.addTable(tableRelationshipIndividual.getTempTable());
        ind = new Index("ind_ri_po"+kb, tableRelationshipIndividual.getTable().getColumn("graphid"), tableRelationshipIndividual.getTable().getColumn("predicateid"), tableRelationshipIndividual.getTable().getColumn("objectid"));
        // The index on (graphid, predicateid, objectid) is added for every database type. Database
        // type 5 only withholds the clustered flag.
        if (Config.getDatabaseType() != 5){
        	ind.setClustered(true);
        }
        tables.addIndex(ind);
        tableNameMap.put("relationshipind", tableRelationshipIndividual);

		tableRelationshipLiteral = new TransactionTable("relationshiplit" + kb, true, this);			//relationship individual to literal
        tableRelationshipLiteral.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
        tableRelationshipLiteral.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
        tableRelationshipLiteral.addColumn("objectid", DatatypeFactory.createBigInt(), false);
        tableRelationshipLiteral.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableRelationshipLiteral.setPrimaryKey("graphid", "subjectid", "predicateid", "objectid");
        tableRelationshipLiteral.getTable().addDimension("predicateid");
        tables.addTable(tableRelationshipLiteral.getTable());
        tables.addTable(tableRelationshipLiteral.getTempTable());
        // Unlike relationshipind, both this index and the dimension above leave out graphid, so
        // they cover predicate and object across all graphs.
        ind = new Index("ind_rl_po"+kb, tableRelationshipLiteral.getTable().getColumn("predicateid"), tableRelationshipLiteral.getTable().getColumn("objectid"));
        if (Config.getDatabaseType() != 5){
        	ind.setClustered(true);
        }
        tables.addIndex(ind);
        tableNameMap.put("relationshiplit", tableRelationshipLiteral);

		tableTypeOf = new TransactionTable("typeof" + kb, true, this);			//individual and its type
        tableTypeOf.addColumn("individualid", DatatypeFactory.createBigInt(), false);
        tableTypeOf.addColumn("classid", DatatypeFactory.createBigInt(), false);
        tableTypeOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableTypeOf.setPrimaryKey("graphid", "individualid", "classid");
        tableTypeOf.getTable().addDimension("graphid", "classid");
        tables.addTable(tableTypeOf.getTable());
        tables.addTable(tableTypeOf.getTempTable());
        // For database type 5 the typeof index is left out entirely. For relationshipind,
        // relationshiplit and utility the index is always added, and only its clustered flag
        // depends on the database type.
        if (Config.getDatabaseType() != 5){
            ind = new Index("ind_to_c"+kb, tableTypeOf.getTable().getColumn("graphid"), tableTypeOf.getTable().getColumn("classid"));
            ind.setClustered(true);
            tables.addIndex(ind);
        }
        tableNameMap.put("typeof", tableTypeOf);
        
        tableSameIndividual = new TransactionTable("sameindividual" + kb, true, this);			//owl:sameAs
        tableSameIndividual.addColumn("individualid1", DatatypeFactory.createBigInt(), false);
        tableSameIndividual.addColumn("individualid2", DatatypeFactory.createBigInt(), false);
        tableSameIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableSameIndividual.setPrimaryKey("graphid", "individualid1", "individualid2");
        tables.addTable(tableSameIndividual.getTable());
        tables.addTable(tableSameIndividual.getTempTable());
        tableNameMap.put("sameindividual", tableSameIndividual);

        tableDifferentIndividual = new TransactionTable("differentindividual" + kb, true, this);			//owl:differentFrom
        tableDifferentIndividual.addColumn("individualid1", DatatypeFactory.createBigInt(), false);
        tableDifferentIndividual.addColumn("individualid2", DatatypeFactory.createBigInt(), false);
        tableDifferentIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableDifferentIndividual.setPrimaryKey("graphid", "individualid1", "individualid2");
        tables.addTable(tableDifferentIndividual.getTable());
        tables.addTable(tableDifferentIndividual.getTempTable());
        tableNameMap.put("differentindividual", tableDifferentIndividual);

        //for storing internal graph informations.
        tableUtility = new TransactionTable("utility" + kb, true, this);			
        tableUtility.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
        tableUtility.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
        tableUtility.addColumn("objectid", DatatypeFactory.createBigInt(), false);
        tableUtility.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableUtility.setPrimaryKey("graphid", "subjectid", "predicateid", "objectid");
        tableUtility.getTable().addDimension("predicateid");
        tables.addTable(tableUtility.getTable());
        tables.addTable(tableUtility.getTempTable());
        // utility has the same layout as relationshiplit: a four-column key, a predicateid
        // dimension, and an index on (predicateid, objectid) without graphid.
        ind = new Index("ind_utility_po"+kb, tableUtility.getTable().getColumn("predicateid"), tableUtility.getTable().getColumn("objectid"));
        if (Config.getDatabaseType() != 5){
        	ind.setClustered(true);
        }
        tables.addIndex(ind);
        tableNameMap.put("utility", tableUtility);

        //internal use only!
        tableRuntime = new TransactionTable("runtime" + kb, false, this);
        // rkey is VARCHAR(20) and the only key column, so each runtime key must be unique and at
        // most 20 characters long.
        tableRuntime.addColumn("rkey", DatatypeFactory.createVarChar(20), false);
        tableRuntime.addColumn("rvalue", DatatypeFactory.createBigInt(), false);
        tableRuntime.setPrimaryKey("rkey");
        tables.addTable(tableRuntime.getTable());
        tableNameMap.put("runtime", tableRuntime);

        //internal use only!
        tableResultString = new TransactionTable("resultstring" + kb, false, this);
        tableResultString.addColumn("id", DatatypeFactory.createBigInt(), false);
        // This column is one character wider than literal lexical, rule rcontent and version
        // vpropertyval, which are all 1950.
        tableResultString.addColumn("string", DatatypeFactory.createVarChar(1951), false);
        tableResultString.setPrimaryKey("id");
        tables.addTable(tableResultString.getTable());
        tableNameMap.put("resultstring", tableResultString);

		// This is the only table without a primary key, and both of its columns are nullable, so
		// duplicate and all-null rows are accepted.
		tableDummy = new TransactionTable("dummy" + kb, false, this);			//dummy table without primary key
        tableDummy.addColumn("dummyid", DatatypeFactory.createBigInt(), true);
		tableDummy.addColumn("dummystring", DatatypeFactory.createVarChar(10), true);
        tables.addTable(tableDummy.getTable());
        tableNameMap.put("dummy", tableDummy);
        
		tableVersion = new TransactionTable("version" + kb, false, this);
		tableVersion.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableVersion.addColumn("vstamp", DatatypeFactory.createBigInt(), false);
		// vproperty and vpropertyval are nullable, while id and vstamp are not.
		tableVersion.addColumn("vproperty", DatatypeFactory.createVarChar(768), true);
		tableVersion.addColumn("vpropertyval", DatatypeFactory.createVarChar(1950), true);
        tableVersion.setPrimaryKey("id");
		tables.addTable(tableVersion.getTable());
        tableNameMap.put("version", tableVersion);
        
        tableInferenceResult = new TransactionTable("inferenceresult" + kb, false, this);
        tableInferenceResult.addColumn("gsetid", DatatypeFactory.createBigInt(), false);
        tableInferenceResult.addColumn("rsetid", DatatypeFactory.createBigInt(), false);
        tableInferenceResult.addColumn("gid1", DatatypeFactory.createBigInt(), true);
        tableInferenceResult.addColumn("gid2", DatatypeFactory.createBigInt(), true);
        tableInferenceResult.addColumn("gid3", DatatypeFactory.createBigInt(), true);
        // The key is (gsetid, rsetid). The three gid columns are nullable, so a row need not fill
        // all of them.
        tableInferenceResult.setPrimaryKey("gsetid", "rsetid");
        tables.addTable(tableInferenceResult.getTable());
        tableNameMap.put("inferenceresult", tableInferenceResult);
        
        tableRuleset = new TransactionTable("ruleset" + kb, false, this);			
        tableRuleset.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableRuleset.addColumn("memberid", DatatypeFactory.createBigInt(), false);
        // The key order is memberid then id, the reverse of intersection, union, oneof and
        // datarange, so the key prefix serves lookups by member rather than by id.
        tableRuleset.setPrimaryKey("memberid", "id");	//inverted key
        tables.addTable(tableRuleset.getTable());
        tableNameMap.put("ruleset", tableRuleset);
        
        tableRule = new TransactionTable("rule" + kb, false, this);			
        tableRule.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableRule.addColumn("rcontent", DatatypeFactory.createVarChar(1950), true);
        tableRule.setPrimaryKey("id");
        tables.addTable(tableRule.getTable());
        tableNameMap.put("rule", tableRule);

        tableGraph = new TransactionTable("graph" + kb, false, this);			//named graph
        tableGraph.addColumn("id", DatatypeFactory.createBigInt(), false);
        // Graph URIs use the same VARCHAR(768) width as uri, but with no hash column or index.
        tableGraph.addColumn("uri", DatatypeFactory.createVarChar(768), false);
        tableGraph.setPrimaryKey("id");
        tables.addTable(tableGraph.getTable());
        tableNameMap.put("graph", tableGraph);

        //register all term tables, maintain the order
    	termTables = new AbstractTransactionTable[]{
    		tableURI,tableAllValuesFrom,tableSomeValuesFrom,tableHasValue,tableMaxCardinality,tableMinCardinality,tableCardinality,
            tableIntersection,tableUnion,tableComplement,tableOneOf,tableDataRange,
            tableLiteral
    	};
    }
   
}
