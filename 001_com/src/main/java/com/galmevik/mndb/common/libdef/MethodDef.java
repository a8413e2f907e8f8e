package com.galmevik.mndb.common.libdef;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for dynamically typed libraries
 */
public class MethodDef {
	
	/**
	 * MethodDef: constructor
	 */
	public MethodDef(int id, LibDef lib, String name, int type, String comment) {
		this.id = id;
		this.library = lib;
		this.name = name;
		this.type = type;
		this.comment = comment;
		this.fields = new ArrayList<FieldDef>();
		return;
	}

	/**
	 * getId: get the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * getType: get the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * getTypeName: get the type name
	 */
	public String getTypeName() {
		return getTypeString(type);
	}

	/**
	 * getName: get the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * getComment: get the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * numFields: get the number of fields in this method
	 */
	public int numFields() {
		return fields.size();
	}

	/**
	 * getLibrary: get library
	 */
	public LibDef getLibrary() {
		return library;
	}

	/**
	 * setName: change the name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * setComment: change the comment
	 */
	public void setComment(String c) {
		comment = c;
	}

	/**
	 * differenceTo: returns first difference between the given object and "this",
	 * or null if none
	 */
	public String differenceTo(MethodDef md) {
		// Only name, id and field count are compared, not the fields themselves.
		if (name != null && !name.equals(md.name))
			return "method name differ: " + name + " : " + md.name;

		if (id != md.id)
			return "method ids differ: " + id + " : " + md.id;

		if (numFields() != md.numFields())
			return name + ": different number of fields";

		return null;
	}

