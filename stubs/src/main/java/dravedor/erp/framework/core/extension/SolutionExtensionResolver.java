/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: reads the extensions of an ext folder.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import dravedor.erp.framework.core.PackageFiles;

public class SolutionExtensionResolver {

	/** The extensions: packages <solution>.app.ext and directories with an ApplicationExtension.xml. */
	public List<SolutionExtensionDefinition> resolveSolutionExtensions(String extDir) {
		List<SolutionExtensionDefinition> extensions = new ArrayList<>();
		for (File file : PackageFiles.list(new File(extDir))) {
			if (file.isDirectory() || file.getName().endsWith(".ext")) {
				Element header = PackageFiles.header(file, "ApplicationExtension.xml");
				if (header != null) {
					extensions.add(new SolutionExtensionDefinition(header.elementText("solutionName"),
							header.elementText("version"), file.isDirectory() ? SolutionExtensionDeploymentMode.Source
									: SolutionExtensionDeploymentMode.Package, file));
				}
			}
		}
		return extensions;
	}
}
