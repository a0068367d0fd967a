/*
 * Runs RuleParser on literal strings, each read by a fresh RuleLexer over a StringReader. Only
 * testParser runs: it parses two copies of one rule through parse() and prints how many rules came
 * back. The ignored tests call parseTuple directly on a single tuple and print the result. Between
 * them they cover the user and onto forms of class, datatype-property and object-property tuples.
 */
package com.ibm.iodt.sor.rule;

import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Ignore;
import org.junit.Test;

public class RuleParserTest {

    @Test
    public void testParser() throws Exception {
        // The string holds the same rule twice, with ',' after the first ';', so parse() loops
        // once more after the first rule.
        String str = "<uri>http://www.company.example/rule#494134302<userInd>" +
        		"http://www.company.example/employee#(" +
        		"http://www.company.example/person#john,?x)=><ontoClz>" +
        		"http://www.company.example/employee#(?x)<ontoLit>" +
        		"http://www.company.example/employee#(http://www.company.example/person#john,32::en::http://www.company.example/person#age)" +
        		"<userInd>http://www.company.example/employee#team(http://www.company.example/person#john,?x);," +
        		"<uri>http://www.company.example/rule#494134302<userInd>" +
        		"http://www.company.example/employee#(" +
        		"http://www.company.example/person#john,?x)=><ontoClz>" +
        		"http://www.company.example/employee#(?x)<ontoLit>" +
        		"http://www.company.example/employee#(http://www.company.example/person#john,32::en::http://www.company.example/person#age)" +
        		"<userInd>http://www.company.example/employee#team(http://www.company.example/person#john,?x);";
        RuleLexer lexer = new RuleLexer(new StringReader(str));
		RuleParser parser = new RuleParser(lexer);
		// Nothing is asserted, so the test fails only if lexing or parsing throws.
		ArrayList<Rule> ruleList = parser.parse();
		System.out.println(ruleList.size());
	}
	
    @Ignore
	@Test
    public void testClassTuple() throws Exception {
        String str = "<userClz>http://www.company.example/employee#(?x)";
		RuleLexer lexer = new RuleLexer(new StringReader(str));
		RuleParser parser = new RuleParser(lexer);
		// parseTuple reads from the first token, so the input needs no <uri> header, => or closing
		// ;.
		Tuple tuple = parser.parseTuple();
		System.out.println(tuple.toString());
		
		str = "<ontoClz>http://www.company.example/employee#(?x)";
		lexer = new RuleLexer(new StringReader(str));
        parser = new RuleParser(lexer);
        tuple = parser.parseTuple();
        System.out.println(tuple.toString());
	}
	
    @Ignore
    @Test
    public void testDatatypePropertyTuple() throws Exception {
        // The value uses the lexical::lang::datatype form that literalTerm splits on "::".
        String str = "<userLit>http://www.company.example/employee#(" +
        		"http://www.company.example/person#john" +
        		",32::en::http://www.company.example/person#age)";
        RuleLexer lexer = new RuleLexer(new StringReader(str));
        RuleParser parser = new RuleParser(lexer);
        Tuple tuple = parser.parseTuple();
        System.out.println(tuple.toString());
        
        // Both arguments are variables; literalTerm accepts ?bar because it checks the "?" prefix
        // before splitting.
        str = "<ontoLit>http://www.company.example/employee#(?foo,?bar)";
        lexer = new RuleLexer(new StringReader(str));
        parser = new RuleParser(lexer);
        tuple = parser.parseTuple();
        System.out.println(tuple.toString());
    }

    @Ignore
    @Test
    public void testObjectPropertyTuple() throws Exception {
        String str = "<userInd>http://www.company.example/employee#team(http://www.company.example/person#" +
        		"john,?x)";
        RuleLexer lexer = new RuleLexer(new StringReader(str));
        RuleParser parser = new RuleParser(lexer);
        Tuple tuple = parser.parseTuple();
        System.out.println(tuple.toString());
        
        // Subject and object swap places compared with the first case, so each position is tried
        // both as a variable and as an individual.
        str = "<ontoInd>http://www.company.example/employee#team(?x,http://www.company.example/person#john)";
        lexer = new RuleLexer(new StringReader(str));
        parser = new RuleParser(lexer);
        tuple = parser.parseTuple();
        System.out.println(tuple.toString());
    }

}
