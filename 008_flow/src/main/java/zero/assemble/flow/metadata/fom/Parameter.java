/*
 * Typed view of a parameter element that keeps every property as an attribute of the wrapped
 * element, using attribute helpers inherited through ElementWithTags. String properties pass
 * straight through. The two flags are written as "true"/"false" text and parsed back on read.
 */
package zero.assemble.flow.metadata.fom;

import org.apache.abdera.model.Element;

public class Parameter extends ElementWithTags
{
	private static final String CONFIG = "config";
	private static final String REQUIRED = "required";
	private static final String ADVANCED = "advanced";
	private static final String DEFAULT_VALUE = "defaultValue";
	private static final String DESCRIPTION = "description";
	private static final String NAME = "name";
	private static final String TYPE = "type";

	public Parameter(Element internal)
	{
		super(internal);
	}

	public String getName()
	{
		return getAttributeValue(NAME);
	}

	public void setName(String name)
	{
		setAttributeValue(NAME, name);
	}

	public String getDescription()
	{
		return getAttributeValue(DESCRIPTION);
	}

	public void setDescription(String description)
	{
		setAttributeValue(DESCRIPTION, description);
	}

	public String getDefaultValue()
	{
		return getAttributeValue(DEFAULT_VALUE);
	}

	public void setDefaultValue(String value)
	{
		setAttributeValue(DEFAULT_VALUE, value);
	}

	public boolean isRequired()
	{
		String required = getAttributeValue(REQUIRED);
		// A missing required attribute counts as true. Any present value other than a
		// case-insensitive "true" parses as false, so "yes" gives false.
		return required == null ? true : Boolean.parseBoolean(required);
	}

	public void setRequired(boolean required)
	{
		// Writes the literal text "true" or "false", which isRequired parses back to the same
		// flag.
		setAttributeValue(REQUIRED, Boolean.valueOf(required).toString());
	}

	public boolean isAdvanced()
	{
		String advanced = getAttributeValue(ADVANCED);
		// Advanced follows the same rule as required: absent means true.
		return advanced == null ? true : Boolean.parseBoolean(advanced);
	}

	public void setAdvanced(boolean advanced)
	{
		setAttributeValue(ADVANCED, Boolean.valueOf(advanced).toString());
	}

	public String getConfig()
	{
		return getAttributeValue(CONFIG);
	}

	public void setConfig(String config)
	{
		setAttributeValue(CONFIG, config);
	}

	public String getType()
	{
		return getAttributeValue(TYPE);
	}

	public void setType(String type)
	{
		setAttributeValue(TYPE, type);
	}
}
