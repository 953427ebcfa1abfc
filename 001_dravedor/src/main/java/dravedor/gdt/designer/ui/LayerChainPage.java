/*
 * Runs the layer-chain upgrade window. It shows a table of base layers (sys, obj, iny, ent) and a
 * tree of solutions with their plugins, and each item can be given a target version from the
 * online market or from an uploaded file. On open, a background thread rebuilds the infos from
 * LayerUpgradeHelper and restores earlier choices from Config.xml when the base file's MD5 still
 * matches, then fills the views on the UI thread. The info objects hold all selection state:
 * isOnline null means not chosen, true means market or current version, false means an uploaded
 * file. Confirm saves changed choices, fills in defaults, fetches the needed files and checks
 * references in the target model before passing the summary text to the callbacks.
 */
package dravedor.gdt.designer.ui;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.service.LayerUpgradeService;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.designer.utils.LayerUpgradeHelper;
import dravedor.gdt.designer.utils.MarketUtil;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.SWTUtils;
import dravedor.gdt.designer.utils.SolutionExtInfo;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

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
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.springframework.util.DigestUtils;

/**
 * Kept as one shared instance through getInstance. Its fields hold the widgets, which are
 * recreated each time the window is rebuilt, and the info maps that carry the user's choices
 * between builds of the table and tree.
 */
public class LayerChainPage {

    /**
     * Owns every widget below. When it is null or disposed, open must build the content again.
     */
    Shell shell;

    /**
     * Base-layer table. Each row stores its layer id under the data key LayerName, so click
     * handlers can find the matching PedestalLayerInfo.
     */
    Table pedestal;

    /**
     * Solution tree. Top items are solutions tagged with type app; their children are plugins
     * (plg) or the extension row (ext).
     */
    Tree tree;

    /**
     * Summary line written by updateInfoRefresh. Its text is the value handed to the confirm and
     * open callbacks.
     */
    private Label updateInfo;

