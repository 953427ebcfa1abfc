// SKELETON
package dravedor.gdt.designer.ui;

import java.util.Map;

import org.eclipse.jface.window.Window;

/**
 * 列出数据库数据冲突。
 */
public class DatabaseConflictDialog {

	public DatabaseConflictDialog(Window parentWindow, Map<String, String> dataConflicts) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void open() {
		throw new UnsupportedOperationException("skeleton");
	}
}
