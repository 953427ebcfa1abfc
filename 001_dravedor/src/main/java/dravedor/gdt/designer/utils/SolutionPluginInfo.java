/*
 * Represents one plugin of a solution in the upgrade tree: id and name, deployment mode, current
 * and target versions, online state and its SWT TreeItem row. The constructor adds the instance to
 * its SolutionLayerInfo's plugin list, so each plugin is reachable from its owning solution, and
 * the owner's id becomes part of each file path. updateBindItem repaints the row from these
 * fields, while getBaseFile and getUpdateFile locate the plugin's .plugin archive or directory.
 */
package dravedor.gdt.designer.utils;

import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.gdt.designer.ProjectConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

public class SolutionPluginInfo {
	private SolutionLayerInfo solutionLayerInfo;
	private String pluginId;
	private String pluginName;
	private SolutionPluginDeploymentMode deploymentMode;
	private String currentVersion;
	private String targetVersion;
	private TreeItem bindItem;
	/**
	 * Boxed, so it remains null until setOnline is called.
	 */
	private Boolean online;
	private String downloadPluginId;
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

	public String getDownloadPluginId() {
		return downloadPluginId;
	}

	public void setDownloadPluginId(String downloadPluginId) {
		this.downloadPluginId = downloadPluginId;
	}

	public Boolean isOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public TreeItem getBindItem() {
		return bindItem;
	}

	public void setBindItem(TreeItem bindItem) {
		this.bindItem = bindItem;
	}

	/**
	 * Appends this plugin to the owner's list as a side effect, so each construction, clone
	 * included, adds one more entry; a null owner throws.
	 */
	public SolutionPluginInfo(SolutionLayerInfo solutionLayerInfo) {
		super();
		this.solutionLayerInfo = solutionLayerInfo;
		solutionLayerInfo.addPlugin(this);
	}

	public SolutionLayerInfo getSolutionLayerInfo() {
		return solutionLayerInfo;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public void setDeploymentMode(SolutionPluginDeploymentMode deploymentMode) {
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

	/**
	 * Path is
	 * Temp/LayerChainCache/UpdateFile/plg/<solutionId>/<pluginId>/<version>/<pluginId>.plugin,
	 * e.g. plg/sales/report/1.2/report.plugin; parent directories are created, the file is not.
	 */
	public File getUpdateFile(String version) {
		File basePath = ProjectConstants.getBasePath();
		File updateFile = new File(basePath, String.format("Temp/LayerChainCache/UpdateFile/plg/%s/%s/%s/%s.plugin",
				solutionLayerInfo.getSolutionId(), pluginId, version, pluginId));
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
	 * Package mode gives plg/<solutionId>/<pluginId>.plugin, other modes the directory
	 * plg/<solutionId>/<pluginId>; deploymentMode must be set first.
	 */
	public File getBaseFile(File layerRoot) {
		if (deploymentMode.equals(SolutionPluginDeploymentMode.Package)) {
			File baseFile = new File(layerRoot, String.format("plg/%s/%s.plugin", solutionLayerInfo.getSolutionId(), pluginId));
			return baseFile;

		} else {
			File baseFile = new File(layerRoot, String.format("plg/%s/%s", solutionLayerInfo.getSolutionId(), pluginId));
			return baseFile;

		}
	}

	/**
	 * Returns early when no row is bound or the row is disposed. Otherwise fills column 0 with the
	 * id or id(name), 1 with the binary or source label, and 2 and 3 with the versions, putting
	 * the upgrade icon on column 2 when hasNewVersion is set; it must run on the UI thread because
	 * Display.getCurrent() supplies the colour.
	 */
	public void updateBindItem() {
		if(bindItem==null||bindItem.isDisposed()) {
			return;
		}

		bindItem.setData("id", getPluginId());
		bindItem.setText(0,
				(getPluginName() == null ? getPluginId() : getPluginId() + "(" + getPluginName() + ")"));
		bindItem.setText(1,
				getDeploymentMode().equals(SolutionPluginDeploymentMode.Package) ? "二进制" : "源码");

		bindItem.setText(2,getCurrentVersion());
		bindItem.setText(3,getTargetVersion()==null?"":getTargetVersion());
		if(isHasNewVersion()) {
			bindItem.setImage(2, Images.getIcon("layerUpgrade/UpVersion.png"));
		}
		// A non-blank target differing from the current version, such as 1.2 to 1.3, makes the row
		// bold; an equal, null or blank target resets it to normal.
		if (StringUtils.isNotBlank(getTargetVersion()) && !getTargetVersion().equals(getCurrentVersion())) {//更新
			FontData fontData = bindItem.getFont().getFontData()[0];
			fontData.setStyle(SWT.BOLD);
			bindItem.setFont(SWTUtils.getFont(fontData));
		} else {
			FontData fontData = bindItem.getFont().getFontData()[0];
			fontData.setStyle(SWT.NORMAL);
			bindItem.setFont(SWTUtils.getFont(fontData));
		}
		// Red while any relation error is recorded, black once the list is empty again.
		if(relationErrors.isEmpty()) {
			bindItem.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		}else {
			bindItem.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		}
	}

	/**
	 * Creates a copy attached to the given solution and sharing this TreeItem; signature,
	 * hasNewVersion and relation errors stay at their defaults.
	 */
	public SolutionPluginInfo clone(SolutionLayerInfo solutionLayerInfo) {

		SolutionPluginInfo pluginInfo = new SolutionPluginInfo(solutionLayerInfo);
		pluginInfo.setPluginId(pluginId);
		pluginInfo.setPluginName(pluginName);
		pluginInfo.setDeploymentMode(deploymentMode);
		pluginInfo.setCurrentVersion(currentVersion);
		pluginInfo.setTargetVersion(targetVersion);
		pluginInfo.setBindItem(bindItem);
		pluginInfo.setOnline(online);
		pluginInfo.setDownloadPluginId(downloadPluginId);
	
		return pluginInfo;

	}	
	
	private List<RelationError> relationErrors = new ArrayList<RelationError>();

	/**
	 * Replaces the list after clearing it, so earlier unmodifiable views from getRelationErrors
	 * stay empty.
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
