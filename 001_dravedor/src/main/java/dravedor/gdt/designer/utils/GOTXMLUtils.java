package dravedor.gdt.designer.utils;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public abstract class GOTXMLUtils {
	/**
	 * 生成一个窗体数据源的虚拟字段元素
	 * 
	 * @param name
	 *            字段名称
	 * @param id
	 *            异常化标识
	 * @param layerName
	 *            创建图层
	 * @param type
	 *            字段类型
	 * @param refEntityId
	 *            关联实体引用标识
	 * @param refInnerId
	 *            关联节点引用标识
	 * @param fieldName
	 *            关联字段
	 * @return
	 */
	public static String createFormDataSourceField(String name, String id, String layerName, String type,
			String refEntityId, String refInnerId, String fieldName) {
		// These keys are the variable names the template reads, so a key must not be renamed on
		// one side only.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("id", id);
		params.put("layerName", layerName);
		params.put("type", type);
		params.put("refEntityId", refEntityId);
		params.put("refInnerId", refInnerId);
		params.put("fieldName", fieldName);
		// The template is loaded from this class's package folder on the classpath, e.g.
		// "/dravedor/gdt/designer/utils/FormDataSourceField.vm".
		final String className = GOTXMLUtils.class.getName();
		String path = "/" + className.replace('.', '/');
		String classpath = path;
		classpath = classpath.substring(0, classpath.lastIndexOf("/") + 1);
		String template = VelocityUtils.generateForClasspath(classpath + "FormDataSourceField.vm", params);
		return template;
	}

	/**
	 * 获取GOT元素节点扩展属性中定义的创建图层
	 * 
	 * @param element
	 * @return
	 */
	public static String getCreatedLayer(Element element) {
		return element.attributeValue("createdLayer");
	}

	/**
	 * 获取GOT元素节点扩展属性中定义的最后修改图层
	 * 
	 * @param element
	 * @return
	 */
	public static String getModifiedLayer(Element element) {
		return element.attributeValue("modifiedLayer");
	}

	/**
	 * 判断XML节点元素是否是GOT实体节点
	 * 
	 * @param node
	 * @return
	 */
	public static boolean isEntityElement(Element node) {
		// Any element with a version attribute counts as an entity element.
		if (node.attribute("version") != null) {
			return true;
		}
		return false;
	}

	/**
	 * 获取XML节点的实体元素
	 * 
	 * @param node
	 * @return
	 */
	public static Element getEntityElement(Element node) {
		// Walks up from the node itself and returns the first element whose tag is one of these
		// entity type names. Returns null if none is found up to the root, or if the node is null.
		List<String> entityTypes = Arrays.asList(EntityType.Enum.name(), EntityType.DataType.name(),
				EntityType.Table.name(), EntityType.Form.name(), EntityType.MenuItem.name(), EntityType.Menu.name(),
				EntityType.Class.name(), EntityType.Report.name());
		while (node != null) {
			if (entityTypes.contains(node.getName())) {
				return node;
			}
			node = node.getParent();
		}
		return null;
	}
}
