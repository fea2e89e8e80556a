/*
 * CustomPlugin_Echarts.java - a plain stand-in for the proprietary custom ECharts plugin (type CustomPlugin_Echarts),
 * which draws the custom plugins saved under plugin/Custom_Echarts/option. It is Bar under that name and the plugin's
 * own name, built with Bar into CustomPlugin_Echarts.jar; Bar has the CustomPlugin_Echarts forms of its methods.
 */
public class CustomPlugin_Echarts extends Bar {

	public static String getPluginName() {
		return "自定义Echarts插件";
	}
}
