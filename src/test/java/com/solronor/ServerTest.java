package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.util.CacheManager;
import com.solronor.util.RsaUtils;

/**
 * Runs the real server (filter included) on a random port against a fresh MariaDB database (efrs_test, or the system property efrs.test.db).
 * The document root is target/testroot, whose WEB-INF/classes is the tests' class-path root, as in the exploded WAR.
 * Helpers shared by the tests: unique names, form, GET and multipart requests, users and roles of company 1,
 * third-party tokens, .cel file paths.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.datasource.url=jdbc:mysql://127.0.0.1:3306/${efrs.test.db:efrs_test}?createDatabaseIfNotExist=true&useUnicode=true&characterEncoding=utf8&serverTimezone=Asia/Shanghai",
		// DingTalk and WeChat Work logins: the stand-ins stubs/dingtalk.py and stubs/wechat.py (IntegrationLoginTest starts them)
		"dingTalk.appKey=test-key", "dingTalk.appSecret=test-secret", "dingTalk.apiUrl=http://127.0.0.1:18651",
		"wechat.corpId=test-corp", "wechat.corpSecret=test-secret", "wechat.apiUrl=http://127.0.0.1:18652" })
@Import(ServerTest.DocumentRoot.class)
public abstract class ServerTest {

	public static final String ADMIN = "admin";
	public static final String ADMIN_PASSWORD = "Admin@123";
	protected static final String TEST_DATABASE = System.getProperty("efrs.test.db", "efrs_test");
	// Counter behind unique(). It is atomic, so tests running in parallel in one JVM never get the
	// same suffix.
	private static final AtomicInteger SEQ = new AtomicInteger();

	static {
		// Runs once when the class loads, before the Spring context starts. It drops the test
		// database so that createDatabaseIfNotExist in the datasource URL builds it afresh for
		// each run. It connects without a database name because the named one may not exist yet.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root&password=")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + TEST_DATABASE);
		} catch (Exception e) {
			// A failure here fails the class load, so no test runs against a database left by an
			// earlier run.
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	protected TestRestTemplate rest;

	@TestConfiguration
	static class DocumentRoot {
		@Bean
		WebServerFactoryCustomizer<TomcatServletWebServerFactory> testDocumentRoot() {
			return factory -> {
				try {
					// getResource("") is the class-path root, target/testroot/WEB-INF/classes, so
					// two parents up is target/testroot. File(URI) accepts only a file: URI, so
					// the classes must be in a directory, not in a jar.
					File classes = new File(ClassUtils.getDefaultClassLoader().getResource("").toURI());
					factory.setDocumentRoot(classes.getParentFile().getParentFile());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			};
		}
	}

	/** A name no other test uses (no "_": the login token is "_"-separated and holds the account). */
	protected static String unique(String prefix) {
		// The time keeps names apart across runs and the counter keeps them apart within a run.
		// Example: at 1234567890123 ms on the fifth call, unique("up") gives "up67890123n5".
		return prefix + System.currentTimeMillis() % 100000000 + "n" + SEQ.incrementAndGet();
	}

	/** Account and password as the login page sends them: Base64 of the URL-encoded text. */
	protected static String encode(String text) {
		// URLEncoder turns a space into "+". Example: "a b" becomes "a+b", then Base64 "YSti".
		return Base64.getEncoder().encodeToString(URLEncoder.encode(text, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
	}

	protected JSONObject login(String account, String password) {
		return post("/user/login", "account", encode(account), "password", encode(password));
	}

	protected String adminToken() {
		// Logs in on every call; nothing here keeps the token.
		return login(ADMIN, ADMIN_PASSWORD).getString("token");
	}

	/** POSTs a form (name, value pairs) and parses the JSON answer. */
	protected JSONObject post(String path, String... params) {
		return JSONObject.parseObject(postForString(path, params));
	}

	protected String postForString(String path, String... params) {
		return rest.postForObject(path, form(params), String.class);
	}

	protected byte[] postForBytes(String path, String... params) {
		return rest.postForObject(path, form(params), byte[].class);
	}

	// params must have an even length, or the last name throws ArrayIndexOutOfBoundsException. A
	// repeated name adds a second value rather than replacing the first.
	private static HttpEntity<MultiValueMap<String, String>> form(String... params) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < params.length; i += 2) {
			form.add(params[i], params[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		// Form encoding, so the server reads the pairs as request parameters.
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return new HttpEntity<>(form, headers);
	}

	/** The server's address of path with the (name, value) pairs as an encoded query. */
	protected URI uri(String path, String... params) {
		// The root URI holds scheme, host and the random port, so path must start with "/".
		StringBuilder url = new StringBuilder(rest.getRootUri()).append(path);
		for (int i = 0; i < params.length; i += 2) {
			// Only values are encoded, so names must already be URL-safe. Passing a finished URI
			// keeps RestTemplate from encoding the query a second time.
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return URI.create(url.toString());
	}

	/** GETs path with the (name, value) pairs as an encoded query and returns the raw body. */
	protected String getForString(String path, String... params) {
		return rest.getForObject(uri(path, params), String.class);
	}

	protected JSONObject get(String path, String... params) {
		return JSONObject.parseObject(getForString(path, params));
	}

	/** A multipart POST: the file field "file" (content under fileName) and form fields (name, value pairs); parses the JSON answer. */
	protected JSONObject upload(URI uri, String fileName, byte[] content, String... fields) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// ByteArrayResource has no file name of its own. Without this override the part carries no
		// filename and is sent as a plain field instead of a file.
		form.add("file", new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		for (int i = 0; i < fields.length; i += 2) {
			form.add(fields[i], fields[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return JSONObject.parseObject(rest.postForObject(uri, new HttpEntity<>(form, headers), String.class));
	}

	/** The item whose field has the value, or null. */
	protected static JSONObject byField(JSONArray items, String field, String value) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match. Items lacking the field never match, but a null value
			// throws NullPointerException.
			if (value.equals(items.getJSONObject(i).getString(field))) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** The id of the item whose key has the value. */
	protected static int idOf(JSONArray items, String key, String value) {
		JSONObject item = byField(items, key, value);
		if (item == null) {
			// Fails with the whole list shown rather than with a null pointer later.
			throw new AssertionError(value + " not in " + items);
		}
		return item.getIntValue("id");
	}

	/** A role of company 1 added by the administrator; returns its id. */
	protected int role(String name) {
		String admin = adminToken();
		assertEquals("success", post("/role/add", "token", admin, "name", name).getString("state"));
		// Found by name, so the name must be unique in the list; callers pass unique().
		return idOf(get("/role/list", "token", admin).getJSONArray("data"), "name", name);
	}

	/** /user/save of a user whose name is its account, more fields as (name, value) pairs; returns the answer. */
	protected JSONObject saveUser(String token, String account, String password, String userType, String roleId, String... fields) {
		// The name is set to the account. fields goes through form(), so it needs an even length
		// too.
		String[] params = { "token", token, "account", account, "name", account, "password", password, "userType", userType, "roleId", roleId };
		String[] all = new String[params.length + fields.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(fields, 0, all, params.length, fields.length);
		return post("/user/save", all);
	}

	/** RSA with the public key from /thirdSys/getPublic. */
	protected String encrypt(String data) throws Exception {
		// Fetches the public key again on every call.
		return RsaUtils.encrypt(data, RsaUtils.getPublicKey(rest.getForObject("/thirdSys/getPublic", String.class)));
	}

	/** RSA(timestamp) issued age ms ago; third-party tokens RSA(timestamp@companyId@userId) */
	protected String tsToken(long age) throws Exception {
		// age backdates the timestamp so tests can send expired tokens; 0 gives a current one.
		return encrypt(String.valueOf(System.currentTimeMillis() - age));
	}

	protected String thirdToken(int userId, long age) throws Exception {
		// Company fixed at 1, as for the users these helpers make. Example: at 1000 ms with age 0,
		// user 42 encrypts "1000@1@42".
		return encrypt((System.currentTimeMillis() - age) + "@1@" + userId);
	}

	/** The entries of a zip: name -> content. */
	protected static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAllBytes reads only the current entry. Entry order is kept, and a repeated name
			// keeps its last content.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), in.readAllBytes());
			}
		}
		return entries;
	}

	/** The .cel folder of a user of company 1. */
	protected static File celFolder(int userId) {
		// Layout celpath/<companyId>/<userId>, with the company always 1.
		return new File(CacheManager.getInstance().getCacheDataByKeyStr("celpath") + "/1/" + userId);
	}

	protected static File celFile(int userId, String name) {
		// name is given without the .cel extension.
		return new File(celFolder(userId), name + ".cel");
	}
}
