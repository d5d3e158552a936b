package com.dradalia.android.phone.api;

/**
 * The failure of a web-service call: no network, an HTTP error or a server error.
 */
public class WSError extends Exception {

	private static final long serialVersionUID = 4713950473389528914L;

	public WSError(String message) {
		super(message);
	}
}
