/*
 * Integration tests for the report chooser at /py/deepseek and the rule matcher reached through
 * /py/execute and /ws-chat. A one-time setup saves three templates for user 2 with different
 * parameter lists, gets the rule file written, and starts the chat process on port 5001. The
 * static names and ids it sets are shared by every test, and stopChat ends the process after all
 * of them.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Template;
import com.solronor.service.ITemplateService;
import com.solronor.util.CacheManager;
import com.solronor.util.TokenUtil;

/**
 * The DeepSeek report chooser (/py/deepseek, chat stand-in stubs/chat.py on 127.0.0.1:5001, the address the code calls)
 * and the rule matcher (/py/execute and the /ws-chat websocket, stand-in stubs/pyCode/templateRuleByFile.py copied to
 * the class-path folder's pyCode/). Both work on the templates of designer 2 of company 1, whom PyController and the
 * websocket handler name; no endpoint saves templates for another user, so they are saved through the template service.
 */
class ChatTest extends ServerTest {

	/**
	 * Two parameters, so a question without their values is answered with a request naming both
	 * labels, as chooserAnswersEachState checks.
	 */
	private static final String MONTHLY_PARAMS = "[{\"Name\":\"year\",\"LabelName\":\"年份\",\"ControlType\":\"1\"},"
			+ "{\"Name\":\"region\",\"LabelName\":\"地区\",\"ControlType\":\"2\"}]";
	/**
	 * Null until setUp has finished, and the flag that makes later setUp calls return at once; if
	 * setup fails earlier, the next test runs it again.
	 */
	private static Process chat;
	private static String prefix, monthly, weekly, stock;
	private static int monthlyId, stockId;

	@Autowired
	private ITemplateService templateService;
	@Autowired
	private ServletContext servletContext;

	@BeforeEach
	void setUp() throws Exception {
		if (chat != null) {
			return;
		}
		String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath");
		FileUtils.copyFileToDirectory(new File("stubs/pyCode/templateRuleByFile.py"), new File(classDir, "pyCode"));
		// the rules need a template for every .cel of the folder: drop those an earlier run left (its database was dropped)
		List<String> saved = templateService.listTemplateByDesignUserId(2).stream().map(t -> t.getName() + ".cel").collect(Collectors.toList());
		File[] cels = celFolder(2).listFiles((dir, name) -> name.endsWith(".cel") && !name.startsWith("view_") && !saved.contains(name));
		// listFiles gives null when the folder is missing, which the loop treats as nothing to
		// delete.
		for (int i = 0; cels != null && i < cels.length; i++) {
			cels[i].delete();
		}
		// The last six digits of the current millis, e.g. 1700000123456 gives c123456, keep these
		// names apart from those of earlier runs.
		prefix = "c" + System.currentTimeMillis() % 1000000;
		// Monthly and weekly share the part prefix + 销售, so a question naming only that part
		// matches both.
		monthly = prefix + "销售月报";
		weekly = prefix + "销售周报";
		stock = prefix + "库存表";
		monthlyId = template(monthly, MONTHLY_PARAMS);
		template(weekly, "[{\"Name\":\"week\",\"LabelName\":\"周次\",\"ControlType\":\"1\"}]");
		stockId = template(stock, "[]");
		assertEquals("{}", postForString("/py/execute", "param", "查看" + prefix + "利润表")); // no match; writes the rule file <class path>/rule/<uuid>.rule
		chat = StandIns.start(5001, "chat.py", classDir + "/rule");
	}

	/**
	 * Writes the .cel file of user 2 with the given Params JSON, then saves the template row and
	 * returns the id from saveTemp.
	 */
	private int template(String name, String params) throws Exception {
		Template template = new Template();
		template.setName(name);
		template.setPath(name + ".cel");
		template.setUserId(2);
		template.setCreateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		FileUtils.writeStringToFile(celFile(2, name), "{\"FileType\":\"EFReport.cel\",\"SheetArray\":[],\"Params\":" + params + "}", StandardCharsets.UTF_8);
		return templateService.saveTemp(template);
	}

	@AfterAll
	static void stopChat() {
		if (chat != null) {
			chat.destroy();
		}
	}

