package com.ibm.iodt.sor.rule;

import static com.ibm.iodt.sor.rule.RuleIndexJobTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.ibm.iodt.sor.OntologyStoreManager;

/** Two indexes on one graph: removing one, creating one again over itself, then both forms of removeAllRuleIndex. */
public class RuleIndexLifecycleTest {
	@Test
	public void lifecycle() throws Exception {
		OntologyStoreManager m = load("ruleindexlifecycle");
		m.createRuleIndex(null, G);
		m.createRuleIndex(SET, G);
		assertTrue(affiliated(FP0).contains(U0));
		// the index without a rule set stays
		assertTrue(m.removeRuleIndex(SET, G));
		assertTrue(affiliated(FP0).isEmpty());
		assertTrue(persons().contains(GS0));
		assertTrue(over(GROUP).contains(U0));

		m.createRuleIndex(SET, G);
		assertTrue(m.createRuleIndex(SET, G));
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
