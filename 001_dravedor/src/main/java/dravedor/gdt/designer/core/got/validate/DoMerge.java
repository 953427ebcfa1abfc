/*
 * Static command handlers for the model designer's merge, layer, solution and table-maintenance
 * actions. Each handler first checks the shared FormDataSyn state: treeUis must be non-empty, and
 * commands that read the selection also need currentTreeUi to be set. Most handlers only open a
 * dialog (MergeMatchingTips, MergeSaveAll, MergeCleanAllTable, LayerInfo or LayerInfoSoultion) and
 * pass it a mode. The others call LoadXmlCore services and show the result, renumber enum items in
 * place, or walk the form hierarchy to count how often each data-source field is used.
 * synchronizeColumnOrder sends a table name to the service and applies the returned XML through
 * rpc_synchronizeColumnOrder.
 */
package dravedor.gdt.designer.core.got.validate;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;
import dravedor.gdt.designer.service.node.GOTNode;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.LayerInfo;
import info.dravedor.got.tool.LayerInfoSoultion;
import info.dravedor.got.tool.MergeCleanAllTable;
import info.dravedor.got.tool.MergeMatchingTips;
import info.dravedor.got.tool.MergeSaveAll;
import info.dravedor.got.tool.TreeOperationInfo;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.TreeUIUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Has no fields, and every method is static, so all state lives in FormDataSyn, GotXmlDto and
 * LoadXmlCore.
 */
public class DoMerge
{
	/**
	 *  获取选中的实体节点（按id去重）
	 */
	private static List<GOTEntity> getSelectEntitys()
	{
		// The method returns this empty list when no model is open, no model is active or nothing
		// is selected, so callers test isEmpty rather than null.
		List<GOTEntity> entityNodes = new ArrayList<GOTEntity>();
		if (FormDataSyn.treeUis.isEmpty()) {
			return entityNodes;
		}
		if (FormDataSyn.currentTreeUi == null) { // 未选中模型
			return entityNodes;
		}

		Tree tree = FormDataSyn.currentTreeUi.getTree();
		TreeItem[] items = tree.getSelection();
		if (items.length <= 0) {
			return entityNodes;
		}

		for (TreeItem select : items) {
			// A tree item that maps to one entity carries that entity's id under the data key
			// elementEntityId. Group nodes carry none and are expanded below by their label.
			String elementEntityId = (String) select
					.getData("elementEntityId");
			if (StringUtils.isBlank(elementEntityId)) {
				String nodeName = select.getText();
				// A blank id on a node that TreeUIUtil does not treat as a UI node raises an
				// alert, but the loop goes on, so the other selected items are still collected.
				if (TreeUIUtil.isUINode(nodeName)) {
					// 枚举
					if (nodeName.equals("Enums") || nodeName.equals("GOT")) {
						entityNodes.addAll(GotXmlDto.getInstance()
								.getGOTEntityList(EntityType.Enum));
					}
					// Table
					if (nodeName.equals("Tables") || nodeName.equals("GOT")) {
						entityNodes.addAll(GotXmlDto.getInstance()
								.getGOTEntityList(EntityType.Table));
					}
					// DataType
					if (nodeName.equals("DataTypes") || nodeName.equals("GOT")) {
						entityNodes.addAll(GotXmlDto.getInstance()
								.getGOTEntityList(EntityType.DataType));
					}
					// Menus
					if (nodeName.equals("Menus") || nodeName.equals("GOT")) {
						entityNodes.addAll(GotXmlDto.getInstance()
								.getGOTEntityList(EntityType.Menu));
					}
					// MenusItem
					if (nodeName.equals("MenuItems") || nodeName.equals("GOT")) {
						entityNodes.addAll(GotXmlDto.getInstance()
								.getGOTEntityList(EntityType.MenuItem));
					}
					// Forms
					if (nodeName.equals("Forms") || nodeName.equals("GOT")) {
						entityNodes.addAll(GotXmlDto.getInstance()
								.getGOTEntityList(EntityType.Form));
					}
					// Reports
					if (nodeName.equals("Reports") || nodeName.equals("GOT")) {
						entityNodes.addAll(GotXmlDto.getInstance()
								.getGOTEntityList(EntityType.Report));
					}
					// Classes
					if (nodeName.equals("Classs") || nodeName.equals("Classes")
							|| nodeName.equals("GOT")) {
						entityNodes.addAll(GotXmlDto.getInstance()
								.getGOTEntityList(EntityType.Class));
					}
				} else {
					GOTMessageDialog.alert("不支持选中的节点:" + nodeName);
				}
			} else {
				entityNodes.add(GotXmlDto.getInstance().getGOTEntityById(
						elementEntityId));
			}
		}

		// Removes duplicates by id and keeps the order in which entities were first seen. toMap
		// keeps the first value on a collision (key1), and LinkedHashMap keeps insertion order. If
		// both the Tables group and one table T1 are selected, T1 appears once, at the place where
		// it was first added.
		List<GOTEntity> entityList = entityNodes
				.stream()
				.collect(
						Collectors.toMap(GOTNode::getId, e -> e, (key1, key2) -> key1, LinkedHashMap::new)).values().stream()
				.collect(Collectors.toList());
		return entityList;
	}
	
