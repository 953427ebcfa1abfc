/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the argument handed to the layers'
 * handlers (report fetch, form events).
 */
package dravedor.erp.gotmodel.form.remote;

public class CommandArg {
}
