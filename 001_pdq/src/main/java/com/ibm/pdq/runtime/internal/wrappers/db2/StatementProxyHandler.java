package com.ibm.pdq.runtime.internal.wrappers.db2;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.db2.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileCaptureHelper;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;

/*
 * Intercepting Statement Wrapper Class
 * The execute*() set of methods in this class are intercepted and the SQL string
 * being executed at runtime is run through a PreparedStatement obtained from the
 * connection proxy handler.
 * 
 */
public class StatementProxyHandler implements java.lang.reflect.InvocationHandler,  PrivilegedAction<Object>
{
	//Physical Statement that is being wrapped
	private Statement physicalStatement_ = null;
	
	//The connectionProxyHandler for the conection the underlying statement came from
	protected ConnectionProxyHandler connectionProxyHandler_ = null;
	
	//Statement attributes
	protected int resultSetType_ = java.sql.ResultSet.TYPE_FORWARD_ONLY;
	protected int resultSetConcurrency_ = java.sql.ResultSet.CONCUR_READ_ONLY;
	protected int resultSetHoldability_ = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
	/**
	 * Together with the result set attributes, these build the statement key used when capturing.
	 */
	protected String [] autoGenKeyColNames_ = null;
	protected int [] autoGenKeyColIndexes_ = null;
	protected int autoGenKeyIndicator_;
	
	//Proxied Statement class and the interfaces it implements
	private static java.lang.Class [] implementedInterfaces_ = null;
	/**
	 * Shared by all instances and set by the first constructor call.
	 */
	private static java.lang.Class proxyClass_ = null;
	
	//Result set of the last execution
	protected java.sql.ResultSet resultSet_ = null;
	
	//Update count
	protected int updateCount_ = -1;
	
	//Handle to Static Prepared Statement used by this Statement
	private PreparedStatement staticPrepStmtHandle_;
	
	//First PreparedStatement used for batch execution
	private PreparedStatement firstBatchingPrepStmt_;

	//Statement proxy handler of the last prepared statement created for a batch 
	private PreparedStatementProxyHandler staticPrepStmtProxyHandle_;
	
	//List of all PreparedStatements used for batch.  This is used
	//so that all the PreparedStatements can be closed on a close or a clearBatch().
	private ArrayList batchingPrepStmtList_;
	
	//Cursor Name
	protected String cursorName_;
	
	//Flag to indicate if the processed statement is a query
	protected boolean isQuery_ = false;
	
	//Stores the SQL type of the current executed statement
	private String currentSqlType_ = "QUERY";
		
	//Flag set if explicit parameters were present in the string
	protected boolean isParameterized_ = false;
	
	//Flag set if ddl statement is executed
	protected boolean isDdl_ = false;
	
	
	//Used to log a warning in trace, only once, when an
	//Optimistic Locking query is executed.
	private boolean logOCCWarning_ = true;
	
	//Stores the maxRows property of the current statement
	private int maxRows_ = 0;
	
	//Stores the fetchSize property of the current statement
	private int fetchSize_ = 0;
	
	//Stores the fetchDirection property of the current statement
	private int fetchDirection_ = java.sql.ResultSet.FETCH_FORWARD;
	
	//Stores the escapeProcessing property of the current statement
	private boolean escapeProcessing_ = true;
	
	//Stores the queryTimeout property of the current statement
	private int queryTimeout_ = 0;
	
	//Stores the maxFieldSize property of the current statement
	private int maxFieldSize_ = 0;
	
	//Keeps track of whether the batching requests came from DB Batch
	private boolean isDbBatch_;
	
	//True if enableJccDateTimeMutation() is called on the Statement
	private boolean jccMutationEnabled_ = false;
	
	//True if setDB2ClientProgramId() is called on the Statement
	private boolean isClientProgramId_ = false;
	
	/**
	 * Token kinds found by filterComments. NO_NEW_TOKEN means no marker remains and ends the scan.
	 */
	private final static int NO_NEW_TOKEN = 0;
	private final static int LINE_COMMENT = 1;
	private final static int BRACKET_COMMENT = 2;
	private final static int IDENTIFIER = 3;
	private final static int STRING = 4;
		
	
	/**
	 * 
	 * @param connProxyHandler
	 * @param physicalStatement
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @param autoGenKeyColNames
	 * @param autoGenKeyColIndexes
	 * @param autoGenKeyIndicator
	 * @throws SQLException 
	 */
	public StatementProxyHandler(ConnectionProxyHandler connProxyHandler, 
            Statement physicalStatement,
			int resultSetType, int resultSetConcurrency,
			int resultSetHoldability, 
			String [] autoGenKeyColNames,
			int [] autoGenKeyColIndexes,
			int autoGenKeyIndicator) throws SQLException
	{
		physicalStatement_ = physicalStatement;
		// This check must come before the class lookup below, which dereferences the statement.
		checkForNullPhysicalStatement(); //check if physicalStatement is null
		// This must run before the interface lookup below, which goes through
		// connectionProxyHandler_.
		setConnectionAndRSAttributes(connProxyHandler, resultSetType,
				resultSetConcurrency, resultSetHoldability); 
		autoGenKeyColNames_ = autoGenKeyColNames;
		autoGenKeyColIndexes_ = autoGenKeyColIndexes;
		autoGenKeyIndicator_ = autoGenKeyIndicator;
		// The proxy class and its interfaces are static. They are computed from the first
		// statement ever wrapped and reused by every later instance, whatever that instance's
		// class.
		if (proxyClass_ == null || implementedInterfaces_ == null)
		{
			proxyClass_ = physicalStatement_.getClass();
			implementedInterfaces_ = connectionProxyHandler_.getAllImplementedInterfaces(proxyClass_);
		}
	}
	
	
	
