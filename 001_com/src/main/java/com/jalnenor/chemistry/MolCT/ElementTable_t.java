/*
 * Builds one shared table when the class loads and answers lookups by atomic number: symbol,
 * weights, valency states, how a charge shifts a valency, and an order by symbol. Each element's
 * valencies start from a group default and are then replaced by the VALENCIES list; pseudo-atoms
 * have no weight and no default state. Out-of-range numbers get placeholder answers instead of
 * exceptions.
 */
package com.jalnenor.chemistry.MolCT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The periodic table: symbol, average and nominal atomic weight and the valency states of each
 * element, indexed by atomic number (0 is the unknown atom "?"). 1..105 are the elements H..Db;
 * 106..114 hold the query pseudo-atoms that ChemstrcSearcher and the molecular formula use: A (any
 * atom but H) 106, X (halogen) 107, R 108, Z 109 and Ht (hetero atom) 113. MolCT_t counts D and T
 * in the slots 115 and 116 itself.
 */
public class ElementTable_t {

	/**
	 * Split on spaces, this holds 115 entries, so the valid atomic numbers are 0..114; the unnamed
	 * slots 110..112 and 114 hold "?".
	 */
	private static final String[] SYMBOLS = ("? H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn "
		+ "Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd "
		+ "Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf "
		+ "Es Fm Md No Lr Rf Db A X R Z ? ? ? Ht ?").split(" ");

	private static final int FIRST_PSEUDO = 106;

	private static final double[] WEIGHTS = {0, 1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998,
		20.180, 22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078, 44.956, 47.867, 50.942,
		51.996, 54.938, 55.845, 58.933, 58.693, 63.546, 65.38, 69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468,
		87.62, 88.906, 91.224, 92.906, 95.95, 98, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71, 121.76,
		127.60, 126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24, 145, 150.36, 151.96, 157.25, 158.93,
		162.50, 164.93, 167.26, 168.93, 173.05, 174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97,
		200.59, 204.38, 207.2, 208.98, 209, 210, 222, 223, 226, 227, 232.04, 231.04, 238.03, 237, 244, 243, 247, 247,
		251, 252, 257, 258, 259, 266, 267, 268};

	/** Mass number of the most abundant (or longest-lived) isotope. */
	private static final short[] NOMINAL = {0, 1, 4, 7, 9, 11, 12, 14, 16, 19, 20, 23, 24, 27, 28, 31, 32, 35, 40, 39,
		40, 45, 48, 51, 52, 55, 56, 59, 58, 63, 64, 69, 74, 75, 80, 79, 84, 85, 88, 89, 90, 93, 98, 98, 102, 103, 106,
		107, 114, 115, 120, 121, 130, 127, 132, 133, 138, 139, 140, 141, 142, 145, 152, 153, 158, 159, 164, 165, 166,
		169, 174, 175, 180, 181, 184, 187, 192, 193, 195, 197, 202, 205, 208, 209, 209, 210, 222, 223, 226, 227, 232,
		231, 238, 237, 244, 243, 247, 247, 251, 252, 257, 258, 259, 262, 267, 268};

	/**
	 * Valency states of the elements that have other states than their group's default. A
	 * pseudo-atom takes as many bonds as it has, so it gets no implicit hydrogens.
	 */
	private static final String VALENCIES = "H1 B3 C4 N3,5 O2 F1 Si4 P3,5 S2,4,6 Cl1,3,5,7 Ge4 As3,5 Se2,4,6 Br1,3,5,7 "
		+ "Sn2,4 Sb3,5 Te2,4,6 I1,3,5,7 Pb2,4 Bi3,5 Po2,4 At1 Al3 Ga3 In3,1 Tl1,3 Sc3 Ti4,3 V5,4,3 Cr3,2,6 Mn2,4,7 "
		+ "Fe2,3 Co2,3 Ni2,3 Cu1,2 Zn2 Y3 Zr4 Nb5,3 Mo6,4 Tc7 Ru3,4 Rh3 Pd2,4 Ag1 Cd2 Hf4 Ta5 W6,4 Re7,4 Os4,8 "
		+ "Ir3,4 Pt2,4 Au1,3 Hg1,2 U6,4 Th4 A1,2,3,4,5 X1,2,3,4,5 R1,2,3,4,5 Z1,2,3,4,5 Ht1,2,3,4,5";

	/**
	 * Must stay below the arrays it reads: static fields initialise in text order, so placed above
	 * SYMBOLS this constructor call would find SYMBOLS null.
	 */
	private static final ElementTable_t table = new ElementTable_t();

	private final byte[][] valencies = new byte[SYMBOLS.length][];
	private final int[] alphabetic = new int[SYMBOLS.length];

