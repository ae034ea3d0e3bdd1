package com.jallero.service;

/**
 * The service that the tests put in a lib jar.
 */
public class SampleService {
	public void start() {
		System.out.println("sample found itself: " + (ServiceManager.getInstance().getService("sample") == this));
	}

	public void stop() {
		System.out.println("sample stopping");
	}
}
