/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: file operations on paths, answering
 * true on success.
 */
package dravedor.erp.framework.tools.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

import dravedor.erp.framework.exception.ERPException;

public final class FileIO {

	private static Logger log = Logger.getLogger(FileIO.class);

	private FileIO() {
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/** Moves a file or directory to the new path. */
	public static boolean rename(String path, String newPath) {
		File target = new File(newPath);
		target.getAbsoluteFile().getParentFile().mkdirs();
		return new File(path).renameTo(target);
	}

	/** Writes the text as UTF-8, creating the parent directories. */
	public static boolean save(String path, String content) {
		File file = new File(path);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			log.error("写文件失败：" + path, e);
			return false;
		}
	}

	/** The UTF-8 text of the file. */
	public static String load(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ERPException("读文件失败：" + path, e);
		}
	}

	/** Deletes a file; true when it is gone. */
	public static boolean delete(String path) {
		File file = new File(path);
		return file.delete() || !file.exists();
	}

	/** Deletes a folder with its content; true when it is gone. */
	public static boolean xDeleteFolder(String path) {
		File folder = new File(path);
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				xDeleteFolder(file.getPath());
			}
		}
		return folder.delete() || !folder.exists();
	}
}
