/*
 * Base of the generated implementation classes. It holds the Data given to setData and forwards
 * every Data and GeneratorData method to it; the GeneratorData methods reach it through a cast.
 * Its static helper builds the statement descriptors that generated code keeps for each method,
 * filling any statement attributes not given with their defaults. setData must run before any
 * forwarded call, because each one dereferences data_.
 */
package com.ibm.pdq.runtime.generator;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.HeterogeneousBatchKind;
import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.handlers.CallHandler;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.metadata.StatementAttributes;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the implementation class of an annotated interface (interface Foo, class FooImpl
 * extends BaseData implements Foo). DataFactory.getData(Foo.class, ...) creates the
 * implementation and hands it its Data; every Data method here runs on that Data.
 */
public abstract class BaseData implements GeneratorData {

	/** The statement attribute values that generated statement descriptors name. */
	protected static final int SINGLE_ROW_PARAMETERS = 1, MULTI_ROW_PARAMETERS = 2, NO_PARAMETERS = 3, SINGLE_ROW_RESULT = 4, MULTI_ROW_RESULT = 5,
			CONCUR_READ_ONLY = ResultSet.CONCUR_READ_ONLY, CONCUR_UPDATABLE = ResultSet.CONCUR_UPDATABLE,
			HOLD_CURSORS_OVER_COMMIT = ResultSet.HOLD_CURSORS_OVER_COMMIT, CLOSE_CURSORS_AT_COMMIT = ResultSet.CLOSE_CURSORS_AT_COMMIT,
			TYPE_FORWARD_ONLY = ResultSet.TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE = ResultSet.TYPE_SCROLL_INSENSITIVE,
			TYPE_SCROLL_SENSITIVE = ResultSet.TYPE_SCROLL_SENSITIVE;

	/**
	 * Null until setData runs, so a forwarded call made before that throws NullPointerException.
	 */
	private Data data_;

	/**
	 * The descriptor of a generated method: attributes are {parameter type[, row type,
	 * concurrency, holdability, result set type]}, missing ones take their defaults; identifier,
	 * generationTime and collection name the package, section its statement.
	 */
	protected static StatementDescriptor createStatementDescriptor(String methodNameAndParameterTypes, String sql, int[] attributes,
			SqlStatementType statementType, String[] generatedKeyColumns, ParameterHandler parameterHandler, int[][] parameterMetaData,
			RowHandler rowHandler, int[][] resultSetMetaData, CallHandlerWithParameters callHandler, String identifier, long generationTime,
			String collection, int section) {
		// Starts from the full default attribute array and overwrites only its prefix. For
		// example, attributes {MULTI_ROW_PARAMETERS} changes slot 0 and keeps the default row
		// type, concurrency, holdability and result set type. An empty array keeps every default.
		int[] allAttributes = StatementAttributes.getStatementAttributesDefaultArray();
		System.arraycopy(attributes, 0, allAttributes, 0, attributes.length);
		// All other arguments pass through unchanged; the slot between the result set metadata and
		// the call handler is always given null by this helper.
		return new StatementDescriptorImpl(methodNameAndParameterTypes, sql, statementType, allAttributes, generatedKeyColumns, parameterHandler,
				parameterMetaData, rowHandler, resultSetMetaData, null, callHandler, identifier, generationTime, collection, section);
	}

	public Data getData() {
		return data_;
	}

	/**
	 * Replacing the Data later sends every following call, GeneratorData calls included, to the
	 * new Data; nothing is carried over from the old one.
	 */
	public void setData(Data data) {
		data_ = data;
	}

	/**
	 * A plain cast: the Data given to setData must also implement GeneratorData, or every
	 * GeneratorData method below throws ClassCastException.
	 */
	private GeneratorData generatorData() {
		return (GeneratorData) data_;
	}

	// Data

	public <T> T call(String sql, CallHandler<T> handler, Object... params) {
		return data_.call(sql, handler, params);
	}

	public <T> T call(String sql, CallHandlerWithParameters<T> handler, Object... params) {
		return data_.call(sql, handler, params);
	}

