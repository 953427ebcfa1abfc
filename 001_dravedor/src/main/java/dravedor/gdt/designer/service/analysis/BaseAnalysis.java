// SKELETON
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.List;

import org.dom4j.Element;

/**
 * 实体结构分析基类：比较源、目标和原始目标三个GOT模型，报告分析项。
 */
public abstract class BaseAnalysis implements Analysis {

	protected GOTModel sourceGOT;

	protected GOTModel targetGOT;

	protected GOTModel originalTargetGOT;

	public BaseAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public void analysis(ProgressMonitor monitor) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected void forwardAnalysis(List<GOTEntity> entitys, ProgressMonitor monitor) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected void backwardAnalysis(List<GOTEntity> entitys, ProgressMonitor monitor) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected abstract EntityType getSupportEntityType();

	protected List<Element> analysisInnerNode(GOTNode target) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	protected List<Element> analysisReverseInnerNode(GOTNode source) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	protected Element createModifyItem(ModifyType modifyType, ModifyLevel modifyLevel, String nodeType, String innerId,
			String propertyName, String description, String sourceValue, String targetValue) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected List<Element> analysisEntityInnerModify(GOTEntity source, GOTEntity target) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	protected List<Element> analysisEntityInnerDelete(GOTEntity source, GOTEntity target) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}
}
