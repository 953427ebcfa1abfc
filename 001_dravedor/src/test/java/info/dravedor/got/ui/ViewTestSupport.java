package info.dravedor.got.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import dravedor.gdt.designer.SampleInstallation;
import info.dravedor.got.tool.FormDataSyn;

/**
 * What the view tests share: the GOT view opened on a Shell over the sample installation, its main tree and property
 * table, the controls of a window, and waiting for the display. Called on the UI thread.
 */
public final class ViewTestSupport {

	private static final Runnable WAKE = () -> {
	};

	private ViewTestSupport() {
	}

	/** A Shell of 1000x700 with a FillLayout over the sample installation, for the view */
	public static Shell viewShell() {
		SampleInstallation.basePath();
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
		return shell;
	}

	/** The GOT view on shell, shown, once its tree has loaded */
	public static ConfigComposite openView(Shell shell) {
		ConfigComposite view = new ConfigComposite(shell, SWT.NONE);
		shell.open();
		if (!waitFor(() -> !FormDataSyn.treeUis.isEmpty())) {
			throw new AssertionError("GOT视图没有加载");
		}
		return view;
	}

	/** Runs the display's events until condition holds, a minute at most; whether it holds */
	public static boolean waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, WAKE);
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}

	/** Runs the display's pending events */
	public static void flush() {
		Display display = Display.getDefault();
		while (display.readAndDispatch()) {
			// 处理排队的事件
		}
	}

	// ---- the main tree ----

	/** The item of the main tree reached by texts from the root GOT (the top groups are found at any depth); null if none */
	public static TreeItem find(String... path) {
		TreeItem item = FormDataSyn.treeUis.get(0).getTree().getItem(0);
		for (String text : path) {
			item = item == null ? null : child(item, text);
		}
		return item;
	}

	public static TreeItem child(TreeItem parent, String text) {
		for (TreeItem item : parent.getItems()) {
			if (text.equals(item.getText())) {
				return item;
			}
			if ("GOT".equals(parent.getText()) && "DataDictionary".equals(item.getText())) {
				TreeItem inner = child(item, text);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	public static List<String> texts(TreeItem item) {
		return Arrays.stream(item.getItems()).map(TreeItem::getText).collect(Collectors.toList());
	}

	/** The item expanded as its tree does on the user's click */
	public static void expand(TreeItem item) {
		Event event = new Event();
		event.item = item;
		item.getParent().notifyListeners(SWT.Expand, event);
		item.setExpanded(true);
	}

	/** The items (of one tree) selected, with the tree's Selection event for the first */
	public static void select(TreeItem... items) {
		Tree tree = items[0].getParent();
		tree.setSelection(items);
		Event event = new Event();
		event.item = items[0];
		tree.notifyListeners(SWT.Selection, event);
	}

	// ---- the property table ----

	/** The property table's row of the property name; null if none */
	public static TableItem row(ConfigComposite view, String name) {
		for (TableItem row : view.table.getItems()) {
			if (name.equals(row.getText(0))) {
				return row;
			}
		}
		return null;
	}

	/** The value of the property name in the property table; null if it has no row */
	public static String property(ConfigComposite view, String name) {
		TableItem row = row(view, name);
		return row == null ? null : row.getText(1);
	}

	// ---- the controls of a window ----

	/** The first control of type under parent (depth first); null if none */
	public static <T extends Control> T widget(Composite parent, Class<T> type) {
		return widget(parent, type, w -> true);
	}

	/** The first control of type under parent (depth first) that passes which; null if none */
	public static <T extends Control> T widget(Composite parent, Class<T> type, Predicate<T> which) {
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control) && which.test(type.cast(control))) {
				return type.cast(control);
			}
			if (control instanceof Composite) {
				T found = widget((Composite) control, type, which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The controls of type under parent, depth first */
	public static <T extends Control> List<T> widgets(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(widgets((Composite) child, type));
			}
		}
		return found;
	}

	/** The first button under parent whose text is text; null if none */
	public static Button button(Composite parent, String text) {
		return widget(parent, Button.class, b -> text.equals(b.getText()));
	}

	/** A click (its Selection event) on the button text under parent */
	public static void click(Composite parent, String text) {
		button(parent, text).notifyListeners(SWT.Selection, new Event());
	}
}
