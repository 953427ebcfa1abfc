/*
 * Shared helpers for tracing metadata references, all working on dom4j elements. Property lookups
 * read the Properties/Property child whose Name matches. findSingleNode fills a result element
 * with the display name, type and identifying attributes of a referenced entity or inner item. It
 * fetches each entity from the GOTManager in ObjectContainer.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;

import org.dom4j.Element;

/**
 * Declares no abstract methods; subclasses such as ExtendsTraceHelp call its protected helpers.
 */
public abstract class AbstractHelp {
	
	/**
	 * 取得元素的属性节点
	 * @param node 元素
	 * @param propertyName 属性名称
	 * @return Property
	 */
	protected Element getProperty(Element node, String propertyName){
		// Runs an XPath relative to node and returns the first match, or null. propertyName is
		// inserted between single quotes as is, so it must not contain a quote.
		Element property = (Element)node.selectSingleNode(String.format("Properties/Property[Name='%s']", propertyName));
		return property;
	}
	
	/**
	 * 取得元素的属性值
	 * @param node 元素
	 * @param propertyName 属性名称
	 * @return 属性值
	 */
	protected String getPropertyValue(Element node, String propertyName){
		// Null means either the property is missing or, with dom4j elementText, it has no Value
		// child.
		Element property = (Element)node.selectSingleNode(String.format("Properties/Property[Name='%s']", propertyName));
		if(property == null){
			return null;
		}
		return property.elementText("Value");
	}
	
	/**
	 * 取得引用项信息,将信息写入n元素属性中(name,type)
	 * 
	 * @param node 节点
	 * @param nodeType 节点类型
	 * @param entityId 实体ID
	 * @param innerId 内部ID(比如TableField的内部ID)
	 */
	protected void findSingleNode(Element node, String nodeType, String entityId, String innerId)
	{
		Element ref = null;
		if(nodeType.equals("Table")){ //取得表信息
			ref = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);		
			node.addAttribute("name", ref.attributeValue("name"));
		}

		else if(nodeType.equals("TableField")){ //取得表字段信息
			Element table = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			// The field is searched only among the direct TableField children of TableFields.
			ref = (Element)table.element("TableFields").selectSingleNode(String.format("TableField[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("TableIndex")){ //取得索引信息
			Element table = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			ref = (Element)table.selectSingleNode(String.format("TableIndexes/TableIndex[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("TableFieldGroup")){ //取得表字段分组信息
			Element table = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			ref = (Element)table.selectSingleNode(String.format("TableFieldGroups/TableFieldGroup[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("DataType")){
			ref = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
			
			node.addAttribute("type", ref.attributeValue("type"));
			
			// A relation attribute is added only for String types whose DataTypeRelation has a
			// non-empty Table property.
			if(ref.attributeValue("type").equals("String") && ref.element("DataTypeRelation") != null){
				String relation = getPropertyValue(ref.element("DataTypeRelation"), "Table");
				if(relation != null && !relation.equals("")){
					node.addAttribute("relation", relation);
				}
			}
		}
		else if(nodeType.equals("DataTypeArrayItem")){
			Element dataType = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			ref = (Element)dataType.element("DataTypeArray").selectSingleNode(String.format("DataTypeArrayItem[@id='%s']", innerId));
			node.addAttribute("name", dataType.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("DataTypeRelation")){
			Element datatype = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			// A DataType without a relation element gets no name.
			ref = datatype.element("DataTypeRelation");
			if(ref != null){
				node.addAttribute("name", datatype.attributeValue("name") + "." + ref.attributeValue("name"));
			}
		}
		else if(nodeType.equals("Enum")){
			ref = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		}
		else if(nodeType.equals("FormDataSource")){
			Element form = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			ref = (Element)form.selectSingleNode(String.format("FormDataSources/FormDataSource[@id='%s']", innerId));	
			node.addAttribute("name", form.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("FormDataSourceField")){	
			Element form = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			ref = (Element)form.element("FormDataSources").selectSingleNode(String.format("FormDataSource/FormDataSourceFields/FormDataSourceField[@id='%s']", innerId));
			// Steps up through FormDataSourceFields to the owning FormDataSource, giving a
			// three-part name "form.source.field".
			Element formDataSource = ref.getParent().getParent();
			node.addAttribute("name", form.attributeValue("name") + "." + formDataSource.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("FormItem")){
			Element form = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			// The descendant axis finds the item at any depth under FormDesign.
			ref = (Element)form.selectSingleNode(String.format("FormDesign//FormItem[@id='%s']", innerId));
			node.addAttribute("name", form.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("ReportField")){
			Element report = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			ref = (Element)report.selectSingleNode(String.format("ReportFields/ReportField[@id='%s']", innerId));
			node.addAttribute("name", report.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("MenuItem")){
			ref = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		}
		else if(nodeType.equals("Class")){
			ref = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		}
		else if(nodeType.equals("MenuRefMenuItem")){
			Element menu = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			// An XPath starting with "//" searches the whole document containing the menu.
			ref = (Element) menu.selectSingleNode(String.format("//MenuRefMenuItem[@id='%s']", innerId));
			node.addAttribute("name", menu.attributeValue("name") + "." + ref.attributeValue("name"));
		}
		else if(nodeType.equals("Form")){
			ref = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		}
		else if(nodeType.equals("Report")){
			// Reports get no name here, only the ids and any type copied below.
			ref = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
		}
		else if ("FormDataSourceRelationItem".equals(nodeType)) {
			Element form = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			
			ref = (Element)form.selectSingleNode(String.format("./FormDataSources/FormDataSource/FormDataSourceRelation/FormDataSourceRelationItem[@id='%s']", innerId));
			// The name is the form plus the FormDataSource above the relation item; the item's own
			// name is not included.
			node.addAttribute("name", form.attributeValue("name") + "." + ref.getParent().getParent().attributeValue("name"));
		}
		else if ("Menu".equals(nodeType)) {
			Element menu = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			// Only the menu's name is used; the found menu item serves just the type copy below.
			ref = (Element) menu.selectSingleNode(String.format("//MenuRefMenuItem[@id='%s']", innerId));
			node.addAttribute("name", menu.attributeValue("name"));
		}
		
		// These three are set for every nodeType. dom4j drops an attribute given a null value, so
		// whole entities carry no innerId.
		node.addAttribute("entityId", entityId);
		node.addAttribute("innerId", innerId);
		node.addAttribute("nodeType", nodeType);
		if(ref != null){
			// Copies the referenced type only if none was set, so the DataType branch's own type
			// is kept.
			if(ref.attribute("type") != null && node.attribute("type") == null){
				node.addAttribute("type", ref.attributeValue("type"));
			}
		}
	}
}
