/*
 * Compares Enum entities, adding per-item checks on EnumItem children to the inherited entity
 * checks. The modify hook walks the target's items with analysisInnerNode, but only for enums
 * already present in the source model. The delete hook walks every source item with
 * analysisReverseInnerNode.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 枚举分析。
 * 
 *
 */
public class EnumAnalysis extends BaseAnalysis {

    /**
     * 构造方法。
     *
     * @param sourceGOT
     * @param targetGOT
     * @param originalTargetGOT
     */
    public EnumAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

    @Override
    protected EntityType getSupportEntityType() {
        return EntityType.Enum;
    }

    @Override
    protected List<Element> analysisEntityInnerModify(GOTEntity source, GOTEntity target) throws VTDException {
        List<Element> items = new ArrayList<>();

        // 源中不存在的新增枚举不分析枚举项
        if (sourceGOT.getEntityById(target.getEntityType(), target.getId()) == null) {
            return items;
        }

        List<GOTNode> targetEnumItems = target.selectNodes("EnumItem");
        for (GOTNode targetEnumItem : targetEnumItems) {
            items.addAll(this.analysisInnerNode(targetEnumItem));
        }

        return items;
    }

    @Override
    protected List<Element> analysisEntityInnerDelete(GOTEntity source, GOTEntity target) throws VTDException {
        List<Element> items = new ArrayList<>();
        // No existence check is made here; each EnumItem of the source enum is passed to the
        // reverse analysis.
        List<GOTNode> sourceEnumItems = source.selectNodes("EnumItem");
        for (GOTNode sourceEnumItem : sourceEnumItems) {
            items.addAll(this.analysisReverseInnerNode(sourceEnumItem));
        }

        return items;
    }

}
