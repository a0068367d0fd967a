/*
 * Exercises the manager's rule storage. Rules are added and read back, compared by their
 * serialized text, grouped into a rule set, and then taken apart in the order the manager allows.
 * affiliation builds the two-atom rule that the rule-index tests load as well.
 */
package com.ibm.iodt.sor.rule;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestStore;
import com.ibm.iodt.sor.utils.SORException;

/** Rules and rule sets through the manager. */
public class RulesTest {
	static final String R = "http://rules.example/r#";

	/** affiliatedWith(?x, ?u) <= worksFor(?x, ?d), subOrganizationOf(?d, ?u) */
	static Rule affiliation(String uri) {
		Rule rule = new Rule(uri);
		// ?d joins the two body atoms, while ?x and ?u carry through into the head.
		rule.setHead(new ObjectPropertyTuple(Term.newVariableTerm("x"), Term.newVariableTerm("u"), TestStore.NS + "affiliatedWith", true));
		rule.setBody(new ObjectPropertyTuple(Term.newVariableTerm("x"), Term.newVariableTerm("d"), TestStore.NS + "worksFor", false));
		rule.setBody(new ObjectPropertyTuple(Term.newVariableTerm("d"), Term.newVariableTerm("u"), TestStore.NS + "subOrganizationOf", false));
		return rule;
	}

	@Test
	public void rulesAndRuleSets() throws Exception {
		OntologyStoreManager m = TestStore.install("rules");
		Rule r1 = affiliation(R + "r1");
		Rule r2 = new Rule(R + "r2");
		// r2 has no variables; its head and body name the same individual.
		r2.setHead(new ClassTuple(Term.newIndividualTerm("http://a.example/i#bob"), TestStore.NS + "Person", true));
		r2.setBody(new DatatypePropertyTuple(Term.newIndividualTerm("http://a.example/i#bob"),
				Term.newLiteralTerm("50", "", "http://www.w3.org/2001/XMLSchema#integer"), TestStore.NS + "age", false));
		assertTrue(m.addRule(r1));
		assertTrue(m.addRule(r2));
		Rule back = m.getRule(R + "r2");
		// A rule read back from the store is compared through its serialized text.
		assertEquals(r2.serialize(), back.serialize());
		assertEquals(r1.serialize(), m.getRule(R + "r1").serialize());
		// getAllRules has no fixed order, so sorted is applied before comparing.
		assertEquals(Arrays.asList(R + "r1", R + "r2"), sorted(m.getAllRules()));

		RuleSet rs = new RuleSet(R + "set");
		rs.addRule(R + "r1");
		assertTrue(m.addRuleSet(rs));
		assertTrue(m.addRuleToRuleSet(R + "set", R + "r2"));
		try {
			// A rule that was never stored is refused with an SORException rather than a false
			// result.
			m.addRuleToRuleSet(R + "set", R + "none");
			fail("a rule that is not there joined a rule set");
		} catch (SORException e) {
		}
		assertEquals(Arrays.asList(R + "r1", R + "r2"), sorted(m.getRuleSet(R + "set").getRule()));
		assertEquals(Arrays.asList(R + "set"), Arrays.asList(m.getAllRulesets()));
		try {
			// A rule still listed in a set cannot be removed; r1 can only go once its set is gone,
			// as happens below.
			m.removeRule(R + "r1");
			fail("a rule of a rule set was removed");
		} catch (SORException e) {
		}
		assertTrue(m.removeRuleFromRuleSet(R + "set", R + "r2"));
		assertEquals(Arrays.asList(R + "r1"), Arrays.asList(m.getRuleSet(R + "set").getRule()));
		assertTrue(m.removeRule(R + "r2"));
		assertNull(m.getRule(R + "r2"));
		assertTrue(m.removeRuleSet(R + "set"));
		assertNull(m.getRuleSet(R + "set"));
		assertEquals(0, m.getAllRulesets().length);
		assertTrue(m.removeRule(R + "r1"));
		assertEquals(0, m.getAllRules().length);
		m.close();
	}

	static java.util.List<String> sorted(String[] a) {
		// The array is copied first, so the caller's array keeps its order.
		String[] c = a.clone();
		Arrays.sort(c);
		return Arrays.asList(c);
	}
}