	/**
	 * 匹配提示
	 */
	public static void doMatchingTips(Button btn)
	{
		List<GOTEntity> selectEntitys = getSelectEntitys();
		if(selectEntitys.isEmpty()) {
			return;
		}
		MergeMatchingTips matchingTips = new MergeMatchingTips(GOTMessageDialog.shell, SWT.DIALOG_TRIM);
		// Opens in Validate mode; doMatching below opens the same dialog in Adjust mode, and that
		// mode is the only difference between the two commands.
		matchingTips.open(btn,selectEntitys,EntityValidateService.MergeMatching.Validate);
	}
	
	/**
	 * 匹配调整
	 */
	public static void doMatching(Button btn)
	{
		List<GOTEntity> selectEntitys = getSelectEntitys();
		if(selectEntitys.isEmpty()) {
			return;
		}
		MergeMatchingTips matchingTips = new MergeMatchingTips(GOTMessageDialog.shell, SWT.DIALOG_TRIM);
		matchingTips.open(btn,selectEntitys,EntityValidateService.MergeMatching.Adjust);
	}
	
	/**
	 * 保存全部已修改的
	 */
	public static void doSaveAll()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		MergeSaveAll mergeSaveAll = new MergeSaveAll(GOTMessageDialog.shell, SWT.DIALOG_TRIM);
		// Opens the same dialog as saveModifiedForm, which passes "Form" instead of "all".
		mergeSaveAll.open("all");
		
	}
	
	
	/**
	 * 引用GOT
	 */
	public static void refGOTPrint()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}

		// Starts empty. If the service call throws, the error is logged and alerted, and the log
		// dialog still opens with empty text.
		String result = "";
		try {
			result = LoadXmlCore.gotServices.printRefGOT();
		} catch (Exception e) {
			Logger.getLogger(DoMerge.class).error("", e);
			GOTMessageDialog.alert(e);
		}
		
		GOTMessageDialog.showXmlInfo(result, "日志打印");
	}
	
	
	/**
	 * 清理多余表
	 */
	public static void cleanSplithTable()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}

		Object result=null;
		try {
			result = LoadXmlCore.databaseServices.cleanSplithTable();
		} catch (Exception e) {
			Logger.getLogger(DoMerge.class).error("", e);
			GOTMessageDialog.alert(e);
			// Unlike refGOTPrint, a failure returns here, so no result dialog is shown.
			return;
		}
		
		// The service result is cast to a list of table names. The header holding the count ends
		// in a newline and each name adds another in front of it, so two tables A and B give the
		// header, a blank line, then A and B on separate lines.
		List<String> list=(List<String>)result;
		String str= "清理多余表："+list.size()+"个"+"\n";
		for(String tabl:list) {
			str=str+"\n"+tabl;
		}
		GOTMessageDialog.showXmlInfo(str, "清理多余表");
		
	}
	
	
	/**
	 * 修改DIM
	 */
	public static void modifyDim()
	{
		GOTMessageDialog.showModifyDim();
	}
	
	
	 /**
	 * 检查所有表
	 */
	public static void checkAllTable()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}

		if (FormDataSyn.currentTreeUi == null) { // 未选中模型
			return;
		}
		
		Tree tree = FormDataSyn.currentTreeUi.getTree();
		TreeItem[] items = tree.getSelection();
		// The dialog opens only when something is selected, but the selection is not passed to it.
		// This command passes true, and checkSelectTable passes false.
		if (items.length > 0) {
			
			MergeCleanAllTable allTable = new MergeCleanAllTable(GOTMessageDialog.shell, SWT.DIALOG_TRIM);
			allTable.open(true);
		}
		
	}
	
	
	 /**
	 * 检查选中的表
	 */
	public static void checkSelectTable()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}

		if (FormDataSyn.currentTreeUi == null) { // 未选中模型
			return;
		}
		
		Tree tree = FormDataSyn.currentTreeUi.getTree();
		TreeItem[] items = tree.getSelection();
		if (items.length > 0) {
			GOTNode selectedItem = TreeUIUtil.getCurrentElement2(items[0]);
			// Only the first selected item is checked. The dialog opens only when that item
			// resolves to a Table node; otherwise the user is asked to pick a saved Table.
			if(selectedItem!=null && selectedItem.getNodeType().equals("Table")) {
				MergeCleanAllTable allTable = new MergeCleanAllTable(GOTMessageDialog.shell, SWT.DIALOG_TRIM);
				allTable.open(false);
			}else {
				GOTMessageDialog.alert("请选择已保存的Table");
			}
		}
		
	}
	
	 /**
	 * 保存修改的表单
	 */
	public static void saveModifiedForm()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		MergeSaveAll mergeSaveAll = new MergeSaveAll(GOTMessageDialog.shell, SWT.DIALOG_TRIM);
		mergeSaveAll.open("Form");
		
	}
	
	
	/**
	 * 统计表单数据源字段被使用次数
	 */
	public static void checkFormDataSourceFieldRate() throws VTDException
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}

		if (FormDataSyn.currentTreeUi == null) { // 未选中模型
			return;
		}
		
		Tree tree = FormDataSyn.currentTreeUi.getTree();
		TreeItem[] items = tree.getSelection();
		// The report lines from each selected item are appended in selection order. Items of other
		// node types add nothing, and if the total is empty no dialog is shown.
		String result="";
		if (items.length > 0) {
			for (TreeItem treeItem : items) {
				GOTNode xml = TreeUIUtil.getCurrentElement2(treeItem);
				String qname = xml.getNodeType();
				// Each node type joins the descent at its own level, going Form, FormDataSources,
				// FormDataSource, FormDataSourceFields, then FormDataSourceField, where the actual
				// count happens.
				if(qname.equals("Form")) {
					result=result+checkFormDataSourceFieldRateByForm(xml);
				}else if(qname.equals("Forms")) {
					result=result+checkFormDataSourceFieldRateByForms(xml);
				}else if(qname.equals("FormDataSources")) {
					result=result+checkFormDataSourceFieldRateByFormDataSources(xml);
				}else if(qname.equals("FormDataSource")) {
					result=result+checkFormDataSourceFieldRateByFormDataSource(xml);
				}else if(qname.equals("FormDataSourceFields")) {
					result=result+checkFormDataSourceFieldRateByFormDataSourceFields(xml);
				}else if(qname.equals("FormDataSourceField")) {
					result=result+checkFormDataSourceFieldRateByFormDataSourceField(xml);
				}
				
			}
		}
		if(!result.equals("")) {
			GOTMessageDialog.info(result);
		}
		
	}
	
	
	/**
	 * 当前层
	 */
	public static void getCurrentLayer()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		// The seven layer and module commands differ only in the action string they pass to
		// LayerInfo.
		LayerInfo info=new LayerInfo(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"getCurrentLayer");
		info.open();
		
	}
	
	/**
	 * 创建层
	 */
	public static void createLayer()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfo info=new LayerInfo(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"createLayer");
		info.open();
		
	}
	
	/**
	 * 回收层
	 */
	public static void recycleLayer()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfo info=new LayerInfo(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"recycleLayer");
		info.open();
		
	}
	
	/**
	 * 打层
	 */
	public static void packLayer()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfo info=new LayerInfo(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"packLayer");
		info.open();
		
	}
	
	/**
	 * 导入模块
	 */
	public static void moduleImport()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfo info=new LayerInfo(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"moduleImport");
		info.open();
		
	}
	
	/**
	 * 导出模块
	 */
	public static void moduleExport()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfo info=new LayerInfo(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"moduleExport");
		info.open();
		
	}
	
	/**
	 * 删除模块
	 */
	public static void moduleDelete()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfo info=new LayerInfo(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"moduleDelete");
		info.open();
		
	}
	
	
	/**
	 * 打包解决方案
	 */
	public static void packSolution()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		// Each of the four solution commands passes its own method name as the action string to
		// LayerInfoSoultion.
		LayerInfoSoultion info=new LayerInfoSoultion(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"packSolution");
		info.open();
		
	}
	
	
	/**
	 * 用已打的层 创建解决方案
	 */
	public static void createSolution()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfoSoultion info=new LayerInfoSoultion(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"createSolution");
		info.open();
		
	}
	
	
	/**
	 * 打包增量解决方案
	 */
	public static void packSolutionExtension()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfoSoultion info=new LayerInfoSoultion(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"packSolutionExtension");
		info.open();
		
	}
	
	
	/**
	 * 用已打的层 创建增量值解决方案
	 */
	public static void createSolutionExtension()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		LayerInfoSoultion info=new LayerInfoSoultion(GOTMessageDialog.shell, SWT.DIALOG_TRIM,"createSolutionExtension");
		info.open();
		
	}
	
	
	/**
	 * 修复当前层创建的枚举数值
	 */
	public static void resetEnum()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}

		if (FormDataSyn.currentTreeUi == null) { // 未选中模型
			return;
		}

		// Set as soon as any enum is rewritten. It decides between the done and no-change messages
		// at the end, so an empty selection ends with the no-change alert.
		boolean changed = false;
		Tree tree = FormDataSyn.currentTreeUi.getTree();
		TreeItem[] items = tree.getSelection();

		// Only enums whose createdLayer attribute equals the current layer are touched. With no
		// current layer the method returns without any message.
		String currentLayer = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		if(StringUtils.isBlank(currentLayer))
		{
			return;
		}
		
		for (TreeItem selectedItem : items) {
			
			Element xml = GotXmlDto.getInstance().getCurrentElement(selectedItem);
			if (xml.getName().equals("Enum")) {
				String createdLayer = xml.attributeValue("createdLayer");
				if(currentLayer.equals(createdLayer))
				{
					// The item values must run 0, 1, 2 and so on in document order. This first
					// pass stops at the first mismatch: values 0, 1, 3 fail at the third item,
					// where 2 was expected, and that triggers a full rewrite.
					List<Element> enumItems = xml.elements("EnumItem");
					int i = 0;
					Boolean adjust = false;
					for (Element enumItem : enumItems) {
						String value = GOTHelper.getPropertyValue(enumItem, "Value");
						if (!value.equals(String.valueOf(i++))) {
							adjust = true;
							break;
						}
					}
					
					if (adjust) {

						// The counter is reset so the rewrite numbers from 0 again. The saved="0"
						// attribute and the later setUnSave call mark the enum as modified.
						i = 0;
						xml.addAttribute("saved", "0");
						changed = true;
						for (Element enumItem : enumItems) {
							Element valuePro = dravedor.gdt.designer.core.toolsgot.GOTHelper.getProperty(enumItem, "Value");
							// A Value property with no Value child element gets one created before
							// its text is set, so every item ends up with a numeric value.
							if(valuePro.element("Value")==null)
							{
								valuePro.addElement("Value");
							}
							valuePro.element("Value").setText(String.valueOf(i++));
						}	
						
						// The edited element is written back into GotXmlDto before the tree item
						// is flagged as unsaved.
						GotXmlDto.getInstance().updateEntityElement(xml);							
						FormDataSyn.setUnSave(selectedItem);
					}
				
				}
			}

		}

		if (changed) {
			GOTMessageDialog.info("已做调整");
		} else {
			GOTMessageDialog.alert("不需调整");
		}

	}
	
	/**
	 *  功能列表 同步字段顺序
	 */
	public static void synchronizeColumnOrder()
	{
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}

		if (FormDataSyn.currentTreeUi == null) { // 未选中模型
			return;
		}

		// Reads the selection from the tree of the active model.
		Tree tree = FormDataSyn.currentTreeUi.getTree();
		TreeItem[] items = tree.getSelection();
		if (items.length == 0) {
			GOTMessageDialog.alert("请选中Table");
			return;
		}
		// Only the first selected item is used, and its name is what the service receives.
		GOTNode selectedItem = TreeUIUtil.getCurrentElement2(items[0]);
		if (selectedItem.getNodeType().equals("Table")) {
			byte[] bytes = null;
			try {
				bytes = LoadXmlCore.gotServices.synchronizeColumnOrder(selectedItem.getName());
				// The service returns compressed bytes, which ZipUtil decompresses and which are
				// read as UTF-8 XML fragments. A failure in the call, the decompression or the
				// later processing lands in the catch, where it is logged and alerted.
				String result = new String(ZipUtil.decompress(bytes),StandardCharsets.UTF_8);
				rpc_synchronizeColumnOrder(result,items[0]);	
			} catch (Exception e) {
				Logger.getLogger(DoMerge.class).error("", e);
				GOTMessageDialog.alert(e);
			}


		} else {
			GOTMessageDialog.alert("请选中Table");
		}
		
	}
	

	/**
	 * 
	 * 同步字段顺序 服务调用
	 * @param result
	 * @param treeItem
	 */
	private static void rpc_synchronizeColumnOrder(String result, TreeItem treeItem) {
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		// 包装成单一根节点以便解析
		result = "<rootTemp>" + result + "</rootTemp>";
		Element xmlParent = GOTXMLHelper.createElementByXMLString(result);
		List<Element> list = xmlParent.elements();
		int total = list.size();
		String his = "";
		String info = "";
		boolean hasError = false;
		GOTEntity node = null;

		// 同一id出现多次时只保留最后一个
		for (int i = 0; i < total; i++) {
			Element xml = list.get(i);
			// An element is flagged del when a later sibling has the same id, so only the last
			// occurrence is processed. For ids A, B, A, only the first A is flagged. Elements
			// without an id attribute are never flagged.
			if (xml.attribute("id") != null) {
				String strId = xml.attributeValue("id");
				for (int j = i + 1; j < total; j++) {
					Element xmlCompare = list.get(j);
					if (xmlCompare.attribute("id") != null
							&& xmlCompare.attributeValue("id").equals(strId)) {
						xml.addAttribute("del", "true");
						break;
					}
				}
			}
		}

		for (Element r : list) {
			if (null != r.attribute("del")) {
				continue;
			}

			// Error entries add their text plus a restore hint to info and set hasError. They are
			// not tied to any node.
			if (r.getName().equals("Error")) {
				hasError = true;
				info += r.getText()
						+ "\n保存失败，应执行右键恢复，以防数据丢失\n";
			} else {
				// his holds processed ids joined with "$". Any id already in that list is
				// skipped.
				if ((his + "$").indexOf("$" + r.attributeValue("id") + "$") != -1) {
					continue;
				}

				his += "$" + r.attributeValue("id"); // 方便判断是否同一节点
				String nodeId = r.attributeValue("id");
				String qname = r.getName();

				// The element name picks the entity type. Names that getGOTNodeByQname does not
				// handle give null, which is alerted and skipped.
				node = getGOTNodeByQname(qname,nodeId);
				if (node == null) {
					GOTMessageDialog.alert("不存在id为" + nodeId
							+ "的节点，应新建");
					continue;
				}

				// Only nodes that have a tree item are reloaded, but every found node is still
				// listed as modified in the info text.
				TreeItem item = FormDataSyn.getTreeItrmByNode(node, null);
				if (item != null) {

					// 服务已保存：丢弃未保存的修改，实体从服务重新读取
					GotXmlDto.getInstance().saveEntity(nodeId);
					
					// Restores both the entity, by its id, and its tree item.
					FormDataSyn.restore(node.getEntity().getId());
					
					FormDataSyn.restore(item, null);
				}
				info += r.attributeValue("name") + ":"
						+ r.getName() + "  已修改 OK\n";

			}
		}

		// Success goes to the status text and the operation log even when some entries were
		// errors. The per-entry details are logged after this.
		ConfigComposite.configComposite
				.set_text_op_info(Macros.INFO_OPR_SUCCESS);

		TreeOperationInfo.addInfo("同步字段顺序" + Macros.INFO_OPR_SUCCESS);

		// The count includes Error and del elements. With more than one element, the tree item is
		// marked saved only if no entry failed.
		if (list.size() > 1) {

			TreeOperationInfo.addInfo("同步字段顺序" + info);
			if (!hasError) {
				FormDataSyn.setSaved(treeItem);
			}
		} else if (list.size() == 1) {
			Element error = list.get(0);
			if (error.getName().equals("Error")) {
				TreeOperationInfo.addErrorInfo(info);
			} else {

				FormDataSyn.setSaved(treeItem);
			}
		} else {
			GOTMessageDialog.alert("返回list.length()<1，异常");
		}
	
	}
	
	/**
	 * Maps a returned element name to the matching EntityType lookup in GotXmlDto. Any other name,
	 * including Map, returns null.
	 */
	private static GOTEntity getGOTNodeByQname(String qname,String nodeId)
	{
		if(qname.equals("Form")) {
			return GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Form, nodeId);
		}
		
		if(qname.equals("Table")) {
			return GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, nodeId);
		}
		
		if(qname.equals("DataType")) {
			return GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, nodeId);
		}
		
		if(qname.equals("MenuItem")) {
			return GotXmlDto.getInstance().getEntityByIdAndType(EntityType.MenuItem, nodeId);
		}
		
		if(qname.equals("Menu")) {
			return GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Menu, nodeId);
		}
		
		if(qname.equals("Enum")) {
			return GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Enum, nodeId);
		}
		
		if(qname.equals("Report")) {
			return GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Report, nodeId);
		}
		
		if(qname.equals("Map")) {
		}
		
		return null;
	}
	
	
	
	/**
	 * Joins the report lines of every Form child, in document order.
	 */
	private static String checkFormDataSourceFieldRateByForms(GOTNode forms) throws VTDException {
		String result="";
		List<GOTNode> elements = forms.selectNodes("Form");
		for (GOTNode form : elements) {
			result=result+checkFormDataSourceFieldRateByForm(form);
		}
		
		return result;
	}
	
	/**
	 * Returns an empty string when the form has no FormDataSources child.
	 */
	private static String checkFormDataSourceFieldRateByForm(GOTNode xml) throws VTDException {
		String result="";
		GOTNode datasources = xml.selectSingleNode("FormDataSources");
		if(datasources!=null) {
			result=result+checkFormDataSourceFieldRateByFormDataSources(datasources);
		}
		
		return result;
	}
	
	
	private static String checkFormDataSourceFieldRateByFormDataSources(GOTNode datasources) throws VTDException {
		String result="";
		List<GOTNode> elements = datasources.selectNodes("FormDataSource");
		for (GOTNode formdatasource : elements) {
			result=result+checkFormDataSourceFieldRateByFormDataSource(formdatasource);
		}
		
		return result;
	}
	
	
	/**
	 * Returns an empty string when the data source has no FormDataSourceFields child.
	 */
	private static String checkFormDataSourceFieldRateByFormDataSource(GOTNode formdatasource) throws VTDException {
		String result="";
		GOTNode datasourcefields = formdatasource.selectSingleNode("FormDataSourceFields");
		if(datasourcefields!=null) {
			result=result+checkFormDataSourceFieldRateByFormDataSourceFields(datasourcefields);
		}
		
		return result;
	}
	
	
	private static String checkFormDataSourceFieldRateByFormDataSourceFields(GOTNode datasourcefields) throws VTDException {
		String result="";
		List<GOTNode> elements = datasourcefields.selectNodes("FormDataSourceField");
		for (GOTNode formdatasourcefield : elements) {
			result=result+checkFormDataSourceFieldRateByFormDataSourceField(formdatasourcefield);
		}
		
		return result;
	}
	
	/**
	 * Counts FormItems in the form's FormDesign that bind this field: the XPath matches a Property
	 * whose refentityid and refinnerid equal those of the field's Field property and whose Value
	 * text equals the field's name. It then climbs from Value to Property to Properties to
	 * FormItem. The two double getParent calls rely on the fixed nesting Form, FormDataSources,
	 * FormDataSource, FormDataSourceFields, FormDataSourceField. A field Name in data source Cust
	 * that is used twice yields one line: Cust.Name, a tab, the used-label, a tab, 2, a tab, the
	 * times-label and a newline.
	 */
	private static String checkFormDataSourceFieldRateByFormDataSourceField(GOTNode formdatasourcefield) throws VTDException {
		String result="";
		GOTNode formdatasource = formdatasourcefield.getParent().getParent();
		GOTNode form = formdatasource.getParent().getParent();
		GOTNode formDesign = form.selectSingleNode("FormDesign");
		GOTProperty fieldPro = formdatasourcefield.getProperty("Field");
		String _refentityid = fieldPro.getRefEntityId();
		String _refinnerid = fieldPro.getRefInnerId();
		String xpath=".//FormItem/Properties/Property[@refentityid='"+_refentityid+"' and @refinnerid='"+_refinnerid+"']/Value[text()='"+formdatasourcefield.getName()+"']/../../..";
		List<GOTNode> properties = formDesign.selectNodes(xpath);
		result=formdatasource.getAttributeValue("name")+"."+formdatasourcefield.getAttributeValue("name")+"\t被使用\t"+properties.size()+"\t次\n";
		return result;
	}
	
	/**
	 * Builds a slash path from the root down. For each ancestor it puts the name attribute in
	 * front, or the element name when there is no name attribute. A null node means the first
	 * selected tree item. A Field named Qty under a Table named Order under an unnamed root GOT
	 * gives /GOT/Order/Qty.
	 */
	private static String getNodePosition(Tree tree,Element node) {
		Element tmp = null;
		if (node == null) {
			tmp = GotXmlDto.getInstance().getCurrentElement(tree.getSelection()[0]);
		} else {
			tmp = node;
		}

		String info = "";
		while (tmp != null) {
			String s = tmp.attribute("name") != null ? tmp
					.attributeValue("name") : tmp.getName();
			info = "/" + s + info;
			tmp = tmp.getParent();
		}

		return info;
	}
	
}
