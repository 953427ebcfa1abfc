/*
 * Writes timestamped lines to the shared console viewer and marks error lines by passing true to
 * addText. Calls made while no viewer is set are dropped.
 */
package info.dravedor.got.tool;

import info.dravedor.got.ui.ConsoleViewerOp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 描述  提示信息
 */
public class TreeOperationInfo {
	/**
	 * Shared by both methods, so each message starts with a date-time stamp in this fixed pattern,
	 * followed by a colon.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void addInfo(String info) {
		if (ConsoleViewerOp.consoleViewerOp != null) {
			String time = simpleDateFormat.format(new Date());
			info = time+":"+info;
			ConsoleViewerOp.consoleViewerOp.addText(info + "\n", false);
		}
	}

	public static void addErrorInfo(String errorinfo) {
		if (ConsoleViewerOp.consoleViewerOp != null) {
			String time = simpleDateFormat.format(new Date());
			errorinfo = time+":"+errorinfo;
			ConsoleViewerOp.consoleViewerOp.addText(errorinfo + "\n", true);
		}
	}
}
