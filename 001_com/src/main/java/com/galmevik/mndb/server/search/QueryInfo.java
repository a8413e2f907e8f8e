/*
 * Mutable holder of paired min/max integer bounds and element names.
 */
package com.galmevik.mndb.server.search;

import java.util.ArrayList;
import java.util.List;

class QueryInfo {
	int min_c;
	int max_c;
	int min_x;
	int max_x;
	int min_wgt;
	int max_wgt;
	/**
	 * Starts empty rather than null.
	 */
	List<String> elements = new ArrayList<>();
}
