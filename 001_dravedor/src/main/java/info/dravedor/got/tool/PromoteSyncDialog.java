/*
 * Shows and applies the structural differences between an entity and the copies of it held in the
 * layers above its created layer. The constructor runs init, which walks those layers. Through
 * analysis, it inserts nodes that a layer copy has but the working entity lacks, and records
 * added, deleted and renamed node keys in three shared collections. open then builds a borderless
 * shell with a tree of the entity's nodes, marked from those collections, and a property table for
 * the selected node. Confirming removes the recorded deletions and applies the renames on a clone,
 * writes it through GotXmlDto and closes the shell.
 */
package info.dravedor.got.tool;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.util.ComposeIMG;
import info.dravedor.got.util.GOTMessageDialog;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class PromoteSyncDialog {
	private Shell shell;
	private Label windowTitle;
	private Tree leftTree;
	private Table propertyTables;
	private ToolItem filterButton;

	/**
	 * Keys of nodes that analysis found in a layer copy but not in entity and has already inserted
	 * into entity; a key is the node id, or the node type when the id is blank.
	 */
	private Set<String> addNodes;
	/**
	 * Keys of plg-created nodes in entity that a compared layer copy lacks; confirm removes them
	 * and buildChild marks them with deleteImage.
	 */
	private Set<String> deleteNodes;
	/**
	 * Maps a node key to the name it has in a compared layer copy when that name differs; a layer
	 * later in the walk overwrites an earlier layer's entry.
	 */
	private Map<String, String> renameNodes;

	private Image addImg = Images.getIcon("layerUpgrade/Add.png", SWTUtils.zoom(16), SWTUtils.zoom(16));
	private Image deleteImage = Images.getIcon("layerUpgrade/Delete.png", SWTUtils.zoom(16), SWTUtils.zoom(16));

	/**
	 * Working entity: analysis inserts missing nodes into it, buildTree draws it, and confirm
	 * clones it again before applying deletions and renames.
	 */
	private GOTEntity entity;

	public PromoteSyncDialog(GOTEntity entity) {
		// Stores the result of clone(), so the inserts made by init go to that object; init must
		// finish here, before open builds the tree from the collections it fills.
		this.entity = entity.clone();

		try {
			init();
		} catch (Exception e) {
			// Any failure from the layer walk, parsing or the EntityType lookup is rethrown
			// unchecked, so no dialog exists without a completed analysis.
			throw new RuntimeException("初始化失败", e);
		}

	}

	/**
	 * Walks the layer chain upward from the entity's created layer and runs analysis on each
	 * layer's copy of the entity. The walk stops before analysing the modified layer or any layer
	 * whose upper layer is "Dravedor_ERP_No_More_Layer", so neither of those is compared.
	 */
	private void init() throws VTDException, IOException {
		addNodes = new HashSet<>();
		deleteNodes = new HashSet<>();
		renameNodes = new HashMap<>();

		String modifiedLayer = entity.getModifiedLayer();

		String id = entity.getId();
		EntityType type = EntityType.valueOf(entity.getNodeType());
		LayerDefination currentLayer = ((LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class)).getLayer(entity.getCreatedLayer());
		while (currentLayer != null) {
			String layerName = currentLayer.getLayerName();
			if (layerName.equals(modifiedLayer)) {
				break;
			} else if (currentLayer.getUpperLayer().equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}
			if (layerName.equals("app")) {
				if (id.contains(".")) {
					// The solution id is everything before the last dot of the entity id, e.g.
					// a.b.C gives a.b; ids without a dot skip this layer.
					String solutionId = id.substring(0, id.lastIndexOf("."));
					SolutionDefinition solution = ((SolutionDefinitionManager) ObjectContainer
							.getInstance(SolutionDefinitionManager.class)).getSolution(solutionId);
					if (solution != null) {
						String currentEntity = solution.getEntityDocumentMap(type).get(id);
						if (StringUtils.isNotBlank(currentEntity)) {
							GOTEntity entityNode = GOTEntity.parse(currentEntity);

							analysis(solutionId, entityNode);
						}
					}
				}
			} else if (layerName.equals("plg")) {
				if (id.contains(".")) {
					String solutionId = id.substring(0, id.lastIndexOf("."));
					List<SolutionPluginDefinition> plugins = ((SolutionPluginDefinitionManager) ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class)).getSolutionPlugins(solutionId);
					// With plugins present, each plugin's solution entity documents are compared,
					// and the plugin name becomes the layerId that analysis uses for its delete
					// prefix check; with none, the solution id is looked up as a plugin itself.
					if (!plugins.isEmpty()) {
						for (SolutionPluginDefinition plugin : plugins) {
							String currentEntity = plugin.getSolutionEntityDocuments(type).get(id);
							if (StringUtils.isNotBlank(currentEntity)) {
								GOTEntity entityNode = GOTEntity.parse(currentEntity);

								analysis(plugin.getName(), entityNode);
							}
						}
					} else {
						SolutionPluginDefinition plugin = ((SolutionPluginDefinitionManager) ObjectContainer
								.getInstance(SolutionPluginDefinitionManager.class)).getSolutionPlugin(solutionId);
						if (plugin != null) {
							String currentEntity = plugin.getEntityDocumentMap(type).get(id);
							if (StringUtils.isNotBlank(currentEntity)) {
								GOTEntity entityNode = GOTEntity.parse(currentEntity);

								analysis(plugin.getName(), entityNode);
							}
						}
					}

				}
			} else if (layerName.equals("ext")) {
				if (id.contains(".")) {
					String solutionId = id.substring(0, id.lastIndexOf("."));
					SolutionExtensionDefinition extension = null;
					// The extension is found through the plugin's solution name when the entity
					// was created in plg, or directly by solution id when created in app; for any
					// other created layer extension stays null and this layer is skipped.
					if ((entity.getCreatedLayer().equals("plg"))) {
						SolutionPluginDefinition plugin = ((SolutionPluginDefinitionManager) ObjectContainer
								.getInstance(SolutionPluginDefinitionManager.class)).getSolutionPlugin(solutionId);
						if (plugin != null) {
							extension = ((SolutionExtensionDefinitionManager) ObjectContainer
									.getInstance(SolutionExtensionDefinitionManager.class))
											.getSolutionExtension(plugin.getSolutionName());
						}
					} else if (entity.getCreatedLayer().equals("app")) {
						extension = ((SolutionExtensionDefinitionManager) ObjectContainer
								.getInstance(SolutionExtensionDefinitionManager.class))
										.getSolutionExtension(solutionId);
					}
					if (extension != null) {
						String currentEntity = extension.getEntityDocumentMap(type).get(id);
						if (StringUtils.isNotBlank(currentEntity)) {
							GOTEntity entityNode = GOTEntity.parse(currentEntity);
							analysis(solutionId, entityNode);
						}
					}
				}
			} else {
				// Layers other than app, plg and ext keep their entity documents on the
				// LayerDefination itself.
				LayerDefination layer = ((LayerDefinationManager) ObjectContainer
						.getInstance(LayerDefinationManager.class)).getLayer(layerName);
				String currentEntity = layer.getEntityDocumentMap(type).get(id);
				if (StringUtils.isNotBlank(currentEntity)) {
					GOTEntity entityNode = GOTEntity.parse(currentEntity);
					analysis("", entityNode);
				}
			}

			// Steps to the upper layer; the loop also ends if that name resolves to no layer.
			currentLayer = ((LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class))
					.getLayer(currentLayer.getUpperLayer());
		}
	}

	/**
	 * Builds the shell and its widgets, wires their listeners and finishes by drawing the tree;
	 * open calls it on each opening, so each call makes a new shell.
	 */
	private void createContent() {
		Display display = Display.getCurrent();
		// NO_TRIM removes the native title bar, so the close button and the drag listener on
		// windowTitle stand in for it.
		this.shell = new Shell(display.getActiveShell(), SWT.NO_TRIM | SWT.RESIZE);
		this.shell.setBackground(new Color(this.shell.getDisplay(), 255, 255, 255));
		shell.setLayout(new FormLayout());
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		// Height starts at a zoomed 555 and is capped at 90% of the GOTMessageDialog shell's
		// height, e.g. a 500 px parent gives 450; it is then divided by DPIZOOM and rounded down
		// (rounding mode 1). GOTMessageDialog.shell and ConfigComposite.configComposite must
		// already exist here.
		int hight = SWTUtils.zoom(555);
		int phight = GOTMessageDialog.shell.getBounds().height;
		if (hight > phight) {
			hight = (int) (phight * 0.9);
		}
		hight = new BigDecimal(hight).divide(ConfigComposite.configComposite.DPIZOOM, 1).intValue();
		shell.setSize(SWTUtils.zoom(625), hight);
		Rectangle rect = shell.getBounds();
		// Centres the shell on the primary monitor, e.g. a monitor width of 1920 and a shell width
		// of 625 give x = bounds.x + 647.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		Composite composite = new Composite(shell, SWT.BORDER);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		composite.setLayoutData(formData);
		composite.setLayout(new FormLayout());
		composite.setBackground(new Color(this.shell.getDisplay(), 255, 255, 255));

		// 关闭按钮
		ImageButton buttonClose = new ImageButton(composite, Images.getImage("/window_close.png"),
				Images.getImage("window_close_hover.png"));
		buttonClose.setBackground(new Color(this.shell.getDisplay(), 255, 255, 255));
		formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		buttonClose.setLayoutData(formData);
		buttonClose.addSelectionListener(SelectionListener.widgetSelectedAdapter(e1 -> {
			this.shell.close();
		}));

		this.windowTitle = new Label(composite, SWT.NONE);
		windowTitle.setBackground(new Color(this.shell.getDisplay(), 255, 255, 255));
		FontData data = windowTitle.getFont().getFontData()[0];
		data.setStyle(SWT.BOLD);
		Font titleFont = new Font(this.shell.getDisplay(), data);
		windowTitle.setFont(titleFont);
		// The bold font is created for this label alone, so it is disposed together with the
		// label.
		windowTitle.addDisposeListener(e -> titleFont.dispose());
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(buttonClose, SWTUtils.zoom(5), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		windowTitle.setLayoutData(formData);

		// Drags the borderless shell: MouseDown with button 1 records the press point, and each
		// move with button 1 held moves the shell so that point stays under the pointer.
		Listener listener = new Listener() {

			private int startX, startY;

			@Override
			public void handleEvent(Event e) {
				if (e.type == SWT.MouseDown && e.button == 1) {
					startX = e.x;
					startY = e.y;
				}
				if (e.type == SWT.MouseMove) {
					if ((e.stateMask & SWT.BUTTON1) != 0) {

						Point p = shell.toDisplay(e.x, e.y);
						p.x -= startX;
						p.y -= startY;
						int parentX = Display.getDefault().getBounds().x;
						int parentY = Display.getDefault().getBounds().y;
						// The move is taken only if the shell stays more than 10 px inside the
						// left, right and bottom edges and more than 110 px below the top. Those
						// edges belong to an area at the display's origin with the primary
						// monitor's size; otherwise the shell keeps its place.
						if (p.x > parentX + 10 && p.y > parentY + 110
								&& p.x + shell.getBounds().width < parentX + bounds.width - 10
								&& p.y + shell.getBounds().height < parentY + bounds.height - 10) {
							shell.setLocation(p);
						}
					}
				}

			}
		};

		windowTitle.addListener(SWT.MouseDown, listener);
		windowTitle.addListener(SWT.MouseMove, listener);

		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.WRAP | SWT.LEFT);
		formData = new FormData();
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		toolBar.setLayoutData(formData);
		filterButton = new ToolItem(toolBar, SWT.CHECK | SWT.RIGHT);
		filterButton.setImage(Images.getIcon("layerUpgrade/filter.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		filterButton.setToolTipText("仅显示差异");
		// Toggling the filter redraws the tree, which also resets the selection to the root.
		filterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					buildTree();
				} catch (VTDException e1) {
					throw new RuntimeException(e1);
				}
			}
		});
		// Starts in differences-only mode; this is set before the buildTree call at the end, which
		// reads it through isInScope.
		filterButton.setSelection(true);

		SashForm mainComposite = new SashForm(composite, SWT.HORIZONTAL);
		formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.top = new FormAttachment(windowTitle, SWTUtils.zoom(2));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-35));
		mainComposite.setLayoutData(formData);
		mainComposite.setLayout(new FormLayout());

		leftTree = new Tree(mainComposite, SWT.BORDER | SWT.H_SCROLL | SWT.FULL_SELECTION);
		Font font = new Font(leftTree.getDisplay(), "宋体", 9, SWT.NORMAL);
		leftTree.setFont(font);
		leftTree.addDisposeListener(e -> font.dispose());

		propertyTables = new Table(mainComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		propertyTables.setLinesVisible(true);
		propertyTables.setHeaderVisible(true);

		// Splits the table width between the two columns, the first 5 px narrower, e.g. 400 px
		// gives 195 and 200.
		propertyTables.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				Rectangle bound = propertyTables.getBounds();
				TableColumn column = propertyTables.getColumn(0);
				column.setWidth((bound.width / 2) - 5);
				column = propertyTables.getColumn(1);
				column.setWidth(bound.width / 2);

			}

			public void controlMoved(ControlEvent e) {
			}
		});
		TableColumn name = new TableColumn(this.propertyTables, SWT.NONE);
		name.setText("Name");
		name.setWidth(SWTUtils.zoom(150));
		TableColumn value = new TableColumn(this.propertyTables, SWT.NONE);
		value.setText("Value");
		value.setWidth(SWTUtils.zoom(150));

		leftTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem select = leftTree.getSelection()[0];
				GOTNode gotNode = (GOTNode) select.getData();
				if (gotNode == null) {
					return;
				}
				loadTable(gotNode);
			}
		});

		mainComposite.setWeights(new int[] { 1, 1 });

		Button confirm = new Button(composite, SWT.NONE);
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(30));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-2));
		confirm.setText("确认");
		confirm.setLayoutData(formData);
		// Failures in confirm are only logged; since closing is its last step, a failure leaves
		// the dialog open.
		confirm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					confirm();
				} catch (Exception e1) {
					Logger.getLogger(this.getClass()).error("结构同步失败", e1);
				}
			}
		});

		Button cancel = new Button(composite, SWT.NONE);
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(30));
		formData.right = new FormAttachment(confirm, SWTUtils.zoom(-10), SWT.LEFT);
		formData.bottom = new FormAttachment(confirm, 0, SWT.BOTTOM);
		cancel.setText("取消");
		cancel.setLayoutData(formData);
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// Drawn last, after filterButton exists, because isInScope reads its selection.
		try {
			buildTree();
		} catch (Exception e) {
			throw new RuntimeException("绘制对比结果时出现异常", e);
		}
	}

	/**
	 * Applies the result on a fresh clone of entity: each key in deleteNodes is removed and each
	 * key in renameNodes gets its new name, with applyModifier after every change. Added nodes
	 * need no step here, as analysis already inserted them into entity. A key in both collections
	 * is only deleted.
	 */
	private void confirm() throws VTDException, IOException {
		GOTEntity clone = entity.clone();
		List<GOTNode> childNodes = clone.getChildNodeBFS(true);
		// Keys are formed as in analysis, and the first node wins on a duplicate key; recorded
		// keys that match no node here are ignored.
		Map<String, GOTNode> nodes = childNodes.stream().collect(Collectors.toMap(n -> {
			if (StringUtils.isNotBlank(n.getId())) {
				return n.getId();
			} else {
				return n.getNodeType();
			}
		}, n -> n, (first, second) -> first));
		for (String id : nodes.keySet()) {
			if (deleteNodes.contains(id)) {
				GOTNode gotNode = nodes.get(id);
				gotNode.remove();
				clone.applyModifier();
			} else if (renameNodes.containsKey(id)) {
				GOTNode gotNode = nodes.get(id);
				gotNode.setName(renameNodes.get(id));
				clone.applyModifier();
			}
		}

		// Writes the changed element through GotXmlDto, calls FormDataSyn.restore with the entity
		// id, and closes only after both succeed.
		GotXmlDto.getInstance().updateEntityElement(clone.toElement());
		FormDataSyn.restore(clone.getId());
		shell.close();
	}

	/**
	 * Shows the node's name, created and modified layers and any type attribute in windowTitle,
	 * and lists its properties as Name/Value rows; column widths are reset as in the resize
	 * listener.
	 */
	private void loadTable(GOTNode gotNode) {
		// Cleared first, so if reading the node fails before the title is built it stays blank;
		// rows added before a failure stay in the table.
		windowTitle.setText("");
		this.propertyTables.removeAll();
		Rectangle bound = this.propertyTables.getBounds();
		TableColumn column = this.propertyTables.getColumn(0);
		column.setWidth((bound.width / 2) - 5);
		column = this.propertyTables.getColumn(1);
		column.setWidth(bound.width / 2);

		try {
			String tip = "name=" + gotNode.getName() + " createLayer=" + gotNode.getCreatedLayer() + " modifiedLayer="
					+ gotNode.getModifiedLayer();
			if (gotNode.hasAttribute("type")) {
				tip += " type=" + gotNode.getAttributeValue("type");
			}
			windowTitle.setText(tip);

			List<GOTProperty> propertys = gotNode.getPropertys();
			for (GOTProperty property : propertys) {
				final TableItem tableItem = new TableItem(this.propertyTables, SWT.NONE);
				tableItem.setText(new String[] { property.getName(), property.getValue() });
			}
		} catch (VTDException e) {
			Logger.getLogger(this.getClass()).error("加载节点属性时出现异常", e);
		}
	}

	/**
	 * Compares one layer copy, leftGOT, with entity in two passes. First, copy nodes missing from
	 * entity are inserted there and recorded in addNodes, and differing names go to renameNodes.
	 * Second, entity nodes absent from the copy go to deleteNodes when they were created in plg,
	 * the copy was last modified in plg, and their key starts with layerId.
	 */
	private void analysis(String layerId, GOTEntity leftGOT) throws VTDException, IOException {
		List<GOTNode> childNodes = leftGOT.getChildNodeBFS(true);
		// Keys are the node id, or the node type when the id is blank; of id-less nodes of one type
		// (e.g. the FormDataSourceFields of two data sources) the first is kept.
		Map<String, GOTNode> leftItems = childNodes.stream().collect(Collectors.toMap(n -> {
			if (StringUtils.isNotBlank(n.getId())) {
				return n.getId();
			} else {
				return n.getNodeType();
			}
		}, n -> n, (first, second) -> first, LinkedHashMap::new));

		// LinkedHashMap keeps the order of getChildNodeBFS, so nodes are handled in that order,
		// and a node inserted earlier can already serve as the parent or previous sibling found
		// for a later one.
		for (String id : leftItems.keySet()) {
			GOTNode leftNode = leftItems.get(id);
			// Matching is by the node's entity XPath, not by key.
			GOTNode rightNode = entity.selectSingleNode(leftNode.getEntityXPath());

			if (rightNode == null) {
				addNodes.add(id);

				// Placement goes after the nearest previous sibling in the copy that entity also
				// has, looked up by id, else at the head of the parent, e.g. copy A,B,C against
				// entity A,C puts B after A.
				GOTNode prevSiblingNode = leftNode.getPrevSiblingNode();
				if (prevSiblingNode == null) {
					// The parent is looked up by id first and by XPath when that finds nothing.
					GOTNode sourceParent = entity.getChildNode(leftNode.getParent().getId());
					if (sourceParent == null) {
						sourceParent = entity.selectSingleNode(leftNode.getParent().getEntityXPath());
					}
					sourceParent.insertAfterHead(leftNode.dumpFragment());
					entity.applyModifier();
					continue;
				}
				while (true) {
					if (prevSiblingNode == null) {
						break;
					}
					GOTNode sourcePrevSiblingNode = entity.getChildNode(prevSiblingNode.getId());
					if (sourcePrevSiblingNode != null) {
						sourcePrevSiblingNode.insertAfterElement(leftNode.dumpFragment());
						entity.applyModifier();
						break;
					}
					prevSiblingNode = prevSiblingNode.getPrevSiblingNode();
					if (prevSiblingNode == null) {
						GOTNode sourceParent = entity.getChildNode(leftNode.getParent().getId());
						if (sourceParent == null) {
							sourceParent = entity.selectSingleNode(leftNode.getParent().getEntityXPath());
						}
						sourceParent.insertAfterHead(leftNode.dumpFragment());
						entity.applyModifier();
						break;
					}
				}
			} else {
				// StringUtils.equals treats two nulls as equal, so only an actual name change is
				// recorded.
				if (!StringUtils.equals(leftNode.getName(), rightNode.getName())) {
					renameNodes.put(id, leftNode.getName());
				}
			}

		}

		// Rebuilt after the inserts, so nodes added above are keys here too; they are also keys of
		// the copy and are skipped.
		childNodes = entity.getChildNodeBFS(true);
		Map<String, GOTNode> rightItems = childNodes.stream().collect(Collectors.toMap(n -> {
			if (StringUtils.isNotBlank(n.getId())) {
				return n.getId();
			} else {
				return n.getNodeType();
			}
		}, n -> n, (first, second) -> first));
		for (String id : rightItems.keySet()) {
			if (leftItems.containsKey(id)) {
				continue;
			}
			GOTNode right = rightItems.get(id);
			// Both checks compare with the literal layer name, so only plg-created nodes in a copy
			// last modified in plg can be marked for deletion.
			if (right.getCreatedLayer().equals(leftGOT.getModifiedLayer()) && right.getCreatedLayer().equals("plg")) {
				if (id.startsWith(layerId)) {
					deleteNodes.add(id);
				}
			}
		}

	}

	/**
	 * Redraws the tree from entity; the root item carries entity as data, is selected and has its
	 * properties loaded, so each rebuild resets the selection.
	 */
	private void buildTree() throws VTDException {
		this.leftTree.removeAll();

		TreeItem rootItem = new TreeItem(leftTree, SWT.NONE);
		rootItem.setText(entity.getName());
		rootItem.setImage(ComposeIMG.drawImg(entity));

		List<GOTNode> childNodes = this.entity.getChildNodeBFS(false);
		for (GOTNode childNode : childNodes) {
			buildChild(childNode, rootItem);
		}
		rootItem.setExpanded(true);
		rootItem.setData(entity);
		leftTree.setSelection(rootItem);
		loadTable(entity);
	}

	/**
	 * Adds an item for node and, recursively, its children; when the filter leaves neither the
	 * node nor any descendant in scope, the whole subtree is skipped.
	 */
	private void buildChild(GOTNode node, TreeItem parent) throws VTDException {
		String id = node.getId();
		if (StringUtils.isBlank(id)) {
			id = node.getNodeType();
		}
		if (!isInScope(node)) {
			return;
		}
		TreeItem nodeItem = new TreeItem(parent, SWT.NONE);
		// Added takes precedence over deleted for the icon; all other nodes get the composed icon.
		if (addNodes.contains(id)) {
			nodeItem.setImage(addImg);
		} else if (deleteNodes.contains(id)) {
			nodeItem.setImage(deleteImage);
		} else {
			nodeItem.setImage(ComposeIMG.drawImg(node));
		}

		TreeUi.setTreeItemFont(node, nodeItem);
		// The label falls back to the node type when the name is null; FormItem labels carry the
		// type attribute, e.g. type T renamed from a to b shows T::a -> T::b.
		String name = StringUtils.defaultString(node.getName(), node.getNodeType());
		if (node.getNodeType().equals("FormItem")) {
			name = node.getAttributeValue("type") + "::" + name;
		}
		if (renameNodes.containsKey(id)) {
			String newName = renameNodes.get(id);
			if (node.getNodeType().equals("FormItem")) {
				newName = node.getAttributeValue("type") + "::" + newName;
			}
			nodeItem.setText(name + " -> " + newName);

		} else {
			nodeItem.setText(name);
		}

		List<GOTNode> childNodes = node.getChildNodeBFS(false);
		for (GOTNode childNode : childNodes) {
			buildChild(childNode, nodeItem);
		}
		nodeItem.setExpanded(true);
		nodeItem.setData(node);
	}

	/**
	 * True when the node's own key is in scope or any descendant's is, so ancestors of a changed
	 * node stay visible; buildChild repeats this walk at each level.
	 */
	private boolean isInScope(GOTNode node) throws VTDException {

		String id = node.getId();
		if (StringUtils.isBlank(id)) {
			id = node.getNodeType();
		}
		if (isInScope(id)) {
			return true;
		}
		List<GOTNode> childNodes = node.getChildNodeBFS(false);
		for (GOTNode childNode : childNodes) {
			if (isInScope(childNode)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false only when the filter is on and the key is in none of addNodes, deleteNodes and
	 * renameNodes; the empty branches fall through to true.
	 */
	private boolean isInScope(String id) {
		if (!filterButton.getSelection()) {
		} else if (addNodes.contains(id)) {

		} else if (deleteNodes.contains(id)) {

		} else if (renameNodes.containsKey(id)) {

		} else {
			return false;
		}

		return true;
	}

	/**
	 * Builds the content and runs the event loop until the shell is disposed, so the call blocks
	 * until the dialog is closed by the close button, cancel or a successful confirm.
	 */
	public void open() {
		createContent();
		this.shell.open();
		Display display = this.shell.getDisplay();
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
