package com.jallero.service;

/**
 * Writes the messages of service code and of the container.
 */
public interface Log {
	void info(Object message);
	void error(Object message, Throwable t);
}
