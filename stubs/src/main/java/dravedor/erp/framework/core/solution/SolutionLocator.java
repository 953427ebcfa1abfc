/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: where a solution's Java sources are.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;

import dravedor.erp.framework.core.DravedorEnvironment;

public class SolutionLocator {

	/** The sources of package <solution>.layers.app. */
	public File getSolutionSourceDir(String solutionName) {
		return new File(DravedorEnvironment.get().getSourceDir(), solutionName.replace('.', '/') + "/layers/app");
	}
}
