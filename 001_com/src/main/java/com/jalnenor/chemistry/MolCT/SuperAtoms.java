/*
 * Keeps a static table of super atom definitions read from text lines and answers lookups about
 * them by atomic number. readDefinition fills super_atoms at slot -atomic_no, and max_index,
 * through readOneSuperAtom, which pulls lines from getLine via the shared linecount. It must run
 * before any lookup, since the table is null until then. The lookup methods answer numbers below
 * -997 with a placeholder and most of them treat an empty slot the same way. expand copies a
 * definition's atoms and bonds into a molecule in place of one atom.
 */
package com.jalnenor.chemistry.MolCT;

import com.jalnenor.lego.files.FileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/*
Table of super atom definitions, indexed by the negated atomic number.

definition of each superatom:
atomic_no = the (negative) atomic number of the super atom
symbol, label = strings identifying the super_atom
forward_sym = a string that is displayed when drawing in forward mode
backward_sym = the same as the forward, but in reverse order;
		for instance, CO is forward, OC is backward
valence = the atom-uids in the molecule that will be connected
        to the bonds of the super atom when the molecule is expanded
mol = the molecule defining the super_atom
*/

public class SuperAtoms {

    public static final int TABLE_LENGTH= 999;

    /**
     * Both lie below -997, so the lookup methods answer them with their out-of-range placeholder
     * rather than a table entry.
     */
    public static final int NMETHYLENE= -1000;
    public static final int NMETHYL= -1001;

    private static SuperAtom[] super_atoms;
    /**
     * Highest slot filled so far, or -1 when the table is empty; it bounds the scans in findLabel
     * and findSymbol.
     */
    private static int max_index= -1;


    // ------------------------ semi-public methods ---------------------

    public static String getSymbol( int atomic_no ) {
        // Numbers from -997 to 0 map to slots 997 to 0; a positive number would give a negative
        // index, so callers pass only non-positive values.
        if( atomic_no < -997 )
          return "XXX";

      SuperAtom sa= super_atoms[ -atomic_no ];
      if( sa == null )
            return "YYY";

      return sa.symbol;
    }

    public static String getLabel( int atomic_no ) {
        if( atomic_no < -997 )
          return "XXX";

      SuperAtom sa= super_atoms[ -atomic_no ];
      if( sa == null )
            return "YYY";

      return sa.label;
    }

    /**
     * Returns the negative atomic number of the first entry, lowest slot first, whose label equals
     * sym, or 0 when none matches; sym must not be null.
     */
    public static int findLabel( String sym ) {
      for( int i=0; i<=max_index; i++ ) 
        if( super_atoms[i] != null && sym.equals( super_atoms[i].label ) )
          return super_atoms[i].atomic_no;
        
      return 0;
    }

    public static int findSymbol( String sym ) {
      for( int i=0; i<=max_index; i++ ) 
        if( super_atoms[i] != null && sym.equals( super_atoms[i].symbol ) )
          return super_atoms[i].atomic_no;

      return 0;
    }

  /**
   * @param backwards true for the reversed display string, false for the forward one
   */
  public static String getDisplaySymbol( int atomic_no, boolean backwards ) {
      if( atomic_no < -997 )
        return "??";

    SuperAtom sa= super_atoms[ -atomic_no ];
    if( sa == null )
          return "?";

    String sym= backwards ? sa.backward_sym : sa.forward_sym;
    return sym;
  }


  /**
   * Adds the elements of the superatom's molecule and its implicit
   * hydrogens to the element table.
   */
  public static void addElements( int atomic_no, short[] table ) {
      if( atomic_no < -997 )
        return;

    SuperAtom sa= super_atoms[ -atomic_no ];
    if( sa == null )
          return;

    // Counts from the definition molecule go in first, then its implicit hydrogens are added to
    // slot 1 of the table.
    sa.mol.addElements( table );
    table[1] += sa.implicit_hydrogens;
  }

  public static byte getImplicitHydrogens( int atomic_no ) {
      if( atomic_no < -997 )
        return 0;

    SuperAtom sa= super_atoms[ -atomic_no ];
    if( sa == null )
          return 0;

    return (byte)sa.implicit_hydrogens;
  }

  public static byte getCharge( int atomic_no ) {
      if( atomic_no < -997 )
        return 0;

    SuperAtom sa= super_atoms[ -atomic_no ];
    if( sa == null )
          return 0;

    return sa.charge;
  }

  /**
   * Number of attachment points, which is the length of the VAL list.
   */
  public static byte getValency( int atomic_no ) {
      if( atomic_no < -997 )
        return 0;

    SuperAtom sa= super_atoms[ -atomic_no ];
    return (byte)sa.valence.length;
  }

  /**
   * Counts the carbons of the definition, recursing into nested super atoms; two carbons plus one
   * nested super atom of three carbons give 5.
   */
  public static int numCarbons( int atomic_no ) {
      if( atomic_no < -997 )
        return 0;

    SuperAtom sa= super_atoms[ -atomic_no ];
    int count= 0;

    for( int i=0; i < sa.mol.getNumAtoms(); i++ ) {
      Atom_t atom= sa.mol.getAtom( i );
      if( atom.atomic_no == 6 )
        count++;
      if( atom.atomic_no < 0 )
        count+= numCarbons( atom.atomic_no );
    }

    return count;
  }

