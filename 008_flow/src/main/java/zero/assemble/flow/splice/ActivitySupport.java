/*
 * Base for activities that fire an event. It keeps the qualified type and an event name that
 * subclasses set, and reports the type's local part as the activity type.
 */
package zero.assemble.flow.splice;

import javax.xml.namespace.QName;

public abstract class ActivitySupport extends BaseActivity
{
  protected static final long serialVersionUID = 6053186741333316536L;
  protected String eventName;
  protected QName type;

  public ActivitySupport(QName type, String name)
  {
    super(name);
    this.type = type;
  }

  public String getEventName()
  {
    return eventName;
  }

  protected void setEventName(String eventUri)
  {
    this.eventName = eventUri;
  }

  @Override
  public String getType()
  {
    return type.getLocalPart();
  }
}
