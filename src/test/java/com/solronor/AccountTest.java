/*
 * Drives the user endpoints over HTTP and checks the state and message of each JSON answer. Every
 * test makes its accounts under unique names, and two also create a fresh company and act through
 * its admin token, so their counts and admin lookups see only that company.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Login checks, own account, managing users, password lock and freeze, the filter. */
class AccountTest extends AdminSupport {

	@Test
	void loginChecksAndOwnAccount() {
		String account = unique("own");
		// User type 3 with an empty role, created by the head-office admin.
		assertEquals("success", saveUser(adminToken(), account, "Pw@12345", "3", "").getString("state"));
		String token = login(account, "Pw@12345").getString("token");

		assertEquals("有权限访问", post("/user/validatelogin", "curtoken", token).getString("message"));
		assertEquals("密码正常", post("/user/validatePwdOutRemind", "token", token).getString("message"));
		// pwd/validate checks a password against the token's user, answering state 0 for a wrong
		// one and 1 for the current one.
		assertEquals(0, post("/user/pwd/validate", "token", token, "pwd", "wrong").getIntValue("state"));
		assertEquals(1, post("/user/pwd/validate", "token", token, "pwd", "Pw@12345").getIntValue("state"));
		// After resetPwd only the new password logs in, while the token taken before the reset
		// keeps working for the calls below.
		assertEquals(1, post("/user/pwd/resetPwd", "token", token, "pwd", "New@12345").getIntValue("state"));
		assertEquals("failed", login(account, "Pw@12345").getString("state"));
		assertEquals("success", login(account, "New@12345").getString("state"));

		// The home value 7 set here is read back as the string 7 by loadUserById.
		assertEquals(1, post("/user/changeHome", "token", token, "tpl", "7").getIntValue("state"));
		JSONObject me = post("/user/loadUserById", "token", token).getJSONObject("data");
		assertEquals(account, me.getString("account"));
		assertEquals("SolroNor", me.getString("companyName"));
		assertEquals("7", me.getString("home"));
		assertEquals("{}", getForString("/user/mainMenu", "token", token)); // no roles, no templates

		assertEquals("退出登录", get("/user/logout", "token", token).getString("message"));
	}

	@Test
	void manageUsers() {
		String[] company = newCompany(adminToken());
		String token = company[1];
		String role = unique("role");
		post("/role/add", "token", token, "name", role);
		String roleId = get("/role/list", "token", token).getJSONArray("data").getJSONObject(0).getString("id");

		String prefix = unique("u");
		assertEquals("创建成功", saveUser(token, prefix + "a", "Pw@12345", "3", roleId).getString("message"));
		assertEquals("创建成功", saveUser(token, prefix + "b", "Pw@12345", "4", "").getString("message"));
		// Reusing account a is refused as a duplicate name.
		assertEquals("创建用户失败,存在同名的用户!", saveUser(token, prefix + "a", "Pw@12345", "3", "").getString("message"));

		// The prefix filter matches only a and b, so count is 2 while limit 1 returns one row;
		// page 2 with limit 1 then returns b.
		JSONObject page1 = get("/user/list", "token", token, "name", prefix, "page", "1", "limit", "1");
		assertEquals(2, page1.getIntValue("count"));
		JSONObject a = page1.getJSONArray("data").getJSONObject(0);
		assertEquals(roleId, a.getString("roleIds"));
		JSONObject b = get("/user/list", "token", token, "name", prefix, "page", "2", "limit", "1").getJSONArray("data").getJSONObject(0);
		assertEquals(prefix + "b", b.getString("account"));

		// made designer admin in place, then the only one of the company
		assertEquals("修改成功", post("/user/update", "token", token, "id", b.getString("id"), "account", prefix + "b",
				"password", "", "userType", "2", "roleId", "").getString("message"));
		// With limit 10 both users fit on one page, and index 1 is b, now of type 2.
		JSONObject list = get("/user/list", "token", token, "name", prefix, "page", "1", "limit", "10");
		assertEquals(2, list.getIntValue("count"));
		assertEquals(2, list.getJSONArray("data").getJSONObject(1).getIntValue("userType"));
		// Type 2 is allowed once per company, so creating c as type 2 now fails.
		assertEquals("创建用户失败,一个公司只能有一个设计器管理员账户!", saveUser(token, prefix + "c", "Pw@12345", "2", "").getString("message"));

		String idA = a.getString("id");
		// Renames a with an empty password and an empty roleId: the old password stays and the
		// role is cleared, as checked below.
		JSONObject upd = post("/user/update", "token", token, "id", idA, "account", prefix + "a", "name", "改名",
				"password", "", "userType", "3", "roleId", "");
		assertEquals("修改成功", upd.getString("message"));
		assertEquals("修改失败,存在相同的账号", post("/user/update", "token", token, "id", idA, "account", prefix + "b",
				"password", "", "userType", "3", "roleId", "").getString("message"));
		JSONObject after = get("/user/list", "token", token, "name", "改名", "page", "1", "limit", "10");
		assertEquals("", after.getJSONArray("data").getJSONObject(0).getString("roleIds"));
		assertEquals("success", login(prefix + "a", "Pw@12345").getString("state")); // password kept

		assertEquals("删除成功", post("/user/delete", "token", token, "id", idA).getString("message"));
		assertEquals(1, get("/user/list", "token", token, "name", prefix, "page", "1", "limit", "10").getIntValue("count"));
		String adminId = get("/user/list", "token", token, "name", "admin_", "page", "1", "limit", "10")
				.getJSONArray("data").getJSONObject(0).getString("id");
		assertEquals("管理员账户无法删除", post("/user/delete", "token", token, "id", adminId).getString("message"));
	}

