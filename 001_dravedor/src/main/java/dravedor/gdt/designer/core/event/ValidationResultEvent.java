// SKELETON
package dravedor.gdt.designer.core.event;

import java.util.List;

/**
 * 一次属性校验的结果：results中的各条校验信息。
 */
public class ValidationResultEvent {

	public List<ValidationResult> results;

	public ValidationResultEvent(String state) {
		throw new UnsupportedOperationException("skeleton");
	}
}
