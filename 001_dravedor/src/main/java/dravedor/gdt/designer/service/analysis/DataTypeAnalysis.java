/*
 * Compares DataType entities, adding a scan of the DataTypeRelation block, its items and the array
 * items to the inherited entity checks. The modify hook reads these nodes from the target entity
 * through analysisInnerNode. The delete hook reads them from the source entity through
 * analysisReverseInnerNode. So the two passes look at the same kinds of node from opposite sides,
 * each one collecting the elements it produces into one list.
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
 * 数据类型分析。
 * 
 *
 */
public class DataTypeAnalysis extends BaseAnalysis {

    /**
     * 构造方法。
     *
     * @param sourceGOT
     * @param targetGOT
     * @param originalTargetGOT
     */
    public DataTypeAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

    @Override
    protected EntityType getSupportEntityType() {
        return EntityType.DataType;
    }

    @Override
    protected List<Element> analysisEntityInnerModify(GOTEntity source, GOTEntity target) throws VTDException {
        List<Element> items = new ArrayList<>();
        GOTNode targetDataTypeRelation = target.selectSingleNode("DataTypeRelation");
        // A data type without a DataTypeRelation node gets no relation checks, and its relation
        // items are not examined either.
        if (targetDataTypeRelation != null) {
            items.addAll(this.analysisInnerNode(targetDataTypeRelation));
        }

        GOTNode sourceDataTypeRelation = source.selectSingleNode("DataTypeRelation");
        // Relation items are compared one by one only when both sides have a relation block; if
        // the block is new in the target, it is reported only through the block-level call above.
        if (sourceDataTypeRelation != null && targetDataTypeRelation != null) {
            List<GOTNode> targetDataTypeRelationItems = targetDataTypeRelation.selectNodes("DataTypeRelationItem");
            for (GOTNode targetDataTypeRelationItem : targetDataTypeRelationItems) {
                items.addAll(this.analysisInnerNode(targetDataTypeRelationItem));
            }
        }

        // Array items are checked unconditionally; when the target has no DataTypeArray, the loop
        // simply runs zero times.
        List<GOTNode> targetDataTypeArrayItems = target.selectNodes("DataTypeArray/DataTypeArrayItem");
        for (GOTNode targetDataTypeArrayItem : targetDataTypeArrayItems) {
            items.addAll(this.analysisInnerNode(targetDataTypeArrayItem));
        }

        return items;
    }

    @Override
    protected List<Element> analysisEntityInnerDelete(GOTEntity source, GOTEntity target) throws VTDException {
        List<Element> items = new ArrayList<>();

        GOTNode sourceDataTypeRelation = source.selectSingleNode("DataTypeRelation");
        if (sourceDataTypeRelation != null) {
            items.addAll(this.analysisReverseInnerNode(sourceDataTypeRelation));

            // The target relation block is found by the source block's entity path, not by a fixed
            // name, so items are reverse-checked only when the same block still exists in the
            // target.
            GOTNode targetDataTypeRelation = target.selectSingleNode(sourceDataTypeRelation.getEntityXPath());
            if (targetDataTypeRelation != null) {
                List<GOTNode> sourceDataTypeRelationItems = sourceDataTypeRelation.selectNodes("DataTypeRelationItem");
                for (GOTNode sourceDataTypeRelationItem : sourceDataTypeRelationItems) {
                    items.addAll(this.analysisReverseInnerNode(sourceDataTypeRelationItem));
                }
            }
        }

        // Every source array item is reverse-checked whether or not the target still has an array
        // block.
        List<GOTNode> sourceDataTypeArrayItems = source.selectNodes("DataTypeArray/DataTypeArrayItem");
        for (GOTNode sourceDataTypeArrayItem : sourceDataTypeArrayItems) {
            items.addAll(this.analysisReverseInnerNode(sourceDataTypeArrayItem));
        }

        return items;
    }

}
