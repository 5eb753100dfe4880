/*
 * Stand-in for the parameter or column description of the database vendor's JDBC driver.
 */
package com.ibm.db2.jcc;

public class DBMetaData extends SQLJColumnMetaData {

	public DBMetaData(int columns) {
		super(columns);
	}
}
