package com.ibm.pdq.runtime.internal;

import com.ibm.pdq.runtime.exception.ExceptionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Holds the process-wide pdq settings. Precedence from lowest to highest: hard-coded defaults,
 * then at most one properties file, then system properties for the known names.
 */
public class DataProperties
{
	public static final String LOG_FILE_PROPERTY = "pdq.traceFile";
	public static final String LOG_FILE_LEVEL_PROPERTY = "pdq.traceLevel";
	public static final String EXECUTION_MODE_PROPERTY = "pdq.executionMode";
	public static final String ALLOW_GETTER_SETTER_METHOD_WITH_PUBLIC_FIELD = "pdq.allowGetterSetterMethodWithPublicField";
    public static final String IGNORE_ORPHAN_GETTER_SETTER_METHODS = "pdq.ignoreOrphanGetterSetterMethods";
    public static final String ALLOW_MDM_BEAN_RULES = "pdq.allowMDMBeanRules";	

	protected static Properties properties_;
    
    public static boolean runningUnderSecurityManager_;
	
	static {
	    // Sampled once at class load. A security manager installed later is not reflected here.
	    if (System.getSecurityManager() != null) {
	        runningUnderSecurityManager_ = true;
	    } else {
	        runningUnderSecurityManager_ = false;
	    }
	    
		try
		{
			 init();
		}
		catch (Exception ex)
		{
			// Any failure in init escapes the static initializer, so the JVM wraps it in
			// ExceptionInInitializerError and the class cannot be used.
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnlyNoLogging(
                "Error initializing DataProperties.", ex, 10043);
		}		
	
	}
	

	/**
	 * Exactly one file source is merged. pdq.configFile is tried first as a classpath resource,
	 * then as a file path. If it names neither, the file read throws and class initialization
	 * fails.
	 */
	static void init() throws Exception
	{
		properties_ = createDefaultProperties();
		Properties fileprops=null;
		String propertiesFileName = getFileNameFromSystemProperty();
		if (propertiesFileName != null)
		{
			if (fileExistsOnClasspath(propertiesFileName))
			{
				fileprops = getPropertiesFromResource(propertiesFileName);
				mergeProperties(properties_, fileprops);
			}
			else
			{
				fileprops = getPropertiesFromFile(propertiesFileName);
				mergeProperties(properties_, fileprops);
			}
		}
		else if(fileExistsOnClasspath(getResourceName())){
			try
			{
				String resourceName = getResourceName();
				fileprops = getPropertiesFromResource(resourceName);
				mergeProperties(properties_, fileprops);
			}
			catch (IOException ex)
			{
			}
		}else{
			// Resolved against the process working directory.
			String defaultFileName = "pdq.properties";
			if (fileExists(defaultFileName))
			{
				fileprops = getPropertiesFromFile(defaultFileName);
				mergeProperties(properties_, fileprops);
			}		
		}
 
		// Runs last, so a system property overrides both the defaults and any file value.
		initFromSystemProperties(properties_);
	}
	
	
	/**
	 * Opens the stream only to test for the resource and closes it at once. A SecurityException
	 * counts as not found.
	 */
	private static boolean fileExistsOnClasspath(String resourceName) throws IOException{
        InputStream fis; 
        
        try {
            fis = AccessController.doPrivileged(PrivilegedActionHelper.getResourceAsInputStream(DataProperties.class, resourceName));
        }
        catch (SecurityException e) {
            fis = null;
        }
        
        if (fis != null){
			fis.close();
			return true;
		}
        else        
		    return false;
	}
	
	private static boolean fileExists(String fileName){
	    try {
	        return AccessController.doPrivileged(PrivilegedActionHelper.doesFileExist(fileName)).booleanValue();
	    } catch (SecurityException e) {
	        return false;
	    }
	}
	

	/**
	 * Creates the default hard-coded properties used to initialize the properties.
	 * They can be overridden by properties from system properties, resource files or disk files.
	 *
	 * @return the default hard coded properties
	 */
	public static Properties createDefaultProperties() {
        // Every name listed by getAvailablePropertyNames has a default here, so getProperty never
        // returns null for those names.
        Properties properties = new Properties();
        properties.setProperty(LOG_FILE_PROPERTY, "pdq.log");
    	properties.setProperty(LOG_FILE_LEVEL_PROPERTY, "OFF");
    	properties.setProperty(EXECUTION_MODE_PROPERTY, "DYNAMIC");
        properties.setProperty(ALLOW_MDM_BEAN_RULES, "false");
        properties.setProperty(ALLOW_GETTER_SETTER_METHOD_WITH_PUBLIC_FIELD, "false");
        properties.setProperty(IGNORE_ORPHAN_GETTER_SETTER_METHODS, "false");
        return properties;
    }


