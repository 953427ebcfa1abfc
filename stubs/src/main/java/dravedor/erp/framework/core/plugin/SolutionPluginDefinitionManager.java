/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the plug-ins of the installation,
 * read anew from <layers root>/plg on each call.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

public class SolutionPluginDefinitionManager {

	/** The plug-ins of the solution. */
	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		return getPlugins().stream().filter(p -> p.getSolutionName().equals(solutionName))
				.collect(Collectors.toList());
	}

	/** The plug-in of that name, or null. */
	public SolutionPluginDefinition getSolutionPlugin(String name) {
		return getPlugins().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	private List<SolutionPluginDefinition> getPlugins() {
		File plgDir = new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "plg");
		return ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugins(plgDir.getPath());
	}
}
