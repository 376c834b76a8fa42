package com.bratatix.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server, on 127.0.0.1: the REST API under /JSAppServer/rest (Api), the
 * file store for uploaded images and voice under /files (FileStore) and the relay that the IM/call
 * stand-in talks to under /relay (Relay). All data is in memory.
 * The app and the stand-ins find it through the system property syhelper.server (its base URL).
 */
public class StubServer {

	private final HttpServer http;
	public final FileStore files;
	public final Relay relay;
	public final Api api;

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		files = new FileStore();
		relay = new Relay();
		api = new Api(this);
		http.createContext("/files", files);
		http.createContext("/relay", relay);
		http.createContext("/JSAppServer/rest", api);
	}

	/** Starts a server on the port (0: any free one). */
	public static StubServer start(int port) throws IOException {
		StubServer server = new StubServer(port);
		server.http.start();
		return server;
	}

	/** For example http://127.0.0.1:8088, the value for syhelper.server. */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		StubServer server = start(port);
		System.out.println("Stub server at " + server.baseUrl() + " (run the app with -Dsyhelper.server=" + server.baseUrl() + ")");
	}
}
