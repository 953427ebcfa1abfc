/*
 * Flat description of one reference error for reporting: the entity, the inner or branch node if
 * any, the property name and the message. One constructor derives these from a dom4j property
 * element and the other from a GOTProperty node, and toString joins the main fields with commas.
 */
package dravedor.designer.got;

import com.ximpleware.NavException;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.utils.GOTHelper;

import org.dom4j.Element;

public class RefErrorItemVO {

    /**
     * Entity when the property's owner is the entity itself, Inner when the owning node has an id,
     * Branch when it has none.
     */
    enum NodeType {Entity, Inner, Branch;}

    private NodeType nodeType;

    private String entityType;
    private String entityId;
    private String entityName;
    private String innerId;
    private String innerName;
    private String propertyName;
    private String message;

    public RefErrorItemVO(Element property, String errorInfo) {
        Element entityNode = GOTHelper.getEntityElement(property);
        Element currentNode = null;
        // This identity test only catches the entity element passed in directly; the check below
        // still yields Entity when the grandparent turns out to be the entity.
        if(property == entityNode) {
            currentNode = entityNode;
        }else {
            // The owning node of a property element is taken to be the element two levels above
            // it.
            currentNode = property.getParent().getParent();
        }
        this.entityType = entityNode.getName();
        this.entityId = entityNode.attributeValue("id");
        this.entityName = entityNode.attributeValue("name");
        if(entityNode == currentNode) {
            nodeType = NodeType.Entity;
        }else {
            nodeType =  (currentNode.attribute("id") == null) ? NodeType.Branch : NodeType.Inner;
            // innerId stays null for Branch nodes, while innerName is read either way.
            innerId = (currentNode.attribute("id") != null) ? currentNode.attributeValue("id") : null;
            innerName = currentNode.attributeValue("name");
        }

        this.propertyName = property.elementText("Name");
        this.message = errorInfo;
    }

    public RefErrorItemVO(GOTProperty property, String errorInfo) throws NavException {
        GOTNode currentNode = property.getGOTNode();
        GOTEntity entityNode = currentNode.getEntity();
        this.entityType = entityNode.getNodeType();
        this.entityId = entityNode.getId();
        this.entityName = entityNode.getName();
        // Identity comparison: Entity only when getGOTNode returns the same object that getEntity
        // returns.
        if(entityNode == currentNode) {
            nodeType = NodeType.Entity;
        }else {
            nodeType =  (currentNode.getId() == null) ? NodeType.Branch : NodeType.Inner;
            innerId = (currentNode.getId() != null) ? currentNode.getId() : null;
            innerName = currentNode.getName();
        }

        this.propertyName = property.getName();
        this.message = errorInfo;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getInnerId() {
        return innerId;
    }

    public String getInnerName() {
        return innerName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getErrorInfo() {
        return message;
    }

    @Override
    public String toString() {
        // Example output "Inner,E1,I1,code,not found"; for Entity items the innerId position
        // prints "null".
        return nodeType + "," + entityId + "," + innerId + "," + propertyName + "," + message;
    }
}
