/*
 * Opens a Database by asking each JDBC driver found through ServiceLoader in this class's loader
 * whether it accepts the URL.
 */
package info.dravedor.got.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ServiceLoader;

public class DatabaseFactory {

	/**
	 * 连接数据库；驱动从本包的类路径查找（插件中DriverManager看不到它）
	 *
	 * @param ignoreRegexs 与之匹配的表不算作GOT中没有的表
	 */
	public static Database createDatabase(String jdbcUrl, String user, String password, String[] ignoreRegexs) {
		Properties info = new Properties();
		info.setProperty("user", user);
		info.setProperty("password", password);
		try {
			// The first driver that accepts the URL is used. A connect error and the case where no
			// driver accepts the URL both surface as RuntimeException.
			for (Driver driver : ServiceLoader.load(Driver.class, DatabaseFactory.class.getClassLoader())) {
				if (driver.acceptsURL(jdbcUrl)) {
					Connection connection = driver.connect(jdbcUrl, info);
					return new Database(connection, ignoreRegexs);
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException("连接数据库失败：" + jdbcUrl, e);
		}
		throw new RuntimeException("没有可用的数据库驱动：" + jdbcUrl);
	}
}
