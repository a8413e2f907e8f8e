/*
 * Reads the whole input into one string the first time any method needs it, then reads it with a
 * cursor, pos, that never passes end, the limit of the current record. Only nextRecord moves both,
 * so callers must call it before reading a value. Each read moves pos on, so later calls go on
 * where earlier ones stopped. readData and the list readers take the rest of a record at once,
 * while readDouble, readLetterOrDigit, read and readPseudoDigit take one token each. Before the
 * first nextRecord, end is 0, so every read sees an empty record.
 */
package com.jalnenor.chemistry.chemlib.jcamp;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the records of a JCAMP-DX text for JcampParser.
 * <p>A record starts with a line "##LABEL= value". nextRecord moves to the next record and
 * returns its label in normalized form: upper case, without spaces, '-', '/' and '_' (so
 * "##.OBSERVE FREQUENCY=" gives ".OBSERVEFREQUENCY"). The value and the data lines that follow
 * are then read through the other methods, which see the end of the record as the end of the
 * input: read and peek return -1 there. "$$" comments are left out.</p>
 * <p>Compressed data (ASDF) are read one token at a time: peekASDFClass tells the form of the
 * next one, readPseudoDigit reads a SQZ, DIF or DUP value, readDouble a PAC or AFFN value.</p>
 */
public class JcampReader {

	/**
	 * These are the classes peekASDFClass returns; callers test them with the is... methods below.
	 */
	public static final int ASDF_OTHER = 0;
	public static final int ASDF_SQZ = 1;
	public static final int ASDF_DIF = 2;
	public static final int ASDF_DUP = 3;
	public static final int ASDF_PAC = 4;
	public static final int ASDF_MISSING = 5;

	private final Reader input;
	/**
	 * Null until load runs; after that it is the cleaned input, with every line ending in '\n'.
	 */
	private String text;
	/** the next character */
	private int pos;
	/** the end of the current record */
	private int end;

	public JcampReader(Reader input) {
		this.input = input;
	}

	/** Reads the whole input on first use, with line ends as '\n' and without "$$" comments. */
	private void load() throws IOException {
		if (text != null) {
			return;
		}
		StringBuilder all = new StringBuilder();
		char[] buf = new char[8192];
		// Reader.read returns -1 at the end of the input, which stops the loop.
		for (int n; (n = input.read(buf)) > 0; ) {
			all.append(buf, 0, n);
		}
		StringBuilder clean = new StringBuilder(all.length());
		// CRLF and lone CR become '\n' first, so nextRecord and readString only look for '\n'. The
		// limit -1 keeps trailing empty lines, and each line gets its '\n' back, so the text
		// always ends in '\n'. Searching for '\n' from inside a record therefore always finds one.
		for (String line : all.toString().replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
			// Everything from "$$" to the end of the line is dropped, including a "$$" inside a
			// value.
			int comment = line.indexOf("$$");
			clean.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
		}
		text = clean.toString();
	}

	/**
	 * Moves to the next record; what is left of the current one is skipped.
	 * @return the normalized label, or null at the end of the input
	 */
	public String nextRecord() throws IOException {
		load();
		// Starting at the later of pos and end skips whatever is left of the current record; at
		// the start both are 0, so a record on the first line is found.
		int i = Math.max(pos, end);
		// "##" counts only at the start of a line, so a "##" inside a value starts no record;
		// indexOf finds the next "\n##" and i++ steps from the '\n' onto the first '#'.
		while (!(text.startsWith("##", i) && (i == 0 || text.charAt(i - 1) == '\n'))) {
			i = text.indexOf("\n##", i);
			if (i < 0) {
				pos = end = text.length();
				return null;
			}
			i++;
		}
		int eol = text.indexOf('\n', i);
		int eq = text.indexOf('=', i);
		// With no '=' on the label line, the label runs to the line end and the value is empty,
		// e.g. "##END\n" gives "END".
		if (eq < 0 || eq > eol) {
			eq = eol;
		}
		// pos lands just after '=', or on the '\n' when the line had no '='.
		pos = Math.min(eq + 1, eol);
		int next = text.indexOf("\n##", pos);
		// The record ends just after the '\n' before the next "##", and the last record runs to
		// the end of the text. Example: for "##TITLE= abc\n##END=\n" the label is "TITLE", pos is
		// at " abc", end is at the second "##", and readString then returns "abc".
		end = (next < 0) ? text.length() : next + 1;
		// Upper case comes first, then spaces, tabs, '-', '/' and '_' go, so "##Data_Type=" and
		// "##DATA TYPE=" both give "DATATYPE".
		return text.substring(i + 2, eq).toUpperCase().replaceAll("[ \\t\\-/_]", "");
	}

