/*
 * Defines one aggregation item of a form data source, which cannot be edited or entered directly.
 * It gets a fresh inner id on insert. Its name is rebuilt as Aggregate(source.field) whenever
 * Field, UnionField or Aggregate changes. It supplies drop-down choices for UnionSource,
 * UnionField and ArrayItem from the sibling data sources and the referenced tables. addRelation
 * turns a chosen UnionField name into table and field ids, so the name and the references stay in
 * step with the chosen union data source.
 */
package dravedor.gdt.designer.core.got.node.form;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.got.node.NodeGOT;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * @ClassName FormDataSourceAggregationItem
 **/
public class FormDataSourceAggregationItem extends Inner {
    @Override
    public void doAfterInsert() {
        // The id comes from NodeGOT.getNextInnerId for the entity that owns this item.
        xml.addAttribute("id", NodeGOT.getNextInnerId(getEntity(xml)));
    }

    @Override
    public String allowDcEnter() {
        return "false";
    }

    @Override
    public String allowEdit() {
        return "false";
    }

    @Override
    protected void changeNameByProperty(Element property) {
        String propertyName = property.elementText("Name");
        // For a Field item the source name is the owning FormDataSource, two levels up. For a
        // UnionField item it is the UnionSource value. Example: Max, UnionSource Lines, UnionField
        // Qty gives Max(Lines.Qty).
        if ("Field".equals(propertyName) || "UnionField".equals(propertyName) || "Aggregate".equals(propertyName)) {
            String formDataSourceName="";
            String type = xml.attributeValue("type");
            if ("Field".equals(type)) {
                formDataSourceName = xml.getParent().getParent().attributeValue("name");
            } else if ("UnionField".equals(type)) {
                formDataSourceName = GOTHelp.getPPAttValue(xml,"Name", "UnionSource");
            }
            String aggregate = GOTHelp.getPPAttValue(xml,"Name", "Aggregate");
            // The type attribute doubles as the name of the property that holds the field name.
            String field = GOTHelp.getPPAttValue(xml,"Name", type);
            String name = String.format("%s(%s.%s)",aggregate ,formDataSourceName, field);
            xml.attribute("name").setValue(name);
        } else {
            super.changeNameByProperty(property);
        }
    }


