/*
 * Builds the query's syntax tree while a java_cup LR parser runs: on each reduction the parser
 * calls CUP$Parser$do_action with a production number, and the matching case reads the
 * right-hand-side values from the parse stack, wraps them in Individual, Literal, Blank, NodeList,
 * Property, Prefix or Tuple objects, and returns one Symbol for the left-hand side. Stack offsets
 * count down from the top: peek() is the production's last symbol and elementAt(top - k) lies k
 * places below it, so the deepest offset a case reads fixes the production's length. Clauses are
 * chained backwards, each new Prefix or Tuple holding the earlier clause as its tail, while
 * property and entry lists are chained forwards, head first. Case 0 ends the parse once the whole
 * clause chain has been reduced.
 */
package com.ibm.iodt.sor.query;

import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * Holds the semantic actions for one Parser; the only thing it takes from that parser is its
 * symbol factory, which every case uses to build the left-hand-side symbol.
 */
class CUP$Parser$actions {

	/**
	 * Shared with the owning parser and set once; getSymbolFactory() is called on it in every
	 * case, so it must not be null when an action runs.
	 */
	private final Parser parser;

	CUP$Parser$actions(Parser parser) {
		this.parser = parser;
	}

	/* Runs the semantic action of the given reduction and returns the reduced symbol */
	public final Symbol CUP$Parser$do_action(int parser_act_num,
			lr_parser lr_pars_parameter,
			Stack lr_pars_stack_parameter,
			int lr_pars_top_parameter) throws java.lang.Exception {
		
		// Assigned by exactly one case and returned at once; the default branch throws instead, so
		// no path returns it unset.
		Symbol lhs;
		
		// Each case number is a production index from the parse table, and the integer passed to
		// newSymbol in that case must be the left-hand nonterminal's index in the same table, or
		// the parser will look up the wrong goto entry.
		switch (parser_act_num) {
		// Start production of two symbols: the clause chain one below the top and a final symbol
		// on top whose value is not read.
		case 0:{
			Object RESULT = null;
			int clauseleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int clauseright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Node clause = (Node)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = clause;
			// newSymbol takes the leftmost and rightmost right-hand-side symbols so the new
			// symbol's left and right positions span the whole reduced text.
			lhs = parser.getSymbolFactory().newSymbol("$START",0, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			// Tells the driver to stop after this reduction and hand back lhs, whose value is the
			// last clause and through it every earlier one.
			lr_pars_parameter.done_parsing();
			return lhs;
		}
		// Two symbols: a predicate and its object list, with no further properties, so the
		// Property's next link is null and ends the chain.
		case 1:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			int objectsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int objectsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			NodeList objects = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Property(predicate, objects, null);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Three symbols: predicate, objects, then one trailing symbol whose value is not read; the
		// chain still ends here.
		case 2:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int objectsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int objectsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			NodeList objects = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = new Property(predicate, objects, null);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Four symbols: predicate at top-3, objects at top-2, a value-less separator, and another
		// properties value on top linked as next, so for p1 then p2 in the text the result is p1
		// pointing to p2.
		case 3:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).value;
			int objectsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int objectsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			NodeList objects = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int nextleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int nextright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Property next = (Property)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Property(predicate, objects, next);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Four symbols: predicate at top-3, a value-less symbol, objects at top-1, and a
		// value-less symbol on top; next is null.
		case 4:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).value;
			int objectsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int objectsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			NodeList objects = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = new Property(predicate, objects, null);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Five symbols: predicate at top-4, a value-less symbol, objects at top-2, then two
		// value-less symbols; next is null.
		case 5:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).value;
			int objectsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int objectsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			NodeList objects = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			RESULT = new Property(predicate, objects, null);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Six symbols: predicate at top-5, objects at top-3 with value-less symbols around them,
		// and a following properties value on top linked as next.
		case 6:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-5)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-5)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-5)).value;
			int objectsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).left;
			int objectsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).right;
			NodeList objects = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).value;
			int nextleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int nextright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Property next = (Property)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Property(predicate, objects, next);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-5)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Three symbols: a predicate followed by two value-less symbols, so the Property is built
		// with null objects and no next.
		case 7:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			RESULT = new Property(predicate, null, null);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Four symbols: predicate at top-3 and three value-less symbols; objects and next are both
		// null.
		case 8:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).value;
			RESULT = new Property(predicate, null, null);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Five symbols: predicate at top-4, three value-less symbols, and a properties value on
		// top linked as next; objects stay null.
		case 9:{
			Property RESULT = null;
			int predicateleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).left;
			int predicateright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).right;
			Individual predicate = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).value;
			int nextleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int nextright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Property next = (Property)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Property(predicate, null, next);
			lhs = parser.getSymbolFactory().newSymbol("properties",1, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// One Individual as a complete entry list; the null rest marks the end of the list.
		case 10:{
			NodeList RESULT = null;
			int entryleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int entryright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Individual entry = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new NodeList(entry, null);
			lhs = parser.getSymbolFactory().newSymbol("entryList",6, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Prepends an Individual to an already reduced list; since the rest is reduced first,
		// entries a b c build (c), then (b, c), then (a, b, c), keeping source order.
		case 11:{
			NodeList RESULT = null;
			int entryleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int entryright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Individual entry = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			int restleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int restright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			NodeList rest = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new NodeList(entry, rest);
			lhs = parser.getSymbolFactory().newSymbol("entryList",6, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Same as the single Individual entry but for a Literal, giving a one-element list.
		case 12:{
			NodeList RESULT = null;
			int entryleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int entryright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Literal entry = (Literal)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new NodeList(entry, null);
			lhs = parser.getSymbolFactory().newSymbol("entryList",6, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Prepends a Literal to an already reduced entry list, with the same right-to-left build
		// order as the Individual form.
		case 13:{
			NodeList RESULT = null;
			int entryleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int entryright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Literal entry = (Literal)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			int restleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int restright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			NodeList rest = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new NodeList(entry, rest);
			lhs = parser.getSymbolFactory().newSymbol("entryList",6, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// A single token whose value is the name string becomes a new Individual.
		case 14:{
			Individual RESULT = null;
			int nameleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int nameright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			String name = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Individual(name);
			lhs = parser.getSymbolFactory().newSymbol("IRIref",2, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Passes the Individual already built by a PrefixedName reduction through unchanged; no
		// new object is made.
		case 15:{
			Individual RESULT = null;
			int prefixedleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int prefixedright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Individual prefixed = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = prefixed;
			lhs = parser.getSymbolFactory().newSymbol("IRIref",2, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Three symbols: properties between an opening and a closing symbol become a Blank
		// carrying them; the span starts at top-2, the opening symbol, not at the properties.
		case 16:{
			Individual RESULT = null;
			int propsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int propsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Property props = (Property)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = new Blank(props);
			lhs = parser.getSymbolFactory().newSymbol("IRIref",2, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Two value-less symbols with nothing between them give a Blank with null properties; no
		// stack value is read.
		case 17:{
			Individual RESULT = null;
			RESULT = new Blank(null);
			lhs = parser.getSymbolFactory().newSymbol("IRIref",2, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// One token's string value becomes an Individual; the next case builds the same result
		// from a different token.
		case 18:{
			Individual RESULT = null;
			int nameleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int nameright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			String name = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Individual(name);
			lhs = parser.getSymbolFactory().newSymbol("PrefixedName",3, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Second token form for a prefixed name, giving an Individual from the string just like
		// the first.
		case 19:{
			Individual RESULT = null;
			int nameleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int nameright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			String name = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Individual(name);
			lhs = parser.getSymbolFactory().newSymbol("PrefixedName",3, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// One Individual as a complete list, with null rest.
		case 20:{
			NodeList RESULT = null;
			int entryleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int entryright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Individual entry = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new NodeList(entry, null);
			lhs = parser.getSymbolFactory().newSymbol("list",5, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// One Literal as a complete list, with null rest.
		case 21:{
			NodeList RESULT = null;
			int entryleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int entryright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Literal entry = (Literal)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new NodeList(entry, null);
			lhs = parser.getSymbolFactory().newSymbol("list",5, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Three symbols: an Individual at top-2, a value-less separator, and the already built
		// rest on top, prepended so order matches the text.
		case 22:{
			NodeList RESULT = null;
			int entryleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int entryright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			Individual entry = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int restleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int restright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			NodeList rest = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new NodeList(entry, rest);
			lhs = parser.getSymbolFactory().newSymbol("list",5, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Three symbols: a Literal at top-2, a value-less separator, and the rest on top,
		// prepended in the same way.
		case 23:{
			NodeList RESULT = null;
			int entryleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int entryright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			Literal entry = (Literal)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int restleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int restright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			NodeList rest = (NodeList)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new NodeList(entry, rest);
			lhs = parser.getSymbolFactory().newSymbol("list",5, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// A bare lexical string gives a Literal with neither datatype nor language tag.
		case 24:{
			Literal RESULT = null;
			int lexicalleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int lexicalright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			String lexical = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Literal(lexical,null,null);
			lhs = parser.getSymbolFactory().newSymbol("literal",4, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Two symbols: the lexical string one below the top and a language-tag token on top.
		case 25:{
			Literal RESULT = null;
			int lexicalleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int lexicalright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			String lexical = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			int langTagleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int langTagright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			// substring(1, length) keeps every character from index 1 on, so a three-character tag
			// yields its last two; an empty tag string would make substring throw
			// StringIndexOutOfBoundsException.
			String langTag = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			// drop the leading marker character of the language tag
			RESULT = new Literal(lexical,null,langTag.substring(1, langTag.length()));
			lhs = parser.getSymbolFactory().newSymbol("literal",4, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Four symbols: the lexical string at top-3, two value-less symbols, and the datatype
		// Individual on top; no language tag is set.
		case 26:{
			Literal RESULT = null;
			int lexicalleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).left;
			int lexicalright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).right;
			String lexical = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).value;
			int datatypeleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int datatyperight = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			Individual datatype = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Literal(lexical,datatype,null);
			lhs = parser.getSymbolFactory().newSymbol("literal",4, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// The datatype is fixed to Literal.type_boolean, wrapped in a new Individual on each
		// reduction.
		case 27:{
			Literal RESULT = null;
			int lexicalleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int lexicalright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			String lexical = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Literal(lexical, new Individual(Literal.type_boolean), null);
			lhs = parser.getSymbolFactory().newSymbol("literal",4, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// The datatype is fixed to Literal.type_integer; the lexical text is kept as the raw
		// string, not converted to a number.
		case 28:{
			Literal RESULT = null;
			int lexicalleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int lexicalright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			String lexical = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Literal(lexical, new Individual(Literal.type_integer),null);
			lhs = parser.getSymbolFactory().newSymbol("literal",4, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// The datatype is fixed to Literal.type_decimal, again keeping the lexical string as it
		// came.
		case 29:{
			Literal RESULT = null;
			int lexicalleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int lexicalright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			String lexical = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Literal(lexical,new Individual(Literal.type_decimal),null);
			lhs = parser.getSymbolFactory().newSymbol("literal",4, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// The datatype is fixed to Literal.type_double, with the lexical string unchanged.
		case 30:{
			Literal RESULT = null;
			int lexicalleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).left;
			int lexicalright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.peek()).right;
			String lexical = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.peek()).value;
			RESULT = new Literal(lexical,new Individual(Literal.type_double),null);
			lhs = parser.getSymbolFactory().newSymbol("literal",4, ((Symbol)lr_pars_stack_parameter.peek()),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Four symbols: a leading value-less symbol, the prefix string at top-2, the uori string
		// at top-1, and a trailing symbol; as the first clause it has no earlier clause, so the
		// tail is null.
		case 31:{
			Node RESULT = null;
			int prefixleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int prefixright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			String prefix = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int uorileft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int uoriright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			String uori = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = new Prefix(prefix, uori, null);
			lhs = parser.getSymbolFactory().newSymbol("clause",0, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Three symbols: subject, its properties, and a trailing symbol; the Tuple is a first
		// clause with a null tail.
		case 32:{
			Node RESULT = null;
			int subjectleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int subjectright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			Individual subject = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int propsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int propsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Property props = (Property)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = new Tuple(subject, props, null);
			lhs = parser.getSymbolFactory().newSymbol("clause",0, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Two symbols: a subject and one trailing symbol, with no properties; the clause value is
		// null and the subject is dropped, so a following clause receives null as previous and
		// starts its chain fresh.
		case 33:{
			Node RESULT = null;
			int subjectleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int subjectright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Individual subject = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = null;
			lhs = parser.getSymbolFactory().newSymbol("clause",0, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Three symbols: the earlier chain, a subject, and a trailing symbol; the subject is
		// dropped and the earlier chain is returned unchanged, so the clause adds nothing.
		case 34:{
			Node RESULT = null;
			int previousleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int previousright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			Node previous = (Node)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int subjectleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int subjectright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Individual subject = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = previous;
			lhs = parser.getSymbolFactory().newSymbol("clause",0, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Five symbols: the earlier chain at top-4, a value-less symbol, prefix at top-2, uori at
		// top-1, and a trailing symbol; the new Prefix becomes the head with the earlier chain as
		// its tail.
		case 35:{
			Node RESULT = null;
			int previousleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).left;
			int previousright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).right;
			Node previous = (Node)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)).value;
			int prefixleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int prefixright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			String prefix = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int uorileft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int uoriright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			String uori = (String)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = new Prefix(prefix, uori, previous);
			lhs = parser.getSymbolFactory().newSymbol("clause",0, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-4)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
		// Four symbols: the earlier chain at top-3, subject, properties, and a trailing symbol;
		// the new Tuple becomes the head, so after clauses c1 c2 c3 the value is c3 pointing to c2
		// pointing to c1.
		case 36:{
			Node RESULT = null;
			int previousleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).left;
			int previousright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).right;
			Node previous = (Node)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)).value;
			int subjectleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).left;
			int subjectright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).right;
			Individual subject = (Individual)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-2)).value;
			int propsleft = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).left;
			int propsright = ((java_cup.runtime.Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).right;
			Property props = (Property)((java_cup.runtime.Symbol) lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-1)).value;
			RESULT = new Tuple(subject, props, previous);
			lhs = parser.getSymbolFactory().newSymbol("clause",0, ((Symbol)lr_pars_stack_parameter.elementAt(lr_pars_top_parameter-3)),
			((Symbol)lr_pars_stack_parameter.peek())
			, RESULT);
			return lhs;
		}
			// Any action number outside the numbered cases means the parse table and this switch
			// disagree; the plain Exception propagates out of the parse call.
			default:
				throw new Exception("Invalid action number " + "found in internal parse table");
		}
		}
}
