package com.solronor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Templates: browse, edit, upload, new, sync, delete, download, combined reports, send rules. */
class TemplateTest extends TemplateSupport {

	@Test
	void uploadBothFlowsAndBrowse() {
		String account = unique("up");
		int me = user(account, 4, "");
		String t = token(account);
		int role = role(unique("r"));
		String a = unique("a"), b = unique("b");
		int f = folder(t, unique("f"), 0);
		// Flow B with clientType "01"; role is given as a single id.
		int[] ids = templates(t, f, "" + role, "01", a, b);
		assertTrue(celFile(me, a).isFile() && celFile(me, b).isFile());
		// The file is uploaded again under an existing name, so only the batchSave below must
		// refuse it.
		uploadCel("/template/uploadTemplateCel", t, a);
		JSONObject again = post("/template/batchSave", "token", t, "roleId", "" + role, "template", "[{\"name\":\"" + a + "\",\"typeId\":" + f + "}]");
		assertEquals("有同名的模板,上传失败", again.getString("message"));
		// a name with folders in it is refused, by each upload and by batchSave
		for (String up : new String[] { "/template/uploadCel", "/template/uploadCels", "/template/uploadTemplateCel" }) {
			// The endpoint is named in the failure message.
			assertEquals("failed", uploadCel(up, t, "../" + a).getString("state"), up);
		}
		assertEquals("failed", post("/template/batchSave", "token", t, "roleId", "" + role, "template", "[{\"name\":\"../" + a + "\",\"typeId\":" + f + "}]").getString("state"));

		// flow A: staged in celpath/temp/<userId>, registered into the designer's folder
		String c = unique("c"), d = unique("d");
		assertEquals(c + ".cel", uploadCel("/template/uploadCel", t, c).getString("fileName"));
		uploadCel("/template/uploadCels", t, d);
		String other = unique("up"); // another designer's import leaves these uploads pending
		user(other, 4, "");
		// x.cel was never uploaded; the answer is not checked.
		post("/template/batchUploadFile", "token", token(other), "status", "1", "typeId", "0", "roleId", "" + role, "clientType", "10", "name", "x.cel");
		// Names are comma-separated and carry the extension.
		JSONObject reg = post("/template/batchUploadFile", "token", t, "status", "1", "typeId", "0", "roleId", "" + role,
				"clientType", "10", "name", c + ".cel," + d + ".cel");
		assertEquals("success", reg.getString("state"), reg.toJSONString());
		assertTrue(celFile(me, c).isFile() && celFile(me, d).isFile());
		// c is no longer pending, so registering it a second time fails.
		assertEquals("failed", post("/template/batchUploadFile", "token", t, "status", "1", "typeId", "0", "roleId", "" + role,
				"clientType", "10", "name", c + ".cel").getString("state"));

		// a and b from flow B plus c and d from flow A.
		assertEquals(4, mine(t).size());
		JSONObject wc = get("/template/listTemplatesWC", "token", t, "page", "1", "limit", "10", "name", a);
		// No one has previewed a yet.
		assertEquals(0, wc.getJSONArray("data").getJSONObject(0).getIntValue("previewTimes"));
		String admin = adminToken();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// This list pages with pageSize, not limit. start filters by createTime, so only today's
		// templates count.
		JSONObject list = get("/template/list", "token", admin, "page", "1", "pageSize", "2", "status", "1", "operator", account, "start", today);
		assertEquals(4, list.getIntValue("count"), list.toJSONString()); // both flows set createTime
		assertEquals(2, list.getJSONArray("data").size());
		// An end date before any template gives none.
		assertEquals(0, get("/template/list", "token", admin, "page", "1", "pageSize", "2", "status", "1", "operator", account, "end", "2000-01-01")
				.getIntValue("count"));
		assertEquals(a, get("/template/list2", "token", admin, "page", "1", "limit", "5", "name", a).getJSONArray("data").getJSONObject(0).getString("name"));
		assertEquals(1, get("/template/list", "token", admin, "page", "1", "pageSize", "10", "name", b).getIntValue("count"));
		assertTrue(getForString("/template/getOperators", "token", admin).contains(account));
		assertTrue(get("/template/getTempTreeByCompany", "token", admin).toJSONString().contains(b));
		JSONObject one = get("/template/get/" + ids[1], "token", t);
		assertEquals(b, one.getJSONObject("template").getString("name"));
		// Roles come back as an array of ids.
		assertEquals("[" + role + "]", one.getJSONArray("roles").toJSONString());
		templates(t, f, "", "01", unique("n")); // no roles selected, in both flows
		String e = unique("e");
		uploadCel("/template/uploadCel", t, e);
		assertEquals("success", post("/template/batchUploadFile", "token", t, "status", "1", "typeId", "0", "roleId", "",
				"clientType", "10", "name", e + ".cel").getString("state"));
	}

