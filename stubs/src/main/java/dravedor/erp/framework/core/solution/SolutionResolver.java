/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: reads the solutions of an app folder.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import dravedor.erp.framework.core.PackageFiles;

public class SolutionResolver {

	/** The solutions of the folder: packages <name>.app and directories with an Application.xml. */
	public List<SolutionDefinition> resolveSolutions(String appDir) {
		List<SolutionDefinition> solutions = new ArrayList<>();
		for (File file : PackageFiles.list(new File(appDir))) {
			if (file.isDirectory() || file.getName().endsWith(".app")) {
				Element header = PackageFiles.header(file, "Application.xml");
				if (header != null) {
					solutions.add(new SolutionDefinition(header.elementText("name"), header.elementText("label"),
							header.elementText("version"), header.elementText("frameworkVersion"),
							file.isDirectory() ? SolutionDeploymentMode.Source : SolutionDeploymentMode.Package, file));
				}
			}
		}
		return solutions;
	}
}
