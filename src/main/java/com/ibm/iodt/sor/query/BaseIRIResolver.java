/*
 * Resolves IRI references against an optional base IRI by the RFC 3986 resolution steps, working
 * on parsed components instead of raw strings. The nested IRI class splits text into scheme,
 * authority, path segments, query and fragment, and its toString joins them back. resolveIRI picks
 * each component from the reference or the base, and removeDotSegments normalizes the segment
 * array. The constructor parses and normalizes the base once, and resolveIRI only reads it.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class BaseIRIResolver {
	
	private static Logger log = Logger.getLogger(BaseIRIResolver.class);
	
	protected IRI base = null;
	
	public BaseIRIResolver(){
	}
	/**
	 * Only a base with a scheme is accepted. A base fragment is just logged and is never copied
	 * into results, which take their fragment from the reference.
	 */
	public BaseIRIResolver(String baseString){
		base = new IRI(baseString);
		
		//if the given base is not an absolute IRI, throw an exception
		if(base.scheme == null)
			throw new SORRuntimeException("The specified base IRI is not absolute: <"+baseString+">");
		
		//The fragment part of base should be ignored
		if(base.fragment!=null){
			log.warn("The base IRI can not have an fragment part. The given fragment part is ignored.");
		}
		
		base.path = this.removeDotSegments(base.path);
	}

	/**
	 * Resolve a IRI with the given base, following the IRI resolution
	 * algorithm of RFC 3986.
	 * 
	 * @param iriString
	 * @return a resolved IRI, it may still be relative.
	 */
	public String resolveIRI(String iriString){
		IRI iri = new IRI(iriString);
		if(base==null){
			if(iri.scheme==null)
				log.warn("Relative IRI is used while base IRI is not specified. The IRI is <"+iri+">");
			iri.path = this.removeDotSegments(iri.path);
			return iri.toString();
		}else{
			IRI result = new IRI();
			
			if(iri.scheme!=null){
				result.scheme = iri.scheme;
				result.authority = iri.authority;
				result.path = removeDotSegments(iri.path);
				result.query = iri.query;
			}else{
				if(iri.authority!=null){
					result.authority = iri.authority;
					result.path = removeDotSegments(iri.path);
					result.query = iri.query;
				}else{
					// An empty path, as in "", "?q" or "#f", keeps the base path, and the base
					// query too unless the reference brings its own.
					if(iri.path.length==1&&(iri.path[0].equals(""))) {
						result.path = base.path;
						if(iri.query != null)
							result.query = iri.query;
						else
							result.query = base.query;
					}else{
						if(iri.path.length>1 && (iri.path[0].equals(""))){
							result.path = this.removeDotSegments(iri.path);
						}else{
							// A base path of only [""] is empty, so the reference gets a leading
							// empty segment: "a/b" becomes "/a/b" under the base authority.
							if(base.path.length==1 && base.path[0].equals("")){
								result.path = new String[iri.path.length+1];
								result.path[0] = "";
								System.arraycopy(iri.path, 0, result.path, 1, iri.path.length);
							}else{
								// Otherwise the last base segment is replaced: base path ["", "a",
								// "b", "c"] with "d/e" gives ["", "a", "b", "d", "e"], printed as
								// "/a/b/d/e".
								result.path = new String[iri.path.length+base.path.length-1];
								System.arraycopy(base.path, 0, result.path, 0, base.path.length-1);
								System.arraycopy(iri.path, 0, result.path, base.path.length - 1, iri.path.length);
							}
							result.path = this.removeDotSegments(result.path);
						}
						result.query = iri.query;
					}
					result.authority = base.authority;
				}
				result.scheme = base.scheme;
			}
			result.fragment = iri.fragment;
			return result.toString();
		}
	}
	/**
	 * The removeDotSegments procedure of the URI resolution algorithm defined in RFC 3986.
	 *  
	 * @param path
	 */
	protected String[] removeDotSegments(String[] path){
		LinkedList<String> input = new LinkedList<String>();
		LinkedList<String> output = new LinkedList<String>();
		
		for(int i=0; i<path.length; i++)
			input.add(path[i]);
		output.add("");				
		while(!(input.size()==1 && input.getFirst().equals(""))){
			String first = input.getFirst();
			if(first.equals(".") || first.equals("..")){
				input.removeFirst();
				if(input.size()==0)
					input.addLast("");
			}else if(first.equals("")){
				String second = input.get(1);
				if(second.equals(".")){
					input.remove(1);
					// Re-adding an empty segment after a final "." keeps the trailing slash, so
					// "/a/." gives "/a/".
					if(input.size()==1)
						input.addLast("");
				}else if(second.equals("..")){
					input.remove(1);
					if(input.size()==1)
						input.addLast("");
					// At the root, ".." empties output, which is refilled with "", so "/.." still
					// gives "/".
					output.removeLast();
					if(output.size()==0)
						output.addLast("");
				}else{
					input.remove(1);
					output.addLast(second);
				}
			}else{
				// A leading relative segment, as in "a/b", replaces the initial empty output
				// segment. Input is given an empty head so the rest is handled as "/b".
				input.removeFirst();
				input.addFirst("");
				String check = output.removeLast();
				if(!check.equals(""))
					throw new Error("Error");
				output.addLast(first);
			}
		}	
		return output.toArray(new String[0]);
	}
	
	protected static class IRI{
		public String scheme;
		public String authority;
		public String[] path;
		public String query;
		public String fragment;
		
		public IRI(){
		}
		
		public IRI(String iri){
			int index, begin=0;

			index = iri.indexOf(':');
			if(index!=-1){
				char ch = iri.charAt(0);
				// A scheme needs a leading letter followed only by letters, digits, '+', '-' or
				// '.' before the first ':'. In "a/b:c" the '/' fails this test, so the colon stays
				// in the path.
				if((ch>='A'&&ch<='Z')||(ch>='a'&&ch<='z')){
					boolean flag = true;
					for(int i=1; i<index;i++){
						ch = iri.charAt(i);
						if((ch<'A'||ch>'Z')&&(ch<'a'||ch>'z')&&(ch<'0'||ch>'9')&&ch!='+'&&ch!='-'&&ch!='.'){
							flag = false;
							break;
						}
					}
					if(flag){
						scheme = iri.substring(0, index);
						begin = index+1;
					}
						
				}
			}
			
			if(iri.length()>=begin+2 && iri.charAt(begin)=='/'&&iri.charAt(begin+1)=='/'){
				begin+=2;
				int end = iri.length();
				index = iri.indexOf('/', begin);
				if(index!=-1&&index<end) end = index;
				index = iri.indexOf('?', begin);
				if(index!=-1&&index<end) end = index;
				index = iri.indexOf('#', begin);
				if(index!=-1&&index<end) end = index;
				authority = iri.substring(begin, end);
				begin = end;
			}
						
			int end = iri.length();
			index = iri.indexOf('?', begin);
			if(index!=-1&&index < end) end = index;
			index = iri.indexOf('#', begin);
			if(index!=-1&&index<end) end = index;
			// Limit -1 keeps empty segments, so "/a/" gives ["", "a", ""] and "" gives [""], and
			// toString joins both back unchanged.
			path = iri.substring(begin, end).split("/", -1);
				
			begin = end;
			if(iri.length()>=begin+1&&iri.charAt(begin)=='?'){
				begin++;
				end = iri.length();
				index = iri.indexOf('#', begin);
				if(index!=-1&&index<end) end = index;
				query = iri.substring(begin, end);
				begin = end;
			}
			
			if(iri.length()>=begin+1&&iri.charAt(begin)=='#'){
				begin++;
				fragment = iri.substring(begin);			
			}
		}
		
		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer();
			if(scheme!=null){
				sb.append(scheme);
				sb.append(":");
			}
			if(authority!=null){
				sb.append("//");
				sb.append(authority);
			}
			for(int i=0 ; i<path.length;i++){
				if(i>0) sb.append("/");
				sb.append(path[i]);
			}
			if(query!=null){
				sb.append("?");
				sb.append(query);
			}
			if(fragment!=null){
				sb.append("#");
				sb.append(fragment);
			}
			return sb.toString();
		}
	}
}
