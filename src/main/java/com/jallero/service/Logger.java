/*
 * Prints info messages to standard output, and error messages plus the throwable's stack trace to
 * standard error.
 */
package com.jallero.service;

public class Logger implements Log {
	@Override
	public void info(Object message) {
		System.out.println(message);
	}

	@Override
	public void error(Object message, Throwable t) {
		System.err.println(message);
		t.printStackTrace();
	}
}
