package com.ibm.iodt.sor.rule;

import java.util.ArrayList;

/**
 * the class defines the rule set 
 * @see #Rule
 */
public class RuleSet {
    /**
     * the ruleset uri
     */
    protected String uri;
    
    /**
     * the array of the rule uris in ruleset
     */
    protected ArrayList<String> ruleURIs;

    /**
     * Create a ruleset object
     * @param uri the ruleset uri
     */
    public RuleSet(String uri){
        this.uri = uri;
        ruleURIs = new ArrayList<String>();
    }
    
    /**
     * Get the uri of ruleset
     * @return The uri string
     */
    public String getURI(){
        return uri;
    }
    
    /**
     * Add a rule to ruleset
     * @param uri the rule uri
     */
    public void addRule(String uri) {
        // Duplicates are kept; nothing checks whether the URI is already present.
        ruleURIs.add(uri);
    }
    
    /**
     * get the rules in this ruleset
     * @return The rule uri array
     */
    public String[] getRule() {
        // Returns a new array, so editing the array leaves the set unchanged.
        String[] rules = new String[ruleURIs.size()];
        return ruleURIs.toArray(rules);
    }
    
    /**
     * remove the rule from the ruleset
     * @param uri the rule uri
     */
    public void removeRule(String uri) {
        // Removes only the first matching entry. An absent URI leaves the list unchanged.
        ruleURIs.remove(uri);
    }
    
    /**
     * Check if two ruleset objects are equal
     * @return The boolean result
     */
    public boolean equals (Object obj) {
        // Equality looks only at the set URI, not the rule list, so sets with different members
        // compare equal.
        boolean result = false;
        if (obj != null && obj instanceof RuleSet) {
            result = uri.equals(((RuleSet)obj).getURI());    
        }
        return result;
    }
    
    /**
     * Clone the ruleset object
     * @return the cloned ruleset object
     */
    public RuleSet clone(){
        // The copy gets its own list, holding the same URI strings.
        RuleSet ruleSet = new RuleSet(getURI());
        int size = ruleURIs.size();
        for (int i = 0; i < size; i ++) {
            ruleSet.addRule(ruleURIs.get(i));
        }
        
        return ruleSet;
    }
}
