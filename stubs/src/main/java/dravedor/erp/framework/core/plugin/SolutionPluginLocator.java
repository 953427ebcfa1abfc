/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: where a plug-in's Java sources are.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;

import dravedor.erp.framework.core.DravedorEnvironment;

public class SolutionPluginLocator {

	/** The sources of package <plugin>.layers.plg. */
	public File getSolutionPluginSourceDir(String solutionName, String pluginName) {
		return new File(DravedorEnvironment.get().getSourceDir(), pluginName.replace('.', '/') + "/layers/plg");
	}
}
