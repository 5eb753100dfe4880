/*
 * Stand-in for a section (one statement) of a bound package in the database vendor's JDBC driver.
 */
package com.ibm.db2.jcc;

import java.sql.SQLException;

public interface SQLJSection {

	int getSectionNumber();

	SQLJSection getPositionedUpdateSection() throws SQLException;

	void free();

	boolean isStatic();

	boolean isReservedPositionedUpdate();

	int getStaticStatementType();
}
