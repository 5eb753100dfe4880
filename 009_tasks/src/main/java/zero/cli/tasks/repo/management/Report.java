/*
 * Collects the errors of a finished Ivy resolve, one entry per unresolved module and one per
 * failed artifact download. Each entry is logged at SEVERE. Each entry is also added, under its
 * module's id string, to the "modules" map of the current Ivy context when a caller has put one
 * there.
 */
package zero.cli.tasks.repo.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;

import zero.core.logging.LogHelper;

/**
 * Reports the errors of a resolve: each module that was not found and each artifact that failed,
 * logged and, when the Ivy context holds a "modules" map, added to it by module.
 */
public class Report {
	private static final String CLASS_NAME = Report.class.getName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	@SuppressWarnings("unchecked")
	public static void reportErrors(ResolveReport report) {
		// The map is read from the thread's current Ivy context and may be null, in which case the
		// errors are only logged. The unchecked cast assumes whoever stored "modules" used this
		// key and value type.
		Map<String, List<ErrorReport>> modules = (Map<String, List<ErrorReport>>) IvyContext.getContext().get("modules");
		for (IvyNode node : report.getUnresolvedDependencies()) {
			// A node can be unresolved without a recorded problem, so the message falls back to
			// "not found".
			String message = (node.getProblem() == null) ? "not found" : node.getProblemMessage();
			add(modules, node.getId().toString(), "unresolved dependency: " + message);
		}
		for (ArtifactDownloadReport adr : report.getFailedArtifactsReports()) {
			// The key is the artifact's module revision id as a string, the same form as
			// node.getId() above. So a module that is unresolved and also failed a download gets
			// both errors under one key.
			add(modules, adr.getArtifact().getModuleRevisionId().toString(),
					"download failed: " + adr.getArtifact() + " " + adr.getDownloadDetails());
		}
	}

	private static void add(Map<String, List<ErrorReport>> modules, String module, String message) {
		LogHelper.log(log, Level.SEVERE, CLASS_NAME, "reportErrors", "{0}: {1}", new Object[]{module, message});
		if (modules != null) {
			List<ErrorReport> errors = modules.get(module);
			// The list is made the first time a module is seen. Later errors are appended, so two
			// failed artifacts of one module give a list of two reports.
			if (errors == null) {
				errors = new ArrayList<ErrorReport>();
				modules.put(module, errors);
			}
			errors.add(new ErrorReport(module, message));
		}
	}
}
