/*
 * Base for designer entities. A constructor takes either submitted XML or a copy of the model's
 * version by id, and save, updateAlone, delete and sync then run fixed sequences of validation,
 * file work and model updates through GOTManager. File locations come from the modifiedLayer
 * attribute, so save stamps the current editing layer first and every path computed afterwards
 * lands in that layer. Subclasses plug in through the protected hooks and reuse the package and
 * path helpers. Most failures return as ProjectConst-wrapped messages; ERPException is thrown for
 * an unknown id, an unset editing layer or a missing layer directory.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 实体：由实体XML构造，校验后写入其所在层（保存时为当前编辑层）的XML文件，再由子类生成其它文件（Java代码等），并更新模型。
 * 成功时save、updateAlone返回实体XML，delete、sync返回"true"。
 */
public abstract class Entity {

	protected String id;
	protected String name;
	protected EntityType entityType;
	protected EntityOperation operation;
	// 模型中的版本，新实体为null
	protected Element original;
	/**
	 * With the document constructor this is the caller's own root element, so attributes added
	 * here, such as modifiedLayer, also appear in the caller's document.
	 */
	protected Element entityElement;
	// 随保存重命名的文件："原路径|新路径"
	protected List<String> listFilesForSVN = new ArrayList<String>();

	/**
	 * The type comes from the root element name via EntityType.valueOf, which throws
	 * IllegalArgumentException for a name that is not a constant. original is looked up by id and
	 * stays null for an entity not yet in the model.
	 */
	public Entity(EntityOperation operation, Document document) {
		this.operation = operation;
		this.entityElement = document.getRootElement();
		this.entityType = EntityType.valueOf(entityElement.getName());
		this.id = entityElement.attributeValue("id");
		this.name = entityElement.attributeValue("name");
		this.original = getGOTManager().getEntity(id);
	}

	/**
	 * Loads the entity from the model by id and throws ERPException when it is absent. createCopy
	 * deep-copies the model element into a new document, so edits to entityElement do not change
	 * what GOTManager holds.
	 */
	public Entity(EntityOperation operation, EntityType entityType, String id) {
		this.operation = operation;
		this.entityType = entityType;
		this.id = id;
		this.original = getGOTManager().getEntity(id);
		if (original == null) {
			throw new ERPException(String.format("%s【%s】不存在", entityType.name(), id));
		}
		this.entityElement = DocumentHelper.createDocument(original.createCopy()).getRootElement();
		this.name = entityElement.attributeValue("name");
	}

	/**
	 * 保存到当前编辑层
	 */
	public String save() {
		String message = validateSave();
		if (message != null) {
			return ProjectConst.ERROR(message);
		}
		// This must run before any path is computed, because getPathXml and getPathJava read
		// modifiedLayer. From here on, both old and new paths resolve inside the current editing
		// layer. It throws when no editing layer is set, before any file is touched.
		updateModifiedLayer();
		beforeSaveForSVN();
		for (String files : listFilesForSVN) {
			// The bar is escaped because split takes a regex and a bare | would match the empty
			// string. paths[0] is the old path and paths[1] the new one. The first failed rename
			// returns before the XML is written.
			String[] paths = files.split("\\|");
			if (!FileIO.rename(paths[0], paths[1])) {
				return ProjectConst.ERROR("文件重命名失败：" + files);
			}
		}
		// Applies only when an existing entity is renamed; original is checked first, so new
		// entities skip this. With the base deleteOther, a Save operation deletes nothing and
		// returns true.
		if (original != null && !original.attributeValue("name").equals(name) && !deleteOther()) {
			return ProjectConst.ERROR(String.format("%s【%s】原文件删除失败", entityType.name(), name));
		}
		// The XML file and the model are updated before saveOther runs, so a saveOther failure is
		// reported with the new XML already on disk.
		writeXml();
		if (!saveOther()) {
			return ProjectConst.ERROR(String.format("%s【%s】生成文件失败", entityType.name(), name));
		}
		// The returned XML includes the modifiedLayer stamped above.
		return entityElement.asXML();
	}

