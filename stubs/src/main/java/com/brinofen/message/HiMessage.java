package com.brinofen.message;

/**
 * Stand-in for the host platform's HiMessage: a message with an ETF body, empty at first.
 */
public class HiMessage {
	private final HiETF etfBody = new HiETF();

	public HiETF getETFBody() {
		return etfBody;
	}
}
