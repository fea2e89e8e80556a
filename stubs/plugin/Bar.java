/*
 * Bar.java - a plain stand-in for the proprietary chart plugin jars (one jar per chart type, named after its class,
 * e.g. Bar.jar), which the server loads at startup from System.jarPath (util/PluginUtil.getPluginTree) and calls by
 * reflection (controller/plugin/PluginController and PluginService).
 *
 * It has only the static methods those controllers call, and computes its answers from their arguments: the option is
 * a default bar-chart option with the caller's keys laid over it; the images are PNGs of the size asked for, one bar
 * per value of series[0].data; the HTML page and the data file are written to the path the caller gives. It draws no
 * ECharts chart itself and does not use the platform settings it is given.
 *
 * Built by the Maven build (maven-antrun-plugin) into target/classes/jar/Bar.jar, that is WEB-INF/classes/jar in the
 * WAR, and copied into target/testroot/WEB-INF/classes/jar for the tests; its platformOption.json goes beside them. The same classes
 * go into CustomPlugin_Echarts.jar for the custom ECharts plugin (CustomPlugin_Echarts.java).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Bar {

	public static String getPluginName() {
		return "柱状图";
	}

	public static String generateDefaultOption() {
		return "{\"title\":{\"text\":\"柱状图\"},\"xAxis\":{\"type\":\"category\",\"data\":[\"A\",\"B\",\"C\"]},"
				+ "\"yAxis\":{\"type\":\"value\"},\"series\":[{\"type\":\"bar\",\"data\":[3,5,2]}]}";
	}

	public static String generateDefaultOptionByArea(String area) {
		JSONObject option = JSON.parseObject(generateDefaultOption());
		option.put("area", area);
		option.getJSONObject("title").put("text", area);
		return option.toJSONString();
	}

	/** The default option with the top-level keys of the given option (a JSON object) laid over it. */
	public static String getMixedOption(String option) {
		JSONObject mixed = JSON.parseObject(generateDefaultOption());
		if (option != null && JSON.isValidObject(option)) {
			mixed.putAll(JSON.parseObject(option));
		}
		return mixed.toJSONString();
	}

	/** realData may hold the values to draw under "data". */
	public static Map<String, String> getPluginMixedImage(String option, String realData, int width, int height,
			String imagePath, String platformOption) {
		JSONObject mixed = JSON.parseObject(getMixedOption(option));
		JSONObject real = JSON.parseObject(realData);
		if (real != null && real.get("data") != null) {
			mixed.getJSONArray("series").getJSONObject(0).put("data", real.get("data"));
		}
		return image(mixed, width, height);
	}

	public static Map<String, String> getPluginDefaultImage(int width, int height, String path, String flag,
			String platformOption) {
		return image(JSON.parseObject(generateDefaultOption()), width, height);
	}

	/** The form called for type CustomPlugin_Echarts: echartsOption is the custom plugin's option. */
	public static Map<String, String> getPluginDefaultImage(int width, int height, String path, String flag,
			String platformOption, String echartsOption) {
		return image(JSON.parseObject(getMixedOption(echartsOption)), width, height);
	}

	/** Answers the PNG as Base64, or "error". */
	public static String generatePluginPng(String jsResourcePath, String option, int width, int height, String tempPath,
			int x, int y, String pathId) {
		Map<String, String> result = image(JSON.parseObject(getMixedOption(option)), width, height);
		return "success".equals(result.get("state")) ? result.get("imageCode") : "error";
	}

	/**
	 * Writes an HTML page drawing the chart with ECharts to path; 0 = written, 1 = failed. jsResourcePath is the
	 * folder of echarts.min.js, or for custom plugins {js:[...], css:[...], path}.
	 */
	public static int generatePluginHtml(String jsResourcePath, String option, int width, int height, String path,
			String reportInfo) {
		StringBuilder head = new StringBuilder();
		if (jsResourcePath != null && JSON.isValidObject(jsResourcePath)) {
			JSONObject resources = JSON.parseObject(jsResourcePath);
			String base = resources.getString("path");
			for (Object css : resources.getJSONArray("css")) {
				head.append("<link rel=\"stylesheet\" href=\"").append(base).append("/Custom_Echarts/css/").append(css).append("\">\n");
			}
			for (Object js : resources.getJSONArray("js")) {
				head.append("<script src=\"").append(base).append("/Custom_Echarts/js/").append(js).append("\"></script>\n");
			}
		} else {
			head.append("<script src=\"").append(jsResourcePath).append("/echarts.min.js\"></script>\n");
		}
		String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + getPluginName() + "</title>\n"
				+ head + "</head>\n<body style=\"margin:0\">\n<div id=\"chart\" style=\"width:" + width + "px;height:"
				+ height + "px\"></div>\n<script>\nvar reportInfo = " + script(JSON.toJSONString(reportInfo)) + ";\n"
				+ "var option = " + script(getMixedOption(option)) + ";\n"
				+ "echarts.init(document.getElementById('chart')).setOption(option);\n</script>\n</body>\n</html>\n";
		return write(path, html);
	}

	/** Writes the chart's data {option, width, height, reportInfo} as JSON to path; 0 = written, 1 = failed. */
	public static int generatePluginData(String jsResourcePath, String option, int width, int height, String path,
			String reportInfo) {
		JSONObject data = new JSONObject(true);
		data.put("option", JSON.parseObject(getMixedOption(option)));
		data.put("width", width);
		data.put("height", height);
		data.put("reportInfo", reportInfo);
		return write(path, data.toJSONString());
	}

	private static Map<String, String> image(JSONObject option, int width, int height) {
		Map<String, String> result = new HashMap<>();
		try {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			JSONArray values = option.getJSONArray("series").getJSONObject(0).getJSONArray("data");
			double max = 0;
			for (int i = 0; i < values.size(); i++) {
				max = Math.max(max, value(values.get(i)));
			}
			g.setColor(new Color(0x5470c6));
			for (int i = 0; i < values.size() && max > 0; i++) {
				int barHeight = (int) (height * value(values.get(i)) / max);
				int slot = width / values.size();
				g.fillRect(i * slot + slot / 4, height - barHeight, Math.max(1, slot / 2), barHeight);
			}
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			result.put("state", "success");
			result.put("imageCode", Base64.getEncoder().encodeToString(png.toByteArray()));
			result.put("option", option.toJSONString());
		} catch (Exception e) {
			result.put("state", "failed");
		}
		return result;
	}

	/** A number, or {value: number}; anything else counts 0. */
	private static double value(Object v) {
		if (v instanceof JSONObject) {
			v = ((JSONObject) v).get("value");
		}
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	/** JSON text that can stand inside a script element. */
	private static String script(String json) {
		return json.replace("<", "\\u003c");
	}

	private static int write(String path, String text) {
		try {
			File file = new File(path);
			if (file.getAbsoluteFile().getParentFile() != null) {
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}
}
