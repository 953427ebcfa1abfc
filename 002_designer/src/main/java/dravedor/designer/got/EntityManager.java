/*
 * Contract for designer entity operations. The per-entity methods take the entity XML as a string
 * and return a string result; syncEntitys works on a whole type.
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 实体的保存、提升、删除、同步和主菜单顺序，均在当前编辑层上进行
 */
public interface EntityManager {

	String saveEntity(String xml);

	String updateEntityAlone(String xml);

	String promoteEntity(String xml);

	String deleteEntity(String xml);

	void saveMenuOrder(List<String> menuOrder);

	List<String> getMenuOrder();

	String syncEntity(String xml);

	String syncEntitys(EntityType entityType);
}
