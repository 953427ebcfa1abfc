/*
 * Stand-in for the ERP framework (dravedor.erp.*), which no registry serves: the registry of service instances
 * by type through which the framework and the designer find each other.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ObjectContainer {

	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	private ObjectContainer() {
	}

	/** The instance registered for the type, or null when none is. */
	public static <T> T getInstance(Class<T> type) {
		return type.cast(instances.get(type));
	}

	/** Registers the instance under the type, replacing any earlier one. */
	public static <T> void registerInstance(Class<T> type, T instance) {
		instances.put(type, instance);
	}
}
