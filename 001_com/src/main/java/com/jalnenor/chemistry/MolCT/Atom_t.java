package com.jalnenor.chemistry.MolCT;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////
//
//   MolCT/Atom_t
//
/////////////////////////////////////////////////////////////////////////////
public class Atom_t
{

  // constants for stereo bits

  public final static byte STEREO_NONE = 0;
  public final static byte STEREO_S  = 1;
  public final static byte STEREO_R =  2;
  public final static byte STEREO_ANY =  3;
  public final static byte STEREO_PRO_R = 4;
  public final static byte STEREO_PRO_S = 5;
  public final static byte STEREO_PRO_ANY = 6;
  public final static byte STEREO_ODD = 7;
  public final static byte STEREO_EVEN = 8;
  public final static byte STEREO_EITHER = 9;


  // constants for unpaired electrons

  public final static byte NORADICAL =  0;
  public final static byte RADICAL   =  1;
  public final static byte BIRADICAL =  2;

    // internal constants
    private final static byte H_RECOMPUTE = -3;
    private final static byte H_ANY       = -2;

    // constant for error or don't know
    public final static byte H_ERROR = -1;

    // constants for super atoms
    public static final short ANY_SA_ATOM = -998;
    public static final short UNKNOWN_SA  = -999;
    
  // ordered list of bond
  protected Vector <Bond_t> bonds; 

  protected short uid;              // atom id
  protected int atomic_no;         // symbol
  protected int x;                 // x coordinate
  protected int y;                 // y coordinate
  protected int z;                 // z coordinate
  protected boolean selected;      // mark to indicate if atom is selected

  protected byte isotope;          // [delta]atomic weight
  protected byte charge;           // atom ionic state
  protected byte stereo;           // local chirality
  protected byte radical;          // element of the local free electron couple

  public String label; // an atom might have some text attached to it.

  private MolCT_t parent;

  transient private byte num_hydrogens;

  public AtcManagerInterface atc_manager;
    

  //*//////////////////////////////////////////////////////////////////////////
  //
  //  Atom_t constructors
  //
  ///////////////////////////////////////////////////////////////////////////
  Atom_t (MolCT_t parent, int atomic_no)
    {
      this(parent, atomic_no,0,0,0);
    }

  Atom_t (MolCT_t parent, int atomic_no, int x, int y, int z)
    {
        // Starting stale makes the first getImplicitHydrogens call compute the count.
        num_hydrogens= H_RECOMPUTE;
        this.parent= parent;
      bonds = new Vector<Bond_t>(4,4);
      this.atomic_no = atomic_no;

       isotope = 0; // standard weight for this atomic_no
      charge = 0;
      stereo = 0;
      radical = 0;

      this.x = x;
      this.y = y;
      this.z = z;
      selected = false;
      label= null;
      atc_manager= null;
    }



  //*//////////////////////////////////////////////////////////////////////////
  //
  //  compare two atoms
  //
  ///////////////////////////////////////////////////////////////////////////
  boolean isSame (Object o, boolean connectivityOnly)
  {
      // connectivityOnly skips coordinates, selection and atc_manager. Bonds are compared only by
      // count, not by content.
      if ( o == this) {
          return true;
      }
      if (! (o instanceof Atom_t)) {
          return false;
      }
      Atom_t a = (Atom_t) o;

      // compare static properties
      if (atomic_no != a.atomic_no) {
          return false;
      }
      if (isotope != a.isotope) {
          return false;
      }

      if ( ! connectivityOnly) // doing strict comparison
      {
          if (x != a.x) {
              return false;
          }
          if (y != a.y) {
              return false;
          }
          if (z != a.z) {
              return false;
          }
          if (selected != a.selected) {
              return false;
          }
      }

      // compare 'computed' properties
      if ( getNumBonds() != a.getNumBonds()) {
          return false;
      }
      if (getCharge() != a.getCharge() ) {
          return false;
      }
      if (getIsotopeD() != a.getIsotopeD()) {
          return false;
      }
      if (getRadical() != a.getRadical()) {
          return false;
      }
      if (getStereo() != a.getStereo() ) {
          return false;
      }

      // in strict comparison, the atc managers must match too
      if ( ! connectivityOnly) {
          // A null manager matches only a null manager.
          if (atc_manager == null) {
              return a.atc_manager == null;
          }
          return atc_manager.isSame(a.atc_manager);
      }
      else return true;
  }

