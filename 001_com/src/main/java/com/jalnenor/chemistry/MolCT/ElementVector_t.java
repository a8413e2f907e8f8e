package com.jalnenor.chemistry.MolCT;

import com.jalnenor.lego.text.Convert;

/**
 * ElementVector_t holds the number of atoms for each of 115 atomic numbers.
 */
public class ElementVector_t {

	static private transient ElementTable_t e_tab = ElementTable_t.getTable();
	/**
	 * Indexed by atomic number, so an atom's atomic number must lie in 0..114.
	 */
	public short[] e = new short[115]; // 0..114
	// 1 = no molecule, no atoms or empty formula; 2 = unresolved element or misplaced lowercase/digit;
	// 3 = charge sign; 4 = zero count or bad character
	public short err = 0;

	public ElementVector_t() {
		for (int i = 0; i < 115; i++)
			e[i] = 0;
	}

	/**
	 * @param mol
	 */
	public ElementVector_t(MolCT_t mol) {
		int i;
		Atom_t atom;
		int count = 0;
		// For null, err = 1 and all counts stay 0.
		if (mol == null) {
			err = 1;
			return;
		}
		for (i = 0; i < 115; i++)
			e[i] = 0;
		for (i = 0; i < mol.getNumAtoms(); i++) {
			atom = mol.getAtom(i);
			e[atom.getAtomicNo()] += 1;
			count++;
		}
		if (count == 0)
			err = 1;
	}

	/**
	 * Constructs ElementVector_t from Molecular Formula (Hill ordered)
	 *
	 * @param formula the molecular formula of a molecule to be parsed
	 */
	public ElementVector_t(String formula) {
		char c;
		int il = 0;
		int i, l;
		boolean first_char = true;
		String num_str = "";
		String element = "";

		for (i = 0; i < 115; i++)
			e[i] = 0;
		l = formula.length();
		if (l < 1) {
			err = 1;
			return;
		}

		// When il reaches l, both are reset to 0, so the l == 0 test forces one final store of the
		// pending element. The following pass only re-reads charAt(0) as a start symbol and leaves
		// with il = 1 > l.
		while (il <= l) {
			// end of formula: one more pass to store the last element
			if (il == l) {
				l = 0;
				il = 0;
			}
			c = formula.charAt(il);

			// An uppercase letter begins a symbol. A pending symbol is stored first without
			// advancing, so the same letter is read again as the new start.
			if ((formula.charAt(il) > '@' && formula.charAt(il) < '[') || l == 0) {
				if (first_char) {
					first_char = false;
					element = Convert.char2str(c);
					il++;
				}

				else {
					// store the previous element; the current character is read again
					short e_byte = e_tab.getAtomicNumber(element);
					// A lookup result of 0 means the symbol is unknown.
					if (e_byte == 0) {
						err = 2;
						return;
					} else {
						// No digits means a count of 1. Repeated symbols accumulate, so "CH3CH3"
						// gives C2 H6.
						if (num_str.equals(""))
							e[e_byte] += 1;
						else {
							int n = Convert.str2int(num_str);
							// An explicit zero count such as "C0" is rejected.
							if (n == 0) {
								err = 4;
								return;
							} else
								e[e_byte] += n;
						}
						num_str = "";
						element = "";
					}
					first_char = true;
				}
				continue;
			} else if (formula.charAt(il) > '`' && formula.charAt(il) < '{') {
				if (first_char) {
					err = 2; // symbol can't start with lowercase
					return;
				} else {
					element = element + Convert.char2str(c);
				}
				il++;
				continue;
			} else if (formula.charAt(il) > '/' && formula.charAt(il) < ':') {
				if (first_char) {
					err = 2;
					return;
				} else {
					num_str = num_str + Convert.char2str(c);
				}
				il++;
				continue;
			} else if (formula.charAt(il) == '+' || formula.charAt(il) == '-') {
				err = 3;
				return;
			} // skip spaces
			else if (formula.charAt(il) == ' ') {
				il++;
				continue;
			} // bad character
			else {
				err = 4;
				return;
			}
		} // end while()
	}

	public int getNumber(int i) {
		return e[i];
	}

	/**
	 * Returns ElementTable_t standard symbol for atomic number
	 *
	 * @param i atomic number
	 */
	public String getSymbol(int i) {
		return e_tab.getAtomicSymbol(i);
	}

	public byte getDefaultValency(int i) {
		byte val = e_tab.getValency(i, 0);
		return val;
	}

