package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Helpers for the template tests: users of company 1 and their logins, JSON calls, .cel uploads, designer folders and templates. */
abstract class TemplateSupport extends ServerTest {

	static final String PWD = "Pass@123";
	/**
	 * Minimal .cel content for every upload; downloads are compared against these exact bytes.
	 */
	static final String CEL = "{\"FileType\":\"EFReport.cel\",\"Version\":\"8.1\",\"SheetArray\":[]}";

	/** POSTs body as JSON, the token in the query. */
	JSONObject json(String path, String token, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The body is JSON, so the token goes in the query.
		return JSONObject.parseObject(rest.postForObject(uri(path, "token", token), new HttpEntity<>(JSON.toJSONString(body), headers), String.class));
	}

	/** Uploads a .cel file named name (content CEL) as the multipart field "file", the token in the query. */
	JSONObject uploadCel(String path, String token, String name) {
		return upload(uri(path, "token", token), name + ".cel", CEL.getBytes(StandardCharsets.UTF_8));
	}

	/** A user of company 1 (userType 4 designer, 3 viewer with roleIds); returns its id. */
	int user(String account, int userType, String roleIds) {
		String admin = adminToken();
		JSONObject saved = saveUser(admin, account, PWD, "" + userType, roleIds);
		assertEquals("success", saved.getString("state"), saved.toJSONString());
		int id = idOf(get("/user/list", "token", admin, "name", account, "page", "1", "limit", "10").getJSONArray("data"), "account", account);
		// Must follow the lookup of the id. The dropped database restarts ids, so an old folder
		// can belong to the same id and would show stale templates.
		FileUtils.deleteQuietly(celFolder(id)); // left by an earlier run on a dropped database
		return id;
	}

	String token(String account) {
		return login(account, PWD).getString("token");
	}

	/** Uploads and saves templates into the designer's folder typeId (flow B); returns their ids. */
	int[] templates(String token, int typeId, String roleIds, String clientType, String... names) {
		JSONArray tpls = new JSONArray();
		for (String name : names) {
			// Each file must be uploaded before batchSave registers it by name.
			assertEquals("success", uploadCel("/template/uploadTemplateCel", token, name).getString("state"));
			tpls.add(new JSONObject().fluentPut("name", name).fluentPut("typeId", typeId).fluentPut("status", true)
					.fluentPut("clientType", clientType).fluentPut("isOpen", "N").fluentPut("isCache", "N"));
		}
		JSONObject saved = post("/template/batchSave", "token", token, "template", tpls.toJSONString(), "roleId", roleIds);
		assertEquals("success", saved.getString("state"), saved.toJSONString());
		// Only the first 100 templates are searched; a designer with more could miss a name.
		JSONArray all = mine(token);
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			ids[i] = idOf(all, "name", names[i]);
		}
		return ids;
	}

	/** The designer's templates (/template/listTemplates). */
	JSONArray mine(String token) {
		return get("/template/listTemplates", "token", token, "page", "1", "limit", "100").getJSONArray("data");
	}

	/** A designer folder made by /templateType/checkType; returns its id. */
	int folder(String token, String name, int pId) {
		// pId 0 makes a top-level folder.
		JSONObject made = post("/templateType/checkType", "token", token, "name", name, "pId", "" + pId);
		assertEquals("success", made.getString("state"), made.toJSONString());
		return made.getIntValue("id");
	}
}
