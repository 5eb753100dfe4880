/*
 * Fixes the shared converter lookup to Config.Xml.converters, so both methods return
 * ObjectToDomCustom converters registered for XML, or null when none is registered.
 */
package zero.xml;

import zero.kernel.context.GlobalContextURIs;

public class ConverterFactory extends zero.util.ConverterFactory {

	public static ObjectToDomCustom getConverterFromName(String clazzname) {
		ObjectToDomCustom conv = _getConverterFromName(clazzname, GlobalContextURIs.Config.Xml.converters); 
		return conv;
	}
	public static ObjectToDomCustom getConverter(Object bean) {
		ObjectToDomCustom conv = _getConverter(bean, GlobalContextURIs.Config.Xml.converters);
		return conv;
	}
	
	

}
