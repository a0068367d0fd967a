/*
 * A rule holds a URI, one head tuple and an ordered body; toString renders it, and deserialize
 * parses text back via RuleParser.
 */
package com.ibm.iodt.sor.rule;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.io.StringReader;
import java.util.ArrayList;

public class Rule {
	public Rule(String uri) {
		this.uri = uri;
		head = null;
		body = new ArrayList<Tuple>();
	}
	
	public String getURI() {
		return uri;
	}
	
	public Tuple getHead() {
		return head;
	}
	
	public void setHead(Tuple head) throws SORRuntimeException {
		this.head = head;
	}
	
	public Tuple[] getBody() {
		Tuple[] result = new Tuple[body.size()];
		body.toArray(result);
		return result;
	}
	
	/**
	 * Appends one tuple to the body's end rather than replacing it, keeping call order.
	 */
	public void setBody(Tuple rule) {
		body.add(body.size(), rule);
	}
	
	public String serialize() {
		return toString();
	}
	
	/**
	 * Each call uses its own lexer and parser.
	 */
	public static Rule deserialize(String rule) throws Exception {
		RuleLexer lexer = new RuleLexer(new StringReader(rule));
		RuleParser parser = new RuleParser(lexer);
		return parser.rule();
	}

	public String toString() {
		// Emits "<uri>", URI, head, "=>", each body tuple, then ";"; the head must be set first.
		String result = new String("<uri>" + uri + head.toString() + "=>");
		for (Tuple tuple: body) {
			result += tuple.toString();
		}
		result += ";";
		return result;
	}
	
	/**
	 * Rules with the same URI are equal whatever their head or body.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Rule))
			return false;
		
		return uri.equals(((Rule) obj).getURI());
	}

	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}
	
	private String uri;
	private Tuple head;
	private ArrayList<Tuple> body;
}
