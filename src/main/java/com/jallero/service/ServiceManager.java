/*
 * A process-wide holder that owns one ServiceLoader at a time. start replaces any running loader
 * with a new one, stop tears it down, and getService reaches the beans through it. main starts
 * everything and registers a shutdown hook that calls stop when the JVM exits.
 */
package com.jallero.service;

public class ServiceManager implements ServiceLocator {
	private static ServiceManager instance = new ServiceManager();
	private boolean stopped = true;
	private ServiceLoader sl = null;

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public ServiceLoader getServiceLoader() {
		return sl;
	}

	public static void setInstance(ServiceManager instance) {
		ServiceManager.instance = instance;
	}

	private ServiceManager() {
		super();
	}

	public static ServiceManager getInstance() {
		return instance;
	}

	/**
	 * Each start stops the old loader and then builds a fresh ServiceLoader, and with it a fresh
	 * application class loader.
	 */
	public void start() {
		System.out.println("startting service...");
		if(sl != null){
			sl.stop();
			sl = null;
		}
		sl = new ServiceLoader();
		sl.start();
		stopped = false;
		System.out.println("service startted!");
	}

	public void stop() {
		System.out.println("stopping service...");
		stopped = true;
		if(sl != null){
			sl.stop();
			sl = null;
		}
		System.out.println("service stopped!");
	}

	public static void main(String[] args) {
		final ServiceManager sm = ServiceManager.getInstance();
		sm.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.println("shutting down...");
				try {
					sm.stop();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					System.out.println("shutdown successful");
				}
			}
		});
	}

	@Override
	public Object getService(String id) {
		Object retService = null;
		if(sl != null){
			ServiceBean servBean = sl.getService(id);
			if(servBean != null){
				retService = servBean.getBean();
			}
		}
		return retService;
	}
}
