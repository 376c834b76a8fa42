package com.bratatix.stubserver;

import java.io.IOException;

/**
 * One stub server per test JVM. This package is kept out of Robolectric's sandboxes (SYTestRunner),
 * so every sandbox sees the same server.
 */
public class TestServer {

	private static StubServer server;

	/** Starts the server on a free port once and points the app at it (syhelper.server). */
	public static synchronized StubServer get() {
		if (server == null) {
			try {
				server = StubServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("syhelper.server", server.baseUrl());
		}
		return server;
	}
}
