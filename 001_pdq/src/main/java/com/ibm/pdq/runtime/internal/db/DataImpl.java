/*
 * Implements the query, update and call entry points of GeneratorData as thin wrappers around
 * abstract methods whose names end in an underscore, which a concrete subclass supplies. Each
 * wrapper follows the same order: log entry, refuse the call if a heterogeneous batch is open
 * (update and single-statement updateMany do not check), build an inline StatementDescriptorImpl
 * for plain-SQL overloads or use the caller's descriptor, run the hook callbacks around the
 * delegate, then log exit. Shared state is read from the protected fields logger_, hook_ and
 * isHeteroBatch_. Row shaping is chosen by pairing MapRowHandler, a Class or a RowHandler with a
 * List or Iterator result handler.
 */
package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.ResultIterator;
import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.data.handlers.BaseCallHandler;
import com.ibm.pdq.runtime.data.handlers.IteratorResultHandler;
import com.ibm.pdq.runtime.data.handlers.ListResultHandler;
import com.ibm.pdq.runtime.data.handlers.MapRowHandler;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.UpdateManyException;
import com.ibm.pdq.runtime.generator.GeneratorData;
import com.ibm.pdq.runtime.handlers.CallHandler;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.metadata.StatementAttributes;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.statement.Hook;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DataImpl is a skeleton implementation. Some of the
 * decision making is done through implementing classes so abstract
 * methods are defined appropriately.
 */
public abstract class DataImpl implements GeneratorData
{
  /** Tracing and debugging */
  protected DataLogger logger_ = null;

  /** Statement overrides. */
  protected Map<Object, Object> sqlOverrides_;

  /** Hooks invoked before and after each statement. */
  protected Hook hook_;
  
  /** Heterogeneous Batch flag. */
  protected boolean isHeteroBatch_;

  /**
  * Construct a query result set from a statement descriptor
  *
  * @param sql The SQL String used for this implementation
  * @param statementDescriptor Statement metadata
  */
  protected abstract ResultSet queryResultsInternal_(String sql, StatementDescriptorImpl statementDescriptor, Object... parameters);

  /**
   * Wrap the raw result set in a logger, optionally
   *
   * @param sql The SQL string used to create a ResultSet
   * @param statementDescriptor Descriptor used when creating the ResultSet to log the information
   */
  protected abstract ResultSet queryResultsWrapped_(String sql, StatementDescriptorImpl statementDescriptor, Object... parameters);

  /**
   * Executes an inline update and returns its count; update(String, Object...) always passes null
   * for autoGenCols, which is what selects this int-returning overload over the generic one below.
   */
  protected abstract int update_(String[] autoGenCols, String sql, StatementDescriptorImpl statementDescriptor, Object... parameters);

  /**
   * Inline update that returns a value of autoGenType instead of a count; update(String, Class,
   * String[], Object...) passes its type and column names straight through, and the same column
   * names also go into the inline descriptor.
   */
  protected abstract <T> T update_(String sql, Class<T> autoGenType, String[] autoGenCols_, StatementDescriptorImpl statementDescriptor, Object... parameters);

  /**
   * Inline batch form. updateMany(String, Iterable) and updateMany(String, Iterator) pass an
   * iterator and a null array, while updateMany(String, T[]) passes a null iterator and the array,
   * so one argument carries the rows and the other is null.
   */
  protected abstract <T> int[] updateMany_(String sql, StatementDescriptorImpl statementDescriptor, Iterator<T> iterator, T[] arrayOfType);

  /**
   * Inline stored-procedure call taking a CallHandler; Java chooses between this and the
   * CallHandlerWithParameters form by the static type of the handler argument.
   */
  protected abstract <T> T call_(String sql, CallHandler<T> handler, StatementDescriptorImpl statementDescriptor, Object... parameters);

  /**
   * Counterpart of the previous call_ for a CallHandlerWithParameters handler, reached from
   * call(String, CallHandlerWithParameters, Object...).
   */
  protected abstract <T> T call_(String sql, CallHandlerWithParameters<T> handler, StatementDescriptorImpl statementDescriptor, Object... parameters);

  /**
   * Descriptor-driven update that also receives a caller object, reached from update(T,
   * StatementDescriptor, Object...) after the pre hook has run.
   */
  protected abstract <T> int update_(T param, StatementDescriptor statementDescriptor, Object... parameters);
  /**
   * Descriptor-driven update without a caller object, reached from update(StatementDescriptor,
   * Object...).
   */
  protected abstract <T> int update_(StatementDescriptor statementDescriptor, Object... parameters);
  /**
   * Descriptor-driven iterator query; the descriptor alone decides the row type, since no Class or
   * RowHandler is passed.
   */
  protected abstract <T> Iterator<T> queryIterator_(StatementDescriptor statementDescriptor, Object... parameters);
  /**
   * Descriptor-driven array query; returnType is passed so the implementation can build an array
   * of the right component type.
   */
  protected abstract <T> T[] queryArray_(StatementDescriptor statementDescriptor, Class<T> returnType, Object... parameters);
  /**
   * Descriptor-driven call whose result type is inferred from the caller's assignment.
   */
  protected abstract <T> T call_(StatementDescriptor statementDescriptor, Object... parameters);
  /**
   * Descriptor-driven single-row query, reached from queryFirst(StatementDescriptor, Object...).
   */
  protected abstract <T> T queryFirst_(StatementDescriptor statementDescriptor, Object... parameters);
  /**
   * Descriptor-driven list query, reached from queryList(StatementDescriptor, Object...).
   */
  protected abstract <T> List<T> queryList_(StatementDescriptor statementDescriptor, Object... parameters);
  /**
   * Descriptor-driven query returning the raw ResultSet, reached from
   * queryResults(StatementDescriptor, Object...).
   */
  protected abstract ResultSet queryResults_(StatementDescriptor statementDescriptor, Object... parameters);
  /**
   * Descriptor-driven batch; the three public updateMany(StatementDescriptor, ...) overloads each
   * put their argument in one of arrayOfParameters, iterator or iterable and pass null for the
   * other two.
   */
  protected abstract <T> int[] updateMany_(StatementDescriptor statementDescriptor, T[] arrayOfParameters, Iterator<T> iterator, Iterable<T> iterable);

