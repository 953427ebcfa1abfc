/*
 * Handles mouse input on the property table of one TreeUi, where column 0 holds property names and
 * the other columns hold values. A double-click on a value cell checks the layer and the node's
 * edit permission, then opens an inline Text or Combo editor over the cell. Committing that editor
 * calls handle() for every tree item the row stands for. handle() writes the value into the
 * entity's XML, validates it, restores the old value on failure, and otherwise stores the entity
 * in GotXmlDto and refreshes dependent rows and tree items. A right-click builds a context menu
 * from NodeGOT.gridRightMenuData and dispatches on each entry's func attribute. Table rows carry
 * the data keys "treeItem", "treeItems", "batch", "entityId", "xpath" and "ifExtend", and the
 * shared flag first links the double-click path to the combo's Enter handling.
 */
package info.dravedor.got.ui.event;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.designer.core.LayerLevelManager;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.event.ValidationResult;
import dravedor.gdt.designer.core.event.ValidationResultEvent;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.help.GOTPPHelpUtil;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.TreeChineseLabel;
import info.dravedor.got.tool.TreeOperationInfo;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.ui.TreeUiBean;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.TreeUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Each instance serves the single TreeUi given to its constructor, and every action reads the
 * table's current selection rather than the clicked point.
 */
public class TableMouseEvent extends MouseAdapter {

	/**
	 * Source of the table, and of the loadTableValue call that refreshes it.
	 */
	public TreeUi treeUi;
	private Logger log = Logger.getLogger(TableMouseEvent.class);
	/**
	 * Holds the menu that was installed before the current one, so it can be disposed one
	 * right-click later.
	 */
	private Menu previousMenu;

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// The row comes from the selection, and the column comes from hit-testing each cell's
		// bounds against the click point.
		Table table = this.treeUi.getTable();
		int count = table.getSelectionCount();
		if (count == 0) {
			return;
		}
		TableItem item = table.getItem(table.getSelectionIndex()); // 第几行
		Point point = new Point(e.x, e.y);
		// A click outside every cell leaves tmpCol at 0, so it is ignored just like a click on the
		// name column.
		int tmpCol = 0;
		for (int i = 0; i < table.getColumnCount(); i++) {
			Rectangle rect = item.getBounds(i);
			if (rect.contains(point)) {
				tmpCol = i;
				break;
			}
		}
		final int selectCol = tmpCol; // 第几列
		// Column 0 shows property names, which are never editable.
		if (selectCol == 0) {
			return;
		}
		
