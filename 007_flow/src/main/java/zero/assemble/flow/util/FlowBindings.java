/*
 * Extends the default Groovy bindings with helpers that flow expressions can call by name: URL
 * encoding, XPath evaluation, service invocation and Java object conversion.
 */
package zero.assemble.flow.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.expression.GroovyExpression;
import zero.assemble.flow.splice.InvocationResult;
import zero.core.groovysupport.bindings.DefaultBindings;

public class FlowBindings extends DefaultBindings {

    @Override
    public void addVariables(Map<String, Object> variables) {
        super.addVariables(variables);

        // Each MethodClosure binds a variable name to a method, either on this instance or
        // statically on XPathUtils.
        variables.put("urlencode", new MethodClosure(this, "urlEncode"));
        variables.put("evalXPath", new MethodClosure(XPathUtils.class, "evaluate"));
        variables.put("selectNodes", new MethodClosure(XPathUtils.class, "evaluateNodeList"));
        variables.put("invokeService", new MethodClosure(this, "invokeService"));
        variables.put("getJavaObject", new MethodClosure(this, "getJavaObject"));
    }

    public String urlEncode(String name) {
        try {
            // Form-encodes in UTF-8; e.g. "a b&c" becomes "a+b%26c". UTF-8 is a charset every Java
            // platform must support, so the FlowException wrapper is not expected to run in
            // practice.
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new FlowException(e);
        }
    }

    public Object invokeService(String serviceName, Map params) throws Exception {
        String format = null;
        // The "format" entry is read and left out of the copy of params that is passed on to the
        // service call.
        if (params.containsKey("format")) {
            format = params.get("format").toString();
            params = new LinkedHashMap(params);
            params.remove("format");
        }

        InvocationResult result = RESTUtils.invokeService(serviceName, params, format);
        // Returns the result's value rather than the InvocationResult itself.
        return result.getValue();
    }

    public Object getJavaObject(Object obj, boolean parseGString) {
        return GroovyExpression.getJavaObject(obj, parseGString);
    }
}
