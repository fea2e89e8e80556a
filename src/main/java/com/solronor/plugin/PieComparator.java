/*
 * Sorts JSON objects by the BigDecimal stored under their "value" key: descending when orderBy is
 * exactly "desc", ascending for any other string.
 */
package com.solronor.plugin;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Comparator;

public class PieComparator implements Comparator<JSONObject> {

	private final String KEY_NAME = "value";
	public String orderBy;

	public PieComparator(String orderBy) {
		this.orderBy = orderBy;
	}

	@Override
	public int compare(JSONObject o1, JSONObject o2) {
		// valA、valB： 比较对象的属性
		BigDecimal valA = null;
		BigDecimal valB = null;
		try {
			valA = o1.getBigDecimal(KEY_NAME); // 获取属性
			valB = o2.getBigDecimal(KEY_NAME); // 获取属性
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (orderBy.equals("desc")) {
			return -valA.compareTo(valB);
		} else {
			// Negating the swapped comparison gives ascending order. For values 3 and 5,
			// valB.compareTo(valA) is positive, and negated it becomes negative, so 3 sorts first.
			return -valB.compareTo(valA);
		}
	}
}
