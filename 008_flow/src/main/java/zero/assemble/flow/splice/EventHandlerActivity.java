/*
 * Runs an activity by firing a named event through the event engine with a OneDispatcher. Declared
 * attributes are routed by URI: those under the event prefix become event data, and the others are
 * written into the global context. After firing, the declared output URI picks the result from the
 * returned event data or from the global context.
 */
package zero.assemble.flow.splice;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.metadata.Attribute;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;

public class EventHandlerActivity extends ActivitySupport
{
  private static final String EVENT_ = "event/";

  private static final String EVENT = "/event/";

  private static final long serialVersionUID = 5496856698563782686L;

  public EventHandlerActivity(QName type, String name, String event)
  {
    super(type, name);
    setEventName(event);
  }

  private Map<String, Object> prepareEventContext(SpliceActivityContext context) throws Exception
  {
    Map<String, Object> map = new HashMap<String, Object>();
    Map<String, String> attributes = context.getAttributes();

    // Each metadata attribute takes its value from the context's attribute map by name, and
    // attributes without a URI are skipped. "/event/x" and "event/x" both become the event key
    // "x"; the slash-led prefix is tested first so its leading slash is removed too.
    for (Attribute param : metadata.getAttributes())
    {
      String uri = param.getUri();
      String value = attributes.get(param.getName());
      if (uri != null)
      {
        if (uri.startsWith(EVENT))
        {
          uri = uri.substring(EVENT.length());
          map.put(uri, value);
        }
        else if (uri.startsWith(EVENT_))
        {
          uri = uri.substring(EVENT_.length());
          map.put(uri, value);
        }
        else
        {
          // Any other URI is written globally before the event fires, so it is already in place
          // while handlers run.
          GlobalContext.zput(uri, value);
        }
      }
    }

    return map;
  }

  @Override
  public boolean execute(ActivityContext activityContext) throws Exception
  {
    SpliceActivityContext context = (SpliceActivityContext) activityContext;
    Map<String, Object> map = prepareEventContext(context);
    Map<String, Object> eventResult = EventEngine.fire(eventName, map, new OneDispatcher());
    String output_uri = metadata.getOutput() == null ? null : metadata.getOutput().getUri();
    Object result = null;
    // With no output, or an output without a URI, the context result is left unset.
    if (output_uri != null)
    {
      if (output_uri.startsWith(EVENT))
      {
        output_uri = output_uri.substring(EVENT.length());
        result = eventResult.get(output_uri);
      }
      else if (output_uri.startsWith(EVENT_))
      {
        output_uri = output_uri.substring(EVENT_.length());
        result = eventResult.get(output_uri);
      }
      else
      {
        result = GlobalContext.zget(output_uri);
      }
      context.setResult(result);
    }
    return true;
  }
}
