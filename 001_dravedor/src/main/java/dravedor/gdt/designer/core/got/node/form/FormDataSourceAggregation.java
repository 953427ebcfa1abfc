/*
 * Holds the aggregation items of a form data source. New items may only be added under the main
 * data source of an aggregate data source group. Dragging a FormDataSourceField here creates a
 * FormDataSourceAggregationItem. The item is of type Field when the field belongs to this data
 * source, or UnionField when its data source reaches this one through a chain of JoinSource links.
 * The user then picks an aggregate function, and the item is named and its properties filled from
 * the dragged field.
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
import info.dravedor.got.util.GOTMessageDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * @ClassName FormDataSourceAggregation
 * @Description 聚合类型数据源组的聚合字段
 **/
public class FormDataSourceAggregation extends Branch {
    @Override
    public Boolean allowNew() {
    	// A source with a JoinSource reference or a join type in this list is a joined source, not
    	// the group's main one. Violations throw with a message instead of returning false.
    	if (!super.allowNew()) {
    		return false;
    	}
        Element formDataSource = xml.getParent();
        String joinSource = GOTHelp.getPPAttValue(formDataSource, "Name", "JoinSource");
        String joinType = GOTHelp.getPPAttValue(formDataSource, "Name", "JoinType");
        List<String> joinTypes = Arrays.asList("InnerJoin","ExistJoin", "NotExistJoin", "LeftJoin");
        if (StringUtils.isNotBlank(joinSource) || joinTypes.contains(joinType)) {
        	throw new RuntimeException("只有聚合类型的数据源组的主数据源才可以编辑Aggregation");
        } else {
            String dataSourceType = GOTHelp.getPPAttValue(formDataSource, "Name", "DataSourceType");
            if (!"Aggregate".equals(dataSourceType)) {
                throw new RuntimeException("只有聚合类型的数据源组的主数据源才可以编辑Aggregation");
            }
        }
        return true;
    }

	@Override
	public String getAccpDragNewInsertBase() {
		return "self";
	}
	
    /**
     * 拖拽时 粘贴节点，目前为 数据库表字段
     * 规定拖拽时只有数据库字段才可以拖拽新增
     * @param src 源节点元素
     * @return 新增的节点
     */
    @Override
	public NodeGOT getAccpDragNewNode(Element src) {
    	// allowNew throws by itself for the group rules; this explicit throw covers a false coming
    	// from the inherited check.
    	if (!allowNew()) {
    		throw new RuntimeException("当前节点不允许新增");
    	}
        // Only data source fields are accepted; any other dragged element yields null.
        if (src.getName().equals("FormDataSourceField")) {
            // The dragged field sits two levels below its FormDataSource, and this branch sits
            // directly under its own.
            Element formDataSource = src.getParent().getParent();
            Element baseFormDataSource = this.xml.getParent();
            String type = "";
            if (formDataSource.attributeValue("id").equals(baseFormDataSource.attributeValue("id"))){
                type = "Field";
            } else {
                type = "UnionField";
                if (!isUnionDataSource(baseFormDataSource, formDataSource)) {
                	throw new RuntimeException(String.format("%s和%s不属于同一数据源组", 
                			formDataSource.attributeValue("name"),baseFormDataSource.attributeValue("name")));
                }
            }
            // The item is created first and then filled. Any exception thrown while filling it
            // propagates to the caller.
            NodeGOT node = super.doAccpDragNew("FormDataSourceAggregationItem", type);
            doAccpDragNewAfer(src, node.xml);
            return node;
        }
        return null;
    }
    
