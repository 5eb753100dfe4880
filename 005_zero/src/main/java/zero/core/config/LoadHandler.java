package zero.core.config;

import antlr.FileLineFormatter;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.util.MapStack;

/**
 * Handles one file being loaded, writing into a shared context and variable stack; existing values
 * always win over later ones.
 */
class LoadHandler implements ConfigLoader.Handler {
    private static final String CLASS_NAME = LoadHandler.class.getName();

    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    private Context _context;

    private MapStack<String, Object> _variables;

    // Path of the file being loaded; used to resolve relative includes and to report source locations.
    private String _filename;

    public LoadHandler(String filename, Context context, MapStack<String, Object> variables) {
        _context = context;
        _variables = variables;
        _filename = filename;
    }

    public Object getReference(Token ref) {
        String path = ref.getText();

        // A reference starting with "/" reads the context; any other name reads the variable
        // stack.
        return path.startsWith("/") ? _context.zget(path) : _variables.get(path);
    }

    private String getGCValue(Token ref, String path) throws RecognitionException {
        // Passing this handler as the default makes a missing path yield a non-String, so it is
        // reported like a wrong type.
        Object val = _context.zget(path, this);
        if (val instanceof String) {
            return (String) val;
        } else {
            throw new RecognitionException("Value referenced from " + path + " is not of type String", _filename, ref.getLine(), ref.getColumn());
        }
    }

    private String getVariableValue(Token ref, String path) throws RecognitionException {
        Object val = _variables.get(path);
        if (val instanceof String) {
            return (String) val;
        } else {
            throw new RecognitionException("Variable " + path + " is not of type String", _filename, ref.getLine(), ref.getColumn());
        }
    }

    public String getReferenceValue(Token ref) throws RecognitionException {
        String path = ref.getText();

        return path.startsWith("/") ? getGCValue(ref, path) : getVariableValue(ref, path);
    }

    /**
     * Merging example: stored {a:1} and appended {a:2, b:3} remove a from the new map, which is
     * then posted as {b:3}; the caller's map is modified.
     */
    public void gcAppend(Token token, String path, Object value) throws RecognitionException {
        // This handler is used as the default value, so a result of this means the path is not set yet.

        Object storedValue = _context.zget(path, this);

        try {
            // Identity comparison is required, since only the default object itself marks an unset
            // path.
            if (storedValue == this) {
                _context.zput(path, value);
            } else {
                // If now we are dealing with 2 maps, we decide to do key append/merge. Merging is
                // done essentially by giving precedence to previously loaded configuration data.

                if (storedValue instanceof Map && value instanceof Map) {
                    Map<String, Object> storedMap = (Map<String, Object>) storedValue;
                    Map<String, Object> mapValue = (Map<String, Object>) value;

                    Iterator<Map.Entry<String, Object>> i = mapValue.entrySet().iterator();

                    while (i.hasNext()) {
                        Map.Entry<String, Object> entry = i.next();

                        // We have to remove this value - but we also need to log it.

                        if (storedMap.containsKey(entry.getKey())) {
                            if (_logger.isLoggable(Level.CONFIG)) {
                                LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "gcAppend", "DUPLICATE_APPEND",
                                        new Object[]{path + '#' + entry.getKey(), getSourceLocation(token)}
                                );
                            }

                            i.remove();
                        }
                    }
                }

                _context.zpost(path, value);
            }
        } catch (IllegalArgumentException iae) {
            LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "safeAppend", "INVALID_GCKEY", new Object[]{path, getSourceLocation(token)});

            RecognitionException re = new RecognitionException("Invalid path " + path, _filename, token.getLine(), token.getColumn());

            re.initCause(iae);

