/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: where the layers of the installation
 * and their Java sources are.
 */
package dravedor.erp.framework.core;

import java.io.File;

public class LayerLocator {

	/** The server's layers root, <container>/WEB-INF/layers. */
	public File getLayersRoot() {
		return new File(DravedorEnvironment.get().getContainerDir(), "WEB-INF/layers");
	}

	/** The Java sources of a layer's generated classes: package dravedor.erp.layers.<layer>. */
	public File getLayerSourceDir(String layer) {
		return new File(DravedorEnvironment.get().getSourceDir(), "dravedor/erp/layers/" + layer);
	}
}
