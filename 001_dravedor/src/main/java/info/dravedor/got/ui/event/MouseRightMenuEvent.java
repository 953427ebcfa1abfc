/*
 * Carries out the tree actions for one node, each as a method on an instance that holds the node's
 * XML element and its tree item. A typical action edits the element in place, records the change
 * through GotXmlDto, and calls the model service or entity manager for persistent work. It then
 * brings every open tree in line through FormDataSyn and reports in the panel's status text.
 * Failures are shown in alerts instead of being thrown, except for errors while reading
 * references.
 */
package info.dravedor.got.ui.event;

import com.ximpleware.NavException;

import dravedor.designer.got.EntityManager;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefEntity;
import dravedor.designer.got.RefInner;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.Entity;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.got.node.Outer;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.tool.RightKeyMethod;
import info.dravedor.got.tool.TreeOperationInfo;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.ui.TreeUiBean;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.NumCore;
import info.dravedor.got.util.TreeUIUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 树节点的动作(右键菜单和快捷键)：新窗口、新增、还原、同步、删除、方法、保存、引用。
 * element为树节点对应的节点(实体取自GotXmlDto，含未保存的修改；分组节点为只有名称的节点)。
 */
public class MouseRightMenuEvent {

	private static Logger log = Logger.getLogger(MouseRightMenuEvent.class);

	private final Element element;

	private final TreeItem treeItem;

	public MouseRightMenuEvent(Element element, TreeItem treeItem) {
		this.element = element;
		this.treeItem = treeItem;
	}

