package com.ibm.iodt.sor.rule;

import static com.ibm.iodt.sor.rule.RuleIndexJobTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.ibm.iodt.sor.OntologyStoreManager;

/** Removing one of two indexes on a graph, then both forms of removeAllRuleIndex. */
public class RuleIndexRemovalTest {
	@Test
	public void removal() throws Exception {
		OntologyStoreManager m = load("ruleindexremoval");
		m.createRuleIndex(null, G);
		m.createRuleIndex(SET, G);
		assertTrue(affiliated(FP0).contains(U0));
		// the index without a rule set stays
		assertTrue(m.removeRuleIndex(SET, G));
		assertTrue(affiliated(FP0).isEmpty());
		assertTrue(persons().contains(GS0));
		assertTrue(over(GROUP).contains(U0));

		m.createRuleIndex(SET, G);
		assertTrue(affiliated(FP0).contains(U0));
		assertTrue(m.removeAllRuleIndex(SET));
		assertTrue(affiliated(FP0).isEmpty());
		assertTrue(persons().contains(GS0));
		assertTrue(m.removeAllRuleIndex(new String[] {G}));
		assertFalse(persons().contains(GS0));
		assertFalse(over(GROUP).contains(U0));
		m.close();
	}
}
