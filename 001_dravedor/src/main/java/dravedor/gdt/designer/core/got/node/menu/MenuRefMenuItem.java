/*
 * Tree node for a menu entry that refers to a menu item, deciding how drags onto it are handled. A
 * dropped Menu or MenuItem becomes a new MenuRefMenu or MenuRefMenuItem whose matching property
 * holds the dropped element's name. Any other element is copied and stamped with the current
 * layer. New nodes are inserted relative to the parent, and moves only swap places with MenuSub or
 * MenuSeperator elements.
 */
package dravedor.gdt.designer.core.got.node.menu;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import info.dravedor.got.tool.GOTHelp;

import org.dom4j.Element;
import org.eclipse.swt.events.MouseEvent;

public class MenuRefMenuItem extends Inner {
	@Override
	public Boolean isSibling(Element srcItem) {
		// Parents are compared by their serialized XML rather than by identity, and an element
		// without a parent is never a sibling.
		if(srcItem.getParent() == null||xml.getParent() == null)
			return false;
		if(srcItem.getParent().asXML().equals(xml.getParent().asXML())
				&&srcItem.getName().equals(xml.getName()))
			return true;
		else
			return false;
	}
	
	/*拖入Menu和MenuItem时，相应生成MenuRefMenu和MenuRefMenuItem，并将其Menu或MenuItem属性设置为被拖入节点的名称；
	 * 其他节点则复制后以当前层插入
	 * */
	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		
		if (src.getName().equals("Menu")) {
			NodeGOT node = super.doAccpDragNew("MenuRefMenu", ""); //拖放menu进来生成menurefmenu
			doAccpDragNewAfter(src, node.xml);
			return  node;
		} else if (src.getName().equals("MenuItem")) {
			NodeGOT node = super.doAccpDragNew("MenuRefMenuItem", ""); //拖放menuitem进来生成menurefmenuitem
			doAccpDragNewAfter(src, node.xml);
			return  node;
		}
		// The copy leaves the dragged element untouched, and both layer attributes receive the
		// layer reported by LayerService before NodeFactory wraps the copy.
		Element srcXML = src.createCopy();
		String lay = ((LayerService)ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		srcXML.addAttribute("createdLayer", lay);
		srcXML.addAttribute("modifiedLayer", lay);
		NodeGOT node = NodeFactory.getNode(srcXML);
		return node;
	}
	

	@Override
	public String validateAccpDragNew(Element srcItem) {
		srcItem.getName().equals("Menu");
		return "true";
	}
	
	/**
	 * Writes the dragged element's name attribute into the reference property that matches the new
	 * node's element name; any other element name leaves the node unchanged.
	 */
	private void doAccpDragNewAfter(Element src, Element node) {
		String fieldName = src.attributeValue("name");
		if (node.getName().equals("MenuRefMenu")) {
			GOTXMLHelper.setProperty(node, "Menu", fieldName, true);
		} else if (node.getName().equals("MenuRefMenuItem")) {
			GOTXMLHelper.setProperty(node, "MenuItem", fieldName, true);
		}
	}
	@Override
	public String getAccpDragNewInsertBase() {
		return "parent";
	}
	
	@Override
	public void doAfterDragDroped() {
		// After a drop, the MenuItem property element is passed through doAfterPropertyModified as
		// though it had been edited, and then setInnerUniqueName runs on this element.
		this.doAfterPropertyModified(GOTHelp.getPPAttElement(xml, "Name", "MenuItem"));
		this.setInnerUniqueName(xml);
	}

	@Override
	public String moveType(Element srcItem,MouseEvent event) {
		//只允许与MenuSub和MenuSeperator互换位置
		return (srcItem.getName().equals("MenuSub") || srcItem.getName().equals("MenuSeperator")) ? "switch" : "false";
	}
	
	
	
}
