package zero.management.zso.configbuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;

/**
 * Writes what the supervisor (zso) runs for an application: the server's command line, one word
 * a line, in .zero/private/zso/zso.cmd: this JVM's java and class path, the JVM options, then
 * "zero.core.Main [pre-task args] run [task args]".
 */
public class Builder {
    private static final String CLASS_NAME = Builder.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    /**
     * @return false when the file can't be written (logged)
     */
    public static boolean createConfigFiles(Application app, List<String> jvmOptions, List<String> preTaskOpts,
            List<String> taskOpts) {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        addAll(command, jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("zero.core.Main");
        addAll(command, preTaskOpts);
        command.add("run");
        addAll(command, taskOpts);
        File file = new File(app.getAppHome(), ".zero/private/zso/zso.cmd");
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), command, StandardCharsets.UTF_8);
            return true;
        } catch (IOException x) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "createConfigFiles", "ZSO_CONFIG_NOT_WRITTEN", file, x);
            return false;
        }
    }

    private static void addAll(List<String> command, List<String> words) {
        if (words != null) {
            command.addAll(words);
        }
    }
}
