/*
 * Receives a request and replies to it in one activity. resume first stores the request's value
 * and content type as the result and then lets ReplyActivity write the response. Matching and
 * waiting in execute are inherited unchanged.
 */
package zero.assemble.flow.splice;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.util.RESTUtils;

public class ReceiveReplyActivity extends ReplyActivity
{
  private static final long serialVersionUID = -1854170555894326730L;

  public ReceiveReplyActivity(String name, String httpMethod)
  {
    super(name, httpMethod);
  }

  @Override
  public boolean resume(ActivityContext activityContext, Trigger trigger) throws Exception
  {
    SpliceActivityContext context = (SpliceActivityContext) activityContext;
    InvocationResult result = RESTUtils.extractParamFromRequest();
    context.setResult(result.getValue());
    context.setResultContentType(result.getContentType());

    return super.resume(context, trigger);
  }

  @Override
  public String getType()
  {
    return "receive-reply" + getHttpMethod();
  }
}
