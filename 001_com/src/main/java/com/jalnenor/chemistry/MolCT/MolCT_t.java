package com.jalnenor.chemistry.MolCT;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Atoms and bonds are kept in vectors whose 1-based positions are their uids. Deletions renumber
 * both lists to keep that.
 */
public class MolCT_t {
    private Vector<Atom_t> atoms;
    private Vector<Bond_t> bonds;
    /**
     * Not part of the molecule's data; deepClone does not copy it.
     */
    public transient String comment = "";

    // Philosophy Behind This
    // We keep track of certain properties of the molecule (such as MW and MF),
    // but this is actually quite costly. Each time the molecule changes we
    // simply flip a bit (recompute). Then, if an application asks for the mol
    // form or mol weight, we call the *expensive* function that recomputes
    // these values. This saves recomputing them twice or three times when an
    // application deletes one atom or bond, calls the mol form expensive
    // function, adds an atom and then calls the expensive fn, etc.

    // NOTE: Do not use this as any kind of unique id, because UIDs
    // change as you add and delete atoms/bonds!
    private static final int BOND_LENGTH = 40;
    private transient String mol_form;
    private transient double mol_wght;
    private transient int mol_nwght;

    private transient boolean recompute = true;
    private transient Vector<String> info_vector = null;

    private transient CycleManager cycle_manager;

    private static int blm = 100;

    /**
     * 40 * 100 = 4000 coordinate units.
     */
    public static int GETBONDLENGTH() {
	return BOND_LENGTH * blm;
    }

    /**
     * Only stored, cloned and written by toCompactString; nothing here scales coordinates by it.
     */
    private double bond_factor;
    private String srcData; // Use it to hold the original file

    // The following settings define the snapping of dragged atoms
    private static final int ATOM_DELTA = 100;
    /**
     * Compared against a squared distance in bondAt, giving a pick radius just under 10 units.
     */
    private static final int BOND_DELTA = 100;

    public MolCT_t() {
	atoms = new Vector<Atom_t>(10, 10);
	bonds = new Vector<Bond_t>(10, 10);
    	bond_factor = 1.0;
	recompute = true;
	srcData = null;
    }

    public void setRecompute() {
	recompute = true;
    }

    public void setBondFactor(double bf) {
	bond_factor = bf;
    }

    public double getBondFactor() {
	return bond_factor;
    }

    public void setSrcData(String srcData) {
	this.srcData = srcData;
    }

    public String getSrcData() {
	return srcData;
    }

    public void setTextInfo(String info) {
	if (info == null) {
	    info_vector = null;
	} else {
	    info_vector = new Vector<String>(3);
	    info_vector.addElement(info);
	}
    }

    public void addTextInfo(String info) {
	if (info == null) {
	    return;
	}
	if (info_vector == null) {
	    info_vector = new Vector<String>(3);
	}
	info_vector.addElement(info);
    }

    /**
     * Returns null for an index past the end.
     */
    public String getTextInfo(int i) {
	try {
	    return info_vector.elementAt(i);
	} catch (ArrayIndexOutOfBoundsException e) {
	    return null;
	}
    }

    public int getNumInfoLines() {
	if (info_vector == null) {
	    return 0;
	} else {
	    return info_vector.size();
	}
    }

    /**
     * Compares atoms and bonds position by position, so the same structure stored in a different
     * order is not the same.
     */
    public boolean isSame(Object o, boolean connectivityOnly) {
	if (!(o instanceof MolCT_t)) {
	    return false;
	}
	if (o == this) {
	    return true;
	}
	MolCT_t m = (MolCT_t) o;
	if (getNumAtoms() != m.getNumAtoms()) {
	    return false;
	}
	if (getNumBonds() != m.getNumBonds()) {
	    return false;
	}
	for (int i = 0; i < getNumAtoms(); ++i) {
	    if (!getAtom(i).isSame(m.getAtom(i), connectivityOnly)) {
		return false;
	    }
	}
	for (int i = 0; i < getNumBonds(); ++i) {
	    if (!getBond(i).isSame(m.getBond(i), connectivityOnly)) {
		return false;
	    }
	}
	return true;
    }

    public MolCT_t deepClone(boolean copy_labels) {
	MolCT_t new_ct = new MolCT_t();
	new_ct.setBondFactor(getBondFactor());
	// Create the new molCT with a copy of all the data
	Atom_t node[] = new Atom_t[getNumAtoms() + 1];
	for (int i = 0; i < getNumAtoms(); ++i) {
	    Atom_t atom = getAtom(i);
	    Atom_t new_atom = new_ct.addAtom(atom, copy_labels); // copies
								 // everything
								 // except
								 // the uid
	    new_atom.setUid(atom.getUid()); // IMPORTANT!!!!
	    // node is indexed by uid, so it has n + 1 slots and slot 0 is unused; every uid must lie
	    // in 1..n.
	    node[atom.uid] = new_atom;
	}
	for (int i = 0; i < getNumBonds(); ++i) {
	    Bond_t bond = getBond(i);
	    short uid1 = bond.getAtom1().uid;
	    short uid2 = bond.getAtom2().uid;
	    Bond_t new_bond = new_ct.connectAtoms(node[uid1], node[uid2], bond
		    .getType());
	    new_bond.setAttr(bond.getAttr());
	    new_bond.setSelected(bond.isSelected());
	}
	new_ct.srcData = getSrcData();
	return new_ct;
    }

    public Atom_t addAtom(Atom_t atom, boolean copy_label) {
	// atom 'atom' does not have to be in current MolCT: used as template
	Atom_t new_atom = addAtom(atom.atomic_no, atom.getX(), atom.getY(),
		atom.getZ());
	new_atom.setSelected(atom.isSelected());
	new_atom.setIsotopeD(atom.getIsotopeD());
	new_atom.setCharge(atom.getCharge());
	new_atom.setStereo(atom.getStereo());
	new_atom.setRadical(atom.getRadical());
	if (copy_label) {
	    new_atom.label = atom.label;
	}
	new_atom.atc_manager = (atom.atc_manager ==null ? null : (AtcManagerInterface) atom.atc_manager.clone());
	return new_atom;
    }

