package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;
import com.ibm.jqe.sql.vti.VTIEnvironment;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;

import java.security.PrivilegedActionException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QocIteratorResultSet extends QocBaseResultSet implements VTICosting {

    Object currentObj_;
    /**
     * Kept so next() can tell whether it is reading the source or replaying the buffer. It is the
     * same object only while reading the source.
     */
    Iterator originalItemsToQueryAgainst_; // original iterator. Use to closed state
    Iterator itemsToQueryAgainst_; // iterator
    /**
     * Holds every row read from the source so they can be replayed after close(). Rows stay
     * referenced for the life of this object.
     */
    ArrayList tempBuffer_; // buffer for close.
    private boolean iterConsumed_ = false; // end of iteration has been reached.
    /**
     * Nonzero while replaying, which stops rows being buffered twice.
     */
    private int closed_ = 0;

    /**
     * Need to use the type name as the key passed and also the a unique id for that type.
     * 
     * @param objs
     * @param typeName
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws PrivilegedActionException
     */
    public QocIteratorResultSet(Iterator objs, String typeName) throws SQLException, ClassNotFoundException,
                                                               PrivilegedActionException {
        // A null objs leaves both iterators and the buffer null, and close() then does nothing.
        super(typeName);
        if (objs != null) {
            itemsToQueryAgainst_ = objs;
            originalItemsToQueryAgainst_ = objs;
            tempBuffer_ = new ArrayList();
        }
    }

    public QocIteratorResultSet(Iterator objs, String generatedMetadataClassToUse,
                                String javaTypeClassToCreateMetaDataTableFor) throws SQLException, ClassNotFoundException,
                                                                             PrivilegedActionException {
        super(generatedMetadataClassToUse, javaTypeClassToCreateMetaDataTableFor);
        if (objs != null) {
            itemsToQueryAgainst_ = objs;
            originalItemsToQueryAgainst_ = objs;
            tempBuffer_ = new ArrayList();
        }

    }

    protected QocIteratorResultSet(List objs, String typeName) throws SQLException, ClassNotFoundException,
                                                                                           PrivilegedActionException {
        super(typeName);
        if (objs != null) {

            itemsToQueryAgainst_ = objs.iterator();
            originalItemsToQueryAgainst_ = itemsToQueryAgainst_;

            tempBuffer_ = new ArrayList();
        }
    }

    protected QocIteratorResultSet(List objs, String generatedMetadataClassToUse,
                                   String javaTypeClassToCreateMetaDataTableFor) throws SQLException, ClassNotFoundException,
                                                                                PrivilegedActionException {
        super(generatedMetadataClassToUse, javaTypeClassToCreateMetaDataTableFor);
        if (objs != null) {
            // in order for closed and be able to start at the begining again, we have to buffer
            // up everything. objects are not freed until this object is
            itemsToQueryAgainst_ = objs.iterator();
            originalItemsToQueryAgainst_ = itemsToQueryAgainst_;
            tempBuffer_ = new ArrayList();
        }
    }

    /**
     * The source iterator is neither closed nor discarded. Each call restarts reading from the
     * first buffered row.
     */
    public void close() throws SQLException {
        if (tempBuffer_ != null) {
            closed_ += 1;
            itemsToQueryAgainst_ = tempBuffer_.iterator(); // start processing from the tempBuffer not the iterator, as the
        } // iterator may not be close-able. If it is, close on
        // the iterator, but use the temp buffer.
    }

    /**
     * first call next() to get first.. Allowed to call again after complete by going back to first.
     * 
     * @throws SQLException
     */
    public boolean next() throws SQLException {
        // Rows read from the source are buffered only while closed_ is 0.
        if (itemsToQueryAgainst_ == null)
            return false;
        if (itemsToQueryAgainst_.hasNext()) {
            currentObj_ = itemsToQueryAgainst_.next();
            if (closed_ == 0)
                tempBuffer_.add(currentObj_);
            return true;
        } else {
            // When replay ends before the source is exhausted, reading resumes from the source
            // where it stopped. E.g. with A,B,C, read A, close, then next() gives A, B, C, and B
            // and C are buffered.
            if (iterConsumed_ == false && originalItemsToQueryAgainst_ != itemsToQueryAgainst_) {
                // iterator was closed.
                itemsToQueryAgainst_ = originalItemsToQueryAgainst_;
                // Reset so rows read from the source again go into the buffer.
                closed_ = 0;
                if (itemsToQueryAgainst_.hasNext()) {
                    currentObj_ = itemsToQueryAgainst_.next();
                    if (closed_ == 0)
                        tempBuffer_.add(currentObj_);
                    return true;
                }
            }
            // Once the source is exhausted, a later close() replays the whole buffer and never
            // switches back to it.
            iterConsumed_ = true;
            // caller can start again.
            return false;

        }
    }

    /**
     * do not support all methods, such as method that allows retrieving by name or absolute row.
     */
    public Object getObject(int i) throws SQLException {

        Object retval = null;
        try {
            retval = metadata_.returnColumnValueForObject(currentObj_, i);
            // Updated on every call so the typed getters and wasNull() report the latest column
            // read.
            wasNull_ = (retval == null);
        } catch (DataRuntimeException e) {
            throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly("Failed to obtain the value contained in column " + i + ".", e, 10021);
        }
        return retval;
    }

    /**
     * we do not know how long too initialize this object, so we must set to some long time,(100 sec?)
     */
    public double getEstimatedCostPerInstantiation(VTIEnvironment vtiEnv) throws SQLException {
        return 100000.0;
    }

    /**
     * we do not know how many rows are expected as it is unknown when the object is created, so we must guess high.
     */
    public double getEstimatedRowCount(VTIEnvironment vtiEnv) throws SQLException {
        return 10000.0;
    }

    /**
     * we can support multiple invocations.
     */
    public boolean supportsMultipleInstantiations(VTIEnvironment vtiEnv) throws SQLException {
        return true;
    }

}
