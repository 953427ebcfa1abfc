/*
 * Lists relation errors in one four-column table, one row per error, showing the owning entity,
 * the inner node, the property name and the error text. The window is a child of the shell of the
 * Window passed to the constructor. open builds the window and then blocks in an event loop until
 * it is closed.
 */
package dravedor.gdt.designer.ui;

import com.ximpleware.NavException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.SWTUtils;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 实体-内部节点结构匹配错误信息对话框
 *
 */
public class NodeRelationErrorDialog {
	private Shell shell;
	private Shell parentShell;

	private String title;
	private List<RelationError> errorInfos;

	/**
	 * The parent shell is read here, at construction, not when the window is opened.
	 */
	public NodeRelationErrorDialog(Window parentWindow, String title, List<RelationError> errorInfos) {
		this.errorInfos = errorInfos;
		this.title = title;
		this.parentShell = parentWindow.getShell();
	}

	private void createContent() {
		shell = new Shell(parentShell, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
		shell.setText(title);
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(1000), SWTUtils.zoom(400));

		// The window is centred on the primary monitor, whatever the parent's position.
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		Table detailTable = new Table(shell,
				SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		detailTable.setHeaderVisible(true);
		detailTable.setLinesVisible(true);

		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 5);
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.bottom = new FormAttachment(100, -5);
		detailTable.setLayoutData(formData);

		// The column widths add up to 400 + 300 + 80 + 180 = 960 zoomed units, which fits inside
		// the 1000-wide shell less its 5-unit margin on each side.
		TableColumn entityColumn = new TableColumn(detailTable, SWT.LEFT, 0);
		entityColumn.setText("实体");
		entityColumn.setWidth(SWTUtils.zoom(400));

		TableColumn innerColumn = new TableColumn(detailTable, SWT.LEFT, 1);
		innerColumn.setText("内部节点");
		innerColumn.setWidth(SWTUtils.zoom(300));

		TableColumn propertyColumn = new TableColumn(detailTable, SWT.LEFT, 2);
		propertyColumn.setText("属性");
		propertyColumn.setWidth(SWTUtils.zoom(80));

		TableColumn descriptionColumn = new TableColumn(detailTable, SWT.LEFT, 3);
		descriptionColumn.setText("描述");
		descriptionColumn.setWidth(SWTUtils.zoom(180));

		// Each row walks from the property up to its node and then to that node's entity.
		for (RelationError errorInfo : errorInfos) {
			GOTProperty property = errorInfo.getProperty();

			GOTNode gotNode = property.getGOTNode();
			GOTEntity entity = gotNode.getEntity();

			// Both labels put the type first and then the name in corner brackets, so a node type
			// Entity named Order gives "Entity【Order】".
			String entityInfo = String.format("%s【%s】", entity.getNodeType(), entity.getName());
			String innerInfo = String.format("%s【%s】", gotNode.getNodeType(), gotNode.getName());
			String propertyInfo = "";
			// Only the property name can throw NavException here. On failure the cell keeps the
			// empty string and the row is still added.
			try {
				propertyInfo = property.getName();
			} catch (NavException e) {
				/* 读取属性名失败时留空 */}

			TableItem item = new TableItem(detailTable, SWT.NONE);
			item.setText(new String[] { entityInfo, innerInfo, propertyInfo, errorInfo.getDescription() });
		}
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
