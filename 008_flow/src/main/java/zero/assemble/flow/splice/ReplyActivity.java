/*
 * Writes the flow's HTTP response once a request with the given method reaches the URL attribute.
 * execute matches or registers a RequestTrigger the same way ReceiveActivity does. resume either
 * redirects to a configured target, or sets a Location header for the flow and renders at most one
 * input, optionally through a view or output URI. A render flag stops a second reply to the same
 * request.
 */
package zero.assemble.flow.splice;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.splice.trigger.RequestTrigger;
import zero.assemble.flow.util.RenderUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.context.GlobalContext;

public class ReplyActivity extends BaseActivity
{
  private static final String REDIRECT = "redirect";
  private static final String OUTPUT_URI = "outputUri";
  private static final String URL = "url";
  private static final String VIEW = "view";
  private static final long serialVersionUID = 5645734424223450245L;
  private static final String CLASS_NAME = ReplyActivity.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, ReplyActivity.class.getPackage().getName() + ".messages");

  private String httpMethod;

  public ReplyActivity(String name, String httpMethod)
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

  public Object getView()
  {
    return getAttribute(VIEW);
  }

  public void setView(String view)
  {
    setAttribute(VIEW, view);
  }

  public Object getOutputUri()
  {
    return getAttribute(OUTPUT_URI);
  }

  public void setOutputUri(String outputUri)
  {
    setAttribute(OUTPUT_URI, outputUri);
  }

  public Object getRedirect()
  {
    return getAttribute(REDIRECT);
  }

  public void setRedirect(Object redirect)
  {
    setAttribute(REDIRECT, redirect);
  }

  @Override
  public String getType()
  {
    return "reply" + httpMethod;
  }

  @Override
  public boolean execute(ActivityContext activityContext) throws Exception
  {
    SpliceActivityContext context = (SpliceActivityContext) activityContext;
    boolean result = false;
    Trigger trigger = new RequestTrigger(httpMethod, context.getAttributeValue(URL));
    if (trigger.match(context.getFlowContext()))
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
    // The rendered flag is checked before it is set, so a second reply activity reached for the
    // same request throws instead of writing another response.
    if (RenderUtils.isRequestRendered())
      throw new RuntimeException("Duplicated reply activity in flow");
    RenderUtils.setRequestRendered();

    String redirect = context.getAttributeValue(REDIRECT);
    if (redirect != null)
    {
      // Inputs have no effect on a redirect and only produce a logged warning.
      if (inputs.size() > 0)
        logger.log(Level.WARNING, "INPUT_IGNORED", getName());
      // http method is get then status is 302, otherwise is 303
      int status = httpMethod.equals("GET") ? 302 : 303;

      GlobalContext.zput("/request/status", status);
      // The redirect target is made absolute before it becomes the Location header.
      GlobalContext.zput("/request/headers/out/Location", URIUtils.generateAbsolutePath(redirect));
    }
    else
    {
      if (inputs.size() > 1)
        throw new IllegalArgumentException("Not support more than one inputs!");
      // Location is the absolute flow location, followed by "/" and the url attribute when one is
      // set; a url of "confirm" appends "/confirm".
      String absoluteFlowLocation = URIUtils.generateAbsolutePath(context.getFlowContext().getFlowLocation()) + (getUrl() != null ? "/" + getUrl() : "");
      GlobalContext.zput("/request/headers/out/Location", absoluteFlowLocation);
      InvocationResult result = null;
      // With no input, render receives a null result.
      if (inputs.size() == 1)
      {
        result = context.getInputValues().get(0);
      }
      RenderUtils.render(result, context.getAttributeValue(VIEW), context.getAttributeValue(OUTPUT_URI));
    }
    return true;
  }
}
