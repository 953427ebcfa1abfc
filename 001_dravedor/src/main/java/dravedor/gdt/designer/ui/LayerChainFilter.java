/*
 * Builds and runs a filter window that edits a LayerChainConfig in place, with checkboxes for
 * change types and filters, a three-way display scope radio group, and a checkable table of
 * solution ids taken from the map keys. show() calls createContent, which copies the current
 * config values into the widgets and fills the table through buildTree, then runs an event loop
 * until the window is disposed. Only the confirm button writes widget states back into the config;
 * cancel or closing the window leaves it untouched.
 */
package dravedor.gdt.designer.ui;

import dravedor.gdt.designer.utils.LayerChainConfig;
import dravedor.gdt.designer.utils.LayerChainConfig.DisplayScope;
import dravedor.gdt.designer.utils.SWTUtils;
import dravedor.gdt.designer.utils.SolutionLayerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class LayerChainFilter {
	private LayerChainConfig config;
	/**
	 * Keyed by solution id; table rows are built from these keys and checked rows are resolved
	 * back to their SolutionLayerInfo on confirm.
	 */
	private Map<String, SolutionLayerInfo> map;
	private Table solutionTable;
	private Shell shell;
	
	/**
	 * Leaves map null, so buildTree only clears the table and confirm always stores an empty
	 * solution list.
	 */
	public LayerChainFilter(LayerChainConfig layerChainConfig) {
		config = layerChainConfig;
	}
	
	public LayerChainFilter(Map<String, SolutionLayerInfo> map, LayerChainConfig layerChainConfig) {
		this.config = layerChainConfig;
		this.map = map;
	}
	
	private void createContent() {
		Display display = Display.getCurrent();
		// Display.getCurrent returns null off the UI thread, so this must run on the SWT UI
		// thread; the active shell becomes the parent.
		shell = new Shell(display.getActiveShell(), SWT.MIN | SWT.CLOSE | SWT.RESIZE);
		shell.setText("筛选");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(400), SWTUtils.zoom(400));
		
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        Rectangle rect = shell.getBounds();
        // Centers on the primary monitor, e.g. monitor x 0, width 1920 and shell width 400 give x
        // = 0 + (1920 - 400) / 2 = 760.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
        
		Group displayGroup = new Group(shell, SWT.NONE);
		displayGroup.setText("显示节点");
		// The same GridLayout object is reused for scopeGroup, so changing it here also changes
		// the scope radio layout.
		GridLayout layout = new GridLayout(4, true);
		layout.horizontalSpacing = SWTUtils.zoom(40);
		displayGroup.setLayout(layout);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		// Left and right sit at 3% and 97% of the shell width; every later group and the table
		// attach to these edges.
		formData.left = new FormAttachment(3, 0);
		formData.right = new FormAttachment(97, 0);
		displayGroup.setLayoutData(formData);
		
		final Button showAdd = new Button(displayGroup, SWT.CHECK);
		showAdd.setText("新增");
		showAdd.setSelection(config.isShowAdd());
		final Button showDelete = new Button(displayGroup, SWT.CHECK);
		showDelete.setText("删除");
		showDelete.setSelection(config.isShowDelete());
		final Button showDif = new Button(displayGroup, SWT.CHECK);
		showDif.setText("修改");
		showDif.setSelection(config.isShowDif());
		final Button showSame = new Button(displayGroup, SWT.CHECK);
		showSame.setText("未修改");
		showSame.setSelection(config.isShowSame());
		
		Group filterGroup = new Group(shell, SWT.NONE);
		filterGroup.setText("过滤节点");
		GridLayout filterLayout = new GridLayout(3, true);
		filterGroup.setLayout(filterLayout);
		
		final Button showConflict = new Button(filterGroup, SWT.CHECK);
		showConflict.setText("仅显示冲突");
		showConflict.setSelection(config.isShowConflict());
		final Button showPromote = new Button(filterGroup, SWT.CHECK);
		showPromote.setText("仅显示提升");
		showPromote.setSelection(config.isShowPromote());
		final Button showJavaPromote = new Button(filterGroup, SWT.CHECK);
		showJavaPromote.setText("仅显示代码提升");
		showJavaPromote.setSelection(config.isShowJavaPromote());
		
		formData = new FormData();
		formData.top = new FormAttachment(displayGroup, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(displayGroup, 0, SWT.LEFT);
		formData.right = new FormAttachment(displayGroup, 0, SWT.RIGHT);
		filterGroup.setLayoutData(formData);
		
		Group scopeGroup = new Group(shell, SWT.NONE);
		scopeGroup.setText("显示范围");
		scopeGroup.setLayout(layout);
		final Button showAll = new Button(scopeGroup, SWT.RADIO | SWT.LEFT);
		showAll.setText("显示所有");
		final Button showPedestal = new Button(scopeGroup, SWT.RADIO | SWT.LEFT);
		showPedestal.setText("仅显示底座");
		final Button showSolution = new Button(scopeGroup, SWT.RADIO | SWT.RIGHT);
		showSolution.setText("仅显示应用");
		// Radio buttons fire for both the newly selected and the deselected button, so the
		// listener reads showSolution's state rather than the event source.
		SelectionListener scopeListener = new SelectionAdapter() {
			@Override
        	public void widgetSelected(SelectionEvent e) {
				solutionTable.setEnabled(showSolution.getSelection());
        	}
		};
		showAll.addSelectionListener(scopeListener);
		showPedestal.addSelectionListener(scopeListener);
		showSolution.addSelectionListener(scopeListener);
		
		formData = new FormData();
		formData.top = new FormAttachment(filterGroup, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(filterGroup, 0, SWT.LEFT);
		formData.right = new FormAttachment(filterGroup, 0, SWT.RIGHT);
		scopeGroup.setLayoutData(formData);
		
		solutionTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.CHECK);
		formData = new FormData();
		formData.left = new FormAttachment(scopeGroup, 0, SWT.LEFT);
		formData.right = new FormAttachment(scopeGroup, SWTUtils.zoom(-5), SWT.RIGHT);
		formData.top = new FormAttachment(scopeGroup, SWTUtils.zoom(10), SWT.BOTTOM);
		// Stops at 85% of the shell height to leave room for the buttons pinned to the bottom.
		formData.bottom = new FormAttachment(85);
		solutionTable.setLayoutData(formData);
		// Starts disabled; it is re-enabled below only when the stored scope is Solution.
		solutionTable.setEnabled(false);
		solutionTable.setHeaderVisible(false);
		solutionTable.setLinesVisible(false);
		
		Button confirm = new Button(shell, SWT.PUSH);
		confirm.setText("确认");
		formData = new FormData(SWTUtils.zoom(60), SWTUtils.zoom(30));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.right = new FormAttachment(displayGroup, SWTUtils.zoom(-4), SWT.RIGHT);
		confirm.setLayoutData(formData);
		confirm.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				config.setShowAdd(showAdd.getSelection());
				config.setShowDelete(showDelete.getSelection());
				config.setShowDif(showDif.getSelection());
				config.setShowSame(showSame.getSelection());
				config.setShowConflict(showConflict.getSelection());
				config.setShowPromote(showPromote.getSelection());
				config.setShowJavaPromote(showJavaPromote.getSelection());
				
				// If no radio is selected the display scope keeps its previous value.
				if(showAll.getSelection()) {
					config.setDisplayScope(DisplayScope.All);
				} else if(showPedestal.getSelection()) {
					config.setDisplayScope(DisplayScope.Pedestal);
				} else if(showSolution.getSelection()) {
					config.setDisplayScope(DisplayScope.Solution);
				}
				
				List<SolutionLayerInfo> solutionLayerInfos = new ArrayList<>();
				// Only checked rows whose text is a map key are kept; the config's previous list
				// is replaced even when nothing is checked.
				for(TableItem tableItem: solutionTable.getItems()) {
                    if(tableItem.getChecked()){
                    	SolutionLayerInfo solutionLayerInfo = map.get(tableItem.getText());
                        if(solutionLayerInfo != null) {
                        	solutionLayerInfos.add(solutionLayerInfo);
                        }
                    }
                }
				config.setSolutions(solutionLayerInfos);
				
				// Closing disposes the shell, which ends the loop in show().
				shell.close();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(60), SWTUtils.zoom(30));
		formData.bottom = new FormAttachment(confirm, 0, SWT.BOTTOM);
		formData.right = new FormAttachment(confirm, SWTUtils.zoom(-10), SWT.LEFT);
		cancel.setLayoutData(formData);
		cancel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Programmatic setSelection does not fire selection events, so the scope listener never
		// runs here and the table must be enabled explicitly.
		if(config.getDisplayScope().equals(DisplayScope.All)) {
			showAll.setSelection(true);
		} else if(config.getDisplayScope().equals(DisplayScope.Pedestal)) {
			showPedestal.setSelection(true);
		} else if(config.getDisplayScope().equals(DisplayScope.Solution)) {
			showSolution.setSelection(true);
			solutionTable.setEnabled(true);
		}
		
		buildTree();
	}
	
	/**
	 * Clears any existing rows first, then adds one row per map key in the map's iteration order,
	 * checked according to config.isFilterSolution.
	 */
	private void buildTree() {
		solutionTable.removeAll();
		if(map == null) {
			return;
		}
		for(String solutionId: map.keySet()) {
			TableItem tableItem = new TableItem(solutionTable, SWT.NONE);
			tableItem.setText(solutionId);
			tableItem.setChecked(config.isFilterSolution(solutionId));
		}
	}
	
	/**
	 * Blocks the caller until the window is closed; each call creates a new shell and table,
	 * replacing the previous fields.
	 */
	public void show() {
		createContent();
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is pending, so the thread sleeps until
			// the next one arrives instead of spinning.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
    }
}
