/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: reads the layers of a layers root.
 * A pedestal layer is a package layer_<name>.lyr or a directory <name>/, each with a header Layer.xml naming the
 * layer below it; the solution layers app, plg and ext (folders of the layers root) lie over the top one.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.framework.exception.ERPException;

public class LayerResolver {

	private static final String HEADER = "Layer.xml";
	private static final String[] SOLUTION_LAYERS = { "app", "plg", "ext" };

	/** Reads one layer, a package (.lyr) or a source directory. */
	public LayerDefination resolveLayer(String lyrPath) throws IOException {
		File location = new File(lyrPath);
		Element header = PackageFiles.readHeader(location, HEADER);
		if (header == null) {
			throw new IOException("缺少" + HEADER + "：" + lyrPath);
		}
		return new LayerDefination(header.elementText("name"), header.elementText("version"),
				header.elementText("label"), header.elementText("namespace"), header.elementText("lowerLayer"),
				location.isDirectory() ? LayerDeploymentMode.Source : LayerDeploymentMode.Package, location);
	}

	/** All layers of a layers root, from the lowest up, each with its upper layer. */
	public List<LayerDefination> resolveLayers(String layersRoot) {
		Map<String, LayerDefination> byLowerLayer = new LinkedHashMap<>();
		for (File file : PackageFiles.list(new File(layersRoot))) {
			if (file.getName().endsWith(".lyr") || new File(file, HEADER).isFile()) {
				LayerDefination layer;
				try {
					layer = resolveLayer(file.getPath());
				} catch (IOException e) {
					throw new ERPException("解析层失败：" + file, e);
				}
				if (byLowerLayer.put(layer.getLowerLayer(), layer) != null) {
					throw new ERPException("层链错误：多个层位于" + layer.getLowerLayer() + "之上");
				}
			}
		}
		List<LayerDefination> layers = new ArrayList<>();
		String lowerLayer = LayerDefination.NO_MORE_LAYER;
		while (byLowerLayer.containsKey(lowerLayer)) {
			LayerDefination layer = byLowerLayer.remove(lowerLayer);
			layers.add(layer);
			lowerLayer = layer.getLayerName();
		}
		if (!byLowerLayer.isEmpty()) {
			throw new ERPException("层链错误：下层不存在" + byLowerLayer.keySet());
		}
		for (String name : SOLUTION_LAYERS) {
			layers.add(new LayerDefination(name, "", "", "", lowerLayer, LayerDeploymentMode.Source,
					new File(layersRoot, name)));
			lowerLayer = name;
		}
		for (int i = 0; i + 1 < layers.size(); i++) {
			layers.get(i).setUpperLayer(layers.get(i + 1).getLayerName());
		}
		return layers;
	}
}