	@Test
	void editTemplates() {
		String account = unique("ed");
		user(account, 4, "");
		String t = token(account);
		int r1 = role(unique("r")), r2 = role(unique("r"));
		String a = unique("a");
		int[] ids = templates(t, folder(t, unique("f"), 0), "" + r1, "01", a, unique("b"));

		// Starts from the stored template so update receives every other field unchanged.
		JSONObject tpl = get("/template/get/" + ids[0], "token", t).getJSONObject("template").fluentPut("isOpen", "Y").fluentPut("typeId", 7);
		assertEquals("success", post("/template/update", "token", t, "template", tpl.toJSONString(), "roleId", r1 + "," + r2).getString("state"));
		// settings() keeps insertion order: roles first, then the keys in the order given.
		assertEquals("{\"roles\":[" + r1 + "," + r2 + "],\"isOpen\":\"Y\",\"typeId\":7}", settings(t, ids[0], "isOpen", "typeId"));

		// roleId replaces the roles, so r1 is gone afterwards.
		post("/template/batchUpdate", "token", t, "id", ids[0] + "," + ids[1], "status", "0", "typeId", "3", "roleId", "" + r2, "clientType", "10");
		assertEquals("{\"roles\":[" + r2 + "],\"status\":false,\"typeId\":3,\"clientType\":\"10\"}", settings(t, ids[1], "status", "typeId", "clientType"));
		post("/template/batchUpdateNew", "token", t, "tempIds", "" + ids[1], "status", "1", "isOpen", "N", "isCache", "Y", "cacheTime", "30",
				"clientType", "01", "roleId", "" + r1);
		// cacheTime comes back as a string.
		assertEquals("{\"roles\":[" + r1 + "],\"status\":true,\"cacheTime\":\"30\"}", settings(t, ids[1], "status", "cacheTime"));

		String num = unique("N");
		// A unique number, so the lookup by number finds exactly this template.
		assertEquals("success", get("/template/updateTemplateNumber", "token", t, "id", "" + ids[0], "templateNum", num).getString("state"));
		assertEquals(a, getForString("/template/getTempateNameByNum", "token", t, "num", num));

		// The lower template_order lists first, so ids[1] moves to the top.
		JSONArray order = JSONArray.parseArray("[{\"id\":" + ids[0] + ",\"template_order\":2},{\"id\":" + ids[1] + ",\"template_order\":1}]");
		assertEquals("success", json("/template/saveNewOrder", t, order).getString("state"));
		assertEquals(ids[1], mine(t).getJSONObject(0).getIntValue("id"));
	}

	/** The template's roles and the named settings, as /template/get gives them. */
	String settings(String token, int id, String... keys) {
		JSONObject got = get("/template/get/" + id, "token", token);
		// An ordered JSONObject, so the string can be compared whole.
		JSONObject out = new JSONObject(true).fluentPut("roles", got.get("roles"));
		for (String key : keys) {
			out.put(key, got.getJSONObject("template").get(key));
		}
		return out.toJSONString();
	}

