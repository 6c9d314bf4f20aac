/*
 * A plain stand-in of Facebook's sign-in SDK for this project (not the SDK itself): only the
 * members the app calls. An error Facebook's server answered with.
 */
package com.valdator.facebook;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the SDK's FacebookError, this one keeps no error type or error code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
