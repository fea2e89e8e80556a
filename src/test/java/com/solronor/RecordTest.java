/*
 * Follows one report through recording: a new designer and its template, a load as a report page
 * would make it, and recording the rendered output. The record is then listed by user, date and
 * template, replayed, exported as PDF, Excel and Word, and deleted. loadJSON sets the Referer to a
 * report page with the template id and can send or omit a token, which lets the tests probe access
 * from each page. thirdToken takes an age offset, so a token too old to be accepted can be made at
 * once.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.alibaba.fastjson.JSONObject;

/** Record a rendered report, list it, replay it, export and delete it. */
class RecordTest extends OutputSupport {

	/** /report/loadJSON as a report page (its referer) calls it, with the page's token if any */
	String loadJSON(String page, String templateId, String... token) {
		// The Referer is the page path with ?id= and the template id; the params string is always
		// Region=East;.
		HttpHeaders headers = new HttpHeaders();
		headers.set(HttpHeaders.REFERER, rest.getRootUri() + page + "?id=" + templateId);
		// token is varargs so callers may leave it out entirely; only its first element is used.
		URI load = token.length == 0 ? uri("/report/loadJSON", "templateId", templateId, "params", "Region=East;")
				: uri("/report/loadJSON", "templateId", templateId, "params", "Region=East;", "token", token[0]);
		return rest.exchange(load, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
	}

	@Test
	void recordReplayExportAndDelete() throws Exception {
		String account = unique("rec"), name = account + "T";
		int user = designer(account);
		int tpl = template(user, name);
		// An offset of 0 gives a current token; the large offset below gives one the server
		// refuses.
		String t = thirdToken(user, 0);
		// the report page opens the report: reportModel.rpt and modelOption.json in export/<pathId>
		JSONObject loaded = JSONObject.parseObject(loadJSON("/report.html", "" + tpl, t));
		// The loaded model's Params carry East from the request rather than the template's default
		// North.
		assertEquals("East", JSONObject.parseObject(loaded.getString("message")).getJSONObject("Params").getString("Region"), loaded.toJSONString());
		// pathId names this load's export folder, which recordTemplate needs next; an unknown
		// pathId is answered with a missing-file message.
		int pathId = loaded.getIntValue("pathId");
		assertTrue(JSONObject.parseObject(loadJSON("/report.html", "999999", t)).getString("message").startsWith("加载失败"));
		// a closed template opens neither on the page's referer alone nor with an expired token; the tab page's token is of the template's company
		String old = thirdToken(user, 1_801_000);
		assertEquals(DENIED, loadJSON("/report.html", "" + tpl));
		assertEquals(DENIED, loadJSON("/report.html", "" + tpl, old));
		assertEquals(DENIED, loadJSON("/reportTab.html", "" + tpl, old));
		// A token naming company 2 is refused on the tab page even though it carries this user's
		// id.
		assertEquals(DENIED, loadJSON("/reportTab.html", "" + tpl, encrypt(System.currentTimeMillis() + "@2@" + user)));
		assertEquals("success", JSONObject.parseObject(loadJSON("/reportTab.html", "" + tpl, t)).getString("state"));
		assertEquals(DENIED, getText("/reportTab.html?id={id}&token={t}", tpl, old));
		assertEquals(DENIED, postForString("/record/listRecords", "token", old));

		// params is URL-encoded once on top of the form encoding, yet listRecordsByTm later shows
		// it as plain Region=East;.
		JSONObject saved = post("/record/recordTemplate", "templateId", "" + tpl, "pathId", "" + pathId,
				"params", URLEncoder.encode("Region=East;", "UTF-8"), "token", t);
		assertEquals("记录成功", saved.getString("message"), saved.toJSONString());
		assertEquals("要记录的rpt文件不存在", post("/record/recordTemplate", "templateId", "" + tpl, "pathId", "999999", "token", t)
				.getString("message"));

		// Start and end both today bound the listing to this run's record, while an end of
		// 2000-01-01 excludes it.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		JSONObject all = post("/record/listRecords", "userName", account, "start", today, "end", today, "token", t);
		assertEquals(1, all.getIntValue("count"), all.toJSONString());
		assertEquals(0, post("/record/listRecords", "userName", account, "end", "2000-01-01", "token", t).getIntValue("count"));
		JSONObject byTm = post("/record/listRecordsByTm", "templateId", "" + tpl, "token", t);
		JSONObject record = byTm.getJSONArray("data").getJSONObject(0);
		assertEquals("Region=East;", record.getString("paramStr"));
		String id = record.getString("id");

		JSONObject replay = post("/record/queryRecord", "recordId", id, "token", t);
		JSONObject model = JSONObject.parseObject(replay.getString("message"));
		assertEquals("true", model.getString("TriggerAlert"));
		assertEquals("East", model.getJSONObject("Params").getString("Region"));
		assertTrue(replay.getString("model").contains("区域"));

		// the page sends back the replayed report as a view_ template, then prints or exports it
		JSONObject view = uploadCel("/record/generate", "id", id, "fileName", "snap", "token", t);
		assertEquals("view_" + name + "_snap", view.getString("name"));
		assertEquals("view_" + name + "_snap", uploadCel("/record/generate", "id", id, "fileName", "../snap", "token", t).getString("name"));
		String v = view.getString("name");
		// The URI variables fill the {} slots in order. The Excel export with flag N and
		// Region=West; shows West, and the by-sheet export includes the Costs sheet.
		assertTrue(pdfText(getBytes("/record/printRecord?recordId={r}&name={n}&params={p}&token={t}", id, v, "Region=East;", t)).contains("Region=East"));
		assertTrue(pdfText(getBytes("/record/expRecordPdf?recordId={r}&name={n}&token={t}", id, v, t)).contains(v));
		assertTrue(xlsxText(getBytes("/record/expRecordExcel?recordId={r}&name={n}&flag=N&params={p}&token={t}", id, v, "Region=West;", t)).contains("West"));
		assertTrue(xlsxText(getBytes("/record/expRecordExcelBySheet?recordId={r}&name={n}&token={t}", id, v, t)).contains("Costs"));
		// With no params sent, the Word export shows the template default Region=North.
		assertTrue(getText("/record/expRecordWord?recordId={r}&name={n}&token={t}", id, v, t).contains("Region=North"));

		String other = thirdToken(designer(unique("rec")), 0);
		assertEquals("删除失败", JSONObject.parseObject(getText("/record/delRecord?recordId={r}&token={t}", id, other)).getString("message"));
		// another designer may not delete the record, the company's administrator may
		assertEquals("删除成功", JSONObject.parseObject(getText("/record/delRecord?recordId={r}&token={t}", id, adminToken())).getString("message"));
		// Once deleted, the record can be neither replayed nor deleted again by its owner.
		assertEquals("failed", post("/record/queryRecord", "recordId", id, "token", t).getString("state"));
		assertEquals("删除失败", JSONObject.parseObject(getText("/record/delRecord?recordId={r}&token={t}", id, t)).getString("message"));
	}
}
