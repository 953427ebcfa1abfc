/*
 * Gives this Class element a name that no sibling Class element shares, by appending an increasing
 * counter to its original name until the name is unique.
 */
package dravedor.gdt.designer.core.got.node.classes;

import dravedor.gdt.designer.core.got.node.Entity;

import org.dom4j.Element;

public class Class2 extends Entity {
	private void setEntityUniqueName() {
		Element parent = xml.getParent();
		String origName = xml.attributeValue("name");
		String newName = origName;
		int suffix =1;
		String xpath = new StringBuilder("Class[@name='").append(newName).append("']").toString();
		// 名称重复时在原名称后追加序号
    	while (parent.selectNodes(xpath).size() > 1) {
    		newName = new StringBuilder(String.valueOf(origName)).append(suffix).toString();
    		// Writing the candidate name before re-querying lets this element count itself. With
    		// siblings Order and Order1, the name Order becomes Order1 (two matches), then Order2
    		// (one match).
    		xml.addAttribute("name", newName);
    		xpath = new StringBuilder("Class[@name='").append(newName).append("']").toString();
    		suffix ++;
    	}
    	xml.addAttribute("name", newName);
    }
}
