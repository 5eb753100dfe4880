/*
 * Static helpers for the splice flow XML parser. They move a StAX reader between tags, check an
 * element's attributes and inputs against the metadata of its activity type, check variable names,
 * and link the children of a SpliceActivity by data dependencies. The attribute checks read the
 * reader's current element, so they must run while the reader sits on that start tag.
 * validateInputs also changes the inputs it checks by filling in missing names. The only shared
 * state is the logger and the reserved-name list.
 */
package zero.assemble.flow.splice.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.metadata.Attribute;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.splice.ActivityWithInput;
import zero.assemble.flow.splice.Input;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.util.AttributeUtils;
import zero.assemble.flow.util.DateUtil;

public class Utils {

	private static final String CLASS_NAME = Utils.class.getCanonicalName();
	/**
	 * The logger is tied to a resource bundle, so strings such as "PARSE_ERROR_ATTRIBUTE_ERROR"
	 * passed to log below are message keys looked up in that bundle.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.assemble.flow.splice.messages");
	
	/**
	 * Advances from the current event until an event of the given type whose name equals tag. If
	 * the current event already matches, the reader does not move. The type test comes first, so
	 * getName is only called on events of the requested element type.
	 */
	private static void toElement(XMLStreamReader r, int eventType, QName tag)throws XMLStreamException{
		int elem = r.getEventType();
		for(;;){
			if(elem == eventType && r.getName().equals(tag)){
				break;
			}
			
			elem = r.next();
		}
	}
	
	public static void toStartsElement(XMLStreamReader r, QName tag)throws XMLStreamException{
		toElement(r, XMLStreamConstants.START_ELEMENT,tag);
	}
	
	public static void toEndElement(XMLStreamReader r, QName tag)throws XMLStreamException{
		toElement(r, XMLStreamConstants.END_ELEMENT, tag);
	}
	
	/**
	 * Searches forward from the current start tag for a start tag named tag at any depth, not only
	 * a direct child. It returns true with the reader on that tag, or false with the reader on the
	 * end tag carrying the starting element's name. If tag equals the starting element's own name,
	 * the first pass returns true without moving.
	 */
	public static boolean toChild(XMLStreamReader r, QName tag)throws XMLStreamException{
		int type = r.getEventType();
		if(type != XMLStreamConstants.START_ELEMENT){
			throw new XMLStreamException("The current event must be 'start'!");
		}
		
		QName curretnTag = r.getName();
		for(;;){
			if(type == XMLStreamConstants.END_ELEMENT && r.getName().equals(curretnTag)){
				return false;
			}
			if(type == XMLStreamConstants.START_ELEMENT && r.getName().equals(tag)){
				return true;
			}
			
			type = r.next();
		}
	}

	/**
	 * The output variable defaults to the activity name unchanged.
	 */
	public static String getDefaultVariableName(String activityName) {
		return activityName;
	}
	
	/**
	 * Always builds a Groovy assignment expression from the source text to the target text.
	 */
	public static Expression getAssignExpression(SpliceFlow flow, String from, String to){
		return new GroovyExpressionParser().createAssignExpression(from, to);
	}
	
	/**
	 * Build the data dependencies of the activities, it is used at the end of parsing 
	 * the xml element for the ParentActivity.
	 * It also add the dependency for the current activity with the error activity if 
	 * the attribute is 'errorLink'
	 */
	public static void processDataLink(SpliceFlow flow, SpliceActivity spliceActivity) {
		//build the data link of activities
		for(Activity activity : spliceActivity.getChildren()){
			// Dependencies come from three places for each child: input value expressions,
			// attribute values that are expressions, and the copies of an Assign activity. Every
			// variable ends in addDataDependency.
			if(activity instanceof ActivityWithInput){
				ActivityWithInput activityWithInputs = (ActivityWithInput)activity;
				List<Input> inputList = activityWithInputs.getInputs();
				for(Input input : inputList){
					if(input.getValue() != null){
						Expression expression = input.getValue();
						if(expression != null){
							for(String variable : expression.getDataDependencies()){
							    boolean isErrorLink = false;
							    // A variable such as "fetch_Exception" has its ten-character
							    // suffix stripped to "fetch", and the link is flagged as an error
							    // link to that activity's failure.
							    if(variable.endsWith("_Exception")){
							    	variable = variable.substring(0,variable.length() - "_Exception".length());
							    	isErrorLink = true;
							    }
							    
							    addDataDependency(spliceActivity, activity, variable, isErrorLink);
							}
						}
					}
				}
			}

			//Add Metadata Link
			Map<String, Object> attributes = AttributeUtils.getAttributes(activity);
			// Only attribute values that are Expressions add links, always as normal links; any
			// other attribute value is skipped.
			for(Map.Entry<String,Object> entry : attributes.entrySet()){
				Object value = entry.getValue();
				if(value instanceof Expression){
					List<String> dependencies = (List<String>) ((Expression)value).getDataDependencies();
					for(String variable : dependencies){
						addDataDependency(spliceActivity, activity, variable, false);
					}
				}
			}
			
			//Add Assign Dependencies
			if(activity instanceof AssignActivity){
				for(AssignActivity.Copy copy : ((AssignActivity) activity).getCopy()){
					Collection<String> variables = copy.getDataDependencies();
					for(String variable : variables){
						addDataDependency(spliceActivity, activity, variable, false);
					}
				}
			}
		}
	}

