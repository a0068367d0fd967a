/*
 * Builds SQL fragments that differ by database type, quotes text as SQL or double-quoted string
 * literals, sorts JDBC SQLSTATE codes into integer categories, checks and converts XML Schema
 * numeric, boolean and dateTime lexical forms, and asks the database to gather table statistics.
 * The expression builders and collectStatistics read Config.getDatabaseType() on every call, so
 * their output follows the current configuration. The builders treat unknown types as the
 * MOD/CHAR/|| family and log a warning. The static initializer fills two lookup maps from the
 * SQLSTATE constants at class load; classifySQLException only reads those maps. The quoting
 * methods share the private replace helper, the date parser shares daysInMonth, and the parsers
 * reject bad lexical forms with IllegalArgumentException.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * Utilities for SQL language syntax in different databases.
 *
 */

public class SQLUtils {

	/**
	 * Receives the warnings from the expression builders when the database type is unknown, and
	 * the timing lines from collectStatistics.
	 */
	private static Logger log = Logger.getLogger(SQLUtils.class);

	// SQL 99 STATE CLASS VALUES
	public static final int SQLSTATE_SUCCESSFUL_COMPLETION = 0;
	/**
	 * Each constant is the integer whose uppercase base-36 form, padded to two characters, is a
	 * SQLSTATE class. The static initializer relies on this to rebuild the class string, so 1
	 * becomes "01".
	 */
	public static final int SQLSTATE_WARNING = 1;
	public static final int SQLSTATE_NO_DATA = 2;
	public static final int SQLSTATE_DYNAMIC_SQL_ERROR = 7;
	public static final int SQLSTATE_CONNECTION_EXCEPTION = 8;
	public static final int SQLSTATE_TRIGGERED_ACTION_EXCEPTION = 9;
	/**
	 * 10 is "a" in base 36, so after uppercasing and padding this constant is found under the
	 * class "0A".
	 */
	public static final int SQLSTATE_FEATURE_NOT_SUPPORTED = 10;
	public static final int SQLSTATE_INVALID_TRANSACTION_INITIATION = 11;
	public static final int SQLSTATE_INVALID_TARGET_TYPE_SPECIFICATION = 13;
	public static final int SQLSTATE_INVALID_SCHEMA_NAME_LIST_SPECIFICATION = 14;
	public static final int SQLSTATE_LOCATOR_EXCEPTION = 15;
	public static final int SQLSTATE_RESIGNAL_WHEN_HANDLER_NOT_ACTIVE = 20;
	public static final int SQLSTATE_INVALID_GRANTOR = 21;
	public static final int SQLSTATE_INVALID_SQL_INVOKED_PROCEDURE_REFERENCE = 22;
	public static final int SQLSTATE_SQL_XML_MAPPING_ERROR = 23;
	public static final int SQLSTATE_INVALID_ROLE_SPECIFICATION = 25;
	public static final int SQLSTATE_INVALID_TRANSFORM_GROUP_NAME_SPECIFICATION = 28;
	public static final int SQLSTATE_TARGET_TABLE_DISAGREES_WITH_CURSOR_SPECIFICATION = 29;
	public static final int SQLSTATE_ATTEMPT_TO_ASSIGN_TO_NON_UPDATABLE_COLUMN = 30;
	public static final int SQLSTATE_ATTEMPT_TO_ASSIGN_TO_ORDERING_COLUMN = 31;
	public static final int SQLSTATE_PROHIBITED_STATEMENT_ENCOUNTERED_DURING_TRIGGER_EXECUTION = 32;
	public static final int SQLSTATE_INVALID_FOREIGN_SERVER_SPECIFICATION = 33;
	public static final int SQLSTATE_PASS_THROUGH_SPECIFIC_CONDITION = 34;
	public static final int SQLSTATE_DIAGNOSTICS_EXCEPTION = 35;
	public static final int SQLSTATE_CASE_NOT_FOUND_FOR_CASE_STATEMENT = 72;
	public static final int SQLSTATE_CARDINALITY_VIOLATION = 73;
	public static final int SQLSTATE_DATA_EXCEPTION = 74;
	/**
	 * Worked example of the encoding: 75 = 2*36 + 3 gives "23", so a state such as "23505" is
	 * classified as this value.
	 */
	public static final int SQLSTATE_INTEGRITY_CONSTRAINT_VIOLATION = 75;
	public static final int SQLSTATE_INVALID_CURSOR_STATE = 76;
	public static final int SQLSTATE_INVALID_TRANSACTION_STATE = 77;
	public static final int SQLSTATE_INVALID_SQL_STATEMENT_NAME = 78;
	public static final int SQLSTATE_TRIGGERED_DATA_CHANGE_VIOLATION = 79;
	public static final int SQLSTATE_INVALID_AUTHORIZATION_SPECIFICATION = 80;
	public static final int SQLSTATE_DIRECT_SQL_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION = 82;
	public static final int SQLSTATE_DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST = 83;
	public static final int SQLSTATE_INVALID_CHARACTER_SET_NAME = 84;
	public static final int SQLSTATE_INVALID_TRANSACTION_TERMINATION = 85;
	public static final int SQLSTATE_INVALID_CONNECTION_NAME = 86;
	public static final int SQLSTATE_SQL_ROUTINE_EXCEPTION = 87;
	public static final int SQLSTATE_INVALID_COLLATION_NAME = 89;
	public static final int SQLSTATE_INVALID_SQL_STATEMENT_IDENTIFIER = 108;
	public static final int SQLSTATE_INVALID_SQL_DESCRIPTOR_NAME = 111;
	public static final int SQLSTATE_INVALID_CURSOR_NAME = 112;
	public static final int SQLSTATE_INVALID_CONDITION_NUMBER = 113;
	public static final int SQLSTATE_CURSOR_SENSITIVITY_EXCEPTION = 114;
	public static final int SQLSTATE_DYNAMIC_SQL_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION = 115;
	public static final int SQLSTATE_EXTERNAL_ROUTINE_EXCEPTION = 116;
	public static final int SQLSTATE_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION = 117;
	public static final int SQLSTATE_SAVEPOINT_EXCEPTION = 119;
	public static final int SQLSTATE_AMBIGUOUS_CURSOR_NAME = 120;
	public static final int SQLSTATE_INVALID_CATALOG_NAME = 121;
	public static final int SQLSTATE_INVALID_SCHEMA_NAME = 123;
	public static final int SQLSTATE_TRANSACTION_ROLLBACK = 144;
	/**
	 * 146 = 4*36 + 2 gives the class "42". The three special five-character states in
	 * specialSqlStateMap are also mapped to this value.
	 */
	public static final int SQLSTATE_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION = 146;
	public static final int SQLSTATE_WITH_CHECK_OPTION_VIOLATION = 148;
	public static final int SQLSTATE_UNHANDLED_USER_DEFINED_EXCEPTION = 149;
	public static final int SQLSTATE_OLB_SPECIFIC_ERROR = 150;
	/**
	 * This constant and the next one share the value 150 with SQLSTATE_OLB_SPECIFIC_ERROR, and
	 * only that one is listed in supportedSQLStateValues. A caller comparing the result of
	 * classifySQLException against any of the three gets a match for every "46" state (150 = 4*36
	 * + 6).
	 */
	public static final int SQLSTATE_JAVA_DDL = 150;
	public static final int SQLSTATE_JAVA_EXECUTION = 150;
	public static final int SQLSTATE_INVALID_APPLICATION_STATE = 181;
	public static final int SQLSTATE_INVALID_OPERAND_OR_INCONSISTENT_SPECIFICATION = 183;
	public static final int SQLSTATE_SQL_OR_PRODUCT_LIMIT_EXCEEDED = 184;
	public static final int SQLSTATE_OBJECT_NOT_IN_PREREQUISITE_STATE = 185;
	public static final int SQLSTATE_MISCELLANEOUS_SQL_OR_PRODUCT_ERROR = 186;
	public static final int SQLSTATE_RESOURCE_NOT_AVALIABLE_OR_OPERATOR_INTERVENTION = 187;
	public static final int SQLSTATE_SYSTEM_ERROR = 188;
	/**
	 * 252 = 7*36 gives the class "70".
	 */
	public static final int SQLSTATE_QUERY_INTERRUPTED = 252;
	/**
	 * Values of 360 and above start with a letter once encoded: 643 = 17*36 + 31 gives "HV".
	 */
	public static final int SQLSTATE_FDW_SPECIFIC_CONDITION = 643;
	public static final int SQLSTATE_DATALINK_EXCEPTION = 644;
	public static final int SQLSTATE_CLI_SPECIFIC_CONDITION = 646;
	public static final int SQLSTATE_REMOTE_DATABASE_ACCESS = 647;
	/**
	 * Not in supportedSQLStateValues, and it has no base-36 key. classifySQLException returns it
	 * for a null SQLSTATE, one not exactly five characters long, or one whose class has no entry.
	 */
	public static final int SQLSTATE_OTHER = -1;