    /**
     * Returns the file name of the properties file, to be read in using the config file property value, null if not set. 
     * 
     * @return the file name of the properties file, to be read in using the config file property value, null if not set.
     */
    public static String getFileNameFromSystemProperty() {      
		String systemProp;
		
		try {
			systemProp = AccessController.doPrivileged(PrivilegedActionHelper.getSystemProperty("pdq.configFile"));		
		}
		catch (SecurityException e) {
			systemProp = null;
		}
		
        return systemProp;
    }

	public static String getResourceName()
	{
		return "/pdq.properties";
	}
	
	
	/**
	    * Initializes and populates the properties from system properties.
	    *
	    * @param properties the current properties
	    */
	   static void initFromSystemProperties(Properties properties) {
	       // Only these names are read from system properties. Any other pdq.* system property is
	       // ignored.
	       List<String> propNames = getAvailablePropertyNames();
	       for (String key : propNames) {
	           String value;
	           
	           try {
	               value = AccessController.doPrivileged(PrivilegedActionHelper.getSystemProperty(key));
	           }
	           catch (SecurityException e) {
	               value = null;
	           }
	           
	           if (value != null) {
	               properties.setProperty(key, value);
	           }
	       }
	   }

	/**
	 * Merge the properties
	 */
	static void mergeProperties(Properties properties,Properties overrides){
		Properties params = properties;
		Properties appprops = overrides;

		// for each properties key found in our application properties
		// update the table entry with the updated value
		Enumeration keys = appprops.keys();
		while(keys.hasMoreElements()){
			// Keys loaded by Properties.load are always Strings. A non-String key put into
			// overrides would throw ClassCastException here.
			String key = (String) keys.nextElement();
			String value = appprops.getProperty(key);
			params.setProperty(key,value);
		}
	}

	/**
	 * Returns the properties.
	 *
	 * @return the properties the properties
	 */
	public static Properties getProperties() {
		return properties_;
	}

	/**
	 * Sets the properties.
	 *
	 * @param properties the new properties
	 */
	public static void setProperties(Properties properties) {
		// Replaces the shared instance for every later caller in the process.
		properties_ = properties;
	}

	/**
	 * Returns the value of the property.
	 *
	 * @param name the property name
	 * @return the property value
	 */
	public static String getProperty(String name) {
		// Returns null for a name that has no default and was set nowhere.
		return properties_.getProperty(name);
	}

	/**
	 * Sets the value of the property.
	 *
	 * @param name the property name
	 * @param value the property value
	 */
	static void setProperty(String name, String value) {
		properties_.setProperty(name, value);
	}

	/**
	 * Returns the property if set in the passed properties, else returns it from the default properties.
	 * 
	 * @param inputProperties the properties to override the default ones
	 * @param name the property name
	 * @return the property value
	 */
	public static String getProperty(Properties inputProperties, String name) {
		// A null map, or a name missing from it, falls back to the global properties.
		if(inputProperties != null) {
			String propertyValue = inputProperties.getProperty(name);
			
			if(propertyValue != null) {
				return propertyValue;
			}
		}
		
		return getProperty(name);
	}

	/**
	 * Returns the names of all available properties.
	 * 
	 * @return the available property names
	 */
	static List<String> getAvailablePropertyNames() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(LOG_FILE_PROPERTY);
		list.add(LOG_FILE_LEVEL_PROPERTY);
		list.add(EXECUTION_MODE_PROPERTY);
		list.add(ALLOW_GETTER_SETTER_METHOD_WITH_PUBLIC_FIELD);
        list.add(IGNORE_ORPHAN_GETTER_SETTER_METHODS);
        list.add(ALLOW_MDM_BEAN_RULES);
		return list;
	}

	/**
	 * Load the properties out of the resource.
	 * 
	 * @param resourceName
	 * 
	 * @return properties populated with the values in the resource
	 * @throws IOException
	 */
	static Properties getPropertiesFromResource(String resourceName) throws IOException
	{
		Properties p = new Properties();
		InputStream fis = AccessController.doPrivileged(PrivilegedActionHelper.getResourceAsInputStream(DataProperties.class, resourceName));

		// A missing resource yields empty properties rather than an error.
		if (fis == null)
		{
			return p;
		}

		try
		{
			p.load(fis);
		} 
		finally
		{
			fis.close();
		}
		return p;
	}
	
	static Properties getPropertiesFromFile(String fileName) throws Exception
	{
		// Checked exceptions, such as FileNotFoundException, arrive wrapped in
		// PrivilegedActionException.
		Properties p = AccessController.doPrivileged(PrivilegedActionHelper.loadPropertiesFromFile(fileName));
		return p;
	}	
	
}
