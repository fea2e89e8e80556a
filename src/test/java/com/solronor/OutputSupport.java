package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSONObject;

/** Helpers for the report-output tests: a designer with templates of its own, GETs of files (URI variables), file contents. */
abstract class OutputSupport extends ServerTest {

	static final String DENIED = "无权限访问";
	/** A template of our own: one parameter with a default, two sheets, a literal cell. */
	static final String CEL = "{\"AlertReport\":true,\"Params\":[{\"Name\":\"Region\",\"LabelName\":\"区域\",\"ControlType\":1,"
			+ "\"DefaultValue\":\"North\"}],\"SheetArray\":[{\"SheetName\":\"Sales\",\"Cells\":[{\"R\":1,\"C\":1,\"V\":\"Quarterly sales\"}]},"
			+ "{\"SheetName\":\"Costs\",\"Cells\":[]}],\"Version\":\"7.3\"}";

	/** a new designer (userType 4) of company 1; returns its id */
	int designer(String account) throws Exception {
		return user(account, "4", "");
	}

	/** a new user of company 1 of the given userType (and role, for viewers); returns its id, as /thirdSys/getUsers lists it */
	int user(String account, String userType, String roleId) throws Exception {
		JSONObject saved = saveUser(adminToken(), account, "Design@123", userType, roleId);
		assertEquals("success", saved.getString("state"), saved.toJSONString());
		// The user's id is looked up by account in the company-1 user list.
		return idOf(get("/thirdSys/getUsers", "companyId", "1", "token", tsToken(0)).getJSONArray("users"), "account", account);
	}

	/** a template made by /thirdSys/newTemplate, its .cel then replaced by {@link #CEL}; returns its id */
	int template(int userId, String name) throws Exception {
		JSONObject made = post("/thirdSys/newTemplate", "userId", "" + userId, "templateName", name, "token", tsToken(0));
		assertEquals("success", made.getString("state"), made.toJSONString());
		// This overwrites the .cel that newTemplate made, so the template's content is known.
		// celFile must resolve the same user and name.
		FileUtils.writeStringToFile(celFile(userId, name), CEL, StandardCharsets.UTF_8);
		// newTemplate answers the new template's id in "message".
		return made.getIntValue("message");
	}

	/** GETs url, its {variables} expanded from vars; an empty body as no bytes */
	byte[] getBytes(String url, Object... vars) {
		byte[] body = rest.getForObject(url, byte[].class, vars);
		// getForObject gives null for an empty body. An empty array lets callers always build a
		// String.
		return body == null ? new byte[0] : body;
	}

	String getText(String url, Object... vars) {
		return new String(getBytes(url, vars), StandardCharsets.UTF_8);
	}

	/** a multipart POST of {@link #CEL} as the file field "file", with form fields */
	JSONObject uploadCel(String path, String... fields) {
		return upload(uri(path), "upload.cel", CEL.getBytes(StandardCharsets.UTF_8), fields);
	}

	static String xlsxText(byte[] xlsx) throws Exception {
		StringBuilder text = new StringBuilder();
		// All zip entries are joined, so sheet names and cell text can be found whatever part
		// holds them.
		for (byte[] part : unzip(xlsx).values()) {
			text.append(new String(part, StandardCharsets.UTF_8));
		}
		return text.toString();
	}

	static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	static int pdfPages(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getNumberOfPages();
		}
	}
}
