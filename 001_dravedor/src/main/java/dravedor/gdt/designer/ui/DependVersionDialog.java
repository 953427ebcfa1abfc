/*
 * Shows, for a solution or for a plugin, the version each layer has now and the version the chosen
 * upgrade target needs. Each constructor builds the window and an empty three-column tree through
 * createContent, and looks up the target's version info only when a target version is set. It then
 * fills one row per layer and calls compare to color the rows whose two version columns differ.
 * The sys, obj, iny and ent rows take their current version from the pedestal map of
 * LayerChainPage, and the plugin form adds app and framework rows taken from the plugin's solution
 * layer. Callers then call open, which blocks until the window closes.
 */
package dravedor.gdt.designer.ui;

import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.SWTUtils;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 版本依赖界面
 *
 */
public class DependVersionDialog {

    private Shell shell;
    private Tree infoTree;

    public DependVersionDialog(SolutionLayerInfo solutionLayerInfo) {
        // Must run first, because shell and infoTree are created there and are used by every line
        // below.
        createContent();
        // With a blank target version no lookup is made, and every upgrade column stays the empty
        // string.
        JSONObject targetInfo = StringUtils.isNotBlank(solutionLayerInfo.getTargetVersion()) ?
                MarketOnlineVersion.getSolutionVersionInfo(solutionLayerInfo, solutionLayerInfo.getTargetVersion()) : null;
        String sysVersion = "",objVersion = "",inyVersion = "",entVersion = "";
        if (targetInfo != null){
            sysVersion = targetInfo.getString("sysVersion");
            objVersion = targetInfo.getString("objVersion");
            inyVersion = targetInfo.getString("inyVersion");
            entVersion = targetInfo.getString("entVersion");
        }

        shell.setText(String.format("【%s】版本依赖", solutionLayerInfo.getSolutionName()));
        // The pedestal map is keyed by layer code; each row reads its current version from the
        // entry for its own code.
        Map<String, PedestalLayerInfo> pedestals = LayerChainPage.getInstance().getPedestals();
        TreeItem sys = new TreeItem(infoTree, SWT.NONE);
        PedestalLayerInfo pedestalLayerInfo = pedestals.get("sys");
        // The cell order matches the columns made in createContent: label, current version,
        // upgrade version.
        sys.setText(new String[] { "sys(系统层)", pedestalLayerInfo.getCurrentVersion() ,sysVersion});

        TreeItem obj = new TreeItem(infoTree, SWT.NONE);
        pedestalLayerInfo = pedestals.get("obj");
        obj.setText(new String[] { "obj(对象层)", pedestalLayerInfo.getCurrentVersion(), objVersion });

        TreeItem iny = new TreeItem(infoTree, SWT.NONE);
        pedestalLayerInfo = pedestals.get("iny");
        iny.setText(new String[] { "iny(行业层)", pedestalLayerInfo.getCurrentVersion(), inyVersion });

        TreeItem ent = new TreeItem(infoTree, SWT.NONE);
        pedestalLayerInfo = pedestals.get("ent");
        ent.setText(new String[] { "ent(企业层)", pedestalLayerInfo.getCurrentVersion(), entVersion });

        compare();
    }

