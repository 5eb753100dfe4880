/*
 * Describes what an activity or service accepts and produces: its attributes, inputs, optional
 * output, event, categories, service URL and stylesheet transforms. One constructor builds it from
 * an Atom service-description entry through ComponentHelper. The other builds it from an activity
 * configuration map and throws FlowException on missing, reserved or duplicated attribute names
 * and on missing or duplicated input names. Lookups by name scan the lists in order and return the
 * first match.
 */
package zero.assemble.flow.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.metadata.fom.ComponentHelper;
import zero.assemble.flow.metadata.fom.Parameter;
import zero.assemble.flow.util.URITemplate;

public class Metadata implements Serializable {
	private static final String CATEGORIES = "categories";
	private static final String EVENT = "event";
	private static final String OUTPUT = "output";
	private static final String INPUTS = "inputs";
	private static final String DESCRIPTION = "description";
	private static final String ATTRIBUTES = "attributes";
	private static String OUTPUT_VARIABLE = "outputVariable";
	private static final long serialVersionUID = -8970485919226073560L;
	private String name, description, type;
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private List<Input> inputs = new ArrayList<Input>();
	/**
	 * Every instance starts with an empty Output; only the map constructor can replace it or set
	 * it to null.
	 */
	private Output output = new Output();
	private String event;
	private ServiceURL url;
	/**
	 * Stays null unless the entry supplies a stylesheet list, which getTransform allows for.
	 */
	private List<Transform> transforms;
	private List<String> categories = new ArrayList<String>();
	public Metadata(String name, Entry serivceDescription) {
		this.name = name;
		this.description = serivceDescription.getSummary();
		type = ComponentHelper.getType(serivceDescription);
		Link link = ComponentHelper.getLinkOfURITemplate(serivceDescription);
		if(link != null)
			url = new ServiceURL(link);
		
		List<Link> transformList = ComponentHelper.getStyleSheets(serivceDescription);
		if(transformList != null) {
			this.transforms = new ArrayList<Transform>();
			for(Link stylesheet : transformList) {
				transforms.add(new Transform(stylesheet));
			}
		}
		// Declared parameters are added before the URI template is read, so their settings win;
		// the template loops only add names that are not yet present.
		for(Parameter param : ComponentHelper.getParameters(serivceDescription)) {
			Attribute attribute = new Attribute(param);
			attributes.add(attribute);
		}
		// Without a URI template link there are no template variables to add as attributes.
		if(url == null)
			return;
		URITemplate uritemplate = new URITemplate(url.getUrl());
		// For example, a template with the required variable city and no declared city parameter
		// gains an attribute city with required set to true.
		for(String paramName : uritemplate.getRequiredParameters()) {
			if(this.getAttribute(paramName) == null) {
				Attribute attr = new Attribute(paramName);
				attr.setRequired(true);
				attributes.add(attr);
			}
		}
		for(String paramName : uritemplate.getOptionalParameters()) {
			if(this.getAttribute(paramName) == null) {
				Attribute attr = new Attribute(paramName);
				attr.setRequired(false);
				attributes.add(attr);
			}

		}
		
	}
	public Metadata(String name, Map<String,Object> metadata) {
		this.name = name;
		this.description = (String)metadata.get(DESCRIPTION);
		// Metadata built from a map is always of type activity.
		this.type = "activity";
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> attrs = (List<Map<String, Object>>)metadata.get(ATTRIBUTES);

		if(attrs != null) {
			for(Map<String, Object> attr : attrs) {
				
				Attribute attribute = new Attribute(attr);
				String attrName = attribute.getName(); 
				if(attrName == null) {
					String errorMsg = "The attribute name in activity " + name + " is missing!";
					throw new FlowException(errorMsg);
				} else if(attrName.equals("name") || attrName.equals(OUTPUT_VARIABLE)) {
					String errorMsg = "The attribute name \"" + attrName + "\" in activity + " + name +  " is reserved!";
					throw new FlowException(errorMsg);
				} else if(this.getAttribute(attrName) != null) {
					String errorMsg = "Duplicated attribute name \"" + attrName + "\" in activity + " + name +  "!";
					throw new FlowException(errorMsg);
				}
				attributes.add(attribute);
			}
		} 
		
		// An inputOccurrence entry takes precedence, and the inputs list is then ignored entirely.
		if(metadata.containsKey("inputOccurrence")) {
			inputs.add(new Input(metadata.get("inputOccurrence")));
		} else {
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> ins = (List<Map<String, Object>>)metadata.get(INPUTS);
			
			if(ins != null) {
				for(Map<String, Object> input : ins) {
					
					Input in = new Input(input);
					String inputName = in.getName(); 
					if(inputName == null) {
						String errorMsg = "The input name in activity " + name + " is missing!";
						throw new FlowException(errorMsg);
						
					} else if(this.getInput(inputName) != null) {
						String errorMsg = "Duplicated input name \"" + inputName + "\" in activity + " + name +  "!";
						throw new FlowException(errorMsg);
					}
					inputs.add(in);
				}
			} 
		}
		// withoutOutput is checked before output: a true Boolean or the string "true" removes the
		// output, while any other value keeps the default empty Output.
		if(metadata.containsKey("withoutOutput")) {

			Object withoutOutput = metadata.get("withoutOutput");
			if(withoutOutput.equals(Boolean.TRUE) || withoutOutput.equals("true")) {
				output = null;
			}
		} else if(metadata.containsKey(OUTPUT)) {
			
			@SuppressWarnings("unchecked")
			Map<String, Object> opMap = (Map<String, Object>)metadata.get(OUTPUT);
			// An output key present with a null value also removes the output; when neither key
			// exists, the default empty Output is kept.
			if(opMap == null) {
				output = null;
			} else {
				output = new Output(opMap);
				
			}
		}
		// Every metadata that still has an output gets an outputVariable attribute, added after
		// all declared attributes.
		if(output != null) {
			attributes.add(new Attribute(OUTPUT_VARIABLE));
		}
		this.event = (String)metadata.get(EVENT);

		@SuppressWarnings("unchecked")
		List<Object> catlist = (List<Object>)metadata.get(CATEGORIES);
		// The singular key category is read only when categories is absent.
		if(catlist == null)
			catlist = (List<Object>)metadata.get("category");
		if(catlist != null) {
			
			for(Object cat : catlist) {
				categories.add((String)cat);
			}
		}
	}
	public List<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * Returns the first attribute with an equal name, or null; both constructors use it to detect
	 * names that are already present.
	 */
	public final Attribute getAttribute(String name) {
		for(Attribute attr : attributes) {
			if(attr.getName().equals(name))
				return attr;
		}
		return null;
	}
	public Input getInput(String name) {

		for(Input input : inputs) {
			// A null name matches an input whose name is also null.
			if(name == null) {
				if (input.getName() == null)
					return input;
			} else {
				if (name.equals(input.getName()))
					return input;
			}
		}
		return null;
	}
	public List<Input> getInputs() {
		return inputs;
	}
	public Output getOutput() {
		return output;
	}
	public List<String> getCategories() {
		return categories;
	}
	public String getEvent() {
		return event;
	}
	public String getName() {
		return this.name;
	}
	public ServiceURL getUrl() {
		return url;
	}
	/**
	 * Returns the first transform whose format equals the given one, or null when format is null,
	 * no transforms were built or none matches.
	 */
	public Transform getTransform(String format) {
		Transform result = null;
		if(transforms != null && format != null) {
			for(Transform transform : transforms) {
				if(transform.getFormat().equals(format)) {
					result = transform;
					break;
				}
			}
		}
		return result;
	}
	public String getType() {
		return type;
	}
	public String getDescription() {
		return description;
	}
}