    public Atom_t addAtom(String symbol, int x, int y, int z) {
	Atom_t atom = addAtom(6, x, y, z);
	atom.setSymbol(symbol);
	return atom;
    }

    public Atom_t addAtom(String symbol, int x, int y, int z, short uid) {
	Atom_t atom = addAtom(6, x, y, z, uid);
	atom.setSymbol(symbol);
	return atom;
    }

    public Atom_t addAtom(int at_no, int x, int y, int z) {
	// uid is the 1-based position, so the third atom added gets uid 3.
	return addAtom(at_no, x, y, z, (short) (atoms.size() + 1));
    }

    // Call me one way to add an atom
    public Atom_t addAtom(int at_no, int x, int y, int z, short uid) {
	Atom_t a = new Atom_t(this, at_no, x, y, z);
	atoms.addElement(a);
	a.setUid(uid);
	recompute = true;
	return a;
    }

    // Call me the other way to add an atom
    public Atom_t addAtom(short at_no) {
	return addAtom(at_no, 0, 0, 0);
    }

    public Atom_t addAtom(short at_no, short uid) {
	return addAtom(at_no, 0, 0, 0, uid);
    }

    // return false if atom 'a' is not part of this molecule
    public boolean deleteAtom(Atom_t a) {
	// Remove bonds attached to a
	if (!atoms.removeElement(a)) {
	    return false;
	}
	// Walks the bonds from the end because deleteBond removes each one from a.bonds. Afterwards
	// the remaining atoms are renumbered, so uid stays index + 1, which getAtom(uid - 1) and the
	// compact string format depend on.
	for (int i = a.bonds.size(); i > 0; --i) {
	    Bond_t b = a.getBond(i - 1);
	    Atom_t atmp = b.getNeighbor(a);
	    deleteBond(a, atmp, b);
	}
	// Fix AtomS uids
	for (int i = 0; i < atoms.size(); ++i) {
	    (getAtom(i)).setUid((short) (i + 1));
	}
	recompute = true; // just in case
	return true;
    }

    public Bond_t connectAtoms(Atom_t atom1, Atom_t atom2, byte bond_type) {
	byte btype = bond_type;
	byte battr = 1;
	// Types 7 and 6 are stored as a single bond with attribute 5 or 4. Every other type keeps
	// attribute 1.
	if (bond_type == 7) {
	    btype = 1;
	    battr = 5;
	} else if (bond_type == 6) {
	    btype = 1;
	    battr = 4;
	}
	return connectAtoms(atom1, atom2, btype, battr);
    }

    public Bond_t connectAtoms(short uid1, short uid2, byte btype, byte battr) {
	// This is like an append command ( overwrites any bonds)
	Atom_t atom1 = getAtom(uid1 - 1);
	Atom_t atom2 = getAtom(uid2 - 1);
	return connectAtoms(atom1, atom2, btype, battr);
    }

    // Otherwise, connect a bond of the specified type to two atoms.
    // If the atoms are already connected, delete the old bond.
    public Bond_t connectAtoms(Atom_t atom1, Atom_t atom2, byte btype,
	    byte battr) {
	// Returns null for a self-bond. deepClone, addMolecule and mergeAtoms dereference the result,
	// so they need distinct atoms.
	if (atom1 == atom2) {
	    return null;
	}
	// Any earlier bond between the pair is replaced, never duplicated.
	Bond_t bond = deleteBond(atom1, atom2);
	if (bond != null) {
	    System.out.println("Warning: atoms already connected");
	}
	bond = new Bond_t(this, atom1, atom2, btype, battr);
	bonds.addElement(bond);
	// The new bond's uid is its 1-based position.
	bond.setUid((short) (bonds.size()));
	atom1.insertBond(bond);
	atom2.insertBond(bond);
	atom1.setRecompute();
	atom2.setRecompute();
	recompute = true;
	return bond;
    }

    // Add mol, which cannot be 'this'.
    public void addMolecule(MolCT_t mol2, boolean overlap) {

	Atom_t node2[] = new Atom_t[mol2.getNumAtoms() + 1];
	int shift = 0, corr_x = 0, corr_y = 0;
	// Drop selection
	setSelected(false);
	// Calculate the extension to current MolCT (on the right side)
	if (!overlap) {
	    // The added molecule goes two bond lengths right of the current extent, with its left edge
	    // and top aligned. With r1 at x 0, width 200, y 10 and r2 at x 50, y 30, an atom at (50,
	    // 30) moves to (8200, 10).
	    Rectangle r1 = getExtent(false), r2 = mol2.getExtent(false);
	    shift = r1.x + r1.width;
	    corr_x = r2.x;
	    corr_y = r2.y - r1.y;
	}
	// Add atoms of the second molecule
	for (int i = 0; i < mol2.getNumAtoms(); ++i) {
	    Atom_t atom2 = mol2.getAtom(i);
	    Atom_t new_atom2 = addAtom(atom2, true);
	    node2[atom2.uid] = new_atom2;
	}
	// Add bonds of the second molecule
	for (int i = 0; i < mol2.getNumBonds(); ++i) {
	    Bond_t bond2 = mol2.getBond(i);
	    short uid1 = bond2.getAtom1().uid;
	    short uid2 = bond2.getAtom2().uid;
	    Bond_t new_bond2 = connectAtoms(node2[uid1], node2[uid2], bond2
		    .getType());
	    new_bond2.setAttr(bond2.getAttr());
	    new_bond2.setSelected(bond2.isSelected());
	}
	if (overlap) {
	    return;
	}
	// Starts at 1 because slot 0 is unused. The selection was dropped above, so only the added
	// atoms end up selected.
	for (int i = 1; i < node2.length; ++i) {
	    Atom_t atom = node2[i];
	    atom.setSelected(true);
	    atom.setX(atom.getX() + shift - corr_x + 2 * GETBONDLENGTH());
	    atom.setY(atom.getY() - corr_y);
	}
    }

    public Bond_t getBond(Atom_t atom1, Atom_t atom2) {
	for (int i = 0; i < atom1.getNumBonds(); ++i) {
	    Bond_t bond = atom1.getBond(i);
	    if (bond.getNeighbor(atom1) == atom2) {
		return bond;
	    }
	}
	return null;
    }

