package demo.svc.layers.app.menuitems;

public class MenuItem_Ticket {
	public static final String FORM = "demo.svc.Ticket";
}
