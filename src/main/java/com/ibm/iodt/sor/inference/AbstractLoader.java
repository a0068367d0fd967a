/*
 * Base for loaders that gather ontology data through a shared DAO across a list of graph names.
 * Each graph-scoped method resolves every name with checkGraph, skips names that give null, and
 * merges the per-graph results into one new list or map. Datatypes and data ranges are read
 * globally without any graph. The toString helper joins graph names for display.
 */
package com.ibm.iodt.sor.inference;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.OWLAxiomAssertion;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.UtilityPropAssertion;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractLoader {
	/**
	 * Every list method dereferences this DAO, so a subclass must set it before the first call.
	 */
	protected DAO dao;

	/**
	 * Results are appended in the order the graphs are given, and nothing is deduplicated, so a
	 * class returned by two graphs appears twice.
	 */
	protected List<Concept> listClasses(String[] graphs) throws SQLException {
		List<Concept> list = new ArrayList<Concept>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			// A name that checkGraph cannot resolve adds nothing to the result and raises no
			// error.
			if (graph != null) {
				list.addAll(dao.listClasses(graph, null));
			}
		}
		return list;
	}

	protected List<Property> listProperties(String[] graphs)
			throws SQLException {
		List<Property> list = new ArrayList<Property>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			if (graph != null) {
				list.addAll(dao.listProperties(graph, null));
			}
		}
		return list;
	}

	protected List<Datatype> listDatatypes() throws SQLException {
		// Not scoped to graphs; the DAO result is copied into a new ArrayList, so callers may
		// modify the returned list.
		List<Datatype> list = new ArrayList<Datatype>(dao.listDatatypes());
		return list;
	}

	protected List<DataRange> listDataRanges() throws SQLException {
		List<DataRange> list = new ArrayList<DataRange>(dao.listDataRanges());
		return list;
	}

	/**
	 * Collects OWL axioms from each resolvable graph in the order given, passing null as the
	 * second argument just as the other graph-scoped methods do.
	 */
	protected List<OWLAxiomAssertion> listOWLAxioms(String[] graphs)
			throws SQLException {
		List<OWLAxiomAssertion> list = new ArrayList<OWLAxiomAssertion>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			if (graph != null) {
				list.addAll(dao.getOWLAxiom(graph, null));
			}
		}
		return list;
	}

	protected List<Individual> listIndividuals(String[] graphs)
			throws SQLException {
		List<Individual> list = new ArrayList<Individual>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			if (graph != null) {
				list.addAll(dao.listIndividuals(graph, null));
			}
		}
		return list;
	}

	protected Map<Individual, List<Individual>> listDifferentIndividuals(
			String[] graphs) throws SQLException {
		// Later graphs win on key clashes: putAll replaces the value, so an individual found in
		// two graphs keeps only the list from the later graph instead of a merged list.
		Map<Individual, List<Individual>> map = new HashMap<Individual, List<Individual>>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			if (graph != null) {
				map.putAll(dao.listDifferentIndividuals(graph, null));
			}
		}
		return map;
	}

	/**
	 * Merges per graph in the same way as listDifferentIndividuals, so a key seen in several
	 * graphs keeps the last graph's list.
	 */
	protected Map<Individual, List<Individual>> listSameIndividuals(
			String[] graphs) throws SQLException {
		Map<Individual, List<Individual>> map = new HashMap<Individual, List<Individual>>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			if (graph != null) {
				map.putAll(dao.listSameIndividuals(graph, null));
			}
		}
		return map;
	}

	/**
	 * Each individual maps to the concept list from the last resolvable graph that returns it,
	 * because putAll overwrites earlier entries.
	 */
	protected Map<Individual, List<Concept>> listTypeOf(String[] graphs)
			throws SQLException {
		Map<Individual, List<Concept>> map = new HashMap<Individual, List<Concept>>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			if (graph != null) {
				map.putAll(dao.listTypeOf(graph, null));
			}
		}
		return map;
	}

	/**
	 * Gathers the DAO's listRelationshipInd results per graph into one list; duplicates across
	 * graphs are kept.
	 */
	protected List<UtilityPropAssertion> listRelationshipInd(String[] graphs)
			throws SQLException {
		List<UtilityPropAssertion> list = new ArrayList<UtilityPropAssertion>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			if (graph != null) {
				list.addAll(dao.listRelationshipInd(graph, null));
			}
		}
		return list;
	}

	/**
	 * Gathers the DAO's listRelationshipLit results in the same way as listRelationshipInd.
	 */
	protected List<UtilityPropAssertion> listRelationshipLit(String[] graphs)
			throws SQLException {
		List<UtilityPropAssertion> list = new ArrayList<UtilityPropAssertion>();

		for (int i = 0, size = graphs.length; i < size; i++) {
			Graph graph = dao.checkGraph(graphs[i]);
			if (graph != null) {
				list.addAll(dao.listRelationshipLit(graph, null));
			}
		}
		return list;
	}

	/**
	 * Joins names with ", " and adds no separator after the last, so {"a","b"} gives "a, b" and an
	 * empty array gives "".
	 */
	protected String toString(String[] graphs) {
		String result = new String();
		for (int i = 0, size = graphs.length; i < size; i++) {
			if (i == size - 1) {
				result += graphs[i];
			} else {
				result += (graphs[i] + ", ");
			}
		}
		return result;
	}

}
