package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's HiETF: the named values that a component leaves for the host.
 */
public class HiETF {
	private final Map<String, String> children = new LinkedHashMap<String, String>();

	public void setChildValue(String name, String value) {
		children.put(name, value);
	}

	public String getChildValue(String name) {
		return children.get(name);
	}

	public String toString() {
		return children.toString();
	}
}
