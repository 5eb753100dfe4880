// Stand-in for the native process library (zero.management.nativ.process), called members only.
package zero.management.nativ.process;

import java.util.Map;

public class EnvUtil {
    /**
     * @return this process's environment as "NAME=value" entries
     */
    public String[] getEnvironment() {
        Map<String, String> env = System.getenv();
        String[] result = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> e : env.entrySet()) {
            result[i++] = e.getKey() + "=" + e.getValue();
        }
        return result;
    }
}
