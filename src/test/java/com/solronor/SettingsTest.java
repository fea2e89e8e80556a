/*
 * Exercises the OEM branding, per-company settings, mail server configs, system logs and fill-in
 * logs over HTTP against the running server, checking the Chinese messages and counts in the JSON
 * answers. Most tests first call newCompany as the administrator. Index 0 of its result is
 * compared with the setting's companyid, and index 1 is used as that company's token, so each
 * test's counts start from a company of its own. fillInLogs inserts its rows straight into the
 * test database over JDBC as root, then reads and clears them through the endpoints.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSONObject;

/** OEM branding, system settings, mail server configs, logs. */
class SettingsTest extends AdminSupport {

	/**
	 * Used only to find where the server's oem folder lies on disk, so the uploads below have a
	 * directory to write into.
	 */
	@Autowired
	private ServletContext servletContext;

	@Test
	void oemBranding() throws Exception {
		String token = adminToken();
		String name = unique("brand");
		// The team is sent empty on purpose: the answer checked below still reports SolroNor, so
		// an empty value does not overwrite the stored team.
		assertEquals("更新成功", post("/oem/update", "token", token, "name", name, "team", "").getString("message"));
		// isshowico is sent as 0, yet the answer below reports it as 1, while isshowpclogin keeps
		// the 2 that was sent.
		post("/oem/updatelogoshow", "token", token, "isshowpclogin", "2", "isshowpcleftmenu", "0", "isshowico", "0");
		JSONObject oem = get("/oem/get"); // open without a token
		assertEquals(name, oem.getString("name"));
		assertEquals("SolroNor", oem.getString("team")); // an empty value keeps the old one
		assertEquals(2, oem.getIntValue("isshowpclogin"));
		assertEquals(1, oem.getIntValue("isshowico"));
		// Sets the name back to EFRS, so the unique brand name does not stay in the shared
		// database for later tests.
		post("/oem/update", "token", token, "name", "EFRS");

		Files.createDirectories(Path.of(servletContext.getRealPath("/oem/design.jpg")).getParent()); // the WAR's oem folder
		for (String image : new String[] { "uploadDesignImage", "uploadCompanyImage", "uploadTitleImage" }) {
			// The content is three plain bytes, not a real image; the check only shows that each
			// of the three upload endpoints accepts the file.
			JSONObject answer = upload(uri("/oem/" + image), "logo.jpg", "img".getBytes(), "token", token);
			assertEquals("上传成功", answer.getString("message"), image);
		}
	}

	@Test
	void systemSettings() {
		String[] company = newCompany(adminToken());
		String token = company[1];
		// The company already has a settings row without any save, so its id can be reused for the
		// updates.
		JSONObject setting = get("/setting/load", "token", token).getJSONObject("data"); // made with the company
		assertEquals(company[0], setting.getString("companyid"));
		String id = setting.getString("id");

		// Regular update on with a cycle of 0 days makes validatePwdOutRemind report the password
		// as expired; minLength 8 makes the two-character password "a1" fail in saveUser.
		post("/setting/save", "token", token, "id", id, "pwdRegularUpdate", "1", "updateCycleDay", "0",
				"isPwdStrengthConfine", "1", "isLengthConfine", "1", "minLength", "8");
		setting = get("/setting/load", "token", token).getJSONObject("data");
		assertEquals(8, setting.getIntValue("minLength"));
		assertEquals("根目录", setting.getString("viewUserRootDirName"));
		assertEquals("密码已经过期，请及时修改密码", post("/user/validatePwdOutRemind", "token", token).getString("message"));
		assertEquals("密码长度不能低于8位。", saveUser(token, unique("short"), "a1", "3", "").getString("message"));

		// A 365-day cycle with a 10-day reminder makes the company admin's new password count as
		// normal again.
		assertEquals("操作成功", post("/setting/save", "token", token, "id", id, "pwdRegularUpdate", "1",
				"updateCycleDay", "365", "beforeDayRemind", "10").getString("message"));
		assertEquals("密码正常", post("/user/validatePwdOutRemind", "token", token).getString("message"));
	}

