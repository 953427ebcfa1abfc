/*
 * Shows validation results in a two-pane window: a tree grouped by entity type, with one leaf per
 * entity, beside a table that lists the description lines of the selected leaf. open builds the
 * widgets through createContent and then blocks in a local event loop until the window is closed.
 * Each leaf stores its description list as item data, and the selection listener reads that data
 * back to fill the table.
 */
package dravedor.gdt.designer.ui;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.validate.ValidateResult;
import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.util.ComposeIMG;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MergeMatchResultDialog {
	private Shell shell;
	private List<ValidateResult> results;
	private Tree tree;

	public MergeMatchResultDialog(List<ValidateResult> results) {
		this.results = results;
	}

	private void createContent() {
		Display display = Display.getCurrent();
		// The window is parented to whichever shell is active at build time, and because
		// createContent runs on each open, each call makes a new window.
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.MIN | SWT.RESIZE);
		shell.setText("诊断信息");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(800), SWTUtils.zoom(450));

		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centres the window on the primary monitor: with a monitor 1920 wide at x 0 and a shell
		// 800 wide, x = (1920 - 800) / 2 = 560.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		SashForm mainComposite = new SashForm(shell, SWT.HORIZONTAL);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.bottom = new FormAttachment(100, -5);
		formData.top = new FormAttachment(0, 5);
		mainComposite.setLayoutData(formData);
		mainComposite.setLayout(new FormLayout());

		tree = new Tree(mainComposite, SWT.BORDER | SWT.MULTI);
		/* Node tree root */
		TreeItem rootDatabase = new TreeItem(tree, SWT.NONE);
		rootDatabase.setText("GOT");
		rootDatabase.setImage(ComposeIMG.drawImgDef("GOT"));

		Table detailTable = new Table(mainComposite,
				SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		detailTable.setHeaderVisible(true);
		detailTable.setLinesVisible(true);

		TableColumn descriptionColumn = new TableColumn(detailTable, SWT.LEFT, 0);
		descriptionColumn.setText("描述");
		descriptionColumn.setWidth(SWTUtils.zoom(470));

		// Type nodes come out in the map's iteration order. Only the entities inside each type are
		// sorted, by name.
		Map<EntityType, List<ValidateResult>> types = results.stream().collect(Collectors.groupingBy(r -> r.getEntityType()));
		for (EntityType type : types.keySet()) {			
			TreeItem typeItem = new TreeItem(rootDatabase, SWT.NONE);
			typeItem.setText(type.name());
			// Class adds "es" to make the icon name "Classes", and every other type just adds "s".
			if (EntityType.Class.equals(type))
				typeItem.setImage(ComposeIMG.drawImgDef(type.name() + "es"));
			else
				typeItem.setImage(ComposeIMG.drawImgDef(type.name() + "s"));
			
			List<ValidateResult> entitys = types.get(type);
			entitys.sort((e1,e2) -> e1.getEntityName().compareTo(e2.getEntityName()));
			for(ValidateResult result : entitys) {
				TreeItem entityItem = new TreeItem(typeItem, SWT.NONE);
				entityItem.setText(result.getEntityName());
				entityItem.setImage(ComposeIMG.drawImgDef(result.getNodeType()));
				// Only these leaves hold data. Root and type nodes have none, which the listener
				// uses to show an empty table for them.
				entityItem.setData(result.getResults());
			}
			typeItem.setExpanded(true);
		}
		rootDatabase.setExpanded(true);

		tree.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The table is cleared first, so a non-leaf or empty selection leaves it blank
				// instead of showing the previous rows.
				detailTable.removeAll();
				TreeItem[] selection = tree.getSelection();
				if (selection.length == 0)
					return;
				// The tree allows several selected items, but only the first is shown.
				TreeItem select = selection[0];
				List<String> descriptions = (List<String>) select.getData();
				if (descriptions == null)
					return;
				for (String description : descriptions) {
					TableItem rowItem = new TableItem(detailTable, SWT.NONE);
					rowItem.setText(description);
				}
			}
		});

		// Splits the width 3:5, so the tree gets three eighths and the table five eighths.
		mainComposite.setWeights(new int[] { 3, 5 });
	}

	public void open() {
		createContent();

		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
