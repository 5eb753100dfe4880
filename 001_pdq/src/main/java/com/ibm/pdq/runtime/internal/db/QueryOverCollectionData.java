package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.runtime.exception.DataSQLException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.metadata.ParameterInfoArray;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.parser.QOCEscapeLexer;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.statement.Hook;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Class for Query Over Collection queries.
 */
public class QueryOverCollectionData extends JdbcData {   
    /**
     * Creates an object of type <code>QueryOverCollectionData</code>.
     * 
     * @param conn
     *          The JDBC connection used for the current query.
     * @param executionHook
     *          The Execution hook used for the current query.
     * @param sqlMap
     *          The sql Override Map given.
     */
    public QueryOverCollectionData(Connection conn, Hook executionHook, Map<Object, Object> sqlMap) {

        // Create an instance using the JdbcData constructor.
        super(conn, executionHook, sqlMap);

        // Set the global logger.
        setLogger(Log.getGlobalLogger());
    } // end QueryOverCollectionData (constructor)

    /**
     * Process the SQL query to get it ready for execution.
     * 
     * @param sd
     *          Statement Descriptor.
     * @param args
     *          The Parameter array.
     */
    @Override
    protected void processSql(StatementDescriptorImpl sd, Object... args) {


        // For QOC access only
        // args can not be null
        if (args == null) {
            // A null varargs array is rejected first because the scan below would fail on it. Code
            // 10124 marks this case, separate from 10125 for an argument list with no collection.
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                    Messages.getText("ERR_QOC_COLL_TYPE"), null, 10124);
        }

