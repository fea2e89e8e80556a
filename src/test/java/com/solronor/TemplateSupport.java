package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.util.CacheManager;
import com.solronor.util.RsaUtils;

/** Helpers for the template tests: users and roles of company 1, GET and JSON calls, .cel uploads, third-party tokens. */
abstract class TemplateSupport extends ServerTest {

	static final String PWD = "Pass@123";
	static final String CEL = "{\"FileType\":\"EFReport.cel\",\"Version\":\"8.1\",\"SheetArray\":[]}";
	private static final AtomicInteger SEQ = new AtomicInteger();

	/** A name no other test uses (no "_": the login token is "_"-separated and holds the account). */
	static String unique(String prefix) {
		return prefix + System.currentTimeMillis() % 1000000 + "n" + SEQ.incrementAndGet();
	}

	URI uri(String path, String... params) {
		StringBuilder url = new StringBuilder(rest.getRootUri()).append(path);
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return URI.create(url.toString());
	}

	String getText(String path, String... params) {
		return rest.getForObject(uri(path, params), String.class);
	}

	JSONObject get(String path, String... params) {
		return JSONObject.parseObject(getText(path, params));
	}

	/** POSTs body as JSON, the token in the query. */
	JSONObject json(String path, String token, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return JSONObject.parseObject(rest.postForObject(uri(path, "token", token), new HttpEntity<>(JSON.toJSONString(body), headers), String.class));
	}

	/** Uploads .cel files (content CEL) as the multipart field. */
	JSONObject upload(String path, String token, String field, String... names) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		for (String name : names) {
			form.add(field, new ByteArrayResource(CEL.getBytes(StandardCharsets.UTF_8)) {
				@Override
				public String getFilename() {
					return name + ".cel";
				}
			});
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return JSONObject.parseObject(rest.postForObject(uri(path, "token", token), new HttpEntity<>(form, headers), String.class));
	}

	static int idOf(JSONArray list, String key, String value) {
		for (int i = 0; i < list.size(); i++) {
			if (value.equals(list.getJSONObject(i).getString(key))) {
				return list.getJSONObject(i).getIntValue("id");
			}
		}
		throw new AssertionError(value + " not in " + list);
	}

	int role(String name) {
		String admin = adminToken();
		assertEquals("success", post("/role/add", "token", admin, "name", name).getString("state"));
		return idOf(get("/role/list", "token", admin).getJSONArray("data"), "name", name);
	}

	/** A user of company 1 (userType 4 designer, 3 viewer with roleIds); returns its id. */
	int user(String account, int userType, String roleIds) {
		String admin = adminToken();
		JSONObject saved = post("/user/save", "token", admin, "account", account, "name", account, "password", PWD,
				"userType", "" + userType, "roleId", roleIds);
		assertEquals("success", saved.getString("state"), saved.toJSONString());
		int id = idOf(get("/user/list", "token", admin, "name", account, "page", "1", "limit", "10").getJSONArray("data"), "account", account);
		FileUtils.deleteQuietly(cel(id, "x").getParentFile()); // left by an earlier run on a dropped database
		return id;
	}

	String token(String account) {
		return login(account, PWD).getString("token");
	}

	/** The third-party token timestamp@1@userId, RSA with the public key from /thirdSys/getPublic. */
	String third(int userId) throws Exception {
		return RsaUtils.encrypt(System.currentTimeMillis() + "@1@" + userId, RsaUtils.getPublicKey(getText("/thirdSys/getPublic")));
	}

	static File cel(int userId, String name) {
		return new File(CacheManager.getInstance().getCacheDataByKeyStr("celpath") + "/1/" + userId, name + ".cel");
	}

	/** Uploads and saves templates into the designer's folder typeId (flow B); returns their ids. */
	int[] templates(String token, int typeId, String roleIds, String clientType, String... names) {
		JSONArray tpls = new JSONArray();
		for (String name : names) {
			assertEquals("success", upload("/template/uploadTemplateCel", token, "file", name).getString("state"));
			tpls.add(new JSONObject().fluentPut("name", name).fluentPut("typeId", typeId).fluentPut("status", true)
					.fluentPut("clientType", clientType).fluentPut("isOpen", "N").fluentPut("isCache", "N"));
		}
		JSONObject saved = post("/template/batchSave", "token", token, "template", tpls.toJSONString(), "roleId", roleIds);
		assertEquals("success", saved.getString("state"), saved.toJSONString());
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
		JSONObject made = post("/templateType/checkType", "token", token, "name", name, "pId", "" + pId);
		assertEquals("success", made.getString("state"), made.toJSONString());
		return made.getIntValue("id");
	}
}
