/*
 * Holds the extension part of one solution: its deployment mode, current and target versions and
 * an update file the caller sets. Creating one attaches it to its SolutionLayerInfo through
 * setExtInfo, and getBaseFile maps it to a package or directory in the ext subfolder of the layers
 * folder.
 */
package dravedor.gdt.designer.utils;

import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.gdt.designer.ProjectConstants;

import java.io.File;

public class SolutionExtInfo {
	private SolutionLayerInfo solutionLayerInfo;
	private SolutionExtensionDeploymentMode deploymentMode;
	private String currentVersion;
	private String targetVersion;
	private File updateFile;//更新文件
	
	/**
	 * Registers itself as the owner's extension, replacing any earlier one; a null owner throws
	 * here.
	 */
	public SolutionExtInfo(SolutionLayerInfo solutionLayerInfo) {
		super();
		this.solutionLayerInfo = solutionLayerInfo;
		solutionLayerInfo.setExtInfo(this);
	}
	
	public SolutionLayerInfo getSolutionLayerInfo() {
		return solutionLayerInfo;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}
	public void setDeploymentMode(SolutionExtensionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}
	public String getCurrentVersion() {
		return currentVersion;
	}
	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	public String getTargetVersion() {
		return targetVersion;
	}
	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}
	public File getUpdateFile() {
		return updateFile;
	}
	public void setUpdateFile(File updateFile) {
		this.updateFile = updateFile;
	}
	
	/**
	 * Builds a copy bound to another solution; the constructor already attaches it there, so the
	 * return value need not be kept.
	 */
	public SolutionExtInfo clone(SolutionLayerInfo solutionLayerInfo) {
		
		SolutionExtInfo extInfo = new SolutionExtInfo(solutionLayerInfo);
		extInfo.setDeploymentMode(deploymentMode);
		extInfo.setCurrentVersion(currentVersion);
		extInfo.setTargetVersion(targetVersion);
		extInfo.setUpdateFile(updateFile);
		
		return extInfo;
	}
	public File getBaseFile() {
		File projectPath = ProjectConstants.getBasePath();
		File layerRoot = new File(projectPath, "Project/Server/DravedorERP/WEB-INF/layers");


		return getBaseFile(layerRoot);

	}
	/**
	 * For solution sales this gives ext/sales.app.ext in Package mode, otherwise the directory
	 * ext/sales; deploymentMode must be set.
	 */
	public File getBaseFile(File layerRoot){
		if (deploymentMode.equals(SolutionExtensionDeploymentMode.Package)) {
			File baseFile = new File(layerRoot, String.format("ext/%s.app.ext", solutionLayerInfo.getSolutionId()));
			return baseFile;

		} else {
			File baseFile = new File(layerRoot, String.format("ext/%s", solutionLayerInfo.getSolutionId()));
			return baseFile;

		}
	}
	
}
