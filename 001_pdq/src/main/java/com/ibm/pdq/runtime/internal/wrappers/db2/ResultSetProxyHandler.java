/*
 * Wraps a DB2 driver ResultSet in a dynamic proxy whose invoke method intercepts close,
 * getCursorName, updateRow, insertRow and deleteRow and passes every other call to the physical
 * result set. Each call runs under a lock on the owning connection's physical connection, with
 * optional driver trace and logger enter/exit output. Positioned row changes take one of two
 * paths: when capture mode is 5 the driver performs the change and the SQL it prepared is recorded
 * into the static profile through capturePosUpdateStmt; otherwise the positioned SQL is matched to
 * a static section and the resulting prepared statement is handed to the driver and closed
 * afterwards. The proxy class and its interface list are cached in static fields filled by the
 * first constructor call, and getDelegateProxy builds the proxy inside a privileged action.
 */
package com.ibm.pdq.runtime.internal.wrappers.db2;

import com.ibm.db2.jcc.DB2ResultSet;
import com.ibm.db2.jcc.DBMetaData;
import com.ibm.db2.jcc.DBPreparedStatementInfoInterface;
import com.ibm.db2.jcc.DBProfilerResultSet;
import com.ibm.db2.jcc.SQLJPreparedStatement;
import com.ibm.db2.jcc.SQLJResultSet;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.db.db2.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileSection;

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
 * Acts both as the proxy's invocation handler and as the privileged action that getDelegateProxy
 * runs to create that proxy.
 */
public class ResultSetProxyHandler implements InvocationHandler, PrivilegedAction<Object>
{
    /**
     * Owning statement handler; its connectionProxyHandler_ supplies the lock, tracing, capture
     * and execution modes, and the static profile helper used below.
     */
    private PreparedStatementProxyHandler prepStmtProxyHandler_;
    private ResultSet physicalResultSet_;
    /**
     * Key used in staticCursorPositionUpdateMap_ lookups and recorded for capture; the constructor
     * falls back to cursorName_ when no static profile name is given.
     */
    protected String staticProfileCursorName_;
    protected String cursorName_;
    /**
     * True from construction for CONCUR_UPDATABLE cursors; getCursorName on a static statement
     * sets it true for this handler and false for every other handler listed under the same static
     * cursor name.
     */
    private boolean isCurrentForPosUpdate_;
    /**
     * Static, so shared by all handlers; filled once from the class of the first physical result
     * set seen, and every later proxy uses that class loader and interface list.
     */
    private static Class[] implementedInterfaces_ = null;
    private static Class proxyClass_ = null;
    /**
     * Read once from the driver at construction, which requires the physical result set to
     * implement SQLJResultSet.
     */
    private long queryInstanceId_;
    
    //defaults are TYPE_FORWARD_ONLY, CONCUR_READ_ONLY and HOLD_CURSORS_OVER_COMMIT
    protected int resultSetType_ = ResultSet.TYPE_FORWARD_ONLY;
    protected int resultSetConcurrency_ = ResultSet.CONCUR_READ_ONLY;
    protected int resultSetHoldability_ = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    
    /**
     * Throws before any other field is set when rs is null; a result set that is not an
     * SQLJResultSet fails at the cast below with a ClassCastException.
     */
    protected ResultSetProxyHandler(PreparedStatementProxyHandler prepStmtProxyHandler, ResultSet rs,
            int resultSetType, int resultSetConcurrency, int resultSetHoldability, String cursorName, String staticProfileCName) throws SQLException 
    {
        physicalResultSet_ = rs;
        checkForNullResultSet();
        prepStmtProxyHandler_ = prepStmtProxyHandler;
        resultSetType_ = resultSetType;
        resultSetConcurrency_ = resultSetConcurrency;
        resultSetHoldability_ = resultSetHoldability;
        cursorName_ = cursorName;
        // Example: cursorName "C1" with staticProfileCName null gives "C1" for both names.
        staticProfileCursorName_ = (staticProfileCName == null) ? cursorName : staticProfileCName;
        queryInstanceId_ = ((SQLJResultSet)physicalResultSet_).getQueryInstanceIdentifier();
         
        if(resultSetConcurrency_ == ResultSet.CONCUR_UPDATABLE)
            isCurrentForPosUpdate_ = true;
        
        // Only the first construction fills the caches; afterwards both are non-null and this
        // block is skipped.
        if(proxyClass_ == null || implementedInterfaces_ == null)
        {
            proxyClass_ = physicalResultSet_.getClass();
            implementedInterfaces_ = prepStmtProxyHandler.getConnectionProxyHandler().getAllImplementedInterfaces(proxyClass_);
        }
    }
    
