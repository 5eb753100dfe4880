package zero.core.groovysupport.bindings;

import java.util.Map;

import zero.core.logging.GroovyLogger;

/**
 * Contributes the variables every script gets: {@code log}, a GroovyLogger. Modules add their own
 * through subclasses listed in /config/bindings/&lt;extension&gt; (see BindingFactory).
 */
public class DefaultBindings {

    public DefaultBindings() {
    }

    public void addVariables(Map<String, Object> variables) {
        variables.put("log", new GroovyLogger());
    }
}