    /**
     * Shared by the table and tree and disposed together with the window. Because the page
     * instance outlives its window, createContent makes a new font when a second window is opened.
     */
    private Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);

    // 底座层的信息
    Map<String,PedestalLayerInfo> pedestalInfos;

    // 应用层、插件的信息
    Map<String,SolutionLayerInfo> solutionInfos;

    static Logger log = Logger.getLogger(LayerChainPage.class);

    private Button button_Match;

    private Button button_Confirm;

    private Button button_ResetAll;

    private Button button_Upload;

    /**
     * Filter toggles read by doBuildTable and buildTree. showUpgradeOnly hides rows with no
     * choice, and showBinaryOnly hides Source-mode rows.
     */
    private ToolItem showBinaryOnly;

    private ToolItem showUpgradeOnly;

    /**
     * Optional hook that runs only on a confirm whose choices differ from the cache. It is
     * null-checked before use.
     */
    private Consumer<String> confirmCallBack;

    /**
     * Receives the summary text when loading finishes and on every successful confirm. It is
     * called without a null check, so it must be set before open.
     */
    private Consumer<String> openCallBack;

    /**
     * The single shared page. clearCache sets it back to null, so the next getInstance builds a
     * fresh page with empty maps.
     */
    private static LayerChainPage layerChainPage;

    /**
     * Creates the page on the first call and returns the same object until clearCache drops it.
     */
    public static LayerChainPage getInstance() {
        if (layerChainPage == null)
            layerChainPage = new LayerChainPage();
        return layerChainPage;
    }

    public void setConfirmCallBack(Consumer<String> confirmCallBack) {
        this.confirmCallBack = confirmCallBack;
    }

    public void setOpenCallBack(Consumer<String> openCallBack) {
        this.openCallBack = openCallBack;
    }

    /**
     * Blocks the caller. It builds a new window and pumps the display's event loop until that
     * window is disposed. If the window is still alive, it is only restored instead of a second
     * one being opened.
     */
    public void open() {
        if (shell == null || shell.isDisposed()) {
            createContent();
            shell.open();
            Display display = shell.getDisplay();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } else {
            // Clearing both the minimized and maximized flags puts an existing window back at its
            // normal bounds.
            shell.setMinimized(false);
            shell.setMaximized(false);
        }
    }

    /**
     * Builds the window and wires every listener, then starts loading in the background. The
     * action buttons stay disabled until the infos exist.
     */
    protected void createContent() {
        Display display = Display.getCurrent();
        // Parented to the active shell, with minimize, close and resize but no maximize.
        shell = new Shell(display.getActiveShell(), SWT.MIN | SWT.CLOSE | SWT.RESIZE);
        // The font was disposed when the previous window closed. Without a new one, the setFont
        // calls below would receive a disposed font.
        if (font.isDisposed())
            font = new Font(display, "微软雅黑", 10, SWT.NORMAL);
        shell.addDisposeListener(e -> font.dispose());
        shell.setText("层链升级");
        // 设置为表单布局
        shell.setLayout(new FormLayout());
        // 设置窗口大小
        shell.setSize(SWTUtils.zoom(800), SWTUtils.zoom(500));
        // 调整窗口至屏幕中央
        Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        // Centers the window on the primary monitor. With a zoom that leaves sizes unchanged, a
        // 1920x1080 monitor at 0,0 and an 800x500 window give x = (1920-800)/2 = 560 and y =
        // (1080-500)/2 = 290.
        Rectangle rect = shell.getBounds();
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);

        // The toolbar sits at the bottom, 90 scaled pixels in from the right edge. The table and
        // tree share its right edge, so that margin is the column where the 80-pixel buttons go.
        ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
        FormData formData = new FormData();
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-3));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-90));
        toolBar.setLayoutData(formData);

        showUpgradeOnly = new ToolItem(toolBar, SWT.CHECK | SWT.RIGHT);
        showUpgradeOnly.setImage(Images.getIcon("layerUpgrade/Upgrade.png"));
        showUpgradeOnly.setToolTipText("仅显示升级层");

        showBinaryOnly = new ToolItem(toolBar, SWT.CHECK | SWT.RIGHT);
        showBinaryOnly.setImage(Images.getIcon("layerUpgrade/Binary.png"));
        showBinaryOnly.setToolTipText("仅显示二进制层");

        // Both toggles share this listener. Each click rebuilds the table and tree from the maps,
        // so filtering only hides rows and never changes a choice.
        SelectionListener filterListen = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                buildTable();
                buildTree();
            }
        };

        showUpgradeOnly.addSelectionListener(filterListen);
        showBinaryOnly.addSelectionListener(filterListen);

        // The summary label stretches from the left edge to the toolbar and takes the toolbar's
        // height.
        updateInfo = new Label(shell, SWT.LEFT);
        formData = new FormData();
        formData.top = new FormAttachment(toolBar, 0, SWT.TOP);
        formData.bottom = new FormAttachment(toolBar, 0, SWT.BOTTOM);
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        formData.right = new FormAttachment(toolBar, SWTUtils.zoom(2), SWT.LEFT);
        updateInfo.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
        updateInfo.setLayoutData(formData);

        // 底座层信息展示 表格
        pedestal = new Table(shell, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER);
        pedestal.setHeaderVisible(true);
        pedestal.setLinesVisible(false);

        formData = new FormData();
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        formData.right = new FormAttachment(toolBar, 0, SWT.RIGHT);
        formData.top = new FormAttachment(0, SWTUtils.zoom(5));
        // The bottom edge is at 25% of the window height. The table takes about the top quarter,
        // and the tree fills the space between it and the toolbar.
        formData.bottom = new FormAttachment(25);
        pedestal.setLayoutData(formData);
        pedestal.setFont(font);

        // doBuildTable writes name, namespace, label, mode, current version and target version
        // into indices 0 to 5, in the order the columns are created here.
        TableColumn layerName = new TableColumn(pedestal, SWT.NONE);
        layerName.setText("层名");
        layerName.setWidth(SWTUtils.zoom(180));

        TableColumn layerSpace = new TableColumn(pedestal, SWT.NONE);
        layerSpace.setText("层空间");
        layerSpace.setWidth(SWTUtils.zoom(100));
        TableColumn layerLabel = new TableColumn(pedestal, SWT.NONE);
        layerLabel.setText("层标签");
        layerLabel.setWidth(SWTUtils.zoom(100));

        TableColumn LayerDeployMode = new TableColumn(pedestal, SWT.CENTER);
        LayerDeployMode.setText("部署模式");
        LayerDeployMode.setWidth(SWTUtils.zoom(80));

        TableColumn currentVersion = new TableColumn(pedestal, SWT.NONE);
        currentVersion.setText("当前版本");
        currentVersion.setWidth(SWTUtils.zoom(80));

        TableColumn targetVersion = new TableColumn(pedestal, SWT.NONE);
        targetVersion.setText("目标版本");
        targetVersion.setWidth(SWTUtils.zoom(80));

        // A left click on the first cell's text, or a double click, opens the market version
        // dialog for that row. Right clicks go to PedestalTableMouseHandler.
        addPedestalListener();

        // MULTI allows several rows to be selected, but a double click acts only on the first
        // selected item.
        tree = new Tree(shell, SWT.BORDER | SWT.H_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(false);
        formData = new FormData();
        formData.left = new FormAttachment(pedestal, 0, SWT.LEFT);
        formData.right = new FormAttachment(pedestal, 0, SWT.RIGHT);
        formData.top = new FormAttachment(pedestal, SWTUtils.zoom(5), SWT.BOTTOM);
        formData.bottom = new FormAttachment(toolBar, SWTUtils.zoom(-5), SWT.TOP);
        tree.setLayoutData(formData);
        tree.setFont(font);

        addSolutionTreeListener();

        // 应用字段树 表
        TreeColumn solutionName = new TreeColumn(tree, SWT.NONE);
        // The tree columns are name, deployment mode, current version and target version.
        // buildTree writes these four indices directly for the extension row.
        solutionName.setText("应用/插件");
        solutionName.setWidth(SWTUtils.zoom(380));

        TreeColumn solutionDeployMode = new TreeColumn(tree, SWT.CENTER);
        solutionDeployMode.setText("部署模式");
        solutionDeployMode.setWidth(SWTUtils.zoom(80));

        TreeColumn solutionCurrentVersion = new TreeColumn(tree, SWT.NONE);
        solutionCurrentVersion.setText("当前版本");
        solutionCurrentVersion.setWidth(SWTUtils.zoom(80));

        TreeColumn solutionTargettVersion = new TreeColumn(tree, SWT.NONE);
        solutionTargettVersion.setText("目标版本");
        solutionTargettVersion.setWidth(SWTUtils.zoom(80));

        // The four action buttons stack downward to the right of the table, starting level with
        // its top. Each is 80 by 32 scaled pixels.
        button_Match = new Button(shell, SWT.PUSH);
        button_Match.setText("版本匹配");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(pedestal, 0, SWT.TOP);
        formData.left = new FormAttachment(pedestal, SWTUtils.zoom(5), SWT.RIGHT);
        button_Match.setLayoutData(formData);

        button_Upload = new Button(shell, SWT.PUSH);
        button_Upload.setText("批量上传");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(button_Match, SWTUtils.zoom(5), SWT.BOTTOM);
        formData.left = new FormAttachment(button_Match, 0, SWT.LEFT);
        button_Upload.setLayoutData(formData);

        // Batch upload applies each chosen file through uploadPatch and collects the names of
        // those that fail. The summary is refreshed before the failures are shown together.
        button_Upload.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // getFileNames returns names only, so each name is joined with getFilterPath to
                // form the full path.
                FileDialog dialog = new FileDialog(shell, SWT.MULTI | SWT.OPEN | SWT.APPLICATION_MODAL);
                dialog.setFilterExtensions(new String[] {"*.app;*.plugin;*.lyr"});
                dialog.setText("升级文件");
                dialog.open();
                String[] selectFileNames = dialog.getFileNames();
                // A cancelled dialog leaves no file names, and nothing is changed.
                if (selectFileNames == null || selectFileNames.length <= 0) {
                    return;
                }
                List<String> uploadFaileds = new ArrayList<>();
                for (String fileName : selectFileNames) {
                    File layerFile = new File(dialog.getFilterPath(), fileName);
                    if (!uploadPatch(layerFile)) {
                        uploadFaileds.add(fileName);
                    }
                }
                updateInfoRefresh();
                if (!uploadFaileds.isEmpty()) {
                    UploadFailedDialog failedDialog = new UploadFailedDialog(uploadFaileds);
                    failedDialog.open();
                }
            }
        });

        button_ResetAll = new Button(shell, SWT.PUSH);
        button_ResetAll.setText("重置");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(button_Upload, SWTUtils.zoom(5), SWT.BOTTOM);
        formData.left = new FormAttachment(button_Upload, 0, SWT.LEFT);
        button_ResetAll.setLayoutData(formData);

        // Reset drops every choice held in memory by reloading the infos without a cache.
        // Config.xml itself stays until the next changed confirm rewrites it.
        button_ResetAll.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                resetAll();
            }
        });

        button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确认");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(button_ResetAll, SWTUtils.zoom(5), SWT.BOTTOM);
        formData.left = new FormAttachment(button_ResetAll, 0, SWT.LEFT);
        button_Confirm.setLayoutData(formData);

        // Aligns the solutions to the target version chosen for the obj layer. Without such a
        // version there is nothing to match against.
        button_Match.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // 以底座层版本为基准对齐应用
                String objVersion = pedestalInfos.get("obj").getTargetVersion();
                // A blank or null obj target version stops here with a prompt, before any matching
                // is done.
                if (StringUtils.isBlank(objVersion)) {
                    MessageDialog.openError(shell, "提示", "请先选择底座版本");
                    return;
                }
                try {
                    MarketOnlineVersion.versionMatch(objVersion, solutionInfos);
                    MessageDialog.openInformation(shell, "提示", "匹配完成");
                    updateInfoRefresh();
                } catch (Exception e1) {
                    log.error("版本匹配时出现异常", e1);
                    // Shows the message of the deepest cause. When there is no nested cause, the
                    // caught exception's own message is used.
                    Throwable rootCause = ExceptionUtils.getRootCause(e1);
                    MessageDialog.openError(shell, "提示", (rootCause == null ? e1 : rootCause).getMessage());
                }
            }
        });

        // Confirm has two paths. If the choices differ from Config.xml, they are saved, checked
        // and relation-tested, and both callbacks run. If nothing changed, the same checks run
        // without saving and only openCallBack runs.
        button_Confirm.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (ifModify()) {
                    // Saving happens before checkBeforeAnalysis, so the cache records the user's
                    // own choices and not the defaults that method fills in.
                    updateCache();
                    // Returns messages for pedestal gaps and for uploaded files that are gone. It
                    // also sets default targets on the infos, and the relation check then works
                    // from those targets.
                    List<String> results = checkBeforeAnalysis();
                    if (results.isEmpty()) {
                        // Fetches every needed file and checks references in the target model.
                        // Errors are attached to their rows, and a false result keeps the window
                        // open.
                        boolean targetRelationCheck = targetRelationCheck();
                        if (targetRelationCheck) {
                            if (confirmCallBack != null)
                                confirmCallBack.accept(updateInfo.getText());
                            openCallBack.accept(updateInfo.getText());
                            // Closing disposes the window, which also disposes the shared font
                            // through the dispose listener.
                            shell.close();
                        } else {
                            MessageDialog.openError(shell, "提示", "存在引用错误");
                        }
                    } else {
                        MessageDialog.openError(shell, "提示", String.join(System.lineSeparator(), results));
                    }
                } else {
                    List<String> results = checkBeforeAnalysis();
                    if (!results.isEmpty()) {
                        MessageDialog.openError(shell, "提示", String.join(System.lineSeparator(), results));
                        return;
                    }
                    boolean targetRelationCheck = targetRelationCheck();
                    if (targetRelationCheck) {
                        openCallBack.accept(updateInfo.getText());
                        shell.close();
                    }
                }
            }
        });
        // The actions stay disabled until the background load has built pedestalInfos and
        // solutionInfos, because every handler reads them.
        button_Confirm.setEnabled(false);
        button_Match.setEnabled(false);
        button_Upload.setEnabled(false);
        button_ResetAll.setEnabled(false);
        updateInfo.setText("正在加载层结构...");
        // Loading runs off the UI thread. Widget updates go back through asyncExec and are skipped
        // if the window was closed in the meantime.
        new Thread(() -> {
            findInLocalFileCache();
            // Posted only after findInLocalFileCache returns. The buttons enable once the market
            // version check has finished, while the table and tree were posted earlier.
            Display.getDefault().asyncExec(() -> {
                if (!shell.isDisposed()) {
                    button_Confirm.setEnabled(true);
                    button_Match.setEnabled(true);
                    button_Upload.setEnabled(true);
                    button_ResetAll.setEnabled(true);
                    updateInfoRefresh();
                    openCallBack.accept(updateInfo.getText());
                }
            });
        }).start();
    }

    /**
     * Runs the file download and the model check inside a ProgressMonitorDialog. It returns true
     * only when checkTargetRelation reports no errors. A failure thrown inside the task arrives as
     * an InvocationTargetException, which is logged and shown, and the method returns false.
     */
    private boolean targetRelationCheck() {
        // A one-element array lets the anonymous runnable hand back its result, since it cannot
        // assign a local boolean.
        Boolean[] result = new Boolean[] {true};
        try {
            ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
            // fork true runs the task on a worker thread, and cancelable false hides the cancel
            // button. Widget calls inside the task must therefore go through syncExec or
            // asyncExec.
            progressMonitorDialog.run(true, false, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    Display.getDefault().syncExec(() -> progressMonitorDialog.getShell().setText("目标环境校验"));

                    // Phase one makes sure every target file exists. It throws a RuntimeException
                    // on any failure, which ends the task before the model check starts.
                    downloadFile(monitor);

                    monitor.beginTask("", 10);
                    monitor.setTaskName("【2/2】正在进行模型校验");
                    monitor.subTask("");

                    LayerUpgradeService upgradeService = new LayerUpgradeService();

                    // Plugins are keyed by plugin id across all solutions. Collectors.toMap throws
                    // IllegalStateException if two solutions hold the same plugin id.
                    Map<String, SolutionPluginInfo> pluginInfos = solutionInfos.values().stream()
                            .flatMap(solutionInfo -> solutionInfo.getPluginInfos().stream())
                            .collect(Collectors.toMap(p -> p.getPluginId(), p -> p));

                    // Only chosen Package-mode plugins contribute files; Source-mode plugins,
                    // which downloadFile also skips, are left out.
                    List<File> solutionPluginFiles = solutionInfos.values().stream()
                            .flatMap(solutionInfo -> solutionInfo.getPluginInfos().stream())
                            .filter(p -> p.isOnline() != null
                                    && p.getDeploymentMode().equals(SolutionPluginDeploymentMode.Package))
                            .map(p -> p.getUpdateFile(p.getTargetVersion())).collect(Collectors.toList());

                    // A solution contributes a file only if it is chosen, in Package mode and has
                    // a non-null target version.
                    List<File> solutionFiles = solutionInfos.values().stream()
                            .filter((a) -> a.isOnline() != null
                                    && a.getDeploymentMode().equals(SolutionDeploymentMode.Package))
                            .filter(a -> a.getTargetVersion() != null).map(a -> a.getUpdateFile(a.getTargetVersion()))
                            .collect(Collectors.toList());

                    // Every chosen pedestal contributes its target path in either mode. For a
                    // Source layer chosen at its current version, downloadFile has placed an empty
                    // directory at that path.
                    List<File> layerFiles = pedestalInfos.values().stream()
                            .filter((a) -> a.isOnline() != null)
                            .map(a -> a.getUpdateFile(a.getTargetVersion())).collect(Collectors.toList());

                    // Earlier relation errors are cleared first, so each row shows only the errors
                    // from this run.
                    for (PedestalLayerInfo pedestalInfo : pedestalInfos.values()) {
                        pedestalInfo.clearRelationError();
                    }
                    for (SolutionLayerInfo solutionLayerInfo : solutionInfos.values()) {
                        solutionLayerInfo.clearRelationError();
                    }
                    for (SolutionPluginInfo solutionPluginInfo : pluginInfos.values()) {
                        solutionPluginInfo.clearRelationError();
                    }

                    // The extension file list handed to the service is always empty.
                    upgradeService.setLayerFiles(layerFiles);
                    upgradeService.setSolutionFiles(solutionFiles);
                    upgradeService.setSolutionPluginFiles(solutionPluginFiles);
                    upgradeService.setSolutionExtensionFiles(new ArrayList<>());
                    try {
                        // A parse failure is wrapped with its own message. ProgressMonitorDialog
                        // rethrows it as an InvocationTargetException, and the cause's message is
                        // what gets shown.
                        upgradeService.initTargetGOTModel();
                    } catch (Exception e) {
                        throw new RuntimeException("解析当升级模型错误", e);
                    }
                    monitor.worked(3);

                    // Each error is routed by the layer that last modified its node. ext errors
                    // are skipped, plg errors go to a plugin, app errors go to a solution, and any
                    // other layer name is looked up as a pedestal.
                    List<RelationError> results = upgradeService.checkTargetRelation();
                    for (RelationError relationError : results) {
                        GOTProperty property = relationError.getProperty();
                        GOTNode gotNode = property.getGOTNode();
                        GOTEntity entity = gotNode.getEntity();
                        String modifiedLayer = gotNode.getModifiedLayer();

                        // Extension errors are attached to no row, but they still count in
                        // results, so the check still returns false.
                        if (modifiedLayer.equals("ext")) {
                            continue;
                        }

                        if (modifiedLayer.equals("plg")) {
                            // A plugin node created by the app layer is keyed by its own id; other
                            // plugin nodes are keyed by their entity's id. In both cases the key
                            // is the part before the last dot, so a.b.c gives a.b. An id with no
                            // dot makes substring throw.
                            if (gotNode.getCreatedLayer().equals("app")) {
                                String pluginName =
                                        gotNode.getId().substring(0, gotNode.getId().lastIndexOf("."));
                                SolutionPluginInfo solutionPluginInfo = pluginInfos.get(pluginName);
                                if (solutionPluginInfo != null) {
                                    solutionPluginInfo.addRelationError(relationError);
                                } else {
                                    log.error(
                                            String.format("未知的引用异常【%s】: %s", modifiedLayer, entity.getId()));
                                }
                            } else {
                                String pluginName =
                                        entity.getId().substring(0, entity.getId().lastIndexOf("."));
                                SolutionPluginInfo solutionPluginInfo = pluginInfos.get(pluginName);
                                if (solutionPluginInfo != null) {
                                    solutionPluginInfo.addRelationError(relationError);
                                } else {
                                    log.error(
                                            String.format("未知的引用异常【%s】: %s", modifiedLayer, entity.getId()));
                                }
                            }
                            continue;
                        }

                        // For app-layer errors, the entity id up to its last dot is used as the
                        // solution key in solutionInfos.
                        if (modifiedLayer.equals("app")) {
                            String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
                            SolutionLayerInfo solutionLayerInfo = solutionInfos.get(solutionName);
                            if (solutionLayerInfo != null) {
                                solutionLayerInfo.addRelationError(relationError);
                            } else {
                                log.error(String.format("未知的引用异常【%s】: %s", modifiedLayer, entity.getId()));
                            }
                            continue;
                        }

                        // Any other layer name is looked up directly as a pedestal id such as sys
                        // or obj. Names that match nothing are only logged.
                        PedestalLayerInfo pedestalLayerInfo = pedestalInfos.get(modifiedLayer);
                        if (pedestalLayerInfo != null) {
                            pedestalLayerInfo.addRelationError(relationError);
                        } else {
                            log.error(String.format("未知的引用异常【%s】: %s", modifiedLayer, entity.getId()));
                        }
                    }
                    // The rows are repainted on the UI thread because this code runs on the
                    // dialog's worker thread. Using asyncExec lets the task finish without waiting
                    // for the repaint.
                    Display.getDefault().asyncExec(() -> {
                        for (PedestalLayerInfo pedestalInfo : pedestalInfos.values()) {
                            pedestalInfo.updateBindItem();
                        }
                        for (SolutionLayerInfo solutionLayerInfo : solutionInfos.values()) {
                            solutionLayerInfo.updateBindItem();
                        }
                        for (SolutionPluginInfo solutionPluginInfo : pluginInfos.values()) {
                            solutionPluginInfo.updateBindItem();
                        }
                    });

                    monitor.worked(2);
                    // The result is true only for an empty error list, which includes errors from
                    // skipped or unmatched layers.
                    result[0] = results.isEmpty();
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            log.error("引用检测异常", e);
            // InvocationTargetException wraps the real failure, so its cause carries the message
            // worth showing.
            if (e instanceof InvocationTargetException) {
                MessageDialog.openError(shell, "提示", e.getCause().getMessage());
            } else {
                MessageDialog.openError(shell, "提示", e.getMessage());
            }
            return false;
        }
        return result[0];
    }

    /**
     * Makes sure the target file exists for every item chosen from the market side. Items already
     * on disk are skipped. Items whose target equals their current version are copied from the
     * installed files, and the rest are downloaded. Any failure throws a RuntimeException and
     * stops the whole run.
     */
    private void downloadFile(IProgressMonitor monitor) {
        // Only items with isOnline true and no target file yet are fetched. Uploaded items, marked
        // false, must already have their file.
        List<SolutionLayerInfo> solutionDownloads = solutionInfos.values().stream().filter((solutionInfo) -> {
            if (solutionInfo.isOnline() != null && solutionInfo.isOnline()
                    && !solutionInfo.getUpdateFile(solutionInfo.getTargetVersion()).exists()) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        List<SolutionPluginInfo> pluginDownloads = solutionInfos.values().stream()
                .flatMap(solutionInfo -> solutionInfo.getPluginInfos().stream())
                .filter((pluginInfo -> {
                    if (pluginInfo.isOnline() != null && pluginInfo.isOnline()
                            && !pluginInfo.getUpdateFile(pluginInfo.getTargetVersion()).exists()) {
                        return true;
                    }
                    return false;
                }))
                .collect(Collectors.toList());

        // Work units are one per solution and plugin to fetch, plus one. The pedestal loop below
        // still reports one unit for each pedestal.
        monitor.beginTask("", solutionDownloads.size() + pluginDownloads.size() + 1);
        monitor.setTaskName("【1/2】正在加载层文件...");

        monitor.subTask("正在下载底座");
        String baseUrl = MarketUtil.baseUrl;
        for (PedestalLayerInfo pedestalInfo : pedestalInfos.values()) {
            File targetUpdateFile = pedestalInfo.getUpdateFile(pedestalInfo.getTargetVersion());
            // Pedestals are checked inside the loop rather than filtered beforehand, using the
            // same conditions as the lists above.
            if (pedestalInfo.isOnline() != null && pedestalInfo.isOnline() && !targetUpdateFile.exists()) {
                if (!targetUpdateFile.getParentFile().exists()) {
                    targetUpdateFile.getParentFile().mkdirs();
                }

                // An unchanged version needs no download. A Package layer copies the installed
                // .lyr from the server's layers folder under the base path. A Source layer only
                // gets an empty directory at the target path.
                if (pedestalInfo.getCurrentVersion().equals(pedestalInfo.getTargetVersion())) {
                    // 本地文件
                    try {
                        File basePath = ProjectConstants.getBasePath();
                        // 要复制的
                        if (pedestalInfo.getDeploymentMode().equals(LayerDeploymentMode.Package)) {
                            File updateFile = new File(basePath, String.format(
                                    "Project/Server/DravedorERP/WEB-INF/layers/layer_%s.lyr", pedestalInfo.getLayerId()));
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
                    // The last path segment of the URL names the file, and only names ending in
                    // .lyr or .lyrs are accepted. For example, .../layer_x.lyr gives layer_x.lyr.
                    String downloadUrl = pedestalInfo.getDownloadUrl();
                    String[] split = downloadUrl.split("/");
                    String filename = split[split.length - 1];
                    if (!filename.endsWith(".lyr") && !filename.endsWith(".lyrs")) {
                        throw new RuntimeException("无效的层文件");
                    }
                    try {
                        URL url = new URL(downloadUrl);
                        URLConnection connection = url.openConnection();
                        // Every market request carries the session cookie taken from MarketUtil.
                        connection.addRequestProperty("Cookie", MarketUtil.getCookie());
                        // Each download goes into a new UUID-named folder under the temp
                        // directory, so repeated downloads with the same file name never overwrite
                        // each other.
                        File tempDirectory = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
                        tempDirectory.mkdirs();
                        File layerFile = new File(tempDirectory, filename);
                        layerFile.createNewFile();
                        try (InputStream inputStream = connection.getInputStream();
                                FileOutputStream outputStream = new FileOutputStream(layerFile);) {
                            IOUtils.copy(inputStream, outputStream);
                        }
                        File objLyr = null;
                        File tempDir = null;
                        // A .lyrs file is a zip of several layers. It is unpacked, and the first
                        // .lyr whose resolved layer name equals this pedestal's id is used. Files
                        // that fail to resolve simply do not match.
                        if (layerFile.getName().endsWith(".lyrs")) {
                            // layers 版本，取出底座层
                            tempDir = FileUtils.mkTempDir();
                            ZipUtil.unZipFiles(layerFile.getAbsolutePath(), tempDir.getAbsolutePath());
                            File[] matched = tempDir.listFiles(new FileFilter() {

                                @Override
                                public boolean accept(File file) {
                                    if (!file.getName().endsWith(".lyr")) {
                                        return false;
                                    }
                                    // registerObjects runs before the LayerResolver is taken from
                                    // ObjectContainer, here and everywhere else this class
                                    // resolves a layer.
                                    FrameworkManager.registerObjects();
                                    LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
                                    try {
                                        LayerDefination layerDefination =
                                                layerResolver.resolveLayer(file.getAbsolutePath());
                                        return pedestalInfo.getLayerId().equals(layerDefination.getLayerName());
                                    } catch (Exception e) {
                                        return false;
                                    }
                                }
                            });
                            objLyr = matched.length > 0 ? matched[0] : null;
                        } else if (layerFile.getName().endsWith(".lyr")) {
                            // A single .lyr must resolve to this pedestal's layer id. A resolve
                            // error leaves objLyr null, which becomes the invalid-file error
                            // below.
                            try {
                                FrameworkManager.registerObjects();
                                LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
                                LayerDefination layerDefination = layerResolver.resolveLayer(layerFile.getAbsolutePath());
                                if (pedestalInfo.getLayerId().equals(layerDefination.getLayerName())) {
                                    objLyr = layerFile;
                                }
                            } catch (Exception e) {
                            }
                        }
                        // A file for the wrong layer, or no matching file at all, is rejected
                        // instead of being copied to the target path.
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
            }
            monitor.worked(1);
        }

        // The progress text shows the solution's label, or its id when the label is blank.
        for (SolutionLayerInfo solutionInfo : solutionDownloads) {
            monitor.subTask(String.format("正在下载应用【%s】...",
                    StringUtils.isBlank(solutionInfo.getSolutionName()) ? solutionInfo.getSolutionId()
                            : solutionInfo.getSolutionName()));
            // Source-mode solutions are skipped without reporting a progress unit.
            if (solutionInfo.getDeploymentMode().equals(SolutionDeploymentMode.Source)) {
                continue;
            }
            // For an unchanged version, the installed .app from the app folder under the layers
            // root is copied to the target path.
            if (solutionInfo.getCurrentVersion().equals(solutionInfo.getTargetVersion())) {
                File layersRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();
                File appFile = new File(layersRoot,
                        String.format("app/%s%s", solutionInfo.getSolutionId(), ".app"));
                if (!appFile.exists() || !appFile.exists()) {
                    throw new RuntimeException("未找到应用文件" + appFile.getAbsolutePath());
                }
                try {
                    FileUtils.copyFile(appFile, solutionInfo.getUpdateFile(solutionInfo.getTargetVersion()));
                } catch (IOException e) {
                    log.error("复制应用源包时发生错误", e);
                    throw new RuntimeException("复制应用源包时发生错误", e);
                }
            } else {

                // The download has two steps. A POST to the market's source endpoint with
                // appUserId and versionId returns JSON, and errcode 0 means content holds the file
                // URL. That URL is then fetched with the same cookie.
                try (CloseableHttpClient httpClient = HttpClients.createDefault();) {
                    HttpPost httpPost = new HttpPost(String.format(
                            "%s/appuser/download/source?appUserId=%s&versionId=%s", baseUrl,
                            solutionInfo.getAppUserId(), solutionInfo.getTargetVersion()));
                    httpPost.addHeader("Cookie", MarketUtil.getCookie());
                    try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
                        if (response.getStatusLine().getStatusCode() == 200) {
                            HttpEntity entity = response.getEntity();
                            JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
                            // A nonzero errcode aborts with the market's errmsg, and a status
                            // other than 200 aborts with the status code.
                            if (responseResult.getInteger("errcode") != 0) {
                                throw new RuntimeException(
                                        solutionInfo.getSolutionId() + "下载失败：" + responseResult.getString("errmsg"));
                            }
                            URL url = new URL(responseResult.getString("content"));
                            URLConnection connection = url.openConnection();
                            connection.addRequestProperty("Cookie", MarketUtil.getCookie());
                            File appFile = solutionInfo.getUpdateFile(solutionInfo.getTargetVersion());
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

        // Plugins follow the solution flow with two differences. A null target version also takes
        // the local copy, and downloads use downloadPluginId at the plugin version endpoint.
        for (SolutionPluginInfo pluginInfo : pluginDownloads) {
            monitor.subTask(String.format("正在下载插件【%s】...", pluginInfo.getPluginId()));
            if (pluginInfo.getDeploymentMode().equals(SolutionPluginDeploymentMode.Source)) {
                continue;
            }
            if (pluginInfo.getTargetVersion() == null
                    || pluginInfo.getCurrentVersion().equals(pluginInfo.getTargetVersion())) {
                File layersRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();
                // Installed plugins are read from plg/<solution id>/<plugin id>.plugin under the
                // layers root.
                File plgFile = new File(layersRoot, String.format("plg/%s/%s%s",
                        pluginInfo.getSolutionLayerInfo().getSolutionId(), pluginInfo.getPluginId(), ".plugin"));

                if (!plgFile.exists() || !plgFile.exists()) {
                    throw new RuntimeException("未找到应用文件" + plgFile.getAbsolutePath());
                }
                File tempDirectory = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
                tempDirectory.mkdirs();
                try {
                    FileUtils.copyFile(plgFile, pluginInfo.getUpdateFile(pluginInfo.getTargetVersion()));
                } catch (IOException e) {
                    log.error("复制插件源包时发生错误", e);
                    throw new RuntimeException("复制插件源包时发生错误", e);
                }
            } else {
                try (CloseableHttpClient httpClient = HttpClients.createDefault();) {
                    HttpPost httpPost = new HttpPost(
                            String.format("%s/plugin/download/version?pluginId=%s&versionId=%s",
                                    baseUrl, pluginInfo.getDownloadPluginId(), pluginInfo.getTargetVersion()));
                    httpPost.addHeader("Cookie", MarketUtil.getCookie());
                    try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
                        if (response.getStatusLine().getStatusCode() == 200) {
                            HttpEntity entity = response.getEntity();
                            JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
                            if (responseResult.getInteger("errcode") != 0) {
                                throw new RuntimeException(
                                        "下载" + pluginInfo.getPluginId() + "时出现异常：" + responseResult.getString("errmsg"));
                            }
                            URL url = new URL(responseResult.getString("content"));
                            URLConnection connection = url.openConnection();
                            connection.addRequestProperty("Cookie", MarketUtil.getCookie());
                            File pluginFile = pluginInfo.getUpdateFile(pluginInfo.getTargetVersion());
                            pluginFile.createNewFile();
                            try (InputStream inputStream = connection.getInputStream();
                                    FileOutputStream outputStream = new FileOutputStream(pluginFile)) {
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
    }

    /**
     * Applies one uploaded file to the matching info. The file is copied to that item's update
     * path for the version it declares, that version becomes the target, and isOnline is set to
     * false to mark an uploaded source. It returns false for unknown items, Source-mode items,
     * other extensions and read errors.
     */
    private boolean uploadPatch(File lyrFile) {
        // Scratch folder for unpacking archives. The finally block deletes it whatever the
        // outcome.
        File targetLayersRootDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
        targetLayersRootDir.mkdirs();
        try {
            // A .lyr is resolved to read its layer name and version, and the name must be one of
            // the loaded pedestal ids.
            if (lyrFile.getName().endsWith(".lyr")) {
                FrameworkManager.registerObjects();
                LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
                LayerDefination layerDefination = layerResolver.resolveLayer(lyrFile.getAbsolutePath());
                String layerName = layerDefination.getLayerName();
                PedestalLayerInfo pedestalInfo = pedestalInfos.get(layerName);
                if (pedestalInfo == null) {
                    return false;
                }
                // A Source-mode item cannot take an uploaded binary, so the file is rejected.
                if (pedestalInfo.getDeploymentMode() == LayerDeploymentMode.Source) {
                    return false;
                }
                FileUtils.copyFile(lyrFile, pedestalInfo.getUpdateFile(layerDefination.getLayerVersion()));
                pedestalInfo.setTargetVersion(layerDefination.getLayerVersion());
                pedestalInfo.setOnline(false);
                pedestalInfo.updateBindItem();
                return true;
            } else if (lyrFile.getName().endsWith("app")) {
                ZipUtil.unZipFiles(lyrFile.getAbsolutePath(), targetLayersRootDir.getAbsolutePath());

                File appXML = new File(targetLayersRootDir, "/Application.xml");
                Element document = FileUtils.readFileToDocument(appXML).getRootElement();
                String name = document.element("name").getText();
                String version = document.element("version") == null ? "" : document.element("version").getText();
                SolutionLayerInfo solutionLayerInfo = solutionInfos.get(name);
                if (solutionLayerInfo == null) {
                    return false;
                }
                if (solutionLayerInfo.getDeploymentMode() == SolutionDeploymentMode.Source) {
                    return false;
                }
                FileUtils.copyFile(lyrFile, solutionLayerInfo.getUpdateFile(version));
                solutionLayerInfo.setTargetVersion(version);
                solutionLayerInfo.setOnline(false);
                solutionLayerInfo.updateBindItem();
                return true;
            } else if (lyrFile.getName().endsWith("plugin")) {
                ZipUtil.unZipFiles(lyrFile.getAbsolutePath(), targetLayersRootDir.getAbsolutePath());

                File pluginXML = new File(targetLayersRootDir, "/ApplicationPlugin.xml");
                Element document = FileUtils.readFileToDocument(pluginXML).getRootElement();
                String pluginName = document.element("name").getText();
                String solutionName = document.element("solutionName").getText();
                String version = document.element("version") == null ? "" : document.element("version").getText();
                SolutionLayerInfo solutionLayerInfo = solutionInfos.get(solutionName);
                if (solutionLayerInfo == null) {
                    return false;
                }
                SolutionPluginInfo pluginInfo = solutionLayerInfo.getPluginInfo(pluginName);
                if (pluginInfo == null) {
                    return false;
                }

                if (pluginInfo.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                    return false;
                }
                FileUtils.copyFile(lyrFile, pluginInfo.getUpdateFile(version));
                pluginInfo.setTargetVersion(version);
                pluginInfo.setOnline(false);
                pluginInfo.updateBindItem();
                return true;
            }
        } catch (IOException e1) {
            log.error(String.format("升级层文件解析错误，请检查文件是否损坏：%s", lyrFile.getAbsolutePath()), e1);
        } finally {
            if (targetLayersRootDir.exists()) {
                try {
                    FileUtils.deleteDirectory(targetLayersRootDir);
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Compares the current choices with Config.xml and returns true at the first difference. It
     * checks the pedestals in the order sys, obj, iny, ent, then every solution with its plugins.
     * An item with no cache entry counts as changed only if something is chosen for it now.
     */
    protected boolean ifModify() {
        File cacheFile = new File(getTempFileDir(), "Config.xml");
        Map<String, Element> Pedestals_Cache = new HashMap<>();
        Map<String, Element> Solutions_Cache = new HashMap<>();
        // Pedestal entries are keyed by their element text, which is the layer id; solutions are
        // keyed by their id attribute. A read or parse failure is logged, and the maps are kept as
        // far as they were filled.
        if (cacheFile.exists())
            try {
                Document document = FileUtils.readFileToDocument(cacheFile);
                Element Root = document.getRootElement();
                List<Element> Pedestals = Root.element("Pedestals").elements("Pedestal");
                List<Element> Solutions = Root.element("Solutions").elements("Solution");
                Pedestals_Cache = Pedestals.stream().collect(Collectors.toMap(p -> p.getText(), p -> p));
                Solutions_Cache = Solutions.stream().collect(Collectors.toMap(s -> s.attributeValue("id"), s -> s));
            } catch (Exception e) {
                log.error("读取层链缓存文件异常:" + cacheFile.getAbsolutePath(), e);
            }

        PedestalLayerInfo pedestalLayerInfo = pedestalInfos.get("sys");
        // A layer that is chosen but not cached counts as changed. A cached layer must match the
        // cached isOnline, targetVersion and downloadUrl. A missing isOnline attribute reads as
        // false through Boolean.valueOf.
        if (pedestalLayerInfo != null && !Pedestals_Cache.containsKey("sys")) {
            if (pedestalLayerInfo.isOnline() != null)
                return true;
        } else {
            Element cache = Pedestals_Cache.get("sys");
            if (cache != null) {
                String isOnline = cache.attributeValue("isOnline");
                if (!Objects.equals(pedestalLayerInfo.isOnline(), Boolean.valueOf(isOnline))
                        || !Objects.equals(pedestalLayerInfo.getTargetVersion(), cache.attributeValue("targetVersion"))
                        || !(Objects.equals(pedestalLayerInfo.getDownloadUrl(), cache.attributeValue("downloadUrl")))) {
                    return true;
                }
            }
        }

        // obj, iny and ent below repeat the same comparison as sys.
        pedestalLayerInfo = pedestalInfos.get("obj");
        if (pedestalLayerInfo != null && !Pedestals_Cache.containsKey("obj")) {
            if (pedestalLayerInfo.isOnline() != null)
                return true;
        } else {
            Element cache = Pedestals_Cache.get("obj");
            if (cache != null) {
                String isOnline = cache.attributeValue("isOnline");
                if (!Objects.equals(pedestalLayerInfo.isOnline(), Boolean.valueOf(isOnline))
                        || !Objects.equals(pedestalLayerInfo.getTargetVersion(), cache.attributeValue("targetVersion"))
                        || !(Objects.equals(pedestalLayerInfo.getDownloadUrl(), cache.attributeValue("downloadUrl")))) {
                    return true;
                }
            }
        }


        pedestalLayerInfo = pedestalInfos.get("iny");
        if (pedestalLayerInfo != null && !Pedestals_Cache.containsKey("iny")) {
            if (pedestalLayerInfo.isOnline() != null)
                return true;
        } else {
            Element cache = Pedestals_Cache.get("iny");
            if (cache != null) {
                String isOnline = cache.attributeValue("isOnline");
                if (!Objects.equals(pedestalLayerInfo.isOnline(), Boolean.valueOf(isOnline))
                        || !Objects.equals(pedestalLayerInfo.getTargetVersion(), cache.attributeValue("targetVersion"))
                        || !(Objects.equals(pedestalLayerInfo.getDownloadUrl(), cache.attributeValue("downloadUrl")))) {
                    return true;
                }
            }
        }

        pedestalLayerInfo = pedestalInfos.get("ent");
        if (pedestalLayerInfo != null && !Pedestals_Cache.containsKey("ent")) {
            if (pedestalLayerInfo.isOnline() != null)
                return true;
        } else {
            Element cache = Pedestals_Cache.get("ent");
            if (cache != null) {
                String isOnline = cache.attributeValue("isOnline");
                if (!Objects.equals(pedestalLayerInfo.isOnline(), Boolean.valueOf(isOnline))
                        || !Objects.equals(pedestalLayerInfo.getTargetVersion(), cache.attributeValue("targetVersion"))
                        || !(Objects.equals(pedestalLayerInfo.getDownloadUrl(), cache.attributeValue("downloadUrl")))) {
                    return true;
                }
            }
        }

        for (String solutionId : solutionInfos.keySet()) {
            SolutionLayerInfo solutionLayerInfo = solutionInfos.get(solutionId);
            // A solution with no cache entry counts as changed if it or any of its plugins is
            // chosen.
            if (!Solutions_Cache.containsKey(solutionId)) {
                if (solutionLayerInfo.isOnline() != null)
                    return true;
                if (solutionLayerInfo.getPluginInfos().stream().filter((s) -> s.isOnline() != null).findAny()
                        .isPresent()) {
                    return true;
                }
                continue;
            }
            Element cache = Solutions_Cache.get(solutionId);
            String isOnline = cache.attributeValue("isOnline");
            // A cached solution must match the cached isOnline, targetVersion and appUserId.
            if (!Objects.equals(solutionLayerInfo.isOnline(), Boolean.valueOf(isOnline))
                    || !Objects.equals(solutionLayerInfo.getTargetVersion(), cache.attributeValue("targetVersion"))
                    || !Objects.equals(solutionLayerInfo.getAppUserId(), cache.attributeValue("appUserId"))) {
                return true;
            }

            // Each plugin is then compared with its Plugin element on isOnline, targetVersion and
            // downloadPluginId. A plugin with no cache entry and no choice does not count as a
            // change.
            List<Element> elements = cache.element("Plugins").elements("Plugin");
            Map<String, Element> plugins_Cache =
                    elements.stream().collect(Collectors.toMap(p -> p.attributeValue("id"), p -> p));
            List<SolutionPluginInfo> pluginInfos = solutionLayerInfo.getPluginInfos();
            for (SolutionPluginInfo pluginInfo : pluginInfos) {
                if (!plugins_Cache.containsKey(pluginInfo.getPluginId())) {
                    if (pluginInfo.isOnline() == null) {
                        continue;
                    }
                    return true;
                }
                cache = plugins_Cache.get(pluginInfo.getPluginId());
                if (!Objects.equals(pluginInfo.isOnline(), Boolean.valueOf(cache.attributeValue("isOnline")))
                        || !Objects.equals(pluginInfo.getTargetVersion(), cache.attributeValue("targetVersion"))
                        || !Objects.equals(pluginInfo.getDownloadPluginId(),
                                cache.attributeValue("downloadPluginId"))) {
                    return true;
                }
            }
        }
        // Reached only when every loaded item matches the cache.
        return false;
    }

    /**
     * Background half of opening. It reads the cache and rebuilds both info maps, restoring cached
     * choices where file signatures still match. It then posts the table and tree build to the UI
     * thread and asks the market for newer versions, logging any failure instead of throwing.
     */
    private void findInLocalFileCache() {
        File cacheFile = new File(getTempFileDir(), "Config.xml");

        Map<String, Element> Pedestals_Cache = new HashMap<>();
        Map<String, Element> Solutions_Cache = new HashMap<>();

        if (cacheFile.exists())
            try {
                Document document = FileUtils.readFileToDocument(cacheFile);
                Element Root = document.getRootElement();
                List<Element> Pedestals = Root.element("Pedestals").elements("Pedestal");
                List<Element> Solutions = Root.element("Solutions").elements("Solution");
                Pedestals_Cache = Pedestals.stream().collect(Collectors.toMap(p -> p.getText(), p -> p));
                Solutions_Cache = Solutions.stream().collect(Collectors.toMap(s -> s.attributeValue("id"), s -> s));
            } catch (Exception e) {
                log.error("读取层链缓存文件异常:" + cacheFile.getAbsolutePath(), e);
            }

        loadPedestal(Pedestals_Cache);
        loadSolution(Solutions_Cache);

        // The views are built before the market check, so the user sees the local state at once.
        Display.getDefault().asyncExec(() -> {
            if (!shell.isDisposed()) {
                buildTable();
                buildTree();
                updateInfoRefresh();
            }
        });
        try {
            // Runs on the loading thread after the views were posted. The final asyncExec in
            // createContent refreshes the summary once this returns.
            MarketOnlineVersion.checVersionNew(solutionInfos);
        } catch (Exception e) {
            log.error("加载可升级版本时出现异常", e);
        }
    }

    /**
     * Empties both maps and reinitialises LayerUpgradeHelper. It then deletes the cache folder on
     * a separate thread and drops the shared instance, so the next getInstance starts over.
     */
    protected void clearCache() {
        pedestalInfos = new HashMap<>();
        solutionInfos = new HashMap<>();
        LayerUpgradeHelper.getInstance().initLayer();
        new Thread(() -> {
            File tempFileDir = getTempFileDir();
            if (tempFileDir.exists()) {
                try {
                    FileUtils.deleteDirectory(tempFileDir);
                } catch (IOException e) {
                    log.error("清理缓存目录时出现异常", e);
                }
            }
        }).start();
        layerChainPage = null;
    }

    /**
     * Rewrites Config.xml from scratch with chosen items only. Each Pedestal element holds the
     * layer id as text plus isOnline, targetVersion, downloadUrl and signature. A Solution is
     * written when it or any of its plugins is chosen, with a Plugins child listing only the
     * chosen plugins. Write errors are logged, not thrown.
     */
    protected void updateCache() {
        File cacheFile = new File(getTempFileDir(), "Config.xml");
        try {
            if (!cacheFile.exists()) {
                cacheFile.getParentFile().mkdirs();
                cacheFile.createNewFile();
            }
            Document document = DocumentHelper.createDocument();
            Element Cache = document.addElement("Cache");
            Element Pedestals = Cache.addElement("Pedestals");
            Element Solutions = Cache.addElement("Solutions");
            for (String layer : pedestalInfos.keySet()) {
                PedestalLayerInfo pedestalLayerInfo = pedestalInfos.get(layer);
                if (pedestalLayerInfo.isOnline() != null) {
                    String targetVersion = pedestalLayerInfo.getTargetVersion();
                    String downloadUrl = pedestalLayerInfo.getDownloadUrl();
                    Element Pedestal = Pedestals.addElement("Pedestal");
                    Pedestal.setText(layer);
                    Pedestal.addAttribute("isOnline", pedestalLayerInfo.isOnline().toString());
                    Pedestal.addAttribute("targetVersion", targetVersion);
                    Pedestal.addAttribute("downloadUrl", downloadUrl);
                    // The signature is the base file's MD5. Loading restores this entry only while
                    // that MD5 still matches, so a replaced base file discards old choices.
                    Pedestal.addAttribute("signature", pedestalLayerInfo.getSignature());
                }
            }

            for (String layer : solutionInfos.keySet()) {
                SolutionLayerInfo solutionLayerInfo = solutionInfos.get(layer);
                if (solutionLayerInfo.isOnline() != null
                        || solutionLayerInfo.getPluginInfos().stream().filter(p -> p.isOnline() != null).findAny()
                                .isPresent()) {
                    String targetVersion = solutionLayerInfo.getTargetVersion();
                    String appUserId = solutionLayerInfo.getAppUserId();
                    Element Solution = Solutions.addElement("Solution");
                    Solution.addAttribute("id", layer);
                    // isOnline is left out when only plugins are chosen. loadSolution reads that
                    // back as no choice for the solution itself.
                    if (solutionLayerInfo.isOnline() != null)
                        Solution.addAttribute("isOnline", solutionLayerInfo.isOnline().toString());
                    Solution.addAttribute("targetVersion", targetVersion);
                    Solution.addAttribute("appUserId", appUserId);
                    Solution.addAttribute("signature", solutionLayerInfo.getSignature());
                    List<SolutionPluginInfo> pluginInfos = solutionLayerInfo.getPluginInfos();
                    Element Plugins = Solution.addElement("Plugins");
                    for (SolutionPluginInfo pluginInfo : pluginInfos) {
                        if (pluginInfo.isOnline() == null)
                            continue;
                        Element Plugin = Plugins.addElement("Plugin");
                        Plugin.addAttribute("id", pluginInfo.getPluginId());
                        Plugin.addAttribute("isOnline", pluginInfo.isOnline().toString());
                        Plugin.addAttribute("targetVersion", pluginInfo.getTargetVersion());
                        Plugin.addAttribute("downloadPluginId", pluginInfo.getDownloadPluginId());
                        Plugin.addAttribute("signature", pluginInfo.getSignature());
                    }
                }
            }
            FileUtils.writeDocumentToFile(cacheFile, document);
        } catch (IOException e) {
            log.error("重置层链缓存文件异常", e);
        }
    }

    /**
     * Copies the cached choice onto a pedestal. Callers invoke it only after the signature has
     * matched.
     */
    private void loadPedestalByCache(PedestalLayerInfo layerInfo, Element cache) {
        String isOnline = cache.attributeValue("isOnline");
        layerInfo.setOnline(Boolean.valueOf(isOnline));
        layerInfo.setTargetVersion(cache.attributeValue("targetVersion"));
        layerInfo.setDownloadUrl(cache.attributeValue("downloadUrl"));
    }

    /**
     * Returns the MD5 hex of the base file, or an empty string when the file is missing, is not a
     * regular file or cannot be read.
     */
    private String getMd5Sign(File file) {
        if (file.exists() && file.isFile()) {
            return generateFileSign(file);
        }
        return "";
    }

    private String generateFileSign(File file) {
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));) {
            return DigestUtils.md5DigestAsHex(input);
        } catch (Exception e) {
            log.error(String.format("文件签名错误：%s", file.getAbsolutePath()), e);
            return "";
        }
    }

    /**
     * Rebuilds pedestalInfos as the chain sys, obj, iny, ent, linking each layer to the one below
     * through setLowerLayerInfo. Loading stops at the first layer LayerUpgradeHelper does not
     * define. With no iny definition, only sys and obj are loaded and ent is never looked up.
     */
    public void loadPedestal(Map<String, Element> pedestals_Cache) {
        pedestalInfos = new HashMap<>();
        LayerDefination sysLayer = LayerUpgradeHelper.getInstance().getLayerDefination("sys");
        if (sysLayer == null)
            return;
        PedestalLayerInfo layerInfo = new PedestalLayerInfo();
        layerInfo.setLayerId("sys");
        layerInfo.setLayerName("系统层(sys)");
        layerInfo.setLabel(sysLayer.getLayerLabel());
        layerInfo.setNamespace(sysLayer.getLayerNamespace());
        layerInfo.setCurrentVersion(sysLayer.getLayerVersion());
        layerInfo.setDeploymentMode(sysLayer.getDeploymentMode());
        String md5Sign = getMd5Sign(layerInfo.getBaseFile());
        layerInfo.setSignature(md5Sign);
        // Cached choices apply only when the cached signature equals the current file's MD5.
        if (pedestals_Cache.containsKey("sys")) {
            Element pedestal_Cache = pedestals_Cache.get("sys");
            if (md5Sign.equals(pedestal_Cache.attributeValue("signature"))) {
                loadPedestalByCache(layerInfo, pedestal_Cache);
            }
        }
        pedestalInfos.put("sys", layerInfo);
        LayerDefination objLayer = LayerUpgradeHelper.getInstance().getLayerDefination("obj");
        if (objLayer == null)
            return;
        layerInfo = new PedestalLayerInfo();
        layerInfo.setLayerId("obj");
        layerInfo.setLayerName("对象层(obj)");
        layerInfo.setLabel(objLayer.getLayerLabel());
        layerInfo.setNamespace(objLayer.getLayerNamespace());
        layerInfo.setCurrentVersion(objLayer.getLayerVersion());
        layerInfo.setDeploymentMode(objLayer.getDeploymentMode());
        layerInfo.setLowerLayerInfo(pedestalInfos.get("sys"));
        md5Sign = getMd5Sign(layerInfo.getBaseFile());
        layerInfo.setSignature(md5Sign);
        if (pedestals_Cache.containsKey("obj")) {
            Element pedestal_Cache = pedestals_Cache.get("obj");
            if (md5Sign.equals(pedestal_Cache.attributeValue("signature"))) {
                loadPedestalByCache(layerInfo, pedestal_Cache);
            }
        }
        pedestalInfos.put("obj", layerInfo);

        LayerDefination inyLayer = LayerUpgradeHelper.getInstance().getLayerDefination("iny");
        if (inyLayer == null)
            return;
        layerInfo = new PedestalLayerInfo();
        layerInfo.setLayerId("iny");
        layerInfo.setLayerName("行业层(iny)");
        layerInfo.setLabel(inyLayer.getLayerLabel());
        layerInfo.setNamespace(inyLayer.getLayerNamespace());
        layerInfo.setCurrentVersion(inyLayer.getLayerVersion());
        layerInfo.setDeploymentMode(inyLayer.getDeploymentMode());
        layerInfo.setLowerLayerInfo(pedestalInfos.get("obj"));
        md5Sign = getMd5Sign(layerInfo.getBaseFile());
        layerInfo.setSignature(md5Sign);
        if (pedestals_Cache.containsKey("iny")) {
            Element pedestal_Cache = pedestals_Cache.get("iny");
            if (md5Sign.equals(pedestal_Cache.attributeValue("signature"))) {
                loadPedestalByCache(layerInfo, pedestal_Cache);
            }
        }
        pedestalInfos.put("iny", layerInfo);

        LayerDefination entLayer = LayerUpgradeHelper.getInstance().getLayerDefination("ent");
        if (entLayer == null)
            return;
        layerInfo = new PedestalLayerInfo();
        layerInfo.setLayerId("ent");
        layerInfo.setLayerName("企业层(ent)");
        layerInfo.setLabel(entLayer.getLayerLabel());
        layerInfo.setNamespace(entLayer.getLayerNamespace());
        layerInfo.setCurrentVersion(entLayer.getLayerVersion());
        layerInfo.setDeploymentMode(entLayer.getDeploymentMode());
        layerInfo.setLowerLayerInfo(pedestalInfos.get("iny"));
        md5Sign = getMd5Sign(layerInfo.getBaseFile());
        layerInfo.setSignature(md5Sign);
        if (pedestals_Cache.containsKey("ent")) {
            Element pedestal_Cache = pedestals_Cache.get("ent");
            if (md5Sign.equals(pedestal_Cache.attributeValue("signature"))) {
                loadPedestalByCache(layerInfo, pedestal_Cache);
            }
        }
        pedestalInfos.put("ent", layerInfo);
    }

    /**
     * Rows appear in chain order sys, obj, iny, ent, whatever the map order. removeAll first
     * disposes the old rows, which the infos may still reference.
     */
    private void buildTable() {
        pedestal.removeAll();
        if (pedestalInfos == null) {
            return;
        }
        // 创建一个TableItem
        doBuildTable("sys");
        doBuildTable("obj");
        doBuildTable("iny");
        doBuildTable("ent");
    }

    /**
     * Skips layers that are absent or hidden by the filters. It then creates a row, tags it with
     * the layer id and binds it to the info, so later updateBindItem calls repaint this row.
     */
    private void doBuildTable(String layerName) {
        if (!pedestalInfos.containsKey(layerName)) {
            return;
        }
        PedestalLayerInfo pedestalInfo = pedestalInfos.get(layerName);
        if (showBinaryOnly.getSelection() && pedestalInfo.getDeploymentMode().equals(LayerDeploymentMode.Source)) {
            return;
        }
        if (showUpgradeOnly.getSelection() && pedestalInfo.isOnline() == null) {
            return;
        }
        TableItem tableItem = new TableItem(pedestal, SWT.NONE);
        tableItem.setText(0, pedestalInfo.getLayerName());
        tableItem.setText(1, pedestalInfo.getNamespace());
        tableItem.setText(2, pedestalInfo.getLabel());
        tableItem.setText(3,
                pedestalInfo.getDeploymentMode().equals(LayerDeploymentMode.Package) ? "二进制" : "源码");
        tableItem.setText(4, pedestalInfo.getCurrentVersion());
        tableItem.setText(5, pedestalInfo.getTargetVersion() == null ? "" : pedestalInfo.getTargetVersion());
        tableItem.setText(6,
                pedestalInfo.isOnline() == null ? "" : (pedestalInfo.isOnline().booleanValue() ? "在线" : "离线"));
        // 关联底座层名称
        tableItem.setData("LayerName", layerName);
        pedestalInfo.setBindItem(tableItem);
        pedestalInfo.updateBindItem();
    }

    /**
     * Rebuilds solutionInfos keyed by solution name and attaches each solution's plugins by
     * matching their solution name. Cached plugin choices are considered only when the solution's
     * own signature matched, because the plugin cache map is filled only then. Each plugin must
     * then match its own signature as well.
     */
    public void loadSolution(Map<String, Element> solutions_Cache) {
        solutionInfos = new HashMap<>();
        List<SolutionDefinition> solutionDefinitions = LayerUpgradeHelper.getInstance().getSolutionDefinitions();
        List<SolutionPluginDefinition> solutionPluginDefinitions =
                LayerUpgradeHelper.getInstance().getSolutionPluginDefinitions();
        for (SolutionDefinition solutionDefinition : solutionDefinitions) {
            SolutionLayerInfo solutionInfo = new SolutionLayerInfo();
            solutionInfo.setSolutionId(solutionDefinition.getSolutionName());
            if (StringUtils.isNotBlank(solutionDefinition.getSolutionLabel())) {
                solutionInfo.setSolutionName(solutionDefinition.getSolutionLabel());
            }
            solutionInfo.setCurrentVersion(solutionDefinition.getSolutionVersion());
            solutionInfo.setDeploymentMode(solutionDefinition.getDeploymentMode());
            solutionInfo.setFrameworkVersion(solutionDefinition.getFrameworkVersion());
            String md5Sign = getMd5Sign(solutionInfo.getBaseFile());
            solutionInfo.setSignature(md5Sign);
            Map<String, Element> plugins_Cache = new HashMap<>();
            if (solutions_Cache.containsKey(solutionDefinition.getSolutionName())) {
                Element cache = solutions_Cache.get(solutionDefinition.getSolutionName());
                if (md5Sign.equals(cache.attributeValue("signature"))) {
                    String isOnline = cache.attributeValue("isOnline");
                    // A solution saved with only plugin choices has no isOnline attribute and
                    // stays unchosen here.
                    if (isOnline != null)
                        solutionInfo.setOnline(Boolean.valueOf(isOnline));
                    solutionInfo.setTargetVersion(cache.attributeValue("targetVersion"));
                    solutionInfo.setAppUserId(cache.attributeValue("appUserId"));
                    List<Element> elements = cache.element("Plugins").elements("Plugin");
                    plugins_Cache = elements.stream().collect(Collectors.toMap(p -> p.attributeValue("id"), p -> p));
                }
            }
            for (SolutionPluginDefinition solutionPlugin : solutionPluginDefinitions) {
                if (!solutionPlugin.getSolutionName().equals(solutionDefinition.getSolutionName())) {
                    continue;
                }
                // The plugin info receives its solution info on construction. getSolutionLayerInfo
                // reads it back elsewhere in this class.
                SolutionPluginInfo pluginInfo = new SolutionPluginInfo(solutionInfo);
                pluginInfo.setPluginId(solutionPlugin.getName());
                if (StringUtils.isNotBlank(solutionPlugin.getLabel())) {
                    pluginInfo.setPluginName(solutionPlugin.getLabel());
                }
                pluginInfo.setCurrentVersion(solutionPlugin.getVersion());
                pluginInfo.setDeploymentMode(solutionPlugin.getDeploymentMode());
                md5Sign = getMd5Sign(pluginInfo.getBaseFile());
                pluginInfo.setSignature(md5Sign);
                if (plugins_Cache.containsKey(solutionPlugin.getName())) {
                    Element cache = plugins_Cache.get(solutionPlugin.getName());
                    if (md5Sign.equals(cache.attributeValue("signature"))) {
                        String isOnline = cache.attributeValue("isOnline");
                        pluginInfo.setOnline(Boolean.valueOf(isOnline));
                        pluginInfo.setTargetVersion(cache.attributeValue("targetVersion"));
                        pluginInfo.setDownloadPluginId(cache.attributeValue("downloadPluginId"));
                    }
                }
            }

            SolutionExtensionDefinition solutionExtension = LayerUpgradeHelper.getInstance()
                    .getSolutionExtensionDefinition(solutionDefinition.getSolutionName());
            if (solutionExtension != null) {
                SolutionExtInfo solutionExtInfo = new SolutionExtInfo(solutionInfo);
                solutionExtInfo.setCurrentVersion(solutionExtension.getExtensionVersion());
                solutionExtInfo.setDeploymentMode(solutionExtension.getDeploymentMode());
            }
            solutionInfos.put(solutionDefinition.getSolutionName(), solutionInfo);
        }

    }

    /**
     * Rebuilds the tree from solutionInfos in map order. A solution is hidden when binary-only is
     * on and it is Source, or when upgrade-only is on and neither it nor any plugin is chosen.
     * Because && binds tighter than ||, the condition groups that way.
     */
    private void buildTree() {
        tree.removeAll();
        if (solutionInfos == null) {
            return;
        }
        for (String solutionName : solutionInfos.keySet()) {
            SolutionLayerInfo solutionLayerInfo = solutionInfos.get(solutionName);
            List<SolutionPluginInfo> pluginInfos = solutionLayerInfo.getPluginInfos();
            if ((showBinaryOnly.getSelection()
                    && solutionLayerInfo.getDeploymentMode().equals(SolutionDeploymentMode.Source))
                    || (showUpgradeOnly.getSelection() && solutionLayerInfo.isOnline() == null)
                            && !pluginInfos.stream().filter(p -> p.isOnline() != null).findFirst().isPresent()) {
                continue;
            }
            TreeItem solutionItem = new TreeItem(tree, SWT.NONE);
            solutionLayerInfo.setBindItem(solutionItem);
            solutionItem.setImage(Images.getIcon("Lyr.png"));
            solutionItem.setData("type", "app");
            solutionLayerInfo.updateBindItem();

            // Plugins are filtered on their own, so a shown solution may list only some of its
            // plugins.
            for (SolutionPluginInfo pluginInfo : pluginInfos) {
                if ((showBinaryOnly.getSelection()
                        && pluginInfo.getDeploymentMode().equals(SolutionPluginDeploymentMode.Source))
                        || (showUpgradeOnly.getSelection() && pluginInfo.isOnline() == null)) {
                    continue;
                }
                TreeItem pluginItem = new TreeItem(solutionItem, SWT.NONE);
                pluginItem.setImage(Images.getIcon("Plg.png"));
                pluginItem.setData("type", "plg");
                pluginInfo.setBindItem(pluginItem);
                pluginInfo.updateBindItem();
            }

            SolutionExtInfo extInfo = solutionLayerInfo.getExtInfo();
            if (extInfo != null) {
                // The extension row shows only with upgrade-only off; with binary-only on, it also
                // needs a mode other than Source. It has no info object, so its texts are written
                // here directly.
                if ((!showBinaryOnly.getSelection()
                        || !extInfo.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Source))
                        && !showUpgradeOnly.getSelection()) {
                    TreeItem extItem = new TreeItem(solutionItem, SWT.NONE);
                    extItem.setImage(Images.getIcon("Ext.png"));
                    extItem.setText(0, "应用扩展");
                    extItem.setText(1,
                            extInfo.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Package) ? "二进制"
                                    : "源码");
                    extItem.setText(2, extInfo.getCurrentVersion());
                    extItem.setText(3, extInfo.getTargetVersion() == null ? "" : extInfo.getTargetVersion());
                    extItem.setData("type", "ext");
                }
            }
        }
        // A second pass runs after all children exist, because expanding needs child items.
        // Solutions hidden this time still hold items disposed by removeAll, which is why disposed
        // items are skipped.
        for (String solutionName : solutionInfos.keySet()) {
            SolutionLayerInfo solutionLayerInfo = solutionInfos.get(solutionName);
            if (solutionLayerInfo.getBindItem() != null && !solutionLayerInfo.getBindItem().isDisposed()) {
                solutionLayerInfo.getBindItem().setExpanded(true);
                solutionLayerInfo.updateBindItem();
            }
        }
    }

    /**
     * Opens the market version dialog for a Package-mode pedestal row. Source rows are ignored,
     * and a failed market connection shows an error instead.
     */
    void selectOnlineFile(TableItem item) {
        String layerName = (String) item.getData("LayerName");
        PedestalLayerInfo pedestalLayerInfo = pedestalInfos.get(layerName);
        if (pedestalLayerInfo.getDeploymentMode().equals(LayerDeploymentMode.Source)) {
            return;
        }
        if (isConnect()) {
            MarketOnlineVersion marketOnline = new MarketOnlineVersion(pedestalLayerInfo);
            marketOnline.open();
            // The summary is refreshed after open returns, so it reflects whatever version the
            // dialog set.
            updateInfoRefresh();
        } else {
            MessageDialog.openError(shell, "提示", "应用市场账号信息未设置或设置错误，无法进行在线安装");
        }
    }

    /**
     * Tree variant. An app row opens the dialog for that solution and passes the obj pedestal
     * along. A plg row finds its solution through the parent item's id. ext rows and any other
     * type do nothing.
     */
    void selectOnlineFile(TreeItem treeItem) {
        String type = (String) treeItem.getData("type");
        if (type.equals("app")) {
            SolutionLayerInfo solutionInfo = solutionInfos.get(treeItem.getData("id"));
            if (solutionInfo.getDeploymentMode().equals(SolutionDeploymentMode.Source)) {
                return;
            }
            if (!isConnect()) {
                MessageDialog.openError(shell, "提示", "应用市场账号信息未设置或设置错误，无法进行在线升级");
                return;
            }
            MarketOnlineVersion marketOnline = new MarketOnlineVersion(solutionInfo, pedestalInfos.get("obj"));
            marketOnline.open();
            updateInfoRefresh();
            return;
        } else if (type.equals("plg")) {
            String solutionName = (String) treeItem.getParentItem().getData("id");
            SolutionLayerInfo solutionInfo = solutionInfos.get(solutionName);
            SolutionPluginInfo pluginInfo = solutionInfo.getPluginInfo((String) treeItem.getData("id"));
            if (pluginInfo.getDeploymentMode().equals(SolutionPluginDeploymentMode.Source)) {
                return;
            }
            if (!isConnect()) {
                MessageDialog.openError(shell, "提示", "应用市场账号信息未设置或设置错误，无法进行在线升级");
                return;
            }
            MarketOnlineVersion marketOnline = new MarketOnlineVersion(pluginInfo);
            marketOnline.open();
            updateInfoRefresh();
        } else {
            return;
        }
    }

    /**
     * 应用市场不可达或账号校验失败时 MarketUtil.isConnect 抛出异常：按未连接处理，原因记入日志
     */
    private boolean isConnect() {
        try {
            return MarketUtil.isConnect();
        } catch (RuntimeException e) {
            log.error("应用市场连接失败", e);
            return false;
        }
    }

    /**
     * Counts, for each group, the chosen items whose target differs from the current version. With
     * four pedestals and only obj moved to a new version, the pedestal part reads 1/4. The plugin
     * total counts every plugin of every solution.
     */
    final void updateInfoRefresh() {
        long pedestalSelect = pedestalInfos.values().stream()
                .filter(p -> p.isOnline() != null && !p.getCurrentVersion().equals(p.getTargetVersion())).count();
        long solutionSelect = solutionInfos.values().stream()
                .filter(s -> s.isOnline() != null && !s.getCurrentVersion().equals(s.getTargetVersion())).count();
        List<SolutionPluginInfo> plugins =
                solutionInfos.values().stream().flatMap(s -> s.getPluginInfos().stream()).collect(Collectors.toList());
        long pluginSelect = plugins.stream()
                .filter(p -> p.isOnline() != null && !p.getCurrentVersion().equals(p.getTargetVersion())).count();
        updateInfo.setText(String.format("底座: %d/%d    应用:%d/%d    插件:%d/%d", pedestalSelect, pedestalInfos.size(),
                solutionSelect, solutionInfos.size(), pluginSelect, plugins.size()));
    }

    /**
     * Ranks each layer from sys at 1 up to ext at 7, with unknown names at 0. checkBeforeAnalysis
     * sorts the pedestals by this rank, highest first.
     */
    private int getLayerLevel(String layerName) {
        switch (layerName) {
            case "app":
                return 5;
            case "plg":
                return 6;
            case "ext":
                return 7;
            case "sys":
                return 1;
            case "obj":
                return 2;
            case "iny":
                return 3;
            case "ent":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Prepares the choices for analysis and returns error messages, empty when everything is
     * ready. It changes the infos, giving unchosen pedestals, solutions and plugins their current
     * version as target where needed. Errors cover an unchosen pedestal below a chosen one, and
     * uploaded files that are no longer on disk.
     */
    protected List<String> checkBeforeAnalysis() {
        List<String> errInfos = new ArrayList<>();
        List<PedestalLayerInfo> updateLayers = pedestalInfos.values().stream()
                .filter(p -> p.isOnline() != null && !p.getCurrentVersion().equals(p.getTargetVersion()))
                .collect(Collectors.toList());
        // When no pedestal moves to a new version, every pedestal is taken at its current version
        // as an ordinary layer.
        if (updateLayers.isEmpty()) {
            for (PedestalLayerInfo pedestalInfo : pedestalInfos.values()) {
                pedestalInfo.setOnline(true);
                pedestalInfo.setEmptyLayer(false);
                pedestalInfo.setTargetVersion(pedestalInfo.getCurrentVersion());
            }
        } else {
            // Sorted from ent down to sys. The comparator never returns 0, which causes no problem
            // because the four ids have distinct ranks.
            List<PedestalLayerInfo> layers = pedestalInfos.values().stream()
                    .sorted((p1, p2) -> getLayerLevel(p1.getLayerId()) > getLayerLevel(p2.getLayerId()) ? -1 : 1)
                    .collect(Collectors.toList());
            // 检测底座，补齐空层
            boolean flag = false;
            // Walking downward, unchosen layers above the highest chosen one become empty layers
            // at their current version. An unchosen layer below a chosen one is an error. For
            // example, if only obj is chosen, ent and iny become empty layers and sys gets an
            // error.
            for (PedestalLayerInfo layer : layers) {
                if (layer.isOnline() != null) {
                    flag = true;
                    continue;
                } else {
                    if (!flag) {
                        layer.setOnline(true);
                        layer.setEmptyLayer(true);
                        layer.setTargetVersion(layer.getCurrentVersion());
                    } else {
                        errInfos.add(String.format("请选择底座【%s】的升级版本", layer.getLayerId()));
                    }
                }
            }
            // Every unchosen Package-mode solution and plugin is pinned to its current version
            // from the market side.
            for (SolutionLayerInfo layerInfo : solutionInfos.values()) {
                if (layerInfo.isOnline() == null
                        && layerInfo.getDeploymentMode().equals(SolutionDeploymentMode.Package)) {
                    layerInfo.setOnline(true);
                    layerInfo.setTargetVersion(layerInfo.getCurrentVersion());
                }
                List<SolutionPluginInfo> pluginInfos = layerInfo.getPluginInfos();
                for (SolutionPluginInfo pluginInfo : pluginInfos) {
                    if (pluginInfo.isOnline() == null
                            && pluginInfo.getDeploymentMode().equals(SolutionPluginDeploymentMode.Package)) {
                        pluginInfo.setOnline(true);
                        pluginInfo.setTargetVersion(pluginInfo.getCurrentVersion());
                    }
                }
            }
        }
        // 检测是否源包被删除
        for (PedestalLayerInfo pedestalInfo : pedestalInfos.values()) {
            // An uploaded pedestal file (isOnline false) must still exist at its update path.
            if (pedestalInfo.isOnline() != null && !pedestalInfo.isOnline()
                    && !pedestalInfo.getUpdateFile(pedestalInfo.getTargetVersion()).exists()) {
                errInfos.add(String.format("底座【%s】升级文件已丢失，请重新上传", pedestalInfo.getLayerId()));
            }
        }

        for (SolutionLayerInfo layerInfo : solutionInfos.values()) {
            List<SolutionPluginInfo> pluginInfos = layerInfo.getPluginInfos();
            // A chosen solution pins its unchosen Package-mode plugins at their current version.
            // It reports an error only when it relies on an uploaded file that is gone.
            if (layerInfo.isOnline() != null) {
                List<SolutionPluginInfo> solutionPluginInfos =
                        pluginInfos.stream().filter((p) -> p.getDeploymentMode().equals(SolutionPluginDeploymentMode.Package)
                                && p.isOnline() == null).collect(Collectors.toList());
                for (SolutionPluginInfo solutionPluginInfo : solutionPluginInfos) {
                    solutionPluginInfo.setTargetVersion(solutionPluginInfo.getCurrentVersion());
                    solutionPluginInfo.setOnline(true);
                }
                if (layerInfo.isOnline() != null && layerInfo.isOnline()
                        || layerInfo.getUpdateFile(layerInfo.getTargetVersion()).exists()) {} else {
                    errInfos.add(String.format("应用【%s】升级文件已丢失，请重新上传", layerInfo.getSolutionName()));
                }
            } else {
                // An unchosen solution with any chosen plugin is itself chosen at its current
                // version, so the plugin's solution is part of the target.
                Optional<SolutionPluginInfo> findFirst =
                        pluginInfos.stream().filter((p) -> p.isOnline() != null).findFirst();
                if (findFirst.isPresent()) {
                    SolutionPluginInfo solutionPluginInfo = findFirst.get();
                    SolutionLayerInfo solutionLayerInfo = solutionPluginInfo.getSolutionLayerInfo();
                    solutionLayerInfo.setOnline(true);
                    solutionLayerInfo.setTargetVersion(solutionLayerInfo.getCurrentVersion());
                }
            }
        }
        // Lost uploaded plugin files are reported by plugin name.
        List<SolutionPluginInfo> pluginInfos =
                solutionInfos.values().stream().flatMap((solutionInfo) -> solutionInfo.getPluginInfos().stream())
                        .filter(p -> p.isOnline() != null && !p.isOnline()
                                && !p.getUpdateFile(p.getTargetVersion()).exists())
                        .collect(Collectors.toList());

        for (SolutionPluginInfo pluginInfo : pluginInfos) {
            errInfos.add(String.format("插件【%s】:升级文件已丢失，请重新上传", pluginInfo.getPluginName()));
        }
        return errInfos;
    }

    /**
     * Reloads both maps with no cache, which drops every choice. It then rebuilds the views and
     * repeats the market version check on the calling thread.
     */
    protected void resetAll() {
        loadPedestal(new HashMap<>());
        buildTable();
        loadSolution(new HashMap<>());
        buildTree();
        updateInfoRefresh();
        try {
            MarketOnlineVersion.checVersionNew(solutionInfos);
        } catch (Exception e) {
            log.error("加载可升级版本时出现异常", e);
        }
    }

    /**
     * Cache folder Temp/LayerChainCache under the project base path, created on first use.
     * Config.xml is kept here.
     */
    public static File getTempFileDir() {
        File basePath = ProjectConstants.getBasePath();
        File cacheFile = new File(basePath, "Temp/LayerChainCache");
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        return cacheFile;
    }

    /**
     * Returns the live maps, so callers see and change the same infos the page uses.
     */
    protected Map<String, SolutionLayerInfo> getSolutions() {
        return this.solutionInfos;
    }

    protected Map<String, PedestalLayerInfo> getPedestals() {
        return this.pedestalInfos;
    }

    /**
     * A left click counts only when the pointer lies between the end of the first cell's icon and
     * the end of its text, with both edges included. A double click opens the selected row from
     * anywhere on it.
     */
    private void addPedestalListener() {
        rightClickMenu(pedestal, new PedestalTableMouseHandler(this));
        pedestal.addMouseListener(new MouseListener() {

            @Override
            public void mouseUp(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
                TableItem item = pedestal.getItem(new Point(e.x, e.y));
                if (item != null && e.button == 1) {
                    // The cursor position is read in display coordinates, converted to table
                    // coordinates and offset by the client area origin, so it can be compared with
                    // the item bounds.
                    Point mouseLoc = Display.getCurrent().getCursorLocation();
                    Rectangle clientArea = pedestal.getClientArea();
                    mouseLoc.x = pedestal.toControl(mouseLoc).x - clientArea.x;
                    mouseLoc.y = pedestal.toControl(mouseLoc).y - clientArea.y;
                    Rectangle iconRect = item.getImageBounds(0);
                    Rectangle textRect = item.getTextBounds(0);
                    int left = iconRect.x + iconRect.width;
                    int right = textRect.x + textRect.width;
                    if ((left <= mouseLoc.x) && (mouseLoc.x <= right)) {
                        selectOnlineFile(item);
                    }

                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                int index = pedestal.getSelectionIndex();
                if (index >= 0) {
                    selectOnlineFile(pedestal.getItem(index));
                }
            }
        });
    }

    /**
     * 右键菜单由处理器在弹出前建好：GTK 先发 MenuDetect 再发 MouseDown，右键的 MouseDown 不再交给处理器（否则刚弹出的菜单被它释放）
     */
    private void rightClickMenu(Control control, MouseAdapter handler) {
        control.addListener(SWT.MouseDown, e -> {
            if (e.button != 3) {
                handler.mouseDown(new MouseEvent(e));
            }
        });
        control.addListener(SWT.MenuDetect, e -> {
            // The event is marked as button 3, so the handler treats it as a right click.
            MouseEvent rightClick = new MouseEvent(e);
            rightClick.button = 3;
            handler.mouseDown(rightClick);
        });
    }

    /**
     * Uses the same scheme as the table, except that the text-area test excludes both edges.
     */
    private void addSolutionTreeListener() {
        rightClickMenu(tree, new TreeMouseHandler(this));
        tree.addMouseListener(new MouseListener() {

            @Override
            public void mouseUp(MouseEvent e) {}

            @Override
            public void mouseDown(MouseEvent e) {
                TreeItem item = tree.getItem(new Point(e.x, e.y));
                if (item != null && e.button == 1) {
                    Point mouseLoc = Display.getCurrent().getCursorLocation();
                    Rectangle clientArea = tree.getClientArea();
                    mouseLoc.x = tree.toControl(mouseLoc).x - clientArea.x;
                    mouseLoc.y = tree.toControl(mouseLoc).y - clientArea.y;
                    Rectangle iconRect = item.getImageBounds(0);
                    Rectangle textRect = item.getTextBounds(0);
                    int left = iconRect.x + iconRect.width;
                    int right = textRect.x + textRect.width;
                    if ((left < mouseLoc.x) && (mouseLoc.x < right)) {
                        selectOnlineFile(item);
                    }
                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                TreeItem[] selection = tree.getSelection();
                if (selection.length > 0) {
                    selectOnlineFile(selection[0]);
                }
            }
        });
    }

}
