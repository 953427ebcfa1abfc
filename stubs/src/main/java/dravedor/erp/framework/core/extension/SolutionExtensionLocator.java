/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: where an extension's Java sources are.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;

import dravedor.erp.framework.core.DravedorEnvironment;

public class SolutionExtensionLocator {

	/** The sources of package <solution>.layers.ext. */
	public File getSolutionExtensionSourceDir(String solutionName) {
		return new File(DravedorEnvironment.get().getSourceDir(), solutionName.replace('.', '/') + "/layers/ext");
	}
}
