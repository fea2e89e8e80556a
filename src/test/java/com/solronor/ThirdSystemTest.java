/*
 * Exercises the third-party HTTP interface of the report server: token handshakes and look-ups,
 * template creation, rename, clone and delete, single and batch exports to Excel, PDF and Word,
 * cell reads, the unlicensed encryption routes, designer exports of uploaded drafts, and SQL
 * logging. One designer with two templates is created on first use and kept in static fields, so
 * every test shares them. Once update opens tplB, it stays open for the tests that run after. Two
 * token kinds appear: tsToken for look-ups and template management, and thirdToken, tied to the
 * designer, for exports; each takes a number that ages the token, as the expiry checks show.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The third-party API through the engine stand-in. */
class ThirdSystemTest extends OutputSupport {

	/**
	 * Passed as the age to thirdToken, it makes the token too old for the closed-template and
	 * batch export checks.
	 */
	static final long DAY_AND_MORE = 100_000_001L; // beyond the fixed window of the third-party exports
	static int user;
	/**
	 * Template names are built from this account plus a suffix, and the exports check that the
	 * name appears in their output.
	 */
	static String account = unique("tp");
	static int tplA, tplB;

	@BeforeEach
	void designerWithTwoTemplates() throws Exception {
		if (user == 0) {
			user = designer(account);
			tplA = template(user, account + "A");
			tplB = template(user, account + "B");
		}
	}

	/** sets a template's isOpen and roles through the template editor's /template/update */
	void update(int id, String suffix, String isOpen, String roleIds) throws Exception {
		// The template JSON is built by hand, and name and path are rebuilt from account plus
		// suffix, so the suffix must be the one the template was made with, e.g. "B" for tplB.
		String tpl = "{\"id\":" + id + ",\"name\":\"" + account + suffix + "\",\"path\":\"" + account + suffix + ".cel\",\"userId\":"
				+ user + ",\"isOpen\":\"" + isOpen + "\",\"isCache\":\"Y\",\"status\":true}";
		// Posted with the administrator's token; roleIds goes through as a single string, empty
		// for no roles.
		assertEquals("success", post("/template/update", "template", tpl, "roleId", roleIds, "token", adminToken()).getString("state"));
	}

	@Test
	void handshakeAndLookUpsWithTokenExpiry() throws Exception {
		// The handshake check only looks for a non-empty company array in the text, not for a
		// particular company.
		assertTrue(getText("/thirdSys/getCompanies?token={t}", tsToken(0)).contains("\"company\":[{"));
		String templates = getText("/thirdSys/getTemplates?userId={u}&token={t}", user, tsToken(0));
		assertTrue(templates.contains(account + "A") && templates.contains(account + "B"), templates);
		// a viewer sees the templates of its roles
		int roleId = role(account + "Role");
		// The viewer gets the new role, and tplV is set closed (isOpen "N") but tied to that role,
		// so only the role can make it visible to the viewer.
		int viewer = user(account + "V", "3", "" + roleId), tplV = template(user, account + "V");
		update(tplV, "V", "N", "" + roleId);
		JSONObject seen = JSONObject.parseObject(getText("/thirdSys/getTemplates?userId={u}&token={t}", viewer, tsToken(0)));
		// Exactly one template comes back, tplV, and neither of the designer's other templates.
		assertEquals(1, seen.getJSONArray("templates").size(), seen.toJSONString());
		assertEquals(tplV, seen.getJSONArray("templates").getJSONObject(0).getIntValue("id"));
		// A user id with no user gives state failed rather than an empty list.
		assertEquals("failed", JSONObject.parseObject(getText("/thirdSys/getTemplates?userId=999999&token={t}", tsToken(0))).getString("state"));
		// third.timeOut is 1800 s
		assertEquals(DENIED, getText("/thirdSys/getCompanies?token={t}", tsToken(1_801_000)));
		// A token aged 1_000_000, below the 1_801_000 that was refused, still passes, and company
		// 1's user list holds this designer's account.
		assertTrue(getText("/thirdSys/getUsers?companyId=1&token={t}", tsToken(1_000_000)).contains(account));
	}

