/*
 * Decides whether a form data source may get group-by entries and turns a dragged data source
 * field into a new FormDataSourceGroupByItem. allowNew is checked both by the framework and again
 * at the start of getAccpDragNewNode. A field from the parent data source becomes a "Field" item.
 * A field from another data source becomes a "UnionField" item, and only if that source's join
 * chain leads back to the parent. doAccpDragNewAfer then fills in the new item's name, its
 * table-field reference, its component array item and its union source from the dragged field.
 */
package dravedor.gdt.designer.core.got.node.form;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.Branch;
import dravedor.gdt.designer.core.got.node.NodeGOT;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class FormDataSourceGroupBy extends Branch {
    @Override
    public Boolean allowNew() {
        // The parent's own rules run first; a refusal there ends the check before the data source
        // properties are read.
        if (!super.allowNew()) return false;
        // This node sits directly under the FormDataSource element, so the parent's properties
        // decide the outcome.
        Element formDataSource = xml.getParent();
        String joinSource = GOTHelp.getPPAttValue(formDataSource, "Name", "JoinSource");
        String joinType = GOTHelp.getPPAttValue(formDataSource, "Name", "JoinType");
        List<String> joinTypes = Arrays.asList(new String[]{"InnerJoin", "ExistJoin", "NotExistJoin", "LeftJoin"});
        // A data source that is itself joined to another, by a join source or by one of these join
        // types, cannot carry a group-by.
        if (StringUtils.isNotBlank(joinSource) || joinTypes.contains(joinType)) return false;
        String dataSourceType = GOTHelp.getPPAttValue(formDataSource, "Name", "DataSourceType");
        // Only aggregate and pivot data sources group rows; any other type, including a missing
        // one, is refused.
        if (!"Aggregate".equals(dataSourceType) && !"Pivot".equals(dataSourceType)) return false;
        return true;
    }

    @Override
    public String getAccpDragNewInsertBase() {
        return "self";
    }

    /**
     * 哪些源字段可以拖过来
     * 1：直接属于当前数据源的字段
     * 2：联接到当前数据源的其他数据源的字段
     */
    @Override
    public NodeGOT getAccpDragNewNode(Element src) {
        // Guards against drags that bypass the UI check, so the same rules as allowNew apply here.
        if (!allowNew()) throw new RuntimeException("当前节点不允许新增");
        // Only FormDataSourceField sources are accepted; any other element returns null, meaning
        // the drop is not taken.
        if (src.getName().equals("FormDataSourceField")) {
            // A field's parent is its field container, and that container's parent is the
            // FormDataSource that owns the field.
            Element formDataSource = src.getParent().getParent();
            Element baseFormDataSource = this.xml.getParent();
            String type = "";
            // Ids, not names, decide whether the field comes from the base data source itself.
            if (formDataSource.attributeValue("id").equals(baseFormDataSource.attributeValue("id")))
                type = "Field";
            else {
                type = "UnionField";
                // A field from another data source is accepted only if that source joins, directly
                // or through a chain, into the base data source.
                if (!isUnionDataSource(baseFormDataSource, formDataSource))
                    throw new RuntimeException(String.format("%s和%s不属于同一数据源组",
                            formDataSource.attributeValue("name"), baseFormDataSource.attributeValue("name")));
            }
            // The type string picks which reference property the follow-up step fills, "Field" or
            // "UnionField".
            NodeGOT node = super.doAccpDragNew("FormDataSourceGroupByItem", type);
            // Runs after the node exists because it writes attributes and property values into the
            // new element.
            this.doAccpDragNewAfer(src, node.xml);
            return node;
        } else return null;
    }

    /**
     * Follows JoinSource links starting at validateDataSource. It returns true as soon as a link
     * points at baseDataSource. For example, C joins B and B joins A: checking C against A returns
     * true after two steps. The walk stops with false when a link is blank, a join type is
     * "Delayed", or an id is not among the sibling data sources.
     */
    private boolean isUnionDataSource(Element baseDataSource, Element validateDataSource) {
        String baseId = baseDataSource.attributeValue("id");
        Element joinSource = GOTHelp.getPPAttElement(validateDataSource, "Name", "JoinSource");
        String joinType = GOTHelp.getPPAttValue(validateDataSource, "Name", "JoinType");
        List<Element> formDataSource = baseDataSource.getParent().elements("FormDataSource");
        // Collectors.toMap throws IllegalStateException on duplicate keys, so sibling data source
        // ids must be unique.
        Map<String, Element> maps = formDataSource.stream().collect(Collectors.toMap(e -> e.attributeValue("id"), e -> e));
        while (joinSource != null && StringUtils.isNotBlank(joinSource.attributeValue("innerid"))
                && !joinType.equals("Delayed")) {
            String innerid = joinSource.attributeValue("innerid");
            if (innerid.equals(baseId)) return true;
            Element joinDataSource = maps.get(innerid);
            if (joinDataSource == null) return false;
            joinSource = GOTHelp.getPPAttElement(joinDataSource, "Name", "JoinSource");
            joinType = GOTHelp.getPPAttValue(joinDataSource, "Name", "JoinType");
        }
        return false;
    }

    /**
     * 完成新增后根据拖入的源字段补充必需的信息
     */
    private void doAccpDragNewAfer(Element src, Element xml) {
        try {
            Element dataSourceFieldProperty = GOTHelp.getPPAttElement(src, "Name", "Field");
            String refentityid = dataSourceFieldProperty.attributeValue("refentityid");
            String refinnerid = dataSourceFieldProperty.attributeValue("refinnerid");
            String srcName = src.attributeValue("name");
            Element formDataSource = src.getParent().getParent();
            // The name combines the owning data source and the field, e.g. data source "Sales" and
            // field "Amount" give "Sales.Amount".
            String name = String.format("%s.%s", formDataSource.attributeValue("name"), srcName);
            List<Element> findSame = this.xml.selectNodes(String.format("./FormDataSourceGroupByItem[@name = '%s']", name));
            // The same qualified name may appear only once under this group-by; a second drag of
            // the same field fails here.
            if (!findSame.isEmpty()) throw new RuntimeException("重复添加的字段" + name);
            xml.addAttribute("name", name);

            Element fieldProperty = GOTHelp.getPPAttElement(xml, "Name", xml.attributeValue("type"));
            fieldProperty.addAttribute("refentityid", refentityid);
            fieldProperty.addAttribute("refinnerid", refinnerid);
            // For a dotted field name only the part before the first dot is the table field, e.g.
            // "Dim.Region" stores "Dim".
            if (srcName.contains(".")) {
                fieldProperty.element("Value").setText(srcName.substring(0, srcName.indexOf(".")));
            } else {
                fieldProperty.element("Value").setText(srcName);
            }
            GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
            GOTNode tableField = table.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refinnerid));
            // Component fields also need the array element. The part after the last dot, e.g.
            // "Region", must exist in the data type named by the field's Extends property.
            if ("Component".equals(tableField.getAttributeValue("type"))) {
                Element arrayItemProperty = GOTHelp.getPPAttElement(xml, "Name", "ArrayItem");
                String componentName = srcName.substring(srcName.lastIndexOf(".") + 1);
                String dataTypeId = tableField.getProperty("Extends").getRefEntityId();
                GOTEntity dataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, dataTypeId);
                GOTNode dataTypeArrayItem = dataType.selectSingleNode("./DataTypeArray/DataTypeArrayItem[@name='" + componentName + "']");
                if (dataTypeArrayItem == null) throw new RuntimeException("找不到数组元素" + componentName);
                arrayItemProperty.addAttribute("refentityid", dataTypeId);
                arrayItemProperty.addAttribute("refinnerid", dataTypeArrayItem.getId());
                arrayItemProperty.element("Value").setText(componentName);
            }
            // Union items also record which data source they came from, by id and by name, so the
            // name and editor lists can find it later.
            if ("UnionField".equals(xml.attributeValue("type"))) {
                Element unionSourcePro = GOTHelp.getPPAttElement(xml, "Name", "UnionSource");
                unionSourcePro.addAttribute("innerid", formDataSource.attributeValue("id"));
                unionSourcePro.element("Value").setText(formDataSource.attributeValue("name"));
            }
        } catch (VTDException e) {
            // The checked VTD exception is rethrown unchecked so the override's signature stays
            // free of it.
            throw new RuntimeException(e);
        }
    }
}
