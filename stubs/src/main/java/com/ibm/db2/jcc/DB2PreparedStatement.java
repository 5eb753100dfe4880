/*
 * Stand-in for the prepared statement type of the database vendor's JDBC driver.
 */
package com.ibm.db2.jcc;

import java.sql.PreparedStatement;

public interface DB2PreparedStatement extends PreparedStatement {
}
