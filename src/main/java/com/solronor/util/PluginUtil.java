/*
 * Walks a plugin folder tree and builds a flat node list in which each node's pId is its parent
 * folder's name. Subfolders become parent nodes and are walked recursively. In each jar, the class
 * whose simple name equals the jar name is loaded, and its static getPluginName() gives the
 * display name. The class goes into the ServletContext and the name into plugins, both keyed by
 * the jar name without ".jar".
 */
package com.solronor.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 加载控件插件jar: 每个jar中与jar同名的类即控件类, 以类名(控件类型)放入ServletContext.
 */
public class PluginUtil {

	/**
	 * 遍历插件目录, 子目录为分类节点, jar为控件节点.
	 * @param plugins 收集 控件类型 -> 控件名称
	 * @return 控件树节点 {id,pId,name,isParent,iconSkin,isPlugin}
	 */
	public static JSONArray getPluginTree(File jarDir, JSONArray tree, Map<String, String> plugins, ServletContext sc) throws Exception {
		File[] files = jarDir.listFiles();
		// listFiles returns null when jarDir is not a readable folder; the tree then comes back
		// unchanged.
		if (files == null) {
			return tree;
		}
		for (File file : files) {
			JSONObject node = new JSONObject();
			node.put("pId", jarDir.getName());
			if (file.isDirectory()) {
				node.put("id", file.getName());
				node.put("name", file.getName());
				node.put("isParent", true);
				node.put("isPlugin", false);
				tree.add(node);
				getPluginTree(file, tree, plugins, sc);
			} else if (file.getName().endsWith(".jar")) {
				// Strips the 4-character ".jar" suffix, e.g. "chart.jar" gives type "chart".
				String type = file.getName().substring(0, file.getName().length() - 4);
				Class<?> pluginClass = loadPluginClass(file, type);
				// A jar without a matching class is skipped and adds no node.
				if (pluginClass == null) {
					continue;
				}
				// Invoked with a null target, so getPluginName must be a public static no-argument
				// method returning a String, or reflection throws.
				String pluginName = (String) pluginClass.getMethod("getPluginName").invoke(null);
				sc.setAttribute(type, pluginClass);
				plugins.put(type, pluginName);
				node.put("id", type);
				node.put("name", pluginName);
				node.put("isParent", false);
				node.put("iconSkin", "template");
				node.put("isPlugin", true);
				tree.add(node);
			}
		}
		return tree;
	}

	private static Class<?> loadPluginClass(File jarFile, String type) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jarFile.toURI().toURL() }, PluginUtil.class.getClassLoader());
		try (JarFile jar = new JarFile(jarFile)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// Matches the class inside any package or at the jar root; the first matching
				// entry wins.
				if (name.endsWith("/" + type + ".class") || name.equals(type + ".class")) {
					return loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
				}
			}
		}
		return null;
	}
}
