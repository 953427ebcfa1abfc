package dravedor.gdt.designer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.BundleContext;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.osgi.JDTService;

/**
 * The sample ERP installation for tests: a copy of stubs/erp-home in a temporary directory, with the framework
 * jar (the stubs) at WEB-INF/lib/DravedorERPFramework.jar, and an embedded OSGi framework whose install area is
 * <copy>/Designer, so that Platform.getInstallLocation(), and with it ProjectConstants.getBasePath(), gives the
 * copy. Made once per JVM and deleted when it ends. The steps tests share on it (the LayerProject sources saved and
 * restored, the edit scope) are here too.
 */
public final class SampleInstallation {

	private static File basePath;

	private SampleInstallation() {
	}

	/** The base path of the copy. */
	public static synchronized File basePath() {
		if (basePath == null) {
			try {
				basePath = create();
			} catch (Exception e) {
				throw new IllegalStateException("准备样例安装失败", e);
			}
		}
		return basePath;
	}

	/** The LayerProject sources of the copy. */
	public static File layerSources() {
		return new File(basePath(), "Project/Server/LayerProject/src");
	}

	/** The text of the LayerProject source file at path (relative to the sources). */
	public static String readLayerSource(String path) throws IOException {
		return JDTService.read(new File(layerSources(), path));
	}

	/** A copy of the LayerProject sources in a temporary directory, for restoreLayerSources. */
	public static File saveLayerSources() throws IOException {
		File saved = Files.createTempDirectory("layer-src").toFile();
		FileUtils.copyDirectory(layerSources(), saved);
		return saved;
	}

	/** The LayerProject sources as they were saved. */
	public static void restoreLayerSources(File saved) throws IOException {
		FileUtils.deleteDirectory(layerSources());
		FileUtils.copyDirectory(saved, layerSources());
	}

	/** The edit scope of this user set to the layer (and solution). */
	public static void editIn(String layer, String solution) {
		ObjectContainer.getInstance(LayerService.class).switchEditScope(layer, solution, "", System.getProperty("user.name"));
	}

	private static File create() throws Exception {
		Path dir = Files.createTempDirectory("got-test");
		Path home = dir.resolve("erp-home");
		copy(Paths.get("../stubs/erp-home"), home);

		Path framework = Paths.get(ObjectContainer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path jar = home.resolve("Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar");
		Files.createDirectories(jar.getParent());
		if (Files.isDirectory(framework)) {
			zip(framework, jar);
		} else {
			Files.copy(framework, jar);
		}

		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.install.area", home.resolve("Designer").toUri().toString());
		properties.put("osgi.configuration.area", dir.resolve("configuration").toUri().toString());
		properties.put("osgi.instance.area", "@none");
		EclipseStarter.setInitialProperties(properties);
		// JDT's model (under ASTParser) needs a workspace when it starts on a running platform, and this platform
		// has none: it starts first, as on no platform
		JavaCore.getOptions();
		BundleContext context = EclipseStarter.startup(new String[0], null);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				EclipseStarter.shutdown();
			} catch (Exception e) {
				// 仍然删除临时目录
			}
			delete(dir);
		}));
		InternalPlatform.getDefault().start(context);
		// the Java source viewers read preference scopes, whose locations this activator finds, and an (empty)
		// extension registry
		new org.eclipse.core.internal.preferences.Activator().start(context);
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, null, null);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		File installDir = new File(Platform.getInstallLocation().getURL().getFile());
		if (!installDir.equals(home.resolve("Designer").toFile())) {
			throw new IllegalStateException("安装目录不是样例安装：" + installDir);
		}
		return home.toFile();
	}

	private static void copy(Path source, Path target) throws IOException {
		for (Path path : list(source)) {
			Path to = target.resolve(source.relativize(path).toString());
			if (Files.isDirectory(path)) {
				Files.createDirectories(to);
			} else {
				Files.copy(path, to);
			}
		}
	}

	private static void zip(Path dir, Path zipFile) throws IOException {
		try (OutputStream out = Files.newOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Path path : list(dir)) {
				if (Files.isRegularFile(path)) {
					zip.putNextEntry(new ZipEntry(dir.relativize(path).toString().replace(File.separatorChar, '/')));
					Files.copy(path, zip);
					zip.closeEntry();
				}
			}
		}
	}

	private static void delete(Path dir) {
		try {
			List<Path> paths = list(dir);
			paths.sort(Comparator.reverseOrder());
			for (Path path : paths) {
				Files.delete(path);
			}
		} catch (IOException e) {
			// 临时目录留待系统清理
		}
	}

	private static List<Path> list(Path dir) throws IOException {
		try (Stream<Path> walk = Files.walk(dir)) {
			return walk.collect(Collectors.toList());
		}
	}
}
