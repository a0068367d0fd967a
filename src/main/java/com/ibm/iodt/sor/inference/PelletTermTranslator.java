/*
 * Translates OWL class expressions, properties, individuals and literals into Pellet ATerm terms
 * from two sources: in-memory EODM model objects and concepts loaded through the DAO. For each
 * source a dispatcher picks the construct by runtime type or stored type code. It then builds the
 * term bottom-up, recursing into member classes, restriction fillers and properties. SOR URIs
 * under the blank-node prefix are resolved back into their stored concept, so the DAO and graph
 * list set by setEnvironment are static state shared by every caller and must be set before such
 * URIs are translated.
 */
package com.ibm.iodt.sor.inference;

import aterm.ATermAppl;
import aterm.ATermList;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.BooleanConcept;
import com.ibm.iodt.sor.element.CardinalityConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.EnumeratedConcept;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.RestrictionConcept;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.SQLException;
import java.util.Iterator;

import org.eclipse.eodm.owl.AllValuesFromRestriction;
import org.eclipse.eodm.owl.CardinalityRestriction;
import org.eclipse.eodm.owl.ComplementClass;
import org.eclipse.eodm.owl.EnumeratedClass;
import org.eclipse.eodm.owl.HasValueRestriction;
import org.eclipse.eodm.owl.IntersectionClass;
import org.eclipse.eodm.owl.MaxCardinalityRestriction;
import org.eclipse.eodm.owl.MinCardinalityRestriction;
import org.eclipse.eodm.owl.OWLClass;
import org.eclipse.eodm.owl.OWLDataRange;
import org.eclipse.eodm.owl.OWLDatatypeProperty;
import org.eclipse.eodm.owl.Property;
import org.eclipse.eodm.owl.SomeValuesFromRestriction;
import org.eclipse.eodm.owl.UnionClass;
import org.eclipse.eodm.rdfs.Namespace;
import org.eclipse.eodm.rdfs.PlainLiteral;
import org.eclipse.eodm.rdfs.RDFProperty;
import org.eclipse.eodm.rdfs.RDFSClass;
import org.eclipse.eodm.rdfs.RDFSDatatype;
import org.eclipse.eodm.rdfs.RDFSResource;
import org.eclipse.eodm.rdfs.TypedLiteral;
import org.mindswap.pellet.utils.ATermUtils;

/**
 * Holds only static members and is abstract, so callers use it without instances, through the
 * static term overloads and setEnvironment.
 */
abstract class PelletTermTranslator {
	//class types returned by getOWLClassType
	public static final int OWL_PRIMITIVE      = -1;
	public static final int OWL_UNION          = 0;
	public static final int OWL_INTERSECTION   = 1;
	public static final int OWL_SOME_VALUE_FORM= 2;
	public static final int OWL_ALL_VALUE_FROM = 3;
	public static final int OWL_HAS_VALUE      = 4;
	public static final int OWL_CARDINARITY    = 5;
	public static final int OWL_MAX_CARDINARITY= 6;
	public static final int OWL_MIN_CARDINARITY= 7;
	public static final int OWL_COMPLEMENT     = 8;
	public static final int OWL_ONE_OF         = 9;
	public static final int OWL_DATA_RANGE     = 10;
	public static final int RDFS_DATATYPE      = 11;
	
	
  /**
   * Order must match the OWL_UNION to RDFS_DATATYPE constants, because getOWLClassType returns the
   * array index; the first matching entry wins, so an object implementing several of these
   * interfaces gets the earliest one.
   */
  private static final Class[] nonPrimitiveClass = {
			UnionClass.class,
			IntersectionClass.class,
			SomeValuesFromRestriction.class,
			AllValuesFromRestriction.class,
			HasValueRestriction.class,
			CardinalityRestriction.class,
			MaxCardinalityRestriction.class,
			MinCardinalityRestriction.class,
			ComplementClass.class,
			EnumeratedClass.class,
			OWLDataRange.class,
			RDFSDatatype.class
	};
	
