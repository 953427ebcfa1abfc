// SKELETON
package info.dravedor.got.tool;

import org.eclipse.swt.widgets.Shell;

/**
 * 切换编辑范围时的加载进度窗口。
 */
public class ProgressBarExchangeLayer {

	public static ProgressBarExchangeLayer barExchangeLayer;

	public Shell shell;
}
