package com.brinofen.hilog4j;

/**
 * Stand-in for the host platform's HiLog: hands out loggers that write to standard output.
 */
public class HiLog {
	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
