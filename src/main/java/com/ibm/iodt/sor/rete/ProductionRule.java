package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.Datatype;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Represents a production rule.
 * The LHS (left hand side) is allowed to have more than one tuple.
 * For LHS the AND relation between two tuples is always assumed between tuples.
 * For RHS (right hand side), currently there's only one tuple allowed.
 * Variable names in bindings are replaced by unique integer variable IDs.
 */
public class ProductionRule
{
    /**
     * Numbers the generated names for null LHS bindings, so each null becomes its own distinct
     * variable.
     */
    private int anonymousVariableCount=0;
    
    /**
     * Keys are lower-cased names. IDs are dense, running 0..n-1 in order of first appearance, and
     * index variablePosList and variableDatatypeList.
     */
    private HashMap<String,Integer> variableIDMap=new HashMap<String,Integer>();
    /**
     * The index of the LHS tuple where each variable first appears.
     */
    private ArrayList<Integer> variablePosList=new ArrayList<Integer>();
    private ArrayList<Datatype> variableDatatypeList=new ArrayList<Datatype>();
    
    private ArrayList<TupleMapping> lTuples=new ArrayList<TupleMapping>();
    private ArrayList<Object[]> lBindings=new ArrayList<Object[]>();
    /**
     * Runs parallel to lTuples. An entry stays null until a constraint is attached to that tuple.
     */
    private ArrayList<ArrayList<int[]>> distinctConstraints=new ArrayList<ArrayList<int[]>>();
    private TupleMapping rTuple;
    private Object[] rBinding;
    private String name;
    
    private static Random random=new Random();
    
    private boolean isReadOnly=false;
    
    /** Creates a empty production rule with a random name.
     * 
     */
    public ProductionRule()
    {
        synchronized(random)
        {
            // The number is below 1024*1024*1024 = 1073741824.
            this.name="RULE_"+System.currentTimeMillis()+"_"+random.nextInt(1024*1024*1024);
        }
    }
    
    /** Creates a empty production rule with a given name.
     * @param name the name of the rule.
     */
    public ProductionRule(String name)
    {
        this.name=name;
    }
    
    /** Adds a tuple with bindings.
     * Null bindings are treated as anonymous variables.
     * Variables are handled implicitly. They must be {@code String}s and are treated as the same if they have the same name.
     * The comparison between two variable names is case-insensitive.
     * In the same context the datatypes of all occurrences of a variable should all match.
     * Literal values are allowed as {@code Long}s.
     * An implicit "AND" is applied between two tuples.
     * @param tuple a {@code TupleMapping} with at least one element
     * @param bindings the definition of variables as a key binding
     * @return this production rule
     */
    public ProductionRule addLHSTuple(TupleMapping tuple, Object... bindings)
    {
        if(isReadOnly)
            throw new SORRuntimeException("Cannot modify a read-only production rule.");
        if(bindings.length!=tuple.getElementCount())
            throw new SORRuntimeException("The length of bindings does not match the number of elements in tuple.");
        // Works on a copy, so replacing names with IDs leaves the caller's array untouched.
        Object[] bindingCopy=new Object[bindings.length];
        System.arraycopy(bindings, 0, bindingCopy, 0, bindings.length);
        // replace variable names with their integer IDs
        for(int i=0;i<bindingCopy.length;i++)
        {
            if(bindingCopy[i]==null)
                bindingCopy[i]="__anonymous_variable_"+(anonymousVariableCount++)+"__";
            if(bindingCopy[i] instanceof String)
            {
                // Lower-casing makes "X" and "x" the same variable.
                String vName=((String)bindingCopy[i]).toLowerCase();
                // locate the integer ID for the variable name; create one if not found
                Integer vID=variableIDMap.get(vName);
                if(vID==null)
                {
                    // The next dense ID. For example, with two variables known the new one gets ID
                    // 2.
                    vID=variableIDMap.size();
                    variableIDMap.put(vName, vID);
                    // initialize the info for this variable with data from current tuple
                    variablePosList.add(lTuples.size());
                    variableDatatypeList.add(tuple.getDatatypes()[i]);
                }
                // do some checks
                else
                {
                    // check data type
                    if(!tuple.getDatatypes()[i].equals(variableDatatypeList.get(vID)))
                        throw new SORRuntimeException("The datatype of variable \""+vName+"\" does not match its other occurences.");
                }
                bindingCopy[i]=vID;
            }
            // simply copy long values
            else if(!(bindingCopy[i] instanceof Long))
                throw new SORRuntimeException("Only String and Long objects are allowed in binding definitaions.");
        }
        lTuples.add(tuple);
        lBindings.add(bindingCopy);
        // Keeps distinctConstraints the same length as lTuples.
        distinctConstraints.add(null);
        return this;
    }
    
