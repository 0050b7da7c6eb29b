package com.mellatra.core.protocol;

/**
 * One server address and the HTTP method to call it with ("get" or "post"), as sent in the
 * "apis" directory of a reply.
 */
public class Api {
	private String method;
	private String uri;

	public Api(String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}
}
