package com.bratatix.syhelper.utils;

import java.net.URI;

import org.apache.http.annotation.NotThreadSafe;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Extends the entity-enclosing base so a DELETE can carry a JSON body, which HttpClient's own
 * HttpDelete cannot.
 */
@NotThreadSafe
public class SYHttpDelete extends HttpEntityEnclosingRequestBase {

	public final static String METHOD_NAME = "DELETE";

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

	public SYHttpDelete(final String uri) {
		super();
		// URI.create throws IllegalArgumentException for a malformed string.
		setURI(URI.create(uri));
	}

	public SYHttpDelete(final URI uri) {
		super();
		setURI(uri);
	}

	public SYHttpDelete() {
		super();
	}

}