    @Override
    public List<String> getPropertyItemEditorArray(String propertyName, String fixedRegular, GOTNode innerNode) {
        // Lists the names of the other data sources whose JoinSource chain reaches this item's own
        // data source. The item's own data source is excluded.
        if ("UnionSource".equals(propertyName)) { // 并列数据源
            Element baseDataSource = xml.getParent().getParent();
            String baseId = baseDataSource.attributeValue("id");
            List<Element> formDataSources = baseDataSource.getParent().elements("FormDataSource");
            List<String> names = formDataSources.stream().filter(f->{
                if (f.attributeValue("id").equals(baseId)) {
                    return false;
                } else {
                    return isUnionDataSource(baseDataSource, f);
                }
            }).map((f)->f.attributeValue("name")).collect(Collectors.toList());
            return names;
        } else if ("UnionField".equals(propertyName)) {
            // Lists every field name of the table behind the data source chosen in UnionSource.
            // The list is empty while no matching data source is found.
            List<String> array = new ArrayList<>();
            Element unionSource = GOTHelp.getPPAttElement(xml, "Name", "UnionSource");
            String innerId = unionSource.attributeValue("innerid");
            // Three levels up is the element holding all FormDataSource siblings.
            Element dataSources = xml.getParent().getParent().getParent();
            Element dataSource = (Element) dataSources.selectSingleNode(String.format("./FormDataSource[@id = '%s']", innerId));
            if (dataSource != null) {
                Element tablePro = GOTHelp.getPPAttElement(dataSource, "Name","Table");
                String refentityid = tablePro.attributeValue("refentityid");
                GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
                List<GOTNode> tableFields = table.selectNodes("./TableFields/TableField");
                return tableFields.stream().map((t)->t.getName()).collect(Collectors.toList());
            }
            return array;
        } else if ("ArrayItem".equals(propertyName)) {
            List<String> array = new ArrayList<>();
            String refentityid = null, refinnerid = null;
            if ("Field".equals(xml.attributeValue("type"))) {
                Element field = GOTHelp.getPPAttElement(xml, "Name","Field");
                refentityid = field.attributeValue("refentityid");
                refinnerid = field.attributeValue("refinnerid");
            } else if ("UnionField".equals(xml.attributeValue("type"))) {
                Element unionField = GOTHelp.getPPAttElement(xml, "Name","UnionField");
                refentityid = unionField.attributeValue("refentityid");
                refinnerid = unionField.attributeValue("refinnerid");
            }
            if (StringUtils.isBlank(refentityid) || StringUtils.isBlank(refinnerid)) {
                return array;
            }
            GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
            try {
                GOTNode tableField = table.selectSingleNode(String.format("./TableFields/TableField[@id = '%s']", refinnerid));
                if (tableField != null && "Component".equals(tableField.getAttributeValue("type"))) {
                    GOTEntity dataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, tableField.getProperty("Extends").getRefEntityId());
                    return dataType.selectNodes("./DataTypeArray/DataTypeArrayItem").stream().map((d)->d.getName()).collect(Collectors.toList());
                }
            } catch (VTDException e) {
                throw new RuntimeException(e);
            }
            return array;
        }
        return super.getPropertyItemEditorArray(propertyName, fixedRegular, innerNode);
    }

    /**
     * Same join-chain walk as in FormDataSourceAggregation. It returns true once a JoinSource
     * innerid equals the base id, and false at a Delayed join type, a blank innerid or an id with
     * no sibling.
     */
    private boolean isUnionDataSource(Element baseDataSource,  Element validateDataSource) {
        String baseId = baseDataSource.attributeValue("id");
        Element joinSource = GOTHelp.getPPAttElement(validateDataSource, "Name", "JoinSource");
        List<Element> formDataSource = baseDataSource.getParent().elements("FormDataSource");
        String joinType = GOTHelp.getPPAttValue(validateDataSource, "Name", "JoinType");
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

    @Override
    protected void addRelation(Element property) {
        // After the inherited handling, only UnionField needs its name resolved to ids. The
        // inherited handling cannot do this because the table comes from the UnionSource data
        // source.
        super.addRelation(property);
        String propertyName = property.elementText("Name");
        if ("UnionField".equals(propertyName)) {
            String tableFieIdName = property.elementText("Value");
            // Clearing the value also drops both references, so no stale table field stays linked.
            if (StringUtils.isBlank(tableFieIdName)) {
                Attribute refentityid = property.attribute("refentityid");
                if (refentityid != null) property.remove(refentityid);
                Attribute refinnerid = property.attribute("refinnerid");
                if (refinnerid != null) property.remove(refinnerid);
            } else {
                Element unionSource = GOTHelp.getPPAttElement(xml, "Name", "UnionSource");
                String innerId = unionSource.attributeValue("innerid");
                Element dataSources = xml.getParent().getParent().getParent();
                Element dataSource = (Element) dataSources.selectSingleNode(String.format("./FormDataSource[@id = '%s']", innerId));
                if (dataSource != null) {
                    Element tablePro = GOTHelp.getPPAttElement(dataSource, "Name","Table");
                    String refentityid = tablePro.attributeValue("refentityid");
                    GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
                    try {
                        GOTNode tableField = table.selectSingleNode(String.format("./TableFields/TableField[@name = '%s']", tableFieIdName));
                        // When no field of that table has the entered name, the existing
                        // references are left unchanged.
                        if (tableField != null) {
                            property.addAttribute("refentityid", table.getId());
                            property.addAttribute("refinnerid", tableField.getId());
                        }
                    } catch (VTDException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