	//resource types returned by getReasourceType
	public static final int OWLCLASS  = 0;
	public static final int PROPERTY  = 1;
	public static final int RDFS_RESOURCE   = 2;

	/**
	 * Returns the index of the first array entry the object is an instance of, or OWL_PRIMITIVE
	 * (-1) when none matches; for example an IntersectionClass yields 1.
	 */
	static int getOWLClassType(RDFSClass clazz){
		for(int i = 0;i < nonPrimitiveClass.length;i++)
			if(nonPrimitiveClass[i].isInstance(clazz))return i;
		return -1;
	}
		
	/**
	 * True only when the object matches none of the non-primitive interfaces.
	 */
	static boolean isPrimitiveClass(OWLClass clazz){
		if(getOWLClassType(clazz) == OWL_PRIMITIVE)return true;
		else return false;
  }

	static boolean isAtomicConcept(Concept concept) {
		return concept instanceof AtomicConcept;
	}

	/**
	 * Index order matches OWLCLASS, PROPERTY and RDFS_RESOURCE, and the first match wins, so an
	 * object that is both an OWLClass and a Property is reported as OWLCLASS.
	 */
	private static final Class[] RESOURCE_TYPE = {
		OWLClass.class,
		Property.class,
		RDFSResource.class
	};
	
	static int getReasourceType(RDFSResource resource){
		for(int i = 0;i < RESOURCE_TYPE.length;i++)
			if(RESOURCE_TYPE[i].isInstance(resource))return i;
		return RDFS_RESOURCE;//This might never happen
	}

	/**
	 * A class counts as named when it has a namespace whose URI does not start with the blank-node
	 * prefix; indexOf returns -1 when the prefix is absent and a positive index when it occurs
	 * later, and both pass.
	 */
	static boolean isNamedClass(OWLClass clazz){
		Namespace namespace = clazz.getNamespace();
		return namespace != null 
				&& namespace.getURI().indexOf("http://bnode.example#")!= 0;
	}

	/**
	 * Unlike isNamedClass this looks up the stored URI through the static dao, which
	 * setEnvironment must have set, and rejects the prefix anywhere in the URI rather than only at
	 * its start; a concept with no stored URI counts as unnamed.
	 */
	static boolean isNamedConcept(Concept clazz) throws SQLException{
		String uri = dao.selectURI(clazz.getID());
		return uri != null && !uri.contains("http://bnode.example#");
	}
	
	/**
	 * Datatypes and primitive classes fall to the default and are translated by their URI alone.
	 */
	public static ATermAppl term(RDFSClass clazz) throws SQLException{
		switch(getOWLClassType(clazz)){
		case OWL_UNION:
			return term((UnionClass)clazz);
		case OWL_INTERSECTION:
			return term((IntersectionClass)clazz);
		// Each cast target is the interface at the same array index, so the cast matches the type
		// getOWLClassType found.
		case OWL_SOME_VALUE_FORM:
			return term((SomeValuesFromRestriction)clazz);
		case OWL_ALL_VALUE_FROM:
			return term((AllValuesFromRestriction)clazz);
		case OWL_HAS_VALUE:
			return term((HasValueRestriction)clazz);
		case OWL_CARDINARITY:
			return term((CardinalityRestriction)clazz);
		case OWL_MAX_CARDINARITY:
			return term((MaxCardinalityRestriction)clazz);
		case OWL_MIN_CARDINARITY:
			return term((MinCardinalityRestriction)clazz);
		case OWL_COMPLEMENT:
			return term((ComplementClass)clazz);
		case OWL_ONE_OF:
			return term((EnumeratedClass)clazz);
		case OWL_DATA_RANGE:
			return term((OWLDataRange)clazz);
		default:
			// owl:Thing and owl:Nothing are translated to top and bottom
			if(clazz.getURI().equals("http://www.w3.org/2002/07/owl#Thing"))
				return ATermUtils.TOP;
			if(clazz.getURI().equals("http://www.w3.org/2002/07/owl#Nothing"))
				return ATermUtils.BOTTOM;
			// Named classes map straight to their URI, with no blank-node lookup.
			return termEodmURI(clazz.getURI());
		}
	}

