/*
 * Waits for an HTTP request with this activity's method at its URL attribute. execute builds a
 * RequestTrigger and resumes at once when the flow context already matches; otherwise it registers
 * the trigger. resume copies the request's value and content type into the activity result.
 */
package zero.assemble.flow.splice;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.splice.trigger.RequestTrigger;
import zero.assemble.flow.util.RESTUtils;

public class ReceiveActivity extends BaseActivity
{
  private static final String URL = "url";
  private String httpMethod;
  private static final long serialVersionUID = -4966467204943615321L;

  public ReceiveActivity(String name, String httpMethod)
  {
    super(name);
    this.httpMethod = httpMethod;
  }

  public String getHttpMethod()
  {
    return httpMethod;
  }

  public Object getUrl()
  {
    return getAttribute(URL);
  }

  public void setUrl(String url)
  {
    setAttribute(URL, url);
  }

  @Override
  public boolean execute(ActivityContext activityContext) throws Exception
  {
    SpliceActivityContext context = (SpliceActivityContext) activityContext;
    boolean result = false;
    // The URL is read through the activity context when execute runs, not from the stored
    // attribute object that getUrl returns.
    Trigger trigger = new RequestTrigger(httpMethod, context.getAttributeValue(URL));
    if (trigger.match(activityContext.getFlowContext()))
    {
      result = resume(context, trigger);
    }
    else
    {
      context.registerTrigger(trigger);
    }

    return result;
  }

  @Override
  public boolean resume(ActivityContext activityContext, Trigger trigger) throws Exception
  {
    SpliceActivityContext context = (SpliceActivityContext) activityContext;
    InvocationResult result = RESTUtils.extractParamFromRequest();
    context.setResult(result.getValue());
    context.setResultContentType(result.getContentType());

    return true;
  }

  @Override
  public String getType()
  {
    // The method is appended without a separator, so "receive" with "POST" gives "receivePOST".
    return "receive" + httpMethod;
  }
}
