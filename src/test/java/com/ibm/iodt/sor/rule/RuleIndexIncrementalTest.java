package com.ibm.iodt.sor.rule;

import static com.ibm.iodt.sor.rule.RuleIndexJobTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.ibm.iodt.sor.OntologyStoreManager;

/** Incremental upkeep of a rule index: added facts derive, removed facts retract, second supports stay. */
public class RuleIndexIncrementalTest {
	@Test
	public void incremental() throws Exception {
		OntologyStoreManager m = load("ruleindexinc");
		m.createRuleIndex(SET, G);
		String ann = D0 + "/Ann";
		m.addTypeOfAssertion(ann, NS + "Woman", G);
		assertTrue(persons().contains(ann));
		m.addObjectRoleAssertion(FP0, NS + "worksFor", GROUP, G);
		assertEquals(new HashSet<String>(Arrays.asList(D0, U0)), affiliated(FP0));

		// worksFor(FP0, D0) rests on headOf alone; affiliatedWith(FP0, U0) also rests on Group0
		m.deleteObjectRoleAssertion(FP0, NS + "headOf", D0, G);
		assertEquals(new HashSet<String>(Arrays.asList(GROUP)), select("SELECT ?x WHERE { <" + FP0 + "> <" + NS + "worksFor> ?x }"));
		assertEquals(new HashSet<String>(Arrays.asList(D0, U0)), affiliated(FP0));
		m.deleteObjectRoleAssertion(FP0, NS + "worksFor", GROUP, G);
		assertTrue(affiliated(FP0).isEmpty());

		// Student also rests on the domain of takesCourse, GraduateStudent only on the type
		m.deleteTypeOfAssertion(GS0, NS + "ResearchAssistant", G);
		Set<String> t = types(GS0);
		assertFalse(t.contains(NS + "GraduateStudent"));
		assertTrue(t.contains(NS + "Student"));
		assertTrue(t.contains(NS + "Person"));
		m.close();
	}
}
