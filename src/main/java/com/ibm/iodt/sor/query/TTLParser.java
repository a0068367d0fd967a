/*
 * Reads a Turtle-style file and flattens it into an array of Triple objects with prefixed names
 * expanded. One static lexer and parser pair is reset onto each new file, and a static counter
 * names blank nodes, so every call shares that state. The parser returns a linked chain of Prefix
 * and Tuple nodes. Prefixes are collected first, and then each tuple is expanded recursively by
 * transfer, with fill doing the prefix substitution.
 */
package com.ibm.iodt.sor.query;

import java.io.FileReader;
import java.util.Vector;

public class TTLParser {

	/**
	 * Built with no reader; each parse call supplies one through yyreset.
	 */
	public static Lexer lexer = new Lexer( (FileReader) null );

	public static Parser parser = new Parser( lexer );

	public static Triple[] parseTriple( String filePathName ) throws Exception {
		// Restarts blank-node numbering at 1 for each file parsed this way.
		bnodeNum = 0;
		FileReader reader = new FileReader( filePathName );
		lexer.yyreset( reader );
		Vector<Prefix> prefixList = new Vector<Prefix>();
		Vector<Tuple> tupleList = new Vector<Tuple>();
		Node node;
		try {
			// The reader is closed even when parsing throws.
			node = ((Node) parser.parse().value);
		} finally {
			reader.close();
		}
		// Walks the chain through next; any node that is not a Prefix is cast to Tuple.
		Node p = node;
		while( p != null ) {
			if( p instanceof Prefix ){
				prefixList.add( (Prefix) p );
				((Prefix)p).ref = getCoreStr( ((Prefix)p).ref );
				p = ((Prefix)p).next;
			} else {
				tupleList.add(((Tuple)p));
				p = ((Tuple)p).next;
			}
		}
		// Every prefix is gathered before any tuple is expanded, so a prefix declared after a
		// tuple still applies to it.
		Vector<Triple> tripleList = new Vector<Triple>();
		for( int i=0; i<tupleList.size(); i++ ){
			tripleList.addAll( transfer( tupleList.elementAt( i ).subject.name, tupleList.elementAt( i ).property, prefixList ) );
		}
		return tripleList.toArray( new Triple[ tripleList.size() ] );
	}

	static String getCoreStr( String uri ) {
		if( uri.startsWith( "<" ) && uri.endsWith( ">" ) ){
			return uri.substring( 1, uri.length()-1 );
		}
		return uri;
	}

	static Vector<Triple> transfer( String sub, Property prop, Vector<Prefix> prefixList ){
		Vector<Triple> result = new Vector<Triple>();
		String _sub = fill( sub, prefixList );

		// Emits one triple per object of each property. A blank-node object gets a fresh name, a
		// linking triple, and its own properties expanded with that name as subject; s p [ q o ]
		// yields s p _:…1 and _:…1 q o.
		for( Property p=prop; p!=null; p=p.next ){
			String _prop = fill( p.predicate.name, prefixList );
			for( NodeList list=p.object; list!=null; list=list.next ){
				Node node = list.node;
				if( node instanceof Blank ) {
					String bnodeName = getBnode();
					result.add( new Triple( _sub, _prop, bnodeName, false, null, null ) );
					result.addAll( transfer( bnodeName, ((Blank)node).property, prefixList ) );
				} else if( node instanceof Literal ) {
					Literal obj = (Literal) node;
					// The literal value itself is kept as written, and only its datatype and
					// language tag go through prefix expansion.
					result.add( new Triple( _sub, _prop, obj.name, true,
							obj.type==null? null: fill( obj.type.name, prefixList ),
							obj.lanTag==null? null: fill( obj.lanTag, prefixList ) ));
				} else {
					Individual obj = (Individual) node;
					String _obj = fill( obj.name, prefixList );
					result.add( new Triple( _sub, _prop, _obj, false, null, null ) );
				}
			}
		}
		return result;
	}

	static String fill( String value, Vector<Prefix> prefixList ){
		if( value == null ) return null;
		String res = getCoreStr( value );
		for( int i=0; i<prefixList.size(); i++ ){
			if( res.startsWith( prefixList.elementAt( i ).name ) ){
				return prefixList.elementAt( i ).ref + res.substring( prefixList.elementAt( i ).name.length() );
			}
		}
		return res;
	}
	
	static String getBnode() {
		// Incremented before use, so the first blank node of a file ends in 1.
		bnodeNum++;
		return "_:zmwzmwmwz" + bnodeNum;
	}

	/**
	 * Returns the raw parse chain without prefix expansion and leaves bnodeNum unchanged.
	 */
	public static Node parseNode( String filePathName ) throws Exception {
		FileReader reader = new FileReader( filePathName );
		try {
			lexer.yyreset( reader );
			return (Node) parser.parse().value;
		} finally {
			reader.close();
		}
	}
	
	public static int bnodeNum = 0;

}
