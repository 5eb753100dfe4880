// Stand-in for the native process library (zero.management.nativ.process), called members only:
// starts processes through java.lang.ProcessBuilder (a detached one under Debian's setsid).
package zero.management.nativ.process;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import zero.management.nativ.process.exception.ProcessOpException;

public class ProcessFactory {
    private static final File SETSID = new File("/usr/bin/setsid");

    public static EnvUtil getEnvUtil() {
        return new EnvUtil();
    }

    public static Process create(CreationParams params) throws ProcessOpException {
        List<String> command = new ArrayList<String>();
        if (params.detachProcess && SETSID.canExecute()) {
            // setsid execs the program (same pid) in a new session
            command.add(SETSID.getPath());
        }
        command.add(params.executable);
        Collections.addAll(command, params.commandLineArgs);
        ProcessBuilder pb = new ProcessBuilder(command);
        if (params.workingDirectory != null) {
            pb.directory(new File(params.workingDirectory));
        }
        if (params.environment != null) {
            Map<String, String> env = pb.environment();
            env.clear();
            for (String entry : params.environment) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    env.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
        if (params.inheritParentStreams) {
            pb.inheritIO();
        } else {
            // a detached child must neither block on a full pipe nor depend on this process
            pb.redirectInput(Redirect.from(new File("/dev/null")));
            pb.redirectOutput(params.stdOut != null ? Redirect.to(new File(params.stdOut)) : Redirect.DISCARD);
            pb.redirectError(params.stdErr != null ? Redirect.to(new File(params.stdErr)) : Redirect.DISCARD);
        }
        try {
            return new Process(pb.start());
        } catch (IOException x) {
            throw new ProcessOpException("Unable to start " + params, x);
        }
    }
}
