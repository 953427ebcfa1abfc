/*
 * Saves the entities GotXmlDto reports as unsaved, either all of them or only those whose node
 * type equals the given type. They go one by one through the model service on the UI thread, and
 * progress plus one line per entity is written into a read-only text. Each success marks the
 * entity saved in GotXmlDto and in an open tree. If at least one save succeeded, the JDT server's
 * saveEntity runs and the unsaved label is refreshed. open runs the save before entering the event
 * loop, so the window stays up showing the summary until the user closes it.
 */
package info.dravedor.got.tool;

import dravedor.designer.utils.Dom4jUtils;
import dravedor.gdt.designer.handler.JDTHandler;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.utils.SWTUtils;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 保存全部("all")或全部窗体("Form")的未保存修改：GotXmlDto中未保存的实体逐个经模型服务保存到当前编辑层，
 * 窗口中显示进度和每个实体的结果。
 */
public class MergeSaveAll extends Dialog {

	private static Logger log = Logger.getLogger(MergeSaveAll.class);

	protected Shell shell;
	protected ProgressBar progressBar;
	protected Text text;

	public MergeSaveAll(Shell parent, int style) {
		super(parent, style);
	}

	public Object open(String type) {
		shell = new Shell(getParent(), getStyle() | SWT.APPLICATION_MODAL);
		shell.setText("all".equals(type) ? "保存全部" : "保存修改的表单");
		shell.setSize(500, 300);
		shell.setLayout(new GridLayout());
		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		SWTUtils.showInScreenCenter(shell);
		shell.open();
		// Saving runs synchronously before the event loop starts, so save calls shell.update to
		// repaint progress while no events are dispatched.
		String result = save(type);
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private String save(String type) {
		List<GOTEntity> entitys = GotXmlDto.getInstance().getUnsaveEntitys().stream()
				.filter(e -> "all".equals(type) || type.equals(e.getNodeType())).collect(Collectors.toList());
		// At least 1 so an empty list still gives a valid maximum; zero entities then leave the
		// bar at 0 and the summary reads 共0个，已保存0个.
		progressBar.setMaximum(Math.max(entitys.size(), 1));
		StringBuilder info = new StringBuilder();
		int saved = 0;
		for (GOTEntity entity : entitys) {
			String title = entity.getNodeType() + ":" + entity.getName();
			Element xml = entity.toElement();
			// The saved attribute is stripped from the XML before sending, so the service never
			// receives it.
			if (xml.attribute("saved") != null) {
				xml.remove(xml.attribute("saved"));
			}
			try {
				Element result = Dom4jUtils.parserElement(LoadXmlCore.gotServices.saveEntity(xml.asXML()));
				// The service reports failure as an Error root element instead of an exception;
				// its text becomes the message and the entity stays unsaved.
				if (result.getName().equals("Error")) {
					info.append(title).append("  保存失败：").append(result.getText()).append("\n");
				} else {
					// Only after a reply that is not an Error is the entity marked saved locally
					// and in the tree.
					GotXmlDto.getInstance().saveEntity(entity.getId());
					restoreTree(entity.getId());
					info.append(title).append("  已保存\n");
					saved++;
				}
			} catch (Exception e) {
				log.error("保存" + title + "失败", e);
				info.append(title).append("  保存失败：").append(e.getMessage()).append("\n");
			}
			progressBar.setSelection(progressBar.getSelection() + 1);
			text.setText(info.toString());
			shell.update();
		}
		// Skipped when nothing was saved, so a run with only failures makes no server call.
		if (saved > 0) {
			try {
				JDTHandler.getServer().saveEntity();
			} catch (Exception e) {
				log.error("保存后生成Java代码失败", e);
				info.append("保存后生成Java代码失败：").append(e.getMessage()).append("\n");
			}
			// Only done when a tree has been built, the same check that restoreTree makes.
			if (!FormDataSyn.treeUis.isEmpty()) {
				ConfigComposite.configComposite.setUnsavedText();
			}
		}
		info.append(String.format("共%d个，已保存%d个", entitys.size(), saved));
		text.setText(info.toString());
		return info.toString();
	}

	/**
	 * 打开过模型树时，恢复实体的树节点并标为已保存
	 */
	private void restoreTree(String entityId) {
		if (!FormDataSyn.treeUis.isEmpty()) {
			FormDataSyn.restore(entityId);
			TreeItem item = FormDataSyn.getEntityTreeItem(entityId);
			if (item != null) {
				FormDataSyn.setSaved(item);
			}
		}
	}
}
