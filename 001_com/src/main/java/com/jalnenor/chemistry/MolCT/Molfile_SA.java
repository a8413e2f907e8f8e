/*
 * Turns each super atom of a molecule, meaning an atom with a negative atomic number, into real
 * atoms and bonds, and records per super atom what was added. expand scans the atoms and, for each
 * super atom it meets, stores its symbol, a reading vector and its connecting bond. It then calls
 * expandSuperAtom, which hands the rewrite to SuperAtoms.expand and logs the new atoms and bonds
 * by comparing counts before and after. All per-super-atom arrays share the index sa, given in the
 * order super atoms are met. The fixed-group helpers build their groups directly and place atoms
 * with repositionAtom, which reads the reading vector stored for the same sa.
 */
package com.jalnenor.chemistry.MolCT;

/*
Expands the super atoms of a molecule into their atoms and bonds.
For every super atom the name, a reading vector (from the neighbour
across the first bond to the super atom), the connecting bond and
lists of up to LIST_SIZE entries for the added atoms and bonds are kept.
The first entry of each list holds its length.
*/

public class Molfile_SA {

  /**
   * Slots per super atom in atomLists and bondLists; entry 0 of each slice is the count, so a
   * slice holds at most 15 further values.
   */
  public static final byte LIST_SIZE = 16;

  /**
   * Reading vector per super atom: its position minus that of the neighbour across its bond 0, or
   * zero in both components when it has no bonds.
   */
  protected int[] xVector = null;
  protected int[] yVector = null;
  /**
   * Uid of the first bond of each super atom, or 0 when it had none.
   */
  protected int[] cnctBonds = null;
  /**
   * Flat lists with LIST_SIZE entries per super atom, starting at sa * LIST_SIZE; for sa = 2 the
   * slice is indices 32 to 47.
   */
  protected int[] atomLists = null;
  protected int[] bondLists = null;
  protected String[] names = null;

  /**
   * nSA must be at least the number of negative-atomic-number atoms that expand will meet, since
   * every array is indexed by that running count.
   */
  public Molfile_SA(int nSA) {
    super();
    this.xVector = new int[nSA];
    this.yVector = new int[nSA];
    this.cnctBonds = new int[nSA];
    this.atomLists = new int[nSA * LIST_SIZE];
    this.bondLists = new int[nSA * LIST_SIZE];
    this.names = new String[nSA];
  }

  /**
   * Expands every super atom (negative atomic number) of the molecule.
   *
   * @param molecule the molecule whose super atoms are expanded
   * @param nSA the number of Super atoms (the length of the Super Atom Block)
   */
  public void expand(MolCT_t molecule, int nSA) throws MolfileException {
    int sa = 0;
    Atom_t atom = null;
    Atom_t ngbr = null;

    // The bound is re-read on every pass, so atoms appended by an expansion are scanned as well.
    for (int i = 0; i < molecule.getNumAtoms(); i++) {
      atom = molecule.getAtom(i);
      if (atom.atomic_no < 0) {
		  // Taken before expansion, which changes this atom's atomic number.
		  names[ sa ]= atom.getSymbol();

		  if( atom.getNumBonds() > 0 ) {
		      // compute reading vector
		    Bond_t bond= atom.getBond( 0 );
		    ngbr= bond.getNeighbor( atom );
		    // Example: a super atom at (10, 5) bonded to a neighbour at (4, 5) gives the vector
		    // (6, 0), pointing away from the neighbour.
		    xVector[ sa ]= atom.x - ngbr.x;
		    yVector[ sa ]= atom.y - ngbr.y;

		    cnctBonds[ sa ]= bond.uid;
		  }
		  else {
		    xVector[ sa ]= 0;
		    yVector[ sa ]= 0;
		    cnctBonds[ sa ]= 0;
		  }

		  expandSuperAtom(molecule, i, sa );
		  sa++;
      }
    }
  }