  /**
   * Runs a batch of SQL strings that carry no parameters; this class calls it only from
   * updateMany(String...), and only when isHeteroBatch_ is false.
   */
  protected abstract <T> int[] updateManyHeterogeneous_(String... heterogeneousBatchSQL);

  /**
  * Internal unwrapped query method.
  *
  * @param sql The SQL preformatted SQL
  * @param resultHandler Strategy pattern used to handle the result from the JDBC
  * @param statementDescriptor Contains the original SQL and cached objects for PreparedStatements, etc. Via metadata
  * @param parameters User specified objects used when creating a prepared statement
  * @return Generic return type T. This supports lists, arrays, iterators, etc.
  */
  protected abstract <T> T queryInternal_(String sql, ResultHandler<T> resultHandler, StatementDescriptorImpl statementDescriptor, Object... parameters);

  /**
  * Internal wrapped query method.
  *
  * @param sql The SQL preformatted SQL
  * @param resultHandler Strategy pattern used to handle the result from the JDBC
  * @param statementDescriptor Contains the original SQL and cached objects for PreparedStatements, etc. Via metadata
  * @param parameters User specified objects used when creating a prepared statement
  * @return Generic return type T. This supports lists, arrays, iterators, etc.
  */
  protected abstract <T> T queryResultsWrappedImpl_(String sql, ResultHandler<T> resultHandler,
    StatementDescriptorImpl statementDescriptor, Object... parameters);

  /**
  * Builds inline statement descriptors for query methods with implicitly defined attributes.
  *
  * @param methodNameWithParamTypes String containing method name with the parameter types in the signature
  * @param sqlStatementAttributes Attributes for the statement
  * @param sql The SQL to build the statement descriptor for
  * @param parameters The parameters of the SQL statement
  */
  protected abstract StatementDescriptorImpl buildInlineStatementDescriptor_(String methodNameWithParamTypes,
    int[] sqlStatementAttributes, String sql, String[] columnNames, Object... parameters);

