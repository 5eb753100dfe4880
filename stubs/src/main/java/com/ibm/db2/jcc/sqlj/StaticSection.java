/*
 * Stand-in for the static section class of the database vendor's JDBC driver: a numbered section
 * of a package, with the server's cursor name.
 */
package com.ibm.db2.jcc.sqlj;

import com.ibm.db2.jcc.SQLJPackage;
import com.ibm.db2.jcc.SQLJSection;

import java.io.Serializable;

public abstract class StaticSection implements SQLJSection, Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	protected SQLJPackage parentPackage;
	protected int sectionNumber;
	protected String serverCursorName;

	protected StaticSection(SQLJPackage parentPackage, int sectionNumber, int unused, String serverCursorName) {
		this.parentPackage = parentPackage;
		this.sectionNumber = sectionNumber;
		this.serverCursorName = serverCursorName;
	}

	public int getSectionNumber() {
		return sectionNumber;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
