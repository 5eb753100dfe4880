/*
 * Stand-in for the bound-package type of the database vendor's JDBC driver.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;

public class SQLJPackage implements Cloneable {

	/**
	 * The package isolation number of a JDBC isolation level: 1 uncommitted read, 2 cursor
	 * stability (read committed), 3 read stability (repeatable read), 4 repeatable read
	 * (serializable); 2 for any other level.
	 */
	public static int getPackageIsolationNumber(int jdbcIsolation) {
		switch (jdbcIsolation) {
			case Connection.TRANSACTION_READ_UNCOMMITTED: return 1;
			case Connection.TRANSACTION_REPEATABLE_READ: return 3;
			case Connection.TRANSACTION_SERIALIZABLE: return 4;
			default: return 2;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
