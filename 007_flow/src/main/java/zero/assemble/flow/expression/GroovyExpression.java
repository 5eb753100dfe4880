/*
 * Turns a Groovy expression string into something that can be evaluated against flow variables.
 * The constructor classifies the text: a bare Java identifier, or for a GString exactly
 * "${identifier}", becomes a direct variable lookup. Anything else is wrapped in a use block of
 * DOMCategoryStandalone, written to a temporary file, compiled with a class loader shared through
 * GlobalContext, and scanned for the variables it reads. eval() either reads the variable or runs
 * the compiled script with the flow variables as its binding, then converts the result with
 * getJavaObject.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.classgen.VariableScopeVisitor;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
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
 * GroovyExpression
 * implements a Flow Expression using Groovy as its expression language
 * the expression is compiled when it is created
 * the expression is automatically wrapped in a use of the DOM category
 */
public class GroovyExpression implements Expression {

	private static final long serialVersionUID = -8255299910119926103L;

	private static final String DOMCATEGORY_CLASSNAME 
		= DOMCategoryStandalone.class.getCanonicalName();

	private static final String GROOVY_CLASS_LOADER_URI = "/tmp/flow/_groovyClassLoader";

  private enum Type { LITERAL, VARIABLE, EXPRESSION };
	
	private Type type = Type.EXPRESSION;
	
	private String expr;	
	private String newExpr;
	private List<String> dataDependencies = new ArrayList<String>();
	
	/**
	 * Transient, so it is null after deserialization and eval compiles again before running.
	 */
	private transient Class<?> clazz = null;
	
 	private boolean isGString = false;

	private static final String CLASS_NAME = GroovyExpression.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.assemble.flow.expression.messages");
	
	public GroovyExpression(String expr, boolean isGString) {
		this.expr = expr;
	  this.isGString = isGString;
		
    // GString "${total}" gives VARIABLE with newExpr "total". "${a}+${b}" also starts with "${"
    // and ends with "}", but its inner text "a}+${b" is no identifier, so it stays EXPRESSION.
    if (isGString) {
      if (expr.startsWith("${") && expr.endsWith("}")) {
        String inner = expr.substring(2, expr.length() - 1);
        if (Utils.isJavaIdentifier(inner)) {
          newExpr = inner;
          type = Type.VARIABLE;
        }
      }
    }
    else {
      if (Utils.isJavaIdentifier(expr)) {
        newExpr = expr;
        type = Type.VARIABLE;
      }
    }
		
		if (type == Type.EXPRESSION) {
			newExpr = wrapByDOMCategory(this.expr, isGString);		
			compile();		
		}
		if (type == Type.VARIABLE) {
		  dataDependencies.add(newExpr);
		}
	}
	
