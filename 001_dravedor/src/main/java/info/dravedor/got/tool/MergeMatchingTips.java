/*
 * Runs a resolver validation or adjustment over a list of entities on a background thread, while a
 * small progress window keeps the UI event loop running. The worker posts each entity's name and
 * index to the shell through asyncExec and keeps only the results that are not empty. In its
 * finally block it closes the shell, re-enables the triggering button and shows the failure, an
 * info message or the result dialog. open returns once the shell is disposed, which that last
 * runnable causes.
 */
package info.dravedor.got.tool;

import dravedor.gdt.designer.core.got.validate.EntityValidateService;
import dravedor.gdt.designer.core.got.validate.ValidateResult;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.ui.MergeMatchResultDialog;

import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * "匹配提示"/"匹配调整"：按解析器校验或调整选中的实体。在后台线程中逐个实体运行EntityValidateService，
 * 运行时按钮不可用并显示进度，结束后在诊断信息窗口中列出有结果的实体。
 */
public class MergeMatchingTips extends Dialog {

	protected Shell shell;
	protected ProgressBar progressBar;
	/**
	 * Filled by the worker thread; the UI thread reads it in the final runnable, which is posted
	 * after the last add.
	 */
	protected List<ValidateResult> results = new ArrayList<ValidateResult>();

	public MergeMatchingTips(Shell parent, int style) {
		super(parent, style);
	}

	public Object open(Button button, List<GOTEntity> entitys, EntityValidateService.MergeMatching type) {
		String title = EntityValidateService.MergeMatching.Validate.equals(type) ? "匹配提示" : "匹配调整";
		button.setEnabled(false);
		shell = new Shell(getParent(), getStyle());
		shell.setText(title);
		shell.setSize(600, 50);
		shell.setLayout(new FillLayout());
		Rectangle bounds = shell.getMonitor().getBounds();
		// Centers the 600x50 shell on its monitor; for example a 1920x1080 monitor at origin
		// places it at (660, 515).
		shell.setLocation(bounds.x + (bounds.width - 600) / 2, bounds.y + (bounds.height - 50) / 2);
		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		// The selection runs from 0 to size-1 during the loop, so the bar never quite reaches the
		// maximum before the shell closes.
		progressBar.setMaximum(entitys.size());
		shell.open();
		Display display = getParent().getDisplay();
		new Thread(() -> {
			Throwable[] failure = new Throwable[1];
			try {
				for (int i = 0; i < entitys.size(); i++) {
					GOTEntity entity = entitys.get(i);
					// Copied into an effectively final local so the lambda can capture this
					// iteration's index.
					int done = i;
					display.asyncExec(() -> {
						// The user may have closed the shell before a queued update runs, so
						// disposed shells are skipped.
						if (!shell.isDisposed()) {
							shell.setText(title + " " + entity.getName());
							progressBar.setSelection(done);
						}
					});
					ValidateResult result = new EntityValidateService(entity, type).validateResolver();
					if (!result.getResults().isEmpty()) {
						results.add(result);
					}
				}
			} catch (RuntimeException | Error e) {
				failure[0] = e;
				throw e;
			} finally {
				// Runs on every exit path, so the button comes back and the wait loop in open ends
				// even after a failure.
				display.asyncExec(() -> {
					if (!shell.isDisposed()) {
						shell.close();
					}
					button.setEnabled(true);
					if (failure[0] != null) {
						GOTMessageDialog.alert(title + "失败：" + failure[0]);
					} else if (results.isEmpty()) {
						GOTMessageDialog.info(EntityValidateService.MergeMatching.Validate.equals(type) ? "没有不匹配的内容" : "没有需要调整的内容");
					} else {
						new MergeMatchResultDialog(results).open();
					}
				});
			}
		}).start();
		// Blocks open in the event loop until the shell is disposed, either by the user or by the
		// worker's final runnable.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return results;
	}
}
