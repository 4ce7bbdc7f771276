/*
 * Builds condition text for query criteria. MessageFormat drops the quotes around {alias}, so
 * equalsCondition with novelid and 42 yields ({alias}.novelid = 42).
 */
package com.elvator.dmbook;

import java.text.MessageFormat;

public class SqlConditions {
	public static String equalsCondition(String key, Object value) {
		// Strings have their quotes doubled and are wrapped in single quotes: it's gives 'it''s'.
		if (value instanceof String) {
			return MessageFormat.format("('{alias}'.{0} = ''{1}'')", key, ((String) value).replace("'", "''"));
		}

		return MessageFormat.format("('{alias}'.{0} = {1})", key, String.valueOf(value));
	}
	
	public static String likeCondition(String key, String value) {
		return MessageFormat.format("('{alias}'.{0} like ''{1}'')", key, value.replace("'", "''"));
	}
}
