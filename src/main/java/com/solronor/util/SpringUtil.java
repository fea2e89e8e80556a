/*
 * Static holder for the ApplicationContext, set by SpringContextJobUtil at startup; getAppContext
 * returns null until then.
 */
package com.solronor.util;

import org.springframework.context.ApplicationContext;

/**
 * 持有启动后的Spring上下文.
 */
public class SpringUtil {

	private static ApplicationContext appContext;

	public static void setAppContext(ApplicationContext context) {
		appContext = context;
	}

	public static ApplicationContext getAppContext() {
		return appContext;
	}
}
