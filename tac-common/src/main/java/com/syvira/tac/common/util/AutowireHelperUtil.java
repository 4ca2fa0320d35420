/*
 * Keeps the Spring ApplicationContext in a static field so that code outside Spring can fetch
 * beans and have fields injected into objects it creates itself. The constructor, which takes the
 * context as an argument, stores it, and so does setApplicationContext, which Spring calls on
 * ApplicationContextAware beans. Until one of them runs, getApplicationContext returns null and
 * the other static methods throw IllegalStateException.
 */
package com.syvira.tac.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public final class AutowireHelperUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;
	private static final String ERR_MSG = "null context";

	private AutowireHelperUtil(ApplicationContext applicationContext) {
		AutowireHelperUtil.applicationContext = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	private static void checkContext() {
		if (applicationContext == null)
			throw new IllegalStateException(ERR_MSG);
	}

	public static <T> void autowireObject(T o) {
		checkContext();
		applicationContext.getAutowireCapableBeanFactory().autowireBean(o);

	}

	/**
	 * Runs field injection again on the bean that was fetched.
	 */
	public static <T> T getBeanObj(Class<T> object) throws Exception {
		checkContext();

		T o = applicationContext.getBean(object);
		autowireObject(o);
		return o;
	}

	public static Object getBeanByConstructorParams(String beanName, Object... params) throws Exception {
		checkContext();
		Object object = applicationContext.getBean(beanName, params);
		autowireObject(object);
		return object;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContextObj) throws BeansException {
		applicationContext = applicationContextObj;
	}
}