	/** @return the rest of the record (value and data lines) */
	public String readData() throws IOException {
		load();
		// Returns "" once the record is used up.
		String data = text.substring(Math.min(pos, end), end);
		// Marks the record as read, so the next nextRecord starts searching at its end.
		pos = end;
		return data;
	}

	/** @return the rest of the current line, trimmed */
	public String readString() throws IOException {
		load();
		int eol = text.indexOf('\n', pos);
		// Clamped to end so a line never reaches into the next record; at the end of the record
		// this gives "".
		eol = (eol < 0 || eol > end) ? end : eol;
		String value = text.substring(Math.min(pos, eol), eol).trim();
		// Steps past the '\n' so the next readString starts on the next line, but never past end.
		pos = Math.min(eol + 1, end);
		return value;
	}

	private void skipSeparators() {
		// Commas and semicolons count as whitespace, so "1,2;3" gives three numbers in three
		// readDouble calls.
		while (pos < end && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == ',' || text.charAt(pos) == ';')) {
			pos++;
		}
	}

	private boolean isDigit(int at) {
		return at < end && Character.isDigit(text.charAt(at));
	}

	/**
	 * Reads a number after any blanks, commas and semicolons: a sign, digits, a decimal point and
	 * an exponent with a sign (E+03). A sign ends the number, so "12+3" is read as 12 and 3.
	 */
	public double readDouble() throws IOException {
		load();
		skipSeparators();
		int start = pos;
		// Only a leading sign belongs to this number; a later sign ends it, which is how packed
		// values such as "12+3-4" split into 12, 3 and -4.
		if (pos < end && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
			pos++;
		}
		// Any run of digits and dots is taken as it stands, and Double.parseDouble decides if it
		// is valid, throwing NumberFormatException if not.
		while (isDigit(pos) || (pos < end && text.charAt(pos) == '.')) {
			pos++;
		}
		// The exponent is taken only as 'E' or 'e', a sign and at least one digit: "1.5E+03" gives
		// 1500.0, while "1.5E3" gives 1.5 and leaves "E3" unread.
		if (pos + 2 < end && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')
				&& (text.charAt(pos + 1) == '+' || text.charAt(pos + 1) == '-') && isDigit(pos + 2)) {
			pos += 2;
			while (isDigit(pos)) {
				pos++;
			}
		}
		String number = text.substring(start, pos);
		// Nothing matched, for example because a letter or the record end comes next; the message
		// shows up to 20 of the characters that follow.
		if (number.isEmpty()) {
			throw new NumberFormatException("no number at '" + text.substring(pos, Math.min(end, pos + 20)) + "'");
		}
		return Double.parseDouble(number);
	}

	public int readInt() throws IOException {
		// Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.round(readDouble());
	}

	/** @return the values of the rest of the record, split at sep and trimmed */
	public String[] readStringList(String sep) throws IOException {
		// readData takes the whole rest of the record, so the list spans all of its lines. An
		// empty rest gives one empty string, which readIntList and readDoubleList reject with
		// NumberFormatException.
		String[] values = readData().trim().split(java.util.regex.Pattern.quote(sep));
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}
		return values;
	}

	public int[] readIntList(String sep) throws IOException {
		String[] values = readStringList(sep);
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			// Each value is parsed as a double and then rounded, so "3.0" gives 3 and "2.5E1"
			// gives 25.
			result[i] = (int) Math.round(Double.parseDouble(values[i]));
		}
		return result;
	}

	public double[] readDoubleList(String sep) throws IOException {
		String[] values = readStringList(sep);
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = Double.parseDouble(values[i]);
		}
		return result;
	}

	/** @return the next run of letters and digits after any separators, such as a multiplicity */
	public String readLetterOrDigit() throws IOException {
		load();
		skipSeparators();
		int start = pos;
		// Stops at the first character that is neither a letter nor a digit; returns "" if none
		// follows the separators.
		while (pos < end && Character.isLetterOrDigit(text.charAt(pos))) {
			pos++;
		}
		return text.substring(start, pos);
	}

	/** @return the next character, or -1 at the end of the record */
	public int peek() throws IOException {
		load();
		return pos < end ? text.charAt(pos) : -1;
	}

	/** @return the next character, or -1 at the end of the record */
	public int read() throws IOException {
		load();
		return pos < end ? text.charAt(pos++) : -1;
	}

	/** Steps back over the character that read returned (nothing for -1). */
	public void unread(int c) {
		// Steps back one character for any c of 0 or more without comparing it with the text, so
		// it must follow the read that returned c; pos > 0 keeps the cursor inside the text.
		if (c >= 0 && pos > 0) {
			pos--;
		}
	}

	private static int asdfClass(int c) {
		// The DUP range S-Z has eight letters, so the lower-case 's' carries 9. Digits, '+', '-'
		// and '.' all start a number that readDouble reads.
		if (c == '@' || (c >= 'A' && c <= 'I') || (c >= 'a' && c <= 'i')) return ASDF_SQZ;
		if (c == '%' || (c >= 'J' && c <= 'R') || (c >= 'j' && c <= 'r')) return ASDF_DIF;
		if ((c >= 'S' && c <= 'Z') || c == 's') return ASDF_DUP;
		if ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.') return ASDF_PAC;
		if (c == '?') return ASDF_MISSING;
		return ASDF_OTHER;
	}

	/**
	 * @return the ASDF form of the next token. A missing value '?' has nothing more to read, so it
	 *         is passed over here.
	 */
	public int peekASDFClass() throws IOException {
		// At the end of the record peek returns -1, which gives ASDF_OTHER.
		int asdf = asdfClass(peek());
		if (asdf == ASDF_MISSING) {
			// For every other class pos stays where it is, so the caller reads the token next.
			pos++;
		}
		return asdf;
	}

	public boolean isSQUEEZED(int asdf) { return asdf == ASDF_SQZ; }
	public boolean isDIF(int asdf) { return asdf == ASDF_DIF; }
	public boolean isDUP(int asdf) { return asdf == ASDF_DUP; }
	public boolean isPACKED(int asdf) { return asdf == ASDF_PAC; }
	public boolean isMISSING(int asdf) { return asdf == ASDF_MISSING; }

	/**
	 * Reads a SQZ (@, A-I, a-i: 0, 1..9, -1..-9), DIF (%, J-R, j-r) or DUP (S-Z, s: 1..9) value:
	 * its first character gives the sign and first digit, the digits after it the rest.
	 */
	public int readPseudoDigit() throws IOException, JcampException {
		int c = read();
		int first;
		int sign = 1;
		// '@' (SQZ) and '%' (DIF) both stand for 0.
		if (c == '@' || c == '%') {
			first = 0;
		} else if (c >= 'A' && c <= 'I') {
			first = c - 'A' + 1;
		} else if (c >= 'a' && c <= 'i') {
			first = c - 'a' + 1;
			sign = -1;
		} else if (c >= 'J' && c <= 'R') {
			first = c - 'J' + 1;
		} else if (c >= 'j' && c <= 'r') {
			first = c - 'j' + 1;
			sign = -1;
		} else if (c >= 'S' && c <= 'Z') {
			// 'S' is 1 and 'Z' is 8; the only lower-case DUP letter is 's'.
			first = c - 'S' + 1;
		} else if (c == 's') {
			first = 9;
		} else {
			// Also thrown for -1 at the end of the record.
			throw new JcampException("Illegal character '" + (char) c + "' in compressed data");
		}
		int value = first;
		// The digits after the first character extend it in base 10 before the sign is applied:
		// "j23" gives -123, and "V5" gives 45.
		while (isDigit(pos)) {
			value = value * 10 + (text.charAt(pos++) - '0');
		}
		return sign * value;
	}
}
