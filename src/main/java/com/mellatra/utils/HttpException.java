package com.mellatra.utils;

/** A reply with an HTTP status other than 200. */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}
}
