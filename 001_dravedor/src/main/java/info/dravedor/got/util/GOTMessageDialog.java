/*
 * Wraps SWT message boxes and small windows for the GOT view. Every window built here is parented
 * to parent() and added to the static shells list, which showShells, hideShells and colse walk to
 * show, hide or close them together. dialog runs its own event loop, so its callers get a string
 * back synchronously, and it removes its shell again when done. alert and info go through
 * inUIThread so they can be called from worker threads; the window-building methods run on the
 * calling thread.
 */
package info.dravedor.got.util;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.ProgressBarExchangeLayer;
import info.dravedor.got.tool.SearchTreeItem;
import info.dravedor.got.tool.display.DisplayStyleComposite;
import info.dravedor.got.ui.TreeUiBean;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * GOT视图的消息框和小对话框；登记打开的窗口以便统一显示、隐藏和关闭。
 */
public class GOTMessageDialog {

	private static Logger log = Logger.getLogger(GOTMessageDialog.class);

	/** 工作台窗口，对话框的父窗口(ConfigComposite设置) */
	public static Shell shell;

	/** 附件可选的文件类型 */
	private static final String[] FILE_TYPES = { "jpg", "jpeg", "png", "gif", "bmp", "pdf", "txt", "doc", "docx", "xls",
			"xlsx", "ppt", "pptx", "zip", "rar" };

	/** 打开的GOT窗口，随GOT透视图显示、隐藏，重新加载时关闭 */
	public static List<Shell> shells = new ArrayList<Shell>();

	public static void alert(String message) {
		// The warning box blocks until dismissed; from another thread the caller is blocked as
		// well, through syncExec.
		inUIThread(() -> MessageDialog.openWarning(parent(), "提示", message));
	}

