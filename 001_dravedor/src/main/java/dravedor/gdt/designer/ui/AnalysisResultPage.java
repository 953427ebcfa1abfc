package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.service.LayerUpgradeService;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.designer.utils.LayerChainConfig;
import dravedor.gdt.designer.utils.SWTUtils;
import dravedor.gdt.util.EclipsePluginUtils;
import info.dravedor.got.util.GOTMessageDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AnalysisResultPage {
	
	private enum DisplayType
	{
		Add,
		Dif,
		Delete,
		Same
	}
	
	private Shell shell;
	private static Logger log = Logger.getLogger(AnalysisResultPage.class);
	
	private Tree gotTree;
	private Table detailTable;
	private Tree compareTree;
	private Tree propertyInfoTree;
	private Tree javaMethodTree;
	private TabFolder tabFolder;
	private ToolBar modelToolBar;
	private ToolBar javaToolBar;
	private Composite left;
	private Composite right;
	private Composite modelResultComposite;
	private Composite viewComposite;
	private SashForm mainComposite;
	private SashForm treeResultComposite;
	private SashForm codeResultComposite;
	private boolean analysis_Finish = false;
	private boolean upgrade_Succeed = false;
	private Button button_Resource,button_analysis,button_ExportExcel,button_Upgrade;
	private LayerUpgradeService upgradeService = new LayerUpgradeService();
	
	private static Element structureXML;
	/**
	 * These audit properties are listed so they can be left out of the comparison.
	 */
	private static List<String> ignoreAnalysisPropertys = Arrays.asList(
			"CreatedDate","CreatedTime","CreatedBy","ModifiedDate","ModifiedTime","ModifiedBy");
	
	private ToolItem addButton;
	private ToolItem deleteButton;
	private ToolItem difButton;
	private ToolItem sameButton;
	private ToolItem showPublic;
	private ToolItem showProtect;
	private ToolItem showPrivate;
	private ToolItem showDefault;
	private ToolItem showPromote;
	private ToolItem showOrigin;
	private ToolItem showSource;
	private ToolItem showTarget;
	private ToolItem origin_Source;
	private ToolItem target_origin;
	private CompareViewerSwitchingPane compareViewerPane;
	private SourceViewer javaCodeText;

	private Label resourceInfo;
	private Label tipInfo;

	private static Image addImage = Images.getIcon("layerUpgrade/Add.png",SWTUtils.zoom(16),SWTUtils.zoom(16));
	private static Image deleteImage = Images.getIcon("layerUpgrade/Delete.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image difImage = Images.getIcon("layerUpgrade/Dif.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image sameImage = Images.getIcon("layerUpgrade/Same.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image orderImage = Images.getIcon("layerUpgrade/Order.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image promoteImage = Images.getIcon("layerUpgrade/JavaPromote.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image noAddImage = Images.getIcon("layerUpgrade/noAdd.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image noDeleteImage = Images.getIcon("layerUpgrade/noDelete.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image noDifImage = Images.getIcon("layerUpgrade/noDif.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image noSameImage = Images.getIcon("layerUpgrade/noSame.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	
	private static Image publicMethod = Images.getIcon("layerUpgrade/Method_Public.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image protectMethod = Images.getIcon("layerUpgrade/Method_Protect.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image privateMethod = Images.getIcon("layerUpgrade/Method_Private.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	private static Image defaultMethod = Images.getIcon("layerUpgrade/Method_Default.png",SWTUtils.zoom(16),SWTUtils.zoom(16));;
	
	private List<Element> analysisResult_Cache = new ArrayList<>();
	private Font font = new Font(Display.getCurrent(),"微软雅黑",9,SWT.NORMAL);
	private LayerChainConfig layerChainConfig = new LayerChainConfig();

	/**
	 * Static, so the filter choice outlives a closed window. By default Same entries are hidden
	 * and only Add, Dif and Delete are shown.
	 */
	private static List<DisplayType> displayScope = new ArrayList<>(Arrays.asList(DisplayType.Add,DisplayType.Dif,DisplayType.Delete));
	
	static
	{
		try {
			// This parses once per class load into a shared template that describes how the
			// element kinds nest. If parsing throws, the exception is swallowed and structureXML
			// stays null.
			structureXML = DocumentHelper.parseText("<GOT>\r\n" + 
					"	<DataDictionary>\r\n" + 
					"		<Enums>\r\n" + 
					"			<EnumItem/>\r\n" + 
					"		</Enums>\r\n" + 
					"		<DataTypes>\r\n" + 
					"			<DataTypeRelation/>\r\n" + 
					"		</DataTypes>\r\n" + 
					"		<Tables>\r\n" + 
					"			<TableFields type=\"Default\">\r\n" + 
					"				<TableField/>\r\n" + 
					"			</TableFields>\r\n" + 
					"			<TableIndexes type=\"Default\">\r\n" + 
					"				<TableIndex>\r\n" + 
					"					<TableIndexItem/>\r\n" + 
					"				</TableIndex>\r\n" + 
					"			</TableIndexes>\r\n" + 
					"			<TableFieldGroups type=\"Default\">\r\n" + 
					"				<TableFieldGroup>\r\n" + 
					"					<TableFieldGroupItem/>\r\n" + 
					"				</TableFieldGroup>\r\n" + 
					"			</TableFieldGroups>\r\n" + 
					"		</Tables>\r\n" + 
					"	</DataDictionary>\r\n" + 
					"	<Menus>\r\n" + 
					"		<MenuSub>\r\n" + 
					"			<MenuRefMenuItem/>\r\n" + 
					"		</MenuSub>\r\n" + 
					"		<MenuRefMenuItem/>\r\n" + 
					"	</Menus>\r\n" + 
					"	<MenuItems/>\r\n" + 
					"	<Forms>\r\n" + 
					"		<FormDataSources type=\"Default\">\r\n" + 
					"			<FormDataSource>\r\n" + 
					"				<FormDataSourceFields type=\"Default\">\r\n" + 
					"					<FormDataSourceField/>\r\n" + 
					"				</FormDataSourceFields>\r\n" + 
					"				<FormDataSourceFieldGroups type=\"Default\">\r\n" + 
					"					<FormDataSourceFieldGroup/>\r\n" + 
					"				</FormDataSourceFieldGroups>\r\n" + 
					"				<FormDataSourceRelation type=\"Default\">\r\n" + 
					"					<FormDataSourceRelationItem/>\r\n" + 
					"				</FormDataSourceRelation>\r\n" + 
					"			</FormDataSource>\r\n" + 
					"		</FormDataSources>\r\n" + 
					"		<FormDesign type=\"Default\">\r\n" + 
					"			<FormItem/>\r\n" + 
					"		</FormDesign>\r\n" + 
					"	</Forms>\r\n" + 
					"	<Reports/>\r\n" + 
					"	<Classes>\r\n" + 
					"		<Class/>\r\n" + 
					"	</Classes>\r\n" + 
					"</GOT>").getRootElement();
		} catch (DocumentException e) {
		}
	}
	
	private Listener paintListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			// Only selected rows are repainted. The fill is light blue while the tree has focus
			// and grey otherwise, and the text is drawn transparently on top.
			if ((event.detail & SWT.SELECTED) != 0) {
		        TreeItem item = (TreeItem)event.item;
		        // A paint event can arrive without an item, and there is nothing to draw then.
		        if (item == null) return;
		        Rectangle rect = item.getBounds();
		        
				Color background = null; 
		        if(item.getParent().isFocusControl())
		        	background = new Color(Display.getCurrent(), 204, 232, 255);
		        else
		        	background = new Color(Display.getCurrent(), 217, 217,217);
		        
		        event.gc.setBackground(background);
		        event.gc.fillRectangle(rect.x, rect.y, rect.width, rect.height);
		        event.gc.setForeground(item.getForeground());
		        event.gc.drawText(item.getText(),rect.x,rect.y,true);  
			}
		}
	};
	
	private static AnalysisResultPage analysisResultPage ;
	
	public Shell getCurrentShell(){
		return shell;
	}

	/**
	 * One shared instance is created lazily. Reopening after a close reuses it and builds a new
	 * shell.
	 */
	public static AnalysisResultPage getInstance() {
		if(analysisResultPage == null)
			analysisResultPage = new AnalysisResultPage();
		return analysisResultPage;
	}
	
	public void show() {
		// If the window is still alive, it is only restored from the minimized or maximized state,
		// not rebuilt.
		if (shell != null && !shell.isDisposed()){
			shell.setMinimized(false);
			shell.setMaximized(false);
		}else{
			// The shell is built only when none exists or the old one was disposed. The tree and
			// button state depend on widgets that createContent creates, so it must run first.
			createContent();
			buildGOTTree();
			updateButtonStatus();
			shell.open();
			LayerChainPage layerChainPage = LayerChainPage.getInstance();
			// Confirming a new layer chain invalidates any earlier result. Analysis is enabled
			// again and the finished flag is reset before the buttons refresh.
			layerChainPage.setConfirmCallBack(info -> {
				button_analysis.setEnabled(true);
				analysis_Finish = false;
				updateButtonStatus();
			});
			layerChainPage.setOpenCallBack(info -> resourceInfo.setText(info));
			layerChainPage.open();
		}
	}
	
	protected void createContent() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(),SWT.MIN | SWT.CLOSE | SWT.RESIZE);
		shell.setText("层链升级");
		FormLayout formLayout = new FormLayout();
		shell.setLayout(formLayout);
		shell.setSize(SWTUtils.zoom(1200),SWTUtils.zoom(600));
		
		//获取主显示器分辨率
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// This centers the shell on the primary monitor. For example, a 1920-wide monitor and a
		// 1200-wide shell give x = 0 + 720 / 2 = 360.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		
		shell.addListener(SWT.Close, e ->{
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			messageBox.setMessage("是否退出层链升级");
			int response = messageBox.open();  
			// Setting doit to false vetoes the close and keeps the window open. Only an answer
			// whose code equals 128 does this; any other answer lets the shell close.
			if (response == 128) {
				e.doit = false;
			} 
		});
		
		mainComposite = new SashForm(shell,SWT.HORIZONTAL);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		// The 90-pixel right margin leaves a column for the 80-wide buttons plus their 5-pixel
		// gap.
		formData.right = new FormAttachment(100, SWTUtils.zoom(-90));
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		mainComposite.setLayoutData(formData);
		mainComposite.setLayout(new FormLayout());
		
		createGOTArea();
		createTabFolder();
		
		// Weights can be set only after both sash children exist. With 1 to 3, the tree gets a
		// quarter of the width.
		mainComposite.setWeights(1,3);
		
		button_Resource = new Button(shell,SWT.PUSH);
		button_Resource.setText("升级文件");
		formData = new FormData(SWTUtils.zoom(80),SWTUtils.zoom(32));
		formData.top = new FormAttachment(mainComposite, 0,SWT.TOP);
		formData.left = new FormAttachment(mainComposite, SWTUtils.zoom(5),SWT.RIGHT);
		button_Resource.setLayoutData(formData);

		button_analysis = new Button(shell,SWT.PUSH);
		button_analysis.setText("内容分析");
		formData = new FormData(SWTUtils.zoom(80),SWTUtils.zoom(32));
		formData.top = new FormAttachment(button_Resource, SWTUtils.zoom(5),SWT.BOTTOM);
		formData.left = new FormAttachment(button_Resource, 0,SWT.LEFT);
		button_analysis.setLayoutData(formData);

		button_ExportExcel = new Button(shell,SWT.PUSH);
		button_ExportExcel.setText("导出结果");
		formData = new FormData(SWTUtils.zoom(80),SWTUtils.zoom(32));
		formData.top = new FormAttachment(button_analysis, SWTUtils.zoom(5),SWT.BOTTOM);
		formData.left = new FormAttachment(button_analysis, 0, SWT.LEFT);
		button_ExportExcel.setLayoutData(formData);

		button_Upgrade = new Button(shell,SWT.PUSH);
		button_Upgrade.setText("确认升级");
		formData = new FormData(SWTUtils.zoom(80),SWTUtils.zoom(32));
		formData.top = new FormAttachment(button_ExportExcel, SWTUtils.zoom(5),SWT.BOTTOM);
		formData.left = new FormAttachment(button_ExportExcel, 0, SWT.LEFT);
		button_Upgrade.setLayoutData(formData);
		
		button_Resource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LayerChainPage.getInstance().open();
			}
		});
		
		button_analysis.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
		        MessageBox messagebox = new MessageBox(GOTMessageDialog.shell,SWT.ICON_QUESTION|SWT.YES|SWT.NO);
		        messagebox.setText("内容分析");
		        messagebox.setMessage("确定开始进行内容分析");
		        int message = messagebox.open();
		        if (message != SWT.YES) {
		            return;
                }
				try {
					// Analysis runs only when the pre-check returns no messages. Otherwise the
					// messages are shown in one dialog, one per line.
					List<String> results = LayerChainPage.getInstance().checkBeforeAnalysis();
					if(results.isEmpty()){
						long time = System.currentTimeMillis();
						analysis();
						log.info("内容分析总耗时:"+(System.currentTimeMillis()-time));
					}else
						MessageDialog.openError(shell, "提示", String.join(System.lineSeparator(), results));
				} catch (Exception e1) {
					// Any failure during analysis ends up in an error dialog with its message
					// instead of propagating.
					e1.printStackTrace();
					MessageDialog.openError(shell, "提示", e1.getMessage());
				}
				
			}
		});
		
		button_ExportExcel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog directory = new FileDialog(shell);
				directory.setFileName("层链分析结果.xls");
				directory.setFilterExtensions(new String[]{".xls"});
				String path = directory.open();
				if(StringUtils.isNotBlank(path))
				{
					// The filter alone does not stop the user from typing a different extension,
					// so the path is checked again here.
					if(!path.endsWith(".xls"))
						GOTMessageDialog.alert("请导出.xls文件");
					else
					{
						try {
							exportResultAsExcel(path);
							GOTMessageDialog.info("完成导出");
						} catch (Exception e1) {
							log.error(e1);
							GOTMessageDialog.alert("导出失败："+e1.getMessage());
						}
					}
				}
			}
		});
		
		button_Upgrade.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Automatic build is turned off only if it was on, and the finally block turns it
				// back on under the same condition. A workspace that had it off stays off.
				boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
				if(automaticallyBuild)
					EclipsePluginUtils.disableAutomaticallyBuild();
				
				try {
					long time = System.currentTimeMillis();
					boolean upgrade = upgrade();
					log.info("确认升级耗时："+(System.currentTimeMillis()-time));
					if(upgrade){
						analysis_Finish = false;
						button_ExportExcel.setEnabled(false);
						button_Upgrade.setEnabled(false);
						// A successful upgrade discards all analysis state: the cached results,
						// the service instance and the tree. Exporting or upgrading again requires
						// a new analysis.
						analysisResult_Cache = new ArrayList<>();
						upgradeService = new LayerUpgradeService();
						
						gotTree.removeAll();
						initGOTTree(newEmptyGOTElement(), null);
						// This assumes the empty skeleton gives the tree a root with at least one
						// child. Otherwise the nested getItem(0) call throws.
						gotTree.getItem(0).setExpanded(true);
						gotTree.getItem(0).getItem(0).setExpanded(true);
						
						time = System.currentTimeMillis();
						compareTree.removeAll();
						propertyInfoTree.removeAll();
						detailTable.removeAll();
						tipInfo.setText("");
						LayerChainPage layerChainPage = LayerChainPage.getInstance();
						// The layer chain cache is cleared, so the callbacks are registered again
						// before both sides are reloaded with empty maps.
						layerChainPage.clearCache();
						
						time = System.currentTimeMillis();
						layerChainPage = LayerChainPage.getInstance();
						layerChainPage.setConfirmCallBack(info -> {
							button_analysis.setEnabled(true);
							analysis_Finish = false;
							updateButtonStatus();
						});
						layerChainPage.setOpenCallBack(info -> resourceInfo.setText(info));
						layerChainPage.loadPedestal(new HashMap<>());
						layerChainPage.loadSolution(new HashMap<>());
						time = System.currentTimeMillis();
					}
				} catch (Exception e1) {
					// Failures are rethrown unchecked, but the finally block still restores the
					// automatic-build setting first.
					throw new RuntimeException(e1);
				}finally {
					if(automaticallyBuild)
						EclipsePluginUtils.enableAutomaticallyBuild();
				}
			}
		});
	}

	private void createGOTArea() {
		left = new Composite(mainComposite, SWT.NONE);
		FormData formData = new FormData(SWTUtils.zoom(200),SWT.DEFAULT);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(mainComposite,0);
		left.setLayoutData(formData);
		left.setLayout(new FormLayout());
		
		gotTree = new Tree(left, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.BORDER);
		formData = new FormData(SWTUtils.zoom(200),SWT.DEFAULT);
		formData.top = new FormAttachment(0);
		// The 27-pixel gap under the tree holds the resource label and the filter tool bar.
		formData.bottom = new FormAttachment(100,SWTUtils.zoom(-27));
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		gotTree.setLayoutData(formData);
		gotTree.setFont(font);
		// A mouse press on the tree may open a context menu for the item under the pointer.
		gotTree.addMouseListener(MouseListener.mouseDownAdapter(this::showTreeItemContextMenu));
		gotTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem treeItem = (TreeItem)e.item;
				showCompareResult(treeItem);
			}
		});
		// Custom painting is needed for the selection colors set above.
		gotTree.addListener(SWT.PaintItem, paintListener);
		
		resourceInfo = new Label(left,SWT.LEFT);
		formData = new FormData();
		formData.bottom = new FormAttachment(100,SWTUtils.zoom(-5));
		formData.left = new FormAttachment(gotTree,SWTUtils.zoom(5),SWT.LEFT);
        // The label ends 25 pixels before the tree's right edge, which leaves room for the
        // 22-pixel tool bar.
        formData.right = new FormAttachment(gotTree,SWTUtils.zoom(-25),SWT.RIGHT);
        resourceInfo.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
        resourceInfo.setLayoutData(formData);
        
		ToolBar gotToolBar = new ToolBar(left,SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		formData = new FormData();
		formData.bottom = new FormAttachment(100,SWTUtils.zoom(-3));
        formData.left = new FormAttachment(gotTree,SWTUtils.zoom(-22),SWT.RIGHT);
        formData.right = new FormAttachment(gotTree,0,SWT.RIGHT);
        gotToolBar.setLayoutData(formData);
        ToolItem filterButton = new ToolItem(gotToolBar, SWT.RIGHT);
        filterButton.setImage(Images.getIcon("layerUpgrade/filter.png",SWTUtils.zoom(16),SWTUtils.zoom(16)));
        filterButton.setToolTipText("筛选");
        filterButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		LayerChainFilter layerChainFilter = new LayerChainFilter(LayerChainPage.getInstance().getSolutions(), layerChainConfig);
        		layerChainFilter.show();
        		// When the filter dialog's show call returns, the tree is rebuilt and the view
        		// reset so the new filter takes effect.
        		buildGOTTree();
        		resetView();
        	}
		});
	}
}
