/*
 * Holds a flow expression string and classifies it once, at construction, as a literal, a single
 * variable name or a general Groovy expression. Only a general expression is wrapped in a use
 * block for DOMCategoryStandalone, written to a temporary file and compiled. The compile step both
 * collects the variable names it reads into dataDependencies and loads a script class through a
 * GroovyClassLoader cached in the global context. eval returns the literal text, asks the resolver
 * for the variable, or runs the compiled script against merged resolver and Groovy binding
 * variables, converting the result with getJavaObject.
 */
package zero.assemble.flow.expression;

import groovy.lang.Binding;
import groovy.lang.GString;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.classgen.VariableScopeVisitor;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.wrappers.Wrapper;
import org.codehaus.groovy.syntax.SyntaxException;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.groovy.DOMCategoryStandalone;
import zero.assemble.flow.groovy.FlowVariableScopeVisitor;
import zero.assemble.flow.splice.parser.Utils;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.groovysupport.bindings.BindingFactory;
import zero.core.groovysupport.bindings.GroovySupportBinding;
import zero.core.logging.LogHelper;

/**
 * Expression implemented using Groovy language.
 *
 */
public class GroovyExpression implements Expression {

    private static final long serialVersionUID = -8255299910119926103L;

    private static final String DOMCATEGORY_CLASSNAME = DOMCategoryStandalone.class.getCanonicalName();

    private static final String GROOVY_CLASS_LOADER_URI = "/tmp/flow/_groovyClassLoader";

    private static enum Type { LITERAL, VARIABLE, EXPRESSION }
    /**
     * Starts as EXPRESSION; the constructor narrows it to LITERAL or VARIABLE when the text
     * allows.
     */
    private Type type = Type.EXPRESSION;
    private String expr;
    /**
     * For VARIABLE this is the bare variable name, and for EXPRESSION it is the wrapped Groovy
     * source.
     */
    private String newExpr; // expression after adding "use"
    /**
     * Stays empty for a literal, holds the one name for a variable, and is filled by the scope
     * visitor for an expression.
     */
    private List<String> dataDependencies  = new ArrayList<String>();
    /**
     * Transient, so it is null after deserialization and eval compiles again before running.
     */
    private transient Class<?> clazz = null;
    private boolean isGString = false;

    private static final String CLASS_NAME = GroovyExpression.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.assemble.flow.expression.messages");

    /**
     * Constructor.
     * @param expr expression string, either a variable name or a groovy expression like abc(d)
     * @param isGString whether the expression string is a GString
     */
    public GroovyExpression(String expr, boolean isGString) {
        this.expr = expr;
        this.isGString = isGString;

        // Examples: GString "hello" has no special characters and becomes LITERAL; "${order}"
        // yields inner "order", which becomes VARIABLE if Utils.isJavaIdentifier accepts it;
        // "Total ${x}" stays EXPRESSION.
        if (isGString) {
            if (!checkSpecialCharsInGString(expr)) {
                type = Type.LITERAL;
            } else if (expr.startsWith("${") && expr.endsWith("}")) {
                String inner = expr.substring(2, expr.length() - 1);
                if (Utils.isJavaIdentifier(inner)) {
                    newExpr = inner;
                    type = Type.VARIABLE;
                }
            }
        } else {
            if (Utils.isJavaIdentifier(expr)) {
                newExpr = expr;
                type = Type.VARIABLE;
            }
        }

        // Compiling here means a syntax error surfaces as an ExpressionException when the
        // expression is constructed, not when it is first evaluated.
        if (type == Type.EXPRESSION) {
            newExpr = wrapByDOMCategory(this.expr, isGString);
            compile();
        }

        if (type == Type.VARIABLE) {
            dataDependencies.add(newExpr);
        }
    }


    /**
     * Check if a GString contains "$" or "\"
     * @param expr a GString to check
     * @return true means there is some special character
     */
    private boolean checkSpecialCharsInGString(String expr) {
        // Any backslash also counts, so escape sequences force the GString to be compiled instead
        // of returned verbatim.
        return expr.indexOf('$') >= 0 || expr.indexOf('\\') >= 0;
    }

