// SKELETON
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.event.ValidationResultEvent;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.events.MouseEvent;

/**
 * GOT节点的编辑规则基类：包装一个dom4j节点及其解析器(resolver)定义。
 */
public abstract class NodeGOT {

	public Element xml;

	public ResolverNode resolverNode;

	public static Element gridRightMenuData;

	public static Element getEntity(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static boolean isEntity(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String getNextInnerId(Element entity) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String getNextInnerId(GOTNode entity) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static boolean canPromote(Element entity) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Element getContextMenu(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String allowDcEnter() {
		throw new UnsupportedOperationException("skeleton");
	}

	public String allowEdit() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Boolean allowNew() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Boolean autoEdit() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Boolean editOnCreate() {
		throw new UnsupportedOperationException("skeleton");
	}

	public String allowPropertyEdit(String propertyName) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String validateDelete() {
		throw new UnsupportedOperationException("skeleton");
	}

	public ValidationResultEvent validateProperty(Element property) {
		throw new UnsupportedOperationException("skeleton");
	}

	public ValidationResultEvent validatePropertyChanged(Element property) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void doAfterPropertyModified(Element property, String... args) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected void addRelation(Element property) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected void changeNameByProperty(Element property) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void doAfterNameModified(String oldName) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected List<Element> getRelationInEntity() {
		throw new UnsupportedOperationException("skeleton");
	}

	public List<String> getPropertyItemEditorArray(String propertyName, String fixedRegular, GOTNode innerNode) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setRefentityId(String refentityId) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void doBeforeInsert() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void doAfterInsert() {
		throw new UnsupportedOperationException("skeleton");
	}

	public String getInsertAt() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Element getInsertChildBefore(Element parent) {
		throw new UnsupportedOperationException("skeleton");
	}

	public NodeGOT getAccpDragNewNode(Element src) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected NodeGOT doAccpDragNew(String nodeName, String type) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String getAccpDragNewInsertBase() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void doAfterDragDroped() {
		throw new UnsupportedOperationException("skeleton");
	}

	public String validateAccpDragNew(Element srcItem) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String validateAccpDragMove(Element srcItem, MouseEvent event) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Boolean isSibling(Element srcItem) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String moveType(Element srcItem, MouseEvent event) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected void setInnerUniqueName(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected void setBrotherUniqueName(Element node) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected void setUnsaved() {
		throw new UnsupportedOperationException("skeleton");
	}
}
