package com.ibm.pdq.runtime.factory;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.generator.BaseData;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.db.JdbcData;
import com.ibm.pdq.runtime.internal.db.QueryOverCollectionData;
import com.ibm.pdq.runtime.internal.db.QueryOveryCollectionConnectionHelper;
import com.ibm.pdq.runtime.internal.db.db2.DB2JdbcData;
import com.ibm.pdq.runtime.internal.db.db2.DB2StaticData;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.statement.Hook;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.sql.DataSource;

/**
 * Factory class used to create Data objects
 */
public class DataFactory {

	/**
	 * Creates a new Data object over a query over collection connection.
	 * 
	 * If a connection needs to be shared with other JDBC operations,
	 * then the other form with a connection/DataSource should be used.
	 */
	public static Data getData()
	{
		return getData_(null, null);
	}
	
	/**
     * Creates a new Data object over a query over collection connection.
     * 
     * If a connection needs to be shared with other JDBC operations,
     * then the other form with a connection/DataSource should be used.
     * 
	 * @param hook An instance of a class that implements the Hook interface
	 */

	public static Data getData(Hook hook)
	{
		return getData_(hook, null);
	}

	/**
     * Creates a new Data object over a query over collection connection.
     * 
     * If a connection needs to be shared with other JDBC operations,
     * then the other form with a connection/DataSource should be used.
     * 
	 * @param hook An instance of a class that implements the Hook interface
	 * @param sqlOverrides A Map object that maps the sql text to QueryOverride objects
	 */

	public static Data getData(Hook hook, Map<Object, Object> sqlOverrides)
	{
		return getData_(hook, sqlOverrides);
	}
	
	/**
	 * Creates a new Data object using the specified connection.
	 * @param con  The JDBC connection to use.
	 */

	public static Data getData(Connection con)
	{		
		return getData_(null, con, null, null);
	}
	
	/**
	 * Creates a new Data object using the specified connection.
	 * @param con  The JDBC connection to use.
	 * @param hook An instance of a class that implements the Hook interface
	 */

	public static Data getData(Connection con, Hook hook)
	{		
		return getData_(null, con, hook, null);
	}


	/**
	 * Creates a new Data object using the specified connection.
	 * @param con  The JDBC connection to use.
	 * @param hook An instance of a class that implements the Hook interface
	 * @param sqlOverrides A Map object that maps the sql text to QueryOverride objects
	 */

	public static Data getData(Connection con, Hook hook, Map<Object, Object> sqlOverrides)
	{		
		return getData_(null, con, hook, sqlOverrides);
	}
	
	/**
	 * The Properties are consulted for the execution mode when the connection is DB2, instead of
	 * the global data properties.
	 */
	public static Data getData(Connection con, Hook hook, Properties properties)
	{		
		return getData_(null, con, hook, null, properties);
	}
	
	public static Data getData(Connection con, Map<Object, Object> sqlOverrides)
	{		
		return getData_(null, con, null, sqlOverrides);
	}
	
	public static Data getData(Connection con, Properties properties)
	{		
		return getData_(null, con, null, null, properties);
	}
	
	/**
	 * Creates a new Data object using the specified DataSource.
	 * @param ds  The DataSource to use.
	 */	

	public static Data getData(DataSource ds)
	{		
		// Each DataSource overload opens a new connection from ds for the returned Data.
		return getData_(ds, getDatabaseConnection(ds), null, null);
	}
	
	/**
	 * Creates a new Data object using the specified DataSource.
	 * @param ds  The DataSource to use.
	 * @param hook An instance of a class that implements the Hook interface
	 */	

	public static Data getData(DataSource ds, Hook hook)
	{		
		return getData_(ds, getDatabaseConnection(ds), hook, null);
	}

	/**
	 * Creates a new Data object using the specified DataSource.
	 * @param ds  The DataSource to use.
	 * @param hook An instance of a class that implements the Hook interface
	 * @param sqlOverrides A Map object that maps the sql text to QueryOverride objects
	 */	

