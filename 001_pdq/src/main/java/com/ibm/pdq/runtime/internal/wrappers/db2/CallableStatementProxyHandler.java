package com.ibm.pdq.runtime.internal.wrappers.db2;

import com.ibm.db2.jcc.DB2PreparedStatement;
import com.ibm.db2.jcc.DBPreparedStatementInfoInterface;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.db2.SqlStatementKey;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;

/**
 * The CallableStatementProxyHandler is a proxy handler for the callable statement associated with the 
 * physical callable statement  
 */
public class CallableStatementProxyHandler extends PreparedStatementProxyHandler implements InvocationHandler, PrivilegedAction<Object>
{
	/**
	 * The two static fields are filled from the first callable statement created and are then
	 * reused by every later proxy.
	 */
	private CallableStatement physicalCallableStatement_ = null;
	private static Class [] implementedInterfaces_ = null;
	private static Class proxyClass_ = null;
	
	// This flag is set if the pattern "CALL..." creates a match, in which case we need
    // to set the result set.
	private boolean isCallStmt_ = false;
	
	public CallableStatementProxyHandler(ConnectionProxyHandler connProxyHandler, 
													CallableStatement physicalCallableStatement, 
													String sql, 
													int resultSetType, 
													int resultSetConcurrency, 
													int resultSetHoldability) throws SQLException
	{
		super(connProxyHandler, physicalCallableStatement, sql, resultSetType, resultSetConcurrency, resultSetHoldability, null, null, 0);
		physicalCallableStatement_ = physicalCallableStatement;
		// Comments are stripped first, so a leading comment does not hide a CALL. The match must
		// start at position 0, so "CALL" later in the text does not count.
		Matcher matcher = StaticProfileConstants.CALLPat.matcher(filterComments(getSqlString(),false));
        if (matcher.find() && (matcher.start() == 0))
        {
            isCallStmt_ = true;
        }
		
		// Avoid having to do calls to getAllImplementedInterfaces every time we create a new callable statement object by doing this only one time
		if (proxyClass_ == null || implementedInterfaces_ == null)
		{
			proxyClass_ = physicalCallableStatement.getClass();
			implementedInterfaces_ = connectionProxyHandler_.getAllImplementedInterfaces(proxyClass_);
		}
	}
	
	/**
	 * Executes the statement on the physical callable statement object
	 * @param 	proxyObj
	 * @param 	method
	 * @param 	args
	 * @return 	Object
	 * @throws 	SQLException
	 */
	@Override
	public Object invoke (Object proxyObj, Method method, Object[] args) throws SQLException
	{
	    // All calls on statements of one physical connection are serialized on that connection
	    // object.
	    synchronized (connectionProxyHandler_.physicalConnection_)
	    {
	        Object retVal = null;
	        String methodName = method.getName();
	        try
	        {
	            if (connectionProxyHandler_.driverTraceOn_)
	            {
	                connectionProxyHandler_.driverLogWriter_.println (ConnectionProxyHandler.tracePrefix_ + '[' + this + "][invoke] " + methodName + " enter...");
	            }
	            if (connectionProxyHandler_.logger_ != null)
	            {
	                connectionProxyHandler_.logger_.enter (this, "invoke: " + methodName, args);
	            }
	            // Only setters with 2 or 3 arguments, such as setInt(index, value) or
	            // setObject(index, value, type), mark the statement as parameterized. One-argument
	            // setters such as setFetchSize are forwarded without doing so.
	            if (methodName.startsWith ("set")
	                    && (args != null && (args.length == 2 || args.length == 3)))
	            {
	                setIsParameterize();
	                retVal = method.invoke(physicalCallableStatement_, args);
	            } 
	            else if (methodName.equals("execute") && args == null)
	            {
	                // Only the no-argument execute, executeQuery and executeUpdate go through the
	                // capture logic. Overloads taking SQL text reach the physical statement in the
	                // else branch.
	                retVal = new Boolean(execute()); 
	            }
	            else if (methodName.equals("executeQuery") && args == null) 
	            {
	                retVal = executeQuery();
	            }
	            else if (methodName.equals("executeUpdate") && args == null) 
	            {
	                retVal = new Integer(executeUpdate()); 
	            }
	            else if (methodName.equals("executeBatch"))
	            {
	                retVal = executeBatch();
	            }
	            else if (methodName.equals ("getMoreResults"))
	            {
	                if(args == null)
	                {
	                    retVal = getMoreResults();
	                }
	                else
	                {
	                    // getMoreResults(int current) carries its flag as a boxed Integer.
	                    retVal = getMoreResults(((Integer)args[0]).intValue());
	                }
	            }
	            else
	            {
	                retVal = method.invoke(physicalCallableStatement_, args);
	            }
	        } 
	        catch (InvocationTargetException ite)
	        {
	            // When an exception is thrown, the exit trace and the logger exit call are
	            // skipped.
	            throw ExceptionFactory.createDataSQLExceptionForOptimizer (this, "Invocation Exception in Method: " + methodName + " Message:  " + ite.getMessage(), null, ite.getTargetException(), 10446);
	        }
	        catch (IllegalAccessException iae)
	        {
	            throw ExceptionFactory.createDataSQLExceptionForOptimizer (this, "Illegal Access Exception in Invoking Method: " + methodName + " Message: " + iae.getMessage(), null, iae, 10447);
	        }
	        if (connectionProxyHandler_.driverTraceOn_)
	        {
                connectionProxyHandler_.driverLogWriter_.println (ConnectionProxyHandler.tracePrefix_ + '[' + this + "][invoke] " + methodName + " exit...");
	        }
	        if (connectionProxyHandler_.logger_ != null)
	        {
	            connectionProxyHandler_.logger_.exit (this, "invoke: " + methodName, retVal);
	        }
	        return retVal;
	    }
	}
    
