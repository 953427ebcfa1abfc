/*
 * Describes one pedestal layer for the designer's layer table: its identity, installed and target
 * versions, deployment mode, online state and the SWT TableItem row that shows it. Callers fill
 * the fields through setters, then call updateBindItem to repaint that row, bold while a version
 * change is pending and red while relation errors are recorded. getBaseFile and getUpdateFile map
 * the layer onto files under the project base path, choosing a .lyr archive or a plain directory
 * by deployment mode, so deploymentMode must be set before any of them runs.
 */
package dravedor.gdt.designer.utils;

import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.gdt.designer.ProjectConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

public class PedestalLayerInfo {
	private String layerId;
	private String layerName;
	private String label;
	private String namespace;
	private LayerDeploymentMode deploymentMode;
	private String currentVersion;
	private String targetVersion;
	private TableItem bindItem;
	private String downloadUrl;
	private Boolean online;
	private boolean emptyLayer = true;
	private PedestalLayerInfo lowerLayerInfo;
	private String signature;
	private boolean hasNewVersion = false;
	private List<RelationError> relationErrors= new ArrayList<RelationError>(); 
	
	
	/**
	 * Empties the current list and then swaps in a fresh one, so the row turns black again on the
	 * next updateBindItem.
	 */
	public void clearRelationError() {
		relationErrors.clear();
		relationErrors= new ArrayList<RelationError>();
	}

	public void addRelationError(RelationError relationError) {
		relationErrors.add(relationError);
	}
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
	public PedestalLayerInfo getLowerLayerInfo() {
		return lowerLayerInfo;
	}

	public void setLowerLayerInfo(PedestalLayerInfo lowerLayerInfo) {
		this.lowerLayerInfo = lowerLayerInfo;
	}
	public void setEmptyLayer(boolean emptyLayer) {
		this.emptyLayer = emptyLayer;
	}
	public boolean isEmptyLayer() {
		return emptyLayer;
	}
	public Boolean isOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public TableItem getBindItem() {
		return bindItem;
	}

	public void setBindItem(TableItem bindItem) {
		this.bindItem = bindItem;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public void setDeploymentMode(LayerDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getLayerId() {
		return layerId;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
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
	 * Builds Temp/LayerChainCache/UpdateFile/<layerId>/<version>/ under the project base; for
	 * layerId crm and version 2.0, Package mode ends in crm/2.0/layer_crm.lyr and other modes in
	 * crm/2.0/crm. Nothing is created on disk, and a null deploymentMode throws.
	 */
	public File getUpdateFile(String version) {
		File basePath = ProjectConstants.getBasePath();

		if (deploymentMode.equals(LayerDeploymentMode.Package)) {
			File updateFile = new File(basePath, String.format("Temp/LayerChainCache/UpdateFile/%s/%s/layer_%s.lyr",
					layerId,version,layerId,version));
			return updateFile;

		} else {
			File updateFile = new File(basePath, String.format("Temp/LayerChainCache/UpdateFile/%s/%s/%s", layerId,version,
					layerId));
			return updateFile;

		}

	}

	/**
	 * Resolves the layer inside the given root as layer_<layerId>.lyr in Package mode, otherwise
	 * as a directory named after layerId, e.g. root/layer_crm.lyr or root/crm.
	 */
	public File getBaseFile(File layerRoot){
		if (deploymentMode.equals(LayerDeploymentMode.Package)) {
			File baseFile = new File(layerRoot, String.format("layer_%s.lyr", layerId));
			return baseFile;

		} else {
			File baseFile = new File(layerRoot, layerId);
			return baseFile;

		}
	}

	/**
	 * Uses the server's WEB-INF/layers folder under the project base path as the root for the
	 * one-argument overload.
	 */
	public File getBaseFile() {
		File projectPath = ProjectConstants.getBasePath();
		File layerRoot = new File(projectPath, "Project/Server/DravedorERP/WEB-INF/layers");


		return getBaseFile(layerRoot);

	}

	/**
	 * Column 0 gets the name, 1 the namespace, 2 the label, 3 a binary or source label from the
	 * mode, 4 the current version and 5 the target, with null shown as empty. bindItem and
	 * deploymentMode must be set, and the call must run on the UI thread because
	 * Display.getCurrent() supplies the colour.
	 */
	public void updateBindItem() {

		bindItem.setData("id", getLayerId());
		bindItem.setText(0, getLayerName());
		bindItem.setText(1, getNamespace());
		bindItem.setText(2, getLabel());
		bindItem.setText(3, getDeploymentMode().equals(LayerDeploymentMode.Package)?"二进制":"源码");
		bindItem.setText(4,getCurrentVersion());
		bindItem.setText(5,getTargetVersion()==null?"":getTargetVersion());
		// The upgrade icon is only set here, never removed, so it stays after the flag returns to
		// false.
		if(isHasNewVersion()) {
			bindItem.setImage(4, Images.getIcon("layerUpgrade/UpVersion.png"));
		}
		// Current 1.0 with target 1.1 gives bold; a target of 1.0, null or blank gives normal.
		// Only the first FontData of the row's font is restyled.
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
	 * Copies identity, versions, mode, download URL, online state and the same TableItem, so both
	 * objects repaint one row; the remaining fields keep their defaults in the copy.
	 */
	@Override
	public PedestalLayerInfo clone() {

		PedestalLayerInfo pedestalLayerInfo = new PedestalLayerInfo();
		pedestalLayerInfo.setLayerId(layerId);
		pedestalLayerInfo.setLayerName(layerName);
		pedestalLayerInfo.setLabel(label);
		pedestalLayerInfo.setNamespace(namespace);
		pedestalLayerInfo.setDeploymentMode(deploymentMode);
		pedestalLayerInfo.setCurrentVersion(currentVersion);
		pedestalLayerInfo.setTargetVersion(targetVersion);
		pedestalLayerInfo.setBindItem(bindItem);
		pedestalLayerInfo.setDownloadUrl(downloadUrl);
		pedestalLayerInfo.setOnline(online);

		return pedestalLayerInfo;
	}

}
