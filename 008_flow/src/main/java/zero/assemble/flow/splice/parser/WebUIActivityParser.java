/*
 * Builds a WebUIActivity from the current element. It attaches the type's metadata when there is
 * any, and turns the assignTo, title and view attributes into expressions with the parser chosen
 * for the flow. It then stores those expressions under the same attribute keys and sets the output
 * variable.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.webui.WebUIActivity;

public class WebUIActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		WebUIActivity activity = new WebUIActivity(name);
		
		Metadata metadata = MetadataHelper.getMetadata(activityQN);
		if(metadata != null){
			activity.setMetadata(metadata);
		}
		
		String assignToValue = reader.getAttributeValue("", "assignTo");
		String viewValue = reader.getAttributeValue("", "view");
		String titleValue = reader.getAttributeValue("", "title");
		String outputVariable = reader.getAttributeValue("", "outputVariable");
		// Without an outputVariable attribute, the output variable takes the activity name.
		if(outputVariable == null){
			outputVariable = Utils.getDefaultVariableName(name);
		}
		
		// Each attribute is parsed by the expression parser that ExpressionParserFactory returns
		// for this flow.
		Expression assignTo = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(assignToValue);
		activity.setAttribute("assignTo", assignTo);
		
		Expression title = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(titleValue);
		activity.setAttribute("title", title);
		
		Expression view = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(viewValue);
		activity.setAttribute("view", view);
		
		activity.setOutputVariable(outputVariable);
		
		return activity;
	}

}
