package com.ibm.pdq.runtime.exception;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * Factory for all runtime and tools exceptions thrown by pureQuery.
 * 
 */
public class ExceptionFactory {
	// Default Runtime Logger
	private static final Logger defaultRuntimeLogger = Log.getGlobalLogger(); 
	// Tools Logger
	private static final Logger toolsLogger = ToolsLogger.getLogger();
	/**
	 * Frames of this class are stripped from the top of every exception created here.
	 */
	private static final String thisClassName = ExceptionFactory.class.getName();

	/**
	 * Constructs a <code>com.ibm.pdq.runtime.exception.DataRuntimeException</code> with the specified detail message, cause and exception location.
	 * 
	 * <p>
	 * @param data The Data object
	 * @param exceptionMessage
	 *            the detail message - must be non-<code>null</code>
	 * @param exceptionCause
	 *            the wrapped cause of the exception, if any.
	 * @param exceptionLocation
	 *            the error number for the exception.
	 * @return the exception.
	 */
	public static DataRuntimeException createDataRuntimeExceptionForRuntimeOnly(Data data, String exceptionMessage,
			Throwable exceptionCause, int exceptionLocation) {

		// Created with the factory frames on top of the trace. They are removed before logging, so
		// the log names the caller.
		DataRuntimeException dataRuntimeException = new DataRuntimeException(exceptionMessage, exceptionCause, exceptionLocation,
				"1.3.108");
		// Set stack trace
		correctStackTrace(dataRuntimeException);
		// Logs through the Data object's logger when it has one, otherwise through the global
		// runtime logger.
		logException(getRuntimeLogger(data), dataRuntimeException);
		return dataRuntimeException;
	}

	/**
	 * Constructs a <code>com.ibm.pdq.runtime.exception.DataRuntimeException</code> with the specified detail message, cause and exception location.
	 * 
	 * @param exceptionMessage
	 *            the detail message - must be non-<code>null</code>
	 * @param exceptionCause
	 *            the wrapped cause of the exception, if any.
	 * @param exceptionLocation
	 *            the error number for the exception.
	 * @return the exception.
	 */
	public static DataRuntimeException createDataRuntimeExceptionForToolsOnly(String exceptionMessage, Throwable exceptionCause,
			int exceptionLocation) {

		DataRuntimeException dataRuntimeException = new DataRuntimeException(exceptionMessage, exceptionCause, exceptionLocation,
				"1.3.108");
		// Set stack trace
		correctStackTrace(dataRuntimeException);
		// Tools exceptions always go to the tools logger, whatever Data is in use.
		logException(toolsLogger, dataRuntimeException);
		return dataRuntimeException;
	}

	/**
	 * Constructs a <code>com.ibm.pdq.runtime.exception.DataRuntimeException</code> with the specified detail message, cause and exception location.
	 * Unlike {@link #createDataRuntimeExceptionForRuntimeOnly(Data, String, Throwable, int)}, this method will not log the error.
	 * 
	 * <p>
	 * @param exceptionMessage
	 *            the detail message - must be non-<code>null</code>
	 * @param exceptionCause
	 *            the wrapped cause of the exception, if any.
	 * @param exceptionLocation
	 *            the error number for the exception.
	 * @return the exception.
	 */
	public static DataRuntimeException createDataRuntimeExceptionForRuntimeOnlyNoLogging(String exceptionMessage,
			Throwable exceptionCause, int exceptionLocation) {

		// Same construction without logging; only the stack trace is corrected.
		DataRuntimeException dataRuntimeException = new DataRuntimeException(exceptionMessage, exceptionCause, exceptionLocation,
				"1.3.108");
		// Set stack trace
		correctStackTrace(dataRuntimeException);
		return dataRuntimeException;
	}

