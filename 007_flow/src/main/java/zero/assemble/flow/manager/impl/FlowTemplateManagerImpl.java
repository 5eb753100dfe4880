/*
 * Caches flow templates by their source file in one map that all callers share through the global
 * context at "/tmp/templates". A template with no file is stored at a single request-scope path
 * instead, so getFlowTemplateByFile cannot find it.
 */
package zero.assemble.flow.manager.impl;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.assemble.flow.manager.FlowTemplate;
import zero.assemble.flow.manager.FlowTemplateManager;
import zero.core.context.GlobalContext;

public class FlowTemplateManagerImpl extends FlowTemplateManager {

    protected Map<File, FlowTemplate> getFlowTemplateMap() {
        // The class-level lock stops two first callers from each creating and storing their own
        // map. Later reads and writes rely on the ConcurrentHashMap rather than this lock.
        synchronized (FlowTemplateManagerImpl.class) {
            @SuppressWarnings("unchecked")
            Map<File, FlowTemplate> map = (Map<File, FlowTemplate>) GlobalContext
                    .zget("/tmp/templates", null);
            if (map == null) {
                map = new ConcurrentHashMap<File, FlowTemplate>();
                GlobalContext.zput("/tmp/templates", map);
            }
            return map;
        }
    }

    @Override
    protected void registerFlowTemplate(FlowTemplate template) {
        if (template.getFile() != null) {
            getFlowTemplateMap().put(template.getFile(), template);
        } else {
            // Only one file-less template is kept per request, so a second one replaces the first.
            GlobalContext.zput("/request/flow/template", template);
        }
    }

    @Override
    public FlowTemplate getFlowTemplateByFile(File flowFile) {
        return getFlowTemplateMap().get(flowFile);
    }
}
