/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: registers the framework's resolvers,
 * locators and managers in ObjectContainer. They find the installation through the DravedorEnvironment
 * registered there, so registering needs none yet.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

public final class FrameworkManager {

	private static boolean registered;

	private FrameworkManager() {
	}

	/** Registers the framework's objects; later calls do nothing. */
	public static synchronized void registerObjects() {
		if (registered) {
			return;
		}
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolver());
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocator());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManager());
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolver());
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocator());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManager());
		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolver());
		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocator());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManager());
		ObjectContainer.registerInstance(SolutionExtensionResolver.class, new SolutionExtensionResolver());
		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocator());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class,
				new SolutionExtensionDefinitionManager());
		ObjectContainer.registerInstance(GOTLocator.class, new GOTLocator());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManager());
		registered = true;
	}
}
