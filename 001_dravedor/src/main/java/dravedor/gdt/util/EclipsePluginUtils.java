/*
 * Reads and switches the workspace's auto-build setting through the Eclipse resources API.
 */
package dravedor.gdt.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * 工作空间"自动构建"开关。
 */
public class EclipsePluginUtils {

	private static Logger log = Logger.getLogger(EclipsePluginUtils.class);

	public static boolean isAutomaticallyBuild() {
		return ResourcesPlugin.getWorkspace().isAutoBuilding();
	}

	public static void disableAutomaticallyBuild() {
		setAutomaticallyBuild(false);
	}

	public static void enableAutomaticallyBuild() {
		setAutomaticallyBuild(true);
	}

	private static void setAutomaticallyBuild(boolean autoBuilding) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getDescription returns a copy, so the change only takes effect when it is written back
		// with setDescription.
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(autoBuilding);
		try {
			workspace.setDescription(description);
		} catch (CoreException e) {
			// On failure the error is logged and the workspace keeps its previous setting.
			log.error("设置工作空间自动构建失败", e);
		}
	}
}