	/**
	 * Wraps a URI from the EODM model as-is; unlike termSorURI it never resolves blank-node URIs
	 * to stored concepts.
	 */
	public static ATermAppl termEodmURI(String uri){
		return ATermUtils.makeTermAppl(uri);
	}

	/**
	 * SOR URIs not starting with the blank-node prefix become plain named terms. Otherwise the
	 * suffix after the prefix is parsed as the concept id, so the prefix followed by 42 gives id
	 * 42, and that stored concept is translated structurally. A non-numeric suffix throws
	 * NumberFormatException, and an id found in no graph falls back to the URI itself.
	 */
	public static ATermAppl termSorURI(String uri) throws SQLException{
		int index = uri.indexOf("http://bnode.example#");
		if(index != 0){
			return ATermUtils.makeTermAppl(uri);
		} else {
		  // anonymous URIs carry the concept id after the namespace
		  long id = Long.parseLong(uri.substring("http://bnode.example#".length()));
		  Concept concept = selectConcept(id);
		  if(concept == null)return ATermUtils.makeTermAppl(uri);
		  return term(concept);
	  }
	}
	
	/**
	 * Searches the graphs in array order and returns the first concept found, or null when no
	 * graph holds the id; each graph name is passed through dao.checkGraph before the lookup.
	 * Throws before any query when setEnvironment has not supplied a DAO and a non-empty graph
	 * list.
	 */
	private static Concept selectConcept(long id) throws SQLException{
	  if(graphs == null || graphs.length == 0 || dao == null)
	  	throw new SORRuntimeException("Set translation environment first...");
		
	  Concept concept = null;
	  int size = graphs.length;
	  for(int i = 0; i < size; i++){
	  	concept = dao.selectConcept(id, dao.checkGraph(graphs[i]), null);
	  	if(concept != null)break;
	  }
	  return concept;
  }

	private static ATermAppl term(UnionClass clazz) throws SQLException{
		ATermList ops   = ATermUtils.EMPTY_LIST;
		ATermAppl c     = null;
		Iterator<OWLClass> it = clazz.getOWLUnionOf().iterator();
		while(it.hasNext()){
			c = term(it.next());
			// ATermList.insert adds at the head, so operands end up in reverse iteration order;
			// the disjunction means the same either way.
			ops = ops.insert(c);
		}
		return ATermUtils.makeOr(ops);
	}

	private static ATermAppl term(IntersectionClass clazz) throws SQLException{
		ATermList ops   = ATermUtils.EMPTY_LIST;
		ATermAppl c     = null;
		Iterator<OWLClass> it = clazz.getOWLIntersectionOf().iterator();
		while(it.hasNext()){
			c = term(it.next());
			ops = ops.insert(c);
		}
		return ATermUtils.makeAnd(ops);
	}

	private static ATermAppl term(SomeValuesFromRestriction clazz) throws SQLException{
		ATermAppl p = term(clazz.getOWLOnProperty());
		// The cast makes the call bind to the class dispatcher overload, so a nested restriction
		// or boolean filler is translated structurally rather than by URI.
		ATermAppl c = term((RDFSClass)clazz.getOWLSomeValuesFrom());
		return ATermUtils.makeSomeValues(p, c);
	}

	private static ATermAppl term(AllValuesFromRestriction clazz) throws SQLException{
		ATermAppl p = term(clazz.getOWLOnProperty());
		ATermAppl c = term((RDFSClass)clazz.getOWLAllValuesFrom());
		return ATermUtils.makeAllValues(p, c);
	}

	private static ATermAppl term(HasValueRestriction clazz) throws SQLException{
		ATermAppl p   = term(clazz.getOWLOnProperty());
		ATermAppl ind = term(clazz.getOWLHasValue());
		// A has-value restriction becomes an existential over a one-element nominal, that is, some
		// p-value in {ind}.
		return ATermUtils.makeSomeValues(p, ATermUtils.makeValue(ind));
	}
	
