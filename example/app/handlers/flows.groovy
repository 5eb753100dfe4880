// GET /flows: the application's flows, the activity types with their attributes and the services
// (the metadata catalogue); GET /flows/<path>.flow: that flow as JSON
import static zero.core.context.GlobalContext.zget
import static zero.core.context.GlobalContext.zput
import zero.assemble.flow.manager.FlowTemplateManager
import zero.assemble.flow.metadata.MetadataHelper
import zero.assemble.flow.util.FlowFileUtils
import zero.json.Json

def onGET() {
    def out
    if (flow) {
        def file = FlowFileUtils.getFlowFile('/' + flow)
        if (file == null) {
            zput('/request/status', 404)
            return
        }
        out = FlowTemplateManager.instance.getFlowTemplate(file).flow
    } else {
        out = [flows: FlowFileUtils.listAllFlows().keySet(),
               activities: MetadataHelper.listActivities().collectEntries { type, metadata -> [type, metadata.attributes*.name] },
               services: MetadataHelper.listServices().keySet()]
    }
    zput('/request/headers/out/Content-Type', 'application/json')
    zget('/request/writer').print(Json.encode(out))
}
