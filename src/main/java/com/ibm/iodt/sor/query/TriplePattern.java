/*
 * Translates one RDF triple pattern into SQL over the store's relational schema, both as a
 * SelectStatement tree (toSQL) and as a table-function call string (toSQLQuery). Each position
 * holds a variable, URI, class ID or literal term. The constructor checks the terms and gives each
 * instance an alias from a shared static counter. toSQL resolves constant terms to stored entity
 * IDs through the inherited dao, picks tables by the predicate URI (rdf:type, RDFS and OWL
 * vocabulary terms, or the relationship tables), then binds variables to result columns and
 * constants to WHERE equalities, recording variable types in the inherited maps. toSQLQuery quotes
 * the normalized terms held by setNormTerms, so those must be set before it is called for fixed
 * positions.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.QueryDAO;
import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionExists;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.SelectStatementUnion;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Query graph pattern involving a single RDF triple.
 * 
 */
public class TriplePattern extends Pattern
{
	/** Number of triple patterns. */
    public static int trSN=0;

    /** Table prefix. */
	protected String tablePrefix;

	/** Terms [0]Subject, [1]Predicate, [2]Object. */
	protected VarOrTerm[] terms = new VarOrTerm[3];

	/** Normalized triple terms. */
	protected String[] normTerms = new String[3];

	/** Constant 0. */
	protected final static int SUBJECT = 0;

	/** Constant 1. */
	protected final static int PREDICATE = 1;

	/** Constant 2. */
	protected final static int OBJECT = 2;

	/**
	 * Constructor 
	 * - Creates a triple pattern with specified triple terms. 
	 * 
	 * @param s - Subject
	 * @param p - Predicate
	 * @param o - Object 
	 */
	public TriplePattern(VarOrTerm s, VarOrTerm p, VarOrTerm o)
	{
		// Checks the terms before anything is stored. A literal subject, or a literal or class-ID
		// predicate, throws the unchecked SORRuntimeException; the object may be any term.
		if (s instanceof LiteralTerm)
			throw new SORRuntimeException("Subject of triple can't be literals");

		if (p instanceof LiteralTerm)
			throw new SORRuntimeException(
					"Predicate of triple can't be literals");

		if (p instanceof ClassIDTerm)
			throw new SORRuntimeException(
					"Predicate of triple can't be classes");

		// SUBJECT, PREDICATE and OBJECT index this array and the parallel normTerms array, and
		// toSQL reuses them for its own expressions, entities and types arrays.
		terms[SUBJECT] = s;
		terms[PREDICATE] = p;
		terms[OBJECT] = o;

		// The alias comes from the static counter shared by every instance, so the first pattern
		// built gets TR0, the next TR1, and so on. toSQLQuery uses it as the table alias and
		// setPatternVariables uses it as the column prefix.
		tablePrefix = "TR" + trSN;
		trSN++;

		// Normalized terms start as null; setNormTerms must supply them before toSQLQuery quotes
		// the fixed positions.
		setNormTerms(null, null, null);
	}

