/*
 * Looks up a service object by key; ServiceManager implements it.
 */
package com.jallero.service;

public interface ServiceLocator {
	public Object getService(String key);
}
