/*
 * Emptiness test: true for null or "", false for whitespace such as " ".
 */
package dravedor.designer.utils;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
