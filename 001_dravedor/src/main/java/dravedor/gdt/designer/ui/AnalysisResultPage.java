/*
 * Builds a single shared SWT window for upgrading a layer chain. On the left is a tree of entity
 * types and analysed entities; on the right are tabs with the selected entity's model differences
 * (a compare tree, a property table and a flat detail list) and its Java method differences. The
 * 内容分析 button runs analysis(), which gathers pedestal, solution and plugin update files, checks
 * the environment, loads both models, validates references and database structure, and lets
 * LayerUpgradeService stream per-entity result elements into analysisResult_Cache. buildGOTTree()
 * turns that cache into tree items holding each result under "result", and selecting an item
 * drives showCompareResult(), which fills every right-hand view. The 确认升级 button is enabled only
 * after an analysis with no Cannot-level item; it backs up the project and applies the
 * modifications. The static displayScope, together with the filter tool items, decides which
 * modify types the views show.
 */
package dravedor.gdt.designer.ui;

import com.alibaba.fastjson.JSONObject;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.designer.service.BackupService;
import dravedor.gdt.designer.service.LayerUpgradeService;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.EntityMethods;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.designer.utils.LayerChainConfig;
import dravedor.gdt.designer.utils.LayerJavaCode;
import dravedor.gdt.designer.utils.LayerJavaCode.JavaType;
import dravedor.gdt.designer.utils.LayerJavaMethod;
import dravedor.gdt.designer.utils.MarketUtil;
import dravedor.gdt.designer.utils.MergeDatabaseUtil;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.RenameNode;
import dravedor.gdt.designer.utils.SWTUtils;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.util.EclipsePluginUtils;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.ui.TreeUiBean;
import info.dravedor.got.ui.compare.JavaCodeTypedElement;
import info.dravedor.got.util.ComposeIMG;
import info.dravedor.got.util.GOTMessageDialog;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration;
import org.eclipse.jdt.ui.text.JavaTextTools;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * 分析结果页面 (升级比较页面)
 * <p>
 * Result page with a tree/table view of modified entities, filters by modify type and by Java
 * method visibility, and a code view with five exclusive compare modes. It also runs the upgrade
 * content analysis: it prepares and downloads layer, solution and plugin packages, runs the checks
 * and reports the results.
 */
public class AnalysisResultPage {
	
	/**
	 * Modify categories a user can choose to see. Add, Delete and Dif cover ModifyType values as
	 * mapped by IsInDisplayScope(ModifyType). Same admits nodes that have no result entry at all.
	 */
	private enum DisplayType
	{
		Add,
		Dif,
		Delete,
		Same
	}
	
	/**
	 * The window. It stays null until show() first calls createContent(), and show() reuses it for
	 * as long as it is not disposed.
	 */
	private Shell shell;
	private static Logger log = Logger.getLogger(AnalysisResultPage.class);
	
	/**
	 * Left tree made of the GOT root, the entity-type groups and the entity items. Entity items
	 * carry "entityId", and may also carry "result" (the merged analysis Element), "entityMethods"
	 * (cached Java methods) and "promote".
	 */
	private Tree gotTree;
	/**
	 * Flat list of result items (entity, modify label, description). It replaces the compare and
	 * property trees when the list layout is chosen.
	 */
	private Table detailTable;
	/**
	 * Node-by-node comparison of the selected entity. The widget's own data holds the entity's
	 * result Element, and each item carries id, nodeType, SourceNode and TargetNode for the
	 * selection and menu listeners.
	 */
	private Tree compareTree;
	/**
	 * Three columns: property name, current (source) value and upgrade (target) value.
	 * buildTreeInfoTable refills it on each selection.
	 */
	private Tree propertyInfoTree;
	/**
	 * Java files of the selected entity with their methods. Each method row carries the source,
	 * origin and target method text and their layer names, which setCompareInput reads.
	 */
	private Tree javaMethodTree;
	private TabFolder tabFolder;
	/**
	 * The model tab's bottom tool bar. The tab listener in createTabFolder shows it and hides
	 * javaToolBar, or the reverse.
	 */
	private ToolBar modelToolBar;
	private ToolBar javaToolBar;
	private Composite left;
	private Composite right;
	private Composite modelResultComposite;
	private Composite viewComposite;
	private SashForm mainComposite;
	private SashForm treeResultComposite;
	private SashForm codeResultComposite;
	/**
	 * Becomes true only after an analysis finishes without error and no cached result holds a
	 * Cannot-level item. It alone enables the upgrade button in updateButtonStatus, and the
	 * LayerChainPage confirm callback and a successful upgrade reset it.
	 */
	private boolean analysis_Finish = false;
	/**
	 * Reset to false at the start of upgrade() and set on the display thread by the upgrade's done
	 * callback. upgrade() returns its value as it stands when the progress dialog returns.
	 */
	private boolean upgrade_Succeed = false;
	/**
	 * The four side buttons, in column order: choose upgrade files, run the content analysis,
	 * export the results, and confirm the upgrade.
	 */
	private Button button_Resource,button_analysis,button_ExportExcel,button_Upgrade;
	/**
	 * Holds the source and target models and the analysis state. analysis() replaces it with a new
	 * instance, a successful upgrade replaces it again, and an OutOfMemoryError during the upgrade
	 * sets it to null.
	 */
	private LayerUpgradeService upgradeService = new LayerUpgradeService();
	
	/**
	 * Template of the node hierarchy compared for each entity type. showCompareResult picks the
	 * subtree for an entity type by XPath, and compareChild uses the subtree's element names as
	 * node names to select. type="Default" marks groups that isInScope always shows.
	 */
	private static Element structureXML;
	/**
	 * Audit properties (created and modified date, time and user) that buildTreeInfoTable leaves
	 * out of the property comparison on both sides.
	 */
	private static List<String> ignoreAnalysisPropertys = Arrays.asList(
			"CreatedDate","CreatedTime","CreatedBy","ModifiedDate","ModifiedTime","ModifiedBy");
	
	/**
	 * Model filter check items. Their listener rebuilds displayScope, and buildTreeInfoTable also
	 * reads their selection state directly.
	 */
	private ToolItem addButton;
	private ToolItem deleteButton;
	private ToolItem difButton;
	private ToolItem sameButton;
	/**
	 * Java method visibility filters, read by doBuildJavaMethod each time the method tree is
	 * rebuilt.
	 */
	private ToolItem showPublic;
	private ToolItem showProtect;
	private ToolItem showPrivate;
	private ToolItem showDefault;
	/**
	 * When checked, only promoted methods are listed. A method counts as promoted when its topmost
	 * source version is in a Source-deployed layer and at least one lower version exists.
	 */
	private ToolItem showPromote;
	/**
	 * The five code view modes, kept mutually exclusive by the listener in createBottomToolBar.
	 * setCompareInput tests them in declaration order.
	 */
	private ToolItem showOrigin;
	private ToolItem showSource;
	private ToolItem showTarget;
	private ToolItem origin_Source;
	private ToolItem target_origin;
	/**
	 * Side-by-side diff viewer used by the two comparison modes. It is hidden for the three
	 * single-text modes.
	 */
	private CompareViewerSwitchingPane compareViewerPane;
	/**
	 * Read-only viewer with Java highlighting for the single-text modes. It shares one form cell
	 * with compareViewerPane, and only one of the two is visible at a time.
	 */
	private SourceViewer javaCodeText;

	/**
	 * Blue label under the left tree. LayerChainPage's open callback writes its info text here.
	 */
	private Label resourceInfo;
	/**
	 * Blue label under the model tab, showing the entity type and attributes set by setTipInfo. It
	 * is hidden while the code tab is active.
	 */
	private Label tipInfo;

	/**
	 * Icons are loaded once per class and scaled with SWTUtils.zoom. The no* variants mark a model
	 * filter button that is unchecked.
	 */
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
	
	/**
	 * One Element per analysed entity, appended on the display thread by reportResult. The
	 * element's name is the EntityType name and its id attribute is the entity id. Its child Item
	 * elements carry modifyType, modifyLevel, description and, where given, innerId and nodeType.
	 */
	private List<Element> analysisResult_Cache = new ArrayList<>();
	/**
	 * Font used only by the left tree.
	 */
	private Font font = new Font(Display.getCurrent(),"微软雅黑",9,SWT.NORMAL);
	/**
	 * Filter settings edited by LayerChainFilter. buildGOTTree reads its show flags, its display
	 * scope and its solution list.
	 */
	private LayerChainConfig layerChainConfig = new LayerChainConfig();

	/**
	 * Static, so the chosen categories survive a new window. It starts with Add, Dif and Delete,
	 * matching the buttons that are initially checked, and the filter listener rebuilds it from
	 * scratch on every click.
	 */
	private static List<DisplayType> displayScope = new ArrayList<>(Arrays.asList(DisplayType.Add,DisplayType.Dif,DisplayType.Delete));
	
	/**
	 * Parses the structure template once for the class. showCompareResult expects
	 * getEntityTypeXPath of each compared EntityType to select a node in it.
	 */
	static
	{
		try {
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
	
	/**
	 * Custom drawing of selected rows, used by all four trees. The row is filled light blue when
	 * its tree has focus and grey otherwise, and the item text is then drawn in the item's own
	 * foreground colour, so red or green rows stay readable when selected.
	 */
	private Listener paintListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			// Only selected rows are drawn here; other rows keep their native drawing.
			if ((event.detail & SWT.SELECTED) != 0) {
		        TreeItem item = (TreeItem)event.item;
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
	
	/**
	 * Single shared instance, created by getInstance on its first call.
	 */
	private static AnalysisResultPage analysisResultPage ;
	
	public Shell getCurrentShell(){
		return shell;
	}

	public static AnalysisResultPage getInstance() {
		if(analysisResultPage == null)
			analysisResultPage = new AnalysisResultPage();
		return analysisResultPage;
	}
	
	/**
	 * If the window is still open, it is only restored from the minimized state. Otherwise the
	 * window is built, the entity tree is drawn from whatever is cached, the buttons are set, and
	 * LayerChainPage is opened with two callbacks. Confirming a file choice re-enables analysis
	 * and clears the finished flag; opening the page writes its info into resourceInfo.
	 */
	public void show() {
		if (shell != null && !shell.isDisposed()){
			shell.setMinimized(false);
			shell.setMaximized(false);
		}else{
			// createContent must run first, because buildGOTTree and updateButtonStatus use the
			// widgets it creates.
			createContent();
			buildGOTTree();
			updateButtonStatus();
			shell.open();
			LayerChainPage layerChainPage = LayerChainPage.getInstance();
			layerChainPage.setConfirmCallBack(info -> {
				button_analysis.setEnabled(true);
				analysis_Finish = false;
				updateButtonStatus();
			});
			layerChainPage.setOpenCallBack(info -> resourceInfo.setText(info));
			layerChainPage.open();
		}
	}
	
	/**
	 * Builds the shell: a horizontal sash holding the entity tree and the tab folder, plus four
	 * buttons stacked to its right, and wires the buttons' actions.
	 */
	protected void createContent() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(),SWT.MIN | SWT.CLOSE | SWT.RESIZE);
		shell.setText("层链升级");
		FormLayout formLayout = new FormLayout();
		shell.setLayout(formLayout);
		// The size is set before centering, because the centering below reads the shell bounds.
		shell.setSize(SWTUtils.zoom(1200),SWTUtils.zoom(600));
		
		//获取主显示器分辨率
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Example at zoom 1: a 1920x1080 primary monitor at the origin and a 1200x600 shell give x
		// = (1920-1200)/2 = 360 and y = (1080-600)/2 = 240.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		
		// Asks before closing. A response of 128, the value of SWT.NO, sets doit to false and
		// keeps the window open.
		shell.addListener(SWT.Close, e ->{
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			messageBox.setMessage("是否退出层链升级");
			int response = messageBox.open();  
			if (response == 128) {
				e.doit = false;
			} 
		});
		
		// The sash leaves 90 zoomed pixels at the right edge for the button column.
		mainComposite = new SashForm(shell,SWT.HORIZONTAL);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-90));
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		mainComposite.setLayoutData(formData);
		mainComposite.setLayout(new FormLayout());
		
		createGOTArea();
		createTabFolder();
		
		// The entity tree gets one quarter of the width and the tab folder three quarters.
		mainComposite.setWeights(1,3);
		
		// The buttons form a column attached to the sash's right edge, each placed 5 zoomed pixels
		// below the previous one.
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
		
