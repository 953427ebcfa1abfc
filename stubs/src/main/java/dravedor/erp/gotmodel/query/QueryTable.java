/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the query a lookup event (lookup_) fills.
 */
package dravedor.erp.gotmodel.query;

public class QueryTable {
}