  /**
   * Same recursion as numCarbons, for any atomic number atno.
   */
  public static int numOfType( int atomic_no, int atno ) {
      if( atomic_no < -997 )
        return 0;

    SuperAtom sa= super_atoms[ -atomic_no ];
    int count= 0;

    for( int i=0; i < sa.mol.getNumAtoms(); i++ ) {
      Atom_t atom= sa.mol.getAtom( i );
      if( atom.atomic_no == atno )
        count++;
      if( atom.atomic_no < 0 )
        count+= numOfType( atom.atomic_no, atno );
    }

    return count;
  }

  /*---------------------------------------------------
  * Replaces the superatom at the given index of mol
  * with the atoms and bonds of its definition
  *--------------------------------------------------*/
  public static void expand( MolCT_t mol, int index ) {
    Atom_t atom = mol.getAtom(index);
    int atno = atom.getAtomicNo();
    // Only atoms with an atomic number from -997 to 0 are expanded; any other atom leaves mol
    // unchanged.
    if(atno < -997 || atno > 0) return;
    SuperAtom sa= super_atoms[ -atno ];

    // maps uids of the definition to uids in mol
    short[] tr_array = new short[sa.mol.getNumAtoms()+1];
    for(int i=0;i<sa.mol.getNumAtoms();i++) {
        Atom_t satom = sa.mol.getAtom(i);
        // The anchor atom, valence[0], or uid 1 when the valence list is empty, is not added. The
        // super atom takes its atomic number instead, so the bonds already on the super atom stay
        // attached to the anchor.
        if(  (sa.valence.length==0 && satom.getUid() == 1)
            || (sa.valence.length>0 && satom.getUid() == sa.valence[0]) ) {
            atom.setAtomicNo( satom.getAtomicNo() );
            tr_array[satom.getUid()] = atom.getUid();
        } else {
            // Every other definition atom is appended to mol as a new atom.
            Atom_t new_atom = mol.addAtom(satom, false);
            tr_array[satom.getUid()] = new_atom.getUid();
        }
    }

    for(int i=0;i<sa.mol.getNumBonds();i++) {
        Bond_t sbond = sa.mol.getBond(i);
        Atom_t a1 = sbond.getAtom1();
        Atom_t a2 = sbond.getAtom2();
        short new_uid1 = tr_array[ a1.getUid() ];
        short new_uid2 = tr_array[ a2.getUid() ];
        // Bonds are copied with the same type between the mapped atoms; getAtom takes a 0-based
        // index, hence uid - 1.
        mol.connectAtoms(mol.getAtom(new_uid1-1), mol.getAtom(new_uid2-1), sbond.getType() );
    }

    // if multi-valenced superatoms do something now
    if(sa.valence.length > 1) {
        int i = atom.getNumBonds()-1;
        for( ; i>0; i--) {
            if(i < sa.valence.length && sa.valence[i] != sa.valence[0]) {
                Bond_t bond = atom.getBond(i);
                Atom_t natom = bond.getNeighbor(atom);
                mol.deleteBond(bond);
                mol.connectAtoms(natom, mol.getAtom( tr_array[sa.valence[i]] - 1 ), bond.getType(), bond.getAttr());
            }
        }
    }
  }

// ---------------------- reading methods --------------------------------

    public static List<String> getLabelList() {
	// Scans the whole table rather than only up to max_index, so labels come in slot order.
	ArrayList<String> list= new ArrayList<String>();

	for( int i=0; i<super_atoms.length; i++ ) 
	    if( super_atoms[i] != null )
		list.add( super_atoms[i].label );
	    
	return list;
    }


    /**
     * When sorted is true, the labels are sorted in natural String order.
     */
    public static String[] getLabelArray( boolean sorted ) {
      List<String> list= getLabelList();
      if( sorted )
        Collections.sort( list );
        
      String[] string_array= new String[ list.size() ];
      return list.toArray( string_array );
    }

  /**
   * Position of the next line to read, shared by getLine, readOneSuperAtom and readDefinition;
   * readDefinition resets it to 0.
   */
  private static transient int linecount;

  /** skip empty lines and '#' comment lines; remove
   trailing '#' comments from the returned line.
   @return the next line from the list of strings,
      or null if the lines are exhausted
  */
  private static synchronized String getLine( List<String> lines ) {
    // Example: '  C 1 # note ' is returned as 'C 1', and a blank line or one starting with '#' is
    // skipped; a '#' anywhere cuts off the rest of the line, so symbols cannot contain it.
    while( linecount < lines.size() ) {
      String line= lines.get( linecount++ );

      line= line.trim();

      if( line.length()==0 || line.charAt( 0 ) == '#' )
        continue;

      int cindex= line.indexOf( "#" );
      if( cindex >= 0 ) {
        line= line.substring( 0, cindex );
        line= line.trim();
      }

      return line;
    }

    return null;
  }

