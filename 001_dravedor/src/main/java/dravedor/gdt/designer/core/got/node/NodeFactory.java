/*
 * Maps a dom4j element to a NodeGOT subclass and wraps it. The class is looked up by element name
 * in this package and then its subpackages, with the resolver's NodeType as a fallback, and the
 * result is cached per name. It is then instantiated with the element and its resolver definition
 * attached. createNode first builds a new element from XML text or a resolver template, then wraps
 * it the same way.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 按节点名或解析器的NodeType为dom4j节点选出NodeGOT子类；按解析器模板新建节点。
 */
public class NodeFactory {

	/**
	 * Searched in this order, so a class in this package wins over same-named ones in subpackages;
	 * the empty entry is this package itself.
	 */
	private static final String[] PACKAGES = { "", "classes.", "datatype.", "form.", "gotenum.", "map.", "menu.",
			"menuitem.", "query.", "report.", "table." };

	/**
	 * 节点名对应的节点类
	 */
	private static final Map<String, Class<?>> NODE_CLASSES = new ConcurrentHashMap<String, Class<?>>();

	/**
	 * 节点类：本包及其子包中与节点同名的类(Class为Class2)；没有时按解析器的NodeType取Entity、Inner、Branch或Outer
	 */
	public static NodeGOT getNode(Element node) {
		ResolverNode resolverNode = ResolverNode.getNode(node);
		// The cache key is only the element name, so the first element seen with a name fixes the
		// class for every later one, whatever its type attribute.
		Class<?> nodeClass = NODE_CLASSES.computeIfAbsent(node.getName(), name -> {
			String className = "Class".equals(name) ? "Class2" : name;
			for (String pack : PACKAGES) {
				Class<?> found = findClass(NodeFactory.class.getPackage().getName() + "." + pack + className);
				if (found != null) {
					return found;
				}
			}
			// Without a resolver definition the fallback is Outer; otherwise NodeType is
			// capitalized, e.g. 'inner' gives Inner.
			String nodeType = resolverNode == null ? "outer" : resolverNode.getInfoValue("NodeType");
			return findClass(NodeFactory.class.getPackage().getName() + "." + StringUtils.capitalize(nodeType));
		});
		try {
			NodeGOT nodeGOT = (NodeGOT) nodeClass.getDeclaredConstructor().newInstance();
			nodeGOT.xml = node;
			nodeGOT.resolverNode = resolverNode;
			return nodeGOT;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("创建节点类失败：" + nodeClass, e);
		}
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

	private static Class<?> findClass(String className) {
		try {
			Class<?> nodeClass = Class.forName(className);
			return NodeGOT.class.isAssignableFrom(nodeClass) ? nodeClass : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
