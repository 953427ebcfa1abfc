/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: reads the plug-ins of a plg folder,
 * which holds one folder per solution.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import dravedor.erp.framework.core.PackageFiles;

public class SolutionPluginResolver {

	/** The plug-ins: packages <solution>/<name>.plugin and directories with an ApplicationPlugin.xml. */
	public List<SolutionPluginDefinition> resolveSolutionPlugins(String plgDir) {
		List<SolutionPluginDefinition> plugins = new ArrayList<>();
		for (File solutionDir : PackageFiles.list(new File(plgDir))) {
			for (File file : PackageFiles.list(solutionDir)) {
				if (file.isDirectory() || file.getName().endsWith(".plugin")) {
					Element header = PackageFiles.header(file, "ApplicationPlugin.xml");
					if (header != null) {
						plugins.add(new SolutionPluginDefinition(header.elementText("name"),
								header.elementText("solutionName"), header.elementText("label"),
								header.elementText("version"), file.isDirectory() ? SolutionPluginDeploymentMode.Source
										: SolutionPluginDeploymentMode.Package, file));
					}
				}
			}
		}
		return plugins;
	}
}
