/*
 * Single report query entry. An element dropped onto it creates another ReportQuery inserted
 * relative to the parent, whose Query property holds the dropped element's name and whose type
 * argument is taken from the dropped element. After a drop, the Query property is run through
 * doAfterPropertyModified.
 */
package dravedor.gdt.designer.core.got.node.report;

import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import org.dom4j.Element;

public class ReportQuery extends Inner {
	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		NodeGOT node = super.doAccpDragNew("ReportQuery", src.attributeValue("type")); //Querie节点下接受查询的拖拽
		doAccpDragNewAfer(src, node.xml);
		return  node;
	}
	
	private void doAccpDragNewAfer(Element src, Element node) {
		String extendName = src.attributeValue("name");
		GOTXMLHelper.setProperty(node, "Query", extendName, true);
	}
	
	@Override
	public void doAfterDragDroped() {
		this.doAfterPropertyModified(GOTHelper.getProperty(xml, "Query"));
	}
	
	@Override
	public String getAccpDragNewInsertBase() {
		return "parent";
	}
}