    // return the deleted bond, or null if there was never a bond
    public Bond_t deleteBond(Atom_t atom1, Atom_t atom2) {
	return deleteBond(atom1, atom2, null);
    }

    public Bond_t deleteBond(Bond_t b) {
	if (b == null) {
	    return null;
	}
	return deleteBond(b.getAtom1(), b.getAtom2(), b);
    }

    public Bond_t deleteBond(Atom_t atom1, Atom_t atom2, Bond_t bond) {
	if (bond == null) {
	    bond = getBond(atom1, atom2);
	    if (bond == null) {
		return null;
	    }
	}
	bonds.removeElement(bond);
	atom1.removeBond(bond);
	atom2.removeBond(bond);
	atom1.setRecompute();
	atom2.setRecompute();
	// Keeps bond uids equal to index + 1 after removal.
	for (int i = 0; i < bonds.size(); ++i) {
	    getBond(i).setUid((short) (i + 1));
	}
	recompute = true;
	return bond;
    }

    // selected_only = false -> all atoms are moved
    public void setOffset(int x, int y, boolean selected_only) {
	for (int i = 0; i < getNumAtoms(); ++i) {
	    Atom_t atom = getAtom(i);
	    if (!selected_only || atom.isSelected()) {
		atom.x += x;
		atom.y += y;
	    }
	}
    }

    public final int getNumAtoms() {
	return atoms.size();
    }

    /**
     * Returns null for an out-of-range index. fromCompactString relies on this to skip bad uids.
     */
    public final Atom_t getAtom(int i) {
	try {
	    return atoms.elementAt(i);
	} catch (ArrayIndexOutOfBoundsException e) {
	    return null;
	}
    }

    public final int getNumBonds() {
	return bonds.size();
    }

    public final Bond_t getBond(int i) {
	try {
	    return bonds.elementAt(i);
	} catch (ArrayIndexOutOfBoundsException e) {
	    return null;
	}
    }

    public final int getNumSuperAtoms() {
	int i = 0, count = 0;
	for (; i < atoms.size(); ++i)
	    if (getAtom(i).atomic_no < 0)
		++count;
	return count;
    }

    public int getNumSelectedAtoms() {
	int i = 0, count = 0;
	for (; i < atoms.size(); ++i)
	    if (getAtom(i).isSelected())
		++count;
	return count;
    }

    // returns null if none found, (x, y) is the mouse position on the screen
    public Atom_t atomAt(int x, int y) {
	Atom_t atom;
	Atom_t min_atom = null;

	long delta, mindelta = Long.MAX_VALUE;
	int dx, dy;
	for (int i = 0; i < atoms.size(); ++i) {
	    atom = getAtom(i);
	    // Find radius away from cursor
	    // return closest one that is within some delta

	    dx = x - (atom.getX());
	    dy = y - (atom.getY());
	    delta = (long) dx * dx + (long) dy * dy;
	    // delta is a squared distance, so ATOM_DELTA = 100 picks atoms closer than 10 units.
	    if (delta < ATOM_DELTA && delta < mindelta) {
		mindelta = delta;
		min_atom = atom;
	    }
	}
	return min_atom;
    }

    public Bond_t bondAt(int x, int y) {
	Bond_t bond;
	Bond_t min_bond = null;

	double delta, mindelta = Double.MAX_VALUE, px, py, rx, ry, rnorm, pnorm, scprod;
	for (int i = 0; i < bonds.size(); ++i) {
	    bond = getBond(i);
	    rx = bond.getAtom2().getX() - bond.getAtom1().getX();
	    ry = bond.getAtom2().getY() - bond.getAtom1().getY();
	    px = x - bond.getAtom1().getX();
	    py = y - bond.getAtom1().getY();
	    rnorm = rx * rx + ry * ry;
	    pnorm = px * px + py * py;
	    scprod = px * rx + py * ry;
	    // Skips the bond when the cursor's projection falls outside the segment. If both ends
	    // share a position, rnorm is 0 and delta becomes NaN, which fails every comparison, so
	    // that bond is never picked.
	    if (scprod < 0. || scprod > rnorm)
		continue;
	    // Parallel component must be between 0 and rnorm
	    delta = pnorm - scprod * scprod / rnorm;
	    // Find squared distance from cursor to line passing thru bond
	    // return closest one that is within some delta (defined earlier)
	    if (delta < (double) BOND_DELTA && delta < mindelta) {
		mindelta = delta;
		min_bond = bond;
	    }
	}
	return min_bond;
    }

    // --------------------------------------------------
    // Routines for doing typical Molecular Stuff!
    //
    // Look for a particular atom, based on UID
    // Use this when the index might not correspond to UID
    public Atom_t findAtom(short uid) {
	for (int i = 0; i < getNumAtoms(); ++i) {
	    Atom_t a = getAtom(i);
	    if (a.getUid() == uid) {
		return a;
	    }
	}
	return null;
    }

    // Find closest (<atom>) Atom_t to <atom>
    public Atom_t findClosestAtom(Atom_t atom) {
	long dist2;
	long min_dist2 = Long.MAX_VALUE;
	Atom_t min_atom = null;
	for (int i = 0; i < getNumAtoms(); i++) {
	    Atom_t ta = getAtom(i);
	    if (ta != atom) {
		int deltax = ta.getX() - atom.getX();
		int deltay = ta.getY() - atom.getY();
		dist2 = (long) deltax * deltax + (long) deltay * deltay;
		if (dist2 < min_dist2) {
		    min_dist2 = dist2;
		    min_atom = ta;
		}
	    }
	}
	return min_atom;
    }

    // Merges each selected atom, moved by the offset, into an unselected atom
    // at that position
    public int mergeMovedAtoms(int offset_x, int offset_y) {
	Atom_t atom, atom2;
	int count = 0;
	// Walks from the end because a merge deletes the atom at i - 1 and renumbers the atoms, and
	// only later positions shift.
	for (int i = getNumAtoms(); i > 0; i--) {
	    atom = getAtom(i - 1);
	    if (!atom.isSelected()) {
		continue;
	    }
	    // The target must be unselected, so moved atoms never merge into each other.
	    atom2 = atomAt(atom.getX() + offset_x, atom.getY() + offset_y);
	    if (atom2 == null || atom2.isSelected()) {
		continue;
	    }
	    mergeAtoms(atom2, atom);
	    count++;
	}
	return count;
    }

