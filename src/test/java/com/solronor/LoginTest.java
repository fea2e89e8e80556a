/*
 * Checks login against the seeded administrator: success gives a token and userType 1, and a wrong
 * password is refused with a fixed message. It also checks that appending a ;x.js path parameter,
 * after the path or after the root, does not get past the token check on /role/list.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class LoginTest extends ServerTest {

	@Test
	void seededAdministratorLogsInAndWrongPasswordIsRefused() {
		JSONObject ok = login(ADMIN, ADMIN_PASSWORD);
		assertEquals("success", ok.getString("state"), ok.toJSONString());
		assertNotNull(ok.getString("token"));
		assertEquals(1, ok.getIntValue("userType"));

		JSONObject wrong = login(ADMIN, "wrong");
		assertEquals("failed", wrong.getString("state"));
		assertEquals("账号或者密码输入错误", wrong.getString("message"));
	}

	@Test
	void aStaticSuffixAsPathParameterOpensNoProtectedCall() {
		assertEquals("无权限访问", getForString("/role/list;x.js"));
		assertEquals("无权限访问", rest.getForObject(URI.create(rest.getRootUri() + ";x.js/role/list"), String.class));
	}
}
