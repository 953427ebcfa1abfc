/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: temporary directories, copying and
 * deleting, and reading and writing dom4j documents.
 */
package dravedor.erp.framework.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import dravedor.erp.framework.exception.ERPException;

public final class FileUtils {

	private FileUtils() {
	}

	/** The system's temporary directory. */
	public static File getTempDirectory() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** A new empty directory in the temporary directory. */
	public static File mkTempDir() throws IOException {
		return Files.createTempDirectory(getTempDirectory().toPath(), "dravedor").toFile();
	}

	/** Copies a file, creating the target's parent directories and replacing the target. */
	public static void copyFile(File source, File target) throws IOException {
		target.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes a directory with its content, or a file. */
	public static void deleteDirectory(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		Files.deleteIfExists(dir.toPath());
	}

	public static Document readFileToDocument(File file) {
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ERPException("读取XML文件失败：" + file, e);
		}
	}

	/** Writes the document as indented UTF-8, creating the parent directories. */
	public static void writeDocumentToFile(File file, Document document) {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new ERPException("写XML文件失败：" + file, e);
		}
	}
}