	/**
	 * Return molecular formula (Hill order)
	 */
	@Override
	public String toString() {
		return toString(true, false);
	}

	public String toString(boolean with_space, boolean ass_type) {
		StringBuffer mol_form = new StringBuffer("");
		// With ass_type false a count of 1 is omitted ("C"); with ass_type true it is written
		// ("C1").
		int border = ass_type ? 0 : 1;

		// Carbon, then hydrogen, then the rest in the table's alphabetical order. Example: C2, H6,
		// O1 gives "C2 H6 O " with spaces, trailing space included.
		mol_form.append(writeSymbol(6, border, with_space));
		mol_form.append(writeSymbol(1, border, with_space));

		for (int i = 0; i < 115; i++) {
			int at_num = e_tab.getAlphabetic(i);
			// getAlphabetic may yield values beyond the array, hence the < 115 check.
			if (at_num != 1 && at_num != 6 && at_num < 115) {
				if (e[at_num] != 0)
					mol_form.append(writeSymbol(at_num, border, with_space));
			}
		}
		return mol_form.toString();
	}

	private String writeSymbol(int i, int border, boolean with_space) {
		return writeSymbol(i, border, with_space, 0);
	}

	/**
	 * corr is subtracted from the stored count first. For example, e[1] = 4 with corr = 1 writes
	 * "H3"; a result of 0 or less writes nothing.
	 */
	public String writeSymbol(int i, int border, boolean with_space, int corr) {
		if ((e[i] - corr) <= 0)
			return "";
		String sym = e_tab.getAtomicSymbol(i);
		if ((e[i] - corr) > border)
			sym += (e[i] - corr);
		if (with_space)
			sym += " ";
		return sym;
	}

	/**
	 * True if both ElementVectors are equal.
	 *
	 * @param ev ElementVector to be compared
	 */
	public boolean equals(ElementVector_t ev) {
		int i;
		for (i = 0; i < 115; i++)
			if (e[i] != ev.e[i])
				return false;
		return true;
	}

	/**
	 * Returns true if any element from ElementVector exceeds respective
	 * element from ev.
	 *
	 * @param ev ElementVector to be compared
	 */
	public boolean exceeds(ElementVector_t ev) {
		// Only atomic numbers 0..105 are compared.
		for (int i = 0; i < 106; i++)
			if (e[i] > ev.e[i])
				return true;
		return false;
	}

	/**
	 * DBE calculation for odd-even. If radical = true.
	 */
	public boolean isRadical() {
		int dbe = 2;
		// Elements whose first valency is -1 are left out.
		for (int i = 0; i < 115; i++) {
			if (e[i] > 0 && e_tab.getValency(i, 0) > -1)
				dbe += e[i] * (e_tab.getValency(i, 0) - 2);
		}
		// An odd sum means a radical. Example: with valencies 4 and 1, CH3 gives 2 + 2 - 3 = 1.
		boolean radical = ((dbe / 2) * 2 != dbe);
		return radical;
	}

	/**
	 * Returns the number of atoms in the molecular formula.
	 */
	public int getNumAtoms() {
		int atoms = 0;
		for (int i = 0; i < 115; i++) {
			atoms += e[i];
		}
		return atoms;
	}

	/**
	 * Calculates Minimum DBE. Methane = 0
	 */
	public int getMinDBE() { // Methane = 0
		int dbe = 2;
		for (int i = 0; i < 115; i++) {
			if (e[i] > 0 && e_tab.getValency(i, 0) > -1)
				dbe += e[i] * (e_tab.getValency(i, 0) - 2);
		}
		// Example: with valencies 4 and 1, C6H6 gives (2 + 12 - 6) / 2 = 4. Integer division
		// truncates an odd sum.
		return dbe / 2;
	}

	/**
	 * Calculates Maximum DBE. Methane = 0
	 */
	public int getMaxDBE() { // Methane = 0
		int j, dbe = 2;
		int dbe_j = 0;
		for (int i = 0; i < 115; i++) {
			j = 0;
			if (e[i] > 0 && e_tab.getValency(i, 0) > -1) {
				// take the last listed valency
				while (e_tab.getValency(i, j) > -1) {
					dbe_j = e_tab.getValency(i, j);
					j++;
				}
				// halogens count as monovalent
				if (i == 9 || i == 17 || i == 35 || i == 53)
					dbe_j = 1;
				dbe += e[i] * (dbe_j - 2);
			}
		}
		return dbe / 2;
	}
}
