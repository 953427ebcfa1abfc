/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the grouped result a lookup event (lookup_) may return.
 */
package dravedor.erp.gotmodel.form.remote;

public class FormDataSourceGroupResult {
}
