package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSONObject;
import com.solronor.util.TokenUtil;

/** DingTalk and WeChat Work logins against their stand-ins (stubs/dingtalk.py, stubs/wechat.py; ports in ServerTest). */
class IntegrationLoginTest extends ServerTest {

	/**
	 * Started once for the class and destroyed in stopStandIns.
	 */
	private static Process dingTalk, weChat;

	@Autowired
	private ServletContext servletContext;

	@BeforeAll
	static void startStandIns() throws Exception {
		dingTalk = StandIns.start(18651, "dingtalk.py");
		weChat = StandIns.start(18652, "wechat.py");
	}

	@AfterAll
	static void stopStandIns() {
		dingTalk.destroy();
		weChat.destroy();
	}

	/** A designer of company 1 with this WeChat Work id and DingTalk openid; returns the account. */
	private String user(String wechat, String talkding) {
		String account = unique("im");
		// userType "4" makes a designer; the empty argument is the role.
		JSONObject saved = saveUser(adminToken(), account, "Pass@123", "4", "", "wechat", wechat, "talkding", talkding);
		assertEquals("success", saved.getString("state"), saved.toJSONString());
		return account;
	}

	/** The answer is the login of account: its token decrypts to userId_account_companyId_... */
	private void assertLogin(String account, JSONObject answer) {
		assertEquals("success", answer.getString("state"), answer.toJSONString());
		assertEquals(account, answer.getString("account"));
		// The token is decrypted with the key the server keeps in the "privateKey" context
		// attribute. Index 1 is the account and index 2 the company.
		String[] token = TokenUtil.decryptToken((String) servletContext.getAttribute("privateKey"), answer.getString("token"));
		assertEquals(account, token[1]);
		// Users made by user() belong to company 1, so their tokens name company 1.
		assertEquals("1", token[2]);
	}

	@Test
	void dingTalkCodeLogsInTheUserOfItsOpenid() {
		String nick = unique("钉");
		String account = user(unique("wx"), "openid-" + nick);
		assertLogin(account, post("/dingTalk/getToken", "code", nick)); // the stand-in's user info: nick = code, openid = openid-code
		assertEquals("failed", post("/dingTalk/getToken", "code", unique("nobody")).getString("state"));
		assertEquals("failed", post("/dingTalk/getToken", "code", "").getString("state")); // DingTalk's error answer
		String other = unique("钉");
		// This user's talkding is the bare nickname. The code maps to "openid-" plus the code, so
		// it matches no one.
		user(unique("wx"), other); // a nickname is not the user's DingTalk id
		assertEquals("failed", post("/dingTalk/getToken", "code", other).getString("state"));
		// A second user with the same openid makes the login ambiguous, and it is refused.
		user(unique("wx"), "openid-" + nick); // a second user with the openid: it must match exactly one
		assertEquals("failed", post("/dingTalk/getToken", "code", nick).getString("state"));
	}

	@Test
	void weChatCodeLogsInItsUserWhoseTokenOpensTheRedirect() throws Exception {
		String wechat = unique("wx");
		String account = user(wechat, unique("钉"));
		JSONObject answer = post("/weChat/getToken", "code", wechat);
		assertLogin(account, answer);
		assertEquals("failed", post("/weChat/getToken", "code", unique("nobody")).getString("state"));

		HttpURLConnection c = (HttpURLConnection) uri("/user/wechatRedirect", "param", "p1", "token", answer.getString("token")).toURL().openConnection();
		// The redirect is not followed, so the 302 status and its Location can be checked.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/myPage.html?param=p1"), c.getHeaderField("Location"));
		assertEquals("无权限访问", getForString("/user/wechatRedirect", "param", "p1")); // without a token
	}
}
