// SKELETON
package dravedor.gdt.designer.ui;

import java.util.List;

import org.dom4j.Element;

/**
 * 列出分析项的错误信息。
 */
public class ErrorInfoDialog {

	public ErrorInfoDialog(List<Element> items) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void open() {
		throw new UnsupportedOperationException("skeleton");
	}
}
