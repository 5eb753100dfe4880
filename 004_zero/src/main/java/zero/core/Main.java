package zero.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.logging.LoggingConfigurator;
import zero.core.logging.LoggingOutputStream;
import zero.core.logging.StdOutErrLevels;
import zero.core.utils.VDirectory;
import zero.util.ExceptionUtils;

/**
 * The program's start, run by the "zero" launcher with the application's directory as working
 * directory: {@code zero [options] task [args...]} (options in ParsedArgs). It sets up logging from
 * the first config/logging.properties of the application and its dependencies, loads the
 * configuration, sets the kernel keys, fires "start", then serves (the task "run", see serve) or
 * fires "cliTask" (with /event/task, /event/subTask and /event/args), prints CWPZT0600I or
 * CWPZT0601E (unless /tmp/task/noMessage is true), fires "stop" (with /event/timeout,
 * /config/maxStopTime milliseconds) and exits with /config/exitCode, 1 when the task failed.
 */
public class Main {
    private static final String CLASS_NAME = Main.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /** the pid file while "run" serves; released when it has stopped */
    private static File _pidFile = null;
    private static final CountDownLatch _stopped = new CountDownLatch(1);
    private static volatile int _exitCode = 0;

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
            resolveFirst(appRoot);
            configureLogging(appRoot, args);
            logging = true;
            boot(appRoot, args);
            booted = true;
            EventEngine.fire("start", null);
            if (task.equals("run")) {
                serve();
            } else {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("task", task);
                if (args.getSubTask() != null) {
                    data.put("subTask", args.getSubTask());
                }
                data.put("args", args.args);
                EventEngine.fire("cliTask", data, OneDispatcher.INSTANCE);
            }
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
        if (_pidFile != null) {
            _pidFile.delete();
            _exitCode = exitCode;
            _stopped.countDown();
        }
        return exitCode;
    }

    /**
     * The "run" task: fires "startDaemon" (the HTTP adapter starts serving), writes this process's
     * id to .zero/private/zso/zso.pid and serves until the JVM is asked to end (SIGTERM, as from
     * "zero stop", or Ctrl-C); the shutdown waits while run fires "stop". Output to System.out and
     * System.err goes to the log from then on. When the server can't start, the exit code (also
     * written as "ExitStatus: n" to logs/zsoExit.log for the start task) is 22 when the port is in
     * use, else 14.
     */
    private static void serve() throws Exception {
        String logDir = GlobalContext.zget("/config/instanceLogDir");
        new File(logDir).mkdirs();
        try {
            EventEngine.fire("startDaemon", null);
        } catch (RuntimeException x) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "serve", "TASK_ERROR",
                    new Object[]{"run", ExceptionUtils.getRootCause(x)}, x);
            GlobalContext.zput("/config/exitCode", (ExceptionUtils.getRootCause(x) instanceof BindException) ? 22 : 14);
        }
        int exitCode = ((Number) GlobalContext.zget("/config/exitCode")).intValue();
        if (exitCode != 0) {
            exitCode = (exitCode == 22) ? 22 : 14;
            GlobalContext.zput("/config/exitCode", exitCode);
            writeExitStatus(exitCode);
            return;
        }
        final CountDownLatch stopping = new CountDownLatch(1);
        final long maxStopTime = ((Number) GlobalContext.zget("/config/maxStopTime", 60000L)).longValue();
        Runtime.getRuntime().addShutdownHook(new Thread("zero stop") {
            public void run() {
                stopping.countDown();
                try {
                    if (_stopped.await(maxStopTime + 5000, TimeUnit.MILLISECONDS)) {
                        // a stopped server ends with its exit code, not that of the signal
                        Runtime.getRuntime().halt(_exitCode);
                    }
                } catch (InterruptedException x) {
                    // end now
                }
            }
        });
        File pidFile = new File((String) GlobalContext.zget("/config/root"), ".zero/private/zso/zso.pid");
        pidFile.getParentFile().mkdirs();
        // written whole, then moved into place: whoever waits for the file reads the whole id
        File written = new File(pidFile.getParentFile(), "zso.pid.tmp");
        Files.write(written.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
        Files.move(written.toPath(), pidFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        _pidFile = pidFile;
        // the log handlers, made on first use, must take the console before it is replaced
        Logger.getLogger("").getHandlers();
        System.setOut(LoggingOutputStream.createPrintStream(StdOutErrLevels.STDOUT));
        System.setErr(LoggingOutputStream.createPrintStream(StdOutErrLevels.STDERR));
        stopping.await();
    }

    private static void writeExitStatus(int status) throws IOException {
        File log = new File((String) GlobalContext.zget("/config/appLogDir"), "zsoExit.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), ("ExitStatus: " + status + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An application that has a config/ivy.xml but no .zero/private/resolved.properties yet is
     * resolved first (as by "zero resolve") against the local repository of the zero home that
     * ZERO_HOME names (the launcher sets it).
     */
    private static void resolveFirst(String appRoot) throws Exception {
        File app = new File(appRoot);
        String home = System.getenv("ZERO_HOME");
        if (home != null && !ToolsUtils.getZeroResolvedProperty(app).exists() && ToolsUtils.getIvyFile(app).isFile()) {
            Repository repository = new Repository(new File(home), app);
            repository.setResolveConfiguration(null);
            new Resolver(repository).resolveDependencies(ToolsUtils.getIvyFile(app));
        }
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
     * The configuration, the kernel keys and the class path of handlers and scripts.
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
        // handler classes and scripts load from the application's classes and its modules' jars too
        String classpath = GlobalContext.zget("/config/runtime/classpath", "");
        for (String entry : (new File(root, "classes") + File.pathSeparator + classpath).split(File.pathSeparator)) {
            GroovySupport.getClassLoader().addClasspath(entry);
        }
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
