/*
 * Checks the text form of rules: a Rule built in code must survive serialize and deserialize
 * unchanged, and the rule lexer and parser must split hand-written text into rules and reject an
 * unknown tag.
 */
package com.ibm.iodt.sor.rule;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Test;

import antlr.TokenStreamRecognitionException;

public class RuleTextTest {
	static final String P = "http://ex.org/p#";
	static final String INT = "http://www.w3.org/2001/XMLSchema#integer";

	@Test
	public void serializeThenDeserialize() throws Exception {
		// The fragment #-42 checks that a rule URI may hold characters other than letters and
		// digits.
		Rule rule = new Rule(P + "rule#-42");
		rule.setHead(new ClassTuple(new VariableTerm(Term.VARIABLE, "X"), P + "Adult", false));
		rule.setBody(new ObjectPropertyTuple(new IndividualTerm(Term.INDIVIDUAL, P + "s"),
				new VariableTerm(Term.VARIABLE, "X"), P + "knows", true));
		rule.setBody(new DatatypePropertyTuple(new VariableTerm(Term.VARIABLE, "X"),
				new LiteralTerm(Term.LITERAL, "32", "", INT), P + "age", false));
		String text = rule.serialize();

		Rule back = Rule.deserialize(text);
		// The rule, its head and its body are compared separately, and serializing the copy must
		// give back exactly the same text.
		assertEquals(rule, back);
		assertEquals(rule.getHead(), back.getHead());
		assertArrayEquals(rule.getBody(), back.getBody());
		assertEquals(text, back.serialize());
	}

	/** IDs end only at delimiters: "=" alone stays inside, "=>" and "<" end one; blanks are skipped. */
	@Test
	public void lexerDelimitersAndErrors() throws Exception {
		// The text holds two rules separated by ";,". The first rule's URI keeps ? and = because
		// only => or a tag ends an ID. Its literal a=b::en::INT splits at :: into lexical form,
		// language and datatype.
		String text = "<uri> " + P + "r?a=b\n<ontoClz>" + P + "C ( ?x ) =><userLit>" + P
				+ "p(?x,a=b::en::" + INT + ");,<uri>r2<ontoClz>c(?y)=><ontoClz>d(?y);";
		ArrayList<Rule> rules = new RuleParser(new RuleLexer(new StringReader(text))).parse();
		assertEquals(2, rules.size());
		Rule r = rules.get(0);
		assertEquals(P + "r?a=b", r.getURI());
		// The variable is named x, without its ? marker.
		assertEquals(new ClassTuple(new VariableTerm(Term.VARIABLE, "x"), P + "C", false), r.getHead());
		assertEquals(new LiteralTerm(Term.LITERAL, "a=b", "en", INT),
				((DatatypePropertyTuple) r.getBody()[0]).getObject());
		try {
			// classX is not a tag the lexer knows, so the text fails in the lexer before any
			// parsing.
			Rule.deserialize("<uri>r<classX>c(?x)=><ontoClz>d(?x);");
			fail();
		} catch (TokenStreamRecognitionException e) {
			assertTrue(e.getMessage().contains("unknown tag"));
		}
	}
}
