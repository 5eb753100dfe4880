/*
 * Finds the custom converter class registered in the global context under a given url, for a bean
 * or a class name, and returns a new instance of it. An exact registration is read from the key
 * url + "#" + class name. If there is none, the keys of the map stored at url itself are loaded as
 * classes and ordered so that subclasses come first, and the first class the bean is an instance
 * of has its own url + "#" entry read. Results per bean class and url, including "none", are
 * cached in convmap, and the ordered class lists per url are cached in converterList; neither
 * cache is ever cleared.
 */
package zero.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Looks up custom converters registered in the global context. When an exact
 * match is not found, the registered classes are checked in an order where
 * subclasses come before their superclasses.
 */
public class ConverterFactory {

	private static final String CLASS_NAME = ConverterFactory.class.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(	CLASS_NAME,"zero.kernel.messages");

	/**
	 * Holds the ordered registered classes per url, filled on the first derived lookup; later
	 * changes to the map at url do not reach it.
	 */
	private static Map<String, List<Class>> converterList = Collections.synchronizedMap(new HashMap<String, List<Class>>());
	
	
	/**
	 * The map at url is read with an empty map as default, so a missing registration gives an
	 * empty list, which is cached too; names that fail to load are logged and left out.
	 */
	private static List<Class> getConverterList(String url) {
		List<Class> lc = converterList.get(url);
		if(lc == null) {
			@SuppressWarnings("unchecked")
			Map<String, String> registeredDerivedConverters = GlobalContext.zget(url,new HashMap());
			lc = new ArrayList<Class>();
			for (String registeredDerivedConverter : registeredDerivedConverters.keySet()) {
				try {
					Class cl = Class.forName(registeredDerivedConverter);
					lc.add(cl);
				} catch (ClassNotFoundException cnfe) {
					if (_logger.isLoggable(Level.WARNING)) {
						LogHelper.log(_logger, Level.WARNING, CLASS_NAME,"getDerivedConverter", "INVALID_CLASS",registeredDerivedConverter, cnfe);
					}
				}
			}
			lc = orderList(lc);
			converterList.put(url, lc);
			if (_logger.isLoggable(Level.FINE)) {
				StringBuilder sb = new StringBuilder();
				sb.append("Conveter Order for: " + url + "\n");
				for(Class cc:lc){
					sb.append(cc + "\n");
				} 
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getConverterList",sb.toString());
			}
		}
		return lc;
	}