  //*//////////////////////////////////////////////////////////////////////////
  //
  //  getX, getY, getZ : get Atom position
  //  setX, setY, setZ : set Atom position
  //
  ///////////////////////////////////////////////////////////////////////////
  final public int getX() { return x; }
  final public int getY() { return y; }
  final public int getZ() { return z; }
  final public void setX(int x) { this.x = x; }
  final public void setY(int y) { this.y = y; }
  final public void setZ(int z) { this.z = z; }


  //*//////////////////////////////////////////////////////////////////////////
  //
  //  getNumBonds : get number of bonds
  //  isSelected  : get selection flag
  //  getBond(int bnd): get ptr to bond
  //  getAtomicNo  : atomic NUMBER of atom
  //  getIsotopeD  : delta weight
  //  getCharge    :  total charge on the atom
  //  getStereo    :  get the stereo properties of the atom
  //  getRadical   :  get the unpaired electron state
  //  getUid       :  get the unique id of the atom
  //
  ///////////////////////////////////////////////////////////////////////////

    final public int getNumBonds() {
        return bonds.size();
    }

    final public boolean isSelected() {
        return selected;
    }

    final public Bond_t getBond(int i) {
        return bonds.elementAt(i);
    }

    final public int getAtomicNo() {
        return atomic_no;
    }

    // return delta isotopic weight
    final public byte getIsotopeD() {
        return isotope;
    }

    // return total charge on the atom
    final public byte getCharge() {
        // A super atom always reports its SuperAtoms charge, and setCharge leaves the field
        // unchanged for it.
        return atomic_no < 0 ? SuperAtoms.getCharge(atomic_no): charge ;
    }

    final public byte getStereo() {
        return stereo;
    }

    final public byte getRadical() {
        return radical;
    }

    final public short getUid() {
        return uid;
    }

    // check if this atom is carbon of super-atom includes a carbon
    public boolean isCarbon() {
        // A super atom counts as carbon when it contains at least one carbon.
        if (atomic_no == 6){return true;}
        if (atomic_no < 0) {
            int n = SuperAtoms.numCarbons(atomic_no);
            return n > 0;
        } else {
            return false;
        }
    }

    // check if this atom if of atno or a superatom containing a atno element
    public boolean isOfType(int atno) {
        if (atomic_no == atno){return true;}
        if (atomic_no < 0) {
            int n = SuperAtoms.numOfType(atomic_no, atno);
            return n > 0;
        } else {
            return false;
        }
    }


  //*//////////////////////////////////////////////////////////////////////////
  //
  //  multiply all coordinates by some constant
  //
  ///////////////////////////////////////////////////////////////////////////
    public void scaleCoordinates (double scale_fac)
  {
	      // Math.round rounds halves upward: 3 * 0.5 = 1.5 becomes 2, and -1.5 becomes -1.
	      x = (int) Math.round(x*scale_fac);
	      y = (int) Math.round(y*scale_fac);
	      z = (int) Math.round(z*scale_fac);
  }


  //*//////////////////////////////////////////////////////////////////////////
  //
  //  setImplicitHydrogens: set number of implicit hydrogens attached
  //    then return the computed number
  //
  ///////////////////////////////////////////////////////////////////////////
  public int setImplicitHydrogens (byte value)
  {
    // Returns the computed count, then replaces the cache with value. The override lasts until the
    // next setRecompute.
    byte nh = computeImplicitHydrogens ();
    num_hydrogens = value;
    return nh;
  }


    public final byte getValency (int i)
    {
        // Super atoms have one valency, at index 0. Any other index gives -1, which ends the
        // search in computeMinimalValidValency.
        return atomic_no < 0 ? (i == 0 ?  SuperAtoms.getValency(atomic_no) : (byte) -1)
                : ElementTable_t.getTable().getValency (atomic_no, i);
    }

    public final int getNumNonHydrogenNeighbors()
    {
        return getNumBonds() - getNumHydrogenNeighbors();
    }

    public final int getNumHydrogenNeighbors()
    {
        int count = 0;
        for (int i = 0; i < getNumBonds(); i++)
        {
            Bond_t bond = getBond(i);
            // Bond.getNeighbor returns null for an atom not on the bond. This relies on every
            // listed bond touching this atom.
            Atom_t atom = bond.getNeighbor(this);
            if (atom.getAtomicNo() == 1)
                count++;
        }
        return count;
    }

    public final Atom_t getNeighbor(int i)
    {
        // Only the upper bound is checked; a negative i reaches Vector and throws.
        if (i < getNumBonds()) {
            Bond_t bond = getBond(i);
            return bond.getNeighbor(this);
        }
        return null;
    }

