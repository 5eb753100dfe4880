/*
 * Holds the description of one SQL statement bound to a method: its SQL text, statement type,
 * attribute codes, parameter and result-set metadata, handlers, and the package, collection,
 * section and consistency token that identify it. The two long constructors fill the
 * bound-statement fields and derive the eight-byte token from a generation time, either as raw
 * big-endian bytes or as readable characters; the short constructor records only the original SQL
 * and leaves the rest for setters. The attribute accessors read fixed positions of one int array
 * and fall back to JDBC defaults when the array is missing or short. Static helpers convert times
 * to and from eight-byte arrays and render those bytes as sixteen hex digits, which toString uses
 * to show the token.
 */
package com.ibm.pdq.runtime.internal.metadata;

import com.ibm.pdq.runtime.handlers.CallHandler;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;
import com.ibm.pdq.runtime.handlers.ParameterHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.db.JdbcData;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StatementDescriptorImpl implements StatementDescriptor {

  private String methodNameAndParameterTypesString_;
  private String originalSql_;
  private String processedSql_;
  private SqlStatementType sqlStatementType_;
  /**
   * Positional codes read by the accessors below: index 0 marks multi-row parameters, 1 the result
   * shape, 2 concurrency, 3 holdability and 4 result-set type.
   */
  private int[] statementAttributes_;
  private int[][] parameterMetaData_;
  private int[][] resultSetMetaData_;
  private String[] resultSetMetaDataColNames_;
  private String[] columnNames_;
  private RowHandler rowHandler_;
  private CallHandler callHandler_;
  private CallHandlerWithParameters callHandlerWithParameters_;
  private ParameterHandler parameterHandler_;
  private ParameterInfoArray parameterInfoArray_;
  /**
   * Taken from the methodIndex constructor argument.
   */
  private int section_;
  /**
   * Taken from the interfaceName constructor argument.
   */
  private String packageName_;
  /**
   * Eight bytes from either constructor that takes a generation time; stays null after the short
   * constructor until setConsistencyToken is called.
   */
  private byte[] consistencyToken_;
  private String collection_;
  private JdbcData.InputParameterType[] parameterTypeinMethod_;

  /**
   * Creates a descriptor whose consistency token is the binary form of generationTime.
   */
  public StatementDescriptorImpl(String methodNameAndParameterTypesString, String processedSql, SqlStatementType sqlStatementType,
      int[] statementAttributes, String[] columnNames, ParameterHandler parameterHandler, int[][] parameterMetaData, RowHandler rowHandler,
      int[][] resultSetMetaData, CallHandler callHandler, CallHandlerWithParameters callHandlerWithParameters, String interfaceName,
      long generationTime, String collection, int methodIndex) {
    // Arrays passed in are stored by reference, so later changes by the caller show through the
    // getters. This overload takes the long before the collection String, which is all that
    // separates it from the next one.
    methodNameAndParameterTypesString_ = methodNameAndParameterTypesString;
    processedSql_ = processedSql;
    statementAttributes_ = statementAttributes;
    sqlStatementType_ = sqlStatementType;
    parameterMetaData_ = parameterMetaData;
    resultSetMetaData_ = resultSetMetaData;
    columnNames_ = columnNames;
    rowHandler_ = rowHandler;
    callHandler_ = callHandler;
    callHandlerWithParameters_ = callHandlerWithParameters;
    parameterHandler_ = parameterHandler;
    section_ = methodIndex;
    collection_ = collection;
    packageName_ = interfaceName;
    consistencyToken_ = timestampToBytes(generationTime);
  }

  /**
   * Creates a descriptor whose consistency token is the readable form of generationTime.
   */
  public StatementDescriptorImpl(String methodNameAndParameterTypesString, String processedSql, SqlStatementType sqlStatementType,
      int[] statementAttributes, String[] columnNames, ParameterHandler parameterHandler, int[][] parameterMetaData, RowHandler rowHandler,
      int[][] resultSetMetaData, CallHandler callHandler, CallHandlerWithParameters callHandlerWithParameters, String interfaceName,
      String collection, long generationTime, int methodIndex) {
    methodNameAndParameterTypesString_ = methodNameAndParameterTypesString;
    processedSql_ = processedSql;
    statementAttributes_ = statementAttributes;
    sqlStatementType_ = sqlStatementType;
    parameterMetaData_ = parameterMetaData;
    resultSetMetaData_ = resultSetMetaData;
    columnNames_ = columnNames;
    rowHandler_ = rowHandler;
    callHandler_ = callHandler;
    callHandlerWithParameters_ = callHandlerWithParameters;
    parameterHandler_ = parameterHandler;
    section_ = methodIndex;
    collection_ = collection;
    packageName_ = interfaceName;
    // The readable token is also eight bytes, so toString can print it through the same hex
    // routine as the binary form.
    consistencyToken_ = createReadableContoken(generationTime);
  }

  /**
   * Leaves processedSql_, the handlers, the metadata arrays and the consistency token null and
   * section_ zero.
   */
  public StatementDescriptorImpl(String methodNameAndParameterTypesString, int[] attributes, String orignalSql,
      SqlStatementType sqlStatementType, String[] columnNames) {
    methodNameAndParameterTypesString_ = methodNameAndParameterTypesString;
    originalSql_ = orignalSql;
    sqlStatementType_ = sqlStatementType;
    columnNames_ = columnNames;
    statementAttributes_ = attributes;
  }

  public String[] getColumnNames() {
    return columnNames_;
  }

  public String getProcessedSql() {
    return processedSql_;
  }

  public String getOriginalSql() {
    return originalSql_;
  }

  public void setColumnNames(String[] columnNames) {
    columnNames_ = columnNames;
  }

  public void setDynamicSQL(String dynamicSql) {
    // Replaces the SQL that getProcessedSql returns, including SQL set by a constructor.
    processedSql_ = dynamicSql;
  }

  public void setOriginalSql(String orignalSql) {
    originalSql_ = orignalSql;
  }

  public RowHandler getRowHandler() {
    return rowHandler_;
  }

  public String getMethodNameAndParameterTypesString() {
    return methodNameAndParameterTypesString_;
  }

  public ParameterHandler getParameterHandler() {
    return parameterHandler_;
  }

  public ParameterInfoArray getMethodInfoArray() {
    return parameterInfoArray_;
  }

  public void setMethodInfoArray(ParameterInfoArray methodInfoArray) {
    this.parameterInfoArray_ = methodInfoArray;
  }

  public CallHandler getCallHandler() {
    return callHandler_;
  }

  public void setCallHandler(CallHandler callHandler) {
    this.callHandler_ = callHandler;
  }

  public CallHandlerWithParameters getCallHandlerWithParameters() {
    return callHandlerWithParameters_;
  }

  public void setCallHandlerWithParameters(CallHandlerWithParameters callHandler) {
    callHandlerWithParameters_ = callHandler;
  }

  public SqlStatementType getSqlStatementType() {
    return sqlStatementType_;
  }

  public void setSqlStatementType(SqlStatementType sqlStatementType) {
    this.sqlStatementType_ = sqlStatementType;
  }

  public int getSection() {
    return section_;
  }

  public void setSection(int section) {
    this.section_ = section;
  }

  public int[][] getParameterMetaData() {
    return parameterMetaData_;
  }

  public void setParameterMetaData(int[][] parameterMetaData) {
    this.parameterMetaData_ = parameterMetaData;
  }

  public int[][] getResultSetMetaData() {
    return resultSetMetaData_;
  }

  public void setResultSetMetaData(int[][] resultSetMetaData) {
    this.resultSetMetaData_ = resultSetMetaData;
  }

  public String getCollection() {
    return collection_;
  }

  public void setCollection(String collection) {
    this.collection_ = collection;
  }

  public byte[] getConsistencyToken() {
    return consistencyToken_;
  }

  public void setConsistencyToken(byte[] consistencyToken) {
    this.consistencyToken_ = consistencyToken;
  }

  public String getPackageName() {
    return packageName_;
  }

  public void setPackageName(String packageName) {
    this.packageName_ = packageName;
  }

  public int[] getStatementAttributes() {
    return statementAttributes_;
  }

  public void setStatementAttributes(int[] statementAttributes) {
    this.statementAttributes_ = statementAttributes;
  }

  public boolean hasMutiRowParameters() {
    if (statementAttributes_ != null) {
      // Reads index 0 whenever the array is non-null, so it expects at least one element.
      return (statementAttributes_[0] == 2);
    } else {
      return false;
    }
  }

  public boolean hasSingleRowResult() {
    // With two or more attributes the decision uses only index 1 and requires type QUERY, so a
    // SINGLE_ROW_QUERY type with attributes present returns false; without them the type alone
    // decides.
    if ((statementAttributes_ != null) && (statementAttributes_.length > 1)) {
      return ((sqlStatementType_ == SqlStatementType.QUERY) && (statementAttributes_[1] == 4));
    } else {
      return (sqlStatementType_ == SqlStatementType.SINGLE_ROW_QUERY);
    }
  }

  public int getConcurrency() {
    // Example: attributes {1, 4} have length 2, so concurrency, holdability and type all fall back
    // to their JDBC defaults.
    if ((statementAttributes_ != null) && (statementAttributes_.length > 2)) {
      return statementAttributes_[2];
    } else {
      return ResultSet.CONCUR_READ_ONLY;
    }
  }

  public int getType() {
    // Type sits at index 4, after holdability at index 3, so it needs five elements.
    if ((statementAttributes_ != null) && (statementAttributes_.length > 4)) {
      return statementAttributes_[4];
    } else {
      return ResultSet.TYPE_FORWARD_ONLY;
    }
  }

  public int getHoldability() {
    if ((statementAttributes_ != null) && (statementAttributes_.length > 3)) {
      return statementAttributes_[3];
    } else {
      return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }
  }

  public String[] getResultSetMetaDataColNames() {
    return resultSetMetaDataColNames_;
  }

  public void setResultSetMetaDataColNames(String[] resultSetMetaDataColNames) {
    this.resultSetMetaDataColNames_ = resultSetMetaDataColNames;
  }

  public JdbcData.InputParameterType[] getParameterTypeinMethod() {
    return parameterTypeinMethod_;
  }

  public void setParameterTypeinMethod(JdbcData.InputParameterType[] parameterTypeinMethod) {
    this.parameterTypeinMethod_ = parameterTypeinMethod;
  }

  /**
   * Characters used to encode the fields of a readable consistency token.
   * 
   * @deprecated
   */
  @Deprecated
  static char[] CONTOKEN_CHARS = new String(
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890@#$_                                                                                              % +                   ")
          .toCharArray();

  /**
   * Builds an eight-character consistency token from the fields of the given time (GMT).
   * 
   * @deprecated
   */
  @Deprecated
  public static byte[] createReadableContoken(long ts) {
    // Each byte holds the character code of one CONTOKEN_CHARS entry chosen by a field of the GMT
    // time.
    byte[] conToken = new byte[8];
    Timestamp timestamp = new Timestamp(ts);
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    cal.setTime(timestamp);
    // Nanoseconds divided by ten million give hundredths of a second, 0 to 99; for example
    // 570,000,000 ns gives 57.
    int hundredths = timestamp.getNanos() / 10000000;

    // use hundredths, seconds, minutes, hours, day of week, month and year modulo 62
    conToken[0] = (byte) CONTOKEN_CHARS[hundredths % 62]; // will always be < 62
    // Hundredths split into remainder and quotient by 62: 75 gives index 13 here and 1 below, and
    // 57 gives 57 and 0, so the quotient is only ever 0 or 1.
    conToken[1] = (byte) CONTOKEN_CHARS[hundredths / 62]; // will always be < 62

    conToken[2] = (byte) CONTOKEN_CHARS[cal.get(Calendar.SECOND)]; // 0-59
    conToken[3] = (byte) CONTOKEN_CHARS[cal.get(Calendar.MINUTE)]; // 0-59
    conToken[4] = (byte) CONTOKEN_CHARS[cal.get(Calendar.HOUR_OF_DAY)]; // 0-23

    // Calendar gives day of week as 1 to 7 and month as 0 to 11, so both index the low end of the
    // table.
    conToken[5] = (byte) CONTOKEN_CHARS[cal.get(Calendar.DAY_OF_WEEK)];
    conToken[6] = (byte) CONTOKEN_CHARS[cal.get(Calendar.MONTH)];
    // Taking the year modulo 62 keeps the index in range; a year of 124 maps to index 0.
    conToken[7] = (byte) CONTOKEN_CHARS[cal.get(Calendar.YEAR) % 62];
    return conToken;
  }

  /**
   * This method states that if the given statement is a query, which is isQuery return true; else
   * return false;
   * 
   * @return Boolean value, true or false.
   */
  public boolean isQuery() {
    // Switching on a null enum throws NullPointerException, so the statement type must be set
    // before this runs; toString calls it too.
    switch (sqlStatementType_) {
      case QUERY:
      case SINGLE_ROW_QUERY:
      case XQUERY:
        return true;
    }
    return false;
  }

  /**
   * Convert ResultSet and ParameterMetaData to a readable format. StatementAttributes gets a
   * readable format
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("methodNameAndParameterTypes: " + methodNameAndParameterTypesString_);
    sb.append(", originalSql: " + originalSql_);
    sb.append(", processedSql: " + processedSql_);
    sb.append(", sqlStatementType: " + sqlStatementType_);
    sb.append(", isQuery: " + isQuery());
    sb.append(", packageName: " + packageName_);
    sb.append(", collection: " + collection_);
    // Shows the token as hex whatever its form, so a readable token appears as the hex of its
    // character codes; a null token prints "null".
    sb.append(", consistencyToken: " + timestampBytesToString(consistencyToken_));
    sb.append(", section: " + section_);
    sb.append(", parameterHandler: " + parameterHandler_);
    sb.append(", callHandler: " + callHandler_);
    sb.append(", rowHandler: " + rowHandler_);
    // Checked for null here because the info array is only set through setMethodInfoArray.
    sb.append(", methodInfoArray: " + ((parameterInfoArray_ == null) ? null : parameterInfoArray_.toString()));
    sb.append(", parameterMetaData: " + Arrays.deepToString(parameterMetaData_));
    sb.append(", resultSetMetaData: " + Arrays.deepToString(resultSetMetaData_));
    sb.append(", columnNames: " + Arrays.toString(columnNames_));
    // Goes through the attribute getters so that default values are printed when the array is
    // short or null.
    sb.append(", statementAttributes: " + StatementAttributes.getReadableHoldability(getHoldability()) + ", "
        + StatementAttributes.getReadableConcurrency(getConcurrency()) + ", " + StatementAttributes.getReadableType(getType()));
    return sb.toString();
  }

  final public static String getTimestampAsString(long timestamp) {
    // Example: 1 becomes bytes 00..01, printed as fifteen zeros followed by 1.
    byte[] timestampBytes = timestampToBytes(timestamp);
    return timestampBytesToString(timestampBytes);

  }

  private static String timestampBytesToString(byte[] timestampBytes) {
    if (timestampBytes == null)
      return "null";
    int j, bCounter;
    // Sixteen characters hold two hex digits for each byte of the eight-byte tokens produced in
    // this class.
    char[] charBuffer = new char[16];
    bCounter = 0;
    for (j = 0; j < timestampBytes.length; j++) {
      // Adding 256 turns a signed byte into 0 to 255, so -1 becomes 255 and prints as "ff" instead
      // of sign-extended bits.
      int num = (timestampBytes[j] < 0) ? (int) timestampBytes[j] + (int) 256 : (int) timestampBytes[j];

      // High nibble first, then low nibble, so digits appear in the same order as the bytes.
      charBuffer[bCounter++] = digits[(num >>> 4) & (int) 0x0f];
      charBuffer[bCounter++] = digits[num & (int) 0x0f];
    }
    String tstampString = new String(charBuffer);
    return tstampString;
  }

  // big-endian: most significant byte first
  final public static byte[] timestampToBytes(long timestamp) {
    // Fills from index 7 down, so index 7 takes the lowest eight bits and index 0 the highest;
    // 0x0102 gives buffer[6] = 1 and buffer[7] = 2.
    byte buffer[] = new byte[8];
    int index = 7;
    buffer[index--] = (byte) ((timestamp >>> 0) & 0xFF);
    buffer[index--] = (byte) ((timestamp >>> 8) & 0xFF);
    buffer[index--] = (byte) ((timestamp >>> 16) & 0xFF);
    buffer[index--] = (byte) ((timestamp >>> 24) & 0xFF);
    buffer[index--] = (byte) ((timestamp >>> 32) & 0xFF);
    buffer[index--] = (byte) ((timestamp >>> 40) & 0xFF);
    buffer[index--] = (byte) ((timestamp >>> 48) & 0xFF);
    buffer[index--] = (byte) ((timestamp >>> 56) & 0xFF);
    return buffer;
  }

  final public static long bytesToTimestamp(byte[] bytes) {
    // Inverse of timestampToBytes; reads exactly the first eight bytes, so the array must have at
    // least eight elements.
    long value = 0;
    int index = 7;
    // Masking with 0xFFL stops sign extension: byte -128 would otherwise widen to
    // 0xFFFFFFFFFFFFFF80 and corrupt the upper bits.
    value += (((long) bytes[index--]) & 0xFFL) << 0;
    value += (((long) bytes[index--]) & 0xFFL) << 8;
    value += (((long) bytes[index--]) & 0xFFL) << 16;
    value += (((long) bytes[index--]) & 0xFFL) << 24;
    value += (((long) bytes[index--]) & 0xFFL) << 32;
    value += (((long) bytes[index--]) & 0xFFL) << 40;
    value += (((long) bytes[index--]) & 0xFFL) << 48;
    value += (((long) bytes[index--]) & 0xFFL) << 56;
    return value;
  }

  /**
   * The hex conversion indexes this table with values 0 to 15, which map to '0' to 'f'.
   */
  final static char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
      'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

}
