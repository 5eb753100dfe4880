/*
 * Abstract JQE table-function result set whose rows are Java objects. Subclasses such as
 * QocIteratorResultSet advance a current object and supply getObject, which must set wasNull_;
 * each typed getter here is built on getObject. Column layout comes from a
 * QOCResultSetMetaDataForJavaType chosen at construction. It is either a generated metadata class
 * or a reflective one built from a Java type name and cached across instances by that name. Typed
 * getters cast the column value directly, and the primitive getters substitute zero or false when
 * the column was null.
 */
package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;
import com.ibm.jqe.sql.vti.VTITemplate;
import com.ibm.pdq.runtime.exception.DataSQLException;
import com.ibm.pdq.runtime.generator.QOCResultSetMetaDataForJavaType;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;

abstract class QocBaseResultSet extends VTITemplate implements VTICosting {
    /**
     * Set by the subclass's getObject on each read; the primitive getters check it right after
     * calling getObject, and wasNull reports it, so it describes only the last column read.
     */
    protected boolean wasNull_ = false; // internal tracking to indicate that the entity was null.

    /**
     * Shared by all instances and keyed by Java type name. Hashtable synchronizes each get and
     * put, but the check-then-put in setMetaData is two steps. Two threads that miss at once may
     * each build metadata, and the later put replaces the earlier.
     */
    static Hashtable<String, QOCResultSetMetaDataForJavaType> vtiMetaDataCache = new Hashtable<String, QOCResultSetMetaDataForJavaType>();
    /**
     * Serves both getMetaData and the column-value lookups that subclasses make through
     * returnColumnValueForObject.
     */
    QOCResultSetMetaDataForJavaType metadata_;

    /**
     * Use the inner name to obtain the bean metadata.
     * 
     * @param nestedName
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws PrivilegedActionException
     */
    public QocBaseResultSet(String nestedName) throws SQLException, ClassNotFoundException,
                                                                  PrivilegedActionException {
        setMetaData(nestedName);
    }

    /**
     * Create the metadata based on the javaTypeClassToCreateMetaDataTableFor.
     * 
     * @param javaTypeClassToCreateMetaDataTableFor
     * @throws SQLException
     */
    public QocBaseResultSet(String generatedMetadataClassToUse, String javaTypeClassToCreateMetaDataTableFor) throws SQLException,
                                                                                                             ClassNotFoundException,
                                                                                                             PrivilegedActionException {
        // Prefers the thread class loader from VTIClassLoaderHelper; when that is null, the class
        // is loaded through the thread context class loader in a privileged action. A generated
        // metadata instance is not put into the cache.
        try {
            ClassLoader classLoader = VTIClassLoaderHelper.getCurrentThreadClassLoader();
            if (classLoader != null) {
                metadata_ = (QOCResultSetMetaDataForJavaType) Class.forName(generatedMetadataClassToUse, true, classLoader).newInstance();
            } else {
                Class cls = AccessController.doPrivileged(PrivilegedActionHelper.getClassForNameUseThreadContextClassLoader(generatedMetadataClassToUse));
                metadata_ = (QOCResultSetMetaDataForJavaType) cls.newInstance();
            }
        } catch (Exception e) { //use default
            // Any failure to load, instantiate or cast the generated class falls back to
            // reflective metadata for the Java type, so a missing generated class does not fail
            // construction.
            setMetaData(javaTypeClassToCreateMetaDataTableFor);
        }
    }

    private void setMetaData(String javaClassToCreateMetaDataTableFor) throws ClassNotFoundException, DataSQLException,
                                                                                                    PrivilegedActionException {
        // A cache hit skips class loading entirely. On a miss the type is loaded, with
        // initialization, through the same two loader routes, wrapped in
        // QocResultSetMetaDataForJavaTypeImpl and cached. ClassNotFoundException or
        // PrivilegedActionException propagates to the caller.
        metadata_ = vtiMetaDataCache.get(javaClassToCreateMetaDataTableFor);
        if (metadata_ == null) {
            ClassLoader classLoader = VTIClassLoaderHelper.getCurrentThreadClassLoader();
            if (classLoader != null) {
                metadata_ =
                            new QocResultSetMetaDataForJavaTypeImpl(Class.forName(javaClassToCreateMetaDataTableFor, true,
                                                                                  classLoader));
            } else {
                metadata_ =
                            new QocResultSetMetaDataForJavaTypeImpl(AccessController.doPrivileged(PrivilegedActionHelper.getClassForNameUseThreadContextClassLoader(javaClassToCreateMetaDataTableFor)));
            }
            vtiMetaDataCache.put(javaClassToCreateMetaDataTableFor, metadata_);
        }

    }

