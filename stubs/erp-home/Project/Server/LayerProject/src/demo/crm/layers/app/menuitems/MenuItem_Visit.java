package demo.crm.layers.app.menuitems;

public class MenuItem_Visit {
	public static final String FORM = "demo.crm.Visit";
}