	/**
	 * Constructs a <code>com.ibm.pdq.runtime.exception.DataRuntimeException</code> with the specified detail message, cause and exception location.
	 * Unlike {@link #createDataRuntimeExceptionForToolsOnly(String, Throwable, int)}, this method will not log the error.
	 * 
	 * <p>
	 * @param exceptionMessage
	 *            the detail message - must be non-<code>null</code>
	 * @param exceptionCause
	 *            the wrapped cause of the exception, if any.
	 * @param exceptionLocation
	 *            the error number for the exception.
	 * @return the exception.
	 */
	public static DataRuntimeException createDataRuntimeExceptionForToolsOnlyNoLogging(String exceptionMessage,
			Throwable exceptionCause, int exceptionLocation) {

		DataRuntimeException dataRuntimeException = new DataRuntimeException(exceptionMessage, exceptionCause, exceptionLocation,
				"1.3.108");
		// Set stack trace
		correctStackTrace(dataRuntimeException);
		return dataRuntimeException;
	}

	/**
	 * Constructs a <code>com.ibm.pdq.runtime.exception.UpdateManyException</code> with the specified detail message, cause, exception location, and an array
	 * of update counts.
	 * 
	 * <p>
	 * @param data The Data object
	 * @param exceptionMessage
	 *            the detail message - must be non-<code>null</code>
	 * @param exceptionCause
	 *            the wrapped cause of the exception, if any.
	 * @param exceptionLocation
	 *            the error number for the exception.
	 * @param updateCounts
	 *            the array of homogeneous update counts.  For the array definition, see {@link com.ibm.pdq.runtime.exception.UpdateManyException#getUpdateCounts()}. 
	 * @param heteroUpdateCounts
	 *            the array of heterogeneous update counts.  For the array definition, see {@link com.ibm.pdq.runtime.exception.UpdateManyException#getHeterogeneousUpdateCounts() }. 
	 * @return the exception.
	 */
	public static UpdateManyException createUpdateManyExceptionForRuntimeOnly(Data data, String exceptionMessage, Throwable exceptionCause,
			int exceptionLocation, int[] updateCounts, int[][] heteroUpdateCounts ) {

		UpdateManyException updateManyException = new UpdateManyException(exceptionMessage, exceptionCause, exceptionLocation,
				"1.3.108", updateCounts, heteroUpdateCounts);

		// Corrected before logging so that the logged source is the caller rather than this
		// factory.
		correctStackTrace(updateManyException);
		logException(getRuntimeLogger(data), updateManyException);
		return updateManyException;
	}

	/**
	 * Constructs a <code>com.ibm.pdq.runtime.exception.GenerationException</code> with the specified detail message, cause and exception location.
	 * <p>
	 * @param exceptionMessage
	 *            the detail message - must be non-<code>null</code>
	 * @param exceptionCause
	 *            the wrapped cause of the exception, if any.
	 * @param exceptionLocation
	 *            the error number for the exception.
	 * @param node
	 *            the current node in the AST.
	 * @param methodInfo Java method information where error occurred
	 * @return the exception.
	 */
	public static GenerationException createGenerationExceptionForToolsOnly(String exceptionMessage, Throwable exceptionCause,
			int exceptionLocation, ASTNode node, MethodInfo methodInfo) {

		GenerationException generationException = new GenerationException(exceptionMessage, exceptionCause, exceptionLocation,
				"1.3.108", node, methodInfo);

		correctStackTrace(generationException);
		logException(toolsLogger, generationException);
		return generationException;
	}

	/**
	 * Constructs a <code>com.ibm.pdq.runtime.exception.DataSQLException</code> with the specified detail message, cause and exception location.
	 * 
	 * @param exceptionMessage
	 *            the detail message - must be non-<code>null</code>
	 * @param exceptionCause
	 *            the wrapped cause of the exception, if any.
	 *            the description of the error is automatically appended to the cause description
	 * @param exceptionLocation
	 *            the error number for the exception.
	 * @return the exception.
	 */
	public static DataSQLException createDataSQLExceptionForRuntimeOnly(String exceptionMessage, Throwable exceptionCause, int exceptionLocation) {

		// Not logged here, unlike the other runtime factory methods.
		DataSQLException dataSQLException = new DataSQLException(exceptionMessage, exceptionCause, exceptionLocation);
		// Set stack trace
		correctStackTrace(dataSQLException);
		return dataSQLException;
	}
	