	/**
	 * 只在实体所在层更新实体XML，不改变层，不生成其它文件
	 */
	public String updateAlone() {
		String message = validateSave();
		if (message != null) {
			return ProjectConst.ERROR(message);
		}
		// There is no updateModifiedLayer call here, so getPathXml uses the layer already recorded
		// in the XML and the file is rewritten in place. writeXml still updates the model only if
		// that layer is at or above the model's version.
		writeXml();
		return entityElement.asXML();
	}

	/**
	 * 从实体所在层删除，模型中换为下层的版本
	 *
	 * @param onlyXml true时只删除XML，保留生成的文件
	 */
	public String delete(boolean onlyXml) {
		if (!validateDeleteOther()) {
			return ProjectConst.FALSE(String.format("%s【%s】不允许删除", entityType.name(), name));
		}
		// The file on disk carries the stored name, so an entity whose name was changed but not
		// saved is deleted under its old name.
		String xmlName = original == null ? name : original.attributeValue("name");
		// Short-circuit order: the XML is deleted first. Generated files are touched only if that
		// succeeds and onlyXml is false, and deleteOther removes Java only when operation is
		// Delete.
		if (!FileIO.delete(getPathXml(xmlName)) || (!onlyXml && !deleteOther())) {
			return ProjectConst.FALSE(String.format("%s【%s】删除文件失败", entityType.name(), name));
		}
		// The search for a lower version starts below the current editing layer. If one exists it
		// replaces the model entry; otherwise the entity leaves the model.
		String lowerXml = ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingDocument(entityType,
				id);
		if (lowerXml == null) {
			getGOTManager().removeEntity(id);
		} else {
			getGOTManager().updateEntity(id, lowerXml);
		}
		return "true";
	}

	/**
	 * 由实体XML重新生成其它文件，仅限当前编辑层的实体
	 */
	public String sync() {
		// deleteOther and saveOther build their paths from modifiedLayer, so regeneration is
		// limited to entities whose modifiedLayer equals the current editing layer.
		if (!getModifiedLayer().equals(LayerChainContext.getCurrentLayer())) {
			return ProjectConst.FALSE(String.format("%s【%s】不在当前编辑层%s", entityType.name(), name,
					LayerChainContext.getCurrentLayer()));
		}
		// Stops at the first false: a failed validation deletes nothing, and a failed delete skips
		// regeneration.
		if (!validateSyncOther() || !deleteOther() || !saveOther()) {
			return ProjectConst.FALSE(String.format("%s【%s】同步失败", entityType.name(), name));
		}
		return "true";
	}

	public String getSimpleName() {
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
	}

	// 校验，通过时为null
	private String validateSave() {
		if (!validateSchema()) {
			return String.format("%s【%s】结构错误：缺少id或name", entityType.name(), name);
		}
		// The checks use different pass values: validateSchema returns true, validateSaveOther the
		// empty string, and validateSaveRelation "true". Anything else is returned as the error.
		// For example, an override of validateSaveOther that returns null passes that null up, and
		// save then treats it as a pass.
		String message = validateSaveOther();
		if (!"".equals(message)) {
			return message;
		}
		message = validateSaveRelation();
		return "true".equals(message) ? null : message;
	}

	// 写XML文件，并把它放入模型；模型中取最上层的版本
	private void writeXml() {
		// Writes under the current name. On a rename, save has already moved the old file to this
		// path.
		FileUtils.writeDocumentToFile(new File(getPathXml(name)), entityElement.getDocument());
		if (original == null) {
			getGOTManager().addEntity(entityElement.asXML());
		} else {
			LayerLevelManager levels = ObjectContainer.getInstance(LayerLevelManager.class);
			// The model keeps the topmost version: the saved XML replaces it only when its layer
			// level is at least that of the model copy. Example: a model copy from level 5 saved
			// in level 3 gives 3 >= 5, which is false, so the model is unchanged. A layer outside
			// the chain counts as 0.
			if (levels.getLayerLevel(getModifiedLayer()) >= levels
					.getLayerLevel(original.attributeValue("modifiedLayer"))) {
				getGOTManager().updateEntity(id, entityElement.asXML());
			}
		}
	}

