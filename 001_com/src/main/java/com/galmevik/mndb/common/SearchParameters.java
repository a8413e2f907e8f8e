/*
 * Carries one search request's settings as public fields with defaults, plus two lists: libraries,
 * which only grow through addLibrary, and the query lines, which setQuery replaces as a whole.
 */
package com.galmevik.mndb.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one SEARCH request, in the order MnServer reads them and Hitlist writes them:
 * hitlist number, libraries, method and field name, max hits and minimal hit quality, type and
 * category, description and the query lines.
 */
public class SearchParameters
{
	public int hitlist_number;
	public String method_name = "";
	public String field_name = "";
	public int max_hits;
	/**
	 * Starts at Hitlist's maximum hit quality rather than at 0.
	 */
	public int min_hitq = Hitlist.MAX_HITQ;
	/**
	 * Unlike the text fields around them, these three start as null.
	 */
	public String type;
	public String category;
	public String restriction_list;
	public String description = "";

	private final List<String> libraries = new ArrayList<>();
	private List<String> query = new ArrayList<>();

	public void addLibrary(String name) {
		libraries.add(name);
	}

	public int getNumLibraries() {
		return libraries.size();
	}

	public String getLibraryName(int index) {
		return libraries.get(index);
	}

	/**
	 * Stores the caller's list itself, so later changes to that list are seen here.
	 */
	public void setQuery(List<String> lines) {
		query = lines;
	}

	public List<String> getQuery() {
		return query;
	}

	public int numQueryLines() {
		return query.size();
	}

	public String queryLine(int index) {
		return query.get(index);
	}

	public String getDescription() {
		return description;
	}
}
