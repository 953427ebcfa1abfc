/*
 * One refer call pairs a single property with two alternative node types.
 */
package dravedor.designer.reference.node;

/**
 * 报表字段：Extends引用数据类型或枚举
 */
public class ReportFieldNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public ReportFieldNodeReferenceUniformity() {
		refer("Extends", "DataType", "Enum");
	}
}
