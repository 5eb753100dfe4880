/*
 * Collects the details of a failed Ivy resolve into one exception: the constructor that takes a
 * report builds three lists (unresolved module ids, missing dependencies and failed artifact
 * downloads) and joins the report's problem messages into the text returned by getMessage. The
 * other constructors leave those lists and the message null, so callers get the standard message
 * and cause.
 */
package zero.cli.tasks;

import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;

import zero.cli.tasks.repo.management.Dependency;

public class ResolveException extends Exception {
	/**
	 * Null unless built from a report; getMessage and getLocalizedMessage fall back to the
	 * superclass text while it stays null.
	 */
	private String message  = null;
	
	/**
	 * @param report
	 */
	public ResolveException(final ResolveReport report) {
		missingDependencies = new ArrayList<Dependency>();
		latestUnresolveds = new ArrayList<ModuleId>();
		IvyNode[] unresolved = report.getUnresolvedDependencies();
		for (IvyNode node : unresolved) {
			ModuleId mid = node.getModuleId();
			latestUnresolveds.add(mid);
			Dependency dependency = new Dependency(node);
			// Duplicates are judged by Dependency.equals, so two unresolved nodes that map to
			// equal dependencies are listed once.
			if (!missingDependencies.contains(dependency)) {
				missingDependencies.add(dependency);
			}
		}
		failedDownloads = new ArrayList<Dependency>();
		ArtifactDownloadReport[] failedReports = report.getFailedArtifactsReports();
		for (ArtifactDownloadReport adr : failedReports) {
			Artifact artifact = adr.getArtifact();
			ModuleRevisionId mrid = artifact.getModuleRevisionId();
			Dependency dependency = new Dependency();
			dependency.org = mrid.getOrganisation();
			dependency.name = mrid.getName();
			// The artifact name is kept only when it differs from the module name; for module
			// "foo" with artifact "foo-native", artifactName becomes "foo-native".
			if (!mrid.getName().equals(artifact.getName())) {
				dependency.artifactName = artifact.getName();
			}
			dependency.revision = mrid.getRevision();
			dependency.ivyType = artifact.getType();
			failedDownloads.add(dependency);
		}

		// Problems are joined with newlines, so ["a", "b"] gives "a\nb"; an empty problem list
		// yields an empty message, which is still used instead of the superclass text.
		message = "";
		List<?> problems = report.getAllProblemMessages();
		for (Object problem : problems) {
			if (message.length() > 0) {
				message += '\n';
			}
			message += problem.toString();
		}
	}

	protected ResolveException(final Throwable t) {
		super(Messages.getString("Zero.resolveFailed"), t); //$NON-NLS-1$
	}
	
	/**
	 * @param msg
	 * @param t
	 */
	protected ResolveException(final String msg, final Throwable t) {
		super(msg, t);
	}
	
	/**
	 * @param msg
	 */
	protected ResolveException(final String msg) {
		super(msg);
	}
	
	private static final long serialVersionUID = -2871495867220621339L;
	
	@Override
	public String getLocalizedMessage() {
		return message != null ? message : super.getLocalizedMessage();
	}

	@Override
	public String getMessage() {
		return message != null ? message : super.getMessage();
	}

	private List<Dependency> missingDependencies;

	/**
	 * @return missingDependencies
	 */
	public List<Dependency> getMissingDependencies() {
		return missingDependencies;
	}

	/**
	 * @param missingDependencies
	 */
	public void setMissingDependencies(final List<Dependency> missingDependencies) {
		this.missingDependencies = missingDependencies;
	}

	private List<ModuleId> latestUnresolveds;

	/**
	 * @return latestUnresolveds
	 */
	public List<ModuleId> getLatestUnresolveds() {
		return latestUnresolveds;
	}

	/**
	 * @param latestUnresolveds
	 */
	public void setLatestUnresolveds(final List<ModuleId> latestUnresolveds) {
		this.latestUnresolveds = latestUnresolveds;
	}

	private List<Dependency> failedDownloads;

	/**
	 * @return failedDownloads
	 */
	public List<Dependency> getFailedDownloads() {
		return failedDownloads;
	}

	/**
	 * @param failedDownloads
	 */
	public void setFailedDownloads(final List<Dependency> failedDownloads) {
		this.failedDownloads = failedDownloads;
	}
	
}
