/*
 * Container node that turns any element dropped onto it into a new ReportQuery under itself. The
 * dropped element's type attribute is passed to doAccpDragNew, and its name attribute becomes the
 * new node's Query property.
 */
package dravedor.gdt.designer.core.got.node.report;

import dravedor.gdt.designer.core.got.node.Branch;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import org.dom4j.Element;

public class ReportQueries extends Branch{
	/*拖入节点时生成ReportQuery，并将其Query属性设置为被拖入节点的名称
	 * */
	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		NodeGOT node = super.doAccpDragNew("ReportQuery", src.attributeValue("type")); //ReportQueries节点下接受查询的拖拽
		doAccpDragNewAfer(src, node.xml);
		return  node;
	}

	private void doAccpDragNewAfer(Element src, Element node) {
		String extendName = src.attributeValue("name");
		GOTXMLHelper.setProperty(node, "Query", extendName, true);
	}
	
	@Override
	public String getAccpDragNewInsertBase() {
		return "self";
	}
}