    /** Sets the RHS tuple with bindings.
     * The bindings cannot be null and must have corresponding variable name defined in LHS tuples.
     * Bindings of {@code Long} type are directly used while {@code String}s are automatically treated as vairable names.
     * In the same context the datatypes of all occurrences of a variable should all match.
     * The RHS tuple cannot be read-only.
     * Currently only one tuple is allowed.
     * @param tuple a {@code TupleMapping} with at least one element
     * @param bindings the definition of variables as a key binding
     * @return this production rule
     */
    public ProductionRule setRHSTuple(TupleMapping tuple, Object... bindings)
    {
        if(isReadOnly)
            throw new SORRuntimeException("Cannot modify a read-only production rule.");
        if(tuple.isReadOnly())
            throw new SORRuntimeException("The RHS tuple cannot be read-only.");
        if(bindings.length!=tuple.getElementCount())
            throw new SORRuntimeException("The length of bindings does not match the number of elements in tuple.");
        Object[] bindingCopy=new Object[bindings.length];
        System.arraycopy(bindings, 0, bindingCopy, 0, bindings.length);
        // replace variable names with their integer IDs
        for(int i=0;i<bindingCopy.length;i++)
        {
            if(bindingCopy[i]==null)
                throw new SORRuntimeException("The binding in a RHS tuple cannot be null.");
            if(bindingCopy[i] instanceof String)
            {
                // RHS never creates variables. Every name must already be bound in LHS.
                String vName=((String)bindingCopy[i]).toLowerCase();
                // locate the integer ID for the variable name; create an error if not found
                Integer vID=variableIDMap.get(vName);
                if(vID==null)
                    throw new SORRuntimeException("Variable \""+vName+"\" is not appeared in LHS tuples.");
                // do checks on data type
                if(!tuple.getDatatypes()[i].equals(variableDatatypeList.get(vID)))
                    throw new SORRuntimeException("The datatype of variable \""+vName+"\" does not match its other occurences.");
                bindingCopy[i]=vID;
            }
            // simply copy long values
            else if(!(bindingCopy[i] instanceof Long))
                throw new SORRuntimeException("Only String and Long objects are allowed in binding definitaions.");
        }
        // Replaces any earlier RHS tuple.
        rTuple=tuple;
        rBinding=bindingCopy;
        return this;
    }
    
