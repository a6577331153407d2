/*
 * Supplies Commons HttpClient with TLS sockets that all come from the JVM's default
 * SSLSocketFactory, so trust and client keys follow the javax.net.ssl system properties. The
 * overload that takes params adds a connect timeout by binding and connecting an unconnected
 * socket itself.
 */
package com.brinofen.bank.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https连接工厂：由JVM默认的SSL工厂建立连接，信任的银行证书由javax.net.ssl.trustStore决定
 */
public class MyProtocolSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * Looked up on each call, but the JVM keeps one default, which is built from the system
	 * properties when it is first needed.
	 */
	private SSLSocketFactory getSocketFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		int timeout = params.getConnectionTimeout();
		// A timeout of 0 means no limit, so it falls back to the four-argument form, which
		// connects without a timeout.
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
