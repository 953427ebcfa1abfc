/*
 * Lists the form items of one form data source in a checkable SWT tree and renames those whose
 * names break the naming rule built from the data source and field names. While the tree is built,
 * checkName tests each item's name against the expected pattern and ticks the rows that do not
 * match. The OK button runs doBus, which works out a free name for each ticked mismatched row and
 * applies it through updateFormItemName. That method sets the XML name attribute, refreshes the
 * matching rows in every FormDataSyn model tree and marks the owning entity unsaved.
 */
package info.dravedor.got.tool;

import dravedor.designer.utils.GOTHelper;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.plugin.GOTPlugin;
import dravedor.gdt.designer.utils.Images;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class EnterNodeResetFormDataSource extends Dialog {

	protected Object result;
	protected Shell shell;
	/**
	 * Elements shown in the tree; each becomes one row whose data is the element itself.
	 */
	private List<Element> formItemElements;
	private Tree tree;
	private Label info_2;
	/**
	 * Data source whose FormDataSourceFields are searched by XPath; its grandparent holds the
	 * FormDesign element used for name-uniqueness checks.
	 */
	private Element formDataSourceElement;

	public EnterNodeResetFormDataSource(Shell parent, int style, List<Element> formItemElements, Element formDataSourceElement) {
		super(parent, style);
		setText("ref");
		this.formItemElements = formItemElements;
		this.formDataSourceElement = formDataSourceElement;
	}

	/**
	 * Builds the shell, then runs the SWT event loop until the shell is disposed, so the call
	 * blocks until OK succeeds or the window is closed.
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(850, 500);
		shell.setText("重置关联节点名称");
		shell.setImage(Images.getIcon("EnumItem.png"));
		// 自动启动在屏幕中央显示
		Monitor monitor = shell.getMonitor();
		Rectangle bounds = monitor.getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.setLayout(new FormLayout());

		// SWT.CHECK gives each row a check box; doBus only acts on checked rows.
		tree = new Tree(shell, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.CHECK | SWT.MULTI);
		TreeColumn name1 = new TreeColumn(tree, SWT.CENTER);
		name1.setWidth(500);
		name1.setText("【类型】名称");
		TreeColumn name2 = new TreeColumn(tree, SWT.CENTER);
		name2.setWidth(200);
		name2.setText("父节点【类型】名称");
		TreeColumn name3 = new TreeColumn(tree, SWT.CENTER);
		name3.setWidth(80);
		name3.setText("比对结果");

		// 树形
		tree.setHeaderVisible(true);
		// 初始化树
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// syncExec runs the runnable on the UI thread; called from the UI thread here, it
				// runs before createContents continues, so the rows exist before layout.
				buildTree(formItemElements, tree, null);
			}
		});

		// The tree fills the shell except for a 27-pixel strip at the bottom that holds the
		// buttons and label.
		FormData fd_table = new FormData();
		fd_table.top = new FormAttachment(0, 0);
		fd_table.bottom = new FormAttachment(100, -27);
		fd_table.left = new FormAttachment(0, 0);
		fd_table.right = new FormAttachment(100, 0);
		tree.setLayoutData(fd_table);

		
		final Button button = new Button(shell, SWT.FLAT);
		button.setText("  确定  ");

		FormData fd_button = new FormData();
		fd_button.top = new FormAttachment(tree, 2);
		fd_button.bottom = new FormAttachment(100, -2);
		fd_button.right = new FormAttachment(100, -2);
		button.setLayoutData(fd_button);

		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// On success the dialog reports how many rows doBus handled and closes; when doBus
				// returns 0 the dialog stays open.
				int all = doBus();
				if (all > 0) {
					GOTMessageDialog.info("修改成功"+all+"条");
					shell.close();
				} else {
					GOTMessageDialog.info("没有需要修改的FormItem");
				}
				
			};
		});

		Button button_calcel = new Button(shell, SWT.FLAT);
		button_calcel.setText("  取消 ");
		fd_button = new FormData();
		fd_button.top = new FormAttachment(tree, 2);
		fd_button.bottom = new FormAttachment(100, -2);
		fd_button.left = new FormAttachment(0, 2);
		button_calcel.setLayoutData(fd_button);
		button_calcel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			};
		});



		info_2 = new Label(shell, SWT.NONE);

		FormData fd_info = new FormData();
		fd_info.top = new FormAttachment(tree, 2);
		fd_info.bottom = new FormAttachment(100, -2);
		fd_info.left = new FormAttachment(0, 2);
		fd_info.right = new FormAttachment(90, 0);
		info_2.setLayoutData(fd_info);

		// 子节点跟随父节点的勾选状态
		tree.addListener(SWT.MouseHover, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Hovering over a row copies its current check state to all of its descendants;
				// hovering over empty space does nothing.
				Point point = new Point(event.x, event.y);
				final TreeItem treeItem = tree.getItem(point);
				if (null == treeItem) {
					event.doit = false;
					return;
				}
				boolean check = treeItem.getChecked();
				setChildChecked(check, treeItem);
			}
		});

		GOTMessageDialog.shells.add(shell);
	}

	/**
	 * Adds each element as a row under parentItem, or as a root row when parentItem is null; each
	 * element produces one row, and its own child elements are not added.
	 */
	private void buildTree(List<Element> formItemElements, Tree treeParent, TreeItem parentItem) {
		for (Element formItemElement : formItemElements) {
			buildTree(formItemElement, treeParent, parentItem);
		}
	}

	/**
	 * Column 0 shows "[type]name", column 1 the parent element's "[type]name" (using the parent's
	 * tag name when it has no type attribute), column 2 the checkName result; a mismatch is ticked
	 * by default so OK renames it unless the user unticks it.
	 */
	private void buildTree(Element formItemElement, Tree treeParent, TreeItem parentItem) {
		TreeItem trtmNewTreeitem = null;// 实例化节点
		// 加入树结构中 如果父节点为空则加入
		if (parentItem != null) {
			trtmNewTreeitem = new TreeItem(parentItem, SWT.NONE);
			// The parent row is expanded only when it is a root row; deeper parents keep their
			// state.
			if (null == parentItem.getParentItem()) {
				parentItem.setExpanded(true);
			}
		} else {
			trtmNewTreeitem = new TreeItem(treeParent, SWT.NONE);
			trtmNewTreeitem.setExpanded(true);
		}
		String text = "[" + formItemElement.attributeValue("type") + "]" + formItemElement.attributeValue("name");
		// Storing the element as row data is how doBus gets from a checked row back to the XML it
		// renames.
		trtmNewTreeitem.setData(formItemElement);

		trtmNewTreeitem.setText(text);// 文字
		trtmNewTreeitem.setImage(extendsChainTreeIconFunc(formItemElement));

		// 名称比对, 不一致的默认勾选
		String label2= checkName(formItemElement) ? "一致" : "不一致";
		if(label2.equals("不一致")){
			trtmNewTreeitem.setChecked(true);
		}
		if (formItemElement.getParent() != null) {
			String text_parent = "";
			if (formItemElement.getParent().attribute("type") != null) {
				// FormItem 带有type属性
				text_parent = "[" + formItemElement.getParent().attributeValue("type") + "]" + formItemElement.getParent().attributeValue("name");
			} else {
				text_parent = "[" + formItemElement.getParent().getName() + "]" + formItemElement.getParent().attributeValue("name");
			}

			trtmNewTreeitem.setText(1, text_parent);
		}
		trtmNewTreeitem.setText(2, label2);
	}

	/**
	 * Recurses depth-first so the check state reaches every level, not only direct children.
	 */
	private void setChildChecked(final boolean check, TreeItem treeItem) {
		for (TreeItem treeItem2 : treeItem.getItems()) {
			treeItem2.setChecked(check);
			setChildChecked(check, treeItem2);
		}
	}

	/**
	 * Ignores its argument and returns the same default icon for every element.
	 */
	private Image extendsChainTreeIconFunc(Element item) {
		return Images.getIcon("Default.png");
	}


	/**
	 * Adds the checked mismatched root rows to items, then renames each one; returns the number of
	 * rows processed, leaving out rows skipped because no matching data source field was found.
	 */
	private int doBus() {
		int i=0;
		// Only root rows are read; buildTree places every element at root level, so this covers
		// every row.
		for (TreeItem trtmNewTreeitem : tree.getItems()) {
			if(trtmNewTreeitem.getChecked()){
				if (trtmNewTreeitem.getText(2).equals("不一致")) {
					items.add(trtmNewTreeitem);
				}
			}
			
		}

		for (TreeItem treeItem : items) {
			if (treeItem.getText(2).equals("不一致")) {
				Element formItemElement = (Element) treeItem.getData();

				String formItemType = formItemElement.attributeValue("type");
				// FormDesign child of the data source's grandparent; a new name must not equal any
				// FormItem name anywhere below it.
				Element formDesignerElement = formDataSourceElement.getParent().getParent().element("FormDesign");
				String formItemName = null;
				// 如果为显示和编辑字段
				if (formItemType.equals("StringEditor") || formItemType.equals("LongEditor")
						|| formItemType.equals("DecimalEditor") || formItemType.equals("DateEditor")
						|| formItemType.equals("TimeEditor") || formItemType.equals("DateTimeEditor")
						|| formItemType.equals("EnumEditor") || formItemType.equals("BooleanEditor")) {
					// 获取DataSourceField
					Element extendsProperty = GOTHelper.getProperty(formItemElement, "Extends");
					// Matches the field by the Extends property's refentityid, refinnerid and value,
					// and returns the FormDataSourceField three levels above the Name node.
					String xpath = String.format("./FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..", extendsProperty.attributeValue("refentityid"), extendsProperty.attributeValue("refinnerid"), extendsProperty.elementText("Value"));

					Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);
					if (null == formDataSourceField) {
						continue;
					}
					// Both names keep only the part after their last dot, so data source
					// "a.b.Order" and field "x.Amount" give baseName "Order_Amount".
					String dataSourceName = formDataSourceElement.attributeValue("name");
					if (dataSourceName.contains(".")) {
						dataSourceName = dataSourceName.substring(dataSourceName.lastIndexOf(".") + 1);
					}
					String formDataSourceFieldName = formDataSourceField.attributeValue("name");
					if (formDataSourceFieldName.contains(".")) {
						formDataSourceFieldName = formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf(".") + 1);
					}
					String baseName = String.format("%s_%s", dataSourceName, formDataSourceFieldName);

					// 如果开发项目中数据库节点是新建的节点
					if ("plg".equals(GOTPlugin.getDefault().getCurrentLayer()) && "plg".equals(GOTDom4jUtils.getModifiedLayer(formDataSourceField)) && "app".equals(GOTDom4jUtils.getCreatedLayer(formDataSourceElement.getParent().getParent()))) {
						// In the plg layer, when the field was last modified in plg and the node
						// two levels above the data source was created in app, the plugin name is
						// prefixed, as in pluginName.Order_Amount.
						baseName = String.format("%s.%s_%s", GOTPlugin.getDefault().getSolutionPluginName(), dataSourceName, formDataSourceFieldName);
					}
					formItemName = baseName;
					Element parentElement = formItemElement.getParent();
					// An editor inside a FieldGroup with a Component takes the group name plus the
					// field suffix with no uniqueness search; other editors get baseName or, if
					// that is taken, its first free numbered variant.
					if ("FieldGroup".equals(parentElement.attributeValue("type")) && StringUtils.isNotBlank(GOTHelper.getPropertyValue(parentElement, "Component"))) {
						formItemName = String.format("%s_%s", parentElement.attributeValue("name"), formDataSourceFieldName);
					// 判断原名称是否被占用
					} else if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s']", formItemName)) != null) {
						// Numbering starts at 1 and stops at the first free name: if Order_Amount
						// and Order_Amount1 exist, the result is Order_Amount2.
						int seq = 1;
						while (true) {
							formItemName = String.format("%s%s", baseName, seq);
							if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s']", formItemName)) == null) {
								break;
							}
							seq++;
						}
					}
					updateFormItemName(formItemElement, formItemName);

				}else if("FieldGroup".equals(formItemType)){
					Element componentProperty = GOTHelper.getProperty(formItemElement, "Component");
					// The format call passes a third argument that the pattern has no placeholder
					// for, so the component field is matched only by refentityid and refinnerid.
					String xpath = String.format("./FormDataSourceFields/FormDataSourceField[@type='Component']/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", componentProperty.attributeValue("refentityid"), componentProperty.attributeValue("refinnerid"), componentProperty.elementText("Value"));

					Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);
					if (null == formDataSourceField) {
						continue;
					}
					String dataSourceName = formDataSourceElement.attributeValue("name");
					if (dataSourceName.contains(".")) {
						dataSourceName = dataSourceName.substring(dataSourceName.lastIndexOf(".") + 1);
					}
					String formDataSourceFieldName = formDataSourceField.attributeValue("name");
					if (formDataSourceFieldName.contains(".")) {
						formDataSourceFieldName = formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf(".") + 1);
					}
					String baseName = String.format("%s_%s", dataSourceName, formDataSourceFieldName);

					// 如果开发项目中数据库节点是新建的节点
					if ("plg".equals(GOTPlugin.getDefault().getCurrentLayer()) && "plg".equals(GOTDom4jUtils.getModifiedLayer(formDataSourceField)) && "app".equals(GOTDom4jUtils.getCreatedLayer(formDataSourceElement.getParent().getParent()))) {
						baseName = String.format("%s.%s_%s", GOTPlugin.getDefault().getSolutionPluginName(), dataSourceName, formDataSourceFieldName);
					}
					// Searches for a group name that is free and that also leaves every derived
					// child name groupName_suffix free, so the group and its children are renamed
					// together.
					int seq = 1;
					formItemName = baseName;
					// 判断原名称是否被占用
					while (true) {
						if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s']", formItemName)) != null) {
							while (true) {
								formItemName = String.format("%s%s", baseName, seq);
								if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s']", formItemName)) == null) {
									break;
								}
								seq++;
							}
						}
						boolean pass = true;
						// 判断子项名称是否被占用
						List<Element> formItems = formItemElement.selectNodes("./FormItem");
						// A child whose derived name already exists anywhere in FormDesign rejects
						// this candidate group name.
						label: for (Element formItem : formItems) {
							String extendsValue = GOTHelper.getPropertyValue(formItem, "Extends");
							if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s_%s']", formItemName, extendsValue.substring(extendsValue.lastIndexOf(".") + 1))) != null) {
								pass = false;
								break label;
							}
						}
						if (pass) {
							updateFormItemName(formItemElement, formItemName);
							// 子项名称随父项名称同步
							List<Element> formItems1 = formItemElement.selectNodes("./FormItem");
							for (Element formItem : formItems1) {
								String extendsValue = GOTHelper.getPropertyValue(formItem, "Extends");
								String name = formItemName + "_" + extendsValue.substring(extendsValue.lastIndexOf(".") + 1);
								updateFormItemName(formItem, name);
							}
							break;
						}
						// 子项名称冲突时尝试下一个序号
						formItemName = String.format("%s%s", baseName, seq);
						seq++;
					}
				}
				// Counted for every row that reaches this point, including types handled by
				// neither branch.
				i++;
			}
		}

		return i;
	}

	/**
	 * Rows in every FormDataSyn model tree are found through the "id" stored on the element's own
	 * tree item; FormItem rows show "type::name", other elements the bare name.
	 */
	private void updateFormItemName(Element formItemElement, String formItemName) {
		TreeItem treeItem_tar = FormDataSyn.getTreeItrmByElement(formItemElement, null);

		// 更新树
		for (TreeUi treeUi : FormDataSyn.treeUis) { // 模型树
			TreeItem tar = treeUi.itemsMap.get(treeItem_tar.getData("id").toString());
			if (null != tar) {
				String result = "";
				if (formItemElement.getName().equals("FormItem")) {
					result = formItemElement.attributeValue("type") + "::" + formItemName;
				} else {
					result = formItemName;
				}
				tar.setText(result);
			}

		}
		// The XML attribute is changed before updateEntityElement runs, so the entity passed to it
		// already carries the new name.
		formItemElement.addAttribute("name", formItemName);
		// 更新表
		GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(formItemElement));

		// The owning entity's row is found by its own id in each model tree and passed to
		// FormDataSyn.setUnSave.
		TreeItem entityItem = FormDataSyn.getTreeItrmByElement(NodeGOT.getEntity(formItemElement), null);
		for (TreeUi treeUi : FormDataSyn.treeUis) { // 模型树
			String id = entityItem.getData("id").toString();
			TreeItem tar = treeUi.itemsMap.get(id);
			if (null != tar) {
				FormDataSyn.setUnSave(tar);
			}
		}
	}

	/**
	 * Filled by doBus with the checked mismatched rows it then renames.
	 */
	public List<TreeItem> items = new ArrayList<>();

	// 核心代码
	private boolean checkName(Element formItemElement) {
		String xpath = "";
		String formItemType = formItemElement.attributeValue("type");
		if (formItemType.equals("StringEditor") || formItemType.equals("LongEditor") || formItemType.equals("DecimalEditor") || formItemType.equals("DateEditor") || formItemType.equals("TimeEditor") || formItemType.equals("DateTimeEditor") || formItemType.equals("EnumEditor") || formItemType.equals("BooleanEditor")) {
			// 获取DataSourceField
			Element extendsProperty = GOTHelper.getProperty(formItemElement, "Extends");
			Element parentElement = formItemElement.getParent();
			// For an editor in a Component FieldGroup, the group name must first match
			// ^ds_field[0-9]*$ for the component field, and then the editor name must equal
			// groupName_fieldSuffix exactly; group Order_Lines2 with field "x.Qty" requires
			// Order_Lines2_Qty.
			if ("FieldGroup".equals(parentElement.attributeValue("type")) && StringUtils.isNotBlank(GOTHelper.getPropertyValue(parentElement, "Component"))) {
				Element componentProperty = GOTHelper.getProperty(parentElement, "Component");
				xpath = String.format("./FormDataSourceFields/FormDataSourceField[@type='Component']/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", componentProperty.attributeValue("refentityid"), componentProperty.attributeValue("refinnerid"), componentProperty.elementText("Value"));

				Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);
				if (null == formDataSourceField) {
					return true;
				}
				// The group name is checked against the data source and field names after their
				// last dot, like the other branches.
				String dataSourceName = formDataSourceElement.attributeValue("name");
				String groupFieldName = formDataSourceField.attributeValue("name");
				if (!parentElement.attributeValue("name").matches(String.format("^%s_%s[0-9]*$", dataSourceName.substring(dataSourceName.lastIndexOf(".") + 1), groupFieldName.substring(groupFieldName.lastIndexOf(".") + 1)))) {
					return false;
				}
				xpath = String.format("./FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..", extendsProperty.attributeValue("refentityid"), extendsProperty.attributeValue("refinnerid"), extendsProperty.elementText("Value"));
				formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);
				if (null == formDataSourceField) {
					return true;
				}
				String formItemNameRegex = String.format("%s_%s", parentElement.attributeValue("name"), formDataSourceField.attributeValue("name").substring(formDataSourceField.attributeValue("name").lastIndexOf(".") + 1));
				return formItemElement.attributeValue("name").equals(formItemNameRegex);
			} else {
				xpath = String.format("./FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..", extendsProperty.attributeValue("refentityid"), extendsProperty.attributeValue("refinnerid"), extendsProperty.elementText("Value"));
				Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);
				if (null == formDataSourceField) {
					return true;
				}
				String dataSourceName = formDataSourceElement.attributeValue("name");
				if (dataSourceName.contains(".")) {
					dataSourceName = dataSourceName.substring(dataSourceName.lastIndexOf(".") + 1);
				}
				String formDataSourceFieldName = formDataSourceField.attributeValue("name");
				if (formDataSourceFieldName.contains(".")) {
					formDataSourceFieldName = formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf(".") + 1);
				}
				// The trailing [0-9]* accepts the numbered variants doBus produces, so
				// Order_Amount, Order_Amount1 and Order_Amount12 all match.
				String formItemNameRegex = String.format("^%s_%s[0-9]*$", dataSourceName, formDataSourceFieldName);

				// 如果 XML中所对应的 DataSourceField 在最顶层, 则按照 plg 模式命名
				if ("plg".equals(GOTPlugin.getDefault().getCurrentLayer()) && "plg".equals(GOTDom4jUtils.getModifiedLayer(formDataSourceField)) && "app".equals(GOTDom4jUtils.getCreatedLayer(formDataSourceElement.getParent().getParent()))) {
					formItemNameRegex = String.format("^%s.%s_%s[0-9]*$", GOTPlugin.getDefault().getSolutionPluginName(), dataSourceName, formDataSourceFieldName);
				}

				return formItemElement.attributeValue("name").matches(formItemNameRegex);
			}
		} else if("FieldGroup".equals(formItemType)){
			if(StringUtils.isNotBlank(GOTHelper.getPropertyValue(formItemElement, "Component"))){
				Element componentProperty = GOTHelper.getProperty(formItemElement, "Component");
				xpath = String.format("./FormDataSourceFields/FormDataSourceField[@type='Component']/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", componentProperty.attributeValue("refentityid"), componentProperty.attributeValue("refinnerid"), componentProperty.elementText("Value"));

				Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);
				if (null == formDataSourceField) {
					return true;
				}
				String dataSourceName = formDataSourceElement.attributeValue("name");
				if (dataSourceName.contains(".")) {
					dataSourceName = dataSourceName.substring(dataSourceName.lastIndexOf(".") + 1);
				}
				String formDataSourceFieldName = formDataSourceField.attributeValue("name");
				if (formDataSourceFieldName.contains(".")) {
					formDataSourceFieldName = formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf(".") + 1);
				}
				String formItemNameRegex = String.format("^%s_%s[0-9]*$", dataSourceName, formDataSourceFieldName);
				// 如果 XML中所对应的 DataSourceField 在最顶层, 则按照 plg 模式命名
				if ("plg".equals(GOTPlugin.getDefault().getCurrentLayer()) && "plg".equals(GOTDom4jUtils.getModifiedLayer(formDataSourceField)) && "app".equals(GOTDom4jUtils.getCreatedLayer(formDataSourceElement.getParent().getParent()))) {
					formItemNameRegex = String.format("^%s.%s_%s[0-9]*$", GOTPlugin.getDefault().getSolutionPluginName(), dataSourceName, formDataSourceFieldName);
				}

				return formItemElement.attributeValue("name").matches(formItemNameRegex);
			}else{
				return true;
			}
		} else {
			return true;
		}
	}
}
