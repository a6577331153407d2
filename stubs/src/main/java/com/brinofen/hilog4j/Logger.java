package com.brinofen.hilog4j;

/**
 * Stand-in for the host platform's Logger: writes every line to standard output.
 */
public class Logger {
	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isErrorEnabled() {
		return true;
	}

	public void info(String message) {
		System.out.println("[" + name + "] INFO " + message);
	}

	public void error(String message, Throwable t) {
		System.out.println("[" + name + "] ERROR " + message + " " + t);
	}
}
