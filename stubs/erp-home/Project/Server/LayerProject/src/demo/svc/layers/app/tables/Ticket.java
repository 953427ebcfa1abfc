package demo.svc.layers.app.tables;

import demo.svc.layers.app.enums.TicketState;
import demo.svc.layers.app.tables.base.BaseTicket;

public class Ticket extends BaseTicket {

	public boolean isClosed() {
		return getState() == TicketState.Closed;
	}
}