	private ElementTable_t() {
		for (int i = 1; i < SYMBOLS.length; i++) {
			// Pseudo-atoms start with no states, so getValency gives -1 for them unless VALENCIES
			// lists them.
			valencies[i] = (i < FIRST_PSEUDO) ? new byte[] {defaultValency(i)} : new byte[0];
		}
		valencies[0] = new byte[0];
		for (String entry : VALENCIES.split(" ")) {
			// Each entry splits into its digits and its letters. For example, "N3,5" gives the
			// states {3, 5} for atomic number 7, with 3 as the default state 0.
			String[] states = entry.replaceAll("[A-Za-z]", "").split(",");
			byte[] v = new byte[states.length];
			for (int k = 0; k < states.length; k++) {
				v[k] = Byte.parseByte(states[k]);
			}
			valencies[getAtomicNumber(entry.replaceAll("[0-9,]", ""))] = v;
		}
		// Hill order after C and H: 0 first, then the others by symbol.
		List<Integer> order = new ArrayList<>();
		for (int i = 1; i < SYMBOLS.length; i++) {
			order.add(i);
		}
		// List.sort is stable, and String order puts '?' before capitals and "A" before "Ac", so
		// the unnamed slots come right after 0 in index order, followed by the symbols in
		// alphabetical order.
		order.sort((a, b) -> SYMBOLS[a].compareTo(SYMBOLS[b]));
		order.add(0, 0);
		for (int i = 0; i < alphabetic.length; i++) {
			alphabetic[i] = order.get(i);
		}
	}

	/** Group default: the alkali and earth alkali metals 1 and 2, noble gases 0, other metals 3. */
	private static byte defaultValency(int z) {
		// Checks group 1, group 2 and the noble gases by atomic number; every other element, H
		// included, defaults to 3 until VALENCIES replaces it.
		if (Arrays.asList(3, 11, 19, 37, 55, 87).contains(z)) return 1;
		if (Arrays.asList(4, 12, 20, 38, 56, 88).contains(z)) return 2;
		if (Arrays.asList(2, 10, 18, 36, 54, 86).contains(z)) return 0;
		return 3;
	}

	public static ElementTable_t getTable() {
		return table;
	}

	private boolean valid(int atomicNo) {
		return atomicNo >= 0 && atomicNo < SYMBOLS.length;
	}

	/**
	 * @return the valency of the given state (0 = the default), or -1 when the element has no
	 *         more states
	 */
	public byte getValency(int atomicNo, int stateIdx) {
		// Callers can step stateIdx up from 0 until -1 comes back; an invalid atomic number gives
		// -1 at once.
		if (!valid(atomicNo) || stateIdx < 0 || stateIdx >= valencies[atomicNo].length) {
			return -1;
		}
		return valencies[atomicNo][stateIdx];
	}

	/**
	 * Change of a state's valency per positive charge: +1 for the electron-rich non-metals
	 * (N+ takes 4 bonds, O+ 3), 0 for the noble gases and pseudo-atoms, -1 for all others (C+ 3,
	 * B+ 2, Na+ 0).
	 */
	public byte getPositiveAdd(int atomicNo, int stateIdx) {
		// H and the transition metals have group 0 here and so shift by -1.
		int group = group(atomicNo);
		return (byte) (group >= 15 && group <= 17 ? 1 : group == 18 || atomicNo >= FIRST_PSEUDO ? 0 : -1);
	}

	/**
	 * Change of a state's valency per negative charge: +1 for group 13 (B- takes 4 bonds), 0 for
	 * the noble gases and pseudo-atoms, -1 for all others (C- 3, N- 2, O- 1, Cl- 0).
	 */
	public byte getNegativeAdd(int atomicNo, int stateIdx) {
		int group = group(atomicNo);
		return (byte) (group == 13 ? 1 : group == 18 || atomicNo >= FIRST_PSEUDO ? 0 : -1);
	}

	/** @return the group 13..18 of a main-group element, else 0 */
	private static int group(int z) {
		// Helium is the one main-group element outside the five six-element runs below.
		if (z == 2) {
			return 18;
		}
		for (int first : new int[] {5, 13, 31, 49, 81}) {
			// Each run starts at a group-13 element. For example, Cl (z=17) falls in the run from
			// 13 and gives 13+17-13=17. H, groups 1 and 2 and the transition metals return 0.
			if (z >= first && z < first + 6) {
				return 13 + z - first;
			}
		}
		return 0;
	}

	public short getAtomicNWeight(int atomicNo) {
		// Pseudo-atoms and numbers outside 0..105 weigh 0, and so does the unknown atom 0.
		return atomicNo >= 0 && atomicNo < FIRST_PSEUDO ? NOMINAL[atomicNo] : 0;
	}

	public double getAtomicWeight(int atomicNo) {
		return atomicNo >= 0 && atomicNo < FIRST_PSEUDO ? WEIGHTS[atomicNo] : 0;
	}

	public String getAtomicSymbol(int atomicNo) {
		return valid(atomicNo) ? SYMBOLS[atomicNo] : "?";
	}

	/** @return the atomic number of a symbol (exact case), or 0 if it is unknown */
	public short getAtomicNumber(String symbol) {
		for (short i = 1; i < SYMBOLS.length; i++) {
			// The "?" check keeps the unnamed slots from matching, so "?" gives 0. The search is
			// case-sensitive, so "CL" also gives 0.
			if (SYMBOLS[i].equals(symbol) && !symbol.equals("?")) {
				return i;
			}
		}
		return 0;
	}

	/** @return the atomic number at the given position of the Hill order after C and H */
	public int getAlphabetic(int index) {
		// An invalid index returns SYMBOLS.length, one past the last valid atomic number.
		return valid(index) ? alphabetic[index] : SYMBOLS.length;
	}
}