	public static void alert(Exception e) {
		// The full stack trace goes to the log, but only the message is shown; an exception
		// without a message shows its toString instead.
		log.error("", e);
		alert(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public static void info(String message) {
		inUIThread(() -> MessageDialog.openInformation(parent(), "提示", message));
	}

	/**
	 * 在不阻塞的窗口中显示只读文本(XML、日志、结果)
	 */
	public static void showXmlInfo(String text, String title) {
		// Non-modal: the shell opens and the call returns at once. The shell stays listed in
		// shells after it is closed, and the other helpers skip disposed entries.
		inUIThread(() -> {
			Shell xmlShell = new Shell(parent(), SWT.SHELL_TRIM);
			xmlShell.setText(title);
			xmlShell.setLayout(new FillLayout());
			Text xmlText = new Text(xmlShell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
			// A null text shows as an empty area.
			xmlText.setText(text == null ? "" : text);
			xmlShell.setSize(SWTUtils.zoom(700), SWTUtils.zoom(500));
			SWTUtils.showInScreenCenter(xmlShell);
			shells.add(xmlShell);
			xmlShell.open();
		});
	}

	/**
	 * 修改DIM：选择一个维度(Component类型的DataType)，在新窗口中打开它以修改其维度项
	 */
	public static void showModifyDim() {
		// Returns early when no tree view is registered, because the chosen entity is opened
		// through the registered trees.
		if (FormDataSyn.treeUis.isEmpty()) {
			return;
		}
		List<String> names = new ArrayList<String>();
		for (GOTEntity dataType : GotXmlDto.getInstance().getEntityList(EntityType.DataType)) {
			if ("Component".equals(dataType.getAttributeValue("type"))) {
				names.add(dataType.getName());
			}
		}
		if (names.isEmpty()) {
			info("没有维度(Component类型的DataType)");
			return;
		}
		// With a single candidate the selector is skipped. A cancelled selector gives null and
		// nothing opens.
		String name = names.size() == 1 ? names.get(0) : typeSelector(names);
		if (name != null) {
			// Looks the chosen name up again to get its id, then opens that entity's tree item in
			// a new TreeUiBean window.
			new TreeUiBean(FormDataSyn.getEntityTreeItem(GotXmlDto.getInstance().getEntityByName(EntityType.DataType, name).getId()), false);
		}
	}

	/**
	 * 从types中选择一个，取消时为null
	 */
	public static String typeSelector(List<String> types) {
		return dialog("选择类型", 280, 320, (body, ok) -> {
			org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(body, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			list.setItems(types.toArray(new String[types.size()]));
			list.select(0);
			// Double-click or Enter on an item confirms the dialog, just like the OK button.
			list.addListener(SWT.DefaultSelection, e -> ok.run());
			// This supplier is read when OK runs, before the shell is disposed.
			return () -> list.getSelectionCount() == 0 ? null : list.getSelection()[0];
		});
	}

	/**
	 * 关闭全部GOT窗口
	 */
	public static void colse() {
		// A copy is iterated, so changes made to shells while the windows close do not disturb the
		// loop.
		for (Shell openShell : new ArrayList<Shell>(shells)) {
			if (!openShell.isDisposed()) {
				openShell.close();
			}
		}
		// Clearing also drops disposed entries that were still listed.
		shells.clear();
	}

	/**
	 * 显示GOT窗口；有意隐藏的(data "Visible"为false，如切换编辑范围时的对话框)除外
	 */
	public static void showShells() {
		for (Shell openShell : shells) {
			// Only an explicit Boolean.FALSE stored under "Visible" keeps a shell hidden; a
			// missing value shows it.
			if (!openShell.isDisposed() && !Boolean.FALSE.equals(openShell.getData("Visible"))) {
				openShell.setVisible(true);
			}
		}
	}

	public static void hideShells() {
		for (Shell openShell : shells) {
			if (!openShell.isDisposed()) {
				openShell.setVisible(false);
			}
		}
	}

	/**
	 * 编辑范围改变后：显示加载窗口，主树重新加载模型(加载完后关闭该窗口)
	 */
	public static void showExchangeLayer() {
		// The progress window is stored in the static field before the reload starts, so it can be
		// found and closed when loading ends.
		ProgressBarExchangeLayer.barExchangeLayer = new ProgressBarExchangeLayer(parent());
		// Only the first registered tree is reloaded. treeUis must not be empty here, or get(0)
		// throws.
		FormDataSyn.treeUis.get(0).refreshGOTTree();
	}

	/**
	 * 查找节点(Ctrl+F)：输入的id、A.B或中文名称，取消时为null
	 */
	public static String searchTreeItem() {
		return new SearchTreeItem(parent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open();
	}

	/**
	 * 显示节点的继承或引用(node节点：name、nodeType、entityId、innerId，子节点为其继承或引用的节点)；双击在新窗口中打开该节点
	 */
	public static void showEnterNodeRef(Element node) {
		Shell refShell = new Shell(parent(), SWT.SHELL_TRIM);
		refShell.setText(node.attributeValue("nodeType") + "：" + StringUtils.defaultString(node.attributeValue("name")));
		refShell.setLayout(new FillLayout());
		Tree tree = new Tree(refShell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		addRefItem(new TreeItem(tree, SWT.NONE), node);
		tree.addListener(SWT.DefaultSelection, e -> {
			// Each tree item carries its element, set by addRefItem.
			Element ref = (Element) e.item.getData();
			GOTEntity entity = GotXmlDto.getInstance().getEntityById(ref.attributeValue("entityId"));
			String innerId = ref.attributeValue("innerId");
			// A blank innerId means the reference points at the entity itself. An unknown entity
			// id leaves target null, and that null is passed to the tree lookup as is.
			GOTNode target = entity == null || StringUtils.isBlank(innerId) ? entity : entity.getChildNode(innerId);
			TreeItem item = FormDataSyn.getTreeItrmByNode(target, null);
			// Nothing opens when the node has no item in the main tree.
			if (item != null) {
				new TreeUiBean(item, false);
			}
		});
		refShell.setSize(SWTUtils.zoom(500), SWTUtils.zoom(400));
		SWTUtils.showInScreenCenter(refShell);
		shells.add(refShell);
		refShell.open();
	}

	@SuppressWarnings("unchecked")
	private static void addRefItem(TreeItem item, Element node) {
		// The type and name are separated by two spaces; a missing name shows as empty.
		item.setText(node.attributeValue("nodeType") + "  " + StringUtils.defaultString(node.attributeValue("name")));
		item.setData(node);
		// Recurses into every "node" child, so the tree mirrors the element's nesting at any
		// depth.
		for (Element child : (List<Element>) node.elements("node")) {
			addRefItem(new TreeItem(item, SWT.NONE), child);
		}
		// Each item is expanded after its children are added, so the whole chain shows at once.
		item.setExpanded(true);
	}

	/**
	 * 修改属性的引用(refentityid、refinnerid、innerid)，空值去掉该引用；修改后的实体为未保存
	 */
	public static void modifyExtendsDialog(Element property) {
		String[] names = { "refentityid", "refinnerid", "innerid" };
		String result = dialog("修改继承：" + property.elementText("Name"), 360, 220, (body, ok) -> {
			body.setLayout(new GridLayout(2, false));
			List<Text> texts = new ArrayList<Text>();
			for (String name : names) {
				new Label(body, SWT.NONE).setText(name);
				Text text = new Text(body, SWT.BORDER);
				text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				text.setText(StringUtils.defaultString(property.attributeValue(name)));
				texts.add(text);
			}
			// Values are trimmed before joining, so input that is only whitespace counts as empty.
			return () -> texts.stream().map(t -> t.getText().trim()).collect(Collectors.joining(","));
		});
		if (result == null) {
			return;
		}
		// The -1 limit keeps trailing empty strings, so "a,," still gives three values and
		// values[i] stays in range for all three names.
		String[] values = result.split(",", -1);
		for (int i = 0; i < names.length; i++) {
			// An empty value removes the attribute if it is present; otherwise addAttribute sets
			// or replaces it.
			if (values[i].isEmpty()) {
				if (property.attribute(names[i]) != null) {
					property.remove(property.attribute(names[i]));
				}
			} else {
				property.addAttribute(names[i], values[i]);
			}
		}
		// The owning entity element is written back to the model, and its tree item is marked
		// unsaved.
		Element entity = NodeGOT.getEntity(property);
		GotXmlDto.getInstance().updateEntityElement(entity);
		FormDataSyn.setUnSave(FormDataSyn.getEntityTreeItem(entity.attributeValue("id")));
	}

	/**
	 * 显示样式(DisplayStyle)：按节点类型的格式和对齐、颜色，JSON；取消时为null
	 */
	public static String displayStyleDialog(String orgText, String nodeType, String type) {
		// The composite's getValue becomes the supplier that is read on OK.
		return dialog("显示样式", 480, 460, (body, ok) -> new DisplayStyleComposite(body, nodeType, type, orgText)::getValue);
	}

	/**
	 * 附件的文件类型(AttachmentFileType)：多选，以","连接；取消时为null
	 */
	public static String fileTypeSelect(String orgText) {
		return dialog("文件类型", 260, 400, (body, ok) -> {
			org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(body, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			list.setItems(FILE_TYPES);
			// The previous selection is restored from the comma list; a null orgText selects
			// nothing.
			list.setSelection(StringUtils.split(StringUtils.defaultString(orgText), ','));
			return () -> String.join(",", list.getSelection());
		});
	}

	/**
	 * 模态对话框：body中的内容和确定、取消按钮；确定时返回内容给出的值，取消或关闭时为null
	 */
	private static String dialog(String title, int width, int height, BiFunction<Composite, Runnable, Supplier<String>> contents) {
		// The one-element array and the list let the lambdas reach values created after them.
		// value is filled only after contents.apply returns, so ok must not run during apply.
		String[] result = new String[1];
		List<Supplier<String>> value = new ArrayList<Supplier<String>>();
		Shell dialog = new Shell(parent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		dialog.setText(title);
		// The grid has two equal columns: body spans both, and OK and Cancel take one each.
		dialog.setLayout(new GridLayout(2, true));
		Composite body = new Composite(dialog, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		body.setLayout(new FillLayout());
		Runnable ok = () -> {
			// The supplier is read before close, while its widgets are still alive.
			result[0] = value.get(0).get();
			dialog.close();
		};
		value.add(contents.apply(body, ok));
		Button okButton = new Button(dialog, SWT.PUSH);
		okButton.setText("确定");
		okButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		okButton.addListener(SWT.Selection, e -> ok.run());
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText("取消");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Cancel, or the window's close button, leaves result[0] null.
		cancel.addListener(SWT.Selection, e -> dialog.close());
		dialog.setSize(SWTUtils.zoom(width), SWTUtils.zoom(height));
		SWTUtils.showInScreenCenter(dialog);
		shells.add(dialog);
		Display display = dialog.getDisplay();
		dialog.open();
		// A nested event loop: the call blocks until the shell is disposed, which close does for
		// this top-level shell.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Removed again, so colse and showShells no longer see it.
		shells.remove(dialog);
		return result[0];
	}

	private static Shell parent() {
		// Falls back to the active shell when the workbench shell is unset or disposed; that
		// active shell can itself be null.
		return shell != null && !shell.isDisposed() ? shell : Display.getDefault().getActiveShell();
	}

	private static void inUIThread(Runnable runnable) {
		Display display = Display.getDefault();
		// On the UI thread the runnable runs directly. On any other thread syncExec blocks the
		// caller until the UI thread has run it.
		if (display.getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			display.syncExec(runnable);
		}
	}
}