	private static ATermAppl term(CardinalityRestriction clazz) throws SQLException{
		ATermAppl p = term(clazz.getOWLOnProperty());
		// The lexical form must parse as a decimal int, otherwise NumberFormatException; top as
		// qualifier makes the restriction unqualified.
		int n = Integer.valueOf(clazz.getOWLCardinality().getLexicalForm()).intValue();
		return ATermUtils.makeCard(p, n, top(clazz.getOWLOnProperty()));
	}
	
	private static ATermAppl term(MaxCardinalityRestriction clazz) throws SQLException{
		ATermAppl p = term(clazz.getOWLOnProperty());
		// For a lexical form of 2 this builds at most 2 p-values of the qualifier chosen by top.
		int n = Integer.valueOf(clazz.getOWLMaxCardinality().getLexicalForm()).intValue();
		return ATermUtils.makeMax(p, n, top(clazz.getOWLOnProperty()));
	}
	
	/**
	 * The qualifier of an unqualified cardinality: literals for a datatype property, else
	 * individuals.
	 */
	private static ATermAppl top(RDFProperty property){
		return property instanceof OWLDatatypeProperty ? ATermUtils.TOP_LIT : ATermUtils.TOP;
	}

	/**
	 * Same choice for SOR properties, decided by the property's own flag instead of its runtime
	 * type.
	 */
	private static ATermAppl top(com.ibm.iodt.sor.element.Property property){
		return property.isDatatypeProperty() ? ATermUtils.TOP_LIT : ATermUtils.TOP;
	}

	private static ATermAppl term(MinCardinalityRestriction clazz) throws SQLException{
		ATermAppl p = term(clazz.getOWLOnProperty());
		int n = Integer.valueOf(clazz.getOWLMinCardinality().getLexicalForm()).intValue();
		return ATermUtils.makeMin(p, n, top(clazz.getOWLOnProperty()));
	}

	private static ATermAppl term(ComplementClass clazz) throws SQLException{
		ATermAppl c = term((RDFSClass)clazz.getOWLComplementOf());
		return ATermUtils.makeNot(c);
	}

	private static ATermAppl term(EnumeratedClass clazz) throws SQLException{
		ATermList ops = ATermUtils.EMPTY_LIST;
		ATermAppl i   = null;
		Iterator<RDFSResource> it = clazz.getOWLOneOf().iterator(); 
		while(it.hasNext()){
			// Each member is wrapped as a one-element nominal and the nominals are joined in a
			// disjunction, so {a, b} becomes {a} or {b}.
			i = term(it.next());
			ops = ops.insert(ATermUtils.makeValue(i));
		}
		return ATermUtils.makeOr(ops);
	}

	private static ATermAppl term(OWLDataRange range) throws SQLException{
		ATermList ops = ATermUtils.EMPTY_LIST;
		Iterator<RDFSResource> it = range.getOWLOneOf().iterator();
		while(it.hasNext()){
			// Same shape as enumerated classes, with each member translated by the resource
			// overload into a literal value.
			ops = ops.insert(ATermUtils.makeValue(term(it.next())));
		}
		return ATermUtils.makeOr(ops);
	}

	public static ATermAppl term(RDFSResource resource) throws SQLException{
		// Typed literals are checked before plain ones; a plain literal with a null language gets
		// no language tag.
		if(resource instanceof TypedLiteral){
			return ATermUtils.makeTypedLiteral(
					((TypedLiteral)resource).getLexicalForm(), 
					((TypedLiteral)resource).getDatatype().getURI());
		} else if(resource instanceof PlainLiteral){
			String lang = ((PlainLiteral)resource).getLanguage();
			if(lang == null)
				return ATermUtils.makePlainLiteral(((PlainLiteral)resource).getLexicalForm());
			else
				return ATermUtils.makePlainLiteral(((PlainLiteral)resource).getLexicalForm(), lang);
		}
		String uri = resource.getURI();
		// A non-literal resource without a URI is named from its hashCode, so its name stays the
		// same only while that hash does.
		if(uri == null){
			return termEodmURI("anonymous-" + resource.hashCode());
		} else {
			return termEodmURI(uri);
		}
	}
			
