/*
 * Parses a range string such as "1 2 3 5-7 10-20" and walks its values one at a time, keeping the
 * read position in the text, the current subrange bounds and the last returned value. next() steps
 * through the current subrange upward or downward and parses the following subrange once it runs
 * past the end. Integer.MAX_VALUE, the same number as UNDEF_VAL, marks the end and keeps being
 * returned. nextMultiRange consumes values and re-encodes consecutive runs as a shorter range
 * string, while counting and listing save and restore the iteration state.
 */
package com.jalnenor.lego.text;

import java.util.ArrayList;
import java.util.List;

/** Multi range string: r=1 2 3 5-7 10-20 etc. */


public class MultiRange {

    public final static int UNDEF_VAL = 2147483647;

    private String rstring; // string itself
    private int rlen; // length of string
    private int cur_pos; // current position in range string (for parsing of subranges)
    private int v1, v2; // range boundaries
    private int vcurr; // current value within interval

    public MultiRange(String range) {
	rstring = range;
	rlen = rstring.length();
	reset();
    }

    /**
     * With consolidated set, the whole range is expanded and rewritten by nextMultiRange, e.g. "1
     * 2, 3 4-7 6--4 -5, 3" becomes "1-7 6--5 3"; a range with no values keeps its text.
     */
    public MultiRange(String range, boolean consolidated) {
	if (consolidated) {
	    MultiRange mr = new MultiRange(range);
	    MultiRange cmr = mr.nextMultiRange(Integer.MAX_VALUE);
	    rstring = (cmr == null) ? range : cmr.rstring;
	} else
	    rstring = range;

	rlen = rstring.length();
	reset();
    }

    public MultiRange(int aNumber) {
	rstring = Integer.toString(aNumber);
	rlen = rstring.length();
	reset();
    }

    private String removeSpaces(String s) {
	StringBuffer buf = new StringBuffer(s.length());
	for (int i=0; i<s.length(); i++) {
	    if (s.charAt(i)==' ' || s.charAt(i)=='\t' || s.charAt(i)=='\n')
		continue;
	    else
		buf.append(s.charAt(i));
	}
	return buf.toString();
    }

    public int next() {
	if (vcurr==Integer.MAX_VALUE)
	    return vcurr;
	boolean read_next_range = false;

	// After reset all bounds are 0, so the first call steps vcurr to 1, past v2, and thus parses
	// the first subrange; a descending subrange such as 4-2 yields 4, 3, 2.
	if (v2 >= v1) {
	    vcurr++;
	    if (vcurr > v2)
		read_next_range = true;
	}
	else {
	    vcurr--;
	    if (vcurr < v2)
		read_next_range = true;
	}

	if (read_next_range) {
	    parseSubrange();
	    vcurr = v1;
	}
	return vcurr;
    }

    public int first() {
	// Uses a fresh copy, so this iterator's position is left untouched.
	MultiRange mr = new MultiRange(rstring);
	return mr.next();
    }

    public int last() {
	// Walks a copy to the end; returns UNDEF_VAL when there are no values.
	MultiRange mr = new MultiRange(rstring);
	int val, cval;
	val = MultiRange.UNDEF_VAL;

	for (cval=mr.next(); cval!=Integer.MAX_VALUE; cval=mr.next())
	    val = cval;
	return val;
    }

    public MultiRange nextMultiRange(int max) {
	StringBuffer buf = new StringBuffer();
	int count = 0, sign = 1, prev_v = Integer.MAX_VALUE, start_v=Integer.MAX_VALUE, end_v=Integer.MAX_VALUE;

	// Consumes up to max values from this iterator; a run continues while each step equals sign,
	// fixed by the run's first two values. E.g. "1 2 3 5-7 10-20" with max 5 reads 1,2,3,5,6 and
	// gives "1-3 5-6"; the result is null when nothing is left.
	for (int i=0; i<max; i++) {
	    int v = next();
	    if (v==MultiRange.UNDEF_VAL)
		break;
	    if (count == 0) {
		start_v = v; count = 1;
	    }
	    else {
		if (count == 1) sign = (v > prev_v ? 1 : -1);
		if (v - prev_v == sign)
		    count++;
		else {
		    if (count == 1)
			buf.append(start_v+" ");
		    else
			buf.append(start_v+"-"+(start_v+(count-1)*sign)+" ");
		    count = 1; start_v = v;
		}
	    }
	    prev_v = v;
	}

	if (count > 0) {
	    if (count == 1)
		buf.append(start_v);
	    else
		buf.append(start_v+"-"+(start_v+(count-1)*sign));
	}
	return (buf.length()==0) ? null : new MultiRange(buf.toString().trim());
    }

    public void nextRange() {
	// vcurr is set to the begin, so the next call of next() returns the value after it, not the
	// begin itself; past the end, getBegin returns UNDEF_VAL.
	parseSubrange();
	vcurr = v1;
    }

    public int getBegin() { return v1; }
    public int getEnd()   { return v2; }

