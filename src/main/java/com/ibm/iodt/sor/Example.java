package com.ibm.iodt.sor;

import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;

/**
 * The README's example: configures the database, installs the schema, creates a store, loads an
 * ontology and its instance data into one graph, builds the rule index (the materialised
 * inferences) and prints the rows of a SPARQL query answered with inference.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		Config.install();
		OntologyStoreManager.deleteOntologyStore("example"); // start afresh on a rerun
		OntologyStoreManager store = new OntologyStoreManager("example");
		String graph = "http://store.example/univ0";
		store.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, graph, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		store.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", true, graph, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		store.createRuleIndex(null, graph);

		SPARQLQueryEngine engine = new SPARQLQueryEngine("example", graph);
		engine.setInference(true);
		// the data types no one as a Person: GraduateStudent0 (a ResearchAssistant) and
		// FullProfessor0 are Persons by the subclass axioms, Department0 by the domain of ub:name
		SPARQLResultSet rs = engine.getSPARQLResultSet("PREFIX ub: <http://univ-bench.example/univ-bench-lite.owl#> "
				+ "SELECT ?x ?name WHERE { ?x rdf:type ub:Person . ?x ub:name ?name }");
		while (rs.next())
			System.out.println(rs.getString("x") + "\t" + rs.getString("name"));
		rs.close();
		engine.close();
		store.close();
	}
}
