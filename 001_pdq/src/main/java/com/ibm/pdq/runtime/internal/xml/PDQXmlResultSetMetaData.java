package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.internal.DataProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Contains the meta data about a result set as described or stored in an xml repository
 * file
 * 
 */
public class PDQXmlResultSetMetaData implements XmlExporter
{
    /**
     * Kept in result-set order: index 0 holds JDBC column 1.
     */
    private ArrayList<PDQXmlRSColumn> columns_;

    public PDQXmlResultSetMetaData()
    {
        columns_ = new ArrayList<PDQXmlRSColumn>();
    }

    /**
     * @return the columns
     */
    public ArrayList<PDQXmlRSColumn> getColumns()
    {
        return columns_;
    }

    public String[] getColumnNames()
    {
        // Null only after setColumns(null); an empty list gives an empty array.
        if (columns_ == null)
            return null;
        ArrayList<String> colNames = new ArrayList<String>();
        for (int i = 0; i < columns_.size(); i++) {
            colNames.add(columns_.get(i).getColumnName());
        }
        return colNames.toArray(new String[colNames.size()]);
    }
    
    /**
     * @param columns the columns to set
     */
    public void setColumns(ArrayList<PDQXmlRSColumn> columns)
    {
        this.columns_ = columns;
    }


    /**
     * Get the last column
     * 
     * @return
     */
    public PDQXmlRSColumn getLast()
    {
        // Requires at least one column; on an empty list ArrayList.get(-1) throws
        // IndexOutOfBoundsException.
        return columns_.get(columns_.size() - 1);
    }

    /**
     * Add a column
     * 
     * @param p
     */
    public void add(PDQXmlRSColumn p)
    {
        columns_.add(p);
    }

    /**
     * Convert to int array of data points
     * 0: jdbcType, 1: Precision, 2: Scale, 3: ccsid
     * 
     * @return
     */
    public int[][] toIntArray()
    {
        // No columns gives null rather than empty rows. Otherwise the layout is
        // data[field][column]: with 3 columns the array is 4 by 3, and data[3][2] is the ccsid of
        // the third column.
        int numParam = columns_.size();
        if (numParam == 0)
            return null;

        int[][] data = new int[4][];

        for (int i = 0; i < 4; i++)
            data[i] = new int[numParam];
        
        for (int i = 0; i < numParam; i++)
            data[0][i] = columns_.get(i).getJdbcType();
        for (int i = 0; i < numParam; i++)
            data[1][i] = columns_.get(i).getPrecision();
        for (int i = 0; i < numParam; i++)
            data[2][i] = columns_.get(i).getScale();
        for (int i = 0; i < numParam; i++)
            data[3][i] = columns_.get(i).getCcsid();
        
        return data;
    }

    /**
     * Initialize
     * 
     * @param pstmt
     * @throws SQLException
     */
    public void init(PreparedStatement pstmt) throws SQLException
    {
        // A null statement leaves the columns unchanged.
        if (pstmt == null)
            return;

        ResultSetMetaData rsmd = pstmt.getMetaData();

        // Without metadata or columns the method returns before the ccsid lookup, so nothing is
        // added.
        if ((rsmd == null) || (rsmd.getColumnCount() <= 0))
            return; // no metatdata

        int columnCount = rsmd.getColumnCount();
        // JDBC column indexes start at 1, while the list starts at 0.
        for (int i = 1; i <= columnCount; i++)
        {
            PDQXmlRSColumn col = new PDQXmlRSColumn();
            // The stored type is converted through XmlTags from the JDBC type and its type name,
            // not kept as the raw JDBC type.
            col.setJdbcType(XmlTags.getDB2TypeNumberFromJdbcType(rsmd.getColumnType(i), rsmd
                    .getColumnTypeName(i)));
            col.setPrecision(rsmd.getPrecision(i));
            col.setScale(rsmd.getScale(i));
            // The label is used rather than the name, so a column alias from the SQL is kept.
            col.setColumnName(rsmd.getColumnLabel(i));

            // Columns are appended, not replaced; calling init twice adds the columns again.
            columns_.add(col);
        }

        // Must run after the loop, because ccsids are matched to columns_ by position.
        initColumnsFromDB2ResultSetMetaData(pstmt);
    }

