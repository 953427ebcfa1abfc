package dravedor.erp.layers.obj.menuitems;

public class MenuItem_Customer {
	public static final String FORM = "Customer";
}
