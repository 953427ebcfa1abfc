/*
 * Callback for JDTService messages, invoked on the SWT UI thread.
 */
package dravedor.gdt.osgi.interfaces;

/**
 * JDT服务通知的接收者。
 */
public interface INotificationListener {

	void onNotification(String msg);
}
