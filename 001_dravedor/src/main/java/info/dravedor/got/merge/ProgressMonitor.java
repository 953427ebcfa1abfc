package info.dravedor.got.merge;

/**
 * 数据库合并的进度监视器：每发现一处差异（或执行一条语句）调用一次onWorked
 */
public interface ProgressMonitor {

	/**
	 * @param tableId 表id，数据库中有而GOT中没有的表为null
	 * @param tableName 数据库中的表名
	 * @param description 差异描述或执行的语句
	 */
	void onWorked(String tableId, String tableName, String description);

	void onStart();

	void onException(Throwable e);

	void onComplete();
}
