/*
 * Holds one bond between two Atom_t objects: a type code, a drawing attribute, a selection flag
 * and a uid. getValencyCount turns the type into tenths of a valence unit, which Atom_t sums and
 * divides by 10 when it computes explicit valency and implicit hydrogens. Only setType marks the
 * atoms for hydrogen recomputation.
 */
package com.jalnenor.chemistry.MolCT;

public class Bond_t
{
  //  types

  public final static byte  INVISIBLE_BOND  =  0; 
  public final static byte  SINGLE_BOND     =  1;
  public final static byte  DOUBLE_BOND     =  2;
  public final static byte  TRIPLE_BOND     =  3;
  public final static byte  QUADRUPLE_BOND  =  4;
  public final static byte  AROMATIC_BOND   =  5; 	// 1.5
  public final static byte  STEREOUP_BOND   =  6; 
  public final static byte  STEREODOWN_BOND =  7; 
  public final static byte  STEREOEITHER_BOND = 8; 
  public final static byte  COORDINATIVE_BOND = 9;
  public final static byte  COMPLEX_BOND    = 10;

  public final static byte  PI_BOND         = 11;	// resonance structs
  public final static byte  HALF_BOND       = 12;	// a reactivity bond
  public final static byte  IONIC_BOND      = 13;	
  public final static byte  QUERY_BOND      = 14;	// query or any bond
  public final static byte  ANY_BOND      = 15;	// any bond

  // attributes  

  public final static byte  NORMAL_BOND    =  1;
  /**
   * Shares the value 1 with NORMAL_BOND, so the two cannot be told apart once stored, and both
   * print as 'M'.
   */
  public final static byte  MIDDLE_BOND    =  1;	// alias
  public final static byte  LEFT_BOND      =  2;
  public final static byte  RIGHT_BOND     =  3;
  public final static byte  WEDGE_UP       =  4;
  public final static byte  WEDGE_DOWN     =  5;
  public final static byte  UNSPEC_BOND    =  6;


  protected Atom_t atom1;
  protected Atom_t atom2; 
  protected byte bond_type;		// see types above
  protected byte bond_attr; 		// see attributes above
  protected boolean selected;

  protected short uid;

  private MolCT_t parent;

  //*//////////////////////////////////////////////////////////////////////////
  //
  //  Constructor
  //
  ///////////////////////////////////////////////////////////////////////////

  Bond_t (MolCT_t parent, Atom_t atom1, Atom_t atom2, byte bond_type)
    { 
      // Only references are stored; neither atom's bond list is changed here.
      this.parent = parent;
      this.atom1 = atom1;
      this.atom2 = atom2;
      this.bond_type = bond_type;
      this.bond_attr = NORMAL_BOND; 
      this.selected = false;
    } 


  Bond_t (MolCT_t parent, Atom_t atom1, Atom_t atom2, byte btype, byte battr)
    { 
        this.parent = parent;
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.bond_type = btype;
        this.bond_attr = battr;
        this.selected = false;
    } 


 /**
  * The table is indexed by type code, so a type outside 0..15 makes the lookup throw. For example,
  * an atom with a double and an aromatic bond gets 20 + 15 = 35, which Atom_t turns into 3 by
  * integer division. A lone aromatic bond gets 15 plus Atom_t's extra 5, giving 2.
  */
 int getValencyCount ()
    {
        byte [] count = {
        0, 10, 20, 30, 40, 15, 10, 10, 10, 0, 0, 0, 5, 0, 0, 10 };      
      return count[getType()];
    }


  /**
   * A connectivity-only comparison checks just the type. A strict comparison also needs the same
   * attribute, selection and endpoint uids in the same order, so a bond stored as 3-7 differs from
   * one stored as 7-3.
   */
  boolean isSame (Object o, boolean connectivityOnly)
  {
      if ( o == this) {
          return true;
      }
      if (! (o instanceof Bond_t) ) {
          return false;
      }
      Bond_t b = (Bond_t ) o;
      if ( bond_type != b.bond_type) {
          return false;
      }
      if (! connectivityOnly ) {
          if (bond_attr != b.bond_attr) {
              return false;
          }
          if (selected != b.selected) {
              return false;
          }
          if (atom1.getUid() != b.atom1.getUid() ) {
              return false;
          }
          if (atom2.getUid() != b.atom2.getUid() ) {
              return false;
          }
      }
      return true;
  }

  //*//////////////////////////////////////////////////////////////////////////
  //
  //  set methods
  //
  ///////////////////////////////////////////////////////////////////////////

  // uid
  final void setUid (short uid)
  {
    this.uid = uid;
  }

  // true/false
  final public void setSelected (boolean s)
  {
    this.selected = s;
  }

  final public void toggleSelected ()
  {
    this.selected = ! selected;
  }

  /**
   * Only the type feeds getValencyCount, so changing the attribute leaves the atoms' cached
   * hydrogen counts alone.
   */
  final public void setAttr (byte attr)
  {
    this.bond_attr = attr;
  }

  final public void setType (byte type)
  {
    this.bond_type = type;
    // Both endpoints drop their cached hydrogen counts, since their explicit valency depends on
    // this type. Each atom also passes the reset on to its parent molecule when it has one.
    atom1.setRecompute();
    atom2.setRecompute();
  }


  //*//////////////////////////////////////////////////////////////////////////
  //
  //  get methods
  //
  ///////////////////////////////////////////////////////////////////////////

  final public short getAtomUid1()
  {
      return atom1.uid;
  }

  final public short getAtomUid2()
  {
      return atom2.uid;
  }

  final public Atom_t getAtom1()
  {
    return atom1;
  }

  final public Atom_t getAtom2()
  {
    return atom2;
  }

  final public byte getType()
  {
    return bond_type;
  }

  final public byte getAttr()
  {
    return bond_attr;
  }

  final public boolean isSelected()
  {
    return selected;
  }

  
  /**
   * Compares by identity; an atom that is not on this bond gives null.
   */
  public Atom_t getNeighbor(Atom_t neighbor)
  {
    if (neighbor == atom1)
      return atom2;
    else if (neighbor == atom2)
      return atom1;
    else 
      return null;
  }



  //*//////////////////////////////////////////////////////////////////////////
  //
  // symbols and string conversion
  //
  ///////////////////////////////////////////////////////////////////////////

  public char getTypeSymbol ()
  {
      // Only single, aromatic, double, triple and any bonds have symbols; every other type gives
      // '?'.
      switch ( bond_type)
      {
          case  SINGLE_BOND:
              return '.';
          case AROMATIC_BOND:
              return '*';
          case DOUBLE_BOND:
              return '=';
          case TRIPLE_BOND:
              return '%';
          case ANY_BOND:
              return '~';
          default:
              return '?';
      }
  }

  public char getAttributeSymbol ()
  {
      // UNSPEC_BOND and any unlisted attribute give '?'.
      switch ( bond_attr)
      {
          case NORMAL_BOND:
              return 'M';
          case LEFT_BOND:
              return 'L';
          case RIGHT_BOND:
              return 'R';
          case WEDGE_DOWN:
              return 'F';
          case WEDGE_UP:
              return 'T';
          default:
              return '?';
      }
  }

  public String toString ()
  { String sel = selected ? "S " : "  ";
      // For example, a selected single normal bond from atom 3 to atom 7 prints "(S 3-7 1 1)".
      return new String ("(" + sel + atom1.uid+"-"+atom2.uid+" " + bond_type+ " "+bond_attr+")");
  }
}
