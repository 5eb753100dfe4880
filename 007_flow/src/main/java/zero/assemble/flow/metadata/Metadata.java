/*
 * Builds the description of a flow component from either an Atom service-description entry or a
 * map of activity settings. It collects attributes, inputs, output, event, categories, service URL
 * and transforms. The entry constructor derives attributes from parameter extensions and URI
 * template variables. The map constructor validates names and fails with FlowException. Both
 * constructors call getAttribute while filling the list, so duplicate checks only see what has
 * been added so far. The getters return the field lists themselves.
 */
package zero.assemble.flow.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.abdera.model.Link;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.metadata.fom.ComponentHelper;
import zero.assemble.flow.metadata.fom.Parameter;
import zero.assemble.flow.util.URITemplate;

public class Metadata implements Serializable
{
	private static final long serialVersionUID = -8970485919226073560L;

	private static final String CATEGORIES = "categories";
	private static final String EVENT = "event";
	private static final String OUTPUT = "output";
	private static final String INPUTS = "inputs";
	private static final String DESCRIPTION = "description";
	private static final String ATTRIBUTES = "attributes";
	/**
	 * Name of the attribute added for components that have an output. User attributes may not use
	 * it, nor "name".
	 */
	static private String OUTPUT_VARIABLE = "outputVariable";
    
    private String name;
    private String description;
    private String type;
    /**
     * Filled in order: parameters or map entries first, then template variables not already
     * declared, and outputVariable last on the map path.
     */
    private List<Attribute> attributes = new ArrayList<Attribute>();
    private List<Input> inputs = new ArrayList<Input>();
    /**
     * Starts as an empty Output, so a component has an output unless the map path sets it to null.
     * The entry path never replaces it.
     */
    private Output output = new Output();
    private String event;
    private ServiceURL url;
    private List<Transform> transforms;
    private List<String> categories = new ArrayList<String>();
    public Metadata(String name, org.apache.abdera.model.Entry serivceDescription) {
    	this.name = name;
    	description = serivceDescription.getSummary();
    	type = ComponentHelper.getType(serivceDescription);
    	// get url
    	Link link = ComponentHelper.getLinkOfURITemplate(serivceDescription);
    	if(link != null){
    		url = new ServiceURL(link);
    	}
    	
    	// get transforms
    	List<Link> transformList = ComponentHelper.getStyleSheets(serivceDescription);
    	if(transformList != null) {
    		transforms = new ArrayList<Transform>();
    		for(Link stylesheet: transformList) {
    			transforms.add(new Transform(stylesheet));
    		}
    	}
    	
    	// get attributes from parameters
    	for(Parameter param: ComponentHelper.getParameters(serivceDescription)){
    		Attribute attribute = new Attribute(param);
    		attributes.add(attribute);
    	}
    	
    	// check whether there are parameters in url-templates
    	if (url == null) {
    		return;
    	}
    	URITemplate uritemplate = new URITemplate(url.getUrl());
    	// Required variables are added before optional ones, so a name in both lists ends up
    	// required. A name already declared by a parameter keeps that parameter's definition.
    	for (String paramName: uritemplate.getRequiredParameters()) {
    		if (getAttribute(paramName) == null) {
    			Attribute attr = new Attribute(paramName);
    			attr.setRequired(true);
    			attributes.add(attr);
    		}
    	}
    	for (String paramName: uritemplate.getOptionalParameters()) {
    		if (getAttribute(paramName) == null) {
    			Attribute attr = new Attribute(paramName);
    			attr.setRequired(false);
    			attributes.add(attr);
    		}
    	}
    }
    public Metadata(String name, Map<String, Object> metadata) {
    	this.name = name;
    	description = (String)metadata.get(DESCRIPTION);
    	// Map-built components are always typed "activity", while the entry path reads a type
    	// category.
    	type = "activity";
    	
    	List<Map<String, Object>> attrs = (List<Map<String, Object>>)metadata.get(ATTRIBUTES);
        if (attrs != null) {
         	for (Map<String, Object> attr: attrs) {
        		Attribute attribute = new Attribute(attr);
        		String attrName = attribute.getName();
        		if (attrName == null) {
        			String errorMsg = "The attribute name in activity " +
					name + " is missing!";
        			throw new FlowException(errorMsg);
        		}
        		// outputVariable is appended automatically below, so accepting it here would
        		// create a second attribute with that name.
        		if (attrName.equals("name") || attrName.equals(OUTPUT_VARIABLE)) {
        			String errorMsg = "The attribute name \"" + attrName + "\" in activity + "
        				+ name + " is reserved!";
        			throw new FlowException(errorMsg);
        		}
        		if (getAttribute(attrName) != null) {
        			String errorMsg = "Duplicated attribute name \"" + attrName +
					"\" in activity + " + name + "!";
        			throw new FlowException(errorMsg);
        		}
   			
        		attributes.add(attribute);
        	}
        }
        // An "inputOccurrence" key overrides any "inputs" list. It yields a single unnamed input
        // whose bounds come from that value, for example "0..*".
        if (metadata.containsKey("inputOccurrence")) {
        	inputs.add(new Input(metadata.get("inputOccurrence")));
        } else {
        	List<Map<String, Object>> ins = (List<Map<String, Object>>)metadata.get(INPUTS);
        	if (ins != null) {
        		for(Map<String, Object> input: ins) {
        			Input in = new Input(input);
        			String inputName = in.getName();
        			if (inputName == null) {
        				String errorMsg = "The input name in activity " +
        				name + " is missing!";
        				throw new FlowException(errorMsg);
        			}
    			
        			// Names are compared exactly, so two inputs named "a" throw.
        			if (getInput(inputName) != null) {
        				String errorMsg = "Duplicated input name \"" + inputName +
					"\" in activity + " + name + "!";
        				throw new FlowException(errorMsg);
        			}
        			inputs.add(in);
        		}
        	} 
        }
        // "withoutOutput" takes priority over "output". True or "true" drops the output. Any other
        // value, such as false, keeps the default empty Output even if an "output" map is given.
        // An explicit null "output" also drops it, and no key at all keeps the default.
        if (metadata.containsKey("withoutOutput")) {
        	Object withoutOutput = metadata.get("withoutOutput");
        	if (withoutOutput.equals(Boolean.TRUE)
        			|| withoutOutput.equals("true")) {
        		output = null;
        	}
        } else if (metadata.containsKey("output")) {
        	Map<String, Object> opMap = (Map<String, Object>)metadata.get(OUTPUT);
        	if (opMap == null) {
            	output = null;            	
            } else {
            	output = new Output(opMap);
            }
        }
                
        // Appended after validation, so a component with an output gets exactly one outputVariable
        // attribute, at the end of the list.
        if (output != null) {
        	attributes.add(new Attribute(Metadata.OUTPUT_VARIABLE));	
        }
        event = (String)metadata.get(EVENT);
        List<Object> catlist = (List<Object>)metadata.get(CATEGORIES);
        // fall back to the singular key
        if (catlist == null) {
        	catlist = (List<Object>) metadata.get("category");
        }
        if (catlist != null) {
        	for(Object cat: catlist) {
        		categories.add((String)cat);
        	}
        }
    }
	
