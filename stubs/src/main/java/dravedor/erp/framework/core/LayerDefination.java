/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: one layer of the installation's
 * chain, read from its header Layer.xml (name, version, label, namespace, lowerLayer), and its entity documents.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.util.Map;

import dravedor.erp.gotmodel.core.EntityType;

public class LayerDefination {

	/** The lower layer of the lowest layer and the upper layer of the highest. */
	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	private final String layerName;
	private final String layerVersion;
	private final String layerLabel;
	private final String layerNamespace;
	private final String lowerLayer;
	private String upperLayer = NO_MORE_LAYER;
	private final LayerDeploymentMode deploymentMode;
	private final File location;

	LayerDefination(String layerName, String layerVersion, String layerLabel, String layerNamespace,
			String lowerLayer, LayerDeploymentMode deploymentMode, File location) {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		this.layerLabel = layerLabel;
		this.layerNamespace = layerNamespace;
		this.lowerLayer = lowerLayer;
		this.deploymentMode = deploymentMode;
		this.location = location;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public String getLayerLabel() {
		return layerLabel;
	}

	public String getLayerNamespace() {
		return layerNamespace;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	public String getUpperLayer() {
		return upperLayer;
	}

	void setUpperLayer(String upperLayer) {
		this.upperLayer = upperLayer;
	}

	/** The directory of a Source layer, where its entity files are; null for a Package layer. */
	public File getLayerResourceDir() {
		return deploymentMode == LayerDeploymentMode.Source ? location : null;
	}

	/** The entity documents of the type this layer holds: id -> XML. */
	public Map<String, String> getEntityDocumentMap(EntityType type) {
		return PackageFiles.readEntityDocuments(location, type);
	}
}
