package com.galmevik.mndb.server.db;

/**
 * Datatypes and additional information for a table attribute. Also used for the system tables.
 * Datatypes of the DB driver are not used or masked.
 */
public class DbTableEntry {

	/**
	 * Application column types, independent of the driver's own types. These codes differ from
	 * DbTableValue's codes, for example FLOAT is 4 here and 2 there.
	 */
	public static final byte UNDEF = 0;
	public static final byte INT = 1;
	public static final byte SMALLINT = 2;
	public static final byte TINYINT = 3;
	public static final byte FLOAT = 4;
	public static final byte TEXT = 5;
	public static final byte DATETIME = 6;
	public static final byte TINYBLOB = 7;
	public static final byte BLOB = 8;
	public static final byte MEDIUMBLOB = 9;
	public static final byte RANGE = 10;

	/**
	 * Bit flags for 'special' that can be combined. For example PRIMARY_KEY | INDEX is 0x05.
	 */
	public static final byte PRIMARY_KEY = 0x01;
	public static final byte FOREIGN_KEY = 0x02;
	public static final byte INDEX = 0x04;

	// name of the table entry
	String name;

	// application data type of the table entry
	byte type;

	// size hint (only for text fields)
	int size;

	// flags whether the field is a key field or needs an index
	byte special;

	/**
	 * A size of 0 means no size hint, and a special of 0 means no key or index.
	 */
	public DbTableEntry(String nm, byte tp) {
		name = nm;
		type = tp;
		size = 0;
		special = 0;
	}

	public DbTableEntry(String nm, byte tp, int sz) {
		name = nm;
		type = tp;
		size = sz;
		special = 0;
	}

	public DbTableEntry(String nm, byte tp, int sz, byte spc) {
		name = nm;
		type = tp;
		size = sz;
		special = spc;
	}

	/**
	 * The special flags are not part of this text.
	 */
	public String toString() {
		return "[" + name + " " + type + " " + size + "]";
	}
}
