/*
 * Handles mouse presses on the layer chain page's pedestal table. A right press on the selected
 * row rebuilds the table's context menu through createMenu. Any other press inside the last column
 * of the selected row places a read-only Text over that cell through one reused TableEditor. The
 * overlay's listeners dispose it on focus loss, rebuild its own menu through createMenu on each
 * menu request, and treat quick repeat clicks as a request to open version selection via
 * page.selectOnlineFile. Rows map to their PedestalLayerInfo through the item's "LayerName" data
 * key in page.pedestalInfos, and menu actions write back into that info before refreshing the
 * page.
 */
package dravedor.gdt.designer.ui;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.designer.utils.PedestalLayerInfo;

import java.io.File;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class PedestalTableMouseHandler
extends MouseAdapter {
	PedestalTableMouseHandler(LayerChainPage layerChainPage) {
		this.page = layerChainPage;
	}

	/**
	 * Time of the last non-right press that got past the row checks; the overlay's mouseUp
	 * measures its 500 ms repeat window from this value.
	 */
	long lastSelectTime;
	final LayerChainPage page;
	/** One editor for the last column, reused on every press. */
	TableEditor editor;
	{
		this.lastSelectTime = 0;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		// Only the first selected row is used; with no selection the method returns before
		// touching the table's menu.
		TableItem[] selections = page.pedestal.getSelection();
		if (selections.length == 0) {
			return;
		}
		final TableItem select = selections[0];
		// The table's previous menu is disposed on every press that has a selection, before the
		// row lookup; only a right press installs a replacement.
		if (page.pedestal.getMenu() != null) {
			page.pedestal.getMenu().dispose();
		}
		final PedestalLayerInfo pedestalLayerInfo = (PedestalLayerInfo) page.pedestalInfos
				.get(select.getData("LayerName"));
		// Rows with no entry in pedestalInfos get neither a menu nor an overlay.
		if (pedestalLayerInfo == null) {
			return;
		}

		if (e.button == 3 && select != null) {
			final Menu layMenu = new Menu(page.pedestal);
			this.createMenu(select, layMenu);
			page.pedestal.setMenu(layMenu);
		} else {
			// 选择事件，双击事件
			// 如果没有选择，不双击任何事情
			int count = page.pedestal.getSelectionCount();
			if (count == 0) {
				return;
			}
			// Stamped before the column test, so a press outside the last column also restarts the
			// 500 ms window.
			lastSelectTime = System.currentTimeMillis();
			// One-element array so the anonymous listener can clear the flag; it starts true so
			// the overlay's first mouseUp is skipped.
			final Boolean[] selectFirst = new Boolean[] { true };

			// 获取当前选择
			final TableItem item = page.pedestal.getItem(page.pedestal
					.getSelectionIndex());
			Point point = new Point(e.x, e.y);
			// Only the last column reacts: with four columns selectCol is 3, and a press point
			// outside that cell's bounds ends here.
			int selectCol = page.pedestal.getColumnCount() - 1;

			// 如果不在指定位置，就返回
			Rectangle rect = item.getBounds(selectCol);
			if (!rect.contains(point)) {
				return;
			}

			if (editor == null) {
				editor = new TableEditor(page.pedestal);
			}
			// 先处理旧的
			final Control oldEditor = editor.getEditor();
			if (oldEditor != null) {
				oldEditor.dispose();
			}

			// 创建新的
			final Text changeItemText = new Text(page.pedestal, SWT.NONE);
			// Height follows the table's row height, width the Text's preferred width, and
			// grabHorizontal stretches it across the whole cell.
			Point textSize = changeItemText.computeSize(SWT.DEFAULT, page.pedestal.getItemHeight());
			editor.grabHorizontal = true;
			editor.minimumHeight = textSize.y;
			editor.minimumWidth = textSize.x;
			editor.setEditor(changeItemText, item, selectCol);
			// The overlay cannot be edited and takes focus at once; losing that focus disposes it
			// through the listener below.
			changeItemText.setEditable(false);
			changeItemText.forceFocus();
			changeItemText.setFont(item.getFont());
			changeItemText.setText(item.getText(selectCol));
			changeItemText.selectAll();

			// 添加失去焦点事件
			changeItemText.addFocusListener(new FocusAdapter() {

				@Override
				public void focusLost(FocusEvent focusevent) {
					changeItemText.dispose();
				}
			});
			// 添加上下文菜单打开事件，必须重置changeItemText的菜单
			changeItemText.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					final Menu oldMenu = changeItemText.getMenu();
					final Menu layMenu = new Menu(changeItemText);
					createMenu(select, layMenu);
					changeItemText.setMenu(layMenu);
					if (oldMenu != null && !oldMenu.isDisposed()) {
						oldMenu.dispose();
					}
				}
			});

			// 添加鼠标事件
			changeItemText.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// 双击打开
					open();
				}

				@Override
				public void mouseUp(MouseEvent e) {
					// The first release after the overlay appears is skipped; later releases
					// within 500 ms of the stamping press count as a repeat click. Example: press
					// at 0 ms, first release ignored, next release at 300 ms opens, one at 700 ms
					// does not.
					if (selectFirst[0]) {
						selectFirst[0] = false;
						return;
					}
					long time = System.currentTimeMillis() - lastSelectTime;
					if (time < 500) {
						this.open();
					}

					if (e.button == 3 && select != null) {
						final Menu oldMenu = changeItemText.getMenu();
						final Menu layMenu = new Menu(changeItemText);
						createMenu(select, layMenu);
						changeItemText.setMenu(layMenu);
						if (oldMenu != null && !oldMenu.isDisposed()) {
							oldMenu.dispose();
						}
					}
				}

				// Opens only for a Package-mode row whose id is obj, iny or sys and whose
				// lower-layer chain has no Source-mode layer, the same rule that enables the
				// version item in createMenu; the info is looked up again from item at call time.
				private void open() {
					PedestalLayerInfo pedestalLayerInfo = (PedestalLayerInfo) page.pedestalInfos
							.get(item.getData("LayerName"));
					boolean onlyView = false;
					if (pedestalLayerInfo.getDeploymentMode().equals(
							LayerDeploymentMode.Package)) {
						PedestalLayerInfo lowerLayerInfo = pedestalLayerInfo
								.getLowerLayerInfo();
						if (pedestalLayerInfo.getLayerId().equals("obj")
								|| pedestalLayerInfo.getLayerId().equals("iny")
								|| pedestalLayerInfo.getLayerId().equals("sys")) {
							onlyView = true;
						}
						// Walks every lower layer; one Source-mode layer anywhere below cancels
						// the view.
						while (lowerLayerInfo != null) {
							if (lowerLayerInfo.getDeploymentMode().equals(
									LayerDeploymentMode.Source)) {
								onlyView = false;
								break;
							}
							lowerLayerInfo = lowerLayerInfo.getLowerLayerInfo();
						}
					}
					if (onlyView) {
						try {
							page.selectOnlineFile(item);
						} catch (Exception e1) {
							MessageDialog.openError(page.shell, "提示",
									ExceptionUtils.getMessage(e1));
						}
					}
				}
			});
		}
	}

	/**
	 * Builds the version, upload and reset actions for the given row. Enabling is decided once
	 * from the info read at build time, while the upload and reset actions read the row's info
	 * again when clicked.
	 */
	final void createMenu(final TableItem select, final Menu layMenu) {
		final PedestalLayerInfo pedestalLayerInfo = (PedestalLayerInfo) page.pedestalInfos
				.get(select.getData("LayerName"));
		MenuItem addItem = new MenuItem(layMenu, SWT.PUSH);
		addItem.setText("版本选择");
		addItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					page.selectOnlineFile(select);
				} catch (Exception e1) {
					MessageDialog.openError(page.shell, "提示",
							ExceptionUtils.getMessage(e1));
				}
			}
		});

		MenuItem add_Local = new MenuItem(layMenu, SWT.PUSH);
		add_Local.setText("本地上传");
		add_Local.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Several files may be picked, but only the first, joined with the dialog's filter
				// path, is used; a cancelled dialog yields no names and nothing happens.
				FileDialog dialog = new FileDialog(page.shell, SWT.APPLICATION_MODAL
						| SWT.OPEN | SWT.MULTI);
				dialog.setFilterExtensions(new String[] { "*.lyr" });
				dialog.setText("升级文件");
				dialog.open();
				String[] selectFileNames = dialog.getFileNames();
				if (selectFileNames != null && selectFileNames.length > 0) {
					File selectFile = new File(dialog.getFilterPath(),
							selectFileNames[0]);
					if (selectFile.exists()
							&& selectFile.getName().endsWith(".lyr")) {

						FrameworkManager.registerObjects();
						LayerResolver layerResolver = (LayerResolver) ObjectContainer
								.getInstance(LayerResolver.class);
						try {
							LayerDefination layerDefination = layerResolver
									.resolveLayer(selectFile.getAbsolutePath());
							String layerName = layerDefination.getLayerName();
							PedestalLayerInfo pedestalInfo = (PedestalLayerInfo) page.pedestalInfos
									.get(select.getData("LayerName"));
							// The file must declare the same layer as the row: a file resolving to
							// obj dropped on a sys row shows both names and changes nothing.
							if (pedestalInfo.getLayerId().equals(layerName)) {
								// On a match the file is copied to the row's update file for the
								// file's version, the target version is set, online becomes false,
								// and the bound item and then the page are refreshed.
								FileUtils.copyFile(selectFile,
										pedestalInfo
												.getUpdateFile(layerDefination
														.getLayerVersion()));
								pedestalInfo.setTargetVersion(layerDefination
										.getLayerVersion());
								pedestalInfo.setOnline(false);
								pedestalInfo.updateBindItem();
								page.updateInfoRefresh();
							} else {
								MessageDialog.openError(page.shell, "提示", String.format(
										"文件不匹配，当前为%s层，上传文件为%s", pedestalInfo.getLayerId(),
										layerName));
							}
						} catch (Exception e1) {
							// Any failure in resolving or copying gets this same generic message;
							// the exception's own text is not shown.
							MessageDialog.openError(page.shell, "提示", "升级的层文件非法");
						}

					} else {
						MessageDialog.openError(page.shell, "提示", "无效的升级文件");
					}
				}
			}
		});

		MenuItem clearItem = new MenuItem(layMenu, SWT.PUSH);
		clearItem.setText("重置");
		clearItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PedestalLayerInfo pedestalLayerInfo = (PedestalLayerInfo) page.pedestalInfos
						.get(select.getData("LayerName"));
				// Clears the three download fields; with isOnline() now null, the next menu built
				// for this row has reset disabled.
				pedestalLayerInfo.setOnline(null);
				pedestalLayerInfo.setTargetVersion(null);
				pedestalLayerInfo.setDownloadUrl(null);
				pedestalLayerInfo.updateBindItem();
				page.updateInfoRefresh();
			}
		});

		// 默认所有状态均为不可用
		addItem.setEnabled(false);
		add_Local.setEnabled(false);
		clearItem.setEnabled(false);
		if (pedestalLayerInfo.getDeploymentMode().equals(
				LayerDeploymentMode.Package)) {
			PedestalLayerInfo lowerLayerInfo = pedestalLayerInfo
					.getLowerLayerInfo();
			if (pedestalLayerInfo.getLayerId().equals("obj")
					|| pedestalLayerInfo.getLayerId().equals("iny")
					|| pedestalLayerInfo.getLayerId().equals("sys")) {
				addItem.setEnabled(true);
			}
			add_Local.setEnabled(true);
			while (lowerLayerInfo != null) {
				if (lowerLayerInfo.getDeploymentMode().equals(
						LayerDeploymentMode.Source)) {
					addItem.setEnabled(false);
					add_Local.setEnabled(false);
					break;
				}
				lowerLayerInfo = lowerLayerInfo.getLowerLayerInfo();
			}
		}
		if (pedestalLayerInfo.isOnline() != null) {
			clearItem.setEnabled(true);
		}
	}

}
