/*
 * Hands out a new Logger on each call, ignoring the class passed in; release does nothing.
 */
package com.jallero.service;

public class LogFactory {
	public static Log getLog(Class<?> clazz){
		return new Logger();
	}
	public static void release(AppClassLoader appClassLoader) {
	}

}
