/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: how a plug-in is deployed, as a
 * package plg/<solution>/<name>.plugin or as a source directory plg/<solution>/<name>/.
 */
package dravedor.erp.framework.core.plugin;

public enum SolutionPluginDeploymentMode {
	Package, Source
}
