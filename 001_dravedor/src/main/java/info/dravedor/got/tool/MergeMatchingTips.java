// SKELETON
package info.dravedor.got.tool;

import dravedor.gdt.designer.core.got.validate.EntityValidateService;
import dravedor.gdt.designer.service.node.GOTEntity;

import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * "匹配提示"/"匹配调整"：按解析器校验或调整选中的实体。
 */
public class MergeMatchingTips extends Dialog {

	public MergeMatchingTips(Shell parent, int style) {
		super(parent, style);
		throw new UnsupportedOperationException("skeleton");
	}

	public Object open(Button button, List<GOTEntity> entitys, EntityValidateService.MergeMatching type) {
		throw new UnsupportedOperationException("skeleton");
	}
}
