/*
 * Coordinates reads and writes against one named ontology store. Callers can load OWL, N-Triple or
 * triple input, add or delete single classes, individuals and assertions, manage versions, rules,
 * rule sets and rule indexes, and list stored terms. The work itself goes to a DAO and an
 * OntologyLoader built for the same store name. Most mutating methods choose between two modes
 * with the shared inTransaction flag. Inside a transaction opened by startTransaction they work
 * directly in it; otherwise they take the DAO lock, synchronize the id keeper, run their own
 * transaction, commit or roll back, and unlock in a finally block. The listing and lookup methods
 * never take the lock and wrap their query in a short transaction of their own.
 */
package com.ibm.iodt.sor;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.inference.KnowledgeBaseUtil;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.rule.RuleSet;
import com.ibm.iodt.sor.rule.Ruleable;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORInconsistenceException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.eodm.owl.OWLOntology;
import org.mindswap.pellet.KnowledgeBase;

/**
 * One instance serves five interfaces through a single dao and loader, so the inTransaction flag
 * and the DAO lock are shared by loading, editing, versioning, rule and rule-index calls made on
 * the same manager.
 */
public class OntologyStoreManager implements Importer, OntologyOperator,
		Versionable, Ruleable, RuleIndex {

	/**
	 * Value for checkConsistency that makes verifyConsistency return true at once, without merging
	 * any knowledge base, so the input is loaded with no check at all.
	 */
	public static final int WITHOUT_CHECK_CONSISTENCY = 0;
	
	/**
	 * Makes verifyConsistency call KnowledgeBaseUtil.merge with false as its last argument and
	 * accept the input only if isTBoxConsistent holds for the merged knowledge base.
	 */
	public static final int CHECK_CONSISTENCY_WITH_TBOX = 1;
	
	/**
	 * Makes verifyConsistency call merge with true and require both isABoxConsistent and
	 * isTBoxConsistent; any value other than 0, 1 or 2 makes it throw SORRuntimeException.
	 */
	public static final int CHECK_CONSISTENCY_WITH_TBOX_ABOX = 2; 
	
	private static Logger logger = Logger.getLogger(OntologyStoreManager.class);
	
	/**
	 * runStats compares against this strictly: an update count of 100000 leaves statistics alone,
	 * while 100001 triggers runStatsOnAllTables.
	 */
	private static final int statThreshold = 100000;

	/**
	 * Built in the constructor for the same store name as dao; every file, stream, model and
	 * single-line load goes through it.
	 */
	private OntologyLoader loader;

	/**
	 * Obtained once in the constructor from DAO.getInstance; it owns the lock, the JDBC
	 * transaction and the id keeper that the public methods drive in a fixed order.
	 */
	private DAO dao;

	/**
	 * Written by readyForLoading and read back by finishLoading; being one field, it only ever
	 * holds the value saved by the most recent readyForLoading call.
	 */
	private boolean oldAutoCommit;

	/**
	 * True from a successful startTransaction until the matching commit or rollback; while set,
	 * the public methods skip locking and committing and act inside the caller's transaction.
	 */
	private boolean inTransaction = false;

	/**
	 * Opens the store named "default" through the name constructor.
	 */
	public OntologyStoreManager() throws SORException {
		this("default");
	}

	/**
	 * Calls newOntologyStore before fetching the DAO and ignores its boolean, so the DAO and
	 * loader are built for the name whether the store was just created or already existed.
	 */
	public OntologyStoreManager(String name) throws SORException {
		newOntologyStore(name);
		dao = DAO.getInstance(name);
		loader = new OntologyLoader(name);
		inTransaction = false;
	}

	/**
	 * Static, so the map can be read without constructing a manager; no lock or transaction is
	 * taken here.
	 */
	public static HashMap<String, Integer> getKBNameMap() throws SORException {
		return DAO.getKBNameMap();
	}
	
	/**
	 * Static and lock-free; the constructor calls it for each name it opens, so opening a manager
	 * is enough to create a store.
	 */
	public static boolean newOntologyStore(String name) {
		return DAO.newOntologyStore(name);
	}
	
	public static boolean deleteOntologyStore(String name) {
		return DAO.deleteOntologyStore(name);
	}

	/**
	 * Returns true when constructing a manager for name succeeds, which also creates the store
	 * through newOntologyStore; the new instance is not stored in any field. On SORException the
	 * failure is logged and false returned.
	 */
	public boolean selectOntologyStore(String name) {
		try {
			new OntologyStoreManager(name);
			return true;
		} catch (SORException e) {
			logger.error(new StringBuilder(
					"Cannot switch ontology store with name: ").append(name)
					.append(".").toString(), e);
			return false;
		}
	}
	
	public int getDefaultOntologyStore() {
		return dao.getDefaultOntologyStore();
	}
	
	/**
	 * Does nothing unless Config.getConcurrencyMode() is true; the locked paths call it right
	 * after dao.lock() succeeds and before dao.startTransaction().
	 */
	private synchronized void synchronizeIdKeeper() throws SQLException {
		if (Config.getConcurrencyMode()) 
			dao.synchronizeIdKeeper();
	}
	
	/**
	 * Counterpart of synchronizeIdKeeper, likewise a no-op outside concurrency mode; the locked
	 * paths call it after their commit or rollback, including in error handlers, before the
	 * finally block releases the lock.
	 */
	private synchronized void updateIdKeeper() throws SQLException {
		if (Config.getConcurrencyMode())
			dao.updateIdKeeper();
	}

	/**
	 * Unlike getBatchMode this setter is not synchronized; the flag itself lives in the DAO, not
	 * in this manager.
	 */
	public void setBatchMode(boolean batchLoad) {
		dao.setBatchMode(batchLoad);
	}
	
	public synchronized boolean getBatchMode() {
		return dao.getBatchMode();
	}

	/**
	 * Never returns false: if the lock cannot be taken, it throws SORConcurrencyException. A call
	 * made while this manager's transaction is open waits for its commit or rollback. After
	 * success the lock stays held until commit or rollback, and the public methods skip their own
	 * locking while inTransaction is set.
	 */
	public synchronized boolean startTransaction()
			throws SORConcurrencyException, SQLException {
		// An interrupt is swallowed and the loop tests inTransaction again, so the thread keeps
		// waiting until commit or rollback clears the flag and calls notifyAll.
		while (inTransaction)
			try { wait(); } catch (InterruptedException e) {}
		// When lock() returns false no DAO state has changed yet, so the exception below leaves no
		// transaction to undo.
		if (dao.lock()) {
			synchronizeIdKeeper();
			dao.startTransaction();
			// Set only after the DAO transaction is open, so an SQLException from
			// synchronizeIdKeeper or dao.startTransaction leaves the flag false.
			inTransaction = true;
			return true;
		}
		throw new SORConcurrencyException("fail to start transaction");
	}

	/**
	 * Steps run in a fixed order: statistics may be refreshed, the DAO commits, the id keeper is
	 * updated, the lock is released, runStats is checked again, and only then is the flag cleared
	 * and threads waiting in startTransaction woken.
	 */
	public synchronized void commit() throws SORException,
			SORConcurrencyException {
		try {
			runStats();
			dao.commit();
			updateIdKeeper();
			dao.unlock();
			runStats();
			inTransaction = false;
			notifyAll();
		} catch (SQLException e) {
			try {
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			logger.error("fails to commit transaction", e);
			throw new SORException("fails to commit transaction", e);
		}
	}
	
	public void close() throws SORException {
		dao.closeAllDAO();
	}

	/**
	 * Same order as commit without the runStats calls: DAO rollback, id keeper update, unlock,
	 * clear the flag, wake waiting threads; an SQLException is handled the same way.
	 */
	public synchronized void rollback() throws SORException,
			SORConcurrencyException {
		try {
			dao.rollback();
			updateIdKeeper();
			dao.unlock();
			inTransaction = false;
			notifyAll();
		} catch (SQLException e) {
			try {
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			logger.error("fails to rollback transaction", e);
			throw new SORException("fails to rollback transaction", e);
		}
	}

	/**
	 * Read pattern shared by the listing methods: inside a caller's transaction the query just
	 * joins it; otherwise a short unlocked transaction wraps it and is rolled back on
	 * SQLException, any failure of that rollback being ignored so the original error is the one
	 * wrapped.
	 */
	public String[] getAllNamedGraphs() throws SORException {
		try {
			if (inTransaction)
				return dao.selectAllGraphs();
			dao.startTransaction();
			String[] graphs = dao.selectAllGraphs();
			dao.commit();
			return graphs;
		} catch (SQLException e) {
			logger.error("fails to get all named versions", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to get all named versions", e);
		}
	}
	
	/**
	 * Same unlocked read pattern as getAllNamedGraphs, returning the rule set list from
	 * dao.selectRuleSet().
	 */
	public String[] getAllRulesets() throws SORException {
		try {
			if (inTransaction)
				return dao.selectRuleSet();
			dao.startTransaction();
			String[] rulesets = dao.selectRuleSet();
			dao.commit();
			return rulesets;
		} catch (SQLException e) {
			logger.error("fails to get all named versions", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to get all named versions", e);
		}
	}
	
	/**
	 * Catches any Exception rather than only SQLException, so an unchecked failure of selectRule
	 * also reaches the caller as SORException after a rollback attempt.
	 */
	public String[] getAllRules() throws SORException {
		try {
			if (inTransaction)
				return dao.selectRule();
			dao.startTransaction();
			String[] rulesets = dao.selectRule();
			dao.commit();
			return rulesets;
		} catch (Exception e) {
			logger.error("fails to get all rules", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to get all rules", e);
		}
	}
	
	/**
	 * The target graph is validated by checkGraph before anything else. In a caller's transaction
	 * the input is checked and loaded with no lock or commit, and an inconsistent input triggers
	 * dao.rollback() and SORInconsistenceException. Otherwise the locked pattern runs, and the
	 * commit and the runStats check happen only when eodmModel returns true.
	 */
	public boolean loadEODMModel(OWLOntology onto, boolean isPureAbox,
			String graph, int checkConsistency) throws SORException,
			SORConcurrencyException {
		checkGraph(graph);
		if (inTransaction) {
			if (verifyConsistency(onto, graph, checkConsistency))
				return eodmModel(onto, isPureAbox, graph);
			else {
				try {
					dao.rollback();
				} catch (SQLException e) {}
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
		}
		try {
			// merge is handed dao, so the consistency check runs inside the same locked
			// transaction as the load that follows it; the lock is taken first, then the id keeper
			// synchronized, then the transaction started.
			if (!dao.lock())
				throw new SORConcurrencyException("fail to obtain lock...");
			synchronizeIdKeeper();
			dao.startTransaction();
			if (!verifyConsistency(onto, graph, checkConsistency)) {
				dao.rollback();
				updateIdKeeper();
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
			// False here means readyForLoading could not read or set auto-commit, or the loader
			// reported failure; either way the transaction is rolled back, the id keeper updated
			// and false returned with nothing kept.
			if (eodmModel(onto, isPureAbox, graph)) {
				dao.commit();
				updateIdKeeper();
				runStats();
				return true;
			} else {
				dao.rollback();
				updateIdKeeper();
				return false;
			}
		} catch (SORException e) {
			logger.error("fails to load ontology from EODM model", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from EODM mode", e);
		} catch (SQLException e) {
			logger.error("fails to load ontology from EODM model", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from EODM model", e);
		} finally {
			// Runs on every way out of the locked path, including the inconsistency throw and the
			// SORRuntimeException case.
			dao.unlock();
		}
	}

	/**
	 * Shared by the EODM and OWL-document loads. readyForLoading saves and may turn off
	 * auto-commit, the loader writes the model, and finishLoading in the finally block commits at
	 * database level and restores auto-commit even when the loader throws.
	 */
	private boolean eodmModel(OWLOntology onto, boolean isPureAbox,
			String graph) throws SORException {
		if (readyForLoading()) {
			try {
				return loader.loadEODMModel(onto, isPureAbox, graph);
			} catch (Exception e) {
				logger.error("fails to load ontology from EODM model", e);
				throw new SORException(
						"fails to load ontology from EODM model", e);
			} finally {
				finishLoading();
			}
		}
		// Reached only when readyForLoading failed; nothing was loaded and finishLoading is not
		// called, since auto-commit was never changed.
		return false;
	}
	
	/**
	 * Synchronized on this manager, so one consistency check runs at a time per instance. Example:
	 * with CHECK_CONSISTENCY_WITH_TBOX_ABOX, an input whose merged TBox is consistent but whose
	 * ABox is not makes this return false, and the caller then rolls back and throws
	 * SORInconsistenceException.
	 */
	private synchronized boolean verifyConsistency (OWLOntology ontology, 
			String graph, int checkConsistency) throws SORException {
		KnowledgeBase kb = null;
		switch(checkConsistency) {
		case WITHOUT_CHECK_CONSISTENCY:
			return true;
		case CHECK_CONSISTENCY_WITH_TBOX:
			// merge takes an array of graph URIs; only the single target graph is passed, wrapped
			// in a one-element array.
			kb = KnowledgeBaseUtil.merge(dao, new String[]{graph}, ontology, false);
			return KnowledgeBaseUtil.isTBoxConsistent(kb);
		case CHECK_CONSISTENCY_WITH_TBOX_ABOX:
			kb = KnowledgeBaseUtil.merge(dao, new String[]{graph}, ontology, true);
			if (KnowledgeBaseUtil.isABoxConsistent(kb) && KnowledgeBaseUtil.isTBoxConsistent(kb))
				return true;
			else
				return false;
		default:
			// SORRuntimeException is not a subclass of SORException (removeRuleSet catches the two
			// in one multi-catch), so it escapes the load methods' SORException and SQLException
			// handlers.
			throw new SORRuntimeException("Illegal argument for parameter checkConsistency: " + checkConsistency);
		}
	}

	/**
	 * Variant without an explicit graph: the ontology's own URI is the target and is not passed
	 * through checkGraph. Both paths are otherwise the same as in the graph variant above.
	 */
	public boolean loadEODMModel(OWLOntology onto, boolean isPureAbox, int checkConsistency)
			throws SORException, SORConcurrencyException {
		String graph = onto.getURI();
		if (inTransaction) {
			if (verifyConsistency(onto, graph, checkConsistency))
				return eodmModel(onto, isPureAbox, graph);
			else {
				try {
					dao.rollback();
				} catch (SQLException e) {}
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
		}
		try {
			if (!dao.lock())
				throw new SORConcurrencyException("fail to obtain lock...");
			synchronizeIdKeeper();
			dao.startTransaction();
			if (!verifyConsistency(onto, graph, checkConsistency)) {
				dao.rollback();
				updateIdKeeper();
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
			if (eodmModel(onto, isPureAbox, graph)) {
				dao.commit();
				updateIdKeeper();
				runStats();
				return true;
			} else {
				dao.rollback();
				updateIdKeeper();
				return false;
			}
		} catch (SORException e) {
			logger.error("fails to load ontology from EODM model", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from EODM mode", e);
		} catch (SQLException e) {
			logger.error("fails to load ontology from EODM model", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from EODM model", e);
		} finally {
			dao.unlock();
		}
	}

	/**
	 * Loads the N-Triple file straight into the graph with no consistency option. The antlr parser
	 * errors keep their own types and are rethrown unchanged after a rollback, while SORException
	 * and SQLException are wrapped in a new SORException.
	 */
	public boolean loadNTriple(String file, String graph)
			throws SORException, RecognitionException, TokenStreamException, SORConcurrencyException {
		checkGraph(graph);
		if (inTransaction) {
			return nTriple(file, graph);
		}
		try {
			if (!dao.lock())
				throw new SORConcurrencyException("fail to obtain lock...");
			synchronizeIdKeeper();
			dao.startTransaction();
			if (nTriple(file, graph)) {
				dao.commit();
				updateIdKeeper();
				runStats();
				return true;
			} else {
				dao.rollback();
				updateIdKeeper();
				return false;
			}
		} catch (SORException e) {
			logger.error("fails to load ontology from NTriple: " + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from NTriple" + file, e);
		} catch (SQLException e) {
			logger.error("fails to load ontology from NTriple: " + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from NTriple" + file, e);
		} catch (RecognitionException | TokenStreamException e) {
			logger.error("fails to load ontology from NTriple: " + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw e;
		} finally {
			dao.unlock();
		}
	}

	/**
	 * Catches only SORException, so RecognitionException and TokenStreamException pass through
	 * untouched to loadNTriple; finishLoading still runs for them because it sits in finally.
	 */
	private boolean nTriple(String file, String graph)
			throws SORException, RecognitionException, TokenStreamException {
		if (readyForLoading()) {
			try {
				return loader.loadNTriple(file, graph);
			} catch (SORException e) {
				logger.error("fails to load ontology from NTriple: " + file, e);
				throw new SORException(
						"fails to load ontology from NTriple: " + file, e);
			} finally {
				finishLoading();
			}
		}
		return false;
	}

	/**
	 * On the locked path parsing happens after the transaction starts, so a SORException from
	 * parsing is rolled back and wrapped like any load failure. In a caller's transaction the file
	 * is parsed first, and a parse failure propagates with no rollback here.
	 */
	public boolean loadOWLDocument(String file, boolean isPureAbox, String graph,int checkConsistency)
			throws SORException, SORConcurrencyException {
		
		checkGraph(graph);
		OWLOntology ontology = null;
		if (inTransaction) {
			ontology = loader.parse(file, isPureAbox, graph);
			if (verifyConsistency(ontology, graph, checkConsistency))
				return eodmModel(ontology, isPureAbox, graph);
			else {
				try {
					dao.rollback();
				} catch (SQLException e) {}
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			
			}
		}
		try {
			if (!dao.lock())
				throw new SORConcurrencyException("fail to obtain lock...");
			synchronizeIdKeeper();
			dao.startTransaction();
			ontology = loader.parse(file, isPureAbox, graph);
			if (!verifyConsistency(ontology, graph, checkConsistency)) {
				dao.rollback();
				updateIdKeeper();
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
			if (eodmModel(ontology, isPureAbox, graph)) {
				dao.commit();
				updateIdKeeper();
				runStats();
				return true;
			} else {
				dao.rollback();
				updateIdKeeper();
				return false;
			}
		} catch (SORException e) {
			logger.error("fails to load ontology from OWL document: " + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from OWL document: "
					+ file, e);
		} catch (SQLException e) {
			logger.error("fails to load ontology from OWL document: " + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from OWL document: "
					+ file, e);
		} finally {
			dao.unlock();
		}
	}

	/**
	 * The graph is taken from the parsed ontology's URI, so it is known only after parsing and is
	 * not validated by checkGraph.
	 */
	public boolean loadOWLDocument(String file, boolean isPureAbox,
			int checkConsistency) throws SORException,
			SORConcurrencyException {
		OWLOntology ontology = null;
		if (inTransaction) {
			ontology = loader.parse(file, isPureAbox);
			String graph = ontology.getURI();
			if (verifyConsistency(ontology, graph, checkConsistency))
				return eodmModel(ontology, isPureAbox, graph);
			else {
				try {
					dao.rollback();
				} catch (SQLException e) {}
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
		}
		try {
			if (!dao.lock())
				throw new SORConcurrencyException("fail to obtain lock...");
			synchronizeIdKeeper();
			dao.startTransaction();
			ontology = loader.parse(file, isPureAbox);
			String graph = ontology.getURI();
			if (!verifyConsistency(ontology, graph, checkConsistency)) {
				dao.rollback();
				updateIdKeeper();
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
			if (eodmModel(ontology, isPureAbox, graph)) {
				dao.commit();
				updateIdKeeper();
				runStats();
				return true;
			} else {
				dao.rollback();
				updateIdKeeper();
				return false;
			}
		} catch (SORException e) {
			logger.error("fails to load ontology from OWL document: " + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from OWL document: "
					+ file, e);
		} catch (SQLException e) {
			logger.error("fails to load ontology from OWL document: " + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from OWL document: "
					+ file, e);
		} finally {
			dao.unlock();
		}
	}

	/**
	 * Stream variant: xmlBase is handed to the parser together with the stream. The stream is read
	 * inside the transaction and is not closed by this method.
	 */
	public boolean loadOWLDocument(InputStream stream, String xmlBase,
			boolean isPureAbox, String graph,int checkConsistency)
			throws SORException, SORConcurrencyException {

		checkGraph(graph);
		OWLOntology ontology = null;
		if (inTransaction) {
			ontology = loader.parse(stream, xmlBase, isPureAbox, graph);
			if (verifyConsistency(ontology, graph, checkConsistency))
				return eodmModel(ontology, isPureAbox, graph);
			else {
				try {
					dao.rollback();
				} catch (SQLException e) {}
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
		}
		try {
			if (!dao.lock())
				throw new SORConcurrencyException("fail to obtain lock...");
			synchronizeIdKeeper();
			dao.startTransaction();
			ontology = loader.parse(stream, xmlBase, isPureAbox, graph);
			if (!verifyConsistency(ontology, graph, checkConsistency)) {
				dao.rollback();
				updateIdKeeper();
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
			if (eodmModel(ontology, isPureAbox, graph)) {
				dao.commit();
				updateIdKeeper();
				runStats();
				return true;
			} else {
				dao.rollback();
				updateIdKeeper();
				return false;
			}
		} catch (SORException e) {
			logger.error("fails to load ontology from OWL stream", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from OWL stream", e);
		} catch (SQLException e) {
			logger.error("fails to load ontology from OWL stream", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from OWL stream", e);
		} finally {
			dao.unlock();
		}
	}

	/**
	 * Same as the stream variant above, except that the graph is the parsed ontology's URI and
	 * checkGraph is not applied to it.
	 */
	public boolean loadOWLDocument(InputStream stream, String xmlBase,
			boolean isPureAbox, int checkConsistency) throws SORException,
			SORConcurrencyException {
		OWLOntology ontology = null;
		if (inTransaction) {
			ontology = loader.parse(stream, xmlBase, isPureAbox);
			String graph = ontology.getURI();
			if (verifyConsistency(ontology, graph, checkConsistency))
				return eodmModel(ontology, isPureAbox, graph);
			else {
				try {
					dao.rollback();
				} catch (SQLException e) {}
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
		}
		try {
			if (!dao.lock())
				throw new SORConcurrencyException("fail to obtain lock...");
			synchronizeIdKeeper();
			dao.startTransaction();
			ontology = loader.parse(stream, xmlBase, isPureAbox);
			String graph = ontology.getURI();
			if (!verifyConsistency(ontology, graph, checkConsistency)) {
				dao.rollback();
				updateIdKeeper();
				throw new SORInconsistenceException("The input OWLOntology is inconsistent with the content of the SOR");
			}
			if (eodmModel(ontology, isPureAbox, graph)) {
				dao.commit();
				updateIdKeeper();
				runStats();
				return true;
			} else {
				dao.rollback();
				updateIdKeeper();
				return false;
			}
		} catch (SORException e) {
			logger.error("fails to load ontology from OWL stream", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from OWL stream", e);
		} catch (SQLException e) {
			logger.error("fails to load ontology from OWL stream", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from OWL stream", e);
		} finally {
			dao.unlock();
		}
	}

	/**
	 * There is no consistency check for this format. prefix and file both go to the loader, and
	 * the log and error texts join them with no separator, e.g. prefix "p/" and file "a.txt"
	 * appear as "p/a.txt".
	 */
	public boolean loadTriple(String prefix, String file, String graph)
			throws SORException, SORConcurrencyException {
		checkGraph(graph);
		if (inTransaction) {
			return triple(prefix, file, graph);
		}
		try {
			if (!dao.lock())
				throw new SORConcurrencyException("fail to obtain lock...");
			synchronizeIdKeeper();
			dao.startTransaction();
			if (triple(prefix, file, graph)) {
				dao.commit();
				updateIdKeeper();
				runStats();
				return true;
			} else {
				dao.rollback();
				updateIdKeeper();
				return false;
			}
		} catch (SORException e) {
			logger.error("fails to load ontology from Triple: " + prefix + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from Triple: " + prefix + file, e);
		} catch (SQLException e) {
			logger.error("fails to load ontology from Triple: " + prefix + file, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to load ontology from Triple: " + prefix + file, e);
		} finally {
			dao.unlock();
		}
	}

	/**
	 * Same wrapper as nTriple: readyForLoading, the loader call, and finishLoading in finally;
	 * only SORException is caught and rewrapped.
	 */
	private boolean triple(String prefix, String file, String graph)
			throws SORException {
		if (readyForLoading()) {
			try {
				return loader.loadTriple(prefix, file, graph);
			} catch (SORException e) {
				logger.error("fails to load ontology from Triple: " + file, e);
				throw new SORException("fails to load ontology from Triple: "
						+ file, e);
			} finally {
				finishLoading();
			}
		}
		return false;
	}

	/**
	 * Saves the current auto-commit flag into oldAutoCommit before changing it, so finishLoading
	 * can restore it. Under Config.isWAS() auto-commit is left as it is. Returns false only when
	 * reading or setting the flag throws SQLException.
	 */
	private boolean readyForLoading() {
		try {
			oldAutoCommit = dao.getAutoCommit();
			if (!Config.isWAS())
				dao.setAutoCommit(false);
			return true;
		} catch (SQLException e) {
			logger.error("fails to set the commit status of DAO", e);
		}
		return false;
	}
	
	/**
	 * Called after successful locked loads and twice inside commit(); the single add and delete
	 * methods never call it.
	 */
	private void runStats() {
		// refresh table statistics once the update count passes the threshold
		if (dao.getUpdateCount() > statThreshold)
			dao.runStatsOnAllTables();
	}
	
	public void runStatsOnAllTables() {
		dao.runStatsOnAllTables();
	}
	
	/**
	 * Both overloads, one by Table and one by table name, go straight to the DAO without locking
	 * or a transaction.
	 */
	public void runStatsOnTable(Table table) {
		dao.runStats(table);
	}
	
	public void runStatsOnTable(String name) {
		dao.runStats(name);
	}
	
	/**
	 * Takes no lock and starts no transaction of its own; DAO exceptions pass straight to the
	 * caller.
	 */
	public void clearAllTables() throws SORException, SQLException {
		dao.clearAllTables();
	}

	/**
	 * dbCommit runs before auto-commit is restored, whatever the load's outcome. An SQLException
	 * here is only logged, so the caller still sees the load's own result.
	 */
	private void finishLoading() {
		try {
			dao.dbCommit();
			if (!Config.isWAS())
				dao.setAutoCommit(oldAutoCommit);
		} catch (SQLException e) {
			logger.error("fails to restore the commit status of DAO", e);
		}
	}

	/**
	 * Checked before any DAO call. lang must be non-null, and the empty string means no language
	 * tag. Examples: ("en", null) and ("", some type) pass; (null, anything) and ("en", some type)
	 * throw SORRuntimeException.
	 */
	private void literal(String lang, String type) {
		if (lang == null)
			throw new SORRuntimeException(
					"Language cannot be null! Use empty string instead!");
		if (!lang.equals("") && type != null)
			throw new SORRuntimeException(
					"A literal cannot have both language tag and datatype.");
	}

	/**
	 * Logs, rolls back and updates the id keeper, then returns false, so an SQLException in an add
	 * or delete method reaches the caller as a false result. Only when the rollback or the id
	 * keeper update itself fails is SORException thrown, carrying the original exception.
	 */
	private boolean handleException(String msg, Exception e) throws SORException {
		logger.error(msg, e);
		try {
			dao.rollback();
			updateIdKeeper();
			return false;
		} catch (SQLException e1) {
			throw new SORException(msg, e);
		}
	}
	
	/**
	 * Outside a transaction, a class the graph already holds is reported with false and the
	 * transaction rolled back. Inside one that check is skipped, and the result is true whenever
	 * createPrimitiveClass returns non-null.
	 */
	public boolean addClass(String clazz, String graph)
			throws SORException, SORConcurrencyException {
		try {
			AtomicConcept concept = null;

			checkGraph(graph);
			if (inTransaction) {
				concept = dao.createPrimitiveClass(clazz, dao
						.createGraph(graph));
				if (concept != null)
					return true;
				else
					return false;
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				Graph namedGraph = dao.createGraph(graph);
				concept = dao.checkPrimitiveClass(clazz, namedGraph,
						null);
				if (concept != null) {
					dao.rollback();
					updateIdKeeper();
					return false;
				}
				concept = dao.createPrimitiveClass(clazz, dao
						.createGraph(graph));
				dao.commit();
				updateIdKeeper();
				return (concept != null);
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException("fails to add a new class " + clazz + 
					" to named graph " + graph, e);
		}
	}

	/**
	 * Both classes are created on demand through createPrimitiveClass, so adding a subsumption can
	 * also add the two classes; the boolean returned is addSubClassOf's.
	 */
	public boolean addClassSubsumption(String subClazz, String superClazz,
			String graph) throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.addSubClassOf(dao.createPrimitiveClass(subClazz,
						namedGraph), dao.createPrimitiveClass(superClazz,
						namedGraph), namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.addSubClassOf(dao.createPrimitiveClass(subClazz,
						namedGraph), dao.createPrimitiveClass(superClazz,
						namedGraph), namedGraph);
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException("fails to add a new class subsumption"
					+ " between subclass " + subClazz + " and super class "
					+ superClazz + " to named graph" + graph, e);
		}
	}

	/**
	 * literal() runs before locking, so an invalid lang/type pair throws before any DAO work. The
	 * property is created with code 16, where the object-role variant passes 32, and the literal
	 * gets a datatype only when type is non-null.
	 */
	public boolean addDatatypeRoleAssertion(String s, String p, String lex,
			String lang, String type, String graph) throws SORException,
			SORConcurrencyException {
		try {
			checkGraph(graph);
			literal(lang, type);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.addRelationship(dao.createIndividual(
						s, namedGraph), dao.createProperty(p,
						(short) 16, namedGraph),
						dao.createLiteral(lex, lang, ((type == null) ? null
								: dao.createDatatype(type))), namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.addRelationship(dao.createIndividual(
						s, namedGraph), dao.createProperty(p,
						(short) 16, namedGraph),
						dao.createLiteral(lex, lang, ((type == null) ? null
								: dao.createDatatype(type))), namedGraph); 
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException(
					"fails to add a new datatype role asseriton " + " < " + s
							+ ", " + p + ", " + lex + "@" + lang
							+ " > to named graph " + graph, e);
		}
	}

	/**
	 * Same existence check as addClass: outside a transaction an individual already in the graph
	 * gives false after a rollback; inside one, a non-null result from createIndividual is enough
	 * for true.
	 */
	public boolean addIndividual(String ind, String graph) throws SORException,
			SORConcurrencyException {
		try {
			Individual individual = null;
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				individual = dao.createIndividual(ind, namedGraph);
				if (individual != null)
					return true;
				else
					return false;
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				individual = dao.checkIndividual(ind, namedGraph, null);
				if (individual != null) {
					dao.rollback();
					updateIdKeeper();
					return false;
				}
				individual = dao.createIndividual(ind, namedGraph);
				dao.commit();
				updateIdKeeper();
				return (individual != null);
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException("fails to add a new individual " + ind
					+ " to named graph " + graph, e);
		}
	}

	/**
	 * Subject and object are both created as individuals on demand and the property with code 32;
	 * unlike the datatype variant, no literal validation is needed.
	 */
	public boolean addObjectRoleAssertion(String s, String p, String o,
			String graph) throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.addRelationship(dao.createIndividual(
						s, namedGraph), dao.createProperty(p,
						(short) 32, namedGraph), 
						dao.createIndividual(o, namedGraph), namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.addRelationship(dao.createIndividual(
						s, namedGraph), dao.createProperty(p,
						(short) 32, namedGraph), 
						dao.createIndividual(o, namedGraph), namedGraph);
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException("fails to add a new object role assertion "
					+ "< " + s + ", " + p + ", " + o + " > to named graph "
					+ graph, e);
		}
	}

	/**
	 * Returns true whenever no SQLException occurs, because addInstanceOf's result is not used;
	 * both the individual and the class are created if they are absent.
	 */
	public boolean addTypeOfAssertion(String ind, String c, String graph)
			throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				dao.addInstanceOf(dao.createIndividual(ind, namedGraph),
						dao.createPrimitiveClass(c, namedGraph), namedGraph);
				return true;
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				dao.addInstanceOf(dao.createIndividual(ind, namedGraph),
						dao.createPrimitiveClass(c, namedGraph), namedGraph);
				dao.commit();
				updateIdKeeper();
			} finally {
				dao.unlock();
			}
			return true;
		} catch (SQLException e) {
			return handleException("fails to add a new typeOf assertion "
					+ "< " + ind + " typeOf " + c + " > to named graph "
					+ graph, e);
		}
	}
	
	/**
	 * Parses one triple line through the loader. In a caller's transaction loader.loadTriple is
	 * called directly, without readyForLoading and finishLoading. Outside one, SOR and parser
	 * errors are rolled back and rethrown as they are, while SQLException goes to handleException
	 * and becomes false.
	 */
	public boolean addTriple(String line, String graph) 
		throws SORConcurrencyException, RecognitionException, TokenStreamException, SORException {		
		try {
			checkGraph(graph);
			if (inTransaction) 
				return loader.loadTriple(line, graph);
				
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				boolean result = loader.loadTriple(line, graph);
				dao.commit();
				updateIdKeeper();
				return result;
			} catch (SORException | RecognitionException | TokenStreamException e) {
				dao.rollback();
				updateIdKeeper();
				throw e;
			} finally {
				dao.unlock();
			}			
		} catch (SQLException e) {
			return handleException("fails to add a triple: " + line + 
					" to named graph " + graph, e);
		}
	}

	/**
	 * The graph is resolved with createGraph, as in the add methods, and the outcome is whatever
	 * deletePrimitiveClass returns.
	 */
	public boolean deleteClass(String clazz, String graph)
			throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.deletePrimitiveClass(clazz, namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.deletePrimitiveClass(clazz, namedGraph);
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException("fails to delete a class " + clazz
					+ " from named graph " + graph, e);
		}
	}

	/**
	 * Unlike addClassSubsumption, both classes are looked up with checkPrimitiveClass, so nothing
	 * is created by a delete; the boolean comes from deleteSubClassOf.
	 */
	public boolean deleteClassSubsumption(String subClazz, String superClazz,
			String graph) throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.deleteSubClassOf(
								dao.checkPrimitiveClass(subClazz,
										namedGraph, null),
								dao.checkPrimitiveClass(superClazz,
										namedGraph, null), namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.deleteSubClassOf(
								dao.checkPrimitiveClass(subClazz,
										namedGraph, null),
								dao.checkPrimitiveClass(superClazz,
										namedGraph, null), namedGraph);
				dao.commit();
				updateIdKeeper();
				return result;
			} catch (SORException e) {
				// A term the graph does not hold: this call's own transaction is ended before the
				// error passes on, so the DAO lock is not left held.
				dao.rollback();
				updateIdKeeper();
				throw e;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException(
					"fails to delete a class subsumption between "
							+ " subclass " + subClazz + " and super class "
							+ superClazz + " from named graph " + graph, e);
		}
	}

	/**
	 * Every part is looked up rather than created: checkIndividual, checkProperty, checkLiteral,
	 * and checkDatatype only when type is non-null. literal() first rejects a null lang or a
	 * lang-plus-type pair.
	 */
	public boolean deleteDatatypeRoleAssertion(String s, String p,
			String lex, String lang, String type, String graph)
			throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			literal(lang, type);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.deleteRelationship(
								dao.checkIndividual(s, namedGraph,
										null),
								dao.checkProperty(p, namedGraph,
										null),
								dao.checkLiteral(lex, lang,
										(type == null) ? null : dao
												.checkDatatype(type)),
								namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.deleteRelationship(
						dao.checkIndividual(s, namedGraph, null),
						dao.checkProperty(p, namedGraph, null),
						dao.checkLiteral(lex, lang, (type == null) ? null : dao
								.checkDatatype(type)), namedGraph);
				dao.commit();
				updateIdKeeper();
				return result;
			} catch (SORException e) {
				// A term the graph does not hold: this call's own transaction is ended before the
				// error passes on, so the DAO lock is not left held.
				dao.rollback();
				updateIdKeeper();
				throw e;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException(
					"fails to delete a datatype role assertion " + " < " + s
							+ ", " + p + ", " + lex + "@" + lang
							+ " > from " + "named graph " + graph, e);
		}
	}

	/**
	 * Identifies the individual through dao.createURI(ind) rather than a check* lookup, then
	 * deletes it from the graph; the boolean comes from deleteIndividual.
	 */
	public boolean deleteIndividual(String ind, String graph)
			throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.deleteIndividual(dao.createURI(ind), namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.deleteIndividual(dao.createURI(ind),
						namedGraph);
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException("fails to delete an individual " + ind
					+ " from " + "named graph " + graph, e);
		}
	}

	/**
	 * Subject, property and object are looked up with check* calls, never created, and the one
	 * relationship linking them is deleted.
	 */
	public boolean deleteObjectRoleAssertion(String s, String p, String o,
			String graph) throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.deleteRelationship(
								dao.checkIndividual(s, namedGraph,
										null),
								dao.checkProperty(p, namedGraph,
										null),
								dao.checkIndividual(o, namedGraph,
										null), namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.deleteRelationship(
						dao.checkIndividual(s, namedGraph, null), 
						dao.checkProperty(p, namedGraph, null),
						dao.checkIndividual(o, namedGraph, null), namedGraph);
				dao.commit();
				updateIdKeeper();
				return result;
			} catch (SORException e) {
				// A term the graph does not hold: this call's own transaction is ended before the
				// error passes on, so the DAO lock is not left held.
				dao.rollback();
				updateIdKeeper();
				throw e;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException("fails to delete object role assertion "
					+ "< " + s + ", " + p + ", " + o + " > from named graph "
					+ graph, e);
		}
	}

	/**
	 * Looks up the individual and the class without creating them and removes the instance-of link
	 * between them; the boolean is deleteInstanceOf's.
	 */
	public boolean deleteTypeOfAssertion(String ind, String c, String graph)
			throws SORException, SORConcurrencyException {
		try {
			checkGraph(graph);
			Graph namedGraph = null;
			if (inTransaction) {
				namedGraph = dao.createGraph(graph);
				return dao.deleteInstanceOf(
								dao.checkIndividual(ind, namedGraph,
										null),
								dao.checkPrimitiveClass(c, namedGraph,
										null), namedGraph);
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				namedGraph = dao.createGraph(graph);
				boolean result = dao.deleteInstanceOf(
						dao.checkIndividual(ind, namedGraph, null), 
						dao.checkPrimitiveClass(c, namedGraph, null), namedGraph);
				dao.commit();
				updateIdKeeper();
				return result;
			} catch (SORException e) {
				// A term the graph does not hold: this call's own transaction is ended before the
				// error passes on, so the DAO lock is not left held.
				dao.rollback();
				updateIdKeeper();
				throw e;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			return handleException("fails to delete a typeOf assertion "
					+ "< " + ind + " typeOf " + c + " > from named graph "
					+ graph, e);
		}
	}

	/**
	 * Rejects null, empty and whitespace-only URIs: for example "  " trims to "" and throws. Any
	 * other string passes, since no URI syntax is checked.
	 */
	private void checkGraph(String graph) throws SORException {
		if (graph == null || graph.trim().equals("")) 
			throw new SORException("A valid URI of named graph must be given!");
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.Versionable#createVersion(java.lang.String)
	 */
	public Version createVersion(String name) throws SORException,
			SORConcurrencyException {
		// Same locked pattern as the add methods; the version gets the given name and null for the
		// last two createVersion arguments. On SQLException it rolls back and updates the id
		// keeper, ignoring a failure of that cleanup, then wraps the error.
		try {
			if (inTransaction)
				return dao.createVersion(name, dao.getSystemTime(), null, null);
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				Version nv = dao.createVersion(name, System.currentTimeMillis(), null, null);
				dao.commit();
				updateIdKeeper();
				return nv;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			logger.error("fails to create named version " + name, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to create named version " + name, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.Versionable#createVersion(java.lang.String, long)
	 */
	public Version createVersion(String name, long time) throws SORException,
			SORConcurrencyException {
		// The caller supplies the timestamp, which is passed unchanged on both paths; otherwise
		// this follows the name-only variant.
		try {
			if (inTransaction)
				return dao.createVersion(name, time, null, null);
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				Version nv = dao.createVersion(name, time, null, null);
				dao.commit();
				updateIdKeeper();
				return nv;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			logger.error("fails to create named version " + name + 
					" at timestamp " + time, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to create named version " + name + 
					" at timestamp " + time, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.Versionable#createVersion(long)
	 */
	public Version createVersion(long time) throws SORException {
		// Passes a null name with the given time; no lock or transaction is taken here, and an
		// SQLException yields null instead of an exception.
		try {
			return dao.createVersion(null, time, null, null);
		} catch (SQLException e) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.Versionable#deleteVersion(java.lang.String)
	 */
	public boolean deleteVersion(String name) throws SORException,
			SORConcurrencyException {
		// Returns true whenever deleteVersion does not throw, because the DAO call returns nothing
		// that is inspected here.
		try {
			if (inTransaction) {
				dao.deleteVersion(name);
				return true;
			}
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				dao.deleteVersion(name);
				dao.commit();
				updateIdKeeper();
			} finally {
				dao.unlock();
			}
			return true;
		} catch (SQLException e) {
			logger.error("fails to delete named version " + name, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to delete named version " + name, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.Versionable#getVersion(java.lang.String)
	 */
	public Version getVersion(String name) throws SORException {
		// Lookup by name in the unlocked read pattern; whatever selectVersion returns, null
		// included, is passed back to the caller.
		try {
			if (inTransaction)
				return dao.selectVersion(name);
			dao.startTransaction();
			Version nv = dao.selectVersion(name);
			dao.commit();
			return nv;
		} catch (SQLException e) {
			logger.error("fails to get named version " + name, e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to get named version " + name, e);
		}
	}

	public Version[] getVersion() throws SORException {
		try {
			if (inTransaction)
				return dao.selectVersion();
			dao.startTransaction();
			Version[] nv = dao.selectVersion();
			dao.commit();
			return nv;
		} catch (SQLException e) {
			logger.error("fails to get all named versions", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fails to get all named versions", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.Ruleable#addRule(com.ibm.iodt.sor.rule.Rule)
	 */
	public boolean addRule(Rule rule) throws SORException, SORConcurrencyException {
		// Stores the rule under its URI in serialized form. The broad Exception catch means a
		// SORConcurrencyException from a failed lock, or an error from serialize, reaches the
		// caller wrapped in SORException after a rollback attempt.
		try {
			if (inTransaction)
				return dao.createRule(rule.getURI(), rule.serialize());
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				boolean result = dao.createRule(rule.getURI(), rule.serialize());
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (Exception e) {
			logger.error("fail to add rule", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to add rule", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.Ruleable#addRuleSet(com.ibm.iodt.sor.rule.RuleSet)
	 */
	public boolean addRuleSet(RuleSet ruleSet) throws SORException, SORConcurrencyException {
		// Passes the set's URI and its rules to the DAO in one call, with the same broad Exception
		// catch as addRule.
		try {
			if (inTransaction)
				return dao.createRuleSet(ruleSet.getURI(), ruleSet.getRule());
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				boolean result = dao.createRuleSet(ruleSet.getURI(), ruleSet.getRule());
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (Exception e) {
			logger.error("fail to add rule set", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to add rule set", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.Ruleable#addRuleToRuleSet(java.lang.String, java.lang.String[])
	 */
	public boolean addRuleToRuleSet(String uri, String... ruleURI) 
		throws SORException, SORConcurrencyException {
		// A null or empty rule list is rejected before any locking; uri itself is not validated
		// here.
		if (ruleURI == null || ruleURI.length == 0)
			throw new SORException("The URIs of rules should not be null!");
		try {
			if (inTransaction)
				return dao.addRuleToRuleSet(uri, ruleURI);
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				boolean result = dao.addRuleToRuleSet(uri, ruleURI);
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (Exception e) {
			logger.error("fail to add rule into rule set", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to add rule into rule set", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.Ruleable#getRule(java.lang.String)
	 */
	public Rule getRule(String uri) throws SORException {
		// Unlocked read pattern; any Exception, not only SQLException, leads to a rollback attempt
		// and a SORException.
		try {
			if (inTransaction)
				return dao.selectRule(uri);
			dao.startTransaction();
			Rule result = dao.selectRule(uri);
			dao.commit();
			return result;
		} catch (Exception e) {
			logger.error("fail to get rule", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to get rule", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.Ruleable#getRuleSet(java.lang.String)
	 */
	public RuleSet getRuleSet(String uri) throws SORException {
		try {
			if (inTransaction)
				return dao.selectRuleSet(uri);
			dao.startTransaction();
			RuleSet result = dao.selectRuleSet(uri);
			dao.commit();
			return result;
		} catch (Exception e) {
			logger.error("fail to get rule set", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to get rule set", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.Ruleable#removeRule(java.lang.String)
	 */
	public boolean removeRule(String uri) throws SORException, SORConcurrencyException {
		// The inner handler rolls back on SORException and rethrows it unchanged, while
		// SQLException reaches the outer handler and is wrapped; other exception types get no
		// rollback here.
		try {
			if (inTransaction)
				return dao.deleteRule(uri);
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				boolean result = dao.deleteRule(uri);
				dao.commit();
				updateIdKeeper();
				return result;
			} catch (SORException e) {
				dao.rollback();
				updateIdKeeper();
				throw e;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			logger.error("fail to remove rule", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to remove rule", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.Ruleable#removeRuleFromRuleSet(java.lang.String, java.lang.String[])
	 */
	public boolean removeRuleFromRuleSet(String uri, String... ruleURI) 
		throws SORException, SORConcurrencyException {
		// Same argument check and broad Exception catch as addRuleToRuleSet.
		if (ruleURI == null || ruleURI.length == 0)
			throw new SORException("The URIs of rules should not be null!");
		try {
			if (inTransaction)
				return dao.removeRuleFromRuleSet(uri, ruleURI);
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				boolean result = dao.removeRuleFromRuleSet(uri, ruleURI);
				dao.commit();
				updateIdKeeper();
				return result;
			} finally {
				dao.unlock();
			}
		} catch (Exception e) {
			logger.error("fail to remove rule from rule set", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to remove rule from rule set", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.Ruleable#removeRuleSet(java.lang.String)
	 */
	public boolean removeRuleSet(String uri) throws SORException,
			SORConcurrencyException {
		// Unlike removeRule, a SORRuntimeException from deleteRuleSet is also rolled back before
		// being rethrown.
		try {
			if (inTransaction)
				return dao.deleteRuleSet(uri);
			
			try {
				if (!dao.lock())
					throw new SORConcurrencyException("fail to obtain lock...");
				synchronizeIdKeeper();
				dao.startTransaction();
				boolean result = dao.deleteRuleSet(uri);
				dao.commit();
				updateIdKeeper();
				return result;
			} catch (SORException | SORRuntimeException e) {
				dao.rollback();
				updateIdKeeper();
				throw e;
			} finally {
				dao.unlock();
			}
		} catch (SQLException e) {
			logger.error("fail to remove rule set", e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to remove rule set", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.RuleIndex#createRuleIndex(java.lang.String, java.lang.String[])
	 */
	public boolean createRuleIndex(String rulesetURI, String... graphURIs) 
		throws SORException, SORConcurrencyException {
		// Returns true on any normal completion, since the DAO call returns nothing that is
		// inspected. The graph list must be non-empty, and the rule set URI is passed through
		// without validation.
		if (graphURIs == null || graphURIs.length == 0)
			throw new SORException("The URIs of named graph should not be null!");
		try {
			if (inTransaction)
				dao.createRuleIndex(rulesetURI, graphURIs);
			else {
				try {
					if (!dao.lock())
						throw new SORConcurrencyException("fail to obtain lock...");
					synchronizeIdKeeper();
					dao.startTransaction();
					dao.createRuleIndex(rulesetURI, graphURIs);
					dao.commit();
					updateIdKeeper();
				} catch (SORException e) {
					dao.rollback();
					updateIdKeeper();
					throw e;
				} finally {
					dao.unlock();
				}
			}
			return true;
		} catch (SQLException e) {
			logger.error("fail to create rule index of " + rulesetURI 
					+ " on " + toGraphURIString(graphURIs), e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to create rule index of " + rulesetURI 
					+ " on " + toGraphURIString(graphURIs), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.RuleIndex#removeAllRuleIndex(java.lang.String[])
	 */
	public boolean removeAllRuleIndex(String... graphURIs) 
		throws SORException, SORConcurrencyException {
		// Overload taking graph URIs; a call with one string argument, such as
		// removeAllRuleIndex("x"), binds to the single-String overload below, because a
		// fixed-arity match is chosen before varargs.
		if (graphURIs == null || graphURIs.length == 0)
			throw new SORException("The URIs of named graph should not be null!");
		try {
			if (inTransaction)
				dao.removeAllRuleIndex(graphURIs);
			else {
				try {
					if (!dao.lock())
						throw new SORConcurrencyException("fail to obtain lock...");
					synchronizeIdKeeper();
					dao.startTransaction();
					dao.removeAllRuleIndex(graphURIs);
					dao.commit();
					updateIdKeeper();
				} catch (SORException e) {
					dao.rollback();
					updateIdKeeper();
					throw e;
				} finally {
					dao.unlock();
				}
			}
			return true;
		} catch (SQLException e) {
			logger.error("fail to remove all rule indice on "
					+ toGraphURIString(graphURIs), e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to remove all rule indice on "
					+ toGraphURIString(graphURIs), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.RuleIndex#removeAllRuleIndex(java.lang.String)
	 */
	public boolean removeAllRuleIndex(String rulesetURI) 
		throws SORException, SORConcurrencyException {
		// Also rolls back on SORRuntimeException before rethrowing, in the same way as
		// removeRuleSet.
		try {
			if (inTransaction)
				dao.removeAllRuleIndex(rulesetURI);
			else {
				try {
					if (!dao.lock())
						throw new SORConcurrencyException("fail to obtain lock...");
					synchronizeIdKeeper();
					dao.startTransaction();
					dao.removeAllRuleIndex(rulesetURI);
					dao.commit();
					updateIdKeeper();
				} catch (SORException | SORRuntimeException e) {
					dao.rollback();
					updateIdKeeper();
					throw e;
				} finally {
					dao.unlock();
				}
			}
			return true;
		} catch (SQLException e) {
			logger.error("fail to remove all rule indice of "
					+ rulesetURI, e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to remove all rule indice of "
					+ rulesetURI, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.rule.RuleIndex#removeRuleIndex(java.lang.String, java.lang.String[])
	 */
	public boolean removeRuleIndex(String rulesetURI, String... graphURIs) 
		throws SORException, SORConcurrencyException {
		// Validation and transaction handling match createRuleIndex; the result is true whenever
		// no exception escapes.
		if (graphURIs == null || graphURIs.length == 0)
			throw new SORException("The URIs of named graph should not be null!");
		try {
			if (inTransaction)
				dao.removeRuleIndex(rulesetURI, graphURIs);
			else {
				try {
					if (!dao.lock())
						throw new SORConcurrencyException("fail to obtain lock...");
					synchronizeIdKeeper();
					dao.startTransaction();
					dao.removeRuleIndex(rulesetURI, graphURIs);
					dao.commit();
					updateIdKeeper();
				} catch (SORException e) {
					dao.rollback();
					updateIdKeeper();
					throw e;
				} finally {
					dao.unlock();
				}
			}
			return true;
		} catch (SQLException e) {
			logger.error("fail to remove rule index of "
					+ rulesetURI + " on " + toGraphURIString(graphURIs), e);
			try {
				dao.rollback();
				updateIdKeeper();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to remove rule index of "
					+ rulesetURI + " on " + toGraphURIString(graphURIs), e);
		}
	}
	
	/**
	 * Joins URIs with single spaces and no trailing space: {"g1","g2"} gives "g1 g2" and an empty
	 * array gives "". It is used only in log and error messages.
	 */
	private String toGraphURIString(String... graphURIs) {
		String result = new String();
		int size = graphURIs.length;
		for (int i = 0; i < size; i++) {
			if (i == size - 1)
				result += graphURIs[i];
			else
				result += (graphURIs[i] + " ");
		}
		return result;
	}
	
	/**
	 * The graph must already exist: it is looked up with checkGraph rather than created, and a
	 * missing one throws SORRuntimeException. A null version passes null on to checkTermByURI;
	 * otherwise the named version is selected first. The result is true when at least one entity
	 * matches.
	 */
	public boolean checkTermByURI(String uri, String graph, String version) throws SORException {
		try {
			if (inTransaction) {
				Graph g = dao.checkGraph(graph);
				if (g == null)
					throw new SORRuntimeException("No such graph is found: " + graph);
				Version v = (version == null) ? null : dao
				.selectVersion(version);
				if (dao.checkTermByURI(uri, g, v).length != 0)
					return true;
				else
					return false;
			}
			dao.startTransaction();
			Graph g = dao.checkGraph(graph);
			if (g == null)
				throw new SORRuntimeException("No such graph is found: " + graph);
			Version v = (version == null) ? null : dao
					.selectVersion(version);
			Entity[] result = dao.checkTermByURI(uri, g, v);
			dao.commit();
			if (result.length != 0)
				return true;
			else
				return false;
		} catch (SQLException e) {
			logger.error("fail to get all classes", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to get all classes", e);
		}
	}
	
	/**
	 * Read wrapper around listAllClasses using the unlocked read pattern.
	 */
	public String[] getAllClasses() throws SORException {
		try {
			if (inTransaction)
				return listAllClasses();
			dao.startTransaction();
			String[] result = listAllClasses();
			dao.commit();
			return result;
		} catch (SQLException e) {
			logger.error("fail to get all classes", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to get all classes", e);
		}
	}
	
	/**
	 * For each stored graph, lists its classes with a null version and maps each class ID back to
	 * a URI. The results are concatenated in graph order with no de-duplication.
	 */
	private String[] listAllClasses() throws SQLException, SORException {
		ArrayList<String> classList = new ArrayList<String>();
		Collection<Concept> list = null;
		String[] graphs = dao.selectAllGraphs();
		int size = graphs.length;
		for (int i = 0; i < size; i++) {
			list = dao.listClasses(dao.checkGraph(graphs[i]), 
					null);
			for (Concept c : list)
				classList.add(dao.selectURI(c.getID()));
		}
		String[] result = new String[classList.size()];
		return classList.toArray(result);
	}
	
	/**
	 * Copies each datatype's URI into an array sized to the collection, in iterator order; the
	 * same loop runs in both paths.
	 */
	public String[] getAllDatatypes() throws SORException {
		try {
			if (inTransaction) {
				Collection<Datatype> list = dao.listDatatypes();
				int index = 0;
				int size = list.size();
				String[] result = new String[size];
				Iterator<Datatype> it = list.iterator();
				while (it.hasNext()) {
					result[index] = it.next().getURI();
					index++;
				}
				return result;
			}
			dao.startTransaction();
			Collection<Datatype> list = dao.listDatatypes();
			int index = 0;
			int size = list.size();
			String[] result = new String[size];
			Iterator<Datatype> it = list.iterator();
			while (it.hasNext()) {
				result[index] = it.next().getURI();
				index++;
			}
			dao.commit();
			return result;
		} catch (SQLException e) {
			logger.error("fail to get all datatypes", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to get all datatypes", e);
		}
	}
	
	/**
	 * The transaction path depends on toArray filling the exactly sized array in place, so
	 * returning result afterwards gives the filled array.
	 */
	public String[] getAllIndividuals() throws SORException {
		try {
			if (inTransaction) {
				Collection<String> list = dao.listIndividuals();
				String[] result = new String[list.size()];
				return list.toArray(result);
			}
			dao.startTransaction();
			Collection<String> list = dao.listIndividuals();
			String[] result = new String[list.size()];
			list.toArray(result);
			dao.commit();
			return result;
		} catch (SQLException e) {
			logger.error("fail to get all datatypes", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to get all datatypes", e);
		}
	}
	
	public String[] getAllProperties() throws SORException {
		try {
			if (inTransaction)
				return listAllProperties();
			dao.startTransaction();
			String[] result = listAllProperties();
			dao.commit();
			return result;
		} catch (SQLException e) {
			logger.error("fail to get all properties", e);
			try {
				dao.rollback();
			} catch (SQLException e1) {
			}
			throw new SORException("fail to get all properties", e);
		}
	}
	
	/**
	 * Same per-graph walk as listAllClasses, mapping property IDs to URIs, with no de-duplication
	 * across graphs.
	 */
	private String[] listAllProperties() throws SQLException, SORException {
		ArrayList<String> propertyList = new ArrayList<String>();
		Collection<Property> list = null;
		String[] graphs = dao.selectAllGraphs();
		int size = graphs.length;
		for (int i = 0; i < size; i++) {
			list = dao.listProperties(dao.checkGraph(graphs[i]), null);
			for (Property p : list)
				propertyList.add(dao.selectURI(p.getID()));
		}
		String[] result = new String[propertyList.size()];
		return propertyList.toArray(result);
	}
}
