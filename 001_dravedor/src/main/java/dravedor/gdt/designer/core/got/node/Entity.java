// SKELETON
package dravedor.gdt.designer.core.got.node;

import org.dom4j.Element;

/**
 * 实体节点(Table、Form、Enum ...)：提升和保存前的校验。
 */
public class Entity extends NodeGOT {

	protected String validateAttributes() {
		throw new UnsupportedOperationException("skeleton");
	}

	protected String validateOther() {
		throw new UnsupportedOperationException("skeleton");
	}

	protected String validateProperties(Element nodeBeValidated) {
		throw new UnsupportedOperationException("skeleton");
	}

	protected Boolean isNeedValidateOnSave(Element property) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String validateBeforePromote() {
		throw new UnsupportedOperationException("skeleton");
	}
}