  /**
   * Runs inline SQL with a caller-supplied ResultHandler and returns whatever that handler builds.
   * The result comes through queryResultsWrappedImpl_, the same path the RowHandler overloads use,
   * whereas the Class and Map overloads go through queryInternal_.
   */
  @SuppressWarnings("unchecked")
  public <T> T query(String sql, ResultHandler<T> resultHandler, Object... parameters)
  {
    // logger_ starts null and only setLogger replaces it here, so tracing costs nothing until a
    // logger is set; enter and exit are both guarded the same way.
    if (logger_ != null) {
      logger_.enter(this, "query", sql, resultHandler, parameters); 
    }
    // Queries are refused while isHeteroBatch_ is set. The check comes before any descriptor is
    // built or hook called, so a rejected call leaves only the logged entry behind; each guard
    // passes its own numeric code to the factory.
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"query"}), null, 10429);
    }
    T results = null;
    // The signature text identifies this overload to the descriptor builder. The default attribute
    // array is used because this overload takes no result-set type, concurrency or holdability,
    // and the null is the column-name list, which only the generated-keys update supplies.
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "query(java.lang.String,com.ibm.pdq.runtime.handlers.ResultHandler<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    // The pre hook must run after the descriptor exists, because callHookPre reads the method name
    // and statement type from it.
    callHookPre(inlineStatementDescriptor, parameters);
    results = queryResultsWrappedImpl_(sql, resultHandler, inlineStatementDescriptor, parameters);
    // The post hook receives the handler's finished result before the logger records it on exit.
    callHookPost(inlineStatementDescriptor, results, parameters);
    if (logger_ != null) {
      logger_.exit(this, "query", results);
    }
    return results;
  }

  /**
   * Same flow as the previous query, except that the three JDBC result-set options are packed into
   * the descriptor by getStatementAttributesArray instead of the default array.
   */
  @SuppressWarnings("unchecked")
  public <T> T query(int resultSetType, int resultSetConcurrency, int resultSetHoldability,
    String sql, ResultHandler<T> resultHandler, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "query", resultSetType, resultSetConcurrency, resultSetHoldability, sql, resultHandler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"query"}), null, 10428);
    }
    T results = null;
    // The attribute array built from resultSetType, resultSetConcurrency and resultSetHoldability
    // is the only thing that differs from the default-attribute overload; sql and parameters are
    // handled identically.
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "query(java.util.Map<String,Integer>,java.lang.String,com.ibm.pdq.runtime.handlers.ResultHandler<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesArray(resultSetType, resultSetConcurrency, resultSetHoldability),
          sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    results = queryResultsWrappedImpl_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, results, parameters);
    if (logger_ != null) {
      logger_.exit(this, "query", results);
    }
    return results;
  }

  /**
   * Returns an iterator whose elements are rows that a MapRowHandler has turned into Map<String,
   * Object>. Nothing in this method closes the iterator, unlike the queryFirst overloads, which
   * close it after reading at most one row.
   */
  public Iterator<Map<String, Object>> queryIterator(String sql, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryIterator", sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryIterator"}), null, 10427);
    }
    Iterator<Map<String, Object>> mapIterator = null;
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryIterator(java.lang.String,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    // The row handler converts a single row; wrapping it in IteratorResultHandler makes the
    // overall result an Iterator of those maps rather than a list.
    MapRowHandler mapResultHandler = new MapRowHandler();
    IteratorResultHandler<Map<String, Object>> resultHandler = new IteratorResultHandler<Map<String, Object>>(mapResultHandler);
    mapIterator = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    // The post hook gets the iterator itself, before the caller has read any row from it.
    callHookPost(inlineStatementDescriptor, mapIterator, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryIterator", mapIterator);
    }
    return mapIterator;
  }

  /**
   * Map-row iterator like the previous overload, with the three result-set options recorded in the
   * descriptor's attribute array.
   */
  public Iterator<Map<String, Object>> queryIterator(int resultSetType, int resultSetConcurrency,
    int resultSetHoldability, String sql, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryIterator", resultSetType, resultSetConcurrency, resultSetHoldability, sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryIterator"}), null, 10426);
    }
    Iterator<Map<String, Object>> mapIterator = null;
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryIterator(java.util.Map<String,Integer>,java.lang.String,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesArray(resultSetType, resultSetConcurrency, resultSetHoldability),
          sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    MapRowHandler mapResultHandler = new MapRowHandler();
    IteratorResultHandler<Map<String, Object>> resultHandler = new IteratorResultHandler<Map<String, Object>>(mapResultHandler);
    mapIterator = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, mapIterator, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryIterator", mapIterator);
    }
    return mapIterator;
  }

  /**
   * Iterator of T where the IteratorResultHandler is built from returnType, so how each row
   * becomes a T is left to that handler; the query runs through queryInternal_.
   */
  public <T> Iterator<T> queryIterator(String sql, Class<T> returnType, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryIterator", sql, returnType, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryIterator"}), null, 10425);
    }
    Iterator<T> results = null;
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryIterator(java.lang.String,java.lang.Class<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    IteratorResultHandler<T> resultHandler = new IteratorResultHandler<T>(returnType);
    results = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, results, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryIterator", results);
    }
    return results;
  }

  /**
   * Class-typed iterator like the previous overload, but with caller-chosen result-set type,
   * concurrency and holdability in the descriptor.
   */
  public <T> Iterator<T> queryIterator(int resultSetType, int resultSetConcurrency,
    int resultSetHoldability, String sql, Class<T> returnType, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryIterator", resultSetType, resultSetConcurrency, resultSetHoldability, sql, returnType, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryIterator"}), null, 10424);
    }
    Iterator<T> results = null;
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryIterator(java.util.Map<String,Integer>,java.lang.String,java.lang.Class<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesArray(resultSetType, resultSetConcurrency, resultSetHoldability),
          sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    IteratorResultHandler<T> resultHandler = new IteratorResultHandler<T>(returnType);
    results = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, results, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryIterator", results);
    }
    return results;
  }

  /**
   * Iterator whose rows the caller's RowHandler maps; unlike the Class form, the query runs
   * through queryResultsWrappedImpl_.
   */
  public <T> Iterator<T> queryIterator(String sql, RowHandler<T> beanHandler,
    Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryIterator", sql, beanHandler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryIterator"}), null, 10423);
    }
    Iterator<T> results = null;
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryIterator(java.lang.String,com.ibm.pdq.runtime.handlers.RowHandler<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    IteratorResultHandler<T> resultHandler = new IteratorResultHandler<T>(beanHandler);
    results = queryResultsWrappedImpl_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, results, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryIterator", results);
    }
    return results;
  }

  /**
   * RowHandler iterator with the three result-set options folded into the descriptor; otherwise
   * identical to the previous overload.
   */
  public <T> Iterator<T> queryIterator(int resultSetType, int resultSetConcurrency,
    int resultSetHoldability, String sql, RowHandler<T> beanHandler, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryIterator", resultSetType, resultSetConcurrency, resultSetHoldability, sql, beanHandler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryIterator"}), null, 10422);
    }
    Iterator<T> results = null;
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryIterator(java.util.Map<String,Integer>,java.lang.String,com.ibm.pdq.runtime.handlers.RowHandler<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesArray(resultSetType, resultSetConcurrency, resultSetHoldability),
          sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    IteratorResultHandler<T> resultHandler = new IteratorResultHandler<T>(beanHandler);
    results = queryResultsWrappedImpl_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, results, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryIterator", results);
    }
    return results;
  }

  /**
   * Collects map rows into a list first, then copies them into an array whose length equals the
   * row count.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object>[] queryArray(String sql, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryArray", sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryArray"}), null, 10421);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryArray(java.lang.String,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    MapRowHandler mapResultHandler = new MapRowHandler();
    ListResultHandler<Map<String, Object>> resultHandler = new ListResultHandler<Map<String, Object>>(mapResultHandler);
    List<Map<String, Object>> list = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    // Array.newInstance(Map.class, n) makes a Map[] of exactly the list size, so toArray fills and
    // returns that same array: with 3 rows the result has length 3, and with 0 rows it is an empty
    // array rather than null.
    Map<String, Object>[] arrayOfMaps = (Map<String, Object>[])Array.newInstance(Map.class, list.size());
    arrayOfMaps = list.toArray(arrayOfMaps);
    callHookPost(inlineStatementDescriptor, arrayOfMaps, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryArray", arrayOfMaps);
    }
    return arrayOfMaps;
  }

  /**
   * Returns the rows as T[]. Reflection is needed because a generic T[] cannot be created with
   * new; with returnType Integer and 2 rows, Array.newInstance yields an Integer[2] that toArray
   * fills.
   */
  @SuppressWarnings("unchecked")
  public <T> T[] queryArray(String sql, Class<T> returnType, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryArray", sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryArray"}), null, 10420);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryArray(java.lang.String,java.lang.Class<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    ListResultHandler<T> resultHandler = new ListResultHandler<T>(returnType);
    List<T> list = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    T[] array = list.toArray((T[])Array.newInstance(returnType, list.size()));
    callHookPost(inlineStatementDescriptor, array, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryArray", array);
    }
    return array;
  }

  /**
   * The RowHandler maps the rows, so returnType is used only to give the array its component type;
   * the query itself runs through queryResultsWrappedImpl_.
   */
  @SuppressWarnings("unchecked")
  public <T> T[] queryArray(String sql, Class<T> returnType, RowHandler<T> beanHandler, Object... parameters)
  {
    T[] array = null;
    if (logger_ != null) {
      logger_.enter(this, "queryArray", sql, beanHandler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryArray"}), null, 10419);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryArray(java.lang.String,java.lang.Class<T>,com.ibm.pdq.runtime.handlers.RowHandler<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    ListResultHandler<T> resultHandler = new ListResultHandler<T>(beanHandler);
    List<T> list = queryResultsWrappedImpl_(sql, resultHandler, inlineStatementDescriptor, parameters);
    array = list.toArray((T[])Array.newInstance(returnType, list.size()));
    callHookPost(inlineStatementDescriptor, array, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryArray", array);
    }
    return array;
  }

  /**
   * Takes no Class argument, so the array's component type has to come from the rows themselves.
   */
  @SuppressWarnings("unchecked")
  @Deprecated
  public <T> T[] queryArray(String sql, RowHandler<T> beanHandler, Object... parameters)
  {
    T[] array = null;
    if (logger_ != null) {
      logger_.enter(this, "queryArray", sql, beanHandler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryArray"}), null, 10418);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryArray(java.lang.String,com.ibm.pdq.runtime.handlers.RowHandler<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    ListResultHandler<T> resultHandler = new ListResultHandler<T>(beanHandler);
    List<T> list = queryResultsWrappedImpl_(sql, resultHandler, inlineStatementDescriptor, parameters);
    // With no rows there is no element to take a class from, so array stays null and both the post
    // hook and the logger see null. With rows, the component type is the first row's runtime
    // class: if that row is a subclass S of T, a later row that is not an S makes toArray throw
    // ArrayStoreException, and a null first row throws NullPointerException.
    if (list.size() > 0) {
      array = list.toArray((T[])Array.newInstance(list.get(0).getClass(), list.size()));
    }
    callHookPost(inlineStatementDescriptor, array, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryArray", array);
    }
    return array;
  }

  /**
   * Builds the same map iterator as queryIterator and keeps only its first row through
   * returnFirstRow, which closes the iterator; zero rows give null.
   */
  public Map<String, Object> queryFirst(String sql, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryFirst", sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
          Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryFirst"}), null, 10417);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryFirst(java.lang.String,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    MapRowHandler mapResultHandler = new MapRowHandler();
    IteratorResultHandler<Map<String, Object>> resultHandler = new IteratorResultHandler<Map<String, Object>>(mapResultHandler);
    Iterator<Map<String, Object>> it = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    // returnFirstRow closes the iterator even when no row exists, so no open iterator escapes this
    // method.
    Map<String, Object> result = returnFirstRow(it);
    callHookPost(inlineStatementDescriptor, result, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryFirst", result);
    }
    return result;
  }

  /**
   * First row mapped to returnType, read from an iterator that is closed before the result reaches
   * the post hook.
   */
  public <T> T queryFirst(String sql, Class<T> returnType, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryFirst", sql, returnType, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryFirst"}), null, 10416);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryFirst(java.lang.String,java.lang.Class<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    IteratorResultHandler<T> resultHandler = new IteratorResultHandler<T>(returnType);
    Iterator<T> it = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    T result = returnFirstRow(it);
    callHookPost(inlineStatementDescriptor, result, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryFirst", result);
    }
    return result;
  }

  /**
   * First row mapped by the caller's RowHandler; the iterator comes from queryResultsWrappedImpl_,
   * matching the other RowHandler overloads.
   */
  public <T> T queryFirst(String sql, RowHandler<T> beanHandler, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryFirst", sql, beanHandler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryFirst"}), null, 10415);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryFirst(java.lang.String,com.ibm.pdq.runtime.handlers.RowHandler<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    IteratorResultHandler<T> resultHandler = new IteratorResultHandler<T>(beanHandler);
    Iterator<T> it = queryResultsWrappedImpl_(sql, resultHandler, inlineStatementDescriptor, parameters);
    T result = returnFirstRow(it);
    callHookPost(inlineStatementDescriptor, result, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryFirst", result);
    }
    return result;
  }

  /**
   * Materialises every map row into a List; the post hook and the caller receive the same list
   * object.
   */
  public List<Map<String, Object>> queryList(String sql, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryList", sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
          Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryList"}), null, 10414);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryList(java.lang.String,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    MapRowHandler mapResultHandler = new MapRowHandler();
    ListResultHandler<Map<String, Object>> resultHandler = new ListResultHandler<Map<String, Object>>(mapResultHandler);
    List<Map<String, Object>> list = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, list, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryList", list);
    }
    return list;
  }

  /**
   * List of rows mapped by a ListResultHandler built from returnType, through queryInternal_.
   */
  public <T> List<T> queryList(String sql, Class<T> returnType, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryList", sql, returnType, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryList"}), null, 10413);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryList(java.lang.String,java.lang.Class<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    ListResultHandler<T> resultHandler = new ListResultHandler<T>(returnType);
    List<T> list = queryInternal_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, list, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryList", list);
    }
    return list;
  }

  /**
   * List of rows mapped by the caller's RowHandler, through queryResultsWrappedImpl_.
   */
  public <T> List<T> queryList(String sql, RowHandler<T> beanHandler,
    Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryList", sql, beanHandler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryList"}), null, 10412);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryList(java.lang.String,com.ibm.pdq.runtime.handlers.RowHandler<T>,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    callHookPre(inlineStatementDescriptor, parameters);
    ListResultHandler<T> resultHandler = new ListResultHandler<T>(beanHandler);
    List<T> list = queryResultsWrappedImpl_(sql, resultHandler, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, list, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryList", list);
    }
    return list;
  }

  /**
   * Returns the ResultSet produced by queryResultsWrapped_ instead of feeding it to a
   * ResultHandler, so no rows are read here and nothing in this method closes it.
   */
  public ResultSet queryResults(String sql, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryResults", sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryResults"}), null, 10411);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryResults(java.lang.String,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesDefaultArray(), sql, null, parameters);
    ResultSet result = queryResultsWrapped_(sql, inlineStatementDescriptor, parameters);
    // The post hook receives the open ResultSet, before the caller reads from it.
    callHookPost(inlineStatementDescriptor, result, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryResults", result);
    }
    return result;
  }

  /**
   * Raw ResultSet with caller-chosen result-set type, concurrency and holdability recorded in the
   * descriptor's attribute array.
   */
  public ResultSet queryResults(int resultSetType, int resultSetConcurrency, int resultSetHoldability,
    String sql, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryResults", resultSetType, resultSetConcurrency, resultSetHoldability, sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryResults"}), null, 10410);
    }
    StatementDescriptorImpl inlineStatementDescriptor = buildInlineStatementDescriptor_(
        "queryResults(Map<String,Integer>,java.lang.String,java.lang.Object[])",
        com.ibm.pdq.runtime.internal.metadata.StatementAttributes.getStatementAttributesArray(resultSetType, resultSetConcurrency, resultSetHoldability),
          sql, null, parameters);
    ResultSet result = queryResultsWrapped_(sql, inlineStatementDescriptor, parameters);
    callHookPost(inlineStatementDescriptor, result, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryResults", result);
    }
    return result;
  }

  /**
   * Update methods have no isHeteroBatch_ guard, so unlike the queries they go ahead while a
   * heterogeneous batch is open; their descriptor is built with null attributes instead of the
   * default array.
   */
  public int update(String sql, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "update", sql, parameters); 
    }
    StatementDescriptorImpl statementDescriptor = buildInlineStatementDescriptor_(
        "update(java.lang.String,java.lang.Object[])", null, sql, null, parameters);
    callHookPre(statementDescriptor, parameters);
    // The leading null fills update_'s autoGenCols slot, which picks the int-returning overload;
    // the count then goes to the post hook and back to the caller.
    int retVal = update_(null, sql, statementDescriptor, parameters);
    callHookPost(statementDescriptor, retVal, parameters);
    if (logger_ != null) {
      logger_.exit(this, "update", retVal);
    }
    return retVal;
  }

  /**
   * Passes autoGenCols both to the descriptor builder (as its column-name list) and to update_,
   * which returns a value of returnType instead of an update count.
   */
  public <T> T update(String sql, Class<T> returnType, String[] autoGenCols, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "update", sql, returnType, autoGenCols, parameters); 
    }
    StatementDescriptorImpl statementDescriptor = buildInlineStatementDescriptor_(
        "update(java.lang.String,java.lang.Class<T>,java.lang.String[],java.lang.Object[])", null, sql, autoGenCols, parameters);
    callHookPre(statementDescriptor, parameters);
    T retVal = update_(sql, returnType, autoGenCols, statementDescriptor, parameters);
    callHookPost(statementDescriptor, retVal, parameters);
    if (logger_ != null) {
      logger_.exit(this, "update", retVal);
    }
    return retVal;
  }

  /**
   * The Iterable itself goes to the descriptor builder as its only varargs parameter, while the
   * rows reach updateMany_ through params.iterator(); a null Iterable therefore throws
   * NullPointerException at that call, after the pre hook has run.
   */
  public <T> int[] updateMany(String sql, Iterable<T> params)
  {
    if (logger_ != null) {
      logger_.enter(this, "updateMany", sql, params); 
    }
    StatementDescriptorImpl statementDescriptor = buildInlineStatementDescriptor_(
        "updateMany(java.lang.String,java.lang.Iterable<T>)", null, sql, null, params);
    // Casting null to Object makes Java pass a one-element array holding null, so the hook's
    // parameters array is never null here, but it carries no row data.
    callHookPre(statementDescriptor, (Object) null);
    int[] retVal = updateMany_(sql, statementDescriptor, params.iterator(), null);
    callHookPost(statementDescriptor, retVal, (Object) null);
    if (logger_ != null) {
      logger_.exit(this, "updateMany", retVal);
    }
    return retVal;
  }

  /**
   * Array form of the inline batch. The descriptor builder receives only a null parameter, and the
   * array goes to updateMany_ in its array slot.
   */
  @SuppressWarnings("unchecked")
  public <T> int[] updateMany(String sql, T[] params)
  {
    if (logger_ != null) {
      logger_.enter(this, "updateMany", sql, params); 
    }
    StatementDescriptorImpl statementDescriptor = buildInlineStatementDescriptor_(
        "updateMany(java.lang.String,T[])", null, sql, null, (Object) null);
    // Wrapping in new Object[]{params} stops Java spreading a T[] of reference type across the
    // varargs, so the pre hook sees one parameter that is the whole array; the post hook still
    // gets a lone null.
    callHookPre(statementDescriptor, new Object[] {params}); 
    int[] retVal = updateMany_(sql, statementDescriptor, null, params);
    callHookPost(statementDescriptor, retVal, (Object) null);
    if (logger_ != null) {
      logger_.exit(this, "updateMany", retVal);
    }
    return retVal;  
  }

  /**
   * Iterator form of the inline batch: the iterator goes to both the descriptor builder and
   * updateMany_, while the hooks see only a null parameter.
   */
  public <T> int[] updateMany(String sql, Iterator<T> params)
    throws UpdateManyException
  {
    if (logger_ != null) {
      logger_.enter(this, "updateMany", sql, params); 
    }
    StatementDescriptorImpl statementDescriptor = buildInlineStatementDescriptor_(
        "updateMany(java.lang.String,java.util.Iterator<T>)", null, sql, null, params);
    callHookPre(statementDescriptor, (Object) null);
    int[] retVal = updateMany_(sql, statementDescriptor, params, null);
    callHookPost(statementDescriptor, retVal, (Object) null);
    if (logger_ != null) {
      logger_.exit(this, "updateMany", retVal);
    }
    return retVal;
  }

  /**
   * Runs a stored-procedure call whose output the caller's CallHandler turns into T; like the
   * queries, it is refused during a heterogeneous batch.
   */
  public <T> T call(String sql, CallHandler<T> handler, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "call", sql, handler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"call"}), null, 10409);
    }
    StatementDescriptorImpl statementDescriptor = buildInlineStatementDescriptor_(
        "call(java.lang.String,com.ibm.pdq.runtime.handlers.CallHandler<T>,java.lang.Object[])", null, sql, null, parameters);
    callHookPre(statementDescriptor, parameters);
    T result = call_(sql, handler, statementDescriptor, parameters);
    callHookPost(statementDescriptor, result, parameters);
    if (logger_ != null) {
      logger_.exit(this, "call", result);
    }
    return result;
  }

  /**
   * Same as the previous call but with a CallHandlerWithParameters; the overload of call_ is fixed
   * by the handler's static type.
   */
  public <T> T call(String sql, CallHandlerWithParameters<T> handler, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "call", sql, handler, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"call"}), null, 10408);
    }
    StatementDescriptorImpl statementDescriptor = buildInlineStatementDescriptor_(
        "call(java.lang.String,com.ibm.pdq.runtime.handlers.CallHandlerWithParameters<T>,java.lang.Object[])", null, sql, null, parameters);
    callHookPre(statementDescriptor, parameters);
    T result = call_(sql, handler, statementDescriptor, parameters);
    callHookPost(statementDescriptor, result, parameters);
    if (logger_ != null) {
      logger_.exit(this, "call", result);
    }
    return result;
  }
  
  /**
   * Convenience call that supplies a new BaseCallHandler itself, so the caller gets a
   * StoredProcedureResult without writing a handler.
   */
  public StoredProcedureResult call(String sql, Object... parameters) 
  {
    if (logger_ != null) {
      logger_.enter(this, "call", sql, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"call"}), null, 10407);
    }
    StatementDescriptorImpl statementDescriptor = buildInlineStatementDescriptor_(
        "call(java.lang.String,java.lang.Object[])", null, sql, null, parameters);
    callHookPre(statementDescriptor, parameters);
    // T in call_ is inferred from the assignment target, so the value produced through
    // BaseCallHandler is typed as StoredProcedureResult here.
    StoredProcedureResult result = call_(sql, new BaseCallHandler(), statementDescriptor, parameters);
    callHookPost(statementDescriptor, result, parameters);
    if (logger_ != null) {
      logger_.exit(this, "call", result);
    }
    return result;
  }

  /**
   * Descriptor overloads skip buildInlineStatementDescriptor_ and hand the caller's descriptor
   * straight to the hooks and the delegate; like the inline updates, this one has no batch guard.
   */
  public <T> int update(T returnObject, StatementDescriptor statementDescriptor, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "update", returnObject, statementDescriptor, parameters); 
    }
    callHookPre(statementDescriptor, parameters);
    int updateCount = update_(returnObject, statementDescriptor, parameters);
    callHookPost(statementDescriptor, updateCount, parameters);
    if (logger_ != null) {
      logger_.exit(this, "update", updateCount);
    }
    return updateCount;
  }

  /**
   * Descriptor-driven iterator; the hooks receive the caller's descriptor, and the returned
   * iterator is left open for the caller.
   */
  public <T> Iterator<T> queryIterator(StatementDescriptor statementDescriptor,
    Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryIterator", statementDescriptor, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryIterator"}), null, 10406);
    }
    callHookPre(statementDescriptor, parameters);
    Iterator<T> resultValue = queryIterator_(statementDescriptor, parameters);
    callHookPost(statementDescriptor, resultValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryIterator", resultValue);
    }
    return resultValue;
  }

  /**
   * Descriptor-driven update without a caller object; no batch guard, and the count passes through
   * the post hook unchanged.
   */
  public int update(StatementDescriptor statementDescriptor, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "update", statementDescriptor, parameters); 
    }
    callHookPre(statementDescriptor, parameters);
    int returnValue = update_(statementDescriptor, parameters);
    callHookPost(statementDescriptor, returnValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "update", returnValue);
    }
    return returnValue;
  }

  /**
   * Descriptor-driven array query; returnType goes to queryArray_ and is not otherwise used here.
   */
  public <T> T[] queryArray(StatementDescriptor statementDescriptor, Class<T> returnType, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryArray", statementDescriptor, returnType, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryArray"}), null, 10405);
    }
    callHookPre(statementDescriptor, parameters);
    T[] returnValue = queryArray_(statementDescriptor, returnType, parameters);
    callHookPost(statementDescriptor, returnValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryArray", returnValue);
    }
    return returnValue;
  }

  /**
   * Descriptor-driven call; the generic result is passed to the post hook and returned as T
   * without any check.
   */
  public <T> T call(StatementDescriptor statementDescriptor, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "call", statementDescriptor, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"call"}), null, 10404);
    }
    callHookPre(statementDescriptor, parameters);
    T returnValue = call_(statementDescriptor, parameters);
    callHookPost(statementDescriptor, returnValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "call", returnValue);
    }
    return returnValue;
  }

  /**
   * Descriptor-driven single-row query; how the iterator is closed is left to queryFirst_, since
   * returnFirstRow is not used on this path.
   */
  public <T> T queryFirst(StatementDescriptor statementDescriptor, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryFirst", statementDescriptor, parameters); 
    }
    if (isHeteroBatch_) {
       throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
            Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryFirst"}), null, 10403);
    }
    callHookPre(statementDescriptor, parameters);
    T returnValue = queryFirst_(statementDescriptor, parameters);
    callHookPost(statementDescriptor, returnValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryFirst", returnValue);
    }
    return returnValue;
  }

  /**
   * Descriptor-driven list query; the result list goes straight to the post hook and the caller.
   */
  public <T> List<T> queryList(StatementDescriptor statementDescriptor, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryList", statementDescriptor, parameters); 
    }
    if (isHeteroBatch_) {
      // This guard uses the UpdateManyException factory, passing an empty int array and a null
      // int[][], rather than the runtime-exception factory the inline query guards use.
      throw ExceptionFactory.createUpdateManyExceptionForRuntimeOnly(this,
                Messages.getText("ERR_NOT_DURING_BATCH",  new Object[] {"queryList"}), null, 10402, new int[]{}, (int[][])null);
    }
    callHookPre(statementDescriptor, parameters);
    List<T> returnValue = queryList_(statementDescriptor, parameters);
    callHookPost(statementDescriptor, returnValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryList", returnValue);
    }
    return returnValue;
  }

  /**
   * Descriptor-driven raw ResultSet, returned open with the pre and post hooks around it.
   */
  public ResultSet queryResults(StatementDescriptor statementDescriptor, Object... parameters)
  {
    if (logger_ != null) {
      logger_.enter(this, "queryResults", statementDescriptor, parameters); 
    }
    if (isHeteroBatch_) {
      // Rejected through the same UpdateManyException factory as queryList, with an empty count
      // array and a null int[][].
      throw ExceptionFactory.createUpdateManyExceptionForRuntimeOnly(this,
                Messages.getText("ERR_NOT_DURING_BATCH", new Object[] {"queryResults"}), null, 10401, new int[]{}, (int[][])null);
    }
    callHookPre(statementDescriptor, parameters);
    ResultSet returnValue = queryResults_(statementDescriptor, parameters);
    callHookPost(statementDescriptor, returnValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "queryResults", returnValue);
    }
    return returnValue;  }

  /**
   * The T[] is passed directly as the hooks' varargs, so for a reference type T each element
   * becomes a separate hook parameter; updateMany_ receives the array in its first slot and null
   * for the other two.
   */
  public <T> int[] updateMany(StatementDescriptor statementDescriptor, T[] parameters)
    throws UpdateManyException
  {
    if (logger_ != null) {
      logger_.enter(this, "updateMany", statementDescriptor, parameters); 
    }
    callHookPre(statementDescriptor, parameters);
    int[] returnValue = updateMany_(statementDescriptor, parameters, null, null);
    callHookPost(statementDescriptor, returnValue, parameters); 
    if (logger_ != null) {
      logger_.exit(this, "updateMany", returnValue);
    }
    return returnValue;
  }

  /**
   * The Iterator becomes the hooks' single parameter, and it fills only the iterator slot of
   * updateMany_.
   */
  public <T> int[] updateMany(StatementDescriptor statementDescriptor, Iterator<T> parameters)
    throws UpdateManyException
  {
    if (logger_ != null) {
      logger_.enter(this, "updateMany", statementDescriptor, parameters); 
    }
    callHookPre(statementDescriptor, parameters);
    int[] returnValue = updateMany_(statementDescriptor, null, parameters, null);
    callHookPost(statementDescriptor, returnValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "updateMany", returnValue);
    }
    return returnValue;
  }

  /**
   * The Iterable becomes the hooks' single parameter and fills only the iterable slot; iteration
   * is left to updateMany_.
   */
  public <T> int[] updateMany(StatementDescriptor statementDescriptor, Iterable<T> parameters)
    throws UpdateManyException
  {
    if (logger_ != null) {
      logger_.enter(this, "updateMany", statementDescriptor, parameters); 
    }
    callHookPre(statementDescriptor, parameters);
    int[] returnValue = updateMany_(statementDescriptor, null, null, parameters);
    callHookPost(statementDescriptor, returnValue, parameters);
    if (logger_ != null) {
      logger_.exit(this, "updateMany", returnValue);
    }
    return returnValue;
  }

  /**
   * Reads at most one element, and the finally block closes the iterator even if hasNext or next
   * throws. The cast requires the iterator to be a ResultIterator; any other kind makes the
   * finally block throw ClassCastException.
   */
  private <T> T returnFirstRow(Iterator<T> it) {
    try{
      // Zero rows return null, so a caller cannot tell an empty result from a first row whose
      // mapped value is null.
      if(!it.hasNext()) {
        return null;
      } else {
        return it.next();
      }
    } finally {
      ((ResultIterator<?>)it).close();
    }
  }

  /**
   * Always throws; this implementation offers no Data object through getData.
   */
  public Data getData()
  {
    throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
        "Unsupported method 'getData()'.", null, 10095);
  }

  /**
   * Always throws, whatever signature string is passed.
   */
  public StatementDescriptor getStatementDescriptor(String methodNameWithParamType)
  {
    throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
        "Unsupported method 'getStatementDescriptor (" + "String" + ")'.", null, 10096);
  }

  /**
   * Returns whatever setLogger last stored, or null if tracing was never enabled.
   */
  public DataLogger getLogger() {
    return logger_;
  }

  /**
   * Setting null turns tracing off, because every query, update and call wrapper checks logger_
   * before logging.
   */
  public void setLogger(DataLogger logger) {
    this.logger_ = logger;
  }

  /**
   * Always throws; no Data instance can be attached to this implementation.
   */
  public void setData(Data data) {
    throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(this,
        "Unsupported method 'setData (" + "Data" + ")'.", null, 10097);

  }
  /**
   * Heterogeneous batch entry point. It refuses to run while isHeteroBatch_ is set, so batches
   * cannot nest, and it does no logging or hook calls before delegating to
   * updateManyHeterogeneous_.
   */
  public int[] updateMany(String... heterogeneousBatchSQL) 
  {
    if (isHeteroBatch_) {
      throw ExceptionFactory.createUpdateManyExceptionForRuntimeOnly(this,
                Messages.getText("ERR_NOT_DURING_BATCH2"), null, 10400, new int[]{}, (int[][])null);
    } else {
      return updateManyHeterogeneous_(heterogeneousBatchSQL);
    }
    
  }
  
  /**
   * No-op when hook_ is null. Otherwise pre receives the descriptor's
   * method-name-and-parameter-types string, this instance, the descriptor's statement type and the
   * parameters exactly as the caller's varargs delivered them.
   */
  private void callHookPre(StatementDescriptor statementDescriptor, Object... parameters) {
    if (null != hook_) {
      hook_.pre(statementDescriptor.getMethodNameAndParameterTypesString(), this, 
          statementDescriptor.getSqlStatementType(), parameters);
    } 
  }
  
  /**
   * Mirror of callHookPre that also passes the operation's result (a count, list, array, iterator
   * or ResultSet) between this instance and the statement type.
   */
  private void callHookPost(StatementDescriptor statementDescriptor, Object resultSet, Object... parameters) {
    if (null != hook_) {
      hook_.post(statementDescriptor.getMethodNameAndParameterTypesString(), this, resultSet, 
          statementDescriptor.getSqlStatementType(), parameters);
    } 
  }
}
