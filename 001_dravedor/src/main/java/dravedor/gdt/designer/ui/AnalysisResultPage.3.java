package dravedor.gdt.designer.ui;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.designer.utils.SWTUtils;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.ui.TreeUiBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Result page with a tree/table view of modified entities, filters by modify type and by Java
 * method visibility, and a code view with five exclusive compare modes.
 */
public class AnalysisResultPage {

	private Shell shell;

	private Tree gotTree; // 左侧树
	private Table detailTable; // 右侧列表
	private TabFolder tabFolder;
	private ToolBar modelToolBar; // 模型工具栏

	private ToolBar javaToolBar; // java方法过滤
	private Composite left;
	private Composite right;
	private Composite viewComposite; // java源码

	private SashForm mainComposite;
	private SashForm treeResultComposite;
	private SashForm codeResultComposite;

	// 新增
	private ToolItem addButton;
	// 刪除
	private ToolItem deleteButton;
	// 差异
	private ToolItem difButton;
	// 相同
	private ToolItem sameButton;

	// public 方法
	private ToolItem showPublic;
	// private 方法
	private ToolItem showPrivate;
	// protected 方法
	private ToolItem showProtect;
	// default 方法
	private ToolItem showDefault;
	private ToolItem showPromote;

	// 显示初始方法
	private ToolItem showOrigin;
	// 显示当前方法
	private ToolItem showSource;
	// 显示升级方法
	private ToolItem showTarget;
	// 代码比较：初始方法 与 当前方法
	private ToolItem origin_Source;

	// 代码比较：升级方法 与 初始方法
	private ToolItem target_origin;

	// 提示文本
	private Label tipInfo;

	private static Image addImage;
	private static Image deleteImage;
	private static Image difImage;
	private static Image sameImage;

	private static Image noAddImage;
	private static Image noDeleteImage;
	private static Image noDifImage;
	private static Image noSameImage;

	private static Image publicMethod;
	private static Image protectMethod;
	private static Image privateMethod;
	private static Image defaultMethod;

	// 当前显示的修改类型
	private static List<DisplayType> displayScope = new ArrayList<>(Arrays.asList(DisplayType.Add, DisplayType.Dif,
			DisplayType.Delete));

	private enum DisplayType {
		Add, Dif, Delete, Same
	}