	/**
	 * Removes the frames of this factory from the top of the stack trace.
	 * 
	 * @param exception
	 * 			Exception to be corrected
	 */
	private static void correctStackTrace(Throwable exception) {
		// Grab old stack trace
		StackTraceElement[] oldStackTrace = exception.getStackTrace();

		// Increment location pointer past the exception class
		int location;
		// Skips only the leading run of this class's frames, and the first other frame becomes the
		// new top. If every frame belongs to this class, the trace becomes empty.
		for (location = 0; location < oldStackTrace.length; location++) {
			if (!thisClassName.equals(oldStackTrace[location].getClassName())) {
				break;
			}
		}

		// Populate with the new stack trace
		StackTraceElement[] newStackTrace = new StackTraceElement[oldStackTrace.length - location];
		System.arraycopy(oldStackTrace, location, newStackTrace, 0, newStackTrace.length);
		exception.setStackTrace(newStackTrace);
	}

	/**
	 * Get the associated logger based on the {@link Data#getLogger() Data} object. If there is no
	 * {@link Data Data} object or if the
	 * {@link Data#getLogger() getLogger()} method returns null, this returns {@link #defaultRuntimeLogger}.
	 * 
	 * @param data
	 *            {@link Data Data} object.
	 * @return the logger to be used for logging.
	 */
	private static Logger getRuntimeLogger(Data data) {
		Logger logger = null;
		if (null != data) {
			logger = data.getLogger();
		}
		if (null == logger) {
			logger = defaultRuntimeLogger;
		}
		return logger;
	}

	/**
	 * Log the underlying exception at level SEVERE.
	 * 
	 * @param logger
	 *            the logger to be used.
	 * @param exception
	 *            the underlying exception.
	 */
	private static void logException(Logger logger, Throwable exception) {
		// Logged at SEVERE only, and only when the logger accepts that level, so the trace is not
		// inspected otherwise.
		Level exceptionLogLevel = Level.SEVERE;
		if (null != logger && logger.isLoggable(exceptionLogLevel)) {
			String sourceClassName = "";
			String sourceMethodName = "";
			StackTraceElement[] stackTrace = exception.getStackTrace();
			// With an empty trace, the source class and method stay empty strings.
			StackTraceElement firstStackTraceElement = (null != stackTrace && 0 < stackTrace.length) ? stackTrace[0] : null;
			if(null != stackTrace && null != firstStackTraceElement) {
				sourceClassName = firstStackTraceElement.getClassName();
				sourceMethodName = firstStackTraceElement.getMethodName();
			}

			// logp takes an explicit source, so the logger does not infer the caller itself.
			logger.logp(exceptionLogLevel, sourceClassName, sourceMethodName, "THROW", exception);
		}
	}

	/**
	 * Constructs a <code>java.sql.SQLException</code> with the specified detail message, cause and exception location.
	 * 
	 * <p>
	 * @param data
	 *            the originating object, not used
	 * @param exceptionMessage
	 *            the detail message - must be non-<code>null</code>
	 * @param SQLState
	 *            the SQL state of a newly created exception
	 * @param exceptionCause
	 *            the wrapped cause of the exception, if any. If the cause is a SQLException, that exception is returned instead of a
	 *            DataSQLException. Otherwise a new DataSQLException is created with the input cause in it.
	 *            The description of the error is automatically appended to the cause description.
	 * @param exceptionLocation
	 *            the error number for the exception.
	 * @return the exception.
	 */
	public static SQLException createDataSQLExceptionForOptimizer(Object data, String exceptionMessage, String SQLState,
			Throwable exceptionCause, int exceptionLocation) {

		SQLException internalException = null;

		// We need to find out what kind of exception it is if not
		// through one of our own exceptions there are some things
		// we need to do to generate this one.
		if (exceptionCause != null && exceptionCause instanceof SQLException) {
			// An SQLException cause is returned as is: not wrapped and its trace untouched, though
			// still logged below.
			internalException = (SQLException) exceptionCause;
		} else {
			// Exceptions created here carry error code -99999 together with the given SQL state.
			int exceptionErrorCode = -99999; // We don't have any error code to
			// use
			String exceptionSQLState = SQLState;

			internalException = new DataSQLException(exceptionMessage, exceptionSQLState, exceptionErrorCode, exceptionCause,
					exceptionLocation);
			// Set stack trace
			correctStackTrace(internalException);
		}

		// Always logs to the global runtime logger; data is not consulted.
		logException(defaultRuntimeLogger, internalException);
		return internalException;
	}
}
