package com.bratatix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Relay of the IM/call stand-in (skeleton: being written).
 */
public class Relay implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	/** Delivers an IM text message from the account fromAccount to toOpenId, queued while it is offline. */
	public void pushText(String fromAccount, String toOpenId, String text, String userData) {
	}
}
