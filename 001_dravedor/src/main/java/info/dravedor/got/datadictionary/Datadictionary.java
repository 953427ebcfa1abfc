/*
 * Contract for a data dictionary: tables keyed by table id, each holding its columns with database
 * name, type, varchar size and enum id, plus lookup of an enum's integer values. Table and Column
 * are plain value holders filled in by implementations.
 */
package info.dravedor.got.datadictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据字典：模型的表在数据库中的样子
 * <ul>
 * <li>表名：实体名，带模块前缀的“a.b.Name”为“a_b$Name”；字段名同此规则；Component字段每个数组项一列“字段名_数组项名”</li>
 * <li>类型（PostgreSQL）：String -> varchar(StringSize)（无StringSize为text），Long -> bigint，Enum -> integer，
 * Decimal -> numeric(28,NumOfDecimals)，Boolean -> boolean，Date/Time/DateTime -> date/time/timestamp，
 * Blob -> bytea，Clob -> text；StringSize、NumOfDecimals未填时沿Extends取DataType的值</li>
 * <li>Temporary为true的表不在数据库中</li>
 * </ul>
 */
public interface Datadictionary {

	/**
	 * 表id -> 表
	 */
	Map<String, Table> getTables();

	/**
	 * 枚举的值，没有该枚举时为null
	 */
	Set<Integer> getEnumValues(String enumId);

	class Table {
		public final String id;
		public final String name;
		/**
		 * The list is mutable and filled by the implementation, in field order.
		 */
		public final List<Column> columns = new ArrayList<Column>();

		public Table(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * 该字段id（Component数组项为“字段id.数组项id”）的列，没有时为null
		 */
		public Column getColumn(String fieldId) {
			// A linear scan returns the first column whose fieldId is equal, or null.
			for (Column column : columns) {
				if (column.fieldId.equals(fieldId)) {
					return column;
				}
			}
			return null;
		}
	}

	class Column {
		public final String fieldId;
		public final String name;
		public final String type;
		/** varchar的长度，其他类型为0 */
		public final int size;
		/** Enum字段的枚举id，其他为null */
		public final String enumId;

		public Column(String fieldId, String name, String type, int size, String enumId) {
			this.fieldId = fieldId;
			this.name = name;
			this.type = type;
			this.size = size;
			this.enumId = enumId;
		}
	}
}