    @Override
    public Object getDelegateProxy()
    {
        // This handler itself, not a copy, becomes the InvocationHandler of the new proxy.
        return AccessController.doPrivileged (this);
    }
	
	@Override
	public Object run()
	{
		return Proxy.newProxyInstance(proxyClass_.getClassLoader(), implementedInterfaces_, this);
	}
	
	/**
     * Captures the 'CALL ...' statement when the connection is in capture mode 5
     * and the statement has not been captured yet.
     */
	private void checkAndCaptureCallStmt() throws SQLException
	{
	    if (connectionProxyHandler_.getCaptureMode() == 5)
	    {
	        // Locking the shared profile helper keeps the "already captured?" check and the
	        // capture atomic, so two statements with the same key are not both captured.
	        synchronized (connectionProxyHandler_.getStaticProfileHelperInstance())
	        {
	            // Ensure that the stmt type is correctly set.
	            this.findAndSetStatementType(filterComments(getSqlString(), false));
	            
	            SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(getSqlString(), resultSetType_, resultSetConcurrency_, resultSetHoldability_,
	                    				autoGenKeyColNames_, autoGenKeyColIndexes_, autoGenKeyIndicator_);
	            if (!connectionProxyHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey, false))
                {
                    // This requires the physical statement to be a DB2 JCC statement; any other
                    // class fails the cast.
                    DBPreparedStatementInfoInterface db2StmtInfo = ((DB2PreparedStatement)physicalCallableStatement_).getDBPreparedStatementInfo();
                    connectionProxyHandler_.getStaticProfileHelperInstance().captureNonQueryStmt (connectionProxyHandler_, getSqlString(),
                    												db2StmtInfo.getDBParameterMetaData(), null, stmtKey,
                    												null, null, null, getCurrentSqlType(), false);
                }
	        }
	    }	
	}
	
	/**
     * Executes the SQL Statement that this CallableStatement Represents
     * Overrides PreparedStatementProxyHandler.execute to capture the
     * CallableStatement's own resultSet
     * 
     * @return boolean - true if there is a result set, false otherwise
     * @throws SQLException
     * @see java.sql.CallableStatement
     */
	@Override
    protected boolean execute() throws SQLException
    {
	    // Simply call super.execute() if the statement in question IS NOT a 'CALL ...'.
	    if (!isCallStmt_)
	    {
	        return super.execute();
	    }
	    
        boolean ret_val = physicalCallableStatement_.execute();
        // The result set is stored so later calls on this handler can reach it. It is null when
        // the first result is an update count.
        resultSet_ = physicalCallableStatement_.getResultSet();
		// Capture happens only after a successful execution; if the driver throws, nothing is
		// captured.
		checkAndCaptureCallStmt();
        return ret_val;  
    }
    
    /**
     * Executes the SQL Statement that this CallableStatement Represents
     * Overrides PreparedStatementProxyHandler.executeQuery to capture the
     * CallableStatement's own resultSet
     * 
     * @return ResultSet
     * @throws SQLException
     * @see java.sql.CallableStatement
     */
	@Override
    protected ResultSet executeQuery() throws SQLException
    {
	    // Simply call super.executeQuery() if the statement in question IS NOT a 'CALL ...'.
	    if (!isCallStmt_)
        {
            return super.executeQuery();
        }
	    
        resultSet_ = physicalCallableStatement_.executeQuery();
        checkAndCaptureCallStmt();
        return resultSet_;
    }
    
    /**
     * Executes the SQL Statement that this CallableStatement Represents
     * Overrides PreparedStatementProxyHandler.executeUpdate to capture the
     * 'CALL ...' statement
     * 
     * @return int - the update count
     * @throws SQLException
     * @see java.sql.CallableStatement
     */
	@Override
    protected int executeUpdate() throws SQLException
    {
        int updateCount;
        // Simply call super.executeUpdate() if the statement in question IS NOT a 'CALL ...'.
        if (!isCallStmt_)
        {
            return super.executeUpdate();
        }
        
        updateCount = physicalCallableStatement_.executeUpdate();
        checkAndCaptureCallStmt();
        return updateCount;
    }
    
    /**
     * Executes the batch through the underlying statement.
     * Overrides PreparedStatementProxyHandler.executeBatch to capture the 
     * 'CALL ...' statement
     * 
     * @return int[] - the outcome for each statement execution.
     * @throws SQLException
     * @see java.sql.CallableStatement
     */
	@Override
    protected int[] executeBatch() throws SQLException
    {
        // Simply call super.executeBatch() if the statement in question IS NOT a 'CALL ...'.
        if (!isCallStmt_)
        {
            return super.executeBatch();
        }
        
        int ret_val[] =  physicalCallableStatement_.executeBatch();
        checkAndCaptureCallStmt();
        return ret_val;
    }
    	
	/**
	 * toString() method for callable statement proxy
	 * @return 		String - the handler's identity followed by the physical callable statement, if any
	 */
	@Override
	public String toString()
    {
        // hashCode makes the identity distinguish handler instances; it is followed by the
        // physical statement only when one is set.
        return new String ("CallableStatementProxyHandler@" + Integer.toHexString(hashCode ()) + 
                                (physicalCallableStatement_ == null ? "" : "[" + physicalCallableStatement_.toString () + "]"));
    }
}
