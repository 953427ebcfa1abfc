/*
 * Lazily creates one shared instance that reads the layer, solution, plugin and extension
 * definitions under the project's "Project/Server/DravedorERP/WEB-INF/layers" folder, then answers
 * lookups by name from those lists. initLayer runs in the constructor and can be called again to
 * reload, replacing each list as a whole. If no LayerResolver is registered on the first call, it
 * first starts the designer server. Failures are logged rather than thrown.
 */
package dravedor.gdt.designer.utils;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.gdt.designer.ProjectConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * 层升级帮助类
 * 
 *
 */
public class LayerUpgradeHelper {

	private static Logger log = Logger.getLogger(LayerUpgradeHelper.class);

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile LayerUpgradeHelper instance;

	public static LayerUpgradeHelper getInstance() {
		// 如果实例为空才走进来
		if (instance == null) {
			// 锁住当前类
			synchronized (LayerUpgradeHelper.class) {
				// 再次判断实例是否为空
				if (instance == null) {
					instance = new LayerUpgradeHelper();
				}
			}
		}
		return instance;
	}

	private List<LayerDefination> layerDefinations = new ArrayList<LayerDefination>();
	private List<SolutionDefinition> solutionDefinitions = new ArrayList<SolutionDefinition>();
	private List<SolutionPluginDefinition> solutionPluginDefinitions = new ArrayList<SolutionPluginDefinition>();
	private List<SolutionExtensionDefinition> solutionExtensionDefinitions = new ArrayList<SolutionExtensionDefinition>();

	private LayerUpgradeHelper() {
		this.initLayer();
	}

	/**
	 * Static, so the designer server start is attempted at most once per class load, however often
	 * initLayer runs.
	 */
	private static Boolean firstStart = true;

	public void initLayer() {
		LayerResolver resolver = ObjectContainer.getInstance(LayerResolver.class);
		// Only a missing resolver on the first call triggers the start; later calls never retry
		// it.
		if (resolver == null && firstStart) {
			firstStart = false;
			DesignerServer.prepareStart(ProjectConstants.getBasePath());
		}
		File layersRootDir = new File(ProjectConstants.getBasePath(),
				"Project/Server/DravedorERP/WEB-INF/layers");
		try {
			// If no resolver is registered even after the start, this call throws; the catch below
			// logs it and the layer list keeps its previous value.
			layerDefinations = ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(layersRootDir.getAbsolutePath());

			// 解析解决方案定义
			solutionDefinitions = Collections.emptyList();
			File solutionsRootDir = new File(layersRootDir, "app");
			if (solutionsRootDir.exists()) {
				solutionDefinitions = ObjectContainer.getInstance(SolutionResolver.class)
						.resolveSolutions(solutionsRootDir.getAbsolutePath());
			}

			// 解析解决方案插件定义
			solutionPluginDefinitions = Collections.emptyList();
			File solutionPluginsRootDir = new File(layersRootDir, "plg");
			if (solutionPluginsRootDir.exists()) {
				solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginResolver.class)
						.resolveSolutionPlugins(solutionPluginsRootDir.getAbsolutePath());
			}

			// 解析解决方案扩展定义
			solutionExtensionDefinitions = Collections.emptyList();
			File solutionExtensionsRootDir = new File(layersRootDir, "ext");
			if (solutionExtensionsRootDir.exists()) {
				solutionExtensionDefinitions = ObjectContainer.getInstance(SolutionExtensionResolver.class)
						.resolveSolutionExtensions(solutionExtensionsRootDir.getAbsolutePath());
			}
		} catch (Exception e) {
			// The single catch covers every step, so an exception part-way through leaves the
			// lists not yet reached with their previous contents.
			log.error("初始化层异常", e);
		}
	}

	public List<LayerDefination> getLayerDefinations() {
		return layerDefinations;
	}

	public List<SolutionDefinition> getSolutionDefinitions() {
		return solutionDefinitions;
	}

	public List<SolutionPluginDefinition> getSolutionPluginDefinitions() {
		return solutionPluginDefinitions;
	}

	public List<SolutionExtensionDefinition> getSolutionExtensionDefinitions() {
		return solutionExtensionDefinitions;
	}

	// 根据标识查找层定义
	public LayerDefination getLayerDefination(String layerName) {
		// Each lookup returns the first exact name match or null; the solution and extension
		// lookups compare against the solution name, the plugin lookup against the plugin name.
		Optional<LayerDefination> optional = layerDefinations.stream().filter(l -> l.getLayerName().equals(layerName))
				.findFirst();
		if (optional.isPresent()) {
			return optional.get();
		}
		return null;
	}

	// 根据标识查找解决方案
	public SolutionDefinition getSolutionDefinition(String solutionId) {
		Optional<SolutionDefinition> optional = solutionDefinitions.stream()
				.filter(l -> l.getSolutionName().equals(solutionId)).findFirst();
		if (optional.isPresent()) {
			return optional.get();
		}
		return null;
	}

	// 根据标识查找插件定义
	public SolutionPluginDefinition getSolutionPluginDefinition(String pluginId) {
		Optional<SolutionPluginDefinition> optional = solutionPluginDefinitions.stream()
				.filter(l -> l.getName().equals(pluginId)).findFirst();
		if (optional.isPresent()) {
			return optional.get();
		}
		return null;
	}

	// 根据标识查找扩展定义
	public SolutionExtensionDefinition getSolutionExtensionDefinition(String solutionId) {
		Optional<SolutionExtensionDefinition> optional = solutionExtensionDefinitions.stream()
				.filter(l -> l.getSolutionName().equals(solutionId)).findFirst();
		if (optional.isPresent()) {
			return optional.get();
		}
		return null;
	}

}
