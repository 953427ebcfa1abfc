/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the extensions of the installation,
 * read anew from <layers root>/ext on each call.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

public class SolutionExtensionDefinitionManager {

	/** The extension of the solution, or null. */
	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		File extDir = new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "ext");
		return ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtensions(extDir.getPath())
				.stream().filter(e -> e.getSolutionName().equals(solutionName)).findFirst().orElse(null);
	}
}
