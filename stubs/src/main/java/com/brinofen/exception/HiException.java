package com.brinofen.exception;

/**
 * Stand-in for the host platform's HiException.
 */
public class HiException extends Exception {
	private static final long serialVersionUID = 1L;

	public HiException(String message) {
		super(message);
	}
}