		// Leaves first false while the editor is open, so the first Enter released in a combo
		// commits instead of only arming.
		if (this.first) {
			this.first = false;
		}
		try {
			// A VTDException from building the editor is only logged, and no editor appears.
			eidtTableItem(table, item, selectCol);
		} catch (VTDException e1) {
			log.error(e1);
		}

	}

	public void mouseDown(MouseEvent e) {
		// Button 3 is the right button, and each right-click replaces the table's menu with a
		// freshly built one.
		if (e.button == 3) {
			// GTK弹出的是右击之前设好的菜单：还没有菜单时(第一次右击)由这里弹出
			Menu oldMenu = this.treeUi.getTable().getMenu();
			// True when an earlier right-click already installed a menu, which GTK then pops up by
			// itself.
			boolean shown = oldMenu != null;
			Menu menu = new Menu(this.treeUi.getTable());
			// Each child element produces one push item, with its text taken from the label
			// attribute and its action chosen by the func attribute.
			List<Element> lists = NodeGOT.gridRightMenuData.elements();
			MenuItem enterRelation = null;
			for (final Element element : lists) {
				enterRelation = new MenuItem(menu, SWT.PUSH);
				enterRelation.setText(element.attributeValue("label"));
				enterRelation.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent arg0) {

					}

					public void widgetSelected(SelectionEvent event) {
						// Every action needs a selected row, because each one reads its data from
						// getSelection()[0].
						if (TableMouseEvent.this.treeUi.getTable().getSelectionCount() == 0) {
							return;
						}
						if (element.attributeValue("func").equals("showXML")) {
							String entityId = (String) TableMouseEvent.this.treeUi.getTable().getSelection()[0].getData("entityId");
							String xpath = (String) TableMouseEvent.this.treeUi.getTable().getSelection()[0].getData("xpath");
							String name = TableMouseEvent.this.treeUi.getTable().getSelection()[0].getText();
							GOTEntity entityNode = GotXmlDto.getInstance().getEntityById(entityId);
							if (entityNode == null) {
								return;
							}
							// Finds the Property under the row's stored xpath whose Name equals
							// the row text; the trailing /.. steps from Name up to the Property.
							Element property = (Element) entityNode.toElement().selectSingleNode(String.format("%s/Properties/Property/Name[text()='%s']/..", xpath, name));
							if (property == null) {
								return;
							}
							// Shows the Property's own XML, formatted, in an information dialog.
							GOTMessageDialog.showXmlInfo(MouseRightMenuEvent.formatXml(property.asXML()), "信息");
						} else if (element.attributeValue("func").equals("enterRelation")) {
							try {
								enterRelation();
							} catch (Exception e) {
								log.error("enterRelation时出现异常", e);
							}
						} else if (element.attributeValue("func").equals("enterNodeExtends")) {
							enterNodeExtends();
						} else if (element.attributeValue("func").equals("modifyExtends")) {
							modifyExtends();
						} else if (element.attributeValue("func").equals("help")) {
							help();
						}
					}
				});
			}
			// The new menu becomes the one shown on the next right-click on GTK.
			this.treeUi.getTable().setMenu(menu);
			// The menu set before this click may still pop up on GTK, so only the one before it is disposed.
			if (previousMenu != null && !previousMenu.isDisposed()) {
				previousMenu.dispose();
			}
			// Example: click 1 installs A and pops it by hand; click 2 installs B and remembers A;
			// click 3 installs C, disposes A and remembers B.
			previousMenu = oldMenu;
			// Only the first right-click, which had no installed menu, pops its menu explicitly.
			if (!shown) {
				menu.setVisible(true);
			}
		}
	}

	@Override
	public void mouseUp(MouseEvent e) {
		super.mouseUp(e);
	}

	public TableMouseEvent(TreeUi treeUi) {
		this.treeUi = treeUi;
	}

	/**
	 * Applies one edited value to one tree item's node. It writes the value first and then
	 * validates; failing validation restores oldStr and reports the messages. On success it runs
	 * the node's after-modify hook and stores the entity back.
	 */
	private void handle(TreeItem treeItem, String newStr, String oldStr, TableItem item) {
		try {
			// The Property is located by the name in column 0; name below reads the same column.
			String propertyName = item.getText(0);
			GOTNode innerNode = TreeUIUtil.getCurrentElement2(treeItem);
			GOTEntity entityNode = innerNode.getEntity();
			Element entity = entityNode.toElement();
			Element innerElement = (Element) entity.selectSingleNode(innerNode.getEntityXPath());
			Element propertyElement = (Element) innerElement.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", propertyName));
			String name = item.getText();
			// The value is written before validation because the validators receive the Property
			// element itself.
			propertyElement.element("Value").setText(newStr);

			String refentityId = propertyElement.attributeValue("refentityid");
			NodeGOT nodeGOT = NodeFactory.getNode(innerElement);
			// The node sees the Property's refentityid while validating, and it is reset to ""
			// after a successful change.
			nodeGOT.setRefentityId(refentityId);

			List<ValidationResult> array = null;
			// validatePropertyChanged runs only when validateProperty yields no result list; a
			// non-null list means the change is rejected.
			ValidationResultEvent resultEvent = nodeGOT.validateProperty(propertyElement);
			if (resultEvent != null) {
				array = resultEvent.results;
			}

			if (array == null) {
				resultEvent = nodeGOT.validatePropertyChanged(propertyElement);
				if (resultEvent != null) {
					array = resultEvent.results;
				}
			}

			if (array != null) {
				propertyElement.element("Value").setText(oldStr); // 恢复值
				// Messages are joined without separators after the property name, e.g. "Width: "
				// plus "must be positive" gives "Width: must be positive".
				String info1 = propertyElement.elementText("Name") + ": ";
				for (ValidationResult validation : array) {
					info1 += validation.errorMessage;
				}
				ConfigComposite.configComposite.set_text_op_info(info1);
				return;
			} else {
				nodeGOT.doAfterPropertyModified(propertyElement, oldStr);
				nodeGOT.setRefentityId("");
				// The updated entity is pushed back to GotXmlDto before the checks below read it
				// again.
				GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(nodeGOT.xml));
			}
			// Compares the value now stored, which doAfterPropertyModified may have changed, with
			// the old one; if they are equal, "not changed" is reported instead.
			if (!propertyElement.elementText("Value").equals(oldStr)) {
				ConfigComposite.configComposite.set_text_op_info(Macros.INFO_VALUE_MODIFIEDSUCCESS);
				if (!item.isDisposed()) {
					item.setText(1, newStr);
				}
				// The node is resolved again from the tree item, so it reflects the entity just
				// stored.
				GOTNode nodeTar = TreeUIUtil.getCurrentElement2(treeItem);

				if (name.equals("Extends")) {
					entityNode = nodeTar.getEntity();
					Element entityElement = entityNode.toElement();

					String label = TreeChineseLabel.commitProperties(nodeTar);//解决标签的更新

					// Renaming applies only to unsaved Table entities, to fields missing from the
					// saved entity, and to tree items whose text contains A_TableField.
					if (GotXmlDto.getInstance().ifInUnsaveMap(entityNode.getId()) && entityNode.getNodeType().equals("Table")) {
						if (checkIsNewItem(nodeTar.getId(), entityNode.getId()) && treeItem.getText().contains("A_TableField")) {
							if (newStr.contains(".")) {
								// Keeps the last dot segment, e.g. "ns.Order.code" becomes "code".
								String[] names = newStr.split("\\.");
								newStr = names[names.length - 1];
							}

							Element elementTar = (Element) entityElement.selectSingleNode(nodeTar.getEntityXPath());
							String newName = setUniqueName(newStr, elementTar);
							elementTar.addAttribute("name", newName);
							// Tree items and elements of nodes whose Properties reference this
							// field by innerid are renamed too.
							updateInnerItemName(entityElement, elementTar.attributeValue("id"), newName, label);
						}
					}
					GotXmlDto.getInstance().updateEntityElement(entityElement);
				} else if (name.equals("GroupType") && "Group".equals(((Element) propertyElement.getParent().getParent()).attributeValue("type"))) {
					if (!item.isDisposed()) {
						TableItem[] items = item.getParent().getItems();
						for (TableItem tableItem : items) {
							if (tableItem.getText().equals("Layout")) {
								String value = nodeTar.getProperty(name).getValue();
								tableItem.setText(1, value);
							}
						}
					} else {
						return;
					}
				} else if (name.equals("DataSource") && "FieldGroup".equals(((Element) propertyElement.getParent().getParent()).attributeValue("type"))) {
					if (!item.isDisposed()) {
						TableItem[] items = item.getParent().getItems();
						for (TableItem tableItem : items) {
							if (tableItem.getText().equals("FieldGroup")) {
								String value = nodeTar.getProperty(name).getValue();
								tableItem.setText(1, value);
							} else if (tableItem.getText().equals("Component")) {
								String value = nodeTar.getProperty(name).getValue();
								tableItem.setText(1, value);
							}
						}
					} else {
						return;
					}
				} else if (name.equals("Component") && "FieldGroup".equals(((Element) propertyElement.getParent().getParent()).attributeValue("type"))) {
					// Clears the children of this FieldGroup's tree item in every TreeUi, then
					// rebuilds one child per FormItem through FormDataSyn.actionSyn.
					String fgId = treeItem.getData("id").toString();
					for (TreeUi treeUi : FormDataSyn.treeUis) {
						TreeItem itemTar = treeUi.itemsMap.get(fgId);
						if (itemTar != null) {
							itemTar.removeAll();
						}
					}
					entityNode = nodeTar.getEntity();
					Element entityElement = entityNode.toElement();
					GotXmlDto.getInstance().updateEntityElement(entityElement);
					Element elementTar = (Element) entityElement.selectSingleNode(nodeTar.getEntityXPath());
					List<Element> elements = elementTar.elements("FormItem");
					for (int i = 0; i < elements.size(); i++) {
						FormDataSyn.actionSyn(treeItem, elements.get(i), null, true);
					}
				}

			} else {
				ConfigComposite.configComposite.set_text_op_info(Macros.INFO_VALUE_NOTCHANGED);
			}
		} catch (final Exception e) {
			Logger.getLogger(getClass()).error("", e);
			// The alert is queued with asyncExec, so it runs after the current event finishes.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					GOTMessageDialog.alert(e);
				}
			});
		}
	}

	/**
	 * Opens the entity a reference property points to and selects its target node. The attributes
	 * are checked in order: innerid targets a node in the same entity, refinnerid a node in
	 * another entity, and refentityid only another entity.
	 */
	public void enterRelation() throws VTDException {
		TableItem[] item = this.treeUi.getTable().getSelection();
		if (item.length == 0) {
			return;
		}

		String entityId = (String) this.treeUi.getTable().getSelection()[0].getData("entityId");
		String xpath = (String) this.treeUi.getTable().getSelection()[0].getData("xpath");
		GOTEntity entityNode = GotXmlDto.getInstance().getEntityById(entityId);

		if (entityNode == null) {
			return;
		}

		GOTNode innerNode = entityNode.selectSingleNode(xpath);
		GOTProperty selectedItem = innerNode.getProperty(item[0].getText());
		if (selectedItem == null) {
			return;
		}

		GOTEntity entity = null;
		String innerId = null;
		if (selectedItem.hasAttribute("innerid")) {
			innerId = selectedItem.getInnerId();
			entity = entityNode;
		} else if (selectedItem.hasAttribute("refinnerid")) {
			innerId = selectedItem.getRefInnerId();
			entity = GotXmlDto.getInstance().getEntityById(selectedItem.getRefEntityId());
		} else if (selectedItem.hasAttribute("refentityid")) {
			entity = GotXmlDto.getInstance().getEntityById(selectedItem.getRefEntityId());
			innerId = null;
		}

		if (entity == null) {
			return;
		}

		// Entities marked fixVisible="false" are never opened.
		if ("false".equals(entity.getAttributeValue("fixVisible"))) {
			return;
		}

		// 无法定位的实体
		if (!entity.getCreatedLayer().equals(((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer())) {
			if (entity.hasAttribute("visible") && entity.getAttributeValue("visible").equals("false")) {
				return;
			}
		}

		// Builds a tree view for the entity's tree item, then walks every root to expand it and
		// select innerId.
		TreeUiBean bean = new TreeUiBean(FormDataSyn.getTreeItrmByNode(entity, null), false);
		for (TreeItem rootItem : bean.tree.getItems()) {
			expendItems(rootItem, innerId, bean);
		}
	}

	/**
	 * Recursively expands item and every descendant. When innerId is non-empty and equals a node's
	 * id, it selects that item and loads its properties into the bean's table. The walk continues
	 * after a match, and a null or empty innerId only expands.
	 */
	public void expendItems(TreeItem item, String innerId, TreeUiBean bean) {
		item.setExpanded(true);
		if ((innerId != null) && !innerId.equals("")) {
			GOTNode element = TreeUIUtil.getCurrentElement2(item);
			if (innerId.equals(element.getId())) {
				item.getParent().setSelection(item);
				bean.treeUip.loadTableValue(bean.table, element, item);
			}
		}

		for (TreeItem temp : item.getItems()) {
			expendItems(temp, innerId, bean);
		}
	}

	public void enterNodeExtends() {
		// Relies on the menu handler having checked that a row is selected.
		TableItem itemTable = this.treeUi.getTable().getSelection()[0];
		// Batch rows stand for several tree items, so this action does nothing for them.
		if ("true".equals(itemTable.getData("batch"))) {
			return;
		}

		TreeItem treeItem = (TreeItem) itemTable.getData("treeItem");
		GOTNode item = TreeUIUtil.getCurrentElement2(treeItem);
		GOTEntity entity = item.getEntity();
		if (entity == null) {
			return;
		}

		String entityId = entity.getId();

		String innerId;
		// innerId is null when the selected node is the entity itself, and otherwise it is the
		// node's own id.
		if (entityId.equals(item.getId())) {
			innerId = null;
		} else {
			innerId = item.getId();
		}

		String result = "";
		try {
			// On a failing service call the error is logged and shown, and no result dialog
			// follows.
			result = LoadXmlCore.gotServices.getNodeExtends(item.getNodeType(), entityId, innerId);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("", e);
			GOTMessageDialog.alert(e);
			return;
		}
		rpc_result_getNodeRef(result);
	}

	private void rpc_result_getNodeRef(String result) {
		// A null result shows nothing; otherwise the XML string is parsed and shown in the
		// node-reference dialog.
		if (result != null) {
			Element xml = GOTXMLHelper.createElementByXMLString(result);
			GOTMessageDialog.showEnterNodeRef(xml);
		}
	}

	/**
	 * Works on the raw dom4j elements from GotXmlDto.getEntity. Only properties carrying
	 * refentityid, refinnerid or innerid are handled, and after the dialog the table is reloaded
	 * for the row's tree item.
	 */
	private void modifyExtends() {
		TableItem tableitem = this.treeUi.getTable().getSelection()[0];
		if ("true".equals(tableitem.getData("batch"))) {
			return;
		}

		String entityId = (String) tableitem.getData("entityId");
		String xpath = (String) tableitem.getData("xpath");
		Element entityNode = GotXmlDto.getInstance().getEntity(entityId);
		Element innerNode = (Element) entityNode.selectSingleNode(xpath);
		Element selectedItem = (Element) innerNode.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", tableitem.getText()));
		TreeItem node = (TreeItem) tableitem.getData("treeItem");
		if (selectedItem != null) {
			if ((selectedItem.attribute("refentityid") == null) && (selectedItem.attribute("refinnerid") == null) && (selectedItem.attribute("innerid") == null)) {
				return;
			}
			GOTMessageDialog.modifyExtendsDialog(selectedItem);
			GOTNode element1 = TreeUIUtil.getCurrentElement2(node);
			this.treeUi.loadTableValue(this.treeUi.getTable(), element1, node);
		}
	}

	private void help() {
		TableItem tableitem = this.treeUi.getTable().getSelection()[0];
		String entityId = (String) tableitem.getData("entityId");
		String xpath = (String) tableitem.getData("xpath");
		GOTEntity entity = GotXmlDto.getInstance().getEntityById(entityId);
		GOTNode innerNode;
		try {
			innerNode = entity.selectSingleNode(xpath);

			String propertyName = tableitem.getText();
			// The help path selects the Property by the node's type and the property name anywhere
			// in the help document.
			String path = String.format("//%s/Properties/Property/Name[text()='%s']/..", innerNode.getNodeType(), propertyName);

			String type = entity.getNodeType();

			// DataType entities use a combined key, e.g. a DataType entity whose type attribute is
			// Enum gives "DataType-Enum".
			if (type.equals("DataType")) {
				type = type + "-" + entity.getAttributeValue("type");
			}

			String xml = GOTPPHelpUtil.getPPHelpText(type, path, propertyName);
			GOTMessageDialog.showXmlInfo(xml, "帮助");
		} catch (VTDException e) {
			log.error(e);
		}
	}

	/**
	 * The checks run against the first tree item only, but a commit is applied to every tree item
	 * in the list.
	 */
	public void eidtTableItem(final Table table, final TableItem item, final int selectCol) throws VTDException {
		final String propertyName = item.getText(0);
		List<TreeItem> treeItems = new ArrayList<TreeItem>();
		// Batch rows keep a List of tree items under "treeItems", and single rows keep one item
		// under "treeItem".
		if ("true".equals(item.getData("batch"))) {
			treeItems = (List<TreeItem>) item.getData("treeItems");
		} else {
			treeItems.add((TreeItem) item.getData("treeItem"));
		}
		if (treeItems.isEmpty()) {
			return;
		}
		TreeItem treeItem = treeItems.get(0);
		GOTNode innerNode = TreeUIUtil.getCurrentElement2(treeItem);
		String currentLayer = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		// In the plg layer, nodes created at a layer level below 5 are read-only except the
		// Visible property of a FormItem. Example: level 3, FormItem, Visible is allowed; level 3,
		// FormItem, Width returns.
		if ("plg".equals(currentLayer)) {
			int nodeCreateLayerLevel = ((LayerLevelManager) ObjectContainer.getInstance(LayerLevelManager.class)).getLayerLevel(innerNode.getCreatedLayer());
			if ((nodeCreateLayerLevel < 5) && (!"FormItem".equals(innerNode.getName()) || !("Visible".equals(propertyName)))) {
				return;
			}
		}
		Element entityElement = innerNode.getEntity().toElement();
		Element innerElement = (Element) entityElement.selectSingleNode(innerNode.getEntityXPath());
		NodeGOT node = NodeFactory.getNode(innerElement);
		String allowInfo = node.allowPropertyEdit(propertyName);
		// INFO_TRUE allows the edit and INFO_FALSE refuses it silently; any other string is an
		// error text that gets logged and shown.
		if (!allowInfo.equals(Macros.INFO_TRUE)) {
			if (!allowInfo.equals(Macros.INFO_FALSE)) {
				TreeOperationInfo.addErrorInfo(allowInfo);
				ConfigComposite.configComposite.set_text_op_info(allowInfo);
			}
			return; // 不可操作 返回
		}
		String proType = node.resolverNode.getPropertyValue(propertyName, "Type");
		// For the Default property, the editor kind follows the node's type attribute instead of
		// the declared property Type.
		if ("Default".equals(propertyName)) {
			if ("TableField".equals(innerNode.getNodeType())) {
				String type = innerNode.getAttributeValue("type");
				if ("Boolean".equals(type)) {
					proType = "boolean";
				} else if ("Enum".equals(type)) {
					proType = "enum";
				}
			} else if ("FormItem".equals(innerNode.getNodeType())) {
				String type = innerNode.getAttributeValue("type");
				if ("BooleanEditor".equals(type)) {
					proType = "boolean";
				} else if ("EnumEditor".equals(type)) {
					proType = "enum";
				}
			}
		}

		// Choice-like types and DataMethod get a combo, sorted by natural string order, while
		// every other type gets a text field; a null choice list opens no editor.
		if ((proType.equals("enum")) || (proType.equals("comboBox")) || (proType.equals("boolean")) || propertyName.equals("DataMethod")) {

			List<String> array = node.getPropertyItemEditorArray(propertyName, "", innerNode);
			if (array == null) {
				return;
			}
			Collections.sort(array);
			comboEdit(table, item, selectCol, treeItems, array);
		} else {
			textEdit(table, item, selectCol, treeItems);

		}

	}

	/**
	 * Shared with the combo's Enter handler, which commits only while first is false and otherwise
	 * just sets it false; closing an editor sets it back to true.
	 */
	public boolean first = true;

	/**
	 * Keeps, in their original order, the entries whose whole text or last dot segment starts with
	 * the trimmed tar, ignoring case; empty entries are always kept. Example: ["", "a.b.Name",
	 * "Number", "code"] with "n" gives ["", "a.b.Name", "Number"].
	 */
	public String[] selectItems(String[] strs, String tar) {

		tar = tar.trim();
		List<String> lists = new ArrayList<String>();
		for (String temp : strs) {
			String last = "";
			if (temp.contains(".")) {
				String[] name = temp.split("\\.");
				last = name[name.length - 1];
			}
			if (temp.toLowerCase().startsWith(tar.toLowerCase()) || temp.equals("") || last.toLowerCase().startsWith(tar.toLowerCase())) {
				lists.add(temp);
			}
		}
		return lists.toArray(new String[lists.size()]);
	}

	/**
	 * 文本编辑框
	 * 
	 * @param table
	 * @param item
	 * @param selectCol
	 * @throws NavException
	 */
	public void textEdit(final Table table, final TableItem item, final int selectCol, final List<TreeItem> treeItems) throws NavException {
		// The selection index is captured so the row can be selected again after the editor is
		// disposed.
		final int selectionIndex = table.getSelectionIndex();
		final String propertyName = item.getText(0);

		// DisplayStyle is edited in a dialog, once per tree item, starting from the row's shown
		// value; a cancel (null) or an unchanged value stops the whole loop.
		if ("DisplayStyle".equals(propertyName)) {
			for (TreeItem treeitem : treeItems) {
				GOTNode innerNode = TreeUIUtil.getCurrentElement2(treeitem);
				GOTEntity entityNode = innerNode.getEntity();
				Element entity = entityNode.toElement();
				Element innerElement = (Element) entity.selectSingleNode(innerNode.getEntityXPath());
				Element propertyElement = (Element) innerElement.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", propertyName));

				String orgText = item.getText(1);
				String aValue = GOTMessageDialog.displayStyleDialog(orgText, innerNode.getNodeType(), innerNode.getAttributeValue("type"));
				if (aValue == null) {
					return;
				}

				if (aValue.equals(orgText)) {
					return;
				}

				propertyElement.element("Value").setText(aValue);
				GotXmlDto.getInstance().updateEntityElement(entity);
				FormDataSyn.restore(treeitem, null);
			}
			return;
		}

		final TableEditor editor = new TableEditor(table);
		Control oldEditor = editor.getEditor();
		if (oldEditor != null) {
			oldEditor.dispose();
		}
		final Text changeItemText = new Text(table, SWT.NONE);
		// Disposing the Text also disposes its TableEditor, so every path that closes the field
		// cleans up both.
		changeItemText.addDisposeListener(event -> editor.dispose());
		changeItemText.computeSize(SWT.DEFAULT, table.getItemHeight());
		editor.grabHorizontal = true;
		editor.minimumHeight = changeItemText.getSize().y;
		editor.minimumWidth = changeItemText.getSize().x;

		editor.setEditor(changeItemText, item, selectCol);

		String labelText = item.getText(selectCol);
		// Rows marked ifExtend start with an empty field; leaving it empty counts as unchanged.
		if ((Boolean) item.getData("ifExtend")) {
			labelText = "";
		}
		changeItemText.setFont(item.getFont());
		changeItemText.setText(labelText);
		changeItemText.forceFocus();
		changeItemText.selectAll();

		// 文本编辑框失去焦点时就应当确定值
		changeItemText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				Control defaultEditor = editor.getEditor();
				editor.setEditor(defaultEditor, item, selectCol);
				String cT = changeItemText.getText();
				String iT = item.getText(selectCol);
				// Unchanged when the text matches the cell, or when it is empty on an ifExtend
				// row.
				if (cT.equals(iT) || ((Boolean) item.getData("ifExtend") && cT.equals(""))) {
					ConfigComposite.configComposite.set_text_op_info(Macros.INFO_VALUE_NOTCHANGED);
					item.setText(selectCol, item.getText(selectCol));
				} else {
					String newValue = changeItemText.getText();
					String oldValue = item.getText(selectCol);
					// oldValue is read once before the loop, so every tree item is validated
					// against the cell's text from before the edit.
					for (TreeItem treeItem : treeItems) {
						handle(treeItem, newValue, oldValue, item);
					}
					// After all items are handled, FormDataSyn.restore runs for the first tree
					// item only.
					FormDataSyn.restore(treeItems.get(0), null);
				}
				// Losing focus is the only commit path; Enter reaches it by moving the focus to
				// the table.
				changeItemText.dispose();
				table.select(selectionIndex);
				first = true;
			}
		});

		changeItemText.addKeyListener(new KeyAdapter() {
			// Per editor: the first Enter released only arms it, and the second moves the focus
			// away, which commits. Example: type "10", Enter, Enter commits "10".
			private boolean entryKeyIn = false;

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					if (entryKeyIn) {
						table.forceFocus();
					} else {
						entryKeyIn = true;
					}
				}
			}
		});
	}

	/**
	 * 下拉框编辑
	 * 
	 * @param table
	 * @param item
	 * @param selectCol
	 * @throws NavException
	 */
	public void comboEdit(final Table table, final TableItem item, final int selectCol, final List<TreeItem> treeitems, List<String> array) throws NavException {
		// The selection index is captured so the row can be reselected after the combo closes.
		final int selectionIndex = table.getSelectionIndex();
		final String propertyName = item.getText(0);

		// AttachmentFileType is chosen in a dialog per tree item; a cancel or an unchanged value
		// stops the loop, and restore gets the node resolved again after the update.
		if ("AttachmentFileType".equals(propertyName)) {
			for (TreeItem treeitem : treeitems) {
				GOTNode innerNode = TreeUIUtil.getCurrentElement2(treeitem);
				GOTEntity entityNode = innerNode.getEntity();
				Element entity = entityNode.toElement();
				Element innerElement = (Element) entity.selectSingleNode(innerNode.getEntityXPath());
				Element propertyElement = (Element) innerElement.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", propertyName));

				String aValue = GOTMessageDialog.fileTypeSelect(item.getText(selectCol));
				String orgText = item.getText(1);
				if (aValue == null) {
					return;
				}
				if (aValue.equals(orgText)) {
					return;
				}

				propertyElement.element("Value").setText(aValue);
				GotXmlDto.getInstance().updateEntityElement(entity);
				innerNode = TreeUIUtil.getCurrentElement2(treeitem);
				FormDataSyn.restore(treeitem, innerNode);
			}
			return;
		}
		// Makes sure exactly one leading empty option exists for clearing the value, e.g.
		// ["a","b"] becomes ["", "a", "b"] and [] becomes [""].
		if (array.size() < 1) {
			array.add(0, ""); // add a null string in order to clean old value.
		} else if (!array.get(0).equals("")) {
			array.add(0, "");
		}
		// The full option list is kept apart from the filtered items shown while typing.
		final String[] comItem = array.toArray(new String[array.size()]);
		// Only text equal to one of the items is accepted. Any other text counts as unchanged.
		final List<String> allComItems = Arrays.asList(comItem);
		final TableEditor editor = new TableEditor(table);
		Control oldEditor = editor.getEditor();
		if (oldEditor != null) {
			oldEditor.dispose();
		}
		final Combo comOptionValue = new Combo(table, SWT.BORDER);
		comOptionValue.addDisposeListener(event -> editor.dispose());
		comOptionValue.setFont(table.getFont());
		comOptionValue.setItems(comItem);

		comOptionValue.computeSize(SWT.DEFAULT, table.getItemHeight());
		editor.grabHorizontal = true;
		editor.minimumHeight = comOptionValue.getSize().y - 2;
		editor.minimumWidth = comOptionValue.getSize().x;
		editor.setEditor(comOptionValue, item, selectCol); // 替换editor
		// ifExtend rows start empty, and an empty choice on them counts as unchanged.
		if ((Boolean) item.getData("ifExtend")) {
			comOptionValue.setText("");
		} else {
			comOptionValue.setText(item.getText(selectCol)); // 设置combo中显示的文本
		}
		comOptionValue.forceFocus();
		// 在双击的鼠标事件之后打开列表(GTK中鼠标抬起会关闭刚打开的列表)
		Display.getDefault().asyncExec(() -> {
			if (!comOptionValue.isDisposed()) {
				comOptionValue.setListVisible(true);
			}
		});

		comOptionValue.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Selections made while the list is open, such as browsing with arrows, only
				// reselect the row; a selection counts once the list has closed.
				if (comOptionValue.getListVisible()) {
					table.select(selectionIndex);
					return;
				}
				Control defaultEditor = editor.getEditor();
				editor.setEditor(defaultEditor, item, selectCol); // 替换editor

				// A commit needs text different from the cell that is one of the full options and
				// not empty on an ifExtend row.
				if (comOptionValue.getText().equals(item.getText(selectCol)) || !allComItems.contains(comOptionValue.getText())
						|| (comOptionValue.getText().equals("") && (Boolean) item.getData("ifExtend"))) {
					ConfigComposite.configComposite.set_text_op_info(Macros.INFO_VALUE_NOTCHANGED);
					item.setText(selectCol, item.getText(selectCol));
				} else {
					String newValue = comOptionValue.getText();
					String oldValue = item.getText(selectCol);
					for (TreeItem treeitem : treeitems) {
						handle(treeitem, newValue, oldValue, item);
					}
					FormDataSyn.restore(treeitems.get(0), null);
				}

				// Closing the combo resets first and restores the row selection, whether or not a
				// value was committed.
				first = true;
				comOptionValue.dispose();
				table.select(selectionIndex);
			}
		});

		comOptionValue.addFocusListener(new FocusAdapter() {
			// Losing focus drops the combo without committing; its own open list (which takes the
			// focus on GTK) does not count.
			public void focusLost(FocusEvent focusevent) {
				if (comOptionValue.getListVisible()) {
					return;
				}
				table.select(selectionIndex);
				first = true;
				comOptionValue.dispose();
			}

			public void focusGained(FocusEvent e) {
				// Gaining focus opens the option list.
				comOptionValue.setListVisible(true);
			}
		});

		// 回车时就应当确定值, 且恢复焦点到item中以便恢复编辑
		comOptionValue.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Paging and arrow keys are ignored here, so browsing the list does not trigger
				// the search below.
				if (e.keyCode == SWT.PAGE_UP || e.keyCode == SWT.PAGE_DOWN || e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) {
					e.doit = false; // 不响应
					return;
				}
				if (e.keyCode == SWT.CR) {
					if (e.keyCode == SWT.CR) {
						// first is false after a double-click, so the first Enter commits; if
						// first is true, this Enter only clears it.
						if (!first) {
							Control defaultEditor = editor.getEditor();
							editor.setEditor(defaultEditor, item, selectCol); // 替换editor

							if (comOptionValue.getText().equals(item.getText(selectCol)) || !allComItems.contains(comOptionValue.getText())
									|| (comOptionValue.getText().equals("") && (Boolean) item.getData("ifExtend"))) {
								ConfigComposite.configComposite.set_text_op_info(Macros.INFO_VALUE_NOTCHANGED);

								item.setText(selectCol, item.getText(selectCol));
							} else {
								String oldValue = item.getText(selectCol);
								for (TreeItem treeitem : treeitems) {
									handle(treeitem, comOptionValue.getText(), oldValue, item);
								}
								FormDataSyn.restore(treeitems.get(0), null);
							}

							table.select(selectionIndex);
							first = true;
							comOptionValue.dispose();
						} else {
							first = false;
						}
					}
				}
				// 搜索
				else if (String.valueOf(e.character).matches("[a-zA-Z0-9]") || e.keyCode == SWT.BS || ((e.stateMask & (SWT.CTRL | SWT.COMMAND)) != 0 && Character.toLowerCase(e.keyCode) == 'v')) {
					String newStr = comOptionValue.getText();
					if (StringUtils.isNotBlank(newStr)) {
						String[] items = selectItems(comItem, newStr);
						comOptionValue.setItems(items);

						// At most 10 rows are shown, e.g. 3 matches show 3 rows and 25 show 10.
						if (items.length < 10) {
							comOptionValue.setVisibleItemCount(items.length);
						} else {
							comOptionValue.setVisibleItemCount(10);
						}
						comOptionValue.setListVisible(true);
						// After the items are replaced, the typed text goes back in with the caret
						// at its end, and the focus stays on the combo.
						comOptionValue.setText(newStr);
						comOptionValue.setSelection(new Point(newStr.length(), newStr.length()));
						comOptionValue.forceFocus();
					} else {
						// Blank text brings back the full option list.
						comOptionValue.setItems(comItem);

						if (comItem.length < 10) {
							comOptionValue.setVisibleItemCount(comItem.length);
						} else {
							comOptionValue.setVisibleItemCount(10);
						}
						comOptionValue.setListVisible(true);

					}
				}
			}
		});
	}

	/**
	 * An item counts as new when the service has no saved entity for id, or when the saved
	 * entity's root has no TableFields/TableField with that id.
	 */
	private boolean checkIsNewItem(String itemId, String id) {
		GOTEntity result = LoadXmlCore.gotServices.getEntity(id);
		if (result == null) {
			return true;
		}

		Element resultXML = GOTXMLHelper.createElementByXMLString(result.asXML());

		String xpath = new StringBuilder("TableFields/TableField[@id='").append(itemId).append("']").toString();
		List<?> list = resultXML.selectNodes(xpath);
		if ((list != null) && (!list.isEmpty())) {
			return false;
		}

		return true;
	}

	@SuppressWarnings({ "unchecked", "null" })
	private void updateInnerItemName(Element entity, String id, String name, String label) {
		// Finds every Property anywhere in the entity whose innerid equals id; the grandparent of
		// each is the node that references the field.
		String xpath = new StringBuilder("//Properties/Property[@innerid='").append(id).append("']").toString();
		List<Element> elements = entity.selectNodes(xpath);
		for (Element element : elements) {
			element = (Element) element.getParent().getParent();
			for (TreeUi ui : FormDataSyn.treeUis) {
				TreeItem item = FormDataSyn.getTreeItrmByElement(element, ui);
				// The node's name attribute is set only when a tree item for it is found in a
				// TreeUi.
				if (item != null) {
					item.setText(name);
					item.setData("label", label);
					element.addAttribute("name", name);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private String setUniqueName(String name, Element element) {
		if (GOTDom4jUtils.isNamespaceId(element.attributeValue("id"))) {
			String namespace = GOTDom4jUtils.getNamespaceById(element.attributeValue("id"));
			if (!name.contains(".")) {
				name = namespace + "." + name;
			}
		}

		List<Element> elements = element.getParent().elements();
		String temp = name;

		int last = 0;
		boolean same = false;
		for (Element sibling : elements) {
			if (element.equals(sibling)) {
				continue;
			}

			String attrName = sibling.attributeValue("name");
			if (!attrName.startsWith(name)) {
				continue;
			}

			if (attrName.equals(name)) {
				same = true;
			}

			// Removing name leaves only the suffix, e.g. "code12" leaves "12", which counts when
			// it passes isNumber.
			attrName = attrName.replace(name, "");
			if (isNumber(attrName)) {
				int num = Integer.valueOf(attrName);
				if (num > last) {
					last = num;
				}
			}
		}

		if (last > 0) {
			last++;
			temp = name + last;
		} else if (same) {
			temp = name + 1;
		}

		return temp;
	}

	/**
	 * Accepts an optional minus sign, digits and an optional decimal fraction: "12", "-3" and
	 * "1.5" pass, while "", "1e3" and null fail.
	 */
	public static boolean isNumber(String string) {
		if (string == null) {
			return false;
		}
		Pattern pattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");
		return pattern.matcher(string).matches();
	}

}