	/**
	 * Only values listed here get a key in sqlStateMap. A new constant must be added to this array
	 * as well, or exceptions of its class fall through to SQLSTATE_OTHER.
	 */
	protected static int[] supportedSQLStateValues = {
		SQLSTATE_SUCCESSFUL_COMPLETION,
		SQLSTATE_WARNING,
		SQLSTATE_NO_DATA,
		SQLSTATE_DYNAMIC_SQL_ERROR,
		SQLSTATE_CONNECTION_EXCEPTION,
		SQLSTATE_TRIGGERED_ACTION_EXCEPTION,
		SQLSTATE_FEATURE_NOT_SUPPORTED,
		SQLSTATE_INVALID_TRANSACTION_INITIATION,
		SQLSTATE_INVALID_TARGET_TYPE_SPECIFICATION,
		SQLSTATE_INVALID_SCHEMA_NAME_LIST_SPECIFICATION,
		SQLSTATE_LOCATOR_EXCEPTION,
		SQLSTATE_RESIGNAL_WHEN_HANDLER_NOT_ACTIVE,
		SQLSTATE_INVALID_GRANTOR,
		SQLSTATE_INVALID_SQL_INVOKED_PROCEDURE_REFERENCE,
		SQLSTATE_SQL_XML_MAPPING_ERROR,
		SQLSTATE_INVALID_ROLE_SPECIFICATION,
		SQLSTATE_INVALID_TRANSFORM_GROUP_NAME_SPECIFICATION,
		SQLSTATE_TARGET_TABLE_DISAGREES_WITH_CURSOR_SPECIFICATION,
		SQLSTATE_ATTEMPT_TO_ASSIGN_TO_NON_UPDATABLE_COLUMN,
		SQLSTATE_ATTEMPT_TO_ASSIGN_TO_ORDERING_COLUMN,
		SQLSTATE_PROHIBITED_STATEMENT_ENCOUNTERED_DURING_TRIGGER_EXECUTION,
		SQLSTATE_INVALID_FOREIGN_SERVER_SPECIFICATION,
		SQLSTATE_PASS_THROUGH_SPECIFIC_CONDITION,
		SQLSTATE_DIAGNOSTICS_EXCEPTION,
		SQLSTATE_CASE_NOT_FOUND_FOR_CASE_STATEMENT,
		SQLSTATE_CARDINALITY_VIOLATION,
		SQLSTATE_DATA_EXCEPTION,
		SQLSTATE_INTEGRITY_CONSTRAINT_VIOLATION,
		SQLSTATE_INVALID_CURSOR_STATE,
		SQLSTATE_INVALID_TRANSACTION_STATE,
		SQLSTATE_INVALID_SQL_STATEMENT_NAME,
		SQLSTATE_TRIGGERED_DATA_CHANGE_VIOLATION,
		SQLSTATE_INVALID_AUTHORIZATION_SPECIFICATION,
		SQLSTATE_DIRECT_SQL_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION,
		SQLSTATE_DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST,
		SQLSTATE_INVALID_CHARACTER_SET_NAME,
		SQLSTATE_INVALID_TRANSACTION_TERMINATION,
		SQLSTATE_INVALID_CONNECTION_NAME,
		SQLSTATE_SQL_ROUTINE_EXCEPTION,
		SQLSTATE_INVALID_COLLATION_NAME,
		SQLSTATE_INVALID_SQL_STATEMENT_IDENTIFIER,
		SQLSTATE_INVALID_SQL_DESCRIPTOR_NAME,
		SQLSTATE_INVALID_CURSOR_NAME,
		SQLSTATE_INVALID_CONDITION_NUMBER,
		SQLSTATE_CURSOR_SENSITIVITY_EXCEPTION,
		SQLSTATE_DYNAMIC_SQL_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION,
		SQLSTATE_EXTERNAL_ROUTINE_EXCEPTION,
		SQLSTATE_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION,
		SQLSTATE_SAVEPOINT_EXCEPTION,
		SQLSTATE_AMBIGUOUS_CURSOR_NAME,
		SQLSTATE_INVALID_CATALOG_NAME,
		SQLSTATE_INVALID_SCHEMA_NAME,
		SQLSTATE_TRANSACTION_ROLLBACK,
		SQLSTATE_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION,
		SQLSTATE_WITH_CHECK_OPTION_VIOLATION,
		SQLSTATE_UNHANDLED_USER_DEFINED_EXCEPTION,
		SQLSTATE_OLB_SPECIFIC_ERROR,
		SQLSTATE_INVALID_APPLICATION_STATE,
		SQLSTATE_INVALID_OPERAND_OR_INCONSISTENT_SPECIFICATION,
		SQLSTATE_SQL_OR_PRODUCT_LIMIT_EXCEEDED,
		SQLSTATE_OBJECT_NOT_IN_PREREQUISITE_STATE,
		SQLSTATE_MISCELLANEOUS_SQL_OR_PRODUCT_ERROR,
		SQLSTATE_RESOURCE_NOT_AVALIABLE_OR_OPERATOR_INTERVENTION,
		SQLSTATE_SYSTEM_ERROR,
		SQLSTATE_QUERY_INTERRUPTED,
		SQLSTATE_FDW_SPECIFIC_CONDITION,
		SQLSTATE_DATALINK_EXCEPTION,
		SQLSTATE_CLI_SPECIFIC_CONDITION,
		SQLSTATE_REMOTE_DATABASE_ACCESS
	};