	private void createBottomToolBar() {
		modelToolBar = new ToolBar(right, SWT.FLAT | SWT.RIGHT | SWT.WRAP);

		FormData formData = new FormData();
		// Negative zoomed offsets from the 100% attachments pin the toolbar to the bottom-right
		// corner with a small margin.
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-2));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		modelToolBar.setLayoutData(formData);

		// Paired with maxButton on the code-view toolbar; each listener keeps the other in sync.
		ToolItem maxToolItem = new ToolItem(modelToolBar, SWT.CHECK | SWT.RIGHT);
		maxToolItem.setImage(Images.getIcon("layerUpgrade/maximize.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		maxToolItem.setSelection(false);
		maxToolItem.setToolTipText("最大化");
		new ToolItem(modelToolBar, SWT.SEPARATOR).setWidth(10);

		// 树展示
		ToolItem treeLayoutButton = new ToolItem(modelToolBar, SWT.CHECK | SWT.RIGHT);
		treeLayoutButton.setImage(Images.getIcon("layerUpgrade/treeLayout.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		treeLayoutButton.setSelection(true);
		treeLayoutButton.setToolTipText("树形展示");

		// 列表展示
		ToolItem tableLayoutButton = new ToolItem(modelToolBar, SWT.CHECK | SWT.RIGHT);
		tableLayoutButton.setImage(Images.getIcon("layerUpgrade/tableLayout.png",
				SWTUtils.zoom(16), SWTUtils.zoom(16)));
		tableLayoutButton.setToolTipText("列表展示");

		// The tree and table layouts form an exclusive pair. Unchecking the active one re-checks
		// it, so exactly one of detailTable and treeResultComposite is visible.
		treeLayoutButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean select = treeLayoutButton.getSelection();
				if (select) {
					detailTable.setVisible(false);
					treeResultComposite.setVisible(true);
					tableLayoutButton.setSelection(false);
				} else {
					treeLayoutButton.setSelection(true);
				}
			}
		});
		tableLayoutButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean select = tableLayoutButton.getSelection();
				if (select) {
					detailTable.setVisible(true);
					treeResultComposite.setVisible(false);
					treeLayoutButton.setSelection(false);
				} else {
					tableLayoutButton.setSelection(true);
				}
			}
		});
		new ToolItem(modelToolBar, SWT.SEPARATOR).setWidth(10);

		addButton = new ToolItem(modelToolBar, SWT.CHECK | SWT.RIGHT);
		addButton.setImage(addImage);
		addButton.setSelection(true);
		addButton.setToolTipText("显示新增");

		deleteButton = new ToolItem(modelToolBar, SWT.CHECK | SWT.RIGHT);
		deleteButton.setImage(deleteImage);
		deleteButton.setSelection(true);
		deleteButton.setToolTipText("显示删除");

		difButton = new ToolItem(modelToolBar, SWT.CHECK | SWT.RIGHT);
		difButton.setImage(difImage);
		difButton.setSelection(true);
		difButton.setToolTipText("显示差异");

		sameButton = new ToolItem(modelToolBar, SWT.CHECK | SWT.RIGHT);
		// Same starts unchecked with its dimmed image, which matches its absence from the initial
		// displayScope.
		sameButton.setImage(noSameImage);
		sameButton.setToolTipText("显示相同");

		// Rebuilds displayScope from scratch on every click, in the order Same, Dif, Delete, Add.
		// With every button unchecked the scope is empty and nothing is shown.
		SelectionListener treeFilterListen = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A fresh list is assigned rather than the old one cleared, so a stream still
				// reading the previous list is not changed under it.
				displayScope = new ArrayList<>();

				if (!sameButton.getSelection()) {
					sameButton.setImage(noSameImage);
				} else {
					sameButton.setImage(sameImage);
					displayScope.add(DisplayType.Same);
				}

				if (!difButton.getSelection()) {
					difButton.setImage(noDifImage);
				} else {
					difButton.setImage(difImage);
					displayScope.add(DisplayType.Dif);
				}

				if (!deleteButton.getSelection()) {
					deleteButton.setImage(noDeleteImage);
				} else {
					deleteButton.setImage(deleteImage);
					displayScope.add(DisplayType.Delete);
				}

				if (!addButton.getSelection()) {
					addButton.setImage(noAddImage);
				} else {
					addButton.setImage(addImage);
					displayScope.add(DisplayType.Add);
				}

				// Only the first selected tree item is redrawn. With no selection the new scope
				// takes effect at the next showCompareResult.
				TreeItem[] selection = gotTree.getSelection();
				if (selection.length > 0) {
					showCompareResult(selection[0]);
				}
			}
		};

		addButton.addSelectionListener(treeFilterListen);
		deleteButton.addSelectionListener(treeFilterListen);
		difButton.addSelectionListener(treeFilterListen);
		sameButton.addSelectionListener(treeFilterListen);

		tipInfo = new Label(right, SWT.LEFT);
		formData = new FormData();
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.left = new FormAttachment(tabFolder, SWTUtils.zoom(5), SWT.LEFT);
		// The tip label stretches from the tab folder's left edge to the model toolbar's left
		// edge, so it must be laid out after both exist.
		formData.right = new FormAttachment(modelToolBar, SWTUtils.zoom(5), SWT.LEFT);
		tipInfo.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
		tipInfo.setLayoutData(formData);

		// java 方法的过滤
		javaToolBar = new ToolBar(right, SWT.FLAT | SWT.LEFT | SWT.WRAP);
		formData = new FormData();
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-2));
		formData.left = new FormAttachment(0, SWTUtils.zoom(2));
		javaToolBar.setLayoutData(formData);

		showPromote = new ToolItem(javaToolBar, SWT.CHECK | SWT.RIGHT);
		showPromote.setImage(Images.getIcon("layerUpgrade/Public_Override.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		showPromote.setToolTipText("仅显示提升方法");
		new ToolItem(javaToolBar, SWT.SEPARATOR).setWidth(10);

		// public 方法
		showPublic = new ToolItem(javaToolBar, SWT.CHECK | SWT.RIGHT);
		showPublic.setImage(publicMethod);
		showPublic.setSelection(true);
		showPublic.setToolTipText("Public");

		// protect 方法
		showProtect = new ToolItem(javaToolBar, SWT.CHECK | SWT.RIGHT);
		showProtect.setImage(protectMethod);
		showProtect.setSelection(true);
		showProtect.setToolTipText("Protected");

		// private 方法
		showPrivate = new ToolItem(javaToolBar, SWT.CHECK | SWT.RIGHT);
		showPrivate.setImage(privateMethod);
		showPrivate.setSelection(true);
		showPrivate.setToolTipText("Private");

		// default 方法
		showDefault = new ToolItem(javaToolBar, SWT.CHECK | SWT.RIGHT);
		showDefault.setImage(defaultMethod);
		showDefault.setSelection(true);
		showDefault.setToolTipText("Default");

		// Every visibility and promote toggle rebuilds the method list, so there is no per-button
		// logic to keep in step.
		SelectionListener methodFilterListen = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buildJavaMethod();
			}
		};
		showPromote.addSelectionListener(methodFilterListen);
		showPublic.addSelectionListener(methodFilterListen);
		showProtect.addSelectionListener(methodFilterListen);
		showPrivate.addSelectionListener(methodFilterListen);
		showDefault.addSelectionListener(methodFilterListen);

		ToolBar viewToolBar = new ToolBar(right, SWT.FLAT | SWT.LEFT | SWT.WRAP);
		formData = new FormData();
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-2));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		viewToolBar.setLayoutData(formData);

		ToolItem maxButton = new ToolItem(viewToolBar, SWT.CHECK | SWT.RIGHT);
		maxButton.setImage(Images.getIcon("layerUpgrade/maximize.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		maxButton.setSelection(false);
		maxButton.setToolTipText("最大化");
		// This button and maxToolItem mirror each other's check state. Both maximize the right
		// side and, within it, the code view; unchecking restores both sashes.
		maxButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				maxToolItem.setSelection(maxButton.getSelection());
				if (maxButton.getSelection()) {
					mainComposite.setMaximizedControl(right);
					codeResultComposite.setMaximizedControl(viewComposite);
				} else {
					mainComposite.setMaximizedControl(null);
					codeResultComposite.setMaximizedControl(null);
				}
			}
		});
		maxToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				maxButton.setSelection(maxToolItem.getSelection());
				if (maxToolItem.getSelection()) {
					mainComposite.setMaximizedControl(right);
					codeResultComposite.setMaximizedControl(viewComposite);
				} else {
					mainComposite.setMaximizedControl(null);
					codeResultComposite.setMaximizedControl(null);
				}
			}
		});
		new ToolItem(viewToolBar, SWT.SEPARATOR).setWidth(10);

		showOrigin = new ToolItem(viewToolBar, SWT.CHECK | SWT.RIGHT);
		showOrigin.setImage(Images.getIcon("layerUpgrade/showOrigin.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		showOrigin.setSelection(false);
		showOrigin.setToolTipText("初始方法");

		showSource = new ToolItem(viewToolBar, SWT.CHECK | SWT.RIGHT);
		showSource.setImage(Images.getIcon("layerUpgrade/showSource.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		showSource.setSelection(true);
		showSource.setToolTipText("当前方法");

		showTarget = new ToolItem(viewToolBar, SWT.CHECK | SWT.RIGHT);
		showTarget.setImage(Images.getIcon("layerUpgrade/showTarget.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		showTarget.setSelection(false);
		showTarget.setToolTipText("升级方法");

		new ToolItem(viewToolBar, SWT.SEPARATOR).setWidth(10);

		origin_Source = new ToolItem(viewToolBar, SWT.CHECK | SWT.RIGHT);
		origin_Source.setImage(Images.getIcon("layerUpgrade/showOrigin.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		origin_Source.setSelection(false);
		origin_Source.setToolTipText("初始方法 VS 当前方法");

		target_origin = new ToolItem(viewToolBar, SWT.CHECK | SWT.RIGHT);
		target_origin.setImage(Images.getIcon("layerUpgrade/showTarget.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		target_origin.setSelection(false);
		target_origin.setToolTipText("升级方法 VS 初始方法");

		// These five view modes act as radio buttons: exactly one stays checked. Clicking the
		// checked one re-checks it, and only a newly chosen mode unchecks the rest and calls
		// setCompareInput.
		List<ToolItem> items = Arrays.asList(showOrigin, showSource, showTarget, origin_Source, target_origin);
		SelectionAdapter javaConfigChangeAdt = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ToolItem item = (ToolItem) e.widget;
				// SWT.CHECK has already flipped the state here, so false means the user clicked
				// the mode that was active.
				if (!item.getSelection()) {
					item.setSelection(true);
				} else {
					for (ToolItem toolItem : items) {
						if (toolItem != item) {
							toolItem.setSelection(false);
						}
					}
					setCompareInput();
				}
			}
		};
		showOrigin.addSelectionListener(javaConfigChangeAdt);
		showSource.addSelectionListener(javaConfigChangeAdt);
		showTarget.addSelectionListener(javaConfigChangeAdt);
		origin_Source.addSelectionListener(javaConfigChangeAdt);
		target_origin.addSelectionListener(javaConfigChangeAdt);

	}

	private void showTreeItemContextMenu(MouseEvent e) {
		// Only button 3 (right click) opens the menu. Rows without an entityId get no menu.
		if (e.button != 3) {
			return;
		}
		TreeItem treeItem = gotTree.getItem(new Point(e.x, e.y));
		if (treeItem == null) {
			return;
		}
		String entityId = (String) treeItem.getData("entityId");
		if (StringUtils.isBlank(entityId)) {
			return;
		}

		// A new menu is built and set on the tree for each right click, bound to the entityId of
		// the row under the pointer.
		Menu menu = new Menu(gotTree);
		MenuItem enterEntity = new MenuItem(menu, SWT.PUSH);

		enterEntity.setText("进入关联");
		enterEntity.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			// The first registered tree UI is taken as the main GOT tree. Lookup is by entityId;
			// an entity absent from the model produces an information dialog instead of
			// navigation.
			TreeUi mainTreeUI = FormDataSyn.treeUis.get(0);
			EntityNode entityElement = GotXmlDto.getInstance().getEntityById(entityId);
			if (entityElement != null) {
				TreeItem entityTreeItem = FormDataSyn.getTreeItrmByNode(entityElement, mainTreeUI);
				new TreeUiBean(entityTreeItem, false);
			} else {
				MessageDialog.openInformation(shell, "提示", String.format("当前GOT树不存在实体%s", entityId));
			}
		}));
		gotTree.setMenu(menu);
	}

	/**
	 * Rows without an entityId are grouping nodes: their children are visited recursively. A row
	 * with an entityId but no "result" element adds nothing, and its children are not visited.
	 */
	private void buildDetailTable(TreeItem treeItem) {
		String entityId = (String) treeItem.getData("entityId");
		if (StringUtils.isBlank(entityId)) {
			for (TreeItem child : treeItem.getItems()) {
				buildDetailTable(child);
			}
			return;
		}
		Element result = (Element) treeItem.getData("result");
		if (result == null) {
			return;
		}
		List<Element> itemElements = result.elements();

		// Sorting compares the raw modifyType strings, so rows are grouped by type name in lexical
		// order. Every item element must carry modifyType, or the comparison throws.
		itemElements.stream()
				.sorted((e1, e2) -> e1.attributeValue("modifyType").compareTo(e2.attributeValue("modifyType")))
				.forEach(itemElement -> {
					// modifyType must equal a ModifyType constant name exactly; otherwise valueOf
					// throws and the table stays partially filled.
					ModifyType modifyType = ModifyType.valueOf(itemElement.attributeValue("modifyType"));

					if (IsInDisplayScope(modifyType)) {
						TableItem rowItem = new TableItem(detailTable, SWT.NONE);
						// Needs at least three table columns: tree item text, type label and
						// description.
						rowItem.setText(0, treeItem.getText());
						rowItem.setText(1, modifyType.getLabel());
						rowItem.setText(2, itemElement.attributeValue("description"));
						String modifyLevel = itemElement.attributeValue("modifyLevel");
						// Items whose modifyLevel is Cannot are shown in red. The attribute must
						// name a ModifyLevel constant.
						if (ModifyLevel.valueOf(modifyLevel) == ModifyLevel.Cannot) {
							rowItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
						}

					}
				});
	}

}
