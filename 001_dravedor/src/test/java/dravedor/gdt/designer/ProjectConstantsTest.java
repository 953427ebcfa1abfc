/*
 * Checks that ProjectConstants finds the sample installation as its base path and reads the
 * framework version from the jar placed in it. The paths are compared in canonical form, so links
 * or relative segments in the temporary directory do not matter.
 */
package dravedor.gdt.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class ProjectConstantsTest {

	@Test
	void theBasePathIsTheInstallationAndTheServerVersionComesFromItsFrameworkJar() throws Exception {
		File base = SampleInstallation.basePath();
		assertEquals(base.getCanonicalFile(), ProjectConstants.getBasePath().getCanonicalFile());
		assertEquals("3.2.0", ProjectConstants.Framwork_Version);
	}
}
