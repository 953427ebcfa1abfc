// SKELETON
package dravedor.gdt.designer.handler;

import dravedor.gdt.osgi.JDTService;

/**
 * 交出唯一的JDT服务实例，并在后台执行JDT任务。
 */
public class JDTHandler {

	public static JDTService getServer() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void asyncTask(Runnable task) {
		throw new UnsupportedOperationException("skeleton");
	}
}
