/*
 * Holds the designer's edit scope (layer, solution, plugin and user) and decides which scopes may
 * be edited from how layers, solutions, plugins and extensions are deployed. The resolvers and
 * layer definitions are read again on every call, so the lists reflect the current contents of the
 * layers directory. The constructor picks the topmost source-deployed base layer and the OS user.
 * switchEditScope changes all four fields together, but only after getEditUsers confirms the
 * requested user. The edit user is always the Java user.name system property.
 */
package dravedor.designer.services;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * 编辑范围：当前编辑层、方案、插件和用户。设计器中只此一处保存编辑范围。
 * 可编辑的是源码形式部署的层、方案、插件和扩展；启动时的编辑范围为最上面的源码形式基础层。
 */
public class LayerService {

	private static Logger log = Logger.getLogger(LayerService.class);

	/**
	 * All four fields stay null when no base layer is source-deployed; solution and plugin stay
	 * null until a switch.
	 */
	private String currentLayer;
	private String solutionName;
	private String solutionPluginName;
	private String userId;

	public LayerService() {
		List<String> layers = getCanEditPedestalLayers();
		if (!layers.isEmpty()) {
			// Base layers come bottom to top, so the last entry is the topmost editable one.
			currentLayer = layers.get(layers.size() - 1);
			userId = getEditUser();
		}
	}

	public String getCurrentLayer() {
		return currentLayer;
	}

	public String getCurrentSolutionName() {
		return solutionName;
	}

	public String getCurrentSolutionPluginName() {
		return solutionPluginName;
	}

	public String getCurrentUserId() {
		return userId;
	}

	/**
	 * 切换编辑范围，不可编辑时抛出异常且编辑范围不变
	 */
	public synchronized void switchEditScope(String layerName, String solutionName, String solutionPluginName,
			String userId) {
		// This check runs before any field changes, so a refused switch leaves the old scope
		// intact.
		if (!getEditUsers(layerName, solutionName, solutionPluginName).contains(userId)) {
			throw new ERPException(String.format("不能切换到编辑范围：层【%s】方案【%s】插件【%s】用户【%s】", layerName,
					solutionName, solutionPluginName, userId));
		}
		this.currentLayer = layerName;
		this.solutionName = solutionName;
		this.solutionPluginName = solutionPluginName;
		this.userId = userId;
		log.info(String.format("编辑范围：层【%s】方案【%s】插件【%s】用户【%s】", layerName, solutionName, solutionPluginName,
				userId));
	}

	/**
	 * 可编辑该范围的用户：范围可编辑时为本机当前用户
	 */
	public List<String> getEditUsers(String layerName, String solutionName, String solutionPluginName) {
		boolean canEdit;
		// app and ext check the solution name, plg checks the plugin within that solution, and any
		// other name is treated as a base layer.
		if ("app".equals(layerName)) {
			canEdit = getCanEditSolutionList().contains(solutionName);
		} else if ("ext".equals(layerName)) {
			canEdit = getCanEditExtensionList().contains(solutionName);
		} else if ("plg".equals(layerName)) {
			canEdit = getCanEditSolutionPluginList(solutionName).contains(solutionPluginName);
		} else {
			canEdit = getCanEditPedestalLayers().contains(layerName);
		}
		// At most one user is returned: the local OS user when the scope is editable, otherwise an
		// empty list.
		return canEdit ? Collections.singletonList(getEditUser()) : Collections.emptyList();
	}

	/**
	 * 可编辑的层：源码形式的基础层，有可编辑方案、插件、扩展时再加app、plg、ext
	 */
	public List<String> getCanEditLayerList() {
		// The base-layer list is freshly built on each call, so appending to it here does not
		// affect any other caller.
		List<String> layers = getCanEditPedestalLayers();
		if (!getCanEditSolutionList().isEmpty()) {
			layers.add("app");
		}
		// plg is offered when any solution has a source-deployed plugin.
		if (!getSolutionListForSourcePlugin().isEmpty()) {
			layers.add("plg");
		}
		if (!getCanEditExtensionList().isEmpty()) {
			layers.add("ext");
		}
		return layers;
	}

	/**
	 * 源码形式部署的方案
	 */
	public List<String> getCanEditSolutionList() {
		// Scans the app directory under the layers root and keeps the names of source-deployed
		// solutions.
		return ObjectContainer.getInstance(SolutionResolver.class).resolveSolutions(getLayersDir("app")).stream()
				.filter(s -> s.getDeploymentMode() == SolutionDeploymentMode.Source)
				.map(SolutionDefinition::getSolutionName).collect(Collectors.toList());
	}

	/**
	 * 源码形式部署的方案扩展（以方案名称列出）
	 */
	public List<String> getCanEditExtensionList() {
		// Extensions are listed under their solution's name, which is also the value getEditUsers
		// compares for ext.
		return ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtensions(getLayersDir("ext"))
				.stream().filter(e -> e.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
				.map(SolutionExtensionDefinition::getSolutionName).collect(Collectors.toList());
	}

	/**
	 * 方案下源码形式部署的插件
	 */
	public List<String> getCanEditSolutionPluginList(String solutionName) {
		// A solution with no source plugins yields an empty list, which makes every plg scope for
		// it uneditable.
		return getSourcePlugins().stream().filter(p -> p.getSolutionName().equals(solutionName))
				.map(SolutionPluginDefinition::getName).collect(Collectors.toList());
	}

	/**
	 * 有源码形式部署插件的方案
	 */
	public List<String> getSolutionListForSourcePlugin() {
		// distinct keeps each solution once, even when it has several source plugins.
		return getSourcePlugins().stream().map(SolutionPluginDefinition::getSolutionName).distinct()
				.collect(Collectors.toList());
	}

	private List<SolutionPluginDefinition> getSourcePlugins() {
		return ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugins(getLayersDir("plg"))
				.stream().filter(p -> p.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
				.collect(Collectors.toList());
	}

	// 源码形式部署的基础层，自下而上
	private List<String> getCanEditPedestalLayers() {
		List<String> layers = new ArrayList<String>();
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
			String name = layer.getLayerName();
			// app, plg and ext are excluded even when source-deployed; they are covered by the
			// solution, plugin and extension checks instead.
			if (layer.getDeploymentMode() == LayerDeploymentMode.Source && !"app".equals(name)
					&& !"plg".equals(name) && !"ext".equals(name)) {
				layers.add(name);
			}
		}
		return layers;
	}

	private String getLayersDir(String name) {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), name).getPath();
	}

	private String getEditUser() {
		return System.getProperty("user.name");
	}
}