	public StoredProcedureResult call(String sql, Object... params) {
		return data_.call(sql, params);
	}

	/**
	 * Closes the Data itself, because this wrapper holds no resources of its own beyond data_.
	 */
	public void close() {
		data_.close();
	}

	public <T> T query(String sql, ResultHandler<T> handler, Object... params) {
		return data_.query(sql, handler, params);
	}

	/**
	 * type, concurrency and holdability take ResultSet constants, such as those declared above,
	 * and are passed through untouched.
	 */
	public <T> T query(int type, int concurrency, int holdability, String sql, ResultHandler<T> handler, Object... params) {
		return data_.query(type, concurrency, holdability, sql, handler, params);
	}

	/**
	 * Without a row class or handler, each row comes back as a Map<String, Object>, as the return
	 * type shows.
	 */
	public Iterator<Map<String, Object>> queryIterator(String sql, Object... params) {
		return data_.queryIterator(sql, params);
	}

	public Iterator<Map<String, Object>> queryIterator(int type, int concurrency, int holdability, String sql, Object... params) {
		return data_.queryIterator(type, concurrency, holdability, sql, params);
	}

	public <T> Iterator<T> queryIterator(String sql, Class<T> rowClass, Object... params) {
		return data_.queryIterator(sql, rowClass, params);
	}

	public <T> Iterator<T> queryIterator(int type, int concurrency, int holdability, String sql, Class<T> rowClass, Object... params) {
		return data_.queryIterator(type, concurrency, holdability, sql, rowClass, params);
	}

	public <T> Iterator<T> queryIterator(String sql, RowHandler<T> handler, Object... params) {
		return data_.queryIterator(sql, handler, params);
	}

	public <T> Iterator<T> queryIterator(int type, int concurrency, int holdability, String sql, RowHandler<T> handler, Object... params) {
		return data_.queryIterator(type, concurrency, holdability, sql, handler, params);
	}

	public ResultSet queryResults(String sql, Object... params) {
		return data_.queryResults(sql, params);
	}

	public ResultSet queryResults(int type, int concurrency, int holdability, String sql, Object... params) {
		return data_.queryResults(type, concurrency, holdability, sql, params);
	}

	public Map<String, Object> queryFirst(String sql, Object... params) {
		return data_.queryFirst(sql, params);
	}

	public <T> T queryFirst(String sql, Class<T> clazz, Object... params) {
		return data_.queryFirst(sql, clazz, params);
	}

	public <T> T queryFirst(String sql, RowHandler<T> handler, Object... params) {
		return data_.queryFirst(sql, handler, params);
	}

	public List<Map<String, Object>> queryList(String sql, Object... params) {
		return data_.queryList(sql, params);
	}

	public <T> List<T> queryList(String sql, Class<T> clazz, Object... params) {
		return data_.queryList(sql, clazz, params);
	}

	public <T> List<T> queryList(String sql, RowHandler<T> handler, Object... params) {
		return data_.queryList(sql, handler, params);
	}

	public Map<String, Object>[] queryArray(String sql, Object... params) {
		return data_.queryArray(sql, params);
	}

	/**
	 * The Class argument lets a typed T[] be created, which the generic type alone cannot do at
	 * runtime.
	 */
	public <T> T[] queryArray(String sql, Class<T> clazz, Object... params) {
		return data_.queryArray(sql, clazz, params);
	}

	public <T> T[] queryArray(String sql, Class<T> clazz, RowHandler<T> handler, Object... params) {
		return data_.queryArray(sql, clazz, handler, params);
	}

	/**
	 * The overload above, which also takes the row Class, covers the same case without the
	 * deprecation.
	 */
	@Deprecated
	public <T> T[] queryArray(String sql, RowHandler<T> handler, Object... params) {
		return data_.queryArray(sql, handler, params);
	}

	public int update(String sql, Object... params) {
		return data_.update(sql, params);
	}

	public <T> T update(String sql, Class<T> clazz, String[] generatedColumns, Object... params) {
		return data_.update(sql, clazz, generatedColumns, params);
	}