	public static Data getData(DataSource ds, Hook hook, Map<Object, Object> sqlOverrides)
	{		
		return getData_(ds, getDatabaseConnection(ds), hook, sqlOverrides);
	}

	public static Data getData(DataSource ds, Hook hook, Properties properties)
	{		
		return getData_(ds, getDatabaseConnection(ds), hook, null, properties);
	}
	
	public static Data getData(DataSource ds, Properties properties)
	{		
		return getData_(ds, getDatabaseConnection(ds), null, null, properties);
	}
	
	public static Data getData(DataSource ds, Map<Object, Object> sqlOverrides)
	{		
		return getData_(ds, getDatabaseConnection(ds), null, sqlOverrides);
	}
	
	/**
	 * Creates an instance of the specified generator interface over a query over collection connection.
     * 
     * If a connection needs to be shared with other JDBC operations,
     * then the other form with a connection/DataSource should be used.
	 */
	public static <T> T getData(Class<T> interfaceClass)
	{
		// Generator-interface overloads build the Data exactly as the matching Data overloads do,
		// then wrap it with getInstance.
		return getInstance(interfaceClass, getData_(null, null));
	}
	
	/**
     * Creates an instance of the specified generator interface over a query over collection connection.
     * 
     * If a connection needs to be shared with other JDBC operations,
     * then the other form with a connection/DataSource should be used.
     * 
	 * @param hook An instance of a class that implements the Hook interface
	 */
    public static <T> T getData(Class<T> interfaceClass, Hook hook)
    {
        return getInstance(interfaceClass, getData_(hook, null));
    }

    /**
     * Creates an instance of the specified generator interface over a query over collection connection.
     * 
     * If a connection needs to be shared with other JDBC operations,
     * then the other form with a connection/DataSource should be used.
     * 
     * @param hook An instance of a class that implements the Hook interface
     * @param sqlOverrides A Map object that maps the sql text to QueryOverride objects
     */

    public static <T> T getData(Class<T> interfaceClass, Hook hook, Map<Object, Object> sqlOverrides)
    {
        return getInstance(interfaceClass, getData_(hook, sqlOverrides));
    }

    /**
	 * Creates a new Data object using the specified connection and generator interface.
	 * @param con  The JDBC connection to use.
	 */

	public static <T> T getData(Class<T> interfaceClass, Connection con)
	{		
		return getInstance(interfaceClass, getData_(null, con, null, null));
	}
	
	/**
	 * Creates a new Data object using the specified connection and generator interface.
	 * @param con  The JDBC connection to use.
	 * @param hook An instance of a class that implements the Hook interface
	 */

	public static <T> T getData(Class<T> interfaceClass, Connection con, Hook hook)
	{		
		return getInstance(interfaceClass, getData_(null, con, hook, null));
	}
	
	/**
	 * Creates a new Data object using the specified connection and generator interface.
	 * @param con  The JDBC connection to use.
	 * @param hook An instance of a class that implements the Hook interface
	 * @param sqlOverrides A Map object that maps the sql text to QueryOverride objects
	 */

	public static <T> T getData(Class<T> interfaceClass, Connection con, Hook hook, Map<Object, Object> sqlOverrides)
	{		
		return getInstance(interfaceClass, getData_(null, con, hook, sqlOverrides));
	}
	
	public static <T> T getData(Class<T> interfaceClass, Connection con,  
			Hook hook, Properties properties) {		
		return getInstance(interfaceClass, getData_(null, con, hook, null, properties));
	}
	
	public static <T> T getData(Class<T> interfaceClass, Connection con, Map<Object, Object> sqlOverrides)
	{		
		return getInstance(interfaceClass, getData_(null, con, null, sqlOverrides));
	}
	
	public static <T> T getData(Class<T> interfaceClass, Connection con,  
	        Properties properties)
	{		
		return getInstance(interfaceClass, getData_(null, con, null, null, properties));
	}
	
	/**
	 * Creates a new Data object using the specified DataSource and generator interface.
	 * @param ds  The DataSource to use.
	 */	
	
