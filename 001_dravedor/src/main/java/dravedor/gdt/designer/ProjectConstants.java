/*
 * Supplies installation-wide values: the base directory, the plugin bundle version and the
 * framework version found on the server. Framwork_Version is computed once, when the class is
 * initialized, by getServerVersion. That method unzips the framework jar under the base path into
 * a fresh temporary directory and reads the first line of version.txt that starts with version=.
 * It then deletes the directory, and any failure leaves the default text.
 */
package dravedor.gdt.designer;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.designer.plugin.GOTPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import org.eclipse.core.runtime.Platform;

public final class ProjectConstants {

	/**
	 * 是否调试模式
	 */
	public static boolean isDebug() {
		return false;
	}

	/**
	 * 获取基础路径
	 */
	public static File getBasePath() {
		if (isDebug())
			return new File("D:\\Gongqi\\PJ\\Test");

		// The base path is the parent of the Eclipse install directory, so the Project folder is
		// looked up beside the installation.
		File eclipseHomeDir = new File(Platform.getInstallLocation().getURL().getFile());
		return eclipseHomeDir.getParentFile();
	}

	/**
	 * 获取当前版本
	 */
	public static String getVersion() {
		return GOTPlugin.getDefault().getBundle().getVersion().toString();
	}

	/**
	 * 服务器版本
	 */
	public static final String Framwork_Version = getServerVersion();

	private static String getServerVersion() {
		String serverVersion = "未知";
		File dravedorERPFramework_lib = new File(getBasePath(),
				"/Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar");

		if (dravedorERPFramework_lib.exists()) {
			File destDir = null;
			try {
				// A random UUID name gives each extraction its own directory, so it cannot mix
				// with leftovers from another run.
				destDir = new File(FileUtils.getTempDirectory(), "/" + UUID.randomUUID());
				ZipUtil.unZipFiles(dravedorERPFramework_lib.getAbsolutePath(), destDir.getAbsolutePath());
				File server_version_txt = new File(destDir, "/dravedor/erp/version.txt");
				if (server_version_txt.exists()) {
					String line = "";
					try (BufferedReader bufferedReader = new BufferedReader(new FileReader(server_version_txt))) {
						while ((line = bufferedReader.readLine()) != null) {
							if (line.trim().startsWith("version=")) {
								// A line such as "  version=abc " is trimmed and loses its prefix,
								// giving "abc".
								serverVersion = line.trim().replace("version=", "");
								break;
							}
						}
					} catch (IOException e) {
					}
				}
			} catch (Exception e) {
			} finally {
				// Runs whether reading succeeded or threw, so the extracted copy of the jar is
				// removed in every case.
				if (destDir != null && destDir.exists()) {
					try {
						FileUtils.deleteDirectory(destDir);
					} catch (IOException e) {
					}
				}
			}
		}
		return serverVersion;
	}

}
