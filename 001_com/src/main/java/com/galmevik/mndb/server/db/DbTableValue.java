package com.galmevik.mndb.server.db;

import com.galmevik.mndb.common.Protocol;

import java.sql.Timestamp;

/**
 * This class contains a field value for tables which has a given name and can be dynamically typed.
 * The getter functions for the different supported data types try to convert an arbitrary internally
 * stored datatype to the wanted type and return either the default or undefined value.
 */
public class DbTableValue {

	/**
	 * Value type codes. They do not match the DbTableEntry type codes.
	 */
	public static final byte INT = 1;
	public static final byte FLOAT = 2;
	public static final byte STRING = 3;
	public static final byte DATE = 4;
	public byte BINARY = 5;

	private final String name;
	private final String value;
	private final byte type;

	/**
	 * The type is taken as given and is not checked against the content of aValue.
	 */
	public DbTableValue(String aName, String aValue, byte aType) {
		this.name = aName;
		this.type = aType;
		this.value = aValue;
	}

	public DbTableValue(String aName, Timestamp aValue) {
		this.name = aName;
		this.type = DATE;
		this.value = Protocol.timeStampToString(aValue);
	}

	/**
	 * Every value is kept as a string, and the typed getters parse it back on demand.
	 */
	public DbTableValue(String aName, int aValue) {
		this.name = aName;
		this.type = INT;
		this.value = String.valueOf(aValue);
	}

	/**
	 * The float is stored via its string form, so reading it back as a double keeps the short
	 * digits. For example 0.1f is stored as "0.1" and read back as 0.1.
	 */
	public DbTableValue(String aName, float aValue) {
		this.name = aName;
		this.type = FLOAT;
		this.value = String.valueOf(aValue);
	}

	public DbTableValue(String aName, String aValue) {
		this.name = aName;
		this.type = STRING;
		this.value = aValue;
	}

	public String getName() {
		return this.name;
	}

	public byte getType() {
		return this.type;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * @return given value or Integer.MAX_VALUE as undefined value
	 */
	public int getIntValue() {

		// Integer.MAX_VALUE is the "undefined" marker. A stored value of exactly 2147483647 cannot
		// be told apart from a missing or unparsable one.
		if (this.value == null || this.value.length() == 0) return Integer.MAX_VALUE;
		int rv;
		try {
			rv = Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			rv = Integer.MAX_VALUE;
		}
		return rv;
	}

	/**
	 * @return given value or Double.NaN as undefined value
	 */
	public double getFloatValue() {
		// Empty, missing and unparsable values all yield NaN, so test with Double.isNaN rather
		// than ==.
		if (this.value == null || this.value.length() == 0) return Double.NaN;
		double rv;
		try {
			rv = Double.parseDouble(this.value);
		}
		catch (NumberFormatException e) {
			rv = Double.NaN;
		}

		return rv;
	}

	/**
	 * @return given value or null as undefined value
	 */
	public Timestamp getTimeStampValue() {
		return Protocol.stringToTimeStamp(this.value);
	}

}
