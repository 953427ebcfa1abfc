package dravedor.gdt.designer.ui;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.LayerUpgradeService;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.EntityMethods;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.designer.utils.LayerJavaCode;
import info.dravedor.got.util.ComposeIMG;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AnalysisResultPage {



	private Shell shell;
	private static Logger log = Logger.getLogger(AnalysisResultPage.class);

	private Table detailTable;
	private Tree compareTree;

	private Tree propertyInfoTree;

	private Tree javaMethodTree;


	private LayerUpgradeService upgradeService = new LayerUpgradeService();

	private static Element structureXML;

	private CompareViewerSwitchingPane compareViewerPane;

	private SourceViewer javaCodeText;

	private Label tipInfo;

	private static Image addImage;
	private static Image deleteImage;
	private static Image difImage;
	private static Image orderImage;

	/**
	 * Static, so it is shared by every page. By default unchanged (Same) nodes are hidden.
	 */
	private static List<DisplayType> displayScope = new ArrayList<>(Arrays.asList(new DisplayType[]{DisplayType.Add, DisplayType.Dif, DisplayType.Delete}));

	private enum DisplayType{
		Add,
		Dif,
		Delete,
		Same
	}

	private void showCompareResult(TreeItem treeItem) {
		detailTable.removeAll();
		compareTree.removeAll();
		tipInfo.setText("");
		javaMethodTree.removeAll();
		javaCodeText.setDocument(new Document(""));
		compareViewerPane.setInput(null);

		propertyInfoTree.removeAll();

		String entityId = (String) treeItem.getData("entityId");

		// A blank entityId means the item is not a single entity. Column 0 is shown so rows can
		// name their entity, and it is hidden for a single entity because every row would repeat
		// the same name.
		if(StringUtils.isBlank(entityId)) {
			this.detailTable.getColumn(0).setWidth(200);
			buildDetailTable(treeItem);
			return;
		} else {
			this.detailTable.getColumn(0).setWidth(0);
		}

		//先填充详细信息表
		Map<String,List<Element>>  innerIds = new HashMap<>();
		Element result = (Element) treeItem.getData("result");

		//判断是否新增或删除实体
		boolean entityAddOrDelete = false;
		if(result != null) {//存在比对结果
			@SuppressWarnings("unchecked")
			List<Element> itemElements = result.elements();
			Optional<Element> op = itemElements.stream().filter(e -> {
				ModifyType modifyType = ModifyType.valueOf(e.attributeValue("modifyType"));
				if(modifyType != ModifyType.Entity_Add && modifyType != ModifyType.Entity_Delete) {
					return false;
				}
				return true;
			}).findFirst();
			if(op.isPresent()) {
				entityAddOrDelete = true;
			}
			for(Element itemElement : itemElements) {
				ModifyType modifyType = ModifyType.valueOf(itemElement.attributeValue("modifyType"));
				// Only entries whose type is in the current display scope get a table row.
				// Cannot-level entries are shown in red.
				if(!IsInDisplayScope(modifyType)) {
					continue;
				}

				TableItem rowItem = new TableItem(this.detailTable,0);
				rowItem.setText(0, treeItem.getText());
				rowItem.setText(1, modifyType.getLabel());
				rowItem.setText(2, itemElement.attributeValue("description"));

				String modifyLevel = itemElement.attributeValue("modifyLevel");

				if(ModifyLevel.valueOf(modifyLevel) == ModifyLevel.Cannot) {
					rowItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
				}

			}

			// Modify entries are grouped by innerId, or by nodeType when innerId is blank. Tree
			// nodes later look up their entries with the same key: their id, or their node type
			// when the id is blank. groupingBy throws NullPointerException if an entry has neither
			// attribute.
			innerIds = itemElements.stream().collect(Collectors.groupingBy(i -> {
				String innerId = i.attributeValue("innerId");
				if(StringUtils.isNotBlank(innerId)) {
					return innerId;
				} else {
					return i.attributeValue("nodeType");
				}
			}));
		}

		this.compareTree.setData(result);


		// The entity type comes from the parent item's text: everything before "(" is kept, then
		// "Classes" loses two characters and any other label loses one, so "Tables" becomes
		// "Table". The result must exactly match an EntityType constant, or valueOf throws
		// IllegalArgumentException.
		String entityTypes = treeItem.getParentItem().getText();
		if(entityTypes.contains("(")) {
			entityTypes = entityTypes.substring(0, entityTypes.indexOf("("));//Java方法实体的类型是Class(方法)
		}
		if(entityTypes.equals("Classes")) {
			entityTypes = entityTypes.substring(0, entityTypes.length() - 2);
		} else {
			entityTypes = entityTypes.substring(0, entityTypes.length() - 1);
		}
		EntityType entityType = EntityType.valueOf(entityTypes);

		GOTEntity sourceEntity = upgradeService.getSourceEntity(entityType,entityId);
		GOTEntity targetEntity = upgradeService.getTargetEntity(entityType,entityId);

		// The panels were cleared above, so an entity missing on both sides leaves them empty.
		if(sourceEntity == null && targetEntity == null) {
			return;
		}

		Element element = (Element) structureXML.selectSingleNode(entityType.getEntityTypeXPath());
		TreeItem entityItem = new TreeItem(this.compareTree,SWT.NONE);

		String sourceName = sourceEntity != null ? sourceEntity.getAttributeValue("name") : "";
		String targetName = targetEntity != null ? targetEntity.getAttributeValue("name") : "";
		// Only the part after the last dot is shown, so "a.b.Customer" displays as "Customer".
		if(sourceName.contains(".")) {
			sourceName = sourceName.substring(sourceName.lastIndexOf(".") + 1,sourceName.length());
		}
		if(targetName.contains(".")) {
			targetName = targetName.substring(targetName.lastIndexOf(".") + 1,targetName.length());
		}
		// The side with a name is used. Differing names show as "source -> target".
		if(StringUtils.isBlank(sourceName)) {
			entityItem.setText(targetName);
		}else if(StringUtils.isBlank(targetName)){
			entityItem.setText(sourceName);
		}else if(!sourceName.equals(targetName)){
			entityItem.setText(sourceName + " -> " + targetName);
		}else{
			entityItem.setText(sourceName);
		}

		// The check above guarantees that at least one side is non-null. The source side is
		// preferred.
		String nodeType = sourceEntity != null ? sourceEntity.getNodeType() : targetEntity.getNodeType();
		List<Element> modifyInfos = new ArrayList<>();
		if(innerIds.containsKey(entityId)) {
			modifyInfos = innerIds.get(entityId);
		}
		if(innerIds.containsKey(nodeType)) {
			modifyInfos.addAll(innerIds.get(nodeType));
		}

		// With no modify entries the plain type icon is used, such as "Table.png".
		if(modifyInfos.isEmpty()) {
			entityItem.setImage(Images.getIcon(String.format("%s.png", entityType.name())));
		}else {
			setTreeItemStyle(entityItem, modifyInfos);
		}

		entityItem.setData("id",entityId);
		entityItem.setData("nodeType",nodeType);
		entityItem.setData("SourceNode",sourceEntity);
		entityItem.setData("TargetNode",targetEntity);

		String createLyr = sourceEntity != null ? sourceEntity.getCreatedLayer() : targetEntity.getCreatedLayer();
		String modifyLyr = sourceEntity != null ? sourceEntity.getModifiedLayer() : targetEntity.getModifiedLayer();
		// getCreatedLayer must not return null here.
		if(!createLyr.equals(modifyLyr)) {//被改过的实体要加粗
			FontData fontData = this.compareTree.getFont().getFontData()[0]; // 获取Tree的字体
			fontData.setStyle(SWT.BOLD); // 设置字体样式为粗体
			entityItem.setFont(new Font(Display.getCurrent(), fontData)); // 设置新的字体给TreeItem
		}

		try {
			List<GOTProperty> propertys_s = sourceEntity != null ? sourceEntity.getPropertys() : new ArrayList<>();
			List<GOTProperty> propertys_t = targetEntity != null ? targetEntity.getPropertys() : new ArrayList<>();
			// A missing side is passed as an empty list. The flag is true when the entity exists
			// on one side only.
			buildTreeInfoTable(propertys_s, propertys_t,sourceEntity == null || targetEntity == null);

			@SuppressWarnings("unchecked")
			List<Element> childNode = element.elements();

			for(Element nodeXML : childNode) {
				compareChild(nodeXML, sourceEntity, targetEntity, entityItem, innerIds,entityAddOrDelete);
			}

		} catch (Exception e1) {
			log.error("单节点对比时出现异常", e1);
		}

		entityItem.setExpanded(true);

		this.compareTree.setSelection(entityItem);
		try {
			Map<String, String> attributes = sourceEntity != null ? sourceEntity.getAttributes() : targetEntity.getAttributes();
			setTipInfo(entityType.toString(), attributes);
		} catch (NavException e) {

		}

		// Only Table, Form and Class entities carry Java methods.
		if(!EntityType.Table.equals(entityType) && !EntityType.Form.equals(entityType) && !EntityType.Class.equals(entityType)) {
			this.javaMethodTree.removeAll();
			return;
		}
		Object entityMethodsObject = treeItem.getData("entityMethods");//放在数据中是为了缓存
		// Java content is loaded once per tree item and reused on later selections.
		if(entityMethodsObject == null || !(entityMethodsObject instanceof EntityMethods)) {
			EntityMethods entityMethods = new EntityMethods(sourceEntity, targetEntity, entityType);
			if(sourceEntity != null) {
				List<LayerJavaCode> sourceJavaCodes = upgradeService.getEntityJavaContent(sourceEntity,true);
				entityMethods.setSourceJavaCodes(sourceJavaCodes);
			}
			if(targetEntity != null) {
				List<LayerJavaCode> targetJavaCodes = upgradeService.getEntityJavaContent(targetEntity,false);
				entityMethods.setTargetJavaCodes(targetJavaCodes);
			}
			treeItem.setData("entityMethods", entityMethods);
		}

		buildJavaMethod();
	}

	/**
	 * Icon priority is add, then delete, then order, then difference. An item with both
	 * InnerNode_Add and InnerNode_Order gets the add icon.
	 */
	private void setTreeItemStyle(TreeItem treeItem,List<Element> modifyInfos) {

		List<ModifyType> modifyTypes = modifyInfos.stream().map(m -> ModifyType.valueOf(m.attributeValue("modifyType"))).collect(Collectors.toList());
		if(modifyTypes.contains(ModifyType.InnerNode_Add) || modifyTypes.contains(ModifyType.Entity_Add)) {
			treeItem.setImage(addImage);
		}else if(modifyTypes.contains(ModifyType.InnerNode_Delete) || modifyTypes.contains(ModifyType.Entity_Delete)) {
			treeItem.setImage(deleteImage);
		}else if(modifyTypes.contains(ModifyType.InnerNode_Order)) {
			treeItem.setImage(orderImage);
		}else {
			treeItem.setImage(difImage);
		}
	}

	/**
	 * Matches source children to target children by id, or by node type when the id is blank, and
	 * the first match wins. The matched keys go into ids so that the second loop adds only
	 * target-only nodes. Both sides must not be null together unless the child lists come back
	 * empty.
	 */
	private void compareChild(Element nodeXML,GOTNode sourceNode,GOTNode targetNode,TreeItem parentItem,Map<String,List<Element>>  innerIds,boolean showMust) throws VTDException{


		String xpath = nodeXML.getName();

		List<String> ids = new ArrayList<>();

		List<GOTNode> childNodes_s = sourceNode != null ? sourceNode.selectNodes(xpath) : new ArrayList<>();
		List<GOTNode> childNodes_t = targetNode != null ? targetNode.selectNodes(xpath) : new ArrayList<>();

		if(childNodes_s.isEmpty() && childNodes_t.isEmpty()) {
			return;
		}

		List<Element> childNodeXMLs = nodeXML.elements();

		for(GOTNode childNode_s : childNodes_s) {
			String id = childNode_s.getId();

			Optional<GOTNode> findFirst;
			if(StringUtils.isBlank(id)) {
				id = childNode_s.getNodeType();
				findFirst = childNodes_t.stream().filter(t -> t.getNodeType().equals(childNode_s.getNodeType())).findFirst();
			}else {
				findFirst = childNodes_t.stream().filter(t -> t.getId().equals(childNode_s.getId())).findFirst();
			}
			ids.add(id);


			GOTNode childNode_t = findFirst.isPresent() ? findFirst.get() : null;

			// The scope check covers the node's descendants too, so skipping a node here also
			// skips its whole subtree.
			if(!showMust && !isInScope(nodeXML, childNode_s, childNode_t,innerIds,id)) { //非必显时判断显示范围，如果范围之外还需要继续往下判断是否存在于范围内的子节点
				continue;
			}

			TreeItem nodeItem = new TreeItem(parentItem, SWT.NONE);

			nodeItem.setImage(ComposeIMG.drawImgDef(childNode_s));
			if(innerIds.containsKey(id)) {
				List<Element> itemElements = innerIds.get(id);
				// The node is shown in red if any of its entries cannot be modified.
				if(itemElements.stream().filter(i -> ModifyLevel.Cannot.name().equals(i.attributeValue("modifyLevel"))).findFirst().isPresent()) {
					nodeItem.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				}
				setTreeItemStyle(nodeItem, itemElements);
			}

			//被改过的节点加粗
			if(!childNode_s.getCreatedLayer().equals( childNode_s.getModifiedLayer())){
				FontData fontData = this.compareTree.getFont().getFontData()[0]; // 获取Tree的字体
				fontData.setStyle(SWT.BOLD); // 设置字体样式为粗体
				nodeItem.setFont(new Font(Display.getCurrent(), fontData)); // 设置新的字体给TreeItem
			}

			String sourceName = "";
			String targetName = "";
			// Form items are named as "type::name", for example "Button::btnOk".
			if(xpath.equals("FormItem")){
				sourceName = childNode_s.getAttributeValue("type") + "::" + childNode_s.getName();
				if(childNode_t != null){
					targetName = childNode_t.getAttributeValue("type") + "::" + childNode_t.getName();
				}
			} else {
				sourceName = childNode_s.getName();
				targetName = childNode_t != null ? childNode_t.getName() : "";
			}

			if(StringUtils.isBlank(sourceName)) {
				nodeItem.setText(targetName);
			}else if(StringUtils.isBlank(targetName)){
				nodeItem.setText(sourceName);
			}else if(!sourceName.equals(targetName)){
				nodeItem.setText(sourceName + " -> " + targetName);
			}else{
				nodeItem.setText(sourceName);
			}
			nodeItem.setData("id", id);
			nodeItem.setData("nodeType", childNode_s.getNodeType());
			nodeItem.setData("SourceNode", childNode_s);
			nodeItem.setData("TargetNode", childNode_t);



			// MenuSub nests inside itself, so it recurses once with the same definition and then
			// once per child definition. Children of TableIndex are always shown. FormItem
			// recurses only into nested FormItems, never into its child definitions.
			if(!xpath.equals("FormItem")) {
				if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
					compareChild(nodeXML, childNode_s, childNode_t, nodeItem, innerIds,showMust);
				}

				if(xpath.equals("TableIndex")) {
					for(Element childNodeXML : childNodeXMLs) {
						compareChild(childNodeXML, childNode_s, childNode_t, nodeItem, innerIds,true);
					}
				} else {
					for(Element childNodeXML : childNodeXMLs) {
						compareChild(childNodeXML, childNode_s, childNode_t, nodeItem, innerIds,showMust);
					}
				}
			}else {
				compareChild(nodeXML, childNode_s, childNode_t, nodeItem, innerIds,showMust);
			}
			nodeItem.setExpanded(true);
		}

		// These nodes exist only in the target, so SourceNode stays null and the icon and name
		// come from the target.
		for(GOTNode childNode_t : childNodes_t) {
			String id = childNode_t.getId();
			if(StringUtils.isBlank(id)) {
				id = childNode_t.getNodeType();
			}
			if(ids.contains(id)) {
				continue;
			}


			if(!showMust && !isInScope(nodeXML, childNode_t, null,innerIds,id)) {//非必显时判断显示范围，如果范围之外还需要继续往下判断是否存在于范围内的子节点
				continue;
			}

			TreeItem nodeItem = new TreeItem(parentItem, SWT.NONE);


			String targetName =  xpath.equals("FormItem") ? childNode_t.getAttributeValue("type") + "::" + childNode_t.getName() : childNode_t.getName();
			nodeItem.setText(targetName);
			nodeItem.setImage(ComposeIMG.drawImgDef(childNode_t));
			if(innerIds.containsKey(id)) {
				List<Element> itemElements = innerIds.get(id);
				if(itemElements.stream().filter(i -> ModifyLevel.Cannot.name().equals(i.attributeValue("modifyLevel"))).findFirst().isPresent()) {
					nodeItem.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				}
				setTreeItemStyle(nodeItem,itemElements);
			}


			//被改过的节点加粗
			if(!childNode_t.getCreatedLayer().equals( childNode_t.getModifiedLayer())){
				FontData fontData = this.compareTree.getFont().getFontData()[0]; // 获取Tree的字体
				fontData.setStyle(SWT.BOLD); // 设置字体样式为粗体
				nodeItem.setFont(new Font(Display.getCurrent(), fontData)); // 设置新的字体给TreeItem
			}


			nodeItem.setData("id", id);
			nodeItem.setData("nodeType", childNode_t.getNodeType());
			nodeItem.setData("SourceNode", null);
			nodeItem.setData("TargetNode", childNode_t);


			if(!xpath.equals("FormItem")) {

				if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
					compareChild(nodeXML, null, childNode_t, nodeItem, innerIds,showMust);
				}

				if(xpath.equals("TableIndex")) {
					for(Element childNodeXML : childNodeXMLs) {
						compareChild(childNodeXML, null, childNode_t, nodeItem, innerIds,true);
					}
				} else {
					for(Element childNodeXML : childNodeXMLs) {
						compareChild(childNodeXML, null, childNode_t, nodeItem, innerIds,showMust);
					}
				}
			}else {
				compareChild(nodeXML, null, childNode_t, nodeItem, innerIds,showMust);
			}
			nodeItem.setExpanded(true);
		}

	}


	/**
	 * Nodes whose definition type is Default are always kept. A leaf is kept only by its own
	 * modify entries. Any other node is also kept when a descendant qualifies. The node tested is
	 * childNode_s, which for target-only nodes is the target node with childNode_t null.
	 */
	private boolean isInScope(Element nodeXML,GOTNode childNode_s,GOTNode childNode_t,Map<String,List<Element>>  innerIds,String id) throws VTDException {
		String xpath = nodeXML.getName();

		//类型为Default的节点始终显示
		String type = nodeXML.attributeValue("type");
		if(StringUtils.isNotBlank(type) && "Default".equals(type)) {
			return true;
		}

		if(childNode_s.getChildNodeBFS(false).isEmpty()) {//子节点为空
			return IsInDisplayScope(innerIds, id);
		}else {
			if(IsInDisplayScope(innerIds, id)) {
				return true;
			}

			// For FormItem the nested-FormItem result is final. For MenuSub a miss falls through
			// to the child definitions.
			if(xpath.equals("FormItem")) {
				return hasEligibleChildNode(nodeXML, childNode_s, childNode_t,innerIds);
			}else if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
				if(hasEligibleChildNode(nodeXML, childNode_s, childNode_t,innerIds)) {
					return true;
				}
			}

			List<Element> childNodeXMLs = nodeXML.elements();
			for(Element childNodeXML : childNodeXMLs) {
				if(hasEligibleChildNode(childNodeXML, childNode_s, childNode_t,innerIds)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Depth-first search that returns true at the first source or target descendant, under this
	 * definition, that falls in the display scope.
	 */
	private boolean hasEligibleChildNode(Element nodeXML,GOTNode sourceNode,GOTNode targetNode,Map<String,List<Element>>  innerIds) throws VTDException {

		String xpath = nodeXML.getName();

		List<GOTNode> childNodes_s =  sourceNode != null ? sourceNode.selectNodes(xpath) : new ArrayList<>();
		List<GOTNode> childNodes_t =  targetNode !=null ? targetNode.selectNodes(xpath) : new ArrayList<>();

		if(childNodes_s.isEmpty() && childNodes_t.isEmpty()) {
			return false;
		}

		List<String> ids = new ArrayList<>();
		for(GOTNode childNode_s : childNodes_s) {
			String id = childNode_s.getId();
			if(childNode_s.getChildNodeBFS(false).isEmpty()) {
				if(IsInDisplayScope(innerIds, id)) {
					return true;
				}
			}
			else{
				if(IsInDisplayScope(innerIds, id)) {
					return true;
				}

				Optional<GOTNode> findFirst;
				List<Element> childNodeXMLs = nodeXML.elements();
				if(StringUtils.isBlank(id)) {
					ids.add(childNode_s.getNodeType());
					findFirst =  childNodes_t.stream().filter(t -> t.getNodeType().equals(childNode_s.getNodeType())).findFirst();
				}else {
					ids.add(id);
					findFirst = childNodes_t.stream().filter(t -> t.getId().equals(id)).findFirst();
				}
				GOTNode childNode_t = findFirst.isPresent() ? findFirst.get() : null;

				if(xpath.equals("FormItem")) {
					if(hasEligibleChildNode(nodeXML, childNode_s, childNode_t,innerIds)) {
						return true;
					}
					continue;
				}else if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
					if(hasEligibleChildNode(nodeXML, childNode_s, childNode_t,innerIds)) {
						return true;
					}
				}

				for(Element childNodeXML : childNodeXMLs) {
					if(hasEligibleChildNode(childNodeXML, childNode_s, childNode_t,innerIds)) {
						return true;
					}
				}
			}
		}

		for(GOTNode childNode_t : childNodes_t) {
			String id = childNode_t.getId();
			if(StringUtils.isBlank(id)) {
				id = childNode_t.getNodeType();
			}
			if(ids.contains(id)) {
				continue;
			}

			if(childNode_t.getChildNodeBFS(false).isEmpty()) {
				if(IsInDisplayScope(innerIds, id)) {
					return true;
				}
			}
			else{
				if(IsInDisplayScope(innerIds, id)) {
					return true;
				}

				List<Element> childNodeXMLs = nodeXML.elements();

				if(xpath.equals("FormItem")) {
					if(hasEligibleChildNode(nodeXML, null, childNode_t,innerIds)) {
						return true;
					}
					continue;
				}else if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
					if(hasEligibleChildNode(nodeXML, null, childNode_t,innerIds)) {
						return true;
					}
				}

				for(Element childNodeXML : childNodeXMLs) {
					if(hasEligibleChildNode(childNodeXML, null, childNode_t,innerIds)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * An id with modify entries qualifies if any entry's type is in scope. An id with no entries
	 * counts as unchanged and qualifies only when Same is in scope.
	 */
	private boolean IsInDisplayScope(Map<String,List<Element>>  innerIds, String id) {
		if(innerIds.containsKey(id)) {
			List<Element> modifyInfos = innerIds.get(id);
			List<ModifyType> modifyTypes = modifyInfos.stream().map(m -> ModifyType.valueOf(m.attributeValue("modifyType"))).collect(Collectors.toList());
			for(ModifyType modifyType : modifyTypes) {
				if(IsInDisplayScope(modifyType)) {
					return true;
				}
			}
		}else if(displayScope.contains(DisplayType.Same)) {
			return true;
		}


		return false;
	}

}