	/**
	 * Keyed by the two-character SQLSTATE class, such as "08", and filled only by the static
	 * initializer below. The keys are uppercase, so lowercase class letters in an exception never
	 * match.
	 */
	protected static HashMap<String, Integer> sqlStateMap;
	/**
	 * Exact five-character states that classifySQLException checks before the class map. An entry
	 * here overrides whatever the first two characters would select.
	 */
	protected static HashMap<String, Integer> specialSqlStateMap;
	static {
		// Runs once when the class loads, so both maps are complete before any static method can
		// call classifySQLException.
		sqlStateMap = new HashMap<String, Integer>();
		for (int value : SQLUtils.supportedSQLStateValues) {
			// the SQLSTATE class is the base-36 form of the value, padded to two characters
			String key = Integer.toString(value, 36).toUpperCase();
			// Values below 36 encode to a single character, so 7 gives "7" and is padded to "07"
			// to match the first two characters of a state like "07001".
			if (key.length() == 1)
				key = '0' + key;
			// Each listed value is distinct, so each produces its own key and no entry overwrites
			// another.
			sqlStateMap.put(key, value);
		}
		specialSqlStateMap = new HashMap<String, Integer>();
		// These states start with the class "S0", which would be 28*36 = 1008 and is not a listed
		// value. Without these entries they would classify as SQLSTATE_OTHER.
		specialSqlStateMap.put("S0001", SQLSTATE_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION);
		specialSqlStateMap.put("S0002", SQLSTATE_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION);
		specialSqlStateMap.put("S0005", SQLSTATE_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION);
	}

