/*
 * Lifecycle and lookup contract shared by the single service wrappers and by the loader that
 * groups them.
 */
package com.jallero.service;

public interface ServiceBean {
	boolean isStartted();
	String getId();
	String getClazzName();
	Object getBean();
	void start();
	void stop();
	Object propertyValue(String id);
}
