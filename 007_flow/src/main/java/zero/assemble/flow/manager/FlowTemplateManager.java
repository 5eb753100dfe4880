package zero.assemble.flow.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

/**
 * Keeps the parsed flows, one per file, and parses a file on first use or after it changed.
 */
public abstract class FlowTemplateManager {
	public static final FlowTemplateManager instance = FlowFactory.getInstance().createFlowTemplateManager();

	protected abstract Map<File, FlowTemplate> getFlowTemplateMap();

	protected abstract void registerFlowTemplate(FlowTemplate template);

	public abstract FlowTemplate getFlowTemplateByFile(File flowFile);

	/**
	 * @return the template of the file, parsed with the parser named by its extension
	 */
	public FlowTemplate getFlowTemplate(File flowFile) throws Exception {
		FlowTemplate template = getFlowTemplateByFile(flowFile);
		if (template == null || template.isUpdated()) {
			if (!flowFile.isFile()) {
				throw new FileNotFoundException(flowFile.getPath());
			}
			String name = flowFile.getName();
			Parser parser = FlowFactory.getInstance().findParser(name.substring(name.lastIndexOf('.') + 1));
			InputStream in = new FileInputStream(flowFile);
			try {
				template = new FlowTemplate(flowFile, parser.parse(in, true));
			} finally {
				in.close();
			}
			registerFlowTemplate(template);
		}
		return template;
	}
}