    public List<Attribute> getAttributes() {
        return attributes;
    }
    
    public Attribute getAttribute(String name)
    {
    	// Linear search returning the first attribute whose name equals the argument, or null.
    	for (Attribute attr: attributes) {
    		if (attr.getName().equals(name)) {
    			return attr;
    		}
    	}
    	return null;
    }
    
    public Input getInput(String name) {
		for (Input input: inputs) {
			// A null name matches an input whose name is null, which is how the single input made
			// from "inputOccurrence" can be found.
			if (name == null) {
				if (input.getName() == null) {
					return input;
				}
				continue;
			}
			if (name.equals(input.getName())) {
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
    
    public List<String> getCategories()
    {
    	return categories;
    }

    public String getEvent() {
        return event;
    }

    public String getName() {
		return name;
	}
    
	public ServiceURL getUrl() {
		return url;
	}
	/**
	 * null if the transform for the format does not exist. But return
	 * null only shows that service description of the component does not
	 * have the transform for that format. It does not mean 
	 * the component can not have the transform for that format.  
	 * @param format
	 * @return null if not exist
	 */
	public Transform getTransform(String format) {
		Transform result = null;
		if (transforms != null && format != null) {
			for(Transform transform: transforms) {
				// Formats are compared exactly, and the first match in stylesheet order wins.
				if (transform.getFormat().equals(format)) {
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
