/*
 * Supplies shared fixtures for tests: paths to configuration, ontology and SPARQL query files,
 * graph names, generated rules and rule sets, and table-count reports for a stored knowledge base.
 * Rules and rule sets get random URIs and are cached in static maps, so getRule and getRuleSet
 * return everything created so far in the JVM. subset and mixArray pick a random sample from an
 * array of paths, and toURIString joins paths into one space-separated string. statTbox and
 * statAbox print row counts through a JDBC connection supplied by the caller, which they never
 * close.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.rule.ClassTuple;
import com.ibm.iodt.sor.rule.DatatypePropertyTuple;
import com.ibm.iodt.sor.rule.ObjectPropertyTuple;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.RuleSet;
import com.ibm.iodt.sor.rule.Term;
import com.ibm.iodt.sor.rule.Tuple;
import com.ibm.iodt.sor.utils.SORException;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public abstract class TestUtil {
    /* Names of configuration files */
    public final static String cfg = "configuration/sor-db2.cfg";
    public final static String cfg2 = "configuration/sor-db2-concurrent.cfg";
    public static final String DEFAULT_KB = "default";
    public static final String TEST_KB = "test";

    public static final String tbox = "testcases/dataset/abox/univ-bench-lite.owl";

    public static final String prefix = "testcases/dataset/abox/";

 	/**
 	 * Twenty data file paths under prefix: one university file followed by nineteen department
 	 * files, with each slot's position given in its comment.
 	 */
 	public final static String[] abox = new String[] {
		 /*  0 */  prefix + "1-ub-lite-univ0.owl",
		 /*  1 */  prefix + "1-ub-lite-univ0-dept0.owl",
		 /*  2 */  prefix + "1-ub-lite-univ0-dept1.owl",
		 /*  3 */  prefix + "1-ub-lite-univ0-dept2.owl",
		 /*  4 */  prefix + "1-ub-lite-univ0-dept3.owl",
		 /*  5 */  prefix + "1-ub-lite-univ0-dept4.owl",
		 /*  6 */  prefix + "1-ub-lite-univ0-dept5.owl",
		 /*  7 */  prefix + "1-ub-lite-univ0-dept6.owl",
		 /*  8 */  prefix + "1-ub-lite-univ0-dept7.owl",
		 /*  9 */  prefix + "1-ub-lite-univ0-dept8.owl",
       /* 10 */  prefix + "1-ub-lite-univ0-dept9.owl",  
		 /* 11 */  prefix + "1-ub-lite-univ0-dept10.owl",  
		 /* 12 */  prefix + "1-ub-lite-univ0-dept11.owl",  
		 /* 13 */  prefix + "1-ub-lite-univ0-dept12.owl",  
		 /* 14 */  prefix + "1-ub-lite-univ0-dept13.owl",  
		 /* 15 */  prefix + "1-ub-lite-univ0-dept14.owl",  
		 /* 16 */  prefix + "1-ub-lite-univ0-dept15.owl",  
		 /* 17 */  prefix + "1-ub-lite-univ0-dept16.owl",  
		 /* 18 */  prefix + "1-ub-lite-univ0-dept17.owl",  
       /* 19 */  prefix + "1-ub-lite-univ0-dept18.owl"  
		 	
      };

 	 public static final String sparqlPrefix = "testcases/sparql/";
    
    /**
     * Fourteen query file paths under sparqlPrefix, indexed 0 to 13.
     */
    public final static String[] sparql = new String[] {
    	/*  0 */ 	sparqlPrefix  + "sparql0.rq",
    	/*  1 */ 	sparqlPrefix  + "sparql1.rq",
    	/*  2 */ 	sparqlPrefix  + "sparql2.rq",
    	/*  3 */ 	sparqlPrefix  + "sparql3.rq",
    	/*  4 */ 	sparqlPrefix  + "sparql4.rq",
    	/*  5 */ 	sparqlPrefix  + "sparql5.rq",
    	/*  6 */ 	sparqlPrefix  + "sparql6.rq",
    	/*  7 */ 	sparqlPrefix  + "sparql7.rq",
    	/*  8 */ 	sparqlPrefix  + "sparql8.rq",
    	/*  9 */ 	sparqlPrefix  + "sparql9.rq",
       /* 10 */ 	sparqlPrefix  + "sparql10.rq",
    	/* 11 */ 	sparqlPrefix  + "sparql11.rq",
    	/* 12 */ 	sparqlPrefix  + "sparql12.rq",
    	/* 13 */ 	sparqlPrefix  + "sparql13.rq",
      };

    /* Names of graphs */
    public final static String graph = "http://www.vendor.example/sor/test";
    public final static String graph2 = "http://www.vendor.example/sor/tbox";
  
    /**
     * Joins the arguments with single spaces and no trailing space, so ("a.owl", "b.owl") gives
     * "a.owl b.owl". With no arguments the loop never runs and the result has no characters.
     */
    static String toURIString(String... uris) {
        String result = new String();
        int size = uris.length;
        for (int i = 0; i < size; i++) {
            if (i == size - 1)
                result += uris[i];
            else
                result += uris[i] + " ";
        }
        return result;
    }
    
    /**
     * Returns num randomly chosen entries. When num is at least the array length, a copy is
     * returned in the original order. Otherwise the caller's own array is shuffled in place and
     * its first num slots are copied, so a 20-path array with num 3 yields three distinct slots of
     * the shuffled array. A negative num makes new String[num] throw NegativeArraySizeException.
     */
    static String[] subset(String[] array, int num) {
        if (num >= array.length)
            return array.clone();
        String[] newArray = mixArray(array);
        String[] uris = new String[num];
        System.arraycopy(newArray, 0, uris, 0, num);
        return uris;
    }

    /**
     * Shuffles in place by walking index from the last slot down to zero and swapping each slot
     * with a random slot at or below it, then returns the same array object it was given.
     */
    private static String[] mixArray(String[] array) {
        String temp = null;
        int index = array.length - 1;
        // For index above zero this lies in 0 to index. For example, with five elements
        // the first swap partner of slot 4 is one of slots 0 to 4.
        int id = (int)(Math.random() * (index + 1));
        // The final pass has index 0 and id 0, so it swaps a slot with itself; the id drawn after
        // that pass is never used.
        while (index >= 0) {
            temp = array[id];
            array[id] = array[index];
            array[index] = temp;
            index --;
            id = (int) (Math.random() * (index + 1));
        }
        return array;
    }
    
    /**
     * Caches keyed by URI that last for the whole JVM and are only ever added to. They let a
     * repeated random URI return the object created earlier.
     */
    private static HashMap<String, Rule> ruleMap = new HashMap<String, Rule>();
    private static HashMap<String, RuleSet> ruleSetMap = new HashMap<String, RuleSet>();

    /**
     * Single generator shared by both create methods. nextInt can be negative, giving a URI such
     * as rule#-42.
     */
    private static Random random = new Random();

    /**
     * Builds a rule with a fresh random URI and registers it before its tuples are set. If the URI
     * was drawn before, the cached rule is returned as it is and no tuples are added to it again.
     */
    public static Rule createRule() {
        Rule rule = new Rule("http://www.vendor.example/rule#" + Integer.valueOf(random.nextInt()));
        if (ruleMap.containsKey(rule.getURI())) {
            return ruleMap.get(rule.getURI());
        } else {
            ruleMap.put(rule.getURI(), rule);
        }
        
        Term subject = Term.newIndividualTerm("http://www.vendor.example/person#john");
        Term object = Term.newVariableTerm("X");
        // Variable X links this head to the first and last body tuples.
        Tuple head = new ObjectPropertyTuple(subject, object, "http://www.vendor.example/employee#", true);
        rule.setHead(head);
        
        Term individual = Term.newVariableTerm("X");
        Tuple body = new ClassTuple(individual, "http://www.vendor.example/employee#", false);
        // setBody is called three times with one tuple each; whether the tuples accumulate or
        // replace each other is decided by Rule.
        rule.setBody(body);
        
        // body - (john, 32)
        subject = Term.newIndividualTerm("http://www.vendor.example/person#john");
        object = Term.newLiteralTerm("32", "", "http://www.w3.org/2001/XMLSchema#integer");
        body = new DatatypePropertyTuple(subject, object, "http://www.vendor.example/employee#", false);
        rule.setBody(body);
        
        // body - ("team", X)
        subject = Term.newIndividualTerm("http://www.vendor.example/person#john");
        object = Term.newVariableTerm("X");
        body = new ObjectPropertyTuple(subject, object, "http://www.vendor.example/employee#team", true);
        rule.setBody(body);
        
        return rule;
    }
    
    /**
     * Uses the same random URI and caching as createRule, but returns the rule set with nothing
     * added to it.
     */
    public static RuleSet createRuleSet() {
        RuleSet ruleSet = new RuleSet("http://www.vendor.example/ruleset#" + Integer.valueOf(random.nextInt()));
        if (ruleSetMap.containsKey(ruleSet.getURI())) {
            return ruleSetMap.get(ruleSet.getURI());
        } else {
            ruleSetMap.put(ruleSet.getURI(), ruleSet);
        }
        return ruleSet;
    }
    
    /**
     * Copies every cached rule into a new array sized to the map. The order follows HashMap
     * iteration, which is unspecified and not creation order.
     */
    public static Rule[] getRule() {
        Rule[] rule = new Rule[ruleMap.size()];
        Iterator<Map.Entry<String, Rule>> it = ruleMap.entrySet().iterator();
        int i=0;  
        while (it.hasNext()) {
            rule[i++] = it.next().getValue();
        }
        return rule;
    }

    /**
     * Copies every cached rule set the same way as getRule, in unspecified order.
     */
    public static RuleSet[] getRuleSet() {
        RuleSet[] ruleset = new RuleSet[ruleSetMap.size()];
        Iterator<Map.Entry<String, RuleSet>> it = ruleSetMap.entrySet().iterator();
        int i=0;  
        while (it.hasNext()) {
            ruleset[i++] = it.next().getValue();
        }
        return ruleset;
    }
        
    /**
     * Instance method, so it needs an object of a subclass. Creates num rules and prints each URI.
     * A repeated random value would put a duplicate URI in the result, and a num of 0 returns an
     * empty array.
     */
    public String[] getRuleURIs(int num) {
        String[] ruleURIs = new String[num];
        Rule rule = null;
        for (int i = 0; i < num; i++) {
            rule = createRule();
            ruleURIs[i] = rule.getURI();
            System.out.println("add rule: " + ruleURIs[i]);
        }
        return ruleURIs;
    }   
    
    /**
     * Prints one count line per schema table for knowledge base kb, whose number is appended to
     * each table name, so kb 2 reads DB2ADMIN.CLASS2. One Statement runs every query in order, and
     * a failing query throws, so the remaining counts are skipped. A query that returns no row
     * prints nothing.
     */
    public static void statTbox(PrintStream out, int kb, Connection conn) throws java.sql.SQLException, SORException
    {
    	Statement stmt = conn.createStatement();
    	try {
    	
    	String query = "SELECT count(*) FROM DB2ADMIN.CLASS" + kb;
    	ResultSet rs = stmt.executeQuery(query);
    	// The first count is read with getString and the others with getLong; each prints as a
    	// decimal number.
    	if (rs.next()) out.println("#CLASS = " + rs.getString(1));
    	// Each result set is closed before the same statement runs its next query.
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.PROPERTY" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#PROPERTY = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.PROPERTY_OBJ" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#PROPERTY OBJ = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.PROPERTY_DAT" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#PROPERTY DAT = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.PROPERTY_ANN" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#PROPERTY ANN = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.PROPERTY_TRA" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#PROPERTY TRA = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.PROPERTY_SYM" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#PROPERTY SYM = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.PROPERTY_FUN" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#PROPERTY FUN = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.PROPERTY_INF" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#PROPERTY INF = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.INTERSECTION" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#INTERSECTION CLASS = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.UNION" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#UNION CLASS = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.ONEOF" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#ONE OF = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.DATARANGE" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#DATA RANGE = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.COMPLEMENT" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#COMPLEMENT = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.SOMEVALUESFROM" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#SOME VALUES FROM = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.ALLVALUESFROM" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#ALL VALUES FROM = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.HASVALUE" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#HAS VALUE = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.CARDINALITY" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#CARDINALITY = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.MINCARDINALITY" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#MIN CARDINALITY = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.MAXCARDINALITY" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#MAX CARDINALITY = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.SUBPROPERTYOF" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#SUBPROPERTY = " + rs.getLong(1));
    	rs.close();
    	
    	query = "SELECT count(*) FROM DB2ADMIN.SUBCLASSOF" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#SUBCLASS = " + rs.getLong(1));
    	rs.close();

    	query = "SELECT count(*) FROM DB2ADMIN.DISJOINTCLASS" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#DISJOINT CLASS = " + rs.getLong(1));
    	rs.close();

    	query = "SELECT count(*) FROM DB2ADMIN.INVERSEPROPERTYOF" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#INVERSE PROPERTY = " + rs.getLong(1));
    	rs.close();

    	query = "SELECT count(*) FROM DB2ADMIN.DOMAIN" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#DOMAIN = " + rs.getLong(1));
    	rs.close();

    	query = "SELECT count(*) FROM DB2ADMIN.RANGE" + kb;
    	rs = stmt.executeQuery(query);
    	if (rs.next()) out.println("#RANGE = " + rs.getLong(1));
    	rs.close();

    	} finally {
    	// Closed once every query has run or one has failed.
    	stmt.close();
    	}
    }
    
    /**
     * Prints the five instance-data table counts for kb, suffixing table names the same way as
     * statTbox. The statement is closed in finally whether or not a query fails.
     */
    public static void statAbox(PrintStream out, int kb, Connection conn) throws SORException, SQLException
	{
        Statement stmt = conn.createStatement();
        try {
        String query = "SELECT count(*) FROM DB2ADMIN.LITERAL" + kb;
        ResultSet rs = stmt.executeQuery(query);
        if (rs.next()) {
            out.println("#Literal = " + rs.getString(1));
        }        
        rs.close();

        query = "SELECT count(*) FROM DB2ADMIN.INDIVIDUAL" + kb;
        rs = stmt.executeQuery(query);
        if (rs.next()) {
            out.println("#Individual = " + rs.getLong(1));
        }        
        rs.close();

        query = "SELECT count(*) FROM DB2ADMIN.TYPEOF" + kb;
        rs = stmt.executeQuery(query);
        if (rs.next()) {
            out.println("#TypeOf = " + rs.getLong(1));
        }        
        rs.close();
                
        query = "SELECT count(*) FROM DB2ADMIN.RELATIONSHIPIND" + kb;
        rs = stmt.executeQuery(query);
        if (rs.next()) {
            out.println("#RelationshipInd = " + rs.getLong(1));
        }        
        rs.close();

        query = "SELECT count(*) FROM DB2ADMIN.RELATIONSHIPLIT" + kb;
        rs = stmt.executeQuery(query);
        if (rs.next()) {
            out.println("#RelationshipLit = " + rs.getLong(1));
        }        
        rs.close();
  
		} finally {
		stmt.close();
		}
	}
}