    // Transfer all bonds of @atom_m (merged) to @atom (surviving)
    private void mergeAtoms(Atom_t atom, Atom_t atom_m) {
	Atom_t atom_n; // atom bonded to merged atom
	Bond_t bond; // to be transferred to surviving atom
	Bond_t bond_n; // new bond connecting two atoms
	// connectAtoms only adds to the surviving atom's bond list, so indexing atom_m's list stays
	// valid. Bonds that would join the surviving atom to itself, or repeat a bond it already has,
	// are skipped.
	for (int i = 0; i < atom_m.getNumBonds(); i++) {
	    bond = atom_m.getBond(i);
	    atom_n = bond.getNeighbor(atom_m);
	    if (atom_n == atom || getBond(atom_n, atom) != null)
		continue;
	    // Keeps the neighbour on the same side, atom1 or atom2, as in the old bond.
	    bond_n = (bond.getAtom1() == atom_n ? connectAtoms(atom_n, atom,
		    bond.getType()) : connectAtoms(atom, atom_n, bond
		    .getType()));
	    bond_n.setAttr(bond.getAttr());
	}
	// Also removes the bonds of atom_m that were not transferred.
	deleteAtom(atom_m);
	recompute = true;
    }

    // get the bounding rectangle surrounding a molecule
    // set selected_only to 'true' to determine bounding box
    // based on selection. If no selection is present takes all
    // atoms/bonds into account.
    public Rectangle getExtent(boolean selected_only) {
	if (getNumAtoms() == 0) {
	    return new Rectangle(0, 0, 0, 0);
	} else {
	    int maxx = Integer.MIN_VALUE, minx = Integer.MAX_VALUE;
	    int maxy = Integer.MIN_VALUE, miny = Integer.MAX_VALUE;
	    // With nothing selected, all atoms are used even if selected_only is true.
	    if (getNumSelectedAtoms() == 0)
		selected_only = false;
	    for (int i = 0; i < getNumAtoms(); ++i) {
		Atom_t atom = getAtom(i);
		if (selected_only && !atom.isSelected()) {
		    continue;
		}
		if (atom.getX() > maxx) {
		    maxx = atom.getX();
		}
		if (atom.getX() < minx) {
		    minx = atom.getX();
		}
		if (atom.getY() > maxy) {
		    maxy = atom.getY();
		}
		if (atom.getY() < miny) {
		    miny = atom.getY();
		}
	    }
	    // Width and height are at least 1
	    return new Rectangle(minx, miny, Math.max(maxx - minx, 1), Math.max(
		    maxy - miny, 1));
	}
    }

    public Bond_t switchBondDirection(Bond_t b) {
	Bond_t c;
	Atom_t a1, a2;
	a1 = b.getAtom1();
	a2 = b.getAtom2();
	byte bt, ba;
	bt = b.getType();
	ba = b.getAttr();
	deleteBond(a1, a2, b);
	// Reversing the atom order is the whole effect. The new bond is appended, so its uid becomes
	// the bond count.
	c = connectAtoms(a2, a1, bt);
	c.setAttr(ba);
	return c;
    }

    public void mirrorX() {
	mirrorXorY(true);
    }

    public void mirrorY() {
	mirrorXorY(false);
    }

    private void mirrorXorY(boolean mirror_x) {
	Rectangle ext = getExtent(true);
	// mirror_x turns about the horizontal centre line, so it negates y and keeps x; with the
	// centre at 100, y = 80 becomes 120.
	int center = (mirror_x ? ext.y + ext.height / 2 : ext.x + ext.width / 2);
	int all_atoms = getNumAtoms(), slct_atoms = getNumSelectedAtoms();
	for (int i = 0; i < all_atoms; ++i) {
	    Atom_t atom = getAtom(i);
	    if (slct_atoms > 0 && !atom.selected) {
		continue;
	    }
	    if (mirror_x) {
		atom.y = 2 * center - atom.y;
	    } else {
		atom.x = 2 * center - atom.x;
	    }
	}
	for (int i = 0; i < getNumBonds(); ++i) {
	    Bond_t bond = getBond(i);
	    if (slct_atoms == 0
		    || (bond.getAtom1().selected && bond.getAtom2().selected)) {
		// A mirror reverses which side of a bond its neighbours lie on, and calcBondAttr picks 2
		// or 3 from that side, so the two values are swapped; a bond is changed only when both its
		// ends were moved.
		if (bond.getAttr() == 3) {
		    bond.setAttr((byte) 2);
		} else if (bond.getAttr() == 2) {
		    bond.setAttr((byte) 3);
		}
	    }
	}
    }

