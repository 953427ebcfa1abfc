/*
 * Checks that MethodCostMonitor adds up elapsed times per method name and that printAllMethods
 * empties the totals.
 */
package dravedor.gdt.designer;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MethodCostMonitorTest {

	@Test
	void sumsTheTimesOfAMethodUntilPrinted() {
		long now = System.currentTimeMillis();
		// addTime takes a start time, so the two calls add about 200 and 300 ms; the upper bound
		// of 5000 allows for a slow machine.
		MethodCostMonitor.addTime("load", now - 200);
		MethodCostMonitor.addTime("load", now - 300);
		MethodCostMonitor.remarkTime(now - 150);
		long total = MethodCostMonitor.getTotalTime("load");
		assertTrue(total >= 500 && total < 5000, "total " + total);
		// A method never timed gives null, not zero.
		assertNull(MethodCostMonitor.getTotalTime("save"));

		MethodCostMonitor.printAllMethods();
		assertNull(MethodCostMonitor.getTotalTime("load"));
	}
}