	protected boolean validateSchema() {
		// isNotBlank rejects null, empty and whitespace-only values.
		return StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name);
	}

	protected boolean validateDeleteOther() {
		return true;
	}

	protected String validateSaveOther() {
		return "";
	}

	protected boolean validateSyncOther() {
		return true;
	}

	/**
	 * 引用的实体及其内部节点须存在，安全模式下不校验
	 */
	protected String validateSaveRelation() {
		// Returns the pass value "true" immediately when GOTService reports safe mode.
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode()) {
			return "true";
		}
		// .// selects Property elements with refentityid at any depth below the root. Only the
		// first failing reference is reported.
		for (Object node : entityElement.selectNodes(".//Property[@refentityid]")) {
			Element property = (Element) node;
			String refEntityId = property.attributeValue("refentityid");
			// A reference to the entity's own id is checked against the XML being saved, not the
			// model, so a new entity or an inner node added in this edit still resolves.
			Element refEntity = refEntityId.equals(id) ? entityElement : getGOTManager().getEntity(refEntityId);
			String refInnerId = property.attributeValue("refinnerid");
			// Without refinnerid, only the target entity must exist. With it, some descendant of
			// the target must carry that id, found by an XPath with the id inside single quotes.
			if (refEntity == null || (refInnerId != null
					&& refEntity.selectSingleNode(String.format(".//*[@id='%s']", refInnerId)) == null)) {
				return String.format("%s【%s】的属性%s引用的节点%s%s不存在", entityType.name(), name,
						property.elementText("Name"), refEntityId, refInnerId == null ? "" : "/" + refInnerId);
			}
		}
		return "true";
	}

	protected boolean saveOther() {
		return true;
	}

	/**
	 * 删除实体时删除其代码文件
	 */
	protected boolean deleteOther() {
		// Save and Sync return true without touching files. Under Delete, the Java file named
		// after the stored name is removed from the source directory of modifiedLayer.
		if (operation != EntityOperation.Delete) {
			return true;
		}
		return FileIO.delete(getPathJava(original == null ? name : original.attributeValue("name"), "java"));
	}

	/**
	 * 重命名时列出XML文件
	 */
	protected void beforeSaveForSVN() {
		// Reset on every call so a second save does not repeat an earlier rename. An entry is
		// added only when the old XML file exists, in the form oldPath|newPath that save splits.
		listFilesForSVN = new ArrayList<String>();
		if (original != null && !original.attributeValue("name").equals(name)) {
			String origPathXML = getPathXml(original.attributeValue("name"));
			if (FileIO.exists(origPathXML)) {
				listFilesForSVN.add(origPathXML + "|" + getPathXml(name));
			}
		}
	}

	protected String getCreatedLayer() {
		return entityElement.attributeValue("createdLayer");
	}

	protected String getModifiedLayer() {
		return entityElement.attributeValue("modifiedLayer");
	}

	/**
	 * 实体改由当前编辑层修改
	 */
	protected void updateModifiedLayer() {
		String currentLayer = LayerChainContext.getCurrentLayer();
		if (StringUtils.isBlank(currentLayer)) {
			throw new ERPException("未设置编辑层，不允许编辑!");
		}
		entityElement.addAttribute("modifiedLayer", currentLayer);
	}

	protected boolean isSolutionEntity() {
		return GOTDom4jUtils.isNamespaceId(id);
	}

	/**
	 * 实体id所属的方案（插件的实体为插件所属方案），id无命名空间时为当前编辑方案
	 */
	protected String getSolutionName() {
		// Three cases: no namespace gives the current solution; a namespace that is a registered
		// plugin gives that plugin's solution; any other namespace is used as the solution name
		// itself.
		String namespace = GOTDom4jUtils.getNamespaceById(id);
		if (namespace == null) {
			return LayerChainContext.getCurrentSolutionName();
		}
		SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(namespace);
		return plugin == null ? namespace : plugin.getSolutionName();
	}

	/**
	 * 插件的实体为其插件，其它为当前编辑插件
	 */
	protected String getSolutionPluginName() {
		String namespace = GOTDom4jUtils.getNamespaceById(id);
		// The namespace is returned only when it names a registered plugin.
		if (namespace != null
				&& ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace) != null) {
			return namespace;
		}
		return LayerChainContext.getCurrentSolutionPluginName();
	}

	/**
	 * 生成代码所在的包：方案实体为<方案或插件>.layers.<app|plg|ext>，其它为dravedor.erp.layers.<层>
	 */
	protected String getLayerPackage() {
		String layer = getModifiedLayer();
		// Example: a namespaced entity of solution demo in layer app gives demo.layers.app, and in
		// layer plg gives <plugin>.layers.plg. An entity without a namespace, or any other layer
		// such as obj, gives dravedor.erp.layers.obj.
		if (isSolutionEntity() && ("app".equals(layer) || "ext".equals(layer))) {
			return getSolutionName() + ".layers." + layer;
		}
		if (isSolutionEntity() && "plg".equals(layer)) {
			return getSolutionPluginName() + ".layers.plg";
		}
		return "dravedor.erp.layers." + layer;
	}

	/**
	 * 实体代码的包，如dravedor.erp.layers.obj.classes；报表各有一个包，如...reports.CustomerList
	 */
	protected String getEntityPackage(String simpleName) {
		String entityPackage = getLayerPackage() + "." + getTypeFolder().toLowerCase();
		// Only Report appends the simple name, so each report gets its own package.
		return entityType == EntityType.Report ? entityPackage + "." + simpleName : entityPackage;
	}

	// 类型所在目录，如Tables、Forms
	private String getTypeFolder() {
		String xpath = entityType.getEntityTypeXPath();
		// Takes the text after the last slash of the type's XPath. With no slash, lastIndexOf
		// gives -1 and the whole XPath is returned.
		return xpath.substring(xpath.lastIndexOf('/') + 1);
	}

	/**
	 * 实体XML在其所在层的资源目录中的路径
	 */
	protected String getPathXml(String path) {
		String layer = getModifiedLayer();
		File dir = null;
		// Unlike getPathJava, app, plg and ext choose resource directories here without checking
		// isSolutionEntity. Any other layer name uses that layer's own resource directory.
		if ("app".equals(layer)) {
			SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(getSolutionName());
			dir = solution == null ? null : solution.getSolutionResourceDir();
		} else if ("plg".equals(layer)) {
			SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugin(getSolutionPluginName());
			dir = plugin == null ? null : plugin.getSolutionPluginResourceDir();
		} else if ("ext".equals(layer)) {
			SolutionExtensionDefinition extension = ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(getSolutionName());
			dir = extension == null ? null : extension.getExtensionResourceDir();
		} else {
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
			dir = layerDefination == null ? null : layerDefination.getLayerResourceDir();
		}
		// A null directory means the solution, plugin, extension or layer was not found or has no
		// resource directory, so editing stops with ERPException.
		if (dir == null) {
			throw new ERPException(String.format("%s【%s】所在的%s层不存在或非源码形式部署，不允许编辑!", entityType.name(), name, layer));
		}
		// path may contain subfolders, as CommonEntity passes a type folder plus the name; .xml is
		// appended.
		return new File(dir, path + ".xml").getPath();
	}

	/**
	 * 实体代码在其所在层的源码目录中的路径
	 */
	protected String getPathJava(String path, String suffix) {
		String layer = getModifiedLayer();
		File dir;
		// Solution, plugin and extension source directories apply only to namespaced entities.
		// Everything else, including a non-namespaced entity in app, falls to the layer's own
		// source directory.
		if (isSolutionEntity() && "app".equals(layer)) {
			dir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(getSolutionName());
		} else if (isSolutionEntity() && "plg".equals(layer)) {
			dir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(getSolutionName(),
					getSolutionPluginName());
		} else if (isSolutionEntity() && "ext".equals(layer)) {
			dir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
					.getSolutionExtensionSourceDir(getSolutionName());
		} else {
			dir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer);
		}
		return new File(dir, path + "." + suffix).getPath();
	}

	/**
	 * 生成代码的XSLT：/Xslt/GOT/<类型>_Java.xslt
	 */
	protected URL getPathXslt() {
		// Example: a Report entity loads /Xslt/GOT/Report_Java.xslt from the classpath.
		// getResource returns null when that resource is missing.
		return Entity.class.getResource("/Xslt/GOT/" + entityType.name() + "_Java.xslt");
	}

	protected GOTManager getGOTManager() {
		// Looked up on every call, so the instance currently registered in ObjectContainer is
		// used.
		return ObjectContainer.getInstance(GOTManager.class);
	}
}
