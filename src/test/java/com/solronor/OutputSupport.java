package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.util.CacheManager;
import com.solronor.util.RsaUtils;

/** Helpers for the report-output tests: third-party tokens, a designer with templates of its own, file contents. */
abstract class OutputSupport extends ServerTest {

	static final String DENIED = "无权限访问";
	/** A template of our own: one parameter with a default, two sheets, a literal cell. */
	static final String CEL = "{\"AlertReport\":true,\"Params\":[{\"Name\":\"Region\",\"LabelName\":\"区域\",\"ControlType\":1,"
			+ "\"DefaultValue\":\"North\"}],\"SheetArray\":[{\"SheetName\":\"Sales\",\"Cells\":[{\"R\":1,\"C\":1,\"V\":\"Quarterly sales\"}]},"
			+ "{\"SheetName\":\"Costs\",\"Cells\":[]}],\"Version\":\"7.3\"}";

	String encrypt(String data) throws Exception {
		return RsaUtils.encrypt(data, RsaUtils.getPublicKey(rest.getForObject("/thirdSys/getPublic", String.class)));
	}

	/** RSA(timestamp) issued age ms ago; third-party tokens RSA(timestamp@companyId@userId) */
	String tsToken(long age) throws Exception {
		return encrypt(String.valueOf(System.currentTimeMillis() - age));
	}

	String thirdToken(int userId, long age) throws Exception {
		return encrypt((System.currentTimeMillis() - age) + "@1@" + userId);
	}

	/** a new designer (userType 4) of company 1; returns its id */
	int designer(String account) throws Exception {
		return user(account, "4", "");
	}

	/** a new user of company 1 of the given userType (and role, for viewers); returns its id, as /thirdSys/getUsers lists it */
	int user(String account, String userType, String roleId) throws Exception {
		JSONObject saved = post("/user/save", "account", account, "name", account, "password", "Design@123", "userType", userType,
				"roleId", roleId, "token", adminToken());
		assertEquals("success", saved.getString("state"), saved.toJSONString());
		JSONArray users = JSONObject.parseObject(rest.getForObject("/thirdSys/getUsers?companyId=1&token={t}", String.class,
				tsToken(0))).getJSONArray("users");
		for (int i = 0; i < users.size(); i++) {
			if (account.equals(users.getJSONObject(i).getString("account"))) {
				return users.getJSONObject(i).getIntValue("id");
			}
		}
		throw new AssertionError("designer not listed: " + users);
	}

	/** a template made by /thirdSys/newTemplate, its .cel then replaced by {@link #CEL}; returns its id */
	int template(int userId, String name) throws Exception {
		JSONObject made = post("/thirdSys/newTemplate", "userId", "" + userId, "templateName", name, "token", tsToken(0));
		assertEquals("success", made.getString("state"), made.toJSONString());
		FileUtils.writeStringToFile(celFile(userId, name), CEL, StandardCharsets.UTF_8);
		return made.getIntValue("message");
	}

	static File celFile(int userId, String name) {
		return new File(CacheManager.getInstance().getCacheDataByKeyStr("celpath") + "/1/" + userId, name + ".cel");
	}

	byte[] get(String url, Object... vars) {
		byte[] body = rest.getForObject(url, byte[].class, vars);
		return body == null ? new byte[0] : body;
	}

	String getText(String url, Object... vars) {
		return new String(get(url, vars), StandardCharsets.UTF_8);
	}

	/** a multipart POST: a file field "file" and form fields */
	<T> T upload(String path, String content, Class<T> type, String... fields) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public String getFilename() {
				return "upload.cel";
			}
		});
		for (int i = 0; i < fields.length; i += 2) {
			form.add(fields[i], fields[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return rest.postForObject(path, new HttpEntity<>(form, headers), type);
	}

	byte[] postForBytes(String path, String... params) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < params.length; i += 2) {
			form.add(params[i], params[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return rest.postForObject(path, new HttpEntity<>(form, headers), byte[].class);
	}

	static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), in.readAllBytes());
			}
		}
		return entries;
	}

	static String xlsxText(byte[] xlsx) throws Exception {
		StringBuilder text = new StringBuilder();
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