	@Test
	void templateManagement() throws Exception {
		String name = account + "M";
		int id = template(user, name);
		// newTemplate refuses a name the designer already has.
		assertEquals("创建失败，存在同名的模板", post("/thirdSys/newTemplate", "userId", "" + user, "templateName", name, "token", tsToken(0))
				.getString("message"));
		assertEquals("当前用户无创建模板权限", post("/thirdSys/newTemplate", "userId", "1", "templateName", name, "token", tsToken(0))
				.getString("message"));

		assertEquals("重命名成功", post("/thirdSys/renameTemplate", "templateId", "" + id, "name", name + "R", "token", tsToken(0)).getString("message"));
		// A rename also moves the .cel file on disk: the new name exists and the old one does not.
		assertTrue(celFile(user, name + "R").exists() && !celFile(user, name).exists());
		// a name that is no file name of the folder, and one too long for a file name, leave the template as it was
		assertEquals("创建失败，模板名称不合法", post("/thirdSys/newTemplate", "userId", "" + user, "templateName", "../" + name, "token", tsToken(0))
				.getString("message"));
		assertEquals("重命名失败，模板名称不合法", post("/thirdSys/renameTemplate", "templateId", "" + id, "name", "../" + name, "token", tsToken(0))
				.getString("message"));
		// Ninety copies of a character that takes three bytes in UTF-8 make a name of over 270
		// bytes; the refusal leaves the renamed file in place, as checked next.
		assertEquals("failed", post("/thirdSys/renameTemplate", "templateId", "" + id, "name", name + "报".repeat(90), "token", tsToken(0)).getString("state"));
		assertTrue(celFile(user, name + "R").exists());
		JSONObject clone = post("/thirdSys/cloneTemplate", "templateId", "" + id, "token", tsToken(0)).getJSONObject("message");
		// The clone is named after the source, which now ends in R, followed by an underscore and
		// a suffix, and its .cel file is written beside the source.
		assertTrue(clone.getString("cloneName").startsWith(name + "R_") && celFile(user, clone.getString("cloneName")).exists());

		assertEquals("删除成功", post("/thirdSys/delTemplate", "templateId", "" + id, "token", tsToken(0)).getString("message"));
		assertFalse(celFile(user, name + "R").exists());
		// After delete the id is unknown, so later calls report that the template does not exist.
		assertEquals("模板不存在", post("/thirdSys/renameTemplate", "templateId", "" + id, "name", "x", "token", tsToken(0)).getString("message"));
	}

	@Test
	void exportOneReportAndOpenTemplatesPassWithoutToken() throws Exception {
		// Age 0 gives a fresh token for every export below.
		String t = thirdToken(user, 0);
		// params are name=value pairs, each ending in a semicolon; the Excel text must show the
		// template name, the given region and the text Costs.
		String xlsx = xlsxText(getBytes("/thirdSys/expExcel?templateId={id}&params={p}&token={t}", tplA, "Region=East;", t));
		assertTrue(xlsx.contains(account + "A") && xlsx.contains("East") && xlsx.contains("Costs"), xlsx);
		assertTrue(xlsxText(getBytes("/thirdSys/expExcelBySheet?templateId={id}&params={p}&token={t}", tplA, "Region=South;", t)).contains("South"));
		String pdf = pdfText(getBytes("/thirdSys/expPdf?templateId={id}&params={p}&token={t}", tplA, "Region=East;", t));
		assertTrue(pdf.contains("Region=East") && pdf.contains("Quarterly sales"), pdf);
		assertTrue(getText("/thirdSys/expWord?templateId={id}&params={p}&token={t}", tplA, "Region=West;", t).contains("Region=West"));
		assertTrue(pdfText(getBytes("/thirdSys/print?templateId={id}&params={p}&token={t}", tplA, "Region=Inland;", t)).contains("Region=Inland"));
		// exportExcelById is open; the template's default applies
		assertTrue(xlsxText(getBytes("/thirdSys/exportExcelById?id={id}", tplA)).contains("North"));

		// a closed template needs a token younger than the fixed window
		assertEquals(DENIED, getText("/thirdSys/expPdf?templateId={id}", tplB));
		// Only the token's age differs from the passing calls above, so the refusal comes from the
		// age check.
		assertEquals(DENIED, getText("/thirdSys/expPdf?templateId={id}&token={t}", tplB, thirdToken(user, DAY_AND_MORE)));
		// Opening tplB through the editor removes the need for a token, so the same request with
		// no token now returns the PDF.
		update(tplB, "B", "Y", "");
		assertTrue(pdfText(getBytes("/thirdSys/expPdf?templateId={id}", tplB)).contains(account + "B"));
	}

