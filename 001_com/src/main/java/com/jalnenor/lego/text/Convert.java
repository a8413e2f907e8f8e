/*
 * Static helpers for text conversion: parsing and testing numbers, padding strings to a fixed
 * width, formatting fixed-point numbers, building stamps from the current date and time, and a
 * quicksort of float arrays that can carry an index array along. The number and date formatters
 * all rely on the padding helpers str2fixStrR and str2fixStrL.
 */
package com.jalnenor.lego.text;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class Convert {

    /**
     * Converts String to Integer and handles the case if val does not represent an integer.
     * returns default_val in this case.
     */

    public static int readIntValue(String val, int default_val) {

	// Trimming first lets " 42 " parse as 42; anything else that cannot be parsed, such as "4x",
	// yields default_val, while a null val throws before the try.
	val = val.trim();

	try {
	    return Integer.parseInt(val);
	} catch (NumberFormatException e) { }

	return default_val;
    }


    //-----------------------------------------------------------------------
    //! check if string is no integer
    //-----------------------------------------------------------------------
    public static boolean str_no_int(String str) {
	try {
	    // There is no trimming here, and any exception counts as not an integer, so both " 5" and
	    // null give true.
	    Integer int_obj = Integer.valueOf(str);
	} catch (Exception e) {
	    return true;
	}
	return false;
    }

    //-----------------------------------------------------------------------
    //! check if string is no float
    //-----------------------------------------------------------------------
    public static boolean str_no_float(String str) {
	try {
	    // Float.valueOf ignores surrounding whitespace and accepts forms such as "1e3" or "NaN",
	    // so those count as floats.
	    Float flt_obj = Float.valueOf(str);
	} catch (Exception e) {
	    return true;
	}
	return false;
    }

    //-----------------------------------------------------------------------
    //! String --> int (throws NumberFormatException)
    //-----------------------------------------------------------------------
    public static int str2int(String str) throws NumberFormatException {
	Integer int_obj = Integer.valueOf(str);
	return int_obj;
    }
    //-----------------------------------------------------------------------
    //! String --> float (throws NumberFormatException)
    //-----------------------------------------------------------------------
    public static double str2float(String str) throws NumberFormatException {
	Double flt_obj = Double.valueOf(str);
	return flt_obj.doubleValue();
    }

    //-----------------------------------------------------------------------
    //! String --> fixed left aligned String (fill with spc)
    //-----------------------------------------------------------------------
    public static String str2fixStrL(String str, int length, String spc) {
	if (str.length() >= length)
	    return str;

	StringBuffer helpStr = new StringBuffer(str);
	// One copy of spc is appended per missing character, so a multi-character spc overshoots
	// length; e.g. ("ab", 5, ".") gives "ab...".
	for (int i=str.length(); i<length; i++) {
	    helpStr.append(spc);
	}
	return helpStr.toString();
    }

    //-----------------------------------------------------------------------
    //! String --> fixed right aligned String (fill with spc)
    //-----------------------------------------------------------------------
    public static String str2fixStrR(String str, int length, String spc) {
	if (str.length() >= length)
	    return str;

	StringBuffer helpStr = new StringBuffer("");
	// The padding is built first and str appended after it, e.g. ("7", 3, "0") gives "007".
	for (int i=str.length(); i<length; i++) {
	    helpStr.append(spc);
	}
	helpStr.append(str);
	return helpStr.toString();
    }

    //-----------------------------------------------------------------------
    //! char --> String
    //-----------------------------------------------------------------------
    public static String char2str(char c) {
	Character char_obj = Character.valueOf(c);
	return char_obj.toString();
    }

    //-----------------------------------------------------------------------
    //! int --> String
    //-----------------------------------------------------------------------
    public static String int2str(int num) {
	Integer num_obj = Integer.valueOf(num);
	return num_obj.toString();
    }

    //-----------------------------------------------------------------------
    //! int --> String with length (fill with spc)
    //-----------------------------------------------------------------------
    public static String int2fixStrR(long num, int length, String spc) {
	Long num_obj = Long.valueOf(num);
	String numStr = num_obj.toString();

	if (numStr.length() >= length)
	    return numStr;

	numStr = str2fixStrR(numStr, length, spc);
	return numStr;
    }

    //----------------------------------------------------------------------------
    //! float --> String with length (fill with spc) and with decimal figures
    //----------------------------------------------------------------------------
    public static String float2fixStrR(double num, int length, int decimal) {
	// Locale.ENGLISH fixes '.' as the decimal separator that the search below looks for; the
	// pattern has no grouping, and the fraction digits are pinned to exactly decimal.
	DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	df.applyPattern("#0.#");
	df.setMinimumFractionDigits(decimal);
	df.setMaximumFractionDigits(decimal);
	String numStr = df.format(num);
	// Stays at the last index when the formatted number has no '.'.
	int pointAt = numStr.length()-1;

	for (int i=0; i<numStr.length(); i++) {
	    if (numStr.charAt(i) == '.') {
		pointAt = i;
		break;
	    }
	}

	// rounding (of String), e.g.: 0.999999--->1.0
	int actDeci = (numStr.length()-pointAt)-1;
	// If more fraction digits than requested appear, the value is pushed half a unit of the last
	// kept digit away from zero and formatted again; e.g. decimal 2 adds or subtracts 0.005.
	if (actDeci > decimal) {
	    double power = Math.pow(10.0, decimal);
	    double round = 0.5 / power;
	    if (num > 0)
		num += round;
	    else
		if (num < 0)
		    num -= round;

	    numStr = df.format(num);
	    actDeci = (numStr.length()-pointAt)-1;
	}

	// Extra digits are cut off, e.g. "1.2345" with decimal 2 keeps 6-4+2=4 characters, "1.23"; too
	// few digits are padded with trailing zeros.
	if (actDeci > decimal)
	    numStr = numStr.substring(0, numStr.length()-actDeci+decimal);
	else
	    if (actDeci < decimal)
		numStr = str2fixStrL(numStr, numStr.length()-actDeci+decimal, "0");

	if (numStr.length() >= length)
	    return numStr;

	// Right-aligns with spaces, e.g. 3.14159 with length 10 and decimal 2 gives six spaces
	// followed by "3.14".
	numStr = str2fixStrR(numStr, length, " ");
	return numStr;
    }

    //----------------------------------------------------------------------------
    // check if string is positive integer number (w/o sign)
    //----------------------------------------------------------------------------
    public static boolean isPosInt(String str) {
	char c;
	// Only ASCII digits pass; an empty string, a sign or a space gives false, and a null str
	// throws. Length is unbounded, so the digits may exceed the int range.
	int l = str.length();

	if (l < 1)
	    return false;

	for (int i=0; i<l; i++) {
	    c = str.charAt(i);
	    if (c>='0' && c<='9')
		continue;
	    else
		return false;
	}
	return true;
    }

    //----------------------------------------------------------------------------
    // current date as String dd.mm.yyyy
    //----------------------------------------------------------------------------
    public static String sortableDate() {
	Calendar now = Calendar.getInstance();
	// Calendar months are zero-based, hence the +1; each field is zero-padded, e.g. a day of 5
	// becomes "05".
	String s = int2fixStrR(now.get(Calendar.DAY_OF_MONTH),2,"0") +
	    "." + int2fixStrR(now.get(Calendar.MONTH)+1,2,"0") +
	    "." + int2fixStrR(now.get(Calendar.YEAR),4,"0");
	return s;
    }

    //----------------------------------------------------------------------------
    // current date/time as String mmddyyhhmm
    //----------------------------------------------------------------------------
    public static String shortDate() {
	Calendar now = Calendar.getInstance();
	// Since 1900 is a multiple of 100, the loop leaves the year's last two digits for any year
	// from 1900 on, padded below to two characters.
	int year = now.get(Calendar.YEAR)-1900;
	while (year >= 100)
		year -= 100; // just the last 2 digits

	String stamp = int2fixStrR(now.get(Calendar.MONTH)+1,2,"0") + int2fixStrR(now.get(Calendar.DAY_OF_MONTH),2,"0") +
		int2fixStrR(year,2,"0") + int2fixStrR(now.get(Calendar.HOUR_OF_DAY),2,"0") +
		int2fixStrR(now.get(Calendar.MINUTE),2,"0");
	return stamp;
    }

    //----------------------------------------------------------------------------
    // sortable float array (take care about the sorting of the indices
    //----------------------------------------------------------------------------
    public static int sortFloatArr(float[] values, int[] index, int entries) { return sortFloatArr(values, index, 0, entries-1, true); }
    /**
     * Quicksort over values[from..to] inclusive, ascending when up is true and descending
     * otherwise; returns 1 when values is null and 0 otherwise.
     */
    public static int sortFloatArr(float[] values, int[] index, int from, int to, boolean up) {
	int i, j;
	float temp;

	if (values==null) return(1);

	i = from; j = to;
	// The middle element is the pivot; i scans forward past values that belong before it and j
	// backward past values that belong after it, bounded by to and from.
	float center = values[(from+to)/2];

	do
	{
	    if (up)
	    {
		while(i < to && center > values[i]) i++;
		while(j > from && center < values[j]) j--;
	    }
	    else
	    {
		while(i < to && center < values[i]) i++;
		while(j > from && center > values[j]) j--;
	    }
	    if (i < j)
	    {
		//swap of values
		temp = values[i]; values[i] = values[j]; values[j] = temp;
		//swap of indices
		if (index != null)
		{
		    int temp_i = index[i]; index[i] = index[j]; index[j] = temp_i;
		}
	    }
	    if (i <= j) {i++; j--;}
	}
	while(i <= j);

	// After partitioning, [from..j] and [i..to] hold the two sides; e.g. values {3,1,2} with index
	// {0,1,2}, ascending: pivot 1 swaps 3 and 1, then [1..2] is sorted, ending with values {1,2,3}
	// and index {1,2,0}.
	if (from < j)
	{
	    int rc = sortFloatArr(values, index, from, j, up);
	}
	if (i < to)
	{
	    int rc = sortFloatArr(values, index, i, to, up);
	}
	return(0);
    }
}