  /**
   * Reads one entry: a line 'atomic_no symbol label', the forward and backward display lines, a
   * line with the atom and bond counts, one element symbol per atom, one 'uid1 uid2 type' line per
   * bond, then keyed lines until '$$$$' or the end. Returns null only when no line is left at the
   * start.
   */
  private static synchronized SuperAtom readOneSuperAtom( List<String> lines ) {
    // Stored ISO and CHG values are offset by 5, so a CHG value of 6 means charge +1 and 4 means
    // -1.
    final byte ISO_BASE= 5;
    final byte CHG_BASE= 5;

      String line= getLine( lines );
      if( line == null )
      return null;

    SuperAtom sa= new SuperAtom();

    StringTokenizer tok= new StringTokenizer( line );

    sa.atomic_no= Integer.parseInt( tok.nextToken() );
    sa.symbol= tok.nextToken();
    sa.label= tok.nextToken();

    sa.forward_sym= getLine( lines );
    sa.backward_sym= getLine( lines );

    tok= new StringTokenizer( getLine( lines ) );

    int num_atoms= Integer.parseInt( tok.nextToken() );
    int num_bonds= Integer.parseInt( tok.nextToken() );
    MolCT_t mol= new MolCT_t();
    sa.mol= mol;

    for( int i=0; i<num_atoms; i++ ) {
      String asym= getLine( lines );
      // Atoms are referred to by 1-based uid in file order, as the getAtom(uid - 1) lookup below
      // shows; all coordinates are 0.
      mol.addAtom( asym, 0, 0, 0 );
    }

    for( int i=0; i<num_bonds; i++ ) {
      tok= new StringTokenizer( getLine( lines ) );
      short uid1= Short.parseShort( tok.nextToken() );
      short uid2= Short.parseShort( tok.nextToken() );
      byte bond= Byte.parseByte( tok.nextToken() );
      mol.connectAtoms( uid1, uid2, bond, (byte)1 );
    }

    while( true ) {
      line= getLine( lines );

      if( line == null || line.equals("$$$$") )
        break;

      tok= new StringTokenizer( line );
      String key= tok.nextToken();

      int num_items= Integer.parseInt( tok.nextToken() );

      // 'VAL n u1 .. un' lists the attachment uids; every entry needs such a line, since
      // setRedundantInformation reads the length of valence.
      if( key.equals( "VAL" ) ) {
        int[] val= new int[ num_items ];
        for( int i=0; i<num_items; i++ )
          val[i]= Byte.parseByte( tok.nextToken() );

        sa.valence= val;
      }
      else {
        // Other keys carry n 'uid value' pairs; keys other than ISO, CHG, RAD and STE are read but
        // change nothing.
        for( int i=0; i< num_items; i++ ) {
          short uid= Short.parseShort( tok.nextToken() );
          byte val= Byte.parseByte( tok.nextToken() );

          Atom_t atom= mol.getAtom( uid-1 );
          if( atom != null ) {
            if( key.equals( "ISO" ) )
              atom.setIsotopeD( (byte)(val - ISO_BASE) );
            else if( key.equals( "CHG" ) )
              atom.setCharge( (byte)(val - CHG_BASE) );
            else if( key.equals( "RAD" ) )
              atom.setRadical( val );
            else if( key.equals( "STE" ) )
              atom.setStereo( val );
            else if( key.equals( "ISO" ) )
              atom.setIsotopeD( val );
          }
        }
      }
    }

    sa.setRedundantInformation();

    return sa;
  }

  public static synchronized void readDefinition( List<String> lines ) {
    // Replaces any earlier table, so a reload drops all previous entries.
    super_atoms= new SuperAtom[ TABLE_LENGTH ];
    max_index= -1;

    linecount=0;

    // read past header-line
    getLine( lines );

    while( true ) {
      SuperAtom sa= readOneSuperAtom( lines );

      if( sa == null )
        break;

      // A later entry with the same atomic number overwrites the earlier one.
      super_atoms[ -sa.atomic_no ]= sa;
      if( -sa.atomic_no > max_index )
        max_index= -sa.atomic_no;
    }
  }

    public static void readDefinition( String filename ) {
	try {
	    // Read errors are printed and swallowed, leaving the table as it was, which is null if
	    // nothing was loaded before.
	    List<String> lines= FileUtil.readFileIntoList( filename );
	    readDefinition( lines );
	}
	catch( FileNotFoundException e1 ) {
	    System.out.println( e1 );
	}
	catch( IOException e2 ) {
	    System.out.println( e2 );
	}
    }


    public static boolean test() {
        // Loads superatoms.txt from the working directory, prints each entry and returns true
        // whatever was read.
        readDefinition( "superatoms.txt" );

      for( int i=0; i<super_atoms.length; i++ )
        if( super_atoms[i] != null )
          System.out.println( super_atoms[i] );

      return true;
    }


  /**
   * Concatenates the toString of every entry in slot order.
   */
  public static String toSString() {
    StringBuffer buf= new StringBuffer();

    for( int i=0; i<super_atoms.length; i++ )
      if( super_atoms[i] != null )
        buf.append( super_atoms[i] );

    return buf.toString();
  }

}