	/**
	 * Intercept All of the Statement object levels, including
	 * execute(sql), execute(String, int), executeQuery, etc.
	 */
	public Object invoke(Object proxyObj, Method method, Object[] args) throws SQLException //static statement invoke()
	{
		 //Wrapped PDQ step is synchronized
  	      synchronized (connectionProxyHandler_.physicalConnection_) {

		// All calls on statements of one connection, including trace and logger output, run one at
		// a time under the physical connection's lock.
		String methodName = method.getName();
		Object retVal = null;
		try
		{
			 if (connectionProxyHandler_.driverTraceOn_)
	            {
	            	connectionProxyHandler_.driverLogWriter_.println(ConnectionProxyHandler.tracePrefix_ +
	            			'[' + this + "][invoke] " + methodName
	            			+ " enter...");
	            }
            if(connectionProxyHandler_.logger_ != null)
           	 connectionProxyHandler_.logger_.enter(this, "invoke: "+methodName, args);

			// Dispatch is by method name and argument count only. Overloads with the same name and
			// count go to the same branch.
			if (methodName.equals("executeQuery"))
			{
				retVal = executeQuery((String)args[0]);
				}	
			else if (methodName.equals("execute") && (args != null) && (args.length == 1))
			{
				retVal = execute((String)args[0]);
				}
			else if (methodName.equals("executeUpdate") && (args != null) && (args.length == 1)) 
			{
				retVal = executeUpdate((String)args[0]);
				}
			else if (methodName.equals("getResultSet"))
	         {
				// Returns this handler's cached result set, not one fetched from the driver.
				// executeQuery and execute(String) set it; preparing a new handle or
				// getMoreResults returning false clears it.
				retVal = resultSet_;
	         }
	         else if (methodName.equals("getUpdateCount"))
	         {
	        	 retVal = getUpdateCount();
	         }
	         else if (methodName.equals("setCursorName"))
	         {
	        	// The name is only stored here. It is used when the next PreparedStatement is
	        	// obtained from the connection handler.
	        	setCursorName((String)args[0]);
	        	String curName = (String)args[0];
	        	// Cursor names with this prefix are reported to the logger.
	        	if (curName.startsWith("DB_PDQ_SPC") && connectionProxyHandler_.logger_ != null)
	        	{
	        		connectionProxyHandler_.logger_.logCursorPrefix(this, "invoke: "+methodName);
	        	}
	         }
	         else if (methodName.equals("addBatch"))
	         {
                    // Any addBatch implies that we are doing PDQ
                    // (java) batching.
                    //
                    isDbBatch_ = false;
                    //
        	 	 addBatch((String)args[0]);
	         }	 	 
	         else if (methodName.equals("executeBatch"))
	         {        
	        	// The path taken depends on isDbBatch_, which reflects whichever of addBatch or
	        	// addDBBatch was called last.
	        	retVal = executeBatch();
                    }
	         else if (methodName.equals("clearBatch"))
	         {      
	        	clearBatch();
                    }
	         else if (methodName.equals("close"))
	         {
	        	close();
                    }
	         else if (methodName.equals("getGeneratedKeys"))
	         {
	        	retVal = getGeneratedKeys();
                    }
	         //These Execute Methods are included to trap Auto Generated Keys 
	         else if (methodName.equals("execute") && (args != null) && (args.length == 2))
	         {
	        	retVal = execute((String) args[0], args[1]);
	        	}
	         else if (methodName.equals("executeUpdate") && (args != null) && (args.length == 2)) 
	         {
	        	retVal = executeUpdate((String) args[0], args[1]);
	        	}
	         //Following block for intercepting setMaxRows(), setFetchSize(), setFetchDirection() etc.
	         else if (methodName.equals("setMaxRows"))
	         {
	        	 // These properties are held here and pushed to each new PreparedStatement. They
	        	 // are never set on the physical statement.
	        	 setMaxRows(((Integer)args[0]).intValue());
	         }
	         else if (methodName.equals("setFetchSize"))
	         {
	        	 setFetchSize(((Integer)args[0]).intValue());
	         }
	         else if (methodName.equals("setFetchDirection"))
	         {
	        	 setFetchDirection(((Integer)args[0]).intValue());
	         }
	         else if (methodName.equals("setMaxFieldSize"))
	         {
	        	 setMaxFieldSize(((Integer)args[0]).intValue());
	         }
	         else if (methodName.equals("setQueryTimeout"))
	         {
	        	 setQueryTimeout(((Integer)args[0]).intValue());
	         }
	         else if (methodName.equals("setEscapeProcessing"))
	         {
	        	 setEscapeProcessing(((Boolean)args[0]).booleanValue());
	         }
	         else if (methodName.equals("getMaxRows"))
	         {
	        	 // Returns the stored value, not the driver's.
	        	 retVal = getMaxRows();
	         }
	         else if (methodName.equals("getFetchSize"))
	         {
	        	 retVal = getFetchSize();
	         }
	         else if (methodName.equals("getFetchDirection"))
	         {
	        	 retVal = getFetchDirection();
	         }
	         else if (methodName.equals("getMaxFieldSize"))
	         {
	        	 retVal = getMaxFieldSize();
	         }
	         else if (methodName.equals("getQueryTimeout"))
	         {
	        	 retVal = getQueryTimeout();
	         }
	         //DB2 specific batching method
  	         else if (method.getName().equalsIgnoreCase("addDBBatch"))
	         {
                    // DB Batching - addDBBatch
                    //
                    isDbBatch_ = true;
                    //
        		this.addDBBatch(args[0]);
	         }
	         //DB2 specific methods to support DateTime Mutation and Client Program Id
	         else if (method.getName().equals("enableJccDateTimeMutation"))
	         {
	        	 this.enableJccDateTimeMutation(((Boolean)args[0]).booleanValue());
                     }
	         else if (method.getName().equals("setDB2ClientProgramId"))
	         {
	        	 this.setDB2ClientProgramId((String)args[0]);
                     }
	         else if (method.getName().equals("getDB2ClientProgramId"))
	         {
	        	retVal = this.getDB2ClientProgramId();
                    }
	         // For executeDB2OptimisticLockingQuery(String sql)
	         else if (method.getName().equals("executeDB2OptimisticLockingQuery"))
	         {
	        	 this.logWarningForOptimisticLocking(method.getName(), (String)args[0]);
	        	 // After the one-time warning, this call goes straight to the physical statement,
	        	 // bypassing the prepared-statement path.
	        	 retVal = method.invoke(physicalStatement_, args);
                    }
	         else if (methodName.equals("getMoreResults"))
	         {
	        	 if (args == null)
	        	 {
	        		 retVal = getMoreResults();
	        	 }
	        	 else
	        	 {
	        		 retVal = getMoreResults(((Integer)args[0]).intValue());
	        	 }
	         }
	         else if (methodName.equals("equals") || 
	        		 methodName.equals("hashCode") || methodName.equals("toString"))
	         {
	        	//Call the real Statement here, if equals(), hashCode(), toString()
	        	//intercepted	 
	        	retVal = method.invoke(physicalStatement_,args);
	         }  
	         else
	         {
	            //All other methods are called on the static PreparedStatement
	        	//if there is one, else on the physical Statement
	        	if (staticPrepStmtHandle_ != null)
	        	{
	        		// After an execution, calls not handled above reach the PreparedStatement that
	        		// actually ran, so their results match the last execution.
	        		retVal = method.invoke(staticPrepStmtHandle_,args);
	        	}
	        	else
	        	{
	        		retVal = method.invoke(physicalStatement_,args); 
	        	}
                }
		}
		catch (java.lang.reflect.InvocationTargetException ite)
		{
			// Errors thrown by the reflected call are rethrown as SQLException with the original
			// exception attached. Runtime exceptions such as a ClassCastException from an argument
			// cast pass through unwrapped.
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,  "Invocation Exception in Method: "
			+ methodName + " Message:  " + ite.getMessage(),null,
			           ite.getTargetException(), 10454);
		}
		catch (IllegalAccessException iae)
		{
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,  "Illegal Access Exception in Invoking Method: " + methodName
			+ " Message: " + iae.getMessage(), null, iae, 10455);
		}
		
		
		// Exit is traced only on a normal return; a thrown exception skips it.
		if (connectionProxyHandler_.driverTraceOn_)
        {
        	connectionProxyHandler_.driverLogWriter_.println(ConnectionProxyHandler.tracePrefix_ +
        			'[' + this + "][invoke] " + methodName
        			+ " exit...");
        }
        if(connectionProxyHandler_.logger_ != null)
       	 connectionProxyHandler_.logger_.exit(this, "invoke: " + methodName, retVal);
		return retVal;
            }//wrapped synch stmt
	}//invoke()

	
	/*Method used to trap the execution of the method executeDB2OptimisticLockingQuery(String sql)
	 * logs a warning once, in capture mode, if a logger is set.
	 */
	protected void logWarningForOptimisticLocking(String methodName, String sql)
	{
		// The warning is logged at most once per statement, and only in capture mode 5 with a
		// logger. The flag is cleared only when the warning is actually written.
		if (connectionProxyHandler_.getCaptureMode() == 5 &&
				connectionProxyHandler_.logger_ != null && logOCCWarning_) 
		{
			connectionProxyHandler_.logger_.logOCCWarning(this, methodName, sql);
			logOCCWarning_ = false; //Only log warning the first time the
			//optimistic lock method is called
		}
	}
	
	/* Method used to set the DB2 client program id with the driver
	 */
	private void setDB2ClientProgramId(String ClientProgramId) throws SQLException
	{
		((com.ibm.db2.jcc.DB2Statement)physicalStatement_).setDB2ClientProgramId(ClientProgramId);
		// The flag is set only after the driver accepts the value. transferStatementProperties
		// later reads the id back from the physical statement.
		isClientProgramId_ = true;
	}
	
	
	/*Method used to enable date time mutation with the driver
	 */
	private void enableJccDateTimeMutation(boolean jccMutationEnabled)
	{
		// Only recorded here. It is applied to each new PreparedStatement, and only when true.
		jccMutationEnabled_ = jccMutationEnabled;
	}

	
	/*Method used to set escapeProcessing property corresponding to the current statement
	 */
	private void setEscapeProcessing(boolean escapeProcessing) 
	{
		escapeProcessing_ = escapeProcessing;
	}
	
	/*Method used to set queryTimeout property corresponding to the current statement
	 */
	private void setQueryTimeout(int queryTimeout) 
	{
		queryTimeout_ = queryTimeout;		
	}
	
	/*Method used to get queryTimeout property corresponding to the current statement
	 */
	private int getQueryTimeout() 
	{
		return queryTimeout_;		
	}
	
	/*Method used to set maxFieldSize property corresponding to the current statement
	 */
	private void setMaxFieldSize(int maxFieldSize) 
	{ 
		maxFieldSize_ = maxFieldSize; 
	}
	
	/*Method used to get clientProgramId property corresponding to the current statement
	 */
	private String getDB2ClientProgramId() throws SQLException
	{
		return ((com.ibm.db2.jcc.DB2Statement)physicalStatement_).getDB2ClientProgramId();
	}
	
	/*Method used to get maxFieldSize property corresponding to the current statement
	 */
	private int getMaxFieldSize() 
	{
		return maxFieldSize_;
	}
	
	/*Method used to set fetchDirection property corresponding to the current statement
	 */
	private void setFetchDirection(int fetchDirection) 
	{
		fetchDirection_ = fetchDirection;		
	}
	
	/*Method used to get fetchDirection property corresponding to the current statement
	 */
	private int getFetchDirection() 
	{
		return fetchDirection_;
	}
	
	/*Method used to set fetchSize property corresponding to the current statement
	 */
	private void setFetchSize(int fetchSize) 
	{
		fetchSize_ = fetchSize;		
	}
	
	/*Method used to get fetchSize property corresponding to the current statement
	 */
	private int getFetchSize() 
	{
		return fetchSize_;
	}
	
	/*Method used to set maxRows property corresponding to the current statement
	 */
	private void setMaxRows(int maxRows) 
	{
		maxRows_ = maxRows ;		
	}
	
	/*Method used to get maxRows property corresponding to the current statement
	 */
	private int getMaxRows() 
	{
		return maxRows_ ;
	}
	
	/*
	 * Method to transfer saved externel property settings of a Statement to PreparedStatement.
	 * This method will be called whenever PreparedStatement or CallableStatement is created for 
	 * the input SQL string to enable set statement properties on ProxiedPreparedStatement
	 */
	private void transferStatementProperties() throws SQLException
	{
		//Set Max Rows 
		if (maxRows_ != 0)
		{
			// Only values that differ from the JDBC defaults (0 or FETCH_FORWARD) are pushed;
			// defaults are left to the new statement's own defaults. staticPrepStmtHandle_ must
			// already be set.
			staticPrepStmtHandle_.setMaxRows(maxRows_);
		}
		
		//Set Fetch Size 
		if (fetchSize_ != 0)
		{
			staticPrepStmtHandle_.setFetchSize(fetchSize_);
		}
		
		//Set Fetch Direction 
		if (fetchDirection_ != java.sql.ResultSet.FETCH_FORWARD)
		{
			staticPrepStmtHandle_.setFetchDirection(fetchDirection_);
		}
		
		//Escape Processing is not transferred, only logged
		if (!escapeProcessing_) 
		{
			// Turning escape processing off never reaches the PreparedStatement; it is only
			// reported to the logger.
			if (connectionProxyHandler_.logger_ != null)
				connectionProxyHandler_.logger_.logEscapeProcessing(this,"transferStatementProperties");
		}
		
		//Set Query Timeout Processing 
		if (queryTimeout_ != 0)
		{
			staticPrepStmtHandle_.setQueryTimeout(queryTimeout_);
		}
		
		//Set Max Field Size Processing 
		if (maxFieldSize_ != 0) 
		{
			staticPrepStmtHandle_.setMaxFieldSize(maxFieldSize_);
		}
		
		//Set JCC DateTime Mutation
		if (jccMutationEnabled_) 
		{
			((com.ibm.db2.jcc.DB2PreparedStatement)staticPrepStmtHandle_).enableJccDateTimeMutation(jccMutationEnabled_);
		}
		
		//Set Client Program Id
		if (isClientProgramId_)
		{
			((com.ibm.db2.jcc.DB2PreparedStatement)staticPrepStmtHandle_).setDB2ClientProgramId(((com.ibm.db2.jcc.DB2Statement)physicalStatement_).getDB2ClientProgramId());
		}
	}
	
	
	/**
	 * Method to capture non-query batched statements in the capture mode
	 * @param sqlStr
	 * @param uncommentedSQL 
	 * @throws SQLException
	 */
	private void captureNonQueryBatchingStmt(String sqlStr, String uncommentedSQL) throws SQLException
	{
		//Create the Sql Statement Key for the SQl with
        //the passed in attributes
  		 if (connectionProxyHandler_.getCaptureMode() == 5)
		      {
			 // The patterns are matched against the comment-stripped text. The only caller passes
			 // it in capture mode 5, where it is always set.
			 Matcher setCurrentMatcher = StaticProfileConstants.setCurrentPat.matcher(uncommentedSQL);
			 if (setCurrentMatcher.find())
			 {
				 // SET CURRENT statements are never captured.
				 return;// if a set current statement then return without capture
			 }
			 //Handle expose names for positioned updates and deletes in PBL mode
			 String posUpdateCursorName = null;
			 Matcher wcoMatcher = StaticProfileConstants.WCOPat_.matcher(uncommentedSQL); 
        	 if(wcoMatcher.find())
        	 {
        		// Group 2 holds the cursor name that follows WHERE CURRENT OF.
        		posUpdateCursorName = wcoMatcher.group(2);
        		//Check if cursor name start with SQL_CUR then this is PBL pseudoStaticExecution statement 
        		//requiring replacement of the cursor name before capturing it
        		if (posUpdateCursorName != null && posUpdateCursorName.startsWith("SQL_CUR"))
        		{
	        		StringBuffer tempSB = new StringBuffer();
	        		//Use the current generated cursor name instead of the cursor name
	        		// passed through the update statement text.
	        		posUpdateCursorName = connectionProxyHandler_.getCurrentPosUpdateCursorNameForCapture();
	        		wcoMatcher.appendReplacement(tempSB, " WHERE CURRENT OF " + posUpdateCursorName);
	        		wcoMatcher.appendTail(tempSB);
	        		// After this rewrite the captured text is built from uncommentedSQL, so
	        		// leading comments of the original SQL are not captured.
	        		sqlStr = tempSB.toString();
        		}
        	 }
  			 SqlStatementKey stmtKey = null;
  			 // Key creation, the already-captured check and the capture all run under the helper's
  			 // lock, so two statements with the same key cannot both be captured.
  			 synchronized (connectionProxyHandler_.getStaticProfileHelperInstance()) 
	      		{
	      			stmtKey = SqlStatementKey.generateStmtKey(sqlStr, resultSetType_, resultSetConcurrency_ , 
	      					resultSetHoldability_, autoGenKeyColNames_, autoGenKeyColIndexes_, autoGenKeyIndicator_);
	      			boolean sqlAlreadyCaptured;
		            sqlAlreadyCaptured = connectionProxyHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey, false);
					// isCapturableNonParameter runs only for statements not yet captured, so the
					// non-parameterized counters count only new statements.
					if (sqlAlreadyCaptured != true && isCapturableNonParameter() == true) 
		            {
		               connectionProxyHandler_.getStaticProfileHelperInstance().captureNonQueryStmt(connectionProxyHandler_, sqlStr, null, 
		            		null, stmtKey, null, posUpdateCursorName, null, getCurrentSqlType(), false);
		            }
      		}
		        
      }
	}

	/**
	 * method to close all the prepared statements created by calling addBatch()
	 * separately for optimizing the batch execution
	 */
	private void closeBatchingPreparedStmts() throws SQLException {
		//close all the prepared statements used for batching here
  		  SQLException sqex = null;
  		if(batchingPrepStmtList_ != null)
  		{
			// Every statement is closed even when earlier closes fail. The failures are chained
			// onto the first one.
			for (int i=0; i < batchingPrepStmtList_.size(); i++)
			{
				try
				{
					((com.ibm.db2.jcc.SQLJPreparedStatement)batchingPrepStmtList_.get(i)).close();
				}
				catch (SQLException s)
				{
					if (sqex == null)
						sqex = s;
					else
						sqex.setNextException(s);	
				}
			}
  		}
  		if (sqex != null)
  			throw sqex;
	}
	private void setConnectionAndRSAttributes(
			ConnectionProxyHandler connProxyHandler, 
			int resultSetType,
			int resultSetConcurrency,
			int resultSetHoldability)
	{
		connectionProxyHandler_ = connProxyHandler;
		// Zero means the value was not supplied, so the default is kept. The JDBC constants for
		// these attributes are all nonzero.
		if (resultSetType != 0)
			resultSetType_ = resultSetType;
		if (resultSetConcurrency != 0)
			resultSetConcurrency_ = resultSetConcurrency;
		if (resultSetHoldability != 0)
			resultSetHoldability_ = resultSetHoldability;
	}
	
	
	public java.lang.Object getDelegateProxy()
	{
		// run() creates the proxy inside doPrivileged, so it is built with this code's privileges
		// rather than its callers'.
		return java.security.AccessController.doPrivileged(this);
	}
	
	//PrivilegedAction method
	public java.lang.Object run()
	{
		// The proxy uses the class loader of the first wrapped statement's class and sends every
		// call to invoke.
		return java.lang.reflect.Proxy.newProxyInstance
		(proxyClass_.getClassLoader(), implementedInterfaces_, this);
	}
	
	private void checkForNullPhysicalStatement() throws SQLException
	{
		if (physicalStatement_ == null)
		{
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, Messages.getText("ERR_PROFILER_STATEMENT_NULL"), null, null, 
										 10456);
		}
	}

	
	/**
	 * Method to create PhysicalPrepared statement handle from the input SQL string
	 * @param sql the input SQL String
	 * @throws SQLException
	 */
	private void createPrepStmtHandle(String sql) throws SQLException
	{
		//Close Any Prior Prepared Statements before preparing a new one
		if (staticPrepStmtHandle_ != null)
		{
			staticPrepStmtHandle_.close(); 
			// Closing the old handle also closes its result set, so the cached one is dropped.
			resultSet_ = null;
			cursorName_ = null;
		}
		 // The PreparedStatement comes from the connection handler with this Statement's result
		 // set attributes and cursor name. It stays open until it is replaced or closed.
		 staticPrepStmtHandle_ = connectionProxyHandler_.getPrepStmtForThisStmt(
				sql, resultSetType_, resultSetConcurrency_, resultSetHoldability_, cursorName_);
		transferStatementProperties();	
	}
	
	
	/**
	 * Strip comments from SQL. This is a parse intensive method, so
	 * it is recommended to only use this method if you suspect that
	 * your SQL does contain comments. This method also will not try
	 * to check for comments inside of single quotes or double quotes,
	 * so if you have the following situation:
	 *  select 'not a comment -- really!' from table -- comment here
	 * Then this method will strip out the -- comment here
	 * 
	 * When fullparse is false, the SQL is returned unchanged unless it
	 * begins with a comment. When fullparse is true, XQUERY statements
	 * are returned unchanged.
	 * 
	 */
	public static String filterComments(String inString, boolean fullparse)
	{
		// Every path returns the trimmed text. A null inString throws NullPointerException here.
		inString = inString.trim();
		
		// With fullparse false, only text that begins with a comment is scanned. Comments later in
		// the text are left in place, so "SELECT 1 -- x" comes back unchanged apart from trimming.
		if (!fullparse)
		{
			//Search to do shortcut to find the case where comments are not
			//used.  More hits will show up when we do the real test since
			//we want to do the hard test again quotes.
			if (!inString.startsWith("/*") && !inString.startsWith("--"))
				return inString;
		}
		else 
		{
			String tmpStr = inString.toUpperCase();
			// The test ignores case. XQUERY text is returned trimmed but otherwise untouched.
			if (tmpStr.startsWith("XQUERY"))
					return inString;
		}
		int tokenType = 0;
		int newTokenStart = 0;
		int currentStart = 0;
		int endToken = 0;
		StringBuffer returnBuffer = new StringBuffer(inString.length());
		boolean done= false;
		
		boolean doneSQLLineComment = false;
		boolean doneSQLBracketComment = false;
		boolean doneDelimIdentifier = false;
		boolean doneString = false;
		
		int indexSQLLineComment = 0;
		int indexSQLBracketComment = 0;
		int indexDelimIdentifier = 0;
		int indexString = 0;
		
		try 
		{
		while (done == false)
		{
			tokenType = NO_NEW_TOKEN;
			
			if (doneSQLLineComment == false)
			{
				indexSQLLineComment = inString.indexOf("--", currentStart);
				if (indexSQLLineComment > -1)
				{
					tokenType = LINE_COMMENT;
					newTokenStart = indexSQLLineComment;
				}
				else
				{
					// Once a marker kind is absent from currentStart onward, it cannot appear
					// later, so that search is skipped on every following pass.
					doneSQLLineComment = true;
				}
				
			}
			if (doneSQLBracketComment == false)
			{
				indexSQLBracketComment = inString.indexOf("/*", currentStart);
				if (indexSQLBracketComment > -1)
				{
					// The earliest marker wins. A "--" that comes after an opening quote is
					// therefore handled as part of the string, not as a comment.
					if ((indexSQLBracketComment < newTokenStart) || (tokenType == NO_NEW_TOKEN))
					{
						tokenType = BRACKET_COMMENT;
						newTokenStart = indexSQLBracketComment;
					}
				}
				else
				{
					doneSQLBracketComment = true;
				}
				
			}
			if (doneDelimIdentifier == false) 
			{
				indexDelimIdentifier = inString.indexOf("\"", currentStart);
				if (indexDelimIdentifier > -1)
				{
					if ((indexDelimIdentifier < newTokenStart) || (tokenType == NO_NEW_TOKEN))
					{
						tokenType = IDENTIFIER;
						newTokenStart = indexDelimIdentifier;
					}
				}
				else
				{
					doneDelimIdentifier = true;
				}
					
			}
			if (doneString == false)
			{
				indexString = inString.indexOf("'", currentStart);
				if (indexString > -1)
				{
					if ((indexString < newTokenStart) || (tokenType == NO_NEW_TOKEN))
					{
						tokenType = STRING;
						newTokenStart = indexString;
					}
				}
				else
				{
					doneString = true;
				}
				
			}
			//Save the first part of the string no matter what
			
			if (newTokenStart > currentStart) // if currentStart hasnt moved, not a real SQL event!
			{
				returnBuffer = returnBuffer.append(inString.substring(currentStart, newTokenStart));
			}
			else
			{
				// This runs when no marker remains and copies the tail. If the text has no markers
				// at all, the whole trimmed string is copied here on the first pass.
				if ((tokenType == NO_NEW_TOKEN) && (currentStart < inString.length()))
					returnBuffer = returnBuffer.append(inString.substring(currentStart));
			}
			
       		// currentStart now points one past the first character of the marker, so each case
       		// below searches from inside the token. For a string or identifier the opening quote
       		// sits at currentStart-1, which is why those cases copy from there.
       		currentStart = newTokenStart + 1;
       		
        	switch (tokenType) 
        	{
       			case NO_NEW_TOKEN:
           			done = true;
        			break;

				case LINE_COMMENT:
				   /*
    			    Search for the end of the line, typically \n, 
    			     but could be \r\n (Windows) or \r (Apple)
				   */
				   int newLineToken = inString.indexOf("\n", currentStart);
				   int carRtrnToken = inString.indexOf("\r", currentStart);

				   if ((carRtrnToken > -1) && (newLineToken > -1))
				   {
				       // Either break style is accepted. currentStart lands on the break itself,
				       // and the next pass copies it, which keeps the lines on either side apart.
				       currentStart = (carRtrnToken < newLineToken) ? carRtrnToken : newLineToken;
				   } 
				   else if (carRtrnToken > -1)
				   {
				       currentStart = carRtrnToken;
				   }
				   else if (newLineToken > -1)
				   {
				       currentStart = newLineToken;
				   }
				   else
				   {
				       // A line comment with no line break after it runs to the end of the text,
				       // so nothing more is copied.
				       done = true;
				   }
				   break;
		
				case BRACKET_COMMENT:
				   currentStart = locateBracketCommentEnd(inString, currentStart);
				   returnBuffer = returnBuffer.append(' ');
				   break;
				   
				case IDENTIFIER:
					endToken = findMatchQoute(inString, currentStart, "\"");
			    	returnBuffer = returnBuffer.append(inString.substring(currentStart-1, endToken));
			    	currentStart = endToken;
			    	break;

				case STRING:
					endToken = findMatchQoute(inString, currentStart, "'");
					// String literals are copied whole, so comment markers inside the quotes stay
					// in the output.
					returnBuffer = returnBuffer.append(inString.substring(currentStart-1,endToken));
					currentStart = endToken;
					break;
			}
		}
		} 
		catch (IllegalArgumentException iae)
		{
			//Could not find terminal part, just append the remaining string
			returnBuffer = returnBuffer.append(inString.substring(currentStart-1));
		}
		return returnBuffer.toString();
	}

	private static int locateBracketCommentEnd(String inString, int currentStart)
	{
		int startPoint = 0;
		int nestingLevel = 0;
		
		int nextCloseBracketToken = inString.indexOf("*/", currentStart);
		int nextOpenBracketToken = inString.indexOf("/*", currentStart);
		//Nested comment: walk until all levels are closed
		if ((nextOpenBracketToken != -1) && (nextOpenBracketToken <= nextCloseBracketToken))
		{
			startPoint = nextOpenBracketToken+2;
			// Level 2 counts the outer comment plus the inner one just found.
			nestingLevel = 2;
			while (nestingLevel > 0)
			{
				nextCloseBracketToken = inString.indexOf("*/", startPoint);
				nextOpenBracketToken = inString.indexOf("/*", startPoint);
				if ((nextOpenBracketToken == -1) && (nextCloseBracketToken == -1))
				{
					throw new IllegalArgumentException();
				}
				if ((nextOpenBracketToken != -1) && (nextOpenBracketToken <= nextCloseBracketToken))
				{
					nestingLevel++;
					startPoint = nextOpenBracketToken+2;
				}
				else
				{
					nestingLevel--;
					startPoint = nextCloseBracketToken+2;
				}
			}
		}
		return (nextCloseBracketToken + 2);
	}
	
	/**
	 * The search starts just after an opening quote and returns the index one past the closing
	 * quote. A doubled quote is an escaped quote and does not end the run.
	 * IllegalArgumentException is thrown when no closing quote exists.
	 */
	private static int findMatchQoute(String inString, int currentStart, String quoteChar)
	{
		boolean innerDone = false;
    	int endToken = currentStart;
    	
    	while (innerDone == false)
    	{
    		int nextDoubleQuote = inString.indexOf(quoteChar, endToken);
    		if (nextDoubleQuote > -1)
    		{
    			// Take the text 'it''s' starting at 0. The search begins at 1, finds the pair at 3
    			// and skips to 5, then finds the lone quote at 6 and returns 7, the full length.
    			if (inString.substring(nextDoubleQuote).startsWith(quoteChar + quoteChar))
    			{
    				endToken = nextDoubleQuote+2;
    			}
    			else
    			{
    				endToken = nextDoubleQuote+1;
    				innerDone = true;
    			}
    		}
    		else
    		{
    			throw new IllegalArgumentException();
    		}
    	}
    	return endToken;
	}
	
	/**
	 * Method to find the type of the statement using regular expression matching to be
	 * used while capturing statements
	 * @param sqlStr 
	 */
	public  void findAndSetStatementType(String sqlStr) 
	{
		// Each pattern counts only if its first match starts at index 0. A keyword later in the
		// text, as in a subquery, does not change the type.
		Matcher setPattern = StaticProfileConstants.setPat.matcher(sqlStr);
		Matcher dgttPattern = StaticProfileConstants.DeclareGlobalTempTablePat.matcher(sqlStr);
		Matcher updatePattern = StaticProfileConstants.UPDATEPat.matcher(sqlStr);
		Matcher insertPattern = StaticProfileConstants.INSERTPat.matcher(sqlStr);
		Matcher deletePattern = StaticProfileConstants.DELETEPat.matcher(sqlStr);
		Matcher mergePattern = StaticProfileConstants.MERGEPat.matcher(sqlStr);
		Matcher callPattern = StaticProfileConstants.CALLPat.matcher(sqlStr);
		Matcher valuesPattern = StaticProfileConstants.VALUESPat.matcher(sqlStr);
		
		// Order matters: DDL is checked first, then SELECT, then the remaining patterns, with
		// XQUERY before VALUES. A DDL match sets its own type inside checkIfDDLStmt and leaves
		// isQuery_ unchanged.
		if(checkIfDDLStmt(sqlStr))
		{
			isDdl_ = true;
		}
		else if(StaticProfileCaptureHelper.checkIfSELECT(sqlStr))
		{
			setCurrentSqlType("QUERY");
			isQuery_ = true;
		}
		else if(setPattern.find() && setPattern.start() == 0)
		{
			setCurrentSqlType("SET");
		}
		else if(dgttPattern.find() && dgttPattern.start() == 0)
		{
			setCurrentSqlType("DECLAREGLOBALTEMPTABLE");
		}
		else if(updatePattern.find() && updatePattern.start() == 0)
		{
			setCurrentSqlType("UPDATE");
		}
		else if(insertPattern.find() && insertPattern.start() == 0)
		{
			setCurrentSqlType("INSERT");
		}
		else if(deletePattern.find() && deletePattern.start() == 0)
		{
			setCurrentSqlType("DELETE");
		}
		else if(mergePattern.find() && mergePattern.start() == 0)
		{
			setCurrentSqlType("MERGE");
		}
		else if(callPattern.find() && callPattern.start() == 0)
		{
			setCurrentSqlType("CALL");
		}
	    else if (StaticProfileCaptureHelper.checkIfXQUERY(sqlStr)) {
		   setCurrentSqlType("XQUERY");
	    }
		else if(valuesPattern.find() && valuesPattern.start() == 0)
		{
			setCurrentSqlType("VALUES");
		}
		else
		{
			// Anything unmatched becomes OTHERSQL. The type is overwritten on every call.
			setCurrentSqlType("OTHERSQL");
		}
	}
	
	/**
	 * Since the client type needs to be captured for the pureQuery statement the ddl statement 
	 * tag also needs to be set. 
	 * @param sql
	 * @return true if the statement is a DDL statement
	 */
	private boolean checkIfDDLStmt(String sql) 
	{
		Matcher createPattern = StaticProfileConstants.CREATEPat.matcher(sql);
		Matcher dropPattern = StaticProfileConstants.DROPPat.matcher(sql);
		Matcher alterPattern = StaticProfileConstants.ALTERPat.matcher(sql);
		Matcher grantPattern = StaticProfileConstants.GRANTPat.matcher(sql);
		Matcher revokePattern = StaticProfileConstants.REVOKEPat.matcher(sql);
		Matcher commentPattern = StaticProfileConstants.COMMENTPat.matcher(sql);
		Matcher labelPattern = StaticProfileConstants.LABELPat.matcher(sql);
		Matcher renamePattern = StaticProfileConstants.RENAMEPat.matcher(sql);
		
		// The same start-at-0 rule applies here, and RENAME is checked before LABEL.
		if(createPattern.find() && createPattern.start()==0)
		{
			setCurrentSqlType("CREATE");
		}
		else if(dropPattern.find() && dropPattern.start()==0)
		{
			setCurrentSqlType("DROP");
		}
		else if(alterPattern.find() && alterPattern.start()==0)
		{
			setCurrentSqlType("ALTER");
		}
		else if(grantPattern.find() && grantPattern.start()==0)
		{
			setCurrentSqlType("GRANT");
		}
		else if(revokePattern.find() && revokePattern.start()==0)
		{
			setCurrentSqlType("REVOKE");
		}
		else if(commentPattern.find() && commentPattern.start()==0)
		{
			setCurrentSqlType("COMMENT");
		}
		else if(renamePattern.find() && renamePattern.start()==0)
		{
			setCurrentSqlType("RENAME");
		}
		else if(labelPattern.find() && labelPattern.start()==0)
		{
			setCurrentSqlType("LABEL");
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Method used for optimizing capture of non-parameterized sql statements 
	 * when max-non-parameterized is set.
	 * It counts the number of non-parameterized, non-ddl statements that are executed at runtime
	 * and makes comparison with the property/value. In case of statements which are
	 * not captured, it also keeps the track of it. Count for parameterized and ddl
	 * statements are untouched as PQ has to always capture both. Only when count
	 * goes beyond property value 'N' then further unique non-parameterized statements are
	 * not captured.
	 * @return true if the statement should be captured
	 */
	protected boolean isCapturableNonParameter() 
	{
		//check for sections also here that are non DDL, non Query statements
		if(isParameterized_ || isDdl_  || isQuery_)
		{
			// Queries are always captured, and isQuery_ stays set. Parameterized and DDL
			// statements are also always captured, and their flags are reset so the next statement
			// is judged afresh.
			if(isQuery_)
			{
				return true;
			}
			else
			{
				isParameterized_ = false;
				isDdl_ = false;
				return true;
			}
		}
		else
		{
			// The counters live on the shared helper, so the limit covers every statement using
			// it; captureNonQueryBatchingStmt calls this under the helper's lock. With a limit of
			// 3, the first three non-parameterized statements are captured and the limit is logged
			// on the third. From the fourth on, each one is counted as not captured. A limit of 0
			// captures none.
			int count = connectionProxyHandler_.getMaxNonParmSqlCount();
			//A count of -1 means no limit
			if(count != -1 && (connectionProxyHandler_.getStaticProfileHelperInstance().nonParameterizeSqlCount_) >= count)
			{
				//Do not capture more than maxDynamicSql
				//non-parameterized statements
				connectionProxyHandler_.getStaticProfileHelperInstance().nonCapturedNonParameterizeSqlCount_++;		
				connectionProxyHandler_.getStaticProfileHelperInstance().UpdateNonParameterizedSqlCountNotCaptured(
								connectionProxyHandler_.getStaticProfileHelperInstance().nonCapturedNonParameterizeSqlCount_);
				return false;
			}
			else
			{
				connectionProxyHandler_.getStaticProfileHelperInstance().nonParameterizeSqlCount_++;	
				if(count == connectionProxyHandler_.getStaticProfileHelperInstance().nonParameterizeSqlCount_
						&& connectionProxyHandler_.logger_ != null)
				{
					connectionProxyHandler_.logger_.logNonParmSqlLimit(this, "isCapturableNonParameter", count);
				}
				return true;
			}
		}

			
	}

	/***
	 * get the current SQL type for which the next PreparedStatement is being
	 * intercepted
	 * 
	 * @return currentSqlType_
	 */
	public String getCurrentSqlType() 
	{
		return currentSqlType_;
	}

	/**
	 * Method to set the current SQL type 
	 * @param sqlType
	 */
	public void setCurrentSqlType(String sqlType) 
	{
		currentSqlType_ = sqlType;
	}
	    
	/**
	 * Replacement for addBatch(). It takes a list of proxied
	 * PreparedStatements, captures each one and replaces it with its
	 * underlying PreparedStatement before passing the list to the driver
	 */
	private void addDBBatch(Object list) throws SQLException
	{
		// The caller's list is changed in place: each proxied PreparedStatement is replaced by its
		// underlying statement. Every element must be a proxy whose handler is a
		// PreparedStatementProxyHandler.
		ArrayList batchList = (ArrayList) list;
		int size = batchList.size();
		PreparedStatementProxyHandler proxyHandler = null;
		for (int i= 0; i < size; i++)
		{
			proxyHandler = (PreparedStatementProxyHandler)java.lang.reflect.Proxy.getInvocationHandler(batchList.get(i));
			// Each statement is captured before the driver sees the batch.
			proxyHandler.checkAndCaptureNonQueryStmt(null);
			batchList.set(i, proxyHandler.getUnderlyingPreparedStatement());
		}
		
		/* pass the list of PreparedStatement objects to JCC to deal with. */
		((com.ibm.db2.jcc.DB2Statement)physicalStatement_).addDBBatch(batchList);
		
		
	}// addDBBatch

	private java.sql.ResultSet executeQuery(String sql) throws SQLException
	{
		createPrepStmtHandle(sql);
		// Cached so that getResultSet can return it.
		resultSet_ = staticPrepStmtHandle_.executeQuery();
		return resultSet_;
	}
	
	private int executeUpdate(String sql) throws SQLException
	{
		createPrepStmtHandle(sql);
		return staticPrepStmtHandle_.executeUpdate();
	}
        
        private boolean execute(String sql) throws SQLException
        {
            createPrepStmtHandle(sql);
            boolean retVal = staticPrepStmtHandle_.execute();
            resultSet_ = staticPrepStmtHandle_.getResultSet();
            return retVal;
        }
	
	private boolean execute(String sql, Object args) throws SQLException
	{
		boolean retVal = false;
		//Close Any Prior Prepared Statements before preparing a new one
		if (staticPrepStmtHandle_ != null)
		{
			staticPrepStmtHandle_.close(); 
			resultSet_ = null;
			cursorName_ = null;
		}
		 // This path goes through the connection handler's prepareStatement with the
		 // generated-keys argument. The result set attributes and cursor name are not passed in
		 // this call.
		 staticPrepStmtHandle_ = connectionProxyHandler_.prepareStatement(sql, args);
		transferStatementProperties();
		retVal = staticPrepStmtHandle_.execute();
		return retVal;
	}
	
	private int executeUpdate(String sql, Object args) throws SQLException
	{
		int retVal = 0;
		//Close Any Prior Prepared Statements before preparing a new one
		if (staticPrepStmtHandle_ != null)
		{
			staticPrepStmtHandle_.close(); 
			resultSet_ = null;
			cursorName_ = null;
		}
		staticPrepStmtHandle_ = connectionProxyHandler_.prepareStatement(sql, args);
		transferStatementProperties();
		retVal = staticPrepStmtHandle_.executeUpdate();
                return retVal;
	}

	protected void setCursorName(String cName) throws SQLException
	{
		cursorName_ = cName;
	
	}

	private java.sql.ResultSet getGeneratedKeys() throws SQLException
	{
		// When a prepared handle exists, the keys come from it and so belong to the last execution
		// through this wrapper.
		if (staticPrepStmtHandle_ == null)
			return physicalStatement_.getGeneratedKeys();
		else
			return staticPrepStmtHandle_.getGeneratedKeys();
	}

	private void clearBatch() throws SQLException
	{
    	//Clear the batching on the physical connection.
        //We catch the exception here so that all the prepared
        //statments get closed before the exception is thrown
    	SQLException sqex = null;
    	// A failure here is held so the batch statements are still closed. Later failures are
    	// chained onto it.
    	try
    	{
    		physicalStatement_.clearBatch();
    	}
    	catch(SQLException s)
    	{
    		sqex = s;
    	}
    	
    	//In execution mode 7 close all batched PreparedStatements
    	if (connectionProxyHandler_.getExecutionMode() == 7)
    	{
    		try
    		{
    			// In execution mode 7, the batch's PreparedStatements are closed and the tracking
    			// is reset, so the next addBatch starts a new batch.
    			closeBatchingPreparedStmts();   
    		}
        	catch (SQLException s)
        	{
        		if (sqex != null)
        			sqex.setNextException(s);
        		else
        			sqex = s;
        	}
    		
			//Empty the array list for the next batch
    		if (batchingPrepStmtList_ != null)
    			batchingPrepStmtList_.clear();
    		
    		//Also set the first prepared statement to null for next batch
    		firstBatchingPrepStmt_ = null;
    	}
    	
    	if (sqex != null)
    		throw sqex;
		
	}

	private int[] executeBatch() throws SQLException
	{
	 int [] batchCounts = null;
	 /* If the batch was built with addDBBatch, or in execution mode 8 or 20,
	  * execute it using physicalStatement_.executeBatch
	  */
	 if ((connectionProxyHandler_.getExecutionMode() == 8) ||
		 (connectionProxyHandler_.getExecutionMode() == 20) ||
		 isDbBatch_)
     {
		 // Batches built in modes 8 and 20, or through addDBBatch, were added to the physical
		 // statement itself, so it executes them.
		 batchCounts = physicalStatement_.executeBatch();
     }
 	 else
 	 {
 		 //Here we need to close all the batched up statements
         //as there was no addBatch() called at the physical
         //connection level.  Here each statement was
         //batched separately
    	 
    	 if (firstBatchingPrepStmt_ != null)
    	 {
    		SQLException sqex = null; 
	    	try
	    	{
	    		// The first batched statement carries every later one through
	    		// SQLJPreparedStatement.addBatch, so this single call runs the whole batch.
	    		batchCounts = ((com.ibm.db2.jcc.SQLJPreparedStatement)
	    		firstBatchingPrepStmt_).executeBatch(true);
	    	}
	    	catch (SQLException s)
	    	{
	    		sqex = s;
	    	}
	    		 
	    	// Cleanup runs even when execution failed. An execution error is thrown in preference,
	    	// with any close errors chained to it.
	    	try
	    	{
	  	   		firstBatchingPrepStmt_ = null;
	  	   		closeBatchingPreparedStmts();  
	    	}
	       	catch (SQLException s)
	       	{
	       		if (sqex == null)
	       			sqex = s;
	       		else
	       			sqex.setNextException(s);
	       	}
	       	
	       	//Empty the array list for the next batch
    		if (batchingPrepStmtList_ != null)
    			batchingPrepStmtList_.clear();
    		    		
	       	//If executeBatch failed but the statement closing
	       	//went fine we will throw the original executeBatch
	       	//SQLException 
	       	if (sqex != null)
	    		throw sqex; 
    	 }
    	 else
    	 {
    		 //If First Batching Statement is null then we know
    		 //nothing has been batched up, so tell the underlying
    		 //driver to issue the executeBatch
    		 batchCounts = physicalStatement_.executeBatch();
    	 }
 	 }
      return batchCounts;
	}

	private int getUpdateCount() throws SQLException
	{
		if (staticPrepStmtHandle_ == null)
			return physicalStatement_.getUpdateCount();
		else
			return staticPrepStmtHandle_.getUpdateCount();
	}

	private void close() throws SQLException
	{
		// Closing order is the current handle, then the batch statements, then the physical
		// statement.
		if (staticPrepStmtHandle_ != null)
			staticPrepStmtHandle_.close(); 
		staticPrepStmtHandle_ = null;
		
		try
		{
			closeBatchingPreparedStmts();
		}
		finally
		{
			physicalStatement_.close();
		}

	}

	/**
	 * Method to addBatch() to the underlying physical statement
	 * also creates PreparedStatement and does a addBatch() on the underlying PreparedStatement
	* Also call method to capture SQL string at the time of calling addBatch() if needed 
	 * @param sql
	 * @throws SQLException
	 */
	private void addBatch(String sql) throws SQLException
	{
		String uncommentedSQL = null;
		// In capture mode 5, the statement type is recorded for capture. Any handle from an
		// earlier execution is closed and cleared, so later calls fall back to the physical
		// statement until a new one is prepared.
		if (connectionProxyHandler_.getCaptureMode() == 5) 
		{
			uncommentedSQL = filterComments(sql, false);
			findAndSetStatementType(uncommentedSQL);
			if (staticPrepStmtHandle_ != null)
			{
				staticPrepStmtHandle_.close(); 
				staticPrepStmtHandle_ = null;
			}
		}
		if ((connectionProxyHandler_.getExecutionMode() == 8)
				|| (connectionProxyHandler_.getExecutionMode() == 20)) 
		{
			// In modes 8 and 20 the SQL joins the physical statement's batch. It is captured only
			// if it is not a query and either statement batching is ON or the statement is DDL.
			physicalStatement_.addBatch(sql);
			// Capture SQL if its not a query
			String unCommentedSQL = filterComments(sql, false);
			boolean isQuery = StaticProfileCaptureHelper.checkIfQuery(unCommentedSQL);
			if(!isQuery && (connectionProxyHandler_.getCaptureMode() == 5) 
							&& (connectionProxyHandler_.getStatementBatch().equalsIgnoreCase("ON") 
							|| StaticProfileCaptureHelper.isDDLStatementTag(getCurrentSqlType()))) 
			{
				captureNonQueryBatchingStmt(sql, uncommentedSQL);
			}
		}
		else
		{
			//Create the PreparedStatement
			staticPrepStmtHandle_ = connectionProxyHandler_.getPrepStmtForThisStmt(
				sql, resultSetType_, resultSetConcurrency_, resultSetHoldability_, cursorName_);
			
			//transfer all Statement properties to PreparedStatement
			transferStatementProperties();
			// staticPrepStmtHandle_ must be a proxy whose handler is a
			// PreparedStatementProxyHandler.
			staticPrepStmtProxyHandle_ = (PreparedStatementProxyHandler)java.lang.reflect.Proxy.getInvocationHandler(staticPrepStmtHandle_);
			
			//Set the first batching prepared statement if not set already
			if (firstBatchingPrepStmt_ == null)
				firstBatchingPrepStmt_ = staticPrepStmtProxyHandle_.getUnderlyingPreparedStatement(); 
			
			//Check if batched statement is a DDL
			//statement, if so throw an exception.
			if (StaticProfileCaptureHelper.checkIfDDLStmt(filterComments(sql, false)))
			{
				// DDL cannot be batched on this path; the error carries the SQL text.
				Object [] params = new Object[1]; 
				params[0] = sql;
				throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, Messages.getText("MSG_PROFILER_WARN_STATIC_DDL", params), null, null, 10457);
			}
			//Check if the statement in addBatch is dynamic, if so throw 
			//an Exception as dynamic statements cannot be batched. 
			if (staticPrepStmtProxyHandle_ != null && staticPrepStmtProxyHandle_.staticSectionForThisStmt_ == null)
			{
				// A statement with no static section cannot be batched on this path. Both checks
				// run before the statement joins the batch.
				throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Invalid Operation: Dynamic statements cannot be batched in STATIC mode. SQL: " + staticPrepStmtProxyHandle_.getSqlString(),null, null, 10501);
			}
			
			//Add this new batch to the first PreparedStatement
			((com.ibm.db2.jcc.SQLJPreparedStatement)firstBatchingPrepStmt_).
			addBatch((com.ibm.db2.jcc.SQLJPreparedStatement)
					staticPrepStmtProxyHandle_.getUnderlyingPreparedStatement());
			
			//Create the array list if we never creatd it and then add this new preparedstatement
			if (batchingPrepStmtList_ == null)
				batchingPrepStmtList_ = new ArrayList();
			// Each statement is tracked so clearBatch, executeBatch and close can close it.
			// Handles replaced by later addBatch calls are closed only through this list.
			batchingPrepStmtList_.add(staticPrepStmtHandle_); 
		}
	}//addBatch()

	 /**
	   * Method implemented that calls getMoreResults() on the underlying Static 
	   * PreparedStatement if not null else physical Statement
	   * @return boolean
	   */
	  protected boolean getMoreResults() throws SQLException
	  {
		  boolean more;
	      if (staticPrepStmtHandle_ == null)
	        {
		        more =  physicalStatement_.getMoreResults();  
	      } 
        else 
		  {
	              more =  staticPrepStmtHandle_.getMoreResults(); 
              }
                  
        // When no further results remain, the cached result set is cleared, so getResultSet
        // returns null.
        if (! more)
				resultSet_ = null;         
        return more;
	  }
        
        /**
	   * Method implemented that calls getMoreResults() on the underlying Static 
	   * PreparedStatement if not null else physical Statement. This method takes
         * in an int param
	   * @return boolean
	   */
	  protected boolean getMoreResults(int action) throws SQLException
	  {
		  boolean more;
	      if (staticPrepStmtHandle_ == null)
	        {
		        more =  physicalStatement_.getMoreResults(action);
	      } 
        else
		    {
  		      more =  staticPrepStmtHandle_.getMoreResults(action);
  		  }
  		  
      if (! more)
        resultSet_ = null;
                
        return more;
	  }
	
}//Class
