/*
 * Checks LayerService right after startup on the sample installation: the current layer is ent,
 * the lists of editable layers, solutions and extensions, the users allowed to edit, and which
 * scope switches are refused.
 */
package dravedor.designer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.designer.SampleInstallation;

class LayerServiceTest {

	@Test
	void startsInTheTopSourceLayerAndSwitchesOnlyToWhatCanBeEdited() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		LayerService service = new LayerService();
		// ent is the topmost layer that has sources in the sample, so the service starts there.
		assertEquals("ent", service.getCurrentLayer());
		// sys is a package, the only plug-in too
		assertEquals(Arrays.asList("obj", "iny", "ent", "app", "ext"), service.getCanEditLayerList());
		assertEquals(Collections.singletonList("demo.crm"), service.getCanEditSolutionList());
		assertEquals(Collections.singletonList("demo.crm"), service.getCanEditExtensionList());
		assertTrue(service.getSolutionListForSourcePlugin().isEmpty());

		String user = System.getProperty("user.name");
		// The current operating system user is the only editor of the demo.crm app scope, so this
		// user may switch to it.
		assertEquals(Collections.singletonList(user), service.getEditUsers("app", "demo.crm", ""));
		service.switchEditScope("app", "demo.crm", "", user);
		assertEquals("demo.crm", service.getCurrentSolutionName());

		// Each refused switch throws ERPException and leaves the scope as it was, so the layer is
		// still app afterwards.
		assertThrows(ERPException.class, () -> service.switchEditScope("sys", "", "", user));
		assertThrows(ERPException.class, () -> service.switchEditScope("plg", "demo.crm", "demo.crm.sms", user));
		assertThrows(ERPException.class, () -> service.switchEditScope("ext", "other", "", user));
		assertEquals("app", service.getCurrentLayer());
	}
}
