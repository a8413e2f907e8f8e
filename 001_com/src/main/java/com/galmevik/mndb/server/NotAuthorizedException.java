/*
 * Checked exception that only carries a text message to the caller.
 */
package com.galmevik.mndb.server;

public class NotAuthorizedException extends Exception {
	public NotAuthorizedException(String message) {
		super(message);
	}

	static final long serialVersionUID = -8271199599163354939L;
}