    /**
     * Get the "_groovyClassLoader" object from Zone Context, creating it if absent.
     */
    public static GroovyClassLoader getClassLoader() {
        GroovyClassLoader gcl = (GroovyClassLoader) GlobalContext.zget(GROOVY_CLASS_LOADER_URI);
        // The loader is created on first use and then reused by every expression that reads this
        // same global-context URI.
        if (gcl == null) {
            GroovySupport.getClassLoader();
            // Its parent is the loader of this class, so compiled scripts can see the flow classes
            // such as DOMCategoryStandalone.
            gcl = new GroovyClassLoader(GroovyExpression.class.getClassLoader());
            GlobalContext.zput(GROOVY_CLASS_LOADER_URI, gcl);
        }

        return gcl;
    }

    private void compile() {
        File file = null;

        GroovyClassLoader gcl = getClassLoader();
        try {
            String scriptName = gcl.generateScriptName();
			// The script source goes into the configured temp directory, under a name generated by
			// the shared loader.
			file = new File(new File( (String) GlobalContext.zget("/config/tmpDir")), scriptName);

            FileWriter writer = new FileWriter(file);
            writer.write(newExpr);
            writer.close();

            // Compile it to collect the data dependencies of the expression
            CompilationUnit cu = new CompilationUnit(null, null, gcl);
            SourceUnit su = cu.addSource(file);
            // Compiling up to CLASS_GENERATION gives a class node whose contents the visitor can
            // walk.
            cu.compile(Phases.CLASS_GENERATION);
            su.completePhase();

            // The visitor adds the names the expression reads into dataDependencies.
            VariableScopeVisitor visitor = new FlowVariableScopeVisitor(su, dataDependencies);
            cu.getFirstClassNode().visitContents(visitor);

            // This is a separate compilation through the shared loader, which produces the class
            // that eval instantiates.
            clazz = gcl.parseClass(file);

            if ( logger.isLoggable(Level.FINE) ) {
                logger.log(Level.FINE, "GROOVY_EXPRESSION_COMPILATION_SUCCESS", new Object[] {expr, dataDependencies});
            }
        } catch (MultipleCompilationErrorsException ex) {
            if ( logger.isLoggable(Level.WARNING) ) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "compile", "GROOVY_EXPRESSION_COMPILATION_ERROR", expr, ex);
            }

