/*
 * Fronts the designer's model operations. Entity lookups, reference tracing, saving, promoting and
 * per-type syncing go to GOTManager, EntityManager and helpers fetched from ObjectContainer on
 * each call. It keeps one piece of state of its own, the last serial issued per id prefix, so
 * getEntityId hands out fresh ids even before the new entity is saved. synchronizeColumnOrder
 * reorders a table's fields to follow the layer below, saves the result and returns it compressed.
 */
package dravedor.designer.services;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.tracing.ExtendsTraceHelp;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.gdt.designer.service.node.GOTEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 设计器的模型服务（LoadXmlCore.gotServices）：实体查询、新实体id、引用、提升、同步，以及安全模式
 */
public class GOTService {

	// 已发出的实体id序号，按id前缀
	private final Map<String, Integer> issuedIds = new HashMap<String, Integer>();

	public GOTEntity getEntity(String entityId) {
		return getGOTManager().getEntityNode(entityId);
	}

	public List<GOTEntity> getEntity(EntityType entityType) {
		return getGOTManager().getEntityNodes(entityType);
	}

	public List<String> getMenuOrder() {
		return getEntityManager().getMenuOrder();
	}

	public void saveMenuOrder(List<String> menuOrder) {
		getEntityManager().saveMenuOrder(menuOrder);
	}

	/**
	 * 节点的引用展开（逐级展开全部），XML
	 */
	public String getNodeExtends(String nodeType, String entityId, String innerId) {
		return ExtendsTraceHelp.getInstance().extendsTrace(nodeType, entityId, innerId, true);
	}

	/**
	 * 当前编辑范围中该类型的新实体id：[方案或插件.]类型码 + 层级 + 5位序号，序号接在已有和已发出的之后
	 */
	public synchronized String getEntityId(EntityType entityType) {
		String layer = LayerChainContext.getCurrentLayer();
		String namespace = "";
		// In app and ext the solution name prefixes the id, and in plg the plugin name does. Any
		// other layer gets no namespace.
		if ("app".equals(layer) || "ext".equals(layer)) {
			namespace = LayerChainContext.getCurrentSolutionName() + ".";
		} else if ("plg".equals(layer)) {
			namespace = LayerChainContext.getCurrentSolutionPluginName() + ".";
		}
		// Example: solution S, type code T and layer level 3 give the prefix "S.T3". An existing
		// "S.T300007" lifts the serial to 7, so the next id is "S.T300008".
		String prefix = namespace + ObjectContainer.getInstance(LayeredGOTEntityManager.class).getTypeCode(entityType)
				+ ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layer);
		int serial = issuedIds.getOrDefault(prefix, 0);
		for (GOTEntity entity : getEntity(entityType)) {
			String id = entity.getId();
			// Only ids with exactly five characters after the prefix count; ids of any other
			// length are ignored.
			if (id.startsWith(prefix) && id.length() == prefix.length() + 5) {
				serial = Math.max(serial, Integer.parseInt(id.substring(prefix.length())));
			}
		}
		// Recording the issued serial means two calls made before any save still get different
		// ids. The synchronized modifier keeps this read-and-update pair atomic across threads
		// within this instance.
		issuedIds.put(prefix, serial + 1);
		return prefix + String.format("%05d", serial + 1);
	}

	public String printRefGOT() {
		return getGOTManager().printRefEntitys().asXML();
	}

	public String saveEntity(String xml) {
		return getEntityManager().saveEntity(xml);
	}

	public String promoteEntity(String xml) {
		return getEntityManager().promoteEntity(xml);
	}

	/**
	 * 按下层的字段顺序排列当前编辑层的表的字段（本层新加的字段在后）并保存；返回gzip压缩的保存结果，失败时为Error节点
	 */
	public byte[] synchronizeColumnOrder(String tableName) throws IOException {
		String result;
		GOTEntity table = getGOTManager().getEntityNodeByName(EntityType.Table, tableName);
		// The lower-layer document is fetched only when the table exists; a null here leads to the
		// third error branch.
		String lowerXml = table == null ? null
				: ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingDocument(EntityType.Table,
						table.getId());
		if (table == null) {
			result = ProjectConst.ERROR("表不存在：" + tableName);
		} else if (!table.getModifiedLayer().equals(LayerChainContext.getCurrentLayer())) {
			result = ProjectConst.ERROR(String.format("表%s不在当前编辑层%s", tableName, LayerChainContext.getCurrentLayer()));
		} else if (lowerXml == null) {
			result = ProjectConst.ERROR(String.format("表%s在下层中不存在，无需同步字段顺序", tableName));
		} else {
			Element element = Dom4jUtils.parserElement(table.asXML());
			Element fields = element.element("TableFields");
			List<Element> ordered = new ArrayList<Element>();
			// The first pass takes fields in the lower layer's order, matched by id; lower fields
			// missing here are skipped.
			for (Object lowerField : Dom4jUtils.parserElement(lowerXml).selectNodes("./TableFields/TableField")) {
				Element field = (Element) fields.selectSingleNode(
						String.format("./TableField[@id='%s']", ((Element) lowerField).attributeValue("id")));
				if (field != null) {
					ordered.add(field);
				}
			}
			// The second pass appends fields found only in this layer, in their current order.
			// Example: lower A,B,C and current C,X,A give A,C,X.
			for (Object field : fields.elements("TableField")) {
				if (!ordered.contains(field)) {
					ordered.add((Element) field);
				}
			}
			// Removing and re-adding each field moves it to the end, so after the loop the fields
			// follow the ordered list. Any other children of TableFields end up before them.
			for (Element field : ordered) {
				fields.remove(field);
				fields.add(field);
			}
			result = getEntityManager().saveEntity(element.asXML());
		}
		// Error text and save results go through the same encoding and compression, so callers
		// must always decompress.
		return ZipUtil.compress(result.getBytes(StandardCharsets.UTF_8));
	}

	public List<String> getEditUsers(String layer, String app, String plg) {
		return ObjectContainer.getInstance(LayerService.class).getEditUsers(layer, app, plg);
	}

	public boolean isSafeMode() {
		return getGOTManager().hasSafeMode();
	}

	// 按类型同步全部实体（GOT树中类型目录的"同步"，方法名为sync加目录名）

	public String syncEnums() {
		return getEntityManager().syncEntitys(EntityType.Enum);
	}

	public String syncDataTypes() {
		return getEntityManager().syncEntitys(EntityType.DataType);
	}

	public String syncTables() {
		return getEntityManager().syncEntitys(EntityType.Table);
	}

	public String syncForms() {
		return getEntityManager().syncEntitys(EntityType.Form);
	}

	public String syncMenuItems() {
		return getEntityManager().syncEntitys(EntityType.MenuItem);
	}

	public String syncMenus() {
		return getEntityManager().syncEntitys(EntityType.Menu);
	}

	public String syncReports() {
		return getEntityManager().syncEntitys(EntityType.Report);
	}

	public String syncClasses() {
		return getEntityManager().syncEntitys(EntityType.Class);
	}

	private GOTManager getGOTManager() {
		return ObjectContainer.getInstance(GOTManager.class);
	}

	private EntityManager getEntityManager() {
		return ObjectContainer.getInstance(EntityManager.class);
	}
}
