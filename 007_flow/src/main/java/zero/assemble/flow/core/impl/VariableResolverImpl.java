/*
 * Holds a flow's variables as the map itself, so getVariables() returns a live view. Writes
 * through it, such as the temporary bindings GroovyExpression.eval adds and removes, change the
 * variables directly. prepareSerialization() is meant to run before the map is serialized,
 * dropping values that fail a trial write.
 */
package zero.assemble.flow.core.impl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.VariableResolver;

/**
 * VariableResolverImpl keeps the runtime Flow Variables in a map keyed by variable name.
 * Variables that cannot be serialized are dropped before serialization.
 */
@SuppressWarnings("serial")
public class VariableResolverImpl extends HashMap<String, Object>
                                  implements VariableResolver
{
	private static final String CLASS_NAME = VariableResolverImpl.class.getCanonicalName();
	protected final static Logger logger = Logger.getLogger(CLASS_NAME, VariableResolverImpl.class.getPackage().getName() + ".messages");
	private static final long serialVersionUID = -6502283392357251429L;

	public VariableResolverImpl() {
		super();
	}
	
	/**
	 * Seeds FLOW_ID, FLOW_URI and FLOW_LOCATION from the context; for flowUri "u" and flowID "7"
	 * the location is "u/7".
	 */
	public VariableResolverImpl(FlowContext ctx) {
	  super();
	  put("FLOW_ID", ctx.getFlowID());
	  put("FLOW_URI", ctx.getFlowUri());
	  put("FLOW_LOCATION", ctx.getFlowLocation());
	}
	
	@SuppressWarnings("unchecked")
  public <T> T getVariable(String name) {
		return (T) get(name);
	}
	
	public boolean hasVariable(String name) {
	  return containsKey(name);
	}
	
	public void setVariable(String name, Object value) {
		put(name, value);
	}
	
	public void unsetVariable(String name) {
	  remove(name);
	}
	
	public Map<String, Object> getVariables() {
	  return this;
	}
	
	/**
	 * Names are gathered first and removed in a second loop, since removing from a HashMap while
	 * iterating its entrySet throws ConcurrentModificationException. Null values are kept.
	 */
	public void prepareSerialization() {
	  List<String> unserializableVariables = new ArrayList<String>();
    for (Map.Entry<String, Object> entry : entrySet()) {
      String name = entry.getKey();
      Object value = entry.getValue();
      if (value != null && !isSearializable(value)) {
        logger.log(Level.WARNING, "UNSERIALIZABLE_FLOW_VARIABLE", new Object[] {name, value});
        unserializableVariables.add(name);
      }
    }
    for (String variable: unserializableVariables) {
      remove(variable);
    }
	}
	
	/**
	 * Implementing Serializable is not enough, since something the value references may not be.
	 * The value is therefore written to a stream that discards its bytes, and any exception counts
	 * as not serializable.
	 */
	private boolean isSearializable(Object value) {
	  if (value instanceof Serializable) {
	    try {
	     ObjectOutputStream oos = new ObjectOutputStream(new NullOutputStream());
	     oos.writeObject(value);
	     oos.close();
	    }
	    catch (Exception ex) {
	      return false;
	    }
	    return true;
	  }
	  return false;
	}
	
	private static class NullOutputStream extends OutputStream {
	  public void write(int b) throws IOException {
	  }
	}
	
}
