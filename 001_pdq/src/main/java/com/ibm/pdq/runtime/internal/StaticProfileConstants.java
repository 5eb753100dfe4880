/*
 * Holds the shared constants for statement execution: short codes for positioned-statement,
 * capture and execution modes, command-line option names, configuration property keys, and
 * precompiled case-insensitive patterns. The patterns classify an SQL string by its leading
 * keyword, or find clauses such as FOR UPDATE and WHERE CURRENT OF. Each pattern is compiled once
 * when the class loads. Callers create their own Matcher from it.
 */
package com.ibm.pdq.runtime.internal;

import java.util.regex.Pattern;

public class StaticProfileConstants 
{
	
	 //----------------------------------
	   //Constants for the Execution Mode
	   //----------------------------------
	   public static final  short isPositionedUpdate__    = 1; //For processing positioned statements
	   public static final  short isPositionedDelete__    = 2; //For processing positioned statements
	   //no 3
	   public static final  short isPositionedInsert__    = 4; //For processing positioned statements
	   /**
	    * The capture and execution codes share one numbering with the positioned codes. The values
	    * actually used are 1, 2, 4–8, 17, 18 and 20.
	    */
	   public static final  short isCaptureOn__           = 5;
	   public static final  short isCaptureOff__          = 6;
	   public static final  short isExecutionStatic__     = 7;
	   public static final  short isExecutionDynamic__    = 8;
	   public static final  short captureModeError__      = 17;
	   public static final  short executionModeError__    = 18;
	   public static final  short isExecutionMixed__      = 20;
	   // Constants 
	   public static final String HELP = "-help";
	   public static final String SERVERNAME = "-serverName";
	   public static final String PORTNUMBER = "-portNumber";
	   public static final String JDBCDRIVER = "com.ibm.db2.jcc.DB2Driver";
	   public static final String CURSOR_NAME_PREFIX  = "DB_PDQ_SPC";
	   public static final String JCC_CURSOR_PREFIX = "SQL_CUR";
	   public static final int    STACK_TRACE_INDEX = 3; /* Stack trace index of the client application SQL 
	                                                        Note : 3 is the index if this engine is the immediate caller
	                                                        of the client
	                                                     */
	   
	   public static final String VALIDATESCHEMA = "-validateschema";
	   public static final int    MIN_SQL_LIMIT = 100;                                                       
	   // captureModeExecutionMode                                                               
	   public static final String PROPERTY_CAPTURE = "captureMode";
	   public static final String PROPERTY_EXECUTION = "executionMode";
	   public static final String PROPERTY_ALLOW_DYN_SQL = "allowDynamicSQL";
	   public static final String PROPERTY_FILENAME = "pureQueryXml";
	   public static final String PROPERTY_TRACE_DEPTH = "stackTraceDepth";
	   public static final String PROPERTY_MAXNONPARM_SQL = "maxNonParmSQL";
	   public static final String PROPERTY_STMT_BATCH = "captureStatementBatchSQL";
	  
	  /*
	   * 
	   * Matches the WHERE CURRENT OF clause of an SQL statement;
	   * group 2 captures the cursor name.
	   */
  public static Pattern WCOPat_ = Pattern.compile(
      "\\s([Ww][Hh][Ee][Rr][Ee]\\s+[Cc][Uu][Rr][Rr][Ee][Nn][Tt]\\s+[Oo][Ff]\\s+[\"]?\\s*)(\\w+)(\\s*[\"]?)");
  /**
   * The leading class [\s?={]* skips JDBC escape syntax before the keyword, so "{? = call proc(?)"
   * and "{call proc}" both reach CALL. Group 1 holds the keyword.
   */
  public static Pattern CALLPat = Pattern.compile("[\\s?={]*([Cc][Aa][Ll][Ll])\\s+");
  public static Pattern setCurrentPat = Pattern.compile("\\s*([Ss][Ee][Tt]\\s+[Cc][Uu][Rr][Rr][Ee][Nn][Tt])\\s+");
  /**
   * This also matches "SET CURRENT ...", because CURRENT is just the token after SET. Only
   * setCurrentPat tells the two forms apart.
   */
  public static Pattern setPat = Pattern.compile("\\s*([Ss][Ee][Tt])\\s+");
  public static Pattern DeclareGlobalTempTablePat = Pattern
      .compile("\\s*([Dd][Ee][Cc][Ll][Aa][Rr][Ee]\\s+[Gg][Ll][Oo][Bb][Aa][Ll])\\s+");
  /**
   * Leading whitespace or opening parentheses are allowed, so "((SELECT a FROM t)" matches. Group
   * 2 holds the keyword, since group 1 is the repeated prefix.
   */
  public static Pattern SELECTPat = Pattern.compile("(\\s|\\()*([Ss][Ee][Ll][Ee][Cc][Tt])\\s+");
  /**
   * MERGE, INSERT and WITH have no capture group. They need at least one non-space character after
   * the keyword's whitespace.
   */
  public static Pattern MERGEPat = Pattern.compile("\\s*[Mm][Ee][Rr][Gg][Ee]\\s+\\S+");
  public static Pattern INSERTPat = Pattern.compile("\\s*[Ii][Nn][Ss][Ee][Rr][Tt]\\s+\\S+");
  public static Pattern WITHPat = Pattern.compile("\\s*[Ww][Ii][Tt][Hh]\\s+\\S+");
  /**
   * Whitespace must come before FOR. Group 1 holds the main phrase and optional group 2 the
   * trailing word, e.g. " FOR UPDATE OF c1" gives "FOR UPDATE" and " OF".
   */
  public static Pattern forUpdatePat = Pattern.compile("\\s+([Ff][Oo][Rr]\\s+[Uu][pP][dD][aA][tT][eE])(\\s+[oO][Ff])?");
  public static Pattern forFetchOnlyPat = Pattern.compile("\\s+([Ff][Oo][Rr]\\s+[Ff][Ee][Tt][Cc][Hh])(\\s+[Oo][Nn][Ll][Yy])?");
  public static Pattern forReadOnlyPat = Pattern.compile("\\s+([Ff][Oo][Rr]\\s+[Rr][Ee][Aa][Dd])(\\s+[Oo][Nn][Ll][Yy])?");