    // rotates coordinates by alpha degrees; with alpha == 0
    // rotates to minimize dimension in y
    public boolean rotate(double alpha) {
	double[] x = null;
	double[] y = null;
	Point mCtr = new Point();

	int used_atoms;
	int all_atoms = getNumAtoms(), slct_atoms = getNumSelectedAtoms();

	if (slct_atoms > 0) {
	    used_atoms = slct_atoms; // rotate only selected atoms
	} else {
	    used_atoms = all_atoms;
	}

	x = new double[used_atoms];
	y = new double[used_atoms];

	int i, j;
	for (i = 0, j = 0; i < all_atoms; ++i) {
	    Atom_t atom = getAtom(i);
	    if (slct_atoms > 0 && !atom.selected) {
		continue;
	    }
	    x[j] = atom.getX();
	    y[j] = atom.getY();
	    ++j;
	}
	// The center coordinates of the compound
	double xMax = getMax(x, used_atoms);
	mCtr.x = (int) Math.round((xMax + getMin(x, used_atoms)) / 2.);
	double yMax = getMax(y, used_atoms);
	mCtr.y = (int) Math.round((yMax + getMin(y, used_atoms)) / 2.);

	if (alpha != 0) {
	    alpha = alpha / 180. * Math.PI;
	} else {
	    // With alpha == 0, search in steps of 30 degrees for the
	    // orientation with the smallest height along y
	    double hyMin = yMax - getMin(y, used_atoms); // Initial height along
							    // y axis
	    double hy; // Height along y axis in consecutive rotations of 30
			// degrees
	    rotateCoordinates(x, y, mCtr, used_atoms, Math.PI / 180. * 30.);
	    hy = getMax(y, used_atoms) - getMin(y, used_atoms);
	    if (hy < hyMin) {
		hyMin = hy;
		alpha = Math.PI / 180. * 30.;
	    }
	    rotateCoordinates(x, y, mCtr, used_atoms, Math.PI / 180. * 30.);
	    hy = getMax(y, used_atoms) - getMin(y, used_atoms);
	    if (hy < hyMin) {
		hyMin = hy;
		alpha = Math.PI / 180. * 60.;
	    }
	    rotateCoordinates(x, y, mCtr, used_atoms, Math.PI / 180. * 30.);
	    hy = getMax(y, used_atoms) - getMin(y, used_atoms);
	    if (hy < hyMin) {
		hyMin = hy;
		alpha = Math.PI / 180. * 90.;
	    }
	    // The half turn takes the cumulative angle from 90 to 270, which is -90 degrees. Height
	    // along y does not change under a half turn, so the last two steps test 120 and 150
	    // degrees as -60 and -30.
	    rotateCoordinates(x, y, mCtr, used_atoms, Math.PI);
	    hy = getMax(y, used_atoms) - getMin(y, used_atoms);
	    if (hy < hyMin) {
		hyMin = hy;
		alpha = Math.PI / 180. * (-90);
	    }
	    rotateCoordinates(x, y, mCtr, used_atoms, Math.PI / 180. * 30.);
	    hy = getMax(y, used_atoms) - getMin(y, used_atoms);
	    if (hy < hyMin) {
		hyMin = hy;
		alpha = Math.PI / 180. * (-60);
	    }
	    rotateCoordinates(x, y, mCtr, used_atoms, Math.PI / 180. * 30.);
	    hy = getMax(y, used_atoms) - getMin(y, used_atoms);
	    if (hy < hyMin) {
		hyMin = hy;
		alpha = Math.PI / 180. * (-30);
	    }
	    // No step was lower than the starting height. Only the arrays were rotated, so the atoms
	    // keep their coordinates.
	    if (alpha == 0) {
		return false;
	    }
	    // the search left the coordinates rotated by -30 degrees
	    alpha += Math.PI / 180. * 30.;
	}
	// The arrays now sit at -30 degrees, so the rest of the turn is best + 30; a best of -60 needs
	// a further -30. A best of -30 gives 0, and the arrays already hold the result.
	if (alpha != 0) {
	    rotateCoordinates(x, y, mCtr, used_atoms, alpha);
	}
	for (i = 0, j = 0; i < all_atoms; ++i) {
	    Atom_t atom = getAtom(i);
	    if (slct_atoms > 0 && !atom.selected) {
		continue;
	    }
	    // make sure we get the same values from rotate;
	    atom.x = (int) Math.round(x[j]);
	    atom.y = (int) Math.round(y[j]);
	    ++j;
	}
	return true;
    }

    private void rotateCoordinates(double[] x, double[] y, Point c, int n,
	    double a) {
	double r, xd, yd, alpha;
	for (int i = 0; i < n; ++i) {
	    xd = x[i] - c.x;
	    yd = y[i] - c.y;
	    r = Math.sqrt(xd * xd + yd * yd);
	    if (r == 0)
		continue;
	    // asin only returns -90..90 degrees, so points left of the centre are moved into the other
	    // half of the circle; xd = -1, yd = 0 gives 180 degrees.
	    alpha = Math.asin(yd / r);
	    if (xd < 0 && yd >= 0) {
		alpha = Math.PI - alpha;
	    } else if (xd < 0 && yd < 0) {
		alpha = -Math.PI - alpha;
	    }
	    alpha += a;
	    x[i] = c.x + r * Math.cos(alpha);
	    y[i] = c.y + r * Math.sin(alpha);
	}
    }

    private double getMax(double[] a, int n) {
	// With n == 0 this returns -1e6. getMin then returns 1e6.
	double max = -1e6;
	for (int i = 0; i < n; ++i)
	    if (a[i] > max) {
		max = a[i];
	    }
	return max;
    }

    private double getMin(double[] a, int n) {
	double min = 1e6;
	for (int i = 0; i < n; ++i)
	    if (a[i] < min) {
		min = a[i];
	    }
	return min;
    }

    public void setSelected(boolean state) {

	for (int i = 0; i < getNumAtoms(); ++i) {
	    (getAtom(i)).setSelected(state);
	}
	for (int i = 0; i < getNumBonds(); ++i) {
	    (getBond(i)).setSelected(state);
	}
    }

    // ----------------------------------------------
    public short[] getElements() {
	// Indexed by atomic number. Slots 115 and 116 count D and T, and index 0 is never printed as
	// carbon or hydrogen.
	short[] table = new short[118];
	addElements(table);
	return table;
    }

    // Adds the element counts of this molecule to 'table'
    void addElements(short[] table) {
	for (int i = 0; i < getNumAtoms(); ++i) {
	    Atom_t atom = getAtom(i);
	    // A negative atomic number marks a super atom, whose elements are added from SuperAtoms.
	    if (atom.atomic_no < 0) { // Super Atom
		SuperAtoms.addElements(atom.atomic_no, table);
	    } else if (atom.atomic_no == 1) {
		// Special numbers to Deuterium and Tritium
		if (atom.getIsotopeD() == 1) {
		    // Deuterium
		    table[115]++;
		} else if (atom.getIsotopeD() == 2) {
		    // Tritium
		    table[116]++;
		} else {
		    table[atom.atomic_no]++;
		}
	    } else {
		table[atom.atomic_no]++;
	    }
	}
    }