	/**
	 * 缩进格式的XML(不含声明)，不是XML时原样返回
	 */
	public static String formatXml(String xml) {
		// Any parse or write failure, including plain non-XML text, falls back to the input
		// unchanged. trim removes whitespace the writer leaves at either end.
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setSuppressDeclaration(true);
			StringWriter out = new StringWriter();
			new XMLWriter(out, format).write(DocumentHelper.parseText(xml));
			return out.toString().trim();
		} catch (Exception e) {
			return xml;
		}
	}

	/**
	 * 在新窗口中打开该节点；flag为true时打开全部未保存的实体
	 */
	public void openNewFrom(boolean flag) {
		new TreeUiBean(treeItem, flag);
	}

	/**
	 * 新增子节点：子节点的种类(解析器中的Child及其Type)多于一种时先选择；新实体取新的id。
	 * 新节点由当前层创建，名称唯一(空名称为"A_"加节点名)，所属实体为未保存
	 */
	@SuppressWarnings("unchecked")
	public void AddHandle() {
		NodeGOT parent = NodeFactory.getNode(element);
		if (parent.resolverNode == null || !parent.allowNew()) {
			ConfigComposite.configComposite.set_text_op_info("该节点不允许新增");
			return;
		}
		List<String> kinds = new ArrayList<String>();
		// Each option has the form childName:type, one per Type element under the child's Info in
		// the resolver definition. Example: a child Field with types A and B gives Field:A and
		// Field:B, so a selection dialog is needed.
		for (ResolverNode child : parent.resolverNode.getChildNodes()) {
			for (Element type : (List<Element>) child.getNode().getParent()
					.selectNodes(String.format("Node[@name='%s']/Info/Type", child.getName()))) {
				kinds.add(child.getName() + ":" + type.getText());
			}
		}
		// A single option is taken without asking. A null from the selector means the choice was
		// cancelled, and nothing is added.
		String kind = kinds.size() == 1 ? kinds.get(0) : GOTMessageDialog.typeSelector(kinds);
		if (kind == null) {
			return;
		}
		// The split is at the first colon, so the child name cannot contain a colon but the type
		// can.
		String name = kind.substring(0, kind.indexOf(':'));
		NodeGOT node = NodeFactory.createNode(name, kind.substring(kind.indexOf(':') + 1), "");
		boolean entity = NodeGOT.isEntity(node.xml);
		if (entity) {
			// The id is requested by entity type, so the child name must equal an EntityType
			// constant, otherwise valueOf throws.
			node.xml.addAttribute("id", LoadXmlCore.gotServices.getEntityId(EntityType.valueOf(name)));
		}
		// Only an existing but blank name attribute is filled in. A node without a name attribute
		// stays without one.
		if (node.xml.attribute("name") != null && StringUtils.isBlank(node.xml.attributeValue("name"))) {
			node.xml.addAttribute("name", "A_" + name);
		}
		node.doBeforeInsert();
		// The node goes before the child the node itself chooses. Failing that, it goes at the end
		// when insertAt is append, and otherwise it becomes the first child.
		Element before = node.getInsertChildBefore(element);
		if (before != null) {
			GOTHelp.insertChildBefore(element, before, node.xml);
		} else if ("append".equals(node.getInsertAt())) {
			element.add(node.xml);
		} else {
			element.elements().add(0, node.xml);
		}
		node.doAfterInsert();
		Integer index = null;
		// A new inner node marks its owning entity as changed. Its index is counted among siblings
		// other than Properties elements, which the tree does not show, so the index matches the
		// tree position. A new entity is registered instead and gets no index.
		if (!entity) {
			GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(node.xml));
			index = ((List<Element>) element.elements()).stream().filter(e -> !"Properties".equals(e.getName()))
					.collect(Collectors.toList()).indexOf(node.xml);
		} else {
			GotXmlDto.getInstance().addEntityElement(node.xml);
		}
		FormDataSyn.actionSyn(treeItem, node.xml, index, true);
		TreeUi treeUi = getTreeUi();
		// The new item is looked up by entity and element id in the clicked tree's map. When that
		// tree is not registered, nothing is selected or edited.
		TreeItem newItem = treeUi == null ? null : treeUi.itemsMap.get(NumCore.getTreeItemId(NodeGOT.getEntity(node.xml), node.xml));
		if (newItem != null) {
			newItem.getParent().setSelection(newItem);
			treeUi.loadTableValue(treeUi.getTable(), TreeUIUtil.getCurrentElement2(newItem), newItem);
			if (node.editOnCreate()) {
				FormDataSyn.treeItemEditor(newItem, NodeFactory.getNode(GotXmlDto.getInstance().getCurrentElement(newItem)), true, treeUi);
			}
		}
		ConfigComposite.configComposite.set_text_op_info("新增：" + node.xml.attributeValue("name"));
	}

	/**
	 * 放弃所属实体未保存的修改，恢复为已保存的版本；从未保存过的实体从树中去掉
	 */
	public void restoreNode() {
		Element entity = NodeGOT.getEntity(element);
		if (entity == null) {
			return;
		}
		String id = entity.attributeValue("id");
		// After GotXmlDto.saveEntity, a null service lookup means the entity has no saved version,
		// so its item is removed instead of reloaded.
		GotXmlDto.getInstance().saveEntity(id);
		if (LoadXmlCore.gotServices.getEntity(id) == null) {
			TreeItem entityItem = treeItem;
			// Walks up from the clicked item to the ancestor whose id data equals the entity id.
			// If none matches, null is passed on.
			while (entityItem != null && !id.equals(entityItem.getData("id"))) {
				entityItem = entityItem.getParentItem();
			}
			FormDataSyn.deleteTreeItem(entityItem, false);
			ConfigComposite.configComposite.setUnsavedText();
		} else {
			FormDataSyn.restore(id);
			FormDataSyn.setSaved(FormDataSyn.getEntityTreeItem(id));
		}
		ConfigComposite.configComposite.set_text_op_info("已恢复：" + entity.attributeValue("name"));
	}

	/**
	 * 同步：实体由其已保存的XML重新生成其他文件(Java代码等)；分组节点同步该类型的全部实体(GOTService.sync加分组名)
	 */
	public void syncNodes() {
		if (!NodeGOT.isEntity(element)) {
			Outer.sync(element);
			ConfigComposite.configComposite.set_text_op_info("同步完成：" + element.getName());
			return;
		}
		GOTEntity saved = LoadXmlCore.gotServices.getEntity(element.attributeValue("id"));
		// An unsaved entity gets a failure string in the same prefixed form as the manager's
		// result, so one branch reports both cases.
		String result = saved == null ? "false:尚未保存，无法同步"
				: ObjectContainer.getInstance(EntityManager.class).syncEntity(saved.asXML());
		if (Macros.INFO_TRUE.equals(result)) {
			// Generated files are saved only after a true result.
			JDTHandler.getServer().saveEntity();
			ConfigComposite.configComposite.set_text_op_info("同步成功：" + element.attributeValue("name"));
		} else {
			// The false prefix and its colon are stripped before the alert. Any other text is
			// shown as it is.
			GOTMessageDialog.alert(StringUtils.removeStart(result, Macros.INFO_FALSE + ":"));
		}
	}

	/**
	 * 删除节点(节点规则不允许时给出提示)；flag为true时先确认。实体从当前层删除，模型中换为下层的版本；
	 * 内部节点从所属实体中删除，实体为未保存
	 */
	public void deleteNodeCMI(boolean flag) {
		String allow = NodeFactory.getNode(element).validateDelete();
		if (!Macros.INFO_TRUE.equals(allow)) {
			// The message is the text after the first colon, so prefix:reason shows reason.
			// Without a colon, the default refusal text is used.
			String message = allow.contains(":") ? allow.substring(allow.indexOf(':') + 1) : "该节点不允许删除";
			TreeOperationInfo.addErrorInfo(message);
			ConfigComposite.configComposite.set_text_op_info(message);
			return;
		}
		if (flag && !MessageDialog.openConfirm(GOTMessageDialog.shell, "删除", "确定删除" + treeItem.getText() + "？")) {
			return;
		}
		// 删除后属性表格不再显示该节点
		Table table = getTreeUi().getTable();
		if (!NodeGOT.isEntity(element)) {
			// The owning entity is taken before the element is removed, then recorded as changed.
			Element entity = NodeGOT.getEntity(element);
			GOTXMLHelper.deleteNode(element);
			GotXmlDto.getInstance().updateEntityElement(entity);
			FormDataSyn.deleteTreeItem(treeItem, true);
			table.removeAll();
			return;
		}
		String id = element.attributeValue("id");
		GOTEntity saved = LoadXmlCore.gotServices.getEntity(id);
		// Only an entity with a saved version is deleted through the entity manager. One that was
		// never saved just has its pending copy dropped below.
		if (saved != null) {
			String result;
			try {
				result = ObjectContainer.getInstance(EntityManager.class).deleteEntity(saved.asXML());
			} catch (RuntimeException e) {
				// An exception becomes a false-prefixed result. It then takes the same alert path
				// and stops before any local state changes.
				result = Macros.INFO_FALSE + ":" + e.getMessage();
			}
			if (!Macros.INFO_TRUE.equals(result)) {
				GOTMessageDialog.alert(StringUtils.removeStart(result, Macros.INFO_FALSE + ":"));
				return;
			}
			JDTHandler.getServer().saveEntity();
		}
		GotXmlDto.getInstance().saveEntity(id);
		table.removeAll();
		// If the service still returns an entity for this id, its item is reloaded and marked
		// saved. Otherwise the item is removed.
		if (LoadXmlCore.gotServices.getEntity(id) == null) {
			FormDataSyn.deleteTreeItem(treeItem, false);
		} else {
			FormDataSyn.restore(id);
			FormDataSyn.setSaved(FormDataSyn.getEntityTreeItem(id));
		}
		ConfigComposite.configComposite.setUnsavedText();
		ConfigComposite.configComposite.set_text_op_info("已删除：" + element.attributeValue("name"));
	}

	/**
	 * 节点的方法窗口(RightKeyMethod)
	 */
	public void methodSet() {
		new RightKeyMethod(treeItem.getParent(), TreeUIUtil.getCurrentElement2(treeItem)).open();
	}

	/**
	 * 保存所属实体未保存的修改(flag为true时先按节点规则校验)：下层修改的实体提升到当前层，否则保存在当前层；
	 * XML及生成的代码由设计器服务写入，成功后实体为已保存
	 */
	public void saveHandle(boolean flag) {
		Element entity = NodeGOT.getEntity(element);
		String id = entity == null ? null : entity.attributeValue("id");
		if (id == null || !GotXmlDto.getInstance().ifInUnsaveMap(id)) {
			ConfigComposite.configComposite.set_text_op_info("没有需要保存的修改");
			return;
		}
		// Any saved attribute is removed from the element before it is validated and serialized.
		if (entity.attribute("saved") != null) {
			entity.remove(entity.attribute("saved"));
		}
		NodeGOT node = NodeFactory.getNode(entity);
		// Validation runs only when flag is set and the node is an Entity. Otherwise the step
		// counts as passed.
		String valid = flag && node instanceof Entity ? ((Entity) node).validateBeforePromote() : Macros.INFO_TRUE;
		if (!Macros.INFO_TRUE.equals(valid)) {
			GOTMessageDialog.alert(StringUtils.removeStart(valid, Macros.INFO_FALSE + ":"));
			return;
		}
		GOTEntity saved = LoadXmlCore.gotServices.getEntity(id);
		// Promotion needs a saved version that canPromote accepts. An entity with no saved version
		// is always saved plainly.
		boolean promote = saved != null && NodeGOT.canPromote(saved.toElement());
		try {
			String result = promote ? LoadXmlCore.gotServices.promoteEntity(entity.asXML())
					: LoadXmlCore.gotServices.saveEntity(entity.asXML());
			Element resultXml = Dom4jUtils.parserElement(result);
			// The service answers with XML. A root named Error carries the message, and the method
			// returns before the pending changes are cleared.
			if ("Error".equals(resultXml.getName())) {
				GOTMessageDialog.alert(resultXml.getText());
				return;
			}
			GotXmlDto.getInstance().saveEntity(id);
			if (promote) {
				// Promotion also passes the result XML and the layer in which the saved version
				// was modified.
				JDTHandler.getServer().promoteEntity(result, saved.getModifiedLayer());
			}
			JDTHandler.getServer().saveEntity();
		} catch (RuntimeException e) {
			log.error("保存" + id + "失败", e);
			GOTMessageDialog.alert(e);
			return;
		}
		FormDataSyn.refresh(id);
		FormDataSyn.setSaved(FormDataSyn.getEntityTreeItem(id));
		ConfigComposite.configComposite.set_text_op_info((promote ? "已提升：" : "已保存：") + entity.attributeValue("name"));
	}

	/**
	 * 引用列表：引用该节点(实体或内部节点)的属性所在的节点
	 */
	public void enterNodeRef() {
		GOTNode node = TreeUIUtil.getCurrentElement2(treeItem);
		if (node == null) {
			return;
		}
		GOTEntity entity = node.getEntity();
		// The node is the entity itself when their ids match. Entity-level references are then
		// read, otherwise the inner node's references.
		boolean isEntity = node.getId().equals(entity.getId());
		Element root = refNode(DocumentHelper.createElement("node"), node, entity, isEntity);
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entity.getId());
		RefInner refInner = refEntity == null || isEntity ? null : refEntity.getRefInner(node.getId());
		// Missing reference records give an empty list, so the dialog opens with only the root
		// entry.
		List<GOTProperty> properties = refEntity == null ? new ArrayList<GOTProperty>()
				: isEntity ? refEntity.getRefEntityPropertyList()
						: refInner == null ? new ArrayList<GOTProperty>() : refInner.getRefInnerPropertyList();
		try {
			for (GOTProperty property : properties) {
				GOTNode refNode = property.getGOTNode();
				GOTEntity refEntityNode = refNode.getEntity();
				// A referencing node with a null id is treated as an entity.
				Element ref = refNode(root.addElement("node"), refNode, refEntityNode, refNode.getId() == null || refNode.getId().equals(refEntityNode.getId()));
				// The property name is appended to each entry's name. For example, Order.Lines
				// with property Item becomes Order.Lines.Item.
				ref.addAttribute("name", ref.attributeValue("name") + "." + property.getName());
			}
		} catch (NavException e) {
			throw new IllegalStateException("读取引用属性错误", e);
		}
		GOTMessageDialog.showEnterNodeRef(root);
	}

	// showEnterNodeRef的node：name、nodeType、entityId、innerId
	private static Element refNode(Element ref, GOTNode node, GOTEntity entity, boolean isEntity) {
		ref.addAttribute("nodeType", node.getNodeType());
		ref.addAttribute("name", isEntity ? entity.getName() : entity.getName() + "." + node.getName());
		ref.addAttribute("entityId", entity.getId());
		// For an entity the value is null, and dom4j's addAttribute with a null value leaves the
		// attribute absent.
		ref.addAttribute("innerId", isEntity ? null : node.getId());
		return ref;
	}

	// 树节点所在的树
	private TreeUi getTreeUi() {
		// Matches by tree widget identity and returns null when the item's tree has no registered
		// controller.
		for (TreeUi treeUi : FormDataSyn.treeUis) {
			if (treeUi.getTree() == treeItem.getParent()) {
				return treeUi;
			}
		}
		return null;
	}
}
