/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: runs fork/join tasks on a shared pool.
 */
package dravedor.erp.framework.util;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

public final class ExecutorServiceUtils {

	private ExecutorServiceUtils() {
	}

	public static <T> T invoke(RecursiveTask<T> task) {
		return ForkJoinPool.commonPool().invoke(task);
	}
}
