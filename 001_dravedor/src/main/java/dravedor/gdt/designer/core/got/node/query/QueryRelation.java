/*
 * Relation branch of a query that reacts to property edits. After the inherited handling, setting
 * JoinMode to ExistJoin or NotExistJoin sets the Output property value of the parent element, the
 * query table, to "false".
 */
package dravedor.gdt.designer.core.got.node.query;

import dravedor.gdt.designer.core.got.node.Branch;

import info.dravedor.got.tool.GOTHelp;

import org.dom4j.Element;

public class QueryRelation extends Branch {
	/**
	 * JoinMode为ExistJoin或NotExistJoin时，将所属表的Output属性设为false
	 */
	@Override
	public void doAfterPropertyModified(Element property,String ... args) {
		super.doAfterPropertyModified(property, args);
		if(property.elementText("Name").equals("JoinMode") 
				&& (property.elementText("Value").equals("ExistJoin") || property.elementText("Value").equals("NotExistJoin"))){
			Element queryTable = xml.getParent();
			GOTHelp.getPPAttElement(queryTable, "Name", "Output").element("Value").setText("false");
		}
	}
}
