/*
 * Lets plain code fetch Spring beans by name: Spring calls setApplicationContext on this bean,
 * which stores the context in a static field.
 */
package com.garbefen.core.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 在Spring上下文中声明为bean，之后可静态获取其中的bean
 */
public class SpringContextHelper implements ApplicationContextAware {
	/**
	 * Shared by all callers. It stays null until Spring has created this bean, so getBean called
	 * before that throws NullPointerException.
	 */
	private static ApplicationContext context;

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		context = applicationContext;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}
}
