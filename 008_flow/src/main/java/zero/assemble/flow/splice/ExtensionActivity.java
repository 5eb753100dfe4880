/*
 * Runs a custom activity type by firing the event named after that type, the type plus "Activity".
 * One configured handler processes the event. The event data describes the activity (type,
 * namespace, name, output variable, attributes) and its input values, both in order and keyed by
 * input name. The dispatcher rejects more than one handler, and turns a FileNotFoundException from
 * handler resolution into a FlowException. The handler's result and content type are read back
 * from the returned event context into the activity context.
 */
package zero.assemble.flow.splice;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.expression.GroovyExpression;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.dispatcher.OneDispatcher;

public class ExtensionActivity extends ActivitySupport
{
  protected static final long serialVersionUID = 6053186741303916536L;
  private static final String CLASS_NAME = ExtensionActivity.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, ExtensionActivity.class.getPackage().getName() + ".messages");

  public ExtensionActivity(QName type, String name)
  {
    super(type, name);
    setEventName(ActivityResolver.getEventName(getType()));
  }

  private Map<String, Object> prepareEventContext(SpliceActivityContext context)
  {
    Map<String, Object> map = new HashMap<String, Object>();
    Map<String, String> attributes = context.getAttributes();
    List<InvocationResult> inputValues = context.getInputValues();

    map.put("type", type.getLocalPart());
    map.put("namespace", type.getNamespaceURI());
    map.put("name", getName());
    map.put("outputVariable", getOutputVariable());
    map.put("attributes", attributes);

    List<Object> inputContents = new ArrayList<Object>();
    Map<String, Object> contentMap = new HashMap<String, Object>();

    List<String> contentTypes = new ArrayList<String>();
    Map<String, String> contentTypeMap = new HashMap<String, String>();

    // Input values are paired with declared inputs by position: the i-th value goes with the i-th
    // input. getInputs therefore needs at least as many entries as there are values.
    int i = 0;
    for (InvocationResult invocationResult : inputValues)
    {
      Input input = (Input) getInputs().get(i++);
      // Unnamed inputs appear in the ordered lists but not in the keyed maps.
      if (input.getName() != null)
      {
        contentMap.put(input.getName(), invocationResult.getValue());
        contentTypeMap.put(input.getName(), invocationResult.getContentType());
      }

      inputContents.add(invocationResult.getValue());
      contentTypes.add(invocationResult.getContentType());
    }

    map.put("inputs", inputContents);
    map.put("inputMap", contentMap);
    map.put("contentTypes", contentTypes);
    map.put("contentTypeMap", contentTypeMap);
    // A single content type is offered only when there is exactly one input value. With none, or
    // with two or more, it is null.
    String contentType = inputValues.size() == 1 ? inputValues.get(0).getContentType() : null;

    // content and contentMap repeat the same list and map already stored under inputs and
    // inputMap.
    map.put("content", inputContents);
    map.put("contentMap", contentMap);
    map.put("contentType", contentType);

    // These URIs are given only when an output variable exists. They match the "result" and
    // "resultContentType" keys read back from the event context after firing.
    if (getOutputVariable() != null)
    {
      map.put("contentTypeUri", "/event/resultContentType");
      map.put("resultUri", "/event/result");
    }

    return map;
  }

  @Override
  public boolean execute(ActivityContext activityContext) throws Exception
  {
    SpliceActivityContext context = (SpliceActivityContext) activityContext;
    Map<String, Object> map = prepareEventContext(context);
    Map<String, Object> eventCtx = null;
    try
    {
      eventCtx = EventEngine.fire(eventName, map, new OneDispatcher()
      {
        public java.util.List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException,
          NoSuchMethodException
        {
          // Checked before delegating, so two matching handlers fail with a FlowException naming
          // the activity type rather than running.
          if (configuredHandlers.size() > 1)
          {
            throw new FlowException("Found more than one event handler for extension activity '" + ExtensionActivity.this.getType() + "'!");
          }
          try
          {
            return super.resolveHandlers(configuredHandlers, eventData);
          }
          catch (FileNotFoundException fnfe)
          {
            throw new FlowException("No event handler is found for extension activity '" + ExtensionActivity.this.getType() + "'!");
          }
        };
      });
    }
    catch (RuntimeException re)
    {
      // FlowExceptions from the dispatcher propagate unchanged. Another runtime exception that
      // carries an Exception as its cause is rethrown as that cause, so a wrapped IOException
      // surfaces as the IOException. With no such cause, the original is rethrown.
      if (re instanceof FlowException)
      {
        throw re;
      }
      Throwable throwable = re.getCause();
      if (throwable instanceof Exception)
      {
        throw (Exception) throwable;
      }
      throw re;
    }

    // The result is copied back when there is no metadata or the metadata declares an output. It
    // first passes through GroovyExpression.getJavaObject with false.
    if (metadata == null || metadata.getOutput() != null)
    {
      Object result = eventCtx.get("result");
      result = GroovyExpression.getJavaObject(result, false);
      String contentType = (String) eventCtx.get("resultContentType");
      context.setResult(result);
      context.setResultContentType(contentType);
    }

    return true;
  }
}
