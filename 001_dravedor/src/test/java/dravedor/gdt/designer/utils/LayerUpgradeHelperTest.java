/*
 * Starts the designer on the sample installation and checks what the LayerUpgradeHelper singleton
 * reports: the seven layers in order from sys to ext, the demo.crm solution in source form, its
 * demo.crm.sms plugin as a package, and an extension for demo.crm.
 */
package dravedor.gdt.designer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.designer.SampleInstallation;

class LayerUpgradeHelperTest {

	@Test
	void listsTheLayersSolutionPluginAndExtensionOfTheInstallation() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		LayerUpgradeHelper helper = LayerUpgradeHelper.getInstance();
		// Layer names are compared as a list, so both the set of names and their order from lowest
		// to highest must match.
		assertEquals(Arrays.asList("sys", "obj", "iny", "ent", "app", "plg", "ext"), helper.getLayerDefinations()
				.stream().map(LayerDefination::getLayerName).collect(Collectors.toList()));
		assertEquals(SolutionDeploymentMode.Source, helper.getSolutionDefinition("demo.crm").getDeploymentMode());
		assertEquals(SolutionPluginDeploymentMode.Package,
				helper.getSolutionPluginDefinition("demo.crm.sms").getDeploymentMode());
		assertEquals("demo.crm", helper.getSolutionExtensionDefinition("demo.crm").getSolutionName());
	}
}
