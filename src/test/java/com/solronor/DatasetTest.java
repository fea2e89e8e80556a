/*
 * Integration tests of the dataset endpoints, run as the head-office admin. Dataset fields travel
 * as one URL-encoded JSON string in the data parameter, and find picks one from the full list by
 * name.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** /ds/save, list, update, del: the current user's dataset definitions. */
class DatasetTest extends ServerTest {

	/**
	 * URL-encodes the JSON so that quotes and non-ASCII text survive as a form value.
	 */
	static String data(String json) {
		return URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the dataset with that name from the token user's list, or null when none matches, as
	 * the final delete check expects.
	 */
	JSONObject find(String token, String name) {
		JSONObject list = post("/ds/list", "token", token);
		assertEquals("success", list.getString("state"));
		return byField(list.getJSONArray("data"), "name", name);
	}

	@Test
	void datasetIsSavedListedUpdatedAndDeleted() {
		String token = adminToken();
		String name = unique("ds");
		// the user comes from the token, not from the client
		JSONObject saved = post("/ds/save", "token", token, "ef_userId", "999",
				"data", data("{\"name\":\"" + name + "\",\"connName\":\"源数据\",\"dsSql\":\"select * from t where a = '1'\"}"));
		assertEquals("success", saved.getString("state"));
		JSONObject ds = find(token, name);
		assertEquals("select * from t where a = '1'", ds.getString("dsSql"));
		// userId 1 is the admin's own id, not the 999 sent as ef_userId.
		assertEquals(1, ds.getIntValue("userId"));

		// An update carrying only dsSql changes that field and keeps connName, as the next checks
		// show.
		assertEquals("success", post("/ds/update", "token", token, "id", ds.getString("id"),
				"data", data("{\"dsSql\":\"select 2\"}")).getString("state"));
		ds = find(token, name);
		assertEquals("select 2", ds.getString("dsSql"));
		assertEquals("源数据", ds.getString("connName"));

		String account = unique("dsu"); // another user can neither change nor delete it
		saveUser(token, account, "Pw@12345", "4", "");
		String other = login(account, "Pw@12345").getString("token");
		// The answer to the other user's update is not checked; the unchanged dsSql below shows it
		// had no effect.
		post("/ds/update", "token", other, "id", ds.getString("id"), "data", data("{\"dsSql\":\"select 3\"}"));
		assertEquals("failed", post("/ds/del", "token", other, "id", ds.getString("id")).getString("state"));
		assertEquals("select 2", find(token, name).getString("dsSql"));

		assertEquals("删除成功", post("/ds/del", "token", token, "id", ds.getString("id")).getString("message"));
		assertEquals(null, find(token, name));
	}

	@Test
	void badRequestsFail() {
		String token = adminToken();
		int rows = post("/ds/list", "token", token).getJSONArray("data").size();
		assertEquals("无权限访问", postForString("/ds/list"));
		assertEquals("failed", post("/ds/save", "token", token, "data", data("not json")).getString("state"));
		// An update without an id fails.
		assertEquals("failed", post("/ds/update", "token", token, "data", data("{}")).getString("state"));
		assertEquals("failed", post("/ds/del", "token", token).getString("state"));
		assertEquals(rows, post("/ds/list", "token", token).getJSONArray("data").size()); // nothing saved
	}
}
