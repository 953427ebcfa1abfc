// SKELETON
package dravedor.gdt.designer.core.toolsgot;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.List;

import org.dom4j.Element;

/**
 * GOT节点的辅助方法(属性、枚举默认值、实体类型)。
 */
public class GOTHelper {

	public static Element getProperty(Element node, String propertyName) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static boolean isEnumDefault(GOTNode item) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	public static List<String> getDataSourceByTableField(GOTNode item) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	public static EntityType getEntityType(String entityId) {
		throw new UnsupportedOperationException("skeleton");
	}
}
