package com.ibm.pdq.runtime.internal.wrappers.db2;

import com.ibm.db2.jcc.DB2PreparedStatement;
import com.ibm.db2.jcc.DBPreparedStatementInfoInterface;
import com.ibm.db2.jcc.SQLJPreparedStatement;
import com.ibm.db2.jcc.SQLJResultSet;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.db2.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileCaptureHelper;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileSection;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dynamic proxy handler for a driver prepared statement. Under capture mode 5 it intercepts the
 * execute family to record statement details in the static profile helper. Under other modes it
 * mostly passes calls through.
 */
public class PreparedStatementProxyHandler extends StatementProxyHandler implements InvocationHandler,
        PrivilegedAction<Object> { 

    /** Reference to the physical(underlying) prepared statement on which the the actual execution is performed.  */
    private PreparedStatement physicalPreparedStatement_ = null;

    /** The SQL statement associated with this prepared statement. */
    private String sqlStr_;

    /** Static array of the interfaces implemented by the physical(underlying) prepared statememt. */
    private static Class[] implementedInterfaces_ = null;

    /** Static reference to the class of the physical(underlying) prepared statement. */
    private static Class proxyClass_ = null;

    /** If the prepared statement associated with this proxy is a static statement, static section for this statement. */
    protected StaticProfileSection staticSectionForThisStmt_; 


	/**
	 * True if the statement associated with this proxy was executed
	 * as an homogeneous batch (same SQL string) and false otherwise.
	 */
	private boolean isHomogeneousBatch_;

	/**
	 * True if the statement associated with this proxy should be captured
	 * as a multi-row insert.
	 */
	private boolean isMRI_;
	
    /**
     * Flag that represents which execute method was called. The value is true if
     * DB2executeQueryBatch was called and false if another execute method was called.
     */
    protected boolean isDB2executeQueryBatch_ = false;

    /** Flag that represents the sql statement is an INSERT sql statement. */
    private boolean isInsert_;
    
    /**
     * Constructor method for this proxy class for prepared statements.
     * 
     * @param connProxyHandler
     *            Parent connection proxy handler instance for this prepared statement.
     * @param physicalPreparedStatement
     *            The underlying physical prepared statement object against which the actual operations have to
     *            be executed.
     * @param sql
     *            SQL String with which this prepared statement was constructed
     * @param resultSetType
     *            Type of the result set as requested during creation of this statement
     * @param resultSetConcurrency
     *            Concurrency for the result sets as requested during creation of this statement
     * @param resultSetHoldability
     *            Holdability for the result sets as requested during creation of this statement
     * @param autoGenKeyColNames
     *            Array of column names as specified during creation of this statement.
     * @param autoGenKeyColIndexes
     *            Array of column indexes as specified during creation of this statement.
     * @param autoGenKeyIndicator
     *            Flag that specifies any auto key generation information as provided through either of the two
     *            parameters above or neither of the two, at the time of statement creation.
     * 
     * @throws SQLException
     *             if any SQL processing exception occurs.
     */
    public PreparedStatementProxyHandler(ConnectionProxyHandler connProxyHandler,
            PreparedStatement physicalPreparedStatement, String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability, String[] autoGenKeyColNames, int[] autoGenKeyColIndexes, int autoGenKeyIndicator)
            throws SQLException {

        // call the parent statement proxy handler with the actual prepared statement as parameter.
        super(connProxyHandler, physicalPreparedStatement, resultSetType, resultSetConcurrency,
                resultSetHoldability, autoGenKeyColNames, autoGenKeyColIndexes, autoGenKeyIndicator);

        // Kept with its PreparedStatement type so the prepared-statement calls below need no cast.
        physicalPreparedStatement_ = physicalPreparedStatement; 

        // Initialize instance variables.
        // Eliminate multiline and single line comments from the sql string
        // in order to check whether the prepared statement associated with this proxy object is a
        // query or a dml.
        String unCommentedSQL = filterComments(sql, false);

        // Classification uses the comment-stripped text so that a leading comment cannot hide the
        // statement keyword.
        isDdl_ = StaticProfileCaptureHelper.checkIfDDLStmt(unCommentedSQL);

        isQuery_ = StaticProfileCaptureHelper.checkIfQuery(unCommentedSQL);
        
        isInsert_ = StaticProfileCaptureHelper.checkIfInsertStmt(unCommentedSQL);

        // The original text, comments included, is what later feeds generateStmtKey and capture.
        sqlStr_ = sql;

        // Get the interface that this prepared statement object implements.
        // This is required in creating a dynamic proxy.
        if (proxyClass_ == null || implementedInterfaces_ == null) {
            // Class and interfaces are cached in static fields from the first physical statement
            // seen. Every later handler, from any connection, builds its proxy from that same
            // class loader and interface list.
            proxyClass_ = physicalPreparedStatement.getClass(); 
            implementedInterfaces_ = connectionProxyHandler_.getAllImplementedInterfaces(proxyClass_);
        }
    }

    @Override
    public Object invoke(Object proxyObj, Method method, Object[] args) throws SQLException {
        // Every call is serialized on the physical connection. The capture paths then also lock
        // the static profile helper. Keep this order (connection first, helper second) when adding
        // new locking.
        synchronized (connectionProxyHandler_.physicalConnection_) {

            Object retVal = null;
            String methodName = method.getName();

            try {
                // Tracing
                if (connectionProxyHandler_.driverTraceOn_) {
                    connectionProxyHandler_.driverLogWriter_.println(ConnectionProxyHandler.tracePrefix_ + '['
                                    + this + "][invoke] " + methodName + " enter...");
                }
                //logging
                if(connectionProxyHandler_.logger_ != null) {
                		connectionProxyHandler_.logger_.enter(this,"invoke: " + methodName, args);
                }

                // This is to ensure that if the parameter setter method is invoked it sets the is parameterized
                // flag.
                if (methodName.startsWith("set") && (args != null) && (args.length == 2 || args.length == 3)) {
                    setIsParameterize();
                    retVal = method.invoke(physicalPreparedStatement_, args);
                }
                // Intercept and handle execute(), executeUpdate(), executeQuery(), setCursorName()
                // and executeBatch() methods Rest all calls are bypassed
                else if ((methodName.equals("executeQuery") && (args == null))) {
                    retVal = executeQuery();
                } else if ((methodName.equals("executeUpdate") && (args == null))) {
                    retVal = executeUpdate();
                } else if ((methodName.equals("execute") && (args == null))) {
                    retVal = execute();
                } else if ((methodName.equals("setCursorName"))) {
                    setCursorName((String) args[0]);
                    String curName = (String)args[0];
                    // Cursor names carrying the DB_PDQ_SPC prefix are reported to the logger.
                    // invoke returns null for setCursorName.
                    if(curName.startsWith("DB_PDQ_SPC")) {
                    		if(connectionProxyHandler_.logger_ != null) {
                    			connectionProxyHandler_.logger_.logCursorPrefix(this, "invoke: " + methodName);
                    		}
                    }
                } else if ((methodName.equals("executeBatch"))) {
                    retVal = executeBatch();
                } else if ((methodName.equals("getResultSet"))) {
                    retVal = getResultSet();
                } else if ((methodName.equals("close"))) {
                    close();
                } else if ((methodName.equals("getGeneratedKeys"))) {
                    retVal = getGeneratedKeys();
                } else if ((methodName.equals("executeDB2QueryBatch"))) {
                    executeDB2QueryBatch();
				} else if ((methodName.equals("getUpdateCount"))) {
					retVal = getUpdateCount();
                } else if ((methodName.equals("getMoreResults"))) {
					if (args == null) {
						retVal = getMoreResults();
					} else {
						// The single argument is unboxed as the getMoreResults(int) option.
						retVal = getMoreResults(((Integer)args[0]).intValue());
	                    }
				} else if (methodName.equals("prepareDB2OptimisticLockingQuery")) {
					logWarningForOptimisticLocking(methodName, (String) args[0]);
					retVal = method.invoke(physicalPreparedStatement_, args);
				} else {
                    // Everything not intercepted above passes straight to the physical statement.
                    retVal = method.invoke(physicalPreparedStatement_, args);
                }
            } catch (InvocationTargetException ite) {
                // Only reflective call failures arrive here. SQLExceptions from the intercepted
                // methods propagate unchanged. The driver's exception becomes the cause, under
                // code 10448, and the exit trace is skipped.
                throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
                        "Invocation Exception in Method: " + methodName + " Message:  "
                                + ite.getMessage(), null, ite.getTargetException(),
                                                          10448);
            } catch (IllegalAccessException iae) {
                // Code 10449, with the access exception as the cause.
                throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
                        "Illegal Access Exception in Invoking Method: " + methodName + " Message: "
                                + iae.getMessage(), null, iae,
                                                          10449);
            }

            // Tracing
            if (connectionProxyHandler_.driverTraceOn_) {
                connectionProxyHandler_.driverLogWriter_.println(ConnectionProxyHandler.tracePrefix_ + '['
                                + this + "][invoke] " + methodName + " exit...");
            }
            
            //logging
            if(connectionProxyHandler_.logger_ != null) {
                connectionProxyHandler_.logger_.exit(this, "invoke: " + methodName, retVal);
            }

            // Return value to the calling routine.
            return retVal;
        }
    }

    /** This method sets the prepared statement object as a parameterized prepared statement object. */
    protected void setIsParameterize() {
        // Set to true.
        isParameterized_ = true;
    }

    /**
     * This method returns a new proxy object for this prepared statement.
     * 
     * @return a <code>Statement</code> proxy object for this prepared statement.
     */
    @Override
    public Object getDelegateProxy() {
    		// doPrivileged lets proxy creation run with this code's own permissions rather than
    		// the caller's.
    		return AccessController.doPrivileged(this);
    }

    /* (non-Javadoc)
     * @see java.security.PrivilegedAction#run()
     */
	@Override
	public Object run(){
		// This handler receives every call made through the returned proxy.
		return Proxy.newProxyInstance(proxyClass_.getClassLoader(), implementedInterfaces_, this);
	}
	
    /**
     * This method returns a reference to the parent connection proxy handler.
     * 
     * @return connection proxy handler
     */
    protected ConnectionProxyHandler getConnectionProxyHandler() {
        return connectionProxyHandler_;
    }


    /**
     * Checks whether to initiate capture for the given (Prepared Stmt) Query Batch. Also if the information for
     * the given Prepared stmt is yet to be captured, initiates the capture.
     * 
     * @throws SQLException 
     */
    protected void checkAndCaptureBatchedQueryStmt() throws SQLException {
    	
        // If capture mode is set to static profile capture
        if ((connectionProxyHandler_.getCaptureMode() == 5)) {

        	// The helper's monitor makes the already-captured check and the capture one atomic
        	// step. Two statements with the same key cannot both see "not captured" and both
        	// capture. This lock is always taken inside the physical-connection lock held by
        	// invoke.
        	synchronized(connectionProxyHandler_.getStaticProfileHelperInstance()){
				
	            // Form the complete statement key from the various attributes associated with
	            // with the prepared statement object and it's composition.
	            SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr_, resultSetType_,
	                    resultSetConcurrency_, resultSetHoldability_, autoGenKeyColNames_,
	                    autoGenKeyColIndexes_, autoGenKeyIndicator_);
	
	            // Nothing to do if the given prepared stmt has already been captured.
	            if (connectionProxyHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey, false)) {
	                // Already captured: the batch is left as executed, with no second capture.
	                return;
	            }
	
	            // If the sql string is not captured before then determine if it is something that needs
	            // to be captured.
				findAndSetStatementType(sqlStr_);
	
            	// If given statement can be captured then complete the capture process
                if (isCapturableNonParameter()) {
                    // Extract static profile cursor name from the helper instance owned by the
                    // connection proxy.
                    String cursorName = connectionProxyHandler_.getStaticProfileHelperInstance()
                            .getCurrentCursorName();
        
                    // Obtain the statement information from the driver extension interface.
                    DBPreparedStatementInfoInterface db2StmtInfo = ((DB2PreparedStatement)physicalPreparedStatement_).getDBPreparedStatementInfo();
                    // Capture the executed statement information.
                    connectionProxyHandler_.getStaticProfileHelperInstance()
                    .captureQueryStmt(connectionProxyHandler_, sqlStr_,
	                              db2StmtInfo.getDBParameterMetaData(),
	                              db2StmtInfo.getDBResultSetMetaData(), stmtKey, cursorName,
	                              db2StmtInfo.getPrepareAttributes(), getCurrentSqlType());
                }
	        }   
        }
    }
    
    /**
     * Checks whether to initiate capture for the given (Prepared Stmt) Non Query statement. Also if the information for
     * the given Prepared stmt is yet to be captured, initiates the capture.
     * 
     * @param rsProxyCursorName
     *                The cursor name associated with current result set.
	 * @throws SQLException 
     */
    protected void checkAndCaptureNonQueryStmt(String rsProxyCursorName) throws SQLException{

        // If capture mode is set to static profile capture
        if ((connectionProxyHandler_.getCaptureMode() == 5)) {
        		
        		// Before consulting the clean sql string make sure to eliminate comments from it. 
                findAndSetStatementType(filterComments(sqlStr_, false));
	
	            // If the user executed the prepared statement as a homogeneous batch, 
	            // the statement is an insert statement and it was provided with parameters.
            	// 
            	// Please make sure to find the statement type and set it before the following. 
            	if(isHomogeneousBatch_ && getCurrentSqlType() == "INSERT" && isParameterized_){
            		isMRI_ = true;
            	}
            	else{
            		isMRI_ = false;
            	}
	
                String posUpdateCursorName = null;
                // Every call in this class passes null, so the cursor-name rewrite always runs
                // here. A supplied name is used as given, and the SQL is not rewritten.
                if(rsProxyCursorName == null){
	                // Check for existence of positioned update/delete operation inside the sql string. If the sql
	                // string contains a generated cursor name, then obtain the actual
	                // cursor name under which the prepared stmt was actually executed and replace the generated name
	                // with it in the sql string. The replaced sql
	                // string will be used in both search and capture processes.
	                String[] s = replacePosUpdateCursorName(sqlStr_, rsProxyCursorName);
	                // The field itself is overwritten, so from here on every key, capture and
	                // getSqlString call uses the rewritten text, including on later executions of
	                // this statement.
	                sqlStr_ = s[0];
	                posUpdateCursorName = s[1];
                }else{
                	posUpdateCursorName = rsProxyCursorName;
                }

            	synchronized(connectionProxyHandler_.getStaticProfileHelperInstance()){
				
		            // Form the complete statement key from the various attributes associated with
		            // with the prepared statement object and it's composition.
		            SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr_, resultSetType_,
		                    resultSetConcurrency_, resultSetHoldability_, autoGenKeyColNames_,
		                    autoGenKeyColIndexes_, autoGenKeyIndicator_);
		
		            // Nothing to do if the given prepared stmt has already been captured.
		            if(connectionProxyHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey,isMRI_)) {
		                return;
		            }

	                if(isCapturableNonParameter()){

		                // Capture the static information.
		                String generatedKeyCursorName = null;
		                String autoGenSQL = null;
		                
	                    // Obtain the statement information from the driver extension interface.
	                    DBPreparedStatementInfoInterface db2StmtInfo = ((DB2PreparedStatement)physicalPreparedStatement_).getDBPreparedStatementInfo();
		                // The statement is modified if column names
		                // or column indexes have been specified.
		                if (autoGenKeyColNames_ != null || autoGenKeyColIndexes_ != null) {
		                    // Element 1 of the driver's SQL strings is read only when key column
		                    // names or indexes were given. Otherwise autoGenSQL stays null and no
		                    // generated-key cursor name is drawn from the helper.
		                    String[] tempStrArray = db2StmtInfo.getSQLString();
		                    autoGenSQL = tempStrArray[1];
		                }
		
		                if (autoGenSQL != null){
		                	generatedKeyCursorName = connectionProxyHandler_.getStaticProfileHelperInstance().getCurrentCursorName();
		                }
		                // Result set metadata is passed as null because a non-query statement has
		                // none to record.
		                connectionProxyHandler_.getStaticProfileHelperInstance()
		                    .captureNonQueryStmt(connectionProxyHandler_, sqlStr_,
		                          db2StmtInfo.getDBParameterMetaData(), null, stmtKey, generatedKeyCursorName,
		                          posUpdateCursorName, autoGenSQL, getCurrentSqlType(),isMRI_);
		            }
            	}
        }
    }
    
    /**
     * This method formulates the SQL sql string by replacing the WHERE CURRENT OF cursorName pattern. The
     * replaced SQL statement is used to capture the translated sql statement.
     * @param sqlStr The sql String defined at the prepared statement creation.
     * @param rsProxyCursorName The cursor name associated with a current result set.
     * @return A String array that will contain the replaced sql string and the positioned update cursor name.
     */
    protected String[] replacePosUpdateCursorName(String sqlStr, String rsProxyCursorName){

        // The current statement text is returned unchanged when no generated cursor name is found.
        String[] retVal = new String[2];
        retVal[0] = sqlStr_;
        
		String posUpdateCursorName = null;

        Matcher m = StaticProfileConstants.WCOPat_.matcher(sqlStr);
        if (m.find()) {
            // Extract the cursor name from the statement string.
			posUpdateCursorName = m.group(2);
            // Only generated cursor names are replaced.
            if (posUpdateCursorName != null && posUpdateCursorName.startsWith("SQL_CUR")) {
                // Create the replace buffer.
                StringBuffer tempSB = new StringBuffer();
    
                // Obtain the physical cursor name associated with the position update/delete
                // operation.
                posUpdateCursorName = rsProxyCursorName == null ? connectionProxyHandler_.getCurrentPosUpdateCursorNameForCapture() : rsProxyCursorName;
				
    
                // Formulate the sql statement string by replacing the generated name
                // with the current cursor name.
                m.appendReplacement(tempSB, " WHERE CURRENT OF " + posUpdateCursorName + " ");
                // appendReplacement runs once, so only the first WHERE CURRENT OF match is
                // replaced. The name is placed in a Matcher replacement string, where '$' and '\'
                // have special meaning.
                m.appendTail(tempSB);
                
				// Update the return value.
				retVal[0] = tempSB.toString();
				retVal[1] = posUpdateCursorName;
            }
        }
		// Rewrites retVal[1] on every path. It is null when the pattern does not match, and holds
		// the raw matched name when that name is not a generated one.
		retVal[1] = posUpdateCursorName;
        return retVal;
    }
    
    /**
     * Checks if the current result set is a static updatable cursor. Returns true if it is static updatable.
     * 
     * @param rsProxyHandler
     * @return True/False depending on whether the current result set is a static updatable cursor
     */
    protected boolean isStaticUpdatableCursor(ResultSetProxyHandler rsProxyHandler) {
        // If the prepared statement object is static ...
        if (staticSectionForThisStmt_ != null) {
            // Both conditions are required: a static statement and an updatable result set.
            if (rsProxyHandler.resultSetConcurrency_ == ResultSet.CONCUR_UPDATABLE) {
            	return true;
            }
        }

        return false;
    }
    
    /**
     * This method returns the underlying result set that is current for positioned update, or null.
     * 
     * @return the result set to the calling routine.
     */
    private ResultSet staticStmtSetQryIdAndGetCurrentRS() {

        // Check to see if a prepared statement object is associated with a static profile, if so
        // 1) get the static current cursor name
        // 2) get the set of result set proxies with this static cursor name
        // 3) for each result set proxy in the static proxies list
        // 3a) check if the result set is current, if current then get the underlying driver result set and
        // set its query instance id on the prepared statement object and
        // 3b) bail from the loop and return resulset.
        if (isStaticStmt() && (staticSectionForThisStmt_.getPosUpdateCursorName() != null)
                && (staticSectionForThisStmt_.getPosUpdateCursorName().length() > 0)) {
            // The first result set proxy under this cursor name that is current for positioned
            // update wins. Its query instance id is set on the physical statement before the
            // update runs, so the driver targets that open cursor instance. Returns null when the
            // statement is not static, has no cursor name, or has no current result set.
            List listOfRSProxies = connectionProxyHandler_.staticCursorPositionUpdateMap_
                    .getAllRSProxiesForCursor(staticSectionForThisStmt_.getPosUpdateCursorName());

            ResultSetProxyHandler rxp = null;
            if (listOfRSProxies == null)
            		return null;
				 
            Iterator iter = listOfRSProxies.iterator();
            if (iter != null) {
                while (iter.hasNext()) {
                    rxp = (ResultSetProxyHandler) iter.next();
                    // The first current proxy in list order is used, and the search stops there.
                    if (rxp.isCurrentForPositionUpdate()) {
                        // found the right underlying driver's result set object, so set the
                        // queryinstanceId to the prepared stmt.
                        ((SQLJPreparedStatement) physicalPreparedStatement_)
                                .setQueryInstanceIdentifier(rxp.getQueryInstanceId());
                        return rxp.getUnderlyingResultSet();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * This method checks to see if a prepared statement object is a static statement or a non static one.
     * 
     * @return true if the prepared statement object is an static statement and false otherwise.
     */
    protected boolean isStaticStmt() {
        return staticSectionForThisStmt_ != null;
    }
    
    /**
     * This method returns the SQL String with which this statement associated with this proxy was constructed.
     * 
     * @return SQL String
     */
    public String getSqlString() {
        return sqlStr_;
    }

    /** This method returns the underlying prepared statement object. */
    public PreparedStatement getUnderlyingPreparedStatement() {
        return physicalPreparedStatement_;
    }

    /** This method checks if the statement is an insert whose auto generated key indicator is 1, 2 or -1. */
    public boolean isAutoGenPrepStmt(){
    	// Accepts indicators 1, 2 and -1, while isReturnOrNoGeneratedKeys accepts 1, 2 and 0. The
    	// branch "isAutoGenPrepStmt() && !isReturnOrNoGeneratedKeys()" is therefore reached only
    	// with indicator -1. Indicator 1 or 2 takes the plain execute path, and 0 fails this check
    	// entirely.
    	return (isInsert_) && (autoGenKeyIndicator_ == 1 || autoGenKeyIndicator_ == 2 || autoGenKeyIndicator_ == -1);
    }
    
    private boolean isReturnOrNoGeneratedKeys(){
    	return (isInsert_) && (autoGenKeyIndicator_ == 1 || autoGenKeyIndicator_ == 2 || autoGenKeyIndicator_ == 0);
    }
    
    /**
     * This method implements the executeQuery method call on the prepared statement object. This method
     * eventually returns the result of the executeQuery() call invoked on the underlying statement object to the
     * caller.
     * 
     * @return rset object.
     * @throws SQLException
     */
    protected ResultSet executeQuery() throws SQLException { 
        ResultSet rs = null;
        ResultSetProxyHandler rsProxyHandler = null;

        // Reset so that getResultSet returns the wrapped result set and not the physical
        // statement's.
        isDB2executeQueryBatch_ = false;
        
    	// If the capture mode is not static profile then just invoke the prepared statement's execute method.
        if (connectionProxyHandler_.getCaptureMode() != 5) {
        	// Perform the actual execution on the underlying prepared statement object
        	rs = physicalPreparedStatement_.executeQuery();
      	
        	// Wrap the result set object with a result set proxy handler object and store it in the
        	// result set field field of this statement object.
        	rsProxyHandler = new ResultSetProxyHandler(this, rs, rs.getType(), rs.getConcurrency(),
                physicalPreparedStatement_.getResultSetHoldability(), rs.getCursorName(), null);
        } else {
        	// From here on down should be protected by a mutually exclusive lock not just on the connection
        	// object but also on a helper object that each connection uses.
        	synchronized(connectionProxyHandler_.getStaticProfileHelperInstance()){
        		
	        	// Must run before isCapturableNonParameter and getCurrentSqlType, which read the
	        	// type it sets.
	        	findAndSetStatementType(sqlStr_);
	        	
	            // Form the complete statement key from the various attributes associated with
	            // with the prepared statement object and it's composition.
	            SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr_, resultSetType_,
	                    resultSetConcurrency_, resultSetHoldability_, autoGenKeyColNames_,
	                    autoGenKeyColIndexes_, autoGenKeyIndicator_);
	
	            // Name for static queries.
	            String staticProfileCursorName = null;
	
	            // If given prepared stmt has not been captured, set up the cursor name and capture it.
	            if (!connectionProxyHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey, false)) {
	                // Extract static profile cursor name from the helper instance owned by the
	                // connection proxy.
	                staticProfileCursorName = connectionProxyHandler_.getStaticProfileHelperInstance()
	                        .getCurrentCursorName();
	
	                // Set the static cursor to be the cursor for this prepared statement execution.
	                setCursorName(staticProfileCursorName);
	                
	                // Run the prepared statement to be captured through the database driver.
                    rs = physicalPreparedStatement_.executeQuery();
	                
                    // Obtain the statement information from the driver extension interface.
                    DBPreparedStatementInfoInterface db2StmtInfo = ((DB2PreparedStatement)physicalPreparedStatement_).getDBPreparedStatementInfo();
	                
                    // If capturable given stmt and then perform capture.
                    if (isCapturableNonParameter()) {
                        // Capture the executed statement information.
                        connectionProxyHandler_.getStaticProfileHelperInstance()
                                .captureQueryStmt(connectionProxyHandler_, sqlStr_,
                                                  db2StmtInfo.getDBParameterMetaData(),
                                                  db2StmtInfo.getDBResultSetMetaData(), stmtKey, rs.getCursorName(),
                                                  db2StmtInfo.getPrepareAttributes(), getCurrentSqlType());
                    }
                    // If necessary log a warning if rowset is used. 
                    checkForExistenceOfRowsetAndLog(db2StmtInfo.getPrepareAttributes(), "executeQuery", sqlStr_);
	            } else {
	                // On a statement already captured, the static cursor name is applied only
	                // while no result set is held yet. setCursorName also ignores any name after
	                // the first.
	                if(resultSet_ == null) {
	                	staticProfileCursorName = connectionProxyHandler_.getStaticProfileHelperInstance().getQueryCursorName(stmtKey);
	                	
		                // Later executions of the given prepared statement needs to be associated with the
		                // static cursor name. This is same as the capture situation.
	                	try {
	                		setCursorName(staticProfileCursorName);
	                	} catch (SQLException s){
	                		// Only driver error -4461 together with SQLSTATE 42734 is tolerated.
	                		// It is reported through logWhereCurrentOf and the query still runs
	                		// under whatever cursor name the statement already has. Any other
	                		// failure is rethrown.
	                		if(s.getErrorCode() == -4461 && s.getSQLState().equals("42734")){
	                			// This exception is only logged, not rethrown. 
	                			if(connectionProxyHandler_.logger_ != null){
	                				connectionProxyHandler_.logger_.logWhereCurrentOf(this, "executeQuery", sqlStr_);
	                			}
	                		}else{
	                			// Just rethrow it.
	                			throw s;
	                		}
	                	}
	                }
	            	
	                // Execute the already captured prepared statement.
                    rs = physicalPreparedStatement_.executeQuery();
	            }
	            
	            // Wrap the result set object with a result set proxy handler object and store it in the
	            // result set field field of this statement object.
	            rsProxyHandler = new ResultSetProxyHandler(this, rs, rs.getType(),
	                                                   rs.getConcurrency(),
	                                                   physicalPreparedStatement_.getResultSetHoldability(), 
	                                                   rs.getCursorName(),
	                                                   staticProfileCursorName);
        	}
        }
        // The caller always receives the proxy, never the driver result set.
        resultSet_ = (ResultSet)rsProxyHandler.getDelegateProxy();

        // Static updatable result sets are registered under their static profile cursor name. This
        // is how staticStmtSetQryIdAndGetCurrentRS finds them for positioned updates.
        if (isStaticUpdatableCursor(rsProxyHandler)) {
            // Put the Resultset Proxy in the result set map which is owned by the connection Proxy.
            connectionProxyHandler_.staticCursorPositionUpdateMap_.putRSProxyForCursor(
                    rsProxyHandler.staticProfileCursorName_, rsProxyHandler);
        }

        return resultSet_;
    }
    
    /**
     * This method implements the executeUpdate method call on the prepared statement object. This method
     * eventually returns the result of the executeUpdate() call invoked on the underlying statement object to the
     * caller.
     * 
     * @return the update count
     * @throws SQLException
     */
    protected int executeUpdate() throws SQLException {

        int updateCount = 0;

        // Set the query instance id for a positioned update/delete on a static statement.
        ResultSet currentRS = staticStmtSetQryIdAndGetCurrentRS(); 

        // Order matters: the query instance id is set and the server is repositioned before
        // executeUpdate runs. Forward-only cursors are not repositioned. The cast assumes the
        // driver's own result set type.
        if (currentRS != null && currentRS.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            // This is to support forward_only cursor in positioned update and delete by not
            // positioning server to current row if cursor is FORWARD_ONLY.
            ((SQLJResultSet) currentRS).positionServerToCurrentRow();
        }

        // Static insert statements with auto generated keys are executed without capture.
        if (isStaticStmt() && isAutoGenPrepStmt()) {
			// Per the indicator rule at isAutoGenPrepStmt, only indicator -1 gets here. The insert
			// runs as executeQuery so that its key rows land in resultSet_ for getGeneratedKeys,
			// and the driver's update count is returned. Neither path of this branch captures
			// anything.
			if(!isReturnOrNoGeneratedKeys()){
				// Column indexes/column names were given: the keys come back as a result set.
				resultSet_ = physicalPreparedStatement_.executeQuery();
				return physicalPreparedStatement_.getUpdateCount();
			} else {
            	return physicalPreparedStatement_.executeUpdate();
			}
		} else {
            // DDL is not executed unless the execution mode is 8. It reports 0 and nothing is
            // captured, matching getUpdateCount.
            if (isDdl_ && connectionProxyHandler_.getExecutionMode() != 8) {
                // bypass
                return 0;
            }
            // Capture follows a successful execute, so the driver's statement info is populated.
            // If execution throws, capture is skipped.
            updateCount = physicalPreparedStatement_.executeUpdate();
            checkAndCaptureNonQueryStmt(null);
        }
        return updateCount;
    }
    
    /*
     * (non-Javadoc) A wrapper around the database driver method; bypassed DDL statements report 0.
     *
     * @see com.ibm.db2.jcc.DB2PreparedStatement#getUpdateCount() 
	 *
     */
	private int getUpdateCount() throws SQLException {
		// Keeps a bypassed DDL consistent with executeUpdate and execute, which report 0 rather
		// than a driver count.
		if(connectionProxyHandler_.getExecutionMode() != 8 && isDdl_) 
			return 0;
		return physicalPreparedStatement_.getUpdateCount();
    }

    /**
     * This method implements the execute method call on the prepared statement object. This method eventually
     * returns the result of the execute() call invoked on the underlying statement object to the caller.
     * 
     * @return true if the first result is a result set, false otherwise.
     * @throws SQLException
     */
    protected boolean execute() throws SQLException {

        // Be sure to reset flag for execute call.
        isDB2executeQueryBatch_ = false;

        // If the current sql string in use is a query and not a update statement.
        if (isQuery_) {
            // Queries are routed through executeQuery so they get capture and wrapping. The result
            // is always true.
            executeQuery();
            return true;
        }

        // Static insert statements with auto generated keys are executed without capture.
        if (isStaticStmt() && isAutoGenPrepStmt()) {
			// Same split as in executeUpdate: with indicator -1 the key rows go to resultSet_ and
			// false is returned. Otherwise the driver's execute result is passed straight back. No
			// capture happens on either path.
			if(!isReturnOrNoGeneratedKeys()){
				// Perform an executeQuery invocation for the insert {column names or indexes}
				resultSet_ = physicalPreparedStatement_.executeQuery();
				return false;
			} else {	
            	return physicalPreparedStatement_.execute();
			}
		}

        // Check to see if a prepared statement object is associated with a static profile, if so
        // 1) get the current static cursor name
        // 2) get the current static result set corresponding to this cursor
        // 3) set the queryInstanceId on the underlying statement and then execute the update
        // 4) For cursor concurrency we need to position server to current
        // 5) capture the statement if capture mode is on
        
        ResultSet cRS = staticStmtSetQryIdAndGetCurrentRS();

        SQLJResultSet currentRS = (SQLJResultSet)cRS;
        if (currentRS != null && currentRS.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            // This is to support forward_only cursor in positioned update and delete by not
            // positioning server to current row if cursor is FORWARD_ONLY.
            currentRS.positionServerToCurrentRow();
        }

        boolean ret_val = false;
        // A bypassed DDL reports false, as though it produced an update count.
        if (isDdl_) {
            // Unless execution mode is dynamic bypass the execute of
            // DDLs. Set the shadow return value to false.
            if (connectionProxyHandler_.getExecutionMode() != 8) {
                ret_val = false;
            } else {
                ret_val = physicalPreparedStatement_.execute();
            }
        } else {
            ret_val = physicalPreparedStatement_.execute();
        }
        // resultSet_ here is the driver's own result set, not a proxy. It is null when the driver
        // reports an update count.
        resultSet_ = physicalPreparedStatement_.getResultSet();
        
        // Capture is attempted even when a DDL execute was skipped above.
        checkAndCaptureNonQueryStmt(null);

        return ret_val;
    }

    /**
     * This method implements the executeBatch method call on the prepared statement object. This method
     * eventually returns the result of the executeBatch() call invoked on the underlying statement object to the
     * caller.
     * 
     * @return ret_val array of update counts.
     * @throws SQLException
     */
    protected int[] executeBatch() throws SQLException {

        // Lets executeBatch() execute the true zOS MRI syntax
        int sectionNumber = 0;
        String parameterType = null;
        boolean isZosMRI = false;

        // Check that this is a static statement and parameter_type is MULTI_ROW_PARAMETERS
        // Check that connection proxy has signalled zOS MRI format
        // If these conditions are true modify the section number so the driver can execute
        // zos MRI syntax
        // Do not execute zos MRI syntax for auto generated keys
        if (isStaticStmt()
                && (parameterType = staticSectionForThisStmt_.getStmtParameterType()) != null
                && parameterType.equals("MULTI_ROW_PARAMETERS")
                && connectionProxyHandler_.getStaticProfileHelperInstance().getBindMetaDataInfo()
                        .isSupportsZosMRIFormat() && !isAutoGenPrepStmt()) {
            sectionNumber = staticSectionForThisStmt_.getSectionNumber(); // save section number for
                                                                          // reset
            staticSectionForThisStmt_.setSectionNumber(sectionNumber + 1); // set section to SECTION + 1
            isZosMRI = true;
        }

        int ret_val[] = null;
        // If this is a DDL sql string then throw an exception if it is static execution mode.
        if (isDdl_ && connectionProxyHandler_.getExecutionMode() == 7) {  
            Object[] params = new Object[1];
            params[0] = sqlStr_;
            throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
                    Messages.getText("MSG_PROFILER_WARN_STATIC_DDL", params), null,
                                                              null,
                                                              10500);
        } else { // If the DDL is allowed or is not a DDL statement
            try {
                // Perform execute batch on the underlying prepared statement.
                ret_val = physicalPreparedStatement_.executeBatch();
            } finally {
                // Always remember to restore intial values
                if (isZosMRI)
                    staticSectionForThisStmt_.setSectionNumber(sectionNumber);
            }
        }
        // Set only after the batch succeeds. The subsequent capture reads it to decide MRI.
        isHomogeneousBatch_ = true;
        checkAndCaptureNonQueryStmt(null);

        return ret_val;
    }

    /**
     * This method sets a cursor name on a statement. This sets the cursor name on the underlying prepared
     * statement object, only if no cursor name has been set before.
     * 
     * @param cName
     *            cursorName
     * @throws SQLException
     */
    @Override
    public void setCursorName(String cName) throws SQLException {
        // Only the first name is kept. Later calls, including those from executeQuery on
        // re-execution, are ignored without error.
        if(cursorName_ == null){
	        cursorName_ = cName;
	
	        physicalPreparedStatement_.setCursorName(cName);
        }
    }

    /**
     * This method implements the close method call on the prepared statement object.
     * 
     * @throws SQLException
     */
    private void close() throws SQLException { 
        // Remove the static positioned update keys for this cursor from our results map.
        if ((isStaticStmt()) && (cursorName_ != null)) {
            // Entries for this cursor are removed before the physical close, so the
            // position-update map holds no entries for a closed statement.
            connectionProxyHandler_.staticCursorPositionUpdateMap_.removeCursor(cursorName_);
        }

        physicalPreparedStatement_.close();
    }

    private ResultSet getGeneratedKeys() throws SQLException {
		
		if(isStaticStmt()){
			// Keys come from resultSet_ only for static inserts whose indicator is not 1, 2 or 0.
			// All other cases ask the driver.
			if(!isReturnOrNoGeneratedKeys()){
				// For static inserts with column names/indexes the keys are the result set of the last execution.
				if(isInsert_)
					return resultSet_;
			}
        }
		return physicalPreparedStatement_.getGeneratedKeys();
	}
    
    protected void executeDB2QueryBatch() throws SQLException {
    	
        ((DB2PreparedStatement) physicalPreparedStatement_).executeDB2QueryBatch();
        // Set only after the driver call succeeds. getResultSet then delegates to the physical
        // statement until execute or executeQuery resets the flag.
        isDB2executeQueryBatch_ = true; 

        checkAndCaptureBatchedQueryStmt();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.db2.jcc.DB2PreparedStatement#getResultSet()
     * 
     * After executeDB2QueryBatch the result set comes from the underlying statement.
     */
    private ResultSet getResultSet() throws SQLException { 
		// After executeDB2QueryBatch, result sets come from the physical statement. Otherwise they
		// come from the last executeQuery or execute.
		if(!isDB2executeQueryBatch_){
			return resultSet_;
		} else{
            return physicalPreparedStatement_.getResultSet();
		}
	}
    
	/*
     * (non-Javadoc)
     * 
     * @see com.ibm.db2.jcc.DB2PreparedStatement#getMoreResults()
     */
    @Override
    protected boolean getMoreResults() throws SQLException {
		boolean more = physicalPreparedStatement_.getMoreResults();
		// When there are no more results, the cached result set is cleared so getResultSet returns
		// null.
		if(!more){
			resultSet_ = null;
		}
		return more;
	}
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.db2.jcc.DB2PreparedStatement#getMoreResults(int)
     */
    @Override
    protected boolean getMoreResults(int action) throws SQLException {
		boolean more = physicalPreparedStatement_.getMoreResults(action);
		if(!more){
			resultSet_ = null;
		}
		return more;
	}

    @Override
    public String toString(){
    	// The physical statement is left out while it is still null.
    	return new String("PreparedStatementProxyHandler@" + Integer.toHexString(this.hashCode()) +
    	(physicalPreparedStatement_ == null? "" : "[" + physicalPreparedStatement_.toString() + "]")
    			);
    }
    
	protected void checkForExistenceOfRowsetAndLog(String cursorAttributes, String methodName, String sql) {
		// cursorAttributes must be non-null. The match requires whitespace before ROWSET, so a
		// string that begins with ROWSET does not match.
		Pattern pat1 = Pattern.compile("\\sROWSET");
		Matcher m1 = pat1.matcher(cursorAttributes);
		if (m1.find()) {
			if (connectionProxyHandler_.logger_ != null) {
				connectionProxyHandler_.logger_.logRowsetWarning(this, methodName, sql);
			}
		}
	}
}