            throw re;
        }
    }

    public void gcSet(Token token, String path, Object value) throws RecognitionException {
        // The first value set for a path wins; later sets are logged and ignored.
        if (_context.zcontains(path)) {
            if (_logger.isLoggable(Level.CONFIG)) {
                LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "safeSet", "DUPLICATE_SET", new Object[]{path, getSourceLocation(token)});
            }

            return;
        }

        try {
            _context.zput(path, value);
        } catch (IllegalArgumentException iae) {
            LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "safeSet", "INVALID_GCKEY", new Object[]{path, getSourceLocation(token)});

            RecognitionException re = new RecognitionException("Invalid path " + path, _filename, token.getLine(), token.getColumn());

            re.initCause(iae);

            throw re;
        }
    }

    public void variableSet(Token nameToken, Object value) throws RecognitionException {
        String varName = nameToken.getText();

        // Earlier definitions, including those from including files, take precedence over
        // redefinitions.
        if (_variables.containsKey(varName)) {
            if (_logger.isLoggable(Level.CONFIG)) {
                LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "variableSet", "DUPLICATE_VARIABLE", new Object[]{varName, getSourceLocation(nameToken)});
            }

            return;
        }

        _variables.putLast(varName, value);
    }

    // Formats the token location as file:line:column, using the full path of the file.
    private String getSourceLocation(Token t) {
        return _filename + ':' + t.getLine() + ':' + t.getColumn();
    }

    /**
     * Include this indicated file into this file. A missing included file is re-wrapped as a
     * RecognitionException then re-thrown.
     *
     * @param fileToken        The file to include.
     * @param includeVariables The optional included variables to use for resolving attributes
     * @throws TokenStreamException On failing to compute a normalized relative path
     */
    public void includeFile(Token fileToken, Object includeVariables) throws TokenStreamException, RecognitionException {
        // A relative include resolves against the including file's dependency root through the
        // virtual directory. For example, root /apps/lib, including file
        // /apps/lib/config/zero.config and include "extra.config" look up "config/extra.config".
        String includedFileName = fileToken.getText();
        File includedFile = new File(includedFileName);
        File includingFile = new File(_filename);

        // May need to lookup the relative location of the file if it is not absolute.

        if (!includedFile.isAbsolute()) {
            // A file is included in relative mode.
            // Determine what dependency the including file comes from.

            List<String> dependencies = (List<String>) _context.zget("/config/dependencies");

            String matchingRootPath = "";
            String includingFilePath = "";

            try {
                // The canonical parent is used so it can be compared against the dependency roots.
                includingFilePath = includingFile.getParentFile().getCanonicalPath();
            } catch (IOException e) {
                String msg = FileLineFormatter.getFormatter().
                        getFormatString(_filename, fileToken.getLine(), fileToken.getColumn());

                throw new TokenStreamException(msg, e);
            }

            // Now that we have the full path of including file, check it against the dependency
            // root paths. The longest matching root is used.

            for (String dependency : dependencies) {
                String dependencyRoot = (String) _context.zget("/config/dependencies/" + dependency);
                // The longest matching root wins, so with roots /apps and /apps/lib a file under
                // /apps/lib matches the latter; the test is a string prefix ending at a directory boundary.
                if (dependencyRoot.length() > matchingRootPath.length() && includingFilePath.startsWith(dependencyRoot)
                        && (includingFilePath.length() == dependencyRoot.length() || dependencyRoot.endsWith("/")
                        || dependencyRoot.endsWith(File.separator)
                        || includingFilePath.charAt(dependencyRoot.length()) == '/'
                        || includingFilePath.charAt(dependencyRoot.length()) == File.separatorChar)) {
                    matchingRootPath = dependencyRoot;
                }
            }

            if (matchingRootPath.length() > 0) {
                // Compute the path of the including file's directory relative to its dependency root.

                String relativePath = includingFilePath.substring(matchingRootPath.length());

                // Leading slashes are stripped so the joined path stays relative for the virtual
                // lookup.
                while (relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }

                // Locate that file via the virtualized directory
                includedFile = VDirectory.getVFile(relativePath + "/" + includedFileName, null, _context);

                if (includedFile == null) {
                    throw new RecognitionException("config failed to find included file in virtualized directory:  " + relativePath + "/" + includedFileName, _filename, fileToken.getLine(), fileToken.getColumn());
                }
            } else {
                // Use the directory of the current file to find the location of the relative file.

                includedFile = new File(includingFilePath, includedFileName);
            }
        }

        // An empty layer is pushed even without include variables, so the removeLast in the
        // finally block always pops the layer pushed here.
        if (includeVariables == null) {
            includeVariables = new HashMap<String, Object>(2);
        }

        // The included file's variables apply only during that file's load; the finally block pops
        // them even when loading fails.
        _variables.addLast((Map<String, Object>) includeVariables);

        try {
            // The include shares the context and variable stack, so its sets and variables follow
            // the same first-wins rules.
            ConfigLoader.loadFile(includedFile.getAbsolutePath(), _context, _variables);
        } catch (FileNotFoundException fe) {
            RecognitionException re = new RecognitionException("Could not include file " + includedFileName, _filename, fileToken.getLine(), fileToken.getColumn());

            re.initCause(fe);

            throw re;
        } finally {
            _variables.removeLast();
        }
    }

    public Number number(Token numberToken) {
        String numberText = numberToken.getText();

        // Token type 17 is the lexer's integer literal
        if (numberToken.getType() == 17) {
            // An integer literal that overflows a long throws NumberFormatException.
            return Long.parseLong(numberText);
        }

        return Double.valueOf(numberText);
    }

    public void listAdd(List<Object> list, Object value) {
        list.add(value);
    }

    public Object[] newPair(Object key, Object value) {
        return new Object[]{key, value};
    }

    public void mapPut(Map<Object, Object> map, Object[] pair) {
        // Within one map literal, a repeated key keeps the last value.
        map.put(pair[0], pair[1]);
    }

    public List<Object> newList() {
        return new ArrayList<Object>();
    }

    public Map<Object, Object> newMap() {
        return new HashMap<Object, Object>();
    }
}
