// SKELETON
package dravedor.gdt.designer.utils.cache;

import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTNode;

/**
 * 属性经Extends继承得到的最终值。
 */
public class GOTFinalValueHelper {

	public static String getFinalValue(GOTNode node, String propertyName) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String getReprotFinalValue(GOTNode node, String propertyName) throws VTDException {
		throw new UnsupportedOperationException("skeleton");
	}
}
