/*
 * Shows a modal SWT dialog that lists the market's online versions of a base layer
 * (PedestalLayerInfo), a solution or a plugin, and writes the chosen version back onto that info
 * object. The constructor fixes the layer type and title. open() builds columns and buttons
 * through createContent, then queues the matching build*Table method, which fetches JSON over HTTP
 * with the MarketUtil cookie and adds one row per version. The Confirm button or a double-click
 * reads the selected row's data and calls updateBindItem. Static helpers reuse the same queries
 * without a dialog, and a batch query either flags newer versions on a background thread or
 * matches versions under a progress dialog.
 */
package dravedor.gdt.designer.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.utils.MarketUtil;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.SWTUtils;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The instance fields serve only the dialog; every static method works from its arguments alone,
 * so it can be called without an instance.
 */
public class MarketOnlineVersion {
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 窗口
	 */
	private Shell shell;
	/**
	 * 版本信息列表
	 */
	private Table table;

	/**
	 * Each constructor sets only the info that its type needs, and the rest stay null. App also
	 * keeps the base layer info, because buildAppTable reads its target or current version to
	 * choose which rows to highlight.
	 */
	private PedestalLayerInfo pedestalInfo;
	private SolutionLayerInfo solutionInfo;
	private SolutionPluginInfo pluginInfo;

	/**
	 * Chooses the extra columns, the confirm listener and the table builder. Obj is the base
	 * layer, App a solution and Plugin a plugin.
	 */
	private enum LayerType {
		Obj, App, Plugin
	};

	private static Logger log = Logger.getLogger(MarketOnlineVersion.class);

	/**
	 * Set once by the constructor and never changed, so columns, listeners and rows always agree.
	 */
	private LayerType layerType;

	public MarketOnlineVersion(PedestalLayerInfo pedestalInfo) {
		this.pedestalInfo = pedestalInfo;
		this.title = pedestalInfo.getLayerName();
		this.layerType = LayerType.Obj;
	}

	/**
	 * The title is built as name(id); String.valueOf shows a null name as "null". For example,
	 * name CRM with id a1 gives CRM(a1).
	 */
	public MarketOnlineVersion(SolutionLayerInfo solutionInfo, PedestalLayerInfo pedestalLayer) {
		this.solutionInfo = solutionInfo;
		this.title = new StringBuilder(String.valueOf(solutionInfo.getSolutionName())).append("(")
				.append(solutionInfo.getSolutionId()).append(")").toString();
		this.layerType = LayerType.App;
		this.pedestalInfo = pedestalLayer;
	}

	public MarketOnlineVersion(SolutionPluginInfo pluginInfo) {
		this.pluginInfo = pluginInfo;
		// A blank plugin name leaves only the plugin id as the title, so the title has no empty
		// parentheses.
		if (StringUtils.isBlank(pluginInfo.getPluginName())) {
			this.title = pluginInfo.getPluginId();
		} else {
			this.title = new StringBuilder(String.valueOf(pluginInfo.getPluginName())).append("(")
					.append(pluginInfo.getPluginId()).append(")").toString();
		}
		this.layerType = LayerType.Plugin;
	}

	/**
	 * 打开市场线上最新版本信息
	 */
	public void open() {
		// getCurrent returns a display only on the SWT UI thread, so open must be called there or
		// the next line fails.
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(700), SWTUtils.zoom(400));
		// 设置窗口打开位置
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();

		Rectangle rect = shell.getBounds();
		// Centres the shell on the primary monitor. For example, a monitor at x 0 that is 1920
		// wide and a shell 700 wide give x = (1920 - 700) / 2 = 610.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);

		// The table and its columns must exist before the queued build method runs, because that
		// method adds items and listeners to the table.
		createContent();

		// asyncExec runs the HTTP fetch on the UI thread after open() reaches its event loop, so
		// the empty dialog is shown first. Any exception, including the RuntimeException the
		// fetchers throw on IO failure, is logged and shown in an error box.
		shell.getDisplay().asyncExec(() -> {
			try {
				if (layerType.equals(LayerType.Obj)) {
					buildPedestalTable();
				} else if (layerType.equals(LayerType.App)) {
					buildAppTable();
				} else if (layerType.equals(LayerType.Plugin)) {
					buildPluginTable();
				}
			} catch (Exception e) {
				log.error("", e);
				MessageDialog.openError(shell, "提示", e.getMessage());
			}
		});

