/*
 * Holds the parsed resolver document, loaded once on first use from the classpath, and turns its
 * Node elements into ResolverNode objects. Lookup matches by node name and Info/Type, with
 * fallbacks. Each call builds a new ResolverNode and attaches the NodeType element named by the
 * node's Info/NodeType.
 */
package dravedor.gdt.designer.core.resolvergot;

import dravedor.gdt.designer.service.node.GOTNode;

import java.io.InputStream;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 按节点名和类型取解析器节点定义；解析器为类路径上的/resolver/resolver.xml，首次使用时读入。
 */
public class ResolverNodeFactory {

	/**
	 * Only assigned inside the synchronized getResolver, which every lookup goes through.
	 */
	private static Element resolver;

	static synchronized Element getResolver() {
		if (resolver == null) {
			try (InputStream in = ResolverNodeFactory.class.getResourceAsStream("/resolver/resolver.xml")) {
				resolver = new SAXReader().read(in).getRootElement();
			} catch (DocumentException | java.io.IOException e) {
				// A read failure leaves resolver null, so the next call tries to load again.
				throw new IllegalStateException("读取解析器定义失败", e);
			}
		}
		return resolver;
	}

	/**
	 * 节点名为nodeName、Info/Type为type的定义；没有该type时取Type为Default的，再没有取第一个；没有该节点时为null
	 */
	@SuppressWarnings("unchecked")
	public static ResolverNode getResolverNode(String nodeName, String type) {
		Element first = null;
		Element byDefault = null;
		for (Element node : (List<Element>) getResolver().elements("Node")) {
			if (!node.attributeValue("name").equals(nodeName)) {
				continue;
			}
			String nodeType = node.element("Info").elementText("Type");
			// An exact type match returns at once; otherwise the first same-named node and the
			// first with Type Default are remembered. E.g. nodes typed Temp then Default with type
			// null give Default; with no Default, Temp.
			if (nodeType.equals(type)) {
				return resolverNode(node);
			}
			first = first == null ? node : first;
			byDefault = byDefault == null && nodeType.equals("Default") ? node : byDefault;
		}
		Element node = byDefault != null ? byDefault : first;
		return node == null ? null : resolverNode(node);
	}

	public static ResolverNode getRNodeByItem(GOTNode item) {
		return getResolverNode(item.getNodeType(), item.getAttributeValue("type"));
	}

	/**
	 * 新表自动字段等模板，name为Templates下的节点名
	 */
	public static Element getTemplates(String name) {
		return getResolver().element("Templates").element(name);
	}

	/**
	 * 属性表格的右键菜单
	 */
	public static Element getGridMenu() {
		return getResolver().element("GridMenu");
	}

	private static ResolverNode resolverNode(Element node) {
		// A name with no matching NodeType element gives a null nodeType.
		Element nodeType = (Element) getResolver().selectSingleNode(
				String.format("NodeType[@name='%s']", node.element("Info").elementText("NodeType")));
		return new ResolverNode(node, nodeType);
	}
}
