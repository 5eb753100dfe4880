package com.ibm.pdq.tools.internal.generator.jdt;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;

/**
 * Spelling of JDBC types in generated code.
 */
public class TypeHelper {

	/** "Types.VARCHAR" for Types.VARCHAR; the number itself for a code java.sql.Types does not name. */
	public static String getJdbcSQLTypeString(int jdbcType) {
		for (Field field : Types.class.getFields()) {
			try {
				if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == jdbcType) {
					return "Types." + field.getName();
				}
			} catch (IllegalAccessException e) {
				// public constants only
			}
		}
		return String.valueOf(jdbcType);
	}
}