	public static ATermAppl term(Concept concept) throws SQLException{
		// Dispatches on both the concept subclass and its stored type code; a code not listed in
		// its switch breaks out and, like a concept of no listed subclass, reaches the
		// AtomicConcept cast below.
		if(concept instanceof BooleanConcept){
			BooleanConcept bc = (BooleanConcept)concept;
			switch(bc.getType()){
			case 300:
				return termIntersection(bc);
			case 301:
				return termUnion(bc);
			case 302:
				return termComplement(bc);
			default:
				break;
			}		
		} else if(concept instanceof RestrictionConcept){
			RestrictionConcept rc = (RestrictionConcept)concept;
			switch(rc.getType()){
			case 400:
				return termAllValuesFrom(rc);
			case 401:
				return termSomeValuesFrom(rc);
			case 402:
				return termHasValue(rc);
			default:
				break;
			}
		} else if(concept instanceof CardinalityConcept){
			CardinalityConcept cc = (CardinalityConcept)concept;
			switch(cc.getType()){
			case 500:
				return termCardinality(cc);
			case 501:
				return termMinCardinality(cc);
			case 502:
				return termMaxCardinality(cc);
			default:
				break;
			}
		} else if(concept instanceof EnumeratedConcept){
			EnumeratedConcept ec = (EnumeratedConcept)concept;
			return termEnumeration(ec);
		}
		// Every concept not returned above must be an AtomicConcept here, or the cast throws
		// ClassCastException.
		AtomicConcept atomicConcept = (AtomicConcept)concept;
		// owl:Thing and owl:Nothing are translated to top and bottom
		if(atomicConcept.getURI().equals("http://www.w3.org/2002/07/owl#Thing")) {
			return ATermUtils.TOP;
		}
		if(atomicConcept.getURI().equals("http://www.w3.org/2002/07/owl#Nothing")) {
			return ATermUtils.BOTTOM;
		}
		return termPrimitiveClass(atomicConcept); 
	}
	
	public static ATermAppl term(com.ibm.iodt.sor.element.Property property) throws SQLException{
		ATermAppl prop = null;
		// Goes through termSorURI, so a blank-node URI is looked up as a stored concept before
		// falling back to the URI.
		prop = termSorURI(property.getURI());
		return prop;
	}

	public static ATermAppl term(Individual individual) throws SQLException{
		return termSorURI(individual.getURI());
	}
	
	public static ATermAppl term(DataRange dataRange) throws SQLException{
		ATermAppl literal = null;
		ATermList ops = ATermUtils.EMPTY_LIST;
		Iterator<Literal> it = dataRange.getLiterals().iterator();
		while(it.hasNext()){
			// Each literal is translated as a literal value and wrapped as a nominal.
			literal = ATermUtils.makeValue(term(it.next()));
			ops = ops.insert(literal);
		}
		return ATermUtils.makeOr(ops);
	}

	public static ATermAppl term(Datatype datatype) throws SQLException{
		return termSorURI(datatype.getURI());
	}
	
	public static ATermAppl term(Literal literal){
		if(literal.getDatatype() == null){
			// Here an empty language tag, not null, means no language, unlike the PlainLiteral
			// branch of the resource overload.
			if(literal.getLangTag().equals("")) {
				return ATermUtils.makePlainLiteral(literal.getLexicalForm());
			} else {
				return ATermUtils.makePlainLiteral(literal.getLexicalForm(), literal.getLangTag());
			}
		} else {
			return ATermUtils.makeTypedLiteral(literal.getLexicalForm(), literal.getDatatype().getURI());
		}
	}
	
	
	private static ATermAppl termIntersection(BooleanConcept concept) throws SQLException{
		ATermAppl member = null;
		ATermList ops = ATermUtils.EMPTY_LIST;
		int size = concept.getMemberSize(); 

		// Members are read by index from 0 to size-1; insert prepends, so the conjunction lists
		// them in reverse order.
		for(int i = 0; i < size; i++){
			member = term(concept.getMemberConcept(i));
			ops = ops.insert(member);
		}
		return ATermUtils.makeAnd(ops);
	}
	