	/**
	 * The variable counts only if it names a child of the same SpliceActivity. Other names, such
	 * as reserved variables, add no link. The link goes from the dependent activity's name to the
	 * source activity's name.
	 */
	private static void addDataDependency(SpliceActivity spliceActivity, Activity activity, String variable,
			boolean isErrorLink) {
		Activity sourceActivity = spliceActivity.getChild(variable);
		if(sourceActivity != null){
			spliceActivity.addDataDependency(activity.getName(), sourceActivity.getName(), isErrorLink);
		}
	}

	/**
	 * Overwrites the time of the given calendar with the parsed date and returns the same
	 * instance, so its time zone is kept.
	 */
	public static Calendar parseTimeExpr(String timeExpr, Calendar cal){
		cal.setTime(DateUtil.parseDate(timeExpr));
		
		return cal;
	}
	
	/**
	 * Collects local names only, so prefixed attributes are compared without their namespace. The
	 * list is a new ArrayList because callers remove entries from it.
	 */
	private static List<String> getAllAttributes(XMLStreamReader reader){
		List<String> attributes = new ArrayList<String>();
		for(int i=0; i<reader.getAttributeCount(); i++){
			String attribute = reader.getAttributeLocalName(i);
			attributes.add(attribute);
		}
		
		return attributes;
	}
	
	/**
	 * Check the attributes of element, if some required attribute is missing,
	 * On the other hand, if unknown once added,it also will be check
	 * @param activityType
	 * @param reader
	 * @return Return true if success,otherwise throw the ParserException
	 */
	public static boolean validateAttributes(QName activityType, XMLStreamReader reader) {
		// Only types with an empty namespace URI are checked, and any namespaced activity type
		// passes. A type without metadata also passes.
		if(!"".equals(activityType.getNamespaceURI())){
			return true;
		}
		
		String localName = activityType.getLocalPart();
		List<String> attributes = getAllAttributes(reader);
		Metadata metadata = MetadataHelper.getMetadata(activityType);
		if(metadata == null){
			return true;
		}
		
		// Each known attribute that is found is removed from the list, so whatever remains is
		// unknown. A missing attribute fails only when it is required and has neither a default
		// value nor a config.
		for(Attribute attribute : metadata.getAttributes()){
			if(attributes.contains(attribute.getName())){
				//Check the attribute exists, if true,remove from list
				attributes.remove(attribute.getName());
			}else{
				//Otherwise, the required fields must exist
				if(attribute.isRequired() && attribute.getDefaultValue() == null && attribute.getConfig() == null){
					throw new ParserException(localName + " must contain the attribute \"" + attribute 
							+ "\"! Please Check!");
				}
			}
		}
		
		// "name" is accepted on every activity even if the metadata does not list it. For example,
		// [name, view, foo] checked against metadata listing only view leaves [foo], which throws.
		attributes.remove("name");
		if(!attributes.isEmpty()){
			throw new ParserException("Unknown attribute \"" + attributes.toString() 
					+ "\" in Activity " + localName);
		}
		
		return true;
	}
	
	/**
	 * Check the value of error attribute is validity
	 * @param error
	 */
	public static boolean validateErrorAttribute(String error){
		// A null value means the attribute is absent and counts as valid. "yes" and "no" are
		// accepted in any case. Any other value only logs a warning and returns false.
		if(error != null 
				&& !error.equalsIgnoreCase("yes") 
				&& !error.equalsIgnoreCase("no")){
			logger.log(Level.WARNING, "PARSE_ERROR_ATTRIBUTE_ERROR");
			
			return false;
		}
		
		return true;
	}
	
	public static boolean isErrorLink(String error){
		// The validation result is ignored, so a value like "true" logs a warning and then yields
		// false.
		validateErrorAttribute(error);
		
		return "yes".equalsIgnoreCase(error);
	}
	
