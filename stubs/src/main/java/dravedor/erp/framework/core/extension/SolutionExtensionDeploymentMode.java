/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: how a solution's extension is
 * deployed, as a package ext/<solution>.app.ext or as a source directory ext/<solution>/.
 */
package dravedor.erp.framework.core.extension;

public enum SolutionExtensionDeploymentMode {
	Package, Source
}
