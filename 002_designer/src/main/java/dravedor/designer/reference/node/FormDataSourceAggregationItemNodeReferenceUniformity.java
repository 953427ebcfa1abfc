package dravedor.designer.reference.node;

/**
 * 聚合项：引用属性与分组项相同
 */
public class FormDataSourceAggregationItemNodeReferenceUniformity extends FormDataSourceGroupByItemNodeReferenceUniformity {
}