	@Test
	void aFailingExportIsAnErrorNotARefusal() throws Exception {
		String name = account + "G";
		int id = template(user, name);
		// Removing the template's .cel file makes the export fail inside the server; the response
		// is status 500, not the DENIED body a bad token gets.
		celFile(user, name).delete();
		assertEquals(500, rest.getForEntity("/thirdSys/print?templateId={id}&token={t}", String.class, id, thirdToken(user, 0)).getStatusCodeValue());
	}

	@Test
	void batchExportsToZipsAndMergedPdf() throws Exception {
		// ids is a comma list of the two template ids.
		String t = thirdToken(user, 0), ids = tplA + "," + tplB, a = account + "A";
		// params here is a JSON map from template id to its parameter string; tplB gets none and
		// shows its default region, North.
		Map<String, byte[]> excels = unzip(getBytes("/thirdSys/expExcels?templateIds={i}&params={p}&token={t}", ids,
				"{\"" + tplA + "\":\"Region=East;\"}", t));
		assertTrue(xlsxText(excels.get(a + ".xlsx")).contains("East") && xlsxText(excels.get(account + "B.xlsx")).contains("North"));
		// Each file in the zip is named after its template, and the PDF of A has two pages.
		assertEquals(2, pdfPages(unzip(getBytes("/thirdSys/expPdfs?templateIds={i}&token={t}", ids, t)).get(a + ".pdf")));
		// Word exports come out as .doc entries.
		assertTrue(unzip(getBytes("/thirdSys/expWords?templateIds={i}&token={t}", ids, t)).containsKey(account + "B.doc"));
		// The batch route applies the same age check as the single exports.
		assertEquals(DENIED, getText("/thirdSys/expExcels?templateIds={i}&token={t}", ids, thirdToken(user, DAY_AND_MORE)));

		// expExcelsById runs one template once for each parameter string in the JSON array; the
		// second run, for West, is named with (1) after the template name.
		Map<String, byte[]> byId = unzip(postForBytes("/thirdSys/expExcelsById", "templateId", "" + tplA,
				"params", "[\"Region=East;\",\"Region=West;\"]", "token", t));
		assertTrue(xlsxText(byId.get(a + "(1).xlsx")).contains("West"), byId.keySet().toString());

		// fixedParam applies to every report, and each dynamicParam entry adds its own values;
		// fileNames names each report in the zip in the same order, so three entries give three
		// files.
		JSONObject batch = post("/thirdSys/batchExpPDF", "templateId", "" + tplA, "NPT", "2", "token", t, "params",
				"{\"fixedParam\":{\"Year\":\"2024\"},\"dynamicParam\":[{\"Region\":\"East\"},{\"Region\":\"West\"},{\"Region\":\"South\"}],"
						+ "\"fileNames\":[\"e\",\"w\",\"s\"]}");
		// The batch returns a pathId, which downloadPDF turns into a zip of the named PDFs.
		Map<String, byte[]> pdfs = unzip(getBytes("/thirdSys/downloadPDF?pathId={p}&token={t}", batch.getString("pathId"), t));
		assertEquals(3, pdfs.size());
		assertTrue(pdfText(pdfs.get("w.pdf")).contains("Region=West") && pdfText(pdfs.get("w.pdf")).contains("Year=2024"));
		// reports that can't be made fail the batch
		assertEquals("failed", post("/thirdSys/batchExpPDF", "templateId", "999999", "token", t, "params",
				"{\"fixedParam\":{},\"dynamicParam\":[{\"Region\":\"East\"}],\"fileNames\":[\"e\"]}").getString("state"));
		// The merge route also fails on an unknown template, before any pathId is made.
		assertEquals("failed", post("/thirdSys/batchExpMergePDF", "token", t, "paramStr",
				"{\"templateId\":999999,\"templateParam\":\"Region\",\"paramValues\":[\"P1\"]}").getString("state"));

		// Each value in paramValues is put in turn into the parameter named by templateParam,
		// making one report each, and all are merged into a single PDF.
		JSONObject merge = post("/thirdSys/batchExpMergePDF", "NPT", "1", "token", t, "paramStr",
				"{\"templateId\":" + tplA + ",\"templateParam\":\"Region\",\"paramValues\":[\"P1\",\"P2\",\"P3\",\"P4\",\"P5\"]}");
		byte[] merged = getBytes("/thirdSys/downloadMergePDF?pathId={p}&token={t}", merge.getString("pathId"), t);
		assertEquals(10, pdfPages(merged)); // two sheets a report
		String text = pdfText(merged);
		// at holds the position of the previous region's text; each next one must appear later,
		// which shows the merge keeps the order of paramValues.
		int at = -1;
		for (int i = 1; i <= 5; i++) { // in the order asked
			assertTrue(text.indexOf("Region=P" + i) > at, text);
			at = text.indexOf("Region=P" + i);
		}
		assertEquals(0, getBytes("/thirdSys/downloadMergePDF?pathId={p}&token={t}", merge.getString("pathId"), t).length); // served once
	}

