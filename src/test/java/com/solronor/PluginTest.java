/*
 * Covers the chart plugin endpoints: listing installed plugins, building and merging ECharts
 * options, themes, and storing an option for a template page. It also covers drawing PNGs at a
 * requested size, writing HTML and data files, and the custom plugin cycle of save, list, export,
 * delete and import. The plugin type Bar is the installed one these tests rely on, and
 * NoSuchPlugin drives the error answers. Images come back Base64-encoded, and assertSize decodes
 * them to compare pixel sizes. Files the server writes go into JUnit temporary directories; with
 * appends the path pair to a shared parameter array.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Chart plugins, with the stand-in (stubs/plugin) that the build puts into the jar folder (Bar.jar, CustomPlugin_Echarts.jar) and the web root (Bar.jsp). */
class PluginTest extends ServerTest {

	@Test
	void pluginsTheirOptionsThemesAndTemplate() throws Exception {
		// getPlugins answers a JSON array of jarName and pluginName entries; contains compares
		// parsed objects, so key order does not matter.
		assertTrue(JSON.parseArray(postForString("/plugin/getPlugins")).contains(JSON.parse("{\"jarName\":\"Bar\",\"pluginName\":\"柱状图\"}")));
		JSONArray tree = JSON.parseArray(postForString("/plugin/getPluginsTree"));
		// Tree nodes carry id and isPlugin, and an installed plugin appears with its jar name as
		// id.
		assertTrue(tree.stream().map(JSONObject.class::cast).anyMatch(n -> "Bar".equals(n.getString("id")) && n.getBooleanValue("isPlugin")), tree.toJSONString());

		JSONObject option = post("/plugin/generateOption", "type", "Bar");
		assertEquals("柱状图", option.getString("chineseName"));
		assertEquals("bar", option.getJSONObject("option").getJSONArray("series").getJSONObject(0).getString("type"));
		// An unknown type answers a fixed error message rather than an option.
		JSONObject unknown = post("/plugin/generateOption", "type", "NoSuchPlugin");
		assertEquals("获取控件出错", unknown.getString("message"));

		// The given option is merged into Bar's default option: the title is kept and series comes
		// from the defaults. A backgroundColor object marked __canvasGradient comes back without
		// that marker.
		JSONObject mixed = JSON.parseObject(postForString("/plugin/getOption", "type", "Bar", "option",
				"{\"title\":{\"text\":\"销售\"},\"backgroundColor\":{\"__canvasGradient\":1,\"c\":\"#fff\"}}"));
		assertEquals("销售", mixed.getJSONObject("title").getString("text"));
		assertEquals("{\"c\":\"#fff\"}", mixed.getString("backgroundColor"));
		assertTrue(mixed.containsKey("series"));

		// The test writes a theme file under target/testroot/pluginResource/theme and expects it
		// listed at the matching URL under /EFRS on port 8071; area is echoed into the answered
		// option.
		Path themes = Files.createDirectories(Path.of("target", "testroot", "pluginResource", "theme"));
		Files.writeString(themes.resolve("dark.js"), "echarts.registerTheme('dark', {});");
		JSONObject themeAnswer = post("/plugin/getThemes", "type", "Bar", "area", "上海");
		assertEquals("http://localhost:8071/EFRS/pluginResource/theme/dark.js", themeAnswer.getJSONArray("themes").getJSONObject(0).getString("src"));
		assertEquals("上海", themeAnswer.getJSONObject("option").getString("area"));

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// The body is sent already URL-encoded so option arrives as {"a":"<b>"}; its angle
		// brackets must come back as &lt;b&gt; in both pages below.
		var stored = rest.postForEntity("/plugin/storageOption", new HttpEntity<>("type=Bar&option=%7B%22a%22%3A%22%3Cb%3E%22%7D", headers), String.class);
		JSONObject storedBody = JSON.parseObject(stored.getBody());
		assertTrue(storedBody.getString("url").endsWith("/Bar.jsp"));
		HttpHeaders session = new HttpHeaders();
		// Only the cookie's name=value part, up to the first semicolon, is replayed on both
		// follow-up GETs, so they run in the session that stored the option.
		session.add(HttpHeaders.COOKIE, stored.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0]);
		String page = rest.exchange("/plugin/toTemplate?uuid=" + storedBody.getString("uuid"), HttpMethod.GET, new HttpEntity<>(session), String.class).getBody();
		assertTrue(page.contains("<pre id=\"option\">{\"a\":\"&lt;b&gt;\"}</pre>"), page);
		// The answered url is a path ending in /Bar.jsp, resolved against the root URI and opened
		// with the same uuid.
		String opened = rest.exchange(URI.create(rest.getRootUri()).resolve(storedBody.getString("url") + "?uuid=" + storedBody.getString("uuid")),
				HttpMethod.GET, new HttpEntity<>(session), String.class).getBody(); // the url answered: the plugin's page
		assertTrue(opened.contains("<pre id=\"option\">{\"a\":\"&lt;b&gt;\"}</pre>"), opened);
	}

	@Test
	void imagesHaveTheSizeAskedFor() throws Exception {
		JSONObject byDefault = post("/plugin/generateDefaultPluginPng", "type", "Bar", "width", "120", "height", "80");
		assertEquals("柱状图", byDefault.getString("chineseName"));
		// The decoded image must be exactly 120x80, the size asked for.
		assertSize(byDefault.getString("imageCode"), 120, 80);

		// realData's data array, [4,1], becomes the first series' data, and its dsName, ds1, is
		// copied to the top of the answered option.
		JSONObject mixed = post("/plugin/generatePluginMixedPng", "type", "Bar", "width", "200", "height", "100",
				"option", encode("{\"title\":{\"text\":\"t\"}}"), "realData", encode("{\"data\":[4,1],\"dsName\":\"ds1\"}"));
		assertSize(mixed.getString("imageCode"), 200, 100);
		JSONObject mixedOption = JSON.parseObject(mixed.getString("option"));
		assertEquals("ds1", mixedOption.getString("dsName"));
		assertEquals("[4,1]", mixedOption.getJSONArray("series").getJSONObject(0).getString("data"));

		// generatePluginPng answers bare Base64 image text rather than JSON, and a fixed failure
		// text for an unknown type.
		assertSize(postForString("/pluginService/generatePluginPng", "type", "Bar", "width", "64", "height", "32",
				"option", "{}", "x", "0", "y", "0", "pathID", "p1"), 64, 32);
		assertEquals("生成图片失败", postForString("/pluginService/generatePluginPng", "type", "NoSuchPlugin", "width", "64",
				"height", "32", "option", "{}", "x", "0", "y", "0"));
		assertEquals("error", post("/plugin/generatePluginMixedPng", "type", "NoSuchPlugin", "width", "1", "height", "1",
				"option", encode("{}")).getString("state"));
	}

	@Test
	void htmlAndDataAreWrittenWhereAsked(@TempDir Path dir) throws Exception {
		// common is a flat list of name and value pairs; with copies it and appends path, so both
		// calls share every other parameter.
		String[] common = { "type", "Bar", "jsResourcePath", "/EFRS/plugin", "option", "{\"title\":{\"text\":\"h\"}}",
				"width", "300", "height", "200", "reportInfo", "r1" };
		Path html = dir.resolve("chart.html");
		assertEquals("生成HTML文件成功", post("/pluginService/generatePluginHtml", with(common, "path", html.toString())).getString("message"));
		String text = Files.readString(html);
		// The HTML loads echarts.min.js from jsResourcePath and sizes its container from width and
		// height.
		assertTrue(text.contains("/EFRS/plugin/echarts.min.js") && text.contains("width:300px;height:200px"), text);

		Path data = dir.resolve("chart.json");
		assertEquals("success", post("/pluginService/generatePluginData", with(common, "path", data.toString())).getString("state"));
		JSONObject written = JSON.parseObject(Files.readString(data));
		assertEquals("h", written.getJSONObject("option").getJSONObject("title").getString("text"));
		// The written option gains a non-empty token field beside the given title, and reportInfo
		// is written alongside.
		assertFalse(written.getJSONObject("option").getString("token").isEmpty());
		assertEquals("r1", written.getString("reportInfo"));

		// Element 1 is the value of type, so this makes the next call fail on an unknown plugin.
		common[1] = "NoSuchPlugin";
		assertEquals("failed", post("/pluginService/generatePluginHtml", with(common, "path", html.toString())).getString("state"));
	}

	@Test
	void customPluginIsSavedListedExportedDeletedAndImported() throws Exception {
		String name = unique("p");
		String option = "{\"series\":[{\"type\":\"line\",\"data\":[1,2]}]}";
		// A custom plugin is a JSON object of pluginName and option, the option itself a JSON
		// string, sent URL-encoded as the pluginOption field.
		String saved = JSON.toJSONString(JSON.parseObject("{}").fluentPut("pluginName", name).fluentPut("option", option));
		assertEquals("success", post("/plugin/saveCustomPlugin", "pluginOption", URLEncoder.encode(saved, StandardCharsets.UTF_8)).getString("state"));
		assertTrue(JSON.parseArray(postForString("/plugin/getCustomPlugins")).contains(name));
		assertTrue(postForString("/plugin/getPluginsTree").contains("\"name\":\"" + name + "\""));

		// The export zip holds one entry per custom plugin, named after the plugin with a .plugin
		// extension.
		byte[] zip = rest.getForObject("/plugin/exportCustomPlugins", byte[].class);
		var entries = unzip(zip).keySet();
		assertTrue(entries.contains(name + ".plugin"), entries.toString());

		assertEquals("success", post("/plugin/deletePlugin", "pluginName", name).getString("state"));
		assertFalse(JSON.parseArray(postForString("/plugin/getCustomPlugins")).contains(name));
		// A plugin name with a parent-directory step is refused.
		assertEquals("failed", post("/plugin/deletePlugin", "pluginName", "../" + name).getString("state"));

		// Re-importing the exported zip restores the deleted plugin, and getContent answers its
		// option string unchanged.
		assertEquals("success", upload(uri("/plugin/importCustomPlugins"), "plugin.zip", zip).getString("state"));
		assertEquals(option, post("/plugin/getContent", "name", name).getString("content"));
		// The upload is judged by its file name: the same bytes named .txt are refused.
		assertEquals("请上传一个zip文件", upload(uri("/plugin/importCustomPlugins"), "plugin.txt", zip).getString("message"));
		ByteArrayOutputStream outside = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(outside)) {
			// An archive whose entry name climbs out with ../ makes the whole import fail.
			out.putNextEntry(new ZipEntry("../" + name + ".plugin"));
			out.write(option.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("failed", upload(uri("/plugin/importCustomPlugins"), "plugin.zip", outside.toByteArray()).getString("state"));
		// only the plugins of an archive are imported
		String notes = unique("notes");
		ByteArrayOutputStream withNotes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(withNotes)) {
			// A .txt entry is skipped while the import still succeeds, so it never appears among
			// the custom plugins.
			out.putNextEntry(new ZipEntry(notes + ".txt"));
			out.write(option.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("success", upload(uri("/plugin/importCustomPlugins"), "plugin.zip", withNotes.toByteArray()).getString("state"));
		assertFalse(JSON.parseArray(postForString("/plugin/getCustomPlugins")).contains(notes));

		// The stored name keeps the last extension, so logo.v2.png also ends in .png, while a .jsp
		// name is refused.
		JSONObject uploaded = upload(uri("/plugin/uploadFile"), "logo.png", new byte[] { 1 });
		assertTrue(uploaded.getString("message").endsWith(".png"), uploaded.toJSONString());
		uploaded = upload(uri("/plugin/uploadFile"), "logo.v2.png", new byte[] { 1 });
		assertTrue(uploaded.getString("message").endsWith(".png"), uploaded.toJSONString());
		assertEquals("上传失败", upload(uri("/plugin/uploadFile"), "page.jsp", new byte[] { 1 }).getString("message"));
	}

	/** A saved custom ECharts plugin (type CustomPlugin_Echarts) drawn as PNG and as HTML. */
	@Test
	void savedCustomPluginDrawsAsPngAndHtml(@TempDir Path dir) throws Exception {
		String name = unique("e");
		String saved = JSON.toJSONString(JSON.parseObject("{}").fluentPut("pluginName", name).fluentPut("option", "{\"series\":[{\"type\":\"line\",\"data\":[1,2]}]}"));
		assertEquals("success", post("/plugin/saveCustomPlugin", "pluginOption", URLEncoder.encode(saved, StandardCharsets.UTF_8)).getString("state"));
		post("/plugin/generateDefaultPluginPng", "type", "Bar", "width", "1", "height", "1"); // the server's first call only reads platformOption.json
		// name selects which saved custom plugin the CustomPlugin_Echarts type draws; its line
		// series shows up in the answered option.
		JSONObject png = post("/plugin/generateDefaultPluginPng", "type", "CustomPlugin_Echarts", "name", name, "width", "90", "height", "60");
		assertSize(png.getString("imageCode"), 90, 60);
		assertEquals("line", JSON.parseObject(png.getString("option")).getJSONArray("series").getJSONObject(0).getString("type"));

		Path html = dir.resolve("custom.html");
		// The option passed here is the saved content read back through getContent, so the HTML
		// must carry its line series.
		assertEquals("生成HTML文件成功", post("/pluginService/generatePluginHtml", "type", "CustomPlugin_Echarts", "jsResourcePath", "/EFRS/plugin",
				"option", post("/plugin/getContent", "name", name).getString("content"), "width", "300", "height", "200", "reportInfo", "r1",
				"path", html.toString()).getString("message"));
		assertTrue(Files.readString(html).contains("\"type\":\"line\""));
	}

	/**
	 * Returns a new array and leaves params as it was, so the caller can edit and reuse common.
	 */
	private static String[] with(String[] params, String name, String value) {
		List<String> all = new ArrayList<>(List.of(params));
		all.add(name);
		all.add(value);
		return all.toArray(new String[0]);
	}

	/**
	 * Decodes Base64 through ImageIO, then compares "WxH" strings so a failure shows both sizes at
	 * once.
	 */
	private static void assertSize(String imageCode, int width, int height) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(imageCode)));
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}
}