	/**
	 * Posts one chooser question under session prefix and the given state, with any extra
	 * name-value pairs added after the fixed ones.
	 */
	private JSONObject ask(String question, int curState, String... more) {
		String[] params = { "question", question, "session_id", prefix, "curState", "" + curState };
		String[] all = new String[params.length + more.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return post("/py/deepseek", all);
	}

	@Test
	void chooserAnswersEachState() {
		// State 6 with both sales templates, since the question names only the part they share.
		JSONObject several = ask("查看" + prefix + "销售", 0); // names filtered by the server
		assertEquals(6, several.getIntValue("state"));
		assertEquals(2, several.getJSONArray("templates").size());
		assertEquals(0, ask("查看" + prefix + "利润表", 0).getIntValue("state")); // no template of that name
		assertEquals(Set.of(monthly, weekly), new HashSet<>(ask("查看" + prefix + "销售", 6).getJSONArray("templates"))); // the chat's choice

		// A template with empty Params gets state 1 at once, with a link made of its id and a
		// token.
		JSONObject noParams = ask("查看" + stock, 0);
		assertEquals(1, noParams.getIntValue("state"));
		assertTrue(noParams.getString("message").startsWith("id=" + stockId + "&token="), noParams.toJSONString());

		// State 3 lists the missing labels, comma-separated in Params order.
		JSONObject missing = ask("查看" + monthly, 0);
		assertEquals(3, missing.getIntValue("state"));
		assertEquals("请指定年份,地区", missing.getString("message"));
		// The reply sends back the param value from state 3 along with both values,
		// comma-separated in label order.
		JSONObject found = ask("2024,华东", 3, "curParam", missing.getString("param"));
		assertEquals(2, found.getIntValue("state"), found.toJSONString());
		String link = found.getString("message");
		assertTrue(link.startsWith("id=" + monthlyId + "&token=") && link.endsWith("&params=year=2024;region=华东;"), link);
		String token = link.substring(link.indexOf("token=") + 6, link.indexOf("&params"));
		String[] third = TokenUtil.decryptThirdToken((String) servletContext.getAttribute("privateKey"), token);
		assertEquals(List.of("1", "2"), List.of(third[1], third[2])); // the preview token of designer 2, company 1
	}

	/** /py/execute answers the rule matcher's match for the question sent. */
	@Test
	void executeAnswersTheMatchOfTheQuestion() {
		// A full question with both values gives the template id plus each parameter name mapped
		// to its value.
		assertEquals(new JSONObject().fluentPut("id", monthlyId).fluentPut("year", "2024").fluentPut("region", "华东"),
				post("/py/execute", "param", "查看2024年份华东地区的" + monthly));
		assertEquals(Set.of(monthly, weekly), post("/py/execute", "param", "查看" + prefix + "销售").keySet()); // several templates
	}

	@Test
	void matcherAnswersOnTheSocket() throws Exception {
		File[] rules = new File(CacheManager.getInstance().getCacheDataByKeyStr("classpath"), "rule").listFiles((dir, name) -> name.endsWith(".rule"));
		boolean written = false;
		for (File rule : rules) {
			// A rule file counts when it holds the monthly template's name and id in the form
			// written for the matcher.
			written |= FileUtils.readFileToString(rule, StandardCharsets.UTF_8).contains("{" + monthly + "的ID是" + monthlyId + ",");
		}
		assertTrue(written, "no rule file holds " + monthly);

		// Two sessions, each with its own queue, so the test can tell which session an answer
		// reached.
		BlockingQueue<String> answers = new LinkedBlockingQueue<>(), others = new LinkedBlockingQueue<>();
		WebSocketSession socket = connect(answers), other = connect(others);
		try {
			socket.sendMessage(new TextMessage("查看2024年份华东地区的" + monthly));
			// Waits up to 30 seconds; poll gives null on a timeout, which then fails the parse or
			// the compare.
			JSONObject match = JSONObject.parseObject(answers.poll(30, TimeUnit.SECONDS));
			assertEquals(new JSONObject().fluentPut("id", monthlyId).fluentPut("year", "2024").fluentPut("region", "华东"), match);
			socket.sendMessage(new TextMessage("查看" + prefix + "利润表"));
			assertEquals("{}", answers.poll(30, TimeUnit.SECONDS)); // no template of that name
			assertNull(others.poll(1, TimeUnit.SECONDS)); // the answers go to the asker only
		} finally {
			socket.close();
			other.close();
		}
	}

	/**
	 * Opens a websocket to /ws-chat on the test server, putting each text frame received into
	 * answers, and waits up to 10 seconds for the handshake.
	 */
	private WebSocketSession connect(BlockingQueue<String> answers) throws Exception {
		return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
			@Override
			protected void handleTextMessage(WebSocketSession session, TextMessage message) {
				answers.add(message.getPayload());
			}
		}, rest.getRootUri().replaceFirst("^http", "ws") + "/ws-chat").get(10, TimeUnit.SECONDS);
	}
}