	@Test
	void cellValuesFromTemplate() throws Exception {
		String t = thirdToken(user, 0);
		// No params are passed, and B2 reads North, the same default that the open Excel export
		// shows.
		JSONObject res = JSONObject.parseObject(getText("/thirdSys/getDataByTemplet?templateId={id}&cellInfo={c}&token={t}", tplA,
				"[{\"SheetName\":\"Sales\",\"Cell\":\"B2\",\"Param\":\"Region\"}]", t));
		assertEquals("success", res.getString("state"), res.toJSONString());
		// The res field is itself a JSON string and must be parsed again to reach the Cells array.
		assertEquals("North", JSONObject.parseObject(res.getString("res")).getJSONArray("Cells").getJSONObject(0).getString("Value"));
		assertEquals("模板不存在", JSONObject.parseObject(getText("/thirdSys/getDataByTemplet?templateId=999999&cellInfo=[]&token={t}", t))
				.getString("message"));
	}

	@Test
	void encryptionIsRefusedAsUnlicensed() throws Exception {
		// Both text routes answer the same way: state failed, with the unlicensed message in res.
		for (String path : new String[] { "/thirdSys/encrypt", "/thirdSys/decrypt" }) {
			JSONObject r = post(path, "content", CEL);
			assertEquals("failed", r.getString("state"));
			assertEquals("当前版本未授权", r.getString("res"));
		}
		assertEquals("当前版本未授权", uploadCel("/thirdSys/encryptStream").getString("res"));
		assertEquals("当前版本未授权", uploadCel("/thirdSys/decryptStream").getString("res"));
		// The other key and export routes give an empty body, a null body or the text noKey
		// instead of data.
		assertEquals(0, getBytes("/thirdSys/exportExcel?pathId=1").length);
		assertNull(postForBytes("/thirdSys/generateKey", "key", "abc"));
		assertEquals("noKey", getText("/thirdSys/getKeyDate?token={t}", thirdToken(user, 0)));
	}

