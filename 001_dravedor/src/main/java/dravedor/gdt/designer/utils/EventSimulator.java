/*
 * Builds an SWT key-down Event whose widget field is set to the widget passed in.
 */
package dravedor.gdt.designer.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 * SWT 的编程事件仿真
 *
 */
public final class EventSimulator {

	/**
	 * 为控件构造事件
	 * 
	 * @param widget
	 */
	public static void dispatchEvent(Widget widget) {
		// 创建SWT事件
		final Event event = new Event();
		event.widget = widget;
		event.type = SWT.KeyDown;
	}

}
