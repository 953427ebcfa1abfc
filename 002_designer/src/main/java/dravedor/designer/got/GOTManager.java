/*
 * Contract through which the designer reaches entity metadata: GOTEntity nodes by id or by type
 * and name, adding, updating and removing entities, the RefEntity reverse-reference records with a
 * debug dump as a dom4j Document, and the errors and safe-mode flag left by initialization.
 * RefEntity and RefInner fetch the implementation from ObjectContainer to turn the entity ids they
 * store back into nodes or elements.
 */
package dravedor.designer.got;

import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * <p>该类要在系统启动的时候初始化,所有元数据相关的请求都可请求该类
 */
public interface GOTManager {

    void initialize();

    void destroy();

    GOTEntity getEntityNode(String id);

    GOTEntity getEntityNodeByName(EntityType entityType, String entityName);

    /**
     * 根据类型获取节点
     *
     * @param entityType 指定类型节点
     * @return 指定类型的节点列表
     */
    List<GOTEntity> getEntityNodes(EntityType entityType);

    GOTEntity addEntity(String nodeType);

    GOTEntity updateEntity(String entityId, String nodeType);

    void removeEntity(String entityId);

    /**
     * Returns the record of what references the entity with this id; RefEntity keeps those
     * references as property paths grouped by the referring entity's id.
     */
    RefEntity getRefEntity(String entityId);

    Collection<RefEntity> getRefEntities();

    boolean ifRefExists(String entityId);

    /**
     * 打印调试引用实体信息
     *
     * @return 调试用的引用实体信息文档
     */
    Document printRefEntitys();

    /**
     * 删除无效的内部节点引用
     *
     * @param refElement 引用
     */
    void removeNotExistInner(Element refElement);

    /**
     * 是否启动安全模式
     *
     * @return {true:启动,false:没启动}
     */
    boolean hasSafeMode();

    /**
     * 元数据初始化过程中的错误信息
     *
     * @return 错误信息映射表
     */
    Map<String, Object> getErrors();

    /*--------------------------------------兼容旧的接口----------------------------------*/

    @Deprecated
    Element getEntity(String entityId);

    @Deprecated
    Element getEntityByName(EntityType entityType, String entityName);

    @Deprecated
    Map<String, Element> getEntitys(EntityType entityType);

    @Deprecated
    Map<String, Element> getEntitys();

}