		// Reopens the file selection page. Its confirm callback, set in show(), re-enables
		// analysis.
		button_Resource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LayerChainPage.getInstance().open();
			}
		});
		
		// After a yes/no confirmation, LayerChainPage's pre-checks run. If they return any
		// messages, these are shown joined by line separators and analysis does not start.
		// Exceptions from the checks or from analysis are shown in an error box.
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
					List<String> results = LayerChainPage.getInstance().checkBeforeAnalysis();
					if(results.isEmpty()){
						long time = System.currentTimeMillis();
						analysis();
						log.info("内容分析总耗时:"+(System.currentTimeMillis()-time));
					}else
						MessageDialog.openError(shell, "提示", String.join(System.lineSeparator(), results));
				} catch (Exception e1) {
					e1.printStackTrace();
					MessageDialog.openError(shell, "提示", e1.getMessage());
				}
				
			}
		});
		
		// Asks for a target path with a default file name. A path that does not end in .xls is
		// refused, because exportResultAsExcel writes the binary .xls format through HSSFWorkbook.
		button_ExportExcel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog directory = new FileDialog(shell);
				directory.setFileName("层链分析结果.xls");
				directory.setFilterExtensions(new String[]{".xls"});
				String path = directory.open();
				if(StringUtils.isNotBlank(path))
				{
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
		
		// Workspace auto-build is turned off during upgrade(). The finally block turns it back on
		// only if it was on before.
		button_Upgrade.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
				if(automaticallyBuild)
					EclipsePluginUtils.disableAutomaticallyBuild();
				
				try {
					long time = System.currentTimeMillis();
					boolean upgrade = upgrade();
					log.info("确认升级耗时："+(System.currentTimeMillis()-time));
					// After a successful upgrade all analysis state is dropped: the cache, the
					// service, every tree and table, the tip and LayerChainPage's cache. The empty
					// GOT skeleton is redrawn, LayerChainPage reloads pedestals and solutions from
					// empty maps, and the GOT view reloads the changed model.
					if(upgrade){
						analysis_Finish = false;
						button_ExportExcel.setEnabled(false);
						button_Upgrade.setEnabled(false);
						analysisResult_Cache = new ArrayList<>();
						upgradeService = new LayerUpgradeService();
						
						gotTree.removeAll();
						// initGOTTree with a null parent clears the tree itself. Items 0 and 0/0
						// are the GOT root and DataDictionary.
						initGOTTree(newEmptyGOTElement(), null);
						gotTree.getItem(0).setExpanded(true);
						gotTree.getItem(0).getItem(0).setExpanded(true);
						
						time = System.currentTimeMillis();
						compareTree.removeAll();
						propertyInfoTree.removeAll();
						detailTable.removeAll();
						tipInfo.setText("");
						LayerChainPage layerChainPage = LayerChainPage.getInstance();
						layerChainPage.clearCache();
						
						time = System.currentTimeMillis();
						layerChainPage = LayerChainPage.getInstance();
						// The same callbacks as in show() are registered again before the
						// pedestals and solutions are reloaded.
						layerChainPage.setConfirmCallBack(info -> {
							button_analysis.setEnabled(true);
							analysis_Finish = false;
							updateButtonStatus();
						});
						layerChainPage.setOpenCallBack(info -> resourceInfo.setText(info));
						layerChainPage.loadPedestal(new HashMap<>());
						layerChainPage.loadSolution(new HashMap<>());
						// 层已改变：GOT视图重新加载升级后的模型
						ConfigComposite.configComposite.setLayerChange();
						ConfigComposite.configComposite.reloadAfterChange();
						time = System.currentTimeMillis();
					}
				} catch (Exception e1) {
					// Any failure is rethrown unchecked; the finally block still restores
					// auto-build.
					throw new RuntimeException(e1);
				}finally {
					if(automaticallyBuild)
						EclipsePluginUtils.enableAutomaticallyBuild();
				}
			}
		});
	}

	/**
	 * Left pane: the entity tree fills everything except 27 zoomed pixels at the bottom, where the
	 * info label and the filter tool bar sit.
	 */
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
		formData.bottom = new FormAttachment(100,SWTUtils.zoom(-27));
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		gotTree.setLayoutData(formData);
		gotTree.setFont(font);
		// A menu request on the tree may open a context menu for the item under the pointer (a
		// menu set on the mouse press comes too late on GTK, where the press is posted after it).
		gotTree.addListener(SWT.MenuDetect, this::showTreeItemContextMenu);
		// Selecting any item, including a group item, refreshes the right-hand views through
		// showCompareResult.
		gotTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem treeItem = (TreeItem)e.item;
				showCompareResult(treeItem);
			}
		});
		gotTree.addListener(SWT.PaintItem, paintListener);
		
		resourceInfo = new Label(left,SWT.LEFT);
		formData = new FormData();
		formData.bottom = new FormAttachment(100,SWTUtils.zoom(-5));
		formData.left = new FormAttachment(gotTree,SWTUtils.zoom(5),SWT.LEFT);
        // The label ends 25 pixels before the tree's right edge, where the tool bar takes its
        // preferred width.
        formData.right = new FormAttachment(gotTree,SWTUtils.zoom(-25),SWT.RIGHT);
        resourceInfo.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
        resourceInfo.setLayoutData(formData);
        
		ToolBar gotToolBar = new ToolBar(left,SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		formData = new FormData();
		formData.bottom = new FormAttachment(100,SWTUtils.zoom(-3));
        formData.right = new FormAttachment(gotTree,0,SWT.RIGHT);
        gotToolBar.setLayoutData(formData);
        ToolItem filterButton = new ToolItem(gotToolBar, SWT.RIGHT);
        filterButton.setImage(Images.getIcon("layerUpgrade/filter.png",SWTUtils.zoom(16),SWTUtils.zoom(16)));
        filterButton.setToolTipText("筛选");
        // When show() returns, the entity tree is rebuilt under the new layerChainConfig and the
        // right-hand views are cleared, since the selection they described may be gone.
        filterButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		LayerChainFilter layerChainFilter = new LayerChainFilter(LayerChainPage.getInstance().getSolutions(), layerChainConfig);
        		layerChainFilter.show();
        		buildGOTTree();
        		resetView();
        	}
		});
	}

	/**
	 * Right pane: a tab folder with the model and code tabs. Their contents and the bottom tool
	 * bars are created before the tab items that reference them.
	 */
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
		// 26 zoomed pixels are left at the bottom for the tool bars and the tip label.
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-26));
		tabFolder.setLayoutData(formData);
		createModelArea();
		createJavaArea();
		createBottomToolBar();

		TabItem modelTab = new TabItem(tabFolder, SWT.NONE);
		modelTab.setText("模型");
		modelTab.setControl(modelResultComposite);

		TabItem codeTab = new TabItem(tabFolder, SWT.NONE);
		codeTab.setText("代码");
		codeTab.setControl(codeResultComposite);

		// Switching tabs swaps which bottom tool bar is visible. The tip label belongs only to the
		// model tab.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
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

	/**
	 * Model tab: a sash holding compareTree and propertyInfoTree, with detailTable laid over the
	 * same area and hidden until the list layout is chosen.
	 */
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

		// Selecting a node shows its properties. With a source node, its properties are compared
		// with the target node's, or with none when there is no target, which marks the node as
		// one-sided so no colours are used. With only a target node, every property appears as an
		// uncoloured added row.
		compareTree.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				TreeItem selection = compareTree.getSelection()[0];

				Object SourceNode = selection.getData("SourceNode");
				
				Object TargetNode = selection.getData("TargetNode");
				
				// Every row built by showCompareResult and compareChild stores both keys, so this
				// return only covers rows whose two nodes are null.
				if (SourceNode == null && TargetNode == null) {
					return;
				}

				String entityType = "";

				Map<String, String> attributes = new HashMap<String, String>();

				try {

					if (SourceNode != null) {

						if (SourceNode instanceof GOTNode) {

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

				// If an exception came before the node was read, the tip falls back to an empty
				// type and no attributes.
				setTipInfo(entityType, attributes);

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Builds the context menu for the selected compare node from the result items that concern
		// it. These are items whose innerId equals the node id, items whose nodeType equals the id
		// (nodes without an id use their type as id), and items with the node's type and a blank
		// innerId. If no item matches, no menu is set.
		compareTree.addListener(SWT.MenuDetect, new Listener() {
			
			public void handleEvent(Event e) {
				
				TreeItem[] selections = compareTree.getSelection();
				if (selections.length > 0) {

					// The menu is rebuilt on every menu request, so the previous one is disposed
					// first. On the early returns below, no menu is set afterwards.
					if (compareTree.getMenu() != null) {
						compareTree.getMenu().dispose();
					}
					
					String id = (String)selections[0].getData("id");
					
					String nodeType = (String)selections[0].getData("nodeType");
					
					if (StringUtils.isBlank(id)) {
						return;
					}
					
					Object data = compareTree.getData();
					if (data != null && data instanceof Element) {

						Element element = (Element) data;
						
						List<Element> items = element.elements();
						
						items = items.stream().filter(item -> {
							// Example: a node with id "12" matches items with innerId="12". An
							// id-less node of type TableFields has id "TableFields", so it matches
							// items with nodeType="TableFields", including those with a blank
							// innerId.
							return id.equals(item.attributeValue("innerId")) || id.equals(item.attributeValue("nodeType")) || (item.attributeValue("nodeType").equals(nodeType) && StringUtils.isBlank(item.attributeValue("innerId")));
						}).collect(Collectors.toList());

						if (items.isEmpty()) {
							return;
						}

						Menu layMenu = new Menu(compareTree);
						
						// 查看详情 opens ErrorInfoDialog with the same matching items, recomputed from
						// the selection at the time of the click.
						MenuItem addItem = new MenuItem(layMenu, SWT.PUSH);
						addItem.setText("查看详情");
						addItem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								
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
						
						// 对比结构 is offered only when a matching item is an InnerNode_Order change.
						// It opens StructureCompare on the node's source and target, and shows any
						// failure in an error box.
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
		
		// Sits to the right of compareTree in the sash, which the weights below split 2:3.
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
		treeResultComposite.setWeights(new int[]{2, 3});
		
		// Overlays the sash in the same form cell. The layout buttons toggle which of the two is
		// visible.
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

		// Column 2 takes whatever width is left after the entity and type columns. Example: a
		// 700-pixel table with columns of 200 and 100 gives the description 400; when
		// showCompareResult zeroes the entity column for a single entity, the description gets
		// 600.
		detailTable.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {

				int width = (detailTable.getColumn(0).getWidth() + detailTable.getColumn(1).getWidth());
				detailTable.getColumn(2).setWidth(detailTable.getBounds().width - width);
			}
		});
		detailTable.setVisible(false);
	}

	/**
	 * Shows the selected method in the mode chosen on the view tool bar. The single modes put one
	 * text into javaCodeText. origin_Source compares origin (left) with current (right), and
	 * target_origin compares upgrade (left) with origin (right). All three texts must be Strings,
	 * as doBuildJavaMethod stores them for every method row; file and package rows carry none, so
	 * nothing is shown for them.
	 */
	private void setCompareInput() {

		// Cleared first, so a file row or an empty selection leaves no earlier diff behind.
		compareViewerPane.setInput(null);

		TreeItem[] selects = javaMethodTree.getSelection();

		if (selects.length <= 0) {
			return;
		}

		TreeItem treeItem = selects[0];

		Object originMethod = treeItem.getData("originMethod");
		
		Object sourceMethod = treeItem.getData("sourceMethod");
		
		Object targetMethod = treeItem.getData("targetMethod");

		if (originMethod == null || !(originMethod instanceof String) || sourceMethod == null || !(sourceMethod instanceof String) || targetMethod == null || !(targetMethod instanceof String)) {
		
			return;
		}

		String originMethodLayer = (String) treeItem.getData("originMethodLayer");
		
		String sourceMethodLayer = (String) treeItem.getData("sourceMethodLayer");
		
		String targetMethodLayer = (String) treeItem.getData("targetMethodLayer");

		// The mode listener keeps exactly one mode selected, so at most one branch runs.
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

			// DiffNode takes left then right. The names, such as 初始方法-sys, become the pane's side
			// labels through getViewer.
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

			// The upgrade version goes on the left here and the origin on the right, the reverse
			// of the order in the name target_origin.
			DiffNode diffNode = new DiffNode(new JavaCodeTypedElement(new StringBuilder("升级方法-")
					.append(targetMethodLayer)
					.toString(), targetMethod.toString()),
					new JavaCodeTypedElement(new StringBuilder("初始方法-")
							.append(originMethodLayer)
							.toString(), originMethod.toString()));
			compareViewerPane.setInput(diffNode);

		}
	}

	/**
	 * Code tab: the method tree on the left, weighted 1 of 5. On the right, javaCodeText and
	 * compareViewerPane are stacked in one form cell, and one of them is visible at a time.
	 */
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
				// Clears the single-text viewer before setCompareInput chooses the new content.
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
		// Asked for a content viewer on each new input. It labels both sides from the DiffNode
		// names and makes both sides read-only; for a null input no labels are set.
		compareViewerPane = new CompareViewerSwitchingPane(viewComposite, SWT.BORDER | SWT.FLAT, true) {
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
		// Starts hidden, because the default mode, 当前方法, is a single-text mode.
		compareViewerPane.setVisible(false);
		formData = new FormData();
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		formData.top = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		javaCodeText = new SourceViewer(viewComposite, null, SWT.V_SCROLL | SWT.H_SCROLL);
		// Reads the JDT UI plugin's instance preferences, so the highlighting follows the
		// workspace Java editor colours.
		IPreferenceStore preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.jdt.ui");
		JavaTextTools textTools = new JavaTextTools(preferenceStore);
		javaCodeText.configure(new JavaSourceViewerConfiguration(textTools.getColorManager(), preferenceStore, null, null));
		javaCodeText.setEditable(false);
		javaCodeText.getControl().setLayoutData(formData);
		compareViewerPane.setLayoutData(formData);
		// Method tree to code view width ratio is 1:4.
		codeResultComposite.setWeights(new int[]{1, 4});
		
	}

	/**
	 * Creates the model tool bar (maximize, tree or list layout, the four modify filters), the tip
	 * label, the Java visibility filters, and the code tool bar with maximize and the five view
	 * modes.
	 */
	private void createBottomToolBar() {
		modelToolBar = new ToolBar(right, SWT.FLAT | SWT.RIGHT | SWT.WRAP);

		FormData formData = new FormData();
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-2));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		modelToolBar.setLayoutData(formData);

		// Kept in step with maxButton on the code tool bar. Either one maximizes the right pane
		// and, inside the code tab, the code view; unchecking either restores both.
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

		// The tree and list layout items act as a pair of radio buttons. Unchecking the active one
		// re-checks it; checking the other shows detailTable and hides the tree views, or the
		// reverse.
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

		// Unchecked at start, hence the no-same icon, matching the initial contents of
		// displayScope.
		sameButton = new ToolItem(modelToolBar, SWT.CHECK | SWT.RIGHT);
		sameButton.setImage(noSameImage);
		sameButton.setToolTipText("显示相同");

		// Rebuilds displayScope from the four check states and swaps each icon to its on or off
		// variant. It then redraws the right-hand views for the selected entity so the new scope
		// applies to the detail table, the compare tree and the properties.
		SelectionListener treeFilterListen = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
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
		formData.right = new FormAttachment(modelToolBar, SWTUtils.zoom(5), SWT.LEFT);
		tipInfo.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
		tipInfo.setLayoutData(formData);

		// java 方法的过滤
		javaToolBar = new ToolBar(right, SWT.FLAT | SWT.LEFT | SWT.WRAP);
		formData = new FormData();
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-2));
		formData.left = new FormAttachment(0, SWTUtils.zoom(2));
		javaToolBar.setLayoutData(formData);

		// Starts unchecked, so every method passes the promotion test until it is chosen.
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

		// Any filter change rebuilds the method tree from the entityMethods cached on the selected
		// entity item, without reloading Java content.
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

		// Maximizes the right pane in the main sash and the code view in the code sash, and
		// mirrors its state into maxToolItem.
		ToolItem maxButton = new ToolItem(viewToolBar, SWT.CHECK | SWT.RIGHT);
		maxButton.setImage(Images.getIcon("layerUpgrade/maximize.png", SWTUtils.zoom(16), SWTUtils.zoom(16)));
		maxButton.setSelection(false);
		maxButton.setToolTipText("最大化");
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

		// The five mode items act as one radio group. Unchecking the current mode re-checks it;
		// checking another unchecks the rest and redraws the code view. The initial mode is
		// showSource.
		List<ToolItem> items = Arrays.asList(showOrigin, showSource, showTarget, origin_Source, target_origin);
		SelectionAdapter javaConfigChangeAdt = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ToolItem item = (ToolItem) e.widget;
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

	/**
	 * Offers 进入关联 for an entity row. It looks up the entity by id in the GOT model and finds its
	 * item in the first tree UI registered in FormDataSyn, then hands that item to a new
	 * TreeUiBean. If the GOT model has no such entity, it reports that instead.
	 */
	private void showTreeItemContextMenu(Event e) {
		// The request comes with display coordinates. Rows without an entityId get no menu.
		TreeItem treeItem = gotTree.getItem(gotTree.toControl(e.x, e.y));
		if (treeItem == null) {
			return;
		}
		String entityId = (String) treeItem.getData("entityId");
		if (StringUtils.isBlank(entityId)) {
			return;
		}

		// A new menu is created for each request and set as the tree's menu.
		Menu menu = new Menu(gotTree);
		MenuItem enterEntity = new MenuItem(menu, SWT.PUSH);

		enterEntity.setText("进入关联");
		enterEntity.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			TreeUi mainTreeUI = FormDataSyn.treeUis.get(0);
			GOTEntity entityElement = GotXmlDto.getInstance().getEntityById(entityId);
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
	 * Group items have no entityId and recurse into their children, so selecting a type or the GOT
	 * root lists every analysed entity below it. For an entity, its result items are listed in
	 * modifyType name order and filtered by displayScope, with Cannot-level rows in red; an entity
	 * without a result adds nothing.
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

		// Sorting compares the modifyType text, not the enum order. For example, Entity_Add sorts
		// before InnerNode_Add.
		itemElements.stream()
				.sorted((e1, e2) -> e1.attributeValue("modifyType").compareTo(e2.attributeValue("modifyType")))
				.forEach(itemElement -> {
					ModifyType modifyType = ModifyType.valueOf(itemElement.attributeValue("modifyType"));

					if (IsInDisplayScope(modifyType)) {
						TableItem rowItem = new TableItem(detailTable, SWT.NONE);
						rowItem.setText(0, treeItem.getText());
						rowItem.setText(1, modifyType.getLabel());
						rowItem.setText(2, itemElement.attributeValue("description"));
						String modifyLevel = itemElement.attributeValue("modifyLevel");
						if (ModifyLevel.valueOf(modifyLevel) == ModifyLevel.Cannot) {
							rowItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
						}

					}
				});
	}

	/**
	 * Refreshes every right-hand view for a left-tree item. A group item only fills detailTable,
	 * with its entity column shown. For an entity, it fills detailTable without that column,
	 * groups the result items by id, builds compareTree from the structure template, and shows the
	 * entity's properties and tip. For tables, forms and classes it also loads and caches the Java
	 * methods before building the method tree.
	 */
	private void showCompareResult(TreeItem treeItem) {
		// Every view is cleared first, so nothing from the previous selection survives an early
		// return.
		detailTable.removeAll();
		compareTree.removeAll();
		tipInfo.setText("");
		javaMethodTree.removeAll();
		javaCodeText.setDocument(new Document(""));
		compareViewerPane.setInput(null);

		propertyInfoTree.removeAll();

		String entityId = (String) treeItem.getData("entityId");

		if(StringUtils.isBlank(entityId)) {
			// Rows from several entities need the entity column, so it is shown at 200 pixels for
			// groups and hidden (width 0) for a single entity.
			this.detailTable.getColumn(0).setWidth(200);
			buildDetailTable(treeItem);
			return;
		} else {
			this.detailTable.getColumn(0).setWidth(0);
		}

		//先填充详细信息表
		Map<String,List<Element>>  innerIds = new HashMap<>();
		// With no result, innerIds stays empty and entityAddOrDelete stays false, so only nodes in
		// scope as unchanged are drawn.
		Element result = (Element) treeItem.getData("result");

		//判断是否新增或删除实体
		boolean entityAddOrDelete = false;
		// When any item is Entity_Add or Entity_Delete, compareChild receives showMust=true and
		// shows every child node regardless of displayScope.
		if(result != null) {//存在比对结果
			@SuppressWarnings("unchecked")
			List<Element> itemElements = result.elements();
			Optional<Element> op = itemElements.stream().filter(e -> {
				ModifyType modifyType = ModifyType.valueOf(e.attributeValue("modifyType"));
				if(modifyType != ModifyType.Entity_Add && modifyType != ModifyType.Entity_Delete) {
					return false;
				}
				return true;
			}).findFirst();
			if(op.isPresent()) {
				entityAddOrDelete = true;
			}
			for(Element itemElement : itemElements) {
				ModifyType modifyType = ModifyType.valueOf(itemElement.attributeValue("modifyType"));
				if(!IsInDisplayScope(modifyType)) {
					continue;
				}

				TableItem rowItem = new TableItem(this.detailTable,0);
				rowItem.setText(0, treeItem.getText());
				rowItem.setText(1, modifyType.getLabel());
				rowItem.setText(2, itemElement.attributeValue("description"));

				String modifyLevel = itemElement.attributeValue("modifyLevel");

				if(ModifyLevel.valueOf(modifyLevel) == ModifyLevel.Cannot) {
					rowItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
				}

			}

			// Result items are keyed by innerId, or by nodeType when innerId is blank. Example:
			// items with innerId "7", innerId "7", and a blank innerId with nodeType "TableFields"
			// give the keys "7" (two items) and "TableFields" (one item).
			innerIds = itemElements.stream().collect(Collectors.groupingBy(i -> {
				String innerId = i.attributeValue("innerId");
				if(StringUtils.isNotBlank(innerId)) {
					return innerId;
				} else {
					return i.attributeValue("nodeType");
				}
			}));
		}

		// The result is kept on compareTree for the context menu; it may be null for an entity
		// without changes.
		this.compareTree.setData(result);


		// The entity type comes from the parent group's text, which buildGOTTree suffixes with a
		// count. Example: "Classes(3/10)" becomes "Classes", then losing two letters gives
		// "Class"; "Tables(1/4)" becomes "Table". The result must be an EntityType name, or
		// valueOf throws.
		String entityTypes = treeItem.getParentItem().getText();
		if(entityTypes.contains("(")) {
			entityTypes = entityTypes.substring(0, entityTypes.indexOf("("));//Java方法实体的类型是Class(方法)
		}
		if(entityTypes.equals("Classes")) {
			entityTypes = entityTypes.substring(0, entityTypes.length() - 2);
		} else {
			entityTypes = entityTypes.substring(0, entityTypes.length() - 1);
		}
		EntityType entityType = EntityType.valueOf(entityTypes);

		// Either side may be missing: no source means the entity exists only in the upgrade, and
		// no target means it exists only in the current model. If both are missing, the views stay
		// empty.
		GOTEntity sourceEntity = upgradeService.getSourceEntity(entityType,entityId);
		GOTEntity targetEntity = upgradeService.getTargetEntity(entityType,entityId);

		if(sourceEntity == null && targetEntity == null) {
			return;
		}

		// Template subtree for this entity type; its child elements name the node kinds compared
		// below the entity.
		Element element = (Element) structureXML.selectSingleNode(entityType.getEntityTypeXPath());
		TreeItem entityItem = new TreeItem(this.compareTree,SWT.NONE);

		// Dotted names are cut to their last segment, so "a.b.Order" shows as "Order". A name that
		// differs between the sides shows as "old -> new".
		String sourceName = sourceEntity != null ? sourceEntity.getAttributeValue("name") : "";
		String targetName = targetEntity != null ? targetEntity.getAttributeValue("name") : "";
		if(sourceName.contains(".")) {
			sourceName = sourceName.substring(sourceName.lastIndexOf(".") + 1,sourceName.length());
		}
		if(targetName.contains(".")) {
			targetName = targetName.substring(targetName.lastIndexOf(".") + 1,targetName.length());
		}
		if(StringUtils.isBlank(sourceName)) {
			entityItem.setText(targetName);
		}else if(StringUtils.isBlank(targetName)){
			entityItem.setText(sourceName);
		}else if(!sourceName.equals(targetName)){
			entityItem.setText(sourceName + " -> " + targetName);
		}else{
			entityItem.setText(sourceName);
		}

		String nodeType = sourceEntity != null ? sourceEntity.getNodeType() : targetEntity.getNodeType();
		// Collects the items keyed by the entity id plus those keyed by the entity's node type.
		// With none, the entity gets its plain type icon rather than a change icon.
		List<Element> modifyInfos = new ArrayList<>();
		if(innerIds.containsKey(entityId)) {
			modifyInfos = innerIds.get(entityId);
		}
		if(innerIds.containsKey(nodeType)) {
			modifyInfos.addAll(innerIds.get(nodeType));
		}

		if(modifyInfos.isEmpty()) {
			entityItem.setImage(Images.getIcon(String.format("%s.png", entityType.name())));
		}else {
			setTreeItemStyle(entityItem, modifyInfos);
		}

		entityItem.setData("id",entityId);
		entityItem.setData("nodeType",nodeType);
		entityItem.setData("SourceNode",sourceEntity);
		entityItem.setData("TargetNode",targetEntity);

		// The layer values come from whichever side exists, preferring the source.
		String createLyr = sourceEntity != null ? sourceEntity.getCreatedLayer() : targetEntity.getCreatedLayer();
		String modifyLyr = sourceEntity != null ? sourceEntity.getModifiedLayer() : targetEntity.getModifiedLayer();
		if(!createLyr.equals(modifyLyr)) {//被改过的实体要加粗
			FontData fontData = this.compareTree.getFont().getFontData()[0]; // 获取Tree的字体
			fontData.setStyle(SWT.BOLD); // 设置字体样式为粗体
			entityItem.setFont(new Font(Display.getCurrent(), fontData)); // 设置新的字体给TreeItem
		}

		try {
			List<GOTProperty> propertys_s = sourceEntity != null ? sourceEntity.getPropertys() : new ArrayList<>();
			List<GOTProperty> propertys_t = targetEntity != null ? targetEntity.getPropertys() : new ArrayList<>();
			// entityDif is true when one side is missing, which turns off per-row colours, bold
			// text and icons.
			buildTreeInfoTable(propertys_s, propertys_t,sourceEntity == null || targetEntity == null);

			@SuppressWarnings("unchecked")
			List<Element> childNode = element.elements();

			// Each template child is compared in turn, so the rows follow the template's element
			// order.
			for(Element nodeXML : childNode) {
				compareChild(nodeXML, sourceEntity, targetEntity, entityItem, innerIds,entityAddOrDelete);
			}

		} catch (Exception e1) {
			// VTD navigation errors are logged, and the tree is left as far as it got.
			log.error("单节点对比时出现异常", e1);
		}

		entityItem.setExpanded(true);

		// Selecting programmatically does not fire the selection listener, so the tip is set
		// explicitly below.
		this.compareTree.setSelection(entityItem);
		try {
			Map<String, String> attributes = sourceEntity != null ? sourceEntity.getAttributes() : targetEntity.getAttributes();
			setTipInfo(entityType.toString(), attributes);
		} catch (NavException e) {

		}

		// Only tables, forms and classes have Java code; for other types the method tree stays
		// empty.
		if(!EntityType.Table.equals(entityType) && !EntityType.Form.equals(entityType) && !EntityType.Class.equals(entityType)) {
			this.javaMethodTree.removeAll();
			return;
		}
		Object entityMethodsObject = treeItem.getData("entityMethods");//放在数据中是为了缓存
		// Java content is loaded from the service once per left-tree item and reused by later
		// selections and filter changes. buildGOTTree creates new items, so a rebuild loads it
		// again.
		if(entityMethodsObject == null || !(entityMethodsObject instanceof EntityMethods)) {
			EntityMethods entityMethods = new EntityMethods(sourceEntity, targetEntity, entityType);
			if(sourceEntity != null) {
				List<LayerJavaCode> sourceJavaCodes = upgradeService.getEntityJavaContent(sourceEntity,true);
				entityMethods.setSourceJavaCodes(sourceJavaCodes);
			}
			if(targetEntity != null) {
				List<LayerJavaCode> targetJavaCodes = upgradeService.getEntityJavaContent(targetEntity,false);
				entityMethods.setTargetJavaCodes(targetJavaCodes);
			}
			treeItem.setData("entityMethods", entityMethods);
		}

		// buildJavaMethod reads the cache from gotTree's current selection, which is this item
		// when called from the tree or filter listeners.
		buildJavaMethod();
	}

	/**
	 * Picks one icon by priority: any add beats any delete, which beats an order change, and any
	 * other mix gets the difference icon. Example: InnerNode_Delete together with InnerNode_Add
	 * shows the add icon.
	 */
	private void setTreeItemStyle(TreeItem treeItem,List<Element> modifyInfos) {

		List<ModifyType> modifyTypes = modifyInfos.stream().map(m -> ModifyType.valueOf(m.attributeValue("modifyType"))).collect(Collectors.toList());
		if(modifyTypes.contains(ModifyType.InnerNode_Add) || modifyTypes.contains(ModifyType.Entity_Add)) {
			treeItem.setImage(addImage);
		}else if(modifyTypes.contains(ModifyType.InnerNode_Delete) || modifyTypes.contains(ModifyType.Entity_Delete)) {
			treeItem.setImage(deleteImage);
		}else if(modifyTypes.contains(ModifyType.InnerNode_Order)) {
			treeItem.setImage(orderImage);
		}else {
			treeItem.setImage(difImage);
		}
	}

	/**
	 * Adds compare rows for one node kind, the template element's name, under parentItem. Source
	 * children are matched to target children by id, or by type when the id is blank, and are
	 * shown with both names. Unmatched target children follow as upgrade-only rows. A row is kept
	 * when showMust is true or isInScope allows it, is styled from innerIds, and recurses into the
	 * template's children.
	 */
	private void compareChild(Element nodeXML,GOTNode sourceNode,GOTNode targetNode,TreeItem parentItem,Map<String,List<Element>>  innerIds,boolean showMust) throws VTDException{


		String xpath = nodeXML.getName();

		List<String> ids = new ArrayList<>();

		// The element name is used as a relative path on the node, so it selects that node's
		// direct children of that kind.
		List<GOTNode> childNodes_s = sourceNode != null ? sourceNode.selectNodes(xpath) : new ArrayList<>();
		List<GOTNode> childNodes_t = targetNode != null ? targetNode.selectNodes(xpath) : new ArrayList<>();

		if(childNodes_s.isEmpty() && childNodes_t.isEmpty()) {
			return;
		}

		List<Element> childNodeXMLs = nodeXML.elements();

		for(GOTNode childNode_s : childNodes_s) {
			String id = childNode_s.getId();

			Optional<GOTNode> findFirst;
			// Id-less nodes, such as grouping nodes, are matched and recorded by their type, which
			// is also the key their result items are grouped under.
			if(StringUtils.isBlank(id)) {
				id = childNode_s.getNodeType();
				findFirst = childNodes_t.stream().filter(t -> t.getNodeType().equals(childNode_s.getNodeType())).findFirst();
			}else {
				findFirst = childNodes_t.stream().filter(t -> t.getId().equals(childNode_s.getId())).findFirst();
			}
			// The id is recorded before the scope check, so a hidden source node still keeps its
			// target partner from appearing as an upgrade-only row.
			ids.add(id);


			GOTNode childNode_t = findFirst.isPresent() ? findFirst.get() : null;

			if(!showMust && !isInScope(nodeXML, childNode_s, childNode_t,innerIds,id)) { //非必显时判断显示范围，如果范围之外还需要继续往下判断是否存在于范围内的子节点
				continue;
			}

			TreeItem nodeItem = new TreeItem(parentItem, SWT.NONE);

			nodeItem.setImage(ComposeIMG.drawImgDef(childNode_s));
			if(innerIds.containsKey(id)) {
				List<Element> itemElements = innerIds.get(id);
				// Any Cannot-level item for this node turns it red; the icon then comes from
				// setTreeItemStyle.
				if(itemElements.stream().filter(i -> ModifyLevel.Cannot.name().equals(i.attributeValue("modifyLevel"))).findFirst().isPresent()) {
					nodeItem.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				}
				setTreeItemStyle(nodeItem, itemElements);
			}

			//被改过的节点加粗
			if(!childNode_s.getCreatedLayer().equals( childNode_s.getModifiedLayer())){
				FontData fontData = this.compareTree.getFont().getFontData()[0]; // 获取Tree的字体
				fontData.setStyle(SWT.BOLD); // 设置字体样式为粗体
				nodeItem.setFont(new Font(Display.getCurrent(), fontData)); // 设置新的字体给TreeItem
			}

			String sourceName = "";
			String targetName = "";
			// Form items are labelled type::name on both sides, for example Button::btnSave.
			if(xpath.equals("FormItem")){
				sourceName = childNode_s.getAttributeValue("type") + "::" + childNode_s.getName();
				if(childNode_t != null){
					targetName = childNode_t.getAttributeValue("type") + "::" + childNode_t.getName();
				}
			} else {
				// 没有名称的分支节点(如TableFields)显示其类型
				sourceName = StringUtils.defaultString(childNode_s.getName(), childNode_s.getNodeType());
				targetName = childNode_t != null ? StringUtils.defaultString(childNode_t.getName(), childNode_t.getNodeType()) : "";
			}

			if(StringUtils.isBlank(sourceName)) {
				nodeItem.setText(targetName);
			}else if(StringUtils.isBlank(targetName)){
				nodeItem.setText(sourceName);
			}else if(!sourceName.equals(targetName)){
				nodeItem.setText(sourceName + " -> " + targetName);
			}else{
				nodeItem.setText(sourceName);
			}
			nodeItem.setData("id", id);
			nodeItem.setData("nodeType", childNode_s.getNodeType());
			nodeItem.setData("SourceNode", childNode_s);
			nodeItem.setData("TargetNode", childNode_t);



			// Recursion rules: FormItem nests inside itself, so the same template element is
			// walked again one level down. MenuSub does the same and also walks its template
			// children. A TableIndex shows all of its items regardless of scope (showMust true).
			// Every other kind walks its template children.
			if(!xpath.equals("FormItem")) {
				if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
					compareChild(nodeXML, childNode_s, childNode_t, nodeItem, innerIds,showMust);
				}

				if(xpath.equals("TableIndex")) {
					for(Element childNodeXML : childNodeXMLs) {
						compareChild(childNodeXML, childNode_s, childNode_t, nodeItem, innerIds,true);
					}
				} else {
					for(Element childNodeXML : childNodeXMLs) {
						compareChild(childNodeXML, childNode_s, childNode_t, nodeItem, innerIds,showMust);
					}
				}
			}else {
				compareChild(nodeXML, childNode_s, childNode_t, nodeItem, innerIds,showMust);
			}
			nodeItem.setExpanded(true);
		}

		// Target-only rows store no SourceNode, so selecting one shows its properties as added
		// rows.
		for(GOTNode childNode_t : childNodes_t) {
			String id = childNode_t.getId();
			if(StringUtils.isBlank(id)) {
				id = childNode_t.getNodeType();
			}
			if(ids.contains(id)) {
				continue;
			}


			// The target node is passed in the source position with no partner, since nothing
			// matched it.
			if(!showMust && !isInScope(nodeXML, childNode_t, null,innerIds,id)) {//非必显时判断显示范围，如果范围之外还需要继续往下判断是否存在于范围内的子节点
				continue;
			}

			TreeItem nodeItem = new TreeItem(parentItem, SWT.NONE);


			String targetName =  xpath.equals("FormItem") ? childNode_t.getAttributeValue("type") + "::" + childNode_t.getName() : StringUtils.defaultString(childNode_t.getName(), childNode_t.getNodeType());
			nodeItem.setText(targetName);
			nodeItem.setImage(ComposeIMG.drawImgDef(childNode_t));
			if(innerIds.containsKey(id)) {
				List<Element> itemElements = innerIds.get(id);
				if(itemElements.stream().filter(i -> ModifyLevel.Cannot.name().equals(i.attributeValue("modifyLevel"))).findFirst().isPresent()) {
					nodeItem.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				}
				setTreeItemStyle(nodeItem,itemElements);
			}


			//被改过的节点加粗
			if(!childNode_t.getCreatedLayer().equals( childNode_t.getModifiedLayer())){
				FontData fontData = this.compareTree.getFont().getFontData()[0]; // 获取Tree的字体
				fontData.setStyle(SWT.BOLD); // 设置字体样式为粗体
				nodeItem.setFont(new Font(Display.getCurrent(), fontData)); // 设置新的字体给TreeItem
			}


			nodeItem.setData("id", id);
			nodeItem.setData("nodeType", childNode_t.getNodeType());
			nodeItem.setData("SourceNode", null);
			nodeItem.setData("TargetNode", childNode_t);


			if(!xpath.equals("FormItem")) {

				if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
					compareChild(nodeXML, null, childNode_t, nodeItem, innerIds,showMust);
				}

				if(xpath.equals("TableIndex")) {
					for(Element childNodeXML : childNodeXMLs) {
						compareChild(childNodeXML, null, childNode_t, nodeItem, innerIds,true);
					}
				} else {
					for(Element childNodeXML : childNodeXMLs) {
						compareChild(childNodeXML, null, childNode_t, nodeItem, innerIds,showMust);
					}
				}
			}else {
				compareChild(nodeXML, null, childNode_t, nodeItem, innerIds,showMust);
			}
			nodeItem.setExpanded(true);
		}

	}


	/**
	 * Decides whether a node row is shown when showMust is false. Template elements with
	 * type="Default" are always shown. A leaf is shown when its own result items are in
	 * displayScope. A node with children is shown when its own items are in scope, or when
	 * hasEligibleChildNode finds an in-scope descendant.
	 */
	private boolean isInScope(Element nodeXML,GOTNode childNode_s,GOTNode childNode_t,Map<String,List<Element>>  innerIds,String id) throws VTDException {
		String xpath = nodeXML.getName();

		//类型为Default的节点始终显示
		String type = nodeXML.attributeValue("type");
		// Grouping elements such as TableFields or FormDataSources stay visible even with nothing
		// changed beneath them.
		if(StringUtils.isNotBlank(type) && "Default".equals(type)) {
			return true;
		}

		// An empty breadth-first child list marks a leaf node.
		if(childNode_s.getChildNodeBFS(false).isEmpty()) {//子节点为空
			return IsInDisplayScope(innerIds, id);
		}else {
			if(IsInDisplayScope(innerIds, id)) {
				return true;
			}

			// FormItem only nests in itself, so only further FormItem levels are searched and the
			// template children are not.
			if(xpath.equals("FormItem")) {
				return hasEligibleChildNode(nodeXML, childNode_s, childNode_t,innerIds);
			}else if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
				if(hasEligibleChildNode(nodeXML, childNode_s, childNode_t,innerIds)) {
					return true;
				}
			}

			List<Element> childNodeXMLs = nodeXML.elements();
			for(Element childNodeXML : childNodeXMLs) {
				if(hasEligibleChildNode(childNodeXML, childNode_s, childNode_t,innerIds)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Depth-first search for any descendant of kind nodeXML, under either side, whose result items
	 * are in displayScope. It follows compareChild's matching and recursion rules, but returns at
	 * the first hit and creates no rows.
	 */
	private boolean hasEligibleChildNode(Element nodeXML,GOTNode sourceNode,GOTNode targetNode,Map<String,List<Element>>  innerIds) throws VTDException {

		String xpath = nodeXML.getName();

		List<GOTNode> childNodes_s =  sourceNode != null ? sourceNode.selectNodes(xpath) : new ArrayList<>();
		List<GOTNode> childNodes_t =  targetNode !=null ? targetNode.selectNodes(xpath) : new ArrayList<>();

		if(childNodes_s.isEmpty() && childNodes_t.isEmpty()) {
			return false;
		}

		List<String> ids = new ArrayList<>();
		for(GOTNode childNode_s : childNodes_s) {
			String id = childNode_s.getId();
			if(childNode_s.getChildNodeBFS(false).isEmpty()) {
				if(IsInDisplayScope(innerIds, id)) {
					return true;
				}
			}
			else{
				if(IsInDisplayScope(innerIds, id)) {
					return true;
				}

				Optional<GOTNode> findFirst;
				List<Element> childNodeXMLs = nodeXML.elements();
				if(StringUtils.isBlank(id)) {
					ids.add(childNode_s.getNodeType());
					findFirst =  childNodes_t.stream().filter(t -> t.getNodeType().equals(childNode_s.getNodeType())).findFirst();
				}else {
					ids.add(id);
					findFirst = childNodes_t.stream().filter(t -> t.getId().equals(id)).findFirst();
				}
				GOTNode childNode_t = findFirst.isPresent() ? findFirst.get() : null;

				if(xpath.equals("FormItem")) {
					if(hasEligibleChildNode(nodeXML, childNode_s, childNode_t,innerIds)) {
						return true;
					}
					continue;
				}else if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
					if(hasEligibleChildNode(nodeXML, childNode_s, childNode_t,innerIds)) {
						return true;
					}
				}

				for(Element childNodeXML : childNodeXMLs) {
					if(hasEligibleChildNode(childNodeXML, childNode_s, childNode_t,innerIds)) {
						return true;
					}
				}
			}
		}

		// Target-only nodes get the same leaf and descendant checks with no source partner.
		for(GOTNode childNode_t : childNodes_t) {
			String id = childNode_t.getId();
			if(StringUtils.isBlank(id)) {
				id = childNode_t.getNodeType();
			}
			if(ids.contains(id)) {
				continue;
			}

			if(childNode_t.getChildNodeBFS(false).isEmpty()) {
				if(IsInDisplayScope(innerIds, id)) {
					return true;
				}
			}
			else{
				if(IsInDisplayScope(innerIds, id)) {
					return true;
				}

				List<Element> childNodeXMLs = nodeXML.elements();

				if(xpath.equals("FormItem")) {
					if(hasEligibleChildNode(nodeXML, null, childNode_t,innerIds)) {
						return true;
					}
					continue;
				}else if(xpath.equals("MenuSub")){//菜单分组复制到下级层级进行递归
					if(hasEligibleChildNode(nodeXML, null, childNode_t,innerIds)) {
						return true;
					}
				}

				for(Element childNodeXML : childNodeXMLs) {
					if(hasEligibleChildNode(childNodeXML, null, childNode_t,innerIds)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A node with result items is in scope when any of its modify types is. A node without items
	 * counts as unchanged and is in scope only while Same is chosen. Example: with Add and Dif
	 * chosen, the items [InnerNode_Delete, InnerNode_Property_Add] give true through the add.
	 */
	private boolean IsInDisplayScope(Map<String,List<Element>>  innerIds, String id) {
		if(innerIds.containsKey(id)) {
			List<Element> modifyInfos = innerIds.get(id);
			List<ModifyType> modifyTypes = modifyInfos.stream().map(m -> ModifyType.valueOf(m.attributeValue("modifyType"))).collect(Collectors.toList());
			for(ModifyType modifyType : modifyTypes) {
				if(IsInDisplayScope(modifyType)) {
					return true;
				}
			}
		}else if(displayScope.contains(DisplayType.Same)) {
			return true;
		}


		return false;
	}

	/**
	 * The *_Add types map to Add, the *_Delete types map to Delete. Any other modify type
	 * counts as Dif.
	 */
	private boolean IsInDisplayScope(ModifyType modifyType) {
		// Example: InnerNode_Order reaches the default branch, so it is shown only while Dif is
		// chosen.
		switch (modifyType) {
		case Entity_Add: case Entity_Property_Add:
		case InnerNode_Add: case InnerNode_Property_Add:
			return displayScope.contains(DisplayType.Add);

		case Entity_Delete: case Entity_Property_Delete:
		case InnerNode_Delete: case InnerNode_Property_Delete:
			return displayScope.contains(DisplayType.Delete);
		
		default:
			return displayScope.contains(DisplayType.Dif);
		}
	}

	/**
	 * 设置TIP内容
	 * @param entityType 实体类型
	 * @param attributes 属性
	 */
	private void setTipInfo(String entityType, Map<String, String> attributes) {
		// Example: type "Table" with {name=T, version=3, label=Orders} gives "Table label=Orders".
		// name, version and nextInnerId are always left out, and the other entries are joined by
		// "; " in the map's iteration order. The same text is the tooltip, so a label that gets
		// cut off can still be read.
		List<String> ignore = Arrays.asList("name", "version", "nextInnerId");
		String tip = attributes.entrySet().stream().filter(entry -> !ignore.contains(entry.getKey())).map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("; "));
		tipInfo.setText(entityType + " " + tip);
		tipInfo.setToolTipText(entityType + " " + tip);
	}

	/**
	 * 创建JavaMethodTree
	 */
	private void buildJavaMethod() {
		// Rebuilds the method tree from the EntityMethods cached on the selected left-tree item.
		// Forms list their form files at the top level and their data source files under a
		// datasource node; tables and classes list their own files. Files involved in a rename are
		// skipped in the plain pass and shown once as old -> new.
		javaMethodTree.removeAll();
		TreeItem[] selection = gotTree.getSelection();
		if (selection.length < 1) {
			return;
		}
		Object entityMethodsObject = selection[0].getData("entityMethods");
		if (entityMethodsObject == null || !(entityMethodsObject instanceof EntityMethods)) {
			return;
		}

		EntityMethods entityMethods = (EntityMethods) entityMethodsObject;
		// Orders a method's versions by layer level, highest first, so index 0 is the topmost
		// layer's version. Example: versions from app (5) and sys (1) sort as app, sys.
		Comparator<LayerJavaMethod> comparator = new Comparator<LayerJavaMethod>() {
			@Override
			public int compare(LayerJavaMethod o1, LayerJavaMethod o2) {
				return getLayerLevel(o1.getParent().getLayerName()) > getLayerLevel(o2.getParent().getLayerName()) ? -1 : 1;
			}
		};
		List<RenameNode> renameNodes = entityMethods.getRenameNodes();
		// Forms are the only type split into two file kinds.
		if (entityMethods.getEntityType().equals(EntityType.Form)) {
			TreeItem formDataSourceItem = new TreeItem(javaMethodTree, SWT.NONE);
			formDataSourceItem.setText("datasource");
			formDataSourceItem.setImage(Images.getIcon("layerUpgrade/Package.png"));

			// 构造表单文件
			List<String> allCodes = entityMethods.getAllCodes(JavaType.Form);
			for (String javaFileName : allCodes) {
				// 排除重命名的文件
				boolean find = renameNodes.stream().filter((RenameNode n) -> n.getJavaType() == JavaType.Form && (javaFileName.equals(n.getNewName())
						|| javaFileName.equals(n.getOldName()))).findFirst().isPresent();
				if (!find) {
					// Inserting at index 0 puts each file at the top, so files appear in reverse
					// of allCodes order, and the renamed files added afterwards end up above the
					// plain ones.
					TreeItem classItem = new TreeItem(javaMethodTree, SWT.NONE, 0);
					doBuildJavaMethod(classItem, entityMethods, javaFileName, javaFileName, JavaType.Form, comparator);
				}
			}
			// 构造数据源文件
			allCodes = entityMethods.getAllCodes(JavaType.DataSource);
			for (String javaFileName : allCodes) {
				// 排除重命名的文件
				boolean find = renameNodes.stream().filter((RenameNode n) -> n.getJavaType() == JavaType.DataSource && (javaFileName.equals(n.getNewName())
						|| javaFileName.equals(n.getOldName()))).findFirst().isPresent();
				if (!find) {
					TreeItem classItem = new TreeItem(formDataSourceItem, SWT.NONE, 0);
					doBuildJavaMethod(classItem, entityMethods, javaFileName, javaFileName, JavaType.DataSource, comparator);
				}
			}
			// 构造重命名的文件
			for (RenameNode renameNode : renameNodes) {
				// Renames of other Java types are not listed for forms.
				if (renameNode.getJavaType() == JavaType.Form) {
					TreeItem classItem = new TreeItem(javaMethodTree, SWT.NONE, 0);
					doBuildJavaMethod(classItem, entityMethods, renameNode.getOldName(), renameNode.getNewName(), JavaType.Form, comparator);
				} else if (renameNode.getJavaType() == JavaType.DataSource) {
					TreeItem classItem = new TreeItem(formDataSourceItem, SWT.NONE, 0);
					doBuildJavaMethod(classItem, entityMethods, renameNode.getOldName(), renameNode.getNewName(), JavaType.DataSource, comparator);
				}
			}
			formDataSourceItem.setExpanded(true);

		} else {
			JavaType javaType;
			if (entityMethods.getEntityType() == EntityType.Table) {
				javaType = JavaType.Table;
			} else if (entityMethods.getEntityType() == EntityType.Class) {
				javaType = JavaType.Class;
			} else {
				// Other entity types have no Java files listed here.
				return;
			}

			// 构造表和类文件
			List<String> allCodes = entityMethods.getAllCodes(javaType);
			for (String javaFileName : allCodes) {
				// 排除重命名的文件
				boolean find = renameNodes.stream().filter((RenameNode n) -> n.getJavaType() == javaType && (javaFileName.equals(n.getNewName())
						|| javaFileName.equals(n.getOldName()))).findFirst().isPresent();
				if (!find) {
					TreeItem classItem = new TreeItem(javaMethodTree, SWT.NONE, 0);
					doBuildJavaMethod(classItem, entityMethods, javaFileName, javaFileName, javaType, comparator);
				}
			}
			// 构造重命名的文件
			for (RenameNode renameNode : renameNodes) {
				// For tables and classes every rename is listed, each built with its own Java
				// type.
				TreeItem classItem = new TreeItem(javaMethodTree, SWT.NONE, 0);
				doBuildJavaMethod(classItem, entityMethods, renameNode.getOldName(), renameNode.getNewName(), renameNode.getJavaType(), comparator);
			}
		}
	}

	/**
	 * 创建JavaItem
	 * @param classItem 类item
	 * @param entityMethods 实体方法
	 * @param oldFileNmae origin源文件名称
	 * @param newFileName 目标文件名称
	 * @param javaType Java类型
	 * @param comparator 比较器
	 */
	private void doBuildJavaMethod(TreeItem classItem, EntityMethods entityMethods, String oldFileNmae, String newFileName, JavaType javaType, Comparator<LayerJavaMethod> comparator) {
		// Lists one Java file's methods by signature. The signatures are the union of those found
		// in the source (current) files under oldFileNmae and the target (upgrade) files under
		// newFileName, sorted by text. For each, the source list gives the current and origin
		// versions and the target list the upgrade version. Visibility filters and icons are
		// applied, and the texts, layers and path are stored on the row.
		if (oldFileNmae.equals(newFileName)) {
			classItem.setText(oldFileNmae);
		} else {
			classItem.setText(oldFileNmae + " -> " + newFileName);
		}
		classItem.setImage(Images.getIcon("layerUpgrade/Java.png"));
		Map<String, List<LayerJavaMethod>> sourceMethods = entityMethods.getSourceMethods(oldFileNmae, javaType);
		Map<String, List<LayerJavaMethod>> targetMethods = entityMethods.getTargetMethods(newFileName, javaType);

		Set<String> allSignatures = new HashSet<>(sourceMethods.keySet());
		allSignatures.addAll(targetMethods.keySet());
		List<String> signatures = allSignatures.stream().sorted((s1,s2)->s1.compareTo(s2)).collect(Collectors.toList());

		for (String signature : signatures) {
			LayerJavaMethod sourceMethod = null;
			LayerJavaMethod originMethod = null;
			LayerJavaMethod targetMethod = null;
			int modifiers = 0;
			Type returnType = null;
			boolean current = false;
			boolean promote = false;
			Image methodImg = null;

			List<LayerJavaMethod> sourceMethodList = sourceMethods.get(signature);
			if (sourceMethodList != null && !sourceMethodList.isEmpty()) {
				sourceMethodList.sort(comparator);
				sourceMethod = sourceMethodList.get(0);
				// When the topmost source version is in a Source-deployed layer it is the current
				// version and the row is bold. A second, lower version makes it promoted, with
				// that lower version as the origin whose modifiers and return type are used.
				// Example: versions in app (Source) and sys sort as [app, sys], giving
				// current=app, origin=sys, promote=true.
				if (sourceMethod.getParent().getDeploymentMode().equals(LayerDeploymentMode.Source)) {
					current = true;
					if (sourceMethodList.size() > 1) { // 表示有推广
						promote = true;
						originMethod = sourceMethodList.get(1);
						modifiers = originMethod.getMethodDeclaration().getModifiers();
						returnType = originMethod.getMethodDeclaration().getReturnType2();
					} else { // 直接在源模块编码的,视修改而定
						modifiers = sourceMethod.getMethodDeclaration().getModifiers();
						returnType = sourceMethod.getMethodDeclaration().getReturnType2();
					}
				} else {
					// In a layer that is not Source-deployed, the topmost version serves as both
					// the current and the origin version.
					sourceMethod = originMethod = sourceMethodList.get(0);
					modifiers = sourceMethod.getMethodDeclaration().getModifiers();
					returnType = sourceMethod.getMethodDeclaration().getReturnType2();
				}
			}

			// If the signature is missing from the target, a method with an origin gets the delete
			// icon, unless the whole entity was deleted. The visibility branches below keep an
			// icon that is already set.
			if (targetMethods.containsKey(signature)) {// 包含
				List<LayerJavaMethod> targetMethodList = targetMethods.get(signature);
				targetMethodList.sort(comparator);
				if (!targetMethodList.isEmpty()) {
					targetMethod = targetMethodList.get(0);
					if (sourceMethodList == null || sourceMethodList.isEmpty()) {// 只有目标版本存在
						modifiers = targetMethod.getMethodDeclaration().getModifiers();
						returnType = targetMethod.getMethodDeclaration().getReturnType2();
					}
				}
			} else { // 不包含
				// When the entity itself is deleted, every method would be missing, so the
				// per-method delete icon is left out.
				if (originMethod != null && !entityMethods.isDeleteEntity()) { // 不是已删除实体
					methodImg = deleteImage;
				}
			}

			// 按设置过滤
			if (showPromote.getSelection() && !promote) {
				// Skipped rows create no tree item, so a file whose methods are all filtered out
				// appears without children.
				continue;
			}
			// Modifier tests use the JDT flag bits. isDefault tests the default keyword flag, so a
			// method with no visibility keyword and no default keyword matches no branch: no
			// filter hides it, and it has no icon unless it already got the delete icon.
			if (Modifier.isPublic(modifiers)) {
				if (!showPublic.getSelection()) {
					continue;
				}
				if (methodImg == null) {
					// Promoted public and protected methods get override icons instead of the
					// plain visibility icons.
					methodImg = promote ? Images.getIcon("layerUpgrade/Public_Override.png") : publicMethod;
				}
			} else if (Modifier.isProtected(modifiers)) {
				if (!showProtect.getSelection()) {
					continue;
				}
				if (methodImg == null) {
					methodImg = promote ? Images.getIcon("layerUpgrade/Protected_Override.png") : protectMethod;
				}
			} else if (Modifier.isPrivate(modifiers)) {
				if (!showPrivate.getSelection()) {
					continue;
				}
				if (methodImg == null) {
					methodImg = privateMethod;
				}
			} else if (Modifier.isDefault(modifiers)) {
				if (!showDefault.getSelection()) {
					continue;
				}
				if (methodImg == null) {
					methodImg = defaultMethod;
				}
			}

			TreeItem methodItem = new TreeItem(classItem, SWT.NONE);
			methodItem.setImage(methodImg);
			if (current) {
				FontData fontData = methodItem.getFont().getFontData()[0]; // 获取原来的字体数据
				fontData.setStyle(SWT.BOLD);
				methodItem.setFont(new Font(shell.getDisplay(), fontData));
			}
			// Row text is the signature followed by the return type's string form, which reads
			// null when no version supplied one.
			methodItem.setText(signature + " : " + returnType);
			// Missing versions are stored as empty strings, so setCompareInput's String checks
			// pass and it shows empty text for that version.
			methodItem.setData("sourceMethod", sourceMethod != null ? sourceMethod.getContent() : "");
			methodItem.setData("sourceMethodLayer", sourceMethod != null ? sourceMethod.getParent().getLayerName() : "");
			methodItem.setData("originMethod", originMethod != null ? originMethod.getContent() : "");
			methodItem.setData("originMethodLayer", originMethod != null ? originMethod.getParent().getLayerName() : "");
			methodItem.setData("targetMethod", targetMethod != null ? targetMethod.getContent() : "");
			methodItem.setData("targetMethodLayer", targetMethod != null ? targetMethod.getParent().getLayerName() : "");
			String javaPackagePath;
			// The package path prefers the target version's file, then the current one, then the
			// origin. The signature is appended to form a qualified method path.
			if (targetMethod != null) {
				javaPackagePath = targetMethod.getParent().getJavaPackagePath();
			} else if (sourceMethod != null) {
				javaPackagePath = sourceMethod.getParent().getJavaPackagePath();
			} else {
				javaPackagePath = originMethod.getParent().getJavaPackagePath();
			}
			methodItem.setData("javaPackagePath", javaPackagePath + "." + signature);
		}
		classItem.setExpanded(true);
	}

	/**
	 * 获取图层级别
	 * @param layerName 图层名称
	 * @return int 级别
	 */
	private int getLayerLevel(String layerName) {
		// Ranks layer names from bottom to top for the method comparator, sys 1 up to ext 7.
		// Unknown names rank 0, below every known layer.
		switch (layerName) {
		case "sys":
			return 1;
		case "obj":
			return 2;
		case "iny":
			return 3;
		case "ent":
			return 4;
		case "app":
			return 5;
		case "plg":
			return 6;
		case "ext":
			return 7;
		default:
			return 0;
		}
	}

	/**
	 * 创建TreeInfo表格
	 * @param propertys_s 源实体属性
	 * @param propertys_t 目标实体属性
	 * @param entityDif 实体是否修改
	 */
	private void buildTreeInfoTable(List<GOTProperty> propertys_s, List<GOTProperty> propertys_t, boolean entityDif) throws VTDException {
		// Fills propertyInfoTree with a row per property: name, current value, upgrade value. The
		// first pass walks the source properties in order, pairs each with the same-named target
		// property, and marks changed values blue and source-only ones red. It adds innerId,
		// refEntityId and refInnerId sub-rows when either side has them. The second pass inserts
		// target-only properties in green after the nearest property already listed.
		Color red = shell.getDisplay().getSystemColor(SWT.COLOR_RED);
		Color blue = shell.getDisplay().getSystemColor(SWT.COLOR_BLUE);
		Color green = shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);

		// One bold font is derived from the tree's font and used for every highlighted row in this
		// call.
		FontData fontData = propertyInfoTree.getFont().getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		Font bold = new Font(Display.getCurrent(), fontData);
		propertyInfoTree.removeAll();

		List<String> pNames = new ArrayList<>();
		for (GOTProperty property_s : propertys_s) {
			Image image = null; // 当前项的图标
			String name = property_s.getName();
			if (ignoreAnalysisPropertys.contains(name)) {
				continue; // 忽略对比的属性
			}
			pNames.add(name);

			Color displayColor = null;
			String value_s = StringUtils.isBlank(property_s.getValue()) ? "" : property_s.getValue();
			String value_t = "";
			// A name lookup that throws NavException counts as no match, which makes the property
			// look source-only.
			Optional<GOTProperty> findFirst = propertys_t.stream().filter(p -> {
				try {
					return p.getName().equals(name);
				} catch (NavException e) {
					return false;
				}
			}).findFirst();
			GOTProperty property_t = null;
			if (findFirst.isPresent()) {
				property_t = findFirst.get();
				value_t = StringUtils.isBlank(property_t.getValue()) ? "" : property_t.getValue();
				// Values are compared after blank values become empty strings, so null, "" and
				// whitespace-only values count as equal.
				if (!value_s.equals(value_t)) {
					// A changed value is skipped entirely, not just left uncoloured, while the
					// difference filter is off.
					if (!difButton.getSelection()) {
						continue; // 不显示修改
					}
					displayColor = blue;
					image = difImage;
				}
			} else {
				// A source-only property is shown as deleted only while the delete filter is
				// checked.
				if (!deleteButton.getSelection()) {
					continue; // 不显示删除
				}
				displayColor = red;
				image = deleteImage;
			}

			String innerId_s = property_s.getInnerId();
			String refEntityId_s = property_s.getRefEntityId();
			String refInnerId_s = property_s.getRefInnerId();
			String innerId_t = (property_t!=null) ? property_t.getInnerId():"";
			String refEntityId_t = (property_t!=null) ?property_t.getRefEntityId():"";
			String refInnerId_t = (property_t!=null) ?property_t.getRefInnerId():"";

			if (StringUtils.isNotBlank(innerId_s) || StringUtils.isNotBlank(innerId_t)) {
				innerId_s = innerId_s == null ? "" : innerId_s;
				innerId_t = innerId_t == null ? "" : innerId_t;
				// Differing reference ids turn a row blue even when the values match; a property
				// without a target partner keeps its red.
				if (property_t != null && !innerId_s.equals(innerId_t)) {
					displayColor = blue;
				}
			}
			if (StringUtils.isNotBlank(refEntityId_s) || StringUtils.isNotBlank(refEntityId_t)) {
				refEntityId_s = refEntityId_s == null ? "" : refEntityId_s;
				refEntityId_t = refEntityId_t == null ? "" : refEntityId_t;
				if (property_t != null && !refEntityId_s.equals(refEntityId_t)) {
					displayColor = blue;
				}
			}
			if (StringUtils.isNotBlank(refInnerId_s) || StringUtils.isNotBlank(refInnerId_t)) {
				refInnerId_s = refInnerId_s == null ? "" : refInnerId_s;
				refInnerId_t = refInnerId_t == null ? "" : refInnerId_t;
				if (property_t != null && !refInnerId_s.equals(refInnerId_t)) {
					displayColor = blue;
				}
			}

			// Taken together, these branches keep a first-pass row only while the difference
			// filter is checked, whatever its colour.
			if(displayColor != null && difButton.getSelection()) {
				
			} else {
				if (displayColor != null && !difButton.getSelection()) {
					continue;
				} 
				if(displayColor == null && !difButton.getSelection()) {
					continue;
				}
			}

			TreeItem treeItem = new TreeItem(propertyInfoTree, SWT.NONE);
			treeItem.setText(name);
			treeItem.setText(1, value_s);
			treeItem.setText(2, value_t);
			if (displayColor != null && !entityDif) {
				treeItem.setForeground(displayColor);
				treeItem.setFont(bold);
			}
			if (image != null && !entityDif) {
				treeItem.setImage(image);
			}

			if (StringUtils.isNotBlank(innerId_s) || StringUtils.isNotBlank(innerId_t)) {
				TreeItem innerIdItem = new TreeItem(treeItem, SWT.NONE);
				innerIdItem.setText("innerId");
				innerIdItem.setText(1, innerId_s);
				innerIdItem.setText(2, innerId_t);
			}
			if (StringUtils.isNotBlank(refEntityId_s) || StringUtils.isNotBlank(refEntityId_t)) {
				TreeItem refEntityIdItem = new TreeItem(treeItem, SWT.NONE);
				refEntityIdItem.setText("refEntityId");
				refEntityIdItem.setText(1, refEntityId_s);
				refEntityIdItem.setText(2, refEntityId_t);
			}
			if (StringUtils.isNotBlank(refInnerId_s) || StringUtils.isNotBlank(refInnerId_t)) {
				TreeItem refInnerIdItem = new TreeItem(treeItem, SWT.NONE);
				refInnerIdItem.setText("refInnerId");
				refInnerIdItem.setText(1, refInnerId_s);
				refInnerIdItem.setText(2,refInnerId_t);
			}
		}
		
		// Target-only properties appear only while the add filter is checked.
		if(!addButton.getSelection()) {
			return;
		}
		for (GOTProperty property_t : propertys_t) {
			String name = property_t.getName();
			if (ignoreAnalysisPropertys.contains(name)) {
				continue; // 忽略对比的属性
			}
		
			if (pNames.contains(name)) {
				continue;
			}
			// Walks back from this property's index in the target list to the nearest property
			// already in pNames and inserts right after it. Example: source [A, B], target [A, X,
			// B]: at X (index 1) the walk first meets X itself, which is not listed, then A at
			// pNames index 0, so X goes to index 1 and the order is A, X, B.
			int index = propertys_t.indexOf(property_t);
			if(index!=0) {
				for (; index >= 0; index--) {
					GOTProperty gotProperty = propertys_t.get(index);
					if(pNames.contains(gotProperty.getName())) {
						index = pNames.indexOf(gotProperty.getName());
						++index;
						break;
					}
				}
			}
			// 未找到前置属性时插入到开头; 位置不超过已显示的项数
			if (index < 0) {
				// A walk that meets no listed property ends at -1.
				index = 0;
			}
			// pNames also holds names whose rows the filters skipped, so its index can exceed the
			// tree's item count; the clamp keeps the insertion within range.
			TreeItem treeItem = new TreeItem(propertyInfoTree, 0, Math.min(index, propertyInfoTree.getItemCount()));
			// Recording the name lets later target-only properties anchor after this one.
			pNames.add(index,name);
			treeItem.setText(name);
			treeItem.setText(2, StringUtils.isBlank(property_t.getValue()) ? "" : property_t.getValue());
			if (!entityDif) {
				treeItem.setForeground(green);
				treeItem.setFont(bold);
				treeItem.setImage(addImage);
			}
			
			String innerId_t = property_t != null ? property_t.getInnerId() : "";
			String refEntityId_t = property_t != null ? property_t.getRefEntityId() : "";
			String refInnerId_t = property_t != null ? property_t.getRefInnerId() : "";

			if (StringUtils.isNotBlank(innerId_t)) {
				TreeItem innerIdItem = new TreeItem(treeItem, SWT.NONE);
				innerIdItem.setText("innerId");
				innerIdItem.setText(2, innerId_t);
			}
			if (StringUtils.isNotBlank(refEntityId_t)) {
				TreeItem refEntityIdItem = new TreeItem(treeItem, SWT.NONE);
				refEntityIdItem.setText("refEntityId");
				refEntityIdItem.setText(2, refEntityId_t);
			}
			if (StringUtils.isNotBlank(refInnerId_t)) {
				TreeItem refInnerIdItem = new TreeItem(treeItem, SWT.NONE);
				refInnerIdItem.setText("refInnerId");
				refInnerIdItem.setText(2, refInnerId_t);
			}
		}
	}

	/**
	 * 初始化GOTTree
	 * @param element 当前节点元素
	 * @param parentTreeItem 父节点
	 */
	private void initGOTTree(Element element, TreeItem parentTreeItem) {
		// Mirrors an XML element tree as tree items. Each item shows the element name, holds the
		// element as its widget data, and uses <name>.png as its icon. A null parent clears the
		// tree and makes the element its single root. buildGOTTree later appends entity results to
		// these elements, and upgrade() hands the root on as the set of modifications.
		TreeItem treeitem;
		if (parentTreeItem == null) {
			gotTree.removeAll();
			treeitem = new TreeItem(gotTree, SWT.NONE);
		} else {
			treeitem = new TreeItem(parentTreeItem, SWT.NONE);
		}

		treeitem.setText(element.getName());
		treeitem.setData(element);
		treeitem.setImage(Images.getIcon(String.format("%s.png", new Object[] { element.getName() })));

		List<Element> elements = element.elements();
		for (Element childElement : elements) {
			initGOTTree(childElement, treeitem);
		}
	}

	/**
	 * Runs the content analysis in a forked progress dialog and then redraws the entity tree.
	 * First it obtains update files for the online pedestals, solutions and plugins, copying them
	 * when the version is unchanged and downloading them otherwise, and passes them to a fresh
	 * service. It then checks the environment, loads and checks both models in parallel, validates
	 * the data dictionary while the GOT model loads, and finally runs the service's analysis.
	 */
	private void analysis() {

		// Each run starts with a new service, dropping the models of the previous run.
		upgradeService = null;
		upgradeService = new LayerUpgradeService();
		Map<String, SolutionLayerInfo> solutionInfos = LayerChainPage.getInstance().getSolutions();
		Map<String, PedestalLayerInfo> pedestalInfos = LayerChainPage.getInstance().getPedestals();
		try {

			// The cache is emptied before the run, and reportResult fills it again as results
			// arrive.
			analysisResult_Cache = new ArrayList();
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
			// fork=true runs the body off the UI thread, and cancel=false shows no cancel button.
			// Widget access from the body therefore goes through syncExec or asyncExec.
			progressMonitorDialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						Display.getDefault().syncExec(() -> {
							progressMonitorDialog.getShell().setText("内容分析");
						});

						// Only online packages whose target-version update file is not on disk yet
						// need fetching; these counts size the first progress task.
						List<SolutionLayerInfo> solutionDownloads = solutionInfos.values().stream()
								.filter(solutionInfo -> {
									if (solutionInfo.isOnline() != null && solutionInfo.isOnline()
											&& !solutionInfo.getUpdateFile(solutionInfo.getTargetVersion()).exists()) {
										return true;
									}
									return false;
								}).collect(Collectors.toList());
						List<SolutionPluginInfo> pluginDownloads = solutionInfos.values().stream().flatMap(
								solutionInfo -> (solutionInfo.getPluginInfos().stream())).filter(pluginInfo -> {
									if (pluginInfo.isOnline() != null && pluginInfo.isOnline()
											&& !pluginInfo.getUpdateFile(pluginInfo.getTargetVersion()).exists()) {
										return true;
									}
									return false;
								}).collect(Collectors.toList());

						monitor.beginTask("", solutionDownloads.size() + pluginDownloads.size() + 1);

						monitor.setTaskName("【1/4】正在加载层文件...");
						// 下载升级层模型
						monitor.subTask("正在下载底座");
						// The market base URL is shared by the solution and plugin download
						// endpoints below.
						String baseUrl = MarketUtil.baseUrl;
						for (PedestalLayerInfo pedestalInfo : pedestalInfos.values()) {
							File targetUpdateFile = pedestalInfo.getUpdateFile(pedestalInfo.getTargetVersion());
							// Offline pedestals (online flag null or false) and those whose update
							// file already exists count as done and are skipped.
							if (pedestalInfo.isOnline() == null || !pedestalInfo.isOnline()
									|| targetUpdateFile.exists()) {
								monitor.worked(1);
								continue;
							}
							if (!targetUpdateFile.getParentFile().exists())
								targetUpdateFile.getParentFile().mkdirs();
							// Same version: for a Package deployment the installed layer_<id>.lyr
							// is copied to the update path; for any other deployment an empty
							// directory is created there instead.
							if (pedestalInfo.getCurrentVersion().equals(pedestalInfo.getTargetVersion())) {
								try {

									File basePath = ProjectConstants.getBasePath();
									if (pedestalInfo.getDeploymentMode().equals(LayerDeploymentMode.Package)) {
										File updateFile = new File(basePath,
												String.format("Project/Server/DravedorERP/WEB-INF/layers/layer_%s.lyr",
														pedestalInfo.getLayerId()));
										FileUtils.copyFile(updateFile, targetUpdateFile);
									} else {
										if (targetUpdateFile.exists()) {
											FileUtils.deleteDirectory(targetUpdateFile);
										}
										targetUpdateFile.mkdirs();
									}
								} catch (Exception e) {
									log.error("复制底座源包时发生错误", e);
									throw new RuntimeException("复制底座源包时发生错误", e);
								}
							} else {
								// Different version: the file name is the last path segment of the
								// download URL and must end in .lyr or .lyrs. For example, a URL
								// ending in files/layer_obj.lyr gives layer_obj.lyr.
								String downloadUrl = pedestalInfo.getDownloadUrl();
								String[] split = downloadUrl.split("/");
								String filename = split[split.length - 1];
								if (!(filename.endsWith(".lyr") || filename.endsWith(".lyrs")))
									throw new RuntimeException("无效的层文件");
								try {
									URL url = new URL(downloadUrl);
									URLConnection connection = url.openConnection();
									// The session cookie from MarketUtil goes with the download
									// request.
									connection.addRequestProperty("Cookie", MarketUtil.getCookie());

									// Each download is written into its own directory, named by a
									// random UUID under the temp directory.
									File tempDirectory = new File(FileUtils.getTempDirectory(),
											UUID.randomUUID().toString());
									tempDirectory.mkdirs();
									File layerFile = new File(tempDirectory, filename);
									layerFile.createNewFile();
									try (InputStream inputStream = connection.getInputStream();
											FileOutputStream outputStream = new FileOutputStream(layerFile);) {
										IOUtils.copy(inputStream, outputStream);
									}
									File objLyr = null;
									File tempDir = null;
									// A .lyrs archive is unzipped, and the first .lyr whose
									// resolved layer name equals the pedestal's layer id is used.
									// A plain .lyr must itself resolve to that id. Files that fail
									// to resolve count as no match, and no match ends with the
									// invalid layer file error.
									if (layerFile.getName().endsWith(".lyrs")) {
										tempDir = FileUtils.mkTempDir();
										ZipUtil.unZipFiles(layerFile.getAbsolutePath(), tempDir.getAbsolutePath());
										File[] matchedFiles = tempDir.listFiles(new FileFilter() {
											@Override
											public boolean accept(File file) {
												if (!file.getName().endsWith(".lyr"))
													return false;
												// registerObjects runs before each lookup so that
												// ObjectContainer can supply the LayerResolver.
												FrameworkManager.registerObjects();
												LayerResolver layerResolver = (LayerResolver) ObjectContainer
														.getInstance(LayerResolver.class);
												try {
													LayerDefination layerDefination = layerResolver
															.resolveLayer(file.getAbsolutePath());
													return pedestalInfo.getLayerId()
															.equals(layerDefination.getLayerName());
												} catch (Exception e) {
													return false;
												}
											}
										});
										objLyr = matchedFiles != null && matchedFiles.length > 0 ? matchedFiles[0] : null;
									} else if (layerFile.getName().endsWith(".lyr")) {
										try {
											FrameworkManager.registerObjects();
											LayerResolver layerResolver = (LayerResolver) ObjectContainer
													.getInstance(LayerResolver.class);
											LayerDefination layerDefination = layerResolver
													.resolveLayer(layerFile.getAbsolutePath());
											if (pedestalInfo.getLayerId().equals(layerDefination.getLayerName())) {
												objLyr = layerFile;
											}
										} catch (Exception e) {
										}
									}
									if (objLyr == null || !objLyr.exists()) {
										throw new RuntimeException("无效的层文件");
									} else {
										FileUtils.copyFile(objLyr, targetUpdateFile);
									}
								} catch (IOException e) {
									log.error("下载底座源包时发生错误", e);
									throw new RuntimeException("下载底座源包时发生错误", e);
								}
							}

							monitor.worked(1);
						}

						for (SolutionLayerInfo solutionInfo : solutionDownloads) {
							monitor.subTask(String.format("正在下载应用【%s】...", solutionInfo.getSolutionName()));
							// Source-deployed solutions are skipped without advancing the
							// progress.
							if (solutionInfo.getDeploymentMode().equals(SolutionDeploymentMode.Source)) {
								continue;
							}
							// Same version: the installed app/<solutionId>.app under the layers
							// root is copied to the update path.
							if (solutionInfo.getCurrentVersion().equals(solutionInfo.getTargetVersion())) {
								File layersRoot = ((LayerLocator) ObjectContainer.getInstance(LayerLocator.class))
										.getLayersRoot();
								File appFile = new File(layersRoot,
										String.format("app/%s%s", solutionInfo.getSolutionId(), ".app"));
								if (!appFile.exists() || !appFile.exists()) {
									throw new RuntimeException("未找到应用文件" + appFile.getAbsolutePath());
								}
								try {

									FileUtils.copyFile(appFile,
											solutionInfo.getUpdateFile(solutionInfo.getTargetVersion()));
								} catch (IOException e) {
									log.error("复制应用源包时发生错误", e);
									throw new RuntimeException("复制应用源包时发生错误", e);
								}
							} else {

								// Otherwise a POST to the appuser/download/source endpoint returns
								// JSON. errcode 0 means content holds the file URL, which is then
								// fetched with the same cookie. A non-200 status or a non-zero
								// errcode fails the whole run.
								try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
									HttpPost httpPost = new HttpPost(
											String.format("%s/appuser/download/source?appUserId=%s&versionId=%s",
													baseUrl, solutionInfo.getAppUserId(),
													solutionInfo.getTargetVersion()));
									httpPost.addHeader("Cookie", MarketUtil.getCookie());
									try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
										if (response.getStatusLine().getStatusCode() == 200) {
											String json;
											HttpEntity entity = response.getEntity();
											json = EntityUtils.toString(entity, "utf-8");
											JSONObject result = JSONObject.parseObject(json);
											if (result.getInteger("errcode") != 0) {
												throw new RuntimeException(
														solutionInfo.getSolutionId() + "下载失败：" + result.getString("errmsg"));
											}
											URL url = new URL(result.getString("content"));
											URLConnection connection = url.openConnection();
											connection.addRequestProperty("Cookie", MarketUtil.getCookie());
											File appFile = solutionInfo
													.getUpdateFile(solutionInfo.getTargetVersion());
											appFile.createNewFile();
											try (InputStream inputStream = connection.getInputStream();
													FileOutputStream outputStream = new FileOutputStream(appFile);) {
												IOUtils.copy(inputStream, outputStream);
											}
										} else {
											throw new RuntimeException(solutionInfo.getSolutionId() + "下载失败："
													+ response.getStatusLine().getStatusCode());
										}
									}
								} catch (IOException e) {
									log.error(String.format("下载应用【%s】源包时发生错误", solutionInfo.getSolutionId()), e);
									throw new RuntimeException(String.format("下载应用【%s】源包时发生错误", solutionInfo.getSolutionId()), e);
								}
							}
							monitor.worked(1);
						}

						// Plugins follow the same pattern. An unchanged version copies
						// plg/<solutionId>/<pluginId>.plugin; a changed one calls
						// plugin/download/version with the download plugin id.
						for (SolutionPluginInfo pluginInfo : pluginDownloads) {
							monitor.subTask(String.format("正在下载插件【%s】...", pluginInfo.getPluginId()));
							if (pluginInfo.getDeploymentMode().equals(SolutionPluginDeploymentMode.Source)) {
								continue;
							}
							if (pluginInfo.getCurrentVersion().equals(pluginInfo.getTargetVersion())) {
								File layersRoot = ((LayerLocator) ObjectContainer.getInstance(LayerLocator.class))
										.getLayersRoot();
								File plgFile = new File(layersRoot,
										String.format("plg/%s/%s%s",
												pluginInfo.getSolutionLayerInfo().getSolutionId(),
												pluginInfo.getPluginId(), ".plugin"));
								if (!plgFile.exists() || !plgFile.exists()) {
									throw new RuntimeException("未找到应用文件" + plgFile.getAbsolutePath());
								}
								File tempDirectory = new File(FileUtils.getTempDirectory(),
										UUID.randomUUID().toString());
								tempDirectory.mkdirs();
								try {

									FileUtils.copyFile(plgFile,
											pluginInfo.getUpdateFile(pluginInfo.getTargetVersion()));
								} catch (IOException e) {
									log.error("复制插件源包时发生错误", e);
									throw new RuntimeException("复制插件源包时发生错误", e);
								}
							} else {
								try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
									HttpPost httpPost = new HttpPost(
											String.format("%s/plugin/download/version?pluginId=%s&versionId=%s",
													baseUrl, pluginInfo.getDownloadPluginId(),
													pluginInfo.getTargetVersion()));
									httpPost.addHeader("Cookie", MarketUtil.getCookie());
									try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
										if (response.getStatusLine().getStatusCode() == 200) {
											String json;
											HttpEntity entity = response.getEntity();
											json = EntityUtils.toString(entity, "utf-8");
											JSONObject result = JSONObject.parseObject(json);
											if (result.getInteger("errcode") != 0) {
												throw new RuntimeException(result.getString("errmsg"));
											}
											URL url = new URL(result.getString("content"));
											URLConnection connection = url.openConnection();
											connection.addRequestProperty("Cookie", MarketUtil.getCookie());
											File pluginFile = pluginInfo
													.getUpdateFile(pluginInfo.getTargetVersion());
											pluginFile.createNewFile();
											try (InputStream inputStream = connection.getInputStream();
													FileOutputStream outputStream = new FileOutputStream(pluginFile);) {
												IOUtils.copy(inputStream, outputStream);
											}
										} else {
											throw new RuntimeException("下载" + pluginInfo.getPluginId() + "时出现异常："
													+ response.getStatusLine().getStatusCode());
										}
									}
								} catch (IOException e) {
									log.error(String.format("下载插件【%s】源包时发生错误", pluginInfo.getPluginId()), e);
									throw new RuntimeException(String.format("下载插件【%s】源包时发生错误", pluginInfo.getPluginId()), e);
								}
							}
							monitor.worked(1);
						}

						// The service receives every pedestal whose online flag is set, true or
						// false, and only the Package-deployed solutions and plugins, each at its
						// target version.
						List<File> layerFiles = pedestalInfos.values().stream().filter(pedestal -> {
							return pedestal.isOnline() != null;
						}).map(pedestal -> pedestal.getUpdateFile(pedestal.getTargetVersion()))
								.collect(Collectors.toList());

						List<File> solutionFiles = solutionInfos.values().stream()
								.filter(solution -> solution.isOnline() != null && solution.getDeploymentMode()
										.equals(SolutionDeploymentMode.Package))
								.filter(solution -> solution.getTargetVersion() != null)
								.map(solution -> solution.getUpdateFile(solution.getTargetVersion()))
								.collect(Collectors.toList());

						List<File> solutionPluginFiles = solutionInfos.values().stream()
								.flatMap(solutionInfo -> (solutionInfo.getPluginInfos().stream())).filter(
										plugin -> plugin.isOnline() != null && plugin.getDeploymentMode()
												.equals(SolutionPluginDeploymentMode.Package))
								.map(plugin -> plugin.getUpdateFile(plugin.getTargetVersion()))
								.collect(Collectors.toList());

						upgradeService.setLayerFiles(layerFiles);
						upgradeService.setSolutionFiles(solutionFiles);
						upgradeService.setSolutionPluginFiles(solutionPluginFiles);
						upgradeService.setSolutionExtensionFiles(new ArrayList<File>());
						// The same monitor is restarted with new totals for each stage that
						// follows.
						monitor.done();

						try {
							monitor.beginTask("", 1);
							monitor.subTask("");
							monitor.setTaskName("【1/4】正在进行环境检测");
							// A non-blank message from checkEnvironment aborts the run with that
							// message.
							String checkEnvironmentResult = checkEnvironment();
							if (StringUtils.isNotBlank(checkEnvironmentResult)) {
								throw new RuntimeException(checkEnvironmentResult);
							}
							monitor.worked(1);
							monitor.beginTask("", 10);

							monitor.setTaskName("【2/4】正在进行模型校验");
							// Scope: the ids of solutions whose online flag is set, plus the ids
							// of their plugins. The reference check on the current model and the
							// database validation are limited to this scope.
							List<String> scopeIds = solutionInfos.values().stream().filter(Solution -> {
								return Solution.isOnline() != null;
							}).map(Solution -> {
								return Solution.getSolutionId();
							}).collect(Collectors.toList());

							scopeIds.addAll(solutionInfos.values().stream().filter(Solution -> {
								return Solution.isOnline() != null;
							}).flatMap(Solution -> Solution.getPluginInfos().stream()).map(plugin -> {
								return plugin.getPluginId();
							}).collect(Collectors.toList()));
							List<RelationError> sourceResults = new ArrayList();
							List<RelationError> targetResults = new ArrayList();
							try {
								// The source and target models load and check their references in
								// parallel. Each task advances the monitor by 3 after loading and
								// by 2 after checking, which fills the 10 units begun above. Any
								// failure is wrapped and aborts the run.
								CompletableFuture
										.allOf(CompletableFuture.runAsync(() -> {
													 try {
														 upgradeService.initSourceGOTModel();
													 } catch (Exception cause) {
														 throw new RuntimeException("解析当前层模型错误", cause);
													 }
													 monitor.worked(3);
													 sourceResults.addAll(upgradeService.checkSourceRelation(scopeIds));
													 monitor.worked(2);
												 }), CompletableFuture.runAsync(() -> {
													 try {
														 upgradeService.initTargetGOTModel();
													 } catch (Exception cause) {
														 throw new RuntimeException("解析当升级模型错误", cause);
													 }
													 monitor.worked(3);
													 targetResults.addAll(upgradeService.checkTargetRelation());
													 monitor.worked(2);
												 }))
										.get();
							} catch (Throwable e) {
								throw new RuntimeException("初始化当前层模型和升级层模异常", e);
							}
							// Reference errors in the current model are reported first, and errors
							// in the upgrade model only when the current model has none. The
							// dialog opens asynchronously on the display thread, and the run ends
							// before any analysis.
							if (sourceResults.size() > 0) {
								new Thread(() -> {
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(
													progressMonitorDialog, "当前层模型节点引用异常", sourceResults);
											dialog.open();
										}

									});
								}).start();
								return;
							} else if (targetResults.size() > 0) {
								new Thread(() -> {
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(
													progressMonitorDialog, "升级模型节点引用异常", targetResults);
											dialog.open();
										}

									});
								}).start();
								return;
							}

							List<Map<String, Object>> dataDifs = new ArrayList();
							Map<String, String> dataConflicts = new HashMap<String, String>();
							monitor.beginTask("", 6);
							monitor.setTaskName("【3/4】正在进行结构校验..");
							try {
								// Database validation and GOT model initialisation run in
								// parallel; differences between the data dictionary and the
								// database are collected into dataDifs.
								CompletableFuture
										.allOf(CompletableFuture.runAsync(() -> {
											Datadictionary datadictionary = upgradeService
													.getDatadictionary(pedestalInfos, scopeIds);
											List<Map<String, Object>> results = MergeDatabaseUtil
													.validateGotDatabase(datadictionary, scopeIds);
											dataDifs.addAll(results);
											monitor.worked(1);
											if (results.size() > 0)
												return;
											datadictionary = null;
										}), CompletableFuture.runAsync(() -> {
											upgradeService.initGOTModel(monitor);
										})).get();
							} catch (Throwable e) {
								throw new RuntimeException("结构校验异常", e);
							}
							// Any database difference stops the run and is shown in
							// DatabaseDifDialog.
							if (dataDifs.size() > 0) {
								new Thread(() -> {
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											DatabaseDifDialog dialog = new DatabaseDifDialog(progressMonitorDialog,
													dataDifs);
											dialog.open();
										}

									});
								}).start();
								return;
							} else if (dataConflicts.size() > 0) {
								new Thread(() -> {
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											DatabaseConflictDialog dialog = new DatabaseConflictDialog(
													progressMonitorDialog, dataConflicts);
											dialog.open();
										}

									});
								}).start();
								return;
							}
							// The service reports through this ProgressMonitor. reportResult and
							// done post to the display thread, so cache updates and dialogs run on
							// the UI thread in the order they were posted.
							upgradeService.analysis(new ProgressMonitor() {
								public void done(Throwable e) {
									shell.getDisplay().asyncExec(new Runnable() {

										@Override
										public void run() {
											if (e == null) {
												MessageDialog.openInformation(shell, "提示", "分析完成");
												analysis_Finish = true;
												// The finished flag ends true only when no cached
												// result has an Item with modifyLevel Cannot; an
												// empty cache also leaves it true.
												for (Element result : analysisResult_Cache) {

													List<Element> cannotItems = result
															.selectNodes(String.format(".//Item[@modifyLevel='%s']",
																	ModifyLevel.Cannot));
													analysis_Finish = cannotItems.isEmpty();
													if (!analysis_Finish)
														break;
												}
												updateButtonStatus();
											} else {
												MessageDialog.openError(shell, "提示",
														String.format("分析错误：%s", e.getLocalizedMessage()));
												log.error("升级内容分析错误", e);
											}
										}
									});

								}

								public void reportResult(Element entityResult) {

									shell.getDisplay().asyncExec(new Runnable() {

										@Override
										public void run() {
											analysisResult_Cache.add(entityResult);
										}
									});
								}

								// Ignores the service's work amount and always advances one unit,
								// showing the message as the subtask.
								public void worked(int work, String message) {
									monitor.subTask(message);
									monitor.worked(1);
								}

								@Override
								public void beginTask(int totalWork) {
									monitor.beginTask("", totalWork);

								}

								public void setTaskName(String name) {

									monitor.setTaskName(name);
								}
							});
						} catch (VTDException | IOException e) {
							// These errors are only logged, so no error box appears for them.
							log.error("升级内容分析程序异常", e);
						}
					} finally {

					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			// Failures thrown inside the run arrive wrapped in InvocationTargetException, so the
			// cause's message is shown.
			log.error("升级内容分析程序异常", e);
			if (e instanceof InvocationTargetException)
				MessageDialog.openError(shell, "提示", e.getCause().getMessage());
			else
				MessageDialog.openError(shell, "提示", e.getMessage());
		}
		// The entity tree is redrawn from analysisResult_Cache once the dialog returns, including
		// after a failed or stopped run.
		buildGOTTree();
	}

	/**
	 * Returns an error message, or an empty string when the checks pass. It reads the dev data
	 * area from WEB-INF/config/DataArea.xml, then opens and closes a database connection using the
	 * hibernate url, user and password from that area's config file. After that it asks the JDT
	 * service whether the layer project has compile errors. Any failure while reading the config
	 * or connecting gives the no-connection message; a failure of the compile check itself gives
	 * an empty string.
	 */
	private String checkEnvironment()
	{
		Database db=null;
		try{
			File containerDir = ((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir();
			File dataAreaFile=new File(containerDir,"/WEB-INF/config/DataArea.xml");
			String devDataArea= FileUtils.readFileToDocument(dataAreaFile).getRootElement().selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
			
			dataAreaFile=new File(containerDir,String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea));
			Element dataAreaConfigurationElement=FileUtils.readFileToDocument(dataAreaFile).getRootElement();
			Element sessionFactoryElement=(Element)dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");
			
			String jdbcUrl= sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.url")).getText();
			String jdbcUsername=sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.username")).getText();
			String jdbcPassword=sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.password")).getText();
			
			db=DatabaseFactory.createDatabase(jdbcUrl,jdbcUsername,jdbcPassword,DesignerServer.db_ignoreRegexs);
			
			db.close();
		}
		catch(Exception e)
		{
			return "未能获取到数据库连接";
		}
		
		try {
			JDTService server = JDTHandler.getServer();
			
			if(server.isLayerProjectHasCompileError())
			{
				return "LayerProject项目存在编译报错，清先解决编译报错，再进行层链升级";
			}
		} catch (Exception e) {
			return "";
		}
		
		return "";
	}
	
	
	/**
	 * 构建GOT树
	 */
	private void buildGOTTree() {
		// Redraws the entity tree from analysisResult_Cache and layerChainConfig. For each type it
		// merges the unchanged source entities with the analysed entities that pass the config
		// flags, removes duplicates by id, sorts by name and applies the pedestal or solution
		// scope. It then attaches each result's items to its entity item and sets the colours and
		// icons. Finally every group is suffixed with shown/total counts.
		gotTree.removeAll();
		
		Element emptyGOTElement=newEmptyGOTElement();
		initGOTTree(emptyGOTElement,null);
		gotTree.getItem(0).setExpanded(true);
		gotTree.getItem(0).getItem(0).setExpanded(true);
		
		// Layer names that count as pedestal layers for the display scope.
		List<String> pedestals=Arrays.asList(new String[]	{
				"sys",
				"obj",
				"iny",
				"ent"
		});
		
		
		List<SolutionLayerInfo> solutions = layerChainConfig.getSolutions();
		List<String> solutionIds = solutions.stream().map(s->s.getSolutionId()).collect(Collectors.toList());
		List<String> pluginIds = solutions.stream().flatMap(s->s.getPluginInfos().stream()).map(p->p.getPluginId()).collect(Collectors.toList());
		
		//按实体类型对分析结果分组
		Map<EntityType, List<Element>> modifyInfos = analysisResult_Cache.stream().collect(Collectors.groupingBy(e->EntityType.valueOf(e.getName())));
		for(EntityType entityType:EntityType.values()) {
			List<Element> modifyInfo = new ArrayList<>();
			Collection<GOTEntity> sourceEntitys = new ArrayList<>();
			Map<String, GOTEntity> allEntitys = upgradeService.getSourceEntitys(entityType);
			// Unchanged source entities are listed only while showSame is on and both showConflict
			// and showPromote are off.
			if(layerChainConfig.isShowSame()
	    			&& !layerChainConfig.isShowConflict()
	    			&& !layerChainConfig.isShowPromote()
	    			&& allEntitys!=null)
			{
				sourceEntitys = allEntitys.values();
			}
			
			List<GOTEntity> modifyInfoList=new ArrayList<>();
			
			if(modifyInfos.containsKey(entityType)) {
				modifyInfo = modifyInfos.get(entityType);
				
				List<String> entityIds = modifyInfo.stream().map(e->e.attributeValue("id")).collect(Collectors.toList());
				// Analysed entities are removed from the unchanged list so that they are listed
				// only once.
				sourceEntitys = sourceEntitys
				    		 .stream()
				    		 .filter(gotNode->!entityIds.contains(gotNode.getId()))
				    		 .collect(Collectors.toList());
				
				modifyInfoList=modifyInfo
			    		  .stream()
			    		  .filter(m->{
			    			    // The config flags work as follows. showConflict keeps only
			    			    // entities with a Cannot item, and showJavaPromote only those with
			    			    // an Entity_Promote item. Clearing showAdd or showDelete drops
			    			    // entities that were added or deleted. Clearing showDif drops
			    			    // every entity that was neither added nor deleted.
			    			    List<Element> elements = m.elements();
			    			    //检查是否是同时满足条件的
			    			    if(layerChainConfig.isShowConflict()
			    			    		&& !elements.stream().filter(e->ModifyLevel.Cannot.name().equals(e.attributeValue("modifyLevel"))).findFirst().isPresent())
			    			    {
			    			    	return false;
			    			    }
			    			    if(layerChainConfig.isShowJavaPromote()
			    			    		&& !elements.stream().filter(e->ModifyType.Entity_Promote.name().equals(e.attributeValue("modifyType"))).findFirst().isPresent())
			    			    {
			    			    	return false;
			    			    }
			    			    if(!layerChainConfig.isShowAdd()
			    			    		&& elements.stream().filter(e->ModifyType.Entity_Add.name().equals(e.attributeValue("modifyType"))).findFirst().isPresent())
			    			    {
			    			    	return false;
			    			    }
			    			    if(!layerChainConfig.isShowDelete()
			    			    		&& elements.stream().filter(e->ModifyType.Entity_Delete.name().equals(e.attributeValue("modifyType"))).findFirst().isPresent())
			    			    {
			    			    	return false;
			    			    }
			    			   
			    			    if(!layerChainConfig.isShowDif())
			    			    {
			    			    	boolean bo= !elements
			    			    			.stream()
			    			    			.filter(e->{
			    			    				if(ModifyType.Entity_Add.name().equals(e.attributeValue("modifyType"))
					    			    				|| ModifyType.Entity_Delete.name().equals(e.attributeValue("modifyType")))
			    			    				{
			    			    					return true;
			    			    				}
			    			    				return false;
			    			    				}).findFirst().isPresent();
			    			    	if(bo) {
			    			    		return false;
			    			    	}
			    			    }
			    			    
		    			    return true;
			    		  })
			    		  .map(m->{
			    			  // The entity is looked up on the source side first, then on the
			    			  // target side.
			    			  String entityId = m.attributeValue("id");
			    			  //有可能实体并不源/目标一方实体
			    			  GOTEntity sourceEntity = upgradeService.getSourceEntity(entityType, entityId);
			    			  if(sourceEntity!=null) {
			    				  return (GOTEntity)sourceEntity;
			    			  }
			    			  return upgradeService.getTargetEntity(entityType, entityId);
			    		})
			    		.filter(gotNode->{
			    			// showPromote keeps only entities whose modified layer differs from
			    			// their created layer.
			    			boolean promote = gotNode!=null&&!gotNode.getModifiedLayer().equals(gotNode.getCreatedLayer());
			    			if(layerChainConfig.isShowPromote()
			    					&& !promote)
			    			{
			    				return false;
			    			}
			    			return true;
			    		})
			    		.collect(Collectors.toList());
			}
			
			// toMap keeps the first entity for a repeated id, and the name sort then fixes the
			// item order.
			List<GOTEntity> gotNodes = Stream.concat(sourceEntitys.stream(), modifyInfoList.stream())
				    .collect(Collectors.toMap(GOTNode::getId, item -> item, (existing, replacement) -> existing)) // 去重
				    .values()
				    .stream()
				    .sorted(Comparator.comparing(GOTNode::getName)) // 按名称排序
				    .collect(Collectors.toList());
			
			TreeItem entitysTreeItem = getEntitysTreeItem(entityType);
			Map<String,TreeItem> idTrees = new HashMap<>();
			for(GOTEntity gotNode:gotNodes)
			{
				//只显示可以显示的
	    		String entityId = gotNode.getId();
				// Pedestal scope keeps entities last modified in sys, obj, iny or ent. Solution
				// scope keeps the others whose id, minus its last dotted segment, names a
				// configured solution or plugin. Example: "sol1.Order" becomes "sol1"; an id
				// without a dot is used whole.
				if(LayerChainConfig.DisplayScope.Pedestal.equals(layerChainConfig.getDisplayScope())) {
					if(!pedestals.contains(gotNode.getModifiedLayer())) {
						continue;
					}
				}
				else if(LayerChainConfig.DisplayScope.Solution.equals(layerChainConfig.getDisplayScope())) {
					if(pedestals.contains(gotNode.getModifiedLayer()))  {
						continue;
					}
					
					String id = gotNode.getId();
					if(StringUtils.isBlank(id)) {
						continue;
					}
					if(id.contains(".")) {
						id=id.substring(0,id.lastIndexOf("."));
					}
					if(!solutionIds.contains(id) && !pluginIds.contains(id)) {
						continue;
					}
				}
				
				TreeItem entityTreeItem=new TreeItem(entitysTreeItem,SWT.NONE);
				entityTreeItem.setText(gotNode.getName());
				entityTreeItem.setData("entityId", entityId);
				entityTreeItem.setImage(ComposeIMG.drawImgDef(gotNode));
				idTrees.put(entityId, entityTreeItem);
			}
			
			// Entities removed by the filters above have no item, so their results are not
			// attached.
			for(Element entityResult:modifyInfo) {
				TreeItem treeItem = idTrees.get(entityResult.attributeValue("id"));
				if(treeItem==null)
				{
					//被过滤掉了
					continue;
				}
				
				//实体实际的提升/创建层级
				GOTEntity gotNode = upgradeService.getSourceEntity(entityType, entityResult.attributeValue("id"));
				//有可能实体并不源/目标一方实体
				if(gotNode==null){
					gotNode = upgradeService.getTargetEntity(entityType, entityResult.attributeValue("id"));
				}
				
				// A second result for the same entity has its items cloned into the existing
				// result. The first result is cloned and also appended to the type's XML element
				// from initGOTTree, which upgrade() later passes to the service.
				Object data = treeItem.getData("result");
				if(data!=null&&data instanceof Element) {
					Element result = (Element)data;
					List<Element> elements = entityResult.elements();
					for(Element element:elements) {
						result.add((Element) element.clone());
					}
				}
				else {
					Element result=(Element)entityResult.clone();
					treeItem.setData("result",result);
					
					Element entityTypeEle = (Element)entitysTreeItem.getData();
					entityTypeEle.add(result);
				}
				
				List<Element> elements = ((Element) treeItem.getData("result")).elements();
				for(Element element:elements) {
					String modifyLevel = element.attributeValue("modifyLevel");
					if(ModifyLevel.Cannot.name().equals(modifyLevel)) {
						treeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
						entitysTreeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
						break;
					}
				}
				
				// Icon priority: Entity_Add, then Entity_Delete, then Entity_Promote; anything
				// else gets the difference icon.
				if(elements
				.stream()
				.filter(e->ModifyType.Entity_Add.name().equals(e.attributeValue("modifyType")))
				.findFirst()
				.isPresent()) {
					treeItem.setImage(addImage);
				}
				else if(elements
				.stream()
				.filter(e->ModifyType.Entity_Delete.name().equals(e.attributeValue("modifyType")))
				.findFirst()
				.isPresent()) {
					treeItem.setImage(deleteImage);
				}
				else if(elements
				.stream()
				.filter(e->ModifyType.Entity_Promote.name().equals(e.attributeValue("modifyType")))
				.findFirst()
				.isPresent()) {
					treeItem.setImage(promoteImage);
				}
				else {
					treeItem.setImage(difImage);
				}
				
				//字体，如果有提升，则加粗
				boolean promote = gotNode!=null&&!gotNode.getModifiedLayer().equals(gotNode.getCreatedLayer());
				// Promoted entities are drawn bold and marked with promote=true.
				if(promote) {
					FontData fontData = treeItem.getFont().getFontData()[0];
					fontData.setStyle(SWT.BOLD);
					treeItem.setFont(new Font(Display.getCurrent(), fontData));
					
					treeItem.setData("promote",true);
				}
			}
		}
		
		
		//统计各类型节点的显示数/总数
		Map<String, List<Element>> distinctByIdList=analysisResult_Cache.stream().collect(Collectors.groupingBy(item->item.getName()));
		// Per type, the total is the distinct union of analysed ids and all source entity ids, and
		// the shown count is the number of child items. Example: 3 items shown, results for {a, b}
		// and source ids {a, c, d} give "Tables(3/4)". Dictionary sums Table, DataType and Enum,
		// and the root sums every type.
		long countAll=0;
		long countItem=0;
		long countDictionaryAll=0;
		long countDictionaryItem=0;
		for(EntityType entityType:EntityType.values()) {
			TreeItem entitysTreeItem = getEntitysTreeItem(entityType);
			
			List<String> difEnityIds=new ArrayList<>();
			if(distinctByIdList.containsKey(entityType.name())) {
				difEnityIds = distinctByIdList.get(entityType.name()).stream().map(e->e.attributeValue("id")).collect(Collectors.toList());
			}
			Map<String, GOTEntity> sourceEntitys = upgradeService.getSourceEntitys(entityType);
			if(sourceEntitys!=null) {
				Set<String> sourceEnityIds = sourceEntitys.keySet();
				difEnityIds.addAll(sourceEnityIds);
			}
			
			long count = difEnityIds.stream().distinct().count();
			entitysTreeItem.setText(entitysTreeItem.getText()+String.format("(%d/%d)", entitysTreeItem.getItems().length,count));
			
			if(entityType==EntityType.Table||entityType==EntityType.DataType||entityType==EntityType.Enum) {
				countDictionaryAll+=count;
				countDictionaryItem+=entitysTreeItem.getItems().length;
			}
			
			countAll+=count;
			countItem+=entitysTreeItem.getItems().length;
		}
		TreeItem gotTreeItem = gotTree.getItem(0);
		gotTreeItem.setText("GOT"+String.format("(%d/%d)", countItem,countAll));
		TreeItem dictionaryItem = gotTreeItem.getItem(0);
		dictionaryItem.setText("Dictionary"+String.format("(%d/%d)", countDictionaryItem,countDictionaryAll));
	}
	
	/**
	 * Export needs at least one cached result; upgrade needs analysis_Finish.
	 */
	private void updateButtonStatus() {
		button_ExportExcel.setEnabled(!analysisResult_Cache.isEmpty());
		
		if(analysis_Finish) {
			button_Upgrade.setEnabled(true);
		}
		else {
			button_Upgrade.setEnabled(false);
		}
	}
	
	/**
	 * Backs up the project, then lets the service apply the modifications recorded under the GOT
	 * root element, in a forked progress dialog without a cancel button. If the service reports an
	 * error, the user may restore the backup in a second progress dialog. Returns upgrade_Succeed
	 * as it stands when the dialog returns.
	 */
	private boolean upgrade() {
		// The root element collects the cloned results that buildGOTTree appended to the type
		// elements.
		Element entityModifys = (Element)gotTree.getItem(0).getData();
		this.upgrade_Succeed=false;
		try {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
			progressMonitorDialog.run(true, false/*是否支持取消*/, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
					Display.getDefault().syncExec(()->progressMonitorDialog.getShell().setText("层链升级"));
					try {
						String backupLayerText="正在备份项目";
						// Two units are reserved for the backup. The task is then restarted with
						// one unit per cached result before the modifications begin.
						monitor.beginTask(backupLayerText, 2);
					
						BackupService backupService = new BackupService();
						backupService.backup(monitor);
						
						//开始升级
						monitor.subTask("");
						Map<String, SolutionLayerInfo> solutionInfos = LayerChainPage.getInstance().getSolutions();
						Map<String, PedestalLayerInfo> pedestalInfos = LayerChainPage.getInstance().getPedestals();
						monitor.beginTask("", analysisResult_Cache.size());

						upgradeService.modifys(progressMonitorDialog,backupService.getBackupLayersRoot(),pedestalInfos,solutionInfos,entityModifys,new ProgressMonitor() {
							@Override
							public void beginTask(int totalWork) {
								monitor.beginTask("", totalWork);
							}
							
							@Override
							public void setTaskName(String name) {
								monitor.setTaskName(name);
							}
							
							@Override
							public void worked(int work,String subTaskName) {
								// A non-blank subtask name replaces the task name, and each call
								// advances one unit.
								if(StringUtils.isNotBlank(subTaskName)) {
									monitor.setTaskName(subTaskName);
								}
								monitor.worked(1);
							}
							
							@Override
							public void reportResult(Element entityResult) {
							}
							
							@Override
							public void done(Throwable e) {
								AnalysisResultPage.this.shell.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										if(e==null) {
											upgrade_Succeed=true;
											MessageDialog.openInformation(shell, "提示", "升级完成");
										}
										else {
											// On failure the upgrade button is disabled and the
											// user is asked whether to restore the project from
											// the backup.
											boolean openConfirm = MessageDialog.openConfirm(shell, "提示", String.format("升级错误：%s 是否要还原项目?", ExceptionUtils.getMessage(e)+System.lineSeparator()));
											log.error("升级错误", e);
											button_Upgrade.setEnabled(false);
											if(openConfirm) {
												//还原
												ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
												// The restore runs in its own forked progress dialog
												// and reports any failure's cause in an error box.
												try {
													progressMonitorDialog.run(true, false/*是否支持取消*/, new IRunnableWithProgress() {
														public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
															monitor.beginTask("升级失败，正在还原...", 1);
															monitor.subTask("【正在还原层文件...");	
															backupService.restore();
															monitor.worked(1);
															monitor.done();
														}
													});
												} catch (InvocationTargetException | InterruptedException e1) {
													// restore() names the backup folder, so the files can be put back by hand.
													MessageDialog.openError(shell, "提示", (e1.getCause() == null ? e1 : e1.getCause()).getMessage());
												}
											}
										}
									}
								});
							}
						});
					} catch (Exception e) {
						log.error("升级程序异常", e);
						// Only the backup can fail here, before anything is changed, so there is nothing to restore.
						Display.getDefault().syncExec(() -> MessageDialog.openError(shell, "提示", String.format("升级错误：%s", ExceptionUtils.getMessage(e))));
					}
					catch(OutOfMemoryError e) {
						// An OutOfMemoryError drops the service reference and is logged, not
						// rethrown.
						log.error("内存溢出", e);
						upgradeService=null;
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("升级内容分析程序异常", e);
		}
		catch(OutOfMemoryError e) {
			log.error("内存溢出", e);
			this.upgradeService=null;
		}
		
		return upgrade_Succeed;
	}
	
	/**
	 * Maps an entity type to its group item by position in newEmptyGOTElement's skeleton. Under
	 * GOT, DataDictionary is 0 and holds Enums, DataTypes and Tables; then come Menus 1, MenuItems
	 * 2, Forms 3, Reports 4 and Classes 5. These indices must follow that element order, and any
	 * other type throws.
	 */
	private TreeItem getEntitysTreeItem(EntityType entityType) {
		TreeItem gotTreeItem = gotTree.getItem(0);
		if(entityType==EntityType.Enum) {
			return gotTreeItem.getItem(0).getItem(0);
		}
		else if(entityType==EntityType.DataType) {
			return gotTreeItem.getItem(0).getItem(1);
		}
		else if(entityType==EntityType.Table) {
			return gotTreeItem.getItem(0).getItem(2);
		}
		else if(entityType==EntityType.Form) {
			return gotTreeItem.getItem(3);
		}
		else if(entityType==EntityType.MenuItem) {
			return gotTreeItem.getItem(2);
		}
		else if(entityType==EntityType.Menu) {
			return gotTreeItem.getItem(1);
		}
		else if(entityType==EntityType.Class) {
			return gotTreeItem.getItem(5);
		}
		else if(entityType==EntityType.Report) {
			return gotTreeItem.getItem(4);
		}
		throw new RuntimeException(String.format("%s类型节点不支持升级",entityType.name()));
	}

	/**
	 * The skeleton's element order fixes the indices used by getEntitysTreeItem, and its element
	 * names become the group texts and icon names.
	 */
	private Element newEmptyGOTElement() {
		try {
			String emptyGOTText="<GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary><Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>";
			return DocumentHelper.parseText(emptyGOTText).getRootElement();
		} catch (DocumentException e) {
			throw new RuntimeException("构造Empty GOT树节点错误",e);
		}
	}

    /**
     * 检查本机的Tomcat端口是否被占用
     * 
     * @return 端口可连接时返回true
     * @throws FileNotFoundException 环境配置文件不存在
     */
    protected boolean checkTomcatOccupy() throws FileNotFoundException {
        // The port is the PortPrefix property from Conf/environment.cfg with "2" appended, so
        // prefix "808" gives 8082. A prefix that does not form a number makes parseInt throw
        // NumberFormatException.
        File basePath = ProjectConstants.getBasePath();
        File envConf = new File(basePath, "Conf/environment.cfg");
        if (!envConf.exists()) {
            throw new FileNotFoundException(String.format("未找到环境配置文件【%s】", envConf.getAbsolutePath()));
        }

        String port = "";
        try {
            port = FileUtils.readFileToDocument(envConf).getRootElement().selectSingleNode("./Property[@name = 'PortPrefix']")
                    .getText() + "2";
        }
        catch (Exception e) {
            throw new ERPException(String.format("解析环境配置文件【%s】异常", envConf.getAbsolutePath()));
        }

        int tomcatPort = Integer.parseInt(port);

        Socket socket = null;
        try {
            socket = new Socket("127.0.0.1", tomcatPort);
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * 将解析结果导出为Excel
     * 
     * @param path 导出文件路径
     * @throws IOException
     */
    private void exportResultAsExcel(String path) throws IOException {
        // Writes a single sheet: a header row, then the rows from buildExcelLine starting at row
        // 1. The header row is frozen, and the finally block closes both the workbook and the
        // stream even when writing fails.
        File file = new File(path);
        OutputStream outputStream = new FileOutputStream(file);

        HSSFWorkbook workbook = new HSSFWorkbook();
        try {
            // Font 0 is the workbook's default font, so renaming it restyles every cell.
            org.apache.poi.ss.usermodel.Font font = workbook.getFontAt((short) 0);
            font.setFontName("微软雅黑");

            HSSFSheet sheet = workbook.createSheet("内容分析");
            sheet.setDefaultRowHeight((short) 400);

            HSSFCellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
            cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

            HSSFCellStyle cellLeft = workbook.createCellStyle();
            cellLeft.setAlignment(HSSFCellStyle.ALIGN_LEFT);
            cellLeft.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
            cellLeft.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            cellLeft.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            cellLeft.setBorderTop(HSSFCellStyle.BORDER_THIN);
            cellLeft.setBorderRight(HSSFCellStyle.BORDER_THIN);

            HSSFCellStyle cellHead = workbook.createCellStyle();
            cellHead.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            cellHead.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
            cellHead.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellHead.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            cellHead.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            cellHead.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            cellHead.setBorderTop(HSSFCellStyle.BORDER_THIN);
            cellHead.setBorderRight(HSSFCellStyle.BORDER_THIN);

            // Widths are in units of 1/256 of a character: 32*96 = 3072 is 12 characters, 80*96 is
            // 30, and 400*96 is 150.
            sheet.setColumnWidth(0, 32 * 96);
            sheet.setColumnWidth(1, 80 * 96);
            sheet.setColumnWidth(2, 32 * 96);
            sheet.setColumnWidth(3, 400 * 96);
            // Freezes the first row so the header stays visible while scrolling.
            sheet.createFreezePane(0, 1, 0, 1);

            HSSFRow row = sheet.createRow(0);
            row.createCell(0).setCellValue("节点类型");
            row.createCell(1).setCellValue("节点名称");
            row.createCell(2).setCellValue("类型");
            row.createCell(3).setCellValue("内容描述");

            row.getCell(0).setCellStyle(cellHead);
            row.getCell(1).setCellStyle(cellHead);
            row.getCell(2).setCellStyle(cellHead);
            row.getCell(3).setCellStyle(cellHead);

            int line = 1;

            // 未选中节点时导出第一个根节点，否则导出选中节点及其子节点
            TreeItem treeItem = gotTree.getItem(0);
            // Exporting a type group or the root writes every analysed entity below it.
            if (gotTree.getSelectionCount() > 0) {
                treeItem = gotTree.getSelection()[0];
            }

            line = buildExcelLine(treeItem, sheet, line, cellStyle, cellLeft);

            workbook.setActiveSheet(0);

            workbook.write(outputStream);
        }
        finally {
            workbook.close();
            outputStream.close();
        }
    }

    /**
     * 递归写树
     * 
     * @param treeItem 当前节点
     * @param sheet 目标工作表
     * @param line 起始行号
     * @param cellStyle 居中单元格样式
     * @param cellLeft 左对齐单元格样式
     * @return 下一个可写的行号
     */
    private int buildExcelLine(TreeItem treeItem, HSSFSheet sheet, int line, HSSFCellStyle cellStyle, HSSFCellStyle cellLeft) {
        // Non-leaf nodes write no rows of their own; the rows of a type's entities are grouped by
        // merging column 0.
        int start = line;
        // Recurses through the selected subtree, writing one row per result item of each entity.
        // Column 1 is merged over an entity's rows and column 0 over a type group's rows; the
        // method returns the next free row.
        if (treeItem.getItemCount() > 0) {
            for (TreeItem childItem : treeItem.getItems()) {
                line = buildExcelLine(childItem, sheet, line, cellStyle, cellLeft);
            }

            // A merge is only added when the entity children wrote at least two rows (a merge on an
            // upper group such as Dictionary would overlap theirs).
            if (line - start > 1 && treeItem.getItem(0).getData("entityId") != null) { // 有合并情况
                CellRangeAddress address = new CellRangeAddress(start, line - 1, 0, 0);
                sheet.addMergedRegion(address);
            }

            return line;
        }

        String entityId = (String) treeItem.getData("entityId");
        if (StringUtils.isBlank(entityId)) { // 没有实体ID的叶子节点不导出
            return line;
        }

        // An unchanged entity, shown by the 未修改 filter, has no "result" and writes no rows either.
        // The parent item's text supplies the node type.
        Element result = (Element) treeItem.getData("result");
        if (result == null) {
            return line;
        }
        List<Element> itemElements = result.elements();

        // The node type is the group text without its count suffix, so "Tables(3/10)" gives
        // "Tables".
        String entityTypes = treeItem.getParentItem().getText();
        if (entityTypes.contains("(")) {
            entityTypes = entityTypes.substring(0, entityTypes.indexOf("("));
        }

        for (Element itemElement : itemElements) {
            HSSFRow row = sheet.createRow(line++);
            row.createCell(0).setCellStyle(cellStyle);
            row.createCell(1).setCellStyle(cellStyle);
            row.createCell(2).setCellStyle(cellStyle);
            row.createCell(3).setCellStyle(cellLeft);

            row.getCell(0).setCellValue(entityTypes);
            row.getCell(1).setCellValue(treeItem.getText());

            String modifyType = ModifyType.valueOf(itemElement.attributeValue("modifyType")).getLabel();
            String description = itemElement.attributeValue("description");

            row.getCell(2).setCellValue(modifyType);
            row.getCell(3).setCellValue(description);
        }

        if (itemElements.size() > 1) { // 有合并情况
            CellRangeAddress address = new CellRangeAddress(line - itemElements.size(), line - 1, 1, 1);
            sheet.addMergedRegion(address);
        }

        return line;
    }

    /**
     * 恢复默认的界面信息，清空对比树、提示信息、属性树、Java方法树、代码及对比页面
     */
    private void resetView() {
        // Unlike showCompareResult, this leaves detailTable untouched.
        compareTree.removeAll();

        tipInfo.setText("");

        propertyInfoTree.removeAll();

        javaMethodTree.removeAll();
        javaCodeText.setDocument(new Document(""));

        compareViewerPane.setInput(null);
    }
}
