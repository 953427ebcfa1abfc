/*
 * Models one group-by entry under a form data source's group-by branch. Its name is rebuilt from
 * its Field or UnionField, its UnionSource and its ArrayItem properties.
 * getPropertyItemEditorArray supplies the choices for UnionSource, UnionField and ArrayItem, each
 * narrowed by the value the previous one stores. addRelation runs after a property changes and
 * keeps the refentityid/refinnerid attributes in step: it clears the ArrayItem when the field
 * changes and resolves references for a new union field or array item. Entries get an inner id on
 * insert and cannot be edited directly or entered as a data context.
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

public class FormDataSourceGroupByItem extends Inner {
    @Override
    public void doAfterInsert() {
        // The id is drawn from the owning entity so it stays unique among that entity's inner
        // nodes.
        this.xml.addAttribute("id", NodeGOT.getNextInnerId(getEntity(this.xml)));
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
        // Only these three properties affect the displayed name; other property changes keep the
        // inherited naming.
        if ("Field".equals(propertyName) || "UnionField".equals(propertyName) || "ArrayItem".equals(propertyName)) {
            String formDataSourceName = "";
            String type = this.xml.attributeValue("type");
            // The name prefix depends on the item type. A Field uses the data source two levels up
            // (item, group-by, data source). A UnionField uses the stored UnionSource name. Any
            // other type leaves the prefix empty.
            if ("Field".equals(type)) {
                formDataSourceName = this.xml.getParent().getParent().attributeValue("name");
            } else if ("UnionField".equals(type)) {
                formDataSourceName = GOTHelp.getPPAttValue(this.xml, "Name", "UnionSource");
            }
            // The field value is read from the property named by the item's type, so "Field" and
            // "UnionField" items each use their own property.
            String field = GOTHelp.getPPAttValue(this.xml, "Name", type);
            String arrayItem = GOTHelp.getPPAttValue(this.xml, "Name", "ArrayItem");

            // A set array item adds a third segment, e.g. "Sales.Dim.Region"; without one the name
            // is "Sales.Dim".
            String name = StringUtils.isNotBlank(arrayItem) ? String.format("%s.%s.%s", formDataSourceName, field, arrayItem) :
                    String.format("%s.%s", formDataSourceName, field);
            this.xml.attribute("name").setValue(name);
        } else {
            super.changeNameByProperty(property);
        }
    }

    @Override
    public List<String> getPropertyItemEditorArray(String propertyName, String fixedRegular, GOTNode innerNode) {
        // UnionSource choices are sibling data sources, other than this item's own, whose join
        // chain reaches it.
        if ("UnionSource".equals(propertyName)) {
            Element baseDataSource = this.xml.getParent().getParent();
            String baseId = baseDataSource.attributeValue("id");
            List<Element> formDataSources = baseDataSource.getParent().elements("FormDataSource");
            List<String> names = formDataSources.stream().filter(f -> {
                if (f.attributeValue("id").equals(baseId)) return false;
                return isUnionDataSource(baseDataSource, f);
            }).map(f -> f.attributeValue("name")).collect(Collectors.toList());
            return names;
        } else if ("UnionField".equals(propertyName)) {
            // UnionField choices are the table fields of the data source currently chosen as
            // UnionSource.
            List<String> array = new ArrayList<>();
            Element unionSource = GOTHelp.getPPAttElement(this.xml, "Name", "UnionSource");
            String innerId = unionSource.attributeValue("innerid");
            // Three parents up: group-by branch, owning data source, then the container holding
            // all FormDataSource siblings.
            Element dataSources = this.xml.getParent().getParent().getParent();
            Element dataSource = (Element) dataSources.selectSingleNode(String.format("./FormDataSource[@id = '%s']", innerId));
            // An unset or stale UnionSource id yields an empty list rather than an error.
            if (dataSource == null) return array;
            Element tablePro = GOTHelp.getPPAttElement(dataSource, "Name", "Table");
            String refentityid = tablePro.attributeValue("refentityid");
            GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
            List<GOTNode> tableFields = table.selectNodes("./TableFields/TableField");
            return tableFields.stream().map(t -> t.getName()).collect(Collectors.toList());
        } else if ("ArrayItem".equals(propertyName)) {
            // ArrayItem choices are the array items of the component data type behind the selected
            // field. The list is empty when the field has no reference or is not a Component.
            List<String> array = new ArrayList<>();
            String refentityid = null, refinnerid = null;
            // The reference comes from whichever property matches the item's type; any other type
            // leaves both ids null and returns the empty list.
            if ("Field".equals(this.xml.attributeValue("type"))) {
                Element field = GOTHelp.getPPAttElement(this.xml, "Name", "Field");
                refentityid = field.attributeValue("refentityid");
                refinnerid = field.attributeValue("refinnerid");
            } else if ("UnionField".equals(this.xml.attributeValue("type"))) {
                Element unionField = GOTHelp.getPPAttElement(this.xml, "Name", "UnionField");
                refentityid = unionField.attributeValue("refentityid");
                refinnerid = unionField.attributeValue("refinnerid");

            }
            if (StringUtils.isBlank(refentityid) || StringUtils.isBlank(refinnerid)) return array;
            GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
            try {
                GOTNode tableField = table.selectSingleNode(String.format("./TableFields/TableField[@id = '%s']", refinnerid));
                if (tableField == null || !"Component".equals(tableField.getAttributeValue("type"))) return array;
                GOTEntity dataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType,
                        tableField.getProperty("Extends").getRefEntityId());
                return dataType.selectNodes("./DataTypeArray/DataTypeArrayItem")
                        .stream().map(d -> d.getName()).collect(Collectors.toList());
            } catch (VTDException e) {
                throw new RuntimeException(e);
            }
        }
        // All other properties use the inherited choices.
        return super.getPropertyItemEditorArray(propertyName, fixedRegular, innerNode);
    }

    /**
     * Follows JoinSource links from validateDataSource toward baseDataSource. It returns true on
     * reaching it, e.g. C→B→A reaches A. It returns false on a blank link, a "Delayed" join type,
     * or an id that is not a sibling.
     */
    private boolean isUnionDataSource(Element baseDataSource, Element validateDataSource) {
        String baseId = baseDataSource.attributeValue("id");
        Element joinSource = GOTHelp.getPPAttElement(validateDataSource, "Name", "JoinSource");
        List<Element> formDataSource = baseDataSource.getParent().elements("FormDataSource");
        String joinType = GOTHelp.getPPAttValue(validateDataSource, "Name", "JoinType");
        // Collectors.toMap throws on duplicate ids, so sibling data sources must carry unique ids.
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

    @Override
    protected void addRelation(Element property) {
        // Inherited relation handling runs first; the extra steps below adjust the references for
        // this item's own properties.
        super.addRelation(property);

        String propertyName = property.elementText("Name");
        // Changing the field makes any chosen array item meaningless, so its value and both
        // reference attributes are cleared.
        if ("Field".equals(propertyName) || "UnionField".equals(propertyName)) {
            Element ppAttElement = GOTHelp.getPPAttElement(this.xml, "Name", "ArrayItem");
            ppAttElement.element("Value").setText("");
            Attribute refentityid = ppAttElement.attribute("refentityid");
            if (refentityid != null) ppAttElement.remove(refentityid);
            Attribute refinnerid = ppAttElement.attribute("refinnerid");
            if (refinnerid != null) ppAttElement.remove(refinnerid);
        }
        // A new union field is resolved by name in the UnionSource's table, and the table and
        // field ids are stored on the property.
        if ("UnionField".equals(propertyName)) {
            Element unionSource = GOTHelp.getPPAttElement(this.xml, "Name", "UnionSource");
            String innerId = unionSource.attributeValue("innerid");
            Element dataSources = this.xml.getParent().getParent().getParent();
            Element dataSource = (Element) dataSources.selectSingleNode(String.format("./FormDataSource[@id = '%s']", innerId));
            // When the union source cannot be found no references are written.
            if (dataSource == null) return;
            Element tablePro = GOTHelp.getPPAttElement(dataSource, "Name", "Table");
            String refentityid = tablePro.attributeValue("refentityid");
            GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
            try {
                String tableFieIdName = property.elementText("Value");
                GOTNode tableField = table.selectSingleNode(String.format("./TableFields/TableField[@name = '%s']", tableFieIdName));
                property.addAttribute("refentityid", table.getId());
                property.addAttribute("refinnerid", tableField.getId());
            } catch (VTDException e) {
                throw new RuntimeException(e);
            }
        }
        // A blank array item removes its references. A named one is resolved in the component data
        // type and fails when that type has no such item.
        if ("ArrayItem".equals(propertyName)) {
            String componentName = property.elementText("Value");
            if (StringUtils.isBlank(componentName)) {
                Attribute refentityid = property.attribute("refentityid");
                if (refentityid != null)
                    property.remove(refentityid);
                Attribute refinnerid = property.attribute("refinnerid");
                if (refinnerid != null)
                    property.remove(refinnerid);
                return;
            }
            // The table field reference is read from the property named by the item's type,
            // matching what drag creation and the UnionField step write.
            Element field = GOTHelp.getPPAttElement(this.xml, "Name", this.xml.attributeValue("type"));
            String refentityid = field.attributeValue("refentityid");
            String refinnerid = field.attributeValue("refinnerid");
            GOTEntity table = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityid);
            try {
                GOTNode tableField = table.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refinnerid));
                String dataTypeId = tableField.getProperty("Extends").getRefEntityId();
                GOTEntity dataType = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.DataType, dataTypeId);
                GOTNode dataTypeArrayItem = dataType.selectSingleNode("./DataTypeArray/DataTypeArrayItem[@name='" + componentName + "']");
                if (dataTypeArrayItem == null) throw new RuntimeException("未找到维度项" + componentName);
                property.addAttribute("refentityid", dataTypeId);
                property.addAttribute("refinnerid", dataTypeArrayItem.getId());
            } catch (VTDException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
