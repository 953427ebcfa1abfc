/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: reads what a deployed layer,
 * solution, plug-in or extension holds. Each is a source directory or a package, a zip of such a directory
 * (.lyr, .app, .plugin, .app.ext), with a header file at its root (Layer.xml, Application.xml ...).
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

public final class PackageFiles {

	private PackageFiles() {
	}

	/** The files of a directory by name; none when it does not exist. */
	public static List<File> list(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new ArrayList<>();
		}
		Arrays.sort(files);
		return new ArrayList<>(Arrays.asList(files));
	}

	/** Whether the file is a package. */
	public static boolean isPackage(File file) {
		String name = file.getName();
		return file.isFile() && (name.endsWith(".lyr") || name.endsWith(".app") || name.endsWith(".plugin")
				|| name.endsWith(".ext"));
	}

	/** The root element of the header file of a directory or package, or null when it has none. */
	public static Element readHeader(File location, String headerName) throws IOException {
		if (location.isDirectory()) {
			File header = new File(location, headerName);
			return header.isFile() ? parse(Files.readAllBytes(header.toPath())) : null;
		}
		try (ZipFile zip = new ZipFile(location)) {
			ZipEntry entry = zip.getEntry(headerName);
			if (entry == null) {
				return null;
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return parse(in.readAllBytes());
			}
		}
	}

	/** readHeader, failing with ERPException. */
	public static Element header(File location, String headerName) {
		try {
			return readHeader(location, headerName);
		} catch (IOException e) {
			throw new ERPException("读取" + headerName + "失败：" + location, e);
		}
	}

	/**
	 * The entity documents of the type (XML files whose root element is named as the type) in a directory, with
	 * the packages inside it, or in a package: id -> XML text.
	 */
	public static Map<String, String> readEntityDocuments(File location, EntityType type) {
		Map<String, String> documents = new LinkedHashMap<>();
		try {
			if (location.isDirectory()) {
				List<Path> files;
				try (Stream<Path> walk = Files.walk(location.toPath())) {
					files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
				}
				for (Path file : files) {
					if (file.toString().endsWith(".xml")) {
						add(documents, type, Files.readAllBytes(file));
					} else if (isPackage(file.toFile())) {
						readPackage(file.toFile(), type, documents);
					}
				}
			} else if (isPackage(location)) {
				readPackage(location, type, documents);
			}
		} catch (IOException e) {
			throw new ERPException("读取实体文件失败：" + location, e);
		}
		return documents;
	}

	private static void readPackage(File file, EntityType type, Map<String, String> documents) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (entry.getName().endsWith(".xml")) {
					try (InputStream in = zip.getInputStream(entry)) {
						add(documents, type, in.readAllBytes());
					}
				}
			}
		}
	}

	private static void add(Map<String, String> documents, EntityType type, byte[] bytes) throws IOException {
		Element root = parse(bytes);
		if (root.getName().equals(type.name())) {
			documents.put(root.attributeValue("id"), new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static Element parse(byte[] bytes) throws IOException {
		try {
			return DocumentHelper.parseText(new String(bytes, StandardCharsets.UTF_8)).getRootElement();
		} catch (DocumentException e) {
			throw new IOException("XML解析错误", e);
		}
	}
}
