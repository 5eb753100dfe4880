package zero.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's command line: {@code [-v] [-d] [-logfile=file] [-logprop=key=value]...
 * [-loglevel=LEVEL | -loglevel:logger=LEVEL]... [-G=key=value]... task [subTask] [args...]}. The
 * first word that is not an option is the task; the words after it are its arguments, the first of
 * which may name a sub-task. A log level is kept as the logging property that sets it
 * ({@code .level=LEVEL}, {@code logger.level=LEVEL}).
 */
public class ParsedArgs {
    public boolean verbose = false;
    public boolean debug = false;
    public String taskname = null;
    public String logfile = null;
    public List<String> logprops = new ArrayList<String>();
    public List<String> loglevels = new ArrayList<String>();
    /** -G=key=value settings */
    public List<String> globals = new ArrayList<String>();
    /** the words after the task */
    public List<String> args = new ArrayList<String>();

    public ParsedArgs(String[] argv) {
        int i = 0;
        for (; i < argv.length && argv[i].startsWith("-"); i++) {
            String arg = argv[i];
            if (arg.equals("-v")) {
                verbose = true;
            } else if (arg.equals("-d")) {
                debug = true;
            } else if (arg.startsWith("-logfile=")) {
                logfile = value(arg);
            } else if (arg.startsWith("-logprop=")) {
                logprops.add(value(arg));
            } else if (arg.startsWith("-loglevel=") || arg.startsWith("-loglevel:")) {
                String level = arg.substring("-loglevel=".length());
                int eq = level.indexOf('=');
                loglevels.add(eq < 0 ? ".level=" + level : level.substring(0, eq) + ".level" + level.substring(eq));
            } else if (arg.startsWith("-G=")) {
                globals.add(value(arg));
            } else {
                throw new IllegalArgumentException("Unknown option: " + arg);
            }
        }
        if (i < argv.length) {
            taskname = argv[i++];
        }
        for (; i < argv.length; i++) {
            args.add(argv[i]);
        }
    }

    /**
     * @return the first argument after the task, or null
     */
    public String getSubTask() {
        return args.isEmpty() ? null : args.get(0);
    }

    private static String value(String arg) {
        return arg.substring(arg.indexOf('=') + 1);
    }
}
