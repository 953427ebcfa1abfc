/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the server's environment, i.e. its
 * container directory (.../Project/Server/DravedorERP). Whoever starts the framework registers one in
 * ObjectContainer before FrameworkManager.registerObjects(); the locators read it on every call.
 */
package dravedor.erp.framework.core;

import java.io.File;

import dravedor.erp.framework.exception.ERPException;

public class DravedorEnvironment {

	private final File containerDir;

	public DravedorEnvironment(File containerDir) {
		this.containerDir = containerDir;
	}

	/** The web application's root, e.g. .../Project/Server/DravedorERP. */
	public File getContainerDir() {
		return containerDir;
	}

	/** The Java sources of the layers' generated classes: LayerProject/src beside the container. */
	public File getSourceDir() {
		return new File(containerDir.getParentFile(), "LayerProject/src");
	}

	/** The registered environment; fails when none is. */
	public static DravedorEnvironment get() {
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		if (environment == null) {
			throw new ERPException("未注册DravedorEnvironment");
		}
		return environment;
	}
}
