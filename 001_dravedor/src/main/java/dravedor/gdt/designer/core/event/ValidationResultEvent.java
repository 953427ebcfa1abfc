/*
 * Carries one property validation outcome; NodeGOT.validateProperty returns it with state invalid
 * and a single result.
 */
package dravedor.gdt.designer.core.event;

import java.util.List;

/**
 * 一次属性校验的结果：state为校验状态(如invalid)，results中为各条校验信息。
 */
public class ValidationResultEvent {

	public String state;

	public List<ValidationResult> results;

	public ValidationResultEvent(String state) {
		this.state = state;
	}
}
