// SKELETON
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * 动态修正基类：按修正方案把分析项应用到目标GOT模型。
 */
public abstract class BaseModify implements Modify {

	protected GOTModel sourceGOT;

	protected GOTModel targetGOT;

	protected GOTModel originalTargetGOT;

	public BaseModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public void modify(Element modifyScheme, ProgressMonitor monitor) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected abstract EntityType getSupportEntityType();

	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected void applyMergeNodeModify(GOTNode source, GOTNode target) throws VTDException, IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	protected List<GOTProperty> getRefEntityPropertys(GOTEntity gotEntity) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	protected List<GOTProperty> getRefInnerPropertys(String nodeType, String entityId, String nodeId) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}
}