	/**
	 * Get the MOD expression based on the given two expressions and the underlying database type
	 * @param ex1
	 * @param ex2
	 * @return
	 */
	public static String getModExpression(String ex1, String ex2){
		// Each operand is wrapped in its own parentheses so an operand such as "a+b" keeps its
		// grouping. With ex1 "a+b" and ex2 "3", types 1, 3 and 5 give "MOD((a+b), (3))" and types
		// 2 and 4 give "((a+b) % (3))".
		switch (Config.getDatabaseType()) {
			case 1 :
			case 3 :
			case 5 :
				return "MOD((" + ex1 + "), (" + ex2 + "))";
			case 2 :
			case 4 :
				return "((" + ex1 + ") % (" + ex2 + "))";
			// Any other type value logs a warning and returns the same MOD form as types 1, 3 and
			// 5.
			default :
				log.warn("System made a guess on the mod syntax of the unknown underlying database.");
				return "MOD((" + ex1 + "), (" + ex2 + "))";
		}
	}
	
	/**
	 * Get the convert-numeric-value-to-string expression (withot trailing spaces) based on the given expression and the underlying database type
	 * @param ex
	 * @return
	 */
	public static String getNumericToStringExpression(String ex){
		// Types 1 and 5 and the fallback wrap CHAR in RTRIM to remove trailing spaces, and so does
		// type 4 around its CONVERT. Types 2 and 3 return their conversion without RTRIM.
		switch (Config.getDatabaseType()) {
			case 1 :
				return "RTRIM(CHAR(" + ex + "))";
			case 2 :
				return "CONVERT(" + ex + ", CHAR)";
			case 3 :
				return "TO_CHAR(" + ex + ")";
			case 4 :
				return "RTRIM(CONVERT(CHAR, " + ex + "))";
			case 5 :
				return "RTRIM(CHAR(" + ex + "))";
			// Unknown types log a warning and get the same text as types 1 and 5.
			default :
				log.warn("System made a guess on the number to string convert syntax of the unknown underlying database.");
				return "RTRIM(CHAR(" + ex + "))";
		}
	}
	
	/**
	 * Get the string concatenation expression based on the given two expressions and the underlying database type
	 * @param ex1
	 * @param ex2
	 * @return
	 */
	public static String getStringConcatenateExpression(String ex1, String ex2){
		// Types 1, 3 and 5 use the || operator, type 2 the CONCAT function and type 4 the +
		// operator; every form parenthesizes both operands. For example, ex1 "x" and ex2 "y" give
		// "((x) || (y))" for type 1.
		switch (Config.getDatabaseType()) {
			case 1 :
			case 3 :
			case 5 :
				return "((" + ex1 + ") || (" + ex2 + "))";
			case 2 :
				return "CONCAT((" + ex1 + "), (" + ex2 + "))";
			case 4 :
				return "((" + ex1 + ") + (" + ex2 + "))";
			// Unknown types log a warning and get the || form.
			default :
				log.warn("System made a guess on the string concatenate syntax of the unknown underlying database.");
				return "((" + ex1 + ") || (" + ex2 + "))";
		}
	}
	
	/**
	 * Make the text quoted into a SQL string constant by escaping characters.
	 * @param text
	 * @return
	 */
	public static String getSQLStringConstant(String text){
		// Doubling each single quote keeps it inside the literal: it's becomes 'it''s'. No other
		// character is changed.
		return "'" + SQLUtils.replace(text, "'", "''") + "'";
	}

	/**
	 * Make the text quoted into a String by escaping ", \, \n, \r, \t.
	 * @param text
	 * @return
	 */
	public static String getDoubleQuotedString(String text){
		// The backslash must be escaped first. Done later, it would double the backslashes the
		// following steps insert, so a"b would become "a\\\"b" instead of "a\"b".
		String s = text;
		s = replace(s, "\\", "\\\\");
		s = replace(s, "\"", "\\\"");
		s = replace(s, "\n", "\\n");
		s = replace(s, "\r", "\\r");
		s = replace(s, "\t", "\\t");
		return "\"" + s + "\"";
	}
	
	/**
	 * Replaces every occurrence of find, scanning left to right without overlap. Each search
	 * resumes after the previous match, so text just inserted is never searched again. Input with
	 * no match is returned as the same object.
	 */
	protected static String replace(String input, String find, String replace){
		int pos = input.indexOf(find);
		if(pos == -1) return input;
		// The buffer starts with the text before the first match. Each pass of the loop then
		// appends the replacement and the unmatched text up to the next match.
		StringBuffer output = new StringBuffer(input.substring(0, pos));
		int find_length = find.length();
		while(true){
			output.append(replace);
			// Tracing replace("a'b'c", "'", "''"): the buffer starts as "a", appends "''", the
			// next match at 3 adds "b" and "''", then no match remains and "c" closes it, giving
			// "a''b''c".
			int nextPos = input.indexOf(find, pos + find_length);
			if(nextPos == -1){
				output.append(input.substring(pos + find_length));
				break;
			}else{
				output.append(input.substring(pos + find_length, nextPos));
				pos = nextPos;
			}
		}
		return output.toString();
	}
	
	/**
	 * Classify the errors of SQLException into SQL-99 error categories and DB2 internal ones.
	 * @param e
	 * @return
	 */
	public static int classifySQLException(SQLException e){
		// JDBC states are five characters, and the first two form the class. Anything else is not
		// looked up.
		String sqlstate = e.getSQLState();
		if(sqlstate == null || sqlstate.length() != 5) return SQLSTATE_OTHER;
		// An exact match on the whole state wins. Only when none exists is the two-character class
		// tried; "S0002" therefore gives 146 through the special map.
		Integer code = specialSqlStateMap.get(sqlstate);
		// For "08001", the special map has no entry, so the class "08" is looked up and yields 8.
		if(code == null) code = sqlStateMap.get(sqlstate.substring(0, 2));
		if(code != null) return code.intValue();
		return SQLSTATE_OTHER;
	}
	
