package com.ibm.pdq.runtime.internal.wrappers;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.PrivilegedAction;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

/**
 * The PDQResultSetProxy delegates to the physical ResultSet and throws exceptions for methods 
 * that are not supported on the ResultSet proxy.
 */
public class PDQResultSetProxyHandler implements InvocationHandler, PrivilegedAction<ResultSet>
{
	// Physical ResultSet
	private ResultSet physicalResultSet_ = null;
	// Indicates whether this result set is from a callable statement 
	private boolean isCallable_ = false;
	
	/**
	 * Constructor for the ResultSetProxy
	 * @param rs the physical ResultSet
	 * @param isCallable true if this result set is from a callable statement 
	 */
	public PDQResultSetProxyHandler(ResultSet rs, boolean isCallable)
	{
		physicalResultSet_ = rs;
		isCallable_ = isCallable;
	}
	
	/**
	 * Invokes the methods on the proxy.  The method that is being invoked has the same signature, type, and return type as the actual ResultSet
	 * because the proxy implements the interfaces defined by the ResultSet class
	 * 
	 * @throws SQLException
	 */	
	public Object invoke(Object proxyObj, Method method, Object[] args) throws SQLException
    {
        Object  retVal = null;
        String  methodName = method.getName();
        try
        {
            // Every method whose name starts with "update" is rejected, so all column updaters and
            // updateRow fail together. Every overload of getURL is rejected too.
            if (methodName.startsWith ("update")
                    || methodName.equals ("cancelRowUpdates")
                    || methodName.equals ("deleteRow")
                    || methodName.equals ("getURL")
                    || methodName.equals ("insertRow")
                    || methodName.equals ("refreshRow")
                    || methodName.equals ("rowDeleted")
                    || methodName.equals ("rowInserted")
                    || methodName.equals ("rowUpdated"))
            {
                throwUnsupportedFunction();
                // Never reached, because throwUnsupportedFunction always throws; this line only
                // satisfies the compiler.
                return null;
            }
            else if(methodName.equals("close"))
            {
            	// close is handled here rather than forwarded, so that the owning statement is
            	// closed along with the result set.
            	close();
            	return null;
            }
            else if (methodName.equals("getStatement"))
            {
            	// The physical statement is never handed out through the proxy; callers always get
            	// null.
            	getStatement();
            	return null;
            }
            else
            {
            	// Call the method on the result set object
            	retVal = method.invoke(physicalResultSet_, args);
            }
        }
        catch (InvocationTargetException ite)
        {
            // The driver's own exception, not the reflection wrapper, becomes the cause of the
            // SQLException.
            throw ExceptionFactory.createDataSQLExceptionForOptimizer (this, "Invocation Exception in Method: " + methodName + " Message:  " + ite.getMessage(), null, ite.getTargetException(), 10450);
        }
        catch (IllegalAccessException iae)
        {
            throw ExceptionFactory.createDataSQLExceptionForOptimizer (this, "Illegal Access Exception in Invoking Method: " + methodName + " Message: " + iae.getMessage(), null, iae, 10451);
        }
        return retVal;
    }
	
	/**
	 * Closes the result set and, unless it is from a callable statement, the statement associated with the result set.
	 * @throws SQLException
	 */
	public void close() throws SQLException
	{
		Statement physicalStatement = null;
		try
		{
			if(!isCallable_)
			{
				// The statement is fetched before the result set is closed, because JDBC lets
				// getStatement throw on a closed result set.
				physicalStatement = physicalResultSet_.getStatement();
			}
			physicalResultSet_.close();
		}
		finally
		{
			// Runs even if closing the result set throws. A callable statement's result set never
			// closes its statement, which stays open for the caller.
			if((physicalStatement != null)&&(!isCallable_))
			{
			    physicalStatement.close();
			}
		}
	}
		
	/**
	 * Returns null; the statement is not exposed by the result set proxy.
	 * @return null
	 * @throws SQLException
	 */
	public Statement getStatement() throws SQLException
	{
		return null;
	}
	
	/**
	 * Throws an exception for functions that are not supported on the result set proxy.
	 * @throw  		DataRuntimeException
	 * @throws 		SQLException
	 */
	private void throwUnsupportedFunction () throws SQLException
    {
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly (null, Messages.getText ("ERR_UNSUPP_FUNC"), null, 10237);
    }
	
	/**
	 * Get all interfaces implemented by a class
	 * @param 		Class clazz
	 * @return 		Class []
	 */
	public static Class [] getAllImplementedInterfaces(Class clazz)
	{
	    LinkedList<Class> interfaces = new LinkedList <Class>();
	    // getInterfaces returns only the interfaces a class declares itself, so the superclass
	    // chain is walked to collect the rest.
	    for (Class currentClass = clazz; currentClass != null; currentClass = currentClass.getSuperclass())
	    {
	        for (Class interfaceClass: currentClass.getInterfaces ())
	        {
	            if (!interfaces.contains (interfaceClass))
	            {
	                interfaces.add (interfaceClass);
	            }
	        }
	    }
	    return (Class []) interfaces.toArray (new Class[interfaces.size()]);
	}
	
	public ResultSet run()
	{
		// Wraps a fresh handler with the same result set and callable flag. The proxy uses the
		// physical class's loader, so that loader must see every collected interface.
		return (ResultSet) Proxy.newProxyInstance(physicalResultSet_.getClass().getClassLoader(), getAllImplementedInterfaces (physicalResultSet_.getClass()), new PDQResultSetProxyHandler(physicalResultSet_, isCallable_));
	}
}
