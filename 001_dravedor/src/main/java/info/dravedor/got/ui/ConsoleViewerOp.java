// SKELETON
package info.dravedor.got.ui;

/**
 * 设计器控制台"DravedorDesigner"的输出。
 */
public class ConsoleViewerOp {

	public static ConsoleViewerOp consoleViewerOp;

	public void cleanText() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void addText(String text, boolean isError) {
		throw new UnsupportedOperationException("skeleton");
	}
}
