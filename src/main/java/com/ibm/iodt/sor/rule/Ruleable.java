package com.ibm.iodt.sor.rule;

import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

/**
 * The interface defines the behaviors of rule management
 * in the Storage and Reasoning layer
 * 
 * @see #Rule, #Tuple, #RuleParser
 */
public interface Ruleable {
    /**
     * Create a new rule in the data store
     * @param rule, the rule to be added
     * @return boolean value indicating if the operation succeeded
     */
    public boolean addRule(Rule rule) 
        throws SORException, SORConcurrencyException;
    
    /**
     * Remove the rule from ontology in the data store
     * @param rule, the uri of the rule to be removed
     * @return boolean value indicating if the operation succeeded
     */
    public boolean removeRule(String rule) 
        throws SORException, SORConcurrencyException;
    
    /**
     * Get the rule from data store
     * @param uri, the uri of the rule
     * @return the rule with specific uri
     */
    public Rule getRule(String uri) throws SORException;
    
    /**
     * Create a new ruleset in the data store
     * @param ruleSet, the ruleset to be created
     * @return boolean value indicating if the operation succeeded
     */
    public boolean addRuleSet(RuleSet ruleSet) 
        throws SORException, SORConcurrencyException;
    
    /**
     * remove a ruleset from the data store
     * @param uri, the rule set uri 
     * @return boolean value indicating if the operation succeeded
     */
    public boolean removeRuleSet(String uri) 
        throws SORException, SORConcurrencyException;
    
    /**
     * Get the ruleset of the rule set uri
     * @param uri, the rule set uri
     * @return The ruleset object
     */
    public RuleSet getRuleSet(String uri) throws SORException;
    
    /**
     * Add one or more rules into the ruleset
     * @param uri, the rule set uri
     * @param ruleURIs, the rules uris to be added to the ruleset
     * @return boolean value indicating if the operation succeeded
     */
    public boolean addRuleToRuleSet(String uri, String... ruleURIs) 
        throws SORException, SORConcurrencyException;
    
    /**
     * Remove one or more rules from the ruleset
     * @param uri, the rule set uri
     * @param ruleURIs, the rules uris to be removed from the ruleset
     * @return boolean value indicating if the operation succeeded
     */
    public boolean removeRuleFromRuleSet(String uri, String... ruleURIs) 
        throws SORException, SORConcurrencyException;
}
