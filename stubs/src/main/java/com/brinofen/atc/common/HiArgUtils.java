package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

/**
 * Stand-in for the host platform's HiArgUtils: reads a required argument of a component call.
 */
public class HiArgUtils {
	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null || value.length() == 0) {
			throw new HiException("argument " + name + " is missing or empty");
		}
		return value;
	}
}