	@Test
	void newSyncDeleteDownload() throws Exception {
		String account = unique("nw");
		int me = user(account, 4, "");
		String t = token(account);
		String a = unique("a");
		// A third-party token for this designer, current (age 0).
		JSONObject made = post("/template/newTemplate", "token", thirdToken(me, 0), "templateName", a);
		assertEquals("success", made.getString("state"), made.toJSONString());
		assertTrue(celFile(me, a).isFile());
		assertEquals("创建失败，存在同名的模板", post("/template/newTemplate", "token", thirdToken(me, 0), "templateName", a).getString("message"));
		// userId 1 is expected to be refused.
		assertEquals("当前用户无创建模板权限", post("/template/newTemplate", "token", thirdToken(1, 0), "templateName", a).getString("message"));
		assertEquals("failed", post("/template/newTemplate", "token", thirdToken(me, 0), "templateName", "../" + a).getString("state"));

		// synTemplate registers files without a row and drops rows without a file
		String b = unique("b"), gone = unique("g");
		int[] ids = templates(t, folder(t, unique("f"), 0), "" + role(unique("r")), "01", b, gone);
		// A file with no row, written straight into the folder.
		FileUtils.writeStringToFile(celFile(me, "手工"), CEL, StandardCharsets.UTF_8);
		// Leaves gone's row without a file.
		assertTrue(celFile(me, gone).delete());
		assertEquals("success", post("/template/synTemplate", "token", t).getString("state"));
		JSONArray rows = mine(t);
		assertTrue(rows.toJSONString().contains("手工") && !rows.toJSONString().contains(gone), rows.toJSONString());

		assertArrayEquals(CEL.getBytes(StandardCharsets.UTF_8), rest.getForObject(uri("/template/down", "token", t, "id", "" + ids[0]), byte[].class));
		// The message of newTemplate holds the new template's id, used again for the deletes
		// below.
		byte[] zip = rest.getForObject(uri("/template/batchDownload", "token", adminToken(), "id", made.getString("message") + "," + ids[0]), byte[].class);
		assertEquals(2, unzip(zip).size());

		// a template that a scheduled task sends can't be deleted
		assertEquals("success", post("/task/add", "token", adminToken(), "name", unique("task"), "rule", "0 0 1 * * ?",
				"roles", "", "users", "", "tpls", "" + ids[0]).getString("state"));
		assertEquals("该模板存在定时任务,无法删除", post("/template/del", "token", t, "id", "" + ids[0], "name", b).getString("message"));
		// A file of the same name one folder above the user's, where a "../" name would reach. It
		// must survive the refused delete.
		File outside = new File(celFile(me, a).getParentFile().getParentFile(), a + ".cel");
		FileUtils.writeStringToFile(outside, CEL, StandardCharsets.UTF_8);
		assertEquals("failed", post("/template/del", "token", t, "id", made.getString("message"), "name", "../" + a + ".cel").getString("state"));
		// Succeeds only if the file is still there.
		assertTrue(outside.delete());
		assertEquals("success", post("/template/del", "token", t, "id", made.getString("message"), "name", a + ".cel").getString("state"));
		assertFalse(celFile(me, a).exists());
		// Id taken from the rows listed before the deletes.
		assertEquals("success", post("/template/batchDelete", "token", t, "id", "" + idOf(rows, "name", "手工")).getString("state"));
		assertFalse(celFile(me, "手工").exists());
		// Only b remains: a and the hand-written file are deleted, gone is dropped by sync, and b
		// is kept by its task.
		assertEquals(1, mine(t).size());
	}

	@Test
	void combinedReportsAndSendRules() {
		String account = unique("cb");
		int role = role(unique("r"));
		int viewer = user(account, 3, "" + role);
		String t = token(account);
		// Template ids 1 and 2 are fixed.
		JSONObject combine = new JSONObject().fluentPut("templateIds", "1,2").fluentPut("rowNumber", 2).fluentPut("cname", "组合一");
		assertEquals("success", json("/template/saveCombine", t, combine).getString("state"));
		assertEquals("success", json("/template/saveCombine", t, combine.fluentPut("cname", "组合二")).getString("state"));
		// The name filter matches part of cname.
		JSONObject list = get("/template/listCombine", "token", t, "page", "1", "limit", "10", "name", "二");
		assertEquals(1, list.getIntValue("count"));
		int id = list.getJSONArray("data").getJSONObject(0).getIntValue("id");
		json("/template/updateCombine", t, combine.fluentPut("id", id).fluentPut("cname", "组合三"));
		JSONArray all = get("/template/listCombine", "token", t, "page", "1", "limit", "10").getJSONArray("data");
		assertEquals("success", post("/template/delCombine", "token", t, "combineId", "" + idOf(all, "cname", "组合一")).getString("state"));
		all = get("/template/listCombine", "token", t, "page", "1", "limit", "10").getJSONArray("data");
		assertEquals("组合三", all.getJSONObject(0).getString("cname"));
		assertEquals(1, all.size());

		String admin = adminToken();
		String rules = get("/template/getSendRules", "token", admin, "templateId", "1").toJSONString();
		assertTrue(rules.contains("\"value\":" + role) && rules.contains("\"value\":" + viewer), rules);
		// Without templateId the call fails.
		assertEquals("failed", get("/template/getSendRules", "token", admin).getString("state"));
		// An id set by this test's viewer, so the rule list starts empty for this test.
		String tpl = "" + (900000 + viewer);
		post("/template/saveRules", "token", admin, "rule", "{\"templateId\":" + tpl + ",\"roles\":\"" + role + "\"}");
		// "oops" is not JSON.
		assertEquals("failed", post("/template/saveRules", "token", admin, "rule", "oops").getString("state"));
		int rule = get("/template/listRules", "token", admin, "templateId", tpl).getJSONArray("data").getJSONObject(0).getIntValue("id");
		// The update replaces users, and the check reads them back.
		post("/template/updateRules", "token", admin, "rule", "{\"id\":" + rule + ",\"templateId\":" + tpl + ",\"users\":\"" + viewer + "\"}");
		assertEquals("" + viewer, get("/template/listRules", "token", admin, "templateId", tpl).getJSONArray("data").getJSONObject(0).getString("users"));
		assertEquals("success", post("/template/delRule", "token", admin, "id", "" + rule).getString("state"));
		assertEquals(0, get("/template/listRules", "token", admin, "templateId", tpl).getIntValue("count"));
	}
}
