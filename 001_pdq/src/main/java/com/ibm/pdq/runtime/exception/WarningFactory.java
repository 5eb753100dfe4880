package com.ibm.pdq.runtime.exception;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.binder.BindMetaDataInfo;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * Utility class for creating non-fatal warnings
 * from generator, binder, and runtime throughout pureQuery
 * and sending them to their associated loggers.
 * Logging should be attempted only when it has been requested
 * as it is expensive to compose the parameters required
 * for logging, so the respective Logger's isLoggable
 * method should be checked first.
 */
public class WarningFactory
{
    private static final Logger defaultRuntimeLogger = Log.getGlobalLogger();
    private static final Logger toolsLogger = ToolsLogger.getLogger();
    public static final Level warningsLogLevel = Level.WARNING;
    /**
     * Evaluated once when the class loads, so later level changes on the global logger are not
     * seen here; a null global logger makes it false.
     */
    public static final boolean areWarningsLoggableDefaultRuntimeLogger = null != defaultRuntimeLogger
        && defaultRuntimeLogger.isLoggable(warningsLogLevel);

    
    /**
     * Create a PureQueryWarning with product version 1.3.108
     * only within the context of pureQuery generator, add it to the
     * given ClassInfo and log it to the tools Logger.
     */
    public static void createPureQueryWarningForGeneratorOnly(
        String exceptionMessage,
        int exceptionLocation,
        ClassInfo classInfo,
        ASTNode node,
        MethodInfo methodInfo,
        Class sourceClass,
        String sourceMethod
    )
    {
        createPureQueryWarning(
            exceptionMessage, exceptionLocation, classInfo, node, methodInfo, sourceClass, sourceMethod, "1.3.108");
    }


    /**
     * Create a PureQueryWarning with product version 1.3.108
     * only within the context of pureQuery binder, add it to the
     * given BindMetaDataInfo and log it to the tools Logger.
     */
    public static void createPureQueryWarningForBinderOnly(
        String exceptionMessage,
        int exceptionLocation,
        BindMetaDataInfo bindMetaDataInfo,
        ASTNode node,
        MethodInfo methodInfo,
        Class sourceClass,
        String sourceMethod
    )
    {
        createPureQueryWarning(
            exceptionMessage, exceptionLocation, bindMetaDataInfo, node, methodInfo, sourceClass, sourceMethod, "1.3.108");
    }


    /**
     * Format a warning message with product version 1.3.108
     * only within the context of pureQuery runtime, and log it to the 
     * Logger of the specified Data object, if any, and otherwise to the default runtime Logger object.
     */
    public static void createPureQueryWarningForRuntimeOnly(
        Data data,
        String exceptionMessage,
        int exceptionLocation,
        Class sourceClass,
        String sourceMethod
    )
    {
        String message = PureQueryWarning.formatMessage(exceptionLocation, "1.3.108", exceptionMessage);
        // sourceClass must not be null; for anonymous or local classes getCanonicalName returns
        // null, and that null is passed to logp as the class name.
        logWarning(getRuntimeLogger(data), message, sourceClass.getCanonicalName(), sourceMethod);
    }


    /**
     * Format a warning message with product version 1.3.108
     * only within the context of pureQuery runtime, and log it to the 
     * default runtime Logger object.
     */
    public static void createPureQueryWarningForRuntimeOnly(
        String exceptionMessage,
        int exceptionLocation,
        Class sourceClass,
        String sourceMethod
    )
    {
        String message = PureQueryWarning.formatMessage(exceptionLocation, "1.3.108", exceptionMessage);
        logWarning(defaultRuntimeLogger, message, sourceClass.getCanonicalName(), sourceMethod);
    }
    

    /**
     * Shared by the generator and binder paths, which pass ClassInfo or BindMetaDataInfo as the
     * collector; the collector must not be null.
     */
    private static PureQueryWarning createPureQueryWarning(
        String exceptionMessage,
        int exceptionLocation,
        WarningsCollector pdqWarningsInternal,
        ASTNode node,
        MethodInfo methodInfo,
        Class sourceClass,
        String sourceMethod,
        String productVersion
    )
    {
        PureQueryWarning pureQueryWarning = null;
        pureQueryWarning = new PureQueryWarning(exceptionMessage, exceptionLocation, productVersion, node, methodInfo);
        // The warning is recorded in the collector before logging, so it is kept even when no
        // tools logger is available.
        pdqWarningsInternal.addWarning(pureQueryWarning);
        logWarning(toolsLogger, pureQueryWarning.getMessage(), sourceClass.getCanonicalName(), sourceMethod);
        return pureQueryWarning;
    }


    private static void logWarning(Logger logger, String warningMessage, String sourceClass, String sourceMethod)
    {
        // Either logger may be null, in which case the warning is silently dropped rather than
        // failing the caller.
        if (null != logger)
        {
            logger.logp(warningsLogLevel, sourceClass, sourceMethod, warningMessage);
        }
    }

    
    /**
     * The Data's own logger takes precedence; a null Data or a Data without a logger falls back to
     * the default runtime logger, which may itself be null.
     */
    private static Logger getRuntimeLogger(Data data)
    {
        Logger logger = null;
        if (null != data)
        {
            logger = data.getLogger();
        }
        if (null == logger)
        {
            logger = defaultRuntimeLogger;
        }
        return logger;
    }

}
