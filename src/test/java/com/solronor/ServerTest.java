package com.solronor;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.alibaba.fastjson.JSONObject;

/**
 * Runs the real server (filter included) on a random port against a fresh MariaDB database (efrs_test, or the system property efrs.test.db).
 * The document root is target/testroot, whose WEB-INF/classes is the tests' class-path root, as in the exploded WAR.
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

	static {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root&password=")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + System.getProperty("efrs.test.db", "efrs_test"));
		} catch (Exception e) {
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
					File classes = new File(ClassUtils.getDefaultClassLoader().getResource("").toURI());
					factory.setDocumentRoot(classes.getParentFile().getParentFile());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			};
		}
	}

	/** Account and password as the login page sends them: Base64 of the URL-encoded text. */
	protected static String encode(String text) {
		return Base64.getEncoder().encodeToString(URLEncoder.encode(text, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
	}

	protected JSONObject login(String account, String password) {
		return post("/user/login", "account", encode(account), "password", encode(password));
	}

	protected String adminToken() {
		return login(ADMIN, ADMIN_PASSWORD).getString("token");
	}

	/** POSTs a form (name, value pairs) and parses the JSON answer. */
	protected JSONObject post(String path, String... params) {
		return JSONObject.parseObject(postForString(path, params));
	}

	protected String postForString(String path, String... params) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < params.length; i += 2) {
			form.add(params[i], params[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return rest.postForObject(path, new HttpEntity<>(form, headers), String.class);
	}
}
