package com.brinofen.message;

/**
 * Stand-in for the host platform's HiMessageContext: holds the message being processed.
 */
public class HiMessageContext {
	private final HiMessage currentMsg;

	public HiMessageContext(HiMessage currentMsg) {
		this.currentMsg = currentMsg;
	}

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}
}
