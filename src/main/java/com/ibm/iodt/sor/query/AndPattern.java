/*
 * Translates a group of patterns joined by AND, with optional members and filter conditions, into
 * SQL in two ways. toSQL builds a statement-object tree: required members become subqueries joined
 * on shared variables, optional members are joined after them, and variable facets pull in lookup
 * tables on demand through getVariableExpression. The other path builds query text:
 * setPatternVariables runs optimizePattern to group triple patterns, then setComposedPatternVar
 * assigns column aliases per group, and toSQLQuery orders the groups with getValidPatternOrder,
 * joins them and appends filters through processFilters. The per-instance maps carry state between
 * these calls, so setPatternVariables must run before toSQLQuery.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.QueryDAO;
import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.CreatableTable;
import com.ibm.iodt.sor.db.sql.JoinedTableList;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionCase;
import com.ibm.iodt.sor.db.sql.SQLExpressionCoalesce;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.TableRenamed;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the members of one AND group as a flat list built by addPattern, and caches per-variable
 * SQL expressions and composed groups of triple patterns between calls.
 */
public class AndPattern extends Pattern {
  /**
   * Filter conditions of the group; toSQL turns each into a WHERE term and toSQLQuery renders them
   * through processFilters.
   */
  protected ArrayList<Expression> conditionList;

  /**
   * Direct members of the group; required and optional members share this one list and are told
   * apart by isOptional.
   */
  protected ArrayList<Pattern> patternList;

  /**
   * Per variable, a map from facet number to SQL expression; toSQL clears and refills it, and
   * getVariableExpression adds derived facets built on the ID facet.
   */
  protected HashMap<Variable, HashMap<Integer, SQLExpression>> varExpressionMap;

  /**
   * FROM clause under construction; each toSQL call creates it fresh and getVariableExpression
   * extends it, so a facet lookup that needs a join requires toSQL to have created it first.
   */
  protected JoinedTableList joinedTable;

  /**
   * Suffix counter for datatype table aliases such as datatype0 and datatype1; nothing here resets
   * it, so the aliases stay distinct across repeated toSQL calls on one instance.
   */
  protected int trNum;

  /**
   * Static counter shared by every instance and incremented in each constructor; names built from
   * it (F, FF and CTR prefixes) read its value at the moment they are built, not a per-instance
   * copy.
   */
  public static int pNr = 0;

  /**
   * Each group of members chosen by optimizePattern, mapped to its tag: an empty string for a
   * group passed through as is, or the name of the table function that evaluates it. Keys are
   * ArrayLists hashed by content, so a group must not change after it is stored.
   */
  protected Map<List<Pattern>, String> composedPatternList;

  /**
   * Per group, variable name to column alias for variables in basic positions, filled by
   * setComposedPatternVar.
   */
  protected Map<List<Pattern>, HashMap<String, String>> composedBasicPatternVar;

  /**
   * Per group, variable name to column alias for the variables that the members report as
   * optional.
   */
  protected Map<List<Pattern>, HashMap<String, String>> composedOptionalPatternVar;

  /**
   * Per group, the table alias written by toSQLQuery: CTR-prefixed for tagged groups, empty for
   * pass-through groups.
   */
  protected Map<List<Pattern>, String> composedPatternName;

  /**
   * Per group, whether it is joined as optional; only pass-through groups can carry true.
   */
  protected Map<List<Pattern>, Boolean> composedPatternIsOptional;

  /**
   * Alias each variable had before setPatternVariables renamed it; built only when the group has
   * filter conditions, and read by toSQLQuery for projection and filtering.
   */
  protected HashMap<String, String> originalVarName;

  public AndPattern() {
    this.conditionList = new ArrayList<Expression>();
    this.patternList = new ArrayList<Pattern>();
    this.varExpressionMap = new HashMap<Variable, HashMap<Integer, SQLExpression>>();
    this.composedPatternList = new HashMap<List<Pattern>, String>();
    this.composedBasicPatternVar = new HashMap<List<Pattern>, HashMap<String, String>>();
    this.composedOptionalPatternVar = new HashMap<List<Pattern>, HashMap<String, String>>();
    this.composedPatternName = new HashMap<List<Pattern>, String>();
    this.composedPatternIsOptional = new HashMap<List<Pattern>, Boolean>();
    this.trNum = 0;
    // Bumps the shared static counter through the instance, so every later name built from pNr by
    // any instance sees the new value.
    this.pNr++;
    this.variableTableNameCount = 0;
  }

  /**
   * Flattens nested required AND groups: their members are added recursively and their filters
   * appended here, so { a { b c } } ends up holding a, b and c directly. An optional AND group, or
   * any other pattern, stays as a single member.
   */
  public void addPattern(Pattern p) {
    if (p instanceof AndPattern && !(p.isOptional())) {
      Iterator<Pattern> iter = ((AndPattern) p).getPatternList().iterator();
      while (iter.hasNext()) {
        addPattern(iter.next());
      }
      conditionList.addAll(((AndPattern) p).getConditionList());
    } else
      patternList.add(p);
  }

  public List<Pattern> getPatternList() {
    return this.patternList;
  }

  public List<Expression> getConditionList() {
    return this.conditionList;
  }

  public void addCondition(Expression e) {
    conditionList.add(e);
  }

  /**
   * Counter behind the j0, j1, ... aliases of lookup tables joined by getVariableExpression; toSQL
   * does not reset it.
   */
  protected int variableTableNameCount = 0;

  /**
   * Post-increment makes the first alias j0.
   */
  protected synchronized String getNextVariableTableName() {
    return "j" + variableTableNameCount++;
  }

  /**
   * Returns the facet map of a variable, creating and storing an empty one on first use so callers
   * can write into it directly.
   */
  protected HashMap<Integer, SQLExpression> getVariableExpressionMap(Variable var) {
    HashMap<Integer, SQLExpression> map = varExpressionMap.get(var);
    if (map == null) {
      map = new HashMap<Integer, SQLExpression>();
      varExpressionMap.put(var, map);
    }
    return map;
  }