	@Test
	void mailServerConfigs() {
		String token = newCompany(adminToken())[1];
		// The first add is not checked; the second add's message and the count of 2 show that both
		// configs were stored.
		post("/post/add", "token", token, "gateway", "smtp.a.test", "port", "465", "account", "a@a.test", "isssl", "1");
		assertEquals("操作成功", post("/post/add", "token", token, "gateway", "smtp.b.test", "port", "25").getString("message"));
		JSONObject list = get("/post/list", "token", token);
		assertEquals(2, list.getIntValue("count"));
		String id = list.getJSONArray("data").getJSONObject(0).getString("id");

		// With an id, /post/add edits that config instead of adding a third one, as the get of the
		// same id shows.
		post("/post/add", "token", token, "id", id, "gateway", "smtp.c.test", "port", "587", "memo", "报表");
		JSONObject one = get("/post/get/" + id, "token", token);
		assertEquals("smtp.c.test", one.getString("gateway"));
		assertEquals(587, one.getIntValue("port"));

		// The count drops from 2 to 1.
		post("/post/del", "token", token, "id", id);
		assertEquals(1, get("/post/list", "token", token).getIntValue("count"));
	}

	@Test
	void systemLogs() {
		String token = newCompany(adminToken())[1]; // its admin's login is logged
		get("/user/logout", "token", token);
		// With limit 1 the count is still 2 (the login and the logout), so count is the total and
		// not the page size; the first row being the logout shows newest first.
		JSONObject page = get("/log/listLogs", "token", token, "page", "1", "limit", "1");
		assertEquals(2, page.getIntValue("count"));
		assertEquals("退出登录", page.getJSONArray("data").getJSONObject(0).getString("module"));
		// Filtering by module "退出" matches only the logout row.
		assertEquals(1, get("/log/listLogs", "token", token, "page", "1", "limit", "10", "module", "退出").getIntValue("count"));
		// A range in the year 2000 leaves out both of today's rows.
		assertEquals(0, get("/log/listLogs", "token", token, "page", "1", "limit", "10", "start", "2000-01-01",
				"end", "2000-01-02").getIntValue("count"));
		assertEquals("success", get("/log/clearLogs", "token", token).getString("state"));
		assertEquals(0, get("/log/listLogs", "token", token, "page", "1", "limit", "10").getIntValue("count"));
	}

	@Test
	void fillInLogs() throws Exception {
		String[] company = newCompany(adminToken());
		String token = company[1];
		// fill-in logs are written by the report fill-in (SolroNorFillDB); put three rows in directly
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + TEST_DATABASE + "?user=root&password=");
				PreparedStatement ps = c.prepareStatement("insert into sys_tb_log (companyId, userName, templateName, tbTime, state) values (?, ?, ?, ?, '成功')")) {
			// Three rows: zhang and li each have a 销售日报, and li also has a 库存月报 at a later hour on
			// the same day.
			String[][] rows = { { "zhang", "销售日报", "2024-05-01 09:00:00" }, { "li", "销售日报", "2024-05-02 09:00:00" },
					{ "li", "库存月报", "2024-05-02 10:00:00" } };
			for (String[] row : rows) {
				// Every row takes the new company's id, so only these three rows are listed under
				// its token.
				ps.setInt(1, Integer.parseInt(company[0]));
				ps.setString(2, row[0]);
				ps.setString(3, row[1]);
				ps.setString(4, row[2]);
				ps.executeUpdate();
			}
		}
		// Page 2 with limit 2 holds the third of the 3 rows.
		JSONObject page = get("/tbLog/listLogs", "token", token, "page", "2", "limit", "2");
		assertEquals(3, page.getIntValue("count"));
		assertEquals(1, page.getJSONArray("data").size());
		// Only li's 销售日报 on 2024-05-02 matches all three filters; li's 库存月报 that day fails the
		// template name.
		assertEquals(1, get("/tbLog/listLogs", "token", token, "page", "1", "limit", "10", "templateName", "销售",
				"userName", "li", "time", "2024-05-02").getIntValue("count"));
		assertEquals("success", get("/tbLog/clearLogs", "token", token).getString("state"));
		assertEquals(0, get("/tbLog/listLogs", "token", token, "page", "1", "limit", "10").getIntValue("count"));
	}
}
