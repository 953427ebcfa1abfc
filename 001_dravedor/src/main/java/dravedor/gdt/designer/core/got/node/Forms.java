/*
 * A table dropped on the forms group becomes a new Form node, built by asking a fresh Form for its
 * drop result; the form's data source takes the table's last dotted name segment and the form's
 * next inner id.
 */
package dravedor.gdt.designer.core.got.node;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 窗体分组：拖入的表建立绑定该表的新窗体(同拖到窗体上)，其数据源以表的简名命名
 */
public class Forms extends Outer {

	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		NodeGOT form = NodeFactory.createNode("Form", "", "").getAccpDragNewNode(src);
		Element dataSource = form.xml.element("FormDataSources").element("FormDataSource");
		// The leading '.' keeps an undotted name whole, e.g. 'mod.Cust' and 'Cust' both give
		// 'Cust'.
		dataSource.addAttribute("name", StringUtils.substringAfterLast("." + src.attributeValue("name"), "."));
		dataSource.addAttribute("id", getNextInnerId(form.xml));
		return form;
	}

	@Override
	public String getAccpDragNewInsertBase() {
		return "self";
	}
}
