package zero.assemble.flow.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.splice.InvocationResult;
import zero.core.logging.LogHelper;

public class JavaUtils {

	private static final String CLASS_NAME = JavaUtils.class.getCanonicalName();

	/**
	 * The logger
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, JavaUtils.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

	private static Map<String, Class> classMap = new Hashtable<String, Class>();

	static {
		classMap.put("byte", Byte.TYPE);
		classMap.put("short", Short.TYPE);
		classMap.put("int", Integer.TYPE);
		classMap.put("long", Long.TYPE);
		classMap.put("float", Float.TYPE);
		classMap.put("double", Double.TYPE);
		classMap.put("char", Character.TYPE);
		classMap.put("boolean", Boolean.TYPE);
		classMap.put("Object", Object.class);
		classMap.put("String", String.class);
		classMap.put("Math", Math.class);
	}

	/**
	 * Get the mapping of the typeName in the JavaScript to the class name in the Java in order to invoke the Java static method
	 * 
	 * @param className
	 *            the className needs to be mapped
	 * @return Class name.
	 */
	public static Class getClassMapping(String className) {
		return classMap.get(className);
	}

	/**
	 * Set up the type mapping between the type name in the JavaScript and the class name in Java
	 * 
	 * @param className
	 *            typeName of the JavaScript
	 * 
	 * @param theClass
	 *            the class name in Java
	 */
	public static void setClassMapping(String className, Class theClass) {
		classMap.put(className, theClass);
	}

	/**
	 * Call static Java API.
	 * 
	 * If the return object isn't an InvocationResult, we will create one initialized with the result and the given contentType.
	 * 
	 * @param className
	 *            The fully qualified class name, or a mapped type name.
	 * @param operation
	 *            The name of the static method to invoke.
	 * @param contentType
	 *            The content type of the result.
	 * @param params
	 *            Parameters sent to the method.
	 * @return The result for static operations.
	 */
	public static InvocationResult doInvoke(String className, String operation, String contentType, List params) throws Exception {
		// Invoke the operation using Java reflection
		final Object result = invokeStaticMethod(className, operation, contentType, params);
		if (result instanceof InvocationResult) {
			return (InvocationResult) result;
		} else {
			return new InvocationResult(result, contentType);
		}
	}

	/**
	 * Invoke a static Java method using reflection.
	 * 
	 * @param className
	 *            The class needing to have the operation called.
	 * @param operation
	 *            The operation to execute.
	 * @param params
	 *            The parameters in the correct order needed to execute the operation.
	 * @return The return value of this operation, possibly null if there is none.
	 * @throws Exception
	 *             If there is an exception while executing the operation.
	 */
	private static Object invokeStaticMethod(String className, String operation, String contentType, Object params) throws Exception {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "INVOKE_JAVA_METHOD", new Object[] { className, operation });
		}
		try {
			final Object[] expandedParams = expandParameters(params);
			final Method method = getMethod(className, operation, expandedParams);
			if (params != null && logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "PARAM_LENGTH", Integer.valueOf(expandedParams.length));
			}
			// Static method, so no target instance.
			return method.invoke(null, expandedParams);
		} catch (Exception ex) {
			if (logger.isLoggable(Level.WARNING)) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "invokeStaticMethod", "INVOKE_JAVA_METHOD_EXCEPTION", new Object[] { className,
						operation }, ex); //$NON-NLS-1$ //$NON-NLS-2$
			}
			throw ex;
		}
	}

	/**
	 * Retrieve the Java method desired.
	 * 
	 * @param className
	 *            The className to find methods for.
	 * @param operation
	 *            The operation being called.
	 * @param params
	 *            The parameters of the operation to help disambiguate operations, or null.
	 * @return The Java method with the operation being executed.
	 * @throws ClassNotFoundException
	 *             If one of the target classes can't be located.
	 */
	private static Method getMethod(String className, String operation, Object[] params) throws ClassNotFoundException, NoSuchMethodException {
		Class theClass = JavaUtils.getClass(className);
		final Method[] methods = theClass.getMethods();
		final int paramCount = params == null ? 0 : params.length;
		Method fallback = null;
		for (Method candidate : methods) {
			if (candidate.getName().equals(operation)) {
				// Matches on the parameter count, preferring a method whose parameter types fit the arguments.
				if (candidate.getParameterTypes().length == paramCount && Modifier.isStatic(candidate.getModifiers())) {
					if (matchesTypes(candidate.getParameterTypes(), params)) {
						return candidate;
					}
					if (fallback == null) {
						fallback = candidate;
					}
				}
			}
		}
		if (fallback != null) {
			return fallback;
		}
		throw new IllegalArgumentException("Unable to find static method '" + operation + "' in class '" + theClass.getName() + "'.");
	}

	private static boolean matchesTypes(Class[] types, Object[] params) {
		for (int i = 0; i < types.length; i++) {
			Class type = types[i];
			if (params[i] == null) {
				if (type.isPrimitive()) {
					return false;
				}
				continue;
			}
			if (type.isPrimitive()) {
				type = Array.get(Array.newInstance(type, 1), 0).getClass();
			}
			if (!type.isInstance(params[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Expands an input param object to an array.
	 * 
	 * <p>
	 * This method treats a lone object as an object with a single element.
	 * </p>
	 * 
	 * @param params
	 *            The parameter object to expand to an array.
	 * @return The expanded parameters, possibly null if none exist.
	 */
	private static Object[] expandParameters(Object params) {
		if (params == null) {
			return (Object[]) null;
		} else if (params.getClass().isArray()) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Arguments to Java invocation are in an array.");
			}
			return (Object[]) params;
		} else if (params instanceof Collection) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Arguments to Java invocation are in a collection.");
			}
			return ((Collection) params).toArray();
		} else {
			// It's an individual object.
			return new Object[] { params };
		}
	}

	/*
	 * Parse the parameter type names for the operation, and return the corresponding Class reference.
	 * @param operation The operation, possibly with a parentheses list of one or more class names delimited by a comma.
	 * @return The Class reference for each parameter.
	 * @throws ClassNotFoundException If one of the class names can't be resolved.
	 */
	private static Class[] parseParameterTypes(String operation) throws ClassNotFoundException {
		final String[] tokens = operation.split("[\\(\\,\\)]");
		if (tokens.length < 1) {
			throw new IllegalArgumentException("Problem parsing operation name for parameter type list: '" + operation + "'.");
		}
		Class[] paramTypes = new Class[tokens.length - 1];
		for (int i = 1; i < tokens.length; i++) {
			paramTypes[i - 1] = getClass(tokens[i].trim());
		}
		return paramTypes;
	}

	/**
	 * Return an object of type <code>java.lang.Class</code> based on the parameter name. This object can be used for reflection, such
	 * as invoking a desired method. This method is provided for convenience, since <code>Class.forName</code> doesn't work for primitive objects, such as
	 * "int.class".
	 * 
	 * @param className
	 *            The class name to find.
	 * @return The initialized Class object.
	 * @throws ClassNotFoundException
	 *             If the class name is not found.
	 */
	private static Class getClass(String className) throws ClassNotFoundException {
		Class result = classMap.get(className);
		if (result == null) {
			result = Class.forName(className);
			classMap.put(className, result);
		}
		return result;
	}

}
