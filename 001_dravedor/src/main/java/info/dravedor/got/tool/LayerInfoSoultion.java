/*
 * Drives the solution dialog by action: the action string picks the title, the input fields and
 * what execute does. Creating a solution checks the name and builds an Application element
 * carrying the server framework version, then hands it to create. Creating an extension builds an
 * ApplicationExtension that names the solution read from the selected module's header. Both pack
 * actions pass the selected module to packModule. The name, label and version fields are assigned
 * in createFields and read back in execute, so createFields must have run for the same action
 * first.
 */
package info.dravedor.got.tool;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.designer.ProjectConstants;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.widgets.Shell;

/**
 * 解决方案信息操作(按action执行)：createSolution 在已打的层(层链)之上建源码方案 app/方案名/，框架版本为服务器的版本；
 * createSolutionExtension 为方案建源码增量方案(扩展) ext/方案名/；packSolution、packSolutionExtension 把源码方案、扩展打成包
 * app/方案名.app、ext/方案名.app.ext。
 */
public class LayerInfoSoultion extends LayerInfo {

	public LayerInfoSoultion(Shell parent, int style, String action) {
		super(parent, style, action);
	}

	@Override
	protected String getTitle() {
		switch (action) {
		case "packSolution":
			return "打包解决方案";
		case "createSolution":
			return "创建解决方案";
		case "packSolutionExtension":
			return "打包增量解决方案";
		// Any action other than the three named ones, createSolutionExtension included, gets the
		// extension title.
		default:
			return "创建增量解决方案";
		}
	}

	@Override
	protected void createFields() {
		switch (action) {
		case "packSolution":
			addCombo("源码方案", modules(SOLUTION, true));
			break;
		case "createSolution":
			name = addText("方案名", "");
			label = addText("标签", "");
			version = addText("版本", "1.0.0");
			break;
		case "packSolutionExtension":
			addCombo("源码增量方案", modules(EXTENSION, true));
			break;
		// The extension branch offers a solution picker plus a version field; it is the only
		// branch besides createSolution that sets version.
		default:
			addCombo("方案", modules(SOLUTION, null));
			version = addText("版本", "1.0.0");
		}
	}

	@Override
	protected String execute() throws Exception {
		switch (action) {
		case "createSolution":
			String solutionName = name.getText().trim();
			// Each dot-separated part must start with a lowercase letter and hold only lowercase
			// letters and digits, so demo.crm passes while Demo, 1demo or demo. are rejected.
			if (!solutionName.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
				throw new ERPException("方案名须为小写字母、数字和点组成的包名，如demo.crm");
			}
			Element solution = DocumentHelper.createElement("Application");
			solution.addElement("name").setText(solutionName);
			solution.addElement("label").setText(label.getText().trim());
			solution.addElement("version").setText(version.getText().trim());
			solution.addElement("frameworkVersion").setText(ProjectConstants.Framwork_Version);
			return create(SOLUTION, solution);
		case "createSolutionExtension":
			Element extension = DocumentHelper.createElement("ApplicationExtension");
			// The extension records the chosen solution's name as read from its header, not the
			// text shown in the combo.
			extension.addElement("solutionName").setText(header(selected(), SOLUTION).elementText("name"));
			extension.addElement("version").setText(version.getText().trim());
			return create(EXTENSION, extension);
		// Both pack actions, and any action not matched above, pack the module selected in the
		// combo.
		default:
			return packModule(selected());
		}
	}
}
