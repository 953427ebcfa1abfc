/*
 * Writes text to the designer's named message console and prints nothing when that console is
 * absent. Each call looks the console up by name again. addText caches the console it last found,
 * together with a plain stream and a red error stream, and rebuilds both streams when the lookup
 * returns a different console instance.
 */
package info.dravedor.got.ui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * 设计器控制台"DravedorDesigner"的输出(错误为红色)；控制台不存在时不输出。
 */
public class ConsoleViewerOp {

	public static ConsoleViewerOp consoleViewerOp;

	private static final String CONSOLE_NAME = "DravedorDesigner";

	/**
	 * This is the console the two streams were created from. addText compares it by identity to
	 * decide whether to rebuild them.
	 */
	private MessageConsole console;

	private MessageConsoleStream infoStream;

	private MessageConsoleStream errorStream;

	public void cleanText() {
		MessageConsole current = findConsole();
		if (current != null) {
			current.clearConsole();
		}
	}

	/**
	 * The method is synchronized, so the check and the stream rebuild run for one caller at a
	 * time.
	 */
	public synchronized void addText(String text, boolean isError) {
		MessageConsole current = findConsole();
		if (current == null) {
			return;
		}
		// 控制台关闭后会重新创建，输出流随之重建
		if (current != console) {
			console = current;
			infoStream = current.newMessageStream();
			errorStream = current.newMessageStream();
			errorStream.setColor(new Color(255, 0, 0));
		}
		(isError ? errorStream : infoStream).print(text);
	}

	private static MessageConsole findConsole() {
		// When the console plugin has not started, this returns null and callers print nothing
		// instead of failing.
		if (ConsolePlugin.getDefault() == null) {
			return null;
		}
		for (IConsole each : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (CONSOLE_NAME.equals(each.getName()) && each instanceof MessageConsole) {
				return (MessageConsole) each;
			}
		}
		return null;
	}
}
