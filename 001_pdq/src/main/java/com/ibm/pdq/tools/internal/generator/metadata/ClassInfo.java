package com.ibm.pdq.tools.internal.generator.metadata;

import com.ibm.pdq.runtime.exception.PureQueryWarning;
import com.ibm.pdq.runtime.exception.WarningsCollector;
import com.ibm.pdq.tools.internal.ArtifactOptionsSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The interface the generator writes an implementation class for: its methods, the imports of the
 * class, the options of the artifact and the warnings found.
 */
public class ClassInfo implements WarningsCollector {

	private final List<MethodInfo> methods_ = new ArrayList<MethodInfo>();
	private final Set<String> imports_ = new TreeSet<String>();
	private final List<PureQueryWarning> warnings_ = new ArrayList<PureQueryWarning>();
	private final ArtifactOptionsSet artifactOptionsSet_;
	private final boolean generateForQOC_;

	/** generateForQOC: the interface queries collections (no database). */
	public ClassInfo(ArtifactOptionsSet artifactOptionsSet, boolean generateForQOC) {
		artifactOptionsSet_ = artifactOptionsSet;
		generateForQOC_ = generateForQOC;
	}

	public List<MethodInfo> getListOfMethods() {
		return methods_;
	}

	public void addImportDeclaration(String importName) {
		imports_.add(importName);
	}

	/** The imports, sorted; the set itself, so removing through its iterator removes the import. */
	public Set<String> getListOfImportDeclaration() {
		return imports_;
	}

	public ArtifactOptionsSet getArtifactOptionsSet() {
		return artifactOptionsSet_;
	}

	public boolean isGenerateForQOC() {
		return generateForQOC_;
	}

	public void addWarning(PureQueryWarning warning) {
		warnings_.add(warning);
	}

	public List<PureQueryWarning> getWarnings() {
		return warnings_;
	}
}
