/*
 * Implements the stop command, which takes no options. It finds the server process through the
 * application's pid file and asks it to end. It waits a bounded time for that, then kills it. When
 * no live server is found, it logs a warning and sets exit code 1.
 */
package zero.management.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.resource.MessagesConstants;

/**
 * Stops the application's server: asks its process to end (SIGTERM, on which the server fires
 * "stop") and waits for it, /config/maxStopTime milliseconds and 10 s more, before it kills it.
 */
public class Stop extends ZeroBaseTask {
    private static final String CLASS_NAME = Stop.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    @Override
    public String getCommand() {
        return MessagesConstants.getString("zero.management.StopCmd.name");
    }

    @Override
    public void runTask(List<String> args) throws CliException {
        CommandLine parser = new CommandLine();
        parser.setValidOptions(new ArrayList<String>(), 0);
        parser.parse(args);

        File appHome = getResolvedAppRoot();
        Application app = Application.getApplication(appHome);
        // getProcess is null when the pid file is missing or unreadable, its content is not a
        // number, or that process has ended.
        ProcessHandle server = (app == null) ? null : app.getProcess();
        if (server == null) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "runTask", "APPLICATION_NOT_STARTED", appHome);
            GlobalContext.zput("/config/exitCode", 1);
            return;
        }
        // With /config/maxStopTime unset, the wait is 60000 + 10000 = 70000 ms; reading it as
        // Number accepts an int or a long setting.
        long wait = GlobalContext.<Number>zget("/config/maxStopTime", 60000L).longValue() + 10000;
        server.destroy();
        try {
            // Blocks until the process exits or the wait runs out.
            server.onExit().get(wait, TimeUnit.MILLISECONDS);
        } catch (TimeoutException x) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "runTask", "APPLICATION_KILLED", appHome);
            // Doesn't wait for the kill to take effect, and the success message below is still
            // printed.
            server.destroyForcibly();
        } catch (Exception x) {
            // An interrupt or other failure while waiting becomes a CliException, and the process
            // is not killed.
            throw new CliException(x);
        }
        System.out.println(MessagesConstants.getString("zero.management.StopCmd.success", appHome));
    }
}
