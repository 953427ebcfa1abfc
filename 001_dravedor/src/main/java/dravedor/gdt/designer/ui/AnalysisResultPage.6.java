package dravedor.gdt.designer.ui;

import com.alibaba.fastjson.JSONObject;
import com.ximpleware.VTDException;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.service.LayerUpgradeService;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.utils.MarketUtil;
import dravedor.gdt.designer.utils.MergeDatabaseUtil;
import dravedor.gdt.designer.utils.PedestalLayerInfo;
import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;
import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;
import java.io.FileFilter;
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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

// Page that runs the upgrade content analysis: it prepares and downloads layer, solution and
// plugin packages, runs the checks and reports the results.
public class AnalysisResultPage {

	private Shell shell;
	private static Logger log = Logger.getLogger(AnalysisResultPage.class);
	private boolean analysis_Finish = false;
	private LayerUpgradeService upgradeService = new LayerUpgradeService();
	private List<Element> analysisResult_Cache = new ArrayList();

	private void analysis() {

		upgradeService = null;
		upgradeService = new LayerUpgradeService();
		Map<String, SolutionLayerInfo> solutionInfos = LayerChainPage.getInstance().getSolutions();
		Map<String, PedestalLayerInfo> pedestalInfos = LayerChainPage.getInstance().getPedestals();
		try {

			analysisResult_Cache = new ArrayList();
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
			progressMonitorDialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						Display.getDefault().syncExec(() -> {
							progressMonitorDialog.getShell().setText("内容分析");
						});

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
						String baseUrl = MarketUtil.baseUrl;
						for (PedestalLayerInfo pedestalInfo : pedestalInfos.values()) {
							File targetUpdateFile = pedestalInfo.getUpdateFile(pedestalInfo.getTargetVersion());
							if (pedestalInfo.isOnline() == null || !pedestalInfo.isOnline()
									|| targetUpdateFile.exists()) {
								monitor.worked(1);
								continue;
							}
							if (!targetUpdateFile.getParentFile().exists())
								targetUpdateFile.getParentFile().mkdirs();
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
								String downloadUrl = pedestalInfo.getDownloadUrl();
								String[] split = downloadUrl.split("/");
								String filename = split[split.length - 1];
								if (!(filename.endsWith(".lyr") || filename.endsWith(".lyrs")))
									return;
								try {
									URL url = new URL(downloadUrl);
									URLConnection connection = url.openConnection();
									connection.addRequestProperty("Cookie", MarketUtil.getCookie());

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
									if (layerFile.getName().endsWith(".lyrs")) {
										tempDir = FileUtils.mkTempDir();
										ZipUtil.unZipFiles(layerFile.getAbsolutePath(), tempDir.getAbsolutePath());
										File[] matchedFiles = tempDir.listFiles(new FileFilter() {
											@Override
											public boolean accept(File file) {
												if (!file.getName().endsWith(".lyr"))
													return false;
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
							if (solutionInfo.getDeploymentMode().equals(SolutionDeploymentMode.Source)) {
								continue;
							}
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
										}
									}
								} catch (IOException e) {
									log.error(String.format("下载应用【%s】源包时发生错误", solutionInfo.getSolutionId()), e);
									throw new RuntimeException(String.format("下载应用【%s】源包时发生错误", solutionInfo.getSolutionId()), e);
								}
							}
							monitor.worked(1);
						}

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
										}
									}
								} catch (IOException e) {
									log.error(String.format("下载插件【%s】源包时发生错误", pluginInfo.getPluginId()), e);
									throw new RuntimeException(String.format("下载插件【%s】源包时发生错误", pluginInfo.getPluginId()), e);
								}
							}
							monitor.worked(1);
						}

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
						monitor.done();

						try {
							monitor.beginTask("", 1);
							monitor.subTask("");
							monitor.setTaskName("【1/4】正在进行环境检测");
							String checkEnvironmentResult = checkEnvironment();
							if (StringUtils.isNotBlank(checkEnvironmentResult)) {
								throw new RuntimeException(checkEnvironmentResult);
							}
							monitor.worked(1);
							monitor.beginTask("", 10);

							monitor.setTaskName("【2/4】正在进行模型校验");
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
							upgradeService.analysis(new ProgressMonitor() {
								public void done(Throwable e) {
									shell.getDisplay().asyncExec(new Runnable() {

										@Override
										public void run() {
											if (e == null) {
												MessageDialog.openInformation(shell, "提示", "分析完成");
												analysis_Finish = true;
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
							log.error("升级内容分析程序异常", e);
						}
					} finally {

					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("升级内容分析程序异常", e);
			if (e instanceof InvocationTargetException)
				MessageDialog.openError(shell, "提示", e.getCause().getMessage());
			else
				MessageDialog.openError(shell, "提示", e.getMessage());
		}
		buildGOTTree();
	}

}