    // computeMolecularFormula() is expensive.
    protected void computeMolecularFormula() {
	int i;
	int charge = 0;
	StringBuffer buffer = new StringBuffer(50);
	boolean valency_error = false;
	int k;
	ElementTable_t element_table = ElementTable_t.getTable();
	mol_wght = 0;
	mol_nwght = 0;

	short[] table = getElements(); // create and fill the array

	for (i = 0; i < getNumAtoms(); ++i) {
	    Atom_t atom = getAtom(i);
	    k = atom.getImplicitHydrogens();
	    if (k > 0) { // implicit H positive
		// Implicit hydrogens are counted with explicit H. A negative count only sets the error
		// flag.
		table[1] += k;
	    }
	    if (k < 0) { // implicit H negative
		valency_error = true;
	    }
	    charge += atom.getCharge();
	}

	// Print C first, then H, then the other elements by atomic number
	if (table[6] > 0) {
	    // C first, then H, then the rest by atomic number. Each entry ends in a space, so ethanol
	    // gives "C2 H6 O ".
	    buffer.append(element_table.getAtomicSymbol(6));
	    if (table[6] > 1)
		buffer.append(table[6]);
	    buffer.append(" ");
	    mol_wght += table[6]
		    * element_table.getAtomicWeight(6);
	    mol_nwght += table[6]
		    * element_table.getAtomicNWeight(6);
	}
	if (table[1] > 0) {
	    buffer.append(element_table.getAtomicSymbol(1));
	    if (table[1] > 1)
		buffer.append(table[1]);
	    buffer.append(" ");
	    mol_wght += table[1]
		    * element_table.getAtomicWeight(1);
	    mol_nwght += table[1]
		    * element_table.getAtomicNWeight(1);
	}
	for (i = 0; i < 118; ++i) {
	    if (i != 6 && i != 1
		    && table[i] != 0) {
		String symbol;
		// D and T use fixed masses instead of the element table.
		if (i == 115) {
		    symbol = "D";
		    mol_wght += table[i] * 2.014;
		    mol_nwght += table[i] * 2;
		} else if (i == 116) {
		    symbol = "T";
		    mol_wght += table[i] * 3.02;
		    mol_nwght += table[i] * 3;
		} else {
		    symbol = element_table.getAtomicSymbol(i);
		    mol_wght += table[i] * element_table.getAtomicWeight(i);
		    mol_nwght += table[i] * element_table.getAtomicNWeight(i);
		}
		buffer.append(symbol);
		if (table[i] > 1)
		    buffer.append(table[i]);
		buffer.append(" ");
	    }
	}
	// A charge of 1 prints only its sign; -2 appends "2-".
	if (charge != 0) {
	    if (Math.abs(charge) != 1)
		buffer.append(Math.abs(charge));
	    if (charge > 0) {
		buffer.append("+");
	    } else {
		buffer.append("-");
	    }
	}

	if (valency_error) {
	    buffer.append(" (VALENCY ERROR)");
	}
	mol_form = buffer.toString();
	// Cleared only here. Every atom or bond change sets it again, so the getters below recompute
	// at most once per change.
	recompute = false;
    }

    public String getMolecularFormula() {
	if (recompute)
	    computeMolecularFormula();
	return mol_form;
    }

    public double getMolecularWeight() {
	if (recompute)
	    computeMolecularFormula();
	return mol_wght;
    }

    public int getNominalMolecularWeight() {
	if (recompute)
	    computeMolecularFormula();
	return mol_nwght;
    }

    @Override
    public String toString() {
	StringBuffer rv = new StringBuffer(100);
	rv.append(atoms.size());
	rv.append(" ");
	rv.append(bonds.size());
	rv.append('\n');
	for (int i = 0; i < atoms.size(); ++i) {
	    Atom_t atom = getAtom(i);
	    rv.append(atom.uid + ": " + atom.toString());
	    rv.append('\n');
	}
	for (int i = 0; i < bonds.size(); ++i) {
	    Bond_t bond = getBond(i);
	    rv.append(bond.uid + ": " + bond.toString());
	    rv.append('\n');
	}
	return rv.toString();
    }

    // Normalize fragment in such a way, that the average bond length
    // becomes the standard bond length
    public void normalizeCt() {
	int num_bonds = getNumBonds();
	if (num_bonds == 0) {
	    return;
	}
	double sum = 0.;
	for (int i = 0; i < num_bonds; ++i) {
	    sum += calcBondLength(getBond(i));
	}
	double av_bond = sum / (double) num_bonds;
	// With an average bond length of 20, every coordinate is scaled by 4000 / 20 = 200.
	double scale_fac = (double) GETBONDLENGTH() / av_bond;
	for (int i = 0; i < getNumAtoms(); ++i) {
	    getAtom(i).scaleCoordinates(scale_fac);
	}
    }

    public static double calcBondLength(Bond_t bond) {
	return calcBondLength(bond.getAtom1(), bond.getAtom2());
    }

    public static double calcBondLength(Atom_t a1, Atom_t a2) {
	int dx = a1.getX() - a2.getX();
	int dy = a1.getY() - a2.getY();
	return Math.sqrt(dx * dx + dy * dy);
    }

    public CycleManager findRingAtoms() throws CycleManagerException {
	cycle_manager = new CycleManager(this);
	cycle_manager.findRingAtoms();
	return cycle_manager;
    }

    // Auxiliary output routines

    private String pct(short[] track) {
	StringBuffer buf = new StringBuffer("[");
	if (track != null) {
	    for (int i = 0; i < track.length; ++i) {
		buf.append(track[i]);
	    }
	}
	buf.append("]");
	return buf.toString();
    }

    private void solutionFound(int nindex, int cur_pos, int[] current_track) {
	System.out.print("\tRing found: nindex=" + nindex);
	for (int i = 0; i <= cur_pos; ++i) {
	    System.out.print(" " + current_track[i]);
	}
	System.out.println();
    }

    // Auxiliary routines

    public void calcAllDoubleBondAttributes() throws CycleManagerException {
	findRingAtoms();
	for (int i = 0; i < getNumBonds(); ++i) {
	    Bond_t bond = getBond(i);
	    if (bond.getType() == Bond_t.DOUBLE_BOND) {
		bond.setAttr(calcBondAttr(bond));
	    }
	}
    }

