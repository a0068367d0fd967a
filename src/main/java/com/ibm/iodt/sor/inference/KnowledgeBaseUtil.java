package com.ibm.iodt.sor.inference;

import aterm.ATermAppl;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.eodm.owl.OWLOntology;
import org.mindswap.pellet.KnowledgeBase;

/**
 * A utility class to translate TBox and ABox axioms within SOR to Pellet's KB
 * and to check ABox/TBox consistency using Pellet
 *
 */

public final class KnowledgeBaseUtil{
    /**
     * Both translators are shared instances across all callers of this class.
     */
    private static Eodm2KbTranslator eodm2KbTranslator=Eodm2KbTranslator.getInstance();
    private static PelletLoader sor2KbTranslator=PelletLoader.getInstance();

    private KnowledgeBaseUtil(){

    }

    /**
     * Get DAO instance
     * @param kb, the name of triple store
     * @return the DAO of the triple store
     * @throws SORException if fails to get DAO
     */
    public static DAO dao(String kb) throws SORException{
        // The DAO is looked up by triple store name on every call.
        return DAO.getInstance(kb);
    }

    /**
     * Translate a EODM OWLOntology object into a KnowledgeBase object
     * @param ontology, EODM OWLOntology instance
     * @param loadAbox, a flag. if true, including ABox axioms and TBox axioms, otherwise including
     * only TBox axioms
     * @return the translated KnowledgeBase
     * @throws SORException if fails to translate ontology into knowledgebase
     */
    public static KnowledgeBase translate(OWLOntology ontology,boolean loadAbox) throws SORException{
        try{
            KnowledgeBase kb=new KnowledgeBase();
            // The translator's state is cleared so mappings from an earlier ontology do not carry
            // into this new, empty KnowledgeBase.
            eodm2KbTranslator.clear();
            return eodm2KbTranslator.translate(kb,ontology,loadAbox);
        }
        catch(SQLException se){
            throw new SORException("Error happens during translating OWLOntology into KnowledgeBase",se);
        }
    }

    /**
     * Get a KnowledgeBase instance containing TBox and(or) ABox axioms of
     * the specified graphs by graph names
     * @param kb, the name of triple store
     * @param graphs, a list of named graphs' names to be loaded to Pellet
     * @param loadAbox, a flag. if true, including ABox axioms and TBox axioms, otherwise including
     * only TBox axioms
     * @return the KnowledgeBase instance
     * @throws SORException if fails to get KnowledgeBase instance
     */
    public static KnowledgeBase translate(String kb,String[] graphs,boolean loadAbox) throws SORException{
        return sor2KbTranslator.sorToKnowledgeBase(dao(kb),graphs,loadAbox);
    }

    /**
     * Get a KnowledgeBase instance containing TBox and(or) ABox axioms of
     * the specified graphs by graph names
     * @param dao, the DAO of the triple store where active graphs resides
     * @param graphs, a list of named graphs' names to be loaded to Pellet
     * @param loadAbox, a flag. if true, including ABox axioms and TBox axioms, otherwise including
     * only TBox axioms
     * @return the KnowledgeBase instance
     * @throws SORException if fails to get KnowledgeBase instance
     */
    public static KnowledgeBase translate(DAO dao,String[] graphs,boolean loadAbox) throws SORException{
        return sor2KbTranslator.sorToKnowledgeBase(dao,graphs,loadAbox);
    }