  /*
  * uses definition from the SuperAtoms block
  */
  private void expandSuperAtom(MolCT_t mol, int index, int sa_index) {
	// Counts taken before expansion; the added atoms are then read from index atoms onward, so the
	// differences afterwards are what SuperAtoms.expand appended.
	int atoms = mol.getNumAtoms();
	int bonds = mol.getNumBonds();
	SuperAtoms.expand(mol, index);
	int new_atoms = mol.getNumAtoms() - atoms;
	// The count includes the super atom itself, which stays in place and is listed first by its
	// 1-based number index + 1. Example: a three-atom definition reuses one atom and adds two,
	// giving count 3, then index + 1 and the two new uids; at most 14 added atoms fit the slice.
	atomLists[ sa_index * LIST_SIZE ]= new_atoms+1;
	atomLists[ sa_index * LIST_SIZE + 1]= index + 1;
	for( int i=0; i<new_atoms; i++ ) {
	  Atom_t new_atom = mol.getAtom(atoms+i);
	  atomLists[ sa_index * LIST_SIZE + i + 2]= new_atom.getUid();
	}
	int new_bonds = mol.getNumBonds() - bonds;
	bondLists[ sa_index * LIST_SIZE ]= new_bonds;
	for( int i=0; i<new_bonds; i++ ) {
	  // Bond numbers are 1-based positions, so with 5 bonds before and 2 added the entries are 6
	  // and 7.
	  bondLists[ sa_index * LIST_SIZE + i +1 ]= bonds + i+1;
	}
  }


  /**
   * Rebuilds the super atom at index a as nitrogen with two oxygens, each joined by a double bond
   * and placed one bond length away on either side of the reading vector. Each counter is bumped
   * before its add, so it equals the 1-based number of the atom or bond just added.
   */
  private void expandNitro(MolCT_t molecule, int a, int sa) {
    int atoms = molecule.getNumAtoms();
    atomLists[ sa * LIST_SIZE ]= 3;
    Atom_t atom= molecule.getAtom(a);
    atom.atomic_no= 7;
    atomLists[ sa * LIST_SIZE + 1 ]= a+1;
    atoms++;
    Atom_t oxy1= molecule.addAtom( 8, atom.x, atom.y, atom.z );
    repositionAtom( oxy1, 1.0, 1.0472, sa );
    atomLists[ sa * LIST_SIZE + 2 ]= atoms;
    atoms++;
    Atom_t oxy2= molecule.addAtom( 8, atom.x, atom.y, atom.z );
    repositionAtom( oxy2, 1.0, -1.0472, sa );
    atomLists[ sa * LIST_SIZE + 3 ]= atoms;

    int bonds = molecule.getNumBonds();
    bondLists[ sa * LIST_SIZE ]= 2;
    bonds++;
    Bond_t newBond= molecule.connectAtoms( atom, oxy1, (byte)2 );
    bondLists[ sa * LIST_SIZE + 1 ]= bonds;
    bonds++;
    newBond = molecule.connectAtoms( atom, oxy2, (byte)2 );
    bondLists[ sa * LIST_SIZE + 2 ]= bonds;
  }

  /**
   * Same layout as expandNitro, but with carbon at the centre, the oxygen angle offsets swapped in
   * sign and the second oxygen joined by a single bond.
   */
  private void expandAcid(MolCT_t molecule, int a, int sa) {
    int atoms = molecule.getNumAtoms();
    atomLists[ sa * LIST_SIZE ]= 3;
    Atom_t atom= molecule.getAtom(a);
    atom.atomic_no= 6;
    atomLists[ sa * LIST_SIZE + 1 ]= a+1;
    atoms++;
    Atom_t oxy1= molecule.addAtom( 8, atom.x, atom.y, atom.z );
    repositionAtom( oxy1, 1.0, -1.0472, sa );
    atomLists[ sa * LIST_SIZE + 2 ]= atoms;
    atoms++;
    Atom_t oxy2= molecule.addAtom( 8, atom.x, atom.y, atom.z );
    repositionAtom( oxy2, 1.0, 1.0472, sa );
    atomLists[ sa * LIST_SIZE + 3 ]= atoms;

    int bonds = molecule.getNumBonds();
    bondLists[ sa * LIST_SIZE ]= 2;
    bonds++;
    Bond_t newBond= molecule.connectAtoms( atom, oxy1, (byte)2 );
    bondLists[ sa * LIST_SIZE + 1 ]= bonds;
    bonds++;
    newBond = molecule.connectAtoms( atom, oxy2, (byte)1 );
    bondLists[ sa * LIST_SIZE + 2 ]= bonds;
  }

