package com.ibm.pdq.runtime.internal.wrappers.db2;

import com.ibm.db2.jcc.DB2BaseDataSource;
import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.SQLJColumnMetaData;
import com.ibm.db2.jcc.SQLJConnection;
import com.ibm.db2.jcc.SQLJPackage;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.db2.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileCaptureHelper;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileSection;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;

public class ConnectionProxyHandler implements InvocationHandler, PrivilegedAction<Object>{

	// member variables
	protected Connection physicalConnection_ = null;
	protected PrintWriter driverLogWriter_ = null;
	protected DataLogger logger_ = null;
	protected static String tracePrefix_ = "[pdq][clientoptimizer] ";
	
	// capture mode: 6 = OFF, 5 = ON
	private short captureMode_ = 6;
	// execution mode: 8 = DYNAMIC, 7 = STATIC, 20 = STATIC with dynamic SQL allowed
	private short executionMode_ = 8;
	private String captureTraceDepth_ = "10";
	private String maxNonParmSqlCount_ = "-1";
	private String stmtBatch_ = "ON";
	private String captureFileName_ = null;
	private StaticProfileCaptureHelper profilerHelperInstance_;
	private static Map staticProfileStmtCaptureMap_;
	
	private Class[] implementedInterfaces_;
	private Class proxyClass_;
	private DB2BaseDataSource baseDS_;
	private String connectionCurrentSchema_ = null;
	private String connectionCurrentSQLID_ = null;

	protected boolean driverTraceOn_ = false;

	// Positioned update cursor related entries 
	protected CursorNameToResultSetMap staticCursorPositionUpdateMap_ = null;
	private String currentPositionUpdateCursorName_;
	
	private String allowDynamicSQL_ = "true";
	
	//Static profile section related states
	public final static int POSITIONED = 6;
	public final static int PREPARED_STATEMENT = 2;
  public final static int CALLABLE_STATEMENT = 4;
  
  // Generated Columns related
  public final static int QUERY_FOR_UPDATE = 7;
	/**
	 * This marks a generated-keys request made with column names or indexes rather than an int
	 * flag.
	 */
	public final static int GENERATE_KEYS_OPTION_UNSPECIFIED = -1;
  public final static int AGK_STATEMENT = 576;
	
	public ConnectionProxyHandler(Connection physicalConnection,DB2BaseDataSource baseDS, Properties jccGlobalProperties ) throws SQLException{
		
		checkForNullAndSetLogWriter(physicalConnection, baseDS);
		
		physicalConnection_ = physicalConnection;
		String pdqGlobalPropertyStr = createPdqGlobalPropertyString();
		/*SPECIAL NOTE: ORDER DOES MATTER HERE .performLicenseCheck() should always be done after parsePropertyValues or
	                              else captureMode execution mode values will not have been initialized.
		 */                            
		parseAndSetPropertyValues(baseDS, jccGlobalProperties,pdqGlobalPropertyStr);
	  // The license check still sees mode 7 here, because promotion to 20 happens in
	  // validatePropertyValues. Either value requires a license.
	  performLicenseCheck();
		// Validation must follow parsing. It may also rewrite executionMode_, so
		// initializeStaticCapture must come after it.
		validatePropertyValues();
		baseDS_ = baseDS;
		
		/**
		 * Determine the interfaces implemented by the actual connection that we are wrapping,
		 * so that the proxy mirrors the JCC implementation class (XA vs. NON-XA vs. Wrapper
		 * connections, for example) while routing calls through this handler.
		 */
		synchronized (ConnectionProxyHandler.class) {
		if (staticProfileStmtCaptureMap_ == null)
		{

			// This map is static and shared by all handlers. It is created lazily by the first
			// constructor that runs.
			staticProfileStmtCaptureMap_ = new HashMap();

		}
		}
		
		// These are computed per handler from the class of its own physical connection.
		if (proxyClass_ == null || implementedInterfaces_ == null)
		{
			// The proxy mirrors the superclass of the JCC connection class. It falls back to the
			// class itself only when that superclass is Object directly.
			proxyClass_ = physicalConnection_.getClass().getSuperclass();
			if (proxyClass_.getSimpleName().equals("Object"))
				proxyClass_ = physicalConnection_.getClass();
			implementedInterfaces_ = getAllImplementedInterfaces(proxyClass_);
		}
		
		if ( staticCursorPositionUpdateMap_ == null ) {
			
			staticCursorPositionUpdateMap_ = new CursorNameToResultSetMap();
			
		}
			/**
			 *  Set up capture / static execution support unless capture is OFF and execution is DYNAMIC
			 *
			 */
		
		initializeStaticCapture();
		    
	}

