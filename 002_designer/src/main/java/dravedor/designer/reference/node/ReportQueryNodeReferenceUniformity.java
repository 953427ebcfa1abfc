/*
 * One refer call pairs a property with the node type of the same name.
 */
package dravedor.designer.reference.node;

/**
 * 报表查询：Query引用查询
 */
public class ReportQueryNodeReferenceUniformity extends AbstractNodeReferenceUniformity {

	public ReportQueryNodeReferenceUniformity() {
		refer("Query", "Query");
	}
}
