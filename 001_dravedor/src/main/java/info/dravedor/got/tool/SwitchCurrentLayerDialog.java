/*
 * Lets the user pick the edit scope (layer, solution, plugin and user), then switches the current
 * layer on a background thread. open() loads remembered choices from a JSON file, builds four
 * cascading read-only combos and blocks in an event loop until the shell is disposed. Picking a
 * layer runs setDef, which fills the solution list and then setPlug and setUser. Each of these
 * prefers the last remembered value when it is still offered, and otherwise takes the first item.
 * On confirm the choice is validated, copied into the static fields and saved to the history file;
 * the shell is hidden, and it is closed only once GOTPlugin.switchCurrentLayer has finished or
 * failed.
 */
package info.dravedor.got.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.plugin.GOTPlugin;
import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.util.GOTMessageDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SwitchCurrentLayerDialog extends Dialog {

    /**
     * True only after confirm passes validation; it is reset to false if the background layer
     * switch throws, so open() reports whether the switch was started and did not fail.
     */
    protected boolean result = false;
    protected Shell shell;
    /**
     * Static copies of the last confirmed layer, solution and user, written only by buttonConfirm.
     */
    public static String layer = "";
    public static String solution = "";
    public static String user;
    public Combo comboLayer;
    public Combo comboSolution;
    public Combo comboPlugin;
    public Combo comboUser;
    private static Logger log = Logger.getLogger(SwitchCurrentLayerDialog.class);

    public SwitchCurrentLayerDialog(Shell parent, int style) {
        super(parent, style);
        setText("编辑范围");
    }

    /**
     * Open the dialog.
     *
     * @return true 表示更改了参数, false 未更改参数
     */
    public boolean open() {

        // Must run before any combo is filled, because setDef, setPlug and setUser read historys
        // to choose their preselected items.
        loadHistory();

        shell = new Shell(getParent(), getStyle() | SWT.APPLICATION_MODAL);
        shell.setSize(SWTUtils.zoom(230), SWTUtils.zoom(220));
        shell.setText(getText());
        shell.setLayout(new FormLayout());


        Label labelLayer = new Label(shell, SWT.RIGHT);
        labelLayer.setText("层");
        FormData formData = new FormData();
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        formData.right = new FormAttachment(20);
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        labelLayer.setLayoutData(formData);

        comboLayer = new Combo(shell, SWT.READ_ONLY);
        formData = new FormData();
        // Each combo's top is tied to its label's top, less 2 scaled pixels. Each lower combo
        // copies comboLayer's left and right edges, and each label sits 20 scaled pixels below the
        // one above, so the four rows stay aligned.
        formData.top = new FormAttachment(labelLayer, SWTUtils.zoom(-2), SWT.TOP);
        formData.left = new FormAttachment(labelLayer, SWTUtils.zoom(6), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        comboLayer.setLayoutData(formData);
        // Changing the layer rebuilds everything under it: solutions, plugins and users.
        comboLayer.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            setDef();
        }));

        Label labelSolution = new Label(shell, SWT.RIGHT);
        labelSolution.setText("应用");
        formData = new FormData();
        formData.top = new FormAttachment(labelLayer, SWTUtils.zoom(20), SWT.BOTTOM);
        formData.right = new FormAttachment(labelLayer, 0, SWT.RIGHT);
        labelSolution.setLayoutData(formData);

        comboSolution = new Combo(shell, SWT.READ_ONLY);
        comboSolution.setEnabled(false);
        formData = new FormData();
        formData.top = new FormAttachment(labelSolution, SWTUtils.zoom(-2), SWT.TOP);
        formData.left = new FormAttachment(comboLayer, 0, SWT.LEFT);
        formData.right = new FormAttachment(comboLayer, 0, SWT.RIGHT);
        comboSolution.setLayoutData(formData);
        // A new solution can change both the plugin list (plg layer only) and the editable users,
        // so both are rebuilt in that order; setUser reads the plugin chosen by setPlug.
        comboSolution.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            setPlug();
            setUser();
        }));


        Label labelPlugin = new Label(shell, SWT.RIGHT);
        labelPlugin.setText("插件");
        formData = new FormData();
        formData.top = new FormAttachment(labelSolution, SWTUtils.zoom(20), SWT.BOTTOM);
        formData.right = new FormAttachment(labelSolution, 0, SWT.RIGHT);
        labelPlugin.setLayoutData(formData);

        comboPlugin = new Combo(shell, SWT.READ_ONLY);
        comboPlugin.setEnabled(false);
        formData = new FormData();
        formData.top = new FormAttachment(labelPlugin, SWTUtils.zoom(-2), SWT.TOP);
        formData.left = new FormAttachment(comboSolution, 0, SWT.LEFT);
        formData.right = new FormAttachment(comboSolution, 0, SWT.RIGHT);
        comboPlugin.setLayoutData(formData);
        comboPlugin.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            comboUser.removeAll();
            setUser();
        }));

        Label labelUser = new Label(shell, SWT.RIGHT);
        labelUser.setText("用户");
        formData = new FormData();
        formData.top = new FormAttachment(labelPlugin, SWTUtils.zoom(20), SWT.BOTTOM);
        formData.right = new FormAttachment(labelPlugin, 0, SWT.RIGHT);
        labelUser.setLayoutData(formData);


        comboUser = new Combo(shell, SWT.READ_ONLY);
        formData = new FormData();
        formData.top = new FormAttachment(labelUser, SWTUtils.zoom(-2), SWT.TOP);
        formData.left = new FormAttachment(comboPlugin, 0, SWT.LEFT);
        formData.right = new FormAttachment(comboPlugin, 0, SWT.RIGHT);
        comboUser.setLayoutData(formData);

        Button buttonConfirm = new Button(shell, SWT.NONE);
        buttonConfirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonConfirm));
        buttonConfirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(64), SWTUtils.zoom(26));
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        formData.right = new FormAttachment(50, SWTUtils.zoom(-10));
        buttonConfirm.setLayoutData(formData);

        Button buttonCancel = new Button(shell, SWT.NONE);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Cancel re-enables the restart button on the shared config panel and closes the
            // dialog, leaving result false.
            ConfigComposite.configComposite.button_restart.setEnabled(true);
            shell.close();
        }));
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(64), SWTUtils.zoom(26));
        formData.top = new FormAttachment(buttonConfirm, 0, SWT.TOP);
        formData.left = new FormAttachment(50, SWTUtils.zoom(12));
        buttonCancel.setLayoutData(formData);

        GOTMessageDialog.shells.add(shell);

        LayerService layerService = ObjectContainer.getInstance(LayerService.class);
        List<String> array = layerService.getCanEditLayerList();
        String[] item = array.toArray(new String[array.size()]);
        comboLayer.setItems(item);
        // When only one layer is editable it is selected for the user, and setDef is called
        // directly so the dependent combos are filled just as if it had been picked.
        if (item.length == 1) {
            comboLayer.setText(item[0]);
            setDef();
        }

        SWTUtils.showInScreenCenter(shell);
        shell.open();
        Display display = getParent().getDisplay();
        // Confirm only hides the shell, so this loop keeps running, and open() stays blocked until
        // the background switch closes the shell or cancel does.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }


    /**
     * 设置插件下拉菜单
     */
    private void setPlug() {
        // Only the plg layer uses plugins; for any other layer the plugin combo is cleared and
        // disabled.
        String text = comboLayer.getText();
        if (text.equals("plg")) {
            comboPlugin.setEnabled(true);
            comboPlugin.removeAll();
            LayerService layerService = ObjectContainer.getInstance(LayerService.class);
            // Plugins are listed for the currently selected solution and sorted, so the first-item
            // fallback is the alphabetically smallest name.
            List<String> plugs = layerService.getCanEditSolutionPluginList(comboSolution.getText())
                    .stream()
                    .sorted()
                    .collect(Collectors.toList());
            comboPlugin.setItems(plugs.toArray(new String[plugs.size()]));
            if (plugs.size() > 0) {
                // History for plugins is kept per solution: the remembered plugin is used only if
                // this layer has history, that solution has a record, and the plugin is still in
                // the list.
                if (historys.containsKey(text)) {
                    //加载最后一条历史信息
                    JSONObject lastPluginObj = historys.get(text).getLastPlugin(comboSolution.getText());
                    String lastPlugin = lastPluginObj == null ? null : lastPluginObj.getString("lastPlugin");
                    if (lastPluginObj != null && plugs.contains(lastPlugin)) {
                        comboPlugin.setText(lastPlugin);
                    } else {
                        comboPlugin.setText(plugs.get(0));
                    }
                } else {
                    comboPlugin.setText(plugs.get(0));
                }
            }
        } else {
            comboPlugin.setEnabled(false);
            comboPlugin.removeAll();
        }
    }

    /**
     * 设置用户下拉菜单
     */
    private void setUser() {
        try {
            String plg = comboPlugin.getText();
            String app = comboSolution.getText();
            // Users depend on all three selections; for layers without solutions or plugins those
            // texts are empty.
            List<String> user = LoadXmlCore.gotServices.getEditUsers(comboLayer.getText(), app, plg);
            String[] item = user.toArray(new String[user.size()]);
            comboUser.setItems(item);
            // With more than one user, the history choice applies: for plg the user remembered for
            // this solution's plugin record, otherwise the layer's last user, falling back to the
            // first item. One user is selected directly; with none the combo stays empty.
            if (item.length > 1) {
                String text = comboLayer.getText();
                if (historys.containsKey(text)) {
                    //加载最后一条历史信息
                    if (text.equals("plg")) {
                        JSONObject lastPluginObj = historys.get(text).getLastPlugin(app);
                        String lastUser = lastPluginObj == null ? null : lastPluginObj.getString("lastUser");
                        if (lastPluginObj != null && user.contains(lastUser)) {
                            comboUser.setText(lastUser);
                        } else {
                            comboUser.setText(item[0]);
                        }
                    } else {
                        String lastUser = historys.get(text).getLastUser();
                        if (user.contains(lastUser)) {
                            comboUser.setText(lastUser);
                        } else {
                            comboUser.setText(item[0]);
                        }
                    }
                } else {
                    comboUser.setText(item[0]);
                }
            } else if (item.length == 1) {
                comboUser.setText(item[0]);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void setDef() {
        try {
            // Clears users first so a layer with no solutions leaves no stale users from the
            // previous layer.
            comboUser.setItems(new String[0]);
            String text = comboLayer.getText();
            // The app branch: solutions come from the editable solution list, sorted. setPlug runs
            // too, and because the layer is not plg it clears and disables the plugin combo.
            if (text.equals("app")) {
                comboSolution.removeAll();
                comboPlugin.removeAll();
                LayerService layerService = ObjectContainer.getInstance(LayerService.class);
                List<String> array = layerService.getCanEditSolutionList().stream().sorted().collect(Collectors.toList());
                String[] item = array.toArray(new String[array.size()]);
                comboSolution.setEnabled(true);
                comboSolution.setItems(item);
                // With no solutions, setUser is skipped, so the user combo stays empty after the
                // reset above.
                if (item.length >= 1) {
                    if (historys.containsKey(text)) {
                        //加载最后一条历史信息
                        String lastSolution = historys.get(text).getLastSolution();
                        if (array.contains(lastSolution)) {
                            comboSolution.setText(lastSolution);
                        } else {
                            comboSolution.setText(item[0]);
                        }
                    } else {
                        comboSolution.setText(item[0]);
                    }

                    setPlug();
                    setUser();
                }
            } else if (text.equals("ext")) {
                comboSolution.removeAll();
                comboPlugin.removeAll();
                LayerService layerService = ObjectContainer.getInstance(LayerService.class);
                List<String> array = layerService.getCanEditExtensionList().stream().sorted().collect(Collectors.toList());
                String[] item = array.toArray(new String[array.size()]);
                comboSolution.setEnabled(true);
                comboSolution.setItems(item);
                if (item.length >= 1) {
                    if (historys.containsKey(text)) {
                        String lastSolution = historys.get(text).getLastSolution();
                        if (array.contains(lastSolution)) {
                            comboSolution.setText(lastSolution);
                        } else {
                            comboSolution.setText(item[0]);
                        }
                    } else {
                        comboSolution.setText(item[0]);
                    }
                    setUser();
                }
            } else if (text.equals("plg")) {
                comboSolution.removeAll();
                LayerService layerService = ObjectContainer.getInstance(LayerService.class);
                List<String> array = layerService.getSolutionListForSourcePlugin();
                String[] item = array.toArray(new String[array.size()]);
                comboSolution.setEnabled(true);
                comboSolution.setItems(item);
                if (item.length > 0) {
                    if (historys.containsKey(text)) {
                        String lastSolution = historys.get(text).getLastSolution();
                        if (array.contains(lastSolution)) {
                            comboSolution.setText(lastSolution);
                        } else {
                            comboSolution.setText(item[0]);
                        }
                    } else {
                        comboSolution.setText(item[0]);
                    }
                    setPlug();
                    setUser();
                }
            } else {
                comboSolution.removeAll();
                comboUser.removeAll();
                comboPlugin.removeAll();
                comboSolution.setEnabled(false);
                comboPlugin.setEnabled(false);
                List<String> user = LoadXmlCore.gotServices.getEditUsers(comboLayer.getText(), comboSolution.getText(), comboPlugin.getText());
                String[] item = user.toArray(new String[user.size()]);
                comboUser.setItems(item);
                // Same preselection rule as above: the layer's remembered last user if still
                // offered, else the first user.
                if (item.length >= 1) {
                    if (historys.containsKey(text)) {
                        String lastUser = historys.get(text).getLastUser();
                        if (user.contains(lastUser)) {
                            comboUser.setText(lastUser);
                        } else {
                            comboUser.setText(item[0]);
                        }
                    } else {
                        comboUser.setText(item[0]);
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Validates the choice, stores it, hides the dialog and performs the switch off the UI thread.
     * For example, layer plg with a blank plugin is rejected with an alert and the dialog stays
     * open.
     */
    private void buttonConfirm(SelectionEvent e) {
        String layerName = comboLayer.getText();
        final String solutionName = comboSolution.getText();
        final String solutionPluginName = comboPlugin.getText();
        final String userId = comboUser.getText();
        String text = comboLayer.getText();
        // A blank layer or user is rejected first, for every layer; the solution and plugin checks
        // below apply only to the layers that use them.
        if (StringUtils.isBlank(layerName) || StringUtils.isBlank(userId)) {
            GOTMessageDialog.alert("层或者用户不能为空");
        } else {
            if ("app".equals(layerName) && StringUtils.isBlank(solutionName)) {
                GOTMessageDialog.alert("方案不允许为空");
                return;
            }
            if ("ext".equals(layerName) && StringUtils.isBlank(solutionName)) {
                GOTMessageDialog.alert("方案不允许为空");
                return;
            }
            if ("plg".equals(layerName) && (StringUtils.isBlank(solutionName) || StringUtils.isBlank(solutionPluginName))) {
                GOTMessageDialog.alert("方案或插件不允许为空");
                return;
            }
            // Static fields and history are updated before the switch runs, so they hold the new
            // choice even if the switch later fails.
            layer = text;
            solution = comboSolution.getText();
            user = comboUser.getText();
            result = true;
            String comboLayerText = comboLayer.getText();
            // Hiding rather than closing keeps open()'s event loop alive, and the shell is
            // disposed only once the background work reports back.
            shell.setVisible(false);
            shell.setData("Visible", false);
            updateHistory();
            // The worker uses the values captured above, so later widget changes cannot affect the
            // switch it performs.
            new Thread(() -> {
                try {
                    GOTPlugin.getDefault().switchCurrentLayer(layerName, solutionName, solutionPluginName, userId);
                } catch (Exception e1) {
                    // Logging, the alert and the widget calls are moved back to the UI thread with
                    // syncExec; result is cleared before the close so open() returns false.
                    Display.getDefault().syncExec(() -> {
                        Logger.getLogger(this.getClass()).error("切换当前层时出现异常", e1);
                        GOTMessageDialog.alert(e1);
                        result = false;
                        if (!shell.isDisposed())
                            shell.close();
                    });
                    return;
                }
                Display.getDefault().syncExec(() -> {


                    String currentInfoText;
                    // Builds the status line for the config panel; for layer plg, solution S,
                    // plugin P and user u it reads "层：plg 方案：S 插件：P 用户：u", and layers without a
                    // solution show only layer and user.
                    if ("app".equals(layerName))
                        currentInfoText = "层：" + layerName + "  方案：" + solutionName + "  用户：" + userId;
                    else if ("plg".equals(layerName))
                        currentInfoText = String.format("层：%s 方案：%s 插件：%s 用户：%s", layerName, solutionName, solutionPluginName, userId);
                    else if ("ext".equals(comboLayerText))
                        currentInfoText = "层：" + layerName + " 方案：" + solutionName + " 用户：" + userId;
                    else
                        currentInfoText = "层：" + layerName + " 用户：" + userId;

                    // The config panel is static and may already be disposed, so its label and
                    // restart button are touched only while it still exists.
                    if (!ConfigComposite.configComposite.isDisposed()) {
                        ConfigComposite.configComposite.layer_label.setText(currentInfoText);
                        ConfigComposite.configComposite.button_restart.setEnabled(true);
                    }

                    // A layer-change reload dialog is shown only if some form trees are open and
                    // no exchange progress bar is currently showing, so the refresh is not started
                    // twice.
                    ProgressBarExchangeLayer reloading = ProgressBarExchangeLayer.barExchangeLayer;
                    // 视图收到本次切换的"LayerChange"通知时可能已开始重新加载
                    if (FormDataSyn.treeUis.size() > 0 && (reloading == null || reloading.shell.isDisposed())) {
                        //打开过表单时，切换层后需要刷新显示
                        GOTMessageDialog.showExchangeLayer();
                    }
                    // The guard skips close when the shell was already disposed while the switch
                    // ran.
                    if (!shell.isDisposed())
                        shell.close();
                });
            }).start();
        }
    }


    /**
     * 下面是历史信息处理数据
     */
    private java.io.File historyFile =
            new java.io.File(ProjectConstants.getBasePath(), "Temp/switchCurrentUserHistory.json");

    /**
     * One remembered selection per layer: last user, last solution, and for each solution id a
     * JSON record holding lastPlugin and lastUser.
     */
    class UserHistory {
        private String layerName;
        private String lastUser;
        private String lastSolution;
        private Map<String, JSONObject> lastPlugins = new HashMap<String, JSONObject>();

        /**
         * Rebuilds an entry from the saved file. The node must contain a lastPlugins object, which
         * getNodeJSON always writes; otherwise the loop throws and loadHistory logs the failure.
         */
        public UserHistory(JSONObject node) {
            this.layerName = node.getString("layerName");
            this.lastUser = node.getString("lastUser");
            this.lastSolution = node.getString("lastSolution");
            JSONObject lastPlugin = node.getJSONObject("lastPlugins");
            for (String appId : lastPlugin.keySet()) {
                lastPlugins.put(appId, lastPlugin.getJSONObject(appId));
            }
        }

        public UserHistory() {
        }

        public void setLayerName(String layerName) {
            this.layerName = layerName;
        }

        public void setLastUser(String lastUser) {
            this.lastUser = lastUser;
        }

        public void setLastSolution(String lastSolution) {
            this.lastSolution = lastSolution;
        }

        /**
         * Replaces any earlier record for the same solution id, so each solution keeps only its
         * latest plugin and user pair.
         */
        public void setLastPlugin(String appId, String lastPlugin, String lastUser) {
            JSONObject object = new JSONObject();
            object.put("lastPlugin", lastPlugin);
            object.put("lastUser", lastUser);
            this.lastPlugins.put(appId, object);
        }

        public String getLayerName() {
            return layerName;
        }

        public String getLastUser() {
            return lastUser;
        }

        public String getLastSolution() {
            return lastSolution;
        }

        public JSONObject getLastPlugin(String appId) {
            return lastPlugins.get(appId);
        }

        /**
         * Produces the per-layer JSON stored in the history file, the same shape the JSONObject
         * constructor reads back.
         */
        public JSONObject getNodeJSON() {
            JSONObject object = new JSONObject();
            object.put("layerName", layerName);
            object.put("lastUser", lastUser);
            object.put("lastSolution", lastSolution);
            object.put("lastPlugins", lastPlugins);
            return object;
        }
    }

    /**
     * Keyed by layer name, such as app, ext or plg. It is filled by loadHistory, changed by
     * updateHistory and read when combos are preselected.
     */
    private Map<String, UserHistory> historys = new HashMap<String, UserHistory>();

    private void loadHistory() {
        // With no file there is simply no history, and every combo falls back to its first item.
        if (!historyFile.exists()) return;
        try {
            // The file is one JSON object keyed by layer name; any read or parse error is logged,
            // and entries already added stay in historys.
            JSONObject content = JSON.parseObject(FileUtils.readFileToString(historyFile, StandardCharsets.UTF_8));
            for (String layerName : content.keySet())
                historys.put(layerName, new UserHistory(content.getJSONObject(layerName)));
            return;
        } catch (Exception e) {
            log.error("初始化用户选择历史失败", e);
        }
    }

    private void updateHistory() {
        String layerName = comboLayer.getText();
        String solutionName = comboSolution.getText();
        String solutionPluginName = comboPlugin.getText();
        String userId = comboUser.getText();

        // The layer's existing entry is updated in place, so plugin choices remembered for other
        // solutions in this layer are kept.
        UserHistory userHistory = historys.containsKey(layerName) ? historys.get(layerName) : new UserHistory();
        userHistory.setLayerName(layerName);

        // A blank solution leaves the previous remembered solution in place, and a plugin record
        // is written only when both solution and plugin are set.
        if (StringUtils.isNotBlank(solutionName)) {
            userHistory.setLastSolution(solutionName);
            if (StringUtils.isNotBlank(solutionPluginName)) {
                //插件下保留 app和plugin对应的user
                userHistory.setLastPlugin(solutionName, solutionPluginName, userId);
            }
        }
        userHistory.setLastUser(userId);
        historys.put(layerName, userHistory);
        // The whole map is written on a separate thread, replacing the file each time. The parent
        // folder is created when the file does not exist yet, and write errors are only logged.
        new Thread(() -> {
            if (!historyFile.exists())
                historyFile.getParentFile().mkdirs();
            JSONObject data = new JSONObject();
            for (String name : historys.keySet())
                data.put(name, historys.get(name).getNodeJSON());
            try {
                FileUtils.writeStringToFile(historyFile, data.toJSONString(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                log.error("保存用户选择历史失败", e);
            }
        }).start();
    }

}
