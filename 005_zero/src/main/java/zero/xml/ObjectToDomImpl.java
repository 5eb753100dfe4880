package zero.xml;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zero.core.logging.LogHelper;
import zero.json.internal.ReferenceMap;

public class ObjectToDomImpl implements ObjectToDomCustom, ObjectToDom {

	private static final String CLAZZ_NAME = ObjectToDomImpl.class.getCanonicalName();
	private static final Logger LOGGER = Logger.getLogger(CLAZZ_NAME, "zero.kernel.messages");

	/**
	 * Return a document for the bean, with the root element named
	 * rootElementName, or the simple name of the bean's class if
	 * rootElementName is null. Returns null if both bean and rootElementName
	 * are null.
	 */

	@Override
	public Document toXml(Object bean, boolean idRefs, String rootElementName)
			throws IllegalArgumentException, IntrospectionException,
			IllegalAccessException, InvocationTargetException, IOException {
		String methodName = "toXML(Object, String)";
		if (LOGGER.isLoggable(Level.FINE)) {
			LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME,
					methodName,"bean -> {0}, rootElementName -> {1}",
					new Object[] { bean, rootElementName });
		}

		if (bean == null && rootElementName == null) {
			return null;
		}

		if (rootElementName == null) {
			rootElementName = ObjectToDomHelper.getSimpleClazzNameforXml(bean.getClass());
		}

		Document xmlDoc = ObjectToDomHelper.createDocument(rootElementName, idRefs);
		// A fresh reference map per document, so ids and references never span documents.
		// Numbering starts at 1.
		toXml(bean, xmlDoc.getDocumentElement(), new ReferenceMap(), 1, idRefs, this);