		shell.open();
		shell.layout();
		// This local event loop keeps open() from returning until the shell is disposed. Callers
		// therefore see the info object already updated by a confirm, or unchanged after a cancel.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private void createContent() {
		table = new Table(shell, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		// The right edge stops 80 scaled pixels short of the shell, which leaves the strip where
		// the two buttons sit.
		formData.right = new FormAttachment(100, SWTUtils.zoom(-80));
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		table.setLayoutData(formData);
		TableColumn clmVersion = new TableColumn(table, SWT.NONE);
		clmVersion.setText("版本号");
		clmVersion.setWidth(SWTUtils.zoom(80));
		TableColumn clmDate = new TableColumn(table, SWT.NONE);
		clmDate.setText("版本日期");
		clmDate.setWidth(SWTUtils.zoom(100));
		// The column order must match the text arrays in the build methods: Obj has 3 columns, App
		// and Plugin have 5. The description is always last, and the tooltip listener depends on
		// that.
		if (layerType == LayerType.App) {
			TableColumn clmDependFW = new TableColumn(table, SWT.NONE);
			clmDependFW.setText("框架版本");
			clmDependFW.setWidth(SWTUtils.zoom(80));
			TableColumn clmdependPedestal = new TableColumn(table, SWT.NONE);
			clmdependPedestal.setText("底座版本");
			clmdependPedestal.setWidth(SWTUtils.zoom(80));
		} else if (layerType == LayerType.Plugin) {
			TableColumn clmdependPedestal = new TableColumn(table, SWT.NONE);
			clmdependPedestal.setText("框架版本");
			clmdependPedestal.setWidth(SWTUtils.zoom(80));
			TableColumn clmDependApp = new TableColumn(table, SWT.NONE);
			clmDependApp.setText("应用版本");
			clmDependApp.setWidth(SWTUtils.zoom(80));
		}
		TableColumn clmDescription = new TableColumn(table, SWT.NONE);
		clmDescription.setText("版本介绍");
		// The description column takes the width left over: 240 when two extra columns exist, 400
		// for Obj.
		if (layerType == LayerType.App || layerType == LayerType.Plugin) {
			clmDescription.setWidth(SWTUtils.zoom(240));
		} else if (layerType == LayerType.Obj) {
			clmDescription.setWidth(SWTUtils.zoom(400));
		}

		Button btnConfirm = new Button(shell, SWT.PUSH);
		btnConfirm.setText("确认");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(30));
		formData.top = new FormAttachment(table, 0, SWT.TOP);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		btnConfirm.setLayoutData(formData);
		// The same listener factories are used again for double-click once the rows are filled.
		Listener listener = null;
		if (layerType.equals(LayerType.Obj)) {
			listener = selectPedestalListener();
		} else if (layerType.equals(LayerType.App)) {
			listener = selectSolutionListener();
		} else if (layerType.equals(LayerType.Plugin)) {
			listener = selectPluginListener();
		}
		// Confirm reacts to a mouse press, while Cancel uses a selection listener.
		btnConfirm.addListener(SWT.MouseDown, listener);
		// 取消按钮
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(30));
		// Cancel sits 5 scaled pixels under Confirm, with its right edge aligned to Confirm's.
		formData.top = new FormAttachment(btnConfirm, SWTUtils.zoom(5), SWT.BOTTOM);
		formData.right = new FormAttachment(btnConfirm, 0, SWT.RIGHT);
		btnCancel.setLayoutData(formData);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing disposes the shell and ends the loop in open() without touching the info
				// object.
				shell.close();
			}
		});
		// Shows the description of the row under the pointer as the table tooltip. When the
		// pointer is over no row, the last tooltip stays.
		table.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent event) {
				Point point = new Point(event.x, event.y);
				TableItem item = table.getItem(point);
				if (item != null) {
					String desc = item.getText(table.getColumnCount() - 1);
					table.setToolTipText(desc);
				}
			}
		});
	}

	/**
	 * Base layer rows keep their layerurl as default data, and a row without one is ignored. The
	 * chosen row's first column becomes the target version, then the bound item is refreshed and
	 * the dialog closes.
	 */
	private Listener selectPedestalListener() {
		return new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();
				if (selection.length <= 0)
					return;
				TableItem item = selection[0];
				String downloadUrl = (String) item.getData();
				if (StringUtils.isBlank(downloadUrl))
					return;
				pedestalInfo.setDownloadUrl(downloadUrl);
				pedestalInfo.setTargetVersion(item.getText(0));
				pedestalInfo.setOnline(true);
				pedestalInfo.updateBindItem();
				shell.close();
			}

		};
	}

	/**
	 * Every row carries the same appUserId, taken once from the response in buildAppTable. A blank
	 * value makes both confirm and double-click do nothing.
	 */
	private Listener selectSolutionListener() {
		return new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();
				if (selection.length <= 0)
					return;
				TableItem item = selection[0];
				String appUserId = (String) item.getData("appUserId");
				if (StringUtils.isBlank(appUserId))
					return;
				solutionInfo.setAppUserId(appUserId);
				solutionInfo.setTargetVersion(item.getText(0));
				solutionInfo.setOnline(true);
				solutionInfo.updateBindItem();
				shell.close();
			}
		};
	}

	/**
	 * The default data of plugin rows holds the appPluginId that was used for the query. It is
	 * stored as the download plugin id next to the chosen version.
	 */
	private Listener selectPluginListener() {
		return new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();
				if (selection.length <= 0)
					return;
				TableItem item = selection[0];
				String downloadPluginId = (String) item.getData();
				if (StringUtils.isBlank(downloadPluginId))
					return;
				pluginInfo.setTargetVersion(item.getText(0));
				pluginInfo.setDownloadPluginId(downloadPluginId);
				pluginInfo.setOnline(true);
				pluginInfo.updateBindItem();
				shell.close();
			}

		};
	}

	/**
	 * 底座版本信息
	 */
	private void buildPedestalTable() {
		// A null list (unknown layer, HTTP or errcode failure, or no matching domain) leaves the
		// table empty and adds no double-click listener.
		JSONArray versionList = getPedestalVersionList(pedestalInfo);
		if (versionList == null)
			return;
		for (int i = 0; i < versionList.size(); i++) {
			// Each element is read as a string and parsed again, so both nested objects and JSON
			// text entries give a JSONObject.
			JSONObject versionInfo = JSON.parseObject(versionList.getString(i));
			String version = versionInfo.getString("version");
			String date = versionInfo.getString("upshelfDate");
			// Keeps the first 10 characters, so a 19-character date-time string keeps only its
			// date part.
			if (date.length() > 10) { // 上架时间只取日期
				date = date.substring(0, 10);
			}
			String desc = versionInfo.getString("descriptions");
			String url = versionInfo.getString("layerurl");
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { version, date, desc });
			// selectPedestalListener reads this url back as the row's download address.
			item.setData(url);
			// 为已绑定版本加粗
			if (version.equals(pedestalInfo.getCurrentVersion())) {
				FontData fontData = item.getFont().getFontData()[0];
				fontData.setStyle(SWT.BOLD);
				item.setFont(SWTUtils.getFont(fontData));
			}
		}
		// The double-click listener is added only after a successful fill, so it cannot fire on an
		// empty table.
		table.addListener(SWT.MouseDoubleClick, selectPedestalListener());
	}

	private void buildAppTable() {
		JSONObject usualVersionInfo = getSolutionVersionList(solutionInfo);
		if (usualVersionInfo == null)
			return;
		String appUserId = usualVersionInfo.getString("appUserId");
		JSONArray versionList = usualVersionInfo.getJSONArray("versionArray");
		if (versionList == null || versionList.isEmpty())
			return;
		// isOnline returns an object, and any non-null value, true or false, selects the target
		// version. Only null falls back to the current version. The result must not be null,
		// because equals is called on it below.
		String baseLayerTarValue = pedestalInfo.isOnline() != null ? pedestalInfo.getTargetVersion()
				: pedestalInfo.getCurrentVersion();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		for (int i = 0; i < versionList.size(); i++) {
			JSONObject versionInfo = versionList.getJSONObject(i);
			String version = versionInfo.getString("version");
			Timestamp uploadDate = versionInfo.getTimestamp("uploadDate");
			Date date = new Date(uploadDate.getTime());
			JSONArray versionLines = versionInfo.getJSONArray("lines");
			// The release note lines become one multi-line description joined with \n.
			String description = String.join("\n", versionLines.toJavaList(String.class));
			String frameWorkVersion = versionInfo.getString("frameworkVersion");
			String baseLayerVersion = versionInfo.getString("objVersion");
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(
					new String[] { version, format.format(date), frameWorkVersion, baseLayerVersion, description });
			item.setData("appUserId", appUserId);
			// 为已绑定版本加粗
			if (version.equals(solutionInfo.getCurrentVersion())) {
				FontData fontData = item.getFont().getFontData()[0];
				fontData.setStyle(SWT.BOLD);
				item.setFont(SWTUtils.getFont(fontData));
			}
			// 为即将应用底座版本标记颜色
			if (baseLayerTarValue.equals(baseLayerVersion)) {
				item.setForeground(3, Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
			}
			// 为所需框架版本版本标记颜色
			if (ProjectConstants.Framwork_Version.equals(frameWorkVersion)) {
				item.setForeground(2, Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
			}
			// The layer versions this release relies on are kept on the row under their own keys,
			// next to appUserId.
			item.setData("sysVersion", versionInfo.getString("sysVersion"));
			item.setData("objVersion", versionInfo.getString("objVersion"));
			item.setData("inyVersion", versionInfo.getString("inyVersion"));
			item.setData("entVersion", versionInfo.getString("entVersion"));
		}
		table.addListener(SWT.MouseDoubleClick, selectSolutionListener());
	}

	private void buildPluginTable() {
		JSONObject pluginVersionInfo = getPlugionVersionList(pluginInfo);
		if (pluginVersionInfo == null)
			return;

		JSONArray versionList = pluginVersionInfo.getJSONArray("content");
		String appPluginId = pluginVersionInfo.getString("appPluginId");
		// A missing or empty list, or a blank plugin id, leaves the table empty and adds no
		// double-click listener.
		if (versionList == null || versionList.isEmpty() || StringUtils.isBlank(appPluginId))
			return;

		SolutionLayerInfo appLayerInfo = pluginInfo.getSolutionLayerInfo();
		// The same rule as in buildAppTable, but applied to the owning solution: any non-null
		// online flag picks its target version.
		String appLayerTarValue = appLayerInfo.isOnline() != null ? appLayerInfo.getTargetVersion()
				: appLayerInfo.getCurrentVersion();
		for (int i = 0; i < versionList.size(); i++) {
			JSONObject versionInfo = versionList.getJSONObject(i);
			String version = versionInfo.getString("versionId");
			String versionStateName = versionInfo.getString("versionStateName");
			// Only versions whose versionStateName equals the fixed label 已上架 become rows, and all
			// other states are skipped.
			if (!"已上架".equals(versionStateName))
				continue;
			String date = versionInfo.getString("date");
			if (date.length() > 10) { // 上架时间只取日期
				date = date.substring(0, 10);
			}
			JSONArray versionLines = versionInfo.getJSONArray("versionLines");
			// Each versionLines entry gives its content field, and these are joined with the
			// platform line separator.
			String description = (String) versionLines.stream().map(l -> ((JSONObject) l).getString("content"))
					.collect(Collectors.joining(System.lineSeparator()));

			TableItem item = new TableItem(table, SWT.NONE);
			String frameWorkVersion = versionInfo.getString("frameworkVersion");
			String appLayerVersion = versionInfo.getString("appVersion");
			item.setText(new String[] { version, date, frameWorkVersion, appLayerVersion, description });
			// Every row stores the same appPluginId as default data, which selectPluginListener
			// reads.
			item.setData(appPluginId);
			// 为已绑定版本加粗
			if (version.equals(pluginInfo.getCurrentVersion())) {
				FontData fontData = item.getFont().getFontData()[0];
				fontData.setStyle(SWT.BOLD);
				item.setFont(SWTUtils.getFont(fontData));
			}
			// 为即将应用应用版本标记颜色
			if (appLayerTarValue.equals(appLayerVersion)) {
				item.setForeground(3, Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
			}
			// 为所需框架版本版本标记颜色
			if (ProjectConstants.Framwork_Version.equals(frameWorkVersion)) {
				item.setForeground(2, Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
			}
			item.setData("sysVersion", versionInfo.getString("sysVersion"));
			item.setData("objVersion", versionInfo.getString("objVersion"));
			item.setData("inyVersion", versionInfo.getString("inyVersion"));
			item.setData("entVersion", versionInfo.getString("entVersion"));
			item.setData("appVersion", versionInfo.getString("appVersion"));
			item.setData("frameworkVersion", versionInfo.getString("frameworkVersion"));
		}
		table.addListener(SWT.MouseDoubleClick, selectPluginListener());
	}

	/**
	 * 根据 doMain 名称查询底座版本列表
	 */
	private static JSONArray getPedestalVersionList(PedestalLayerInfo pedestalInfo) {
		// 按层选择返回数据的键
		String layerKey = null;
		// Only the layer ids obj, iny and sys are served. Any other id, including null, returns
		// null before any request is made.
		if ("obj".equals(pedestalInfo.getLayerId())) {
			layerKey = "obj";
		} else if ("iny".equals(pedestalInfo.getLayerId())) {
			layerKey = "iny";
		} else if ("sys".equals(pedestalInfo.getLayerId())) {
			layerKey = "sys";
		} else {
			return null;
		}
		// The label is used both as the doMain query value and as the key that picks the matching
		// entry from the response.
		String urldomain = pedestalInfo.getLabel();
		String cookie = MarketUtil.getCookie();
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			String url = MarketUtil.baseUrl;
			// Sends a POST with every parameter in the query string, a fixed operator value and
			// the current experience code.
			HttpPost httpPost = new HttpPost(String.format("%s/doMain/operatorDoMainlayersNew"
					+ "?doMain=%s&isTrial=false&operator=%s&TrailCode=%s", url, urldomain, "工企测试",
					MarketUtil.getExperienceCode()));
			httpPost.addHeader("Cookie", cookie);
			try (CloseableHttpResponse response = httpclient.execute(httpPost);) {
				// A non-200 status and a non-zero errcode both give null, which the dialog shows
				// as an empty table. getIntValue gives 0 when errcode is absent, so such a
				// response counts as success.
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}
				HttpEntity entity1 = response.getEntity();
				JSONObject result = JSONObject.parseObject(EntityUtils.toString(entity1, "utf-8"));
				Integer errcode = result.getIntValue("errcode");
				if (errcode != 0) {
					return null;
				}
				// The array under the layer key holds one entry per domain. Only the first entry
				// whose doMain equals the label is used, and its content is the version list.
				JSONArray data = result.getJSONArray(layerKey);
				Optional<Object> findFirst = data.stream()
						.filter(d -> urldomain.equals(((JSONObject) d).getString("doMain"))).findFirst();
				if (!findFirst.isPresent())
					return null;
				JSONArray versionList = ((JSONObject) findFirst.get()).getJSONArray("content");
				return versionList;
			}
		} catch (IOException e) {
			log.error("", e);
			throw new RuntimeException("查询版本列表时发生错误", e);
		}
	}

	/**
	 * 查询应用版本的基本信息
	 */
	private static JSONObject getSolutionVersionList(SolutionLayerInfo solutionInfo) {
		// Returns the content object of the appInfo response for the solution id. Callers read
		// appUserId and versionArray from it.
		String cookie = MarketUtil.getCookie();
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			String url = MarketUtil.baseUrl;
			HttpGet httpGet = new HttpGet(String.format("%s/developer/appInfo" + "?appId=%s&trailCode=%s",
					url, solutionInfo.getSolutionId(), MarketUtil.getExperienceCode()));
			httpGet.addHeader("Cookie", cookie);
			try (CloseableHttpResponse response = httpclient.execute(httpGet);) {
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}
				HttpEntity entity1 = response.getEntity();
				JSONObject result = JSONObject.parseObject(EntityUtils.toString(entity1, "utf-8"));
				Integer errcode = result.getIntValue("errcode");
				if (errcode != 0) {
					return null;
				}
				JSONObject usualVersionInfo = result.getJSONObject("content");
				return usualVersionInfo;
			}
		} catch (IOException e) {
			log.error("", e);
			throw new RuntimeException("查询版本列表时发生错误", e);
		}
	}

	private static JSONObject getPlugionVersionList(SolutionPluginInfo pluginInfo) {
		String cookie = MarketUtil.getCookie();
		String url = MarketUtil.baseUrl;
		@SuppressWarnings("unused")
		String appId = pluginInfo.getSolutionLayerInfo().getSolutionId();
		String appPluginId = pluginInfo.getPluginId();
		// A blank plugin id returns null before any request is made.
		if (StringUtils.isBlank(appPluginId))
			return null;
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(String.format(
					"%s/developer/version/pluginHistory" + "?pluginId=%s&isTrial=false&trialCode=%s", url,
					appPluginId, MarketUtil.getExperienceCode()));
			httpGet.addHeader("Cookie", cookie);
			try (CloseableHttpResponse response = httpclient.execute(httpGet);) {
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}
				HttpEntity entity1 = response.getEntity();
				JSONObject result = JSONObject.parseObject(EntityUtils.toString(entity1, "utf-8"));
				Integer errcode = result.getIntValue("errcode");
				if (errcode != 0) {
					return null;
				}
				// Wraps the version array together with the plugin id that was queried. This gives
				// callers one object holding both the list and the id to store as the download
				// plugin id.
				JSONArray plugins = result.getJSONArray("content");
				JSONObject pluginVersionInfo = new JSONObject();
				pluginVersionInfo.put("content", plugins);
				pluginVersionInfo.put("appPluginId", appPluginId);
				return pluginVersionInfo;
			}
		} catch (IOException e) {
			log.error("", e);
			throw new RuntimeException("查询版本列表时发生错误", e);
		}
	}

	/**
	 * Picks the first market version whose objVersion equals the given base layer version, in the
	 * order the server returned them. It then writes that version as the solution's target, the
	 * same way the dialog's confirm does. Returns false when the query fails, appUserId is blank
	 * or nothing matches.
	 */
	public static boolean setLastSolutionVersion(SolutionLayerInfo solutionInfo, String version) {
		JSONObject versionInfo = getSolutionVersionList(solutionInfo);
		if (versionInfo == null)
			return false;
		String appUserId = versionInfo.getString("appUserId");
		JSONArray versionList = versionInfo.getJSONArray("versionArray");
		if (versionList == null || versionList.isEmpty() || StringUtils.isBlank(appUserId))
			return false;
		Optional<Object> findFirst = versionList.stream()
				.filter(p -> version.equals(((JSONObject) p).getString("objVersion"))).findFirst();
		if (!findFirst.isPresent())
			return false;
		JSONObject lastVersionInfo = (JSONObject) findFirst.get();
		solutionInfo.setAppUserId(appUserId.toString());
		solutionInfo.setTargetVersion(lastVersionInfo.getString("version"));
		solutionInfo.setOnline(true);
		solutionInfo.updateBindItem();
		return true;
	}

	/**
	 * Matches the owning solution's target version against each plugin version's appVersion and
	 * applies the first match. Unlike buildPluginTable, this does not filter by state name. A
	 * blank solution target returns false.
	 */
	public static boolean setLastPluginVersion(SolutionPluginInfo pluginInfo) {
		JSONObject pluginVersionInfo = getPlugionVersionList(pluginInfo);
		if (pluginVersionInfo == null)
			return false;
		JSONArray versionList = pluginVersionInfo.getJSONArray("content");
		String appPluginId = pluginVersionInfo.getString("appPluginId");
		String appLayerTarValue = pluginInfo.getSolutionLayerInfo().getTargetVersion();
		if (StringUtils.isBlank(appLayerTarValue) || versionList == null || versionList.isEmpty()
				|| StringUtils.isBlank(appPluginId))
			return false;

		Optional<Object> findFirst = versionList.stream()
				.filter(p -> appLayerTarValue.equals(((JSONObject) p).getString("appVersion"))).findFirst();
		if (!findFirst.isPresent())
			return false;
		JSONObject lastVersionInfo = (JSONObject) findFirst.get();
		pluginInfo.setTargetVersion(lastVersionInfo.getString("versionId"));
		pluginInfo.setDownloadPluginId(appPluginId);
		pluginInfo.setOnline(true);
		pluginInfo.updateBindItem();
		return true;
	}

	/**
	 * Returns the full record whose version field equals the given string, or null. The response
	 * still needs a non-blank appUserId, even though only the record is returned.
	 */
	public static JSONObject getSolutionVersionInfo(SolutionLayerInfo solutionInfo, String version) {
		JSONObject versionInfo = getSolutionVersionList(solutionInfo);
		if (versionInfo == null)
			return null;
		String appUserId = versionInfo.getString("appUserId");
		JSONArray versionList = versionInfo.getJSONArray("versionArray");
		if (versionList == null || versionList.isEmpty() || StringUtils.isBlank(appUserId))
			return null;
		Optional<Object> findFirst = versionList.stream()
				.filter(p -> version.equals(((JSONObject) p).getString("version"))).findFirst();
		if (!findFirst.isPresent())
			return null;
		JSONObject lastVersionInfo = (JSONObject) findFirst.get();
		return lastVersionInfo;
	}

	/**
	 * Looks a plugin version up by versionId. It relies on the fetcher already returning null for
	 * a blank plugin id or a failed request.
	 */
	public static JSONObject getPluginVersionInfo(SolutionPluginInfo pluginInfo, String version) {
		JSONObject pluginVersionInfo = getPlugionVersionList(pluginInfo);
		if (pluginVersionInfo == null)
			return null;
		JSONArray versionList = pluginVersionInfo.getJSONArray("content");
		if (versionList == null)
			return null;
		Optional<Object> findFirst = versionList.stream()
				.filter(p -> version.equals(((JSONObject) p).getString("versionId"))).findFirst();
		if (!findFirst.isPresent())
			return null;
		JSONObject lastVersionInfo = (JSONObject) findFirst.get();
		return lastVersionInfo;
	}

	private static JSONObject getSolutionAndPlgVersionBatch(Map<String, SolutionLayerInfo> solutionmap) {
		// An empty map returns null without making a request.
		if (solutionmap.isEmpty())
			return null;
		String cookie = MarketUtil.getCookie();
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String baseUrl = MarketUtil.baseUrl;
			HttpPost httpPost = new HttpPost(String.format("%s/developer/appandplugindetail", baseUrl));
			httpPost.addHeader("Cookie", cookie);
			JSONObject params = new JSONObject();
			JSONArray apps = new JSONArray();
			JSONArray plugins = new JSONArray();
			for (SolutionLayerInfo solutionInfo : solutionmap.values()) {
				// Only solutions in Package deployment mode are queried.
				if (solutionInfo.getDeploymentMode() == SolutionDeploymentMode.Package) {
					apps.add(solutionInfo.getSolutionId());
				}
				// Plugins are checked on their own deployment mode, so Package plugins of a
				// non-Package solution are still included.
				List<SolutionPluginInfo> pluginInfos = solutionInfo.getPluginInfos();
				for (SolutionPluginInfo pluginInfo : pluginInfos) {
					if (pluginInfo.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
						plugins.add(pluginInfo.getPluginId());
					}
				}
			}
			params.put("apps", apps);
			params.put("plugins", plugins);
			params.put("operator", "工企测试");
			String trailCode = MarketUtil.getExperienceCode();
			// trailCode is added to the JSON body only when an experience code exists.
			if (StringUtils.isNotBlank(trailCode)) {
				params.put("trailCode", trailCode);
			}
			StringEntity entity = new StringEntity(params.toJSONString(), StandardCharsets.UTF_8);
			httpPost.setEntity(entity);
			try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					System.out.println(response.getStatusLine().getStatusCode());
					return null;
				}
				HttpEntity entity1 = response.getEntity();
				JSONObject result = JSONObject.parseObject(EntityUtils.toString(entity1, "utf-8"));
				Integer errcode = result.getIntValue("errcode");
				if (errcode != 0) {
					return null;
				}
				// content holds apps and plugins arrays, each entry carrying an id and a
				// versionobj list.
				JSONObject content = result.getJSONObject("content");
				return content;
			}

		} catch (IOException e) {
			log.error("", e);
			throw new RuntimeException("查询版本列表时发生错误", e);
		}
	}

	/**
	 * Runs the batch query on a new thread so the network call does not block the UI. Only the
	 * updateBindItem calls are posted back to the display. An exception thrown here ends the
	 * thread without a dialog.
	 */
	public static void checVersionNew(Map<String, SolutionLayerInfo> solutionmap) {
		new Thread(() -> {
			JSONObject content = getSolutionAndPlgVersionBatch(solutionmap);
			if (content == null)
				return;
			JSONArray apps = content.getJSONArray("apps");
			if (apps != null) {
				for (int i = 0; i < apps.size(); i++) {
					JSONObject app = apps.getJSONObject(i);
					String appId = app.getString("appId");
					JSONArray versionobj = app.getJSONArray("versionobj");
					// Versions in the 待上架 state are kept only when isTrial is "true", and every
					// other state is kept. Only the first kept version is compared with the
					// current one, so the result depends on the server's order.
					List<String> versionList = versionobj.stream().filter(a -> {
						JSONObject obj = (JSONObject) a;
						String isTrial = obj.getString("isTrial");
						String versionStateName = obj.getString("versionStateName");
						if ("待上架".equals(versionStateName)) {
							return "true".equals(isTrial);
						}
						return true;
					}).map(a -> ((JSONObject) a).getString("version")).collect(Collectors.toList());
					// Apps in the response that are not in the map are skipped. collect never
					// gives null, so only the empty check matters.
					if (solutionmap.containsKey(appId) && versionList != null && !versionList.isEmpty()) {
						SolutionLayerInfo solutionInfo = solutionmap.get(appId);
						String version = solutionInfo.getCurrentVersion();
						// hasNewVersion is set on this thread, and the bound item is refreshed
						// later on the UI thread.
						solutionInfo.setHasNewVersion(compareVersion(versionList.get(0), version));
						Display.getDefault().asyncExec(() -> solutionInfo.updateBindItem());
					}
				}
			}
			JSONArray plugins = content.getJSONArray("plugins");
			if (plugins != null) {
				// toMap throws on a duplicate pluginId, whether in the response or across
				// solutions, and that ends the thread.
				Map<String, JSONObject> plgs = plugins.stream().map(JSONObject.class::cast)
						.collect(Collectors.toMap(obj -> obj.getString("pluginId"), obj -> obj));
				Map<String, SolutionPluginInfo> pluginmap = solutionmap.values().stream()
						.flatMap(s -> s.getPluginInfos().stream())
						.collect(Collectors.toMap(p -> p.getPluginId(), p -> p));
				for (SolutionPluginInfo pluginInfo : pluginmap.values()) {
					// Plugins the response does not mention keep their previous flag.
					if (!plgs.containsKey(pluginInfo.getPluginId()))
						continue;
					JSONObject plugin = plgs.get(pluginInfo.getPluginId());
					JSONArray versionobj = plugin.getJSONArray("versionobj");
					List<String> versionList = versionobj.stream().filter(a -> {
						JSONObject obj = (JSONObject) a;
						String isTrial = obj.getString("isTrial");
						String versionStateName = obj.getString("versionStateName");
						if ("待上架".equals(versionStateName)) {
							return "true".equals(isTrial);
						}
						return true;
					}).map(a -> ((JSONObject) a).getString("version")).collect(Collectors.toList());
					if (versionList == null || versionList.isEmpty())
						continue;
					String version = pluginInfo.getCurrentVersion();
					pluginInfo.setHasNewVersion(compareVersion(versionList.get(0), version));
					Display.getDefault().asyncExec(() -> pluginInfo.updateBindItem());
				}
			}
		}).start();
	}

	/**
	 * Returns true when versionMax is newer than version, and false when the strings are equal.
	 * Major and then minor parts are compared one by one, as numbers when they are digits, and the
	 * third part is compared only when those match. A missing third part counts as older. For
	 * example, "1.3.0" against "1.2.5" compares 3 with 2 and gives true. "1.2.5" against "1.2.3"
	 * compares 5 with 3 and also gives true.
	 */
	private static boolean compareVersion(String versionMax, String version) {
		if (versionMax.equals(version))
			return false;
		String[] versionNewS = versionMax.split("\\.");
		String[] versionS = version.split("\\.");
		// When neither side has exactly three parts, the result is true without comparing
		// anything: "1.2" against "1.3" gives true, and so does "1.3" against "1.2". From here on,
		// both arrays are read at index 0 and 1.
		if (versionNewS.length != 3 && versionS.length != 3)
			return true;
		int partCompare = comparePart(versionNewS[0], versionS[0]);
		if (partCompare == 0)
			partCompare = comparePart(versionNewS[1], versionS[1]);
		if (partCompare == 0) {
			// When only one side has a third part, the longer one counts as newer: "1.2.0" against
			// "1.2" gives true, and "1.2" against "1.2.0" gives false.
			if (versionNewS.length < 3 || versionS.length < 3)
				return versionNewS.length > versionS.length;
			if (comparePart(versionNewS[2], versionS[2]) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if (partCompare > 0)
				return true;
			else
				return false;
		}
	}

	private static int comparePart(String a, String b) {
		// When both parts are all digits, BigInteger compares them as numbers, so "10" beats "9"
		// and long parts cannot overflow. Otherwise the strings are compared by character, so
		// "10a" counts as less than "9".
		if (a.matches("\\d+") && b.matches("\\d+"))
			return new BigInteger(a).compareTo(new BigInteger(b));
		return a.compareTo(b);
	}


	public static void versionMatch(String objVersion, Map<String, SolutionLayerInfo> solutionmap) {
		// The dialog runs the work on a forked thread that cannot be cancelled. Widget access
		// inside is wrapped in syncExec or asyncExec.
		ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
		try {
			progressMonitorDialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					Display.getDefault().syncExec(() -> progressMonitorDialog.getShell().setText("版本匹配"));
					// The 10 work units are split 3, 3, 2 and 2 across the fetch, app matching and
					// plugin matching.
					monitor.beginTask("正在获取应用版本信息", 10);
					monitor.worked(3);
					JSONObject content = getSolutionAndPlgVersionBatch(solutionmap);
					monitor.worked(3);
					// A failed batch query or a response without apps ends the task without
					// matching anything.
					if (content == null)
						return;
					JSONArray apps = content.getJSONArray("apps");
					if (apps == null)
						return;
					monitor.setTaskName("正在匹配应用...");
					for (int i = 0; i < apps.size(); i++) {
						JSONObject app = apps.getJSONObject(i);
						String appId = app.getString("appId");
						JSONArray versionobj = app.getJSONArray("versionobj");
						if (solutionmap.containsKey(appId)) {
							SolutionLayerInfo solutionInfo = solutionmap.get(appId);
							monitor.subTask(String.format("正在匹配【%s】", solutionInfo.getSolutionId()));
							// Each app in the map takes the first version whose objVersion equals
							// the requested base layer version. appUserId is taken from the app
							// entry itself.
							Optional<Object> findFirst = versionobj.stream()
									.filter(p -> objVersion.equals(((JSONObject) p).getString("objVersion"))).findFirst();
							if (findFirst.isPresent()) {
								JSONObject lastVersionInfo = (JSONObject) findFirst.get();
								solutionInfo.setAppUserId(app.getString("appUserId"));
								solutionInfo.setTargetVersion(lastVersionInfo.getString("version"));
								solutionInfo.setOnline(true);
								Display.getDefault().asyncExec(() -> solutionInfo.updateBindItem());
							}
						}
					}
					monitor.worked(2);
					// Apps are matched before plugins on the same thread, so the plugin step below
					// reads the app target versions just set.
					JSONArray plugins = content.getJSONArray("plugins");
					if (plugins == null) {
						monitor.done();
						return;
					}
					Map<String, JSONObject> plgs = plugins.stream().map(JSONObject.class::cast)
							.collect(Collectors.toMap(obj -> obj.getString("pluginId"), obj -> obj));
					Map<String, SolutionPluginInfo> pluginmap = solutionmap.values().stream()
							.flatMap(s -> s.getPluginInfos().stream())
							.collect(Collectors.toMap(p -> p.getPluginId(), p -> p));
					monitor.setTaskName("正在匹配插件...");
					for (SolutionPluginInfo pluginInfo : pluginmap.values()) {
						monitor.subTask(String.format("正在匹配【%s】", pluginInfo.getPluginId()));
						if (!plgs.containsKey(pluginInfo.getPluginId()))
							continue;
						JSONObject plg = plgs.get(pluginInfo.getPluginId());
						JSONArray versionobj = plg.getJSONArray("versionobj");
						// Plugins whose solution has no target version are skipped, because their
						// appVersion cannot be matched.
						String appTargetVersion = pluginInfo.getSolutionLayerInfo().getTargetVersion();
						if (StringUtils.isBlank(appTargetVersion))
							continue;
						Optional<Object> findFirst = versionobj.stream()
								.filter(p -> appTargetVersion.equals(((JSONObject) p).getString("appVersion"))).findFirst();
						if (findFirst.isPresent()) {
							JSONObject lastVersionInfo = (JSONObject) findFirst.get();

							pluginInfo.setTargetVersion(lastVersionInfo.getString("versionId"));
							// The download plugin id comes from the response entry's appPluginId,
							// not from the local plugin id.
							pluginInfo.setDownloadPluginId(plg.getString("appPluginId"));
							pluginInfo.setOnline(true);
							Display.getDefault().asyncExec(() -> pluginInfo.updateBindItem());
						}
					}
					monitor.worked(2);
					monitor.done();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("版本匹配程序异常", e);
			// InvocationTargetException wraps anything thrown inside run, such as the batch
			// query's RuntimeException, so its cause's message is shown. getCurrent works here
			// because run returns on the UI thread.
			if (e instanceof InvocationTargetException) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "提示", e.getCause().getMessage());
			} else {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "提示", e.getMessage());
			}
		}
	}
}