    /**
     * Merge a copy of a KnowledgeBase object with a EODM OWLOntology object into a KnowledgeBase object
     * @param kb, a KnowledgeBase instance
     * @param ontology, EODM OWLOntology instance
     * @param loadAbox, a flag. if true, including ABox axioms and TBox axioms, otherwise including
     * only TBox axioms
     * @return the merged KnowledgeBase
     * @throws SORException if fails to merge ontology into knowledgebase
     */
    public static KnowledgeBase merge(KnowledgeBase kb,OWLOntology ontology,boolean loadAbox) throws SORException{
        try{
            KnowledgeBase copy=null;
            // The caller's KnowledgeBase is only copied, never changed. For a TBox-only merge,
            // copy(true) is used, which gives a copy without the original's ABox.
            if(loadAbox)
                copy=kb.copy();
            else
                copy=kb.copy(true);
            // Unlike translate(OWLOntology, boolean), this does not clear the translator first.
            return eodm2KbTranslator.translate(copy,ontology,loadAbox);
        }
        catch(SQLException se){
            throw new SORException("Error happens during merging OWLOntology into KnowledgeBase",se);
        }
    }

    /**
     * Merge a KnowledgeBase instance containing TBox and(or) ABox axioms of
     * the specified graphs by graph names with a EODM OWLOntology object into a KnowledgeBase object
     * @param kb, the name of triple store
     * @param graphs, a list of named graphs' names to be loaded to Pellet
     * @param ontology, EODM OWLOntology instance
     * @param loadAbox, a flag. if true, including ABox axioms and TBox axioms, otherwise including
     * only TBox axioms
     * @return the merged KnowledgeBase
     * @throws SORException if fails to merge ontology into knowledgebase
     */
    public static KnowledgeBase merge(String kb,String[] graphs,OWLOntology ontology,boolean loadAbox) throws SORException{
        try{
            // The KnowledgeBase built from the graphs is new, so the ontology is translated into
            // it directly without copying.
            KnowledgeBase translated=sor2KbTranslator.sorToKnowledgeBase(dao(kb),graphs,loadAbox);
            return eodm2KbTranslator.translate(translated,ontology,loadAbox);
        }
        catch(SQLException se){
            throw new SORException("Error happens during translating OWLOntology into KnowledgeBase",se);
        }
    }

    /**
     * Merge a KnowledgeBase instance containing TBox and(or) ABox axioms of
     * the specified graphs by graph names with a EODM OWLOntology object into a KnowledgeBase object
     * @param dao, the DAO of the triple store where active graphs resides
     * @param graphs, a list of named graphs' names to be loaded to Pellet
     * @param ontology, EODM OWLOntology instance
     * @param loadAbox, a flag. if true, including ABox axioms and TBox axioms, otherwise including
     * only TBox axioms
     * @return the merged KnowledgeBase
     * @throws SORException if fails to merge ontology into knowledgebase
     */
    public static KnowledgeBase merge(DAO dao,String[] graphs,OWLOntology ontology,boolean loadAbox) throws SORException{
        try{
            KnowledgeBase translated=sor2KbTranslator.sorToKnowledgeBase(dao,graphs,loadAbox);
            return eodm2KbTranslator.translate(translated,ontology,loadAbox);
        }
        catch(SQLException se){
            throw new SORException("Error happens during translating OWLOntology into KnowledgeBase",se);
        }
    }

    /**
     * Checks KnowledgeBase TBox consistency
     * @param kb, a KnowledgeBase instance
     * @return false      if some class of the KnowledgeBase is unsatisfiable, true otherwise
     */
    public static boolean isTBoxConsistent(KnowledgeBase kb){
        ATermAppl cls=null;
        Set<ATermAppl> set=kb.getClasses();
        // This stops at the first unsatisfiable class. A KnowledgeBase with no classes counts as
        // consistent.
        for(Iterator<ATermAppl> iter=set.iterator();iter.hasNext();)
        {
            cls=(ATermAppl)iter.next();
            if(!kb.isSatisfiable(cls)) return false;
        }
        return true;
    }

    /**
     * Checks KnowledgeBase ABox consistency
     * @param kb, a KnowledgeBase instance
     * @return false      if KnowledgeBase is inconsistent by ABox, true otherwise
     */
    public static boolean isABoxConsistent(KnowledgeBase kb){
        // This relies on Pellet's overall consistency check, which covers the TBox as well as the
        // ABox.
        return kb.isConsistent();
    }
}
