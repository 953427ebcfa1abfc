/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the solutions of the installation,
 * read anew from <layers root>/app on each call.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

public class SolutionDefinitionManager {

	/** The solution of that name, or null. */
	public SolutionDefinition getSolution(String solutionName) {
		File appDir = new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "app");
		return ObjectContainer.getInstance(SolutionResolver.class).resolveSolutions(appDir.getPath()).stream()
				.filter(s -> s.getSolutionName().equals(solutionName)).findFirst().orElse(null);
	}
}