    public DependVersionDialog(SolutionPluginInfo pluginInfo) {
        createContent();
        shell.setText(String.format("【%s】版本依赖", pluginInfo.getPluginName()));
        // Plugins are looked up with the plugin's own target version, and the returned info also
        // supplies the app and framework versions.
        JSONObject targetInfo = StringUtils.isNotBlank(pluginInfo.getTargetVersion()) ?
                MarketOnlineVersion.getPluginVersionInfo(pluginInfo, pluginInfo.getTargetVersion()) : null;
        String sysVersion = "",objVersion = "",inyVersion = "",entVersion = "", appVersion = "", frameworkVersion = "";
        if (targetInfo != null){
            sysVersion = targetInfo.getString("sysVersion");
            objVersion = targetInfo.getString("objVersion");
            inyVersion = targetInfo.getString("inyVersion");
            entVersion = targetInfo.getString("entVersion");
            appVersion = targetInfo.getString("appVersion");
            frameworkVersion = targetInfo.getString("frameworkVersion");
        }

        Map<String, PedestalLayerInfo> pedestals = LayerChainPage.getInstance().getPedestals();
        TreeItem sys = new TreeItem(infoTree, SWT.NONE);
        PedestalLayerInfo pedestalLayerInfo = pedestals.get("sys");
        sys.setText(new String[] { "sys(系统层)", pedestalLayerInfo.getCurrentVersion(), sysVersion });

        TreeItem obj = new TreeItem(infoTree, SWT.NONE);
        pedestalLayerInfo = pedestals.get("obj");
        obj.setText(new String[] { "obj(对象层)", pedestalLayerInfo.getCurrentVersion(), objVersion });

        TreeItem iny = new TreeItem(infoTree, SWT.NONE);
        pedestalLayerInfo = pedestals.get("iny");
        iny.setText(new String[] { "iny(行业层)", pedestalLayerInfo.getCurrentVersion(), inyVersion });

        TreeItem ent = new TreeItem(infoTree, SWT.NONE);
        pedestalLayerInfo = pedestals.get("ent");
        ent.setText(new String[] { "ent(企业层)", pedestalLayerInfo.getCurrentVersion(), entVersion });

        TreeItem app = new TreeItem(infoTree, SWT.NONE);
        pedestalLayerInfo = pedestals.get("ent");
        // The app row's current version comes from the solution layer, not from a pedestal.
        app.setText(new String[]{"app(应用)", pluginInfo.getSolutionLayerInfo().getCurrentVersion(), appVersion});

        TreeItem framework = new TreeItem(infoTree, SWT.NONE);
        pedestalLayerInfo = pedestals.get("ent");
        // compare runs after every row is added, since it only scans the items that exist when it
        // is called.
        framework.setText(new String[]{"framework", pluginInfo.getSolutionLayerInfo().getFrameworkVersion(), frameworkVersion});
        compare();
    }

    private void compare() {
        // A row turns blue when its current and upgrade versions differ.
        // Without a target version the upgrade column is empty, so every row that has a current
        // version is highlighted.
        Color blue = shell.getDisplay().getSystemColor(SWT.COLOR_BLUE);
        // getItems returns only top-level items, which covers every row here because none are
        // nested.
        TreeItem[] items = infoTree.getItems();
        TreeItem[] itemsCopy = items;
        int length = items.length;
        for (int i = 0; i < length; i++) {
            TreeItem treeItem = itemsCopy[i];
            // This is an exact string comparison. A current "2.1" and an upgrade "2.3" turn blue,
            // while "2.1" and "2.1" keep the default color; "1.0" and "1.0.0" also count as
            // different.
            if (!treeItem.getText(1).equals(treeItem.getText(2))) {
                treeItem.setForeground(blue);
            }
        }
    }

    private void createContent() {
        // Display.getCurrent returns null off the UI thread, so the dialog must be built on that
        // thread.
        Display display = Display.getCurrent();

        shell = new Shell(display.getActiveShell(), SWT.MIN | SWT.CLOSE | SWT.RESIZE);

        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(390), SWTUtils.zoom(250));
        Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        Rectangle rect = shell.getBounds();
        // Centers the window on the primary monitor: a 390x250 window on a 1920x1080 monitor at
        // 0,0 lands at 765,415.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);

        Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
        // The font is released together with the window, since SWT fonts hold operating-system
        // resources.
        shell.addListener(SWT.Dispose, e -> font.dispose());

        this.infoTree = new Tree(this.shell, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.MULTI);
        FormData formData = new FormData();
        formData.left = new FormAttachment(0, 5);
        formData.right = new FormAttachment(100, -5);
        formData.top = new FormAttachment(0, 5);
        formData.bottom = new FormAttachment(100, -5);
        this.infoTree.setLayoutData(formData);

        this.infoTree.setHeaderVisible(true);
        this.infoTree.setLinesVisible(true);
        this.infoTree.setFont(font);

        // Three 120-unit columns fill 360 of the 390-unit window width; column 0 has no header
        // text.
        TreeColumn propertyColumn = new TreeColumn(this.infoTree, SWT.LEFT, 0);
        propertyColumn.setText("");
        propertyColumn.setWidth(SWTUtils.zoom(120));

        TreeColumn UpgradeBefore = new TreeColumn(this.infoTree, SWT.CENTER, 1);
        UpgradeBefore.setText("当前版本");
        UpgradeBefore.setWidth(SWTUtils.zoom(120));

        TreeColumn UpgradeAfter = new TreeColumn(this.infoTree, SWT.CENTER, 2);
        UpgradeAfter.setText("升级版本");
        UpgradeAfter.setWidth(SWTUtils.zoom(120));
    }

    /**
     * Blocks until the user closes the window, reading and dispatching events and sleeping
     * whenever none are queued.
     */
    public void open() {
        this.shell.open();
        Display display = this.shell.getDisplay();
        while (!this.shell.isDisposed())
            if (!display.readAndDispatch())
                display.sleep();
    }

}
