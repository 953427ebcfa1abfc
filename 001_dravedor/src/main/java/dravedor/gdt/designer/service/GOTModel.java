/*
 * Loads the layer, application, plugin and extension definitions under one layers directory and
 * parses every entity document into a per-type map keyed by id. Layers are walked in resolved
 * order and later maps overwrite earlier ones, so each id keeps the document of the highest layer
 * that has it. The deployment lists answer whether a layer or namespace is source-deployed, and
 * the query methods select properties from the parsed entities for reference checks and upgrade
 * fixes.
 */
package dravedor.gdt.designer.service;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolver;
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
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一条层链上全部实体的GOT模型(按实体类型和id取实体)：读取一个layers目录(底座层layer_x.lyr或源码目录x/，
 * 其上的app、plg、ext)，同一id取最上层的实体文档。
 */
public class GOTModel {

	/**
	 * The constructor fills one inner map for every EntityType, so the outer lookup finds every
	 * type; inner maps keep the order in which each id was first added.
	 */
	private final Map<EntityType, Map<String, GOTEntity>> entitys = new EnumMap<>(EntityType.class);

	private final List<LayerDefination> layers;

	private final List<SolutionDefinition> solutions;

	private final List<SolutionPluginDefinition> plugins;

	private final List<SolutionExtensionDefinition> extensions;

	/** 含有实体的最上一层 */
	private final LayerDefination topLayer;

	public GOTModel(File layersRoot) {
		// app, plg and ext are read from subdirectories of layersRoot, each by its own resolver
		// from ObjectContainer.
		layers = ObjectContainer.getInstance(LayerResolver.class).resolveLayers(layersRoot.getPath());
		solutions = ObjectContainer.getInstance(SolutionResolver.class)
				.resolveSolutions(new File(layersRoot, "app").getPath());
		plugins = ObjectContainer.getInstance(SolutionPluginResolver.class)
				.resolveSolutionPlugins(new File(layersRoot, "plg").getPath());
		extensions = ObjectContainer.getInstance(SolutionExtensionResolver.class)
				.resolveSolutionExtensions(new File(layersRoot, "ext").getPath());
		// top ends as the largest layer index holding any entity of any type; it stays 0 when no
		// layer has entities.
		int top = 0;
		for (EntityType entityType : EntityType.values()) {
			Map<String, String> documents = new LinkedHashMap<>();
			// Example: if layers 0 and 2 both define id X, the layer 2 document replaces layer 0's
			// in documents, and top becomes at least 2.
			for (int i = 0; i < layers.size(); i++) {
				Map<String, String> layerDocuments = layers.get(i).getEntityDocumentMap(entityType);
				if (!layerDocuments.isEmpty()) {
					top = Math.max(top, i);
				}
				documents.putAll(layerDocuments);
			}
			Map<String, GOTEntity> typeEntitys = new LinkedHashMap<>();
			documents.forEach((id, xml) -> typeEntitys.put(id, GOTEntity.parse(xml)));
			entitys.put(entityType, typeEntitys);
		}
		// get(0) requires at least one resolved layer.
		topLayer = layers.get(top);
	}

	public GOTEntity getEntityById(EntityType entityType, String id) {
		return entitys.get(entityType).get(id);
	}

	public Map<String, GOTEntity> getEntitys(EntityType entityType) {
		return entitys.get(entityType);
	}

	/**
	 * 层(对app、plg、ext按节点或实体id的命名空间找应用、插件、扩展)是否源码部署，即客户自己的内容，升级时不随升级包替换。
	 * 节点id不带命名空间时取实体id的命名空间。
	 */
	public boolean isSourceDeployment(String layer, GOTEntity entity, String nodeId) {
		String namespace = GOTDom4jUtils.getNamespaceById(
				GOTDom4jUtils.isNamespaceId(nodeId) ? nodeId : entity.getId());
		// For app and ext any matching source-deployed definition counts; for plg the first plugin
		// whose name or solution name matches decides alone, and no match gives false.
		if ("app".equals(layer)) {
			return solutions.stream().anyMatch(s -> s.getSolutionName().equals(namespace)
					&& s.getDeploymentMode() == SolutionDeploymentMode.Source);
		} else if ("plg".equals(layer)) {
			return plugins.stream().filter(p -> p.getName().equals(namespace) || p.getSolutionName().equals(namespace))
					.findFirst().map(p -> p.getDeploymentMode() == SolutionPluginDeploymentMode.Source).orElse(false);
		} else if ("ext".equals(layer)) {
			return extensions.stream().anyMatch(e -> e.getSolutionName().equals(namespace)
					&& e.getDeploymentMode() == SolutionExtensionDeploymentMode.Source);
		}
		// Any other layer name is compared against the base layers by name.
		return layers.stream().anyMatch(
				l -> l.getLayerName().equals(layer) && l.getDeploymentMode() == LayerDeploymentMode.Source);
	}

	/**
	 * 含有实体的最上一层(升级模型中即升级包所及的最上层)，没有实体时为最底层。
	 */
	public LayerDefination getTopLayerDefination() {
		return topLayer;
	}

	/**
	 * 各类型实体中与xpath(以实体为上下文)相符的Property，返回可修改的列表。
	 */
	public List<GOTProperty> getRefPropertys(Map<EntityType, String> xpaths) throws VTDException {
		// Only the types present as keys are searched; each type's entities are visited in map
		// order and all matches are gathered into one new list.
		List<GOTProperty> propertys = new ArrayList<>();
		for (Map.Entry<EntityType, String> xpath : xpaths.entrySet()) {
			for (GOTEntity entity : getEntitys(xpath.getKey()).values()) {
				propertys.addAll(entity.selectPropertys(xpath.getValue()));
			}
		}
		return propertys;
	}

	/**
	 * 以tableId为数据源表的表单中与xpath相符的Property，返回可修改的列表。
	 */
	public List<GOTProperty> getTableFieldRefPropertys(String tableId, String xpath) throws VTDException {
		// A form qualifies when any data source property has the refentityid attribute (named by
		// GOTProperty.ATTRIBUTE_REFENTITYID) equal to tableId; all of that form's matches for
		// xpath are then added, not only those inside that data source.
		String dataSourceXPath = String.format("./FormDataSources/FormDataSource/Properties/Property[@%s='%s']",
				GOTProperty.ATTRIBUTE_REFENTITYID, tableId);
		List<GOTProperty> propertys = new ArrayList<>();
		for (GOTEntity form : getEntitys(EntityType.Form).values()) {
			if (!form.selectPropertys(dataSourceXPath).isEmpty()) {
				propertys.addAll(form.selectPropertys(xpath));
			}
		}
		return propertys;
	}
}
