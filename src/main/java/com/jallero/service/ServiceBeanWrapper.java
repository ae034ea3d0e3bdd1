/*
 * Wraps one service declared by an id and a class name. It creates the service through the given
 * class loader and drives it by reflection through its public no-argument start and stop methods.
 * isStartted reports true only after start returned normally, and it stays true until stop does.
 */
package com.jallero.service;

import java.lang.reflect.Method;

public class ServiceBeanWrapper implements ServiceBean {
	private String id;
	private String clazzName;
	private ClassLoader loader;

	private Object serviceObject = null;
	private boolean status = false;

	@Override
	public boolean isStartted() {
		return status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClazzName() {
		return clazzName;
	}

	public void setClazzName(String clazzName) {
		this.clazzName = clazzName;
	}

	public ClassLoader getLoader() {
		return loader;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	public Object getServiceObject() {
		return serviceObject;
	}

	public void setServiceObject(Object serviceObject) {
		this.serviceObject = serviceObject;
	}

	public ServiceBeanWrapper(String id, String clazzName, ClassLoader loader) {
		super();
		this.id = id;
		this.clazzName = clazzName;
		this.loader = loader;
	}

	public void start() {
		try {
			// The class needs a public no-argument constructor. A missing start method makes
			// getMethod throw, which leaves the instance in serviceObject but status false.
			Class<?> loadClazz = loader.loadClass(this.clazzName);
			serviceObject = loadClazz.newInstance();
			Class<?> serviceClazz = serviceObject.getClass();
			Method startMethod = serviceClazz.getMethod("start");
			if (startMethod != null) {
				startMethod.invoke(serviceObject);
				status = true;
			}
			System.out.println("Service: " + id + " started!");
		} catch (Throwable e) {
			System.err.println("Service: " + id + " start failed!");
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		// The loader is dropped first, so a stopped wrapper cannot be started again without
		// setLoader. Calling stop on a wrapper that was never started returns at the next check.
		loader = null;
		if (serviceObject == null)
			return;
		try {
			Class<?> serviceClazz = serviceObject.getClass();
			Method stopMethod = serviceClazz.getMethod("stop");
			if (stopMethod != null) {
				stopMethod.invoke(serviceObject);
				status = false;
			}
			System.out.println("Service: " + id + " stopped!");
		} catch (Throwable e) {
			System.err.println("Service: " + id + " stop failed!");
			e.printStackTrace();
		}
		// Cleared even when stop failed, so getBean returns null afterwards.
		serviceObject = null;
	}

	@Override
	public Object propertyValue(String propertyName) {
		return null;
	}

	@Override
	public Object getBean() {
		return serviceObject;
	}
}
