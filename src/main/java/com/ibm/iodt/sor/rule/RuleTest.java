/*
 * Round-trips rules and rule sets through OntologyStoreManager and checks that what comes back
 * equals what went in. setUpBeforeClass loads the configuration before the manager is built, and
 * that single manager serves every test. Only testCreateRuleSet runs: it stores three new rules,
 * records their URIs in a new rule set, stores the set and reads it back. RuleSet.equals compares
 * only URIs, so that assertion passes whenever the loaded set has the same URI, whatever rules it
 * lists.
 */
package com.ibm.iodt.sor.rule;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class RuleTest {

    private static OntologyStoreManager ontologyStoreManager = null;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Config is set first because the manager is built on the next line; the path is relative
        // to the working directory.
        Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
        ontologyStoreManager = new OntologyStoreManager();
    }

    @Ignore
    @Test
    public void testRuleSet() throws Exception{
        Rule rule = TestUtil.createRule() ;
        System.out.println(rule.toString());
    }

    @Ignore
    @Test
    public void testRuleParser() throws Exception{
        Rule rule1 = TestUtil.createRule() ;
        // Checks that serialize followed by deserialize gives a rule equal to the first under
        // Rule.equals.
        Rule rule2 = Rule.deserialize(rule1.serialize());
        Assert.assertEquals(rule1, rule2);
    }
    
    @Ignore
    @Test
    public void testCreateRule() throws Exception{
        Rule rule1 = TestUtil.createRule() ;
        ontologyStoreManager.addRule(rule1);
        // Reading the rule back by URI compares the stored copy with the rule held in memory.
        Rule rule2 = ontologyStoreManager.getRule(rule1.getURI());
        Assert.assertEquals(rule1, rule2);
    }
    
    @Test
    public void testCreateRuleSet() throws Exception{
        RuleSet rs1 = TestUtil.createRuleSet();
        Rule member = null;
        for(int i = 0; i < 3; i ++) {
            member = TestUtil.createRule();
            ontologyStoreManager.addRule(member);
            // Each rule is stored before its URI is added, so the set names only rules that are
            // already in the store.
            rs1.addRule(member.getURI());
        }
        ontologyStoreManager.addRuleSet(rs1);
        RuleSet rs2 = ontologyStoreManager.getRuleSet(rs1.getURI());
        Assert.assertEquals(rs1, rs2);
    }

    @Ignore
    @Test
    public void testAddRuleToRuleSet() throws Exception{
        Rule rule = TestUtil.createRule();
        RuleSet[] ruleset = TestUtil.getRuleSet();
        RuleSet rs1 = ruleset[0];
        rs1.addRule(rule.getURI());
        ontologyStoreManager.addRuleToRuleSet(rs1.getURI(),
                rule.getURI());
        RuleSet rs2 = ontologyStoreManager.getRuleSet(rs1.getURI());
        Assert.assertEquals(rs1, rs2);
    }

    @Ignore
    @Test
    public void testRemoveRuleFromRuleSet() throws Exception{
        RuleSet[] ruleset = TestUtil.getRuleSet();
        RuleSet rs1 = ruleset[0];
        // getRule returns the URI list as a new array; index 0 throws if the first set has no
        // rules.
        String uri = rs1.getRule()[0];
        rs1.removeRule(uri);
        ontologyStoreManager.removeRuleFromRuleSet(rs1.getURI(), uri);
        RuleSet rs2 = ontologyStoreManager.getRuleSet(rs1.getURI());
        Assert.assertEquals(rs1, rs2);
    }

    @Ignore
    @Test
    public void testDeleteRuleSet() throws Exception{
        RuleSet[] rs = TestUtil.getRuleSet();
        for (RuleSet r: rs) {
            ontologyStoreManager.removeRuleSet(r.getURI());
        }
    }
    
    @Ignore
    @Test
    public void testDeleteRule() throws Exception{
        Rule[] rs = TestUtil.getRule();
        for (Rule r: rs) {
            ontologyStoreManager.removeRule(r.getURI());
        }
    }
}
