/*
 * Checks how LayerUtils ranks the sample layers. Going by these assertions, the call is true when
 * the second layer lies below (or above) the first. The first flag allows any distance rather than
 * only the adjacent layer, and the second flag lets a layer match itself.
 */
package dravedor.gdt.designer.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.gdt.designer.SampleInstallation;

class LayerUtilsTest {

	@BeforeAll
	static void startOnTheSampleInstallation() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
	}

	@Test
	void ordersTheSampleLayersFromSysUpToExt() {
		// sys (package) < obj < iny < ent (sources) < app < plg < ext
		assertTrue(LayerUtils.isLowerLayer("obj", "sys", false, false));
		// Without the distance flag only the adjacent layer counts; sys is three steps below ent
		// (sys, obj, iny, ent), so this is false.
		assertFalse(LayerUtils.isLowerLayer("ent", "sys", false, false));
		assertTrue(LayerUtils.isLowerLayer("ext", "sys", true, false));
		assertFalse(LayerUtils.isLowerLayer("iny", "ent", true, false));
		// A layer is not lower than itself unless the last flag is set, as the next line shows.
		assertFalse(LayerUtils.isLowerLayer("sys", "sys", true, false));
		assertTrue(LayerUtils.isLowerLayer("sys", "sys", true, true));

		assertTrue(LayerUtils.isUpperLayer("ent", "app", false, false));
		assertTrue(LayerUtils.isUpperLayer("sys", "ext", true, false));
		// app lies below plg, so it is not an upper layer of plg even with the distance flag.
		assertFalse(LayerUtils.isUpperLayer("plg", "app", true, false));
		assertFalse(LayerUtils.isUpperLayer("ext", "sys", true, false));
	}
}
