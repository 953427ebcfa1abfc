/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: one plug-in of a solution, read from
 * its header ApplicationPlugin.xml (name, solutionName, label, version), and its entity documents: its own (ids
 * in its namespace, its name) and its changes to the solution's entities (ids in the solution's namespace).
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.Map;

import dravedor.erp.framework.core.PackageFiles;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

public class SolutionPluginDefinition {

	private final String name;
	private final String solutionName;
	private final String label;
	private final String version;
	private final SolutionPluginDeploymentMode deploymentMode;
	private final File location;

	SolutionPluginDefinition(String name, String solutionName, String label, String version,
			SolutionPluginDeploymentMode deploymentMode, File location) {
		this.name = name;
		this.solutionName = solutionName;
		this.label = label;
		this.version = version;
		this.deploymentMode = deploymentMode;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getLabel() {
		return label;
	}

	public String getVersion() {
		return version;
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** The directory of a Source plug-in, where its entity files are; null for a Package one. */
	public File getSolutionPluginResourceDir() {
		return deploymentMode == SolutionPluginDeploymentMode.Source ? location : null;
	}

	/** The plug-in's own entity documents of the type: id -> XML. */
	public Map<String, String> getEntityDocumentMap(EntityType type) {
		return inNamespace(type, name);
	}

	/** The plug-in's documents of the type for entities of its solution: id -> XML. */
	public Map<String, String> getSolutionEntityDocuments(EntityType type) {
		return inNamespace(type, solutionName);
	}

	private Map<String, String> inNamespace(EntityType type, String namespace) {
		Map<String, String> documents = PackageFiles.readEntityDocuments(location, type);
		documents.keySet().removeIf(id -> !namespace.equals(GOTDom4jUtils.getNamespaceById(id)));
		return documents;
	}
}