	/**
	 * Check whether the current Activity has a legal input
	 * @param current
	 * @param activityType
	 */
	public static boolean validateInputs(Activity current, QName activityType) {
		// Activities without inputs, and types without metadata, pass unchecked.
		if(current instanceof ActivityWithInput){
			String localName = activityType.getLocalPart();
			List<Input> inputs = ((ActivityWithInput)current).getInputs();
			Map<String,Integer> counterMap = new HashMap<String, Integer>();
			String name;
			
			Metadata metadata = MetadataHelper.getMetadata(activityType);
			if(metadata == null){
				return true;
			}
			
			String defaultInputName = null;
			List<zero.assemble.flow.metadata.Input> inputsMetadata = metadata.getInputs();
			// When the first metadata input has a concrete name, that name is given to unnamed
			// inputs. If it is "*" or null, unnamed inputs are counted under a null key.
			if(inputsMetadata.size() > 0){
				name = inputsMetadata.get(0).getName();
				if(name != null && !name.equals("*")){
					defaultInputName = name;
				}
			}
			
			for(Input input : inputs){
				name = input.getName();
				if(name == null){
					input.setName(defaultInputName);
					name = defaultInputName;
				}
				
				// Counts inputs per name. For example, inputs named a, a, b give {a=2, b=1}.
				Integer count = counterMap.get(name);
				if(count != null){
					counterMap.put(name, count + 1);
				}else{
					counterMap.put(name, 1);
				}
			}
			
			// Each named metadata input checks its count against min and max and removes its
			// entry. The map then holds only names that no metadata entry claims. An absent name
			// counts as 0, so any min above 0 fails.
			for(zero.assemble.flow.metadata.Input input : inputsMetadata){
				name = input.getName();
				if("*".equals(name)){
					continue;
				}
				
				Integer count = counterMap.get(name);
				if(count == null){
					count = 0;
				}else{
					counterMap.remove(name);
				}
				
				if(count < input.getMin()){
					String inputWithName = (name == null)?"":" with name \"" + name + "\"";
					throw new ParserException("Activity \"" + localName + "\" must have at least " 
								+ input.getMin() + " inputs" + inputWithName + ", please check!");
				}
				
				if(count > input.getMax()){
					String inputWithName = (name == null)?"":" with name \"" + name + "\"";
					throw new ParserException("Activity \"" + localName + "\" only allows at most " 
							+ input.getMax() + " inputs" + inputWithName + ", please check!");
				}
			}
			
			// Without a "*" entry, any leftover name is an error. With one, the number of distinct
			// leftover names, not of inputs, is checked against its bounds. For example, leftovers
			// {x=3} count as 1.
			zero.assemble.flow.metadata.Input wcInput = metadata.getInput("*");
			if(wcInput == null){
				if(!counterMap.isEmpty()){
					throw new ParserException("Activity \"" + localName 
							+ "\" has unknown input " + counterMap.keySet() + ", please check!");
				}
			}else{
				int count = counterMap.size();
				if(count < wcInput.getMin()){
					throw new ParserException("Activity \"" + localName + "\" must have at least " 
								+ wcInput.getMin() + " inputs, please check!");
				}
				
				if(count > wcInput.getMax()){
					throw new ParserException("Activity \"" + localName + "\" only allows at most " 
							+ wcInput.getMax() + " inputs, please check!");
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Validate the attributes of <input> element, if exists some unknown attribute,
	 * Would not terminate the operation,only put a warning in the log 
	 * @param reader
	 */
	public static void validateInputAttribute(XMLStreamReader reader) {
		// Unknown attributes are logged with the attribute as the message parameter, and parsing
		// continues.
		List<String> attributes = getAllAttributes(reader);
		List<String> optionalAttrs = new ArrayList<String>();
		optionalAttrs.add("name");
		optionalAttrs.add("value");
		optionalAttrs.add("content-type");
		optionalAttrs.add("file");
		optionalAttrs.add("error");//this attribute is system using
		
		String attribute;
		for(int i=0; i< attributes.size(); i++){
			attribute = attributes.get(i);
			if(!optionalAttrs.contains(attribute)){
				logger.log(Level.WARNING, "UNKNOWN_INPUT_ATTRIBUTE", attribute);
			}
		}
	}
	
	/**
	 * A copy must have exactly "from" and "to". A missing "to" is reported before a missing
	 * "from". For example, [from, to, type] fails on the third check.
	 */
	public static void validateCopy(XMLStreamReader reader, AssignActivity assign){
		List<String> attrs = getAllAttributes(reader);
		if(!attrs.contains("to")){
			throw new ParserException("<copy> of Assign activity '" + assign.getName() 
							+ "' must have a \"to\" attribute.");
		}
		
		if(!attrs.contains("from")){
			throw new ParserException("<copy> of Assign activity '" + assign.getName() 
					+ "' must have a \"from\" attribute!");
		}
		
		attrs.remove("to");
		attrs.remove("from");
		if(attrs.size() != 0){
			throw new ParserException("<copy> of Assign activity '" + assign.getName() 
					+ "' just can have \"from\" and \"to\" attribute!");
		}
	}
	
	/**
	 * A fixed-size list from Arrays.asList. Names in it are rejected by checkName.
	 */
	static final List<String> RESERVED_VARIABLES = Arrays.asList(new String[]{
			"app", "request", "user", "event", "config", "flowID", "flowURI" 
	});
	
	/**
	 * Rejects null, blank, non-identifier and reserved names. The reserved check uses equals, so
	 * it is case-sensitive and "App" passes.
	 */
	public static boolean checkName(String name){
		if(name == null || name.trim().length() == 0){
			return false;
		}
		
		if(!isJavaIdentifier(name)){
			return false;
		}
		
		if(RESERVED_VARIABLES.contains(name)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true if {@code identifierName} is a valid name for a Java
	 * identifier.
	 */
	public static boolean isJavaIdentifier(String identifierName) {
		// Surrounding whitespace is trimmed before checking. For example, " _x1 " returns true and
		// "1x" returns false.
		String name = identifierName.trim();
		int length = name.length();
		if (length == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}

		for (int i = 1; i < length; i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}

		return true;
	}

}