	/**
	 * toSQL - 
	 * 
	 * @param graph - Graph array
	 * @param namedGraph - Named graph array
	 * @param version - Version
	 * 
	 * @return SelectStatement object
	 */
	public SelectStatement toSQL(Graph[] graph, Graph[] namedGraph,
			Version version) throws SORException
	{
		// First pass: for each position, entities[i] collects the stored entities a constant term
		// denotes. Variable positions leave entities[i] null, and only constants read it later.
		try
		{
			// expressions[i] will hold the column bound to position i, and types[i] the integer
			// code recorded for a variable there. A position whose expression stays null gets no
			// binding or condition in the final loop.
			SQLExpression[] expressions = new SQLExpression[3];
			Entity[][] entities = new Entity[3][];
			int[] types = new int[3];

			for (int i = 0; i < 3; i++)
			{
				// A URI may match entities in several graphs, so the lookup runs once per graph
				// and concatenates every hit. A URI found nowhere yields an empty array, which
				// later becomes a false condition.
				if (terms[i] instanceof UriTerm)
				{
					ArrayList<Entity> entityList = new ArrayList<Entity>();

					for (int j = 0; j < graph.length; j++)
					{
						Entity[] entity = dao.checkTermByURI(((UriTerm) terms[i])
								.getUri(), graph[j], version);

						if (entity != null)
						{

							for (int k = 0; k < entity.length; k++)
							{
								entityList.add(entity[k]);
							}

						}
					}

					entities[i] = (Entity[]) entityList.toArray(new Entity[entityList
							.size()]);
				}
				else if (terms[i] instanceof ClassIDTerm)
				{
					// The class ID is looked up graph by graph, and the first graph that holds the
					// concept wins.
					Concept con = null;

					for (int j = 0; j < graph.length; j++)
					{
						con = dao.selectConcept(
								((ClassIDTerm) terms[i]).getID(), graph[j],
								version);

						if (con != null)
							break;
					}

					if (con != null)
					{
						// An atomic concept is rewritten into a UriTerm in the terms array itself,
						// so later calls and toString see the URI form. Its entities are then
						// gathered by URI across all graphs, exactly as for a URI term.
						if (con instanceof AtomicConcept)
						{
							terms[i] = new UriTerm(((AtomicConcept) con)
									.getURI());

							ArrayList<Entity> entityList = new ArrayList<Entity>();

							for (int j = 0; j < graph.length; j++)
							{
								Entity[] entity = dao
										.checkTermByURI(((UriTerm) terms[i])
												.getUri(), graph[j], version);

								if (entity != null)
								{
									for (int k = 0; k < entity.length; k++)
									{
										entityList.add(entity[k]);
									}
								}
							}

							entities[i] = (Entity[]) entityList
									.toArray(new Entity[entityList.size()]);
						}
						else
						{
							// A concept that is not atomic stands for itself as the single entity.
							entities[i] = new Entity[] { con };
						}
					}
					else
					{
						// An unknown class ID matches nothing, which leads to a false condition in
						// the final loop.
						entities[i] = new Entity[0];
					}
				}
				else if (terms[i] instanceof LiteralTerm)
				{
					LiteralTerm l = (LiteralTerm) terms[i];

					// A typed literal is matched by lexical form plus datatype, with an empty
					// language tag. An unknown datatype or an unknown literal gives an empty
					// entity array rather than an error.
					if (l.getDatatype() != null)
					{
						Datatype dt = dao.checkDatatype(l.getDatatype());

						if (dt != null)
						{
							com.ibm.iodt.sor.element.Literal lit = dao.checkLiteral(l.getLexical(), "",
									dt);

							if (lit != null)
							{
								entities[i] = new Entity[] { lit };
							}
							else
							{
								entities[i] = new Entity[0];
							}
						}
						else
						{
							entities[i] = new Entity[0];
						}
					}
					else
					{
						// An untyped literal is matched by lexical form and language tag, with a
						// null datatype.
						com.ibm.iodt.sor.element.Literal lit = dao.checkLiteral(l.getLexical(), l
								.getLanguage(), null);

						if (lit != null)
						{
							entities[i] = new Entity[] { lit };
						}
						else
						{
							entities[i] = new Entity[0];
						}

					}
				}
			}// end for (int i = 0; i < 3; i++)

			// Second pass chooses tables by predicate. Each branch compares the predicate URI with
			// one RDF, RDFS or OWL vocabulary URI and maps subject and object to columns of a
			// dedicated table. A variable predicate, or any other URI, falls to the relationship
			// tables at the end.
			SelectStatementBasic s = new SelectStatementBasic();

			// rdf:type is handled in two ways. A known built-in object type selects the table
			// listing members of that kind. Otherwise the type is read from typeof rows or
			// computed per subject entity.
			if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")))
			{
				// Set when the object names a built-in type that has its own table
				boolean typeTableFound = false;

				// Only a URI object can name a built-in type; a variable, class-ID or literal
				// object leaves typeTableFound false.
				if (terms[OBJECT] instanceof UriTerm)
				{
					String oURI = ((UriTerm) terms[OBJECT]).getUri();
					AbstractTableSingle tableOntology;
					AbstractTableSingle tableClass;
					AbstractTableSingle tableRestriction; // restriction ID
					AbstractTableSingle tableDatatype;
					AbstractTableSingle tableProperty;
					AbstractTableSingle tableTransitive;
					AbstractTableSingle tableSymmetric;
					AbstractTableSingle tableFunctional;
					AbstractTableSingle tableInverseFunctional;
					AbstractTableSingle tableDatatypeProperty;
					AbstractTableSingle tableObjectProperty;
					AbstractTableSingle table1, table2;
					SelectStatementBasic stmt;

					typeTableFound = true;

					// In these branches the subject is the id column of the matching table.
					// expressions[OBJECT] stays null, so the final loop adds no condition for the
					// object; the branch choice already fixes it.
					if (oURI.equals("http://www.w3.org/2002/07/owl#Ontology"))
					{
						tableOntology = dao.getTableByName("ontology").getTable(
								graph, version);
						s.addFrom(tableOntology);
						expressions[SUBJECT] = tableOntology.getColumn("id");
						types[SUBJECT] = 8;
					}
					else if (oURI.equals("http://www.w3.org/2002/07/owl#Class"))
					{
						tableClass = dao.getTableByName("class").getTable(
								graph, version);
						s.addFrom(tableClass);
						expressions[SUBJECT] = tableClass.getColumn("id");
						types[SUBJECT] = 2;
					}
					else if (oURI
							.equals("http://www.w3.org/2002/07/owl#Restriction"))
					{
						// Restrictions come from getTableRestriction: classes whose id also
						// appears in a restriction table.
						tableRestriction = getTableRestriction(graph, version);
						s.addFrom(tableRestriction);
						expressions[SUBJECT] = tableRestriction.getColumn("id");
						types[SUBJECT] = 2;
					}
					else if (oURI
							.equals("http://www.w3.org/2000/01/rdf-schema#Datatype"))
					{
						tableDatatype = dao.getTableByName("datatype").getTable(
								graph, version);
						s.addFrom(tableDatatype);
						expressions[SUBJECT] = tableDatatype.getColumn("id");
						types[SUBJECT] = 16;
					}
					else if (oURI
							.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"))
					{
						tableProperty = dao.getTableByName("property").getTable(
								graph, version);
						s.addFrom(tableProperty);
						expressions[SUBJECT] = tableProperty.getColumn("id");
						types[SUBJECT] = 4;
					}
					else if (oURI
							.equals("http://www.w3.org/2002/07/owl#TransitiveProperty"))
					{
						// Each property subtype joins the base property table to its subtype table
						// on id and wraps the join as a named subquery, so only ids present in
						// both are returned.
						table1 = dao.getTableByName("property").getTable(graph,
								version);
						table2 = dao.getTableByName("property_tra").getTable(
								graph, version);
						stmt = getJoinedStatement(table1, table2, "id",
								new Column[]
								{ table2.getColumn("id") });
						tableTransitive = new TableSubQuery("transitive", stmt);
						s.addFrom(tableTransitive);
						expressions[SUBJECT] = tableTransitive.getColumn("id");
						types[SUBJECT] = 4;
					}
					else if (oURI
							.equals("http://www.w3.org/2002/07/owl#SymmetricProperty"))
					{
						table1 = dao.getTableByName("property").getTable(graph,
								version);
						table2 = dao.getTableByName("property_sym").getTable(
								graph, version);
						stmt = getJoinedStatement(table1, table2, "id",
								new Column[]
								{ table2.getColumn("id") });
						tableSymmetric = new TableSubQuery("symmetric", stmt);
						s.addFrom(tableSymmetric);
						expressions[SUBJECT] = tableSymmetric.getColumn("id");
						types[SUBJECT] = 4;
					}
					else if (oURI
							.equals("http://www.w3.org/2002/07/owl#FunctionalProperty"))
					{
						table1 = dao.getTableByName("property").getTable(graph,
								version);
						table2 = dao.getTableByName("property_fun").getTable(
								graph, version);
						stmt = getJoinedStatement(table1, table2, "id",
								new Column[]
								{ table2.getColumn("id") });
						tableFunctional = new TableSubQuery("functional", stmt);
						s.addFrom(tableFunctional);
						expressions[SUBJECT] = tableFunctional.getColumn("id");
						types[SUBJECT] = 4;
					}
					else if (oURI
							.equals("http://www.w3.org/2002/07/owl#InverseFunctionalProperty"))
					{
						table1 = dao.getTableByName("property").getTable(graph,
								version);
						table2 = dao.getTableByName("property_inf").getTable(
								graph, version);
						stmt = getJoinedStatement(table1, table2, "id",
								new Column[]
								{ table2.getColumn("id") });
						tableInverseFunctional = new TableSubQuery(
								"inversefunctional", stmt);
						s.addFrom(tableInverseFunctional);
						expressions[SUBJECT] = tableInverseFunctional
								.getColumn("id");
						types[SUBJECT] = 4;
					}
					else if (oURI
							.equals("http://www.w3.org/2002/07/owl#DatatypeProperty"))
					{
						table1 = dao.getTableByName("property").getTable(graph,
								version);
						table2 = dao.getTableByName("property_dat").getTable(
								graph, version);
						stmt = getJoinedStatement(table1, table2, "id",
								new Column[]
								{ table2.getColumn("id") });
						tableDatatypeProperty = new TableSubQuery(
								"datatypeproperty", stmt);
						s.addFrom(tableDatatypeProperty);
						expressions[SUBJECT] = tableDatatypeProperty
								.getColumn("id");
						types[SUBJECT] = 4;
					}
					else if (oURI
							.equals("http://www.w3.org/2002/07/owl#ObjectProperty"))
					{
						table1 = dao.getTableByName("property").getTable(graph,
								version);
						table2 = dao.getTableByName("property_obj").getTable(
								graph, version);
						stmt = getJoinedStatement(table1, table2, "id",
								new Column[]
								{ table2.getColumn("id") });
						tableObjectProperty = new TableSubQuery(
								"objectproperty", stmt);
						s.addFrom(tableObjectProperty);
						expressions[SUBJECT] = tableObjectProperty
								.getColumn("id");
						types[SUBJECT] = 4;
					}
					else
					{
						// Any other object URI falls through to the typeof-based handling below.
						typeTableFound = false;
					}
				}

				if (!typeTableFound)
				{
					// When the subject is a constant that resolved to at least one entity, the
					// object is computed per entity and the parts are combined. The subject filter
					// lives inside each sub-select, so expressions[SUBJECT] stays null and the
					// final loop adds no subject condition.
					if (((terms[SUBJECT] instanceof UriTerm) || (terms[SUBJECT] instanceof ClassIDTerm))
							&& (entities[SUBJECT].length > 0))
					{
						// UNION ALL keeps duplicate rows, so an entity that matches through
						// several sources yields one row per source.
						SelectStatementUnion union = new SelectStatementUnion();
						union.setAll(true);
						// types[OBJECT] starts at 0 and is OR-ed with the code of each kind of
						// sub-select added. A subject that resolves to both an individual and a
						// property therefore carries both codes.
						types[OBJECT] = 0;

						for (int i = 0; i < entities[SUBJECT].length; i++)
						{
							s = new SelectStatementBasic();

							// An individual yields the classid of each typeof row whose
							// individualid equals its ID.
							if (entities[SUBJECT][i] instanceof com.ibm.iodt.sor.element.Individual)
							{
								long id = entities[SUBJECT][i].getID();

								AbstractTableSingle tableTypeOf = dao.getTableByName(
										"typeof").getTable(graph, version);
								s.addFrom(tableTypeOf);
								s.addWhere(new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL, tableTypeOf
												.getColumn("individualid"),
										new SQLExpressionConstant(id)));
								s.addResult(tableTypeOf.getColumn("classid"),
										"objectid");
								union.addSubQuery(s);
								types[OBJECT] |= 2;
							}
							else if (entities[SUBJECT][i] instanceof com.ibm.iodt.sor.element.Property)
							{
								// A property yields one pclass value for each property-kind table
								// it appears in, taken from getTablePropertyType.
								long id = ((com.ibm.iodt.sor.element.Property) entities[SUBJECT][i]).getID();

								AbstractTableSingle tablePropertyType = getTablePropertyType(
										graph, version);
								s.addFrom(tablePropertyType);
								s.addWhere(new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL, tablePropertyType
												.getColumn("id"),
										new SQLExpressionConstant(id)));
								s.addResult(tablePropertyType.getColumn("pclass"),
										"objectid");
								union.addSubQuery(s);
								types[OBJECT] |= 0x20;
							}
							else if (entities[SUBJECT][i] instanceof Concept)
							{
								// Concepts, ontologies and datatypes have a fixed type. A one-row
								// select from the dummy table returns the ID of owl:Class,
								// owl:Ontology or rdfs:Datatype as a constant. An entity of none
								// of the handled kinds adds no sub-select.
								AbstractTableSingle tableDummy = dao.getTableByName(
										"dummy").getTable();
								s.addFrom(tableDummy);
								s.addResult(
										new SQLExpressionConstant(dao
												.checkResource(
														"http://www.w3.org/2002/07/owl#Class")
												.getID()), "objectid");
								union.addSubQuery(s);
								types[OBJECT] |= 0x20;
							}
							else if (entities[SUBJECT][i] instanceof Ontology)
							{
								AbstractTableSingle tableDummy = dao.getTableByName(
										"dummy").getTable();
								s.addFrom(tableDummy);
								s.addResult(new SQLExpressionConstant(dao
										.checkResource(
												"http://www.w3.org/2002/07/owl#Ontology")
										.getID()), "objectid");
								union.addSubQuery(s);
								types[OBJECT] |= 0x20;
							}
							else if (entities[SUBJECT][i] instanceof Datatype)
							{
								AbstractTableSingle tableDummy = dao.getTableByName(
										"dummy").getTable();
								s.addFrom(tableDummy);
								s.addResult(new SQLExpressionConstant(dao
										.checkResource(
												"http://www.w3.org/2000/01/rdf-schema#Datatype")
										.getID()), "objectid");
								union.addSubQuery(s);
								types[OBJECT] |= 0x20;
							}
						}// end for ( int i = 0; i < entities[SUBJECT].length; i++
							// )

						s = new SelectStatementBasic();
						// The union becomes subquery t, and a fresh basic statement selects from
						// it, replacing the earlier s. Its objectid column becomes the object
						// expression.
						TableSubQuery tt = new TableSubQuery("t", union);
						s.addFrom(tt);
						expressions[OBJECT] = tt.getColumn("objectid");
					}
					else
					{
						// A variable subject, or a constant subject that matched no entity, reads
						// every typeof row: individualid is the subject and classid the object.
						// For an unmatched constant, the final loop then adds a false condition.
						AbstractTableSingle tableTypeOf = dao.getTableByName(
								"typeof").getTable(graph, version);
						s.addFrom(tableTypeOf);

						expressions[SUBJECT] = tableTypeOf
								.getColumn("individualid");
						expressions[OBJECT] = tableTypeOf.getColumn("classid");
						types[SUBJECT] = 1;
						types[OBJECT] = 2;
					}
				}
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2000/01/rdf-schema#domain")))
			{
				// For rdfs:domain, propertyid is the subject and classid the object.
				AbstractTableSingle tableDomain = dao
						.getTableByName("domain").getTable(graph, version);
				s.addFrom(tableDomain);

				expressions[SUBJECT] = tableDomain.getColumn("propertyid");
				expressions[OBJECT] = tableDomain.getColumn("classid");
				types[SUBJECT] = 4;
				types[OBJECT] = 2;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2000/01/rdf-schema#range")))
			{
				// rdfs:range has the same table shape as domain; only the object type code
				// differs.
				AbstractTableSingle tableRange = dao
						.getTableByName("range").getTable(graph, version);
				s.addFrom(tableRange);

				expressions[SUBJECT] = tableRange.getColumn("propertyid");
				expressions[OBJECT] = tableRange.getColumn("classid");
				types[SUBJECT] = 4;
				types[OBJECT] = 18;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2000/01/rdf-schema#subPropertyOf")))
			{
				// subPropertyOf reads subid as subject and superid as object.
				AbstractTableSingle tableSubPropertyOf = dao.getTableByName(
						"subpropertyof").getTable(graph, version);
				s.addFrom(tableSubPropertyOf);

				expressions[SUBJECT] = tableSubPropertyOf.getColumn("subid");
				expressions[OBJECT] = tableSubPropertyOf.getColumn("superid");
				types[SUBJECT] = 4;
				types[OBJECT] = 4;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2000/01/rdf-schema#subClassOf")))
			{
				// subClassOf uses the same subid-to-superid layout over the subclassof table.
				AbstractTableSingle tableSubClassOf = dao.getTableByName(
						"subclassof").getTable(graph, version);
				s.addFrom(tableSubClassOf);

				expressions[SUBJECT] = tableSubClassOf.getColumn("subid");
				expressions[OBJECT] = tableSubClassOf.getColumn("superid");
				types[SUBJECT] = 2;
				types[OBJECT] = 2;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#equivalentProperty")))
			{
				// Equivalence is read as mutual subsumption. Alias t2 supplies candidate pairs,
				// and a correlated EXISTS over alias t1 keeps a pair only when the reverse pair is
				// also stored. Example: rows (5,7) and (7,5) both pass, while a lone (5,9) is
				// dropped. The two aliases keep the outer and inner references to one table apart.
				AbstractTableSingle tableSubPropertyOf = dao.getTableByName(
						"subpropertyof").getTable("t1", graph, version);
				AbstractTableSingle tableS = dao.getTableByName("subpropertyof")
						.getTable("t2", graph, version);
				s.addFrom(tableS);

				SelectStatementBasic s1 = new SelectStatementBasic();
				s1.addFrom(tableSubPropertyOf);
				s1.addResult(tableSubPropertyOf.getColumn("subid"));
				s1.addWhere(new SQLExpressionBinary(
						SQLExpressionBinary.EQUAL,
						tableS.getColumn("subid"), tableSubPropertyOf
								.getColumn("superid")));
				s1.addWhere(new SQLExpressionBinary(
						SQLExpressionBinary.EQUAL,
						tableS.getColumn("superid"), tableSubPropertyOf
								.getColumn("subid")));

				s.addWhere(new SQLExpressionExists(s1));

				expressions[SUBJECT] = tableS.getColumn("subid");
				expressions[OBJECT] = tableS.getColumn("superid");
				types[SUBJECT] = 4;
				types[OBJECT] = 4;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#equivalentClass")))
			{
				// Same mutual-subsumption test as equivalentProperty, over the subclassof table.
				AbstractTableSingle tableSubClassOf = dao.getTableByName(
						"subclassof").getTable("t1", graph, version);
				AbstractTableSingle tableS = dao.getTableByName("subclassof")
						.getTable("t2", graph, version);
				s.addFrom(tableS);

				SelectStatementBasic s1 = new SelectStatementBasic();
				s1.addFrom(tableSubClassOf);
				s1.addResult(tableSubClassOf.getColumn("subid"));
				s1.addWhere(new SQLExpressionBinary(
						SQLExpressionBinary.EQUAL,
						tableS.getColumn("subid"), tableSubClassOf
								.getColumn("superid")));
				s1.addWhere(new SQLExpressionBinary(
						SQLExpressionBinary.EQUAL,
						tableS.getColumn("superid"), tableSubClassOf
								.getColumn("subid")));

				s.addWhere(new SQLExpressionExists(s1));

				expressions[SUBJECT] = tableS.getColumn("subid");
				expressions[OBJECT] = tableS.getColumn("superid");
				types[SUBJECT] = 2;
				types[OBJECT] = 2;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#intersectionOf")))
			{
				// intersectionOf maps a class id to each member id, one row per member.
				AbstractTableSingle tableIntersection = dao.getTableByName(
						"intersection").getTable(graph, version);
				s.addFrom(tableIntersection);

				expressions[SUBJECT] = tableIntersection.getColumn("id");
				expressions[OBJECT] = tableIntersection.getColumn("memberid");
				types[SUBJECT] = 2;
				types[OBJECT] = 2;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#unionOf")))
			{
				// unionOf follows the same id-to-memberid layout as intersectionOf.
				AbstractTableSingle tableUnion = dao.getTableByName("union")
						.getTable(graph, version);
				s.addFrom(tableUnion);

				expressions[SUBJECT] = tableUnion.getColumn("id");
				expressions[OBJECT] = tableUnion.getColumn("memberid");
				types[SUBJECT] = 2;
				types[OBJECT] = 2;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#complementOf")))
			{
				// complementOf pairs a class id with its targetid.
				AbstractTableSingle tableComplement = dao.getTableByName(
						"complement").getTable(graph, version);
				s.addFrom(tableComplement);

				expressions[SUBJECT] = tableComplement.getColumn("id");
				expressions[OBJECT] = tableComplement.getColumn("targetid");
				types[SUBJECT] = 2;
				types[OBJECT] = 2;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#disjointWith")))
			{
				// disjointWith reads its two class columns as subject and object in stored order.
				AbstractTableSingle tableDisjoint = dao.getTableByName(
						"disjointclass").getTable(graph, version);
				s.addFrom(tableDisjoint);

				expressions[SUBJECT] = tableDisjoint.getColumn("classid1");
				expressions[OBJECT] = tableDisjoint.getColumn("classid2");
				types[SUBJECT] = 2;
				types[OBJECT] = 2;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#inverseOf")))
			{
				// inverseOf reads its two property columns as subject and object in stored order.
				AbstractTableSingle tableInverseOf = dao.getTableByName(
						"inversepropertyof").getTable(graph, version);
				s.addFrom(tableInverseOf);

				expressions[SUBJECT] = tableInverseOf
						.getColumn("propertyid1");
				expressions[OBJECT] = tableInverseOf.getColumn("propertyid2");
				types[SUBJECT] = 4;
				types[OBJECT] = 4;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#onProperty")))
			{
				// onProperty binds the subject to the id of the restriction subquery from
				// getTableRestriction and the object to its propertyid column.
				AbstractTableSingle tableRestriction = getTableRestriction(
						graph, version);
				s.addFrom(tableRestriction);

				expressions[SUBJECT] = tableRestriction.getColumn("id");
				expressions[OBJECT] = tableRestriction.getColumn("propertyid");
				types[SUBJECT] = 2;
				types[OBJECT] = 4;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#allValuesFrom")))
			{
				// allValuesFrom reads restriction id as subject and targetid as object from its
				// own table.
				AbstractTableSingle tableAllValuesFrom = dao.getTableByName(
						"allvaluesfrom").getTable(graph, version);
				s.addFrom(tableAllValuesFrom);

				expressions[SUBJECT] = tableAllValuesFrom.getColumn("id");
				expressions[OBJECT] = tableAllValuesFrom
						.getColumn("targetid");
				types[SUBJECT] = 2;
				types[OBJECT] = 18;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#someValuesFrom")))
			{
				// someValuesFrom uses the same id-to-targetid layout.
				AbstractTableSingle tableSomeValuesFrom = dao.getTableByName(
						"somevaluesfrom").getTable(graph, version);
				s.addFrom(tableSomeValuesFrom);

				expressions[SUBJECT] = tableSomeValuesFrom.getColumn("id");
				expressions[OBJECT] = tableSomeValuesFrom
						.getColumn("targetid");
				types[SUBJECT] = 2;
				types[OBJECT] = 18;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#hasValue")))
			{
				// hasValue uses the same layout, with an object type code that differs from the
				// other two.
				AbstractTableSingle tableHasValue = dao.getTableByName(
						"hasvalue").getTable(graph, version);
				s.addFrom(tableHasValue);

				expressions[SUBJECT] = tableHasValue.getColumn("id");
				expressions[OBJECT] = tableHasValue.getColumn("targetid");
				types[SUBJECT] = 2;
				types[OBJECT] = 65;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#sameAs")))
			{
				// sameAs pairs individuals from a two-column table.
				AbstractTableSingle tableSameIndividual = dao.getTableByName(
						"sameindividual").getTable(graph, version);
				s.addFrom(tableSameIndividual);

				expressions[SUBJECT] = tableSameIndividual.getColumn("individualid1");
				expressions[OBJECT] = tableSameIndividual.getColumn("individualid2");
				types[SUBJECT] = 1;
				types[OBJECT] = 1;
			}
			else if ((terms[PREDICATE] instanceof UriTerm)
					&& (((UriTerm) terms[PREDICATE]).getUri()
							.equals("http://www.w3.org/2002/07/owl#differentFrom")))
			{
				// differentFrom pairs individuals from a two-column table in the same way as
				// sameAs.
				AbstractTableSingle tableDifferentIndividual = dao.getTableByName(
						"differentindividual").getTable(graph, version);
				s.addFrom(tableDifferentIndividual);

				expressions[SUBJECT] = tableDifferentIndividual.getColumn("individualid1");
				expressions[OBJECT] = tableDifferentIndividual.getColumn("individualid2");
				types[SUBJECT] = 1;
				types[OBJECT] = 1;
			}
			else
			{

				// Match Relationship Tables
				int relationType = 3;

				// relationType picks the table: 0 selects relationshipind, 1 relationshiplit, 2
				// utility, and any other value the union from getRelationshipTable. With a URI
				// predicate, the first Property entity decides. An annotation property gives 2. An
				// object property gives 0, or 4 if it is also a datatype property. A datatype-only
				// property gives 1. No Property entity leaves 3. Otherwise a literal object gives
				// 1, a URI object 0, and any other object 3.
				if (terms[PREDICATE] instanceof UriTerm)
				{
					for (int i = 0; i < entities[PREDICATE].length; i++)
					{
						if (entities[PREDICATE][i] instanceof com.ibm.iodt.sor.element.Property)
						{
							com.ibm.iodt.sor.element.Property p = (com.ibm.iodt.sor.element.Property) entities[PREDICATE][i];

							if (p.isAnnotationProperty())
							{
								relationType = 2;
							}
							else if (p.isObjectProperty())
							{
								relationType = 0;

								if (p.isDatatypeProperty())
									relationType = 4;
							}
							else if (p.isDatatypeProperty())
							{
								relationType = 1;
							}

							// Only the first Property among the predicate's entities counts, even
							// if entities from other graphs are classified differently.
							break;
						}
					}// for (int i = 0; i < entities[PREDICATE].length; i++)

				}
				else if (terms[OBJECT] instanceof LiteralTerm)
				{
					relationType = 1;
				}
				else if (terms[OBJECT] instanceof UriTerm)
				{
					relationType = 0;
				}

				// In all four cases the predicate gets a column too, so a variable predicate
				// becomes a result and a constant one a condition on predicateid.
				if (relationType == 2)
				{
					AbstractTableSingle tableUtility = dao.getTableByName(
							"utility").getTable(graph, version);
					s.addFrom(tableUtility);

					expressions[SUBJECT] = tableUtility.getColumn("subjectid");
					expressions[PREDICATE] = tableUtility
							.getColumn("predicateid");
					expressions[OBJECT] = tableUtility.getColumn("objectid");
					types[SUBJECT] = 63;
					types[PREDICATE] = 4;
					types[OBJECT] = 127;
				}
				else if (relationType == 1)
				{
					AbstractTableSingle tableRelationship = dao.getTableByName(
							"relationshiplit").getTable(graph, version);
					s.addFrom(tableRelationship);

					expressions[SUBJECT] = tableRelationship
							.getColumn("subjectid");
					expressions[PREDICATE] = tableRelationship
							.getColumn("predicateid");
					expressions[OBJECT] = tableRelationship
							.getColumn("objectid");
					types[SUBJECT] = 1;
					types[PREDICATE] = 4;
					types[OBJECT] = 64;
				}
				else if (relationType == 0)
				{
					AbstractTableSingle tableRelationship = dao.getTableByName(
							"relationshipind").getTable(graph, version);
					s.addFrom(tableRelationship);

					expressions[SUBJECT] = tableRelationship
							.getColumn("subjectid");
					expressions[PREDICATE] = tableRelationship
							.getColumn("predicateid");
					expressions[OBJECT] = tableRelationship
							.getColumn("objectid");
					types[SUBJECT] = 1;
					types[PREDICATE] = 4;
					types[OBJECT] = 1;
				}
				else
				{
					// Values 3 and 4 both reach this branch, which searches every relationship
					// source at once, including typeof rows presented as rdf:type triples.
					AbstractTableSingle tableR = getRelationshipTable(graph,
							version);
					s.addFrom(tableR);

					expressions[SUBJECT] = tableR.getColumn("subjectid");
					expressions[PREDICATE] = tableR.getColumn("predicateid");
					expressions[OBJECT] = tableR.getColumn("objectid");
					types[SUBJECT] = 1;
					types[PREDICATE] = 4;
					types[OBJECT] = 65;
				}

			}

			// The maps are reset on every call, so they describe only the statement this call
			// returns.
			varTypeMap.clear();
			varNullableMap.clear();

			// Third pass binds positions in subject, predicate, object order. A variable's first
			// occurrence becomes a result column named by its nickname and is recorded with its
			// type code and as non-nullable. A repeat, as in ?x p ?x, instead adds an equality
			// with the column of the earlier position holding the same Variable object.
			for (int i = 0; i < 3; i++)
			{
				if (expressions[i] != null)
				{
					if (terms[i] instanceof Variable)
					{
						if (varTypeMap.containsKey((Variable) terms[i]))
						{
							for (int j = 0; j < i; j++)
							{
								if (terms[j] == terms[i])
								{
									s.addWhere(new SQLExpressionBinary(
											SQLExpressionBinary.EQUAL,
											expressions[i], expressions[j]));
									break;
								}
							}
						}
						else
						{
							s.addResult(expressions[i],
									((Variable) terms[i]).getNickName());
							varTypeMap.put((Variable) terms[i], new Integer(
								types[i]));
							setVariableNullable((Variable) terms[i], false);
						}
					}
					else
					{
						// A constant is compared with the ID of its first resolved entity only. If
						// it resolved to nothing, a constant false condition makes the statement
						// return no rows.
						if (entities[i].length > 0)
						{
							s.addWhere(new SQLExpressionBinary(
									SQLExpressionBinary.EQUAL, expressions[i],
									new SQLExpressionConstant(
											entities[i][0].getID())));
						}
						else
						{
							s.addWhere(new SQLExpressionConstant(false));
						}
					}
				}// end if ( expressions[i] != null )
			}// end for ( int i = 0; i < 3; i++ )

			// With no variable bound the select list would be empty, so a constant 0 named dummyid
			// is added; the statement then only tests whether the triple exists.
			if (varTypeMap.size() == 0)
			{
				s.addResult(new SQLExpressionConstant(0), "dummyid");
			}

			return s;
		}
		catch (SQLException e)
		{
			// SQL failures from lookups or table building are rethrown as the checked SORException
			// with the cause kept.
			throw new SORException("Database error.", e);
		}
	}

	/**
	 * Return RelationshipTable
	 * 
	 * @param graph Graph Array
	 * 
	 * @param version Version
	 * 
	 * @return SubQuerytableSingle
	 */
	protected AbstractTableSingle getRelationshipTable(Graph[] graph, Version version) throws SQLException
	{
		// Builds one derived table named relationship with subjectid, predicateid and objectid
		// columns from four sources: relationshipind, relationshiplit, utility and typeof.
		AbstractTableSingle table1, table2, table3, table4;
		SelectStatementUnion union;
		SelectStatementBasic stmt1, stmt2, stmt3, stmt4;

		table1 = dao.getTableByName("relationshipind").getTable(graph, version);
		table2 = dao.getTableByName("relationshiplit").getTable(graph, version);
		table3 = dao.getTableByName("utility").getTable(graph, version);
		table4 = dao.getTableByName("typeof").getTable(graph, version);

		union = new SelectStatementUnion();

		stmt1 = new SelectStatementBasic();
		stmt2 = new SelectStatementBasic();
		stmt3 = new SelectStatementBasic();
		stmt4 = new SelectStatementBasic();

		stmt1.addFrom(table1);
		stmt1.addResult(table1.getColumn("subjectid"));
		stmt1.addResult(table1.getColumn("predicateid"));
		stmt1.addResult(table1.getColumn("objectid"));

		stmt2.addFrom(table2);
		stmt2.addResult(table2.getColumn("subjectid"));
		stmt2.addResult(table2.getColumn("predicateid"));
		stmt2.addResult(table2.getColumn("objectid"));

		stmt3.addFrom(table3);
		stmt3.addResult(table3.getColumn("subjectid"));
		stmt3.addResult(table3.getColumn("predicateid"));
		stmt3.addResult(table3.getColumn("objectid"));

		// typeof has no predicate column, so its rows are reshaped into triples. individualid
		// becomes subjectid, the stored ID of rdf:type becomes a constant predicateid, and classid
		// becomes objectid.
		stmt4.addFrom(table4);
		stmt4.addResult(table4.getColumn("individualid"), "subjectid");
		stmt4.addResult(new SQLExpressionConstant(dao.checkResource(
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#type").getID()),
				"predicateid");
		stmt4.addResult(table4.getColumn("classid"), "objectid");

		// The column names must line up across all four sub-selects; the aliases in stmt4 make
		// typeof match the other three.
		union.addSubQuery(stmt1);
		union.addSubQuery(stmt2);
		union.addSubQuery(stmt3);
		union.addSubQuery(stmt4);

		return new TableSubQuery("relationship", union);
	}

	/**
	 * Select specific tuples based on version number return boolean expression
	 * using hstart and hend columns (H - historical column)
	 * 
	 * @param table table holding the hstart and hend columns
	 * @param c version constant, or null
	 * @param nullVersion whether no version is given
	 * @return version condition
	 */
	protected SQLExpression genVersionWhereClause(AbstractTableSingle table,
			SQLExpressionConstant c, boolean nullVersion)
	{
		// Without a version constant, only rows whose hend is null pass.
		if (c == null)
		{
			return new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table
					.getColumn("hend"));
		}

		SQLExpressionBinary exp1 = null;

		// The first disjunct admits rows with no hend. When nullVersion is set, the constant
		// comparison is always true, so it reduces to hend IS NULL. Otherwise it holds only when c
		// equals Long.MIN_VALUE.
		if (nullVersion)
		{
			exp1 = new SQLExpressionBinary(SQLExpressionBinary.AND,
					new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
							new SQLExpressionConstant(-1L),
							new SQLExpressionConstant(-1L)),
					new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table
							.getColumn("hend")));
		}
		else
		{
			exp1 = new SQLExpressionBinary(SQLExpressionBinary.AND,
					new SQLExpressionBinary(SQLExpressionBinary.EQUAL, c,
							new SQLExpressionConstant(Long.MIN_VALUE)),
					new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table
							.getColumn("hend")));
		}

		// The second disjunct keeps rows valid at version c: hstart is at most c, and either c is
		// below hend or hend is null. Example: for c = 5, a row with hstart 3 and hend 7 passes. A
		// row with hend 5 fails because the end bound is exclusive, and one with hstart 6 fails
		// too.
		SQLExpressionBinary expr = new SQLExpressionBinary(
				SQLExpressionBinary.OR, exp1, new SQLExpressionBinary(
						SQLExpressionBinary.AND, new SQLExpressionBinary(
								SQLExpressionBinary.GREATER_OR_EQUAL, c,
								table.getColumn("hstart")),
						new SQLExpressionBinary(SQLExpressionBinary.OR,
								new SQLExpressionBinary(
										SQLExpressionBinary.LESSER_THAN, c,
										table.getColumn("hend")),
								new SQLExpressionUnary(
										SQLExpressionUnary.IS_NULL, table
												.getColumn("hend")))));

		return expr;
	}

	/**
	 * Get property table.
	 * 
	 * @param graph Graph array
	 * @param version Version
	 * 
	 * @return Table property
	 */
	protected AbstractTableSingle getTablePropertyType(Graph[] graph,
			Version version)
	{
		// These two arrays are parallel: resource name i labels the rows of table i. The loop
		// below runs over exactly seven entries, so both arrays must keep that length and order.
		String[] propertyTypeResourceName =
		{ "http://www.w3.org/1999/02/22-rdf-syntax-ns#Property",
				"http://www.w3.org/2002/07/owl#DatatypeProperty",
				"http://www.w3.org/2002/07/owl#FunctionalProperty",
				"http://www.w3.org/2002/07/owl#InverseFunctionalProperty",
				"http://www.w3.org/2002/07/owl#ObjectProperty",
				"http://www.w3.org/2002/07/owl#SymmetricProperty",
				"http://www.w3.org/2002/07/owl#TransitiveProperty" };

		AbstractTableSingle[] propertyTypeTables =
		{ dao.getTableByName("property").getTable(graph, version),
				dao.getTableByName("property_dat").getTable(graph, version),
				dao.getTableByName("property_fun").getTable(graph, version),
				dao.getTableByName("property_inf").getTable(graph, version),
				dao.getTableByName("property_obj").getTable(graph, version),
				dao.getTableByName("property_sym").getTable(graph, version),
				dao.getTableByName("property_tra").getTable(graph, version) };

		SelectStatementBasic stmt;
		SelectStatementUnion union = new SelectStatementUnion();

		// Each sub-select returns a table's ids, with the ID of the matching property-kind
		// resource as pclass. A property listed in several tables therefore yields one row per
		// table. The union becomes derived table tablepropertytype.
		for (int i = 0; i < 7; i++)
		{
			stmt = new SelectStatementBasic();

			stmt.addFrom(propertyTypeTables[i]);
			stmt.addResult(propertyTypeTables[i].getColumn("id"));
			stmt.addResult(new SQLExpressionConstant(dao
					.getPropertyTypeResource(propertyTypeResourceName[i])
					.getID()), "pclass");

			union.addSubQuery(stmt);
		}

		return new TableSubQuery("tablepropertytype", union);
	}

	/**
	 * Get Table Restriction.
	 * 
	 * @param graph Graph array
	 * @param version Version
	 * 
	 * @return Table Restriction
	 */
	protected AbstractTableSingle getTableRestriction(Graph[] graph,
			Version version)
	{
		// A restriction is taken to be a class row whose id also occurs in one of these six
		// tables. Each table is joined to class on id, and the joins are unioned into derived
		// table tablerestriction with an id column.
		String[] restrictionTableNames =
		{

		"allvaluesfrom", "somevaluesfrom", "hasvalue", "cardinality",
				"mincardinality", "maxcardinality" };

		AbstractTableSingle table1, table2;
		SelectStatementBasic stmt;
		SelectStatementUnion stmtUnion;

		stmtUnion = new SelectStatementUnion();

		for (int i = 0; i < restrictionTableNames.length; i++)
		{
			table1 = dao.getTableByName("class").getTable(graph, version);

			table2 = dao.getTableByName(restrictionTableNames[i]).getTable(
					graph, version);

			stmt = getJoinedStatement(table1, table2, "id", new Column[]
			{ table2.getColumn("id") });

			stmtUnion.addSubQuery(stmt);
		}

		return new TableSubQuery("tablerestriction", stmtUnion);
	}

	/**
	 * Return joined SELECT statement
	 * 
	 * @param table1 table1
	 * @param table2 table2
	 * @param sharedColumn sharedColumn
	 * @param resultColumns Column[]
	 * @return SELECT statement
	 */
	SelectStatementBasic getJoinedStatement(AbstractTableSingle table1,
			AbstractTableSingle table2, String sharedColumn, Column[] resultColumns)
	{
		// Builds SELECT resultColumns FROM table1, table2 WHERE table1.sharedColumn =
		// table2.sharedColumn, an inner join written as a cross product plus an equality. The
		// shared column name must exist in both tables.
		SelectStatementBasic stmt;

		stmt = new SelectStatementBasic();
		stmt.addFrom(table1);
		stmt.addFrom(table2);

		for (int i = 0; i < resultColumns.length; i++)
		{
			stmt.addResult(resultColumns[i]);
		}

		stmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table1
				.getColumn(sharedColumn), table2.getColumn(sharedColumn)));

		return stmt;
	}

	public void setDAO(QueryDAO dao)
	{
		// toSQL and every helper read dao for lookups and table names, so it must be set before
		// they run.
		this.dao = dao;
	}

	public void setInference(boolean flag) 
	{
		// Stores the flag in the inherited isInference field.
		isInference = flag;
	}

	public String toString()
	{
		// Joins the three terms' own string forms with single spaces. After toSQL converts an
		// atomic class ID, that position prints as a URI term.
		return terms[SUBJECT].toString() + " " + terms[PREDICATE].toString()
				+ " " + terms[OBJECT].toString();
	}

	public String getNickname()
	{
		// Returns the TRn alias assigned in the constructor.
		return tablePrefix;
	}

	public VarOrTerm getSubject()
	{
		return terms[SUBJECT];
	}

	public VarOrTerm getPredicate()
	{
		return terms[PREDICATE];
	}

	public VarOrTerm getObject()
	{
		return terms[OBJECT];
	}
	
	public void setPatternVariables(VarOrTerm graphTerm, int pLength) 
	{
		
		// Records where each variable of this pattern can be read in the table-function output.
		// The key is the variable's string form; the value is the alias plus .graph, .subject,
		// .predicate or .object. Example: ?x as subject of pattern TR2 maps to TR2.subject.
		VarOrTerm triple_subject = getSubject();
		VarOrTerm triple_predicate = getPredicate();
		VarOrTerm triple_object = getObject();
		
		String tripleNickname = getNickname();

		if ((graphTerm != null) && (graphTerm instanceof Variable)) 
		{
			patternVarMap.put(graphTerm.toString(), tripleNickname + ".graph");
		}
		if (triple_subject instanceof Variable)
			patternVarMap.put(triple_subject.toString(), tripleNickname
					+ ".subject");
		if (triple_predicate instanceof Variable)
			patternVarMap.put(triple_predicate.toString(), tripleNickname
					+ ".predicate");
		if (triple_object instanceof Variable)
			patternVarMap.put(triple_object.toString(), tripleNickname
					+ ".object");
	}

	/**
	 * Overrides the toSQLQuery method in Pattern class.
	 * Constructs the final query, which includes the RDF type, graph term and normalised triple terms.
	 * 
	 * @param hash	Hash value
	 * @param graphTerm	Graph Term
	 * @param normGraphTerm	Normalized graph term
	 * 
	 * @return pattern string which represent the query
	 */
	public String toSQLQuery(String hash, VarOrTerm graphTerm,
			String normGraphTerm) 
	{

		// Emits TABLE(rdf_<code>(args)) AS alias. The four-letter code has x for each variable
		// position and g, s, p or v for a fixed graph, subject, predicate or object. Each fixed
		// position appends its quoted normalized value after the quoted hash. Example: no graph
		// term, a variable subject and a constant predicate and object give TABLE(rdf_gxpv('h' ,
		// 'g' , 'p' , 'o')) AS TR0 with a trailing space.
		StringBuffer patternStringBuffer = new StringBuffer();
		StringBuffer arguments = new StringBuffer();
		arguments.append(quoteLiteral(hash));

		VarOrTerm triple_subject = getSubject();
		VarOrTerm triple_predicate = getPredicate();
		VarOrTerm triple_object = getObject();

		patternStringBuffer.append("TABLE(rdf_");

		// A null graph term is treated like a constant graph, so the normalized graph term is
		// passed even when it is null.
		if (graphTerm != null) 
		{
			if (graphTerm instanceof Variable)
				patternStringBuffer.append("x");
			else 
			{
				patternStringBuffer.append("g");
				arguments.append(" , ");
				arguments.append(quoteLiteral(normGraphTerm));
			}
		} 
		else 
		{
			patternStringBuffer.append("g");
			arguments.append(" , ");
			arguments.append(quoteLiteral(normGraphTerm));
		}

		if (triple_subject instanceof Variable)
			patternStringBuffer.append("x");
		else 
		{
			patternStringBuffer.append("s");
			arguments.append(" , ");
			arguments.append(quoteLiteral(normTerms[SUBJECT]));
		}

		if (triple_predicate instanceof Variable)
			patternStringBuffer.append("x");
		else 
		{
			patternStringBuffer.append("p");
			arguments.append(" , ");
			arguments.append(quoteLiteral(normTerms[PREDICATE]));
		}
		if (triple_object instanceof Variable)
			patternStringBuffer.append("x");
		else 
		{
			patternStringBuffer.append("v");
			arguments.append(" , ");
			arguments.append(quoteLiteral(normTerms[OBJECT]));
		}
		patternStringBuffer.append("(" + arguments.toString() + ")) AS "
				+ getNickname() + " ");

		return patternStringBuffer.toString();
	}

	/**
	 * Returns the value as an SQL string literal, doubling embedded quotes.
	 * 
	 * @param value	value to quote
	 * 
	 * @return quoted SQL string literal
	 */
	private static String quoteLiteral(String value)
	{
		// Wraps the value in single quotes and doubles each embedded quote, so it's becomes
		// 'it''s'. String.valueOf turns a null value into the text null, giving 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * setNormTerms().
	 * 
	 * @param s	Normalized Subject
	 * @param p	Normalized Predicate
	 * @param o	Normalized Object
	 */
	public void setNormTerms(String s, String p, String o) 
	{
		// Replaces all three normalized terms at once. A null passed here is later quoted by
		// toSQLQuery as 'null'.
		normTerms[SUBJECT] = s;
		normTerms[PREDICATE] = p;
		normTerms[OBJECT] = o;
	}
}