    /**
     * Routes the five intercepted method names to this handler and reflects all others onto the
     * physical result set; void calls and intercepted methods other than getCursorName return
     * null.
     */
    public Object invoke(Object proxyObj, Method method, Object[] args) throws SQLException 
    {
        // Locking the physical connection serializes this proxy with the other proxies that share
        // the connection.
        synchronized (prepStmtProxyHandler_.connectionProxyHandler_.physicalConnection_)
        {
            Object retVal = null;
            String methodName = method.getName();
            try 
            {
                if(prepStmtProxyHandler_.connectionProxyHandler_.driverTraceOn_)
                    prepStmtProxyHandler_.connectionProxyHandler_.driverLogWriter_.println(ConnectionProxyHandler.tracePrefix_ + "[" + 
                            this + "][invoke] " + methodName + " enter...");
                if(prepStmtProxyHandler_.connectionProxyHandler_.logger_!=null) 
                    prepStmtProxyHandler_.connectionProxyHandler_.logger_.enter(this , "invoke: " + methodName, args);
                
                //close
                if(methodName.equals("close"))
                    close();
                
                //get cursor name for positioned update
                else if(methodName.equals("getCursorName"))
                    retVal = getCursorName();
                
                //for positioned update statements
                else if(methodName.equals("updateRow"))
                    updateRow();
                else if(methodName.equals("insertRow"))
                    insertRow();
                else if(methodName.equals("deleteRow"))
                    deleteRow();
                else
                    retVal = method.invoke(physicalResultSet_, args);
            } 
            catch (InvocationTargetException ite) 
            {
                // Driver failures from the reflected call arrive wrapped, so the target exception
                // is passed on as the cause under code 10450; intercepted methods throw their
                // SQLException directly and are not wrapped.
                throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Invocation Exception in Method: " + methodName + " Message:  " + ite.getMessage(), null, 
                        ite.getTargetException(), 10450);               
            } 
            catch (IllegalAccessException iae) 
            {
                throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Illegal Access Exception in Invoking Method: " + methodName + " Message: " + 
                        iae.getMessage(), null, iae, 10451);               
            }
            
            // Exit tracing and logging run only on a normal return; an exception skips them.
            if(prepStmtProxyHandler_.connectionProxyHandler_.driverTraceOn_)
                prepStmtProxyHandler_.connectionProxyHandler_.driverLogWriter_.println(ConnectionProxyHandler.tracePrefix_ + "[" + 
                        this + "][invoke] " + methodName + " exit...");
            if(prepStmtProxyHandler_.connectionProxyHandler_.logger_!=null) 
                prepStmtProxyHandler_.connectionProxyHandler_.logger_.exit(this , "invoke: " + methodName, retVal);
            
