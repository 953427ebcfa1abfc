/*
 * Handles mouse presses on the page's layer tree. A right click rebuilds the tree's context menu
 * for the selected item, wiring each entry to a listener class that acts on the same page. Any
 * other press over the last column of the selected item lays a text editor over that cell.
 * Confirming the editor checks that an update file exists for the typed version and, if it does,
 * makes that version the target. Items of type "ext" get neither a menu nor an editor.
 */
package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;

class TreeMouseHandler extends MouseAdapter {

	TreeMouseHandler(LayerChainPage page) {
		this.page = page;
	}

	/**
	 * Time of the last editor opening or editor mouse-up. Confirmations need more than 300 ms
	 * since this moment.
	 */
	long lastSelectTime = 0;
	final LayerChainPage page;
	/**
	 * Only one cell editor is kept at a time. Its control and the editor itself are disposed
	 * before a new one is made.
	 */
	private TreeEditor currentEditor;

	@Override
	public void mouseDown(MouseEvent e) {

		TreeItem[] selection = this.page.tree.getSelection();
		if (selection.length < 1)
			return;
		final TreeItem select = selection[0];
		// Disposed on every press that has a selection, left clicks included, so each right click
		// builds its menu afresh.
		if (this.page.tree.getMenu() != null) {
			this.page.tree.getMenu().dispose();
		}
		final String type = (String) select.getData("type");
		if (type.equals("ext"))
			return;
		// Button 3 is the right mouse button.
		if (e.button == 3 && select != null) { // 右键,并且选择对象不为空
			Menu layMenu = new Menu(this.page.tree);
			createMenu(select, layMenu);
			this.page.tree.setMenu(layMenu);
		} else {
			// -------------------------点击tree，可获得TreeItem-------------------------
			final int count = this.page.tree.getSelectionCount();
			if (0 == count)
				return;

			final TreeItem item = this.page.tree.getSelection()[0]; // 如果点击了一个treeItem，那么，这个TreeItem就会被获得到
			Point pt = new Point(e.x, e.y);
			// Only the last column is editable. A press outside that cell's bounds, such as on the
			// name column, opens no editor.
			int selectCol = this.page.tree.getColumnCount() - 1;
			Rectangle rec = item.getBounds(this.page.tree.getColumnCount() - 1);
			if (!rec.contains(pt)) // 当鼠标不在选择单元格中，就返回
				return;

			// -------------------------tree控件tabitem任意列的设定-------------------------
			final TreeEditor editor = new TreeEditor(this.page.tree);
			Control oldEditor = this.currentEditor != null ? this.currentEditor.getEditor() : null;
			if (oldEditor != null)
				oldEditor.dispose();
			if (this.currentEditor != null)
				this.currentEditor.dispose();
			this.currentEditor = editor;

			this.lastSelectTime = System.currentTimeMillis();
			// One-element array so the anonymous listeners can change it. While it is true, the
			// editor's first mouse-up is swallowed and confirms nothing.
			final Boolean[] selectFirst = new Boolean[] { true };

			final Text changeItemText = new Text(this.page.tree, SWT.NONE); // 树编辑器
			Point textSize = changeItemText.computeSize(SWT.DEFAULT, this.page.tree.getItemHeight());

			// -------------------------设置编辑器-------------------------
			editor.grabHorizontal = true;
			editor.minimumHeight = textSize.y;
			editor.minimumWidth = textSize.x;
			editor.setEditor(changeItemText, item, selectCol);
			changeItemText.forceFocus(); // 使编辑器获得焦点
			// The editor starts read-only. The focus listener makes it editable only while it
			// holds focus, and removes it when the focus leaves, as the pedestal table's does, so
			// no stale text stays over a cell that changed.
			changeItemText.setEditable(false);
			changeItemText.setFont(item.getFont());
			changeItemText.setText(item.getText(selectCol)); // 将选中的item中的text的内容赋予编辑器
			changeItemText.selectAll(); // 使编辑器的内容全部选择

			changeItemText.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
					changeItemText.dispose();
				}

				@Override
				public void focusGained(FocusEvent e) {
					changeItemText.setEditable(true);

				}
			});

			changeItemText.addListener(SWT.MenuDetect, new Listener() { // 确认所选版本后更新目标版本
				@Override
				public void handleEvent(Event e) {
					// The typed text is read before the editor is disposed, because a disposed SWT
					// widget can no longer be read.
					String newString = changeItemText.getText();
					String oldString = select.getText(1);
					changeItemText.dispose();
					if (type.equals("app")) {
						SolutionLayerInfo info = page.solutionInfos.get(select.getData("id"));
						// The version is applied only when it differs from the current target and
						// its update file already exists. Otherwise the typed text is dropped with
						// no message. On success the record is marked offline and refreshes its
						// bound item.
						if (!info.getTargetVersion().equals(newString)) {
							File App = info.getUpdateFile(newString);
							if (App.exists()) {
								info.setTargetVersion(newString);
								info.setOnline(false);
								info.updateBindItem();
							}

						}

					} else if (type.equals("plg")) {
						String solutionName = (String) select.getParentItem().getData("id");
						String pluginName = (String) select.getData("id");
						SolutionLayerInfo solutionLayerInfo = page.solutionInfos.get(solutionName);
						SolutionPluginInfo info = solutionLayerInfo.getPluginInfo(pluginName);
						if (!info.getTargetVersion().equals(newString)) {
							File Plugin = info.getUpdateFile(newString);
							if (Plugin.exists()) {
								info.setTargetVersion(newString);
								info.setOnline(false);
								info.updateBindItem();
							}
						}
					}
				}
			});

			// 鼠标抬起时，判断2次选择的时间差，如果大于300毫秒则触发确认事件
			changeItemText.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					if (selectFirst[0]) {
						selectFirst[0] = false;
						return;
					}
					// Example: a mouse-up 500 ms after the previous one fires the confirm event.
					// One 200 ms after only resets the timer, so a quick double click does not
					// confirm.
					if (System.currentTimeMillis() - TreeMouseHandler.this.lastSelectTime > 300) {
						// 触发确认事件
						Event evt = new Event();
						evt.widget = changeItemText;
						evt.data = changeItemText;
						evt.type = SWT.MenuDetect;
						evt.item = item;
						evt.index = 1;
						changeItemText.notifyListeners(SWT.MenuDetect, evt);
					}
					selectFirst[0] = false;
					TreeMouseHandler.this.lastSelectTime = System.currentTimeMillis();
				}
			});
		}
	}

	/**
	 * Adds four entries that start disabled and are enabled only for records whose deployment mode
	 * is Package. Reset also needs the online flag to be set, true or false. A details entry is
	 * added only when the record has relation errors, and that entry stays enabled.
	 */
	final void createMenu(final TreeItem select, Menu layMenu) {
		final String type = (String) select.getData("type");
		if (type.equals("ext"))
			return;

		MenuItem addItem = new MenuItem(layMenu, SWT.PUSH);
		addItem.setText("版本选择");
		addItem.addSelectionListener(new TreeMouseHandlerVersionSelectListener(this, select));

		MenuItem add_Local = new MenuItem(layMenu, SWT.PUSH);
		add_Local.setText("本地上传");
		add_Local.addSelectionListener(new UploadLocalListener(this, type, select));

		MenuItem clearItem = new MenuItem(layMenu, SWT.PUSH);
		clearItem.setText("重置");
		clearItem.addSelectionListener(new ResetListener(this, type, select));

		MenuItem dependItem = new MenuItem(layMenu, SWT.PUSH);
		dependItem.setText("依赖版本");
		dependItem.addSelectionListener(new DependVersionListener(this, type, select));

		// For a plugin, the solution key comes from the parent item's id. A missing solution or
		// plugin record leaves the list empty, so no details entry is added.
		List<RelationError> relationErrors = new ArrayList<RelationError>();
		if ("app".equals(type)) {
			SolutionLayerInfo appInfo = this.page.solutionInfos.get(select.getData("id"));
			if (appInfo != null)
				relationErrors.addAll(appInfo.getRelationErrors());
		} else if ("plg".equals(type)) {
			SolutionLayerInfo appInfo = this.page.solutionInfos.get(select.getParentItem().getData("id"));
			SolutionPluginInfo plgInfo = appInfo == null ? null : appInfo.getPluginInfo((String) select.getData("id"));
			if (plgInfo != null)
				relationErrors.addAll(plgInfo.getRelationErrors());
		}

		if (relationErrors != null && relationErrors.size() > 0) {
			MenuItem showErrorMenuItem = new MenuItem(layMenu, SWT.PUSH);
			showErrorMenuItem.setText("查看详情");
			showErrorMenuItem.setToolTipText("查看属性关联错误列表");
			showErrorMenuItem.addSelectionListener(new RelationErrorListener(this, relationErrors, select));
		}

		// Disabled first, so any early return below leaves them disabled.
		dependItem.setEnabled(false);
		clearItem.setEnabled(false);
		addItem.setEnabled(false);
		add_Local.setEnabled(false);

		if (type.equals("app")) {
			SolutionLayerInfo solutionLayerInfo = this.page.solutionInfos.get(select.getData("id"));
			// A missing solution, or one not deployed as Package, returns with the four entries
			// still disabled.
			if (solutionLayerInfo == null || !solutionLayerInfo.getDeploymentMode().equals(SolutionDeploymentMode.Package))
				return;
			addItem.setEnabled(true);
			add_Local.setEnabled(true);
			dependItem.setEnabled(true);
			if (solutionLayerInfo.isOnline() != null)
				clearItem.setEnabled(true);
		} else if (type.equals("plg")) {
			String pluginName = (String) select.getData("id");
			String solutionName = (String) select.getParentItem().getData("id");
			SolutionLayerInfo solutionLayerInfo = this.page.solutionInfos.get(solutionName);
			SolutionPluginInfo pluginInfo = null;
			if (solutionLayerInfo != null) {
				pluginInfo = solutionLayerInfo.getPluginInfo(pluginName);
			}
			if (pluginInfo == null || !pluginInfo.getDeploymentMode().equals(SolutionPluginDeploymentMode.Package))
				return;
			addItem.setEnabled(true);
			add_Local.setEnabled(true);
			dependItem.setEnabled(true);
			if (pluginInfo.isOnline() != null)
				clearItem.setEnabled(true);
		}
	}
}
