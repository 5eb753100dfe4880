/*
 * Lets Groovy code log through java.util.logging by calling a level name as a method on this
 * object, such as INFO(...). Groovy routes such calls to invokeMethod, which parses the name with
 * Level.parse and picks one of two forms. The first is a message closure with optional format
 * arguments and an optional trailing Throwable. The second is a single map of named arguments.
 * Unless set explicitly, the class name, method name and resource bundle come from the closure:
 * its toString text, and its owning script's __FILE__ binding matched against the module roots
 * under "/config/dependencies". Bundles found missing are cached per class loader in a static map
 * shared by all instances.
 */
package zero.core.logging;

import groovy.lang.Closure;
import groovy.lang.GString;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;

public class GroovyLogger
    extends GroovyObjectSupport
{
    private static final String CLASS_NAME = GroovyLogger.class.getCanonicalName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.logging.messages");

    /**
     * These three overrides apply only to the closure form; processOldStyle ignores them.
     */
    private String _classname = null;
    private String _methodname = null;
    private String _resourceBundleName = null;

    /**
     * Holds only negative results: bundle names already found missing for each class loader. The
     * map and each list are guarded by their own monitors.
     */
    private static Map<ClassLoader, List<String>> _missingDefaultBundles = new HashMap<ClassLoader, List<String>>();


    public void setClassname(String classname)
    {
        _classname = classname;
    }

    public void setMethodname(String methodname)
    {
        _methodname = methodname;
    }

    public void setResourceBundleName(String resourceBundleName)
    {
        _resourceBundleName = resourceBundleName;
    }

    public Object invokeMethod(String name, Object argsArray)
    {
        Level level = null;
        try {
            // Level.parse also accepts numeric names such as "800", and these are treated as
            // levels too.
            level = Level.parse(name);
        }
        catch (IllegalArgumentException x) {
            // Any name that is not a level falls through to normal Groovy method dispatch.
            return super.invokeMethod(name, argsArray);  // It wasn't one of the valid log levels
        }

        Object[] args = (Object[]) argsArray;

        if (args[0] instanceof Closure) {
            return processAsVarArgs(level, args);
        }

        if (args[0] instanceof Map)
        {
            // The map form takes exactly one argument.
            if (args.length > 1)
                throw new IllegalArgumentException("Too many args:  Expected 1 (Map); found " + args.length);
            return processOldStyle(level, (Map)args[0]);
        }

        if (_logger.isLoggable(Level.FINE))
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod", "Logger invoked with invalid args:  Expected either Closure or Map; received {0}", new Object[]{ args[0].getClass().getCanonicalName() });
        throw new RuntimeException("Logger invoked with invalid args");
    }

    /*
    * Handles a message closure followed by optional message args and an optional trailing Throwable.
    */
    Object processAsVarArgs(Level level, Object[] args)
    {
        Closure msgClosure = (Closure)args[0];
        // The closure is called before the level check, unlike in processOldStyle, so it always
        // runs. It must produce a String or a GString.
        Object closureResult = msgClosure.call();
        if (!(closureResult instanceof String) && !(closureResult instanceof GString))
            throw new IllegalArgumentException("Illegal arg type; first arg must be a closure that returns a String or GString");

        //
        // Get the optional throwable and/or message args
        //
        Throwable t = null;
        Object[] msgArgs = null;
        // For example, with args [closure, "a", 5, ex], argCount starts at 3. The trailing
        // Throwable becomes t and argCount drops to 2, giving msgArgs ["a", 5]. With [closure,
        // ex], argCount reaches 0 and msgArgs stays null.
        if (args.length > 1)
        {
            int argCount = args.length - 1;
            if (args[args.length - 1] instanceof Throwable)
            {
                t = (Throwable) args[args.length - 1];
                argCount--;
            }

            if (argCount > 0)
            {
                msgArgs = new Object[argCount];
                System.arraycopy(args, 1, msgArgs, 0, argCount);
            }
        }

        //
        // Get the method name from the closure if it wasn't explicitly set
        //
        String methodName = _methodname != null ? _methodname : getDefaultMethodName(msgClosure);

        //
        // Load up the module info...
        //
        String containingModuleName = null;
        // The module name is needed only when the class name or the bundle must be derived.
        if ((_classname == null) || (_resourceBundleName == null)) {
            containingModuleName = getContainingModuleName(msgClosure);
        }

        //
        // Get the class name from the closure if it wasn't explicitly set
        //
        String className = _classname != null ? _classname : getDefaultSourceClass(msgClosure, containingModuleName);

        //
        // Get the resource bundle name from the owner module if it wasn't explicitly set
        //
        String rbName = (_resourceBundleName != null)
                ? _resourceBundleName
                : getDefaultResourceBundleName(containingModuleName, GroovySupport.getClassLoader());

        //
        // Now log it...
        //
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try  {
            Thread.currentThread().setContextClassLoader(GroovySupport.getClassLoader());
            Logger logger = Logger.getLogger(className, rbName);
            if (logger.isLoggable(level)) {
                String logMessage = closureResult.toString();
                if (t == null) {
                    LogHelper.log(logger, level, className, methodName, logMessage, msgArgs);
                } else {
                    LogHelper.log(logger, level, className, methodName, logMessage, msgArgs, t);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }

        return null;
    }

    /*
    * Handles the named-argument form: msg (a closure), with optional clazz and method.
    */
    Object processOldStyle(Level level, Map parms)
    {
        // Named properties are msg (required closure), clazz and method. The logger is obtained
        // without a resource bundle.
        Closure msgClosure = (Closure) parms.get("msg");
        if (msgClosure == null) {
            if (_logger.isLoggable(Level.FINE))
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod", "Missing required named property 'msg'");
            throw new RuntimeException("Missing required named property 'msg'");
        }

        String className = (String) parms.get("clazz");
        if (className == null) {
            //
            // Load up the module...
            //
            String containingModuleName = getContainingModuleName(msgClosure);

            //
            // Get the class name from the closure if it wasn't explicitly set
            //
            className = getDefaultSourceClass(msgClosure, containingModuleName);
        }

        String methodName = (String) parms.get("method");
        if (methodName == null) {
            methodName = getDefaultMethodName(msgClosure);
        }

        Logger logger = Logger.getLogger(className);
        if (logger.isLoggable(level))
        {
            // The closure runs only when the level is enabled. Its result is passed as the single
            // parameter of the "{0}" pattern, so braces in the text are not read as format
            // placeholders.
            Object message = msgClosure.call();
            LogHelper.log(logger, level, className, methodName, "{0}", message);
        }

        return null;
    }

    /**
     * For text such as Script1$_run_closure1@1f, start points just past "$_" and end at the next
     * '_', giving "run". If no '_' follows, end moves back to the "$_" position and start to just
     * after the last '.', giving the class name segment before "$_".
     */
    private static String getDefaultMethodName(Closure closure)
    {
        String s = closure.toString();
        int start = s.indexOf("$_") + 2;
        int end = s.indexOf('_', start);
        if (end < start)
        {
            end = start - 2;
            start = s.lastIndexOf('.') + 1;
        }

        return s.substring(start, end);
    }

    /**
     * The source path has its module root and one separator stripped, and its separators turned
     * into dots. For example, root "/app/mod" and src "/app/mod/scripts/a.groovy" give
     * "scripts.a.groovy". Without a source or module, the owner's canonical class name is used,
     * and "!ErrorInScript!" is returned if that fails.
     */
    private static String getDefaultSourceClass(Closure closure, String containingModuleName)
    {
        String src = getScriptSource(closure);
        if (src != null && containingModuleName != null) {
            String moduleRoot = (String) GlobalContext.zget("/config/dependencies/" + containingModuleName);
            String classname = src.substring(moduleRoot.length() + 1);
            classname = classname.replace('/', '.');
            classname = classname.replace('\\', '.');
            return classname;
        }

        try
        {
            return closure.getOwner().getClass().getCanonicalName();
        }
        catch (Exception x)
        {
            LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "getDefaultClassName", "INVALID_PROPERTY", x);
            return "!ErrorInScript!";
        }
    }

    /**
     * A module named "zero.core" maps to the bundle name "zero_core". Only misses are cached, so a
     * bundle that exists is probed again on every call.
     */
    private static String getDefaultResourceBundleName(String containingModuleName, ClassLoader loader)
    {
        if (containingModuleName == null)
            return null;

        // The default bundle name is the module name with periods replaced by underscores.
        String validBundleName = containingModuleName.replace('.', '_');

        List<String> loaderMissingBundles;
        synchronized(_missingDefaultBundles) {
            loaderMissingBundles = _missingDefaultBundles.get(loader);
        }
        if (loaderMissingBundles != null)
            synchronized(loaderMissingBundles) {
                if (loaderMissingBundles.contains(validBundleName))
                    return null;
            }

        try
        {
            // First determine if the bundle (actually, a possible incarnation of it; using the current default locale) exists for the passed module name.
            // If it does, we'll trust that no-one will mess with it between then and when it's actually used for resolving log messages.
            // If not, we'll remember that it's missing so that we don't have to go through this process again.
            ResourceBundle.getBundle(validBundleName, Locale.getDefault(), loader);
            return validBundleName;
        }
        catch (MissingResourceException x)
        {
            // Double-checked under the map lock, so concurrent misses for the same loader share
            // one list.
            if (loaderMissingBundles == null)
            {
                synchronized(_missingDefaultBundles) {
                    loaderMissingBundles = _missingDefaultBundles.get(loader);
                    if (loaderMissingBundles == null) {
                        loaderMissingBundles = new ArrayList<String>();
                        _missingDefaultBundles.put(loader, loaderMissingBundles);
                    }
                }
            }

            synchronized(loaderMissingBundles)
            {
                // The contains check keeps each name in the list once, so the FINE message is
                // logged only on the first miss per loader.
                if (!loaderMissingBundles.contains(validBundleName)) {
                    loaderMissingBundles.add(validBundleName);
                    if (_logger.isLoggable(Level.FINE))
                        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getDefaultResourceBundleName", "Could not find default resource bundle for module " + containingModuleName);
                }
            }

            return null;
        }
    }

    /**
     * Picks the dependency with the longest root that prefixes the source path. For example, with
     * roots "/a" and "/a/b", src "/a/b/x.groovy" selects the "/a/b" dependency. If no root
     * matches, null is returned.
     */
    private static String getContainingModuleName(Closure closure)
    {
        String src = getScriptSource(closure);
        if (src == null)
            return null;

        //
        // Determine the module name from the script name
        //
        List<String> dependencies = (List<String>) GlobalContext.zget("/config/dependencies");
        int longestMatchLength = 0;
        String longestMatchDependency = null;
        for(String dependency : dependencies)
        {
            String root = (String)GlobalContext.zget("/config/dependencies/" + dependency);
            if ((root.length() > longestMatchLength) && src.startsWith(root))
            {
                longestMatchLength = root.length();
                longestMatchDependency = dependency;
            }
        }

        return longestMatchDependency;
    }

    private static String getScriptSource(Closure closure)
    {
        // Only a closure owned directly by a Script has a source. A closure whose owner is another
        // closure yields null.
        if (!(closure.getOwner() instanceof Script))
            return null;

        Script script = (Script)closure.getOwner();
        try
        {
            return (String)script.getProperty("__FILE__");
        }
        catch (MissingPropertyException x)
        {
            if (_logger.isLoggable(Level.FINE))
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getScriptSource", "Script " + script.getClass().getCanonicalName() + " is missing the __FILE__ binding.");
            return null;
        }
    }
}