    public byte calcBondAttr(Bond_t bond) {

	// information(s) necessary to calculate attributes:
	int counter = 0;
	int sum_x = 0;
	int sum_y = 0;

	short[] ring = null;
	if (cycle_manager != null) {
	    // Ring search works on indices, which are uid - 1. Without a prior findRingAtoms,
	    // cycle_manager is null and every bond takes the non-ring path.
	    ring = cycle_manager.findBestRing(bond.getAtom1().getUid() - 1, bond
		    .getAtom2().getUid() - 1);
	}
	if (ring != null) { // Ring bond
	    counter = ring.length;
	    for (int i = 0; i < counter; ++i) {
		sum_x += getAtom(ring[i]).getX();
		sum_y += getAtom(ring[i]).getY();
	    }
	} else {
	    // If a non-carbon end atom has no other bonds, return 1.
	    // Else calculate average position of the neighbor substituents and
	    // choose the attribute from the side they lie on
	    for (int a = 0; a < 2; ++a) {
		Atom_t atom = (a == 0) ? bond.getAtom1() : bond.getAtom2();
		Atom_t atom_x = (a == 0) ? bond.getAtom2() : bond.getAtom1();
		// A non-carbon end with this as its only bond gives 1 straight away.
		if (atom.getNumBonds() == 1 && atom.getAtomicNo() != 6) {
		    return 1;
		}
		for (int i = 0; i < atom.getNumBonds(); ++i) {
		    Atom_t atom_n = atom.getBond(i).getNeighbor(atom);
		    if (atom_n == atom_x)
			continue;
		    if ((atom_n.getAtomicNo() < 0) || atom_n.getValency(0) > 1) {
			sum_x += atom_n.getX();
			sum_y += atom_n.getY();
			++counter;
		    }
		}
	    }
	    if (counter == 0) {
		return 1;
	    }
	}

	// Integer division, so the centroid is truncated toward zero.
	sum_x /= counter;
	sum_y /= counter;
	int a1x = bond.getAtom1().getX();
	int a1y = bond.getAtom1().getY();
	int a2x = bond.getAtom2().getX();
	int a2y = bond.getAtom2().getY();
	// Sign of the cross product of the bond direction with the centroid. With a1 at (0,0), a2 at
	// (10,0) and the centroid at (5,5), 10*5 - 0*5 = 50 > 0 gives 3. A centroid on the bond line
	// gives 1.
	int vc_prod = (a2x - a1x) * (sum_y - a1y) - (a2y - a1y) * (sum_x - a1x);
	return (vc_prod == 0 ? (byte) 1
		: (vc_prod < 0 ? (byte) 2 : (byte) 3));
    }

    // Hydrogens (isotope 1) with a single bond to a non-hydrogen atom
    // will be removed from the molecule.
    public void removeExplicitH() {
	// Walks from the end because deleteAtom removes the atom and renumbers the rest.
	for (int i = getNumAtoms() - 1; i >= 0; --i) {
	    Atom_t atom = getAtom(i);
	    if (atom.getAtomicNo() == 1
		    && atom.getIsotope() == 1 && atom.getNumBonds() == 1) {
		Bond_t bond = atom.getBond(0);
		Atom_t atom_n = bond.getNeighbor(atom);
		// Bare H-H hydrogens are kept.
		if (atom_n.getAtomicNo() != 1) {
		    deleteAtom(atom);
		}
	    }
	}
    }

    // --------------------------------------
    // Static Methods
    // --------------------------------------

	// converts a molCT into a compact string
	public static String toCompactString(MolCT_t mol)
	{

		// ISO and CHG values are written offset by 5, so a charge of -1 is written as 4.
		// fromCompactString subtracts the same base.
		final byte ISO_BASE = 5; // new base for ISO
		final byte CHG_BASE = 5; // new base for CHG

		boolean hasZcoord = false;

		// need at least one z component to set 2D/3D
		for (int i = 0; i < mol.getNumAtoms(); i++)
		{
			if (mol.getAtom(i).getZ() != 0)
			{
				hasZcoord = true; //yep, this mol is 3D
				break;
			}
		}

		// Begin converting molecule;
		// create a buffer
		StringBuffer buf = new StringBuffer();

		// append version info
		final int version = 2;
		// Header is version, atom count, bond count, 2 or 3 dimensions, then bond factor; for
		// example "2 3 2 2 1.0".
		buf.append(
			version + " " + mol.getNumAtoms() + " " + mol.getNumBonds() + " " + (hasZcoord ? 3 : 2));

		buf.append(" "+mol.getBondFactor() +  "\n"); 

		//ok, on to atoms
		for (int i = 0; i < mol.getNumAtoms(); ++i)
		{
			Atom_t atom = mol.getAtom(i);
			// Atomic numbers (negative for superatoms)
			buf.append(
				atom.getAtomicNo()
					+ " "
					+ atom.getX()
					+ " "
					+ atom.getY()
					+ (hasZcoord ? " " + atom.getZ() : "") // only output z if hasZcoord
					+ "\n");
		}

		//ok, on to bonds
		for (int i = 0; i < mol.getNumBonds(); ++i)
		{
			Bond_t bond = mol.getBond(i);

			Atom_t a1 = bond.atom1;
			buf.append(
				bond.getAtomUid1()
					+ " "
					+ bond.getAtomUid2()
					+ " "
					+ bond.getType()
					+ " "
					+ bond.getAttr()
					+ "\n");
		}

		// Add in other atom data.
		// Example:
		//
		//    ISO 2  1 6 3 8
		//    CHG 1  4 6
		//    STE 1  3 -4
		//
		//  Strings are appended only if data exists.

		StringBuffer iso = new StringBuffer();
		int num_iso = 0;
		StringBuffer chg = new StringBuffer();
		int num_chg = 0;
		StringBuffer rad = new StringBuffer();
		int num_rad = 0;
		StringBuffer ste = new StringBuffer();
		int num_ste = 0;
		// accumulate the atom data
		for (int i = 0; i < mol.getNumAtoms(); ++i)
		{
			Atom_t atom = mol.getAtom(i);
			if (atom.getIsotopeD() != 0)
			{
				// Extra records name atoms by uid. The reader resolves them as index uid - 1.
				iso.append(" " + atom.getUid() + " " + (ISO_BASE + atom.getIsotopeD()));
				num_iso++;
			}
			if (atom.getCharge() != 0)
			{
				chg.append(" " + atom.getUid() + " " + (CHG_BASE + atom.getCharge()));
				num_chg++;
			}
			if (atom.getRadical() != 0)
			{
				rad.append(" " + atom.getUid() + " " + atom.getRadical());
				num_rad++;
			}
			if (atom.getStereo() != 0)
			{
				ste.append(" " + atom.getUid() + " " + atom.getStereo());
				num_ste++;
			}
		}
		if (num_iso > 0)
		{
			buf.append("ISO " + num_iso + iso.toString() + "\n");
		}
		if (num_chg > 0)
		{
			buf.append("CHG " + num_chg + chg.toString() + "\n");
		}
		if (num_rad > 0)
		{
			buf.append("RAD " + num_rad + rad.toString() + "\n");
		}
		if (num_ste > 0)
		{
			buf.append("STE " + num_ste + ste.toString() + "\n");
		}
		return buf.toString();
	}