	/**
	 * The three updateMany row forms take the rows as an Iterable, an Iterator or an array, and
	 * each forwards unchanged.
	 */
	public <T> int[] updateMany(String sql, Iterable<T> rows) {
		return data_.updateMany(sql, rows);
	}

	public <T> int[] updateMany(String sql, Iterator<T> rows) {
		return data_.updateMany(sql, rows);
	}

	public <T> int[] updateMany(String sql, T[] rows) {
		return data_.updateMany(sql, rows);
	}

	/**
	 * Takes only SQL strings and no row argument, which keeps this overload apart from the generic
	 * forms above, which take one SQL string and its rows.
	 */
	public int[] updateMany(String... sql) {
		return data_.updateMany(sql);
	}

	/**
	 * Connection, transaction and logger calls act on the Data's state, since this object keeps
	 * nothing but the reference in data_.
	 */
	public Connection getConnection() {
		return data_.getConnection();
	}

	public void commit() {
		data_.commit();
	}

	public void rollback() {
		data_.rollback();
	}

	public void setAutoCommit(boolean autoCommit) {
		data_.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() {
		return data_.getAutoCommit();
	}

	public DataLogger getLogger() {
		return data_.getLogger();
	}

	/**
	 * Batch calls forward like the rest; HeterogeneousBatchKind currently has only the value
	 * heterogeneousNone__.
	 */
	public void startBatch(HeterogeneousBatchKind kind) {
		data_.startBatch(kind);
	}

	public HeterogeneousBatchKind getBatchKind() {
		return data_.getBatchKind();
	}

	public int[][] endBatch() {
		return data_.endBatch();
	}

	// GeneratorData

	public <T> int update(T returnObject, StatementDescriptor statementDescriptor, Object... parameters) {
		// The GeneratorData forms take a descriptor, such as one built by
		// createStatementDescriptor, instead of SQL text, and each goes through generatorData(),
		// so each depends on that cast succeeding.
		return generatorData().update(returnObject, statementDescriptor, parameters);
	}

	public int update(StatementDescriptor statementDescriptor, Object... parameters) {
		return generatorData().update(statementDescriptor, parameters);
	}

	public <T> Iterator<T> queryIterator(StatementDescriptor statementDescriptor, Object... parameters) {
		return generatorData().queryIterator(statementDescriptor, parameters);
	}

	public <T> T[] queryArray(StatementDescriptor statementDescriptor, Class<T> returnType, Object... parameters) {
		return generatorData().queryArray(statementDescriptor, returnType, parameters);
	}

	/**
	 * T is inferred from the caller's assignment and is not checked here; a mismatch shows up only
	 * where the result is used.
	 */
	public <T> T call(StatementDescriptor statementDescriptor, Object... parameters) {
		return generatorData().call(statementDescriptor, parameters);
	}

	public <T> T queryFirst(StatementDescriptor statementDescriptor, Object... parameters) {
		return generatorData().queryFirst(statementDescriptor, parameters);
	}

	public <T> List<T> queryList(StatementDescriptor statementDescriptor, Object... parameters) {
		return generatorData().queryList(statementDescriptor, parameters);
	}

	public ResultSet queryResults(StatementDescriptor statementDescriptor, Object... parameters) {
		return generatorData().queryResults(statementDescriptor, parameters);
	}

	public <T> int[] updateMany(StatementDescriptor statementDescriptor, T[] parameters) {
		return generatorData().updateMany(statementDescriptor, parameters);
	}

	public <T> int[] updateMany(StatementDescriptor statementDescriptor, Iterator<T> parameters) {
		return generatorData().updateMany(statementDescriptor, parameters);
	}

	public <T> int[] updateMany(StatementDescriptor statementDescriptor, Iterable<T> parameters) {
		return generatorData().updateMany(statementDescriptor, parameters);
	}

	/**
	 * Descriptor lookup by method name and parameter types is left entirely to the Data.
	 */
	public StatementDescriptor getStatementDescriptor(String methodNameWithParamTypes) {
		return generatorData().getStatementDescriptor(methodNameWithParamTypes);
	}
}
