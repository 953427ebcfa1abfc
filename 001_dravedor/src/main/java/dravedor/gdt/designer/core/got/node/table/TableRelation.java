/*
 * Relation entry of a table that widens the candidates for its Table property, so the owning table
 * can be chosen as well. Candidates for any other property come straight from the inherited
 * lookup.
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.core.got.node.Inner;

import java.util.List;

public class TableRelation extends Inner{
	
	//Table属性的候选项中加入所属表的名称
	@Override
	public List<String> getPropertyItemEditorArray(String propertyName, String fixedRuglar, GOTNode baseXML) {
		if(propertyName.equals("Table")){
			List<String> _array = super.getPropertyItemEditorArray(propertyName, fixedRuglar, baseXML);
			// The name comes from the grandparent element; for example, a grandparent named Order
			// adds "Order" to the inherited list.
			_array.add(xml.getParent().getParent().attributeValue("name"));
			return _array;
		}
		return super.getPropertyItemEditorArray(propertyName, fixedRuglar, baseXML);
	}
}
