/*
 * Keeps an XML capture file of SQL statements for a DB2 connection proxy and, for static
 * execution, turns the bound statements in that file into runtime sections.
 * getCaptureHelperInstance reuses or creates one helper per capture file name. A new helper either
 * builds a fresh programSet document with origin and captureRecord elements, or loads an existing
 * file and rebuilds its statement keys and counters. Capturing appends a statement element to the
 * current session's statementSet, restamps the consistency token and counters, and rewrites the
 * whole file; a repeat execution instead bumps executionCount, found through the key's position in
 * sqlStmtKeyList_. initRuntimeMapForStaticExecution reads bindable packages and statements back
 * into StaticProfileSection objects keyed by SqlStatementKey, cached in a static map per file
 * name. Static helpers sort SQL text by whether patterns from StaticProfileConstants match at its
 * start.
 */
package com.ibm.pdq.runtime.internal.db.db2;

import com.ibm.db2.jcc.SQLJColumnMetaData;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.internal.wrappers.db2.ConnectionProxyHandler;
import com.ibm.pdq.tools.DataVersion;
import com.ibm.pdq.tools.internal.binder.BindMetaDataInfo;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StaticProfileCaptureHelper {

	/**
	 * The capture file this helper reads and rewrites; getCaptureHelperInstance sets it before
	 * initStaticProfileCaptureHelper runs, and every printToFile call writes the whole document
	 * back to it.
	 */
	private File xmlCaptureFile_;

	/**
	 * Holds the DOM document for the capture file; it is replaced on each
	 * initStaticProfileCaptureHelper call, and every element created in this class comes from its
	 * document.
	 */
	private XmlFileHelper xmlFileHelper_;

	/**
	 * Taken from the global logger when the helper is built; addStatementNode checks it for null
	 * before logging each captured statement.
	 */
	private DataLogger logger_ = Log.getGlobalLogger();

	/**
	 * Static, so creating helpers is serialized across all connection handlers, not just within
	 * one.
	 */
	private static Object lock__ = new Object();
	
	/**
	 * Per helper, so ids keep counting within each capture file. Loading a file sets it to that
	 * file's lastSqlIndex.
	 */
	private int sqlIndex_ = 0;
	
	/**
	 * Written to the captureRecord's nonParameterizedSqlCount attribute on every addStatementNode,
	 * and restored from that attribute when an existing file is loaded.
	 */
	public int nonParameterizeSqlCount_ = 0;
	
	/**
	 * Keys of captured statements in the same order as the statement elements in the document, so
	 * a key's index is also its index into getElementsByTagName("statement");
	 * incrementExecutionCountAndMRI depends on this. It starts empty for a new file and is filled
	 * by initializeSqlStatementKeyList on load.
	 */
	private ArrayList sqlStmtKeyList_;

	/**
	 * False until the first statement of the current session is captured; addStatementNode then
	 * opens a new statementSet and sets it, so each session's captures go into their own
	 * statementSet.
	 */
	private Boolean captureSessionStatementSetInitialized_ = false;
	// Map to store the session level statement Description.
	private static HashMap runtimeStmtDescMap_ = new HashMap();
	
	// Indexes used to generate the Query Cursor Names.
	private int currentCursorNdx_ = 0;
	/**
	 * Set only from the lastCursorIndex attribute of a loaded file; initializeSqlStatementKeyList
	 * then starts currentCursorNdx_ one past it.
	 */
	private int lastCursorNdx_ = 0;

	/**
	 * The captureRecord element under origin, whose lastCursorIndex, lastSqlIndex and count
	 * attributes carry the counters from one session to the next.
	 */
	private Element captureElement_;

	/**
	 * Maps each SqlStatementKey to the cursor name it was captured with; it is filled from the
	 * file on load and by captureQueryStmt, and read by getQueryCursorName.
	 */
	private HashMap SqlStatementInfoMap_ = new HashMap();
	
	/**
	 * Reset to 0 on load when the file has a nonParameterizedSqlCount attribute, and written out
	 * as nonCapturedNonParameterSqlCount at that point.
	 */
	public int nonCapturedNonParameterizeSqlCount_ = 0;
	
	/**
	 * Created by the first setBindMetaDataInfo call and null until then.
	 */
	private BindMetaDataInfo bindMetaDataInfo_ = null;

	/**
	 * Private, so instances come only from getCaptureHelperInstance, which also sets
	 * xmlCaptureFile_ and runs the initialization.
	 */
	private StaticProfileCaptureHelper() {}

	// Only one thread should do the initialize...
	public void initRuntimeMapForStaticExecution(ConnectionProxyHandler connProxyHandler)
			throws SQLException {
		// Checked under the map's lock, so a file is parsed once even when several threads load it.
		// The check uses containsKey, so a file stored with a null map still counts as loaded.
		synchronized(runtimeStmtDescMap_) {
			if(runtimeStmtDescMap_.containsKey(connProxyHandler.getStaticProfileCaptureFileName())) {
				return;
			}
			
			Element rootElem = null;
			
			// we will use a local hashmap to store the SqlCaptured while parsing of xml is happening 
			// 
			// we will finally store this pointer into the global runtimeStmtDescMap_, 
			// hashmap, at the end...
			HashMap stmtInfoMap = null;
			
			// This pointer is needed in order to retrieve all the package level
			// and statement level information.	
			NodeList topMetaDatalist = null;
			
			// These pointers are used to temporariliy hold metadata info, in order
			// for the creation of a single parameterMetaData/ResultSetMetaData
			// object, that is to be associated with each statement instance...
			SQLJColumnMetaData paramMetaData = null;
			SQLJColumnMetaData RSMetaData = null;
			
			int sectionNum = 0;
			SqlStatementKey stmtKey = null;
			// These variables are used to create a StaticProfilePackage
			// object, which will be referenced by each section stored
			// into the stmtDescMap at run time....
			String collectionName = null;
			String rootPkgName = null;
			String version = null;
			String conTokenResult = null;
			
			StaticProfilePackage staticProfilePkg = null;
			StaticProfileSection spSection = null;
			
			String tempStr = null;
			String sqlStr = null;
			
			// Defaults for statements with no resultSetType, resultSetConcurrency or
			// resultSetHoldability attribute; they are reset for each statement so one statement's
			// values never carry over to the next.
			int rsType = java.sql.ResultSet.TYPE_FORWARD_ONLY;
			int rsConcurrency = java.sql.ResultSet.CONCUR_READ_ONLY;
			int rsHoldability = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
			int[] autoGenColNdx = null;
			String[] autoGenColNames = null;
			int autoGenColIndicator = 0;
			byte[] conToken = null;
			// Parse the xml document and build a section for every bindable statement
			// of every bindable package...
			if((rootElem = xmlFileHelper_.getRootElement()) != null) { 
				// getElementsByTagName searches all descendants, so the statementSets of every
				// capture session in the file are read in document order.
				NodeList statementSetList = rootElem.getElementsByTagName("statementSet");
				if(statementSetList != null && statementSetList.getLength() > 0) {
					for(int j=0; j<statementSetList.getLength(); j++) { // for each statementSet
						Element statementSetElement = (Element)statementSetList.item(j);
						// Only the first package element of each statementSet is read; a
						// statementSet whose package isBindable is not "true" (case ignored) is
						// skipped along with all its statements.
						Element pkgNode = (Element)statementSetElement.getElementsByTagName("package").item(0);
						tempStr = pkgNode.getAttribute("isBindable");
						if(Boolean.parseBoolean(tempStr)) {
							// Retrieve all elements under package here..
							collectionName = pkgNode.getAttribute("collection");
							rootPkgName = pkgNode.getAttribute("name");
							version = pkgNode.getAttribute("version");
							conTokenResult = pkgNode.getAttribute("consistencyToken");
							
							// In execution modes 7 and 20 a bindable package must already carry a
							// non-empty name and a consistency token; otherwise loading stops with
							// error 10459 before the put below, so nothing is cached and a later
							// call parses the file again.
							if((connProxyHandler.getExecutionMode() == 7 || 
									connProxyHandler.getExecutionMode() == 20) 
									&& (rootPkgName == null || (rootPkgName!=null && rootPkgName.length() == 0) || (conTokenResult == null))) {
									throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Capture File Not Configured and Bound: Please Run Static Binder...", null, null,10459);
							}
							
							// The token text is turned into bytes by XmlFileHelper and kept on the
							// StaticProfilePackage that every section of this statementSet shares.
							conToken =XmlFileHelper.getConsistencyTokenAsByteArray(conTokenResult);
							// Create and Populate a package level information block here...
							staticProfilePkg = new StaticProfilePackage(rootPkgName,connProxyHandler.getDatabaseName(),collectionName, conToken, version);
							
							// Created lazily, so a file with no bindable package leaves it null.
							if(stmtInfoMap == null) {
								stmtInfoMap = new HashMap(32);
							}
							NodeList statementList = statementSetElement.getElementsByTagName("statement");
							if(statementList != null && statementList.getLength() > 0) {
								for(int i=0; i<statementList.getLength(); i++) { // for each statement
									rsType = java.sql.ResultSet.TYPE_FORWARD_ONLY;
									rsConcurrency = java.sql.ResultSet.CONCUR_READ_ONLY;
									rsHoldability = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
									tempStr = null;
									autoGenColNdx = null;
									autoGenColNames = null;
									autoGenColIndicator = 0;
									
									Element statement = (Element)statementList.item(i);
									// Statements whose statementAttributes isBindable is not
									// "true" get no section; addStatementNode writes "false" for
									// DDL and VALUES statements.
									Element statementAttribute = (Element)statement.getElementsByTagName("statementAttributes").item(0);
									tempStr = statementAttribute.getAttribute("isBindable");
									if(Boolean.parseBoolean(tempStr)) {
										// getMetaData returns null when the block is absent or has
										// no parameter or column children, so the section then
										// holds null metadata.
										topMetaDatalist = statement.getElementsByTagName("parameterMetadata");
										if(topMetaDatalist == null)
											paramMetaData = null;
										else 
											paramMetaData = getMetaData(topMetaDatalist,"parameter");
										
										topMetaDatalist = statement.getElementsByTagName("resultSetMetadata");
										if(topMetaDatalist == null)
											RSMetaData = null;
										else
											RSMetaData = getMetaData(topMetaDatalist,"column");
										
										// The section number of the bound statement...
										tempStr = statement.getAttribute("sectionNumber");
										// getAttribute gives an empty string for an absent
										// attribute, which is treated as an unbound statement and
										// fails with 10460.
										if(tempStr.length() == 0) {
											throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Statement Not Bound in File...", null, null,10460);
										}
										// A non-numeric section number throws
										// NumberFormatException, not SQLException.
										sectionNum = Integer.parseInt(tempStr);
										// Each section points to the package object of its
										// statementSet, so sections from one statementSet share
										// its name, collection, version and token.
										spSection = new StaticProfileSection(staticProfilePkg, sectionNum);
										spSection.setParamMetaData(paramMetaData);
										spSection.setResultSetMetaData(RSMetaData);
										Element statementMetaData = (Element) statement.getElementsByTagName("statementMetadata").item(0);
										Element processedSQL = (Element)statementMetaData.getElementsByTagName("processedSql").item(0);
										if(processedSQL != null) {
											tempStr = processedSQL.getTextContent();
											if(tempStr != null && !tempStr.equals("")) {
												spSection.setAutoGenKeySql(tempStr);
											}
										}
										
										NodeList indexList= (NodeList) statement.getElementsByTagName("columnIndex");
										if (indexList!=null && indexList.getLength() > 0){
											autoGenColNdx = new int[indexList.getLength()];
											for(int k=0; k<indexList.getLength();k++) {
												autoGenColNdx[k] = Integer.parseInt(indexList.item(k).getTextContent());
											}
											spSection.setAutoGenKeyColIndexes(autoGenColNdx);
										}
										
										NodeList columnList= (NodeList) statement.getElementsByTagName("columnName");
										if (columnList!=null && columnList.getLength() > 0){
											autoGenColNames = new String[columnList.getLength()];
											for(int k=0; k<columnList.getLength();k++) {
												autoGenColNames[k] = columnList.item(k).getTextContent();
											}
											spSection.setAutoGenKeyColNames(autoGenColNames);
										}
										
										// The tag is spelled with a lower-case c here, in
										// addStatementNode and in initializeSqlStatementKeyList,
										// and all three must match.
										NodeList autoGenColInd = (NodeList)statement.getElementsByTagName("autoGeneratedcolumnIndicator");
										if(autoGenColInd!=null && autoGenColInd.getLength() > 0) {
											tempStr = autoGenColInd.item(0).getTextContent();
											autoGenColIndicator = getAutoGenColIndicator(tempStr);
											spSection.setAutoGenKeyIndicator(autoGenColIndicator);
										}
										
										// getRSType, getRSConcurrency and getRSHoldability map the
										// names that addStatementNode's switches write back to the
										// JDBC constants.
										tempStr = statementAttribute.getAttribute("resultSetType");
										if(!tempStr.equals("")) {
											// Take the string and assign the appropriate constant value... 
											rsType = getRSType(tempStr);
										}
										spSection.setResutSetType(rsType);
										
										tempStr = statementAttribute.getAttribute("resultSetConcurrency");
										if(!tempStr.equals("")) {
											// Take the string and assign the appropriate constant value... 
											rsConcurrency = getRSConcurrency(tempStr);
										}
										spSection.setResultSetConcurrency(rsConcurrency);
										
										
										tempStr = statementAttribute.getAttribute("resultSetHoldability");
										if(!tempStr.equals("")) {
											// Take the string and assign the appropriate constant value... 
											rsHoldability = getRSHoldability(tempStr);
										}
										spSection.setResultSetHoldability(rsHoldability);
										
										tempStr = statementAttribute.getAttribute("cursorName");
										if(!tempStr.equals(""))
											spSection.setCursorName(statementAttribute.getAttribute("cursorName"));
										
										tempStr = statementAttribute.getAttribute("positionedUpdateCursor");
										if(!tempStr.equals(""))
											spSection.setPosUpdateCursorName(statementAttribute.getAttribute("positionedUpdateCursor"));
										
										tempStr = statementAttribute.getAttribute("parameterType");
										if(!tempStr.equals(""))
											spSection.setStmtParameterType(statementAttribute.getAttribute("parameterType"));
										
										sqlStr  = statement.getElementsByTagName("prepareSql").item(0).getTextContent();
									
										stmtKey = SqlStatementKey.generateStmtKey(sqlStr, 
												spSection.getResutSetType(), 
												spSection.getResultSetConcurrency(), 
												spSection.getResultSetHoldability(), 
												autoGenColNames, 
												autoGenColNdx, 
												autoGenColIndicator);
										// Finally we will store this section into the local
										// hashmap....
										stmtInfoMap.put(stmtKey,spSection);
									}
								}
							}
						}
					}
				}
			}
			
			// just before returning let's put this reference
			// into the map...
			runtimeStmtDescMap_.put(connProxyHandler.getStaticProfileCaptureFileName(), stmtInfoMap);
      // There is no more need to maintain the document in memory once it has been parsed
      if (connProxyHandler.getCaptureMode() == 6)
        xmlFileHelper_.freeXmlResources();
			return;
		}
	}
	

	/**
	 * null or empty gives 0, meaning no indicator. Any other value must parse as an int.
	 */
	private int getAutoGenColIndicator(String agInd) {
		int autoGenColIndicator;
		if(agInd != null && !"".equals(agInd))
			autoGenColIndicator = Integer.parseInt(agInd);
		else
			autoGenColIndicator=0;
		return autoGenColIndicator;
	}


	/**
	 * Maps the holdability name back to the java.sql.ResultSet constant, ignoring case; an unknown
	 * name gives 0, which is neither HOLD_CURSORS_OVER_COMMIT (1) nor CLOSE_CURSORS_AT_COMMIT (2).
	 */
	private int getRSHoldability(String rsStr) {
		int rsVal=0;
		if(rsStr.equalsIgnoreCase("HOLD_CURSORS_OVER_COMMIT"))
			rsVal = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
		else if(rsStr.equalsIgnoreCase("CLOSE_CURSORS_AT_COMMIT"))
			rsVal = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
		return rsVal;
	}


	/**
	 * Same mapping for concurrency; an unknown name gives 0 rather than CONCUR_READ_ONLY (1007) or
	 * CONCUR_UPDATABLE (1008).
	 */
	private int getRSConcurrency(String rsStr) {
		int rsVal=0;
		if(rsStr.equalsIgnoreCase("CONCUR_READ_ONLY"))
			rsVal=java.sql.ResultSet.CONCUR_READ_ONLY;
		else if(rsStr.equalsIgnoreCase("CONCUR_UPDATABLE"))
			rsVal=java.sql.ResultSet.CONCUR_UPDATABLE;
		
		return rsVal;
	}


	/**
	 * Same mapping for result-set type; an unknown name gives 0, while the JDBC constants are
	 * 1003, 1004 and 1005.
	 */
	private int getRSType(String rsStr) {
		int rsVal=0;
		if(rsStr.equalsIgnoreCase("TYPE_FORWARD_ONLY")) 
			rsVal = java.sql.ResultSet.TYPE_FORWARD_ONLY;
		else if(rsStr.equalsIgnoreCase("TYPE_SCROLL_INSENSITIVE")) 
			rsVal = java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
		else if(rsStr.equalsIgnoreCase("TYPE_SCROLL_SENSITIVE")) 
			rsVal = java.sql.ResultSet.TYPE_SCROLL_SENSITIVE;
		return rsVal;
	}

	/**
	 * Reads under the map's own lock, the same lock that initRuntimeMapForStaticExecution holds
	 * while it fills the map.
	 */
	public synchronized Object getStmtDescriptorMap(ConnectionProxyHandler connProxyHandler) {
		// Gives the section map that initRuntimeMapForStaticExecution stored under this handler's
		// capture file name, or null if the file was never loaded or had no bindable package.
		synchronized(runtimeStmtDescMap_) {
			return runtimeStmtDescMap_.get(connProxyHandler.getStaticProfileCaptureFileName());
		}
	}
	
	
	// This method is used to retrieve the paramMetaData or RSMetaData information from
	// the xml tags...
	private SQLJColumnMetaData getMetaData(NodeList topMetaDatalist,
			String tagName) {
		
		// Stays null when the list is empty or has no element with the given tag, so callers get
		// null rather than a zero-column object.
		SQLJColumnMetaData metaDataInfo = null;
		
		if(topMetaDatalist != null && topMetaDatalist.getLength() > 0) {
			// Only the first parameterMetadata or resultSetMetadata element is used; tagName picks
			// its parameter or column children.
			Element topMetaDataElement = (Element)topMetaDatalist.item(0);

			NodeList metaDataNodeList = topMetaDataElement.getElementsByTagName(tagName);
			if(metaDataNodeList != null  && metaDataNodeList.getLength() > 0) {
				int columns = metaDataNodeList.getLength();
        // Optional arrays stay null until the first element that has the matching attribute, and
        // are then sized for every column, so columns without the attribute keep 0 or null.
        int sqlxUpdatables[] = null;
        short sqlxParmmodes[] = null;
        String sqlxRdbnam[] =null; 
        String sqlxSchema[] =null;
        String sqlxBasename[] =null;
        String sqlxName[] = null;
        short sqlxOptlck[] = null;
        short sqlUnnameds[] = null;
        String sqlxNames[] = null;
        
        boolean nullables[] = new boolean[columns];
				int[] sqlPrecisions= new int[columns];
				int[] sqlScales = new int[columns];
				long[] sqlLengths = new long[columns];
				int[] sqlTypes = new int[columns];
				int[] sqlCcsids = new int[columns];
				String[] sqlNames = new String[columns];
				boolean[] isArray =new boolean[columns];
				Element metaDataElement = null;
				for (int j=0; j<metaDataNodeList.getLength(); j++) {
					metaDataElement = (Element)metaDataNodeList.item(j);
								// Required numeric attributes are parsed with new Integer, so a
								// missing or empty precision, scale, length, db2type or ccsid
								// throws NumberFormatException; nullable and isArray read as false
								// when absent.
								nullables[j] = Boolean.valueOf(metaDataElement.getAttribute("nullable")).booleanValue();
								sqlPrecisions[j] = (new Integer(metaDataElement.getAttribute("precision"))).intValue();
								sqlScales[j] = (new Integer(metaDataElement.getAttribute("scale"))).intValue();
								sqlLengths[j] = (new Integer(metaDataElement.getAttribute("length"))).intValue();
								sqlTypes[j] = (new Integer(metaDataElement.getAttribute("db2type"))).intValue();
								sqlCcsids[j] = (new Integer(metaDataElement.getAttribute("ccsid"))).intValue();
								sqlNames[j] = metaDataElement.getAttribute("columnName");
								isArray[j] = Boolean.valueOf(metaDataElement.getAttribute("isArray")).booleanValue();

								if(metaDataElement.hasAttribute("updatable")) {
									if(sqlxUpdatables == null)
										sqlxUpdatables = new int[columns];
									
									// An updatable attribute that is present but empty stores 0.
									if(metaDataElement.getAttribute("updatable").length() > 0) { 
										sqlxUpdatables[j] = (new Integer(metaDataElement.getAttribute("updatable"))).intValue();
									} else {
									 sqlxUpdatables[j] = 0;
									}
								}
								if(metaDataElement.hasAttribute("parameterMode")) {
									if(sqlxParmmodes == null) 
									 sqlxParmmodes = new short[columns];
									// An empty parameterMode stores parameterModeIn.
									if(metaDataElement.getAttribute("parameterMode").length() > 0) { 
									  sqlxParmmodes[j] = (new Short(metaDataElement.getAttribute("parameterMode"))).shortValue();
									} else {
									 sqlxParmmodes[j] = java.sql.ParameterMetaData.parameterModeIn;
									}
								}
								if(metaDataElement.hasAttribute("optimisticLock")) {
									if(sqlxOptlck == null)
									  sqlxOptlck = new short[columns];
									// An empty optimisticLock or unnamedColumn leaves its slot at
									// 0, and an empty columnNameX leaves it null.
									if(metaDataElement.getAttribute("optimisticLock").length() > 0) { 
									  sqlxOptlck[j] = (new Short(metaDataElement.getAttribute("optimisticLock"))).shortValue();
									}
								}
								if(metaDataElement.hasAttribute("unnamedColumn")) {
									if(sqlUnnameds == null)
									   sqlUnnameds = new short[columns];
									if(metaDataElement.getAttribute("unnamedColumn").length() > 0) { 
									 sqlUnnameds[j] = (new Short(metaDataElement.getAttribute("unnamedColumn"))).shortValue();
									}
								}
								if(metaDataElement.hasAttribute("columnNameX")) {
									if(sqlxNames == null)
									  sqlxNames= new String[columns];
									
									if(metaDataElement.getAttribute("columnNameX").length() > 0) { 
										sqlxNames[j] = metaDataElement.getAttribute("columnNameX");
									}
								}
								
								// The four source-name arrays are created together on the first
								// column with a non-empty databaseName, and later columns fill
								// them only when their own databaseName is non-empty; with three
								// columns where only the second names a database, slots 0 and 2
								// stay null.
								if(metaDataElement.hasAttribute("databaseName")) {
									if(metaDataElement.getAttribute("databaseName").length() > 0) {
    									if(sqlxRdbnam == null && sqlxSchema == null && sqlxBasename == null) {
    									  sqlxRdbnam = new String[columns];
                        sqlxSchema= new String[columns];
                        sqlxBasename= new String[columns];
                        sqlxName = new String[columns];                                   
    								  }
                      if(metaDataElement.hasAttribute("databaseName"))
                        sqlxRdbnam[j] = metaDataElement.getAttribute("databaseName");
                      if(metaDataElement.hasAttribute("databaseSchema"))
                       sqlxSchema[j] = metaDataElement.getAttribute("databaseSchema");
                      if(metaDataElement.hasAttribute("tableName"))
                       sqlxBasename[j] = metaDataElement.getAttribute("tableName");
                      if(metaDataElement.hasAttribute("columnName")) 
                       sqlxName[j] = metaDataElement.getAttribute("columnName");
									}
								}
								// The result object is rebuilt on every pass of the loop around
								// the same arrays, so the one made for the last element carries
								// every column and is the one returned.
								metaDataInfo =new SQLJColumnMetaData(columns, nullables, 
											sqlPrecisions, 
											sqlScales, 
											sqlLengths, 
											sqlTypes, 
											sqlCcsids, 
											sqlNames);
								metaDataInfo.isArray = isArray;
								metaDataInfo.isDescribed = true;

                if(sqlxUpdatables != null)
                  metaDataInfo.sqlxUpdatables =sqlxUpdatables;
                if(sqlxParmmodes != null)
                  metaDataInfo.sqlxParmmodes =sqlxParmmodes;  
                if(sqlxRdbnam != null)
                  metaDataInfo.sqlxRdbnams =sqlxRdbnam;
                if(sqlxSchema != null)
                  metaDataInfo.sqlxSchemas=sqlxSchema;
                if(sqlxBasename != null)  
                 metaDataInfo.sqlxBasenames=sqlxBasename;              
                if(sqlxName != null)
                  metaDataInfo.sqlxNames=sqlxName;
                if(sqlxOptlck != null)
                  metaDataInfo.sqlxOptlcks=sqlxOptlck;
                if(sqlxNames != null)
                  metaDataInfo.sqlxNames=sqlxNames;
                if(sqlUnnameds != null)
                  metaDataInfo.sqlUnnameds=sqlUnnameds;                  
				}
			}
		}
		return metaDataInfo;
	}


	/**
	 * Builds or loads the DOM for xmlCaptureFile_: with createNewFile a fresh programSet with an
	 * origin block, otherwise the parsed file plus its statement keys and counters. Nothing is
	 * written to disk here; the file is first written when a statement is captured or an execution
	 * count is raised. Parser, transformer, privilege and I/O failures are rethrown as
	 * SQLException with distinct codes.
	 */
	private void initStaticProfileCaptureHelper(ConnectionProxyHandler connProxyHandler, boolean createNewFile)
			throws SQLException {
		try {
			String prefix ="";
			xmlFileHelper_ = new XmlFileHelper();
			
			if(createNewFile) {
				// create a xml document...
				xmlFileHelper_.createNewXmlDocument();

				// First create a Empty Element for programSet...
				Element programSetElement = xmlFileHelper_.getXmlDocument().createElement("programSet");
				programSetElement.setAttribute("version", "1");
				// append this node to the xml document...
				xmlFileHelper_.getXmlDocument().appendChild(programSetElement);

				// initialize the root element of the document...
				xmlFileHelper_.initRootElementForXmlDocument();
				
				Element originElement = xmlFileHelper_.getXmlDocument().createElement("origin");

				Element originType = xmlFileHelper_.getXmlDocument().createElement("originType");
				originType.setTextContent("ClientOptimizer");

				Element originVersion = xmlFileHelper_. getXmlDocument().createElement("originVersion");
				originVersion.setTextContent(DataVersion.getProductNameAndVersion());

				Element captureRecord = xmlFileHelper_.getXmlDocument().createElement("captureRecord");
				// An empty lastCursorIndex is ignored when the file is loaded again, leaving
				// lastCursorNdx_ at 0 and currentCursorNdx_ at 1.
				captureRecord.setAttribute("lastCursorIndex", prefix);
				
				Element originEnvironment = xmlFileHelper_.getXmlDocument().createElement("originEnvironment");
				updateOriginEnvironment(originEnvironment,connProxyHandler);
	
				originElement.appendChild(originType);
				originElement.appendChild(originVersion);
				originElement.appendChild(originEnvironment);
				originElement.appendChild(captureRecord);

				// The capture record must be set before any capture, since addStatementNode and
				// the capture methods write their counters to it.
				setCaptureRecord(captureRecord);
				
				// append to the root node..
				xmlFileHelper_.getRootElement().appendChild(originElement);
				
				// A new file has no statements, so the key list starts empty and no statementSet
				// exists until addStatementNode creates one.
				sqlStmtKeyList_ = new ArrayList();
			} else { // Load the existing capture file into this StaticProfileCaptureHelper object...
				xmlFileHelper_.createXmlDocumentFromFile(xmlCaptureFile_);
				xmlFileHelper_.initRootElementForXmlDocument();
				
				// An existing file must already contain origin and captureRecord elements; the
				// first of each is used.
				Element originElement= (Element)xmlFileHelper_.getRootElement().getElementsByTagName("origin").item(0);
				Element captureRecord = (Element)originElement.getElementsByTagName("captureRecord").item(0);
				setCaptureRecord(captureRecord);
				initializeSqlStatementKeyList();
			}
			// The compatibility check runs on both paths, after the root element has been set.
			Configuration.checkCompatibilityOfXmlForClientOptmizier(xmlFileHelper_.getRootElement());
			
			// Resetting the flag makes the next captured statement open a new statementSet, so
			// this session's captures never land in a statementSet loaded from the file.
			synchronized(this) {
				captureSessionStatementSetInitialized_ = false; //This is needed because the capture file has been initialized... just now...
			}
		} catch (PrivilegedActionException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Initializing Capture Statement Class...", null, e,10579);
		} catch (TransformerException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Initializing Capture Statement Class...", null,e,10461);
		} catch (ParserConfigurationException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Initializing Capture Statement Class...", null,e,10462);
		} catch (SAXException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Eror: Capture File Not Parseable...", null,e,10463);
		} catch (IOException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Capture File Not Found...", null, e,10464);
		}

	}

	/**
	 * Appends a statementSet with an empty statements element and a package element to the end of
	 * the root, so it holds the last statements element in the document, the one addStatementNode
	 * appends to. Its only caller holds the helper's lock.
	 */
	private void initializeCaptureSessionStmtSet() {
		Element stmtSetElement = xmlFileHelper_.getXmlDocument().createElement("statementSet");
		Element statementsElement = xmlFileHelper_.getXmlDocument().createElement("statements");
		stmtSetElement.appendChild(statementsElement);
		createPkgLevelElements(stmtSetElement);
		xmlFileHelper_.getRootElement().appendChild(stmtSetElement);
		captureSessionStatementSetInitialized_ = true;
	}

	/**
	 * Records driver, database and connection details from the physical connection's
	 * DatabaseMetaData and from the handler; connectionSchema is added only when the handler
	 * reports one. A SQLException from any metadata call propagates out of initialization.
	 */
	private void updateOriginEnvironment(Element originEnvironment, 
			ConnectionProxyHandler connProxy) throws SQLException {
		Element upperElem = xmlFileHelper_.getXmlDocument().createElement("driver");
		Element elem = xmlFileHelper_.getXmlDocument().createElement("driverType");
		elem.setTextContent("JDBC");
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("driverName");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getDriverName());
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("driverVersion");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getDriverVersion());
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("driverMajorVersion");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getDriverMajorVersion()+"");
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("driverMinorVersion");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getDriverMinorVersion()+"");
		upperElem.appendChild(elem);
		originEnvironment.appendChild(upperElem);

		upperElem = xmlFileHelper_.getXmlDocument().createElement("database");
		elem = xmlFileHelper_.getXmlDocument().createElement("dbProductName");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getDatabaseProductName());
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("dbProductVersion");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getDatabaseProductVersion());
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("dbProductMajorVersion");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getDatabaseMajorVersion()+"");
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("dbProductMinorVersion");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getDatabaseMinorVersion()+"");
		upperElem.appendChild(elem);
		originEnvironment.appendChild(upperElem);

		upperElem = xmlFileHelper_.getXmlDocument().createElement("connection");
		elem = xmlFileHelper_.getXmlDocument().createElement("urlString");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getURL());
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("url");

		Element subElem = xmlFileHelper_.getXmlDocument().createElement("ipName");
		subElem.setTextContent(connProxy.getIpName());
		elem.appendChild(subElem);

		subElem = xmlFileHelper_.getXmlDocument().createElement("port");
		subElem.setTextContent(connProxy.getPort()+"");
		elem.appendChild(subElem);

		subElem = xmlFileHelper_.getXmlDocument().createElement("databaseName");
		subElem.setTextContent(connProxy.getDatabaseName());
		elem.appendChild(subElem);
		upperElem.appendChild(elem);

		elem = xmlFileHelper_.getXmlDocument().createElement("connectionUserName");
		elem.setTextContent(connProxy.getPhysicalConnection().getMetaData().getUserName());
		upperElem.appendChild(elem);

		if(connProxy.getConnectionSchema() != null) {
			elem = xmlFileHelper_.getXmlDocument().createElement("connectionSchema");	
			elem.setTextContent(connProxy.getConnectionSchema());
			upperElem.appendChild(elem);
		}

		originEnvironment.appendChild(upperElem);
	}



	/**
	 * Restamps the package's consistencyToken through XmlFileHelper with a timestamp string taken
	 * from System.currentTimeMillis, once per captured statement.
	 */
	private void updateConsistencyToken(ConnectionProxyHandler connProxyHandler) throws SQLException {
		xmlFileHelper_.setAttributeValueForNode("package", "consistencyToken", StatementDescriptorImpl.getTimestampAsString(System.currentTimeMillis()));
	}


	/**
	 * Returns the helper cached in the handler's capture map under the capture file name, or
	 * creates, initializes and caches one. When the file does not exist, execution modes 7 and 20
	 * fail with 10465 and every other mode starts a new document; an existing file is loaded.
	 * Initialization runs before the put, so a helper whose initialization throws is never cached.
	 */
	public static StaticProfileCaptureHelper getCaptureHelperInstance(ConnectionProxyHandler connProxyHandler) throws SQLException {
		StaticProfileCaptureHelper captureHelperInstance = null;
		synchronized(lock__) {
			if(connProxyHandler.getStaticProfileStmtCaptureMap().containsKey(connProxyHandler.getStaticProfileCaptureFileName())) {
				captureHelperInstance = (StaticProfileCaptureHelper)connProxyHandler.getStaticProfileStmtCaptureMap().get(connProxyHandler.getStaticProfileCaptureFileName());
			} else {
				captureHelperInstance = new StaticProfileCaptureHelper();
				captureHelperInstance.xmlCaptureFile_ = XmlFileHelper.getXmlCaptureFile(connProxyHandler);
				
				// The existence check runs through AccessController.doPrivileged, so it uses this
				// code's permissions rather than the caller's.
				if(!AccessController.doPrivileged(PrivilegedActionHelper.doesFileExist(captureHelperInstance.xmlCaptureFile_)).booleanValue()) {
					if(connProxyHandler.getExecutionMode() == 7 ||
							connProxyHandler.getExecutionMode() == 20) {
						throw ExceptionFactory.createDataSQLExceptionForOptimizer(StaticProfileCaptureHelper.class, "Error: Capture File: "+connProxyHandler.getStaticProfileCaptureFileName()+" not Found...", null, null,10465);
					}
					captureHelperInstance.initStaticProfileCaptureHelper(connProxyHandler,true);	
				} else { // case: the capture file already exists
					captureHelperInstance.initStaticProfileCaptureHelper(connProxyHandler,false);
				}
				connProxyHandler.getStaticProfileStmtCaptureMap().put(connProxyHandler.getStaticProfileCaptureFileName(),captureHelperInstance);			
			}
			return captureHelperInstance;
		}
	}

	/**
	 * Reports whether an equal key was captured before; on a hit it raises the executionCount of
	 * the statement element at the same index, marks it multi-row when isMRI, and rewrites the
	 * file. indexOf returns the first equal key, so with duplicate keys the earliest statement is
	 * counted.
	 */
	public boolean determineIfStmtAlreadyCaptured(SqlStatementKey stmtKey, boolean isMRI)
			throws SQLException {
		
		synchronized(this) {
			if(! sqlStmtKeyList_.contains(stmtKey))
				return false;
		
			int index = sqlStmtKeyList_.indexOf(stmtKey);
			// NOTE: incrementExecutionCountAndMRI is synchronized...
			incrementExecutionCountAndMRI(index,isMRI);
			return true;
		}
	}

	/**
	 * True when either checkIfSELECT or checkIfXQUERY matches at the start of the text.
	 */
	public static boolean checkIfQuery(String sql) throws SQLException {
		if (checkIfSELECT(sql) || checkIfXQUERY(sql))
			return true;
		return false;
	}

	/**
	 * find() returns the first match, so start() == 0 means the text begins with the pattern; a
	 * match of either SELECTPat or WITHPat counts.
	 */
	public static boolean checkIfSELECT(String sql) {
		Matcher selectPattern = StaticProfileConstants.SELECTPat.matcher(sql);
		Matcher withPattern = StaticProfileConstants.WITHPat.matcher(sql);
		if ((selectPattern.find() && selectPattern.start() == 0)
				|| (withPattern.find() && withPattern.start() == 0))
			return true;
		return false;
	}

	public static boolean checkIfXQUERY(String sql) {
		Matcher xqueryPattern = StaticProfileConstants.XQUERYPat.matcher(sql);
		if (xqueryPattern.find() && xqueryPattern.start() == 0)
			return true;
		return false;
	}

	
	/**
	 * All eight matchers are built up front, but the || chain stops at the first pattern that
	 * matches at index 0.
	 */
	public static boolean checkIfDDLStmt(String sql) {
		Matcher createPattern = StaticProfileConstants.CREATEPat.matcher(sql);
		Matcher dropPattern = StaticProfileConstants.DROPPat.matcher(sql);
		Matcher alterPattern = StaticProfileConstants.ALTERPat.matcher(sql);
		Matcher grantPattern = StaticProfileConstants.GRANTPat.matcher(sql);
		Matcher revokePattern = StaticProfileConstants.REVOKEPat.matcher(sql);
		Matcher commentPattern = StaticProfileConstants.COMMENTPat.matcher(sql);
		Matcher labelPattern = StaticProfileConstants.LABELPat.matcher(sql);
		Matcher renamePattern = StaticProfileConstants.RENAMEPat.matcher(sql);

		if ((createPattern.find()&& createPattern.start() == 0)
				|| (dropPattern.find()&& dropPattern.start() == 0)
				|| (alterPattern.find()&& alterPattern.start() == 0)
				|| (grantPattern.find()&& grantPattern.start() == 0)
				|| (revokePattern.find()&& revokePattern.start() == 0)
				|| (commentPattern.find()&& commentPattern.start() == 0)
				|| (renamePattern.find()&& renamePattern.start() == 0)
				|| (labelPattern.find()&& labelPattern.start() == 0))
			return true;
		return false;
	}
	
	/**
	 * Same leading-match test, using INSERTPat.
	 */
	public static boolean checkIfInsertStmt(String sql) throws SQLException{
		Matcher insertPattern  = StaticProfileConstants.INSERTPat.matcher(sql);
		if (insertPattern.find() && insertPattern.start()==0)
			return true;
		return false;
	}

	/**
	 * Finds the statement element at position index among all statement elements in the document,
	 * which lines up with the key's position in sqlStmtKeyList_, increments its executionCount
	 * text and, when isMRI, sets parameterType to MULTI_ROW_PARAMETERS. For example a count of "3"
	 * becomes "4".
	 */
	private synchronized void incrementExecutionCountAndMRI(int index,boolean isMRI) throws SQLException {
		
		NodeList sqlRecords = xmlFileHelper_.getRootElement().getElementsByTagName(("statement")); 

		Element stmtMetaData = (Element)((Element)sqlRecords.item(index)).getElementsByTagName("statementMetadata").item(0);
		Element executionCount = (Element)stmtMetaData.getElementsByTagName("executionCount").item(0); 
		if(isMRI) {
			Element statementAttribute = (Element)((Element)sqlRecords.item(index)).getElementsByTagName("statementAttributes").item(0);
			statementAttribute.setAttribute("parameterType", "MULTI_ROW_PARAMETERS");
		}
		// executionCount must hold an integer; addStatementNode writes "1" for each new statement.
		int count = Integer.parseInt(executionCount.getTextContent());
		count++;
		executionCount.setTextContent(String.valueOf(count));
		// The whole document is rewritten on every repeat execution, just as on each new capture.
		try {
			xmlFileHelper_.printToFile(xmlFileHelper_.getXmlDocument(), xmlCaptureFile_);
		} catch (PrivilegedActionException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Incrementing Execution Count or Multi Row Parameter attribute...", null, e,10580);
		} catch (TransformerException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Incrementing Execution Count or Multi Row Parameter attribute...", null, e,10467);
		} catch (IOException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Incrementing Execution Count..." , null, e,10468);
		}
	}

	/**
	 * Records a query: the key is appended to sqlStmtKeyList_ before addStatementNode appends its
	 * element, which keeps the two in the same order. cursorName must be non-null here, and it is
	 * remembered for getQueryCursorName.
	 */
	public synchronized void captureQueryStmt(ConnectionProxyHandler connProxyHandler,
			String sqlStr,
			SQLJColumnMetaData parameterMetaData,
			SQLJColumnMetaData resultSetMetaData,
			SqlStatementKey stmtKey,
			String cursorName,
			String cursorAttributes,
			String sqlType) throws SQLException {

		sqlStmtKeyList_.add((SqlStatementKey)stmtKey);
		updateConsistencyToken(connProxyHandler);
		
		addCursorNameToSqlStmtInfoMap(stmtKey,cursorName);
		// For a generated name, lastCursorIndex gets the counter without changing it; after
		// getCurrentCursorName returned DB_PDQ_SPC5 it records "5".
		if(cursorName.startsWith("DB_PDQ_SPC")) {
			getCaptureRecord().setAttribute("lastCursorIndex",""+currentCursorNdx_);
		}
		addStatement(
				connProxyHandler, 
				sqlStr, 
				parameterMetaData, 
				resultSetMetaData, 
				stmtKey, 
				cursorName,
				null,
				cursorAttributes,
				null, 
				sqlType,false);
	}
	
	/**
	 * Records a non-query statement the same way; cursorName may be null and, unlike
	 * captureQueryStmt, is not added to SqlStatementInfoMap_. posUpdateCursor and autoGenSql are
	 * passed on while cursorAttributes goes as null.
	 */
	public synchronized void captureNonQueryStmt(ConnectionProxyHandler connProxyHandler,
			String sqlStr,
			SQLJColumnMetaData parameterMetaData,
			SQLJColumnMetaData resultSetMetaData,
			SqlStatementKey stmtKey,
			String cursorName,
			String posUpdateCursor,
			String autoGenSql,
			String sqlType,
			Boolean isMRI) throws SQLException {
		
		sqlStmtKeyList_.add((SqlStatementKey)stmtKey);
		updateConsistencyToken(connProxyHandler);
		if(cursorName != null && cursorName.startsWith("DB_PDQ_SPC")) {
			// Here the counter is written and then incremented: with currentCursorNdx_ at 5,
			// lastCursorIndex becomes "5" and the counter 6.
			getCaptureRecord().setAttribute("lastCursorIndex",""+(currentCursorNdx_++));
		}
		addStatement(
				connProxyHandler, 
				sqlStr, 
				parameterMetaData, 
				resultSetMetaData, 
				stmtKey, 
				cursorName,
				posUpdateCursor,
				null, 
				autoGenSql, 
				sqlType,isMRI);
		
	}
	
	

	/**
	 * An equal key replaces the earlier entry, so the last captured or loaded cursor name wins.
	 */
	private void addCursorNameToSqlStmtInfoMap(SqlStatementKey stmtKey,String cursorName) {
		SqlStatementInfoMap_.put(stmtKey, new SqlStatementInfo(cursorName));
	}



	/**
	 * Appends the statement node, then rewrites the whole document to xmlCaptureFile_, so each
	 * captured statement is on disk before the capture method returns; write failures become
	 * SQLException 10469 to 10471.
	 */
	private void addStatement(ConnectionProxyHandler connProxyHandler,
			String sqlStr, 
			SQLJColumnMetaData parameterMetaData,
			SQLJColumnMetaData resultSetMetaData, 
			SqlStatementKey stmtKey,
			String cursorName,
			String posUpdateCursor,
			String cursorAttributes, 
			String autoGenKeySql,
			String sqlType,
			Boolean isMRI) throws SQLException {

		addStatementNode(sqlStr, 
				parameterMetaData, 
				resultSetMetaData, 
				stmtKey, 
				cursorName,
				posUpdateCursor,
				connProxyHandler.getCaptureTraceDepth(),
				cursorAttributes,
				autoGenKeySql, 
				sqlType,
				isMRI);

		try {
			xmlFileHelper_.printToFile(xmlFileHelper_.getXmlDocument(), xmlCaptureFile_);
		} catch (PrivilegedActionException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Writing to capture File...", null, e,10470);
		} catch (TransformerException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Writing to capture File...", null, e,10469);
		} catch (IOException e) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Error: Writing to Capture File...", null, e,10471);
		}
	}

	//this is the root level function....
	private void addStatementNode(String sqlString,
			SQLJColumnMetaData parameterMetaData, 
			SQLJColumnMetaData resultSetMetaData, 
			SqlStatementKey stmtKey,
			String cursorName, 
			String posUpdateCursor,
			String traceDepth,
			String cursorAttributes,
			String autoGenKeySql,
			String sqlType, boolean isMRI) {
		// The session's statementSet is created lazily on the first capture after
		// initStaticProfileCaptureHelper reset the flag.
		synchronized (this) {
			if (!captureSessionStatementSetInitialized_) {
				initializeCaptureSessionStmtSet(); // creates the statement set under root for this particular incremental capture round...
			}
		}
		Element stmtElem= xmlFileHelper_.getXmlDocument().createElement("statement");
		// Every new statement starts with sectionNumber "0"; initRuntimeMapForStaticExecution
		// parses whatever number the attribute holds and rejects only an empty one.
		stmtElem.setAttribute("sectionNumber", "0");

		Element stmtDesc= xmlFileHelper_.getXmlDocument().createElement("statementDescriptor");
		Element stmtMetaData = xmlFileHelper_.getXmlDocument().createElement("statementMetadata");

		Element sqlStrElement = xmlFileHelper_.getXmlDocument().createElement("prepareSql");

		sqlStrElement.setTextContent(sqlString);
		stmtDesc.appendChild(sqlStrElement);

		Element sqlTypeElement = xmlFileHelper_.getXmlDocument().createElement("statementType");
		sqlTypeElement.setTextContent(sqlType);
		stmtDesc.appendChild(sqlTypeElement);

		// Metadata blocks are written only for non-null metadata; on reload getMetaData returns
		// null for a missing block.
		if(parameterMetaData != null) {
			createMetaDataElements(stmtDesc,parameterMetaData,"parameterMetadata","parameter",stmtKey.getResultSetConcurrency());
		}

		if(resultSetMetaData != null) {
			createMetaDataElements(stmtDesc,resultSetMetaData,"resultSetMetadata","column",stmtKey.getResultSetConcurrency());
		}

		Element statementAttribute = xmlFileHelper_.getXmlDocument().createElement("statementAttributes");
		// Multi-row takes precedence over the INSERT default; other statement types get no
		// parameterType unless incrementExecutionCountAndMRI adds one later.
		if(isMRI) {
			statementAttribute.setAttribute("parameterType", "MULTI_ROW_PARAMETERS");
		}else if(sqlType.equals("INSERT")){
			statementAttribute.setAttribute("parameterType", "SINGLE_ROW_PARAMETERS");
		}
		if(posUpdateCursor != null) statementAttribute.setAttribute("positionedUpdateCursor", posUpdateCursor);
		if(cursorName != null) statementAttribute.setAttribute("cursorName", cursorName);
		statementAttribute.setAttribute("prepareOptions", cursorAttributes);
		// The names written here are the strings getRSType, getRSConcurrency and getRSHoldability
		// accept, so reloading restores the same constants and hence an equal key.
		String rsString="";
		switch(stmtKey.getResultSetType()) {
		case java.sql.ResultSet.TYPE_FORWARD_ONLY:
			rsString="TYPE_FORWARD_ONLY";
			break;
		case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
			rsString="TYPE_SCROLL_INSENSITIVE";
			break;
		case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
			rsString="TYPE_SCROLL_SENSITIVE";
			break;
		}
		statementAttribute.setAttribute("resultSetType", rsString);
		switch(stmtKey.getResultSetConcurrency()) {
		case java.sql.ResultSet.CONCUR_READ_ONLY:
			rsString="CONCUR_READ_ONLY";
			break;
		case java.sql.ResultSet.CONCUR_UPDATABLE:
			rsString="CONCUR_UPDATABLE";
			break;
		}
		statementAttribute.setAttribute("resultSetConcurrency", rsString);

		switch(stmtKey.getResultSetHoldability()) {
		case java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT:
			rsString="HOLD_CURSORS_OVER_COMMIT";
			break;
		case java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT:
			rsString="CLOSE_CURSORS_AT_COMMIT";
			break;
		}
		statementAttribute.setAttribute("resultSetHoldability", rsString);

		// Used for Binding...
		if(isDDLStatementTag(sqlType) || sqlType.equalsIgnoreCase("VALUES")) {
			statementAttribute.setAttribute("isBindable", "false");
		} else {
			statementAttribute.setAttribute("isBindable", "true");
		}

		// appending the child to the parent element..
		stmtElem.appendChild(stmtDesc);
		stmtDesc.appendChild(statementAttribute);

		// A traceDepth of "0" skips stack capture; any other value must be "-1" or an integer,
		// because addTraceInfoElement parses it.
		if(!traceDepth.equals("0"))
			addTraceInfoElement(stmtMetaData, traceDepth);

		if(logger_!=null)
			logger_.logCapturedStatement(this,"addStatementNode",sqlType,sqlString);

		Element captureStatistics = xmlFileHelper_.getXmlDocument().createElement("captureStatistics");
		stmtMetaData.appendChild(captureStatistics);
		Element executionCount = xmlFileHelper_.getXmlDocument().createElement("executionCount");
		// Every new statement starts at one execution; incrementExecutionCountAndMRI raises it on
		// repeats.
		executionCount.setTextContent("1");
		captureStatistics.appendChild(executionCount);

		if(autoGenKeySql != null) {
			Element processedSQL = xmlFileHelper_.getXmlDocument().createElement("processedSql");
			processedSQL.setTextContent(autoGenKeySql);
			stmtMetaData.appendChild(processedSQL);
		}
		stmtElem.appendChild(stmtMetaData);

		// Write the autoGeneratedColumnNames values...
		if(stmtKey.getAutoGenKeyColNames() != null) {
			String[] colArray = stmtKey.getAutoGenKeyColNames();
			Element colNames = xmlFileHelper_.getXmlDocument().createElement("autoGeneratedColumnNames");
			if(colArray != null) {
				for(int i=0; i<colArray.length; i++) {
					Element colName = xmlFileHelper_.getXmlDocument().createElement("columnName");
					colName.setTextContent(colArray[i]);
					colNames.appendChild(colName);
				}
			}
			stmtDesc.appendChild(colNames);
		} 
		// Write the autoGeneratedColumnIndexes values...
		if((stmtKey.getAutoGenKeyColIndexes() != null) && stmtKey.getAutoGenKeyColIndexes().length >0) {
			int[] colArray = stmtKey.getAutoGenKeyColIndexes();
			Element colIndexes = xmlFileHelper_.getXmlDocument().createElement("autoGeneratedColumnIndexes");
			if(colArray != null) {
				for(int i=0; i<colArray.length; i++) {
					Element colIndex = xmlFileHelper_.getXmlDocument().createElement("columnIndex");
					colIndex.setTextContent(String.valueOf(colArray[i]));
					colIndexes.appendChild(colIndex);
				}
			}
			stmtDesc.appendChild(colIndexes);
		}
		// Write the autoGeneratedColumnIndicator values...
		if(stmtKey.getAutoGenKeyIndicator() != 0) { //Flag is 0 when no indicator was given
			Element colIndicator = xmlFileHelper_.getXmlDocument().createElement("autoGeneratedcolumnIndicator");
			colIndicator.setTextContent(""+stmtKey.getAutoGenKeyIndicator());
			stmtDesc.appendChild(colIndicator);
		}

		// Ids continue from the file's lastSqlIndex, so a file loaded with lastSqlIndex "12" gives
		// the next statement id "13"; the new value goes back into the capture record together
		// with the current nonParameterizeSqlCount_.
		sqlIndex_++; 
		stmtElem.setAttribute("id",String.valueOf(sqlIndex_));
		getCaptureRecord().setAttribute("lastSqlIndex",String.valueOf(sqlIndex_));
		getCaptureRecord().setAttribute("nonParameterizedSqlCount",String.valueOf(nonParameterizeSqlCount_));
		
		// appending the child to the parent element...
		NodeList statementsList = xmlFileHelper_.getRootElement().getElementsByTagName("statements");
		// NOTE: For every Statement Set xmlElement there will only be
		// 1 Statements Element Tag...adding statements to the last one
		statementsList.item(statementsList.getLength()-1).appendChild(stmtElem);
	}




	/**
	 * Rebuilds the key list and cursor-name map from every statement element of the loaded
	 * document, in document order, and restores the cursor, id and count counters from
	 * captureRecord, ending with currentCursorNdx_ one past lastCursorNdx_.
	 */
	private void initializeSqlStatementKeyList() throws SQLException {
		SqlStatementKey stmtKey = null;
		NodeList nodelist = null;
		String cursorName = null;
		
		nodelist= (NodeList)xmlFileHelper_.getRootElement().getElementsByTagName("statementSet");
		// Counters are read only when the file has at least one statementSet; otherwise they keep
		// their initial zeros.
		if(nodelist != null && nodelist.getLength() >0) {
			
			Element captureRecord = getCaptureRecord();
			String index = captureRecord.getAttribute("lastCursorIndex");
			if(index != null && index.length()>0) {
				lastCursorNdx_ = Integer.parseInt(index);
			} 
			String lastSqlIndex = captureRecord.getAttribute("lastSqlIndex");
			if(lastSqlIndex != null && lastSqlIndex.length() >0) {
				sqlIndex_ = Integer.parseInt(lastSqlIndex);
			}
			String nonParameterizedSqlCount = captureRecord.getAttribute("nonParameterizedSqlCount");
			if(nonParameterizedSqlCount != null && nonParameterizedSqlCount.length() >0) {
				// Loading resets the not-captured count to 0 in the document; the change reaches
				// disk with the next file write.
				nonParameterizeSqlCount_ = Integer.parseInt(nonParameterizedSqlCount);
				nonCapturedNonParameterizeSqlCount_ = 0;
				captureRecord.setAttribute("nonCapturedNonParameterSqlCount", String.valueOf(nonCapturedNonParameterizeSqlCount_));
			}
		}
		
		nodelist = (NodeList)xmlFileHelper_.getRootElement().getElementsByTagName("statement");
		if(sqlStmtKeyList_ == null)
			sqlStmtKeyList_ = new ArrayList();
		if(nodelist != null && nodelist.getLength() >0) {
			
			int rsType = java.sql.ResultSet.TYPE_FORWARD_ONLY;
			int rsConcurrency = java.sql.ResultSet.CONCUR_READ_ONLY;
			int rsHoldability = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
			String tempStr = null;
			String sqlStr = null;
			int[] autoGenColNdx = null;
			String[] agColNames = null;
			int agColIndicator = 0;
			
			for (int i = 0; i < nodelist.getLength(); i++) {
				tempStr = null;
				autoGenColNdx = null;
				agColNames = null;
				agColIndicator = 0;
				rsType = java.sql.ResultSet.TYPE_FORWARD_ONLY;
				rsConcurrency = java.sql.ResultSet.CONCUR_READ_ONLY;
				rsHoldability = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
				Element stmtRecordElement = (Element) nodelist.item(i);
				Element stmtDesc = null;
				Element statementAttribute = null;
				Element autoGeneratedColumns = null;
				Element autoGeneratedIndexes = null;
				Element autoGeneratedIndicator = null;
				
				stmtDesc = (Element)stmtRecordElement.getElementsByTagName("statementDescriptor").item(0);
				 statementAttribute = (Element)stmtRecordElement.getElementsByTagName("statementAttributes").item(0);
				 autoGeneratedColumns = (Element)stmtRecordElement.getElementsByTagName("autoGeneratedColumnNames").item(0);
				 autoGeneratedIndexes= (Element)stmtRecordElement.getElementsByTagName("autoGeneratedColumnIndexes").item(0);
				 autoGeneratedIndicator = (Element)stmtRecordElement.getElementsByTagName("autoGeneratedcolumnIndicator").item(0);

				 // Each statement element must have a statementDescriptor with a prepareSql child.
				 sqlStr  = stmtDesc.getElementsByTagName("prepareSql").item(0).getTextContent();
				
				 // A statement without statementAttributes keeps the forward-only, read-only,
				 // hold-over-commit defaults for its key.
				 if(statementAttribute != null) {
						tempStr = statementAttribute.getAttribute("resultSetType");
						if(!tempStr.equals("")) {
							rsType = getRSType(tempStr);
						}

						tempStr = statementAttribute.getAttribute("resultSetConcurrency");
						if(!tempStr.equals("")) {
							rsConcurrency = getRSConcurrency(tempStr);
						}

						tempStr = statementAttribute.getAttribute("resultSetHoldability");
						if(!tempStr.equals("")) {
							rsHoldability = getRSHoldability(tempStr);
						}
				 }
				 
				 // Unlike initRuntimeMapForStaticExecution, indexes and names are read only from
				 // inside their wrapper elements; hasChildNodes counts any child node, so a
				 // wrapper with no matching child yields an empty array rather than null.
				 if(autoGeneratedIndexes!=null && autoGeneratedIndexes.hasChildNodes()) {
					 NodeList list = autoGeneratedIndexes.getElementsByTagName("columnIndex");
					 autoGenColNdx = new int[list.getLength()];
					 for(int j=0;j<list.getLength();j++) {
						 autoGenColNdx[j] = Integer.parseInt((list.item(j)).getTextContent());
					 }
				 }
				 
				 if(autoGeneratedColumns!=null && autoGeneratedColumns.hasChildNodes()) {
					 NodeList list =autoGeneratedColumns.getElementsByTagName("columnName");
					 agColNames = new String[list.getLength()];
					 for(int j=0;j<list.getLength();j++) {
						 agColNames[j] = (list.item(j)).getTextContent();
					 }
				 }
				 
				 // An empty indicator element leaves the indicator at 0, the value
				 // addStatementNode treats as absent.
				 if(autoGeneratedIndicator != null) {
					tempStr = autoGeneratedIndicator.getTextContent(); 
					if(!tempStr.equals("")){
						agColIndicator = getAutoGenColIndicator(tempStr);
					}
				 }
				
				// Built with generateStmtKey from the same fields initRuntimeMapForStaticExecution
				// uses, and appended in document order so list positions match statement elements.
				stmtKey = SqlStatementKey.generateStmtKey(sqlStr, rsType, rsConcurrency, rsHoldability, agColNames, autoGenColNdx, agColIndicator);
				sqlStmtKeyList_.add(stmtKey);
				cursorName = statementAttribute.getAttribute("cursorName");
				if(cursorName!=null && cursorName.length() >0)
					addCursorNameToSqlStmtInfoMap(stmtKey,cursorName);
			}
		}
		// With lastCursorIndex "5" this gives 6, and getCurrentCursorName increments before use,
		// so the next generated name is DB_PDQ_SPC7.
		currentCursorNdx_ = lastCursorNdx_ +1;
	}

	/**
	 * Returns the cursor name recorded for an equal key, or null when the map is empty or holds
	 * nothing for it.
	 */
	public String getQueryCursorName(SqlStatementKey stmtKey) {
		if (SqlStatementInfoMap_ == null || SqlStatementInfoMap_.size() <= 0) 
			return null;
		SqlStatementInfo sqInfo = (SqlStatementInfo) SqlStatementInfoMap_.get(stmtKey);
		return (sqInfo != null) ? sqInfo.getCurorName() : null;
	}
	
	/**
	 * The package starts with an empty name, version, collection and bindOptions and a timestamp
	 * token that updateConsistencyToken restamps on each capture. In execution modes 7 and 20 the
	 * empty name makes initRuntimeMapForStaticExecution reject the file until the name is filled
	 * in.
	 */
	private void createPkgLevelElements(Element statementSetElement) {
		Element pckgElem = xmlFileHelper_.getXmlDocument().createElement("package");
		String prefix = "";
		pckgElem.setAttribute("name", ""); //initially this will be empty and will be populated while binding
		pckgElem.setAttribute("isBindable", "true");
		pckgElem.setAttribute("consistencyToken",StatementDescriptorImpl.getTimestampAsString(System.currentTimeMillis()));
		pckgElem.setAttribute("version",prefix);
		pckgElem.setAttribute("collection",prefix);
		pckgElem.setAttribute("bindOptions",prefix);
		statementSetElement.appendChild(pckgElem);
	}

	
	// here stmtElem is the node to which we want to append...
	// metaData_ can be parameter metadata...or resultSet metadata...
	// topElementName is the name of the top node, parameterMetadata or resultSetMetadata....
	// lowerElementName is 'parameter'or column
	private void createMetaDataElements(Element stmtElem,
			SQLJColumnMetaData metaData_,
			String topElementName, String lowerElementName,
			int resultSetConcurrency) {
		boolean sqlNameHasDigits;
		Element metaDataElement = null;
		String attribValueStr = null;
		Element topElement = xmlFileHelper_.getXmlDocument().createElement(topElementName); // parameterMetadata here...

		// Writes one child per column, reading index i of every per-column array, so each array
		// present needs at least columns entries.
		for (int i = 0; i < metaData_.columns; i++)
		{
			metaDataElement = xmlFileHelper_.getXmlDocument().createElement(lowerElementName); // parameter.."
			// A parameter name starting with a digit gets a p prefix, so "1" becomes "p1"; column
			// names are written unchanged, and a null or empty name becomes an empty attribute.
			if(metaData_.sqlNames != null && metaData_.sqlNames[i]!=null && metaData_.sqlNames[i].length() != 0 ){
				sqlNameHasDigits = Character.isDigit(metaData_.sqlNames[i].charAt(0));
				if(sqlNameHasDigits && lowerElementName.equals("parameter")) {
					attribValueStr = "p" + metaData_.sqlNames[i];
				} else {
					attribValueStr = metaData_.sqlNames[i];
				}
			} else {
				attribValueStr = "";
			}
			
			metaDataElement.setAttribute("columnName", attribValueStr);
			if(metaData_.sqlLabels != null && metaData_.sqlLabels[i]!= null)
				attribValueStr = metaData_.sqlLabels[i];
			else
				attribValueStr = "";
			metaDataElement.setAttribute("columnLabel", attribValueStr);
			attribValueStr = Boolean.toString(metaData_.nullables[i]);
			metaDataElement.setAttribute("nullable", attribValueStr);
			attribValueStr = Integer.toString(metaData_.sqlTypes[i]);
			metaDataElement.setAttribute("db2type", attribValueStr);
			attribValueStr = Integer.toString(metaData_.sqlPrecisions[i]);
			metaDataElement.setAttribute("precision", attribValueStr);
			attribValueStr = Integer.toString(metaData_.sqlScales[i]);
			metaDataElement.setAttribute("scale", attribValueStr);

			attribValueStr = Integer.toString(metaData_.sqlCcsids[i]);
			metaDataElement.setAttribute("ccsid",attribValueStr);
			attribValueStr = Long.toString(metaData_.sqlLengths[i]);
			metaDataElement.setAttribute("length",attribValueStr);
			
			if(metaData_.sqlxParmmodes != null) {
				attribValueStr = Integer.toString(metaData_.sqlxParmmodes[i]);
				metaDataElement.setAttribute("parameterMode", attribValueStr);
			}
			
			attribValueStr = Boolean.toString(metaData_.isArray[i]);
			metaDataElement.setAttribute("isArray", attribValueStr);
			
			
		
			// Optional attributes are written only for arrays that exist, which getMetaData
			// mirrors by creating its arrays only when it sees the attribute; source names are
			// also skipped for a column whose entry is null.
			if(metaData_.sqlxUpdatables !=null && metaData_.sqlxUpdatables.length > 0) {
			  attribValueStr = String.valueOf(metaData_.sqlxUpdatables[i]);
			  metaDataElement.setAttribute("updatable", attribValueStr);
			}

      if(metaData_.sqlxParmmodes !=null && metaData_.sqlxParmmodes.length > 0) {
        attribValueStr = String.valueOf(metaData_.sqlxParmmodes[i]);
        metaDataElement.setAttribute("parameterMode", attribValueStr);                         
      }
   
      if(metaData_.sqlxRdbnams !=null && metaData_.sqlxRdbnams.length >0 && metaData_.sqlxRdbnams[i] != null) {
        attribValueStr = metaData_.sqlxRdbnams[i];
          metaDataElement.setAttribute("databaseName", attribValueStr);                             
      }
                        
      if(metaData_.sqlxSchemas != null &&   metaData_.sqlxSchemas.length >0 && metaData_.sqlxSchemas[i] != null) {
        attribValueStr = metaData_.sqlxSchemas[i];
          metaDataElement.setAttribute("databaseSchema", attribValueStr);                             
      }
                        
      if(metaData_.sqlxBasenames != null && metaData_.sqlxBasenames.length >0 &&  metaData_.sqlxBasenames[i] != null) {
        attribValueStr = metaData_.sqlxBasenames[i];
          metaDataElement.setAttribute("tableName", attribValueStr);                                  
      }
                        
      if(metaData_.sqlxNames != null &&  metaData_.sqlxNames.length >0 && metaData_.sqlxNames[i] != null) {
        attribValueStr = metaData_.sqlxNames[i];
          metaDataElement.setAttribute("columnNameX", attribValueStr);                                        
      }
                       
      if(metaData_.sqlxOptlcks != null && metaData_.sqlxOptlcks.length > 0) {
        attribValueStr = String.valueOf(metaData_.sqlxOptlcks[i]);
          metaDataElement.setAttribute("optimisticLock", attribValueStr);
      }
      if(metaData_.sqlUnnameds != null && metaData_.sqlUnnameds.length > 0) {
        attribValueStr = String.valueOf(metaData_.sqlUnnameds[i]);
          metaDataElement.setAttribute("unnamedColumn", attribValueStr);
      } 
			
			topElement.appendChild(metaDataElement); // appending the current column ... to the parent..

		}
		stmtElem.appendChild(topElement);
	}


	/**
	 * Increments before building the name, so the first name from a fresh counter is DB_PDQ_SPC1;
	 * being synchronized, concurrent callers on one helper never get the same number.
	 */
	public synchronized String getCurrentCursorName() {
		currentCursorNdx_++;
		return "DB_PDQ_SPC" + currentCursorNdx_;
	}
	
	/**
	 * Records the call stack under a traceInfo element, using a thrown and caught exception to get
	 * the frames. The first entry is the frame one index below the highest-index proxy frame; the
	 * loop then records frames starting three past it. With 12 frames and the last proxy frame at
	 * index 7, the first entry is frame 6 and, with traceDepth "2", the loop writes frames 9 and
	 * 10; "-1" writes frames 9 through 11.
	 */
	private void addTraceInfoElement(Element stmtEle, String traceDepth){
		Element ele;
		Exception exp = null;
		StackTraceElement stElem[] = null;
		try{
			throw new Exception("Client Optimizer Stack");
		}catch(Exception e){
			exp = e;
			stElem = exp.getStackTrace();
			
			// this function iterates the stack   till the class we are in is in the proxy objects packages
			int startIndex = getStartIndexforTraceCapture(stElem);
			String className = null;
			int index = 0;

			ele= xmlFileHelper_.getXmlDocument().createElement("traceInfo");
			Element traceEntry = xmlFileHelper_.getXmlDocument().createElement("traceEntry");

			className = stElem[startIndex].getClassName();
			index = className.lastIndexOf('.');

			if(className != null){
				traceEntry.setAttribute("classFile", className.substring(index+1));
			}

			// The first entry always gets fileName "Unknown Source" and an empty lineNo, whatever
			// the frame reports.
			traceEntry.setAttribute("fileName", "Unknown Source");

			if(stElem[startIndex].getMethodName() != null){
				traceEntry.setAttribute("method", stElem[startIndex].getMethodName());
			}

			traceEntry.setAttribute("lineNo", "");
			traceEntry.setAttribute("isNative", ""+stElem[startIndex].isNativeMethod());

			if(className != null){
				traceEntry.setAttribute("containingPkg", className.substring(0, index));
			}

			ele.appendChild(traceEntry);
			
			// Frames startIndex+1 and startIndex+2 are not recorded.
			startIndex+=3;

			int trcDepth = 0;

			if(traceDepth.equals("-1"))
				trcDepth = stElem.length;
			else{
				// The depth counts frames after the skip and is capped at the stack length, so the
				// loop never reads past the array.
				trcDepth = startIndex + (new Integer(traceDepth)).intValue();

				if(trcDepth>stElem.length)
					trcDepth = stElem.length;
			}
			
			for(int i=startIndex;i<trcDepth;i++){

				className = stElem[i].getClassName();
				index = className.lastIndexOf('.');

				traceEntry = xmlFileHelper_.getXmlDocument().createElement("traceEntry");

				if(className != null){
					if(index != -1)
						traceEntry.setAttribute("classFile", className.substring(index+1));
					else
						traceEntry.setAttribute("classFile", className);
				}

				if(stElem[i].getFileName() != null){
					traceEntry.setAttribute("fileName", stElem[i].getFileName());
				}

				if(stElem[i].getMethodName() != null){
					traceEntry.setAttribute("method", stElem[i].getMethodName());
				}

				// A line number is written only for non-native frames whose number is not zero;
				// others get an empty lineNo.
				if(stElem[i].getLineNumber()!= 0 && !stElem[i].isNativeMethod())
					traceEntry.setAttribute("lineNo", ""+stElem[i].getLineNumber());
				else
					traceEntry.setAttribute("lineNo", "");

				traceEntry.setAttribute("isNative", ""+stElem[i].isNativeMethod());

				if(className != null){
					if(index != -1)
						traceEntry.setAttribute("containingPkg", className.substring(0, index));
					else
						traceEntry.setAttribute("containingPkg", "");
				}
				
				ele.appendChild(traceEntry);
			}

			stmtEle.appendChild(ele);
		}
	}

	/**
	 * Scans from the outermost frame, at the end of the array, toward the innermost and stops at
	 * the first class in com.ibm.pdq.runtime.internal.wrappers.db2, returning that index minus
	 * one; a match at index 7 returns 6.
	 */
	public static int getStartIndexforTraceCapture(StackTraceElement stElem[]) {
		int startIndex = stElem.length;
		int proxyIndex = 0;
		while(startIndex > 0) {
			if(stElem[startIndex-1].getClassName().startsWith("com.ibm.pdq.runtime.internal.wrappers.db2")) {
				proxyIndex = startIndex-1;
				break;
			}
			startIndex--;
		}
		return proxyIndex-1; //This is to ensure we ignore the entire proxy stack.
	}



	/**
	 * Inner class holding the cursor name for one statement key in SqlStatementInfoMap_.
	 */
	class SqlStatementInfo {
		String cursorName_;
		public SqlStatementInfo(String cursorName) {
			cursorName_ = cursorName;
		}
		public String getCurorName() {
			return cursorName_;
		}
	}

	/**
	 * Writes the given count into captureRecord and rewrites the file; write failures are printed
	 * as stack traces and not rethrown, so callers never see them.
	 */
	public synchronized void UpdateNonParameterizedSqlCountNotCaptured(int count) {
		getCaptureRecord().setAttribute("nonCapturedNonParameterSqlCount",String.valueOf(count));
		try {
			xmlFileHelper_.printToFile(xmlFileHelper_.getXmlDocument(), xmlCaptureFile_);
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be the captureRecord element of the current document, since addStatementNode and the
	 * capture methods write their counters to it.
	 */
	public void setCaptureRecord(Element captureElement) {
		captureElement_ = captureElement;
	}
	
	public Element getCaptureRecord() {
		return captureElement_;
	}
	
	public BindMetaDataInfo getBindMetaDataInfo() {
		return bindMetaDataInfo_;
	}


	/**
	 * Only the first call builds the bind metadata, from that call's connection; later calls keep
	 * it whatever connection they pass.
	 */
	public void setBindMetaDataInfo(Connection conn) throws SQLException {
		if(bindMetaDataInfo_ == null ) {
			bindMetaDataInfo_ = new BindMetaDataInfo();
			bindMetaDataInfo_.setDatabaseMetaData(conn);
		}
	}

	/**
	 * Exact, case-sensitive match against the eight DDL statement tags; null or any other text
	 * gives false.
	 */
	public static boolean isDDLStatementTag(String ddlStmt) {

		if("CREATE".equals(ddlStmt) || 
				"DROP".equals(ddlStmt) || 
				"ALTER".equals(ddlStmt) || 
				"GRANT".equals(ddlStmt) ||
				"REVOKE".equals(ddlStmt) ||
				"COMMENT".equals(ddlStmt) ||
				"LABEL".equals(ddlStmt) ||
				"RENAME".equals(ddlStmt))
			return true;

		return false;
		
	}

}
