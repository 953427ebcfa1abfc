/*
 * Tree node for a submenu that holds menu entries and decides drag behaviour. A dropped Menu or
 * MenuItem becomes a MenuRefMenu or MenuRefMenuItem whose property names the dropped element,
 * while other elements are copied and stamped with the current layer. New nodes are inserted
 * relative to this node itself. Moves are allowed only within the same entity, and the modifier
 * keys choose between swapping and appending.
 */
package dravedor.gdt.designer.core.got.node.menu;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;

public class MenuSub extends Inner {

	@Override
	public Boolean isSibling(Element srcItem) {
		// An element with the same name counts as a sibling whether it shares this node's parent
		// or is a child of this submenu, and both tests compare serialized XML.
		if(srcItem.getParent() == null||xml.getParent() == null)
			return false;
		if((srcItem.getParent().asXML().equals(xml.getParent().asXML()) 
				||srcItem.getParent().asXML().equals(xml.asXML()))
				&&srcItem.getName().equals(xml.getName()))
			return true;
		else
			return false;
	}

	@Override
	public String validateAccpDragMove(Element srcItem, MouseEvent event) {
		//被拖拽的节点是当前节点的子节点时向下移动
		if(srcItem.getParent().asXML().equals(xml.asXML()))
			return "down";
		return "true";
	}

	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		if (src.getName().equals("Menu")) {
			NodeGOT node = super.doAccpDragNew("MenuRefMenu", "");
			doAccpDragNewAfter(src, node.xml);
			return  node;
		} else if (src.getName().equals("MenuItem")) {
			NodeGOT node = super.doAccpDragNew("MenuRefMenuItem", "");
			doAccpDragNewAfter(src, node.xml);
			return  node;
		}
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
		return "self";
	}

	@Override
	public String moveType(Element srcItem,MouseEvent event) {
		// The owning entities are compared by serialized XML, so a drag from another entity is
		// refused.
		if(!NodeGOT.getEntity(srcItem).asXML().equals(NodeGOT.getEntity(xml).asXML()))
			return "false";
		if(srcItem.getName().equals("MenuRefMenuItem")
				|| srcItem.getName().equals("MenuSeperator")){
			// The stateMask must equal SWT.SHIFT exactly to swap. With Shift alone a
			// MenuRefMenuItem or MenuSeperator swaps places, while no modifier or Shift plus Ctrl
			// appends it.
			return event.stateMask == SWT.SHIFT ? "switch" : "append";
		}
		else if(srcItem.getName().equals("MenuSub")){
			// Another MenuSub is appended only when exactly Ctrl is held; otherwise the move is
			// refused.
			return event.stateMask == SWT.CTRL ? "append":"false";
		}
		return "false";
	}
	
}
