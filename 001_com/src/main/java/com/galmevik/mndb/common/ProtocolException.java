/*
 * Checked exception with only a message; Protocol.receiveBytes throws it when the stream ends
 * before all requested bytes arrive.
 */
package com.galmevik.mndb.common;

/**
 * A request or reply on the line protocol that does not follow its rules.
 */
public class ProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ProtocolException(String msg) {
		super(msg);
	}
}
