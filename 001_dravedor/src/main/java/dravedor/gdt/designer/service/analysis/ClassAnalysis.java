/*
 * Binds the inherited analysis to EntityType.Class. The three models go straight to the
 * BaseAnalysis constructor and no inner-node hook is overridden, so Class entities get only the
 * inherited handling.
 */
package dravedor.gdt.designer.service.analysis;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;

/**
 * 类分析。
 * 
 *
 */
public class ClassAnalysis extends BaseAnalysis {

    /**
     * 构造方法。
     *
     * @param baseGOT
     * @param localGOT
     * @param originalLocalGOT
     */
    public ClassAnalysis(GOTModel baseGOT, GOTModel localGOT, GOTModel originalLocalGOT) {
        super(baseGOT, localGOT, originalLocalGOT);
    }

    @Override
    protected EntityType getSupportEntityType() {
        return EntityType.Class;
    }

}
