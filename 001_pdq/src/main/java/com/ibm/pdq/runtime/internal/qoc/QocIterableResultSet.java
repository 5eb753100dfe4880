package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;

import java.security.PrivilegedActionException;
import java.sql.SQLException;

/**
 * Takes one iterator from the Iterable when constructed. A null Iterable passes a null iterator,
 * so no replay buffer is created.
 */
public class QocIterableResultSet extends QocIteratorResultSet implements VTICosting {

    /**
     * Need to use the type name as the key passed and also the a unique id for that type.
     * 
     * @param objs
     * @param typeName
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws PrivilegedActionException
     */
    public QocIterableResultSet(Iterable objs, String typeName) throws SQLException, ClassNotFoundException,
                                                                                              PrivilegedActionException {
        // internal using iterator.
        super(objs == null ? null : objs.iterator(), typeName);

    }

    public QocIterableResultSet(Iterable objs, String generatedMetadataClassToUse,
                                String javaTypeClassToCreateMetaDataTableFor) throws SQLException, ClassNotFoundException,
                                                                             PrivilegedActionException {
        super(objs == null ? null : objs.iterator(), generatedMetadataClassToUse, javaTypeClassToCreateMetaDataTableFor);
    }

}