    public boolean hasAnyBonds() {
        for (int i = 0; i < getNumBonds(); i++)
        {
            Bond_t bond = getBond(i);
            if (bond.getType() == Bond_t.ANY_BOND)
              return true;
        }
        return false;
      }



  //*//////////////////////////////////////////////////////////////////////////
  //
  //  getSymbol    : convert atomic_no into symbol
  //
  ///////////////////////////////////////////////////////////////////////////
  final public String getSymbol ()
    {
      // Hydrogen with isotope delta 1 prints as D, and delta 2 as T.
      if (atomic_no == 1 && isotope == 1)
	return "D";
      else if (atomic_no == 1 && isotope == 2)
	return "T";
      else {
        String sym = convertAtomicNoToSymbol (atomic_no);
        return sym;
      }
    }



  //*//////////////////////////////////////////////////////////////////////////
  //
  //  seters
  //
  ///////////////////////////////////////////////////////////////////////////

    final public void setAtomicNo (int an) {
        this.atomic_no = an;
        setRecompute();
    }


  // set Atom_t symbol and the matching isotope info
  final public void setSymbol (String symbol)
    {
      if (symbol.equals ("D")) {
            atomic_no = 1;
           isotope = 1;
      } else if (symbol.equals ("^2H")) {
            atomic_no = 1;
            isotope = 1;
      } else if (symbol.equals ("T")) {
            atomic_no = 1;
            isotope = 2;
      } else if (symbol.equals ("^3H")) {
            atomic_no = 1;
            isotope = 2;
      } else {
            // Any other symbol resets the isotope delta to 0.
            atomic_no = convertSymbolToAtomicNo (symbol);
            isotope = 0;
        }
      setRecompute();
    }

  //set charge state
  final public void setCharge (byte charge)
    {
      // Super atoms keep their table charge, and no recompute is triggered.
      if ( atomic_no < 0) return;
        this.charge = charge;
         setRecompute();
    }

  // set isotontic delta weight
  final void setIsotopeD (byte isotope)
    {
      this.isotope = isotope;
      setRecompute();
    }


  final  void setStereo (byte stereo)
    {
      this.stereo = stereo;
      setRecompute();
    }

  final  void setRadical (byte radical)
    {
      this.radical = radical;
      setRecompute();
    }

    final  void setUid (short uid){
        this.uid = uid;
    }

  final public void toggleSelected (){
        this.selected = ! selected;
    }

  // true/false
  final public void setSelected (boolean s){
        this.selected = s;
    }

  // set isotope
  public void setIsotope (short iso)
    {
      ElementTable_t et = ElementTable_t.getTable ();
      // Stores the offset from the table weight. A mass 2 above it stores 2. An offset outside
      // -128..127 wraps in the byte cast.
      isotope = (byte) (iso - et.getAtomicNWeight (atomic_no));
    }

  // get isotope
  public short getIsotope ()
    {
      ElementTable_t et = ElementTable_t.getTable();
      return (short) (isotope + et.getAtomicNWeight(atomic_no));
    }



  //*//////////////////////////////////////////////////////////////////////////
  //
  //  insertBond   : add a bond to the end of the list
  //  removeBond   : delete a bond from the list
  //  switchBonds  : swap the order of I,J bonds in the list
  //
  ///////////////////////////////////////////////////////////////////////////
  final void insertBond (Bond_t bond)
    {
        bonds.addElement (bond);
        setRecompute();
    }

  final void removeBond (Bond_t bond)
    {
      bonds.removeElement (bond);
      setRecompute();
    }


  /**
   * Bond order does not affect valency, so the cache is left as it is.
   */
  final public void switchBonds (int i, int j)
    {
        Bond_t b1 = bonds.get(i);
        bonds.set(i, bonds.get(j));
        bonds.set(j, b1);
    }

  public byte getImplicitHydrogens ()
    {
      if (num_hydrogens == H_RECOMPUTE)
      {
	byte nh = computeImplicitHydrogens ();
	// Every negative result collapses to H_ERROR before caching.
	if (nh < 0)
	  nh = -1;
	setHydrogens (nh);
      }
      return num_hydrogens;
    }

 /**
  * Marks the parent molecule stale too, so it recomputes after any atom change.
  */
 void setRecompute()
  {
    num_hydrogens = H_RECOMPUTE;
    if ( parent != null ) parent.setRecompute();
  }

  private void setHydrogens (byte nh)
  {
    // Values outside -3..15 are stored as H_ERROR.
    if (nh < H_RECOMPUTE || nh > 15)
      nh = H_ERROR;
      num_hydrogens = nh;
  }