		return xmlDoc;

	}

	/**
	 * Converts the bean to xml. Also keeps track of object infinite loops and
	 * duplications.
	 * 
	 * @param objects
	 *            stores the objects
	 * @param id
	 *            id number of the element's that has been numbered
	 * @return int id for next generation
	 */

	public int toXml(Object bean, Element parentElement,
			Map<Object, String> objects, int id, boolean idRefs,ObjectToDomCustom parent)
			throws IntrospectionException, IllegalAccessException,
			InvocationTargetException, IOException {
		String methodName = "toXML_r";
		if (LOGGER.isLoggable(Level.FINE)) {
			LogHelper.log(LOGGER, Level.FINE,CLAZZ_NAME, methodName,"bean -> {0}, parentElement -> {1}",
					new Object[] { bean, parentElement });
		}
		// A null value adds no content, leaves the parent element empty, and uses no id.
		if (bean == null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE,CLAZZ_NAME, methodName,"The bean value is null");
			}
			return id;
		}
		
		// Maps, collections, arrays and beans are registered before their children are written, so
		// a cycle back to any of them ends up here instead of recursing without end. Strings are
		// never registered; the map also holds each id as a key, so a string must not be looked up.
		String matchedIdRef = (bean instanceof String) ? null : objects.get(bean);
		if (matchedIdRef != null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE,
						CLAZZ_NAME, methodName,"Circular reference detected at {0}",	new Object[] { bean });
			}
			// The reference element takes the next id, which is also returned as the last one
			// used.
			id++;
			ObjectToDomHelper.appendChildElement(
					parentElement,ObjectToDomHelper
							.getSimpleClazzNameforXml(bean.getClass()),
					id, matchedIdRef, idRefs);
			return id;
		}

		ObjectToDomCustom customConverter;
		if ((customConverter = ConverterFactory
				.getConverter(bean)) != null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE,
						CLAZZ_NAME, methodName,"Custom converter applied for {0}",
						new Object[] { bean });
			}
			// The converter receives the shared map and counter and must return the last id it
			// used. This instance is passed as its parent.
			id = customConverter.toXml(bean, parentElement, objects, id, idRefs, this);
		} else
			id = processKnownTypes(bean, parentElement,
					objects, id, idRefs,parent);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.exiting(CLAZZ_NAME, methodName, new Object[] {
					parentElement, Integer.valueOf(id) });
		}
		return id;

	}

	/**
	 * Convert components within the bean to xml format. If bean is primitive
	 * type, string, numeric or boolean, invoke bean.toString(); If the bean is
	 * a map, covert it to xml by calling each of its entry. If the bean is a
	 * collection, covert it to xml by calling each of its entry. If the bean is
	 * an array, covert it to xml by calling each of its entry. Otherwise,
	 * traverse every public property and public non-final field.
	 */
	@SuppressWarnings("unchecked")
	protected int processKnownTypes(Object bean, Element parentElement,
			Map<Object, String> objects, int id, boolean idRefs,ObjectToDomCustom parent)
			throws IOException, IntrospectionException,
			IllegalAccessException, InvocationTargetException {
		String methodName = "preocessKnownTypes";
		//
		// Convert the bean into string. Just call toString method of the object
		// instance.
		//
		if (bean.getClass().isPrimitive()
				|| (bean instanceof String)
				|| (bean instanceof Boolean)
				|| (bean instanceof Number)
				|| (bean instanceof Character)
				) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,"Converted to string for {0}",	new Object[] { bean });
			}
			// Scalars are not registered in objects; they become the text content of the parent
			// element.
			parentElement.setTextContent(bean.toString());

		} else if (bean instanceof Map) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,"Start converting map for {0}", new Object[] { bean });
			}
			Map map = (Map) bean;
			// Worked numbers: a map registered as 5 with two scalar entries gives children 6 and
			// 7, leaves id at 8 after the loop and returns 7. An empty map returns 5, its own id.
			objects.put(bean, Integer.valueOf(id).toString());
			id++;
			for (Object entry : map.entrySet()) {
				Object key = ((Map.Entry) entry).getKey();
				id = toXml(map.get(key),ObjectToDomHelper.appendChildElement(parentElement, key.toString(), id,
						null, idRefs), objects, id, idRefs,parent);
				id++;
			}
			id--; // last one returned an extra
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME,
						methodName,"Done converting map for {0}", new Object[] { bean });
			}
		} else if (bean instanceof Collection) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE,CLAZZ_NAME,
						methodName,"Start converting collection for {0}", new Object[] { bean });
			}
			Collection collection = (Collection) bean;
			objects.put(bean, Integer.valueOf(id).toString());
			id++;
			int index = 0;
			for (Object item : collection) {
				// Children are all named "item" and also receive their position in the collection.
				id = toXml(item, ObjectToDomHelper.appendChildElement(parentElement, "item", id,
						null, idRefs, index), objects, id, idRefs,parent);
				index++;
				id++;
			}
			id--; // last one returned an extra
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME,
						methodName,"Done converting collection for {0}", new Object[] { bean });
			}

		} else if (bean.getClass().isArray()) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE,
						CLAZZ_NAME, methodName,"Start converting array for {0}", new Object[] { bean });
			}
			objects.put(bean, Integer.valueOf(id).toString());
			id++;
			for (int i = 0, n = Array.getLength(bean); i < n; ++i) {
				// Array.get boxes primitive elements, so an int[] yields Integers that take the
				// scalar branch.
				Object beanElement = Array.get(bean, i);
				id = toXml(beanElement, ObjectToDomHelper.appendChildElement(parentElement, "item",
						id, null, idRefs, i), objects, id, idRefs,parent);
				id++;
			}
			id--; // last one returned an extra
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME,
						methodName,"Done converting array for {0}", new Object[] { bean });
			}
		} else {
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(
						LOGGER, Level.FINE, CLAZZ_NAME, methodName,"Start converting bean for {0}",new Object[] { bean });
			}
			//
			// Collect the public non-final fields; those covered by a property
			// getter are removed as the properties are processed.
			// The map is a map of field names to Field objects.
			//
			objects.put(bean, Integer.valueOf(id).toString());
			id++;
			// Stopping introspection at Object leaves out the getClass property.
			BeanInfo bi = Introspector.getBeanInfo(bean.getClass(), Object.class);
			Map<String, Field> publicFields = new HashMap<String, Field>();
			// getFields already returns only public fields, inherited ones included. Final ones
			// are skipped here.
			for (Field field : bean.getClass().getFields()) {
				int mod = field.getModifiers();
				if (Modifier.isPublic(mod) && !Modifier.isFinal(mod)) {
					publicFields.put(field.getName(), field);
				}
			}
			for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
				Method getter = pd.getReadMethod();

				if (getter != null && Modifier.isPublic(getter.getModifiers())) {
					Object value = getter.invoke(bean, (Object[]) null);
					// The property element and its value share the current id; the counter then
					// moves past the last id used.
					id = toXml(value, ObjectToDomHelper.appendChildElement(parentElement, pd
							.getName(), id, null, idRefs), objects, id, idRefs,parent);
					id++;
					if (LOGGER.isLoggable(Level.FINE)) {
						LogHelper.log(LOGGER,
								Level.FINE, CLAZZ_NAME, methodName,"Converting bean property {0} for {1}",
								new Object[] { pd.getName(), bean });
					}
					// A field named like a property with a public getter is dropped, so it is
					// written once, through the getter.
					publicFields.remove(pd.getName());
				}
			}

			// Convert the remaining public fields that have no getter
			for (Map.Entry<String, Field> entry : publicFields.entrySet()) {
				// Remaining fields come in HashMap iteration order, not declaration order.
				String fieldName = entry.getKey();
				Field field = entry.getValue();
				if (LOGGER.isLoggable(Level.FINE)) {
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,
							"Converting bean field {0} for {1}", new Object[] {
									fieldName, field });
				}
				id = toXml(field.get(bean), ObjectToDomHelper.appendChildElement(parentElement,fieldName,id, null, idRefs),
						objects, id, idRefs,parent);
				id++;

			}
			id--; // last one returned an extra
			if (LOGGER.isLoggable(Level.FINE)) {
				LogHelper.log(LOGGER, Level.FINE,CLAZZ_NAME,methodName,"Done converting bean for {0}", new Object[] { bean });
			}
		}
		return id;
	}
}
