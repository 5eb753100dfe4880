package zero.assemble.flow.manager;

import java.io.File;
import java.io.Serializable;

import zero.assemble.flow.core.Flow;

/**
 * A parsed flow and the file it was read from (null for a flow not read from a file).
 */
public class FlowTemplate implements Serializable {
	private static final long serialVersionUID = -3920716113432360614L;

	private final File file;
	private final Flow flow;
	private final long lastModified;

	public FlowTemplate(File file, Flow flow) {
		this.file = file;
		this.flow = flow;
		this.lastModified = file == null ? 0 : file.lastModified();
	}

	public File getFile() {
		return file;
	}

	public Flow getFlow() {
		return flow;
	}

	/**
	 * @return true when the file changed after the flow was read
	 */
	public boolean isUpdated() {
		return file != null && file.lastModified() != lastModified;
	}
}