            return retVal;
        }        
    }
    
    /**
     * Raises code 10452 when no physical result set was given.
     */
    private void checkForNullResultSet() throws SQLException
    {
        if(physicalResultSet_ == null)
        {
            throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Invalid Operation: Underlying ResultSet is null...", null , 
                    null, 10452);
        }
    }
    
    protected ResultSet getUnderlyingResultSet()
    {
        return physicalResultSet_;
    }
    
    /**
     * Reports whether this cursor is the one marked for positioned update, as set by the
     * constructor or getCursorName.
     */
    protected boolean isCurrentForPositionUpdate()
    {
        return isCurrentForPosUpdate_;
    }
    
    
    /**
     * Runs run() through AccessController.doPrivileged, so proxy creation uses this class's own
     * privileges rather than the caller's.
     */
    public Object getDelegateProxy() 
    {
        return AccessController.doPrivileged(this);
    }

    /**
     * The caches are always set here, because a handler only exists after its constructor has
     * filled them.
     */
    public Object run() 
    {
        return Proxy.newProxyInstance(proxyClass_.getClassLoader(), implementedInterfaces_, this);
    }
    
    public long getQueryInstanceId()
    {
        return queryInstanceId_;
    }
    
    /**
     * Builds the key with the fixed forward-only, read-only, hold-over-commit values also used by
     * the lookup in getPosUpdatePrepStmt, and captures the statement only when the helper reports
     * it is not already captured; the whole check runs under a lock on the static profile helper.
     */
    private void capturePosUpdateStmt(DBMetaData dbMetaData, String sqlStr, String stmtType) throws SQLException
    {
        synchronized (prepStmtProxyHandler_.connectionProxyHandler_.getStaticProfileHelperInstance())
        {
            //generate key for stmt being executed..
            SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 
                    ResultSet.HOLD_CURSORS_OVER_COMMIT, null, null, 0);
            
            boolean stmtAlreadyCaptured = prepStmtProxyHandler_.connectionProxyHandler_.getStaticProfileHelperInstance().
                    determineIfStmtAlreadyCaptured(stmtKey, false);
            
            if(!stmtAlreadyCaptured)
            {   
                //Validate the input params and log non-conformance, if any
                if((stmtType.equals("UPDATE")) || (stmtType.equals("DELETE")))
                    prepStmtProxyHandler_.checkForExistenceOfRowsetAndLog(sqlStr, "updateRow", sqlStr);
                
                prepStmtProxyHandler_.connectionProxyHandler_.getStaticProfileHelperInstance().captureNonQueryStmt(prepStmtProxyHandler_.connectionProxyHandler_, 
                        sqlStr, dbMetaData, null, stmtKey, null, cursorName_, null, stmtType, false);
            }
        }
    }
    
    /**
     * Returns null for any execution mode other than 7 or 20; in mode 7 a missing static statement
     * raises code 10453, while mode 20 falls back to a dynamic positioned statement built for this
     * statement's static section.
     */
    private PreparedStatement getPosUpdatePrepStmt(String sql) throws SQLException
    {
        PreparedStatement ps = null;
    
        // For positioned update/delete statement, the cursor will always be TYPE_FORWARD_ONLY, CONCUR_READ_ONLY and hold cursors 
        int rsType = ResultSet.TYPE_FORWARD_ONLY;
        int rsConcurrency = ResultSet.CONCUR_READ_ONLY;
        int rsHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
        StaticProfileSection staticSection = null;
        
        //Retrieve the section and then get the static Prep statement... 
        if ((prepStmtProxyHandler_.connectionProxyHandler_.getExecutionMode() == 7) || (prepStmtProxyHandler_.connectionProxyHandler_.getExecutionMode() == 20))
        {                   
            // The ROWSET clause is stripped so the text matches the captured statement, which had
            // the same clause removed during capture; capturePhase false means no metadata is
            // touched, so null is passed.
            sql = removeRowsetFromSQL(sql, null, false);
            
            staticSection = prepStmtProxyHandler_.connectionProxyHandler_.getStaticSectionFromMap(sql, rsType, rsConcurrency, rsHoldability, null, null, 0);
            
            if (staticSection != null)
            {
                ps = prepStmtProxyHandler_.connectionProxyHandler_.getStaticPreparedStmtForSection(sql, staticSection);
            }
            
            if(ps == null)
            {
                if(prepStmtProxyHandler_.connectionProxyHandler_.getExecutionMode() == 7)
                {
                    throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, "Static Statement Not Found:'" + sql + "'", null , 
                            null, 10453);
                }else if(prepStmtProxyHandler_.connectionProxyHandler_.getExecutionMode() == 20)
                {
                    ps = prepStmtProxyHandler_.connectionProxyHandler_.getDynamicPosUpdateStmtForStaticCursor(sql, prepStmtProxyHandler_.staticSectionForThisStmt_);                    
                }
            }
        }
            
        return ps;
    }
    
    
    /**
     * The physical result set is closed first; if that throws, this handler stays registered under
     * its cursor name.
     */
    public void close() throws SQLException 
    {
        physicalResultSet_.close();
        prepStmtProxyHandler_.connectionProxyHandler_.staticCursorPositionUpdateMap_.removeRSProxyForCursor(cursorName_, this);
    }
    
    /**
     * For a static statement, marks this handler as current among all handlers sharing the static
     * cursor name and returns cursorName_ without asking the driver. Otherwise an updatable cursor
     * records its static profile name as the current positioned update cursor for capture before
     * the driver's name is returned.
     */
    private String getCursorName() throws SQLException 
    {
        if(prepStmtProxyHandler_.isStaticStmt())
        {
            List RSProxyList = prepStmtProxyHandler_.connectionProxyHandler_.staticCursorPositionUpdateMap_.getAllRSProxiesForCursor(staticProfileCursorName_);
            
            if(RSProxyList !=null)
            {
                ResultSetProxyHandler rxp = null;
                Iterator iter = RSProxyList.iterator();
                if(iter != null)
                {
                    while(iter.hasNext())
                    {
                        rxp = (ResultSetProxyHandler)iter.next();
                        
                        //if equals this , set the current flag to true else false...
                        if(rxp.equals(this))
                            rxp.isCurrentForPosUpdate_ = true;
                        else
                            rxp.isCurrentForPosUpdate_ = false;
                    }
                }
            }
            
            return cursorName_;
        }
        else 
        {
            //record this cursor as the current positioned update cursor for capture
            if(resultSetConcurrency_ == ResultSet.CONCUR_UPDATABLE)
                prepStmtProxyHandler_.connectionProxyHandler_.setCurrentPosUpdateCursorNameForCapture(staticProfileCursorName_);
            
            return physicalResultSet_.getCursorName();
        }
    }
    
    /**
     * In capture mode 5 the driver inserts the row first and its prepared insert is then captured
     * as INSERT, with no cursor name replacement or rowset removal. Otherwise selector 1 fetches
     * the positioned SQL, where updateRow uses 2 and deleteRow 3.
     */
    public void insertRow() throws SQLException
    {
        if (prepStmtProxyHandler_.connectionProxyHandler_.getCaptureMode() == 5)
        {
            physicalResultSet_.insertRow();
            
            //get the PreparedStatement Object from the prep stmt string and convert whatever is returned 
            //from that into a dyn profile entry... 
            DBPreparedStatementInfoInterface pstmtInfo = ((DB2ResultSet)physicalResultSet_).getPositionedInsertPrepStmt();

            String psString = pstmtInfo.getSQLString()[0];
            
            capturePosUpdateStmt(pstmtInfo.getDBParameterMetaData(), psString, "INSERT");
        }
        else
        {
            String sqlStr = ((DBProfilerResultSet)physicalResultSet_).getPositionedCursorSQLString(1);
            
            PreparedStatement ps = getPosUpdatePrepStmt(sqlStr);
            
            try
            {
                ((DBProfilerResultSet)physicalResultSet_).insertRow((SQLJPreparedStatement)ps);
            }
            finally
            {
                // Closed in a finally so the statement is released even when the driver's insert
                // throws; ps may be null in modes that found no statement.
                if(ps != null)
                    ps.close();
            }
        }
    }
    
    /**
     * Mirrors insertRow, but before capture the cursor name in the driver's SQL is replaced with
     * cursorName_ and the ROWSET clause is removed, with its parameter dropped from the metadata
     * count.
     */
    private void updateRow() throws SQLException
    {
        if(prepStmtProxyHandler_.connectionProxyHandler_.getCaptureMode() == 5)
        {
            physicalResultSet_.updateRow();
            
            //get the PreparedStatement Object from the prep stmt string and convert whatever is returned 
            //from that into a dyn profile entry... 
            DBPreparedStatementInfoInterface pstmtInfo = ((DB2ResultSet)physicalResultSet_).getPositionedUpdatePrepStmt();
            
            DBMetaData dbMetaData = pstmtInfo.getDBParameterMetaData();
            
            String psString = pstmtInfo.getSQLString()[0];
            
            //The following code will only remove ROWSET from the SQL Text for positioned update and positioned delete statements...
            String[] replacedSql = prepStmtProxyHandler_.replacePosUpdateCursorName(psString, cursorName_);
            psString = removeRowsetFromSQL(replacedSql[0], dbMetaData, true);
            
            capturePosUpdateStmt(dbMetaData, psString, "UPDATE");
        }
        else
        {
            String sqlStr = ((DBProfilerResultSet)physicalResultSet_).getPositionedCursorSQLString(2);
            
            PreparedStatement ps = getPosUpdatePrepStmt(sqlStr);
            
            try
            {
                ((DBProfilerResultSet)physicalResultSet_).updateRow((SQLJPreparedStatement)ps);
            }
            finally
            {
                // Released whether or not the driver's update succeeds.
                if(ps != null)
                    ps.close();
            }
        } 
    }
    
    /**
     * Same flow as updateRow, captured as DELETE in mode 5 and using positioned SQL selector 3
     * otherwise.
     */
    private void deleteRow() throws SQLException
    {
        if(prepStmtProxyHandler_.connectionProxyHandler_.getCaptureMode() == 5)
        {
            physicalResultSet_.deleteRow();
            
            //get the PreparedStatement Object from the prep stmt string and convert whatever is returned 
            //from that into a dyn profile entry... 
            DBPreparedStatementInfoInterface pstmtInfo = ((DB2ResultSet)physicalResultSet_).getPositionedDeletePrepStmt();
            
            DBMetaData dbMetaData = pstmtInfo.getDBParameterMetaData();
            
            String psString = pstmtInfo.getSQLString()[0];

            //The following code will only remove ROWSET from the SQL Text for positioned update and positioned delete statements...
            String[] replacedSql = prepStmtProxyHandler_.replacePosUpdateCursorName(psString, cursorName_);
            
            psString = replacedSql[0];
            
            psString = removeRowsetFromSQL(replacedSql[0], dbMetaData, true);
            
            capturePosUpdateStmt(dbMetaData, psString, "DELETE");
        }
        else 
        {
            String sqlStr = ((DBProfilerResultSet)physicalResultSet_).getPositionedCursorSQLString(3);
            
            PreparedStatement ps = getPosUpdatePrepStmt(sqlStr);
            
            try
            {
                ((DBProfilerResultSet)physicalResultSet_).deleteRow((SQLJPreparedStatement)ps);
            }
            finally
            {
                // Released whether or not the driver's delete succeeds.
                if(ps != null)
                    ps.close();
            }
        }
    }
    
    
    /**
     * Example: "UPDATE T SET A=? WHERE CURRENT OF C1 FOR ROW ? OF ROWSET" matches from the
     * whitespace before FOR, and the match becomes one space, giving "UPDATE T SET A=? WHERE
     * CURRENT OF C1 " with a trailing space. find is called once, so only the first occurrence is
     * replaced and appendTail copies the rest unchanged; the pattern is case-sensitive and
     * unmatched text is returned as is.
     */
    private String removeRowsetFromSQL(String sql, DBMetaData dbMetaData, boolean capturePhase) throws SQLException
    {
        /*
         * Removes the rowset clause from positioned update statement text
         * so that the sql text matches the static statement.
         * 
         * The pattern to search for is : 
         *   FOR ROW ? OF ROWSET
         * when found then replace it with " "...
         */
        Pattern pat1 = Pattern.compile("\\s*FOR\\s+ROW\\s+[?]\\s+OF\\s+ROWSET");
        
        Matcher m1 = pat1.matcher(sql);
        
        StringBuffer tempSB = new StringBuffer();
        
        if(m1.find()) //search for pattern in sql...
        {
            m1.appendReplacement(tempSB, " ");
            m1.appendTail(tempSB);
            
            //set the sql as the modified sql...
            sql = tempSB.toString();
            
            //If capturePhase is true, drop the parameter that belonged to the removed rowset clause from the count...
            if(capturePhase)
            {
                // The removed clause held one ? marker, so the parameter count drops by one;
                // capturePhase true therefore needs a non-null dbMetaData.
                dbMetaData.columns --;
            }
        }
        
        return sql;
    }
    
    @Override
    public String toString() {
        // Appends the physical result set's own string when one is present.
        return new String("ResultSetProxyHandler@" + Integer.toHexString(this.hashCode()) + (physicalResultSet_ == null ? "" : "[" + physicalResultSet_.toString() + "]"));
      } 
}
