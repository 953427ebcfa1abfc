/*
 * Wraps one JDBC connection. It lists the tables and columns of the connection's current schema
 * through DatabaseMetaData, with column types rewritten in the data dictionary's spelling, and
 * runs parameterized statements. Instances come from DatabaseFactory through the package-private
 * constructor; close() releases the connection.
 */
package info.dravedor.got.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 数据库连接：经JDBC元数据读取当前模式的表与字段，执行语句
 */
public class Database {

	private static Logger log = Logger.getLogger(Database.class);

	private final Connection connection;

	private final String[] ignoreRegexs;

	Database(Connection connection, String[] ignoreRegexs) {
		this.connection = connection;
		// A null array means no table is ignored.
		this.ignoreRegexs = ignoreRegexs == null ? new String[0] : ignoreRegexs;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * 表名是否与忽略的正则之一匹配
	 */
	public boolean isIgnored(String tableName) {
		for (String regex : ignoreRegexs) {
			// String.matches needs the whole name to match: "tmp_.*" matches "tmp_x" but not
			// "x_tmp_y".
			if (tableName.matches(regex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 当前模式下所有表的表名
	 */
	public Set<String> getTableNames() throws SQLException {
		Set<String> names = new LinkedHashSet<String>();
		// A null catalog and the "%" pattern with type TABLE list every plain table of the current
		// schema; views are left out.
		try (ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "%",
				new String[] { "TABLE" })) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
		}
		return names;
	}

	/**
	 * 表的字段：字段名 -> 类型，写法与数据字典相同（varchar(20)、numeric(28,2)、integer、bigint、boolean ...）
	 */
	public Map<String, String> getColumns(String tableName) throws SQLException {
		Map<String, String> columns = new LinkedHashMap<String, String>();
		DatabaseMetaData metaData = connection.getMetaData();
		String escape = metaData.getSearchStringEscape();
		// getColumns takes a LIKE pattern, so the escape string, '_' and '%' are escaped in the
		// literal name. The escape string itself goes first so the copies added afterwards are not
		// doubled. With escape "\", "a_b" becomes "a\_b".
		String pattern = tableName.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
		try (ResultSet rs = metaData.getColumns(null, connection.getSchema(), pattern, "%")) {
			while (rs.next()) {
				String type = rs.getString("TYPE_NAME");
				// Only these type names are rewritten, e.g. numeric with size 28 and 2 digits
				// becomes numeric(28,2); any other name passes through unchanged.
				switch (type) {
				case "varchar":
					type = "varchar(" + rs.getInt("COLUMN_SIZE") + ")";
					break;
				case "numeric":
					type = "numeric(" + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ")";
					break;
				case "int4":
					type = "integer";
					break;
				case "int8":
					type = "bigint";
					break;
				case "bool":
					type = "boolean";
					break;
				}
				columns.put(rs.getString("COLUMN_NAME"), type);
			}
		}
		return columns;
	}

	/**
	 * 执行语句，值作为参数传入
	 */
	public void execute(String sql, Object... params) throws SQLException {
		// Only the SQL text is logged, not the parameter values.
		log.info(sql);
		try (PreparedStatement statement = prepare(sql, params)) {
			statement.execute();
		}
	}

	/**
	 * 查询单个数值（count ...）
	 */
	public long queryLong(String sql, Object... params) throws SQLException {
		try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
			rs.next();
			// The value is read from the first column of the first row.
			return rs.getLong(1);
		}
	}

	private PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameter indexes start at 1.
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	/**
	 * 带引号的名称
	 */
	public static String quote(String name) {
		// Embedded double quotes are doubled: a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			// Close errors are logged and not rethrown.
			log.error("关闭数据库连接失败", e);
		}
	}
}
