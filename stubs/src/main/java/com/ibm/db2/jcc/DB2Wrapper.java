/*
 * Stand-in for the wrapper type of the database vendor's JDBC driver (a pooled or wrapped
 * connection that unwraps to the driver's own).
 */
package com.ibm.db2.jcc;

import java.sql.Wrapper;

public interface DB2Wrapper extends Wrapper {
}