        // Only one argument has to be a collection. The scan stops at the first Iterable, Iterator
        // or array and leaves the rest unchecked. Null entries are skipped, so (null, 5) and an
        // empty argument list both end in error 10125.
        boolean foundArrayOrIterator = false;
        for (Object arg : args) {
            // If arg is either an Iterable, Iterator, or an array type then we should have a 
            // collection. Otherwise throw an exception.
            if (arg != null) {
                // isArray is also true for primitive arrays, so an int[] counts as a collection.
                if (arg instanceof Iterable || arg instanceof Iterator || arg.getClass().isArray()) {
                    foundArrayOrIterator = true;
                    break;
                }
            }
        }
        // No array or iterator found - exception.
        if (!foundArrayOrIterator) {
            // Thrown when no argument qualifies. The query, update and connection methods
            // overridden below all throw immediately, each with its own code from 10246 to 10256,
            // so none of them touches the connection.
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                    Messages.getText("ERR_QOC_COLL_TYPE"), null, 10125);
        }

        // Trace the original SQL if enabled
        if (logger_ != null) {
            // The original SQL is traced before parsing so that it is logged even when the parse
            // below fails.
            logger_.sqlOriginal(this, "processSQL", sd.getOriginalSql());
        }

        // Create a ParameterInfoArray instance and set it in the statementDescriptor
        sd.setMethodInfoArray(new ParameterInfoArray());
       
        // Parse the statement using our special version of the lexer.
        QOCEscapeLexer lexer = new QOCEscapeLexer(sd.getOriginalSql(), args);

        // parseSql fills the ParameterInfoArray installed just above, so that assignment must come
        // first. The dynamic SQL and statement type are set only after a successful parse.
        try {
            String javaCompatibleSQL = lexer.parseSql(sd.getMethodInfoArray());
            // Set the Dynamic string with the Java compatible SQL.
            sd.setDynamicSQL(javaCompatibleSQL);
            // Set the StatementType.
            sd.setSqlStatementType(lexer.getSqlStatementType());

        }
        catch (DataSQLException se) {
            // A parse failure is rethrown unchecked as error 10020, with the DataSQLException kept
            // as the cause. The descriptor then keeps the ParameterInfoArray set above, possibly
            // partly filled, and gets no dynamic SQL or statement type from this call.
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                    Messages.getText("ERR_PARSE_SQL", sd.getOriginalSql()), se, 10020);
        }
    } //end processSql

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL query String.
     * @param resultHandler
     *          A ResultHandler reference.
     * @param args
     *          The parameters.
     */
    @Override
    public <T> T query(String sql, ResultHandler<T> resultHandler, Object... args) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                Messages.getText("ERR_QOC_NOT_SUP", "query (String sql, ResultHandler<T> handler, Object... parameters)"), null,
                10246);
    } // end query

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL query String.
     * @param singleRowFactroy
     *          A RowHandler reference.
     * @param args
     *          The parameters.
     * 
     */
    @Override
    public <T> Iterator<T> queryIterator(String sql, RowHandler<T> singleRowFactroy, Object... args) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                Messages.getText("ERR_QOC_NOT_SUP", "queryIterator (String sql, RowHandler<T> singleRowFactory, Object... parameters)"), null,
                10247);
    } // end queryIterator

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL query String.
     * @param singleRowFactroy
     *          A RowHandler reference.
     * @param args
     *          The parameters.
     */
    @Override
    public <T> T[] queryArray(String sql, RowHandler<T> singleRowFactroy, Object... args) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this, Messages.getText("ERR_QOC_NOT_SUP",
                "queryArray (String sql, RowHandler<T> singleRowFactory, Object... parameters)"), null, 10248);

    } // end queryArray

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL query String.
     * @param singleRowFactroy
     *          A RowHandler reference.
     * @param args
     *          The parameters.
     */
    @Override
    public <T> T queryFirst(String sql, RowHandler<T> singleRowFactroy, Object... args) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                Messages.getText("ERR_QOC_NOT_SUP", "queryFirst (String sql, RowHandler<T> singleRowFactory, Object... parameters)"), null,
                10249);
    } // end queryFirst

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL query String.
     * @param singleRowFactroy
     *          A RowHandler reference.
     * @param args
     *          The parameters.
     */
    @Override
    public <T> List<T> queryList(String sql, RowHandler<T> singleRowFactroy, Object... args) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                Messages.getText("ERR_QOC_NOT_SUP", "queryList (String sql, RowHandler<T> singleRowFactory, Object... parameters)"), null,
                10250);
    } // end queryList


    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL query String.
     * @param args
     *          The parameters.
     */
    @Override
    public int update(String sql, Object... args) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                Messages.getText("ERR_QOC_NOT_SUP", "update (String sql, Object... parameters)"), null, 10251);
    } // end update

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL String.
     * @param returnClass
     *          The class of the returned object.
     * @param keyGeneratingColumnNames
     *          The names of the key generating columns.
     * @param args
     *          The parameters.
     */
    @Override
    public <T> T update(String sql, Class<T> returnClass, String[] keyGeneratingColumnNames, Object... args) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this, Messages.getText("ERR_QOC_NOT_SUP",
                "update (String sql, Class<T> returnClass, String[] columnNames, Object... parameters)"), null, 10252);
    } // end update

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL String.
     * @param statementDescriptor
     *          Statement Descriptor.
     * @param rowIterator
     *          The row iterator.
     * @param rowArray
     *          The row array.
     */
    @Override
    protected <T> int[] updateMany_(String sql, StatementDescriptorImpl statementDescriptor, Iterator<T> rowIterator, T[] rowArray) {

        // Not supported for QOC data
        throw ExceptionFactory
                .createDataRuntimeExceptionForRuntimeOnly(
                        this,
                        Messages.getText("ERR_QOC_NOT_SUP",
                                "updateMany_ (String sql, StatementDescriptorImpl stmtDesc, Iterator<T> rowIterator, T[] rowArray)"), null,
                        10253);
    } // end updateMany_

    /**
     * Not supported for query over collection data; always throws.
     */
    @Override
    public Connection getConnection() {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                Messages.getText("ERR_QOC_NOT_SUP", "getConnection ()"), null, 10254);
    } // end getConnection

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param sql
     *          The SQL query String.
     * @param args
     *          The parameters.
     * 
     */
    @Override
    public ResultSet queryResults(String sql, Object... args) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                Messages.getText("ERR_QOC_NOT_SUP", "queryResults (String sql, Object... parameters)"), null, 10255);

    } //end queryResults

    /**
     * Not supported for query over collection data; always throws.
     * 
     * @param conn
     *          The JDBC connection.
     */
    @Override
    public void setConnection(Connection conn) {

        // Not supported for QOC data
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
                Messages.getText("ERR_QOC_NOT_SUP", "setConnection (Connection conn)"), null, 10256);
    } // end setConnection

} // end class QueryOverCollectionData
