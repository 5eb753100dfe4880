package zero.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.logging.LoggingConfigurator;
import zero.core.utils.VDirectory;
import zero.util.ExceptionUtils;

/**
 * The program's start, run by the "zero" launcher with the application's directory as working
 * directory: {@code zero [options] task [args...]} (options in ParsedArgs). It sets up logging from
 * the first config/logging.properties of the application and its dependencies, loads the
 * configuration, sets the kernel keys, fires "start", then "cliTask" (with /event/task,
 * /event/subTask and /event/args), prints CWPZT0600I or CWPZT0601E (unless /tmp/task/noMessage is
 * true), fires "stop" (with /event/timeout, /config/maxStopTime milliseconds) and exits with
 * /config/exitCode, 1 when the task failed.
 */
public class Main {
    private static final String CLASS_NAME = Main.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    public static void main(String[] argv) {
        System.exit(run(new File("").getAbsolutePath(), argv));
    }

    /**
     * Runs one command on the application in appRoot.
     *
     * @return the exit code
     */
    public static int run(String appRoot, String[] argv) {
        String task = null;
        boolean logging = false;
        boolean booted = false;
        boolean failed = true;
        try {
            ParsedArgs args = new ParsedArgs(argv);
            task = args.taskname;
            if (task == null) {
                throw new IllegalArgumentException(logger.getResourceBundle().getString("USAGE"));
            }
            configureLogging(appRoot, args);
            logging = true;
            boot(appRoot, args);
            booted = true;
            EventEngine.fire("start", null);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("task", task);
            if (args.getSubTask() != null) {
                data.put("subTask", args.getSubTask());
            }
            data.put("args", args.args);
            EventEngine.fire("cliTask", data, OneDispatcher.INSTANCE);
            failed = false;
        } catch (Throwable x) {
            if (!logging) {
                System.err.println((x.getMessage() != null) ? x.getMessage() : x.toString());
            } else if (x instanceof FileNotFoundException) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "TASK_IMPL_NOT_FOUND", task, x);
            } else {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "TASK_ERROR",
                        new Object[]{task, ExceptionUtils.getRootCause(x)}, x);
            }
        }
        int exitCode = 1;
        if (booted) {
            if (failed) {
                GlobalContext.zput("/config/exitCode", 1);
            }
            exitCode = ((Number) GlobalContext.zget("/config/exitCode")).intValue();
        }
        if (!booted || !Boolean.TRUE.equals(GlobalContext.zget("/tmp/task/noMessage"))) {
            String key = (exitCode == 0) ? "TASK_SUCCEEDED" : "TASK_FAILED";
            System.out.println(MessageFormat.format(logger.getResourceBundle().getString(key), String.join(" ", argv)));
        }
        if (booted) {
            stop();
        }
        return exitCode;
    }

    /**
     * Logging, set up from the first config/logging.properties of the application and its
     * dependencies.
     */
    private static void configureLogging(String appRoot, ParsedArgs args) {
        System.setProperty("zero.root", appRoot);
        Context resolved = new Context();
        ConfigLoader.loadResolvedProperties(appRoot, resolved);
        LoggingConfigurator._parsedArgs = args;
        LoggingConfigurator._logProps = VDirectory.getVFile("config/logging.properties", null, resolved);
        new LoggingConfigurator();
    }

    /**
     * The configuration and the kernel keys.
     */
    private static void boot(String appRoot, ParsedArgs args) {
        ConfigLoader.initialize(appRoot);
        String root = GlobalContext.zget("/config/root");
        File logs = new File(root, "logs");
        String id = System.getProperty("zero.instance.id");
        File tmp = new File(root, ".zero/private/tmp");
        tmp.mkdirs();
        GlobalContext.zput("/config/exitCode", 0);
        GlobalContext.zput("/config/appLogDir", logs.getPath());
        GlobalContext.zput("/config/instanceLogDir", (id == null) ? logs.getPath() : new File(logs, id).getPath());
        GlobalContext.zput("/config/tmpDir", tmp.getPath());
        for (String global : args.globals) {
            int eq = global.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Invalid argument:  Expected -G=key=value (" + global + ")");
            }
            String value = global.substring(eq + 1);
            GlobalContext.zput(global.substring(0, eq), value.matches("-?\\d+") ? Long.valueOf(value)
                    : value.matches("true|false") ? Boolean.valueOf(value) : value);
        }
    }

    private static void stop() {
        try {
            int timeout = ((Number) GlobalContext.zget("/config/maxStopTime", 60000L)).intValue();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("timeout", Integer.valueOf(timeout));
            EventEngine.fire("stop", data);
            ShutdownCounter.waitForShutdowns(timeout);
        } catch (Throwable x) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop", "STOP_ERROR", ExceptionUtils.getRootCause(x), x);
        }
    }
}
