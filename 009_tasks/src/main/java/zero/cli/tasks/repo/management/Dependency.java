package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.Objects;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.IvyNode;

/**
 * A module of a repository: organisation, name and revision, written "org:name[:rev]" (toString
 * and normalized give that form; the string constructor reads it), with the artifact's name and
 * type and its file in the repository once it is there.
 */
public class Dependency {
	public String org;
	public String name;
	public String revision;
	public String artifactName;
	public String ivyType;
	public File fileInRepo;

	public Dependency() {
	}

	public Dependency(String org, String name, String revision) {
		this.org = org;
		this.name = name;
		this.revision = revision;
	}

	public Dependency(IvyNode node) {
		this(node.getId().getOrganisation(), node.getId().getName(), node.getId().getRevision());
	}

	/**
	 * @param spec "org:name" or "org:name:rev"; any other form is malformed
	 */
	public Dependency(String spec) {
		String[] parts = spec.trim().split(":", -1);
		if (parts.length == 2 || parts.length == 3) {
			org = parts[0];
			name = parts[1];
			revision = (parts.length == 3) ? parts[2] : null;
		}
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public void setIvyType(String ivyType) {
		this.ivyType = ivyType;
	}

	public void setFileInRepo(File fileInRepo) {
		this.fileInRepo = fileInRepo;
	}

	/**
	 * @return "org:name:rev", or "org:name" without a revision
	 */
	public String normalized() {
		return org + ':' + name + ((revision == null || revision.length() == 0) ? "" : ":" + revision);
	}

	/**
	 * @return true when the organisation or the name is missing, or a part is not a valid Ivy token
	 */
	public boolean isMalformed() {
		if (org == null || name == null || org.length() == 0 || name.length() == 0) {
			return true;
		}
		try {
			ModuleRevisionId.newInstance(org, name, revision);
			return false;
		} catch (IllegalArgumentException e) {
			return true;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Dependency)) {
			return false;
		}
		Dependency d = (Dependency) o;
		return Objects.equals(org, d.org) && Objects.equals(name, d.name) && Objects.equals(revision, d.revision)
				&& Objects.equals(artifactName, d.artifactName) && Objects.equals(ivyType, d.ivyType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(org, name, revision, artifactName, ivyType);
	}

	@Override
	public String toString() {
		return normalized();
	}
}
