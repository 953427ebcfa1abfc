/*
 * Builds an SWT tree of the configuration model and a two-column property table beside it, and
 * turns clicks, keys and drag-and-drop into edits of the XML model. bulidMainTree creates fixed
 * category items (GOT, DataDictionary with Enums/DataTypes/Tables, then Menus, MenuItems, Forms,
 * Reports, Classes) and one item per entity. Each entity item starts with a "loading..."
 * placeholder and "items"="part" data; loadChildItem later swaps the placeholder for the real
 * subtree. Every item built with an "id" is registered in itemsMap, which restore, save-style and
 * search code use to find items again. Moves and copies change the dom4j elements first, are
 * stored through GotXmlDto, and only then are mirrored into the tree through FormDataSyn.
 */
package info.dravedor.got.ui;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.designer.core.LayerLevelManager;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.tool.GetPropertieValue;
import info.dravedor.got.tool.ProgressBarExchangeLayer;
import info.dravedor.got.tool.TreeChineseLabel;
import info.dravedor.got.tool.TreeOperationInfo;
import info.dravedor.got.ui.event.MouseRightMenuEvent;
import info.dravedor.got.ui.event.TableMouseEvent;
import info.dravedor.got.ui.event.TreeMouseRigthMenuEvent;
import info.dravedor.got.util.ComposeIMG;
import info.dravedor.got.util.FromToMapping;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.GOTUtil;
import info.dravedor.got.util.NumCore;
import info.dravedor.got.util.TreeUIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class TreeUi{
	private static Logger log = Logger.getLogger(TreeUi.class);
	private Table table;
	private Tree tree;
	/**
	 * Static, so every instance shares one bold font: each constructor's initFont replaces it,
	 * while setTreeItemFont only creates one lazily when it is still null.
	 */
	private static Font boldFont;
	public TreeColumn trclmnNewColumnLabel;
	public TreeColumn trclmnNewColumnText;
	// 右键Event事件
	private TreeMouseRigthMenuEvent menuEvent;
	// 包含所有节点的HashMap
	public  Map<String, TreeItem> itemsMap = new HashMap<String, TreeItem>();
	//拖动
	public DragSource dragSource;
	public DropTarget dropTarget;
	// 选中的节点
	public TreeItem selected = null;
	/**
	 * Items picked one by one for a multi-select drag. The selection listener resets this to the
	 * clicked item only when ctrl is false and exactly one item is selected; drop uses this list's
	 * order only when its size equals the tree's selection count.
	 */
	public List<TreeItem> selects = new ArrayList<TreeItem>();
	/**
	 * Read here by the selection listener and never written in this class.
	 */
	public boolean ctrl = false;
	public TreeUiBean treeUiBean;
	public Tree getTree() {
		return tree;
	}
	public Table getTable() {
		return table;
	}
	/**
	 * 加载MainTree
	 *
	 * @param t
	 * @param tab
	 * @param targetEl
	 */
	public TreeUi(Tree t,Table tab,Element targetEl) {
		table = tab;
		tree = t;
		// Drag and drop are attached before listeners; addListener runs only when the Tree has no
		// double-click listener yet, so a Tree that already carries this class's listeners does
		// not get a second set. Any failure while building is logged, the progress bar is set to
		// 100 with an error title, and the restart button is enabled instead of the exception
		// propagating.
		try {
			// 初始化加粗字体
			initFont();
			setDragSource(this);
			setDropTarget(this);
			if (tree.getListeners(SWT.MouseDoubleClick).length == 0) {
				addListener();
			}
			// false builds the full tree from getServiceEntitys; insertMap then walks the finished
			// tree so the fixed category items (which bulidEntityTree never registers) are also in
			// itemsMap.
			bulidMainTree(tree,false);
			insertMap(tree);
		} catch (Exception e) {
			log.error("加载XML错误",e);
			ConfigComposite.progressBar.setShellText("加载配置错误");
			ConfigComposite.progressBar.setProgressBar(100);
			ConfigComposite.configComposite.init();
			ConfigComposite.configComposite.button_restart.setEnabled(true);
		}
	}
	/**
	 * 根据已有树节点构造树视图
	 * @param t
	 * @param tab
	 * @param baseItem
	 */
	public TreeUi(Tree t,Table tab,TreeItem baseItem) {
		table = tab;
		tree = t;
		// 初始化加粗字体
		initFont();
		// A single empty root item is created and FormDataSyn.restoreSyn fills it from baseItem
		// with this view passed in; listeners are added unconditionally here, unlike in the
		// Element constructor.
		TreeItem treeitem = new TreeItem(tree, SWT.NONE);
		FormDataSyn.restoreSyn(baseItem, treeitem,this);
		addListener();
		setDragSource(this);
		setDropTarget(this);
	
	}
	/**
	 * 构造函数
	 *
	 * @param t
	 * @param tab
	 */
	public TreeUi(Tree t,Table tab) {
		table = tab;
		tree = t;
		// 初始化加粗字体
		initFont();
		// true shows only entities that have unsaved changes; bulidMainTree disposes every
		// category item whose unsaved list is empty.
		bulidMainTree(tree,true);
		insertMap(tree);
		addListener();
		setDragSource(this);
		setDropTarget(this);
	}
	
	
	/**
	 * 重新加载
	 */
	public void refreshGOTTree() {
		//先清空数据
		tree.removeAll();
		// Both widgets and the open dialogs are cleared on the UI thread before the reload starts,
		// so nothing keeps pointing at items that the rebuild replaces.
		table.removeAll();
		//关闭所有打开的shell
		for (Shell shell : GOTMessageDialog.shells) {
			if (!shell.isDisposed()) {
				shell.close();
			}
		}
		//初始化数据模型
		itemsMap = new HashMap<String, TreeItem>();
		ConfigComposite.tableNum = 0;
		ConfigComposite.fromNum = 0;
		itemsMap = new HashMap<String, TreeItem>();
		//使用独立线程执行该操作
		new Thread(new Runnable() {
			// LoadXmlCore.load runs off the UI thread; the rebuild is wrapped in syncExec because
			// SWT widgets may only be touched on the display thread, and softModel runs after that
			// block returns. refreshGOTTree itself returns as soon as the thread starts.
			public void run() {
				//加载数据
				LoadXmlCore.load();
				Display.getDefault().syncExec(() -> {
					bulidMainTree(tree,false);
					insertMap(tree);
					ConfigComposite.configComposite.text_Label_title.setText("切换方案加载完成");
					//关闭switch方案加载界面
					ProgressBarExchangeLayer.barExchangeLayer.shell.close();
				});
				LoadXmlCore.softModel();
			}
		}).start();
	}

	/**
	 * 初始化加粗字体
	 */
	private void initFont() {
		// Takes the first FontData of the tree's font, switches its style to bold and builds a new
		// Font on the tree's display; the tree's own font is left unchanged.
		Font fonts = tree.getFont();
		FontData data = fonts.getFontData()[0];
		data.setStyle(SWT.BOLD);
		boldFont = new Font(tree.getShell().getDisplay(), data);
	}

	/**
	 * 运行结束更新状态
	 */
	public void afterInit() {
		// Does nothing when the progress bar's parent is already disposed; otherwise it finishes
		// the progress display, re-enables the buttons and shows an alert when
		// LoadXmlCore.softModel is set.
		if (!ConfigComposite.progressBar.getParent().isDisposed()) {
			ConfigComposite.progressBar.setShellText("加载完成");
			ConfigComposite.progressBar.setProgressBar(100);
			// 恢复按钮状态
			ConfigComposite.configComposite.buttonEnable(true);
			ConfigComposite.configComposite.text_Label_title.setVisible(true);
			//顶部信息显示
			ConfigComposite.text_static_info();
			log.info("加载完成");
			if (LoadXmlCore.softModel) {
				GOTMessageDialog.alert("进入安全模式");
			}
		}
	}

	private void addListener() {
		
		// 有PaintItem时GTK不按节点的颜色画文字：有自己颜色(未保存的红色)的节点由PaintItem画图标和文字
		tree.addListener(SWT.EraseItem, event -> {
			// Items whose foreground differs from the tree's are the ones updateEntitySaveStyle
			// painted red (a null foreground falls back to the tree's colour, so reset items
			// compare equal). Clearing FOREGROUND here leaves their image and text to the
			// PaintItem listener below.
			if (!((TreeItem) event.item).getForeground().equals(tree.getForeground())) {
				event.detail &= ~SWT.FOREGROUND;
			}
		});
		// Tree PaintItem 事件，在节点右侧绘制标签
		tree.addListener(SWT.PaintItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TreeItem treeItem = (TreeItem) event.item;
				// Redraws image and text itself for the coloured items, centring each vertically
				// in its bounds: with image bounds y=40 and height 20 and a 16-pixel image, the
				// image is drawn at 40 + (20-16)/2 = 42.
				if (!treeItem.getForeground().equals(tree.getForeground())) {
					Image image = treeItem.getImage();
					if (image != null) {
						Rectangle imageBounds = treeItem.getImageBounds(0);
						event.gc.drawImage(image, imageBounds.x, imageBounds.y + (imageBounds.height - image.getBounds().height) / 2);
					}
					Rectangle textBounds = treeItem.getTextBounds(0);
					event.gc.setForeground(treeItem.getForeground());
					event.gc.drawText(treeItem.getText(), textBounds.x, textBounds.y + (textBounds.height - event.gc.textExtent(treeItem.getText()).y) / 2, true);
				}
				// The right-hand label is drawn only while the label toggle button is selected and
				// the item carries "label" data set by setChineseLabel, loadChildLabel or the
				// build methods.
				if(!ConfigComposite.configComposite.button_label.getSelection()) {
					return;
				}
				if (treeItem.getText() == null || treeItem.getData("label") == null) {
					return;
				}
				// total is the right edge reserved for the label, 20 pixels in from the tree width
				// when the vertical bar shows and 8 otherwise; remainWidth is the free space right
				// of the item. Example: width 400 with the bar visible gives total 380; an item at
				// x=100, width 150 leaves 130.
				int total = 0;
				// 滚动条显示,得到的宽度减去滚动条的宽度
				if (tree.getVerticalBar().getVisible()) {
					total = tree.getBounds().width - 20;
				} else {
					total = tree.getBounds().width - 8;
				}
				String treeItemLabel = (String) treeItem.getData("label");
				Point labelPoint = event.gc.textExtent(treeItemLabel);
				int remainWidth = total - event.width - event.x;
				if (remainWidth <= 0) {
					return;
				}
				String displayLabel = treeItemLabel;
				int displayWidth = labelPoint.x;
				if (remainWidth < displayWidth) {
					// When the label is too wide it tries longer prefixes substring(1, i),
					// skipping index 0 because the format string adds its own opening bracket,
					// until one overflows; then the prefix one character shorter is used. If that
					// overflow comes at i ≤ 2, or the shorter form still does not fit,
					// displayLabel becomes empty and nothing is drawn.
					for (int i = 1; i < treeItemLabel.length() - 1; i++) {
						Point point = event.gc.textExtent(String.format("【%s...】", treeItemLabel.substring(1, i)));
						if (point.x > remainWidth) {
							if (i > 2) {
								displayLabel = String.format("【%s...】", treeItemLabel.substring(1, i - 1));
								displayWidth = event.gc.textExtent(displayLabel).x;
								if (displayWidth > remainWidth) {
									displayLabel = "";
								}
							} else {
								displayLabel = "";
							}
							break;
						}
					}
				}
				if (StringUtils.isNotBlank(displayLabel)) {
					// Right-aligned so the label ends exactly at total, 2 pixels below the item's
					// top.
					event.gc.drawText(displayLabel, total - displayWidth, event.y + 2, true);
				}
			}
		});
		
		
		// 点击树节点,加载属性表格
		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Records this view as the current one so shared FormDataSyn actions target the
				// tree that was clicked last; selected is set only after the table is reloaded.
				FormDataSyn.currentTreeUi = TreeUi.this;
				TreeItem trtmNewTreeitem = (TreeItem) event.item;
				int count = tree.getSelectionCount();
				// A plain single click restarts the ctrl list with this item; with ctrl held or
				// several items selected the list is left to whatever maintains it.
				if(!ctrl&&count == 1) {
					selects.clear();
					selects.add(trtmNewTreeitem);
				}
				loadTableBySelectTreeItems();
				ConfigComposite.selectNum = count;
				ConfigComposite.text_static_info();
				selected = trtmNewTreeitem;
			}
		});
		
		
		// 双击树节点,进入编辑
		tree.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				// Only a single selection opens the editor. The XML element behind the item is
				// turned into a NodeGOT whose string flags decide: allowDcEnter must be "true" to
				// open at all, and allowEdit decides whether the editor may change the node.
				int count = tree.getSelectionCount();
				if (count == 1) {
					TreeItem treeitem = tree.getSelection()[0];
					if (treeitem == null) {
						event.doit = false;
						return;
					} else {
						//获取对应的xml元素节点
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						//将xml元素转化为GOTNode对象
						NodeGOT node = NodeFactory.getNode(element);
						// Both flags start false, so any answer other than the exact string "true"
						// keeps them off.
						boolean enter = false;
						boolean edit = false;
						//判断是否允许进入
						if (node.allowDcEnter().equals("true")) {
							enter = true;
						}
						//判断是否允许编辑
						if (node.allowEdit().equals("true")) {
							edit = true;
						}
						if (enter) {
							FormDataSyn.treeItemEditor(treeitem, node, edit,TreeUi.this);
						}
					}
				}
			}
		});

		//树节点的展开事件监听
		tree.addListener(SWT.Expand, new Listener() {
			public void handleEvent(Event event) {
				//获取当前展开的树节点
				TreeItem trtmNewTreeitem = (TreeItem) event.item;
				// Lazy loading on expand: the placeholder children are replaced before labels are
				// computed, and redraw is suspended so the bulk insert does not repaint item by
				// item.
				if(trtmNewTreeitem==null) {
					event.doit = false;
					return;
				}
				// 加载子节点 重绘树形结构
				tree.setRedraw(false);
				// The parent node is looked up before loading; when the expanded item yields none,
				// the first child that does supply a node is used as the parent for the label and
				// text of that child and the following ones.
				GOTNode currentNode = TreeUIUtil.getCurrentElement2(trtmNewTreeitem);
				loadChildItem(trtmNewTreeitem);
				for (TreeItem child : trtmNewTreeitem.getItems()) {
					if (currentNode == null) {
						currentNode = TreeUIUtil.getCurrentElement2(child);
					}
					setChineseLabel(child, currentNode);
					FormDataSyn.setInnerNodeText(child, currentNode);
				}
				tree.setRedraw(true);
			}
		});

		
		//右键菜单事件
		menuEvent = new TreeMouseRigthMenuEvent(this);
		// Kept in a field because drop reads menuEvent.dragEvent when asking the target node how
		// to place the source.
		tree.addMouseListener(menuEvent);

		//键盘监听事件
		tree.addKeyListener(new KeyListener() {
			
			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				//ctrl+shift+PageUp，切换到上一个界面
				if (e.stateMask == (SWT.CTRL | SWT.SHIFT) && e.keyCode == SWT.PAGE_UP) {
					// Finds this tree's position in FormDataSyn.treeUis and focuses the neighbour;
					// at either end of the list focus stays put but the info line is still
					// written. PAGE_DOWN below mirrors this with i + 1.
					for (int i = 0; i < FormDataSyn.treeUis.size(); i++) {
						if (FormDataSyn.treeUis.get(i).getTree() == tree) {
							if (i > 0) {
								FormDataSyn.treeUis.get(i - 1).getTree().setFocus();
							}
						}
					}
					TreeOperationInfo.addInfo("切换上一个窗体");
					return;
				}
				//ctrl+shift+PageDown，切换到下一个界面
				if (e.stateMask == (SWT.CTRL | SWT.SHIFT) && e.keyCode == SWT.PAGE_DOWN) {
					for (int i = 0; i < FormDataSyn.treeUis.size(); i++) {
						if (FormDataSyn.treeUis.get(i).getTree() == tree) {
							if (i < FormDataSyn.treeUis.size() - 1) {
								FormDataSyn.treeUis.get(i + 1).getTree().setFocus();
							}
						}
					}
					TreeOperationInfo.addInfo("切换下一个窗体");
					return;
				}
				//如果焦点在tree，切换焦点到table，否则切回tree
				if (e.keyCode == SWT.TAB) {
					String msg = "当前焦点在：";
					// forceFocus returns true when the tree could take focus; in that case focus
					// goes on to the table, whose first row is selected if none is, so TAB always
					// lands in the table unless the tree cannot be focused.
					if (tree.forceFocus()) {
						table.setFocus();
						if(table.getSelection().length == 0) {
							table.setSelection(0);
						}
						msg += "table";
					} else {
						tree.setFocus();
						msg += "tree";
					}
					TreeOperationInfo.addInfo("切换焦点：" + msg);
					return;
				}
				
				// Stricter than double-click: Enter refuses (doit=false) unless the node allows
				// both entering and editing, and then always opens the editor in edit mode.
				if(e.keyCode==SWT.CR) {
					//如果是按键enter，进入节点编辑界面
					
					TreeItem[] items = tree.getSelection();
					if(items.length < 1) {
						e.doit = false;
						return;
					}
					Element element = GotXmlDto.getInstance().getCurrentElement(items[0]);
					//将xml元素转化为GOTNode对象
					NodeGOT node = NodeFactory.getNode(element);
					//判断是否允许进入
					if (!node.allowDcEnter().equals("true")) {
						e.doit = false;
						return ;
					}
					//判断是否允许编辑
					if(!node.allowEdit().equals("true")) {
						e.doit = false;
						return ;
					}
					TreeOperationInfo.addInfo("进入编辑"+items[0].getText());
					FormDataSyn.treeItemEditor(items[0],node,true,TreeUi.this);
				}
				
				// setExpanded called from code sends no Expand event in SWT, so the children of a
				// newly expanded item are loaded by the space-character block further down, which
				// runs in the same key press.
				if(e.keyCode==SWT.SPACE) {
					//如果是按键空格，如果节点不展开的话，展开节点
					//如果节点是展开的话，折叠节点
					TreeItem[] items = tree.getSelection();
					if(items.length < 1) {
						e.doit = false;
						return;
					}
					items[0].setExpanded(!items[0].getExpanded());
				}
				
				//ctrl+f 查找
				if (e.stateMask == SWT.CTRL && e.keyCode == 102) {
					// The search runs in this tree with openWin=false, so a hit is selected here
					// and not opened in a new window; the info line is written even when the
					// dialog is cancelled and search is null.
					String search = GOTMessageDialog.searchTreeItem();
					if (search != null && !"".equals(search)) {
						boolean setSelect = setSelect(search, false);
						if (!setSelect) {
							MessageDialog.openInformation(TreeUi.this.getTree().getShell(), "提示", "未找到匹配节点");
						}
					}
					TreeOperationInfo.addInfo("搜索:" + search);
					return;
				}
				//ctrl+w 在新窗体中打开编辑
				if (e.stateMask == SWT.CTRL && e.keyCode == 119) {
					// Each ctrl shortcut acts on the first selected item and runs only if
					// alowShortCut finds a context-menu entry with the matching func for that node
					// (here "newWindow"), so keys follow the same permissions as the right-click
					// menu.
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						if (alowShortCut(element, "newWindow")) {
							MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
							mouseRightMenuEvent.openNewFrom(false);
							TreeOperationInfo.addInfo("打开新窗体 ");
						}
					}
					return;
				}
				//ctrl+n 新增
				if (e.stateMask == SWT.CTRL && e.keyCode == 110) {
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						if (alowShortCut(element, "new")) {
							MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
							mouseRightMenuEvent.AddHandle();
							TreeOperationInfo.addInfo("新增: " + treeitem.getText() + "子节点");
						}
					}
					return;
				}
				//ctrl+r 恢复
				if (e.stateMask == SWT.CTRL && e.keyCode == 114) {
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						if (alowShortCut(element, "restore")) {
							// 未保存过的新实体恢复后不在树中
							String text = treeitem.getText();
							MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
							mouseRightMenuEvent.restoreNode();
							TreeOperationInfo.addInfo(text + "恢复：" + Macros.INFO_OPR_SUCCESS);
						}
					}
					return;
				}
				//ctrl+y 同步
				if (e.stateMask == SWT.CTRL && e.keyCode == 121) {
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						if (alowShortCut(element, "sync")) {
							MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
							mouseRightMenuEvent.syncNodes();
							TreeOperationInfo.addInfo("同步:" + treeitem.getText());
						}
					}
					return;
				}
				//ctrl+y 恢复节点
				if (e.stateMask == SWT.CTRL && e.keyCode == 121) {
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						if (alowShortCut(element, "restore")) {
							MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
							mouseRightMenuEvent.restoreNode();
							TreeOperationInfo.addInfo("恢复:" + treeitem.getText());
						}
					}
					return;
				}
				//ctrl+delete 删除
				if (e.stateMask == SWT.CTRL && e.keyCode == SWT.DEL) {
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						// Captured before deleteNodeCMI for the same reason: the deleted item
						// cannot be read afterwards.
						String text = treeitem.getText();
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						if (alowShortCut(element, "delete")) {
							MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
							mouseRightMenuEvent.deleteNodeCMI(true);
							TreeOperationInfo.addInfo("删除:" + text);
						}
					}
					return;
				}
				
				//ctrl+m M恢复
				if (e.stateMask == SWT.CTRL && e.keyCode == 109) {
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						if (alowShortCut(element, "method")) {
							MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
							mouseRightMenuEvent.methodSet();
							TreeOperationInfo.addInfo("M恢复:" + treeitem.getText());
						}
					}
					return;
				}
				//ctrl+s 保存
				if (e.stateMask == SWT.CTRL && e.keyCode == 115) {
					// Unlike the other shortcuts, saving is not checked with alowShortCut.
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
						mouseRightMenuEvent.saveHandle(true);
						// After saving, the node is read again and the table reloaded so the
						// property values shown match the saved model.
						GOTNode newNode = TreeUIUtil.getCurrentElement2(treeitem);
						//刷新表格属性值
						if (newNode != null) {
							loadTableValue(table, newNode, treeitem);
						}
						TreeOperationInfo.addInfo("保存:" + treeitem.getText());
					}
					return;
				}
				//ctrl+q 引用列表
				if (e.stateMask == SWT.CTRL && e.keyCode == 113) {
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						if (alowShortCut(element, "quote")) {
							MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
							mouseRightMenuEvent.enterNodeRef();
							TreeOperationInfo.addInfo("引用列表:"+treeitem.getText());
						}
					}
					return;
				}

				//空格设置展开项目的label
				if (e.character == ' ' && tree.getSelection().length > 0) {
					// Loads the selected item's children (if still a placeholder) and fills their
					// labels and inner text, the same steps the Expand listener takes.
					TreeItem trtmNewTreeitem = tree.getSelection()[0];
					tree.setRedraw(false);
					GOTNode currentNode = TreeUIUtil.getCurrentElement2(trtmNewTreeitem);
					loadChildItem(trtmNewTreeitem);
					for (TreeItem child : trtmNewTreeitem.getItems()) {
						if (currentNode == null) {
							currentNode = TreeUIUtil.getCurrentElement2(child);
						}
						setChineseLabel(child, currentNode);
						FormDataSyn.setInnerNodeText(child, currentNode);
					}
					tree.setRedraw(true);
				}
				//功能区配置按钮设置未保存标题
				ConfigComposite.configComposite.setUnsavedText();
			}
		});

		//表格鼠标事件
		TableMouseEvent tableMouseEvent = new TableMouseEvent(this);
		// One TableMouseEvent serves both the mouse and the table key listener below (Enter edit,
		// ctrl+1 relation, ctrl+2 extends).
		table.addMouseListener(tableMouseEvent);
		table.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {

			}

			//当缩放表格时触发
			int lastWidth = -1;
			// lastWidth lives in this anonymous listener, so only real width changes re-split the
			// columns. Each column gets half of the width, less 25 for a visible scrollbar, minus
			// 5: width 410 with the bar gives w=385 and columns of (int)192.5 - 5 = 187.
			public void controlResized(ControlEvent e) {
				//没有重新调整，不进行操作
				if (table.getBounds().width==lastWidth) {
					return;
				}
				if (table.getVisible()) {
					int w = table.getBounds().width;
					// 滚动条显示,得到的宽度减去滚动条的宽度
					if (table.getVerticalBar().getVisible()) {
						w = w - 25;
					}
					table.getColumn(0).setWidth((int) (w * 0.5) - 5);
					table.getColumn(1).setWidth((int) (w * 0.5) - 5);
				}
				lastWidth= table.getBounds().width;
			}
		});

		table.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				// Enter edits the first selected row; the number of selected rows is passed as the
				// third argument.
				if (e.keyCode == SWT.CR) {
					int selectCol = table.getSelectionCount();
					if (selectCol > 0) {
						TableItem item = table.getItem(table.getSelectionIndex());
						try {
							tableMouseEvent.eidtTableItem(table, item, selectCol);
						} catch (VTDException e1) {
							log.error(e1);
						}
					}
				}
				// ctrl+s 保存
				if (e.stateMask == SWT.CTRL && e.keyCode == 115) {
					// Saves the tree's selected item like the tree shortcut, but does not reload
					// the table afterwards.
					if (tree.getSelection().length > 0) {
						TreeItem treeitem = tree.getSelection()[0];
						Element element = GotXmlDto.getInstance().getCurrentElement(treeitem);
						MouseRightMenuEvent mouseRightMenuEvent = new MouseRightMenuEvent(element, treeitem);
						mouseRightMenuEvent.saveHandle(true);
					}
					return;
				}
				//ctrl+1 表格关联
				if (e.stateMask == SWT.CTRL && e.keyCode == 49) {
					try {
						tableMouseEvent.enterRelation();
					} catch (Exception e1) {
						log.error("enterRelation时出现异常",e1);
					}
				}
				//ctrl+2 节点扩展
				if (e.stateMask == SWT.CTRL && e.keyCode == 50) {
					tableMouseEvent.enterNodeExtends();
				}
				

			}
		});

	}

	//拖动判断
	private boolean drag = false;

	/**
	 * True from dragStart until dragFinished on this view's drag source.
	 */
	public boolean isDrag() {
		return drag;
	}

	//实现拖动
	public void setDragSource(TreeUi treeUi) {
		// The transferred text is only the index of the source view in FormDataSyn.treeUis (the
		// third view sends "2"); drop never reads it and takes the items from
		// FormDataSyn.dragTreeUi instead.
		dragSource = new DragSource(treeUi.getTree(), DND.DROP_MOVE | DND.DROP_COPY);
		dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dragSource.addDragListener(new DragSourceListener() {
			public void dragFinished(DragSourceEvent arg0) {
				drag = false;
			}
			//准备需要被传输的数据
			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					TreeItem[] treeitems = treeUi.getTree().getSelection();
					// indexOf yields -1 when this view is not in the shared list, so the text is
					// then "-1".
					event.data = FormDataSyn.treeUis.indexOf(treeUi) + "";
					TreeOperationInfo.addInfo("当前选中：" + treeitems.length + "条");
				}
			}
			//拖动开始
			public void dragStart(DragSourceEvent event) {
				TreeOperationInfo.addInfo("拖动开始");
				// A refused drag still records this view as dragTreeUi and sets drag before
				// returning.
				if (!allowDragOpr()) {
					TreeOperationInfo.addInfo("禁止拖动");
					event.doit = false;
				}
				FormDataSyn.dragTreeUi = treeUi;
				drag = true;
			}
		});
	}

	public void setDropTarget(TreeUi treeUi) {
		// The anonymous adapter keeps state across dragOver calls: the hovered item, the last
		// verdict (feedbackLast, detailLast), scroll timing and direction, and dropFlag, which is
		// the only thing drop checks before acting.
		dropTarget = new DropTarget(treeUi.getTree(), DND.DROP_MOVE | DND.DROP_COPY);
		dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dropTarget.addDropListener(new DropTargetAdapter() {
			//鼠标悬停
			TreeItem overItem = null;
			//鼠标最后一次悬停位置
			TreeItem overItemLast = null;
			long times = 0;
			int lastY = 0;
			boolean dir =true;
			boolean dropFlag = false;
			int feedbackLast = DND.FEEDBACK_SELECT;
			int detailLast = DND.DROP_NONE;
			public void dragOver(DropTargetEvent event) {
				// Reset on every call so each early return refuses the drop unless a branch sets
				// detail again.
				event.detail = DND.DROP_NONE;
				
				// Direction comes from the change in y since the last event; an unchanged y keeps
				// the previous direction.
				if(event.y-lastY>0) {
					//向下滑动
					dir = true;
				}else if(event.y-lastY<0) {
					//向上滑动
					dir = false;
				}
				lastY = event.y;
				
				// The dragged items are read from the source view, which may be a different TreeUi
				// than this drop target.
				TreeItem[] treeitems = FormDataSyn.dragTreeUi.getTree().getSelection();
				if (treeitems == null || treeitems.length == 0) {
					return;
				} 
				
				//判断所拖拽的节点
				GOTNode element = TreeUIUtil.getCurrentElement2(treeitems[0]);
				if(element==null) {
					dropFlag = false;
					event.feedback = DND.FEEDBACK_SELECT;
					feedbackLast = event.feedback;
					detailLast = event.detail;
					return;
				}
				// A TableFieldGroupItem whose parent is RecordCM cannot be dropped anywhere.
				if (element.getNodeType().equals("TableFieldGroupItem")) {
					GOTNode parentEl = element.getParent();
					if (parentEl != null && "RecordCM".equals(parentEl.getName())) {
						event.feedback = DND.FEEDBACK_NONE;
						dropFlag = false;
						feedbackLast = event.feedback;
						detailLast = event.detail;
						return;
					}
				}
				
				//悬停在树节点上
				if (event.item != null) {
					//悬停时的节点
					overItem = (TreeItem) event.item;
					// The verdict is cached per hovered item: while the pointer stays on the same
					// item the previous feedback and detail are replayed. On the very first hover
					// overItemLast becomes that item, so the initial select feedback and no-drop
					// detail are replayed for it.
					if(overItemLast==null) {
						overItemLast = overItem;
					}
					if( overItemLast==overItem) {
						//如果鼠标悬停节点没有变化
						event.feedback = feedbackLast;
						event.detail = detailLast;
						return;
					}
					overItemLast = overItem;
					// Auto-scroll zones are the top 30% and bottom 70% of the client height
					// measured from the tree's display y. Example: tree at display y=100 with
					// height 500 gives up=250 and down=450; moving downward below 450 scrolls one
					// item.
					int y = tree.toDisplay(0, 0).y;
					//设置上限
					int up = (int) (y + (tree.getClientArea().height * 0.3));
					//设置下限
					int down = (int) (y + (tree.getClientArea().height * 0.7));
 					if(dir==true&&event.y>=down) {
 						//当鼠标从上往下经过下限
 						//如果鼠标还没有松手，则持续下滑
						long waitTime = System.currentTimeMillis()-times;
						// Sleeping out the rest of 100 ms since the last scroll limits scrolling
						// to about one item per 100 ms.
						if(waitTime<100) {
							try {
								Thread.sleep(100-waitTime);
							} catch (InterruptedException e) {
							
							} 
						} 
						//每100ms下滑一个树节点
						setTopItem(dir);
						times = System.currentTimeMillis();
						
					}else if(dir==false&&event.y<=up) {
						long waitTime = System.currentTimeMillis()-times;
						if(waitTime<100) {
							try {
								Thread.sleep(100-waitTime);
							} catch (InterruptedException e) {
							
							} 
						} 
						setTopItem(dir);
						times = System.currentTimeMillis();
					}
					
					//检测拖拽合法性
					//获取悬停节点对应的xml元素，并转化为GOTNode
					GOTNode hoverTarget = TreeUIUtil.getCurrentElement2(overItem);
					// A hovered item with no node is a fixed category item; only four pairs are
					// accepted as copies there: Table onto Forms, Form onto MenuItems, MenuItem
					// onto Menus and TableField onto DataTypes.
					if(hoverTarget==null) {
						if((overItem.getText().equals("Forms")&&element.getNodeType().equals("Table"))||
								(overItem.getText().equals("MenuItems")&&element.getNodeType().equals("Form"))||
								(overItem.getText().equals("Menus")&&element.getNodeType().equals("MenuItem"))||
								(overItem.getText().equals("DataTypes")&&element.getNodeType().equals("TableField"))) {
							event.feedback = DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_EXPAND;
							event.detail = DND.DROP_COPY;
							
							dropFlag = true;
							feedbackLast = event.feedback;
							detailLast = event.detail;
							return;
						}
						dropFlag = false;
						event.feedback = DND.FEEDBACK_NONE;
						feedbackLast = event.feedback;
						detailLast = event.detail;
						return;
					}
					// 检测 合法性
					try {
						// A valid target shows insert-before feedback; a Menu source is moved and
						// every other type is copied. Exceptions from the checks are logged and
						// fall through to the refusal below.
						if (allowDropOpr(element,hoverTarget)&&validateDrop(element,hoverTarget,null)) {
							event.feedback = DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_EXPAND;
							if(element.getName().equals("Menu")) {
								event.detail = DND.DROP_MOVE;
							}else {
								event.detail = DND.DROP_COPY;
							}
							dropFlag = true;
							feedbackLast = event.feedback;
							detailLast = event.detail;
							return ;
						}
					} catch (Exception e) {
						log.error(e);
					}
				}
				// Every path that reaches here refuses the drop and caches that refusal for the
				// hovered item.
				dropFlag = false;
				event.feedback = DND.FEEDBACK_SELECT;
				feedbackLast = event.feedback;
				detailLast = event.detail;
				TreeOperationInfo.addInfo("拖动结束");
			}

			public void drop(DropTargetEvent event) {
				// Acts only on the verdict of the last dragOver; overItem is the item cached
				// there, not read from this event.
				if(!dropFlag) {
					return;
				}
				try {
					
					// The ctrl list gives the pick order only when it holds more than one item and
					// matches the selection count; otherwise it is cleared and the tree's
					// selection order is used.
					TreeItem[] treeitems = null;
					//如果ctrl多选的节点
					if(FormDataSyn.dragTreeUi.selects.size() > 1&&
							FormDataSyn.dragTreeUi.selects.size() == FormDataSyn.dragTreeUi.getTree().getSelectionCount()) {
						treeitems = FormDataSyn.dragTreeUi.selects.toArray(new TreeItem[FormDataSyn.dragTreeUi.selects.size()]);
					}else {
						FormDataSyn.dragTreeUi.selects.clear();
						treeitems = FormDataSyn.dragTreeUi.getTree().getSelection();
					}
					if (treeitems == null || treeitems.length == 0) {
						GOTMessageDialog.alert("未找到选中的节点");
						return;
					} 
					//多选时顺序处理
					TreeItem[] srcItemsNew = reverse(treeitems);
					//获取源节点对应的Element
					Element srcItem = GotXmlDto.getInstance().getCurrentElement(treeitems[0]);
					// The first dragged element decides the resolver info and the placement type
					// for the whole batch.
					ResolverNode rNode = ResolverNode.getNode(srcItem);
					//获取目标节点对应的Element
					Element dropTarget = GotXmlDto.getInstance().getCurrentElement(overItem);
					// The target element comes from the item cached in dragOver; without one the
					// drop stops with an alert.
					if (dropTarget == null) {
						//判断目标节点是否为Null
						GOTMessageDialog.alert("未找到目标节点"+overItem.getText());
						return;
					}
					//将目标Element转化为GOTNode对象
					NodeGOT node = NodeFactory.getNode(dropTarget);
					//获取源节点移动到目标节点的方式
					String moveType = node.moveType(srcItem,menuEvent.dragEvent);
					//如果可以插入到子节点
					if (moveType.equals("append")) {
						// moveType picks one of three paths: "append" makes the items children of
						// the target, "switch" puts the first dragged item directly before the
						// target, and any other value goes to the sibling-move or copy-new branch
						// below.
						nodeMoveHandler(treeitems,overItem,dropTarget);
						return ;
					//可以插入为前兄弟节点 | 后兄弟节点
					}else if(moveType.equals("switch")) {
						// If the dragged item sits before the target under the same parent,
						// removing it shifts the target left by one, so the index drops: dragging
						// item 1 onto item 4 inserts at 3. Only treeitems[0] is handled on this
						// path.
						int index = overItem.getParentItem().indexOf(overItem);
						TreeItem dropItem = treeitems[0];
						int dropIndex = dropItem.getParentItem().indexOf(dropItem);
						if(dropIndex<index) {
							index--;
						}
						Element item = GotXmlDto.getInstance().getCurrentElement(dropItem);
						
						String xpath;
						// The XPath finds the dragged element inside the target's entity by id, or
						// by name when there is no id attribute.
						if(item.attribute("id")!=null){
							xpath = String.format(".//%s[@id='%s']",item.getName(),item.attributeValue("id"));
						}else if(item.attribute("name")!=null) {
							xpath = String.format(".//%s[@name='%s']",item.getName(),item.attributeValue("name"));
						}else {
							xpath = String.format(".//%s[@id='%s']",item.getName(),item.attributeValue("id"));
						}
						
						//移动之前插入节点的位置
						Element element = (Element) NodeGOT.getEntity(dropTarget).selectSingleNode(xpath);
						// Any copy already inside the target entity is deleted before the item is
						// inserted before the target, so the entity does not end up holding it
						// twice; the entity is then stored.
						if (element!=null) {
							GOTXMLHelper.deleteNode(element);
						}
						GOTHelp.insertChildBefore(dropTarget.getParent(), dropTarget, item);
						
						GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(dropTarget));
						
						// The old tree item is removed before the new one is inserted at the
						// adjusted index under the target's parent, and the target is marked
						// unsaved.
						FormDataSyn.deleteTreeItem(treeitems[0],true);
						
						FormDataSyn.actionSyn(overItem.getParentItem(), item, index, true);
						FormDataSyn.setUnSave(overItem);
						return ;
					}else {
						//兄弟节点拖动
						String validateInfo = "";
						boolean isEntity = false;
						
						// For a Menu target isEntity is forced true; otherwise it is true when the
						// source's resolver NodeType info is anything other than "entity".
						if (dropTarget.getName().equals("Menu")) {
							isEntity = true;
						}else {
							//下面是属性和实体判断
							isEntity = !rNode.getInfoValue("NodeType").equals("entity");
						}
						//判断源节点和目标节点是否为兄弟节点
						if (node.isSibling(srcItem)&&isEntity) {
							// Every item, checked in reversed order, must answer "true" or "down"
							// and give the same answer as the first selected item; one failure or
							// a mix of directions stops the whole drop with a message.
							String baseValidateInfo = node.validateAccpDragMove(srcItem,menuEvent.dragEvent);
							for (TreeItem treeItem : srcItemsNew) {
								srcItem = GotXmlDto.getInstance().getCurrentElement(treeItem);
								validateInfo = node.validateAccpDragMove(srcItem,menuEvent.dragEvent);
								if (!validateInfo.equals("true")&&!validateInfo.equals("down")) {
									ConfigComposite.configComposite.set_text_op_info(srcItem.attributeValue("name")+Macros.INFO_OPR_FAIL);
									TreeOperationInfo.addInfo(srcItem.attributeValue("name")+Macros.INFO_OPR_FAIL);
									return ;
								}
								if (!validateInfo.equals(baseValidateInfo)) {
									TreeOperationInfo.addErrorInfo("操作不一致");
									ConfigComposite.configComposite.set_text_op_info("操作不一致");
									return ;
								}
							}
							//往下移
							if(validateInfo.equals("down")) {
								// A "down" answer reuses the append handler, so the items become
								// children of the target.
								nodeMoveHandler(treeitems,overItem,dropTarget);
								return ;
							}else {
								//往上移
								
								if(!nodeMoveHandler1(treeitems,overItem,dropTarget)) {
									return;
								}
							}
						} else {
							// Copy-new path: items are taken in original selection order, each is
							// checked with validateAccpDragNew, and a source that is the target
							// element itself is skipped.
							srcItemsNew = treeitems;
							node = NodeFactory.getNode(dropTarget);
							for (int i =0 ;i < srcItemsNew.length;i++) {
								srcItem = GotXmlDto.getInstance().getCurrentElement(srcItemsNew[i]);
								// The comparison with dropTarget is by reference, so it skips only
								// the very same element object.
								if (!srcItem.equals(",")&&srcItem != dropTarget) {
									validateInfo = node.validateAccpDragNew(srcItem);
									if (!validateInfo.equals("true")&&!validateInfo.equals("down")) {
										ConfigComposite.configComposite.set_text_op_info(srcItem.attributeValue("name")+Macros.INFO_OPR_FAIL);
										TreeOperationInfo.addInfo(srcItem.attributeValue("name")+Macros.INFO_OPR_FAIL);
										return ;
									}
									
									// Components dropped onto an index or a group-by/aggregation
									// expand into several new nodes; any other source yields
									// exactly one doDrop.
									if (ifDropMultiple(srcItem, dropTarget)) {
										// A component TableField dropped on a TableIndex adds one
										// index item per DataTypeArrayItem of the DataType named
										// in the field's Extends property, skipping array items
										// the index already holds. Example: array items A, B, C
										// with A already indexed leads to doDrop for B and C only.
										if ("TableField".equals(srcItem.getName())) {
											//获取源TableField节点的扩展属性
											Element extendProperty = (Element)srcItem.selectSingleNode("./Properties/Property/Name[text()='Extends']/..");
											if (extendProperty != null) {
												//属性中的实体id
												String entityId = extendProperty.attributeValue("refentityid");
												//根据entityId获取DataType
												GOTEntity dataTypes = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, entityId);
												//目标节点子类中（TableIndexItem）Properties节点中扩展属性中`innerId`属性等于被拖动节点的id
												List<Element> currentItems = dropTarget.selectNodes(String.format(".//Properties/Property[@innerid = '%s']", srcItem.attributeValue("id")));
												//记录ArrayItem值
												List<String> arrayItems = new ArrayList<>();
												// An index item counts as present when one of its
												// Properties carries innerid equal to the field's
												// id; its ArrayItem property value is then recorded.
												for (Element currentItem : currentItems) {
													Element tableIndexItem = currentItem.getParent().getParent();
													String arrayItem = GOTHelp.getPPAttValue(tableIndexItem, "Name", "ArrayItem");
													arrayItems.add(arrayItem);
												}
												Element dataTypeElement = dataTypes.toElement();
												// Each missing array item's element is looked up in
												// the DataType's element by its entity XPath and
												// dropped in place of the field itself.
												List<GOTNode> dataTypeArrayItems = dataTypes.selectNodes("./DataTypeArray/DataTypeArrayItem");
												for (GOTNode dataTypeArrayItem : dataTypeArrayItems) {
													if (arrayItems.contains(dataTypeArrayItem.getName())) {
														continue;
													}
													Element arrayItem = (Element)dataTypeElement.selectSingleNode(dataTypeArrayItem.getEntityXPath());
													doDrop(node, arrayItem, overItem, srcItemsNew, dropTarget, i);
												}
											}
										} else if ("FormDataSourceField".equals(srcItem.getName())) {
											
											// Gathers every FormDataSourceField under the same
											// parent whose Field property references the same
											// entity and inner id.
											Element fieldProperty = (Element)srcItem.selectSingleNode("./Properties/Property/Name[text()='Field']/..");
											String entityId = fieldProperty.attributeValue("refentityid");
											String innerId = fieldProperty.attributeValue("refinnerid");
											// Fields of type Component are skipped; since
											// ifDropMultiple only lets Component sources reach
											// here, the dragged field itself is never added, only
											// its non-component siblings.
											List<Element> formDataSourceFields = srcItem.getParent().selectNodes(String.format("./FormDataSourceField/Properties/Property[@refentityid = '%s' and @refinnerid ='%s']/Name[text()='Field']/../../..", entityId, innerId));
											
											for (Element formDataSourceField : formDataSourceFields) {
												if ("Component".equals(formDataSourceField.attributeValue("type"))) {
													continue;
												}
												doDrop(node, formDataSourceField, overItem, srcItemsNew, dropTarget, i);
											}
										}
									} else {
										doDrop(node, srcItem, overItem, srcItemsNew, dropTarget, i);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					//弹出错误对话框
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							GOTMessageDialog.alert(e);
						}
					});
					// The alert is posted with asyncExec so it opens after the drop handler has
					// returned; the logger here is named after the anonymous adapter class.
					Logger.getLogger(this.getClass()).error("",e);
				}
			}
		});
	}

	/**
	 * True only for a source with type attribute "Component" dropped as TableField onto
	 * TableIndex, or as FormDataSourceField onto FormDataSourceGroupBy or
	 * FormDataSourceAggregation.
	 */
	private boolean ifDropMultiple(Element srcItem, Element dropTarget) {
		if (!"Component".equals(srcItem.attributeValue("type"))) {
			return false;
		}
		if ("TableField".equals(srcItem.getName()) && "TableIndex".equals(dropTarget.getName())) {
			return true;
		}
		if ("FormDataSourceField".equals(srcItem.getName()) && 
				("FormDataSourceGroupBy".equals(dropTarget.getName()) || "FormDataSourceAggregation".equals(dropTarget.getName()))) {
			return true;
		}
		return false;
	}

	/**
	 * Scrolls one item: downward an expanded top item hands the top to its first child, a
	 * collapsed one to the next item via topItem; upward always goes through topItem. With no top
	 * item nothing happens.
	 */
	public synchronized void setTopItem(boolean dir) {
		TreeItem  item  = tree.getTopItem();
		if(item==null) {
			return ;
		}
		if(dir) {
			if(item.getExpanded()) {
				//如果展开，将第一个子节点设置为顶节点
				TreeItem[] child = item.getItems();
				tree.setTopItem(child[0]);
			}else {
				//如果没展开，切换到后续节点
				topItem(item,dir);
			}
		}else {
			topItem(item,dir);
		}
	}
	
	/**
	 * 往上滑或者往下滑时，设置新的顶节点
	 * 
	 * @param item
	 * @param dir
	 */
	private void topItem(TreeItem item,boolean dir) {
		// Downward, the next sibling becomes the top item; from a last child the search climbs to
		// the parent's next sibling, and an item with no parent item stops the scroll.
		if(dir) {
			TreeItem parentItem = item.getParentItem();
			if(parentItem!=null) {
				TreeItem[] child = parentItem.getItems();
				int index = parentItem.indexOf(item);
				if(index<child.length-1) {
					tree.setTopItem(child[index+1]);
				}else {
					topItem(parentItem,dir);
				}
			}
		}else {
			// Upward, the item shown just above becomes the top: the deepest visible last
			// descendant of the previous sibling, or the parent itself for a first child.
			TreeItem parentItem = item.getParentItem();
			if(parentItem!=null) {
				TreeItem[] child = parentItem.getItems();
				int index = parentItem.indexOf(item);
				if(index>0) {
					TreeItem botherItem = child[index-1];
					tree.setTopItem(getLastTreeItem(botherItem));
				}else {
					tree.setTopItem(parentItem);
				}
			}
		}
		
	}
	
	/**
	 * Follows the last child while items are expanded. Example: an expanded A whose last child B
	 * is collapsed yields B; a collapsed A or one without children yields A.
	 */
	public TreeItem getLastTreeItem(TreeItem parentItem) {
		if(parentItem.getItemCount()==0) {
			return parentItem;
		}
		if(parentItem.getExpanded()) {
			TreeItem[] items = parentItem.getItems();
			TreeItem treeItem = items[items.length-1];
			return getLastTreeItem(treeItem);
		}else {
			return parentItem;
		}
	}
	
	/**
	 * 插入到目标元素中
	 * 
	 * @param node
	 * @param srcItem
	 * @param overItem
	 * @param srcItemsNew
	 * @param dropTarget
	 * @param i
	 */
	private void doDrop(NodeGOT node, Element srcItem, TreeItem overItem, TreeItem[] srcItemsNew, Element dropTarget, int i) {
		//初始化一个GOTNode对象
		NodeGOT newNode = node.getAccpDragNewNode(srcItem);
		// The insert base decides placement: "self" puts the new node inside dropTarget, "parent"
		// puts it before dropTarget in dropTarget's parent, "false" does nothing, and any other
		// value skips insertion but still runs the storing steps below.
		String parent = node.getAccpDragNewInsertBase();
		Integer index = null;
		boolean addTreeItem = false;
		TreeItem parentItem = null;
		if (parent.equals("self")) {
			Element childBefore = newNode.getInsertChildBefore(dropTarget);
			// The target's position is used as the tree index only when target and source share a
			// parent item; the three top-level category items always take index 0.
			if(overItem.getParentItem()==srcItemsNew[i].getParentItem()&&overItem.getParentItem()!=null) {
				index = overItem.getParentItem().indexOf(overItem);
			}
			if (overItem.getText().equals("Forms")||overItem.getText().equals("MenuItems")||overItem.getText().equals("Menus")) {
				index=0;
			}
			insertNode(newNode, dropTarget, childBefore,overItem,index);
			// With no insert-before element the index follows getInsertAt: null (append at the
			// end) for "append", 0 otherwise, matching where insertNode put the XML.
			if (childBefore == null) {
				String insertAt = newNode.getInsertAt();
				if (insertAt.equals("append")) {
					index = null;
				} else {
					index = 0;
				}
			}
			parentItem = overItem;
			addTreeItem = true;
		} else if (parent.equals("parent")) {
			// For "parent", the i-th item of a batch is inserted i places after the target's
			// position.
			insertNode(newNode, dropTarget.getParent(), dropTarget,overItem.getParentItem(),overItem.getParentItem().indexOf(overItem)+i);
			index = overItem.getParentItem().indexOf(overItem);
			parentItem = overItem.getParentItem();
			addTreeItem = true;
		} else if (parent.equals("false")) {
			return;
		}
		newNode.doAfterDragDroped();
		// A new node whose parent has no entity is itself a new entity and is added to the model;
		// otherwise the entity that now contains it is stored again.
		if (NodeGOT.getEntity(newNode.xml.getParent()) == null) {
			GotXmlDto.getInstance().addEntityElement(newNode.xml);
		} else {
			GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(newNode.xml));
		}
		if (addTreeItem) {
			// Only the last item of the batch passes true to actionSyn; the rest pass false.
			if (i == srcItemsNew.length - 1) {
				//同步添加树节点
				FormDataSyn.actionSyn(parentItem, newNode.xml, index, true);
			} else {
				FormDataSyn.actionSyn(parentItem, newNode.xml, index, false);
			}
			// 更新子节点label
			loadChildLabel(parentItem);
		}
	}

	/**
	 * A drag is allowed only with a selection, not from SubForm or Lookup forms, when the node
	 * type appears in the drag mapping as a source, and when every selected item shares the first
	 * item's parent item.
	 */
	private Boolean allowDragOpr() {
		//获取选中的节点
		TreeItem[] treeSelectedItems = tree.getSelection();
		
		if (treeSelectedItems == null ||  treeSelectedItems.length == 0) {
			return false;
		}
		GOTNode element = TreeUIUtil.getCurrentElement2(treeSelectedItems[0]);
		//如果在出现拖动禁用节点
		try {
			// A VTDException while reading FormType is swallowed, so the remaining checks still
			// decide.
			if (element!=null&&element.hasProperty("FormType")) {
				if ("SubForm".equals(element.getProperty("FormType").getValue()) || "Lookup".equals(element.getProperty("FormType").getValue())) {
					return false;
				}
			}
		} catch (VTDException e) {
		}
		// The parent item of the first selection is the reference all other selected items must
		// share.
		TreeItem parentItem = treeSelectedItems[0].getParentItem();
		// 元素节点名
		String nodeName = element!=null ? element.getNodeType() : (String)treeSelectedItems[0].getData("elementName");
		// Category items have no node, so their "elementName" data stands in for the type.
		if (isInDragMapping(nodeName,null,true,false)) {
			for(TreeItem item:treeSelectedItems) {
				if(item.getParentItem()!=parentItem) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	
	/**
	 * 
	 * 将参数src和参数des作为键key，在映射表fromToMap中进行匹配
	 * 
	 * @param src
	 * @param des
	 * @param checkFrom
	 * @param checkTo
	 * @return
	 */
	public Boolean isInDragMapping(String src,String des,Boolean checkFrom,Boolean checkTo) {
		// Keys of fromToMap are source type and target type joined. With both checks the exact key
		// must exist ("Table"+"Form" looks up "TableForm"); with one check any key containing the
		// text matches, so "Table" also matches keys containing "TableField". Null flags count as
		// true; both false returns false.
		if (checkFrom == null) {
			checkFrom = true;
		}
		if (checkTo ==null) {
			checkTo = true;
		}
		// From dragOver the flags are null, so this exact-key branch is the one used.
		if (checkFrom&&checkTo) {
			return FromToMapping.fromToMap.containsKey(src+des);
		}else if (checkFrom) {
			// One-sided checks are plain substring tests over all keys, not prefix or suffix
			// tests.
			for(String key:FromToMapping.fromToMap.keySet()) {
				if(key.contains(src)) {
					return true;
				}
			}
			return false;
		}else if (checkTo) {
			for(String key:FromToMapping.fromToMap.keySet()) {
				if(key.contains(des)) {
					return true;
				}
			}
			return false;
		}else {
			return false;
		}
	}

	/**
	 * Checks run in order and the first refusal wins: layer rules, then the drag mapping, then
	 * Clob/Blob, parentless-form and RecIdx rules, and finally the mapping value ("true" needs the
	 * same entity, "ref" needs the same parent id, any other value allows).
	 */
	private Boolean allowDropOpr(GOTNode element,GOTNode hoverTarget) throws NavException {
		if(element==null) {
			return false;
		}
		String currentLayer = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		// MenuItem, Table, Enum and DataType sources may only land on targets last modified in the
		// current layer.
		if (("MenuItem".equals(element.getNodeType()) || "Table".equals(element.getNodeType())) || "Enum".equals(element.getNodeType()) || "DataType".equals(element.getNodeType())) {
			if (!hoverTarget.getModifiedLayer().equals(currentLayer)) {
				return false;
			}
		}
		//plg层下，层级低于5的层创建的以下节点不允许拖动
		if ("plg".equals(currentLayer)) {	
			// In the "plg" layer, sources created in a layer whose level is below 5 cannot be
			// dragged for the node types listed below.
			String sourceCreateLayer = element.getCreatedLayer();
			int sourceCreateLayerLevel = ((LayerLevelManager)ObjectContainer.getInstance(LayerLevelManager.class)).getLayerLevel(sourceCreateLayer);
			if (sourceCreateLayerLevel < 5) {
				if ("EnumItem".equals(element.getNodeType())) {
					return false;
				}
				if ("DataTypeArrayItem".equals(element.getNodeType())) {
					return false;
				}
				if ("TableField".equals(element.getNodeType()) && "TableField".equals(hoverTarget.getNodeType())) {
					return false;
				}
				if ("TableField".equals(element.getNodeType()) && "TableIndex".equals(hoverTarget.getNodeType()) && (hoverTarget.getCreatedLayer().equals("app"))){
					return false;
				}
				if ("TableIndexItem".equals(element.getNodeType())) {
					return false;
				}
				if ("TableFieldGroupItem".equals(element.getNodeType())) {
					return false;
				}
				if ("Menu".equals(element.getNodeType()) || "MenuSub".equals(element.getNodeType()) || "MenuRefMenuItem".equals(element.getNodeType())) {
					return false;
				}
				if ("FormDataSource".equals(element.getNodeType())) {
					return false;
				}
				if ("FormDataSourceField".equals(element.getNodeType()) || "FormDataSourceField".equals(element.getNodeType())) {
					return false;
				}
				if ("FormItem".equals(element.getNodeType())) {
					return false;
				}
			}
		}
		// Null flags make isInDragMapping require the exact source+target key.
		Boolean allow = isInDragMapping(element.getNodeType(),hoverTarget.getNodeType(),null,null);
		if(allow) {
			if(element.getNodeType().equals("Table")||element.getNodeType().equals("DataType")) {
				boolean clobAndBlobField = checkClobAndBlobField(element, hoverTarget.getNodeType());
				if (!clobAndBlobField) {
					TreeOperationInfo.addInfo("包含有Clob或Blob属性的实体节点或子节点，不能被拖动到"+hoverTarget.getNodeType());
					ConfigComposite.configComposite.set_text_op_info("包含有Clob或Blob属性的实体节点或子节点，不能被拖动到"+hoverTarget.getNodeType());
					return false;
				}
			}
			// A Table may not be dropped onto a Form node that has no parent.
			if (element.getNodeType().equals("Table")&&"Form".equals(hoverTarget.getNodeType())) {
				//不允许拖表到没有父节点的窗体下
				if (hoverTarget.getParent()==null) {
					return false;
				}
			}
			
			if ( element.getNodeType().equals("TableField") && hoverTarget.getNodeType().equals("TableIndex")
					&& "RecIdx".equals(hoverTarget.getName())) {
				//如果拖动目标是RecIdx索引, 则禁止
				return false;
			}
			
			if (hoverTarget.getParent() != null && element.getNodeType().equals("TableField") 
					&& hoverTarget.getParent().getNodeType().equals("TableIndex") 
					&& "RecIdx".equals(hoverTarget.getParent().getName())) {
				//如果拖动目标是RecIdx索引的子层, 则禁止
				return false;
			}
			// The mapping value for the pair picks the final rule; a null or unrecognised value
			// allows the drop.
			String result = FromToMapping.fromToMap.get(element.getNodeType()+hoverTarget.getNodeType());
			if ("true".equals(result)) {
				if (element.getEntity().getId().equals(hoverTarget.getEntity().getId())) {
					return true;
				} else {
					return false;
				}
			} else if ("ref".equals(result)) {
				if (element.getParent().getId().equals(hoverTarget.getParent().getId())) {
					return true;
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A Table is refused if any TableFields/TableField has type Clob or Blob, whatever the target;
	 * a Clob or Blob DataType is refused only for targets whose type starts with "Form".
	 * Everything else returns true.
	 */
	private boolean checkClobAndBlobField(GOTNode element2, String tarName) {
		String name = element2.getNodeType();
		if (name.equals("Table")) {
			List<GOTNode> tableFields = element2.selectNodes("./TableFields/TableField");
			for (GOTNode element : tableFields) {
				String type = element.getAttributeValue("type");
				// 包含有Clob或Blob字段的表不能被拖动
				if ("Clob".equals(type) || "Blob".equals(type)) {
					return false;
				}
			}
		} else if (name.equals("DataType")) {
			String type = element2.getAttributeValue("type");
			// Clob或Blob类型的DataType不能被拖动到Form开头的节点中
			if ("Clob".equals(type) || "Blob".equals(type)) {
				if (tarName.startsWith("Form")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * down defaults to true, and dragOver passes null, so the previous-sibling test never runs
	 * from there; the containment test compares toString texts and refuses when the source's text
	 * contains the target's.
	 */
	private Boolean validateDrop(GOTNode element, GOTNode  hoverTarget,Boolean down) throws NavException, VTDException {
		down = down!=null ? down:true;
		//目标节点的前兄弟节点等于源节点
		if(!down&&hoverTarget.getPrevSiblingNode()!=null&&
				hoverTarget.getParent().toString().equals(element.getParent().toString())&&
				element.toString().equals(hoverTarget.getPrevSiblingNode().toString())) {
			return false;
		}
		
		// Reached for every call, including down=true.
		if (element.toString().contains(hoverTarget.toString())){
			return false;
		}
		return true;
	}
	
	/**
	 * down defaults to true; the walk below refuses a target that is the source or lies inside it.
	 */
	private Boolean validateDrop(Element element, Element hoverTarget,Boolean down) {
		down = down!=null ? down:true;
		if(!down&&hoverTarget.getParent()==element.getParent() &&
				hoverTarget.getParent().indexOf(hoverTarget)==element.getParent().indexOf(hoverTarget)+1) {
			return false;
		}
		//目标节点不能位于源节点之内
		Element parent = hoverTarget;
		// Walks from the target up through its parents until an entity element or the root,
		// comparing serialized XML with the source; the entity element itself is never compared
		// because the loop stops on it.
		while (parent!= null&&!NodeGOT.isEntity(parent)) {
			if (parent.asXML().equals(element.asXML())) {
				return false;
			}
			parent = parent.getParent();
		}
		return true;
	}

	/**
	 * Returns a new array; the input keeps its order.
	 */
	private TreeItem[] reverse(TreeItem[] array) {
		TreeItem[] newArray = new TreeItem[array.length];
		for (int i = 0; i < newArray.length; i++) {
			newArray[i] = array[array.length - i - 1];
		}
		return newArray;
	}

	//将节点移动为目标节点的子节点
	private boolean nodeMoveHandler(TreeItem[] treeitems,TreeItem overItem,Element dropTarget)  {
		//判断能否移动
		for (int i = 0;i<treeitems.length;i++) {
			// Every item is checked before any is moved, so a single refusal leaves the model and
			// the tree untouched.
			Element item = GotXmlDto.getInstance().getCurrentElement(treeitems[i]);
			if (!validateDrop(item, dropTarget,null)) {
				return false;
			}
		}
		// Per item: copy, delete the original and store its entity, drop the tree item, re-read
		// the target from overItem, append the copy, store the target entity and sync the tree.
		for (int i = 0;i<treeitems.length;i++) {
			
			Element item = GotXmlDto.getInstance().getCurrentElement(treeitems[i]);
			// The copy outlives the deleted original and is what gets appended and shown.
			Element copy = item.createCopy();
			
			Element source = NodeGOT.getEntity(item.getParent());
			GOTXMLHelper.deleteNode(item);
			// 节点取自实体的副本：删除后存入模型，再取目标时才不含它
			if (source != null) {
				GotXmlDto.getInstance().updateEntityElement(source);
			}
			//删除子节点
			FormDataSyn.deleteTreeItem(treeitems[i],false);
			// Re-read after the source entity is stored so the target is taken from the updated
			// model, as the comment above explains.
			dropTarget = GotXmlDto.getInstance().getCurrentElement(overItem);
			//插入
			dropTarget.add(copy.detach());
			
			GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(dropTarget));
			
			// Only the last moved item passes true to actionSyn.
			if(i==treeitems.length-1) {
				FormDataSyn.actionSyn(overItem, copy,null, true);
			}else {
				FormDataSyn.actionSyn(overItem, copy,null, false);
			}
		}
		// 更新子节点label
		loadChildLabel(overItem.getParentItem());
		return true;
	}
	
		
	/**
	 * Places the items before the target. Same all-or-nothing validation as nodeMoveHandler; the
	 * element itself is moved, not a copy.
	 */
	private boolean nodeMoveHandler1(TreeItem[] treeitems, TreeItem overItem, Element dropTarget)  {
		//判断能否移动
		for (int i = 0;i<treeitems.length;i++) {
			Element item = GotXmlDto.getInstance().getCurrentElement(treeitems[i]);
			if (!validateDrop(item, dropTarget,null)) {
				return false;
			}
		}
		// after is true when the dragged items have no parent item; they are then appended at the
		// end of the target's parent instead of inserted before the target.
		TreeItem itemParent = treeitems[0].getParentItem();
		boolean after = itemParent == null;
		// Target position under its parent, adjusted per item below.
		int index = overItem.getParentItem().indexOf(overItem);
		TreeItem overItemParent = overItem.getParentItem();
		Element copy;
		for (int i = 0;i<treeitems.length;i++) {
			TreeItem treeItem = treeitems[i];
			int dropIndex=treeItem.getParentItem().indexOf(treeItem);
			Element item = GotXmlDto.getInstance().getCurrentElement(treeItem);
			copy = item;
			
			Element source = NodeGOT.getEntity(item.getParent());
			GOTXMLHelper.deleteNode(item);
			if (source != null) {
				GotXmlDto.getInstance().updateEntityElement(source);
			}
			//删除子节点
			FormDataSyn.deleteTreeItem(treeitems[i],false);
			
			dropTarget = GotXmlDto.getInstance().getCurrentElement(overItem);
			// On the append path a Menu is only added to the tree; other elements are also
			// appended to the target's parent in XML, after that entity has been stored.
			if(after) {
				GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(dropTarget));
				if(!item.getName().equals("Menu")) {
					FormDataSyn.actionSyn(overItemParent, copy,null, true);
					dropTarget.getParent().add(copy.detach());
				}
				else {
					FormDataSyn.actionSyn(overItemParent, copy,null, true);
				}
			}else {
				// Non-menu elements are inserted before the target in XML and the target entity
				// stored; Menu elements are placed in the tree and the menu order saved through
				// FormDataSyn.
				if(!item.getName().equals("Menu")) {
					GOTHelp.insertChildBefore(dropTarget.getParent(), dropTarget, copy);
					GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(dropTarget));
					// An item taken from before the target shifts it left once removed: target at
					// 5 and item at 2 put the item at 4, just before the target. The i-th item
					// then lands at i + index.
					if(dropIndex<index) {
						index--;
					}
					//子节点插入
					if(i==treeitems.length-1) {
						FormDataSyn.actionSyn(overItemParent, copy,i+index, true);
					}else {
						FormDataSyn.actionSyn(overItemParent, copy,i+index, false);
					}
				}
				else {
					FormDataSyn.actionSyn(overItemParent, copy,i+index, true);
					FormDataSyn.saveMenuOrder(overItemParent);
				}
			}
			
		}
		loadChildLabel(overItem.getParentItem());
		return true;
	}
	
	/**
	 * 在 parent 中在childBefore前面插入node 如果childBefore为空则按插入位置在parent开头或最后插入
	 * 
	 * @param node
	 * @param parent
	 * @param childBefore
	 * @param overItem
	 * @param index
	 */
	private void insertNode(NodeGOT node,Element parent,Element childBefore,TreeItem overItem,Integer index) {
		// The node's doBeforeInsert and doAfterInsert hooks surround the insertion.
		node.doBeforeInsert();
		Element xml = node.xml;
		if (childBefore == null) {
			String insertAt = node.getInsertAt();
			//节点插入到最后
			if (insertAt.equals("append")) {
				// detach first because a dom4j element that still has a parent cannot be added
				// elsewhere.
				parent.add(xml.detach());
				index = null;
			//节点插入到开头
			} else {
				// Goes into the element list at position 0 so the node becomes the first child.
				parent.elements().add(0, xml);
				index = 0;
			}
		} else {
			Element parentChild = null;
			// Inserts into childBefore's own parent, which may differ from the parent argument; a
			// childBefore without a parent leaves the node uninserted.
			if (childBefore.getParent() != null) {
				parentChild = childBefore.getParent();
				GOTHelp.insertChildBefore(parentChild, childBefore, xml);
			}
		}
		node.doAfterInsert();
	}

	//搜索
	public boolean setSelect(String search,boolean openWin) {
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(search);
		TreeItem[] items = null;
		TreeItem entityItem = getSearchEntityTreeItem(search);
		// The scope is the entity owning the selected node (its children loaded first), else the
		// selected item's children, else the whole tree.
		if (entityItem == null) {
			//在当前选中节点下查找，没有选中时在整棵树中查找
			items = tree.getSelectionCount() > 0 ? tree.getSelection()[0].getItems() : tree.getItems();
		} else {
			//否则在当前节点所属的实体节点下进行查找，实体尚未展开时先加载子节点
			loadChildItem(entityItem);
			items = entityItem.getItems();
		}
		//通过正则表达式 判断含有中文
		if (m.find()) {
			//仅搜索标签与文本的信息
			for (int i = 0; i < items.length; i++) {
				//获取标签数据
				String Label = (String) items[i].getData("label");
				// A label matches when equal to the search, when it contains the search with every
				// "*" removed (only if the search has one), or when equal to the search in square
				// brackets. openWin opens the hit in a new TreeUiBean instead of selecting it.
				if (Label != null) {
					//先精确匹配
					if (Label.equals(search) || (search.contains("*") && Label.contains(search.replace("*", ""))) || Label.equals("【"+search+"】")) {
						if (openWin) {
							new TreeUiBean(items[i], false);
							return true;
						} else {
							tree.setSelection(items[i]);
							//获取xml元素
							GOTNode temp = TreeUIUtil.getCurrentElement2(items[i]);
							//修改表格数据
							loadTableValue(table, temp, items[i]);
							//设置功能区标签
							ConfigComposite.configComposite.set_text_Label_title(items[i]);
							return true;
						}
					}
				}
				// Labels further down are searched recursively through already-built items only.
				if (findTreeItemEntity(items[i], search, openWin)) {
					return true;
				}
			}
			return false;
		}
		String temp = null;
		String childId = null;
		// "A.B" searches for entity id A and then child id B inside it; a search with more than
		// one dot is used whole as the id.
		if (search.contains(".")) {
			temp = search;
			String[] temps = temp.split("\\.");
			if (temps.length == 2) {
				search = temps[0];
				childId = temps[1];
			}
		}
		for (int i = 0; i < items.length; i++) {
			//获得当前节点的元素
			GOTNode element = TreeUIUtil.getCurrentElement2(items[i]);
			if (element != null&&search.equals(element.getId())) {
				// With a child id, a missing child lets the loop continue with the next item
				// rather than ending the search.
				if (childId != null) {
					if (findTreeItemChild(items[i], childId)) {
						return true;
					}
				} else if (openWin) {
					new TreeUiBean(items[i], false);
				} else {
					tree.setSelection(items[i]);
					GOTNode temp2 = TreeUIUtil.getCurrentElement2(items[i]);
					//修改表格数据
					loadTableValue(table, temp2, items[i]);
					ConfigComposite.configComposite.set_text_Label_title(items[i]);
				}

				return true;
			}
			// 递归方式查找
			if (findTreeItem(items[i], search, childId, openWin)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns the tree item of the entity that owns the selected node, or null when nothing is
	 * selected or the node or its entity is missing.
	 */
	private TreeItem getSearchEntityTreeItem(String search) {
		TreeItem[] items = tree.getSelection();
		//没有节点被选中
		if (items.length == 0) {
			return null;
		}
		//获取当前节点的元素对象
		GOTNode itemData =  TreeUIUtil.getCurrentElement2(items[0]);
		
		if (itemData == null) {
			return null;
		}
		//获取当前节点的元素实体
		GOTEntity eneity = itemData.getEntity();
		if (eneity == null) {
			return null;
		}
		//判断选中的节点是不是实体
		if (eneity.getId().equals((itemData.getId()))) {
			//如果选中的节点为实体节点且搜索的信息多于5个字符,则返回Null
			if (search.length() > 5) {
				return null;
			}
		}
		// When the selected item is the entity itself and the search is longer than 5 characters,
		// null was already returned above, so the search covers that item's current children
		// without loading them first.
		TreeItem item = FormDataSyn.getTreeItrmByNode(eneity,this);
		return item;
	}
	
	/**
	 * 查找子节点
	 * 
	 * @param treeItemParent
	 * @param search
	 * @param childId
	 * @param openWin
	 * @return
	 */
	private boolean findTreeItem(TreeItem treeItemParent, String search,String childId,boolean openWin) {
		// Depth-first over items already built; unlike findTreeItemChild it loads nothing. With a
		// child id it returns true once the parent id matches, whether or not the child is found.
		TreeItem[] items = treeItemParent.getItems();
		for (int i = 0; i < items.length; i++) {
			GOTNode element = TreeUIUtil.getCurrentElement2(items[i]);
			if (element != null&&search.equals(element.getId())) {
				if (childId!= null) {
					findTreeItemChild(items[i], childId);
				}else if (openWin) {
					new TreeUiBean(items[i],false);
				} else {
					tree.setSelection(items[i]);
					GOTNode temp = TreeUIUtil.getCurrentElement2(items[i]);
					loadTableValue(table, temp, items[i]);
					ConfigComposite.configComposite.set_text_Label_title(items[i]);
				}
				return true;
			} else if (findTreeItem(items[i], search,childId, openWin)) {
				return true;
			}
		}
		return false;
	}

	private boolean findTreeItemChild(TreeItem treeItemParent, String search) {
		// 实体尚未展开时先加载子节点
		loadChildItem(treeItemParent);
		// Depth-first like findTreeItem, but each visited item is loaded first, so placeholder
		// entities are searched too.
		TreeItem[] items = treeItemParent.getItems();
		for (int i = 0; i < items.length; i++) {
			GOTNode element = TreeUIUtil.getCurrentElement2(items[i]);
			if (element != null && search.equals(element.getId())) {
				tree.setSelection(items[i]);
				GOTNode temp = TreeUIUtil.getCurrentElement2(items[i]);
				loadTableValue(table, temp, items[i]);
				ConfigComposite.configComposite.set_text_Label_title(items[i]);
				return true;
			} else if (findTreeItemChild(items[i], search)) {
				return true;
			}

		}
		return false;
	}

	private boolean findTreeItemEntity(TreeItem treeItemParent, String search, boolean openWin) {
		// Same three label-match rules as setSelect, applied depth-first to already-built items.
		TreeItem[] items = treeItemParent.getItems();
		for (int i = 0; i < items.length; i++) {
			//仅搜索带标签的信息
			String Label = (String) items[i].getData("label");
			if (Label != null&&(Label.equals(search)||(search.contains("*")&&Label.contains(search.replace("*", ""))) || Label.equals("【"+search+"】"))) {
				if (openWin) {
					new TreeUiBean(items[i],false);
					return true;
				} else {
					tree.setSelection(items[i]);
					//获取xml元素
					GOTNode temp = TreeUIUtil.getCurrentElement2(items[i]);
					//刷新表格
					loadTableValue(table, temp, items[i]);
					//设置标签
					ConfigComposite.configComposite.set_text_Label_title(items[i]);
					return true;
				}
			} else if (findTreeItemEntity(items[i], search, openWin)) {
				return true;
			}
		}
		return false;
	}
	
	//选中
	private void loadTableBySelectTreeItems() {
		// Only the first selected item decides the view: several FormItem or FormDataSourceField
		// selections become one batch table, anything else shows the first item's properties.
		TreeItem[] selections = tree.getSelection();
		if (selections.length <= 0) {
			return;
		}
		TreeItem trtmNewTreeitem = selections[0];
		//获取节点对象
		GOTNode element = TreeUIUtil.getCurrentElement2(trtmNewTreeitem);
		//修改表格数据
		if (element != null) {
			String nodeType = element.getNodeType();
			// Batch mode needs every other selected item to share the first item's parent item and
			// node type.
			if (("FormItem".equals(nodeType) || "FormDataSourceField".equals(nodeType)) && selections.length > 1) {
				Map<TreeItem, GOTNode> nodes = new HashMap<>();
				nodes.put(trtmNewTreeitem, element);
				for (TreeItem select : selections) {
					if (select != trtmNewTreeitem) {
						// Collection stops at the first mismatch, so the size test below fails and
						// the single view is shown instead.
						if (!select.getParentItem().equals(trtmNewTreeitem.getParentItem())) {
							break;
						}
						GOTNode otherNode = TreeUIUtil.getCurrentElement2(select);
						if (otherNode != null && nodeType.equals(otherNode.getNodeType())) {
							nodes.put(select, otherNode);
						} else {
							break;
						}
					}
				}
				
				// The batch table is used only when every selected item made it into the map.
				if (nodes.size() == selections.length) {
					loadTableBatch(table, nodes);
				} else {
					loadTableValue(table, element, trtmNewTreeitem);
				}
			} else {
				loadTableValue(table, element, trtmNewTreeitem);
			}
			
		}
	}
	
	// 流中读取Property名称，解析异常转为运行时异常
	private static String propertyName(GOTProperty property) {
		// Wraps the checked NavException so the name can be read inside stream lambdas.
		try {
			return property.getName();
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	private void loadTableBatch(Table table, Map<TreeItem, GOTNode> nodes) {

		// Table cleared and columns sized as in loadTableValue before batch rows are added.
		table.removeAll();
		// 获得表格的坐标范围
		Rectangle bound = table.getBounds();

		TableColumn column = table.getColumn(0);
		column.setWidth(bound.width / 2 - 5);
		column = table.getColumn(1);
		column.setWidth(bound.width / 2);
		// Groups every property of every selected node by name, so a name's list size tells in how
		// many nodes it appears.
		Map<String, List<GOTProperty>> maps = nodes.values().stream().flatMap(n -> {
			try {
				return n.getPropertys().stream();
			} catch (VTDException e1) {
				throw new RuntimeException("VTD解析异常", e1);
			}
		}).collect(Collectors.groupingBy(p -> propertyName(p)));
		
		try {
			
			// For each node a NodeGOT is built from the element found at the node's entity XPath,
			// to ask allowPropertyEdit per property.
			Map<GOTNode, NodeGOT> nodeGOTs = new HashMap<>();
			for (GOTNode node : nodes.values()) {
				Element element = node.getEntity().toElement();
				Element innerElement = (Element)element.selectSingleNode(node.getEntityXPath());
				nodeGOTs.put(node, NodeFactory.getNode(innerElement));
			}
			
			List<TreeItem> keys = new ArrayList<>(nodes.keySet());
			
			
			// Row order follows the first node's properties, then any other names from the
			// grouping, with duplicates removed by distinct.
			List<String> propertys = nodes.get(keys.get(0)).getPropertys().stream().map(p -> { return propertyName(p);}).collect(Collectors.toList());
			propertys.addAll(maps.keySet());
			propertys.stream().distinct().forEach(propertyName -> {
				List<GOTProperty> properties = maps.get(propertyName);
				// A row appears only for names outside the excluded list that occur in every
				// selected node (list size equals node count) and are editable in all of them.
				if (!checkCommonProperty(propertyName) || properties.size() != nodes.keySet().size()) {
					return;
				}
				boolean allowEdit = true;
				boolean sameValue = true;
				// Null values count as "". Example: three nodes with values 100, 100 and 120 show
				// the different-values marker; 100, 100, 100 show 100.
				String commonValue = properties.get(0).getValue();
				commonValue = commonValue == null ? "" : commonValue; 
				for (GOTProperty nodeProperty : properties) {
					NodeGOT nodeGOT = nodeGOTs.get(nodeProperty.getGOTNode());
					String allowInfo = nodeGOT.allowPropertyEdit(propertyName);
					if (!allowInfo.equals(Macros.INFO_TRUE)) {
						allowEdit = false;
						break;
					}
					if (sameValue) {
						String value = nodeProperty.getValue();
						value = value != null ? value : "";
						sameValue = commonValue.equals(value);
					}
				}
				if (allowEdit) {
					TableItem item = new TableItem(table, SWT.NONE);
					// "batch" marks the row and "treeItems" lists every item an edit should reach.
					item.setData("batch", "true");
					// 是否是扩展属性
					item.setData("ifExtend", false);
					//data中添加可以编辑的treeItem
					item.setData("treeItems", new ArrayList<>(nodes.keySet()));
					item.setText(new String[] { propertyName,  sameValue ? commonValue : "【存在不同值】"});
					
				}
			});

		} catch (Exception e) {
			log.error("公共属性加载时, 出现异常", e);
		}
	}
	
	
	/**
	 * Extends, Field and AggregateType are never offered for batch editing.
	 */
	private boolean checkCommonProperty(String propertyName) {
		if ("Extends".equals(propertyName)) {
			return false;
		}
		if ("Field".equals(propertyName)) {
			return false;
		}
		if ("AggregateType".equals(propertyName)) {
			return false;
		}
		return true;
	}
	
	
	
	
	/**
	 * 加载表格属性值
	 * 
	 * @param table
	 * @param node
	 * @param trtmNewTreeitem
	 */
	public void loadTableValue(Table table, GOTNode node, TreeItem trtmNewTreeitem) {
		// Rebuilds the table for one node: one row per property showing the "flabel" value from
		// GetPropertieValue.
		table.removeAll();
		// 获得表格的坐标范围
		Rectangle bound = table.getBounds();

		// Columns take half the width each, the first 5 pixels less: width 400 gives 195 and 200.
		TableColumn column = table.getColumn(0);
		column.setWidth(bound.width / 2 - 5);
		column = table.getColumn(1);
		column.setWidth(bound.width / 2);

		try {
			List<GOTProperty> properties = node.getPropertys();
			for (GOTProperty property : properties) {
				TableItem item = new TableItem(table, SWT.NONE);
				// An "ifExtend" value of "true" marks extension properties; any other value stores
				// false.
				Map<String, String> elementValueMap = GetPropertieValue.getValue(node, property);
				String elementValue = elementValueMap.get("flabel");
				if ("true".equals(elementValueMap.get("ifExtend"))) {
					item.setData("ifExtend", true);
				} else {
					item.setData("ifExtend", false);
				}
				// xpath, entityId and treeItem let the table's edit handlers find the node and
				// item again. An exception is logged and leaves the rows already added.
				item.setData("xpath", node.getEntityXPath());
				item.setData("entityId", node.getEntity().getId());
				item.setData("treeItem", trtmNewTreeitem);
				item.setText(new String[] { property.getName(), elementValue });
			}
		} catch (Exception e) {
			log.error("loadTableValues时出现异常", e);
		}
		
		
	}

	/**
	 * 设置树节点的中文标签
	 *
	 * @param treeitem
	 * @param setAll
	 */
	public void setChineseLabel(TreeItem treeitem,boolean setAll) {
		// Items with a non-blank label are left alone unless "chinese" is "false".
		if (treeitem == null) {
			return ;
		}
		// bulidEntityTree stores "chinese"="false", so entity items get their label recomputed
		// here.
		if (StringUtils.isNotBlank((String)treeitem.getData("label")) && !("false".equals(String.valueOf(treeitem.getData("chinese"))))) {
			return ;
		}
		
		String itemName = treeitem.getText();
		// For the fixed category items only their children with blank labels are filled; the
		// category item keeps none.
		if (itemName.equals("GOT")||itemName.equals("DataDictionary")||itemName.equals("Enums")||itemName.equals("DataTypes")||itemName.equals("Tables")||itemName.equals("Menus")||itemName.equals("Forms")) {
			for (TreeItem child : treeitem.getItems()) {
				String label = (String) child.getData("label");
				if (StringUtils.isBlank(label)) {
					GOTNode element = TreeUIUtil.getCurrentElement2(child);
					child.setData("label", TreeChineseLabel.commitProperties(element));
				}
			}
			return ;
		}
		// Other items are labelled only while the label button is selected; "chinese" becomes
		// "true" only for a non-empty label, and setAll recurses into children with the same
		// rules.
		if(ConfigComposite.configComposite.button_label.getSelection()) {
			GOTNode element = TreeUIUtil.getCurrentElement2(treeitem);
			if(element == null) {
				return ;
			}
			String text = TreeChineseLabel.commitProperties(element);
			treeitem.setData("label",text);
			if (!"".equals(text)) {
				treeitem.setData("chinese", "true");
			}
			if (setAll) {
				for (TreeItem child:treeitem.getItems()) {
					setChineseLabel(child, setAll);
				}
			}
		}
		
	}
	
	public void setChineseLabel(TreeItem treeitem,GOTNode parentNode) {
		if (treeitem == null) {
			return ;
		}
		// Uses the GOTUtil.button_label flag rather than the button; same skip rule for existing
		// labels.
		if(!GOTUtil.button_label) {
			return ;
		}
		if (StringUtils.isNotBlank((String) treeitem.getData("label"))
				&& !("false".equals(String.valueOf(treeitem.getData("chinese"))))) {
			return;
		}
		String itemName = treeitem.getText();
		// Items TreeUIUtil.isUINode reports are never labelled; the node is resolved relative to
		// parentNode.
		if (TreeUIUtil.isUINode(itemName)) {
			return;
		}
		GOTNode element = TreeUIUtil.getCurrentNode(parentNode, treeitem);
		String text = TreeChineseLabel.commitProperties(element);
		treeitem.setData("label", text);
		if (!"".equals(text)) {
			treeitem.setData("chinese", "true");
		}
	}
	



	//重画节点
	public void redrawTree() {
		// Fills missing labels on top-level items and on the expanded parts of their subtrees,
		// then repaints; the repaint happens even while labels are off.
		if (tree!=null&&!tree.isDisposed()) {
			if(GOTUtil.button_label) {
				for (TreeItem treeItem : tree.getItems()) {
					//如果没有设置label，进行设置
					if (treeItem.getData("label") == null || "".equals(treeItem.getData("label").toString())) {
						GOTNode element = TreeUIUtil.getCurrentElement2(treeItem);
						treeItem.setData("label", TreeChineseLabel.commitProperties(element));
						treeItem.setData("chinese", "true");
					}
					loadChildLabel(treeItem);
				}
			}
			tree.redraw();
		} 
	}
	
	public void doRedrawTree() {
		tree.redraw();
	}

	//迭代刷新子树标签
	private void loadChildLabel(TreeItem parentItem) {
		// Stops at collapsed items, so labels of hidden subtrees are filled only when loaded or
		// shown; unlike setChineseLabel it does not set "chinese".
		if (!parentItem.getExpanded()) {
			return;
		}
		for(TreeItem childItem: parentItem.getItems()) {
			    //如果没有设置label，进行设置
			    if (childItem.getData("label") == null || "".equals(childItem.getData("label").toString())) {
			    	GOTNode element = TreeUIUtil.getCurrentElement2(childItem);
			    	childItem.setData("label", TreeChineseLabel.commitProperties(element));
			    }
			    loadChildLabel(childItem);
		}
	}


	//从map中清除子节点
	public void cleanMaps(TreeItem treeItem) {
		// Removes descendants from itemsMap, not the item itself; a child without id is skipped
		// along with its whole subtree.
		for (TreeItem treeItem2 : treeItem.getItems()) {
			if (treeItem2.getData("id")!=null) {
				String id = treeItem2.getData("id").toString();
				itemsMap.remove(id);
				cleanMaps(treeItem2);
			}
		}
	}

	/**
	 * 遍历所有子节点并放入map中
	 * 
	 */
	public void insertMap(Tree rootTree) {
		// Registers every item with an "id" and recurses only through items that have one.
		for (TreeItem treeItem : rootTree.getItems()) {
			if (treeItem.getData("id")!=null) {
				itemsMap.put(treeItem.getData("id").toString(), treeItem);
				insertMap(treeItem);
			}
		}
	}

	/**
	 * Same rule, recursing only into items that have children.
	 */
	public void insertMap(TreeItem treeItems) {
		for (TreeItem treeItem : treeItems.getItems()) {
			if (treeItem.getData("id")!=null) {
				itemsMap.put(treeItem.getData("id").toString(), treeItem);
				if (treeItem.getItems().length > 0) {
					insertMap(treeItem);
				}
			}
		}
	}
	
	/**
	 * 判断快捷键
	 * 
	 * @param node
	 * @param operate
	 * @return
	 */
	public boolean alowShortCut(Element node, String operate) {
		// The shortcut is allowed when the node's context menu has a menuitem child whose func
		// attribute equals operate.
		List<Element> elements = NodeGOT.getContextMenu(node).selectNodes("./menuitem");
		for (Element element : elements) {
			if (operate.equals(element.attributeValue("func"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 展开树节点
	 * 
	 * @param trtmNewTreeitem
	 */
	public void loadChildItem(TreeItem trtmNewTreeitem) {
		// An item from another view's Tree is swapped for the item with the same id in this view's
		// map.
		if (!trtmNewTreeitem.getParent().equals(getTree())) {
			trtmNewTreeitem = itemsMap.get(trtmNewTreeitem.getData("id"));
		}
		// Only items still marked "part" load; any other value, or none, returns.
		if (trtmNewTreeitem.getData("items") == null || !trtmNewTreeitem.getData("items").equals("part")) {
			return;
		}
		// Removes the placeholder and builds every child subtree in full depth with
		// bulidGOTNodeTree.
		trtmNewTreeitem.removeAll();
		GOTNode currentNode = TreeUIUtil.getCurrentElement2(trtmNewTreeitem);
		if (currentNode == null) {
			log.error("展开节点不存在实体Node :" + trtmNewTreeitem.getText());
			return;
		}
		List<GOTNode> childNodeBFS;
		try {
			childNodeBFS = currentNode.getChildNodeBFS(false);
			for (GOTNode childNode : childNodeBFS) {
				bulidGOTNodeTree(childNode, trtmNewTreeitem,null);
			}
		} catch (VTDException e) {
		}
		// Marked "all" so later calls return at once, even when reading children failed and the
		// VTDException was swallowed.
		trtmNewTreeitem.setData("items", "all");
	}
	

	/**
	 * 构建树形图
	 * 
	 * @param parent
	 * @param unsaveOnly
	 */
	public void bulidMainTree(Tree parent, boolean unsaveOnly) {
		if (!ConfigComposite.progressBar.getParent().isDisposed()) {
			ConfigComposite.progressBar.setShellText("正在加载树");
			ConfigComposite.progressBar.setProgressBar(80);
		}
		// 先创建一级树
		TreeItem GOT = new TreeItem(parent, SWT.NONE);
		// Each category item is built the same way: fixed text, image, "elementName" and "id"
		// data, then one entity item per entity in the list.
		GOT.setText("GOT");
		// 添加 TreeItem图片
		GOT.setImage(ComposeIMG.drawImgDef("GOT"));
		GOT.setExpanded(true);
		GOT.setData("elementName","GOT");
		GOT.setData("id", "GOT");
		
		TreeItem DataDictionary = new TreeItem(GOT, SWT.NONE);
		DataDictionary.setText("DataDictionary");
		// 添加 TreeItem图片
		DataDictionary.setImage(ComposeIMG.drawImgDef("DataDictionary"));
		DataDictionary.setExpanded(true);
		DataDictionary.setData("elementName","DataDictionary");
		DataDictionary.setData("id", "DataDictionary");
		
		TreeItem Enums = new TreeItem(DataDictionary, SWT.NONE);
		Enums.setText("Enums");
		// 添加 TreeItem图片
		Enums.setImage(ComposeIMG.drawImgDef("Enums"));
		Enums.setExpanded(true);
		Enums.setData("elementName","Enums");
		Enums.setData("id", "Enums");
		// unsaveOnly reads only entities with unsaved changes; otherwise all service entities of
		// the type.
		List<GOTEntity> entityList = unsaveOnly?GotXmlDto.getInstance().getUnsaveEntity(EntityType.Enum, true):GotXmlDto.getInstance().getServiceEntitys(EntityType.Enum, true);
		for (GOTEntity entityNode:entityList) {
			bulidEntityTree(entityNode,Enums);
		}
		// In unsaved-only mode an empty category is disposed; GOT and DataDictionary are never
		// disposed.
		if (unsaveOnly) {
			if (entityList.isEmpty()) {
				Enums.dispose();
			} else {
				Enums.setExpanded(true);
			}
		}
		
		
		TreeItem DataTypes = new TreeItem(DataDictionary, SWT.NONE);
		DataTypes.setText("DataTypes");
		// 添加 TreeItem图片
		DataTypes.setImage(ComposeIMG.drawImgDef("DataTypes"));
		DataTypes.setExpanded(true);
		DataTypes.setData("elementName","DataTypes");
		DataTypes.setData("id", "DataTypes");
		entityList  =unsaveOnly? GotXmlDto.getInstance().getUnsaveEntity(EntityType.DataType, true) :GotXmlDto.getInstance().getServiceEntitys(EntityType.DataType, true);
		for (GOTEntity entityNode:entityList) {
			bulidEntityTree(entityNode,DataTypes);
		}
		if (unsaveOnly) {
			if (entityList.isEmpty()) {
				DataTypes.dispose();
			} else {
				DataTypes.setExpanded(true);
			}
		}
		
		TreeItem Tables = new TreeItem(DataDictionary, SWT.NONE);
		Tables.setText("Tables");
		// 添加 TreeItem图片
		Tables.setImage(ComposeIMG.drawImgDef("Tables"));
		Tables.setExpanded(true);
		Tables.setData("elementName","Tables");
		Tables.setData("id", "Tables");
		entityList = unsaveOnly ? GotXmlDto.getInstance().getUnsaveEntity(EntityType.Table, true) :GotXmlDto.getInstance().getServiceEntitys(EntityType.Table, true);
		for (GOTEntity entityNode:entityList) {
			bulidEntityTree(entityNode,Tables);
		}
		if (unsaveOnly) {
			if (entityList.isEmpty()) {
				Tables.dispose();
			} else {
				Tables.setExpanded(true);
			}
		}
		
		TreeItem Menus = new TreeItem(GOT, SWT.NONE);
		Menus.setText("Menus");
		// 添加 TreeItem图片
		Menus.setImage(ComposeIMG.drawImgDef("Menus"));
		Menus.setExpanded(true);
		Menus.setData("elementName","Menus");
		Menus.setData("id", "Menus");
		entityList  = unsaveOnly? GotXmlDto.getInstance().getUnsaveEntity(EntityType.Menu, true) : GotXmlDto.getInstance().getServiceEntitys(EntityType.Menu, true);
		for (GOTEntity entityNode:entityList) {
			bulidEntityTree(entityNode,Menus);
		}
		if (unsaveOnly) {
			if (entityList.isEmpty()) {
				Menus.dispose();
			} else {
				Menus.setExpanded(true);
			}
		}
		
		TreeItem MenuItems = new TreeItem(GOT, SWT.NONE);
		MenuItems.setText("MenuItems");
		// 添加 TreeItem图片
		MenuItems.setImage(ComposeIMG.drawImgDef("MenuItems"));
		MenuItems.setExpanded(true);
		MenuItems.setData("elementName","MenuItems");
		MenuItems.setData("id", "MenuItems");
		entityList= unsaveOnly ? GotXmlDto.getInstance().getUnsaveEntity(EntityType.MenuItem, true) : GotXmlDto.getInstance().getServiceEntitys(EntityType.MenuItem, true);
		for (GOTEntity entityNode:entityList) {
			bulidEntityTree(entityNode,MenuItems);
		}
		if (unsaveOnly) {
			if (entityList.isEmpty()) {
				MenuItems.dispose();
			} else {
				MenuItems.setExpanded(true);
			}
		}
		
		TreeItem Forms = new TreeItem(GOT, SWT.NONE);
		Forms.setText("Forms");
		// 添加 TreeItem图片
		Forms.setImage(ComposeIMG.drawImgDef("Forms"));
		Forms.setExpanded(true);
		Forms.setData("elementName","Forms");
		Forms.setData("id", "Forms");
		entityList  = unsaveOnly ? GotXmlDto.getInstance().getUnsaveEntity(EntityType.Form, true) :GotXmlDto.getInstance().getServiceEntitys(EntityType.Form, true);
		for (GOTEntity entityNode:entityList) {
			bulidEntityTree(entityNode,Forms);
		}
		if (unsaveOnly) {
			if (entityList.isEmpty()) {
				Forms.dispose();
			} else {
				Forms.setExpanded(true);
			}
		}
		
		TreeItem Reports = new TreeItem(GOT, SWT.NONE);
		Reports.setText("Reports");
		// 添加 TreeItem图片
		Reports.setImage(ComposeIMG.drawImgDef("Reports"));
		Reports.setExpanded(true);
		Reports.setData("elementName","Reports");
		Reports.setData("id", "Reports");
		entityList  = unsaveOnly ?GotXmlDto.getInstance().getUnsaveEntity(EntityType.Report, true) : GotXmlDto.getInstance().getServiceEntitys(EntityType.Report, true);
		for (GOTEntity entityNode:entityList) {
			bulidEntityTree(entityNode,Reports);
		}
		if (unsaveOnly) {
			if (entityList.isEmpty()) {
				Reports.dispose();
			} else {
				Reports.setExpanded(true);
			}
		}
		
		
		
		TreeItem Classes = new TreeItem(GOT, SWT.NONE);
		Classes.setText("Classes");
		// 添加 TreeItem图片
		Classes.setImage(ComposeIMG.drawImgDef("Classes"));
		Classes.setExpanded(true);
		Classes.setData("elementName","Classes");
		Classes.setData("id", "Classes");
		entityList = unsaveOnly ?GotXmlDto.getInstance().getUnsaveEntity(EntityType.Class, true) :GotXmlDto.getInstance().getServiceEntitys(EntityType.Class, true);
		for (GOTEntity entityNode:entityList) {
			bulidEntityTree(entityNode,Classes);
		}
		if (unsaveOnly) {
			if (entityList.isEmpty()) {
				Classes.dispose();
			} else {
				Classes.setExpanded(true);
			}
		}
		
		
		// 展开节点
		DataDictionary.setExpanded(true);
		GOT.setExpanded(true);
	}
	
	/**
	 * 构建实体节点，子节点在展开时加载
	 * 
	 * @param entityNode
	 * @param parentTreeItem
	 */
	private void bulidEntityTree(GOTEntity entityNode,TreeItem parentTreeItem) {
		// Entities rejected by LoadXML.nodeShowRule get no item and no map entry.
		if (!LoadXML.nodeShowRule(entityNode)) {
			return ;
		}
		TreeItem treeItem = new TreeItem(parentTreeItem, SWT.NONE);
		treeItem.setText(getTreeItemText(entityNode));
		treeItem.setImage(ComposeIMG.drawImg(entityNode));
		setTreeItemFont(entityNode, treeItem);

		String id = NumCore.getTreeItemId(entityNode);
		treeItem.setData("id", id);
		treeItem.setData("elementName",entityNode.getNodeType());
		treeItem.setData("chinese", "false");
		treeItem.setData("elementId", entityNode.getId());
		treeItem.setData("elementEntityId", entityNode.getId());
		// "part" tells loadChildItem the children are not built yet; "elementId" and
		// "elementEntityId" both hold the entity's id.
		treeItem.setData("items", "part");
		
		List<GOTNode> childNodeBFS = new ArrayList<>();
		try {
			childNodeBFS = entityNode.getChildNodeBFS(false);
		} catch (VTDException e) {
			log.error(e);
		}
		// The placeholder is added only when the entity has children, so only those items show an
		// expand arrow.
		if (!childNodeBFS.isEmpty()) {
			TreeItem loadItem = new TreeItem(treeItem, SWT.NONE);
			loadItem.setText("loading...");
		}
		itemsMap.put(id, treeItem);
	}
	
	/**
	 * 递归构造树节点
	 *
	 * @param gotNode
	 * @param parentTreeItem
	 * @param expandTreeItemIds
	 */
	private void bulidGOTNodeTree(GOTNode gotNode,TreeItem parentTreeItem,List<String> expandTreeItemIds) {
		// Builds the whole subtree at once; nodes rejected by nodeShowRule are skipped together
		// with their descendants.
		if (!LoadXML.nodeShowRule(gotNode)) {
			return ;
		}
		TreeItem treeItem = new TreeItem(parentTreeItem, SWT.NONE);
		treeItem.setText(getTreeItemText(gotNode));
		treeItem.setImage(ComposeIMG.drawImg(gotNode));
		setTreeItemFont(gotNode, treeItem);
		// Set before any children exist; the expandTreeItemIds check below sets it again after the
		// children are built.
		treeItem.setExpanded(true);
		String id = NumCore.getTreeItemId(gotNode);
		treeItem.setData("id", id);
		treeItem.setData("elementName",gotNode.getNodeType());
		treeItem.setData("chinese", "false");
		
		if (StringUtils.isNotBlank(gotNode.getId())) {	
			treeItem.setData("elementId", gotNode.getId());
		}
		treeItem.setData("elementEntityId", gotNode.getEntity().getId());
		
		List<GOTNode> childNodes = new ArrayList<>();
		try {
			childNodes = gotNode.getChildNodeBFS(false);
		} catch (VTDException e) {
			log.error(e);
		}
		for (GOTNode childNode : childNodes) {
			bulidGOTNodeTree(childNode,treeItem,expandTreeItemIds);
		}
		// Registered after its children, so a whole subtree is in itemsMap once the top call
		// returns.
		itemsMap.put(id, treeItem);
		
		if(expandTreeItemIds!=null&&expandTreeItemIds.contains(id)) {
			treeItem.setExpanded(true);
		}
		// Labels are computed at build time only while the label flag is on.
		if (GOTUtil.button_label) {
			treeItem.setData("label",TreeChineseLabel.commitProperties(gotNode));
			treeItem.setData("chinese", "true");
		}
	}
	
	
	/**
	 * Element-based variant that walks dom4j children directly and computes no labels.
	 */
	@Deprecated
	private void bulidGOTNodeTree(Element entity,Element gotNode,TreeItem parentTreeItem,List<String> expandTreeItemIds) {
		if (!LoadXML.nodeShowRule(gotNode)) {
			return ;
		}
		TreeItem treeItem = new TreeItem(parentTreeItem, SWT.NONE);
		treeItem.setText(getTreeItemText(gotNode));
		treeItem.setImage(ComposeIMG.drawImg(gotNode));
		setTreeItemFont(gotNode, treeItem);
		treeItem.setExpanded(true);
		String id = NumCore.getTreeItemId(entity,gotNode);
		treeItem.setData("id", id);
		treeItem.setData("elementName",gotNode.getName());
		treeItem.setData("chinese", "false");
		
		if (StringUtils.isNotBlank(gotNode.attributeValue("id"))) {	
			treeItem.setData("elementId", gotNode.attributeValue("id"));
		}
		treeItem.setData("elementEntityId", entity.attributeValue("id"));
		
		List<Element> childNodes = gotNode.elements();
		for (Element element : childNodes) {
			bulidGOTNodeTree(entity,element,treeItem,expandTreeItemIds);
		}
		itemsMap.put(id, treeItem);
		
		if(expandTreeItemIds!=null&&expandTreeItemIds.contains(id)) {
			treeItem.setExpanded(true);
		}
	}
	
	/**
	 * 获取树节点的名称
	 *
	 * @param element
	 * @return
	 */
	@Deprecated
	public String getTreeItemText(Element element) {
		String text = LoadXML.nodeText(element);
		if (StringUtils.isBlank(text)) {
			text = element.getName();
		}
		return text;
	}
	
	/**
	 * Falls back to the node type when LoadXML gives blank text.
	 */
	public String getTreeItemText(GOTNode element) {
		String text = LoadXML.nodeText(element);
		if (StringUtils.isBlank(text)) {
			text = element.getNodeType();
		}
		return text;
	}

	/**
	 * 更新未保存的样式
	 * 
	 * @param entity
	 */
	public void updateEntitySaveStyle(Element entity) {
		// Colours the entity's item red while its id is in the unsaved map and resets to the
		// default colour otherwise; the paint listeners draw exactly those red items themselves.
		// Items not shown in this tree are skipped.
		if (entity == null) {
			return;
		}
		TreeItem entityItem = itemsMap.get(NumCore.getTreeItemId(entity, entity));
		if (entityItem == null) {
			//左侧的树中未显示该节点
			return;
		}
		// Uses the element's id attribute as the unsaved-map key.
		if (GotXmlDto.getInstance().ifInUnsaveMap(entity.attributeValue("id"))) {
			entityItem.setForeground(entityItem.getDisplay().getSystemColor(SWT.COLOR_RED));
			
		} else {
			entityItem.setForeground(null);
		}
		ConfigComposite.configComposite.setUnsavedText();
	}
	
	/**
	 * 更新未保存的样式
	 * 
	 * @param gotNode
	 */
	public void updateEntitySaveStyle(GOTNode gotNode) {
		if (gotNode == null) {
			return;
		}
		GOTEntity entity = gotNode.getEntity();
		TreeItem entityItem = itemsMap.get(NumCore.getTreeItemId(entity));
		
		if (entityItem == null || entityItem.isDisposed()) {
			//左侧的树中未显示该节点
			return;
		}
		if (GotXmlDto.getInstance().ifInUnsaveMap(entity.getId())) {
			entityItem.setForeground(entityItem.getDisplay().getSystemColor(SWT.COLOR_RED));
			
		} else {
			entityItem.setForeground(null);
		}
		ConfigComposite.configComposite.setUnsavedText();
	}

	/**
	 * 当前节点在当前层上修改过则显示加粗字体
	 * 
	 * @param element
	 * @param treeitem
	 */
	public static void setTreeItemFont(GOTNode element, TreeItem treeitem) {
		// Bold when the node was last modified in the current layer, default font otherwise; as
		// the comment below says, a missing layer leaves the font unchanged.
		String createdLayer = null;
		String modifiedLayer = null;
		try {
			createdLayer = element.getCreatedLayer();
			modifiedLayer = element.getModifiedLayer();
		} catch (RuntimeException e) {
		}
		
		// A node missing its created or modified layer keeps its current font. A read error
		// counts as missing.
		if(createdLayer==null||modifiedLayer == null) {
			return;
		}
		//获取当前图层
		if (((LayerService)ObjectContainer.getInstance(LayerService.class)).getCurrentLayer() == null) {
			return;
		}
		// With no current layer the font is not touched.
		String currentLayer = ((LayerService)ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		//如果modifiedLayer是当前图层则把字体加粗
		if (modifiedLayer.equals(currentLayer)) {
			//空初始化
			if (boldFont == null){
				// Lazily builds the shared bold font when no constructor has created it yet.
				Font fonts = treeitem.getFont();
				FontData data = fonts.getFontData()[0];
				data.setStyle(SWT.BOLD);
				boldFont = new Font(treeitem.getParent().getShell().getDisplay(), data);
			}
			treeitem.setFont(boldFont);
		} else {
			treeitem.setFont(null);
		}
	}
	
	/**
	 * 当前节点在当前层上修改过则显示加粗字体
	 * 
	 * @param element
	 * @param treeitem
	 */
	@Deprecated
	public void setTreeItemFont(Element element, TreeItem treeitem) {
		// Element variant reading the layer attributes directly; same bold rule.
		String createdLayer = element.attributeValue("createdLayer");
		String modifiedLayer = element.attributeValue("modifiedLayer");
		if(createdLayer==null||modifiedLayer == null) {
			return;
		}
		//获取当前图层
		if (((LayerService)ObjectContainer.getInstance(LayerService.class)).getCurrentLayer() == null) {
			return;
		}
		String currentLayer = ((LayerService)ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		//如果modifiedLayer是当前图层则把字体加粗
		if (modifiedLayer.equals(currentLayer)) {
			//空初始化
			if (boldFont == null){
				Font fonts = treeitem.getFont();
				FontData data = fonts.getFontData()[0];
				data.setStyle(SWT.BOLD);
				boldFont = new Font(treeitem.getParent().getShell().getDisplay(), data);
			}
			treeitem.setFont(boldFont);
		} else {
			treeitem.setFont(null);
		}
	}
	
	/**
	 * 恢复某个节点，并同步TreeItem
	 * 
	 */
	public void restoreNode(TreeItem restoreItem, GOTNode gotNode,boolean restoreAll,List<String> expandTreeItemIds) {
		// Refreshes text, image, font and data from the node; restoreAll also rebuilds the
		// children. Afterwards the item is re-registered, its unsaved colour updated, and the
		// table reloaded if it is the first selected item.
		if (restoreItem == null || restoreItem.isDisposed() || gotNode == null) {
			return;
		}
		restoreItem.setText(getTreeItemText(gotNode));
		restoreItem.setImage(ComposeIMG.drawImg(gotNode));
		setTreeItemFont(gotNode, restoreItem);
		String id = NumCore.getTreeItemId(gotNode);
		restoreItem.setData("id", id);
		restoreItem.setData("elementName",gotNode.getNodeType());
		restoreItem.setData("chinese", "false");
		if (StringUtils.isNotBlank(gotNode.getId())) {	
			restoreItem.setData("elementId", gotNode.getId());
		}
		restoreItem.setData("elementEntityId", gotNode.getEntity().getId());
		if(GOTUtil.button_label) {
			restoreItem.setData("label", TreeChineseLabel.commitProperties(gotNode));
		    restoreItem.setData("chinese", "true");
		}
		//重建子节点
		if (restoreAll) {
			// Redraw is off while the children are rebuilt so the tree does not repaint item by
			// item.
			restoreItem.getParent().setRedraw(false);
			// The scroll position is saved before removeAll; if the top item was one of the
			// removed descendants it is disposed and the position is not restored.
			TreeItem topItem = restoreItem.getParent().getTopItem();
			restoreItem.removeAll();
			List<GOTNode> childNodes = new ArrayList<>();
			try {
				childNodes = gotNode.getChildNodeBFS(false);
				for (GOTNode childNode : childNodes) {
					bulidGOTNodeTree(childNode,restoreItem,expandTreeItemIds);
				}
			} catch (VTDException e) {
			}
			if (topItem != null && !topItem.isDisposed()) {
				restoreItem.getParent().setTopItem(topItem);
			}
			restoreItem.getParent().setRedraw(true);
		}
		// Registered after the rebuild so the id points at this item.
		itemsMap.put(id, restoreItem);
		//更新保存状态样式
		updateEntitySaveStyle(gotNode);
		// Only the first selected item triggers a reload, through the same path as a click.
		if (tree.getSelection().length > 0 && restoreItem.equals(tree.getSelection()[0])) {
			loadTableBySelectTreeItems();
		}
	}
	
	/**
	 * 恢复某个节点，并同步TreeItem
	 * 
	 */
	public void restoreNode(TreeItem restoreItem,Element gotNode,boolean restoreAll,List<String> expandTreeItemIds) {
		// Element variant: same steps, but the scroll position is not kept and the table reload
		// goes straight to loadTableValue.
		if (restoreItem == null  || restoreItem.isDisposed()|| gotNode == null) {
			return;
		}
		restoreItem.setText(getTreeItemText(gotNode));
		restoreItem.setImage(ComposeIMG.drawImg(gotNode));
		setTreeItemFont(gotNode, restoreItem);
		Element entity = NodeGOT.getEntity(gotNode);
		String id = NumCore.getTreeItemId(entity,gotNode);
		restoreItem.setData("id", id);
		restoreItem.setData("elementName",gotNode.getName());
		restoreItem.setData("chinese", "false");
		if (StringUtils.isNotBlank(gotNode.attributeValue("id"))) {	
			restoreItem.setData("elementId", gotNode.attributeValue("id"));
		}
		restoreItem.setData("elementEntityId", entity.attributeValue("id"));
		//重建子节点
		if (restoreAll) {
			restoreItem.getParent().setRedraw(false);
			restoreItem.removeAll();
			List<Element> childNodes = gotNode.elements();
			for (Element element : childNodes) {
				bulidGOTNodeTree(entity,element,restoreItem,expandTreeItemIds);
			}
			restoreItem.getParent().setRedraw(true);
		}
		itemsMap.put(id, restoreItem);
		//更新保存状态样式
		updateEntitySaveStyle(entity);
		if (tree.getSelectionCount() > 0 && restoreItem.equals(tree.getSelection()[0])) {
			loadTableValue(table, TreeUIUtil.getCurrentElement2(restoreItem), restoreItem);
		}
	}
	
	
	/**
	 * Restores an entity's item and its whole subtree by id; entities not shown in this tree are
	 * ignored.
	 */
	public void restoreNode(GOTEntity entityNode) {
		String id = NumCore.getTreeItemId(entityNode);
		TreeItem treeItem = itemsMap.get(id);
		if(treeItem==null) {
			return;
		}
		// Stale descendant ids are removed before rebuilding so the map never points at disposed
		// items.
		cleanMaps(treeItem);
		// Expanded ids are collected before the rebuild so bulidGOTNodeTree can expand the same
		// items again.
		List<String> expandTreeItemIds = FormDataSyn.getExpandTreeItemIds(treeItem);
		restoreNode(treeItem, entityNode,true,expandTreeItemIds); 
	}
}
