/*
 * Totals elapsed wall-clock milliseconds per method name and keeps a list of single elapsed spans,
 * then logs both and resets them. Callers pass a start timestamp taken from
 * System.currentTimeMillis(). addTime adds the span to a per-name counter in a concurrent map, and
 * remarkTime appends one span under the class lock. printAllMethods logs the totals sorted by
 * name, the span count and each span over 100 ms, then clears both stores.
 */
package dravedor.gdt.designer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class MethodCostMonitor {

    private static Logger log = Logger.getLogger(MethodCostMonitor.class);
    private static final ConcurrentHashMap<String, AtomicLong> methodMaps = new ConcurrentHashMap<>();
    private static final List<AtomicLong> costTimes = new ArrayList<>();
    public static void addTime(String methodName, long time) {
        // The argument is a start time, so a start of 1000 and a current time of 1250 give a cost
        // of 250.
        long cost = System.currentTimeMillis() - time;
        AtomicLong totalTime = methodMaps.get(methodName);
        if (totalTime != null) {
            totalTime.addAndGet(cost);
        } else {
            // If another thread adds the name between the get and this call, putIfAbsent returns
            // that thread's counter, and the cost is added to it so no time is lost.
            AtomicLong existing = methodMaps.putIfAbsent(methodName, new AtomicLong(cost));
            if (existing != null) {
                existing.addAndGet(cost);
            }
        }
    }
    public static synchronized void remarkTime(long time) {
        long cost = System.currentTimeMillis() - time;
        costTimes.add(new AtomicLong(cost));
    }

    public static Long getTotalTime(String methodName) {
        AtomicLong totalTime = methodMaps.get(methodName);
        // Null means the name was never recorded, which is distinct from a total of zero.
        return totalTime != null ? totalTime.get() : null;
    }

    public static synchronized void printAllMethods() {
        System.out.println("Printing all monitored methods and their cumulative execution times (sorted by method name):");
        List<Map.Entry<String, AtomicLong>> sortedEntries = new ArrayList<>(methodMaps.entrySet());

        // 使用方法名进行排序
        sortedEntries.stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> log.info(String.format("Method: %-30s Total Time(ms): %,12d", entry.getKey(),
                        entry.getValue().get())));
        log.info("方法执行了"+costTimes.size());
        for (AtomicLong costTime : costTimes) {
            if(costTime.get()>100) {
                log.info(costTime.get());
            }
        }

        // 清空统计
        methodMaps.clear();
        // After clearing, the next print covers only what was recorded since this one.
        costTimes.clear();
    }
}
