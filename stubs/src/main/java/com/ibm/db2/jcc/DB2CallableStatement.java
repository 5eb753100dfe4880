/*
 * Stand-in for the callable statement type of the database vendor's JDBC driver.
 */
package com.ibm.db2.jcc;

import java.sql.CallableStatement;

public interface DB2CallableStatement extends DB2PreparedStatement, CallableStatement {
}