	@Test
	void designerExportsOfAnUnsavedTemplate() throws Exception {
		// Each row pairs an export route with the leading bytes of its format: the PDF header, the
		// zip signature of an xlsx, and an RTF header for the Word export.
		String[][] kinds = { { "exportDesignPdf", "%PDF" }, { "exportDesignExcel", "PK" }, { "exportDesignWord", "{\\rtf1" } };
		for (String[] kind : kinds) {
			// A fresh upload is made for each kind, because the returned name can be used only
			// once.
			JSONObject file = uploadCel("/thirdSys/generateFile", "fileName", "draft");
			byte[] out = getBytes("/thirdSys/" + kind[0] + "?name={n}", file.getString("name"));
			// Decoding as ISO-8859-1 keeps each byte as one character, so the binary headers
			// compare as text.
			assertTrue(new String(out, StandardCharsets.ISO_8859_1).startsWith(kind[1]), kind[0]);
			// The xlsx is unpacked to text, while the PDF and RTF output is searched as raw text
			// for the default region.
			assertTrue(kind[1].equals("PK") ? xlsxText(out).contains("Quarterly sales") : new String(out).contains("North"));
			assertEquals(0, getBytes("/thirdSys/" + kind[0] + "?name={n}", file.getString("name")).length); // the upload is used once
		}
	}

	@Test
	void sqlLogAndDemoHttpData() throws Exception {
		// userInfo is a key/value array whose efId entry carries the designer's id; the log later
		// shows that designer's account as userName.
		String name = account + "Log", info = "[{\"key\":\"efId\",\"value\":\"" + user + "\"}]";
		assertEquals("{\"state\":\"success\"}", postForString("/thirdSys/efLog", "templateName", name, "userInfo", info,
				"pathId", "7", "params", "Region=East;", "sql", "select * from sales where region='East'"));
		// A pathId that is not a number makes efLog fail.
		assertEquals("failed", post("/thirdSys/efLog", "templateName", name, "userInfo", info, "pathId", "x").getString("state"));
		String t = thirdToken(user, 0);
		JSONObject logs = post("/thirdSys/listSqlLogs", "page", "1", "limit", "10", "templateName", name, "token", t);
		assertEquals(1, logs.getIntValue("count"));
		// A date range with no entries gives a zero count and an empty data array rather than an
		// error.
		JSONObject older = post("/thirdSys/listSqlLogs", "page", "1", "limit", "10", "start", "2000-01-01", "end", "2000-01-02", "token", t);
		assertEquals(0, older.getIntValue("count"));
		assertEquals(0, older.getJSONArray("data").size());
		JSONObject log = logs.getJSONArray("data").getJSONObject(0);
		assertEquals(account, log.getString("userName"));
		assertTrue(log.getString("dataSql").contains("'East'") && "Region=East;".equals(log.getString("params")));
		// clearSqlLogs empties the whole log: the next unfiltered count is zero.
		assertEquals("success", post("/thirdSys/clearSqlLogs", "token", t).getString("state"));
		assertEquals(0, post("/thirdSys/listSqlLogs", "page", "1", "limit", "10", "token", t).getIntValue("count"));

		// With no id, getHttpData returns eight rows in test; with id=2 the single row's 姓名 is B,
		// and an unknown id gets an empty body.
		assertEquals(8, JSONObject.parseObject(getText("/thirdSys/getHttpData")).getJSONArray("test").size());
		assertEquals("B", JSONObject.parseObject(getText("/thirdSys/getHttpData?id=2")).getJSONArray("test").getJSONObject(0).getString("姓名"));
		assertEquals(0, getBytes("/thirdSys/getHttpData?id=99").length);
	}
}
