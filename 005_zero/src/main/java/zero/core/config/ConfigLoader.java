package zero.core.config;

import antlr.ANTLRException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.antlr.Config2Lexer;
import zero.core.config.antlr.Config2Parser;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.util.ListFactory;
import zero.util.MapStack;
import zero.util.UTF8FileReader;

/**
 * Knows how to load up the context from on disk configuration files.
 */
public class ConfigLoader {
    private static final String CLASS_NAME = ConfigLoader.class.getCanonicalName();

    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.config.messages");

    /**
     * Create a new global context and load the configuration of the application and its dependencies into it.
     *
     * @param applicationRootDirectory The application root folder
     */
    public static void initialize(final String applicationRootDirectory) {
        // The new context is installed as the global one before any file is read, so overloads
        // that fall back to GlobalContext during the load target this context.
        Context context = new Context();
        GlobalContext.setContext(context);
        initialize(applicationRootDirectory, context);
    }

    /**
     * Resolved properties must be loaded first because they create the /config/dependencies list
     * read below, with the application itself as its first entry.
     */
    public static void initialize(final String applicationRootDirectory, final Context context) {
        loadResolvedProperties(applicationRootDirectory, context);

        // One variable stack is shared by every dependency file, so a variable defined in an
        // earlier file stays visible in later ones, and redefining it later is ignored.
        MapStack<String, Object> variables = new MapStack<String, Object>(2);
        variables.addLast(new HashMap<String, Object>());

        //  Try and load up as many config files as possible.

        List<String> dependencies = (List<String>) context.zget("/config/dependencies");

        // Files load in dependency order with the application first; since sets and map appends
        // keep the first value written, the application's configuration takes precedence over its
        // dependencies.
        for (String dependency : dependencies) {
            String dependencyRoot = (String) context.zget("/config/dependencies/" + dependency);

            String fileName = dependencyRoot + File.separator +
                    "config" + File.separator + "zero.config";

            // Only a missing file is tolerated; a parse failure surfaces as a RuntimeException and
            // stops the remaining dependencies from loading.
            try {
                loadFile(fileName, context, variables);
            } catch (FileNotFoundException x) {
                // It's OK a configuration file is not found - we just lose its configuration
                if (_logger.isLoggable(Level.FINE)) {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "initialize", "Failed to find config file " + fileName);
                }
            }
        }
    }

    /**
     * Normalize the application root directory and store it, along with the resolved dependencies,
     * to the global context.
     *
     * @param applicationRootDirectory The application root folder
     */
    public static void loadResolvedProperties(final String applicationRootDirectory) {
        loadResolvedProperties(applicationRootDirectory, GlobalContext.getContext());
    }

    /**
     * Normalize the application root directory and store it, along with the resolved dependencies,
     * to the target context.
     *
     * @param applicationRootDirectory The application root folder
     */
    public static void loadResolvedProperties(final String applicationRootDirectory, final Context context) {
        String appRoot = getNormalizedPath(applicationRootDirectory);

        //  Now try and load resolved.properties.
        final File resolvedPropertiesFile = new File(appRoot, ".zero/private/resolved.properties");
        final Properties resolvedProperties = loadProperties(resolvedPropertiesFile);

        // Without a "dependencies" entry nothing can be located, so this is the one fatal case; a
        // value such as "app,lib1,lib2" names the application first.
        final String _dep = resolvedProperties.getProperty(
                "dependencies");
        if (_dep != null) {
            //  We have good resolved properties...

            String[] dependencies = _dep.split(",");
            String natives = resolvedProperties.getProperty("natives");
            String classpath = resolvedProperties.getProperty("classpath.cli");

            // zerohome is taken from the environment first, then from resolved.properties
            String zerohome = System.getenv("ZERO_HOME");
            // ZERO_HOME from the environment overrides the value recorded in resolved.properties.
            if (zerohome == null) {
                zerohome = resolvedProperties.getProperty("zerohome");
            }

            // dependencies[0] is the application dependency
            String appName = dependencies[0];
            context.zput("/config/root", appRoot);
            context.zput("/config/name", appName);
            if (zerohome != null) {
                context.zput("/config/zerohome", zerohome);
            }
            // These may be stored as null when resolved.properties lacks the keys.
            context.zput("/config/runtime/natives", natives);
            context.zput("/config/runtime/classpath", classpath);

            //  Create config dependencies structure.
            context.zput("/config/dependencies", new ArrayList<String>());
            context.zpost("/config/dependencies", appName);
            context.zput("/config/dependencies/" + appName, appRoot);

            // Index 0 is the application, already registered above; a dependency with no root
            // property is skipped silently.
            for (int i = 1; i < dependencies.length; i++) {
                String dependencyName = dependencies[i];
                String dependencyRoot = resolvedProperties.getProperty(dependencyName);

                if (dependencyRoot != null) {
                    File f = new File(dependencyRoot);
                    if (!f.isAbsolute()) {
                        // A relative root is resolved against the application root, e.g.
                        // "../lib" under /apps/a gives /apps/lib.
                        f = new File(appRoot, dependencyRoot);
                    }

                    // Canonical, as VDirectory and includes compare roots with canonical paths.
                    String path = getNormalizedPath(f.getPath());
                    context.zpost("/config/dependencies", dependencyName);
                    context.zput("/config/dependencies/" + dependencyName, path);
                }
            }
        } else {
            //  This means something is horribly wrong - just bail.
            throw new RuntimeException("No dependencies found in " + resolvedPropertiesFile);
        }
    }

    private static String getNormalizedPath(String applicationRootDirectory) {
        try {
            // The canonical form resolves relative segments, so the stored root is absolute; an
            // IOException becomes unchecked.
            return new File(applicationRootDirectory).getCanonicalPath();
        } catch (IOException x) {
            throw new RuntimeException(x);
        }
    }

    private static Properties loadProperties(File f) {
        try {
            final InputStream is = new FileInputStream(f);
            try {
                final Properties resolvedProperties = new Properties();
                resolvedProperties.load(is);
                return resolvedProperties;
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // A missing resolved.properties also lands here, since FileNotFoundException is an
            // IOException.
            throw new RuntimeException("Failed while loading " + f, e);
        }
    }

    /**
     * Load the indicated path as a configuration file.
     * Uses the global context to store new configuration data.
     *
     * @param path Indicates the file to load. Can be relative or absolute.
     */
    public static void loadFile(String path) throws FileNotFoundException {
        loadFile(path, GlobalContext.getContext());
    }

    /**
     * Load the indicated path as a configuration file.
     *
     * @param path    Indicates the file to load. Can be relative or absolute.
     * @param context The context to store new configuration data.
     */
    public static void loadFile(String path, Context context) throws FileNotFoundException {
        // A fresh variable stack per call keeps variables from one standalone load out of the
        // next.
        MapStack<String, Object> variables = new MapStack<String, Object>(2);
        variables.addLast(new HashMap<String, Object>());
        loadFile(path, context, variables);
    }

    /**
     * Load the indicated path as a configuration file.
     *
     * @param path      Indicates the file to load. Can be relative or absolute.
     * @param context   The context to store new configuration data.
     * @param variables The variables to use while processing this file.
     */
    public static void loadFile(String path, Context context, MapStack<String, Object> variables) throws FileNotFoundException {
        try {
            // A missing file propagates as FileNotFoundException for the caller to decide on.
            loadFile(new UTF8FileReader(path), path, context, variables);
        } catch (UnsupportedEncodingException ex) {
            // Shouldn't happen on modern systems, the underlying classes are provided by the Java Platform itself.
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "loadFile", "UTF8ENCODING_NOT_AVAILABLE");

            // We can try to use the generic FileReader instead. This may be able to load up the file,
            // though maybe not with UTF-8 encoding.
            loadFile(new FileReader(path), path, context, variables);
        }
    }

    /**
     * The reader is closed by processFile whether or not parsing succeeds.
     */
    public static void loadFile(Reader reader, String path, Context context, MapStack<String, Object> variables) {
        // Register the loaded file with the context.

        List<String> files = (List<String>) context.zget("/config/_files");

        // The path is registered before parsing, so a file that fails to parse is still listed;
        // the path is recorded as given and never listed twice, though it is parsed again each
        // time.
        if (files == null) {
            context.zput("/config/_files", ListFactory.create(new String[]{path}));
        } else if (!files.contains(path)) {
            context.zpost("/config/_files", path);
        }

        try {
            Handler handler = new LoadHandler(path, context, variables);
            processFile(reader, path, handler);
        } catch (ANTLRException x) {
            // Treat this as a RuntimeException - we must stop running from here.

            throw new RuntimeException(x);
        }
    }

    /**
     * Parse the indicated configuration file without storing its data in a context.
     *
     * @param configFile The file
     */
    public static void parseFile(File configFile) throws FileNotFoundException {
        // Checks syntax only: ParseHandler stores nothing, and a missing file propagates as
        // FileNotFoundException.
        Reader reader = null;

        try {
            reader = new UTF8FileReader(configFile);
            Handler handler = new ParseHandler();
            processFile(reader, configFile.getPath(), handler);
        } catch (ANTLRException x) {
            // Treat this as a RuntimeException - we must stop running from here.

            throw new RuntimeException(x);
        } catch (UnsupportedEncodingException e) {
            // Shouldn't happen on modern systems, the underlying classes are provided by the Java Platform itself.

            throw new RuntimeException(e);
        }
    }

    /**
     * Always closes the reader, even when parsing fails; a failure to close is only logged so it
     * cannot mask the parse result.
     */
    private static void processFile(Reader reader, String path, Handler handler) throws ANTLRException {
        try {
            Config2Lexer configLexer = new Config2Lexer(reader);
            // Syntax errors name the file.
            configLexer.setFilename(path);

            // The handler must be attached before the parser starts pulling tokens from the lexer.
            configLexer.setHandler(handler);

            Config2Parser parser = new Config2Parser(configLexer);
            parser.config();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                if (_logger.isLoggable(Level.FINE)) {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "processFile", "Failed to close input stream", e);
                }
            }
        }
    }

    /**
     * Interface used by the antlr code.
     */
    public interface Handler {
        /**
         * Callbacks invoked while a configuration file is parsed; the implementation decides
         * whether data is stored or discarded.
         */
        Object getReference(Token ref);

        /**
         * Must return a String or throw, so the grammar can splice the value into text.
         */
        String getReferenceValue(Token ref) throws RecognitionException;

        void gcSet(Token token, String path, Object value) throws RecognitionException;

        void gcAppend(Token token, String path, Object value) throws RecognitionException;

        void variableSet(Token nameToken, Object value) throws RecognitionException;

        void includeFile(Token fileToken, Object includeVariables) throws TokenStreamException, RecognitionException;

        Number number(Token numberToken);

        Object[] newPair(Object key, Object value);

        Map<Object, Object> newMap();

        void mapPut(Map<Object, Object> map, Object[] pair);

        List<Object> newList();

        void listAdd(List<Object> list, Object value);
    }
}
