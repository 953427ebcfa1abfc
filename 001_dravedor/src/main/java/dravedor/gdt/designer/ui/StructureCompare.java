/*
 * Shows two GOT node structures side by side in a window and marks how the left one differs from
 * the right. open() calls createContent(), which lays out two trees and keys every descendant of
 * each node by its id or, when the id is blank, its node type. It then splits the keys into extra
 * (left only, minus nodes created in source-deployed layers), missing (right only), common and
 * reordered sets. compare() rebuilds both trees from each node's XML, picks each item's icon from
 * those sets, and runs again whenever the filter button is toggled. The key-to-item maps it fills
 * let a selection in one tree select the same common key in the other.
 */
package dravedor.gdt.designer.ui;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.SWTUtils;
import dravedor.gdt.designer.utils.SolutionExtInfo;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class StructureCompare {
	private Shell shell;

	private GOTNode leftGOT, rightGOT;

	/**
	 * Key-to-item maps filled by buildChild; compare() swaps in fresh maps on every rebuild, and
	 * the selection listeners read whichever maps are current.
	 */
	private Map<String, TreeItem> leftTreeItems = new HashMap<String, TreeItem>();
	private Map<String, TreeItem> rightTreeItems = new HashMap<String, TreeItem>();

	private Tree leftTree;
	private Tree rightTree;

	private ToolItem filterButton;

	/**
	 * The four key sets are computed once in createContent and read by every rebuild, so compare()
	 * and isInScope need them set first.
	 */
	private Set<String> commonKeys;
	private Set<String> orderKeysInMap;
	private Set<String> extraKeysInMap;
	private Set<String> missingKeysInMap;

	public StructureCompare(Object leftNode, Object rightNode) {
		// A field stays null when the matching argument is not a GOTNode.
		this.leftGOT = leftNode instanceof GOTNode ? (GOTNode) leftNode : null;
		this.rightGOT = rightNode instanceof GOTNode ? (GOTNode) rightNode : null;
	}

	/**
	 * Field initializers run when the object is constructed, so these icons load before the window
	 * exists.
	 */
	private Image addImg = Images.getIcon("layerUpgrade/Add.png", SWTUtils.zoom(16), SWTUtils.zoom(16));
	private Image deleteImage = Images.getIcon("layerUpgrade/Delete.png", SWTUtils.zoom(16), SWTUtils.zoom(16));
	private Image ordImage = Images.getIcon("layerUpgrade/Order.png", SWTUtils.zoom(16), SWTUtils.zoom(16));

	private void createContent() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), 208);
		shell.setText("结构对比");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(900), SWTUtils.zoom(550));
		// Centers the window on the primary monitor: with a monitor 1920 wide at x 0 and a shell
		// 900 wide, x = (1920 - 900) / 2 = 510.
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		FormData formData = new FormData();
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-3));
		formData.right = new FormAttachment(100);
		toolBar.setLayoutData(formData);
		filterButton = new ToolItem(toolBar, SWT.CHECK | SWT.RIGHT);
		filterButton.setImage(Images.getIcon("layerUpgrade/filter.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		filterButton.setToolTipText("仅显示差异");
		// Toggling the filter only rebuilds the trees; the key sets stay as first computed.
		filterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				compare();
			}
		});

		Composite leftComposite = new Composite(shell, SWT.BORDER);
		formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(50, SWTUtils.zoom(-2));
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-28));
		leftComposite.setLayoutData(formData);
		leftComposite.setLayout(new FormLayout());

		Label leftTitle = new Label(leftComposite, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(0, SWTUtils.zoom(23));
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		leftTitle.setText(" 当前环境-" + leftGOT.getEntity().getName());
		// One font is shared by both titles and freed when the shell is disposed.
		Font font = new Font(Display.getCurrent(), "微软雅黑", 9, SWT.BOLD);
		shell.addDisposeListener(event -> font.dispose());
		leftTitle.setFont(font);
		leftTitle.setAlignment(SWT.LEFT);
		leftTitle.setLayoutData(formData);

		leftTree = new Tree(leftComposite, SWT.H_SCROLL | SWT.FULL_SELECTION);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(leftTitle, SWTUtils.zoom(2), SWT.BOTTOM);
		formData.bottom = new FormAttachment(100);
		leftTree.setLayoutData(formData);

		Sash sash = new Sash(shell, SWT.VERTICAL);
		formData = new FormData();
		formData.left = new FormAttachment(leftComposite, 2, SWT.RIGHT);
		formData.top = new FormAttachment(leftComposite, 0, SWT.TOP);
		formData.bottom = new FormAttachment(leftComposite, 0, SWT.BOTTOM);
		sash.setLayoutData(formData);

		Composite rightComposite = new Composite(shell, SWT.BORDER);
		formData = new FormData();
		formData.left = new FormAttachment(sash, SWTUtils.zoom(2), SWTUtils.zoom(2));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.top = new FormAttachment(leftComposite, 0, SWT.TOP);
		formData.bottom = new FormAttachment(leftComposite, 0, SWT.BOTTOM);
		rightComposite.setLayoutData(formData);
		rightComposite.setLayout(new FormLayout());

		Label rightTitle = new Label(rightComposite, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(0, SWTUtils.zoom(23));
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		rightTitle.setText(" 目标环境-" + rightGOT.getEntity().getName());
		rightTitle.setFont(font);
		rightTitle.setAlignment(SWT.LEFT);
		rightTitle.setLayoutData(formData);

		rightTree = new Tree(rightComposite, SWT.H_SCROLL | SWT.FULL_SELECTION);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(rightTitle, SWTUtils.zoom(2), SWT.BOTTOM);
		formData.bottom = new FormAttachment(100);
		rightTree.setLayoutData(formData);

		// Dragging the sash moves the left panel's right edge to just left of the drag x; the sash
		// and the right panel follow through their attachments.
		sash.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			((FormData) leftComposite.getLayoutData()).right = new FormAttachment(0, e.x - 2);
			shell.layout();
		}));

		leftTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only common keys are mirrored, and an item whose key has no entry in the other
				// map, such as a root item, yields null, which is checked.
				TreeItem select = leftTree.getSelection()[0];
				String id = (String) select.getData("id");
				if (commonKeys.contains(id)) {
					TreeItem treeItem = rightTreeItems.get(id);
					if (treeItem != null) {
						rightTree.select(treeItem);
					}
				}
			}
		});

		rightTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Mirrors the left listener and selects the left item for the same common key.
				TreeItem select = rightTree.getSelection()[0];
				String id = (String) select.getData("id");
				if (commonKeys.contains(id)) {
					TreeItem treeItem = leftTreeItems.get(id);
					if (treeItem != null) {
						leftTree.select(treeItem);
					}
				}
			}
		});

		try {

			// Collectors.toMap throws when two nodes share a key; that lands in the catch below,
			// which disposes the shell and rethrows.
			List<GOTNode> childNodes = leftGOT.getChildNodeBFS(true);
			Map<String, GOTNode> leftItems = childNodes.stream().collect(Collectors.toMap(n -> {
				if (StringUtils.isNotBlank(n.getId())) {
					return n.getId();
				} else {
					return n.getNodeType();
				}
			}, n -> n));

			childNodes = rightGOT.getChildNodeBFS(true);
			Map<String, GOTNode> rightItems = childNodes.stream().collect(Collectors.toMap(n -> {
				if (StringUtils.isNotBlank(n.getId())) {
					return n.getId();
				} else {
					return n.getNodeType();
				}
			}, n -> n));

			Set<String> keySet1 = leftItems.keySet();
			Set<String> keySet2 = rightItems.keySet();

			// Left-only keys. Those whose node was created in a source-deployed layer are then
			// dropped, so they get no delete icon and the filter does not treat them as
			// differences.
			extraKeysInMap = new HashSet<String>(keySet1);
			extraKeysInMap.removeAll(keySet2);

			Set<String> soureCreates = new HashSet<String>();

			for (String id : extraKeysInMap) {
				GOTNode gotNode = leftItems.get(id);
				if (isSoureNode(gotNode)) {
					soureCreates.add(id);
				}
			}
			extraKeysInMap.removeAll(soureCreates);

			// Right-only keys, which are shown with the add icon.
			missingKeysInMap = new HashSet<String>(keySet2);
			missingKeysInMap.removeAll(keySet1);

			commonKeys = new HashSet<String>(keySet1);
			commonKeys.retainAll(keySet2);

			// A common key counts as reordered when its parent keys differ, or when the nearest
			// earlier sibling that is neither extra nor missing differs between the two sides.
			orderKeysInMap = new HashSet<String>();
			for (String id : commonKeys) {
				GOTNode leftItem = leftItems.get(id);
				GOTNode parentItem_l = leftItem.getParent();
				String id_l = parentItem_l.getId();
				if (StringUtils.isBlank(id_l)) {
					id_l = parentItem_l.getNodeType();
				}
				GOTNode rightItem = rightItems.get(id);
				GOTNode parentItem_r = rightItem.getParent();
				String id_r = parentItem_r.getId();
				if (StringUtils.isBlank(id_r)) {
					id_r = parentItem_r.getNodeType();
				}
				// Same parent, so compare anchors; the empty string means no such sibling, so two
				// nodes in first position match. Example: left children [X, A] with X in
				// extraKeysInMap and right children [A]: A's left walk skips X and ends with "",
				// the right walk finds nothing either, so A is not reordered.
				if (id_l.equals(id_r)) {
					id_l = "";
					GOTNode prevSiblingNode = leftItem.getPrevSiblingNode();
					while (prevSiblingNode != null) {
						String brotherId = prevSiblingNode.getId();
						if (StringUtils.isBlank(brotherId)) {
							brotherId = prevSiblingNode.getNodeType();
						}
						// Left-only nodes that were removed from extraKeysInMap as source-created
						// still count as anchors here.
						if (!extraKeysInMap.contains(brotherId) && !missingKeysInMap.contains(brotherId)) {
							id_l = brotherId;
							break;
						}
						prevSiblingNode = prevSiblingNode.getPrevSiblingNode();
					}
					prevSiblingNode = rightItem.getPrevSiblingNode();
					id_r = "";
					while (prevSiblingNode != null) {
						String brotherId = prevSiblingNode.getId();
						if (StringUtils.isBlank(brotherId)) {
							brotherId = prevSiblingNode.getNodeType();
						}
						if (!extraKeysInMap.contains(brotherId) && !missingKeysInMap.contains(brotherId)) {
							id_r = brotherId;
							break;
						}
						prevSiblingNode = prevSiblingNode.getPrevSiblingNode();
					}
					if (!id_l.equals(id_r)) {
						orderKeysInMap.add(id);
					}
				} else {
					// The node sits under a different parent on each side.
					orderKeysInMap.add(id);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			shell.dispose();
			throw new RuntimeException(e);
		}

		// The first build must come after the key sets exist, since buildChild reads them.
		compare();
	}

	/**
	 * True when the layer that created the node is deployed as source. A pedestal layer named by
	 * createdLayer decides directly. Otherwise the id's prefix before the last dot names a
	 * solution (for app and ext) or a plugin id (for plg); for example, id "a.b.c" gives "a.b". An
	 * id without a dot, an unknown entry, a missing ext info, or any other layer gives false.
	 */
	private boolean isSoureNode(GOTNode node) {
		String createdLayer = node.getCreatedLayer();
		Map<String, PedestalLayerInfo> pedestals = LayerChainPage.getInstance().getPedestals();
		if (pedestals.containsKey(createdLayer)) {
			return LayerDeploymentMode.Source.equals(pedestals.get(createdLayer).getDeploymentMode());
		}
		String id = node.getId();
		if (!id.contains(".")) {
			return false;
		}
		id = id.substring(0, id.lastIndexOf("."));
		Map<String, SolutionLayerInfo> solutions = LayerChainPage.getInstance().getSolutions();
		if ("app".equals(createdLayer)) {
			if (!solutions.containsKey(id)) {
				return false;
			}
			return SolutionDeploymentMode.Source.equals(solutions.get(id).getDeploymentMode());
		} else if ("plg".equals(createdLayer)) {
			String pluginId = id;
			// Searches the plugins of every solution, and the match returned by findAny decides.
			Optional<SolutionPluginInfo> findAny = solutions.values().stream()
					.flatMap(s -> s.getPluginInfos().stream()).filter(p -> p.getPluginId().equals(pluginId)).findAny();
			if (!findAny.isPresent()) {
				return false;
			}
			return SolutionPluginDeploymentMode.Source.equals(findAny.get().getDeploymentMode());
		} else if ("ext".equals(createdLayer)) {
			if (!solutions.containsKey(id)) {
				return false;
			}
			SolutionExtInfo extInfo = solutions.get(id).getExtInfo();
			if (extInfo == null) {
				return false;
			}
			return SolutionExtensionDeploymentMode.Source.equals(extInfo.getDeploymentMode());
		}
		return false;
	}

	/**
	 * Clears both trees and rebuilds them with fresh item maps, so no map points at items disposed
	 * by removeAll; checked exceptions are wrapped in RuntimeException.
	 */
	private void compare() {
		leftTree.removeAll();
		rightTree.removeAll();

		leftTreeItems = new HashMap<String, TreeItem>();
		rightTreeItems = new HashMap<String, TreeItem>();

		try {
			buildTree(leftGOT, leftTree, leftTreeItems);
			buildTree(rightGOT, rightTree, rightTreeItems);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only Menu and FormDesign nodes are supported; any other type throws ERPException. Their
	 * children sit directly under the root of the node's XML.
	 */
	private void buildTree(GOTNode node, Tree tree, Map<String, TreeItem> bindItems)
			throws DocumentException, VTDException {
		TreeItem rootItem = new TreeItem(tree, SWT.NONE);
		// 没有名称的节点(如FormDesign)显示其类型
		String sourceName = StringUtils.defaultString(node.getAttributeValue("name"), node.getNodeType());
		rootItem.setText(sourceName);
		// The root icon is looked up by node type, for example "Menu.png".
		rootItem.setImage(Images.getIcon(String.format("%s.png", node.getNodeType())));
		// Works on a fresh dom4j parse of the node's XML, so the tree items hold Elements of that
		// parsed document rather than the node itself.
		Document nodeXML = DocumentHelper.parseText(node.asXML());
		List<Element> childNodes = new ArrayList<Element>();
		if (node.getNodeType().equals("Menu")) {
			childNodes = nodeXML.getRootElement().elements();
		} else if (node.getNodeType().equals("FormDesign")) {
			childNodes = nodeXML.getRootElement().elements();
		} else {
			throw new ERPException(String.format("不支持对比【%s】节点", node.getNodeType()));
		}

		for (Element childNode : childNodes) {
			buildChild(childNode, rootItem, bindItems);
		}
		rootItem.setExpanded(true);

		// The root's key is set for the selection listeners, but the root is not added to
		// bindItems.
		String id = node.getId();
		if (StringUtils.isBlank(id)) {
			id = node.getNodeType();
		}
		rootItem.setData("id", id);
	}

	/**
	 * Properties elements and everything under them are never shown. Children are added before the
	 * item is registered, and a later element with the same key replaces the earlier one in
	 * bindItems.
	 */
	private void buildChild(Element node, TreeItem parent, Map<String, TreeItem> bindItems) throws VTDException {
		if (node.getName().equals("Properties")) {
			return;
		}
		String id = node.attributeValue("id");
		if (StringUtils.isBlank(id)) {
			id = node.getName();
		}
		// With the filter on, an element is drawn only if it or a descendant is a difference,
		// which keeps the path down to each difference visible.
		if (isInScope(node)) {
			TreeItem nodeItem = new TreeItem(parent, SWT.NONE);
			String name = StringUtils.defaultString(node.attributeValue("name"), node.getName());
			// FormItem labels get their type as a prefix; for example, type "Text" and name "code"
			// give "Text::code".
			if (node.getName().equals("FormItem")) {
				name = node.attributeValue("type") + "::" + name;
			}
			nodeItem.setText(name);

			// Icons go by precedence: left-only, then right-only, then reordered, and otherwise
			// the element's own type icon.
			if (extraKeysInMap.contains(id)) {
				nodeItem.setImage(deleteImage);
			} else if (missingKeysInMap.contains(id)) {
				nodeItem.setImage(addImg);
			} else if (orderKeysInMap.contains(id)) {
				nodeItem.setImage(ordImage);
			} else {
				nodeItem.setImage(Images.getIcon(String.format("%s.png", node.getName())));
			}

			List<Element> childNodes = node.elements();
			for (Element childNode : childNodes) {
				buildChild(childNode, nodeItem, bindItems);
			}
			nodeItem.setExpanded(true);
			nodeItem.setData("id", id);
			nodeItem.setData(node);
			bindItems.put(id, nodeItem);
		}

	}

	/**
	 * Recursive: true if the element's key passes the filter or any descendant's key does; with
	 * the filter off it returns at the first check.
	 */
	private boolean isInScope(Element node) {
		String id = node.attributeValue("id");
		if (StringUtils.isBlank(id)) {
			id = node.getName();
		}
		if (isInScope(id)) {
			return true;
		} else {
			List<Element> childNodes = node.elements();
			for (Element childNode : childNodes) {
				if (isInScope(childNode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * False only while the filter is checked and the key is in none of the three difference sets,
	 * so unchanged common keys are then hidden.
	 */
	private boolean isInScope(String id) {
		if (filterButton.getSelection()) {
			if (!orderKeysInMap.contains(id)) {
				if (!extraKeysInMap.contains(id)) {
					if (!missingKeysInMap.contains(id)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// Blocks the caller by running the event loop until the window is disposed; a failure in
		// createContent propagates before the window opens.
		createContent();
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
