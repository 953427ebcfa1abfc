/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: a table record, handed to the form data sources' field events (modifiedField_, lookup_).
 */
package dravedor.erp.gotmodel.table;

public class DravedorRecord {
}