	private static ATermAppl termUnion(BooleanConcept concept) throws SQLException{
		ATermAppl member = null;
		ATermList ops = ATermUtils.EMPTY_LIST;
		int size = concept.getMemberSize(); 

		for(int i = 0; i < size; i++){
			member = term(concept.getMemberConcept(i));
			ops = ops.insert(member);
		}
		return ATermUtils.makeOr(ops);
	}
	
	private static ATermAppl termComplement(BooleanConcept concept) throws SQLException{
		// Only member 0 is negated; any further members are ignored.
		ATermAppl clazz = term(concept.getMemberConcept(0));
		return ATermUtils.makeNot(clazz);
	}
	
	private static ATermAppl termAllValuesFrom(RestrictionConcept concept) throws SQLException{
		ATermAppl property = term(concept.getProperty());
		ATermAppl range = term(concept.getRangeClass());
		return ATermUtils.makeAllValues(property, range);
	}
	
	private static ATermAppl termSomeValuesFrom(RestrictionConcept concept) throws SQLException{
		ATermAppl property = term(concept.getProperty());
		ATermAppl range = term(concept.getRangeClass());
		return ATermUtils.makeSomeValues(property, range);			
	}
	
	/**
	 *  The value may be a literal or an individual.
	 */
	private static ATermAppl termHasValue(RestrictionConcept concept) throws SQLException{
		ATermAppl property   = term(concept.getProperty());
		ATermAppl individual = null;
		// A non-null literal takes precedence; only otherwise is the individual used.
		if(concept.getHasValueLiteral()!=null){
			individual = term(concept.getHasValueLiteral());
			return ATermUtils.makeSomeValues(property, ATermUtils.makeValue(individual));
		} else {
			individual = term(concept.getHasValueIndividual());
			return ATermUtils.makeSomeValues(property, ATermUtils.makeValue(individual));
		}
	}
	
	private static ATermAppl termCardinality(CardinalityConcept concept) throws SQLException{
		ATermAppl property = term(concept.getProperty());
		// All three cardinality kinds read the same getCardinality value; which bound is built
		// comes from the type code dispatched in term(Concept).
		int n = concept.getCardinality();
		return ATermUtils.makeCard(property, n, top(concept.getProperty()));
	}
	
	private static ATermAppl termMaxCardinality(CardinalityConcept concept) throws SQLException{
		ATermAppl property = term(concept.getProperty());
		int n = concept.getCardinality();
		return ATermUtils.makeMax(property, n, top(concept.getProperty()));
	}
	
	private static ATermAppl termMinCardinality(CardinalityConcept concept) throws SQLException{
		ATermAppl property = term(concept.getProperty());
		int n = concept.getCardinality();
		return ATermUtils.makeMin(property, n, top(concept.getProperty()));
	}

	private static ATermAppl termEnumeration(EnumeratedConcept concept) throws SQLException{
		ATermAppl individual = null;
		ATermList ops = ATermUtils.EMPTY_LIST;
		Iterator<Individual> it = concept.getIndividuals().iterator();
		while(it.hasNext()){
			individual = term(it.next());
			ops = ops.insert(ATermUtils.makeValue(individual));
		}
		return ATermUtils.makeOr(ops);
	}
	
	/**
	 * Uses the URI as-is with no blank-node lookup, so an atomic concept is never expanded into a
	 * structure.
	 */
	private static ATermAppl termPrimitiveClass(AtomicConcept concept){
		return ATermUtils.makeTermAppl(concept.getURI());
	}

	/**
	 * Static, so one DAO and graph list serve every caller until setEnvironment replaces them.
	 */
	private static DAO dao;
	private static String[] graphs = null;
	
	/**
	 * Must run before translating SOR blank-node URIs or calling isNamedConcept; the graph order
	 * given here is the search order in selectConcept.
	 */
	static void setEnvironment(DAO dao, String[] graphs){
		PelletTermTranslator.dao    = dao;
		PelletTermTranslator.graphs = graphs;
	}
}
