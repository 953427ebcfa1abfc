/*
 * Compares a data dictionary with a live database and changes the database to match it. Tables are
 * matched between the source (current) and target dictionaries by table id, and columns by field
 * id. A renamed table or column is looked up in the database under its source name while that name
 * still exists there, otherwise under its target name. Each public method starts with
 * monitor.onStart, reports each finding or executed statement through onWorked, and ends with
 * onComplete. The three methods that query the database call onException on SQLException and
 * rethrow it wrapped in a RuntimeException. modifyDatabase runs all its statements in one
 * transaction on the database's connection.
 */
package info.dravedor.got.merge;

import static info.dravedor.got.database.Database.quote;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.Datadictionary.Column;
import info.dravedor.got.datadictionary.Datadictionary.Table;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 数据字典与数据库的比较与合并。源（source）是当前模型，目标（target）是要变成的模型；表、字段按id对应，
 * 改了名的表、字段在数据库中按源的名称查找
 */
public class MergeDatabase {

	/**
	 * 结构校验：数据库缺少的表和字段、类型（长度）不同的字段，以及GOT中没有的表（tableId为null，与忽略的正则匹配的除外）
	 */
	public void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitor monitor) {
		monitor.onStart();
		try {
			Set<String> dbTables = database.getTableNames();
			Map<String, Table> tables = datadictionary.getTables();
			// The dictionary's table names are collected so the second loop can report database
			// tables that no dictionary table claims.
			Set<String> names = new LinkedHashSet<String>();
			for (Table table : tables.values()) {
				names.add(table.name);
				// A missing table gets one report, and its columns are skipped because there is
				// nothing to compare them with.
				if (!dbTables.contains(table.name)) {
					monitor.onWorked(table.id, table.name, "数据库中不存在该表");
					continue;
				}
				// dbColumns maps each column name to the type text the database reports, and a
				// mismatch is plain string inequality, so the dictionary's type text must match
				// the database's form exactly to count as equal.
				Map<String, String> dbColumns = database.getColumns(table.name);
				for (Column column : table.columns) {
					String dbType = dbColumns.get(column.name);
					if (dbType == null) {
						monitor.onWorked(table.id, table.name, String.format("数据库表缺少字段【%s】", column.name));
					} else if (!dbType.equals(column.type)) {
						monitor.onWorked(table.id, table.name,
								String.format("字段【%s】类型不一致：GOT为%s，数据库为%s", column.name, column.type, dbType));
					}
				}
			}
			// Tables found only in the database are reported with a null table id unless
			// database.isIgnored matches them.
			for (String dbTable : dbTables) {
				if (!names.contains(dbTable) && !database.isIgnored(dbTable)) {
					monitor.onWorked(null, dbTable, "GOT中不存在该表");
				}
			}
			monitor.onComplete();
		} catch (SQLException e) {
			monitor.onException(e);
			throw new RuntimeException("校验结构失败", e);
		}
	}

	/**
	 * 数据冲突：目标模型的字段放不下数据库中已有的数据（字符串超长、不能转换为新类型、枚举值已不存在）
	 */
	public void validateDatabaseData(Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary,
			Database database, ProgressMonitor monitor) {
		monitor.onStart();
		try {
			Set<String> dbTables = database.getTableNames();
			Map<String, Table> sourceTables = sourceDatadictionary.getTables();
			for (Table target : targetDatadictionary.getTables().values()) {
				Table source = sourceTables.get(target.id);
				// A renamed table still sits in the database under its source name; with no source
				// table, or when the source name is absent, the target name is used.
				String tableName = source != null && dbTables.contains(source.name) ? source.name : target.name;
				// A table not yet in the database holds no data, so it cannot conflict.
				if (!dbTables.contains(tableName)) {
					continue;
				}
				Map<String, String> dbColumns = database.getColumns(tableName);
				for (Column column : target.columns) {
					// columnName is the column's current name in the database; a column not there
					// yet has no data and is skipped.
					String columnName = currentName(source, column, dbColumns);
					String dbType = dbColumns.get(columnName);
					if (dbType == null) {
						continue;
					}
					String conflict = null;
					// Shared tail of the count queries: it ends at the quoted column so each query
					// can append its own predicate.
					String from = " from " + quote(tableName) + " where " + quote(columnName);
					// A changed type with a declared size counts non-null rows whose text form is
					// longer than that size; e.g. size 20 and one 25-character value gives count 1
					// and a conflict.
					if (!dbType.equals(column.type) && column.size > 0) {
						long count = database.queryLong(
								"select count(*)" + from + " is not null and length(" + quote(columnName) + "::text) > ?",
								column.size);
						if (count > 0) {
							conflict = String.format("字段【%s】有%d条数据长度超过%d", column.name, count, column.size);
						}
					} else if (!dbType.equals(column.type)) {
						try {
							database.queryLong("select count(cast(" + quote(columnName) + " as " + column.type + ")) from "
									+ quote(tableName));
						} catch (SQLException e) {
							conflict = String.format("字段【%s】的数据不能由%s转为%s", column.name, dbType, column.type);
						}
					}
					// The enum check runs only when no earlier conflict was found, the target
					// dictionary returns values for the column's enumId, and the stored type is
					// integer.
					Set<Integer> values = targetDatadictionary.getEnumValues(column.enumId);
					if (conflict == null && values != null && "integer".equals(dbType)) {
						// The allowed values are bound as one integer array so that "<> all(?)"
						// counts non-null rows matching none of them; e.g. allowed {1, 2} and a
						// row holding 3 counts as one.
						Array array = database.getConnection().createArrayOf("integer", values.toArray());
						long count = database.queryLong("select count(*)" + from + " <> all(?)", array);
						if (count > 0) {
							conflict = String.format("字段【%s】有%d条数据的枚举值已不存在", column.name, count);
						}
					}
					// At most one conflict is reported per column, under the target table id but
					// with the table name the database uses now.
					if (conflict != null) {
						monitor.onWorked(target.id, tableName, conflict);
					}
				}
			}
			monitor.onComplete();
		} catch (SQLException e) {
			monitor.onException(e);
			throw new RuntimeException("校验数据失败", e);
		}
	}

	/**
	 * 比较两个数据字典：每处差异报告一次（新增、删除、改名的表与字段，字段类型的变化）
	 */
	public void compareGotDatabase(Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary,
			ProgressMonitor monitor) {
		monitor.onStart();
		Map<String, Table> sourceTables = sourceDatadictionary.getTables();
		Map<String, Table> targetTables = targetDatadictionary.getTables();
		// Deleted tables are found from the source side first; every other difference is found
		// while walking the target.
		for (Table source : sourceTables.values()) {
			if (!targetTables.containsKey(source.id)) {
				monitor.onWorked(source.id, source.name, "删除表");
			}
		}
		for (Table target : targetTables.values()) {
			Table source = sourceTables.get(target.id);
			if (source == null) {
				monitor.onWorked(target.id, target.name, "新增表");
				continue;
			}
			if (!source.name.equals(target.name)) {
				monitor.onWorked(target.id, target.name, String.format("表名由【%s】改为【%s】", source.name, target.name));
			}
			// Columns are paired by fieldId, so a renamed column shows as a rename rather than as
			// a deletion plus an addition.
			for (Column column : source.columns) {
				if (target.getColumn(column.fieldId) == null) {
					monitor.onWorked(target.id, target.name, String.format("删除字段【%s】", column.name));
				}
			}
			for (Column column : target.columns) {
				Column old = source.getColumn(column.fieldId);
				if (old == null) {
					monitor.onWorked(target.id, target.name, String.format("新增字段【%s】", column.name));
					continue;
				}
				if (!old.name.equals(column.name)) {
					monitor.onWorked(target.id, target.name, String.format("字段名由【%s】改为【%s】", old.name, column.name));
				}
				// Name and type changes are checked separately, so one column can produce two
				// reports.
				if (!old.type.equals(column.type)) {
					monitor.onWorked(target.id, target.name,
							String.format("字段【%s】类型由%s改为%s", column.name, old.type, column.type));
				}
			}
		}
		monitor.onComplete();
	}

	/**
	 * 把这些表在数据库中改成目标模型的样子（一个事务）：删除目标中没有的表、改名、建表、增删字段、改类型；每条语句报告一次
	 */
	public void modifyDatabase(Set<String> tableIds, Datadictionary sourceDatadictionary,
			Datadictionary targetDatadictionary, Database database, ProgressMonitor monitor) {
		monitor.onStart();
		Map<String, Table> sourceTables = sourceDatadictionary.getTables();
		Map<String, Table> targetTables = targetDatadictionary.getTables();
		try {
			// With autocommit off, every statement below stays uncommitted until the commit after
			// the loop, and the catch block asks the connection to roll all of them back.
			database.getConnection().setAutoCommit(false);
			// Read once before any change, so later checks in the loop see the table list as it
			// was at the start, not after earlier drops or renames.
			Set<String> dbTables = database.getTableNames();
			// Only the listed ids are touched; an id found in neither dictionary does nothing.
			for (String tableId : tableIds) {
				Table source = sourceTables.get(tableId);
				Table target = targetTables.get(tableId);
				// A table missing from the target is dropped under its source name, and only if
				// the database has that table.
				if (target == null) {
					if (source != null && dbTables.contains(source.name)) {
						execute(database, monitor, tableId, source.name, "drop table " + quote(source.name));
					}
					continue;
				}
				String table = quote(target.name);
				// Renames only when the old name exists and the new one does not; if both exist,
				// the table under the target name is altered and the old table is left in place.
				if (source != null && !source.name.equals(target.name) && dbTables.contains(source.name)
						&& !dbTables.contains(target.name)) {
					execute(database, monitor, tableId, target.name,
							"alter table " + quote(source.name) + " rename to " + table);
				} else if (!dbTables.contains(target.name)) {
					StringBuilder columns = new StringBuilder();
					for (Column column : target.columns) {
						columns.append(columns.length() == 0 ? "" : ", ").append(quote(column.name)).append(' ')
								.append(column.type);
					}
					execute(database, monitor, tableId, target.name, "create table " + table + " (" + columns + ")");
					continue;
				}
				// After a rename the columns are read under the new name, which works because the
				// rename already ran on this connection.
				Map<String, String> dbColumns = database.getColumns(target.name);
				for (Column column : target.columns) {
					// A column is added only when the table has neither its source name nor its
					// target name.
					String columnName = currentName(source, column, dbColumns);
					String name = quote(column.name);
					if (!dbColumns.containsKey(columnName)) {
						execute(database, monitor, tableId, target.name,
								"alter table " + table + " add column " + name + " " + column.type);
						continue;
					}
					// The rename runs before the type change because the alter column statement
					// refers to the new name.
					if (!columnName.equals(column.name)) {
						execute(database, monitor, tableId, target.name,
								"alter table " + table + " rename column " + quote(columnName) + " to " + name);
					}
					// The type is read from dbColumns under the pre-rename name, and the using
					// clause casts each stored value to the new type.
					if (!dbColumns.get(columnName).equals(column.type)) {
						execute(database, monitor, tableId, target.name, "alter table " + table + " alter column " + name
								+ " type " + column.type + " using " + name + "::" + column.type);
					}
				}
				// Columns dropped from the model are removed only when a column with their source
				// name exists in dbColumns, which was read before this table's additions and
				// renames.
				for (Column column : source == null ? new ArrayList<Column>() : source.columns) {
					if (target.getColumn(column.fieldId) == null && dbColumns.containsKey(column.name)) {
						execute(database, monitor, tableId, target.name,
								"alter table " + table + " drop column " + quote(column.name));
					}
				}
			}
			// Autocommit is switched back on only after the commit, so later calls on the
			// connection run in its default mode again.
			database.getConnection().commit();
			database.getConnection().setAutoCommit(true);
			monitor.onComplete();
		} catch (SQLException e) {
			// A failure during rollback is attached to the original exception as suppressed, so
			// the first error stays the one reported.
			try {
				database.getConnection().rollback();
				database.getConnection().setAutoCommit(true);
			} catch (SQLException e1) {
				e.addSuppressed(e1);
			}
			monitor.onException(e);
			throw new RuntimeException("修改数据库结构失败", e);
		}
	}

	/**
	 * The statement is reported only after it succeeded, so the monitor lists exactly the
	 * statements that ran before any failure.
	 */
	private static void execute(Database database, ProgressMonitor monitor, String tableId, String tableName,
			String sql) throws SQLException {
		database.execute(sql);
		monitor.onWorked(tableId, tableName, sql);
	}

	/**
	 * 字段在数据库中现在的名称：源中同id的字段名（数据库中有它时），否则目标的字段名
	 */
	private static String currentName(Table source, Column column, Map<String, String> dbColumns) {
		Column old = source == null ? null : source.getColumn(column.fieldId);
		// E.g. a field named a in the source and b in the target returns a while the database
		// still has a, and b after the rename.
		return old != null && dbColumns.containsKey(old.name) ? old.name : column.name;
	}
}
