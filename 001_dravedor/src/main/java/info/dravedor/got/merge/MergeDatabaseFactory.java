/*
 * Holds one shared MergeDatabase, created when the class loads, for all callers.
 */
package info.dravedor.got.merge;

public class MergeDatabaseFactory {

	private static final MergeDatabase instance = new MergeDatabase();

	public static MergeDatabase getInstance() {
		return instance;
	}
}
