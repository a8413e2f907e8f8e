/*
 * Collects the hits of one search in a list, together with the search parameters and the time the
 * list was made. Search code adds hits with storeHit or storeHits and may check maxHitsReached as
 * it goes. It can then sort by quality or by compound and spectrum, and cut the list to max_hits.
 * writeToDisk then writes the parameters, the timings and one row per hit as a single text file. A
 * hit's id is fixed when it is stored, so after a sort the ids no longer match list positions.
 */
package com.galmevik.mndb.common;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*******************************************
*
* Used by the Search threads to store Hitlists.
*
********************************************/
public class Hitlist
{
	/** Highest possible HITQ. */
	public static final short MAX_HITQ=1000;

	private List<OneHit> hits=new ArrayList<OneHit>(100);
	private SearchParameters search_parameters;
	private long date=0;

	public Hitlist(SearchParameters sp) {
		search_parameters=sp;
		// Creation time in milliseconds, written as the second line of the file.
		date=System.currentTimeMillis();
	}

	/** Get Hits (the whole List)*/
	public List<OneHit> getHits() { return hits; }

	/** Get Number of Hits. */
	public int getNumHits() {
		return hits.size();
	}

	/** Get one hit from the hitlist (0...n-1). */
	public OneHit getHit(int index) {
		return hits.get(index);
	}

	/** Add a whole list of hits. */
	public void storeHits(Hitlist hits) {
		storeHits(hits.getHits());
	}

	/** Add a whole list of hits. */
	public void storeHits(List<OneHit> hits) {
		for (int i=0; i<hits.size(); i++) {
			storeHit(hits.get(i));
		}
	}

	/** Add a hit. */
	public int storeHit(OneHit h) {
		return storeHit(h.comp_id,h.spec_nr,h.lib_id,h.field_id,h.hitq);
	}

	public int storeHit(int cid,int snr,int libid, int fieldid,int hitq)
	{
		// The id is the list size before adding, so hits get 0, 1, 2 in store order. A hit copied
		// in from another list gets a new id, and its old id is dropped.
		int hid=hits.size();
		OneHit hit=new OneHit(hid,cid,snr,libid,fieldid,hitq);
		hits.add(hit);
		return hid;
	}

	private long execution_time=0;
	private long select_time=0;
	/**
	 * Both times are only kept so writeToDisk can print them together on one line.
	 */
	public void setExecutionTime(long total_time,long select_time) {
		this.execution_time=total_time;
		this.select_time=select_time;
	}

	public boolean maxHitsReached() {
		// A max_hits of zero or less means no limit, so this never reports true. With max_hits=3
		// it turns true once the third hit is stored.
		if (search_parameters.max_hits<=0) return false;
		return (getNumHits()>=search_parameters.max_hits);
	}


	/*****************************************************************************
	* sort
	*/
	public void sortByHitq() {
		//Compare 2 hits
		Comparator<OneHit> c=new Comparator<OneHit>() {
			// Sorts by hitq, highest first. With h1.hitq=900 and h2.hitq=1000 the result is 100,
			// so the 1000 hit comes first. Collections.sort is stable, so hits with equal hitq
			// keep their store order.
			public int compare(OneHit h1,OneHit h2) { return h2.hitq-h1.hitq; }
		};
		//sort ArrayList with c
		Collections.sort(hits,c);
	}

	public void sortByCid() {
		//Compare 2 hits
		Comparator<OneHit> c=new Comparator<OneHit>() {
			public int compare(OneHit h1,OneHit h2) {
				// Sorts by comp_id, lowest first, and by spec_nr when comp_id is equal.
				int rv=h1.comp_id-h2.comp_id;
				if (rv!=0) return rv;
				return h1.spec_nr - h2.spec_nr;
			}
		};
		//sort ArrayList with c
		Collections.sort(hits,c);
	}

	public void truncateToMaxHits() {
		int max=search_parameters.max_hits;
		// Zero or below skips truncation here, as in maxHitsReached.
		if (max<=0) return;
		// Keeps the first max entries in their current order, so after sortByHitq the best hits
		// remain. For example, 5 hits with max 3 removes indexes 4 and then 3.
		for (int i=hits.size(); i>max; --i) hits.remove(i-1);
	}


	/*****************************************************************************
	* File I/O
	*/
	/** Name of the file on the server. */
	public String getServerFileName() {
		return "Hitlist."+search_parameters.hitlist_number;
	}

	public void writeToDisk(String path) throws IOException {
		PrintWriter pw=new PrintWriter (new BufferedWriter ( new FileWriter (path )));
		pw.println("20080501"); // format
		pw.println(date);
		pw.println(search_parameters.getNumLibraries()); //num_libraries
		for (int i=0; i<search_parameters.getNumLibraries(); i++) {
			pw.println(search_parameters.getLibraryName(i));
		}
		pw.println(search_parameters.method_name);
		pw.println(search_parameters.field_name);
		// Type and category share one line. For category HITLIST the restriction list follows
		// directly with no separator; otherwise the line just ends.
		pw.print(search_parameters.type+" "+search_parameters.category);
		if (search_parameters.category.equals("HITLIST")) {
			pw.println(search_parameters.restriction_list);
		} else {
			pw.println();
		}
		pw.println(search_parameters.max_hits+" "+search_parameters.min_hitq);
		int num_query_lines=search_parameters.numQueryLines();
		pw.println(num_query_lines);
		for (int i=0; i<num_query_lines; i++) {
			pw.println(search_parameters.queryLine(i));
		}
		pw.println(search_parameters.getDescription());
		pw.println(execution_time+" "+select_time);
		// A blank line comes before the hit count, and the count comes before one row per hit.
		pw.println();
		pw.println(getNumHits());
		for (int i=0; i<getNumHits(); i++) {
			OneHit h=getHit(i);
			pw.println(h.comp_id+" "+h.spec_nr+" "+h.lib_id+" "+h.field_id+" "+h.hitq);
		}
		pw.close();
	}


}