	@Test
	void passwordLockAndFreeze() {
		String[] company = newCompany(adminToken());
		String token = company[1];
		String settingId = get("/setting/load", "token", token).getJSONObject("data").getString("id");
		String account = unique("lock");
		saveUser(token, account, "Pw@12345", "3", "");
		JSONArray users = get("/user/list", "token", token, "name", account, "page", "1", "limit", "10").getJSONArray("data");
		String id = users.getJSONObject(0).getString("id");
		try {
			// Turns the lock on with a limit of two wrong passwords.
			post("/setting/save", "token", token, "id", settingId, "isOpenPwdLock", "1", "pwdErrorCnt", "2");
			// First wrong password: the message counts one error today.
			assertTrue(login(account, "bad").getString("message").contains("当天已经输错1次"));
			assertEquals("账号或者密码输入错误", login(ADMIN, "bad").getString("message")); // company 1 keeps its own setting
			// A company deleted right after creation leaves an admin with no settings for the
			// check below.
			String[] gone = newCompany(adminToken());
			post("/company/delete", "token", adminToken(), "id", gone[0]);
			post("/user/validatelogin", "curtoken", token); // the locking company's settings read last
			assertEquals("账号或者密码输入错误", login("admin_" + gone[0], "bad").getString("message")); // no settings, no lock
			// The second wrong password reaches the limit of two and freezes the user, after which
			// even the right password is refused.
			assertEquals("密码错误,用户已冻结,请联系系统管理员", login(account, "bad").getString("message"));
			assertEquals("账号被冻结,请联系系统管理员", login(account, "Pw@12345").getString("message"));
			post("/user/changeFrozenStatus", "token", token, "id", id, "status", "0");
			assertEquals("success", login(account, "Pw@12345").getString("state"));

			// A lock is kept apart from the freeze and also refuses the right password until
			// status 0 is set.
			post("/user/changeLockStatus", "token", token, "id", id, "status", "1");
			assertEquals("账号被锁定,请联系系统管理员", login(account, "Pw@12345").getString("message"));
			post("/user/changeLockStatus", "token", token, "id", id, "status", "0");

			// Frozen again so that clearFozenNumber can be seen to lift the freeze.
			post("/user/changeFrozenStatus", "token", token, "id", id, "status", "1");
			assertEquals("解冻成功", post("/user/clearFozenNumber").getString("message")); // open, no token
			assertEquals("success", login(account, "Pw@12345").getString("state"));

			String adminId = get("/user/list", "token", token, "name", "admin_", "page", "1", "limit", "10")
					.getJSONArray("data").getJSONObject(0).getString("id");
			// Locking the admin is refused, as the company would keep no unlocked admin.
			assertEquals("一个公司最少要有一个管理员用户是非锁定状态",
					post("/user/changeLockStatus", "token", token, "id", adminId, "status", "1").getString("message"));
		} finally {
			// the lock setting is held server-wide until the next login or save: switch it off again
			post("/setting/save", "token", token, "id", settingId, "isOpenPwdLock", "0");
		}
		// With the lock off, a wrong password gets the plain error again.
		assertEquals("账号或者密码输入错误", login(account, "bad").getString("message"));
	}

	@Test
	void filterRefusesRequestsWithoutValidToken() {
		// Without a token the answer is the plain-text refusal, not JSON.
		assertEquals("无权限访问", postForString("/user/loadUserById"));
		// A token the server cannot accept gets the same refusal.
		assertEquals("无权限访问", postForString("/user/loadUserById", "token", "bm90LWEtdG9rZW4="));
		// validatelogin reads its token from curtoken and answers the refusal as JSON.
		assertEquals("无权限访问，请重新登录！", post("/user/validatelogin", "curtoken", "bm90LWEtdG9rZW4=").getString("message"));
		assertEquals("无权限访问", getForString("/user/list", "page", "1", "limit", "10"));
	}
}