    /**
     * Follows JoinSource innerid links from validateDataSource through the sibling FormDataSource
     * elements. It returns true on reaching baseDataSource. It returns false at a Delayed join
     * type, a blank innerid or an id with no sibling. Example: C joins B and B joins A, so C is a
     * union source of A.
     */
    private boolean isUnionDataSource(Element baseDataSource,  Element validateDataSource) {
    	String baseId = baseDataSource.attributeValue("id");
    	Element joinSource = GOTHelp.getPPAttElement(validateDataSource, "Name", "JoinSource");
    	String joinType = GOTHelp.getPPAttValue(validateDataSource, "Name", "JoinType");
    	List<Element> formDataSource = baseDataSource.getParent().elements("FormDataSource");
    	// Collectors.toMap throws if two FormDataSource elements share an id.
    	Map<String,Element> maps = formDataSource.stream().collect(Collectors.toMap((e)->e.attributeValue("id"),e->e));
    	while(joinSource != null 
    			&& StringUtils.isNotBlank(joinSource.attributeValue("innerid"))
    			&& !joinType.equals("Delayed")) {
    		String innerid = joinSource.attributeValue("innerid");
    		if (innerid.equals(baseId)) {
    			return true;
    		} else {
    			Element joinDataSource = maps.get(innerid);
    			if (joinDataSource != null) {
    				joinSource = GOTHelp.getPPAttElement(joinDataSource, "Name", "JoinSource");
    				joinType = GOTHelp.getPPAttValue(joinDataSource, "Name", "JoinType");
    			} else {
    				return false;
    			}
    		}
    	}
    	return false;
    }

    /**
     * 拖拽 新增 后的操作
     * @param src 源节点
     * @param xml 当前新增的节点xml元素
     */
    private void doAccpDragNewAfer(Element src, Element xml) {
        try {
            // The dragged field's Field property holds the table id and table field id used for
            // the lookup.
            Element dataSourceFieldProperty = GOTHelp.getPPAttElement(src, "Name", "Field");
            String refentityid = dataSourceFieldProperty.attributeValue("refentityid");
            String refinnerid = dataSourceFieldProperty.attributeValue("refinnerid");
            GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
            GOTNode tableField = (GOTNode) table.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']",refinnerid));
            // The user's choice among the five functions becomes both part of the name and the
            // Aggregate value.
            String type = GOTMessageDialog.typeSelector(Arrays.asList("Avg", "Count", "Max", "Min", "Sum"));
            Element dataSource = src.getParent().getParent();
            if ("Component".equals(tableField.getAttributeValue("type"))) {
            	throw new RuntimeException("暂不支持新增维度字段");
            }
            // For example, Sum on field Amount of data source Orders gives Sum(Orders.Amount).
            // FormDataSourceAggregationItem builds names in the same format.
            String name = String.format("%s(%s.%s)", type, dataSource.attributeValue("name"), tableField.getName());
            // this.xml is the aggregation branch, used to find existing items; the parameter xml
            // is the new item.
            List<Element> findSame = (List<Element>) this.xml.selectNodes(String.format("./FormDataSourceAggregationItem[@name = '%s']", name));
            if (!findSame.isEmpty()) {
                throw new RuntimeException("重复添加的字段"+name);
            }
            xml.addAttribute("name", name);
            // The property named after the item's type, Field or UnionField, receives the table
            // references and the dragged field's name.
            Element fieldProperty = GOTHelp.getPPAttElement(xml, "Name", xml.attributeValue("type"));
            fieldProperty.addAttribute("refentityid", refentityid);
            fieldProperty.addAttribute("refinnerid", refinnerid);
            fieldProperty.element("Value").setText(src.attributeValue("name"));
            Element aggregateProperty = GOTHelp.getPPAttElement(xml, "Name", "Aggregate");
            aggregateProperty.element("Value").setText(type);
            // A union item also records its source data source, by id and name, in UnionSource.
            if ("UnionField".equals(xml.attributeValue("type"))) {
                Element unionSourcePro = GOTHelp.getPPAttElement(xml, "Name", "UnionSource");
                unionSourcePro.addAttribute("innerid", dataSource.attributeValue("id"));
                unionSourcePro.element("Value").setText(dataSource.attributeValue("name"));
            }
        } catch (VTDException e) {
            throw new RuntimeException(e);
        }
    }
}
