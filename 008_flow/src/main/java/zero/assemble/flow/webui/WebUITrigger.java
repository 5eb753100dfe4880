/*
 * Request trigger for a waiting web UI activity that also manages the assignee privilege read by
 * WebUIAuthorizationHandler. Registering with an assignee records that privilege under the
 * trigger's URI, and cancelling removes it.
 */
package zero.assemble.flow.webui;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.splice.SpliceFlowContext;
import zero.assemble.flow.splice.trigger.RequestTrigger;
import zero.assemble.flow.util.RenderUtils;

public class WebUITrigger extends RequestTrigger
{
    private static final long serialVersionUID = 7123525760344069281L;
    private String assigneeName = null;

    public WebUITrigger(String uri)
    {
        super(uri);
    }
    
    public WebUITrigger(String uri, String assigneeName)
    {
        this(uri);
        this.assigneeName = assigneeName;
    }

    public boolean match(FlowContext ctx)
    {
        boolean result = super.match(ctx);
        // Once a response has been rendered in the current request, the trigger no longer matches,
        // so a trigger re-registered during resume does not fire again for a request already
        // answered.
        return result && !RenderUtils.isRequestRendered();
    }

    public void register(FlowContext ctx)
    {
        super.register(ctx);
        if(assigneeName != null)
            ((SpliceFlowContext)ctx).appendPrivileges(uri, assigneeName);
    }

    public void cancel(FlowContext ctx)
    {
        super.cancel(ctx);
        if(assigneeName != null)
            ((SpliceFlowContext)ctx).removePrivileges(uri);
    }
}
