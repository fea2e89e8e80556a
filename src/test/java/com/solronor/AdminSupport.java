package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;

/** Helpers for the accounts and administration tests: GET with a query, unique names, a new company and its admin. */
abstract class AdminSupport extends ServerTest {

	private static final AtomicInteger SEQ = new AtomicInteger();

	/** A name no other test uses (no "_": the login token is split on it). */
	protected static String unique(String prefix) {
		return prefix + System.currentTimeMillis() % 100000000 + "n" + SEQ.incrementAndGet();
	}

	/** GETs path with the (name, value) pairs as an encoded query and returns the raw body. */
	protected String getForString(String path, String... params) {
		StringBuilder url = new StringBuilder(rest.getRootUri()).append(path);
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return rest.getForObject(URI.create(url.toString()), String.class);
	}

	protected JSONObject get(String path, String... params) {
		return JSONObject.parseObject(getForString(path, params));
	}

	/** Creates a company under the head office; returns {id, token} of its admin account admin_<id>. */
	protected String[] newCompany(String adminToken) {
		JSONObject c = post("/company/save", "token", adminToken, "name", unique("co"), "pId", "1");
		assertEquals("success", c.getString("state"), c.toJSONString());
		String account = c.getString("adminName");
		JSONObject login = login(account, c.getString("adminPass"));
		assertEquals("success", login.getString("state"), login.toJSONString());
		return new String[] { account.substring("admin_".length()), login.getString("token") };
	}
}
