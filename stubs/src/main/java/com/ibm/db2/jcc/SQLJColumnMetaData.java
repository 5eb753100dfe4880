/*
 * Stand-in for the column (and host variable) description of the database vendor's JDBC driver:
 * parallel arrays, one entry per column, with database type codes in sqlTypes.
 */
package com.ibm.db2.jcc;

public class SQLJColumnMetaData {

	public int columns;
	public boolean isDescribed;
	public boolean[] nullables;
	public boolean[] isArray;
	public int[] sqlPrecisions;
	public int[] sqlScales;
	public int[] sqlTypes;
	public int[] sqlCcsids;
	public int[] sqlxUpdatables;
	public long[] sqlLengths;
	public String[] sqlNames;
	public String[] sqlLabels;
	public String[] sqlxRdbnams;
	public String[] sqlxSchemas;
	public String[] sqlxBasenames;
	public String[] sqlxNames;
	public short[] sqlxParmmodes;
	public short[] sqlxOptlcks;
	public short[] sqlUnnameds;

	/** Empty arrays for the given number of columns, to be filled in. */
	public SQLJColumnMetaData(int columns) {
		this(columns, new boolean[columns], new int[columns], new int[columns], new long[columns], new int[columns], new int[columns],
				new String[columns]);
		sqlLabels = new String[columns];
		isArray = new boolean[columns];
	}

	public SQLJColumnMetaData(int columns, boolean[] nullables, int[] sqlPrecisions, int[] sqlScales, long[] sqlLengths, int[] sqlTypes,
			int[] sqlCcsids, String[] sqlNames) {
		this.columns = columns;
		this.nullables = nullables;
		this.sqlPrecisions = sqlPrecisions;
		this.sqlScales = sqlScales;
		this.sqlLengths = sqlLengths;
		this.sqlTypes = sqlTypes;
		this.sqlCcsids = sqlCcsids;
		this.sqlNames = sqlNames;
		this.isArray = new boolean[columns];
	}
}
