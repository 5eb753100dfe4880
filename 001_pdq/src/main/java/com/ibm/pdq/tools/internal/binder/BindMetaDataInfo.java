/*
 * Gathers what one package bind needs, from either a generated implementation class or an XML
 * statement set. That is the package identity, plus the bind text and host variables of each
 * statement that has a section number, held in parallel arrays. A caller gets a connection and
 * then calls one setMetaData method, which reads the database facts, validates and stores the
 * package, and builds the statements. Warnings collect here as the WarningsCollector.
 */
package com.ibm.pdq.tools.internal.binder;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.SQLJColumnMetaData;
import com.ibm.pdq.annotation.Metadata;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.PureQueryWarning;
import com.ibm.pdq.runtime.exception.WarningsCollector;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.xml.PDQXmlPackage;
import com.ibm.pdq.runtime.internal.xml.PDQXmlStatementSet;
import com.ibm.pdq.runtime.internal.xml.XmlTags;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.PossibleArgs;
import com.ibm.pdq.tools.internal.ToolsLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * What the binder binds as one package: collection, root package name, consistency token,
 * version, stored bind options, and per statement its section number, bind text and host
 * variables. It also holds what the database supports and the warnings of the bind.
 */
public class BindMetaDataInfo implements WarningsCollector {

	/**
	 * Position plus one is the isolation digit (UR 1, CS 2, RS 3, RR 4); both conversion methods
	 * depend on this order.
	 */
	private static final String[] ISOLATION_LEVELS = { "UR", "CS", "RS", "RR" };
	/** Package names are the root name plus one isolation digit, at most 8 characters. */
	private static final int MAX_ROOT_PACKAGE_NAME_LENGTH = 7;
	private static final int MAX_COLLECTION_NAME_LENGTH = 128;

	private String collectionName_;
	private String rootPkgName_;
	private byte[] consistencyToken_;
	private String packageVersion_;
	private String storedBindOptions_;
	/**
	 * Index i of these three arrays describes the same statement; setStatements always sizes them
	 * together.
	 */
	private int[] sectionNumbers_;
	private String[] bindStatements_;
	private SQLJColumnMetaData[] hostVariableInfo_;
	private boolean supportsCommentOnPackage_;
	private boolean supportsZosMRIFormat_;
	private List<PureQueryWarning> warnings_ = new ArrayList<PureQueryWarning>();

	/** Connects with the -url, -username and -password options; the connection does not auto-commit. */
	public DB2Connection getDB2ConnectionForBindAndUnsetAutoCommit(ArtifactOptionsSet artifactOptionsSet) {
		String url = artifactOptionsSet.getOption(Tool.BINDER, PossibleArgs.URL);
		try {
			// A connection that is not a DB2Connection is closed before the error is raised, so it
			// is not left open; that error, like any driver failure, becomes a tools exception
			// with code 10240.
			Connection connection = DriverManager.getConnection(url, artifactOptionsSet.getOption(Tool.BINDER, PossibleArgs.USERNAME),
					artifactOptionsSet.getOption(Tool.BINDER, PossibleArgs.PASSWORD));
			if (!(connection instanceof DB2Connection)) {
				connection.close();
				throw new SQLException("The driver of " + url + " can't bind packages");
			}
			// With auto-commit off, nothing done on this connection is committed until the caller
			// commits.
			connection.setAutoCommit(false);
			return (DB2Connection) connection;
		} catch (SQLException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_CONN"), e, 10240);
		}
	}

	/** Reads what the database supports: z/OS (version DSNxxxxx) takes the multi-row insert form and no package version in COMMENT ON PACKAGE. */
	public void setDatabaseMetaData(Connection connection) throws SQLException {
		DatabaseMetaData md = connection.getMetaData();
		String version = md.getDatabaseProductVersion();
		// A product version starting with DSN marks z/OS; the two flags are set as opposites, so
		// exactly one of them is true after this call.
		supportsZosMRIFormat_ = version != null && version.startsWith("DSN");
		supportsCommentOnPackage_ = !supportsZosMRIFormat_;
	}