    /** Add distinct constraint between two variables.
     * This method cannot be used to define two variables being equal. Use the same name instead.
     * Two variables must not be the same.
     * Two variables must have same data type.
     * A duplicate constraint is ignored.
     * @param varName1 the first variable
     * @param varName2 the second variable
     * @return this production rule
     */
    public ProductionRule addDistinctConstraint(String varName1, String varName2)
    {
        if(isReadOnly)
            throw new SORRuntimeException("Cannot modify a read-only production rule.");
        varName1=varName1.toLowerCase();
        varName2=varName2.toLowerCase();
        // get the integer ID
        Integer vID1=variableIDMap.get(varName1);
        if(vID1==null)
            throw new SORRuntimeException("Variable \""+varName1+"\" is not appeared in LHS tuples.");
        Integer vID2=variableIDMap.get(varName2);
        if(vID2==null)
            throw new SORRuntimeException("Variable \""+varName2+"\" is not appeared in LHS tuples.");
        if(vID1.equals(vID2))
            throw new SORRuntimeException("Cannot add different constraint on variable \""+varName1+"\" itself.");
        if(!variableDatatypeList.get(vID1).equals(variableDatatypeList.get(vID2)))
            throw new SORRuntimeException("The datatypes of two variables does not match");
        // make two ID in order
        int[] pair=(vID1.compareTo(vID2)>0?new int[]{vID2,vID1}:new int[]{vID1,vID2});
        // The larger ID first appears in the later tuple, or in the same one. The constraint
        // therefore attaches to the earliest tuple where both variables are bound. For example,
        // IDs 1 (tuple 0) and 3 (tuple 2) attach to tuple 2.
        int pos=variablePosList.get(pair[1]);
        // create the constraint for the tuple if needed
        ArrayList<int[]> list=distinctConstraints.get(pos);
        if(list==null)
        {
            list=new ArrayList<int[]>(2);
            distinctConstraints.set(pos, list);
        }
        // place the new pair orderly into the list
        for(int i=0;i<=list.size();i++)
            if(i==list.size())
            {
                list.add(pair);
                break;
            }
            else
            {
                int[] p=list.get(i);
                // inserts the new pair before p
                if(pair[0]<p[0] || (pair[0]==p[0] && pair[1]<p[1]))
                {
                    list.add(i, pair);
                    break;
                }
                // duplicate
                else if(pair[0]==p[0] && pair[1]==p[1])
                    break;
            }
        return this;
    }
    
    /** Returns the name of the production rule.
     * @return the name of the production rule.
     */
    public String getName()
    {
        return name;
    }
    
    /** Returns the number of LHS tuples.
     * @return the number of LHS tuples.
     */
    public int getLHSSize()
    {
        return lTuples.size();
    }
    
    /** Returns an LHS {@code TupleMapping} at specified position.
     * @param position which tuple to return
     * @return the {@code TupleMapping} at the position.
     */
    public TupleMapping getLHSTuple(int position)
    {
        return lTuples.get(position);
    }
    
    /** Returns the binding of an LHS tuple at specified position.
     * Variables in LHS bindings are returned as integer indices.
     * The length is the number of elements in the tuple.
     * If an element in the array is not a {@code Integer} object, it a literal value.
     * @param position which tuple to return
     * @return the binding fo the tuple at the position.
     */
    public Object[] getLHSBinding(int position)
    {
        return lBindings.get(position);
    }
    
    /** Returns the distinct constraint of an LHS tuple at specified position.
     * Because two pairs of vaiables with the same constraint are treated same, the two variables in every pair is stored in ascending order.
     * The returned value is an array of pairs of integer index for the variable. (Also see {@code getLHSBinding(int)})
     * @param position which tuple to return
     * @return the distinct constraint fo the tuple at the position.
     */
    public int[][] getDistinctConstraint(int position)
    {
        // An empty array, not null, when the tuple has no constraints.
        if(distinctConstraints.get(position)==null)
            return new int[0][2];
        else
        {
            ArrayList<int[]> constraint=distinctConstraints.get(position);
            return constraint.toArray(new int[constraint.size()][]);
        }
    }
    
    /** Returns the RHS {@code TupleMapping}.
     * Only one RHS tuple is allowed in now.
     * @return the RHS {@code TupleMapping}.
     */
    public TupleMapping getRHSTuple()
    {
        return rTuple;
    }
    
    /** Returns the binding for RHS tuple.
     * Variables in RHS bindings are returned as integer indices. (Also see {@code getLHSBinding(int)} for details)
     * @return the binding of the RHS tuple.
     * @see #getLHSBinding(int) getLHSBinding(int position)
     */
    public Object[] getRHSBinding()
    {
        return rBinding;
    }
    
