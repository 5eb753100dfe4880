/*
 * Holds one configurable attribute of a flow activity or service: its name, type, whether it is
 * required or advanced, a default value, a URI, a description and a config key. It can be built
 * from a bare name, from a parsed service-description Parameter, or from a configuration map. Each
 * constructor fills a different subset of fields, and the Parameter and map forms also pass their
 * source to the ElementWithTags superclass.
 */
package zero.assemble.flow.metadata;

import java.util.Map;

import zero.assemble.flow.metadata.fom.Parameter;
import zero.core.context.GlobalContext;

public class Attribute extends ElementWithTags {
	private static final String DEFAULT_VALUE = "defaultValue";
	private static final String REQUIRED = "required";
	private static final String ADVANCED = "advanced";
	private static final String DESCRIPTION = "description";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String URI = "uri";
	private static final long serialVersionUID = 7790580832213571648L;
	private String name;
	private String type;
	private boolean required, advanced;
	private String defaultValue;
	private String uri;
	private String description;
	private String config;
	/**
	 * Only the name is set, so required and advanced stay false until changed; Metadata uses
	 * setRequired this way for URI template variables.
	 */
	public Attribute(String name) {
		this.name = name;
	}
	public Attribute(Parameter param) {
		super(param);
		name = param.getName();
		type = param.getType();
		required = param.isRequired();
		advanced = param.isAdvanced();
		defaultValue = param.getDefaultValue();
		description = param.getDescription();
		config = param.getConfig();
		// When the parameter gives no default but names a config key, the default is read from the
		// global context and stored as text; for example, a key holding the Integer 30 yields the
		// default "30".
		if(defaultValue == null && config != null) {
			Object value = GlobalContext.zget(config);
			if(value != null)
				defaultValue = value.toString();
		}
	}
	public Attribute(Map<String, Object> attr) {
		super(attr);
		name = (String)attr.get(NAME);
		type = (String)attr.get(TYPE);
		// A missing required entry counts as true. A string is parsed with Boolean.valueOf, so
		// "TRUE" gives true and "yes" gives false, and any other value is cast to Boolean.
		Object req = attr.get(REQUIRED);
		if(req != null) 
			required = req instanceof String ? Boolean.valueOf((String)req) : (Boolean)req;
		else
			required = true;
		// When absent, advanced defaults to false, the opposite of the default for required.
		Object adv = attr.get(ADVANCED);
		if(adv != null) 
			advanced = adv instanceof String ? Boolean.valueOf((String)adv) : (Boolean)adv;
		else
			advanced = false;
		Object defaultValue = attr.get(DEFAULT_VALUE);
		if(defaultValue != null) 
			this.defaultValue = defaultValue.toString();
		
		// The map form never sets config, so getConfig returns null for attributes built this way.
		uri = (String)attr.get(URI);
		description = (String)attr.get(DESCRIPTION);
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String sample) {
		this.defaultValue = sample;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isRequired() {
		return required;
	}
	public boolean isAdvanced() {
		return advanced;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getConfig() {
		return config;
	}
	public void setConfig(String config) {
		this.config = config;
	}
	@Override
	public String toString() {
		return "Attribute {name: " + name + "}";
	}
	
}
