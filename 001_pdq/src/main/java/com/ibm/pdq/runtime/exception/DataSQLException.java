package com.ibm.pdq.runtime.exception;

import java.sql.SQLException;

/**
 * The class <code>com.ibm.pdq.runtime.exception.DataSQLException</code> is thrown by pureQuery methods to indicate that an error has occured in
 * pureQuery processing. Its message carries the exception location (error number) and the product version.
 */
public class DataSQLException extends SQLException {

    private static final long serialVersionUID = 1L;
    // Location (error number) for this exception
    private int exceptionLocation_;
    /**
     * Separates the formatted message from the appended cause text.
     */
    protected static final String messageDelimiter_ = ";  ";

    /**
     * Constructor used when an underlying cause exists.
     * 
     * @param message
     *            user invoked method name where error occurred
     * @param causedBy
     *            cause of the error
     * @param exceptionLocation
     *            the location (error number) for this exception
     */
    protected DataSQLException(String message, Throwable causedBy, int exceptionLocation) {
        // The message is built before super runs, which is why the formatter is static.
        super(getDataSQLExceptionMessage(message, causedBy, exceptionLocation));
        // SQLException(String) takes no cause, so the cause is set here; initCause may be called
        // only once per exception.
        initCause(causedBy);
        exceptionLocation_ = exceptionLocation;
    }

    /**
     * Constructor used with an SQL state and error code.
     * 
     * @param message
     *            user invoked method name where error occurred
     * @param SQLState
     *            the SQL state
     * @param errorCode
     *            the vendor error code
     * @param causedBy
     *            cause of the error, may be null
     * @param exceptionLocation
     *            the location (error number) for this exception
     */
    protected DataSQLException(String message, String SQLState, int errorCode, Throwable causedBy, int exceptionLocation) {
        super(getDataSQLExceptionMessage(message, causedBy, exceptionLocation), SQLState, errorCode);
        exceptionLocation_ = exceptionLocation;
        // A null cause is not passed to initCause, so it stays unset.
        if (causedBy != null) {
            initCause(causedBy);
        }
    }

    public int getExceptionLocation() {
        return exceptionLocation_;
    }

    /**
     * Format the data exception message.
     * 
     * @param message
     *            user invoked method name where error occurred
     * @param causedBy
     *            cause of the error
     * @param exceptionLocation
     *            the location (error number) for this exception
     * @return formatted exception message
     */
    private static String getDataSQLExceptionMessage(String message, Throwable causedBy, int exceptionLocation) {
        // Result shape: "[pdq][10330][<version>]message;  Caused by: <cause.toString()>". There is
        // no space between the last tag and the message.
        StringBuffer returnMessage = new StringBuffer();

        returnMessage.append(new StringBuilder().append("[pdq][").append(
                exceptionLocation).append("][").append("1.3.108").append("]").append(message).toString());

        if (null != causedBy) {
            returnMessage.append(messageDelimiter_).append("Caused by: ");
            returnMessage.append(causedBy);
        }

        return returnMessage.toString();
    }
}
