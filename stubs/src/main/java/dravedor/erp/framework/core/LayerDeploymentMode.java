/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: how a layer is deployed, as a
 * package file (layer_<name>.lyr) or as a source directory (<name>/).
 */
package dravedor.erp.framework.core;

public enum LayerDeploymentMode {
	Package, Source
}