	/**
	 * Parse numeric literal lexical form and return its double value
	 * @param lexical
	 * @param datatype
	 * @throws IllegalArgumentException
	 */
	public static double parseXSDNumber(String lexical, String datatype){
		// The datatype must be the full XML Schema namespace URI plus the local name; a prefixed
		// name such as "xsd:double" matches no branch and ends in the final exception.
		if(datatype.equals("http://www.w3.org/2001/XMLSchema#double")){
			// deal with double
			try{
				return Double.parseDouble(lexical);
			}catch(NumberFormatException e){
				throw new IllegalArgumentException("Invalid literal lexical form for xsd:double");
			}
		}
		else if(datatype.equals("http://www.w3.org/2001/XMLSchema#float")){
			// deal with float
			try{
				// The value is parsed at float precision and then widened to double, so "0.1"
				// returns the double nearest to the float 0.1, not to 0.1 itself.
				return Float.parseFloat(lexical);
			}catch(NumberFormatException e){
				throw new IllegalArgumentException("Invalid literal lexical form for xsd:float");
			}
		}
		else if(datatype.equals("http://www.w3.org/2001/XMLSchema#decimal")){
			// deal with decimal
			try{
				// Decimals are read through Double.parseDouble, so the result is rounded to double
				// precision and forms that Double accepts, such as exponents, also pass.
				return Double.parseDouble(lexical);
			}catch(NumberFormatException e){
				throw new IllegalArgumentException("Invalid literal lexical form for xsd:decimal");
			}
		}
		else if(datatype.equals("http://www.w3.org/2001/XMLSchema#integer") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#long") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#int") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#short") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#byte") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#nonPositiveInteger") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#negativeInteger") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#nonNegativeInteger") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#positiveInteger") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedLong") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedInt") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedShort") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedByte")){
			// All integer types share this path: strip one sign, require at least one digit and
			// only ASCII digits, then check the sign and range for the specific type.
			double value = 0;
			// split the sign
			int sign = 1;
			String digits = lexical;
			if(lexical.length() > 0){
				if(lexical.charAt(0) == '-'){
					sign = -1;
					digits = lexical.substring(1);
				}
				else if(lexical.charAt(0) == '+')
					digits = lexical.substring(1);
			}
			// Catches both the empty string and a lone "+" or "-", since either leaves no digits.
			if(digits.length() == 0)
				throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			
			boolean all_zero = true;
			for(int i = 0; i < digits.length(); ++i)
				if(digits.charAt(i) >= '0' && digits.charAt(i) <= '9'){
					if(digits.charAt(i) > '0') all_zero = false;
				}
				else throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			
			// A sign of 0 marks zero, so "-0" and "+000" both count as zero in the sign rules
			// below. This lets "-0" pass nonPositiveInteger and the unsigned types, and fail
			// negativeInteger.
			if(all_zero) sign = 0;

			if (datatype.equals("http://www.w3.org/2001/XMLSchema#integer")){
				try{
					// Plain integer has no range limit here, so very long digit strings are
					// rounded to the nearest double instead of being rejected.
					value = sign * Double.parseDouble(digits);
				}
				catch(NumberFormatException e){
					throw new IllegalArgumentException("This literal of xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()) + " cannot be transferred to a double value.");
				}
				return value;
			}

			if (datatype.equals("http://www.w3.org/2001/XMLSchema#nonPositiveInteger")){
				// Rejects only a strictly positive value; zero (sign 0) is allowed.
				if(sign > 0)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
				try{
					value = sign * Double.parseDouble(digits);
				}
				catch(NumberFormatException e){
					throw new IllegalArgumentException("This literal of xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()) + " cannot be transferred to a double value.");
				}
				return value;
			}
			
			if (datatype.equals("http://www.w3.org/2001/XMLSchema#negativeInteger")){
				// Zero is rejected because its sign is 0; "-5" passes with sign -1 and returns
				// -5.0.
				if(sign >= 0)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
				try{
					value = sign * Double.parseDouble(digits);
				}
				catch(NumberFormatException e){
					throw new IllegalArgumentException("This literal of xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()) + " cannot be transferred to a double value.");
				}
				return value;
			}
			
			if (datatype.equals("http://www.w3.org/2001/XMLSchema#nonNegativeInteger")){
				// Allows zero and positive values, so "+0" and "12" pass and "-3" fails.
				if(sign < 0)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
				try{
					value = sign * Double.parseDouble(digits);
				}
				catch(NumberFormatException e){
					throw new IllegalArgumentException("This literal of xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()) + " cannot be transferred to a double value.");
				}
				return value;
			}
			
			if (datatype.equals("http://www.w3.org/2001/XMLSchema#positiveInteger")){
				// Requires sign 1, so "0" and "-0" both fail even though they contain digits.
				if(sign <= 0)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
				try{
					value = sign * Double.parseDouble(digits);
				}
				catch(NumberFormatException e){
					throw new IllegalArgumentException("This literal of xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()) + " cannot be transferred to a double value.");
				}
				return value;
			}

			// unsignedXXX
			if ((datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedLong") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedInt") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedShort") ||
				datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedByte")) && sign < 0)
				throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			
			// else, value will be bounded by bit length of the digits
			BigInteger v = new BigInteger(((sign == -1) ? "-" : "") + digits);
			if (datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedLong")){
				// bitLength counts the bits of the magnitude, not a sign bit, so for a
				// non-negative value the limit of n bits allows values up to 2^n - 1. For
				// unsignedByte, 255 has bitLength 8 and passes, while 256 has 9 and fails.
				if (v.bitLength() > 64)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			}

			else if (datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedInt")){
				if(v.bitLength() > 32)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			}

			else if (datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedShort")){
				if(v.bitLength() > 16)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			}
			
			else if (datatype.equals("http://www.w3.org/2001/XMLSchema#unsignedByte")){
				if(v.bitLength() > 8)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			}

			// signedXXX
			else if (datatype.equals("http://www.w3.org/2001/XMLSchema#long")){
				// For signed types, BigInteger.bitLength of a negative value leaves out the sign
				// bit in two's complement. With 7 bits for byte, both 127 and -128 pass, and 128
				// and -129 both fail.
				if (v.bitLength() > 63)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			}

			else if (datatype.equals("http://www.w3.org/2001/XMLSchema#int")){
				if(v.bitLength() > 31)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			}

			else if (datatype.equals("http://www.w3.org/2001/XMLSchema#short")){
				if(v.bitLength() > 15)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			}
			
			else if (datatype.equals("http://www.w3.org/2001/XMLSchema#byte")){
				if(v.bitLength() > 7)
					throw new IllegalArgumentException("Invalid literal lexical form for xsd:" + datatype.substring("http://www.w3.org/2001/XMLSchema#".length()));
			}

			// Every range-checked type ends here, and so does any integer type not matched above.
			// Converting to double rounds values above 2^53, such as large unsignedLong values, to
			// the nearest representable double.
			return v.doubleValue();
		}
		else
			// illegal
			throw new IllegalArgumentException("The datatype is not one of the valid xsd numeric datatypes: " + datatype);
	}
	
	/**
	 * Parse a xsd:bool value.
	 * Simple functions: to allow alternative forms of bool in validation process.
	 */
	public static boolean parseXSDBoolean(String lexical){
		// The comparisons are exact and case-sensitive, so "TRUE", " true" and "yes" all reach the
		// exception.
		if(lexical.equals("true") || lexical.equals("1")) return true;
		if(lexical.equals("false") || lexical.equals("0")) return false;
		throw new IllegalArgumentException("Invalid literal lexical form for xsd:boolean");
	}
	
	/**
	 * Parse a xsd:datetime value, normalize it to UTC and pack its fields into a long
	 * (year from bit 36, month from bit 32, day from bit 27, hour from bit 22, minute from bit 16,
	 * second from bit 10, millisecond in the lowest bits).
	 * @param lexical
	 * @return the packed UTC date and time
	 * @throws IllegalArgumentException If the argument does not conform the xsd:datetime grammar
	 */
	public static long parseXSDDateTime(String lexical) throws IllegalArgumentException {
		// The fields are parsed in lexical order and then shifted to UTC. Early end of input
		// surfaces as StringIndexOutOfBoundsException from charAt, which the catch at the end
		// turns into IllegalArgumentException.
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		int millisecond;
		long date;
		
		int tHour = 0;
		int tMinute = 0;
		
		int index = 0;
		try {
			// Year
			int sign;
			// index counts every character consumed, the minus sign included, which is why the
			// digit-count checks below compare against 5 for negative years.
			if(lexical.charAt(index) == '-'){
				sign = -1;
				index ++;
			}else{
				sign = 1;
			}
			boolean leadingZeroInYear = (lexical.charAt(index) == '0');
			year = 0;
			while(lexical.charAt(index) >= '0' && lexical.charAt(index) <= '9'){
				year = year * 10 + (lexical.charAt(index ++) - '0');
				// Stops the accumulation while the value is still far from int overflow. The exact
				// packed range is enforced after the UTC shift.
				if(year > 134217728) throw new IllegalArgumentException("The absolute value of year is too big.");
			}
			year *= sign;
			// At least four year digits are needed: "0999" is accepted, "999" is not.
			if((sign == 1 && index < 4) || (sign == -1 && index < 5))
				throw new IllegalArgumentException("The year must have at least 4 digits.");
			// A leading zero is allowed only when the year has exactly four digits, so "0012"
			// passes and "00012" fails.
			if(leadingZeroInYear && ((sign == 1 && index > 4) || (sign == -1 && index > 5)))
				throw new IllegalArgumentException("Leading zeros in year are prohibited except to bring the digit count up to four");
			if(lexical.charAt(index) != '-')
				throw new IllegalArgumentException("Missing delimiter '-' after the year value.");
			
			// Month
			index ++;
			if(lexical.charAt(index) < '0' || lexical.charAt(index) > '9' ||
				lexical.charAt(index + 1) < '0' || lexical.charAt(index + 1) > '9')
				throw new IllegalArgumentException("The month value must contain exact two digits.");
			month = (lexical.charAt(index) - '0') * 10 + (lexical.charAt(index + 1) - '0');
			index += 2;
			if(month < 1 || month > 12) throw new IllegalArgumentException("The month value must be in the range of [1, 12].");
			if(lexical.charAt(index) != '-')
				throw new IllegalArgumentException("Missing delimiter '-' after the month value.");
			
			// Day
			index ++;
			if(lexical.charAt(index) < '0' || lexical.charAt(index) > '9' ||
					lexical.charAt(index + 1) < '0' || lexical.charAt(index + 1) > '9')
					throw new IllegalArgumentException("The day value must contain exact two digits.");
			day = (lexical.charAt(index) - '0') * 10 + (lexical.charAt(index + 1) - '0');
			index += 2;
			// The day limit depends on year and month, which must already be parsed; "2001-02-29"
			// fails, while "2000-02-29" passes because 2000 is a leap year.
			if(day < 1 || day > daysInMonth(year, month))
				throw new IllegalArgumentException("The day value must be in the range of [1, " + daysInMonth(year, month) + "].");
			if(lexical.charAt(index) != 'T')
				throw new IllegalArgumentException("Missing delimiter 'T' after the day value.");
			
			// Hour
			index ++;
			if(lexical.charAt(index) < '0' || lexical.charAt(index) > '9' ||
					lexical.charAt(index + 1) < '0' || lexical.charAt(index + 1) > '9')
					throw new IllegalArgumentException("The hour value must contain exact two digits.");
			hour = (lexical.charAt(index) - '0') * 10 + (lexical.charAt(index + 1) - '0');
			index += 2;
			// Hour 24 is let through here and limited to exactly 24:00:00 after the fraction is
			// read.
			if(hour > 24) throw new IllegalArgumentException("The hour value must be in the range of [0, 24].");
			if(lexical.charAt(index) != ':')
				throw new IllegalArgumentException("Missing delimiter ':' after the hour value.");
			
			// Minute
			index ++;
			if(lexical.charAt(index) < '0' || lexical.charAt(index) > '9' ||
					lexical.charAt(index + 1) < '0' || lexical.charAt(index + 1) > '9')
					throw new IllegalArgumentException("The minute value must contain exact two digits.");
			minute = (lexical.charAt(index) - '0') * 10 + (lexical.charAt(index + 1) - '0');
			index += 2;
			if(minute > 59) throw new IllegalArgumentException("The minute value must be in the range of [0, 59].");
			if(lexical.charAt(index) != ':')
				throw new IllegalArgumentException("Missing delimiter ':' after the minute value.");
			
			// Second
			index ++;
			if(lexical.charAt(index) < '0' || lexical.charAt(index) > '9' ||
					lexical.charAt(index + 1) < '0' || lexical.charAt(index + 1) > '9')
					throw new IllegalArgumentException("The second value must contain exact two digits.");
			second = (lexical.charAt(index) - '0') * 10 + (lexical.charAt(index + 1) - '0');
			index += 2;
			if(second > 59) throw new IllegalArgumentException("The second value must be in the range of [0, 59].");
			
			// Millisecond
			if(index < lexical.length() && lexical.charAt(index) == '.'){
				int millisecondDigit = 0;
				millisecond = 0;
				index ++;
				while(index < lexical.length()){
					if(lexical.charAt(index) < '0' || lexical.charAt(index) > '9') break;
					++millisecondDigit;
					switch (millisecondDigit){
					case 1:
						millisecond += (lexical.charAt(index) - '0') * 100;
						break;
					case 2:
						millisecond += (lexical.charAt(index) - '0') * 10;
						break;
					case 3:
						millisecond += (lexical.charAt(index) - '0');
						break;
					case 4:
						if(lexical.charAt(index) >= '5') ++millisecond;
						break;
					default: // just ignore
						break;
					}
					++index;
				}
				// A bare "." with no digits after it is rejected, so "12:00:00." fails.
				if(millisecondDigit == 0)
					throw new IllegalArgumentException("There must be at least one digit after decimal point if decimal point exists.");
			}else
				millisecond = 0;
	
			// 24:00:00 end-of-day case
			if(hour == 24 && (minute !=0 || second != 0 || millisecond != 0))
				throw new IllegalArgumentException("The hour value is allowed to be 24 only when representing the end of day, that is, \"24:00:00\".");
			
			// Time zone
			if(index == lexical.length()){
				// UTC
				tHour = 0; tMinute = 0;
			}else if(lexical.charAt(index) == 'Z'){
				// UTC + suffix Z
				tHour = 0; tMinute = 0;
				++index;
			} else if(lexical.charAt(index) != '+' && lexical.charAt(index) != '-')
				throw new IllegalArgumentException("Illegal timezone format.");
			else{
				// The sign variable is reused here for the offset direction; the year's sign has
				// already been applied.
				if(lexical.charAt(index) == '+') sign = 1; else sign = -1;
				index ++;
				
				// tHour
				if(lexical.charAt(index) < '0' || lexical.charAt(index) > '9' ||
						lexical.charAt(index + 1) < '0' || lexical.charAt(index + 1) > '9')
						throw new IllegalArgumentException("The timezone hour value must contain exact two digits.");
				tHour = (lexical.charAt(index) - '0') * 10 + (lexical.charAt(index + 1) - '0');
				index += 2;
				// Offsets up to 14 hours are accepted. The minute check below is separate, so
				// "+14:30" also passes.
				if(tHour > 14) throw new IllegalArgumentException("The timezone hour absolute value must be in the range of [0, 14].");
				if(lexical.charAt(index) != ':')
					throw new IllegalArgumentException("Missing delimiter ':' after the timezone hour value.");
				
				// tMinute
				index ++;
				if(lexical.charAt(index) < '0' || lexical.charAt(index) > '9' ||
						lexical.charAt(index + 1) < '0' || lexical.charAt(index + 1) > '9')
						throw new IllegalArgumentException("The timezone minute value must contain exact two digits.");
				tMinute = (lexical.charAt(index) - '0') * 10 + (lexical.charAt(index + 1) - '0');
				index += 2;
				if(tMinute > 59) throw new IllegalArgumentException("The timezone minute value must be in the range of [0, 59].");
				
				// Both parts take the offset's sign, so "-05:30" subtracts as -5 hours and -30
				// minutes in the UTC shift.
				tHour *= sign;
				tMinute *= sign;
			}
	
			// no trailing characters
			if(index != lexical.length())
				throw new IllegalArgumentException("Trailing characters after datetime string are not allowed.");
			
			// Change into UTC time zone
			hour -= tHour;
			// Subtracting the offset converts local time to UTC; the loops below bring each field
			// back into range.
			minute -= tMinute;
			// carry
			if(millisecond == 1000) { millisecond = 0; ++ second; }
			if(second >= 60){ second -= 60; ++ minute; }
			// Loops are needed because the offset can push minute or hour out of range in either
			// direction, for example an hour of 24 + 14 = 38.
			while(minute >= 60){ minute -= 60; ++hour; }
			while(minute < 0){ minute += 60; --hour; }
			while(hour >= 24){ hour -= 24; ++day; }
			while(hour < 0){ hour += 24; --day; }
			// Traced with "2000-12-31T23:30:00-01:00": hour becomes 24, carries to day 32, which
			// exceeds 31, so the date rolls to 2001-01-01 and the time becomes 00:30:00 UTC.
			while(day > daysInMonth(year, month)){
				day -= daysInMonth(year, month);
				if(++month == 13) { month = 1; ++ year; }
			}
			while(day < 1){
				if(--month == 0) { month = 12; -- year; }
				day += daysInMonth(year, month);
			}
			// The year gets 28 bits from bit 36 up to bit 63, so it must fit between -2^27 and
			// 2^27 - 1 after any carry into a new year.
			if(year < -134217728 || year > 134217727)
				throw new IllegalArgumentException("The absolute value of year is too big.");
			
			// Bit layout: month takes 4 bits (32-35), day 5 bits (27-31), hour 5 bits (22-26),
			// minute and second 6 bits each (16-21 and 10-15), and milliseconds the low 10 bits. A
			// negative year fills the top bits through the shift and still ORs cleanly with the
			// fields below.
			date = ((long)year << 36) | ((long)month << 32) | ((long)day << 27) | (hour << 22) | 
			   (minute << 16) | (second << 10) | (millisecond);
		} catch (StringIndexOutOfBoundsException e){
			throw new IllegalArgumentException("The input is not a valid xsd:datetime value.");
		}
		
		return date;
	}
	
	/**
	 * Applies the Gregorian leap rule, so 1900 gives 28 days and 2000 gives 29. Java's remainder
	 * on negative years still gives 0 for multiples, so -4 counts as a leap year.
	 */
	private static int daysInMonth(int year, int month){
		switch (month){
		case 1: case 3: case 5: case 7: case 8: case 10: case 12:
			return 31;
		case 2:
			return (year % 4 == 0 && (year % 100 !=0 || year % 400 == 0)) ? 29 : 28;
		case 4: case 6: case 9: case 11:
			return 30;
		default:
			// Only months 1 to 12 are valid. The parser checks this before its first call, and its
			// carry loops keep month in range.
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Collect statistics of a table.
	 * @param schemeName	Name of the table scheme for mapping.
	 * @param tableName
	 * @param stmt 	Any open JDBC statement
	 * @throws SQLException
	 */
	public static void collectStatistics(String schemeName, String tableName, Statement stmt) throws SQLException{
		// The start time is taken before any statement runs, so the logged duration covers all the
		// calls made for the configured type.
		long t = System.currentTimeMillis();

		// Type 5 asks the database to refresh statistics on all columns with distribution data and
		// sampled index details, while allowing writes to continue.
		if(Config.getDatabaseType() == 5)
		{
			stmt.execute("CALL ADMIN_CMD('RUNSTATS ON TABLE " + schemeName + "." + tableName + " ON ALL COLUMNS WITH DISTRIBUTION ON ALL COLUMNS AND SAMPLED DETAILED INDEXES ALL ALLOW WRITE ACCESS')");
		}
		else if(Config.getDatabaseType() == 3)
		{
			// The method option is set before gathering, so the following GATHER_TABLE_STATS call
			// uses it.
			stmt.execute("CALL DBMS_STATS.SET_PARAM('METHOD_OPT', 'FOR ALL COLUMNS SIZE AUTO')");
			stmt.execute("CALL DBMS_STATS.GATHER_TABLE_STATS('" + schemeName + "', '" + tableName + "')");
		}
		// Any other database type runs no statement but still logs a duration. The division by
		// 1000.0 reports seconds, so 1500 ms logs as 1.5.
		log.info("Collect statistics on table " + tableName + ": " + (double)((System.currentTimeMillis() - t) / 1000.0));
	}
	
	/**
	 * Collect statistics of a table.
	 * @param schemeName	Name of the table scheme for mapping.
	 * @param table
	 * @param stmt 	Any open JDBC statement
	 * @throws SQLException
	 */
	public static void collectStatistics(String schemeName, Table table, Statement stmt) throws SQLException{
		// Uses only the table's name, so both overloads run the same statements for the same
		// scheme.
		collectStatistics(schemeName, table.getName(), stmt);
	}
}