    private void initColumnsFromDB2ResultSetMetaData(PreparedStatement pstmt)
    {
        try // catches all exceptions
        {
            // Use reflection to get the ccsids of the result set columns
            Method m = getMethodByNameForClass(pstmt.getClass(), "getResultSetColumnMetaData", (Class[]) null); //$NON-NLS-1$
            // Called with no arguments; the lookup only succeeds when the driver's statement class
            // has this method.
            Object sqljColMetaData = m.invoke(pstmt);
            Field f = null;
            // getDeclaredField looks only at the runtime class itself, not at its superclasses.
            f = getDeclaredFieldForClass(sqljColMetaData.getClass(), "sqlCcsids"); //$NON-NLS-1$
            int[] sqlCcsids = (int[]) (int[]) f.get(sqljColMetaData);

            // Matched by position; a ccsid array longer than columns_ throws, and the catch below
            // then resets every ccsid.
            for (int i = 0; i < sqlCcsids.length; i++)
            {
                columns_.get(i).setCcsid(sqlCcsids[i]);
            }
        }
        catch (Exception ex)
        {
            // catches all reflection exceptions; execution goes on without ccsids,
            // also if the driver does not support this metadata
            for (int i = 0; i < columns_.size(); i++)
            {
                // Every column is reset to 0, including any that got a ccsid before the failure.
                columns_.get(i).setCcsid(0);
            }
            return;
        }
    }

    /**
     * Export to XML
     * 
     * @param indentSpace
     * @return
     */
    @Override
    public String getXml(int indentSpace)
    {
        // One child element per column, in list order.
        XmlBuf buf = new XmlBuf(indentSpace);

        // start tag
        buf.startElement("resultSetMetadata");

        // add all columns
        for (int i = 0; i < columns_.size(); i++)
        {
            buf.addBranch(columns_.get(i));
        }

        // close tag
        buf.endElement();

        return buf.toString();
    }


    private Method getMethodByNameForClass(final Class beanClass, final String name,
                                           final Class[] typeParms) throws PrivilegedActionException,
                                                                   SecurityException,
                                                                   NoSuchMethodException
    {
        // Under a security manager, the reflective lookup runs inside doPrivileged; otherwise it
        // is called directly.
        if (DataProperties.runningUnderSecurityManager_)
        {
            // Exceptions thrown by the action arrive wrapped in PrivilegedActionException.
            return AccessController.doPrivileged(getMethodWithParmsPriv(beanClass, name, typeParms));
        }
        else
        {
            return getMethodWithParmsNoSM(beanClass, name, typeParms);
        }
    }

    /**
     * Gets a public method with the given parameter types
     * 
     * @param beanClass
     * @param methodName
     * @param parmTypes
     * @return
     */
    private static Method getMethodWithParmsNoSM(Class beanClass, String methodName, Class[] parmTypes) throws SecurityException,
                                                                                                        NoSuchMethodException
    {

        // getMethod finds public methods only, including inherited ones.
        return beanClass.getMethod(methodName, parmTypes);
    }

    /**
     * Gets a PrivilegedExceptionAction to get a method with parms.
     * 
     * @param beanClass
     * @param methodName
     * @param parmTypes
     * @return the priv action
     */
    private static final PrivilegedExceptionAction<Method> getMethodWithParmsPriv(final Class beanClass, final String methodName, final Class[] parmTypes)
    {
        try
        {
            // Creating the action only captures the arguments; the lookup happens when
            // doPrivileged runs it.
            return new PrivilegedExceptionAction<Method>() {
                @Override
                public Method run() throws NoSuchMethodException
                {
                    return PDQXmlResultSetMetaData.getMethodWithParmsNoSM(beanClass, methodName, parmTypes);
                }
            };
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Get a declared field of a class
     * 
     * @param cls
     * @param fieldName
     * @return
     */
    private Field getDeclaredFieldForClass(final Class cls, final String fieldName) throws PrivilegedActionException,
                                                                                   SecurityException,
                                                                                   NoSuchFieldException
    {
        if (DataProperties.runningUnderSecurityManager_)
        {
            return AccessController.doPrivileged(getDeclaredFieldPriv(cls, fieldName));
        }
        else
        {
            return getDeclaredFieldNoSM(cls, fieldName);
        }
    }

    /**
     * Gets a declared field
     * 
     * @param cls
     * @param fieldName
     * @return
     */
    private static Field getDeclaredFieldNoSM(Class cls, String fieldName) throws SecurityException,
                                                                          NoSuchFieldException
    {

        return cls.getDeclaredField(fieldName);
    }

    /**
     * Gets a PrivilegedExceptionAction to get a declared field
     * 
     * @param cls
     * @param fieldName
     * @return the priv action
     */
    private static final PrivilegedExceptionAction<Field> getDeclaredFieldPriv(final Class cls,
                                                                               final String fieldName)
    {
        try
        {
            // As with the method action, the field lookup is deferred until doPrivileged runs it.
            return new PrivilegedExceptionAction<Field>() {
                @Override
                public Field run() throws NoSuchFieldException
                {
                    return PDQXmlResultSetMetaData.getDeclaredFieldNoSM(cls, fieldName);
                }
            };
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so the throwable is rethrown as is without being declared. The
     * return type lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        /*
         * T is a fake type and the checked exception is rethrown unchecked.
         */
        throw (T) thrown;
    }

}
