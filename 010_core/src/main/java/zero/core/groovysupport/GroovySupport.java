package zero.core.groovysupport;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;

import zero.core.groovysupport.bindings.BindingFactory;
import zero.core.groovysupport.bindings.GroovySupportBinding;

/**
 * Compiles and runs Groovy scripts with one class loader. A script file is bound to the default
 * variables of BindingFactory, __FILE__ (its canonical path) and, as a fallback, the values of the
 * current /event scope.
 */
public class GroovySupport {
    private static GroovyClassLoader _classLoader = null;

    public static synchronized GroovyClassLoader getClassLoader() {
        if (_classLoader == null) {
            _classLoader = new GroovyClassLoader(GroovySupport.class.getClassLoader());
        }
        return _classLoader;
    }

    /**
     * @return the script of the file, bound but not run
     */
    public static Script createScript(File file) {
        try {
            Class<?> clazz = getClassLoader().parseClass(file);
            Map<String, Object> variables = BindingFactory.getVariables(".groovy");
            variables.put("__FILE__", file.getCanonicalPath());
            return InvokerHelper.createScript(clazz, new GroovySupportBinding(variables, true));
        } catch (IOException x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * @return what the script's body returns
     */
    public static Object invokeScript(File file) {
        return createScript(file).run();
    }
}
