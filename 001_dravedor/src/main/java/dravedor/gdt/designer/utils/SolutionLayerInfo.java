/*
 * Models one solution in the designer's upgrade tree, with its plugins, its optional extension and
 * the SWT TreeItem row that displays it. SolutionPluginInfo and SolutionExtInfo attach themselves
 * to this object from their constructors, so building them registers them, and clone relies on
 * that to rebuild the children under the copy. Version and mode fields feed updateBindItem, which
 * repaints the row, and getBaseFile and getUpdateFile, which map the solution to an .app archive
 * or directory. Recorded relation errors turn the row red until cleared.
 */
package dravedor.gdt.designer.utils;

import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.designer.ProjectConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

public class SolutionLayerInfo {
	private String solutionId;
	private String solutionName;
	private SolutionDeploymentMode deploymentMode;
	private String currentVersion;
	private String targetVersion;
	private String frameworkVersion;

	/**
	 * Filled through addPlugin, which each SolutionPluginInfo constructor calls; duplicates are
	 * not filtered.
	 */
	private List<SolutionPluginInfo> pluginInfos = new ArrayList<SolutionPluginInfo>();

	private SolutionExtInfo extInfo;
	private TreeItem bindItem;
	private String appUserId;
	private Boolean online;
	private String signature;
	private boolean hasNewVersion = false;

	public boolean isHasNewVersion() {
		return hasNewVersion;
	}

	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public Boolean isOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public String getAppUserId() {
		return appUserId;
	}

	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public TreeItem getBindItem() {
		return bindItem;
	}

	public void setBindItem(TreeItem bindItem) {
		this.bindItem = bindItem;
	}

	public void setExtInfo(SolutionExtInfo extInfo) {
		this.extInfo = extInfo;
	}

	public String getSolutionId() {
		return solutionId;
	}

	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public void setDeploymentMode(SolutionDeploymentMode deploymentMode) {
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

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	/**
	 * Returns Temp/LayerChainCache/UpdateFile/app/<id>/<version>/<id>.app under the project base,
	 * e.g. app/sales/3.1/sales.app, creating the parent directories as a side effect but not the
	 * file.
	 */
	public File getUpdateFile(String version) {
		File basePath = ProjectConstants.getBasePath();
		File updateFile = new File(basePath,
				String.format("Temp/LayerChainCache/UpdateFile/app/%s/%s/%s.app", solutionId, version, solutionId));
		if(!updateFile.getParentFile().exists()) {
			updateFile.getParentFile().mkdirs();
		}
		return updateFile;

	}

	public File getBaseFile() {
		File projectPath = ProjectConstants.getBasePath();
		File layerRoot = new File(projectPath, "Project/Server/DravedorERP/WEB-INF/layers");

		return getBaseFile(layerRoot);

	}

	/**
	 * Package mode maps to app/<id>.app, any other mode to the directory app/<id>; deploymentMode
	 * must be non-null.
	 */
	public File getBaseFile(File layerRoot) {
		if (deploymentMode.equals(SolutionDeploymentMode.Package)) {
			File baseFile = new File(layerRoot, String.format("app/%s.app", solutionId));
			return baseFile;

		} else {
			File baseFile = new File(layerRoot, String.format("app/%s", solutionId));
			return baseFile;

		}
	}

	public void addPlugin(SolutionPluginInfo pluginInfo) {
		pluginInfos.add(pluginInfo);
	}

	/**
	 * Returns the live list, so changes by the caller alter this solution's plugins.
	 */
	public List<SolutionPluginInfo> getPluginInfos() {
		return pluginInfos;
	}

	public SolutionExtInfo getExtInfo() {
		return extInfo;
	}

	/**
	 * Linear search comparing each plugin's id with the argument; returns the first match, or null
	 * when none matches. Every plugin's id must be non-null, since equals is called on it.
	 */
	public SolutionPluginInfo getPluginInfo(String pluginName) {

		Optional<SolutionPluginInfo> find = pluginInfos.stream().filter(p -> p.getPluginId().equals(pluginName))
				.findFirst();
		if (find.isPresent()) {
			return find.get();
		} else {
			return null;
		}

	}

	/**
	 * Skips silently when no row is bound or the row is disposed. Column 0 shows the id, or
	 * id(name) such as sales(Sales) when a name exists; 1 the binary or source label; 2 the
	 * current version; 3 the target, blank for null.
	 */
	public void updateBindItem() {
		if(bindItem==null||bindItem.isDisposed()) {
			return;
		}

		bindItem.setData("id", getSolutionId());

		bindItem.setText(0,
				(getSolutionName() == null ? getSolutionId() : getSolutionId() + "(" + getSolutionName() + ")"));
		bindItem.setText(1, getDeploymentMode().equals(SolutionDeploymentMode.Package) ? "二进制" : "源码");

		bindItem.setText(2, getCurrentVersion());
		bindItem.setText(3,getTargetVersion()==null?"":getTargetVersion());
		if(isHasNewVersion()) {
			bindItem.setImage(2, Images.getIcon("layerUpgrade/UpVersion.png"));
		}
		// Bold when the target is non-blank and differs from the current version, e.g. 2.0 to 2.1;
		// normal otherwise.
		if (StringUtils.isNotBlank(getTargetVersion()) && !getTargetVersion().equals(getCurrentVersion())) {//更新
			FontData fontData = bindItem.getFont().getFontData()[0];
			fontData.setStyle(SWT.BOLD);
			bindItem.setFont(SWTUtils.getFont(fontData));
		} else {
			FontData fontData = bindItem.getFont().getFontData()[0];
			fontData.setStyle(SWT.NORMAL);
			bindItem.setFont(SWTUtils.getFont(fontData));
		}
		if(relationErrors.isEmpty()) {
			bindItem.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		}else {
			bindItem.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		}
	}

	/**
	 * Copies the scalar fields and shares the same TreeItem; frameworkVersion, signature,
	 * hasNewVersion and relation errors are not copied. Each plugin and the extension is cloned
	 * onto the copy, and their constructors add them to it.
	 */
	@Override
	public SolutionLayerInfo clone() {
		SolutionLayerInfo solutionLayerInfo = new SolutionLayerInfo();
		solutionLayerInfo.setSolutionId(solutionId);
		solutionLayerInfo.setSolutionName(solutionName);
		solutionLayerInfo.setDeploymentMode(deploymentMode);
		solutionLayerInfo.setCurrentVersion(currentVersion);
		solutionLayerInfo.setTargetVersion(targetVersion);
		solutionLayerInfo.setBindItem(bindItem);

		solutionLayerInfo.setSolutionId(solutionId);
		solutionLayerInfo.setAppUserId(appUserId);
		solutionLayerInfo.setOnline(online);
		for (SolutionPluginInfo solutionPluginInfo : pluginInfos) {
			solutionPluginInfo.clone(solutionLayerInfo);
		}
		if (extInfo != null) {
			extInfo.clone(solutionLayerInfo);
		}

		return solutionLayerInfo;
	}

	private List<RelationError> relationErrors = new ArrayList<RelationError>();

	/**
	 * Clears the old list before replacing it, so a view taken earlier from getRelationErrors
	 * reads empty and does not see later additions.
	 */
	public void clearRelationError() {
		relationErrors.clear();
		relationErrors = new ArrayList<RelationError>();
	}

	public void addRelationError(RelationError relationError) {
		relationErrors.add(relationError);
	}

	public List<RelationError> getRelationErrors() {
		return Collections.unmodifiableList(relationErrors);
	}
}
