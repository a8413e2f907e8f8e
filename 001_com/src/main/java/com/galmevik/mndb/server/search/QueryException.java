package com.galmevik.mndb.server.search;

/**
 *******************************************************************************
 * An exception thrown during JSON parsing of the query.
 */
class QueryException extends Exception {
	/**
	 * Raised when query JSON fails the count or method checks.
	 */
	static final long serialVersionUID = -4237650249371420245L;
	
	public QueryException(String s) {
		super(s);
	}
	
	public QueryException() {}
}