    public int getNumberOfVariables()
    {
        return variableIDMap.size();
    }
    
    /** Normalize the production rule.
     * This method removes trivial variables, which appear only once in LHS, are not bound to key columns, are not used in RHS and don't have distinct constraint.
     */
    void normalize()
    {
        // no action if this rule is read olny
        if(isReadOnly)
            return;
        // record the occurence of a variable in LHS tuples
        int vCount[]=new int[variableIDMap.size()];
        // keep the trivial flag
        boolean[] vTrivial=new boolean[variableIDMap.size()];
        Arrays.fill(vTrivial, true);
        // for each variable count its occurence and check against key columns
        for(int i=0;i<lBindings.size();i++)
        {
            Object[] binding=lBindings.get(i);
            for(int j=0;j<binding.length;j++)
            {
                Object element=binding[j];
                if(element instanceof Integer)
                {
                    int vID=(Integer)element;
                    if(++vCount[vID]>=2)
                        vTrivial[vID]=false;
                    if(lTuples.get(i).isKeyColumn(j))
                        vTrivial[vID]=false;
                }
            }
        }
        // trivial false if the variable appears in rhs binding
        for(Object element : rBinding)
            if(element instanceof Integer)
                vTrivial[(Integer)element]=false;
        // trivial false if the variable appears in distinct constraints
        for(ArrayList<int[]> list:distinctConstraints)
            if(list!=null)
                for(int[] pair:list)
                {
                    vTrivial[pair[0]]=false;
                    vTrivial[pair[1]]=false;
                }
        // assign new IDs to the non-trivial variables
        Integer newID[]=new Integer[vTrivial.length];
        int count=0;
        for(int i=0;i<vTrivial.length;i++)
            if(!vTrivial[i])
                newID[i]=count++;
        // no trivial variables
        if(count==vTrivial.length)
            return;
        HashMap<String,Integer> newMap=new HashMap<String,Integer>();
        for(Map.Entry<String,Integer> entry:variableIDMap.entrySet())
        {
            int oldID=entry.getValue();
            if(newID[oldID]!=null)
                newMap.put(entry.getKey(), newID[oldID]);
        }
        // update variable information
        variableIDMap=newMap;
        // Removes from the highest index down, so each removal does not shift indices still to be
        // removed.
        for(int i=vTrivial.length-1;i>=0;i--)
            if(vTrivial[i])
            {
                variablePosList.remove(i);
                variableDatatypeList.remove(i);
            }
        // update binding information
        for(Object[] binding:lBindings)
            for(int j=0;j<binding.length;j++)
                if(binding[j]!=null && (binding[j] instanceof Integer))
                    binding[j]=newID[(Integer)binding[j]];
        for(int i=0;i<rBinding.length;i++)
            if(rBinding[i] instanceof Integer)
                rBinding[i]=newID[(Integer)rBinding[i]];
        // remap distinct contraints
        for(ArrayList<int[]> list:distinctConstraints)
            if(list!=null)
                for(int[] pair:list)
                {
                    pair[0]=newID[pair[0]];
                    pair[1]=newID[pair[1]];
                }
    }
    
    public boolean isReadOnly()
    {
        return isReadOnly;
    }
    
    void setReadOnly(boolean value)
    {
        isReadOnly=value;
    }
    
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<lTuples.size();i++)
        {
            if(i>0)
                sb.append(" ^ ");
            sb.append(lTuples.get(i).toString(lBindings.get(i)));
        }
        for(ArrayList<int[]> pairs:distinctConstraints)
            if(pairs!=null)
                for(int[] pair:pairs)
                {
                    sb.append(" ^ ");
                    // Variables are printed as letters by ID. For example, ID 2 prints as C.
                    sb.append((char)('A'+pair[0]));
                    sb.append("!=");
                    sb.append((char)('A'+pair[1]));
                }
        sb.append(" => ");
        sb.append(rTuple.toString(rBinding));
        return sb.toString();
    }
}