	/**
	 * Created on first use and stored in GlobalContext, so later expressions reuse the same
	 * loader, whose parent is this class's loader.
	 */
	public static GroovyClassLoader getClassLoader() {
	  GroovyClassLoader gcl = (GroovyClassLoader) GlobalContext.zget(GROOVY_CLASS_LOADER_URI);
	  if (gcl == null) {
	    GroovySupport.getClassLoader();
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
      // The source goes to a file in the configured tmpDir, and the finally block deletes it
      // whether or not compilation succeeds.
      file = new File(new File((String)GlobalContext.zget("/config/tmpDir")), scriptName);
      FileWriter writer = new FileWriter(file);
      writer.write(newExpr);
      writer.close();
      
      CompilationUnit cu = new CompilationUnit(null, null, gcl);
      SourceUnit su = cu.addSource(file);
      cu.compile(7);
      su.completePhase();
      
      // collect the variables the expression depends on
      VariableScopeVisitor visitor = new FlowVariableScopeVisitor(su, dataDependencies);
      // FlowVariableScopeVisitor walks the first class of the compiled unit and adds the variables
      // it finds to dataDependencies.
      cu.getFirstClassNode().visitContents(visitor);
			
			// The same file is compiled again here to obtain the loadable script class.
			clazz = gcl.parseClass(file);
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "GROOVY_EXPRESSION_COMPILATION_SUCCESS", new Object[] {expr, dataDependencies});
		} 
    catch (MultipleCompilationErrorsException ex) {
      LogHelper.log(logger, Level.WARNING, CLASS_NAME, "compile", "GROOVY_EXPRESSION_COMPILATION_ERROR", expr, ex);
      ErrorCollector ec = ex.getErrorCollector();
      // The expression sits on its own line in the wrapped source, preceded by a quote for a
      // GString, so echoing it quoted the same way lets the column line up. For column 5, four
      // spaces precede the caret.
      String line = isGString ? "\"" + expr + "\"" : expr;
      if (ec.hasErrors()) {
        SyntaxException se = ec.getSyntaxError(0);
        if (se != null) {
          int col = se.getStartColumn();
          StringBuilder message = new StringBuilder("Invalid Groovy expression: \n");
 
          message.append(line);
          message.append("\n");
          for (int j = 0; j < col - 1; ++j) {
            message.append(' ');
          }
          message.append('^');
          String errorMsg = se.getMessage();
          // Text from the last '@' onward is dropped and replaced by " @ column N".
          int atPos = errorMsg.lastIndexOf('@');
          if (atPos >= 0) {
            errorMsg = errorMsg.substring(0, atPos);
          }
          message.append(errorMsg).append(" @ column ").append(col);
          throw new ExpressionException(this, message.toString());
        }
      }
      throw new ExpressionException(this, "Invalid Groovy expression: " + line);
    }
    catch (IOException ex) {
      throw new ExpressionException(this, "Could not create the temp file for the Groovy expression", ex);
    } 
    finally {
      if (file != null) {
        file.delete();
      }
    }
	}
	
	@SuppressWarnings("unchecked")
  public <T> T eval(VariableResolver variableResolver) {
    Object value = null;
    switch (type) {
      case LITERAL:
        value = expr;
        break;
      case VARIABLE:
        value = variableResolver.getVariable(newExpr);
        break;
      case EXPRESSION:
        // clazz is null here only after deserialization, because the constructor compiles every
        // EXPRESSION.
        if (clazz == null) compile();
        
        Map<String, Object> groovyVars = BindingFactory.getVariables(".groovy");
        Map<String, Object> vars = variableResolver.getVariables();
        // The Groovy binding variables whose names are not already flow variables are added into
        // the resolver's variables for this run. The finally block removes only those added names.
        final List<String> addedVars = new ArrayList<String>();
        for (Map.Entry<String, Object> e : groovyVars.entrySet()) {
          if (!vars.containsKey(e.getKey())) {
            vars.put(e.getKey(), e.getValue());
            addedVars.add(e.getKey());
          }
        }
        // The binding is built on the resolver's own map, so assignments the script makes become
        // flow variables. A name the script creates stays, unless it matches one of the added
        // names that finally removes.
        Binding binding = new GroovySupportBinding(vars, false);
        
        try {
          Script script = InvokerHelper.createScript(clazz, binding);
          value = script.run();
          value = getJavaObject(value, true);
        }
         catch (Exception ex) {
           LogHelper.log(logger, Level.WARNING, CLASS_NAME, "eval", "GROOVY_EXPRESSION_EXECUTION_EXCEPTION", expr, ex);
           throw new ExpressionException(this, ex);
         }
        finally {
          for (Iterator<String> i = addedVars.iterator(); i.hasNext();) {
            String key = i.next();
            if (variableResolver.hasVariable(key)) {
              variableResolver.unsetVariable(key);
            }
          }
        }
        break;
    }
		return (T) value;
	}
	
	public String getExpression() {
		return expr;
	}
	/**
	 * For "x * 2" this yields "use(" plus the category class name and "){", a newline, x * 2, a
	 * newline and }. A GString is also put in double quotes so Groovy interpolates it.
	 */
	private String wrapByDOMCategory(String expression, boolean isGString) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("use(" + DOMCATEGORY_CLASSNAME + "){");
    if (isGString) {
      buffer.append("\n\"");
    }
    else {
      buffer.append("\n");
    }
		buffer.append(expression);
    if (isGString) {
      buffer.append("\"\n}");
    }
    else {
      buffer.append("\n}");
    }	  
	  return buffer.toString();
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public Collection<String> getDataDependencies() {
		return dataDependencies ;
	}
	 
	/**
	 * BigDecimal 1.5 becomes the double 1.5, but a value too large in magnitude for a double
	 * converts to infinity, so the BigDecimal is kept. Wrapper values are unwrapped. With
	 * parseGString, a GString that is one value with empty text on both sides, like "${n}" with n
	 * = 3, returns that value with its own type (Integer 3); any other GString becomes its string.
	 * Other objects pass through unchanged.
	 */
	public static Object getJavaObject(Object obj, boolean parseGString) {
    Object value = obj;
    if (obj instanceof BigDecimal) {
      value = ((BigDecimal)obj).doubleValue();
      if ((Double) value <= Double.NEGATIVE_INFINITY || (Double) value >= Double.POSITIVE_INFINITY) {
        value = obj;
      }
    }
    else if (value instanceof Wrapper) {
      value = ((Wrapper)value).unwrap();
    }
    else if (value instanceof GString) {
      if (parseGString) {
        GString gs = (GString)value;
        String[] strings = gs.getStrings();
        if (gs.getValueCount() == 1 && strings.length == 2 && strings[0].equals("") && strings[1].equals("")) {
          value = gs.getValues()[0];
        } 
        else {
          value = value.toString();      
        }
      }
      else {
        value = value.toString();
      }
    }	  
	  return value;
	}	
}
