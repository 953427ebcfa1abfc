/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the extension of one solution, read
 * from its header ApplicationExtension.xml (solutionName, version), and its entity documents.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.Map;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.PackageFiles;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;

public class SolutionExtensionDefinition {

	private final String solutionName;
	private final String extensionVersion;
	private final SolutionExtensionDeploymentMode deploymentMode;
	private final File location;

	SolutionExtensionDefinition(String solutionName, String extensionVersion,
			SolutionExtensionDeploymentMode deploymentMode, File location) {
		this.solutionName = solutionName;
		this.extensionVersion = extensionVersion;
		this.deploymentMode = deploymentMode;
		this.location = location;
	}

	public String getSolutionName() {
		return solutionName;
	}

	/** The extended solution, or null when it is not installed. */
	public SolutionDefinition getSolutionDefinition() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}

	public String getExtensionVersion() {
		return extensionVersion;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** The directory of a Source extension, where its entity files are; null for a Package one. */
	public File getExtensionResourceDir() {
		return deploymentMode == SolutionExtensionDeploymentMode.Source ? location : null;
	}

	/** The entity documents of the type this extension holds: id -> XML. */
	public Map<String, String> getEntityDocumentMap(EntityType type) {
		return PackageFiles.readEntityDocuments(location, type);
	}
}
