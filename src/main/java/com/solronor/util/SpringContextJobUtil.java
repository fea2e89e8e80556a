/*
 * Keeps the ApplicationContext that Spring supplies for static lookup of beans by name, and passes
 * it on to SpringUtil.
 */
package com.solronor.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 定时任务中按名称获取Spring Bean.
 */
@Component
public class SpringContextJobUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
		SpringUtil.setAppContext(applicationContext);
	}

	public static Object getBean(String name) {
		// context is null until Spring has created this bean, so an earlier call throws
		// NullPointerException.
		return context.getBean(name);
	}
}