	public static <T> T getData(Class<T> interfaceClass, DataSource ds)
	{		
		Connection con = getDatabaseConnection(ds);
		return getInstanceClosingOnFailure(interfaceClass, getData_(ds, con, null, null), con);
	}
	
	/**
	 * Creates a new Data object using the specified DataSource and generator interface.
	 * @param ds  The DataSource to use.
	 * @param hook An instance of a class that implements the Hook interface
	 */	
	
	public static <T> T getData(Class<T> interfaceClass, DataSource ds, Hook hook)
	{		
		Connection con = getDatabaseConnection(ds);
		return getInstanceClosingOnFailure(interfaceClass, getData_(ds, con, hook, null), con);
	}

	/**
     * Creates a new Data object using the specified DataSource and generator interface.
     * @param ds  The DataSource to use.
     * @param hook An instance of a class that implements the Hook interface
     * @param sqlOverrides A Map object that maps the sql text to QueryOverride objects
     */ 
    
	public static <T> T getData(Class<T> interfaceClass, DataSource ds, Hook hook, Map<Object, Object> sqlOverrides)
	{		
		Connection con = getDatabaseConnection(ds);
		return getInstanceClosingOnFailure(interfaceClass, getData_(ds, con, hook, sqlOverrides), con);
	}
	
	public static <T> T getData(Class<T> interfaceClass, DataSource ds,  Hook hook, Properties properties)
	{		
		Connection con = getDatabaseConnection(ds);
		return getInstanceClosingOnFailure(interfaceClass, getData_(ds, con, hook, null, properties), con);
	}
		
	public static <T> T getData(Class<T> interfaceClass, DataSource ds, Map<Object, Object> sqlOverrides)
	{		
		Connection con = getDatabaseConnection(ds);
		return getInstanceClosingOnFailure(interfaceClass, getData_(ds, con, null, sqlOverrides), con);
	}
	
	public static <T> T getData(Class<T> interfaceClass, DataSource ds,  Properties properties)
	{		
		Connection con = getDatabaseConnection(ds);
		return getInstanceClosingOnFailure(interfaceClass, getData_(ds, con, null, null, properties), con);
	}
	
	/**
     * @param data The Data object currently being used or wrapper object containing the Data object currently being used
     * @param interfaceClass The generated Data type for this Data object
     */

	public static <T> T getData(Class<T> interfaceClass, Data data) 
	{		
	    // Null is rejected with error 10289 before any unwrapping; the other overloads create a
	    // fresh Data instead.
	    if (null == data)
	    {
            String signatureOfThisMethod = DataFactory.class + "#getData (Class<T> interfaceClass, Data data)";
            String nameOfNullField = "Data data";
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_METHOD_NULL_ARG", signatureOfThisMethod, nameOfNullField), null, 10289);
	    }
        // A generated implementation is unwrapped to its inner Data, so the new instance shares
        // the same underlying Data instead of wrapping another wrapper.
        if (data instanceof BaseData)
        {
            data = ((BaseData)data).getData();
        }
		return getInstance(interfaceClass, data);
	}
	
	private static void assignLogger(JdbcData data, DataSource ds, Connection con) {
	          // Assign the global logger to the data object
		  DataLogger globalLogger = Log.getGlobalLogger();	        
		  // The global logger is attached only when it exists and its level is not OFF. A logger
		  // with no level of its own (null) is still attached, since Level.OFF.equals(null) is
		  // false; otherwise setLogger is not called.
		  if (globalLogger != null && !Level.OFF.equals(globalLogger.getLevel())) {
		      data.setLogger(globalLogger);			
		  }
	}
	