  /////////////////////////////////////////////////////////////////////////////
  //
  //  computeExplicitValency
  //
  /////////////////////////////////////////////////////////////////////////////
  private byte computeExplicitValency ()
  {
    // Counts in tenths of a bond: single is 10, aromatic 15. A lone aromatic bond gets +5, so 20
    // gives 2. Two aromatic bonds give 30, so 3; integer division drops any half.
    byte valency = 0;

    for (int i = 0; i < getNumBonds(); i++) {
      valency += getBond(i).getValencyCount();
    }

    // a lone aromatic bond gets an extra half bond
    if (getNumBonds() == 1 && getBond(0).getType() == Bond_t.AROMATIC_BOND){
        valency += 5;
    }

    // add any radical
    if ( radical != NORADICAL) {
        valency += (radical == BIRADICAL) ? 20 : 10;
    }

    // An unknown valency yields -1 whatever the bonds are.
    if ( getValency(0) < 0 ) {
        return (byte) -1;
    }

    return (byte) (valency / 10);
  }

    public byte computeMinimalValidValency () {
        return computeMinimalValidValency(computeExplicitValency());
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  computeMinimalValidValency
    //      compute the total number of electrons around an atom nuc
    //      take into account charge, valency, periodic table
    //
    /////////////////////////////////////////////////////////////////////////////
    private byte computeMinimalValidValency (byte explicit_valency)
    {
        ElementTable_t et = ElementTable_t.getTable();

        byte valid = 0;

        int i =0;
        boolean ok = false;
        // Tries the element's valency states in order. The first one that, after adding charge
        // times the table add, covers the explicit valency wins.
        while ( (valid = getValency (i)) >= 0 && i < 5)
        {
            if (atomic_no > 0 && charge > 0)
                valid += charge * et.getPositiveAdd (atomic_no, i);

            else if( atomic_no > 0 && charge < 0)
                valid += -charge *  et.getNegativeAdd (atomic_no, i);

            if (valid >= explicit_valency )
            {
                ok = true;
                break;
            }
            i++;
        }
        // -1 means no state fits.
        return ok ? valid : (byte) -1;
    }


    /////////////////////////////////////////////////////////////////////////////
    //
    //  computeImplicitHydrogens
    //
    /////////////////////////////////////////////////////////////////////////////
    protected byte computeImplicitHydrogens ()
    {
        ElementTable_t.getTable();

        byte explicit_valency = computeExplicitValency ();
        byte valid = computeMinimalValidValency (explicit_valency );

        // Writes the cache directly, without setHydrogens' range check. When no state fits, this
        // gives -1 minus the explicit valency.
        num_hydrogens =(byte) (valid - explicit_valency);
        return num_hydrogens;
    }



  /////////////////////////////////////////////////////////////////////////////
  //
  //  toString():  debugging method
  //
  /////////////////////////////////////////////////////////////////////////////

    public String toString ()
  {
      StringBuffer rv = new StringBuffer(20);
      String sel = selected ?  " S " : "   ";
      rv.append (uid+": "+atomic_no+sel+" ("+x+","+y+")  "+ bonds.size()+"| ");
      for ( int i=0; i< bonds.size(); i++ ) {
          rv.append(bonds.elementAt(i) ) ;
      }
      if ( charge != 0) {
          rv.append(" chg="+charge);
      }
      return rv.toString();

  }


  /////////////////////////////////////////////////////////////////////////////
  //
  //  private support routines:  convert between atoms as numbers & symbols
  //
  /////////////////////////////////////////////////////////////////////////////

  private static String convertAtomicNoToSymbol(int atomic_no)
  {
      if (atomic_no < 0) {
      return SuperAtoms.getSymbol (atomic_no);
      } else {
          return ElementTable_t.getTable().getAtomicSymbol (atomic_no);
      }
  }

  public static int convertSymbolToAtomicNo (String symbol)
  {
      // Common symbols return early. Super-atom symbols are checked before the element table.
      if ( symbol.equals("C")) return 6;
      if ( symbol.equals("H")) return 1;
      if ( symbol.equals("O")) return 8;
      if ( symbol.equals("N")) return 7;
      if ( symbol.equals("D")) return 1;
      if ( symbol.equals("T")) return 1;
      int atomic_no = SuperAtoms.findSymbol(symbol);
      if (atomic_no < 0) {
          return atomic_no;
      }
      else {
          return  ElementTable_t.getTable().getAtomicNumber (symbol);
          }
  }

}
