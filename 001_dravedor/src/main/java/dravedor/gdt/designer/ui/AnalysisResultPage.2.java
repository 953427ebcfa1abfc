package dravedor.gdt.designer.ui;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.SWTUtils;
import info.dravedor.got.ui.compare.JavaCodeTypedElement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration;
import org.eclipse.jdt.ui.text.JavaTextTools;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * 分析结果页面
 */
public class AnalysisResultPage {

	private Shell shell;

	private Table detailTable;

	/**
	 * 分析结果树
	 */
	private Tree compareTree;
	
	private Tree propertyInfoTree;
	
	private Tree	   javaMethodTree;
	private TabFolder  tabFolder;
		
	private ToolBar modelToolBar;
	private ToolBar	javaToolBar;
	
	private Composite left, right, modelResultComposite, viewComposite;
	private SashForm mainComposite,treeResultComposite,codeResultComposite;

	/**
	 * The selected item decides which text or diff setCompareInput shows.
	 */
	private ToolItem  showOrigin,showSource,showTarget,origin_Source,target_origin;
	
	private CompareViewerSwitchingPane compareViewerPane;

	private SourceViewer  javaCodeText;	
	
	private Label tipInfo;

	private void createTabFolder() {

		right = new Composite(mainComposite, SWT.NONE);
		FormData formData = new FormData(SWTUtils.zoom(200), -1);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		formData.left = new FormAttachment(mainComposite, 0);
		formData.right = new FormAttachment(SWTUtils.zoom(20));
		right.setLayoutData(formData);
		right.setLayout(new FormLayout());

		tabFolder = new TabFolder(right, SWT.NONE);
		formData = new FormData();
		formData.left = new FormAttachment(left, 4, SWT.RIGHT);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(0);
		// Leaves a strip of zoom(26) pixels at the bottom of right below the tab folder.
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-26));
		tabFolder.setLayoutData(formData);
		// These builders parent their composites on tabFolder, so they must run after it exists
		// and before the tab items bind them.
		createModelArea();
		createJavaArea();
		createBottomToolBar();

		TabItem modelTab = new TabItem(tabFolder, SWT.NONE);
		modelTab.setText("模型");
		modelTab.setControl(modelResultComposite);

		TabItem codeTab = new TabItem(tabFolder, SWT.NONE);
		codeTab.setText("代码");
		codeTab.setControl(codeResultComposite);

		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The tip text is shown only while the model tab is selected.
				if (tabFolder.getSelection()[0] == modelTab) {
					modelToolBar.setVisible(true);
					javaToolBar.setVisible(false);
					codeResultComposite.setVisible(false);
					modelResultComposite.setVisible(true);
					tipInfo.setVisible(true);
				} else if (tabFolder.getSelection()[0] == codeTab) {
					modelToolBar.setVisible(false);
					javaToolBar.setVisible(true);
					codeResultComposite.setVisible(true);
					modelResultComposite.setVisible(false);
					tipInfo.setVisible(false);
				}
			}
		});
	}

	private void createModelArea() {

		modelResultComposite = new Composite(tabFolder, SWT.NONE);

		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		modelResultComposite.setLayoutData(formData);
		modelResultComposite.setLayout(new FormLayout());

		treeResultComposite = new SashForm(modelResultComposite, SWT.HORIZONTAL);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		treeResultComposite.setLayoutData(formData);
		treeResultComposite.setLayout(new FormLayout());
		
		compareTree = new Tree(treeResultComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(treeResultComposite, 0);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		compareTree.setLayoutData(formData);
		compareTree.addListener(SWT.PaintItem, paintListener);

		compareTree.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Only the first selected item is used.
				TreeItem selection = compareTree.getSelection()[0];

				Object SourceNode = selection.getData("SourceNode");
				
				Object TargetNode = selection.getData("TargetNode");
				
				// Rows with neither node attached leave the property table and tip text as they
				// were.
				if (SourceNode == null && TargetNode == null) {
					return;
				}

				String entityType = "";

				Map<String, String> attributes = new HashMap<String, String>();

				try {

					if (SourceNode != null) {

						if (SourceNode instanceof GOTNode) {

							// The third argument is true whenever one side is missing; a missing
							// side is passed as an empty list. The target is cast to the same
							// class as the source, so both sides must share a type.
							buildTreeInfoTable(((GOTNode) SourceNode).getPropertys(), TargetNode != null ? ((GOTNode) TargetNode).getPropertys() : new ArrayList<>(), 
									TargetNode == null);

							attributes = ((GOTNode) SourceNode).getAttributes();

							entityType = (((GOTNode) SourceNode).getNodeType());

						} else if (SourceNode instanceof GOTEntity) {

							buildTreeInfoTable(((GOTEntity) SourceNode).getPropertys(), TargetNode != null ? ((GOTEntity) TargetNode).getPropertys() : new ArrayList<>(), 
									TargetNode == null);

							attributes = ((GOTEntity) SourceNode).getAttributes();

							entityType = (((GOTEntity) SourceNode).getNodeType());

						}
					} else {
						if (TargetNode instanceof GOTNode) {
							buildTreeInfoTable(new ArrayList<>(), ((GOTNode) TargetNode).getPropertys(), true);

							attributes = ((GOTNode) TargetNode).getAttributes();

							entityType = (((GOTNode) TargetNode).getNodeType());
							
						} else if( TargetNode instanceof GOTEntity) {
							buildTreeInfoTable(new ArrayList<>(), ((GOTEntity) TargetNode).getPropertys(), true);

							attributes = ((GOTEntity) TargetNode).getAttributes();

							entityType = (((GOTEntity) TargetNode).getNodeType());
						}
						
					}

				} catch (Exception e1) {
				}

				// If neither node matches GOTNode or GOTEntity, the tip gets an empty type and an
				// empty map.
				setTipInfo(entityType, attributes);

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		compareTree.addMouseListener(new MouseAdapter() {
			
			public void mouseDown(MouseEvent e) {
				
				TreeItem[] selections = compareTree.getSelection();
				if (e.button == 3 && selections.length > 0) {

					// The menu is rebuilt on every right click (button 3), so the previous one is
					// disposed first. On the early returns below, no menu is set afterwards.
					if (compareTree.getMenu() != null) {
						compareTree.getMenu().dispose();
					}
					
					String id = (String)selections[0].getData("id");
					
					String nodeType = (String)selections[0].getData("nodeType");
					
					if (StringUtils.isBlank(id)) {
						return;
					}
					
					// The tree's own data holds a dom4j Element whose child elements are the
					// analysis records.
					Object data = compareTree.getData();
					if (data != null && data instanceof Element) {

						Element element = (Element) data;
						
						List<Element> items = element.elements();
						
						items = items.stream().filter(item -> {
							// A record matches when its innerId equals the item id, when its
							// nodeType attribute equals the id, or when it has the item's nodeType
							// and a blank innerId.
							return id.equals(item.attributeValue("innerId")) || id.equals(item.attributeValue("nodeType")) || (item.attributeValue("nodeType").equals(nodeType) && StringUtils.isBlank(item.attributeValue("innerId")));
						}).collect(Collectors.toList());

						// With no matching records no menu is attached.
						if (items.isEmpty()) {
							return;
						}

						Menu layMenu = new Menu(compareTree);
						
						MenuItem addItem = new MenuItem(layMenu, SWT.PUSH);
						addItem.setText("查看详情");
						addItem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								
								// Selection and matching records are read again when the item is
								// clicked, not taken from the right click that built the menu.
								TreeItem[] selections = compareTree.getSelection();
								
								String id = (String)selections[0].getData("id");
								
								String nodeType = (String)selections[0].getData("nodeType");
								
								Object data = compareTree.getData();
								
								if (data != null && data instanceof Element) {
									
									Element element = (Element) data;
									
									List<Element> items = element.elements();
									
									items = items.stream().filter(item -> {
										return id.equals(item.attributeValue("innerId")) || id.equals(item.attributeValue("nodeType")) || (item.attributeValue("nodeType").equals(nodeType) && StringUtils.isBlank(item.attributeValue("innerId")));
									}).collect(Collectors.toList());
									
									ErrorInfoDialog dialog = new ErrorInfoDialog(items);
									dialog.open();
									
									return;
								}
								
							}
						});
						
						// "对比结构" is offered only when at least one matching record has modifyType
						// InnerNode_Order.
						Optional<Element> anyElem = items.stream().filter(item -> item.attributeValue("modifyType").equals(ModifyType.InnerNode_Order.name())).findAny();
						
						if (anyElem.isPresent()) {
							
							MenuItem compareStructure = new MenuItem(layMenu, SWT.PUSH);
							compareStructure.setText("对比结构");
							compareStructure.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {
				
									TreeItem selection = compareTree.getSelection()[0];
				
									Object SourceNode = selection.getData("SourceNode");
									
									Object TargetNode = selection.getData("TargetNode");
									
									try {
										
										StructureCompare compare = new StructureCompare(SourceNode, TargetNode);
										compare.open();
										
									} catch (Exception e1) {
										// Failures opening the structure compare are reported in
										// an error dialog on shell.
										MessageDialog.openError(shell, "提升", e1.getMessage());
										return;
									}
								}
							});
						}
						
						compareTree.setMenu(layMenu);
					}
				}
			}
		});
		
		propertyInfoTree = new Tree(treeResultComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL);
		formData = new FormData();
		formData.left = new FormAttachment(treeResultComposite, 0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(compareTree, 0, SWT.BOTTOM);
		
		propertyInfoTree.setLayoutData(formData);
		propertyInfoTree.setHeaderVisible(true);
		propertyInfoTree.setLinesVisible(true);
		propertyInfoTree.addListener(SWT.PaintItem, paintListener);
		
		TreeColumn propertyColumn = new TreeColumn(propertyInfoTree, SWT.LEFT, 0);
		propertyColumn.setText("属性名");
		propertyColumn.setWidth(150);
		
		TreeColumn UpgradeBefore = new TreeColumn(propertyInfoTree, SWT.LEFT, 1);
		UpgradeBefore.setText("当前值");
		UpgradeBefore.setWidth(175);
		
		TreeColumn UpgradeAfter = new TreeColumn(propertyInfoTree, SWT.LEFT, 2);
		UpgradeAfter.setText("升级值");
		UpgradeAfter.setWidth(175);
		// Compare tree gets 2/5 of the sash width and the property tree 3/5.
		treeResultComposite.setWeights(new int[]{2, 3});
		
		detailTable = new Table(modelResultComposite, SWT.SINGLE | SWT.FULL_SELECTION);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		detailTable.setLayoutData(formData);

		detailTable.setHeaderVisible(true);
		detailTable.setLinesVisible(true);

		TableColumn entityId = new TableColumn(detailTable, SWT.CENTER, 0);
		entityId.setText("实体Id");
		entityId.setWidth(200);

		TableColumn nodeType = new TableColumn(detailTable, SWT.CENTER, 1);
		nodeType.setText("类型");
		nodeType.setWidth(100);

		TableColumn descriptionColumn = new TableColumn(detailTable, SWT.LEFT, 2);
		descriptionColumn.setText("内容描述");
		descriptionColumn.setWidth(300);

		detailTable.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {

				int width = (detailTable.getColumn(0).getWidth() + detailTable.getColumn(1).getWidth());
				// The description column takes the width left after the first two columns; an
				// 800-pixel table gives 800 - (200 + 100) = 500.
				detailTable.getColumn(2).setWidth(detailTable.getBounds().width - width);
			}
		});
		// detailTable fills the same area as the sash above, so it starts hidden.
		detailTable.setVisible(false);
	}

	private void setCompareInput() {

		// Cleared first so that any early return below leaves no stale diff.
		compareViewerPane.setInput(null);

		TreeItem[] selects = javaMethodTree.getSelection();

		if (selects.length <= 0) {
			return;
		}

		TreeItem treeItem = selects[0];

		Object originMethod = treeItem.getData("originMethod");
		
		Object sourceMethod = treeItem.getData("sourceMethod");
		
		Object targetMethod = treeItem.getData("targetMethod");

		// All three method texts must be Strings. A missing layer value still reaches
		// StringBuilder.append and becomes the text "null", for example "初始方法-null".
		if (originMethod == null || !(originMethod instanceof String) || sourceMethod == null || !(sourceMethod instanceof String) || targetMethod == null || !(targetMethod instanceof String)) {
		
			return;
		}

		String originMethodLayer = (String) treeItem.getData("originMethodLayer");
		
		String sourceMethodLayer = (String) treeItem.getData("sourceMethodLayer");
		
		String targetMethodLayer = (String) treeItem.getData("targetMethodLayer");

		// Only the first selected toolbar item in this order is used. The first three show one
		// text in the source viewer; the last two show a diff in the compare pane.
		if (showOrigin.getSelection()) {

			compareViewerPane.setVisible(false);
			javaCodeText.getControl().setVisible(true);
			javaCodeText.setDocument(new Document(originMethod.toString()));
			
		} else if (showSource.getSelection()) {

			compareViewerPane.setVisible(false);
			javaCodeText.getControl().setVisible(true);
			javaCodeText.setDocument(new Document(sourceMethod.toString()));
			
		} else if (showTarget.getSelection()) {
			
			compareViewerPane.setVisible(false);
			javaCodeText.getControl().setVisible(true);
			javaCodeText.setDocument(new Document(targetMethod.toString()));
			
		} else if (origin_Source.getSelection()) {

			compareViewerPane.setVisible(true);
			
			javaCodeText.getControl().setVisible(false);

			// The left side is the initial method and the right side is the current method. With
			// layer "A", the left label reads "初始方法-A".
			DiffNode diffNode = new DiffNode(new JavaCodeTypedElement(new StringBuilder("初始方法-")
					.append(originMethodLayer)
					.toString(), originMethod.toString()),
					new JavaCodeTypedElement(new StringBuilder("当前方法-")
							.append(sourceMethodLayer)
							.toString(), sourceMethod.toString()));
			compareViewerPane.setInput(diffNode);

		} else if (target_origin.getSelection()) {

			compareViewerPane.setVisible(true);
			
			javaCodeText.getControl().setVisible(false);

			// This mode puts the upgrade method on the left and the initial method on the right.
			DiffNode diffNode = new DiffNode(new JavaCodeTypedElement(new StringBuilder("升级方法-")
					.append(targetMethodLayer)
					.toString(), targetMethod.toString()),
					new JavaCodeTypedElement(new StringBuilder("初始方法-")
							.append(originMethodLayer)
							.toString(), originMethod.toString()));
			compareViewerPane.setInput(diffNode);

		}
	}

	private void createJavaArea() {
		
		codeResultComposite = new SashForm(tabFolder, SWT.HORIZONTAL);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		codeResultComposite.setLayoutData(formData);
		codeResultComposite.setLayout(new FormLayout());
		
		javaMethodTree = new Tree(codeResultComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL);
		
		formData = new FormData();
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(codeResultComposite, 0);
		formData.top = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		javaMethodTree.setLayoutData(formData);
		javaMethodTree.setHeaderVisible(false);
		javaMethodTree.setLinesVisible(false);
		javaMethodTree.addListener(SWT.PaintItem, paintListener);
		javaMethodTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Emptied before setCompareInput so the viewer is blank when that method returns
				// early.
				javaCodeText.setDocument(new Document(""));
				setCompareInput();
			}
		});
		
		viewComposite = new Composite(codeResultComposite, SWT.BORDER);
		formData = new FormData();
		formData.left = new FormAttachment(codeResultComposite, 0);
		formData.right = new FormAttachment(100, 0);
		formData.top = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		viewComposite.setLayout(new FormLayout());
		viewComposite.setLayoutData(formData);
		compareViewerPane = new CompareViewerSwitchingPane(viewComposite, SWT.BORDER | SWT.FLAT, true) {
			// Labels come from the DiffNode's element names. Input is null after setInput(null),
			// so labels are skipped then. Both sides are read-only.
			protected Viewer getViewer(Viewer oldViewer, Object input) {
				CompareConfiguration cc = new CompareConfiguration();
				DiffNode node = ((DiffNode)input);
				if (node != null) {
					cc.setLeftLabel(node.getLeft().getName());
					cc.setRightLabel(node.getRight().getName());
				}
				cc.setLeftEditable(false);
				cc.setRightEditable(false);
				Viewer findContentViewer = CompareUI.findContentViewer(oldViewer, input, this, cc);
				return findContentViewer;
			}
		};
		// Hidden until one of the two compare modes is chosen.
		compareViewerPane.setVisible(false);
		formData = new FormData();
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		formData.top = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		javaCodeText = new SourceViewer(viewComposite, null, SWT.V_SCROLL | SWT.H_SCROLL);
		// Highlighting colors are read from the workbench's org.eclipse.jdt.ui instance
		// preferences.
		IPreferenceStore preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.jdt.ui");
		JavaTextTools textTools = new JavaTextTools(preferenceStore);
		javaCodeText.configure(new JavaSourceViewerConfiguration(textTools.getColorManager(), preferenceStore, null, null));
		javaCodeText.setEditable(false);
		// The source viewer and compare pane share one FormData and fill the same area. Callers
		// keep exactly one of them visible.
		javaCodeText.getControl().setLayoutData(formData);
		compareViewerPane.setLayoutData(formData);
		// Method tree takes 1/5 of the width and the viewer area 4/5; at 1000 pixels that is 200
		// and 800.
		codeResultComposite.setWeights(new int[]{1, 4});
		
	}
	
}
