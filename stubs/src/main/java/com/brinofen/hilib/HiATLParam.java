package com.brinofen.hilib;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's HiATLParam: the arguments of one component call, by name, filled by the host.
 */
public class HiATLParam {
	private final Map<String, String> values = new HashMap<String, String>();

	public String get(String name) {
		return values.get(name);
	}

	public void put(String name, String value) {
		values.put(name, value);
	}
}
