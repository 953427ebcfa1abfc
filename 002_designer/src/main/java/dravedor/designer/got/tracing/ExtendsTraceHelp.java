/*
 * Builds an XML tree of what a metadata item extends. The root node is the starting item, and each
 * child is an Extends or RefDataType target, labelled by findSingleNode. Expansion either recurses
 * fully or stops one level below the start. A NullPointerException from any lookup turns the whole
 * result into null. A single shared instance is served through a holder class.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 展开引用项
 */
public class ExtendsTraceHelp extends AbstractHelp {

	/**
	 * Class initialisation of the holder creates the instance once, on the first getInstance call.
	 */
	private static class InstanceHolder{
		private static ExtendsTraceHelp help = new ExtendsTraceHelp();
	}
	private ExtendsTraceHelp(){}
	public static ExtendsTraceHelp getInstance()
	{
		return InstanceHolder.help;
	}
	
	/**
	 * 展开引用项
	 * @param nodeType 节点类型
	 * @param entityId 实体ID
	 * @param innerId 内部ID
	 * @param extendsTraceSuper 是否逐级展开全部引用(false 时只展开一层)
	 * @return XML
	 */
	public String extendsTrace(String nodeType, String entityId, String innerId, boolean extendsTraceSuper){
		try {
			Element root = DocumentHelper.createElement("root");
			findExtends(root, nodeType, entityId, innerId, extendsTraceSuper);
			
			// The temporary root is left out; only the start node and its subtree are returned.
			return root.element("node").asXML();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void findExtends(Element parent, String nodeType, String entityId, String innerId, boolean extendsTraceSuper){	
		// With extendsTraceSuper false, depth is read from the parent chain. The start node hangs
		// under root, and its children hang under a node whose parent is root. A grandchild's
		// parent has a "node" parent, so it returns here.
		if(!extendsTraceSuper)
		if(parent.getParent() != null && !"root".equals(parent.getParent().getName())){
			return;
		}
	
		Element node = parent.addElement("node");
		findSingleNode(node, nodeType, entityId, innerId);		
		
		//取得扩展节点信息
		if(nodeType.equals("DataType")){
			Element current = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			// Component types expand every array item instead of following Extends.
			if (current.attributeValue("type").equals("Component")) {
				List<Element> items = current.element("DataTypeArray").elements("DataTypeArrayItem");
				for(Element item : items){
					findExtends(node, "DataTypeArrayItem", entityId, item.attributeValue("id"), extendsTraceSuper);
				}
			} else {
				// A missing Extends property is dereferenced and throws, so extendsTrace returns
				// null.
				Element property = getProperty(current, "Extends");
				if(property.attribute("refentityid") != null){
					String str = property.attributeValue("refentityid");
					// Ids starting with "10" (after any "namespace." prefix) are followed as Enum, and all others as DataType.
					// FormItem and ReportField instead ask LayeredGOTEntityManager for the type
					// and skip any other type.
					if(str.substring(str.lastIndexOf(".") + 1).startsWith("10")){
						findExtends(node, "Enum", str, null, extendsTraceSuper);
					} else {
						findExtends(node, "DataType", str, null, extendsTraceSuper);
					}
				}
			}
		}
		
		else if(nodeType.equals("DataTypeArrayItem")){
			Element dataType = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			Element current = (Element)dataType.element("DataTypeArray").selectSingleNode(String.format("DataTypeArrayItem[@id='%s']", innerId));
			// RefDataType is followed even without refentityid, in which case a null id is passed
			// on.
			Element property = getProperty(current, "RefDataType");
			findExtends(node, "DataType", property.attributeValue("refentityid"), null, extendsTraceSuper);
		}
		
		else if(nodeType.equals("TableField")){
			Element table = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			Element current = (Element)table.element("TableFields").selectSingleNode(String.format("TableField[@id='%s']", innerId));
			Element property = getProperty(current, "Extends");
			if(property.attribute("refentityid") != null){
				String str = property.attributeValue("refentityid");
				if(str.substring(str.lastIndexOf(".") + 1).startsWith("10")){
					findExtends(node, "Enum", str, null, extendsTraceSuper);
				} else {
					findExtends(node, "DataType", str, null, extendsTraceSuper);
				}
			}
		}
		
		else if(nodeType.equals("FormItem")){
			Element form = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			Element current = (Element)form.selectSingleNode(String.format("FormDesign//FormItem[@id='%s']", innerId));
			Element property = getProperty(current, "Extends");
			if(property.attribute("refentityid") != null){
				String refEntityId = property.attributeValue("refentityid");
				// The target's type is asked of LayeredGOTEntityManager. A Table target is
				// followed to its field via refinnerid, and any other type adds no child.
				EntityType entityType = ((LayeredGOTEntityManager)ObjectContainer.getInstance(LayeredGOTEntityManager.class)).getEntityType(refEntityId);
				if(entityType == EntityType.Enum){
					findExtends(node, "Enum", refEntityId, null, extendsTraceSuper);
				} else if(entityType == EntityType.DataType){
					findExtends(node, "DataType", refEntityId, null, extendsTraceSuper);
				} else if(entityType == EntityType.Table){ // 表单项的Extends引用表字段(refinnerid)
					findExtends(node, "TableField", refEntityId, property.attributeValue("refinnerid"), extendsTraceSuper);
				}
			}
		}
		
		else if(nodeType.equals("ReportField")){
			Element report = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entityId);
			Element current = (Element)report.selectSingleNode(String.format("ReportFields/ReportField[@id='%s']", innerId));
			Element property = getProperty(current, "Extends");
			if(property.attribute("refentityid") != null){
				String refEntityId = property.attributeValue("refentityid");
				// Only Enum and DataType targets are followed for report fields.
				EntityType entityType = ((LayeredGOTEntityManager)ObjectContainer.getInstance(LayeredGOTEntityManager.class)).getEntityType(refEntityId);
				if(entityType == EntityType.Enum){
					findExtends(node, "Enum", refEntityId, null, extendsTraceSuper);
				} else if(entityType == EntityType.DataType){
					findExtends(node, "DataType", refEntityId, null, extendsTraceSuper);
				}
			}
		}
	}
}
