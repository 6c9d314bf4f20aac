/*
 * A plain stand-in of Facebook's sign-in SDK for this project (not the SDK itself): only the
 * members the app calls. An error of the sign-in step itself (here: no token set up).
 */
package com.valdator.facebook;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the SDK's DialogError, this one holds no error code or failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
