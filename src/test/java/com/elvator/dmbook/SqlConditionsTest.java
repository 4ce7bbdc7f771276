/*
 * Checks the SQL fragments SqlConditions builds. Column names get an {alias}. prefix, strings are
 * single-quoted with embedded quotes doubled, numbers stay unquoted, and like patterns keep their
 * wildcards.
 */
package com.elvator.dmbook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlConditionsTest {
	@Test
	public void criteriaQuoteStringsAndKeepNumbersWhole() {
		assertEquals("({alias}.name = '三体')", SqlConditions.equalsCondition("name", "三体"));
		assertEquals("({alias}.novelid = 12345)", SqlConditions.equalsCondition("novelid", 12345));
		assertEquals("({alias}.name like '%剑%')", SqlConditions.likeCondition("name", "%剑%"));
	}

	@Test
	public void quotesInValuesAreDoubled() {
		assertEquals("({alias}.name = 'It''s')", SqlConditions.equalsCondition("name", "It's"));
		assertEquals("({alias}.name like '%剑''%')", SqlConditions.likeCondition("name", "%剑'%"));
	}
}