            ErrorCollector ec = ex.getErrorCollector();
            // A GString is shown with its quotes, matching the quoted line of the wrapped source
            // that the column refers to.
            String line = isGString? "\"" + expr + "\"": expr;
            if (ec.hasErrors()) {
                SyntaxException se = ec.getSyntaxError(0);
                if (se != null) {
                    int col = se.getStartColumn();
                    StringBuilder message = new StringBuilder("Invalid Groovy expression: \n");
                    message.append(line);
                    message.append("\n");
                    // The column is 1-based, so column 5 gives four spaces and places the caret
                    // under the fifth character.
                    for (int j = 0; j < col - 1; j++) {
                        message.append(' ');
                    }
                    message.append('^');
                    String errorMsg = se.getMessage();
                    int n = errorMsg.lastIndexOf('@');
                    if (n >= 0) {
                        errorMsg = errorMsg.substring(0, n);
                    }
                    message.append(errorMsg);
                    message.append(" @ column ").append(col);
                    throw new ExpressionException(this, message.toString());
                }
            }
            // Used when the compiler reported no syntax error to point at.
            throw new ExpressionException(this, "Invalid Groovy expression: " + line);
        } catch (IOException ex) {
            throw new ExpressionException(this, "Could not create the temp file for the Groovy expression", ex);
        } finally {
            // The temp file is removed whether compilation succeeded or failed; a failed delete is
            // only logged.
            if ( file != null ) {
                boolean isDeleted = file.delete();
                if ( !isDeleted && logger.isLoggable(Level.WARNING) ) {
                    logger.log(Level.WARNING, "FAILED_DELETE_GROOVY_EXPRESSION_TEMP_FILE", file.getAbsolutePath());
                }
            }
        }
    }

    /*
     * ---------------------------------------------------------------------
     *                              Expression
     * ---------------------------------------------------------------------
     */

    @Override
	public <T> T eval(VariableResolver variableResolver) {
        Object value = null;

        switch (type) {
        case LITERAL:
            value = expr;
            break;
        case VARIABLE:
            value = variableResolver.getVariable(newExpr);
            break;
        default:
            // Reached after deserialization, when the transient class is gone.
            if ( clazz == null ) {
                compile();
            }

            final Map<String, Object> groovyVars = BindingFactory.getVariables(".groovy");
            final Map<String, Object> vars = variableResolver.getVariables();
            // Groovy binding variables are added for this run, but not over resolver variables with
            // the same name.
            groovyVars.keySet().removeAll(vars.keySet());
            vars.putAll(groovyVars);
            Binding binding = new GroovySupportBinding(vars, false);
            try {
                Script script = InvokerHelper.createScript(clazz, binding);
                value = script.run();

                value = getJavaObject(value, true);
            } catch (Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "eval", "GROOVY_EXPRESSION_EXECUTION_EXCEPTION", expr, e);
                throw new ExpressionException(this, e);
            } finally {
                // clean up thread variables
                for ( final String key : groovyVars.keySet() ) {
                    // Only binding names that were absent from the resolver before the run remain
                    // in groovyVars, so this unsets any of them the resolver holds after the run.
                    if ( variableResolver.hasVariable(key)) {
                        variableResolver.unsetVariable(key);
                    }
                }
            }
        }

        return (T) value;
    }

    @Override
	public String getExpression() {
        return expr;
    }


    /**
     * DOMCategory is specially used for dealing with DOM XML data.
     * @param expression the Groovy expression
     * @param isGString whether the expression string is a GString, not a normal Groovy expression
     * @return the expression wrapped by DOMCategory
     */
    private String wrapByDOMCategory(String expression, boolean isGString) {
        // For example, expression a+b becomes "use(<DOMCategoryStandalone name>){", a newline,
        // a+b, a newline, and "}"; a GString is placed inside double quotes on its own line.
        StringBuilder buffer = new StringBuilder("use(" + DOMCATEGORY_CLASSNAME + "){");
        if (isGString) {
            buffer.append("\n\"");
        } else {
            buffer.append("\n");
        }
        buffer.append(expression);
        if (isGString) {
            buffer.append("\"\n}");
        } else {
            buffer.append("\n}");
        }
        return buffer.toString();
    }

    @Override
    public Collection<String> getDataDependencies() {
        return dataDependencies;
    }


    /**
     * @param obj value returned by groovy script
     * @param parseGString whether a GString holding a single value is unwrapped to that value
     * @return Java object corresponding to obj
     */
    public static Object getJavaObject(Object obj, boolean parseGString) {
        Object value = obj;
        // A BigDecimal becomes a double, e.g. 1.5 becomes 1.5; a value too large for a double,
        // such as 1e400, turns into infinity, and the original BigDecimal is kept instead.
        if (obj instanceof BigDecimal) {
            value = ((BigDecimal) obj).doubleValue();
            if ((Double) value <= Double.NEGATIVE_INFINITY || (Double) value >= Double.POSITIVE_INFINITY) {
                value = obj;
            }
        } else if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        } else if (value instanceof GString) {
            if (parseGString) {
                GString gs = (GString) value;
                String[] strings = gs.getStrings();
                // A GString made of one value and no surrounding text, such as "${x}" with x = 3,
                // returns the Integer 3 itself; "a${x}" becomes the String "a3".
                if (gs.getValueCount() == 1
                        && strings.length == 2 && strings[0].equals("") && strings[1].equals("")) {
                    value = gs.getValues()[0];
                } else {
                    value = value.toString();
                }
            } else {
                value = value.toString();
            }
        }

        return value;
    }
}