  /**
   * Resolves one facet of a variable to an SQL expression. A stored facet is returned as is;
   * otherwise, when the ID facet exists, the matching lookup table is joined on that ID, its
   * columns are stored, and the map is read again. A missing ID facet throws, and asking for the
   * ID facet itself returns null when it is absent.
   */
  public SQLExpression getVariableExpression(Variable var, int facet) throws SORException {
    HashMap<Integer, SQLExpression> map = getVariableExpressionMap(var);
    SQLExpression exp = map.get(new Integer(facet));
    // Only derived facets are built here; the ID facet itself has to come from a member's column.
    if (exp == null && facet != Expression.FACET_ID) {
      SQLExpression idExp = map.get(new Integer(Expression.FACET_ID));
      if (idExp == null) {
        throw new SORException("Invalid use of variable: " + var.getName());
      } else {

        switch (facet) {
          case Expression.FACET_STRING:
          case Expression.FACET_LANGUAGE:
          case Expression.FACET_DATATYPE_URI:
          case Expression.FACET_LEXICAL:
            // One literal-table join serves four facets: all of them are stored below, so a later
            // request for, say, the language facet after the lexical one finds it in the map
            // without another join.
            TableRenamed tableLiteral = new TableRenamed(getNextVariableTableName(), dao
                .getTableByName("literal").getTable());
            // Joined with kind 2, the same kind toSQL uses for optional members, keyed on the
            // variable's ID expression.
            joinedTable.addJoinedTable(tableLiteral, 2, new SQLExpressionBinary(
                SQLExpressionBinary.EQUAL, idExp, tableLiteral.getColumn("id")));

            AbstractTableSingle tab = dao.getTableByName("datatype").getTable();
            // This alias comes from trNum rather than the j counter; each call yields a fresh name
            // such as datatype0.
            String strTabName = "datatype" + (trNum++);
            TableRenamed tableDatatype = new TableRenamed(strTabName, (CreatableTable) tab);

            joinedTable.addJoinedTable(tableDatatype, 2, new SQLExpressionBinary(
                SQLExpressionBinary.EQUAL, tableLiteral.getColumn("datatypeid"), tableDatatype.getColumn("id")));

            map.put(new Integer(Expression.FACET_LEXICAL), tableLiteral.getColumn("lexical"));
            map.put(new Integer(Expression.FACET_LANGUAGE), tableLiteral.getColumn("lang"));
            map.put(new Integer(Expression.FACET_DATATYPE_URI), tableDatatype.getColumn("uri"));

            // conditional string
            SQLExpressionCase caseExp = new SQLExpressionCase();
            // String facet: a CASE that yields the lexical form when the datatype URI equals the
            // XML Schema string type.
            caseExp.addWhenClause(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableDatatype.getColumn("uri"),
                new SQLExpressionConstant("http://www.w3.org/2001/XMLSchema#string")), tableLiteral.getColumn("lexical"));

            map.put(new Integer(Expression.FACET_STRING), caseExp);

            break;
          case Expression.FACET_URI:
            String uriTableName;
            // The VAR_LITERAL_ID bit is masked off the variable's type; a remainder equal to
            // VAR_DATATYPE_ID reads the URI from the datatype table, and any other value reads it
            // from the uri table.
            switch (getVariableType(var) & (~Variable.VAR_LITERAL_ID)) {
              default:
                uriTableName = "uri";
                break;
              case Variable.VAR_DATATYPE_ID:
                uriTableName = "datatype";
                break;
            }
            TableRenamed tableURI = new TableRenamed(getNextVariableTableName(), dao.getTableByName(
                uriTableName).getTable());
            joinedTable.addJoinedTable(tableURI, 2, new SQLExpressionBinary(
                SQLExpressionBinary.EQUAL, idExp, tableURI.getColumn("id")));
            map.put(new Integer(Expression.FACET_URI), tableURI.getColumn("uri"));
            break;
          case Expression.FACET_DATE_TIME:
            TableRenamed tableDateTime = new TableRenamed(getNextVariableTableName(), dao
                .getTableByName("lit_datetime").getTable());
            joinedTable.addJoinedTable(tableDateTime, 2, new SQLExpressionBinary(
                SQLExpressionBinary.EQUAL, idExp, tableDateTime.getColumn("id")));
            map.put(new Integer(Expression.FACET_DATE_TIME), tableDateTime.getColumn("value"));
            break;
          case Expression.FACET_NUMBER:
            TableRenamed tableNumber = new TableRenamed(getNextVariableTableName(), dao.getTableByName(
                "lit_number").getTable());
            joinedTable.addJoinedTable(tableNumber, 2, new SQLExpressionBinary(
                SQLExpressionBinary.EQUAL, idExp, tableNumber.getColumn("id")));
            map.put(new Integer(Expression.FACET_NUMBER), tableNumber.getColumn("value"));
            break;
          case Expression.FACET_BOOLEAN:
            TableRenamed tableBoolean = new TableRenamed(getNextVariableTableName(), dao
                .getTableByName("lit_boolean").getTable());
            joinedTable.addJoinedTable(tableBoolean, 2, new SQLExpressionBinary(
                SQLExpressionBinary.EQUAL, idExp, tableBoolean.getColumn("id")));
            // The boolean facet is a comparison of the stored value with the constant 1, not the
            // raw column.
            map.put(new Integer(Expression.FACET_BOOLEAN), new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
                tableBoolean.getColumn("value"), new SQLExpressionConstant(1)));
            break;
          // Any facet not handled above is rejected with an exception.
          default:
            throw new SORException("Unexpected facet value: " + facet);
        }
      }
      // Read again after the switch so the expression just stored is returned.
      exp = map.get(new Integer(facet));
    }
    return exp;
  }

  /**
   * Overwrites any expression already stored for that facet.
   */
  public void putVariableExpression(Variable var, int facet, SQLExpression exp) {
    HashMap<Integer, SQLExpression> map = getVariableExpressionMap(var);
    map.put(new Integer(facet), exp);
  }

  /**
   * Builds the SELECT tree for the group. Required members are added first, each as subquery t<i>
   * joined on variables it shares with earlier members; optional members follow; the conditions
   * become WHERE terms, and each variable's ID facet is projected under its nickname.
   */
  @Override
  public SelectStatement toSQL(Graph[] graph, Graph[] namedGraph, Version version) throws SORException, SQLException {
    // clear expression map
    varTypeMap.clear();
    // Clearing all three maps and starting a new join list makes each call independent of earlier
    // calls on the same instance.
    varExpressionMap.clear();
    varNullableMap.clear();
    joinedTable = new JoinedTableList();

    // pattern list is empty
    if (patternList.size() == 0) {
      // return true
      SelectStatementBasic s = new SelectStatementBasic();
      // With no members the group selects the dummy id from the dummy table, a one-table query
      // standing in for an always-true pattern.
      CreatableTable tableDummy = dao.getTableByName("dummy").getTable();
      s.addFrom(tableDummy);
      s.addResult(tableDummy.getColumn("dummyid"));
      return s;
    }

    // map between variables
    // pattern variable -> pattern column

    for (int i = 0; i < patternList.size(); i++) {
      Pattern p = patternList.get(i);

      // not optional
      if (p.isOptional())
        continue;

      // The alias uses the member's index in the full list, so required and optional subqueries
      // never share an alias.
      TableSubQuery t = new TableSubQuery("t" + i, p.toSQL(graph, namedGraph, version));
      SQLExpression joinCondition = null;

      Iterator<Map.Entry<Variable, Integer>> iter = p.getVariableTypeMap().entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Variable, Integer> entry = iter.next();
        Variable var = entry.getKey();
        // Facet 256 is the key under which each variable's merged COALESCE is kept; a null result
        // means no earlier member bound the variable.
        SQLExpressionCoalesce exp = (SQLExpressionCoalesce) getVariableExpression(var, 256);
        int type = entry.getValue().intValue();

        // First binding: the variable's value is this subquery's column, and its type and
        // nullability come from the member.
        if (exp == null) { // new
          exp = new SQLExpressionCoalesce();
          exp.addExpression(t.getColumn(var.getNickName()));
          putVariableExpression(var, 256, exp);
          varTypeMap.put(var, new Integer(type));
          setVariableNullable(var, p.getVariableNullable(var));
        } else { // exists

          // A copy of the current COALESCE is compared, so columns appended to exp below do not
          // leak into this condition.
          SQLExpressionCoalesce e = new SQLExpressionCoalesce();
          e.addExpressions(exp.getExpressions());
          SQLExpression condition = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, e, t.getColumn(var.getNickName()));

          // Example: ?x nullable in both t0 and t1 yields COALESCE(t0.x)=t1.x OR COALESCE(t0.x) IS
          // NULL OR t1.x IS NULL, and the merged value becomes COALESCE(t0.x, t1.x) with the two
          // types OR-ed together.
          if (getVariableNullable(var)) {
            condition = new SQLExpressionBinary(SQLExpressionBinary.OR, condition, new SQLExpressionUnary(
                SQLExpressionUnary.IS_NULL, e));
          }

          if (p.getVariableNullable(var)) {
            condition = new SQLExpressionBinary(SQLExpressionBinary.OR, condition, new SQLExpressionUnary(
                SQLExpressionUnary.IS_NULL, t.getColumn(var.getNickName())));

            if (getVariableNullable(var)) {
              exp.addExpression(t.getColumn(var.getNickName()));
              varTypeMap.put(var, new Integer(getVariableType(var) | type));
            }
          } else {
            exp = new SQLExpressionCoalesce();
            exp.addExpression(t.getColumn(var.getNickName()));
            putVariableExpression(var, 256, exp);
            varTypeMap.put(var, new Integer(type));
          }

          // The variable stays nullable only if both the earlier binding and this member allow
          // null.
          setVariableNullable(var, getVariableNullable(var) && p.getVariableNullable(var));

          if (joinCondition == null)
            joinCondition = condition;
          else
            joinCondition = new SQLExpressionBinary(SQLExpressionBinary.AND, joinCondition, condition);
        }
      }

      // Kind 1 join; for the first required member the condition is null, since every one of its
      // variables is new.
      joinedTable.addJoinedTable(t, 1, joinCondition);
    }

    // optional sub-patterns
    for (int i = 0; i < patternList.size(); i++) {
      Pattern p = patternList.get(i);

      // not optional
      if (!p.isOptional())
        continue;

      TableSubQuery t = new TableSubQuery("t" + i, p.toSQL(graph, namedGraph, version));
      SQLExpression joinCondition = null;

      Iterator<Map.Entry<Variable, Integer>> iter = p.getVariableTypeMap().entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Variable, Integer> entry = iter.next();
        Variable var = entry.getKey();
        // Same lookup as in the required pass; variables first seen in an optional member are
        // marked nullable because that member may not match.
        SQLExpressionCoalesce exp = (SQLExpressionCoalesce) getVariableExpression(var, 256);
        int type = entry.getValue().intValue();

        if (exp == null) { // new
          exp = new SQLExpressionCoalesce();
          exp.addExpression(t.getColumn(var.getNickName()));
          putVariableExpression(var, 256, exp);
          varTypeMap.put(var, new Integer(type));
          setVariableNullable(var, true);
        } else { // exists

          SQLExpressionCoalesce e = new SQLExpressionCoalesce();
          e.addExpressions(exp.getExpressions());
          SQLExpression condition = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, e, t.getColumn(var.getNickName()));

          // If the earlier value may be null, this member can fill it, so its column is appended
          // to the COALESCE and the types merged; unlike the required pass, the merged expression
          // is never replaced here.
          if (getVariableNullable(var)) {
            condition = new SQLExpressionBinary(SQLExpressionBinary.OR, condition, new SQLExpressionUnary(
                SQLExpressionUnary.IS_NULL, e));

            exp.addExpression(t.getColumn(var.getNickName()));
            varTypeMap.put(var, new Integer(getVariableType(var) | type));
          }

          if (p.getVariableNullable(var)) {
            condition = new SQLExpressionBinary(SQLExpressionBinary.OR, condition, new SQLExpressionUnary(
                SQLExpressionUnary.IS_NULL, t.getColumn(var.getNickName())));
          }

          if (joinCondition == null)
            joinCondition = condition;
          else
            joinCondition = new SQLExpressionBinary(SQLExpressionBinary.AND, joinCondition, condition);
        }
      }

      // When every member is optional there is no left-hand table yet, so the dummy table is
      // placed first for the optional joins to attach to.
      if (joinedTable.getTableCount() == 0) {
        joinedTable.addJoinedTable(dao.getTableByName("dummy").getTable(), 1, null);
      }

      // Optional members are joined with kind 2.
      joinedTable.addJoinedTable(t, 2, joinCondition);
    }

    // add conditions
    SQLExpression[] whereExpressions = new SQLExpression[conditionList.size()];
    for (int i = 0; i < conditionList.size(); i++)
      whereExpressions[i] = conditionList.get(i).toSQL(this);

    SelectStatementBasic s = new SelectStatementBasic();

    s.addFrom(joinedTable);

    // Each variable bound by a member is projected by its ID facet under its nickname; with no
    // variables, a constant 0 named dummyid keeps the select list non-empty.
    if (varExpressionMap.size() != 0) {
      Iterator<Map.Entry<Variable, HashMap<Integer, SQLExpression>>> iter = varExpressionMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Variable, HashMap<Integer, SQLExpression>> entry = iter.next();
        Variable var = entry.getKey();
        SQLExpression exp = entry.getValue().get(new Integer(Expression.FACET_ID));
        s.addResult(exp, var.getNickName());
      }
    } else {
      s.addResult(new SQLExpressionConstant(0), "dummyid");
    }

    for (int i = 0; i < whereExpressions.length; i++) {
      s.addWhere(whereExpressions[i]);
    }
    return s;
  }

  /**
   * Stores the DAO and passes it to every current member; members added after this call do not
   * receive it.
   */
  @Override
  public void setDAO(QueryDAO dao) {
    this.dao = dao;

    for (int i = 0; i < patternList.size(); i++) {
      patternList.get(i).setDAO(dao);
    }
  }

  /**
   * Stores the inference flag and passes it to every current member; members added later keep
   * their own setting.
   */
  @Override
  public void setInference(boolean flag) {
    isInference = flag;

    for (int i = 0; i < patternList.size(); i++) {
      patternList.get(i).setInference(flag);
    }
  }

  /**
   * Returns the string representation of this pattern.
   */
  @Override
  public String toString() {
    // Example: members a and optional b with filters c and d print as { a . OPTIONAL b . FILTER (c
    // && d)}.
    StringBuffer sb = new StringBuffer();

    sb.append("{ ");

    for (int i = 0; i < patternList.size(); i++) {
      if (i > 0) {
        sb.append(".");
        sb.append(" ");
      }

      Pattern p = patternList.get(i);

      if (p.isOptional())
        sb.append("OPTIONAL ");
      sb.append(p);

      sb.append(" ");
    }

    if (conditionList.size() > 0) {
      sb.append(". FILTER");
      sb.append(" (");

      for (int i = 0; i < conditionList.size(); i++) {
        if (i > 0)
          sb.append(" " + "&&" + " ");
        sb.append(conditionList.get(i));
      }

      sb.append(")");
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Order matters: optimizePattern groups the members, each member then computes its own variable
   * aliases, and only after that can setComposedPatternVar read those aliases into per-group maps.
   * The group maps are then merged into this pattern's own maps, and filters trigger a rename.
   */
  @Override
  public void setPatternVariables(VarOrTerm graphTerm, int pLength) {
    // Member count taken before grouping; optimizePattern leaves patternList unchanged.
    int nrSubPatterns = patternList.size();

    optimizePattern(pLength);
    for (int i = 0; i < nrSubPatterns; i++) {
      Pattern tmpPattern = (Pattern) patternList.get(i);
      tmpPattern.setPatternVariables(graphTerm, pLength);
    }
    setComposedPatternVar();

    Set<List<Pattern>> composedPatternSet = this.composedPatternList.keySet();
    Iterator<List<Pattern>> composedPatternIt = composedPatternSet.iterator();
    while (composedPatternIt.hasNext()) {
      List<Pattern> tmpComposedPattern = composedPatternIt.next();
      // All variables of an optional group go to the optional map; basic variables of a required
      // group go to the basic map.
      if ((composedPatternIsOptional.get(tmpComposedPattern)).booleanValue()) {
        this.optPatternVarMap.putAll(this.composedBasicPatternVar.get(tmpComposedPattern));
        this.optPatternVarMap.putAll(this.composedOptionalPatternVar.get(tmpComposedPattern));
      } else
        this.patternVarMap.putAll((Map<String, String>) this.composedBasicPatternVar.get(tmpComposedPattern));
      // This runs for every group, so the optional-position variables of each group also land in
      // the basic map.
      this.patternVarMap.putAll((Map<String, String>) this.composedOptionalPatternVar.get(tmpComposedPattern));
    }

    // rename vars
    if (conditionList.size() > 0) {
      Set<String> vars;
      originalVarName = new HashMap<String, String>();
      HashMap<String, String> tmpMap = new HashMap<String, String>();
      vars = this.optPatternVarMap.keySet();
      Iterator<String> it = vars.iterator();
      int pCnt = 0;

      while (it.hasNext()) {
        String k = it.next();
        String newV = "F" + this.pNr + ".OPT" + pCnt;
        String origV = (String) this.optPatternVarMap.get(k);
        tmpMap.put(k, newV);
        this.originalVarName.put(k, origV);
        pCnt++;
      }
      this.optPatternVarMap = tmpMap;

      tmpMap = new HashMap<String, String>();
      vars = this.patternVarMap.keySet();
      it = vars.iterator();
      pCnt = 0;

      while (it.hasNext()) {
        String k = it.next();
        String newV = "F" + this.pNr + ".BAS" + pCnt;
        String origV = (String) this.patternVarMap.get(k);
        // A variable present in both maps ends with its basic alias in originalVarName, since this
        // loop runs last.
        this.originalVarName.put(k, origV);
        tmpMap.put(k, newV);
        pCnt++;
      }
      this.patternVarMap = tmpMap;
    }
  }

  /**
   * Orders the groups so that each one after the first shares at least one variable, basic or
   * optional, with a group placed before it; toSQLQuery relies on this to build each ON clause.
   * The first group is whichever the key set yields first, and passes repeat while fewer groups
   * are placed than exist.
   */
  private List<List<Pattern>> getValidPatternOrder() {
    List<List<Pattern>> joinedPatterns = new ArrayList<List<Pattern>>();
    Set<List<Pattern>> composedPatterns = this.composedPatternList.keySet();
    int composedPatternsSize = composedPatterns.size();
    while (joinedPatterns.size() < composedPatternsSize) {
      Iterator<List<Pattern>> cpIter = composedPatterns.iterator();
      while (cpIter.hasNext()) {
        List<Pattern> newCompPatt = cpIter.next();
        if (joinedPatterns.contains(newCompPatt))
          continue;
        if (joinedPatterns.size() == 0) {
          joinedPatterns.add(newCompPatt);
          continue;
        }
        HashMap<String, String> newPatternVars = new HashMap<String, String>();
        newPatternVars.putAll(this.composedOptionalPatternVar.get(newCompPatt));
        newPatternVars.putAll(this.composedBasicPatternVar.get(newCompPatt));
        for (int j = 0; j < joinedPatterns.size(); j++) {
          List<Pattern> joinedPatt = joinedPatterns.get(j);
          HashMap<String, String> joinedPatternVar = new HashMap<String, String>();
          joinedPatternVar.putAll(this.composedOptionalPatternVar.get(joinedPatt));
          joinedPatternVar.putAll(this.composedBasicPatternVar.get(joinedPatt));
          Set<String> joinedPatternVarList = joinedPatternVar.keySet();
          Iterator<String> joinedPatternVarIter = joinedPatternVarList.iterator();
          while (joinedPatternVarIter.hasNext()) {
            String joinedVar = joinedPatternVarIter.next();
            if (newPatternVars.containsKey(joinedVar)) {
              joinedPatterns.add(newCompPatt);
              // Setting j to the list size ends the scan of placed groups once this group is
              // appended, so it is added only once.
              j = joinedPatterns.size();
              break;
            }
          }
        }
      }
    }
    return joinedPatterns;
  }

  /**
   * Quotes a term as an SQL string literal, doubling embedded quotes: it's becomes 'it''s'.
   * String.valueOf renders a null term as 'null'.
   */
  private static String sqlLiteral(Object term) {
    return "'" + String.valueOf(term).replace("'", "''") + "'";
  }

  /**
   * Appends the translation of each condition in list order, resolving variables through
   * targetVars.
   */
  private StringBuffer processFilters(HashMap<String, String> targetVars) {
    StringBuffer filterSQLSintax = new StringBuffer();
    Expression filter;
    Iterator<Expression> conditionListIt = this.conditionList.iterator();
    while (conditionListIt.hasNext()) {
      filter = conditionListIt.next();
      filterSQLSintax.append(processFilters(targetVars, filter));
    }
    return filterSQLSintax;
  }

  /**
   * Translates one filter to SQL text. A relational comparison becomes a call to an rdf_
   * comparison function tested for =1; a conditional expression is rendered recursively inside
   * parentheses; any other expression yields empty text.
   */
  private StringBuffer processFilters(HashMap<String, String> targetVars, Expression filter) {
    StringBuffer filterSQLSintax = new StringBuffer();
    if (filter instanceof RelationalExpression) {
      Expression ex1 = ((RelationalExpression) filter).getEx1();
      Expression ex2 = ((RelationalExpression) filter).getEx2();
      int op = ((RelationalExpression) filter).getOp();
      if (ex1 instanceof Variable && ex2 instanceof Variable) {
        String tmpAlias1 = null;
        String tmpAlias2 = null;
        if (targetVars.containsKey(ex1.toString()))
          tmpAlias1 = (String) targetVars.get(ex1.toString());
        // When the second variable is missing from targetVars, its alias is taken from
        // getPatternVariables(), provided getOptPatternVariables() contains it; otherwise the
        // alias stays null and prints as null.
        if (targetVars.containsKey(ex2.toString())) {
          tmpAlias2 = (String) targetVars.get(ex2.toString());
        } else if ((getOptPatternVariables()).containsKey(ex2.toString()))
          tmpAlias2 = getPatternVariables().get(ex2.toString());
        // Each recognized operator code selects one function; an unrecognized code appends
        // nothing.
        if (op == 3001)
          filterSQLSintax.append("rdf_eq(" + tmpAlias1 + "," + tmpAlias2 + ")=1");
        if (op == 3005)
          filterSQLSintax.append("rdf_lt(" + tmpAlias1 + "," + tmpAlias2 + ")=1");
        if (op == 3006)
          filterSQLSintax.append("rdf_leq(" + tmpAlias1 + "," + tmpAlias2 + ")=1");
        if (op == 3003)
          filterSQLSintax.append("rdf_gt(" + tmpAlias1 + "," + tmpAlias2 + ")=1");
        if (op == 3004)
          filterSQLSintax.append("rdf_geq(" + tmpAlias1 + "," + tmpAlias2 + ")=1");
      } else {
        String tmpAlias = null;
        VarOrTerm tmpTerm = null;
        if (ex1 instanceof Variable) {
          if (targetVars.containsKey(ex1.toString()))
            tmpAlias = (String) targetVars.get(ex1.toString());
          // Variable on the left: the function follows the operator directly and the constant term
          // is quoted with sqlLiteral.
          tmpTerm = (VarOrTerm) ex2;
          if (((RelationalExpression) filter).getOp() == 3005)
            filterSQLSintax.append("rdf_lt(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
          if (((RelationalExpression) filter).getOp() == 3006)
            filterSQLSintax.append("rdf_leq(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
          if (((RelationalExpression) filter).getOp() == 3001)
            filterSQLSintax.append("rdf_eq(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
          if (((RelationalExpression) filter).getOp() == 3004)
            filterSQLSintax.append("rdf_geq(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
          if (((RelationalExpression) filter).getOp() == 3003)
            filterSQLSintax.append("rdf_gt(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
        }
        // Variable on the right: each function is swapped with its mirror (lt with gt, leq with
        // geq) so the variable can still be the first argument; rdf_eq stays the same.
        if (ex2 instanceof Variable) {
          tmpTerm = (VarOrTerm) ex1;
          if (targetVars.containsKey(ex2.toString()))
            tmpAlias = (String) targetVars.get(ex2.toString());
          if (((RelationalExpression) filter).getOp() == 3005)
            filterSQLSintax.append("rdf_gt(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
          if (((RelationalExpression) filter).getOp() == 3006)
            filterSQLSintax.append("rdf_geq(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
          if (((RelationalExpression) filter).getOp() == 3001)
            filterSQLSintax.append("rdf_eq(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
          if (((RelationalExpression) filter).getOp() == 3004)
            filterSQLSintax.append("rdf_leq(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
          if (((RelationalExpression) filter).getOp() == 3003)
            filterSQLSintax.append("rdf_lt(" + tmpAlias + "," + sqlLiteral(tmpTerm.toString()) + ")=1");
        }
      }
    }
    if (filter instanceof ConditionalExpression) {
      int filterSize = ((ConditionalExpression) filter).size();
      filterSQLSintax.append(" (");
      // Every operand after the first is preceded by AND or OR according to the operator code at
      // its index; nested conditionals produce nested parentheses.
      for (int i = 0; i < filterSize; i++) {
        if (i > 0) {
          int opCode = ((ConditionalExpression) filter).getOperatorCode(i);
          if (opCode == 1001)
            filterSQLSintax.append(" AND ");
          if (opCode == 1002)
            filterSQLSintax.append(" OR ");
        }
        filterSQLSintax.append(processFilters(targetVars, ((ConditionalExpression) filter).getExpression(i)));
      }
      filterSQLSintax.append(") ");
      return filterSQLSintax;
    }
    return filterSQLSintax;
  }

  /**
   * Groups members so that several triple patterns can be evaluated by one table function.
   * Non-triple members become single-member groups. Triples are indexed by their constant subject
   * or object and by variable text, then grouped in passes: chains, constant subject, constant
   * object, shared subject variable, shared object variable. addedPatterns keeps a triple from
   * entering two groups, and pLength caps group size.
   */
  public void optimizePattern(int pLength) {
    Iterator<String> it;
    HashMap<String, List<Pattern>> knownSubjectMap = new HashMap<String, List<Pattern>>();
    HashMap<String, List<Pattern>> knownObjectMap = new HashMap<String, List<Pattern>>();
    HashMap<String, List<Pattern>> xpxSubjectMap = new HashMap<String, List<Pattern>>();
    HashMap<String, List<Pattern>> xpxObjectMap = new HashMap<String, List<Pattern>>();
    ArrayList<Pattern> xpxPatternList = new ArrayList<Pattern>();
    ArrayList<Pattern> sxxPatternList = new ArrayList<Pattern>();
    ArrayList<Pattern> xxoPatternList = new ArrayList<Pattern>();
    ArrayList<Pattern> addedPatterns = new ArrayList<Pattern>();
    int nrPattern = this.patternList.size();
    for (int i = 0; i < nrPattern; i++) {
      List<Pattern> sl, ol;
      Pattern p = this.patternList.get(i);
      // A non-triple member becomes its own pass-through group, tagged with the empty string.
      if (!(p instanceof TriplePattern)) {
        ArrayList<Pattern> lp = new ArrayList<Pattern>();
        lp.add(p);
        this.composedPatternList.put(lp, "");
        continue;
      }
      VarOrTerm sub = ((TriplePattern) p).getSubject();
      VarOrTerm obj = ((TriplePattern) p).getObject();
      String subSt = sub.toString();
      String objSt = obj.toString();
      sl = null;
      ol = null;
      // Both ends variable: indexed by subject text and object text for the last two grouping
      // passes.
      if (sub instanceof Variable && obj instanceof Variable) {
        xpxPatternList.add(p);
        if (xpxSubjectMap.containsKey(subSt)) {
          sl = xpxSubjectMap.get(subSt);
          sl.add(p);
        } else {
          sl = new ArrayList<Pattern>();
          sl.add(p);
          xpxSubjectMap.put(subSt, sl);
        }
        if (xpxObjectMap.containsKey(objSt)) {
          ol = xpxObjectMap.get(objSt);
          ol.add(p);
        } else {
          ol = new ArrayList<Pattern>();
          ol.add(p);
          xpxObjectMap.put(objSt, ol);
        }
        continue;
      }
      // Variable subject with a constant object: indexed by that object and by the subject
      // variable.
      if (sub instanceof Variable) {
        if (knownObjectMap.containsKey(objSt)) {
          List<Pattern> l = knownObjectMap.get(objSt);
          l.add(p);
        } else {
          ArrayList<Pattern> l = new ArrayList<Pattern>();
          l.add(p);
          knownObjectMap.put(objSt, l);
        }
        xxoPatternList.add(p);
        if (xpxSubjectMap.containsKey(subSt)) {
          sl = xpxSubjectMap.get(subSt);
          sl.add(p);
        } else {
          sl = new ArrayList<Pattern>();
          sl.add(p);
          xpxSubjectMap.put(subSt, sl);
        }
      }
      // Constant subject with a variable object: indexed by that subject and by the object
      // variable.
      if (obj instanceof Variable) {
        if (knownSubjectMap.containsKey(subSt)) {
          List<Pattern> l = knownSubjectMap.get(subSt);
          l.add(p);
        } else {
          ArrayList<Pattern> l = new ArrayList<Pattern>();
          l.add(p);
          knownSubjectMap.put(subSt, l);
        }
        sxxPatternList.add(p);
        if (xpxObjectMap.containsKey(objSt)) {
          ol = xpxObjectMap.get(objSt);
          ol.add(p);
        } else {
          ol = new ArrayList<Pattern>();
          ol.add(p);
          xpxObjectMap.put(objSt, ol);
        }
      }
      // Only triples with both ends constant get past here; they are indexed by both, so either
      // constant pass can group them.
      if (obj instanceof Variable || sub instanceof Variable)
        continue;
      if (knownSubjectMap.containsKey(subSt)) {
        List<Pattern> l = knownSubjectMap.get(subSt);
        l.add(p);
      } else {
        ArrayList<Pattern> l = new ArrayList<Pattern>();
        l.add(p);
        knownSubjectMap.put(subSt, l);
      }
      if (knownObjectMap.containsKey(objSt)) {
        List<Pattern> l = knownObjectMap.get(objSt);
        l.add(p);
      } else {
        ArrayList<Pattern> l = new ArrayList<Pattern>();
        l.add(p);
        knownObjectMap.put(objSt, l);
      }
    }
    int subPatternNr = sxxPatternList.size();
    // Chain pass over constant-subject triples: a candidate starts with the triple, and the inner
    // loop looks for an unused both-variable triple whose subject is the same instance as the
    // chain's current object. A candidate is stored only when it holds more than one triple.
    for (int i = 0; i < subPatternNr; i++) {
      List<Pattern> candSubChain = new ArrayList<Pattern>();
      TriplePattern chainPatt = (TriplePattern) sxxPatternList.get(i);
      VarOrTerm chainPattObj = chainPatt.getObject();
      if (chainPattObj instanceof Variable) {
        candSubChain.add(chainPatt);
        if (candSubChain.size() < pLength)
          for (int j = 0; j < xpxPatternList.size(); j++) {
            TriplePattern xpxPattern = (TriplePattern) xpxPatternList.get(j);
            if (xpxPattern.getSubject() != chainPattObj || addedPatterns.contains(xpxPattern) ||
                candSubChain.contains(xpxPattern))
              continue;
            chainPattObj = xpxPattern.getObject();
            chainPatt = xpxPattern;
            break;
          }
      }
      if (candSubChain.size() > 1) {
        addedPatterns.addAll(candSubChain);
        this.composedPatternList.put(candSubChain, "rdf_subjectChain");
      }
    }
    int objPatternNr = xxoPatternList.size();
    // The mirrored pass over constant-object triples, looking for a both-variable triple whose
    // object is the same instance as the chain's current subject.
    for (int i = 0; i < objPatternNr; i++) {
      TriplePattern chainPatt = (TriplePattern) xxoPatternList.get(i);
      VarOrTerm chainPattSub = chainPatt.getSubject();
      List<Pattern> candObjChain = new ArrayList<Pattern>();
      if (chainPattSub instanceof Variable) {
        candObjChain.add(chainPatt);
        if (candObjChain.size() < pLength)
          for (int j = 0; j < xpxPatternList.size(); j++) {
            TriplePattern xpxPattern = (TriplePattern) xpxPatternList.get(j);
            if (xpxPattern.getObject() != chainPattSub || addedPatterns.contains(xpxPattern) ||
                candObjChain.contains(xpxPattern))
              continue;
            chainPattSub = xpxPattern.getSubject();
            chainPatt = xpxPattern;
            break;
          }
      }
      if (candObjChain.size() > 1) {
        addedPatterns.addAll(candObjChain);
        this.composedPatternList.put(candObjChain, "rdf_objectChain");
      }
    }
    // Constant-subject pass: unused triples sharing a subject are collected, and a group that
    // reaches pLength is stored and a new one begun. Example with pLength 2 and three triples on
    // one subject: the first two form a group and the third is left as a single.
    Set<String> subjectVals = knownSubjectMap.keySet();
    for (it = subjectVals.iterator(); it.hasNext(); ) {
      List<Pattern> candSubGroup = new ArrayList<Pattern>();
      String subj = it.next();
      List<Pattern> sPatterns = knownSubjectMap.get(subj);
      int nrSubPatterns = sPatterns.size();
      for (int i = 0; i < nrSubPatterns; i++) {
        Pattern tmpPattern = sPatterns.get(i);
        if (addedPatterns.contains(tmpPattern))
          continue;
        candSubGroup.add(tmpPattern);
        if (candSubGroup.size() >= pLength) {
          addedPatterns.addAll(candSubGroup);
          this.composedPatternList.put(candSubGroup, "rdf_sameSubject");
          candSubGroup = new ArrayList<Pattern>();
        }
      }
      if (candSubGroup.size() > 1) {
        addedPatterns.addAll(candSubGroup);
        this.composedPatternList.put(candSubGroup, "rdf_sameSubject");
      }
      // A leftover single is kept as a pass-through group only if its object is a variable; a
      // single ground triple stays unused here so the constant-object pass can take it.
      if (candSubGroup.size() == 1) {
        VarOrTerm lastO = ((TriplePattern) candSubGroup.get(0)).getObject();
        if (lastO instanceof Variable) {
          addedPatterns.addAll(candSubGroup);
          this.composedPatternList.put(candSubGroup, "");
        }
      }
    }
    // Constant-object pass with the same scheme; every leftover, including a single, is stored, so
    // each ground triple ends up in some group.
    Set<String> objectVals = knownObjectMap.keySet();
    for (it = objectVals.iterator(); it.hasNext(); ) {
      List<Pattern> candObjGroup = new ArrayList<Pattern>();
      String obj = it.next();
      List<Pattern> oPatterns = knownObjectMap.get(obj);
      int nrObjPatterns = oPatterns.size();
      for (int i = 0; i < nrObjPatterns; i++) {
        Pattern tmpPattern = oPatterns.get(i);
        if (addedPatterns.contains(tmpPattern))
          continue;
        candObjGroup.add(tmpPattern);
        if (candObjGroup.size() >= pLength) {
          addedPatterns.addAll(candObjGroup);
          this.composedPatternList.put(candObjGroup, "");
          candObjGroup = new ArrayList<Pattern>();
        }
      }
      if (candObjGroup.size() > 1) {
        addedPatterns.addAll(candObjGroup);
        this.composedPatternList.put(candObjGroup, "rdf_sameObject");
      }
      if (candObjGroup.size() == 1) {
        addedPatterns.addAll(candObjGroup);
        this.composedPatternList.put(candObjGroup, "");
      }
    }
    // Subject-variable pass over triples not yet grouped, keyed by the subject's text; singles are
    // stored too.
    Set<String> xpxSubjectVals = xpxSubjectMap.keySet();
    for (it = xpxSubjectVals.iterator(); it.hasNext(); ) {
      List<Pattern> candSubGroup = new ArrayList<Pattern>();
      String subj = it.next();
      List<Pattern> sPatterns = xpxSubjectMap.get(subj);
      int nrSubPatterns = sPatterns.size();
      for (int i = 0; i < nrSubPatterns; i++) {
        Pattern tmpPattern = sPatterns.get(i);
        if (addedPatterns.contains(tmpPattern))
          continue;
        candSubGroup.add(tmpPattern);
        if (candSubGroup.size() >= pLength) {
          addedPatterns.addAll(candSubGroup);
          this.composedPatternList.put(candSubGroup, "rdf_sameSubject");
          candSubGroup = new ArrayList<Pattern>();
        }
      }
      if (candSubGroup.size() > 1) {
        addedPatterns.addAll(candSubGroup);
        this.composedPatternList.put(candSubGroup, "rdf_sameSubject");
      }
      if (candSubGroup.size() == 1) {
        addedPatterns.addAll(candSubGroup);
        this.composedPatternList.put(candSubGroup, "");
      }
    }
    // Object-variable pass, the last one; any triple still unused and indexed here is stored, at
    // worst as a single.
    Set<String> xpxObjectVals = xpxObjectMap.keySet();
    for (it = xpxObjectVals.iterator(); it.hasNext(); ) {
      List<Pattern> candObjGroup = new ArrayList<Pattern>();
      String obj = it.next();
      List<Pattern> oPatterns = xpxObjectMap.get(obj);
      int nrObjPatterns = oPatterns.size();
      for (int i = 0; i < nrObjPatterns; i++) {
        Pattern tmpPattern = oPatterns.get(i);
        if (addedPatterns.contains(tmpPattern))
          continue;
        candObjGroup.add(tmpPattern);
        if (candObjGroup.size() >= pLength) {
          addedPatterns.addAll(candObjGroup);
          this.composedPatternList.put(candObjGroup, "rdf_sameObject");
          candObjGroup = new ArrayList<Pattern>();
        }
      }
      if (candObjGroup.size() > 1) {
        addedPatterns.addAll(candObjGroup);
        this.composedPatternList.put(candObjGroup, "rdf_sameObject");
      }
      if (candObjGroup.size() == 1) {
        addedPatterns.addAll(candObjGroup);
        this.composedPatternList.put(candObjGroup, "");
      }
    }
  }

  /**
   * Builds per-group variable maps from the aliases each member already holds. A pass-through
   * group copies its single member's maps and optional flag, with an empty name. Tagged groups get
   * aliases of the form CTR<pNr>_<n><role>, where role is the member alias from its first dot on
   * (such as .subject) and n counts only tagged groups; each alias must contain a dot.
   */
  void setComposedPatternVar() {
    Set<List<Pattern>> composedPatternSet = this.composedPatternList.keySet();
    Iterator<List<Pattern>> it = composedPatternSet.iterator();
    int composedPatternNr = 0;
    while (it.hasNext()) {
      List<Pattern> composedPattern = it.next();
      String composedPatternType = this.composedPatternList.get(composedPattern);
      if (composedPatternType.equals("")) {
        Pattern p = composedPattern.get(0);
        HashMap<String, String> varMap = p.getPatternVariables();
        this.composedBasicPatternVar.put(composedPattern, varMap);
        varMap = p.getOptPatternVariables();
        this.composedOptionalPatternVar.put(composedPattern, varMap);
        this.composedPatternName.put(composedPattern, "");
        this.composedPatternIsOptional.put(composedPattern, Boolean.valueOf(p.isOptional()));
        continue;
      }
      HashMap<String, String> basicVar = new HashMap<String, String>();
      HashMap<String, String> optionalVar = new HashMap<String, String>();
      Iterator<Pattern> pit = composedPattern.iterator();
      TriplePattern p;
      // Position of the triple inside its group, starting at 1; it is appended to per-triple roles
      // so that columns of different triples stay apart.
      int localPatternNr = 1;
      while (pit.hasNext()) {
        p = (TriplePattern) pit.next();
        HashMap<String, String> varMap = p.getOptPatternVariables();
        Set<String> varSet = varMap.keySet();
        Iterator<String> varSetIt = varSet.iterator();
        while (varSetIt.hasNext()) {
          String x = varSetIt.next();
          String xAlias = varMap.get(x);
          String varRole = xAlias.substring(xAlias.indexOf('.'));
          // In subject-sharing groups the subject and graph columns are shared: only the first
          // triple contributes them, without a suffix, while predicate and object carry the
          // position. Example: group 0 under pNr 3 maps the second triple's object variable to
          // CTR3_0.object2.
          if (localPatternNr > 1 && (varRole.equals(".subject") || varRole.equals(".graph")) &&
            (composedPatternType.equals("rdf_sameSubject") ||
            composedPatternType.equals("rdf_subjectChain")))
            continue;
          if ((composedPatternType.equals("rdf_sameSubject") ||
            composedPatternType.equals("rdf_subjectChain")) &&
            (varRole.equals(".predicate") || varRole.equals(".object")))
            optionalVar.put(x, "CTR" + this.pNr + "_" + composedPatternNr + varRole + localPatternNr);
          if ((composedPatternType.equals("rdf_sameSubject") ||
            composedPatternType.equals("rdf_subjectChain")) &&
            (varRole.equals(".subject") || varRole.equals(".graph")))
            optionalVar.put(x, "CTR" + this.pNr + "_" + composedPatternNr + varRole);
          // In object-sharing groups the object and graph columns are shared instead, and
          // predicate and subject carry the position.
          if (localPatternNr > 1 && (varRole.equals(".object") || varRole.equals(".graph")) &&
            (composedPatternType.equals("rdf_sameObject") ||
            composedPatternType.equals("rdf_objectChain")))
            continue;
          if ((composedPatternType.equals("rdf_sameObject") ||
            composedPatternType.equals("rdf_objectChain")) &&
            (varRole.equals(".predicate") || varRole.equals(".subject")))
            optionalVar.put(x, "CTR" + this.pNr + "_" + composedPatternNr + varRole + localPatternNr);
          // Reaching the final put requires an object-sharing group and an object or graph role;
          // every other case continues.
          if (!composedPatternType.equals("rdf_sameObject") &&
            !composedPatternType.equals("rdf_objectChain") ||
            !varRole.equals(".object") && !varRole.equals(".graph"))
            continue;
          optionalVar.put(x, "CTR" + this.pNr + "_" + composedPatternNr + varRole);
        }
        // The same rules applied to the basic variables, filling basicVar.
        varMap = p.getPatternVariables();
        varSet = varMap.keySet();
        varSetIt = varSet.iterator();
        while (varSetIt.hasNext()) {
          String x = varSetIt.next();
          String xAlias = varMap.get(x);
          String varRole = xAlias.substring(xAlias.indexOf('.'));
          if (localPatternNr > 1 && (varRole.equals(".subject") || varRole.equals(".graph")) &&
            (composedPatternType.equals("rdf_sameSubject") ||
            composedPatternType.equals("rdf_subjectChain")))
            continue;
          if ((composedPatternType.equals("rdf_sameSubject") ||
            composedPatternType.equals("rdf_subjectChain")) &&
            (varRole.equals(".predicate") || varRole.equals(".object")))
            basicVar.put(x, "CTR" + this.pNr + "_" + composedPatternNr + varRole + localPatternNr);
          if ((composedPatternType.equals("rdf_sameSubject") ||
            composedPatternType.equals("rdf_subjectChain")) &&
            (varRole.equals(".subject") || varRole.equals(".graph")))
            basicVar.put(x, "CTR" + this.pNr + "_" + composedPatternNr + varRole);
          if (localPatternNr > 1 && (varRole.equals(".object") || varRole.equals(".graph")) &&
            (composedPatternType.equals("rdf_sameObject") ||
            composedPatternType.equals("rdf_objectChain")))
            continue;
          if ((composedPatternType.equals("rdf_sameObject") ||
            composedPatternType.equals("rdf_objectChain")) &&
            (varRole.equals(".predicate") || varRole.equals(".subject")))
            basicVar.put(x, "CTR" + this.pNr + "_" + composedPatternNr + varRole + localPatternNr);
          if (!composedPatternType.equals("rdf_sameObject") &&
            !composedPatternType.equals("rdf_objectChain") ||
            !varRole.equals(".object") && !varRole.equals(".graph"))
            continue;
          basicVar.put(x, "CTR" + this.pNr + "_" + composedPatternNr + varRole);
        }
        localPatternNr++;
      }
      this.composedBasicPatternVar.put(composedPattern, basicVar);
      this.composedOptionalPatternVar.put(composedPattern, optionalVar);
      this.composedPatternName.put(composedPattern, "CTR" + this.pNr + "_" + composedPatternNr);
      // Tagged groups are always joined as required.
      this.composedPatternIsOptional.put(composedPattern, Boolean.FALSE);
      composedPatternNr++;
    }
  }

  /**
   * Emits the group as SQL text. Groups are visited in the order from getValidPatternOrder; each
   * contributes either its member's own text or a TABLE(...) call to its table function, and every
   * group after the first is joined to earlier ones on shared variable aliases. With filters, the
   * join is wrapped in a projecting select with a WHERE built by processFilters.
   */
  @Override
  public String toSQLQuery(String hash, VarOrTerm graphTerm, String normGraphTerm) {
    String joinOperator = null;
    StringBuffer patternStringBuffer = new StringBuffer();
    List<List<Pattern>> orderedPatternList = getValidPatternOrder();
    int patternListSize = orderedPatternList.size();
    int nrFilters = this.conditionList.size();
    StringBuffer patternTarget = new StringBuffer();
    // With filters the text opens a SELECT * wrapper that is closed, with alias F<pNr>, at the
    // end.
    if (nrFilters > 0)
      patternStringBuffer.append(" (SELECT * FROM (");
    // A variable graph is passed to the table functions as the bare SQL word null; a constant
    // graph is quoted below.
    if (graphTerm instanceof Variable) {
      normGraphTerm = "null";
    }
    for (int cpIt = 0; cpIt < patternListSize; cpIt++) {
      List<Pattern> composedPattern = (List<Pattern>) orderedPatternList.get(cpIt);
      StringBuffer targetStringBuffer = new StringBuffer();
      // Dispatch on the tag that optimizePattern stored for this group.
      if (this.composedPatternList.get(composedPattern) == "") {
        Pattern tPattern = composedPattern.get(0);
        // A nested AND that expands to more than one group is parenthesized so its own joins stay
        // together.
        if (tPattern instanceof AndPattern && ((AndPattern) tPattern).nrSubPatterns() > 1) {
          targetStringBuffer.append("(" + tPattern.toSQLQuery(hash, graphTerm, normGraphTerm) + ")");
        } else {
          targetStringBuffer.append(tPattern.toSQLQuery(hash, graphTerm, normGraphTerm));
        }
      }
      if (this.composedPatternList.get(composedPattern) == "rdf_sameSubject") {
        targetStringBuffer.append("TABLE(");
        int cpSize = composedPattern.size();
        VarOrTerm subject = ((TriplePattern) composedPattern.get(0)).getSubject();
        if (graphTerm instanceof Variable) {
          // Arguments: the hash, the graph, the shared subject, then a predicate and object pair
          // per triple, with variables passed as null; a two-triple group calls rdf_sameSubject2.
          targetStringBuffer.append(" rdf_sameSubject" + cpSize + "('" + hash + "'," + normGraphTerm + ", " + (
            (subject instanceof Variable) ? "null" : sqlLiteral(subject)));
        } else {
          targetStringBuffer.append(" rdf_sameSubject" + cpSize + "('" + hash + "'," + "'" + normGraphTerm + "', " + (
            (subject instanceof Variable) ? "null" : sqlLiteral(subject)));
        }
        for (int tpIt = 0; tpIt < cpSize; tpIt++) {
          VarOrTerm predicate = ((TriplePattern) composedPattern.get(tpIt)).getPredicate();
          VarOrTerm object = ((TriplePattern) composedPattern.get(tpIt)).getObject();
          targetStringBuffer.append(
            "," + ((predicate instanceof Variable) ? "null" : sqlLiteral(predicate)) +
            "," + ((object instanceof Variable) ? null : sqlLiteral(object)));
        }
        targetStringBuffer.append(
          "))" + " as " + this.composedPatternName.get(composedPattern));
      }
      if (this.composedPatternList.get(composedPattern) == "rdf_sameObject") {
        targetStringBuffer.append("TABLE(");
        int cpSize = composedPattern.size();
        VarOrTerm object = ((TriplePattern) composedPattern.get(0)).getObject();
        if (graphTerm instanceof Variable) {
          // For object-sharing groups the shared object comes first and each triple adds a subject
          // and predicate pair.
          targetStringBuffer.append(" rdf_sameObject" + cpSize + "('" + hash + "'," + normGraphTerm + "," + (
            (object instanceof Variable) ? "null" : sqlLiteral(object)));
        } else {
          targetStringBuffer.append(" rdf_sameObject" + cpSize + "('" + hash + "','" + normGraphTerm + "'," + (
            (object instanceof Variable) ? "null" : sqlLiteral(object)));
        }
        for (int tpIt = 0; tpIt < cpSize; tpIt++) {
          VarOrTerm predicate = ((TriplePattern) composedPattern.get(tpIt)).getPredicate();
          VarOrTerm subject = ((TriplePattern) composedPattern.get(tpIt)).getSubject();
          targetStringBuffer.append(
            "," + ((subject instanceof Variable) ? "null" : sqlLiteral(subject)) +
            "," + ((predicate instanceof Variable) ? "null" : sqlLiteral(predicate)));
        }
        targetStringBuffer.append(
          "))" + " as " + this.composedPatternName.get(composedPattern));
      }
      if (this.composedPatternList.get(composedPattern) == "rdf_objectChain") {
        targetStringBuffer.append("TABLE(");
        VarOrTerm object = ((TriplePattern) composedPattern.get(0)).getObject();
        int cpSize = composedPattern.size();
        if (graphTerm instanceof Variable) {
          targetStringBuffer.append(" rdf_objectChain" + cpSize + "('" + hash + "'," + normGraphTerm + "," + (
            (object instanceof Variable) ? null : sqlLiteral(object)));
        } else {
          targetStringBuffer.append(" rdf_objectChain" + cpSize + "('" + hash + "','" + normGraphTerm + "'," + (
            (object instanceof Variable) ? null : sqlLiteral(object)));
        }
        for (int tpIt = 0; tpIt < cpSize; tpIt++) {
          VarOrTerm predicate = ((TriplePattern) composedPattern.get(tpIt)).getPredicate();
          VarOrTerm obj = ((TriplePattern) composedPattern.get(tpIt)).getObject();
          targetStringBuffer.append("," + ((predicate instanceof Variable) ? "null" : sqlLiteral(predicate)));
          if (tpIt == cpSize) {
            targetStringBuffer.append("," + ((obj instanceof Variable) ? "null" : sqlLiteral(obj)));
          }
        }
        targetStringBuffer.append(
          "))" + " as " + this.composedPatternName.get(composedPattern));
      }
      if (this.composedPatternList.get(composedPattern) == "rdf_subjectChain") {
        targetStringBuffer.append("TABLE(");
        VarOrTerm subject = ((TriplePattern) composedPattern.get(0)).getSubject();
        int cpSize = composedPattern.size();
        if (graphTerm instanceof Variable) {
          targetStringBuffer.append(" rdf_objectChain" + cpSize + "('" + hash + "'," + normGraphTerm + "," + (
            (subject instanceof Variable) ? "null" : sqlLiteral(subject)));
        } else {
          targetStringBuffer.append(" rdf_objectChain" + cpSize + "('" + hash + "','" + normGraphTerm + "'," + (
            (subject instanceof Variable) ? "null" : sqlLiteral(subject)));
        }
        for (int tpIt = 0; tpIt < cpSize; tpIt++) {
          VarOrTerm predicate = ((TriplePattern) composedPattern.get(tpIt)).getPredicate();
          VarOrTerm sub = ((TriplePattern) composedPattern.get(tpIt)).getSubject();
          targetStringBuffer.append("," + ((predicate instanceof Variable) ? "null" : sqlLiteral(predicate)));
          if (tpIt == cpSize) {
            targetStringBuffer.append("," + ((sub instanceof Variable) ? "null" : sqlLiteral(sub)));
          }
        }
        targetStringBuffer.append(
          "))" + " as " + this.composedPatternName.get(composedPattern));
      }
      // ON clause: for each variable of this group, earlier groups are searched for a basic alias
      // first. A basic hit sets k to cpIt so the optional search is skipped, and any hit in a
      // required group sets innerJoin and ends the search. Each variable found adds
      // earlierAlias=thisAlias, and these are joined with AND.
      StringBuffer joinPredicate = new StringBuffer();
      if (cpIt > 0) {
        boolean innerJoin = false;
        HashMap<String, String> pVM = new HashMap<String, String>();
        pVM.putAll(this.composedOptionalPatternVar.get(composedPattern));
        pVM.putAll(this.composedBasicPatternVar.get(composedPattern));
        Set<String> patternVarList = pVM.keySet();
        Iterator<String> patternVarIter = patternVarList.iterator();
        while (patternVarIter.hasNext()) {
          String tmpVar = patternVarIter.next();
          String localJoinPred = null;
          int k = 0;
          for (int j = 0; j < cpIt; j++) {
            List<Pattern> tmpPatt = orderedPatternList.get(j);
            HashMap<String, String> tmpVarMap = this.composedBasicPatternVar.get(tmpPatt);
            if (tmpVarMap.containsKey(tmpVar)) {
              localJoinPred = ((String) tmpVarMap.get(tmpVar)) + "=" + ((String) pVM.get(tmpVar));
              if (!(this.composedPatternIsOptional.get(tmpPatt)).booleanValue()) {
                innerJoin = true;
              }
              k = cpIt;
              if (innerJoin)
                break;
            }
          }
          // optional sub-patterns are only searched when no basic one matched
          for (; k < cpIt; k++) {
            List<Pattern> tmpPatt = orderedPatternList.get(k);
            HashMap<String, String> tmpVarMap = this.composedOptionalPatternVar.get(tmpPatt);
            if (tmpVarMap.containsKey(tmpVar)) {
              localJoinPred = ((String) tmpVarMap.get(tmpVar)) + "=" + ((String) pVM.get(tmpVar));
              if (!(this.composedPatternIsOptional.get(tmpPatt)).booleanValue()) {
                innerJoin = true;
              }
              if (innerJoin)
                break;
            }
          }
          if (localJoinPred != null) {
            if (joinPredicate.length() > 0) {
              joinPredicate.append(" AND ");
            }
            joinPredicate.append(localJoinPred);
          }
        }
        // An optional group uses LEFT OUTER JOIN when linked to a required group and FULL OUTER
        // JOIN otherwise; a required group uses INNER JOIN when linked to a required group and
        // RIGHT OUTER JOIN otherwise. innerJoin is shared by all variables of the group, so a
        // single such link is enough.
        if ((this.composedPatternIsOptional.get(composedPattern)).booleanValue()) {
          joinOperator = " LEFT OUTER JOIN ";
          if (!innerJoin) {
            joinOperator = " FULL OUTER JOIN ";
          }
        } else if (innerJoin) {
          joinOperator = " INNER JOIN ";
        } else {
          joinOperator = " RIGHT OUTER JOIN ";
        }
        patternTarget.append("\n" + joinOperator);
      }
      patternTarget.append(" " + targetStringBuffer + "  ");
      if (cpIt > 0) {
        patternTarget.append(" ON " + joinPredicate);
      }
    }
    // Without filters, the join text is the whole result.
    if (nrFilters == 0) {
      patternStringBuffer.append(patternTarget);
    }
    if (nrFilters > 0) {
      HashMap<String, String> patternVars = new HashMap<String, String>();
      patternVars.putAll(this.optPatternVarMap);
      patternVars.putAll(this.patternVarMap);
      StringBuffer patternProjection = new StringBuffer();
      // Projection: each renamed variable's previous alias is selected under the part of its new
      // alias after the dot, e.g. CTR3_0.object2 AS BAS1 when the new alias is F3.BAS1.
      Set<String> vars = this.originalVarName.keySet();
      Iterator<String> it = vars.iterator();
      int varCnt = 0;
      while (it.hasNext()) {
        String v = it.next();
        if (varCnt != 0)
          patternProjection.append(",");
        patternProjection.append(this.originalVarName.get(v));
        patternProjection.append(" AS ");
        patternProjection.append((patternVars.get(v)).substring(((String) patternVars.get(v)).indexOf(".") + 1));
        varCnt++;
      }
      patternStringBuffer.append("SELECT " + patternProjection + " FROM " + patternTarget);
      StringBuffer patternFilter = null;
      // joinOperator is set only when there are at least two groups; then filters refer to columns
      // of the projecting select through the FF<pNr> alias, so F3.BAS1 becomes FF3.BAS1, matching
      // the AS FF3 that closes it.
      if (joinOperator != null) {
        HashMap<String, String> tmpHashMap = new HashMap<String, String>();
        Set<String> pv = patternVars.keySet();
        Iterator<String> vIt = pv.iterator();
        while (vIt.hasNext()) {
          String v = vIt.next();
          tmpHashMap.put(v, "F" + (String) patternVars.get(v));
        }
        patternFilter = processFilters(tmpHashMap);
        patternStringBuffer.append(" ) AS FF" + this.pNr);
      } else {
        // With a single group, filters use the previous aliases directly.
        patternFilter = processFilters(this.originalVarName);
      }
      patternStringBuffer.append(" WHERE ");
      patternStringBuffer.append(patternFilter);
      patternStringBuffer.append(") AS F" + this.pNr + " ");
    }
    return patternStringBuffer.toString();
  }

  /**
   * Number of groups formed by optimizePattern; toSQLQuery of an enclosing AND uses it to decide
   * whether to add parentheses.
   */
  public int nrSubPatterns() {
    return this.composedPatternList.size();
  }
}