    /**
     * Returns the same metadata instance, which may be the cached one shared with other result
     * sets for the same type.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return metadata_;
    };

    /**
     * Reference-type getters return getObject's result cast, so a null column returns null, and a
     * value of another type throws ClassCastException.
     */
    public String getString(int i) throws SQLException {
        return (String) (getObject(i));

    }

    /**
     * Primitive getters read the value first so that wasNull_ is current. A null column yields 0;
     * otherwise the value must be an Integer.
     */
    public int getInt(int i) throws SQLException {
        Object retval = getObject(i);
        if (wasNull_)
            return 0;
        else
            return ((Integer) retval).intValue();

    }

    public byte[] getBytes(int i) throws SQLException {
        return (byte[]) (byte[]) getObject(i);
    }

    public short getShort(int i) throws SQLException {
        Object retval = getObject(i);
        if (wasNull_)
            return 0;
        else
            return ((Short) retval).shortValue();
    }

    /**
     * Accepts a Float or a Double value, widening a Float; any other type throws
     * ClassCastException.
     */
    public double getDouble(int i) throws SQLException {
        Object retval = getObject(i);
        if (wasNull_)
            return 0.0;
        else if (retval instanceof Float)
            return ((Float) retval).doubleValue();
        else
            return ((Double) retval).doubleValue();
    }

    public float getFloat(int i) throws SQLException {
        Object retval = getObject(i);
        if (wasNull_)
            return 0.0f;
        else
            return ((Float) retval).floatValue();
    }

    public boolean getBoolean(int i) throws SQLException {
        Object retval = getObject(i);
        if (wasNull_)
            return false;
        else
            return ((Boolean) retval).booleanValue();
    }

    public Timestamp getTimestamp(int i) throws SQLException {
        return (Timestamp) (getObject(i));

    }

    public Array getArray(int i) throws SQLException {
        return (Array) (getObject(i));
    }

    public boolean wasNull() throws SQLException {
        return wasNull_;
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {

        return (InputStream) (getObject(columnIndex));

    }

    /**
     * The scale argument is not applied; the stored BigDecimal is returned as it is.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {

        return (BigDecimal) (getObject(columnIndex));

    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {

        return (BigDecimal) (getObject(columnIndex));

    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {

        return (InputStream) (getObject(columnIndex));

    }

    public Blob getBlob(int i) throws SQLException {

        return (Blob) (getObject(i));

    }

    public byte getByte(int columnIndex) throws SQLException {
        Object retval = getObject(columnIndex);
        if (wasNull_)
            return 0;
        else
            return ((Byte) retval).byteValue();

    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {

        return (Reader) (getObject(columnIndex));

    }

    public Clob getClob(int i) throws SQLException {

        return (Clob) (getObject(i));

    }

    public Date getDate(int columnIndex) throws SQLException {

        return (Date) (getObject(columnIndex));

    }

    /**
     * Requires a Long value; an Integer is not widened and throws ClassCastException.
     */
    public long getLong(int columnIndex) throws SQLException {

        Object retval = getObject(columnIndex);
        if (wasNull_)
            return 0;
        else
            return ((Long) retval).longValue();
    }

    public Ref getRef(int i) throws SQLException {

        return (Ref) (getObject(i));

    }

    public Time getTime(int columnIndex) throws SQLException {

        return (Time) (getObject(columnIndex));

    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {

        return (InputStream) (getObject(columnIndex));

    }

    public URL getURL(int columnIndex) throws SQLException {

        return (URL) (getObject(columnIndex));

    }
}
