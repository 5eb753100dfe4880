/*
 * Stand-in for the callback that the database vendor's JDBC driver calls while it prepares
 * statements on a PDQConnection.
 */
package com.ibm.db2.jcc;

public interface PDQConnectionCallback {
}
