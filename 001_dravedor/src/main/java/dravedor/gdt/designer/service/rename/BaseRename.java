/*
 * Gathers rename requests from a dom4j modification document and applies them in a second step, so
 * init must run before modify. init walks each entity element's Item children, skips Notify-level
 * items, and keeps at most one EntityRename per entity id, filled from the source and target
 * models. Inner-node renames add a NodeRename, with extra data for table fields and form items.
 * modify then hands each EntityRename to the subclass's doModifyEntity. Subclasses choose the
 * entity type and how changes are applied; the helpers turn model ids and layers into Java package
 * names and type signatures.
 */
package dravedor.gdt.designer.service.rename;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.osgi.JDTService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 实体重命名操作基类
 *
 */
public abstract class BaseRename {

	protected final Logger log = Logger.getLogger(getClass());

	/**
	 * One entry per entity id; init fills it and modify reads it.
	 */
	private Map<String, EntityRename> entityRenames = new HashMap<>();

	public void init(Element entitysModify, GOTModel sourceGOT, GOTModel targetGOT) {

		List<Element> elements = entitysModify.elements();
		for (Element entityModify : elements) {

			String entityId = entityModify.attributeValue("id");
			List<Element> modifyItems = entityModify.elements("Item");

			for (Element modifyItem : modifyItems) {

				// modifyLevel and modifyType go through Enum.valueOf outside the try. A missing or
				// unknown value therefore throws, and init stops for all remaining items.
				if (ModifyLevel.valueOf(modifyItem.attributeValue("modifyLevel")) == ModifyLevel.Notify)
					continue;

				ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));

				// An entity named by several Items gets a single EntityRename; later node renames
				// are added to it.
				if (modifyType == ModifyType.Entity_Rename && !entityRenames.containsKey(entityId)) {
					entityRenames.put(entityId, initEntityRename(entityId, sourceGOT, targetGOT));
				}

				if (modifyType == ModifyType.InnerNode_Rename) {

					try {
						EntityRename entityRename = null;
						if (!entityRenames.containsKey(entityId)) {
							entityRename = initEntityRename(entityId, sourceGOT, targetGOT);
							entityRenames.put(entityId, entityRename);

						} else {
							entityRename = entityRenames.get(entityId);
						}

						// The Item's innerId names the node. It is looked up by that id in both
						// models, so the old and new names can be paired.
						String nodeId = modifyItem.attributeValue("innerId");

						GOTEntity sourceEntity = sourceGOT.getEntityById(getSupportEntityType(), entityId);
						GOTEntity targetEntity = targetGOT.getEntityById(getSupportEntityType(), entityId);

						GOTNode sourceNode = sourceEntity.getChildNode(nodeId);
						GOTNode targetNode = targetEntity.getChildNode(nodeId);

						NodeRename nodeRename = new NodeRename(entityId, nodeId, sourceNode.getNodeType(),
								sourceNode.getName(), targetNode.getName());

						// For a table field, the setter's parameter type is recorded, together
						// with the generated form data source class of every field bound to it.
						if ("TableField".equals(sourceNode.getNodeType())) {

							nodeRename.setTableFiledParameterType(getTableFiledParameterType(sourceNode, sourceGOT));

							List<GOTProperty> refPropertys = getTableFieldRefInnerPropertys(nodeRename.getEntityId(),
									nodeRename.getNodeId(), sourceGOT);

							List<RefFormDataSourceFieldRename> refFormDataSourceFields = new ArrayList<>();
							for (GOTProperty refProperty : refPropertys) {
								GOTNode refNode = refProperty.getGOTNode();
								// Only references held by FormDataSourceField nodes are kept;
								// other matches from the query are ignored.
								if ("FormDataSourceField".equals(refNode.getNodeType())) {

									RefFormDataSourceFieldRename fieldRename = new RefFormDataSourceFieldRename();
									GOTEntity entity = refNode.getEntity();

									// Example: form "x.OrderForm", layer "app",
									// data source "Lines" gives package
									// "x.layers.app.forms.OrderForm.datasource" and class
									// "Form_OrderForm_DataSource_Lines".
									String formPackage = getJavaPackage(entity.getId(),
											entity.getModifiedLayer()) + ".forms." + getSimpleName(entity.getName())
											+ ".datasource";
									// Two levels above the field is its FormDataSource, following
									// the path used in getTableFieldRefInnerPropertys.
									String formDataSourceName = getSimpleName(refNode.getParent().getParent().getName());

									String className = String.format("Form_%s_DataSource_%s",
											getSimpleName(entity.getName()), formDataSourceName);

									fieldRename.setClassName(className);
									fieldRename.setFormPackage(formPackage);

									refFormDataSourceFields.add(fieldRename);
								}
							}

							nodeRename.setRefFormDataSourceFieldsRename(refFormDataSourceFields);

						} else if ("FormItem".equals(sourceNode.getNodeType())) {
							nodeRename.setFormItemMethods(MethodUtil.getFormItemMethods(sourceNode));
						}

						entityRename.addNodeRenames(nodeRename);

					} catch (Exception e) {
						// A failure skips only this Item. The EntityRename is already in the map,
						// so modify still handles the entity with the node renames that succeeded.
						log.error("Rename初始化异常", e);
					}

				}

			}
		}

	}

	/**
	 * Entities are visited in HashMap order, so their order is not fixed. An exception from one
	 * entity is logged and the others still run.
	 */
	public void modify() {

		for (EntityRename element : entityRenames.values()) {

			try {
				doModifyEntity(element);

			} catch (Exception e) {
				log.error(String.format("实体【%s】方法重命名异常", element.getEntityId()), e);
			}

		}

	}

	/**
	 * Reads the entity by id from both models to record its old and new names and layers. It is
	 * called outside the try on the Entity_Rename path, so an exception here escapes init.
	 */
	private EntityRename initEntityRename(String entityId, GOTModel sourceGOT, GOTModel targetGOT) {

		GOTEntity sourceEntity = sourceGOT.getEntityById(getSupportEntityType(), entityId);
		GOTEntity targetEntity = targetGOT.getEntityById(getSupportEntityType(), entityId);

		EntityRename entityRename = new EntityRename(entityId);
		entityRename.setSourceEntityName(sourceEntity.getName());
		entityRename.setTargetEntityName(targetEntity.getName());
		entityRename.setIsPromote(sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity, null));

		// 实体所在模型层
		entityRename.setSourceEntityModifyLayer(sourceEntity.getModifiedLayer());
		entityRename.setTargetEntityModifyLayer(targetEntity.getModifiedLayer());

		// Forms also get data-source id-to-name maps for both sides. Collectors.toMap throws
		// IllegalStateException if two data sources share an id.
		if (sourceEntity.getEntityType() == EntityType.Form) {

			entityRename
					.setSourceFormDataSources(sourceEntity.selectNodes("./FormDataSources/FormDataSource").stream()
							.collect(Collectors.toMap(n -> n.getId(), n -> n.getName())));

			entityRename
					.setTargetFormDataSources(targetEntity.selectNodes("./FormDataSources/FormDataSource").stream()
							.collect(Collectors.toMap(n -> n.getId(), n -> n.getName())));

		}

		return entityRename;
	}

	/**
	 * Applies one entity's collected renames; modify catches its exceptions per entity.
	 */
	protected abstract void doModifyEntity(EntityRename entityRename) throws VTDException, IOException;

	/**
	 * Entity type used to look up entities in both models.
	 */
	protected abstract EntityType getSupportEntityType();

	/**
	 * Example: "a.b.Cust" with "app" gives "a.b.layers.app". An id without a dot is used whole.
	 * Other layers give "dravedor.erp.layers.<layer>" whatever the id.
	 */
	protected final String getJavaPackage(String entityId, String modifyLayer) {

		try {
			// Only the app, plg and ext layers build the package from the entity id. A null id
			// here fails inside the try and is rethrown as a RuntimeException naming it.
			if ("app".equals(modifyLayer) || "plg".equals(modifyLayer) || "ext".equals(modifyLayer)) {

				if (entityId.contains(".")) {
					entityId = entityId.substring(0, entityId.lastIndexOf("."));
				}

				return String.format("%s.layers.%s", entityId, modifyLayer);

			} else {

				return "dravedor.erp.layers." + modifyLayer;

			}
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取实体%s源码包错误", entityId), e);

		}

	}

	/**
	 * Asks the JDT service to rename a class. A failure is only logged as a warning, so one
	 * missing class does not stop the other renames.
	 */
	protected void renameEntityName(String packageName, String entityName, String destName) {

		try {
			JDTService server = JDTHandler.getServer();
			server.renameClass(packageName, entityName, destName);
		} catch (Exception e) {
			log.warn(String.format("【%s.%s】Java类名重命名【%s -> %s】失败", packageName, entityName, entityName, destName), e);
		}

	}

	/**
	 * Keeps the text after the last dot: "a.b.Cust" gives "Cust", and "Cust" stays as it is.
	 */
	protected String getSimpleName(String name) {
		if (name.contains(".")) {
			name = name.substring(name.lastIndexOf(".") + 1);
		}

		return name;
	}

	/**
	 * Maps the field's type attribute to a one-element array of dotted type signatures:
	 * "L<qualified name>;" for classes, "J" for long, "I" for int (used for Enum), "Z" for boolean
	 * and "[B" for a byte array. An unknown type gives an empty array, as does a Component field
	 * whose data type cannot be resolved.
	 */
	public String[] getTableFiledParameterType(GOTNode tableFiled, GOTModel sourceGOT) throws NavException {

		switch (tableFiled.getAttributeValue("type")) {
		case "String":
			return new String[] { "Ljava.lang.String;" };
		case "Decimal":
			return new String[] { "Ljava.math.BigDecimal;" };
		case "Long":
			return new String[] { "J" };
		case "Enum":
			return new String[] { "I" };
		case "Component":
			// A Component field's class comes from the DataType entity named by its Extends
			// property. For example, DataType "a.b.Money" in layer app with Extends value
			// "a.b.Money" gives "La.b.layers.app.datatypes.DataType_Money;".
			GOTProperty extendsProp = tableFiled.getProperty("Extends");
			if (extendsProp != null && StringUtils.isNotBlank(extendsProp.getRefEntityId())) {

				GOTEntity dateType = sourceGOT.getEntityById(EntityType.DataType, extendsProp.getRefEntityId());
				if (dateType != null) {

					String parameterType = getJavaPackage(dateType.getId(), dateType.getModifiedLayer())
							+ ".datatypes.DataType_" + getSimpleName(extendsProp.getValue());
					return new String[] { "L" + parameterType + ";" };

				}

			}

			break;

		case "Blob":
			return new String[] { "[B" };
		case "Clob":
			return new String[] { "Ljava.lang.String;" };
		case "Date":
			return new String[] { "Ljava.sql.Date;" };
		case "Time":
			return new String[] { "Ljava.sql.Time;" };
		case "DateTime":
			return new String[] { "Ljava.sql.Timestamp;" };
		case "Boolean":
			return new String[] { "Z" };
		}

		return new String[] {};
	}

	/**
	 * Builds an XPath that selects Property elements under form data source fields whose
	 * refentityid and refinnerid equal the given entity and node ids. The source model runs it,
	 * with entityId passed alongside.
	 */
	protected List<GOTProperty> getTableFieldRefInnerPropertys(String entityId, String nodeId, GOTModel sourceGOT)
			throws VTDException {

		String xpathExpression = String.format(
				"./FormDataSources/FormDataSource/FormDataSourceFields/FormDataSourceField/Properties/Property[@%s='%s' and @%s='%s']",
				GOTProperty.ATTRIBUTE_REFENTITYID, entityId, GOTProperty.ATTRIBUTE_REFINNERID, nodeId);

		return sourceGOT.getTableFieldRefPropertys(entityId, xpathExpression);

	}

}
