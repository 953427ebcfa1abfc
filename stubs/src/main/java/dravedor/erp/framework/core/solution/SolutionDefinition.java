/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: one solution (app), read from its
 * header Application.xml (name, label, version, frameworkVersion), and its entity documents.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.Map;

import dravedor.erp.framework.core.PackageFiles;
import dravedor.erp.gotmodel.core.EntityType;

public class SolutionDefinition {

	private final String solutionName;
	private final String solutionLabel;
	private final String solutionVersion;
	private final String frameworkVersion;
	private final SolutionDeploymentMode deploymentMode;
	private final File location;

	SolutionDefinition(String solutionName, String solutionLabel, String solutionVersion, String frameworkVersion,
			SolutionDeploymentMode deploymentMode, File location) {
		this.solutionName = solutionName;
		this.solutionLabel = solutionLabel;
		this.solutionVersion = solutionVersion;
		this.frameworkVersion = frameworkVersion;
		this.deploymentMode = deploymentMode;
		this.location = location;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionLabel() {
		return solutionLabel;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** The directory of a Source solution, where its entity files are; null for a Package one. */
	public File getSolutionResourceDir() {
		return deploymentMode == SolutionDeploymentMode.Source ? location : null;
	}

	/** The entity documents of the type this solution holds: id -> XML. */
	public Map<String, String> getEntityDocumentMap(EntityType type) {
		return PackageFiles.readEntityDocuments(location, type);
	}
}
