package demo.svc.layers.app.enums;

/** 工单状态 */
public class TicketState {
	public static final int Open = 0;
	public static final int Closed = 1;
}
