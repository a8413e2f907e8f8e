/*
 * Holds one search hit. Its fields and constructor are package-private, so Hitlist reads the
 * fields directly and stores and sorts hits through them. toString passes id with width 5 and
 * comp_id with width 6 to Convert.int2fixStrR and joins the other fields with spaces.
 */
package com.galmevik.mndb.common;

import com.jalnenor.lego.text.Convert;

public class OneHit {

	int id;
	int comp_id;
	int spec_nr;
	int lib_id;
	int hitq;
	int field_id;

	OneHit(int id,int cid,int specnr,int libid, int fieldid, int hitq) {
		this.id=id;
		comp_id=cid;
		spec_nr=specnr;
		lib_id=libid;
		field_id=fieldid;
		this.hitq=hitq;
	}
	public String toString() {
		String ids =Convert.int2fixStrR(id,5,"  ");
		String cids=Convert.int2fixStrR(comp_id,6,"  ");
		return ids+": "+cids+"    "+spec_nr+"    "+lib_id+"    "+field_id+"    "+hitq;
	}
}