  /**
   * Group 1 takes a run of letters and group 2 everything up to a closing parenthesis, with the
   * parentheses optional. For example, "isolation(UR)" gives "isolation" and "UR".
   */
  public static Pattern keyValuePat = Pattern.compile("\\s*(\\p{Alpha}+)\\s*[(]*([[\\S\\s]&&[^)]]+)[)]*\\s*");
  
  public static Pattern CREATEPat = Pattern.compile("\\s*([Cc][Rr][Ee][Aa][Tt][Ee])\\s+");
  public static Pattern ALTERPat = Pattern.compile("\\s*([Aa][Ll][Tt][Ee][Rr])\\s+");
  public static Pattern DROPPat = Pattern.compile("\\s*([Dd][Rr][Oo][Pp])\\s+");
     
  public static Pattern DELETEPat = Pattern.compile("\\s*([Dd][eE][Ll][Ee][Tt][Ee])\\s+");
  public static Pattern UPDATEPat = Pattern.compile("\\s*([Uu][Pp][Dd][Aa][Tt][Ee])\\s+");
  public static Pattern GRANTPat = Pattern.compile("\\s*([Gg][Rr][Aa][Nn][Tt])\\s+");
  public static Pattern REVOKEPat = Pattern.compile("\\s*([Rr][Ee][Vv][Oo][Kk][Ee])\\s+");  
  public static Pattern COMMENTPat = Pattern.compile("\\s*([Cc][Oo][Mm][Mm][Ee][Nn][Tt])\\s+");
  public static Pattern RENAMEPat = Pattern.compile("\\s*([Rr][Ee][Nn][Aa][Mm][Ee])\\s+");
  public static Pattern LABELPat = Pattern.compile("\\s*([Ll][Aa][Bb][Ee][Ll])\\s+");
  public static Pattern XQUERYPat = Pattern.compile("\\s*([Xx][Qq][Uu][Ee][Rr][Yy])\\s+");
  public static Pattern VALUESPat = Pattern.compile("\\s*([Vv][Aa][Ll][Uu][Ee][Ss])\\s+");
  /**
   * COMMIT, ROLLBACK and SAVEPOINT end in \s* rather than \s+, so the bare keyword with nothing
   * after it still matches.
   */
  public static Pattern COMMITPat = Pattern.compile("\\s*([Cc][Oo][Mm][Mm][Ii][Tt])\\s*");
  public static Pattern ROLLBACKPat = Pattern.compile("\\s*([Rr][Oo][Ll][Ll][Bb][Aa][Cc][Kk])\\s*");
  public static Pattern SAVEPOINTPat = Pattern.compile("\\s*([Ss][Aa][Vv][Ee][Pp][Oo][Ii][Nn][Tt])\\s*");
  /**
   * Unlike setCurrentPat, nothing is required after PACKAGE, so the match ends right at the
   * keyword.
   */
  public static Pattern SetCurrentPackagePat = Pattern.compile("\\s*([Ss][Ee][Tt]\\s+[Cc][Uu][Rr][Rr][Ee][Nn][Tt]\\s+[Pp][Aa][Cc][Kk][Aa][Gg][Ee])");

}
