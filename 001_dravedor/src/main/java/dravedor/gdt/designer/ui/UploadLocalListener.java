/*
 * Lets the user pick a local .app or .plugin archive and install it as the target version of a
 * solution or plugin. The archive is unzipped into a fresh temporary folder so its descriptor XML
 * can be read. The name and version in that descriptor decide which record receives it. The
 * archive is then copied to that record's update file for the version, and the record gets that
 * target version and is marked offline. Exceptions are shown in an error dialog, and the page
 * refreshes whenever a file name came back.
 */
package dravedor.gdt.designer.ui;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.designer.utils.SolutionLayerInfo;
import dravedor.gdt.designer.utils.SolutionPluginInfo;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TreeItem;

class UploadLocalListener extends SelectionAdapter {
	private final String type;
	private final TreeItem select;
	final TreeMouseHandler handler;

	UploadLocalListener(TreeMouseHandler handler, String type, TreeItem select) {
		this.handler = handler;
		this.type = type;
		this.select = select;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// SWT.MULTI allows several files, but only the first returned name is used.
		FileDialog fd = new FileDialog(this.handler.page.shell, SWT.APPLICATION_MODAL | SWT.OPEN | SWT.MULTI);
		// Types other than "app" and "plg" return before the dialog opens.
		if (this.type.equals("app"))
			fd.setFilterExtensions(new String[] { "*.app" });
		else if (this.type.equals("plg"))
			fd.setFilterExtensions(new String[] { "*.plugin" });
		else
			return;
		fd.setText("升级文件");
		fd.open();
		String[] selectFileNames = fd.getFileNames();
		// When no file name comes back, nothing happens and the page is not refreshed.
		if (selectFileNames != null && selectFileNames.length > 0) {
			File updateFile = new File(fd.getFilterPath(), selectFileNames[0]);
			try {
				if (this.type.equals("app")) {
					SolutionLayerInfo solutionLayerInfo = this.handler.page.solutionInfos.get(this.select.getData("id"));
					// A random UUID folder under the temp directory keeps extracted files of
					// separate uploads apart.
					File targetLayersRootDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
					targetLayersRootDir.mkdirs();
					try {
						ZipUtil.unZipFiles(updateFile.getAbsolutePath(), targetLayersRootDir.getAbsolutePath());
						File appXML = new File(targetLayersRootDir, "/Application.xml");
						Element document = FileUtils.readFileToDocument(appXML).getRootElement();
						String name = document.element("name").getText();
						// A descriptor without a version element gives the empty string as the
						// version.
						String version = document.element("version") == null ? "" : document.element("version").getText();
						// If the archive names a different solution than the selected item, the
						// archive goes to that solution instead. When the page does not know that
						// solution, the RuntimeException text becomes the dialog message.
						if (!solutionLayerInfo.getSolutionId().equals(name)) {
							solutionLayerInfo = this.handler.page.solutionInfos.get(name);
							if (solutionLayerInfo == null)
								throw new RuntimeException(String.format("上传的应用为%s，未在当前环境找到相匹配的应用", name));
						}
						// The copy comes before the state change, so a copy that throws leaves the
						// record's target version and online flag as they were.
						FileUtils.copyFile(updateFile, solutionLayerInfo.getUpdateFile(version));

						solutionLayerInfo.setTargetVersion(version);
						solutionLayerInfo.setOnline(false);
						solutionLayerInfo.updateBindItem();

					} catch (IOException e1) {
						// An IOException is rewrapped with the archive's absolute path, so the
						// dialog tells the user which file failed.
						throw new RuntimeException(String.format("升级层文件解析错误，请检查文件是否损坏：%s", updateFile.getAbsolutePath()), e1);
					} finally {
						// The temporary folder is removed after both success and failure. An
						// IOException from the delete is swallowed.
						if (targetLayersRootDir.exists())
							try {
								FileUtils.deleteDirectory(targetLayersRootDir);
							} catch (IOException ex) {

							}
					}
				} else if (this.type.equals("plg")) {
					String solutionName = (String) this.select.getParentItem().getData("id");
					SolutionLayerInfo solutionLayerInfo = this.handler.page.solutionInfos.get(solutionName);
					SolutionPluginInfo pluginInfo = solutionLayerInfo.getPluginInfo((String) this.select.getData("id"));
					File targetLayersRootDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
					targetLayersRootDir.mkdirs();
					try {
						ZipUtil.unZipFiles(updateFile.getAbsolutePath(), targetLayersRootDir.getAbsolutePath());
						File pluginXML = new File(targetLayersRootDir, "/ApplicationPlugin.xml");
						Element document = FileUtils.readFileToDocument(pluginXML).getRootElement();
						String pluginName = document.element("name").getText();
						String version = document.element("version") == null ? "" : document.element("version").getText();
						Element solutionElement = document.element("solutionName");
						// The archive is redirected when its plugin name differs from the selected
						// plugin, or when its solutionName differs from the parent solution. Both
						// the solution lookup and the plugin lookup must succeed, or the error
						// message names the solution and the plugin.
						if (!pluginInfo.getPluginId().equals(pluginName) || (solutionElement != null && !solutionName.equals(solutionElement.getText()))) {
							String appName = document.element("solutionName").getText();
							solutionLayerInfo = this.handler.page.solutionInfos.get(appName);
							if (solutionLayerInfo == null)
								throw new RuntimeException(String.format("上传的文件是应用%s的插件%s，在当前环境中，未找到与之匹配的插件", appName, pluginName));
							pluginInfo = solutionLayerInfo.getPluginInfo(pluginName);
							if (pluginInfo == null)
								throw new RuntimeException(String.format("上传的文件是应用%s的插件%s，在当前环境中，未找到与之匹配的插件", appName, pluginName));
						}
						// The update file is chosen by the version read from the descriptor, not
						// by the archive's own file name.
						FileUtils.copyFile(updateFile, pluginInfo.getUpdateFile(version));

						pluginInfo.setTargetVersion(version);
						pluginInfo.setOnline(false);
						pluginInfo.updateBindItem();

					} catch (IOException e1) {
						throw new RuntimeException(String.format("升级层文件解析错误，请检查文件是否损坏：%s", updateFile.getAbsolutePath()), e1);
					} finally {
						if (targetLayersRootDir.exists())
							try {
								FileUtils.deleteDirectory(targetLayersRootDir);
							} catch (IOException ex) {

							}
					}
				}
			} catch (Exception e1) {
				// Any exception from either branch ends here, and its message becomes the dialog
				// text.
				MessageDialog.openError(this.handler.page.shell, "提示", e1.getMessage());
			}
			// The refresh runs even after an error.
			this.handler.page.updateInfoRefresh();
			return;
		}
	}
}