  /**
   * Builds a six-carbon ring from the super atom: five added atoms are placed at set multiples of
   * the bond length and angles around the reading vector, with c4 two bond lengths straight along
   * it. Six ring bonds follow, alternating type 2 and type 1, and each type 2 bond also gets
   * attribute 2.
   */
  private void expandPhenyl(MolCT_t molecule, int a, int sa) {
    int atoms = molecule.getNumAtoms();
    atomLists[ sa * LIST_SIZE ]= 6;
    Atom_t atom= molecule.getAtom(a);
    atom.atomic_no= 6;
    atomLists[ sa * LIST_SIZE + 1 ]= a+1;
    atoms++;
    Atom_t c2= molecule.addAtom( 6, atom.x, atom.y, atom.z );
    repositionAtom( c2, 1.0, 1.0472, sa );
    atomLists[ sa * LIST_SIZE + 2 ]= atoms;
    atoms++;
    Atom_t c3= molecule.addAtom( 6, atom.x, atom.y, atom.z );
    repositionAtom( c3, 1.7321, 0.5236, sa );
    atomLists[ sa * LIST_SIZE + 3 ]= atoms;
    atoms++;
    Atom_t c4= molecule.addAtom( 6, atom.x, atom.y, atom.z );
    repositionAtom( c4, 2, 0, sa );
    atomLists[ sa * LIST_SIZE + 4 ]= atoms;
    atoms++;
    Atom_t c3_= molecule.addAtom( 6, atom.x, atom.y, atom.z );
    repositionAtom( c3_, 1.7321, -0.5236, sa );
    atomLists[ sa * LIST_SIZE + 5 ]= atoms;
    atoms++;
    Atom_t c2_= molecule.addAtom( 6, atom.x, atom.y, atom.z );
    repositionAtom( c2_, 1.0, -1.0472, sa );
    atomLists[ sa * LIST_SIZE + 6 ]= atoms;


    int bonds = molecule.getNumBonds();
    bondLists[ sa * LIST_SIZE ]= 6;
    bonds++;
    Bond_t newBond= molecule.connectAtoms( atom, c2, (byte)2 );
    newBond.setAttr( (byte) 2 );
    bondLists[ sa * LIST_SIZE + 1 ]= bonds;
    bonds++;
    newBond = molecule.connectAtoms( c2, c3, (byte)1 );
    bondLists[ sa * LIST_SIZE + 2 ]= bonds;
    bonds++;
    newBond = molecule.connectAtoms( c3, c4, (byte)2 );
    newBond.setAttr( (byte) 2 );
    bondLists[ sa * LIST_SIZE + 3 ]= bonds;
    bonds++;
    newBond = molecule.connectAtoms( c4, c3_, (byte)1 );
    bondLists[ sa * LIST_SIZE + 4 ]= bonds;
    bonds++;
    newBond = molecule.connectAtoms( c3_, c2_, (byte)2 );
    newBond.setAttr( (byte) 2 );
    bondLists[ sa * LIST_SIZE + 5 ]= bonds;
    bonds++;
    newBond = molecule.connectAtoms( c2_, atom, (byte)1 );
    bondLists[ sa * LIST_SIZE + 6 ]= bonds;
  }

