/*
 * Holds one shared JDT service and one worker thread. Tasks passed to asyncTask run one at a time
 * in submission order, and an Exception from a task is logged so the worker keeps serving the
 * queue.
 */
package dravedor.gdt.designer.handler;

import dravedor.gdt.osgi.JDTService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * 交出唯一的JDT服务实例，并在一个后台线程上依次执行JDT任务。
 */
public class JDTHandler {

	private static Logger log = Logger.getLogger(JDTHandler.class);

	private static final JDTService server = new JDTService();

	private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "JDTHandler");
		// A daemon thread does not keep the JVM alive at exit.
		thread.setDaemon(true);
		return thread;
	});

	public static JDTService getServer() {
		return server;
	}

	public static void asyncTask(Runnable task) {
		executor.execute(() -> {
			try {
				task.run();
			} catch (Exception e) {
				log.error("JDT任务执行失败", e);
			}
		});
	}
}
