/*
 * Converts between activity types and event names using the "Activity" suffix. It answers handler
 * resolution by posting the handler data found for the resolving event's activity type.
 */
package zero.assemble.flow.splice;

import zero.assemble.flow.util.ExtensionActivityUtils;
import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;

public class ActivityResolver
{
  public static String getActivityType(String eventName)
  {
    // Strips the suffix without checking it, so "mailActivity" gives "mail".
    return eventName.substring(0, eventName.length() - "Activity".length());
  }

  public static String getEventName(String activityType)
  {
    return activityType + "Activity";
  }

  public void onResolveHandlers()
  {
    String eventName = (String) GlobalContext.zget("/event/resolvingEvent");
    HandlerData data = ExtensionActivityUtils.getHandlerData(getActivityType(eventName));
    if (data != null)
    {
      GlobalContext.zpost("/event/resolvedHandlers", data);
    }
  }
}