  /**
   * Same as expandNitro, with sulfur at the centre.
   */
  private void expandSulfoxyd(MolCT_t molecule, int a, int sa) {
    int atoms = molecule.getNumAtoms();
    atomLists[ sa * LIST_SIZE ]= 3;
    Atom_t atom= molecule.getAtom(a);
    atom.atomic_no= 16;
    atomLists[ sa * LIST_SIZE + 1 ]= a+1;
    atoms++;
    Atom_t oxy1= molecule.addAtom( 8, atom.x, atom.y, atom.z );
    repositionAtom( oxy1, 1.0, 1.0472, sa );
    atomLists[ sa * LIST_SIZE + 2 ]= atoms;
    atoms++;
    Atom_t oxy2= molecule.addAtom( 8, atom.x, atom.y, atom.z );
    repositionAtom( oxy2, 1.0, -1.0472, sa );
    atomLists[ sa * LIST_SIZE + 3 ]= atoms;

    int bonds = molecule.getNumBonds();
    bondLists[ sa * LIST_SIZE ]= 2;
    bonds++;
    Bond_t newBond= molecule.connectAtoms( atom, oxy1, (byte)2 );
    bondLists[ sa * LIST_SIZE + 1 ]= bonds;
    bonds++;
    newBond = molecule.connectAtoms( atom, oxy2, (byte)2 );
    bondLists[ sa * LIST_SIZE + 2 ]= bonds;
  }

  /**
   * Turns the super atom into carbon, with one added nitrogen joined by a type 3 bond.
   */
  private void expandCyanid(MolCT_t molecule, int a, int sa) {
    int atoms = molecule.getNumAtoms();
    atomLists[ sa * LIST_SIZE ]= 2;
    Atom_t atom= molecule.getAtom(a);
    atom.atomic_no= 6;
    atomLists[ sa * LIST_SIZE + 1 ]= a+1;
    atoms++;
    Atom_t nb1= molecule.addAtom( 7, atom.x, atom.y, atom.z );
    repositionAtom( nb1, 1.0, 1.0472, sa );
    atomLists[ sa * LIST_SIZE + 2 ]= atoms;

    int bonds = molecule.getNumBonds();
    bondLists[ sa * LIST_SIZE ]= 1;
    bonds++;
    molecule.connectAtoms( atom, nb1, (byte)3 );
    bondLists[ sa * LIST_SIZE + 1 ]= bonds;
  }

  /**
   * Turns the super atom into carbon, with one added oxygen joined by a type 2 bond.
   */
  private void expandAldehyd(MolCT_t molecule, int a, int sa) {
    int atoms = molecule.getNumAtoms();
    atomLists[ sa * LIST_SIZE ]= 2;
    Atom_t atom= molecule.getAtom(a);
    atom.atomic_no= 6;
    atomLists[ sa * LIST_SIZE + 1 ]= a+1;
    atoms++;
    Atom_t nb1= molecule.addAtom( 8, atom.x, atom.y, atom.z );
    repositionAtom( nb1, 1.0, 1.0472, sa );
    atomLists[ sa * LIST_SIZE + 2 ]= atoms;

    int bonds = molecule.getNumBonds();
    bondLists[ sa * LIST_SIZE ]= 1;
    bonds++;
    molecule.connectAtoms( atom, nb1, (byte)2 );
    bondLists[ sa * LIST_SIZE + 1 ]= bonds;
  }

  // moves the atom by r bond lengths at angle a relative to the reading vector
  private void repositionAtom( Atom_t atom, double r, double a, int sa ) {
    // Direction of the reading vector: asin gives an angle between -pi/2 and pi/2, and for vectors
    // pointing left it is mirrored to pi minus that angle; (-3, 0) gives 0, then pi.
    double quotient= yVector[ sa ] /
                     Math.sqrt( yVector[ sa ] * yVector[ sa ]  +
                                xVector[ sa ] * xVector[ sa ] );

    double alpha= Math.asin( quotient );

    if( xVector[ sa ] < 0 )
      alpha= Math.PI - alpha;

    // The offset a, in radians, is added to that direction, and the distance is r bond lengths.
    double radius= MolCT_t.GETBONDLENGTH();

    alpha= alpha + a;
    radius= radius * r;

    double dx= radius * Math.cos( alpha );
    double dy= radius * Math.sin( alpha );

    // Shifts are truncated to int. With vector (6, 0), r = 2 and a = 0, the atom moves two bond
    // lengths along x.
    atom.x += (int) dx;
    atom.y += (int) dy;
  }


}
