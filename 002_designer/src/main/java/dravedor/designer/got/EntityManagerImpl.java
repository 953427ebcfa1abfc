/*
 * Handles designer requests on entities given as XML. Each request parses the XML, picks the
 * EntityType from the root element name and gets an Entity from GOTEntityManager. It then checks
 * the current edit layer from LayerChainContext before calling save, delete, sync or updateAlone.
 * Saving needs the current layer to match the stored entity's created or modified layer; deleting
 * needs it to match the modified layer; promoting adds restrictions only in the plg layer. Menu
 * order is kept in a MainMenu.xml file in a resource directory chosen by the current layer.
 * syncEntitys runs sync over every stored entity of one type and returns a text report.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EntityManagerImpl implements EntityManager {

	private static Logger log = Logger.getLogger(EntityManagerImpl.class);

	@Override
	public String saveEntity(String xml) {
		// When getEntity yields null the caller gets an error string instead of an exception.
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null) {
			return ProjectConst.ERROR("not defined");
		}

		String currentLayer = LayerChainContext.getCurrentLayer();
		// The stored element is looked up by id; a new entity has none, so it skips the layer
		// check and saves directly.
		Element rawElement = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(entity.id);
		if(rawElement != null) {
			String createdLayer = rawElement.attributeValue("createdLayer");
			String modifyLayer = rawElement.attributeValue("modifiedLayer");
			// Editing needs a layer match. With current layer plg and an entity whose created and
			// modified layers are both app, this throws; with a modified layer of plg it passes.
			if(!currentLayer.equals(createdLayer) && !currentLayer.equals(modifyLayer)) {
				throw new ERPException(ERPExceptionType.ERROR,String.format("当前编辑层为%s，%s节点为%s层节点，无法编辑",currentLayer,entity.getSimpleName(),rawElement.attributeValue("modifiedLayer")));
			}
		}
		
		return entity.save();
	}

	@Override
	public String updateEntityAlone(String xml) {
		// Unlike saveEntity, no edit-layer check is made before updateAlone.
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null) {
			return ProjectConst.ERROR("not defined");
		}
		return entity.updateAlone();

	}

	// 实体提升
	@Override
	public String promoteEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null) {
			return ProjectConst.ERROR("not defined");
		}

		String currentLayer = LayerChainContext.getCurrentLayer();
		// Checks run only when the current layer is plg; from any other layer promotion is a plain
		// save. In plg the entity must meet three conditions: it was created in app, it belongs to
		// the current solution, and it is a Table, Form, MenuItem or Menu.
		if ("plg".equals(currentLayer)) {
			if (!"app".equals(entity.getCreatedLayer())) {
				throw new ERPException(String.format("当前编辑层【%s】仅允许提升【%s】层创建的实体",currentLayer,"app"));
			}
			if (!entity.getSolutionName().equals(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException(String.format("当前提升实体%s【%s】与编辑层【%s】所属方案不符",entity.entityType.name(),entity.id,currentLayer));
			}
			if (entity.entityType != EntityType.Table
					&& entity.entityType != EntityType.Form
					&& entity.entityType != EntityType.MenuItem
					&& entity.entityType != EntityType.Menu) {
				throw new ERPException("插件层仅允许提升方案层创建的【Table、Form、MenuItem、Menu实体】");
			}
		}

		String result = entity.save();
		
		return result;
	}

	@Override
	public String deleteEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Delete, xml);
		if (entity == null) {
			// A null entity gives a FALSE result here, where the save paths return ERROR.
			return ProjectConst.FALSE("not defined");
		}
		
		String currentLayer = LayerChainContext.getCurrentLayer();
		Element rawElement = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(entity.id);
		// Deletion is stricter than saving: only the modified layer counts. An entity created in
		// plg but last modified in app cannot be deleted from plg.
		if(rawElement != null && !currentLayer.equals(rawElement.attributeValue("modifiedLayer"))) {
			throw new ERPException(ERPExceptionType.ERROR,String.format("当前编辑层为%s，%s节点为%s层节点，无法删除",currentLayer,entity.getSimpleName(),rawElement.attributeValue("modifiedLayer")));
		}
		
		return entity.delete(false);
	}

	@Override
	public void saveMenuOrder(List<String> menuOrder) {
		// A blank layer is rejected first, because the layer decides which resource directory is
		// written.
		if (StringUtils.isBlank(LayerChainContext.getCurrentLayer())) {
			throw new ERPException("未设置编辑层，不允许编辑!");
		}
		File resourceDir;

		// The app and ext layers also need a current solution name and a solution or extension
		// deployed as source. Other layers use the directory of their LayerDefination directly.
		if ("app".equals(LayerChainContext.getCurrentLayer())) {
			if (StringUtils.isBlank(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}

			SolutionDefinition solution = ((SolutionDefinitionManager) ObjectContainer
					.getInstance(SolutionDefinitionManager.class)).getSolution(LayerChainContext
					.getCurrentSolutionName());
			if (!(solution.getDeploymentMode() == SolutionDeploymentMode.Source)) {
				throw new ERPException(String.format("编辑方案%s非源码形式部署，不允许编辑!",solution.getSolutionName()));
			}
			resourceDir = solution.getSolutionResourceDir();
		} else if ("ext".equals(LayerChainContext.getCurrentLayer())) {
			if (StringUtils.isBlank(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}

			SolutionExtensionDefinition extensionDefinition = ((SolutionExtensionDefinitionManager) ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class)).getSolutionExtension(LayerChainContext
					.getCurrentSolutionName());
			if (!(extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)) {
				throw new ERPException(String.format("编辑方案扩展%s非源码形式部署，不允许编辑!",
						extensionDefinition.getSolutionDefinition().getSolutionName()));
			}

			resourceDir = extensionDefinition.getExtensionResourceDir();
		} else {
			LayerDefination layer = ((LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class))
					.getLayer(LayerChainContext.getCurrentLayer());
			resourceDir = layer.getLayerResourceDir();
		}
		// The whole MainMenu.xml file is replaced by this document.
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("mainmenu-configuration");
		// List order is kept. Ids with no stored entity are dropped, and a duplicate id adds a
		// second entry. Input a, x, b, where x is unknown, writes entries a then b.
		for (String menuId : menuOrder) {
			Element menu = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(menuId);
			if (menu != null) {
				Element menuConfigurationElement = root.addElement("menu-configuration");
				// Each entry has the form menu-configuration/property[@name='menuId'] holding the
				// id text, which getMenuOrder reads back.
				menuConfigurationElement.addElement("property").addAttribute("name", "menuId").setText(menuId);
			}
		}
		FileUtils.writeDocumentToFile(new File(resourceDir, "MainMenu.xml"), document);
	}

	@Override
	public List<String> getMenuOrder() {
		// The directory is resolved exactly as in saveMenuOrder, source-deployment check included,
		// even though this only reads.
		if (StringUtils.isBlank(LayerChainContext.getCurrentLayer())) {
			throw new ERPException("未设置编辑层，不允许编辑!");
		}
		File resourceDir;

		if ("app".equals(LayerChainContext.getCurrentLayer())) {
			if (StringUtils.isBlank(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}

			SolutionDefinition solution = ((SolutionDefinitionManager) ObjectContainer
					.getInstance(SolutionDefinitionManager.class)).getSolution(LayerChainContext
					.getCurrentSolutionName());
			if (!(solution.getDeploymentMode() == SolutionDeploymentMode.Source)) {
				throw new ERPException(String.format("编辑方案%s非源码形式部署，不允许编辑!",solution.getSolutionName()));
			}
			resourceDir = solution.getSolutionResourceDir();
		} else if ("ext".equals(LayerChainContext.getCurrentLayer())) {
			if (StringUtils.isBlank(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}

			SolutionExtensionDefinition extensionDefinition = ((SolutionExtensionDefinitionManager) ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class)).getSolutionExtension(LayerChainContext
					.getCurrentSolutionName());
			if (!(extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)) {
				throw new ERPException(String.format("编辑方案扩展%s非源码形式部署，不允许编辑!",
				 		extensionDefinition.getSolutionDefinition().getSolutionName()));
			}

			resourceDir = extensionDefinition.getExtensionResourceDir();
		} else {
			LayerDefination layer = ((LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class))
					.getLayer(LayerChainContext.getCurrentLayer());
			resourceDir = layer.getLayerResourceDir();
		}
		List<String> menuOrders = new ArrayList<String>();
		File mainMenuXml = new File(resourceDir, "MainMenu.xml");
		// A missing file yields an empty list rather than an error.
		if (mainMenuXml.exists()) {
			Document document = FileUtils.readFileToDocument(mainMenuXml);
			List<Element> menuConfigurationElements = document.getRootElement().elements("menu-configuration");
			for (Element menuConfigurationElement : menuConfigurationElements) {
				// Entries without a menuId property are skipped. The stored entity's id attribute
				// is returned, so surrounding whitespace is trimmed and ids of removed menus drop
				// out.
				Element property = (Element) menuConfigurationElement.selectSingleNode("./property[@name='menuId']");
				if (property != null) {
					Element menu = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(property
							.getTextTrim());
					if (menu != null) {
						menuOrders.add(menu.attributeValue("id"));
					}
				}
			}
		}
		return menuOrders;
	}

	// 同步实体
	@Override
	public String syncEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Sync, xml);
		if (entity == null) {
			return ProjectConst.FALSE("not defined");
		}
		// Unlike save and delete, failures here are caught, logged and returned as FALSE with the
		// exception message.
		try {
			return entity.sync();
		} catch (Exception e) {
			log.warn(String.format("%s【%s】同步错误", entity.entityType.name(), entity.name), e);
			return ProjectConst.FALSE(e.getMessage());
		}
	}

	@Override
	public String syncEntitys(EntityType entityType) {
		log.info(String.format("sync %s entitys", entityType.name()));
		StringBuffer msgBuffer = new StringBuffer();
		// Each entity is synced on its own, so one failure is recorded in the report and the loop
		// goes on.
		for (Element entityElement : ((GOTManager) ObjectContainer.getInstance(GOTManager.class))
				.getEntitys(entityType).values()) {
			log.debug(String.format("同步%s【%s】实体", entityType.name(), entityElement.attributeValue("name")));
			String syncResult;
			// The stored element is serialised back to XML so it goes through the same
			// createEntity path as a single sync.
			Entity entity = createEntity(EntityOperation.Sync, entityElement.asXML());
			if (entity == null) {
				syncResult = ProjectConst.FALSE("not defined");
			} else {
				try {
					syncResult = entity.sync();
				} catch (Exception e) {
					log.warn(String.format("%s【%s】同步错误", entityType.name(), entityElement.attributeValue("name")), e);
					syncResult = ProjectConst.FALSE(e.getMessage());
				}
			}
			// Only the exact string "true" counts as success; any other result, including FALSE
			// strings, is reported as False. A report line reads elementName.id.name:sync OK.
			if (syncResult.equals("true")) {
				msgBuffer.append(entityElement.getName() + "." + entityElement.attributeValue("id") + "."
						+ entityElement.attributeValue("name") + ":sync OK\n");
			} else {
				msgBuffer.append(entityElement.getName() + "." + entityElement.attributeValue("id") + "."
						+ entityElement.attributeValue("name") + ":sync False\n");
			}
		}
		return msgBuffer.toString();
	}

	private Entity createEntity(EntityOperation operation, String xml) {
		Document doc = Dom4jUtils.parserElement(xml).getDocument();
		// EntityType.valueOf throws IllegalArgumentException when the root element name is not an
		// enum constant, so unknown element names fail before GOTEntityManager is asked.
		EntityType entityType = EntityType.valueOf(doc.getRootElement().getName());
		return ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class)).getEntity(operation, entityType,
				doc);
	}
}