	// Sorts by name, then inserts each class before the first already placed class it derives from,
	// so that children are matched before their parents.
	private static  List<Class> orderList(List<Class> lst) {
		if(lst.size() < 2)
			return lst;
		// Sorting by name first makes the result independent of the map's key order.
		Collections.sort(lst, new Comparator<Class>() {

			@Override
			public int compare(Class c1, Class c2) {
				return c1.getName().compareTo(c2.getName());
			}
		});
		List<Class> l2 = new ArrayList<Class>();
		l2.add(lst.get(0));
		// Each class goes before the first placed class it extends or implements, or else at the
		// end (idx = i, the current size of l2). Example: sorted [a.Animal, b.Dog] with Dog
		// extending Animal starts l2 as [a.Animal]; Animal.isAssignableFrom(Dog) then sets idx 0,
		// so l2 becomes [b.Dog, a.Animal].
		for(int i=1; i < lst.size(); i++){
			Class ci = lst.get(i);
			int idx = i;
			for(int j = 0; j < i; j++) {
				Class cj = l2.get(j);
				if(cj.isAssignableFrom(ci)){
					idx = j;
					break;
				}
			}
			l2.add(idx, ci);
		}
		return l2;
	}

	
	/**
	 * Does an exact lookup only, with no caching, and returns null when nothing is registered for
	 * clazzname. Otherwise it returns a new instance, cast unchecked to whatever type the caller
	 * assigns it to; a load or instantiation failure is logged as severe and rethrown as
	 * RuntimeException.
	 */
	public static <T> T _getConverterFromName(String clazzname,String url) {
		String converterClazzName = getConverterClazzName(clazzname, url);
		if (converterClazzName == null)
			return null;
		try {
			Class<?> clazz = Class.forName(converterClazzName);
			return (T) clazz.newInstance();

		} catch (ClassNotFoundException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConverter",
					"Exception on custom converter " + converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "
					+ converterClazzName, e);
		} catch (InstantiationException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConverter",
					"Exception on custom converter " + converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "
					+ converterClazzName, e);
		} catch (IllegalAccessException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConverter",
					"Exception on custom converter " + converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "
					+ converterClazzName, e);
		}

	}
	
	/**
	 * Maps each key to its converter class, so the lookups run once per bean class and url rather
	 * than once per bean.
	 */
	private static ConcurrentHashMap<String, Class> convmap = new ConcurrentHashMap<String, Class>();
	public static <T> T _getConverter(Object bean,String url) {
		// For an ArrayList and the XML url, the key is
		// "java.util.ArrayList:/config/xml/converters".
		String key = bean.getClass().getName() + ":" + url;
		Class cl = convmap.get(key);
		if(cl != null){
			if(cl == Object.class) // marker for "no converter", as the map can't hold null
				return null;
			else
				try {
					// Every call returns a new converter instance; only the class is cached.
					return (T) cl.newInstance();
				} catch (Exception e) {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConverter",
							"Exception on custom converter " +cl, e);
					
					throw new RuntimeException("Exception on custom converter " +cl, e);
				}
		}
		// An exact registration for the bean's own class wins over any registered superclass or
		// interface.
		String converterClazzName = getExactConverter(bean, url);
		if (converterClazzName == null) {
			converterClazzName = getDerivedConverter(bean, url); 
		}
		if (converterClazzName == null) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "_getConverter","No converter for: "+ key);
			}
			convmap.put(key, Object.class);
			return null;
		}

		try {
			Class cc = Class.forName(converterClazzName);
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "_getConverter","" +cc + " converter for: "+ key);
			}
			// The class is cached before instantiation, so later calls for this key go straight to
			// the cached path above.
			convmap.put(key, cc);
			return (T)cc.newInstance();
		} catch (ClassNotFoundException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConverter","Exception on custom converter " + converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "	+ converterClazzName, e);
		} catch (InstantiationException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConverter","Exception on custom converter " + converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "	+ converterClazzName, e);
		} catch (IllegalAccessException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConverter","Exception on custom converter " + converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "	+ converterClazzName, e);
		}
	}
	
	private static String getExactConverter(Object bean,String url) {
		return getConverterClazzName(bean.getClass().getName(), url);
	}
	
	/**
	 * Only the keys of the map at url are used here. The converter name comes from the separate
	 * url + "#" entry of the first matching class, and the result is null if no class matches.
	 */
	private static  String getDerivedConverter(Object bean, String url){
		List<Class> lc = getConverterList(url);
		for(Class cl:lc){
			if(cl.isInstance(bean)){
				return getConverterClazzName(cl.getName(), url);
			} 
		} 
		return null;
	}

	private static String __getDerivedConverter(Object bean, String url) {
		
		@SuppressWarnings("unchecked")
		Map<String, String> registeredDerivedConverters = GlobalContext.zget(url,
				new HashMap());
		for (String registeredDerivedConverter : registeredDerivedConverters.keySet()) {
			try {
				Class cl = Class.forName(registeredDerivedConverter);
				if (cl.isInstance(bean)) {
					return registeredDerivedConverters.get(registeredDerivedConverter);
				}
			} catch (ClassNotFoundException cnfe) {
				if (_logger.isLoggable(Level.WARNING)) {
					LogHelper.log(_logger, Level.WARNING, CLASS_NAME,
							"getDerivedConverter", "INVALID_CLASS",
							registeredDerivedConverter, cnfe);
				}
			}
		}
		return null;
	}

	/**
	 * Example key: "/config/xml/converters#java.util.Date"; the result is null when nothing is
	 * stored there.
	 */
	private static String getConverterClazzName(String clazzName,
			String url) {
		String converterClazzName = (String) GlobalContext.zget(url + "#"
				+ clazzName);
		if (converterClazzName != null && _logger.isLoggable(Level.FINE)) {
			LogHelper.log(_logger, Level.FINE, CLASS_NAME,
					"getConverterClazzName",
					"Custom converter {0} registered for class {1}",
					new Object[] { converterClazzName, clazzName });
		}
		return converterClazzName;
	}

}
