/*
 * Compares Form entities and also flags changes to the screen layout. analysis splits the target
 * forms into size-balanced groups, runs forward analysis on them in three parallel tasks, then
 * runs the backward pass over the source forms on the calling thread. The modify hook checks data
 * sources, their fields, field groups and relation items, and every FormItem under FormDesign. It
 * then compares the breadth-first child order of FormDesign with the original target model's. The
 * delete hook reverse-checks the source data sources and reports one layout change when a
 * non-source-deployed FormItem is missing from the target.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * 窗体分析。
 * 
 *
 */
public class FormAnalysis extends BaseAnalysis {
    /**
     * 构造方法。
     *
     * @param sourceGOT
     * @param targetGOT
     * @param originalTargetGOT
     */
    public FormAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

    @Override
    public final void analysis(ProgressMonitor monitor) {
        long beginTime = System.currentTimeMillis();
        EntityType entityType = this.getSupportEntityType();

        Collection<GOTEntity> entities = this.targetGOT.getEntitys(entityType).values();
        // Groups are balanced by total entity size, not by entity count.
        long allSize = entities.stream().mapToLong(GOTEntity::getSize).sum();
        int sortCount = 3;// 线程数
        // Example: sizes summing to 10 give an average of 3 and a remainder of 1. The first group
        // may then reach 4 and later groups 3; sizes 2,2,3,3 end up as groups [2,2], [3], [3].
        long groupAVGSize = allSize / sortCount;
        long groupRemainder = allSize % sortCount;

        List<List<GOTEntity>> partition = new ArrayList<>();
        List<GOTEntity> group = new ArrayList<>();
        long groupSize = 0;
        for (GOTEntity entity : entities) {
            // A group is closed when the next entity would push it past the limit. That entity
            // starts the next group, so oversized or unlucky input can produce more than three
            // groups.
            if (groupSize + entity.getSize() > groupAVGSize + ((partition.size() < groupRemainder) ? 1 : 0)) {
                partition.add(group);
                group = new ArrayList<GOTEntity>();
                groupSize = 0;
            }
            group.add(entity);
            groupSize += entity.getSize();
        }
        if (group.isEmpty() == false) {
            partition.add(group);
        }

        try {
            // Each task calls forwardAnalysis with the same monitor, so forwardAnalysis and the
            // monitor must tolerate up to three concurrent callers. Any groups beyond the third
            // are all handled in sequence by the third task.
            CompletableFuture<Void> t1 = CompletableFuture.runAsync(() -> {
                if (partition.size() > 0)
                    forwardAnalysis(partition.get(0), monitor);
            });
            CompletableFuture<Void> t2 = CompletableFuture.runAsync(() -> {
                if (partition.size() > 1)
                    forwardAnalysis(partition.get(1), monitor);
            });
            CompletableFuture<Void> t3 = CompletableFuture.runAsync(() -> {
                if (partition.size() > 2) {
                    for (int i = 2; i < partition.size(); i++) {
                        forwardAnalysis(partition.get(i), monitor);
                    }
                }
            });
            // Blocks until all three tasks finish. A failure in any of them surfaces here and is
            // rethrown with the entity type in the message.
            CompletableFuture.allOf(t1, t2, t3).get();
        } catch (Throwable e) {
            throw new RuntimeException(String.format("%s实体分析错误", entityType), e);
        }

        List<GOTEntity> sourceEntitys = new ArrayList<>(this.sourceGOT.getEntitys(entityType).values());
        // The backward pass starts only after every forward group has finished, and runs
        // single-threaded over a copy of the source form list.
        backwardAnalysis(sourceEntitys, monitor);
        System.out.println(entityType.name() + "节点分析耗时:" + (System.currentTimeMillis() - beginTime));
    }

    @Override
    protected EntityType getSupportEntityType() {
        return EntityType.Form;
    }