	private static boolean checkIfConnectedToDb2(Connection connection)
	{
		try {
			String databaseProductName = connection.getMetaData().getDatabaseProductName();
			// Product names beginning with "DB2" or "AS" count as DB2. A null connection is not
			// checked and fails with NullPointerException, which the catch below does not handle.
			if (databaseProductName.startsWith("DB2") ||
					databaseProductName.startsWith("AS")){
				return true;
			}
		}
		// ignore metadata errors and assume not DB2
		catch (SQLException ex) {}
		return false;
	}
	private static boolean determineIfExecutionModeIsStatic(String executionMode)
	{
	   
	    try {
            
            // Matching is case-insensitive: "static" selects static mode, null or "dynamic"
            // selects dynamic, and any other value such as "stat" fails with error 10002.
            if(executionMode != null && executionMode.equalsIgnoreCase("STATIC")){               
                return true;
            }
        
            if( executionMode != null && !executionMode.equalsIgnoreCase("DYNAMIC")){
                throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_INV_EXEC_MODE", executionMode ),
                    null, 10002);                
            } 
	    }
        // On an access control failure assume not in static mode
	    catch (AccessControlException e) {
        }
		
		return false;
	}
	private static boolean determineIfExecutionModeIsStatic(String executionMode, DataSource ds, Connection con)
	{
		try {
			return determineIfExecutionModeIsStatic(executionMode);
		}
		catch (RuntimeException ex) {
			if (ds != null) {
				closeConnection(con);
			}
			throw ex;
		}
	}
	/**
	 * Chooses among static DB2, dynamic DB2 and generic JDBC Data from the connection's product
	 * name and the pdq.executionMode property.
	 */
	private static Data getData_(DataSource ds, Connection con, Hook hook, Map<Object, Object> sqlOverrides)
	{
	    String propertyVal = DataProperties.getProperty("pdq.executionMode");
		// Execution mode matters only for DB2: any other database always gets a dynamic JdbcData,
		// and an invalid mode value is not reported for it. The mode is read from the global data
		// properties here.
		if(checkIfConnectedToDb2(con)){
		    
            if(determineIfExecutionModeIsStatic(propertyVal, ds, con)){
                    return getStaticData(ds, con, hook, sqlOverrides);
            }
            return getDB2DynamicData(ds, con, hook, sqlOverrides);
		}
		return getDynamicData(ds, con, hook, sqlOverrides);
	}
	
    private static Data getData_(DataSource ds, Connection con, Hook hook, Map<Object, Object> sqlOverrides, Properties properties)
    {
        if(checkIfConnectedToDb2(con)){
          // Unlike the four-argument form, the mode is looked up through the caller's Properties,
          // and only once the connection is known to be DB2.
          String propertyVal = DataProperties.getProperty(properties,"pdq.executionMode");
          if(determineIfExecutionModeIsStatic(propertyVal, ds, con)){
                  return getStaticData(ds, con, hook, sqlOverrides, properties);
          }
          return getDB2DynamicData(ds, con, hook, sqlOverrides, properties);
        }
        return getDynamicData(ds, con, hook, sqlOverrides, properties);
    }
    
	private static Data getData_(Hook hook, Map<Object, Object> sqlOverrides)
	{
		// Query-over-collection Data never goes through DB2 detection or execution-mode checks.
		return new QueryOverCollectionData(getQocConnection(), hook, sqlOverrides);
	}
	

	
	private static Connection getDatabaseConnection(DataSource ds)
	{
		Connection con = null;
		try {
            // The connection is opened eagerly, before DB2 detection; a SQLException becomes error
            // 10003 with the original as cause. A null DataSource fails here with
            // NullPointerException.
            con = ds.getConnection();
		}
		catch (SQLException ex) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_CONN"),
                    ex, 10003);
		}
		return con;
	}
	
    private static Data getDB2DynamicData(DataSource ds, Connection connection, Hook hook, Map<Object, Object> sqlOverrides) {        
        // Reached for DB2 connections when the mode is null or DYNAMIC.
        DB2JdbcData data = new DB2JdbcData(connection, hook, sqlOverrides);
        assignLogger(data, ds, connection);
        return data;
    }
    
    private static Data getDB2DynamicData(DataSource ds, Connection connection, Hook hook, Map<Object, Object> sqlOverrides, Properties properties) {        
        DB2JdbcData data = new DB2JdbcData(connection, hook, sqlOverrides);
        assignLogger(data, ds, connection);
        return data;
    }
	
	private static Data getDynamicData(DataSource ds, Connection connection, Hook hook, Map<Object, Object> sqlOverrides) {
	    // Used for every connection not identified as DB2.
	    JdbcData data = new JdbcData(connection, hook, sqlOverrides);
	    assignLogger(data, ds, connection);
	    return data;
	}
	
	private static Data getDynamicData(DataSource ds, Connection connection, Hook hook, Map<Object, Object> sqlOverrides, Properties properties) {
        JdbcData data = new JdbcData(connection, hook, sqlOverrides);
        assignLogger(data, ds, connection);
        return data;
    }
	
	/**
	 * Builds the generated implementation of interfaceClass and binds it to data; the returned
	 * object is the same instance that holds data.
	 */
	private static <T> T getInstance(Class<T> interfaceClass, Data data)
	{
		BaseData baseData = null;
		T implementation = null;

		try
		{
			// The implementation is found by appending "Impl" to the interface's binary name, so
			// com.x.MyData loads com.x.MyDataImpl and a nested Outer$MyData loads
			// Outer$MyDataImpl. It is loaded through the interface's class loader inside a
			// privileged block and needs an accessible no-argument constructor.
			implementation = (T) AccessController.doPrivileged(
			    PrivilegedActionHelper.getClassForNameUseClassLoaderOfClass(interfaceClass.getName() + "Impl", true, interfaceClass))
			.newInstance();
			
			// The type check comes after construction, so a class that does not extend BaseData is
			// still instantiated before error 10007 is raised; the Data is attached only once the
			// cast succeeds.
			baseData = (BaseData) implementation;
			baseData.setData(data);
		}
		catch (PrivilegedActionException ex)
		{
			// Failures inside the privileged action arrive wrapped in PrivilegedActionException;
			// each failure kind keeps its own error code (10006, 10004, 10005, 10007) so they can
			// be told apart.
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(data, Messages.getText("ERR_INSTANTIATE", interfaceClass.getName() + "Impl."),
					ex, 10006);
		}
		catch (InstantiationException ex)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(data, Messages.getText("ERR_INSTANTIATE", interfaceClass.getName() + "Impl."),
					ex, 10004);
		}
		catch (IllegalAccessException ex)
		{
        	throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(data, Messages.getText("ERR_INSTANTIATE", interfaceClass.getName() + "Impl."),
					ex, 10005);
		}
		catch (ClassCastException ex)
		{
	        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(data, Messages.getText("ERR_IMPL_TYPECAST", interfaceClass.getName()),
	                ex, 10007);
		}
		return implementation;
	}
	
	private static <T> T getInstanceClosingOnFailure(Class<T> interfaceClass, Data data, Connection con)
	{
		try {
			return getInstance(interfaceClass, data);
		}
		catch (RuntimeException ex) {
			closeConnection(con);
			throw ex;
		}
	}
	
	private static void closeConnection(Connection con)
	{
		try {
			con.close();
		}
		catch (SQLException ex) {}
	}
	
	private static Connection getQocConnection()
	{
		Connection con = null;
		try {
			// Failure to obtain the query-over-collection connection becomes error 10008, distinct
			// from the 10003 used for DataSource connections.
			con = QueryOveryCollectionConnectionHelper.getConnection();
		}
		catch (SQLException ex) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_CONN"),
                    ex, 10008);
		}
		return con;
	}

	private static Data getStaticData(DataSource ds, Connection connection, Hook hook, Map<Object, Object> sqlOverrides) {        
	    // Reached only for DB2 connections with execution mode STATIC.
	    DB2StaticData data = new DB2StaticData(connection, hook, sqlOverrides);
	    assignLogger(data, ds, connection);
	    return data;
    }
	
	private static Data getStaticData(DataSource ds, Connection connection, Hook hook, Map<Object, Object> sqlOverrides, Properties properties) {        
        DB2StaticData data = new DB2StaticData(connection, hook, sqlOverrides);
        assignLogger(data, ds, connection);
        return data;
    }
}
