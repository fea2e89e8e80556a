package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

/** Helpers for the accounts and administration tests: a new company and its admin. */
abstract class AdminSupport extends ServerTest {

	/** Creates a company under the head office; returns {id, token} of its admin account admin_<id>. */
	protected String[] newCompany(String adminToken) {
		// pId 1 places the new company under company 1.
		JSONObject c = post("/company/save", "token", adminToken, "name", unique("co"), "pId", "1");
		assertEquals("success", c.getString("state"), c.toJSONString());
		String account = c.getString("adminName");
		JSONObject login = login(account, c.getString("adminPass"));
		assertEquals("success", login.getString("state"), login.toJSONString());
		// The id is the account name without its prefix, so admin_12 gives "12". The token belongs
		// to that admin.
		return new String[] { account.substring("admin_".length()), login.getString("token") };
	}
}
