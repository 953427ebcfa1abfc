/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: how a solution (app) is deployed,
 * as a package app/<name>.app or as a source directory app/<name>/.
 */
package dravedor.erp.framework.core.solution;

public enum SolutionDeploymentMode {
	Package, Source
}
