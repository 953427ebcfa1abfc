/*
 * Base for the resolver validators. Its helpers compare a node's properties and attributes with
 * lists of DOM elements by their Name child text, check the DTB audit properties at the end of an
 * entity, and filter nodes by the current checked-out layer. Helpers return Boolean flags or a
 * message string, and an empty string means no problem was found.
 */
package dravedor.gdt.designer.core.got.validate;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ResolverValidator implements IValidator {

	public ResolverValidator(GOTEntity entity) {
	}
	
	/**
	 * Label used in messages, e.g. node type Field and name Code give Field【Code】.
	 */
	protected String getURL(GOTNode item){
		return String.format("%s【%s】",item.getNodeType(),item.getName());
	}
	
	/**
	 * 当前签出图层
	 */
	protected String currentLayer = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
	
	
	/**
	 * 获取所有的子节点(当前图层修改)
	 */
	protected List<GOTNode> getAllChildNodes(GOTNode entity) throws VTDException {
		List<GOTNode> childNodes  = entity.getChildNodeBFS(true);
		return childNodes.stream().filter(c ->c.getModifiedLayer().equals(currentLayer)).collect(Collectors.toList());
	}

	/**
	 * 校验节点是否有当前签出层的修改
	 */
	protected boolean isEditedNode(GOTNode entity) throws VTDException {
		return currentLayer.equals(entity.getModifiedLayer());
	}
	
	/**
	 * @return true is added nodes 
	 */
	public Boolean matchPropertyRedundant(String pName,List<Element> pList) {
		// The six audit property names always give false; any other name gives true only when no
		// element in pList has a Name equal to it, e.g. Code against elements named Id and Name
		// gives true.
		if(!(pName.equals("CreatedDate") || pName.equals("CreatedTime") || pName.equals("CreatedBy") || pName.equals("ModifiedDate") || pName.equals("ModifiedTime") || pName.equals("ModifiedBy"))){
			for(Element cnode:pList){
				if(pName.equals(cnode.elementText("Name"))){
					return false;
				}
			}
			return true;
		}else{
			return false;
		}
	}
	
	public Boolean matchAttrRedundant(String attName, List<Element> pList) {
		for(Element cnode:pList){
			if(attName.equals(cnode.elementText("Name"))){
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the keys of h are compared; true when pnode's Name text is none of them.
	 */
	public Boolean matchAttrLack(Element pnode,Map<String,String> h){
		for(String attn:h.keySet()){
			if(attn.equals(pnode.elementText("Name"))){
				return false;
			}
		}
		return true;
	}
	public Boolean matchPropertyLack(Element pnode,List<String> pList){
		for(String cn:pList){
			if(cn.equals(pnode.elementText("Name"))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Walks back from the last property, so the list must end with CreatedDate, CreatedTime,
	 * CreatedBy, ModifiedDate, ModifiedTime, ModifiedBy; with fewer properties the first one missing
	 * is reported. Only the first mismatch is reported, and an empty string means the order is right.
	 */
	public String matchDTB(GOTEntity entity) throws VTDException{
		List<GOTProperty> properties  = entity.getPropertys();
		int i  = properties.size() - 1;
		String result="";
		// Expected names in reverse, matched from the last property backwards; e.g. a list ending
		// CreatedBy, ModifiedDate, ModifiedBy fails at j=1 with 期望ModifiedTime非ModifiedDate.
		String[] dtb={"ModifiedBy","ModifiedTime","ModifiedDate","CreatedBy","CreatedTime","CreatedDate"};
		for(int j=0; j<6; j++){
			if (i < 0) {
				result="DTB错误:缺少"+dtb[j];
				break;
			}
			GOTProperty pp=properties.get(i);
			if(!pp.getName().equals(dtb[j])){
				result="DTB错误:期望"+dtb[j]+"非"+pp.getName();
				break;
			}
			i--;
		}
		
		return result;		
	}
	
	public String matchATTRFieldGroup(GOTNode formItem) throws NavException {
		GOTProperty fieldGroupPro = formItem.getProperty("FieldGroup");
		GOTProperty componentPro = formItem.getProperty("Component");
		String result="";
		
		if (fieldGroupPro != null) {
			String value = fieldGroupPro.getValue();
			// A reference is missing when the value is non-blank but refEntityId is blank; a blank
			// value needs no reference.
			if(StringUtils.isNotBlank(value) && StringUtils.isBlank(fieldGroupPro.getRefEntityId())){
				result="/Properties/Property/FieldGroup:没有@refentityid或者@refinnerid";
			}
		}
		if (componentPro != null) {
			String value = componentPro.getValue();
			// Assigned after the FieldGroup check, so if both fail only the Component message is
			// returned.
			if(StringUtils.isNotBlank(value) && StringUtils.isBlank(componentPro.getRefEntityId())){
				result="/Properties/Property/Component:没有@refentityid或者@refinnerid";
			}
		}

		return result;		
	}
	
	/**
	 * Compares by position only the first rProperties.size() names; extra trailing names in
	 * properties are ignored, and an empty rProperties gives true.
	 */
	protected Boolean isSequenceMatch(List<String> properties,List<Element> rProperties) {
		int proNum = rProperties.size();
		Boolean flag = true;
		for (int i = 0; i < proNum; i++) {
			if (!properties.get(i).equals(rProperties.get(i).elementText("Name"))) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	@Override
	public List<String> validateResolver(GOTNode item) throws NavException, VTDException {
		return null;
	}
	
}