	/**
	 * The package of a generated implementation class: its static fields marked @Metadata that hold
	 * statement descriptors. Without a connection (DBRM files) the database facts stay unset.
	 */
	public void setMetaData(String implClassName, DB2Connection connection, String toolsVersion) throws SQLException {
		// DBRM generation passes no connection, so both support flags keep their previous values.
		if (connection != null) {
			setDatabaseMetaData(connection);
		}
		ToolsLogger.getLogger().log(Level.FINER, "reading " + implClassName + " with tools version " + toolsVersion);
		List<StatementDescriptorImpl> descriptors = new ArrayList<StatementDescriptorImpl>();
		try {
			// Loading with initialization runs the class's static initializers before the fields
			// are read; field.get(null) is valid here because only static fields pass the check.
			Class<?> implClass = Class.forName(implClassName, true, Thread.currentThread().getContextClassLoader());
			for (Field field : implClass.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(Metadata.class)) {
					field.setAccessible(true);
					descriptors.add((StatementDescriptorImpl) field.get(null));
				}
			}
		} catch (ClassNotFoundException | IllegalAccessException | ClassCastException e) {
			// A @Metadata field that holds something other than a StatementDescriptorImpl fails
			// the cast and is reported like a missing class, with code 10243.
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_BIND_FAIL", implClassName), e, 10243);
		}
		// The collection, package name and token come from the first descriptor found, with null
		// version and bind options; with no such field the package stays as it was, yet empty
		// statement arrays are still set.
		if (!descriptors.isEmpty()) {
			StatementDescriptorImpl first = descriptors.get(0);
			setPackage(first.getCollection(), first.getPackageName(), first.getConsistencyToken(), null, null);
		}
		setStatements(descriptors);
	}

	/** The package of a statement set of an XML file. */
	public void setMetaData(PDQXmlStatementSet statementSet, DB2Connection connection) throws SQLException {
		setDatabaseMetaData(connection);
		PDQXmlPackage pkg = statementSet.getPackage();
		// The XML package stores its consistency token as a timestamp, which is converted to bytes
		// here; only this path carries a package version and stored bind options.
		setPackage(pkg.getCollectionName(), pkg.getPackageName(), StatementDescriptorImpl.timestampToBytes(pkg.getConsistencyToken()),
				pkg.getPackageVersion(), pkg.getBindOptions());
		setStatements(statementSet.getStatementDescriptorsForBinder());
	}

	private void setPackage(String collection, String rootPkgName, byte[] consistencyToken, String version, String bindOptions) {
		// Validation runs before any assignment, so a rejected name leaves all five package fields
		// unchanged.
		validateCollectionAndPackageNameLength(collection, rootPkgName);
		collectionName_ = collection;
		rootPkgName_ = rootPkgName;
		consistencyToken_ = consistencyToken;
		packageVersion_ = version;
		storedBindOptions_ = bindOptions;
	}

	/** Statements with a section number (1 or more) are bound; their ? markers become host variables. */
	private void setStatements(List<StatementDescriptorImpl> descriptors) {
		BindUtils parser = new BindUtils();
		List<StatementDescriptorImpl> bindable = new ArrayList<StatementDescriptorImpl>();
		for (StatementDescriptorImpl descriptor : descriptors) {
			// Sections of 0 or less are skipped and list order is kept, so sections 0, 1, 2 give
			// arrays of length two.
			if (descriptor.getSection() > 0) {
				bindable.add(descriptor);
			}
		}
		sectionNumbers_ = new int[bindable.size()];
		bindStatements_ = new String[bindable.size()];
		hostVariableInfo_ = new SQLJColumnMetaData[bindable.size()];
		for (int i = 0; i < bindable.size(); i++) {
			StatementDescriptorImpl descriptor = bindable.get(i);
			sectionNumbers_[i] = descriptor.getSection();
			// The final semicolon is stripped before the two BindUtils passes, which run in this
			// order; the result is the text bound for that section.
			String sql = BindLexer.removeFinalSemicolon(descriptor.getProcessedSql());
			bindStatements_[i] = parser.addIndicatorMarkers(parser.parseSQLTextForDB2(sql));
			hostVariableInfo_[i] = getHostVariables(descriptor.getParameterMetaData());
		}
	}

	/** Two host variables per parameter (value and indicator) from int[4][n] JDBC parameter metadata. */
	private static SQLJColumnMetaData getHostVariables(int[][] parameterMetaData) {
		// Row 0 holds JDBC types, row 1 precisions and row 2 scales, one column per parameter, and
		// null metadata gives no host variables. With three parameters there are six entries, and
		// parameter index 2 fills entries 4 and 5.
		int count = parameterMetaData == null ? 0 : parameterMetaData[0].length;
		SQLJColumnMetaData hostVariables = new SQLJColumnMetaData(2 * count);
		for (int i = 0; i < count; i++) {
			// The value entry takes the DB2 type number with its lowest bit set by | 1, and is
			// marked nullable.
			hostVariables.sqlTypes[2 * i] = XmlTags.getDB2TypeNumberFromJdbcType(parameterMetaData[0][i], null) | 1;
			hostVariables.sqlPrecisions[2 * i] = parameterMetaData[1][i];
			hostVariables.sqlScales[2 * i] = parameterMetaData[2][i];
			hostVariables.nullables[2 * i] = true;
			// The odd entry is the indicator, with a fixed type and a name made of ind@ plus the
			// 1-based parameter number, for example ind@3 for the third.
			hostVariables.sqlTypes[2 * i + 1] = 500;
			hostVariables.sqlNames[2 * i + 1] = "ind@" + (i + 1);
		}
		hostVariables.isDescribed = true;
		return hostVariables;
	}

	public boolean supportsCommentOnPackage() {
		return supportsCommentOnPackage_;
	}

	public boolean isSupportsZosMRIFormat() {
		return supportsZosMRIFormat_;
	}

	public boolean packageContainsStatementsToBind() {
		// False both before any setMetaData call, when the array is null, and when no descriptor
		// had a section above zero.
		return bindStatements_ != null && bindStatements_.length > 0;
	}

	public void validateCollectionAndPackageNameLength(String collection, String rootPkgName) {
		// A root name of 8 characters is rejected because the isolation digit would make a
		// 9-character package name; null names pass.
		if ((collection != null && collection.length() > MAX_COLLECTION_NAME_LENGTH)
				|| (rootPkgName != null && rootPkgName.length() > MAX_ROOT_PACKAGE_NAME_LENGTH)) {
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_BIND_PACKAGENAME", collection + "." + rootPkgName), null,
					10392);
		}
	}

	/** UR, CS, RS, RR (any case) give 1 to 4, the digit of the package name. */
	public int checkIsolationLevelOptionReturnNumericLevel(String isolationLevel) {
		for (int i = 0; i < ISOLATION_LEVELS.length; i++) {
			// The value is trimmed and compared ignoring case, so " cs " gives 2; an unknown value
			// throws with code 10065.
			if (ISOLATION_LEVELS[i].equalsIgnoreCase(isolationLevel.trim())) {
				return i + 1;
			}
		}
		throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_UNREC_OPTVAL", isolationLevel), null, 10065);
	}

	public String checkNumericLevelAndReturnIsolation(int level) {
		// Reverse of the method above: 3 gives RS, while 0 or 5 throw with the same code 10065.
		if (level < 1 || level > ISOLATION_LEVELS.length) {
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_UNREC_OPTVAL", level), null, 10065);
		}
		return ISOLATION_LEVELS[level - 1];
	}

	public List<PureQueryWarning> getWarnings() {
		return warnings_;
	}

	public void clearWarningsAndInitialize() {
		// A new list replaces the old one, so a list already returned by getWarnings keeps its
		// warnings.
		warnings_ = new ArrayList<PureQueryWarning>();
	}

	public void addWarning(PureQueryWarning warning) {
		warnings_.add(warning);
	}

	public String getCollectionName() {
		return collectionName_;
	}

	public void setCollectionName(String collectionName) {
		collectionName_ = collectionName;
	}

	public String getRootPkgName() {
		return rootPkgName_;
	}

	public void setRootPkgName(String rootPkgName) {
		rootPkgName_ = rootPkgName;
	}

	public byte[] getConsistencyToken() {
		return consistencyToken_;
	}

	public void setConsistencyToken(byte[] consistencyToken) {
		consistencyToken_ = consistencyToken;
	}

	public int[] getBindSectionNum() {
		return sectionNumbers_;
	}

	public void setSectionNumber(int[] sectionNumbers) {
		sectionNumbers_ = sectionNumbers;
	}

	public String[] getBindStatements() {
		return bindStatements_;
	}

	public void setBindStatements(String[] bindStatements) {
		bindStatements_ = bindStatements;
	}

	public SQLJColumnMetaData[] getHostVariableInfo() {
		return hostVariableInfo_;
	}

	public void setHostVariableInfo(SQLJColumnMetaData[] hostVariableInfo) {
		hostVariableInfo_ = hostVariableInfo;
	}

	public String getPackageVersion() {
		return packageVersion_;
	}

	public void setPkgVersion(String packageVersion) {
		packageVersion_ = packageVersion;
	}

	public String getStoredBindOptions() {
		return storedBindOptions_;
	}

	public void setStoredBindOptions(String storedBindOptions) {
		storedBindOptions_ = storedBindOptions;
	}
}