    @Override
    protected List<Element> analysisEntityInnerModify(GOTEntity source, GOTEntity target) throws VTDException {
        List<Element> items = new ArrayList<>();

        String targetXPath = "FormDataSources";
        // The data-sources block is passed to analysisInnerNode without a null check.
        GOTNode targetFormDataSources = target.selectSingleNode(targetXPath);
        items.addAll(this.analysisInnerNode(targetFormDataSources));

        targetXPath = "FormDataSources/FormDataSource";
        List<GOTNode> targetFormDataSources2 = target.selectNodes(targetXPath);//GOT 文件 FormDataSource 列表
        for (GOTNode targetFormDataSource : targetFormDataSources2) {
            items.addAll(this.analysisInnerNode(targetFormDataSource));

            // Field, field-group and relation-item checks run only for data sources that also
            // exist in the source form, located by the target node's entity path.
            GOTNode sourceFormDataSource = source.selectSingleNode(targetFormDataSource.getEntityXPath());
            if (sourceFormDataSource != null) {
                //FormDataSourceFields
                targetXPath = "FormDataSourceFields/FormDataSourceField";
                List<GOTNode> targetFormDataSourceFields = targetFormDataSource.selectNodes(targetXPath);
                for (GOTNode targetFormDataSourceField : targetFormDataSourceFields) {
                    items.addAll(this.analysisInnerNode(targetFormDataSourceField));
                }
                // FormDataSourceFieldGroups
                targetXPath = "FormDataSourceFieldGroups/FormDataSourceFieldGroup";
                List<GOTNode> targetFormDataSourceFieldGroups = targetFormDataSource.selectNodes(targetXPath);
                for (GOTNode targetFormDataSourceFieldGroup : targetFormDataSourceFieldGroups) {
                    items.addAll(this.analysisInnerNode(targetFormDataSourceFieldGroup));
                }

                // FormDataSourceRelation
                targetXPath = "FormDataSourceRelation/FormDataSourceRelationItem";
                List<GOTNode> targetFormDataSourceRelationItems = targetFormDataSource.selectNodes(targetXPath);
                for (GOTNode targetFormDataSourceRelationItem : targetFormDataSourceRelationItems) {
                    items.addAll(this.analysisInnerNode(targetFormDataSourceRelationItem));
                }
            }
        }

        targetXPath = "FormDesign";
        GOTNode targetFormDesign = target.selectSingleNode(targetXPath);
        items.addAll(this.analysisInnerNode(targetFormDesign));

        targetXPath = ".//FormItem";
        // FormItems are taken at any depth under FormDesign, so nested controls are each checked.
        List<GOTNode> targetFormItems = targetFormDesign.selectNodes(targetXPath);
        for (GOTNode targetFormItem : targetFormItems) {
            items.addAll(this.analysisInnerNode(targetFormItem));
        }

        // The layout comparison needs the form in the original target model. A form missing there
        // skips it and keeps the items collected so far.
        GOTEntity originalTargetEntity = originalTargetGOT.getEntityById(source.getEntityType(), source.getId());
        if (originalTargetEntity == null) {
            return items;
        }

        //判断界面结构调整
        GOTNode originalTargetFormDesign = originalTargetEntity.selectSingleNode("FormDesign");
        // Both lists are breadth-first orders of the FormDesign children: originalTarget comes
        // from the current target and transitions from the original target model.
        List<GOTNode> originalTarget = targetFormDesign.getChildNodeBFS(true);
        List<GOTNode> transitions = originalTargetFormDesign.getChildNodeBFS(true);
        // A different node count is reported as a single Must-level order change.
        if (originalTarget.size() != transitions.size()) {
            items.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetFormDesign.getNodeType(), null, null,
                    String.format("Form【%s %s】画面结构调整", source.getId(), source.getName()), null, null));
        } else {
            for (int i = 0; i < originalTarget.size(); i++) {
                // With equal counts, positions whose node id is null are skipped. Example: [A,B,C]
                // against [A,C,B] differs at index 1, and the break limits the report to one item.
                if (originalTarget.get(i).getId() != null && !originalTarget.get(i).getId().equals(transitions.get(i).getId())) {
                    items.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetFormDesign.getNodeType(), null, null,
                            String.format("Form【%s %s】画面结构调整", source.getId(), source.getName()), null, null));
                    break;
                }
            }
        }
        return items;
    }

    @Override
    protected List<Element> analysisEntityInnerDelete(GOTEntity source, GOTEntity target) throws VTDException {
        List<Element> items = new ArrayList<>();

        List<GOTNode> sourceFormDataSources = source.selectNodes("FormDataSources/FormDataSource");
        for (GOTNode sourceFormDataSource : sourceFormDataSources) {
            items.addAll(this.analysisReverseInnerNode(sourceFormDataSource));

            // Field groups and relation items are reverse-checked only when the target still has
            // the matching data source.
            GOTNode targetFormDataSource = target.selectSingleNode(sourceFormDataSource.getEntityXPath());
            if (targetFormDataSource != null) {
                List<GOTNode> sourceFormDataSourceFieldGroups = sourceFormDataSource.selectNodes("FormDataSourceFieldGroups/FormDataSourceFieldGroup");
                for (GOTNode sourceFormDataSourceFieldGroup : sourceFormDataSourceFieldGroups) {
                    items.addAll(this.analysisReverseInnerNode(sourceFormDataSourceFieldGroup));
                }

                List<GOTNode> sourceFormDataSourceRelationItems = sourceFormDataSource.selectNodes("FormDataSourceRelation/FormDataSourceRelationItem");
                for (GOTNode sourceFormDataSourceRelationItem : sourceFormDataSourceRelationItems) {
                    items.addAll(this.analysisReverseInnerNode(sourceFormDataSourceRelationItem));
                }
            }
        }
        // Collects the ids of the target's FormItems so each source item can be tested with a list
        // lookup.
        List<String> targetFormItemIds = target.selectNodes("//FormItem").stream().map(f -> f.getId()).collect(Collectors.toList());
        List<GOTNode> sourceFormItems = source.selectNodes("//FormItem");
        for (GOTNode sourceFormItem : sourceFormItems) {
            // 源中非源部署的画面控件在目标中不存在其ID时，视为画面结构调整
            if (!sourceGOT.isSourceDeployment(sourceFormItem.getCreatedLayer(), source, sourceFormItem.getId()) && !targetFormItemIds.contains(sourceFormItem.getId())) {
                items.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, "FormDesign", null, null, "画面结构调整", null, null));
                break;
            }
        }

        return items;
    }
}