    private int countItems(boolean all) {
	// State is saved and restored so counting does not move the iterator; without reset it counts
	// only the values after the current one.
	int save_v1 = v1, save_v2 = v2, save_vcurr = vcurr, save_cur_pos = cur_pos;
	if (all) reset();

	int count = 0;
	while(true) {
	    if (next()==Integer.MAX_VALUE)
		break;
	    else
		count++;
	}
	v1 = save_v1; v2 = save_v2; vcurr = save_vcurr; cur_pos = save_cur_pos;
	return count;
    }

    public int countRemaining() { return countItems(false); }
    public int countAll() { return countItems(true); }

    public void reset() {
	cur_pos = 0; v1 = v2 = vcurr = 0;
    }

    private void parseSubrange() {
	// we start at position cur_pos
	// format like  1 - 3 or 5 or 4 - 2
	skipSpaces();
	v1 = readValue();

	int skipped = skipSpaces(); // skipped spaces
	if (cur_pos>=rlen) {v2 = v1; return;}

	if (rstring.charAt(cur_pos)=='-') {
	    // look ahead if next char is digit (1 -2)
	    if (skipped>0 && cur_pos+1<rlen && Character.isDigit(rstring.charAt(cur_pos+1))) {
		v2 = v1; return;
	    }
	    cur_pos++; skipped = skipSpaces(); v2 = readValue();
	    return;
	}
	else {
	    v2 = v1; return;
	}
    }

    private int readValue() {
	// format 1 or -4 or 5
	if (cur_pos>=rlen) return MultiRange.UNDEF_VAL;

	boolean is_negativ = false;
	if (rstring.charAt(cur_pos)=='-') {
	    is_negativ = true; cur_pos++;
	}

	int val = 0, prev_pos = cur_pos;

	while(cur_pos<rlen && Character.isDigit(rstring.charAt(cur_pos))) {
	    val = 10*val + (rstring.charAt(cur_pos)-0x30);
	    cur_pos++;
	}

	if (cur_pos == prev_pos) // no digits
	    return MultiRange.UNDEF_VAL;
	// --> end of range
	if (is_negativ)
	    val = -val;
	return val;
    }

    private int skipSpaces() {
	int skipped = 0;

	while(cur_pos<rlen) {
	    // the comma is allowed to separate sub-ranges
	    if (rstring.charAt(cur_pos)==' ' || rstring.charAt(cur_pos)=='\t' || rstring.charAt(cur_pos)==',') {
		cur_pos++; skipped++;
	    }
	    else
		break;
	}
	return skipped;
    }

    public String toString() { return rstring; }


    public List<Integer> toList() {
	List<Integer> list = new ArrayList<Integer>();
	// Lists every value from the start, then restores the iteration state.
	int save_v1 = v1, save_v2 = v2, save_vcurr = vcurr, save_cur_pos = cur_pos;
	reset();

	while(true) {
	    if (next()==Integer.MAX_VALUE)
		break;
	    else
		list.add(vcurr);
	}
	v1 = save_v1; v2 = save_v2; vcurr = save_vcurr; cur_pos = save_cur_pos;
	return list;
    }



    static public void test() {
	String range = "1- 3,1-3,1 -3,1 - 3,1-3 1--3 4-2  -2--6";
	MultiRange mr = new MultiRange(range);

	System.out.println("MultiRange: r="+range);
	System.out.println("remaining="+mr.countRemaining());
	System.out.println("all="+mr.countAll());

	for (int i=0;; i++) {
	    int val = mr.next();
	    if (val==Integer.MAX_VALUE)
		break;
	    System.out.print(val+" ");
	    if (i==3)
		System.out.println("\nremaining="+mr.countRemaining());
	}

	System.out.println();
	System.out.println("next after end: "+mr.next());
	System.out.println("remaining="+mr.countRemaining());
	System.out.println("all="+mr.countAll());
	System.out.println("remaining="+mr.countRemaining());
	System.out.println("all="+mr.countAll());

	mr.reset();
	System.out.println("MultiRange: r="+range);
	while(true) {
	    mr.nextRange();
	    if (mr.getBegin()==MultiRange.UNDEF_VAL)
		break;
	    System.out.println("Next range=("+mr.getBegin()+"-"+mr.getEnd()+")");
	    System.out.println("next()="+mr.next());
	}

	MultiRange mrt = new MultiRange("1 2 3 5-7 10-20");
	MultiRange nmr1 = mrt.nextMultiRange(5);
	MultiRange nmr2 = mrt.nextMultiRange(2);
	MultiRange nmr3 = mrt.nextMultiRange(70);
	System.out.println("MR="+mrt);
	System.out.println("nextMr(5)="+nmr1);
	System.out.println("nextMr(2)="+nmr2);
	System.out.println("nextMr(70)="+nmr3);

	mrt.reset();
	MultiRange nmra = mrt.nextMultiRange(100);
	System.out.println("nextMr(100)="+nmra);

	MultiRange cmr = new MultiRange("1 2, 3 4-7 6--4 -5, 3", true);
	System.out.println("1 2, 3 4-7 6--4 -5, 3 --> "+cmr);
    }
}
