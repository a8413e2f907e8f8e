/*
 * Holds one parsed super atom definition: its identifiers, display strings, attachment uids in
 * valence and the defining molecule. It also keeps hydrogen and charge totals derived from that
 * molecule by setRedundantInformation, which needs mol and valence set first.
 */
package com.jalnenor.chemistry.MolCT;

      class SuperAtom {

	int atomic_no;
	String symbol;
	String label;
	String forward_sym;
	String backward_sym;
	int[] valence;
	int disp_pos;

	MolCT_t mol;

	// redundant, derived information based on scanning SuperAtom MolCT_t
	int implicit_hydrogens;
	byte charge;

	void setRedundantInformation() {
	  implicit_hydrogens= calcImplicitHydrogens();
	  charge= calcCharge();
	}

	/**
	 * Sums the positive implicit hydrogen counts of the definition atoms, subtracts one per
	 * valence point and floors the result at 0; atoms with 3 and 2 and one valence point give 4.
	 */
	private int calcImplicitHydrogens() {
	  byte ih = 0;

	  for( int i=0; i < mol.getNumAtoms(); i++ ) {
	    Atom_t atom= mol.getAtom( i );
	    byte tih= atom.getImplicitHydrogens();
	    if( tih > 0)
	      ih += tih;
	  }

	  // subtract the valence-points
	  ih -= valence.length;

	  if( ih < 0 )
	    ih= 0;

	  return (int)ih;
	}


	private byte calcCharge() {
	  byte chg= 0;

	  for( int i=0; i<mol.getNumAtoms(); i++ ) {
	    Atom_t atom= mol.getAtom(i);
	    chg+= atom.getCharge();
	  }

	  return chg;
	}

	public String toString() {
	  StringBuffer buf = new StringBuffer();
	  buf.append("an=" + atomic_no + " symbol=" + symbol + " label="+ label + " fsym=" + forward_sym + " bsym=" + backward_sym);

	  buf.append( "  val=[" );
	  if( valence != null ) {
	    for( int i=0; i<valence.length; i++ ) {
	      if( i != 0 )
		buf.append( ", " );
	      buf.append( valence[i] );
	    }
	  }
	  buf.append( "] ih=" + this.implicit_hydrogens + "\n" );
	  buf.append( this.mol );

	  return buf.toString();
	}

    }
