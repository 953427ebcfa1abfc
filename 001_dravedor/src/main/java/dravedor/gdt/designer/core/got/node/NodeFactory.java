package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 按节点名或解析器的NodeType为dom4j节点选出NodeGOT子类；按解析器模板新建节点。
 */
public class NodeFactory {

	private static final String[] PACKAGES = { "", "classes.", "datatype.", "form.", "gotenum.", "map.", "menu.",
			"menuitem.", "query.", "report.", "table." };

	/**
	 * 节点类：本包及其子包中与节点同名的类(Class为Class2)；没有时按解析器的NodeType取Entity、Inner、Branch或Outer
	 */
	public static NodeGOT getNode(Element node) {
		String name = "Class".equals(node.getName()) ? "Class2" : node.getName();
		ResolverNode resolverNode = ResolverNode.getNode(node);
		NodeGOT nodeGOT = null;
		for (int i = 0; i < PACKAGES.length && nodeGOT == null; i++) {
			nodeGOT = newNode(NodeFactory.class.getPackage().getName() + "." + PACKAGES[i] + name);
		}
		if (nodeGOT == null) {
			String nodeType = resolverNode == null ? "outer" : resolverNode.getInfoValue("NodeType");
			nodeGOT = newNode(NodeFactory.class.getPackage().getName() + "." + StringUtils.capitalize(nodeType));
		}
		nodeGOT.xml = node;
		nodeGOT.resolverNode = resolverNode;
		return nodeGOT;
	}

	/**
	 * 新节点：xml不为空时由其生成，否则取解析器中name和type的模板；type不为空时为其type属性
	 */
	public static NodeGOT createNode(String nodeName, String type, String xml) {
		Element node = StringUtils.isNotBlank(xml) ? GOTXMLHelper.createElementByXMLString(xml)
				: ResolverNodeFactory.getResolverNode(nodeName, type).newElement();
		if (StringUtils.isNotBlank(type)) {
			node.addAttribute("type", type);
		}
		return getNode(node);
	}

	private static NodeGOT newNode(String className) {
		try {
			Class<?> nodeClass = Class.forName(className);
			return NodeGOT.class.isAssignableFrom(nodeClass) ? (NodeGOT) nodeClass.getDeclaredConstructor().newInstance() : null;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("创建节点类失败：" + className, e);
		}
	}
}