	/**
	 * getIField: get field
	 */
	public FieldDef getIField(int index) {
		// Out-of-range indexes give null rather than throwing.
		try {
			return fields.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * addField: defines a new field
	 */
	public FieldDef addField(String field_name, int type, int id, int sizeHint,
			String descr, String comment, String flags) {

		FieldDef fd = new FieldDef(this, field_name, type, id, sizeHint, descr,
				comment, flags);
		fields.add(fd);

		return fd;
	}

	/**
	 * removeAllData: removes data of all fields while preserving the field
	 * definitions
	 */
	public void removeAllData() {
		for (int i = 0; i < fields.size(); i++) {
			FieldDef fd = this.getIField(i);
			fd.removeAllData();
		}
	}

	/**
	 * findField: get field by id
	 */
	public FieldDef findField(int field_id) {
		for (int i = 0; i < fields.size(); i++) {
			FieldDef fd = this.getIField(i);
			if (fd.getId() == field_id)
				return fd;
		}
		return null;
	}

	/**
	 * findField: get field by name and optionally data type
	 */
	public FieldDef findField(String fn, int ftype) {
		for (int i = 0; i < fields.size(); i++) {
			FieldDef fd = this.getIField(i);
			// A null name matches any field, so findField(null, t) returns the first field of type
			// t; ftype -1 matches any type.
			if ((fd.getName().equals(fn) || fn == null) && 
					(ftype == -1 || ftype == fd.getType()))
				return fd;
		}
		return null;
	}

	/**
	 * findField: get field (without type restriction)
	 */
	public FieldDef findField(String fn) {
		return findField(fn, -1 /* no type restriction */);
	}

	/**
	 * findChemstrcField: get first field which must be of type CHEMSTRC *and*
	 * having an id larger than the input
	 */
	public FieldDef findChemstrcField(int start_fid) {
		for (int i = 0; i < this.numFields(); i++) {
			FieldDef fd = this.getIField(i);
			// Matches fields of type CHEMSTRC whose id is strictly greater than start_fid; passing
			// the last returned id walks on to the next such field.
			if (fd.getType() == FieldDef.CHEMSTRC && fd.getId() > start_fid) {
				return fd;
			}
		}
		return null;
	}

	/**
	 * fetchSpecNumbers: get spec numbers
	 */
	public List<Short> fetchSpecNumbers(int comp_id) {
		// Spec numbers must lie in -999..999; anything outside throws
		// ArrayIndexOutOfBoundsException. Positive and negative numbers are counted in separate
		// tables indexed by magnitude.
		int MAX_SPECNR = 1000;
		short[] spnr_array = new short[MAX_SPECNR];
		short[] neg_spnr_array = new short[MAX_SPECNR];

		for (int i = 0; i < this.numFields(); i++) {
			FieldDef fd = this.getIField(i);
			if (fd != null) {
				ListIterator<DbData> dbe = fd.getDbDataIterator(comp_id);
				while (dbe.hasNext()) {
					DbData data = dbe.next();
					int snr = data.getSpecNr();
					logger.trace(String.format("  fid=%d snr=%d", fd.getId(), snr));
					if (snr < 0) {
						neg_spnr_array[-snr]++;
					}
					else {
						spnr_array[snr]++;
					}
				}
			}
		}

		// Convert into output vector
		List<Short> specnr_vec = new ArrayList<Short>();
		// Output is ascending by magnitude, each positive number before its negative. Example:
		// spec numbers 2, -1, 0 give [0, -1, 2]. Zero appears at most once because the negative
		// table never gets index 0.
		for (short i = 0; i < MAX_SPECNR; i++) {
			if (spnr_array[i] > 0)
				specnr_vec.add(i);
			if (neg_spnr_array[i] > 0) {
				short neg_i = (short)(-i);
				specnr_vec.add(neg_i);
			}
		}

		return specnr_vec;
	}

	/**
	 * getType: convert the type name to the numeric constant
	 */
	public static int getType(String type_string) {
		// "ELVIS" maps to UVIR, and getTypeString maps it back. Unknown names give UNDEF_TYPE; a
		// null name throws.
		if (type_string.equals("COMP")) {
			return COMP;
		} else if (type_string.equals("NMR")) {
			return NMR;
		} else if (type_string.equals("CNMR")) {
			return CNMR;
		} else if (type_string.equals("HNMR")) {
			return HNMR;
		} else if (type_string.equals("PNMR")) {
			return PNMR;
		} else if (type_string.equals("FNMR")) {
			return FNMR;
		} else if (type_string.equals("MS")) {
			return MS;
		} else if (type_string.equals("ELVIS")) {
			return UVIR;
		} else if (type_string.equals("NMR2D")) {
			return NMR2D;
		} else if (type_string.equals("MIXTURE")) {
			return MIXTURE;
		} else if (type_string.equals("GENERIC")) {
			return GENERIC;
		}
		else
			return UNDEF_TYPE;
	}

	/**
	 * getTypeString: convert the numeric constant into a type name
	 */
	private static String getTypeString(int method_type) {
		String type_string;

		// Inverse of getType(String); both must be kept in step when a type is added.
		switch (method_type) {
		case COMP:
			type_string = "COMP";
			break;
		case NMR:
			type_string = "NMR";
			break;
		case CNMR:
			type_string = "CNMR";
			break;
		case HNMR:
			type_string = "HNMR";
			break;
		case PNMR:
			type_string = "PNMR";
			break;
		case FNMR:
			type_string = "FNMR";
			break;
		case MS:
			type_string = "MS";
			break;
		case UVIR:
			type_string = "ELVIS";
			break;
		case NMR2D:
			type_string = "NMR2D";
			break;
		case MIXTURE:
			type_string = "MIXTURE";
			break;
		case GENERIC:
			type_string = "GENERIC";
			break;
		default:
			type_string = "UNDEF_TYPE";
		}

		return type_string;
	}

	/**
	 * toString: get the contents of this object as string.
	 */
	public String toString() {
		return toString(false);
	}

	/**
	 * toString: get the contents of this object as string. If withFields is
	 * true, also print the fields.
	 */
	public String toString(boolean withFields) {

		StringBuilder rv = new StringBuilder(100);
		rv.append(String.format("METHOD: Type: %d (%s) Name: %s Num Fields: %d",
				                type, getTypeName(), name, fields.size()));

		// Field strings follow the header directly.
		if (withFields) {
			for (int i = 0; i < fields.size(); i++) {
				rv.append(this.getIField(i).toString());
			}
		}

		return rv.toString();
	}

	/**
	 * Internal variables
	 */

	/**
	 * reference to enclosing library
	 */
	private final LibDef library;

	/**
	 * The id of this method
	 */
	private final int id;

	/**
	 * The name of this method
	 */
	private String name;

	/**
	 * The type of this method
	 */
	private final int type;

	/**
	 * Comment for this method
	 */
	private String comment;

	/**
	 * List containing the field definition for this method
	 */
	List<FieldDef> fields;

	/**
	 * Special entry for compound attributes, id=1 
	 */
	public static final int COMPMETHOD_ID = 1;

	/**
	 * Data type enumerations
	 */
	public static final byte UNDEF_TYPE = -1;
	/**
	 * getType(String) and getTypeString both depend on these values.
	 */
	public static final byte COMP = 0;
	public static final byte CNMR = 1;
	public static final byte HNMR = 2;
	public static final byte PNMR = 3;
	public static final byte FNMR = 4;
	public static final byte NMR = 10;
	public static final byte MS = 11;
	public static final byte UVIR = 12;
	public static final byte NMR2D = 21;
	public static final byte MIXTURE = 31;
	public static final byte GENERIC = 41;
	
	private static final Logger logger = LogManager.getRootLogger();
}