	// produces a molCT from a compact string
	// (compact strings are produced by toCompactString())
	public static MolCT_t fromCompactString(String str)
	{
		final byte ISO_BASE = 5; // used for ISO field
		final byte CHG_BASE = 5; // used for CHG field

		MolCT_t mol = new MolCT_t();
		StringTokenizer tok = new StringTokenizer(str);
		try
		{
			String version = tok.nextToken();
			int num_atoms = Integer.parseInt(tok.nextToken());
			int num_bonds = Integer.parseInt(tok.nextToken());
			int num_coord = Integer.parseInt(tok.nextToken());

			// Only version 2 carries the bond factor token. Version 1 keeps the default of 1.0.
			if (version.equals("2"))
			{
				mol.setBondFactor(Double.parseDouble(tok.nextToken()));
			}

			// For any other version the counts are consumed and an empty molecule is returned.
			if (!version.equals("1") && !version.equals("2"))
			{
				System.out.println("Unknown version " + version);
				return mol;
			}

			// Parse out atom tags
			for (int i = 0; i < num_atoms; ++i)
			{
				short atno = Short.parseShort(tok.nextToken());
				int x = Integer.parseInt(tok.nextToken());
				int y = Integer.parseInt(tok.nextToken());
				int z = 0;
				if ( num_coord == 3 )
				{
					z = Integer.parseInt(tok.nextToken());
				}
				mol.addAtom(atno, x, y, z);
			}

			// Parse out bond tags
			for (int i = 0; i < num_bonds; ++i)
			{
				short uid1 = Short.parseShort(tok.nextToken());
				short uid2 = Short.parseShort(tok.nextToken());
				byte btype = Byte.parseByte(tok.nextToken());
				byte battr = Byte.parseByte(tok.nextToken());

				Atom_t atom1 = mol.getAtom(uid1 - 1);
				Atom_t atom2 = mol.getAtom(uid2 - 1);
				// Bonds naming an atom outside 1..num_atoms are dropped, because getAtom returns
				// null there.
				if (atom1 != null && atom2 != null)
				{
					mol.connectAtoms(atom1, atom2, btype, battr);
				}
			}

			// Now, parse out the appended data, like CHG, ISO, RAD, STE...
			// This should be done last, since tags MUST exist independently
			// of other data, and might refer to uids in a different order!

			while (tok.hasMoreTokens())
			{
				// get the key
				String key = tok.nextToken();
				// get the number of data pairs
				int num_pairs = Integer.parseInt(tok.nextToken());
				// Pairs under an unknown key are read and ignored, so later records still parse.
				for (int i = 0; i < num_pairs; i++)
				{
					short uid = Short.parseShort(tok.nextToken());
					byte val = Byte.parseByte(tok.nextToken());

					// A pair with an unknown uid is skipped.
					Atom_t atom = mol.getAtom(uid - 1);
					if (atom != null)
					{
						if (key.equals("ISO"))
						{
							atom.setIsotopeD((byte) (val - ISO_BASE));
						}
						else if (key.equals("CHG"))
						{
							atom.setCharge((byte) (val - CHG_BASE));
						}
						else if (key.equals("RAD"))
						{
							atom.setRadical(val);
						}
						else if (key.equals("STE"))
						{
							atom.setStereo(val);
						}
					}
				}
			}
		}
		catch (NoSuchElementException e)
		{
			// Truncated input returns the atoms and bonds read so far. A malformed number throws
			// NumberFormatException, which is not caught here.
			System.out.println(str + "\n" + e);
			return mol;
		}
		while (tok.hasMoreTokens())
		{
			String word = tok.nextToken();
			System.out.println("word='" + word + "'");
		}
		return mol;
	}

    // find out how many of the given element
    // are in the given molecular formula.
    // There is a known weakness in this algorithm where
    // multi-letter symbols like Br or C can be confused (such as in Bromine)
    // Retuns 0 if element not found, else the number (assumed to follow)
    public static int extractElement(String molform, String element) {
	int index = 0;
	while (index != -1) {
	    index = molform.indexOf(element, index);
	    if (index >= 0) {
		// A symbol at the very end counts as 1. Only the first match is looked at, because every
		// match returns.
		if (molform.length() == index + 1) {
		    return 1;
		}
		// Steps over the second letter of a two-letter match, so "Cl3" searched for "Cl" gives 3.
		if (Character.isLowerCase(molform.charAt(index + 1))) {
		    ++index;
		}
		if ((Character.isDigit(molform.charAt(index + 1)))) {
		    return extractNumber(molform, index + 1);
		} else {
		    return 1;
		}
	    }
	}
	return 0;
    }

    // given a string (probably a molform) and an index,
    // parse the number that begins at index
    // Like 'atol'
    private static int extractNumber(String str, int index) {
	// Reads the run of digits starting at index. With no digit there, parseInt on the empty string
	// throws, and extractElement only calls it when a digit follows.
	int start = index;
	while (index < str.length() && Character.isDigit(str.charAt(index))) {
	    ++index;
	}
	String ss = str.substring(start, index);
	return Integer.parseInt(ss);
    }
}