    @Override
    public Object invoke(Object proxyObj, Method method, Object[] args) throws SQLException {
    	// Every proxied call locks the physical connection. Calls from any thread through any
    	// handler wrapping the same connection are therefore serialized.
    	synchronized(physicalConnection_) {
	        Object retVal = null;
	        String methodName = method.getName();
	        try { 
	            if (driverTraceOn_) {
		            driverLogWriter_.println(tracePrefix_ + '[' + this + "][invoke]"+ methodName + " enter...");
		        }
	            if (logger_ != null) {
	                logger_.enter(this, "invoke: " + methodName, args);
	            }
	            // Capture OFF (6) together with DYNAMIC execution (8) is the only combination that
	            // skips all wrapping. Every call then goes straight to the physical connection,
	            // and the returned statements are not proxied.
	            if ((captureMode_ == 6) && (executionMode_ == 8)) {
	                retVal = method.invoke(physicalConnection_, args); // Pure Passthru!
	            } else if (methodName.equals("prepareStatement") && args != null) { 
	                if (args.length == 1) {
	                  retVal = prepareStatement((String)args[0]);
	                } else if (args.length == 2) {
	                  retVal = prepareStatement((String)args[0],args[1]);
	                } else if (args.length == 3){
	                  retVal = prepareStatement((String)args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
	                } else if (args.length == 4){
	                  retVal = prepareStatement((String)args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue());
	                } else {
	                  retVal = method.invoke(physicalConnection_, args);
	                }
	            } else if (methodName.equals("createStatement")) {
	                if (args == null) {
	                  retVal = createStatement();
                  } else if (args.length == 2) {
	                  retVal = createStatement(((Integer)args[0]).intValue(),((Integer)args[1]).intValue());
                  } else if (args.length == 3) {
	                  retVal = createStatement(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());	
	                } else {
	                  retVal = method.invoke(physicalConnection_, args);
	                }
	            } else if (methodName.equals("prepareCall") && args != null) {
	                if (args.length == 1) {
	                  retVal = prepareCall((String)args[0]);
	                } else if (args.length == 3) {
	                  retVal = prepareCall((String)args[0],((Integer)args[1]).intValue(),((Integer)args[2]).intValue());
	                } else if (args.length == 4) {
	                  retVal = prepareCall((String)args[0],((Integer)args[1]).intValue(),((Integer)args[2]).intValue(),((Integer)args[3]).intValue());
	                } else {
	                  retVal = method.invoke(physicalConnection_, args);
	                }
	            } else if (methodName.equals("close")) {
	                // close is handled here so that cursor tracking is cleared. The proxy call
	                // then returns null.
	                close();
	            } else {
	            	retVal = method.invoke(physicalConnection_, args);
	            }        	
	        } catch (InvocationTargetException ite) {
	            throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,	"Invocation Exception in Method: " 
	            		+ methodName + " Message:  " + ite.getMessage(), 
	            		null, ite.getTargetException(),10432);
	        } catch (IllegalAccessException iae) {
	            throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,	"Illegal Access Exception in Invoking Method: " 
	          		  + methodName + " Message: "  + iae.getMessage(), null, iae, 10433);
	        }
			// Issue a debug exit trace record.
	        if (driverTraceOn_) {
	            driverLogWriter_.println(tracePrefix_ + '[' + this + "][invoke]" + methodName + " exit...");
	        }
	        if (logger_ != null) {
	            logger_.exit(this, "invoke: " + methodName, retVal);
	        }
	        return retVal;
    	}
    }

	/**
	 * When the ConnectionProxyHandler is garbage collected, the tracked static positioned update cursors are cleared.
	 * 
	 */
	@Override
	public void finalize() throws Throwable {
		
		staticCursorPositionUpdateMap_. clear();
	}
	    
    public String getIpName() {
        return baseDS_.getServerName();
    }

    public int getPort() {
        return baseDS_.getPortNumber();
    }
    
    public String getConnectionSchema() {
    	return baseDS_.getCurrentSchema();
    }

    private void performLicenseCheck() throws SQLException{
        /*
         * Ensure pureQuery Client Optimizer license if at least one of the following objects is enabled.
    	     Otherwise, throw an exception.
    	     1.) Client Optimizer capture
    	     2.) Client Optimizer static execution on
         */
    	
    	if ((executionMode_ == 8) && (captureMode_ == 6) ) {
    		
            return;
    	} else if (Configuration.isLicensed_) {
    		return;
    	} else {
    		// Throw an exception if not licensed
        		throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,"License required for pureQuery Client Optimizer...",null,
        					null, 10434);
        }
    }
    
    /**
     * Builds "key value," pairs from the pdq.* data properties. For example, executionMode STATIC
     * and captureMode OFF give "executionMode STATIC,captureMode OFF,". The result is empty when
     * none are set.
     */
    private String createPdqGlobalPropertyString() {
		
		String executionMode = DataProperties.getProperty("pdq.executionMode");
		String captureMode = DataProperties.getProperty("pdq.captureMode");
		String allowDynamicSQL = DataProperties.getProperty("pdq.allowDynamicSQL");
		String pureQueryXml = DataProperties.getProperty("pdq.pureQueryXml");
		String stackTraceDepth = DataProperties.getProperty("pdq.stackTraceDepth");
		String maxNonParmSQL = DataProperties.getProperty("pdq.maxNonParmSQL");
		String captureStatementBatchSQL = DataProperties.getProperty("pdq.captureStatementBatchSQL");
		
		String globalPropertyStr = "";
		
		if (executionMode != null) {
			
			globalPropertyStr += "executionMode " + executionMode + ",";
		}
		
		if (captureMode != null) {
			
			globalPropertyStr += "captureMode " + captureMode + ",";
		}
		
		if (allowDynamicSQL != null) {
			
			globalPropertyStr += "allowDynamicSQL " + allowDynamicSQL + ",";
		}

		
		if (pureQueryXml != null) {
			
			globalPropertyStr += "pureQueryXml " + pureQueryXml + ",";
		}
		
		if (stackTraceDepth != null) {
			
			globalPropertyStr += "stackTraceDepth " + stackTraceDepth + ",";
		}
		
		if (maxNonParmSQL != null) {
			
			globalPropertyStr += "maxNonParmSQL " + maxNonParmSQL + ",";
		}

		if (captureStatementBatchSQL != null) {
			
			globalPropertyStr += "captureStatementBatchSQL " + captureStatementBatchSQL;
		}
		
		return globalPropertyStr;
	}
    
    /**
   	 * Parse the optimizer specific property values specified using pdqProperties and set the appropriate
   	 * values of optimizer specific internal variables.   
   	 * @throws SQLException 
   	 */
   	private void parseAndSetPropertyValues (DB2BaseDataSource baseDS, Properties jccGlobalProperties, String pdqGlobalPropertyStr) throws SQLException {
        
   		// Sources are joined in a fixed order: the data source's pdqProperties, then the JCC
   		// global pdqProperties, then the pdq.* data properties. Because only the first occurrence
   		// of a key is used, the data source wins. For example, "executionMode STATIC" on the data
   		// source plus "executionMode DYNAMIC" globally yields STATIC.
   		String propValueStr = (baseDS.getPdqProperties() == null)? "" : baseDS.getPdqProperties().trim();
   		String jccGlobalPropertyString = jccGlobalProperties.getProperty("pdqProperties");
   		// jccGlobalProperties must be non-null; it is dereferenced here unconditionally.
   		connectionCurrentSchema_ = (String) jccGlobalProperties.getProperty("currentSchema");
   		connectionCurrentSQLID_ = (String) jccGlobalProperties.getProperty("currentSQLID");
   		if (jccGlobalPropertyString != null)
   			propValueStr = propValueStr + ", " + jccGlobalPropertyString;
		if (!pdqGlobalPropertyStr.equals("")) {
			
			propValueStr = propValueStr + ", " + pdqGlobalPropertyStr;
		}
   		
   		/*If a property is specified more than once, only its first occurrence is used.
   		 */
   		StringTokenizer propText = new StringTokenizer(propValueStr,",", false);
   		String tok = null;
   		Matcher m = null;
   		//Property key
   		String key = null;
   		//Property value
   		String value = null;

   		//Flags to detect duplicated properties
   		boolean captureModeSet = false;
   		boolean execModeSet = false;	
   		boolean fileNameSet=false;
   		boolean trDepthSet = false;
   		boolean maxNonParmSet = false;
   		boolean stmtBatchSet = false;
		boolean allowDynamicSQLSet = false;
   			
   		while (propText.hasMoreTokens()) 
   		{
   			tok = propText.nextToken();
   			if (tok.trim().length() == 0)
   				continue;
   			m = StaticProfileConstants.keyValuePat.matcher(tok);
   			if (m.find()) 
   			{
   			 	key = (m.group(1)).trim();
   			 	value = (m.group(2)).trim();
   			}
   			else
   				throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,	"Invalid Property Key For Client Optimizer Properties: " 
   			 					+ tok.trim(), null, null, 10458);
   		 
   		 	// Keys are compared case-insensitively. A key seen a second time is skipped rather
   		 	// than rejected.
   		 	if (key.equalsIgnoreCase("captureMode"))
   			{
   			 if (captureModeSet)
   			   continue;
   			 setCaptureMode(value);
   			 captureModeSet = true; 
   			}
   		 	else if (key.equalsIgnoreCase("executionMode")) 
   			{
		   		if (execModeSet)
		   			continue;
		   		setExecutionMode(value);
		   		execModeSet = true;
   			}
   		 	else if (key.equalsIgnoreCase("allowDynamicSQL")) 
   			{
		   		if (allowDynamicSQLSet)
		   			continue;
				allowDynamicSQL_ = value;
		   		allowDynamicSQLSet = true;
   			}
	   		else if (key.equalsIgnoreCase("pureQueryXml")) 
	   		{
	   			if (fileNameSet)
	   				continue;
	   			/* If multiple files are passed , then  use the first file specified for Optimizer
	   			 * 
	   			 */
	   			captureFileName_ = value;
	   			fileNameSet = true;
	   		}
	   		else if (key.equalsIgnoreCase("stackTraceDepth")) 
	   		{
	   			if (trDepthSet)
	   				continue;
	   			captureTraceDepth_ = value;
		   		trDepthSet = true;
	   		}
	   		else if (key.equalsIgnoreCase("maxNonParmSQL")) 
	   		{
		   		if (maxNonParmSet)
		   			continue;
		   		maxNonParmSqlCount_ = value;
		   		maxNonParmSet = true;
		   		
	   		}
	   		else if (key.equalsIgnoreCase("captureStatementBatchSQL"))
	   		{
	   			if (stmtBatchSet)
	   			continue;
	   			stmtBatch_ = value;
	   			stmtBatchSet = true;
	   			
	   		} else
	   			// Invalid key value pair
	   			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,	"Invalid Property Key For Client Optimizer Properties: " 
   			 					+ key, null, null, 10458);
   		}
   	}
   
   	/**
   	 * Validate the property values.   
   	 * @throws SQLException 
   	 */
	private void validatePropertyValues() throws SQLException
	{
   		//===========================================================================================================
   		//Error checking
		if(!allowDynamicSQL_.equalsIgnoreCase("true") && !allowDynamicSQL_.equalsIgnoreCase("false"))
   		{
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
					"Error: Invalid allowDynamicSQL value: " + " Valid values are " +  "true" +
					" or " + "false" + ". ", null, null, 10472 );
   		}
		
		// allowDynamicSQL defaults to "true", so a plain STATIC setting becomes 20 (static with
		// dynamic fallback). Mode 7 survives only when allowDynamicSQL is explicitly false.
		if ( executionMode_ == 7 && allowDynamicSQL_.equalsIgnoreCase("true") )
		{
			executionMode_ = 20;
		}
		   		
   		//Capture ON and execution static combination is illegal
   		if (captureMode_ == 5 && executionMode_ == 7)
				throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,	"Invalid Combination Of Client Optimizer Capture and Execution Modes: ON/"
			 					+ "STATIC" + " - valid combinations are ON/DYNAMIC or ON/allowDynamic(true)", null, null,
			 					10438);
   		//captureTraceDepth_ is either an int or -1
   		if(!(captureTraceDepth_.equals("-1") || captureTraceDepth_.matches("[0-9]+")))
   		{
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
					"Error: Invalid Client Optimizer Trace Depth value: " + " Valid values are " +  "'-1'" +
					" or " +  "'0'" + " or any positive integer" + ". ", null, null, 10435 );
   		}
   		// maxNonParamSqlCount_ is either an int or '0'
   		if (!(maxNonParmSqlCount_.equals("-1") || maxNonParmSqlCount_.equals("0") || maxNonParmSqlCount_.matches("[0-9]+")))
   		{
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
					"Error: Invalid Client Optimizer Max Non Parm SQL Count value: " + " Valid values are " +  "'0'" +
					" or any positive integer" + ". ", null, null, 10436 );
   		}
   		// captureStmtBatch setting can be only ON or OFF
   		if(!(stmtBatch_.equalsIgnoreCase("on") || stmtBatch_.equalsIgnoreCase("off")))
   		{
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
					"Error: Invalid Client Optimizer Stmt Batch value: " + " Valid values are " +  "ON" +
					" or " +  "OFF" + ". ", null, null, 10499 );
   		}   		
   	}
   	
   	/**
   	 * Check for non null physical connection and DataSource objects. It also checks if JCC global trace is ON, in which case 
   	 * it also sets the driver log writer object to JCC global trace writer object, in order to produce some nice uniform trace.
   	 * @param physicalConnection
   	 * @param baseDS
   	 * @throws SQLException
   	 */
   	private void checkForNullAndSetLogWriter(Connection physicalConnection, DB2BaseDataSource baseDS) throws SQLException {
   		
   		// System.out with autoflush is the default trace target. It is used only when the JCC log
   		// writer is absent.
   		driverLogWriter_ = new PrintWriter(System.out,true);

   		if (physicalConnection == null) {
   			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,"Invalid Operation: Underlying Connection is null...",
   									  null, null,10439);
   		}
   		if (baseDS == null) {
   			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,"Invalid Operation: DataSource is null...",
   									null, null,10440);	
   		}
   		
   		// check if global trace is ON
   		if (((DB2Connection) physicalConnection).getJccLogWriter() != null) {
   			// This will make it display method trace for invoke
   			driverTraceOn_ = true;
   			
   			// Set Optimizer trace log writer to this global writer. This is specially to make the trace log non-interleaving
   			driverLogWriter_ = ((DB2Connection) physicalConnection).getJccLogWriter();
   		}
   		
   		DataLogger globalLogger = Log.getGlobalLogger();
   		// A logger whose level is OFF is not kept, so invoke skips enter and exit records
   		// entirely.
   		if (globalLogger != null && !Level.OFF.equals(globalLogger.getLevel())) {
   			logger_ = globalLogger;
		}
   	}
   	
    /**
     * Collects interfaces declared by the class and each superclass. Interfaces extended by those
     * interfaces are not listed separately.
     */
    protected Class[] getAllImplementedInterfaces(Class clazz) 
    {
    	// Get interfaces directly implemented by this class
		Class[] tempInterfaces = clazz.getInterfaces();
		
		// A set, so an interface that a superclass declares again is listed once; a proxy refuses repeats
		LinkedHashSet al = new LinkedHashSet();
		al.addAll(Arrays.asList(tempInterfaces));
		
		// Walk the superclasses and collect their implemented interfaces
		for (Class cls = (clazz).getSuperclass(); cls != null; cls = cls.getSuperclass())
		{
			tempInterfaces = cls.getInterfaces();
			al.addAll(Arrays.asList(tempInterfaces));
		}
		
		// Return the set as Class[] array
		return (Class[]) al.toArray(new Class[al.size()]);
    }

    public Object getDelegateProxy()
    {
      // run() executes inside doPrivileged, so creating the proxy uses this class's permissions
      // rather than the caller's.
      return AccessController.doPrivileged(this);
    }

    public Object run()
    {
      // The proxy uses the class loader of the mirrored JCC class, so the interfaces must be
      // visible to it.
      return Proxy.newProxyInstance( proxyClass_.getClassLoader(), implementedInterfaces_, this);
    }
    
    public void setMethodTrace( boolean val ) {
	driverTraceOn_ = val;
    }
    
    public void initializeStaticCapture() throws SQLException
    {
		// This is the negation of the pass-through test in invoke. Helpers are set up for any
		// capture or static mode.
		if (!(captureMode_ == 6) || !(executionMode_ == 8))
		{
			/*
			 * Obtain the capture helper which has all the capture related routines.
			 */
			profilerHelperInstance_ = StaticProfileCaptureHelper.getCaptureHelperInstance(this);
			// Query catalog system table and set some information for this connection
			profilerHelperInstance_.setBindMetaDataInfo(physicalConnection_);
			
			// Statement descriptors for the packages are loaded only when static execution may be
			// used (7 or 20).
			if (executionMode_ == 7 ||
				executionMode_ == 20) {
			    // Initializes a map containing the statement information for all the packages 
				profilerHelperInstance_.initRuntimeMapForStaticExecution(this);
				
			}
		}
    }
    public String getDatabaseName() throws SQLException
    {
		// Get the database name for this connection
		return ((SQLJConnection)physicalConnection_).getDatabaseName();
    
    }
	
	
	/**
	 * Returns a wrapped static prepared statement for an auto generated keys request, or null if no
	 * static section is available.
	 * 
	 * @param sql
	 * @param autoGenColNames
	 * @param autoGenColIndexes
	 * @param autoGenIndicator 
	 * @return
	 * @throws SQLException
	 */
	private PreparedStatement getAutoGenStaticPrepStmt(String sql, String[] autoGenColNames, int[] autoGenColIndexes, int autoGenIndicator) throws SQLException{
		
		PreparedStatement ps = null;
		if (getExecutionMode() == 7 ||
		    getExecutionMode() == 20 ) {
			
			// Generated-key lookups always use forward-only, read-only cursors with the
			// connection's current holdability.
			StaticProfileSection spSection = getStaticSectionFromMap(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.physicalConnection_.getHoldability(), autoGenColNames, autoGenColIndexes, autoGenIndicator);
		
		    if (spSection != null) {
			    String autoGenSql = sql;
			    int role = ConnectionProxyHandler.PREPARED_STATEMENT;
				// With column names or indexes, the indicator stays -1 (unspecified). In that case
				// the section's own generated-key SQL replaces the caller's SQL and the role
				// becomes AGK_STATEMENT. RETURN_GENERATED_KEYS uses role 1. Any other indicator
				// keeps the plain prepared-statement role.
				if (autoGenIndicator == ConnectionProxyHandler.GENERATE_KEYS_OPTION_UNSPECIFIED )
				{
					autoGenSql = spSection.getAutoGenKeySql();
					role = ConnectionProxyHandler.AGK_STATEMENT;
				}
				else if (autoGenIndicator == Statement.RETURN_GENERATED_KEYS)
				{
					role = 1;
				}

				ps= ((SQLJConnection)physicalConnection_).prepareSQLJStatement(autoGenSql, role, spSection, spSection.getParamMetaData(), 
	                    spSection.getResultSetMetaData(),false, true, spSection.getResutSetType(), spSection.getResultSetConcurrency(), 
	                    spSection.getResultSetHoldability(),0);
				
				if (ps != null) {

					PreparedStatementProxyHandler psProxyHandler = new PreparedStatementProxyHandler(this, ps, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.physicalConnection_.getHoldability(), autoGenColNames, autoGenColIndexes, autoGenIndicator);
				
					psProxyHandler.staticSectionForThisStmt_ = spSection;

					if (spSection.getCursorName() != null && spSection.getCursorName().length() > 0 ) {
						
						psProxyHandler.cursorName_ = spSection.getCursorName();
					}

					ps = (PreparedStatement)psProxyHandler.getDelegateProxy();
				}
			}
		}
	    
	    // No static section found while running in static-only mode

	    if (ps == null && executionMode_ == 7 ) {
			
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Auto Gen Key Cursor Static Statement Not Found For:"
					+ "'" + sql + "'", null, null,10441);
	    }
    	
	    return ps;
	}
    
	public Map getStaticProfileStmtCaptureMap() {
		
		return staticProfileStmtCaptureMap_;
	}
	
	public String getStaticProfileCaptureFileName()
	{
		return captureFileName_;
	}
	
	public void setCaptureFileName( String capFileName ) {
		captureFileName_ = capFileName;
	}

	public StaticProfileCaptureHelper getStaticProfileHelperInstance()
	{
		return profilerHelperInstance_;
	}
	
	public void setCaptureMode(String captureMode) throws SQLException {
		
		// The value is case-insensitive and must be ON or OFF. Only ON changes the field, so OFF
		// relies on the default of 6.
		if (!captureMode.equalsIgnoreCase("ON") && !captureMode.equalsIgnoreCase("OFF")) {
			
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Invalid Capture Mode: " + captureMode, 
					null, null,10442);
		} else if (captureMode.equalsIgnoreCase("ON")) 
            captureMode_ = 5;
	
	}
	
	public short getCaptureMode() {
		
		return captureMode_;
	}
	
	public void setCaptureTraceDepth(String traceDepth) {
		
		captureTraceDepth_ = traceDepth;
	}
	
	public String getCaptureTraceDepth() {
		
		return captureTraceDepth_;
	}
	
	public void setExecutionMode(String executionMode) throws SQLException {
	
		// The value is case-insensitive and must be STATIC or DYNAMIC. Only STATIC changes the
		// field, so DYNAMIC relies on the default of 8.
		if (!executionMode.equalsIgnoreCase("STATIC") && !executionMode.equalsIgnoreCase("DYNAMIC")) {
			
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Invalid Execution Mode: " + executionMode, 
					null, null,10443);
		} else if (executionMode.equalsIgnoreCase("STATIC")) 
			executionMode_ = 7;
	
	}
	
	public short getExecutionMode() {
		
		return executionMode_;
	}
	
	public String getStatementBatch() {
		
		return stmtBatch_;
	}
	
	public int getMaxNonParmSqlCount() {
		
		// Validation allows only "-1" or digits. A digit string beyond the int range still passes
		// validation and makes parseInt throw NumberFormatException here.
		if (maxNonParmSqlCount_.equals("-1"))
			return -1;
		else 
			return (Integer.parseInt(maxNonParmSqlCount_));
	}

	/**
	 * Retrieve the section from the map for the given statement. Null if none
	 * @param sqlStr
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @return
	 */
	protected StaticProfileSection getStaticSectionFromMap(String sqlStr, int resultSetType, 
			                                      int resultSetConcurrency,	
			                                      int resultSetHoldability, String[] autoGenColNames, int[] autoGenColIndexes, int autoGenIndicator) throws SQLException
	{
		 StaticProfileSection staticSection = null;

		    HashMap stmtMap = (HashMap)getStaticProfileHelperInstance().getStmtDescriptorMap(this);
			// statement map exists. This means that section information is populated for this connection
			if (stmtMap != null) {

				// query statement map
				SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr, resultSetType, resultSetConcurrency, resultSetHoldability, autoGenColNames, autoGenColIndexes, autoGenIndicator);
				// The key combines the SQL text, cursor type, concurrency, holdability and
				// generated-key settings. A difference in any of them means no section is found.
				Object obj = stmtMap.get(stmtKey);
				if (obj != null) {
					try {
						/*
						 * Work on a copy of the stored section so the package name can be adjusted
						 * for this connection without changing the shared entry.
						 */
						staticSection = (StaticProfileSection)(((StaticProfileSection)obj).clone());
					} catch (CloneNotSupportedException cns) {
						throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,cns.getMessage(),null,null,10478);
					}
					/*
					 * Retrieve isolation value from physical connection and find the corresponding 
					 * isolation number for package.
					 */
					String pkgName = staticSection.getStaticProfilePackage().getRootPkgName() +
							SQLJPackage.getPackageIsolationNumber(physicalConnection_.getTransactionIsolation());
					(staticSection.getStaticProfilePackage()).setPackageName(pkgName);
				}
			}// end of if
		    return staticSection;
	}

	/**
	 * Takes capture information and retrieves a static prepared statement for the sql
	 * If there is no info in the map, return null.
	 *
	 * @param sqlStr the SQL string for the prepared statement
	 * @param resultSetType the type of ResultSet specified
	 * @param resultSetConcurrency the type of concurrency
	 * @param resultSetHoldability the type of holdability
	 *
	 * @return the wrapped PreparedStatement
	 * @exception SQLException JDBC error
	 *
	 **/
	private PreparedStatement getStaticPreparedStmt(String sqlStr, int resultSetType, 
	                                      int resultSetConcurrency,	
	                                      int resultSetHoldability) throws SQLException {

		PreparedStatement pstmt = null;

		StaticProfileSection staticSection = getStaticSectionFromMap(sqlStr, resultSetType, resultSetConcurrency, resultSetHoldability, null, null, 0);

		if (staticSection != null) {
			
			// get the actual static prepared statement
			pstmt = getStaticPreparedStmtForSection(sqlStr, staticSection);
		
			// wrap the statement
			PreparedStatementProxyHandler psProxy = new PreparedStatementProxyHandler(this, pstmt, sqlStr, pstmt.getResultSetType(), 
		                                             pstmt.getResultSetConcurrency(), 
		                                             pstmt.getResultSetHoldability(),null,null,0);
		
			// remember the static section info
			psProxy.staticSectionForThisStmt_ = staticSection;

			// remember the cursor name for case where we are affected by a cursor prep statement
			if (staticSection.getCursorName() != null && 
			    staticSection.getCursorName().length() > 0 ) {
	
				psProxy.cursorName_ = staticSection.getCursorName();
			}
		
			// and return the wrapped object
			pstmt = (PreparedStatement)psProxy.getDelegateProxy();
		}
		
		// DDL never raises "not found", even in mode 7. It gets null here and is then prepared
		// dynamically by the caller.
		if ( (pstmt == null) && 
		     !StaticProfileCaptureHelper.checkIfDDLStmt( StatementProxyHandler.filterComments(sqlStr, false)  ) ) {
			
			if (executionMode_ == 7) {
				
				throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Static Statement Not Found:"
					+ "'" + sqlStr + "'", null, null,10444);
			}
		}
		
	
		return pstmt;
	}

	/**
	 * Takes capture information and retrieves a statement prepared for given section.
	 *
	 * @param sqlStr the SQL string to use
	 * @param spSection the static profile section information from capture
	 *
	 * @return the unwrapped PreparedStatement
	 * @exception SQLException JDBC error
	 *
	 **/
	protected PreparedStatement getStaticPreparedStmtForSection(String sqlStr, StaticProfileSection spSection)
	throws SQLException {
		
		// check whether duplicate static queries are enabled on the connection
		
		boolean dupQueriesEnabled = ((SQLJConnection)physicalConnection_).enableDuplicateStaticQueries();
		 
		// create the statement
		int role = ConnectionProxyHandler.PREPARED_STATEMENT;
		// A non-empty positioned-update cursor name switches the role from PREPARED_STATEMENT (2)
		// to POSITIONED (6).
		if (spSection.getPosUpdateCursorName() != null && spSection.getPosUpdateCursorName().length() > 0 ) {
			
			role = ConnectionProxyHandler.POSITIONED;
		}
		
		PreparedStatement pstmt= ((SQLJConnection)physicalConnection_).prepareSQLJStatement(sqlStr, role, 
                spSection, spSection.getParamMetaData(), 
                spSection.getResultSetMetaData(),false, false, 
                spSection.getResutSetType(), spSection.getResultSetConcurrency(), 
                spSection.getResultSetHoldability(), dupQueriesEnabled? 1: 0);
		
		return pstmt;
	}

	/**
	 * Takes capture information for a static cursor and returns a dynamic 
	 * prepared statement for doing positioned updates against the cursor.
	 *
	 * @param sqlStr the SQL string to use
	 * @param spSection the static profile section information from capture
	 * @return the unwrapped PreparedStatement
	 * @exception SQLException JDBC error
	 */
	protected PreparedStatement getDynamicPosUpdateStmtForStaticCursor(String sqlStr, StaticProfileSection spSection)
	throws SQLException {
		
		//Get the dup queries setting
		boolean dupQueriesEnabled = ((SQLJConnection)physicalConnection_).enableDuplicateStaticQueries();

		// first clone the static section we got
		StaticProfileSection posUpdtSection = null;
		
		try {
			
			posUpdtSection = (StaticProfileSection)spSection.clone();
			
		} catch (CloneNotSupportedException cns) {
		
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,cns.getMessage(),null,null,10502);
		}
		
		// make section number higher for the static profile section object based on existing one
		posUpdtSection.setSectionNumber(spSection.getSectionNumber() + 1);
		
		// create the parm meta data so we know whether there are parms or not
		int numQmarks = 0;

		// Every '?' character counts as a parameter marker. For example, "UPDATE T SET A = ?, B =
		// ? WHERE CURRENT OF C1" gives 2.
		for (int i = 0;i < sqlStr.length(); i++) {
			
			if (sqlStr.charAt(i) == '?') {
				numQmarks++;
			}
		}
		
		// No markers means no parameter metadata is passed to the driver.
		SQLJColumnMetaData paramMetaData = numQmarks > 0 ? new SQLJColumnMetaData(numQmarks) : null;
	
		// set to use this when constructing the statement
		return  ((SQLJConnection)physicalConnection_).prepareSQLJStatement(sqlStr, ConnectionProxyHandler.POSITIONED, 
                posUpdtSection, paramMetaData, null,true, false, 
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT, dupQueriesEnabled? 1: 0);
	}
	
	/**
	 * If a section is found in the repository it returns a CallableStatement object for this section; otherwise it returns null
	 *
	 * @param sqlStr
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @return CallableStatement
	 * @throws SQLException
	 */
	private CallableStatement getStaticCallableStmt(String sqlStr, int resultSetType, 
	                                      int resultSetConcurrency,	
	                                      int resultSetHoldability) throws SQLException {

		CallableStatement cstmt = null;
		
		StaticProfileSection staticSection = getStaticSectionFromMap(sqlStr, resultSetType, resultSetConcurrency, resultSetHoldability, null, null, 0);

		if (staticSection != null) {
		
			// get the actual statement
			cstmt = getStaticCallableStmtForSection(sqlStr, staticSection);
		
			// wrap the statement
			CallableStatementProxyHandler csProxy = new CallableStatementProxyHandler(this, cstmt, sqlStr, cstmt.getResultSetType(), cstmt.getResultSetConcurrency(), cstmt.getResultSetHoldability());
		
			// remember the static section info
			csProxy.staticSectionForThisStmt_ = staticSection;
		
			// and return the wrapped object
			cstmt = (CallableStatement)csProxy.getDelegateProxy();
		}

		
		// A missing callable section raises an error only in STATIC mode with capture OFF. Mode 20
		// returns null and falls back to a dynamic prepareCall.
		if ((cstmt == null) && (executionMode_ == 7) && (captureMode_ == 6)) {
			
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Static Statement Not Found:"
				+ "'" + sqlStr + "'", null, null,10445);
		}
		
	
		return cstmt;
	}
	
	/**
	 * Retrieve the static callable statement for this static section and sql string.
	 *
	 * @param sqlStr
	 * @param spSection
	 * @return
	 */
	private CallableStatement getStaticCallableStmtForSection(String sqlStr, StaticProfileSection spSection) throws SQLException {
		
		// check whether duplicate static queries are enabled on the connection
		boolean dupQueriesEnabled = ((SQLJConnection)physicalConnection_).enableDuplicateStaticQueries();
		
		// create the statement
		CallableStatement cstmt = ((SQLJConnection)physicalConnection_).prepareSQLJCall(sqlStr, ConnectionProxyHandler.CALLABLE_STATEMENT, 
                     spSection, spSection.getParamMetaData(), 
                     spSection.getResultSetMetaData(),false, false, 
                     spSection.getResutSetType(), spSection.getResultSetConcurrency(), 
                     spSection.getResultSetHoldability(),dupQueriesEnabled?1:0);
		 
		return cstmt;
	}
	
	/**
	 * Takes maybe a static statement or creates a dynamic statement based on the
	 * information that is given.
	 *
	 * @param sql the SQL string for the prepared statement
	 * @param resultSetType the type of ResultSet specified
	 * @param resultSetConcurrency the type of concurrency
	 * @param resultSetHoldability the type of holdability
	 * @param cursorName the name of the cursor if we are making an updateable
	 * prep statement for a static cursor, may be null
	 *
	 * @return the possibly wrapped PreparedStatement
	 *
	 * @exception SQLException JDBC error from the prepareStatement call
	 *
	 **/
	protected PreparedStatement getPrepStmtForThisStmt(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, String cursorName)
		throws SQLException {

		PreparedStatement ps = null;

		//Check if execution mode is static or dynamic override
		if ((executionMode_ == 7) ||
			(executionMode_ == 20)) {
				
			//See if this PreparedStatement was captured as a static PreparedStatement
			ps = getStaticPreparedStmt(sql, resultSetType, 
					                   resultSetConcurrency, resultSetHoldability);

			if ( ps != null ) {

				//A static statement was found, so use it
				return ps;
			}
		} 		

		// Create a dynamic PreparedStatement
		ps = physicalConnection_.prepareStatement(sql, resultSetType, resultSetConcurrency, 
                resultSetHoldability);
		                               	
		// make it a wrapped object
		PreparedStatementProxyHandler psProxy = new PreparedStatementProxyHandler(this, ps, sql, resultSetType, 
                            resultSetConcurrency, resultSetHoldability,null, null, 0);

		// if we have a cursor name set, set the wrapped object for it
		if (cursorName != null) {

			psProxy.setCursorName(cursorName);
		}
					
		// and return the wrapped object
		return (PreparedStatement)psProxy.getDelegateProxy();
	}

        /**
	  * Retrieve the current cursor name by which the last accessed result set belongs to. If no result set has been accessed yet in this connection,
	  * it returns the null.
	  * 
	  * @return cursor name
	  */
	public String getCurrentPosUpdateCursorNameForCapture() {
		
		return currentPositionUpdateCursorName_;
	}

	/**
	  * Set the current cursor name by which the last accessed result set belongs to. 
	  * 
	  * @param currentPositionUpdateCursorName cursor name
	  */
	public void setCurrentPosUpdateCursorNameForCapture(String currentPositionUpdateCursorName) {

		currentPositionUpdateCursorName_ = currentPositionUpdateCursorName;
	}
	public Connection getPhysicalConnection(){
		return physicalConnection_;
	}

	/**
	 * Tracked cursors are cleared before the physical close. They are gone even if that close
	 * throws.
	 */
	private void close() throws SQLException {

		// Clear all the tracked static positioned update cursors for this connection
		staticCursorPositionUpdateMap_. clear();
		
		physicalConnection_.close();
	}
	/**
	 * Overloads without holdability take the connection's current holdability at prepare time.
	 */
	private PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				                     ResultSet.CONCUR_READ_ONLY,
				                     physicalConnection_.getHoldability());
	}
	
	/**
	 * The runtime type of args selects the generated-keys form. Integer becomes the indicator,
	 * int[] the column indexes, and String[] the column names. The other two stay null, and the
	 * indicator stays -1 unless an Integer was given.
	 */
	protected PreparedStatement prepareStatement(String sql, Object args) throws SQLException {

		PreparedStatementProxyHandler psProxyHandler = null;
	    PreparedStatement ps = null;
	    String[] agColNames = null;
	    int[] agColIndexes = null;
	    int agIndicator = GENERATE_KEYS_OPTION_UNSPECIFIED;
	    
		// A wrapped Statement object delegating to the physical Statement is passed back to the application.
		// A static statement is returned instead when one was captured for this sql string.

		if (args.getClass().isAssignableFrom(java.lang.Integer.class)) {
			// The Integer's decimal string parses back to the same int flag, for example
			// Statement.RETURN_GENERATED_KEYS.
			agIndicator = Integer.parseInt(args.toString());
			ps = getAutoGenStaticPrepStmt(sql, agColNames, agColIndexes, agIndicator);
			
			if (ps != null) {
				return ps;
			}
			
			ps = physicalConnection_.prepareStatement(sql, agIndicator);
			
		} else if (args.getClass().isAssignableFrom(int[].class)) {
			agColIndexes = (int[]) args;
			ps = getAutoGenStaticPrepStmt(sql, agColNames, agColIndexes, agIndicator);
			
			if (ps != null) {
				return ps;
			}
			
			ps = physicalConnection_.prepareStatement(sql, agColIndexes);
			
		} else if (args.getClass().isAssignableFrom(java.lang.String[].class)) {
			agColNames = (String[]) args;
			ps = getAutoGenStaticPrepStmt(sql, agColNames, agColIndexes, agIndicator);
			
			if (ps != null) {
				return ps;
			}
			
			ps = physicalConnection_.prepareStatement(sql, agColNames);
		}

		psProxyHandler = new PreparedStatementProxyHandler(this, ps, sql, ResultSet.TYPE_FORWARD_ONLY, 
                ResultSet.CONCUR_READ_ONLY, physicalConnection_.getHoldability(), agColNames, agColIndexes, agIndicator);
		        	    	
		ps = (PreparedStatement)psProxyHandler.getDelegateProxy();

		return ps;
		
	}
	
	private PreparedStatement prepareStatement(String sql, int resultSetType,
                                             int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql, resultSetType, resultSetConcurrency,
				                     physicalConnection_.getHoldability());
	}
	
	protected PreparedStatement prepareStatement(String sql, int resultSetType,
                                                int resultSetConcurrency, int resultSetHoldability) throws SQLException {

		
		PreparedStatement ps = null;

		// A wrapped Statement object delegating to the physical Statement is passed back to the application.
		// A static statement is returned instead when one was captured for this sql string.

		if((executionMode_ == 7) ||
			(executionMode_ == 20))
			{
				
			//See if this PreparedStatement was captured as a static PreparedStatement
				ps = getStaticPreparedStmt(sql, resultSetType,
						                   resultSetConcurrency, resultSetHoldability);

				// A null here means mode 20, or DDL in mode 7; either way a dynamic statement is
				// prepared and wrapped.
				if ( ps != null ) {

					//A static statement was found, so use it
					return ps;
				}
			}  	

		ps = physicalConnection_.prepareStatement(sql, resultSetType, resultSetConcurrency, 
                                        resultSetHoldability);
		                               	
		return (PreparedStatement)new PreparedStatementProxyHandler(this, ps, sql, resultSetType, 
                                        resultSetConcurrency, resultSetHoldability,null, null, 0).getDelegateProxy();
		
	}

	/**
	 * Plain statements never use static sections. They are wrapped only so that their SQL passes
	 * through the statement handler.
	 */
	private Statement createStatement() throws SQLException {
		return (Statement)new StatementProxyHandler(this, physicalConnection_.createStatement(), 
                                                              ResultSet.TYPE_FORWARD_ONLY, 
                                                              ResultSet.CONCUR_READ_ONLY, 
                                                              physicalConnection_.getHoldability(),null, null, 0).getDelegateProxy();
	}

	private Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return (Statement)new StatementProxyHandler(this, physicalConnection_.createStatement(resultSetType, 
                                                          resultSetConcurrency), resultSetType, 
                                                          resultSetConcurrency, 
                                                          physicalConnection_.getHoldability(),null, null, 0).getDelegateProxy();
	}

	private Statement createStatement(int resultSetType, int resultSetConcurrency, 
	                                       	   int resultSetHoldability) throws SQLException {
		return (Statement)new StatementProxyHandler(this, physicalConnection_.createStatement(resultSetType, 
                                                              resultSetConcurrency, resultSetHoldability), 
                                                              resultSetType, resultSetConcurrency, 
                                                              resultSetHoldability,null, null, 0).getDelegateProxy();
	}

	private CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
                                 ResultSet.CONCUR_READ_ONLY,
                                 physicalConnection_.getHoldability());
	}

	private CallableStatement prepareCall(String sql, int resultSetType,
                                          int resultSetConcurrency) throws SQLException {
		return prepareCall(sql, resultSetType, resultSetConcurrency,
                                 physicalConnection_.getHoldability());
	}

	private CallableStatement prepareCall(String sql, int resultSetType,
                                                int resultSetConcurrency, int resultSetHoldability) throws SQLException {

		CallableStatement cs = null;

		// A wrapped Statement object delegating to the physical Statement is passed back to the application.
		// A static statement is returned instead when one was captured for this sql string.

		if((executionMode_ == 7) ||
			(executionMode_ == 20))
			{
			
			//See if this call was captured as a static CallableStatement
				cs = getStaticCallableStmt(sql, resultSetType,
						                   resultSetConcurrency, resultSetHoldability);

				// A null here means no section in mode 20, or capture ON; the call is prepared
				// dynamically.
				if ( cs != null ) {

					//A static statement was found, so use it
					return cs;
				}
			}
		cs = physicalConnection_.prepareCall(sql, resultSetType, resultSetConcurrency, 
                            resultSetHoldability);
		                               	
		return (CallableStatement)new CallableStatementProxyHandler(this, cs, sql, resultSetType, 
                                                resultSetConcurrency, resultSetHoldability).getDelegateProxy();
		
	}
	
    @Override
    public String toString() {
		// The physical connection's own text is appended only when it is set.
		return new String("ConnectionProxyHandler@" + 
				          Integer.toHexString(hashCode()) +
				           (physicalConnection_ == null ? "" : "[" +
				                                               physicalConnection_.toString() +
				                                               "]")
				                                                       );
	}

    /**
     * Maps each cursor name to the list of result set proxies opened on it.
     */
    class CursorNameToResultSetMap {
		
    	// A simple map of cursor name to a list of result set proxies
    	private Map cursorNameTable = new HashMap();
    	
		public  CursorNameToResultSetMap () {
			
		}

		public void clear(){
			
			cursorNameTable.clear();
		}
		
		public List getAllRSProxiesForCursor(String cursorName) {
			
			// The stored list itself is returned, so changes by the caller affect the map.
			ArrayList listOfRSProxies = (ArrayList)cursorNameTable.get((Object)cursorName);
			
			return (listOfRSProxies != null)? (List) listOfRSProxies : null ;
		}
		
		public void putRSProxyForCursor(String cursorName, Object rsProxy) {

			ArrayList listOfRSProxies = (ArrayList)cursorNameTable.get((Object)cursorName);
			
			// A list is created on the first proxy stored for a name.
			listOfRSProxies = (listOfRSProxies == null)? new ArrayList() : listOfRSProxies;
			
			listOfRSProxies.add(rsProxy);
			
			cursorNameTable.put(cursorName, listOfRSProxies);
		}
		
		public void removeCursor(String cursorName) {

			cursorNameTable.remove(cursorName);
		}
		public void removeRSProxyForCursor(String cursorName, Object rsProxy) {

			List listOfRSProxies = (List)cursorNameTable.get((Object)cursorName);
			
			if (listOfRSProxies != null) {
				
				listOfRSProxies.remove(rsProxy);
				
				// The name is dropped with its last proxy, so getAllRSProxiesForCursor returns
				// null rather than an empty list.
				if (listOfRSProxies.isEmpty()) {
					cursorNameTable.remove(cursorName);
				}
			} 
		}
	}
}
