/*
 * Sort field and direction, built from clause text such as name:asc,id:desc, where commas separate
 * pairs and a colon splits field from direction.
 */
package com.elvator.dmbook.bean;

import java.util.ArrayList;
import java.util.List;

public class OrderPair {
	public final static int ASCENDING = 0;
	public final static int DESCENDING = 1;

	protected String field;
	public int direction;

	public OrderPair() {
	}

	public OrderPair(String field, int direction) {
		this.field = field;
		this.direction = direction;
	}

	public OrderPair(String field, String direction) {
		this.field = field;
		// Only an exact lowercase asc gives ASCENDING; ASC, desc or anything else gives
		// DESCENDING.
		this.direction = direction.equals("asc") ? ASCENDING : DESCENDING;
	}

	public static OrderPair generate(String clause) {
		// A segment without a colon throws ArrayIndexOutOfBoundsException; spaces around both
		// parts are trimmed.
		String[] segs = clause.split(":");
		return new OrderPair(segs[0].trim(), segs[1].trim());
	}

	public static List<OrderPair> generateAll(String clause) {
		List<OrderPair> op = new ArrayList<OrderPair>();
		// A null clause yields null rather than an empty list.
		if (clause == null)
			return null;

		for (String str : clause.split(",")) {
			op.add(generate(str));
		}

		return op;
	}

	public int getDirection() {
		return direction;
	}

	public String getField() {
		return field;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setField(String field) {
		this.field = field;
	}
}
