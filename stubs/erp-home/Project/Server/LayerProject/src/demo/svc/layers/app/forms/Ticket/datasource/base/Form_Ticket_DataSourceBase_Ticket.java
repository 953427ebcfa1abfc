package demo.svc.layers.app.forms.Ticket.datasource.base;

import demo.svc.layers.app.tables.Ticket;

public class Form_Ticket_DataSourceBase_Ticket {
	protected Ticket record = new Ticket();
}
