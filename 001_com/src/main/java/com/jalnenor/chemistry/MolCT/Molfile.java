/*
 * Converts molecules between MolCT_t objects and fixed-column V2000 molfile text, and scans
 * molfiles for entry counts and coordinate dimensionality. Reading goes through read, which wraps
 * the input in the class-wide lReader and hands it to readNext. readNext parses the header,
 * counts, atom and bond blocks, rescales coordinates to the model's bond length, then applies M
 * property records and optional superatom condensing. Writing expands superatoms on a copy of the
 * molecule and emits the same blocks back, undoing the scaling with the stored bond factor and
 * reversing the y sign flip. Entries are separated by $$$$ lines, which rewrite, countToLimit and
 * getInformation count.
 */
package com.jalnenor.chemistry.MolCT;

import com.jalnenor.lego.text.Convert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.StringTokenizer;

public class Molfile {
  /**
   * Line separator used by the default overloads; read accepts no other value.
   */
  private static final String SYSTEM_NL = System.getProperty("line.separator");
  /**
   * Upper bound on atom and bond counts for both reading and writing; it also sizes the per-entry
   * coordinate arrays in readNext and fits the three-digit count fields that write emits.
   */
  private static final int MAX_ATOMS = 999;
  /**
   * Largest number of atoms allowed in one M CHG, ISO or RAD record, and the largest number of
   * entries put on one M STY line by write.
   */
  private static final int MAX_PROPERTIES = 64;
  
  /**
   * Reader shared by read and readNext: read must create it before readNext runs, and each
   * readNext call continues from wherever the previous one stopped. Being static, it is a single
   * stream for the whole class.
   */
  private static LineNumberReader lReader = null;

  /**
   * Parses only the first entry, using the system line separator, and throws if the input ends
   * before a full header.
   */
  public static MolCT_t read (Reader r, boolean condenseSA)
      throws IOException, MolfileException, NumberFormatException {
    return read (r, SYSTEM_NL, condenseSA);
  }

  private static MolCT_t read (InputStream is, String nl, boolean condenseSA)
      throws IOException, MolfileException, NumberFormatException {
    // Decodes the bytes with the platform default charset.
    InputStreamReader isReader = new InputStreamReader (is);
    return read (isReader, nl, condenseSA);
  }

  private static MolCT_t read (Reader r, String nl, boolean condenseSA)
      throws IOException, MolfileException, NumberFormatException {
    // Any separator other than the system one fails before anything is read.
    if (!nl.equals (SYSTEM_NL)) {
      throw new MolfileException ("GeneralLineNumberReader was removed!");
    }

    lReader = new LineNumberReader (r);
    
    // Passing firstEntry as true makes an empty input an error rather than a null result.
    return readNext (condenseSA, true);
  }

  /**
   * Continues on the existing lReader; if the input ends before a header, it returns null instead
   * of throwing.
   */
  private static MolCT_t readNext (boolean condenseSA)
      throws IOException, MolfileException, NumberFormatException {
    return readNext (condenseSA, false);
  }

  // this routine is able to read superatoms as pseudoatoms!!!
  private static MolCT_t readNext (boolean condenseSA, boolean firstEntry)
      throws IOException, MolfileException, NumberFormatException {

    // Counters for superatom condensing: nSuperAtoms comes from STY records and nAtomLists from
    // SAL records, and the two must match at the end.
    int nSuperAtoms = 0;
    int nAtomLists = 0;
    // superAtmInd[k] and frstAtmInd[k] pair the superatom index of the k-th SAL record with the
    // first atom in its list; SMT looks them up to find the atom that carries the name.
    int[] superAtmInd = null; // bad soultion, needs restructuring
    int[] frstAtmInd = null; // the whole method should be moved to molfileSA
    boolean foundM_END = false;
    
    // Raw file coordinates, indexed by atom position, kept until all bonds are known so that they
    // can be rescaled by the average bond length.
    double[] xV = new double[MAX_ATOMS];
    double[] yV = new double[MAX_ATOMS];
    double[] zV = new double[MAX_ATOMS];

    MolCT_t molecule = new MolCT_t();

    // Three header lines: name, program line (checked later for a tag that changes sign handling)
    // and comment.
    String nameBuffer = lReader.readLine ();
    String orgBuffer = lReader.readLine ();
    molecule.comment = lReader.readLine ();

    if (nameBuffer == null || orgBuffer == null || molecule.comment == null) {
      // if not first entry, this just means the eof is reached.
      // Return null but don't throw an exception
      if (firstEntry)
        throw new MolfileException ("Unexpected eof at begin of header", lReader
            .getLineNumber ());
      else
        return null;
    }

    String buffer;
    if ( (buffer = lReader.readLine ()) == null)
      throw new MolfileException ("Unexpected eof at begin of molecule", lReader
          .getLineNumber ());
    // Counts line: atom count, then bond count.
    StringTokenizer tokens = new StringTokenizer (buffer);

    String word = tokens.nextToken ();
    int combi, atoms, bonds;
    // Counts can run together when the atom count fills its three columns: "12345" has more than
    // three characters, so atoms = 12345/1000 = 12 and bonds = 12345 - 12000 = 345.
    combi = atoms = Convert.str2int (word);
    if (word.length () > 3) {
      atoms /= 1000;
      bonds = combi - 1000 * atoms;
    } else {
      word = tokens.nextToken ();
      bonds = Convert.str2int (word);
    }
    if (atoms > MAX_ATOMS || bonds > MAX_ATOMS) {
      throw new MolfileException ("Too many atoms or bonds to read molecule");
    }

    // Atom lines are read by fixed columns: x, y, z in 0-30, symbol in 31-34, mass difference in
    // 34-36, charge code in 36-39 and stereo in 39-42, matching what write emits; a line shorter
    // than 42 characters throws from substring.
    for (int i = 0; i < atoms; i++) {
      if ( (buffer = lReader.readLine ()) == null)
        throw new MolfileException ("Unexpected eof at begin of atom block");
      tokens = new StringTokenizer (buffer);

      word = buffer.substring (0, 10);
      double x = Convert.str2float (word);
      word = buffer.substring (10, 20);
      // y is negated into the model's orientation, and write negates it back. For files whose
      // program line starts with "Pp JUME ", the sign from the file is kept.
      double y = -Convert.str2float (word);
      if (orgBuffer.startsWith ("Pp JUME ")) {
        y = -y;
      }
      word = buffer.substring (20, 30);
      double z = Convert.str2float (word);
      
      word = buffer.substring (31, 34).trim ();
      // The atom starts at the origin; its real coordinates are set after scaling, and position i
      // in xV, yV and zV matches the i-th added atom.
      Atom_t atom = molecule.addAtom (word, 0, 0, 0);
      xV[i] = x;
      yV[i] = y;
      zV[i] = z;

      word = buffer.substring (34, 36).trim ();
      int mass_d = Convert.str2int (word);
      // Mass differences outside -3..4 are stored as zero.
      if (mass_d < -3 || mass_d > 4)
        mass_d = 0; // isotope of 12C for example
      atom.setIsotopeD ( (byte) (mass_d));

      word = buffer.substring (36, 39).trim ();
      int charge = Convert.str2int (word);
      // Charge codes map 1, 2, 3 to +3, +2, +1 and 5, 6, 7 to -1, -2, -3; 4 and any other code
      // give zero.
      switch (charge) {
        case 1:
          atom.setCharge ( (byte) 3);
          break;
        case 2:
          atom.setCharge ( (byte) 2);
          break;
        case 3:
          atom.setCharge ( (byte) 1);
          break;
        case 5:
          atom.setCharge ( (byte) -1);
          break;
        case 6:
          atom.setCharge ( (byte) -2);
          break;
        case 7:
          atom.setCharge ( (byte) -3);
          break;
        default:
          atom.setCharge ( (byte) 0);
          break;
      }

      word = buffer.substring (39, 42).trim ();
      // A blank stereo field is allowed and leaves the stereo unset; any other text that fails to
      // parse is rethrown.
      try {
        int stereo = Convert.str2int (word);
        // File stereo codes 1, 2 and 3 become internal 7, 8 and 9; write maps them back.
        switch (stereo) {
          case 1:
            atom.setStereo ( (byte) 7); // out
            break;
          case 2:
            atom.setStereo ( (byte) 8); // in
            break;
          case 3:
            atom.setStereo ( (byte) 9); // unknown
            break;
          default:
            atom.setStereo ( (byte) 0);
            break;
        }
      } catch (NumberFormatException e) {
        if (!word.equals ("")) {
          throw e;
        }
      }
    }

    // now stereo - reading of bonds
    for (int i = 0; i < bonds; i++) {
      if ( (buffer = lReader.readLine ()) == null)
        throw new MolfileException ("Unexpected eof at begin of bond block");
      tokens = new StringTokenizer (buffer);

      word = tokens.nextToken ();
      int from, to;
      // Same run-together rule as the counts line: "1012" gives from = 1 and to = 12.
      combi = from = Convert.str2int (word);
      if (word.length () > 3) {
        from /= 1000;
        to = combi - 1000 * from;
      } else {
        word = tokens.nextToken ();
        to = Convert.str2int (word);
      }

      word = tokens.nextToken ();
      byte bd_type = (byte) Convert.str2int (word);
      // Types 1 to 3 are kept, aromatic 4 becomes 5, 8 becomes 15, and any other type is read as
      // single.
      switch (bd_type) {
        case 1:
          bd_type = 1; // single
          break;
        case 2:
          bd_type = 2; // double
          break;
        case 3:
          bd_type = 3; // triple
          break;
        case 4:
          bd_type = 5; // aromatic
          break;
        case 8:
          bd_type = 15;
          break;
        default:
          bd_type = 1;
          break;
      }

      word = tokens.nextToken ();
      int stereo = Convert.str2int (word);
      // The attribute defaults to 1; file stereo 1 gives 4 (wedged), 4 gives 6 (crossed) and 6
      // gives 5 (hashed).
      byte bd_attr = 1;
      switch (stereo) {
        case 1:
          bd_attr = 4; // wedged
          break;
        case 4:
          bd_attr = 6; // crossed
          break;
        case 6:
          bd_attr = 5; // hashed
          break;
      }
      // For the same tag that keeps y unflipped, wedged and hashed are swapped so that they stay
      // consistent with the unflipped coordinates.
      if (orgBuffer.startsWith ("Pp JUME ")) {
        if (stereo == 1)
          bd_attr = 5;
        if (stereo == 6)
          bd_attr = 4;
      }

      // The optional extra column, when it is 2 or 3, replaces any stereo attribute with left or
      // right.
      if (tokens.hasMoreTokens ()) {
        word = tokens.nextToken ();
        int draw = Convert.str2int (word);
        switch (draw) {
          case 2:
            bd_attr = 2; // left
            break;
          case 3:
            bd_attr = 3; // right
            break;
        }
      }

      // alle Bindungen werden als 3D gedeutet; folglich können sinnlose 
      // Wedge-Bindungen bei 2D MolfilesV2000 auftauchen
      Bond_t bond = molecule.connectAtoms (molecule.getAtom (from - 1), molecule
          .getAtom (to - 1), bd_type);
      // Bond endpoints in the file are 1-based, hence the minus one when the atoms were looked up.
      bond.setAttr (bd_attr);
    }

    // must be checked 3D -> 2D conversion
    double len = 0.0;
    // Sums bond lengths in file units, using uid minus one as the index into the coordinate
    // arrays; this relies on uids matching the 1-based read order.
    for (int i = 0; i < molecule.getNumBonds (); i++) {
      Bond_t bond = molecule.getBond (i);
      int a1 = bond.atom1.getUid () - 1;
      int a2 = bond.atom2.getUid () - 1;
      len += Math.sqrt ( (xV[a1] - xV[a2]) * (xV[a1] - xV[a2]) + (yV[a1] - yV[a2])
          * (yV[a1] - yV[a2]) + (zV[a1] - zV[a2]) * (zV[a1] - zV[a2]));
    }
    // Without bonds, no scaling happens: the atoms stay at the origin and the bond factor is not
    // set.
    if (bonds > 0) {
      len /= molecule.getNumBonds ();
      // Guards the division below when all bonded atoms coincide.
      if (len == 0.0)
        len = 0.000001; //maximum 999999999 bond factor
      for (int i = 0; i < atoms; i++) {
        Atom_t atom = molecule.getAtom (i);
        // Scales so that the average bond becomes GETBONDLENGTH: with an average of 1.5, an x of
        // 3.0 becomes round(2 * GETBONDLENGTH). write multiplies by bondFactor / GETBONDLENGTH to
        // get back about 3.0.
        atom.x = (int) Math.round (xV[i] / len * MolCT_t.GETBONDLENGTH ());
        atom.y = (int) Math.round (yV[i] / len * MolCT_t.GETBONDLENGTH ());
        atom.z = (int) Math.round (zV[i] / len * MolCT_t.GETBONDLENGTH ());
      }
      // Kept so that write can undo the scaling.
      molecule.setBondFactor (len);
    }

    // here we can switch to process M-records
    while (true) {
      // End of input is accepted only once M END has been seen; buffer is then null and the loop
      // exits below.
      if ( (buffer = lReader.readLine ()) == null) {
        /* Selbst wenig Hoffnung, doch M END wird bei Definition von
         * Kunstatomen nicht geschrieben
         * Die Spezifikation erlaubt die Auslassung der '-' (Startkonformität)
         * allerdings wird auch die logische Struktur der Spezifikation
         * verwaschen */
        if (!foundM_END) {
          throw new MolfileException ("Unexpected eof at begin of properties block");
        }
      }
      if (buffer != null) {
        // An empty line gives an empty word, which falls into the final else and is ignored.
        if (buffer.equals ("")) // just make }else{ last instruction
          word = "";
        else {
          tokens = new StringTokenizer (buffer);
          word = tokens.nextToken ();
        }
      }

      // "$$$$" ends this entry and leaves lReader at the next entry's header.
      if (buffer == null || word.equals ("$$$$"))
        break;

      if (word.equals ("M")) {
        word = tokens.nextToken ();
        // Because of tokenizing, "M  END" and "M END" are treated alike.
        if (word.equals ("END")) { // END means end of coordinate block, no further coordinate paramters
          // entries after END are no problem
          // M  END expressed as 2 entries thanks to strict tokenizing
          foundM_END = true;
        } else if (word.equals ("CHG")) { // a charge like atoms must be in the properties block
          // CHG holds a count and then pairs of atom number and charge; the charge is stored as
          // written, not mapped like the atom-block codes.
          word = tokens.nextToken ();
          int nAtoms = Convert.str2int (word);
          for (int i = 0; i < nAtoms; i++) {
            word = tokens.nextToken ();
            int atomNr = Convert.str2int (word);
            word = tokens.nextToken ();
            int charge = Convert.str2int (word);
            molecule.getAtom (atomNr - 1).setCharge ( (byte) charge);
          }
        } else if (word.equals ("ISO")) { // an isotope like atom must be in the properties block
          // ISO holds pairs of atom number and value; the value passes through a byte cast before
          // setIsotope.
          word = tokens.nextToken ();
          int nAtoms = Convert.str2int (word);
          for (int i = 0; i < nAtoms; i++) {
            word = tokens.nextToken ();
            int atomNr = Convert.str2int (word);
            word = tokens.nextToken ();
            int mass_d = Convert.str2int (word);
            molecule.getAtom (atomNr - 1).setIsotope ( (short) (byte) mass_d);
          }
        } else if (word.equals ("RAD")) { // a radical like atom must be in the properties block
          word = tokens.nextToken ();
          int nAtoms = Convert.str2int (word);
          for (int i = 0; i < nAtoms; i++) {
            word = tokens.nextToken ();
            int atomNr = Convert.str2int (word);
            word = tokens.nextToken ();
            int radical = Convert.str2int (word);
            Atom_t atom = molecule.getAtom (atomNr - 1);
            // Radical 1 becomes 2 and 2 becomes 1, and anything else clears the radical; write
            // applies the reverse mapping.
            switch (radical) {
              case 1:
                atom.setRadical ( (byte) 2); // doublet
                break;
              case 2:
                atom.setRadical ( (byte) 1); // singulet
                break;
              default:
                atom.setRadical ( (byte) 0); // nothing
                break;
            }
          }
        }
        else if (word.equals("STY") && condenseSA) { //superatoms encoded as pseudo atoms read as superatoms
          // Only entries of type SUP are counted: "M  STY  2   1 SUP   2 DAT" gives ns = 1.
          word = tokens.nextToken ();
          int nAtoms = Convert.str2int (word);
          int ns = nAtoms;
          for (int i = 0; i < nAtoms; i++) {
            word = tokens.nextToken (); // number
            word = tokens.nextToken (); // superatom fragment
            if (!word.equals ("SUP"))
              ns--;
          }
          if (ns > 0)
            nSuperAtoms += ns;
        }
        else if (word.equals ("SAL") && condenseSA) { // atom lists in superatoms encoded as pseudo atoms read as superatoms
          // Both arrays are sized from the STY total at the first SAL, so STY records must come
          // first, and at most nSuperAtoms SAL records may follow.
          if (superAtmInd == null) { // just the first time, put into a SAL routine
            // and get rid of this!
            superAtmInd = new int[nSuperAtoms];
            frstAtmInd = new int[nSuperAtoms];
          }
          word = tokens.nextToken (); // superatom index
          superAtmInd[nAtomLists] = Convert.str2int (word);
          word = tokens.nextToken (); // length of atom list
          int nAtoms = Convert.str2int (word);
          for (int i = 0; i < nAtoms; i++) {
            word = tokens.nextToken (); // atom index
            int atomNr = Convert.str2int (word);
            if (i == 0) frstAtmInd[nAtomLists] = atomNr;
            Atom_t atom = molecule.getAtom (atomNr - 1);
            // Every listed atom is marked for deletion; SMT later replaces the mark on the first
            // one with a symbol code so that it stands for the superatom.
            atom.atomic_no = -998; // marks atoms belonging to a superatom
          }
          nAtomLists++;
        }
        else if (word.equals ("SMT") && condenseSA) { // superatom name encoded as pseudo atom read as superatom
          word = tokens.nextToken (); //superatom index
          int atomNr = Convert.str2int (word);
          int frstAtm = 0;
          // SMT needs the matching SAL to have been read already. frstAtm stays 0 when nothing
          // matches, since atom numbers start at 1.
          for (int i = 0; i < nSuperAtoms; i++) {
            if (superAtmInd[i] == atomNr) {
              frstAtm = frstAtmInd[i];
              break;
            }
          }
          if (frstAtm == 0)
            throw new MolfileException ("Incomplete super atom information"); // just make sure we can show the guilty compound
          Atom_t atom = molecule.getAtom (frstAtm - 1);
          word = tokens.nextToken (); // symbol
          atom.atomic_no = SuperAtoms.findSymbol (word);
        }
      } else { // should be an atom alias
        // Alias: the atom index is on this line and the symbol is on the next line; other records
        // outside M are ignored.
        if (word.equals ("A")) {
          short index;
          //parseShort doesn't work with Byte! Maybe character stuff ('3')
          index = Short.parseShort (tokens.nextToken ());
          String sym = lReader.readLine ();
          if (sym == null)
            throw new MolfileException ("Unexpected eof in properties block");
          Atom_t atomX = molecule.findAtom (index);
          atomX.setSymbol (sym);
        }
      }
    }
    // end of property part of molfile.
    // end of molfile for a molecule

    if (nSuperAtoms > 0 && condenseSA) {
      // Each SUP counted from STY needs exactly one SAL record.
      if (nSuperAtoms != nAtomLists)
        throw new MolfileException (
          "Incomplete super atom information   nSA: " + nSuperAtoms + "   nAL:" + nAtomLists);
      // Goes from the last atom down so that any reindexing by deleteAtom only touches atoms
      // already checked; the bound is the count from the counts line.
      for (int i = atoms; i > 0; i--) {
        Atom_t atom = molecule.getAtom (i - 1);
        if (atom.atomic_no == -998) {
          molecule.deleteAtom (atom);
        }
      }
    }
    return molecule;
  }

  // for use in Molfile, move this method to molfileUtil class
  // for public use
  public static String rewrite (String input_name, String output_name, int first_structure,
                                int last_structure) {
    // Entries are numbered from 1 and advanced at each $$$$ line, and the range is inclusive. With
    // first 2 and last 3, entry 1 and its $$$$ are skipped, then entries 2 and 3 are copied with
    // their $$$$ lines, and entry becomes 4, which ends the loop.
    int entry = 1;
    BufferedReader bReader = null;
    BufferedWriter bWriter = null;

    try {
      FileReader fReader = new FileReader (input_name);
      bReader = new BufferedReader (fReader);
      // This local reader shadows the static one, so parsing state from read is left untouched.
      LineNumberReader lReader = new LineNumberReader (bReader);

      FileWriter fWriter = new FileWriter (output_name);
      bWriter = new BufferedWriter (fWriter);

      while (entry <= last_structure) {
        String buffer = lReader.readLine ();
        if (buffer == null) {
          // Input that ends before the last requested $$$$ yields this message; lines already
          // written stay in the output when finally closes it.
          return "Error unexpected EOF";
        }
        if (entry >= first_structure) {
          bWriter.write (buffer);
          bWriter.write (SYSTEM_NL);
        }

        if (buffer.equals ("$$$$"))
          entry++;
      }
    } catch (Exception e) {
      // Failures are reported through the returned string, not thrown.
      return "Exception: " + e;
    }
    finally {
      // Each close is guarded on its own, so a failure closing the reader still lets the writer be
      // closed and flushed.
      try {
        bReader.close ();
      } catch (Exception e) {
        System.out.println (e);
      }
      try {
        bWriter.close ();
      } catch (Exception e) {
        System.out.println (e);
      }
    }
    return "Molfile.rewite terminated";
  }

  // for public use
  public static int countToLimit (String fName, int limit) {
    MolfileInfo_t info = new MolfileInfo_t ();

    try {
      FileReader fReader = new FileReader (fName);
      BufferedReader bReader = new BufferedReader (fReader);

      info.limit = limit;
      // Count-only mode: for a positive limit, the scan stops once entries exceed it, so a limit
      // of 10 on a 50-entry file returns 11. Any exception returns 0.
      getInformation (info, bReader, SYSTEM_NL, false);
      bReader.close ();
    } catch (Exception e) {
      System.out.println (e);
      return 0;
    }
    return info.entries;
  }

  // for public use
  public static void getInformation (MolfileInfo_t info, InputStream is, String nl)
      throws IOException, MolfileException {
    // Decodes with the platform default charset and collects full information.
    InputStreamReader isReader = new InputStreamReader (is);

    getInformation (info, isReader, nl, true);
  }

  // for public use
  public static void getInformation (MolfileInfo_t info, Reader r, String nl)
      throws IOException, MolfileException {
    getInformation (info, r, nl, true);
  }

  // if not full info just count number of entries
  public static void getInformation (MolfileInfo_t info, Reader r, String nl, boolean full_info)
      throws IOException, MolfileException {
    // A reader is created only for the system separator.
    LineNumberReader lReader = null;

    if (nl.equals (SYSTEM_NL))
      lReader = new LineNumberReader (r);
    else {
      System.out.println ("GeneralLineNumberReader was removed!");
    }

    // Full mode also consumes the first header and guesses dimensionality from the first two atom
    // lines; the $$$$ count below continues from there.
    if (full_info) {
      String nameBuffer = lReader.readLine ();
      String orgBuffer = lReader.readLine ();
      String buffer = lReader.readLine ();

      if (nameBuffer == null || orgBuffer == null || buffer == null)
        throw new MolfileException ("Unexpected eof at begin of header", lReader
            .getLineNumber ());

      if ( (buffer = lReader.readLine ()) == null)
        throw new MolfileException ("Unexpected eof at begin of molecule", lReader
            .getLineNumber ());
      StringTokenizer tokens = new StringTokenizer (buffer);

      String word = tokens.nextToken ();
      int combi, atoms, bonds;
      combi = atoms = Convert.str2int (word);
      // Same run-together counts rule as in readNext.
      if (word.length () > 3) {
        atoms /= 1000;
        bonds = combi - 1000 * atoms;
      } else {
        word = tokens.nextToken ();
        bonds = Convert.str2int (word);
      }
      if (atoms > MAX_ATOMS || bonds > MAX_ATOMS) {
        throw new MolfileException ("Too many atoms or bonds to read molecule");
      }

      // A single atom is reported as one dimension.
      if (atoms == 1)
        info.dimensions = 1;
      else {
        if ( (buffer = lReader.readLine ()) == null)
          throw new MolfileException ("Unexpected eof at begin of atom block");
        tokens = new StringTokenizer (buffer);

        // Unlike readNext, coordinates are taken here as whitespace-separated tokens, not fixed
        // columns.
        word = tokens.nextToken ();
        double x1 = Convert.str2float (word);
        word = tokens.nextToken ();
        double y1 = Convert.str2float (word);
        word = tokens.nextToken ();
        double z1 = Convert.str2float (word);

        if ( (buffer = lReader.readLine ()) == null)
          throw new MolfileException ("Unexpected eof at begin of atom block");
        tokens = new StringTokenizer (buffer);

        word = tokens.nextToken ();
        double x2 = Convert.str2float (word);
        word = tokens.nextToken ();
        double y2 = Convert.str2float (word);
        word = tokens.nextToken ();
        double z2 = Convert.str2float (word);

        // Differing z gives 3; equal z with equal x and y gives 0; otherwise 2. For example,
        // (0,0,0) and (1.5,0,0) give 2.
        if (z1 - z2 != 0.0)
          info.dimensions = 3;
        else {
          if (x1 - x2 == 0.0 && y1 - y2 == 0.0) {
            info.dimensions = 0; // two atoms on the same position
          } else
            info.dimensions = 2;
        }
      }
    }

    boolean mEndFound = false;
    // Counts every "$$$$" line through the rest of the input.
    while (true) {
      String buffer = lReader.readLine ();
      if (buffer == null)
        break;

      if (buffer.equals ("$$$$"))
        info.entries++;
      else if (buffer.equals ("M  END") || buffer.equals ("M END")) {
        // Remembered so that a single entry without a $$$$ terminator still counts as one.
        mEndFound = true;
      }
      // A limit of zero or less means no limit.
      if (info.limit > 0)
        if (info.entries > info.limit)
          break;
    }

    // entry hasn't $$$$ but'M  END' (illegal!)
    if (mEndFound && info.entries == 0)
      info.entries = 1;
  }

  // for public use
  public static void write (MolCT_t orgMol, String nl, OutputStream os)
      throws IOException, MolfileException {
    // Encodes with the platform default charset; this overload and the next two write one entry
    // numbered 1 and close the writer.
    OutputStreamWriter osWriter = new OutputStreamWriter (os);
    write (orgMol, nl, osWriter, false);
  }

  // for public use
  public static void write (MolCT_t orgMol, Writer w)
      throws IOException, MolfileException {
    write (orgMol, SYSTEM_NL, w, false);
  }

  // for public use
  public static void write (MolCT_t orgMol, String nl, Writer w)
      throws IOException, MolfileException {
    write (orgMol, nl, w, false);
  }

  public static void write (MolCT_t orgMol, String nl, Writer w, boolean ass_out)
      throws IOException, MolfileException {
    // Writes the entry with index 1 and then closes w.
    write (orgMol, nl, w, false, 1);
    w.close ();
  }
  
  /**
   * Writes one entry whose name line carries index and leaves w open, so closing it is up to the
   * caller.
   */
  public static void write (MolCT_t orgMol, String nl, Writer w, boolean ass_out, long index)
  throws IOException, MolfileException {

  int nStart = 0;
  int nEnd = 0;
  Molfile_SA superAtoms = null;

  if (w == null)
    throw new MolfileException ("Can't write molfile (writer == null)");

    // Superatom expansion and all output below work on this copy, not on orgMol directly.
    MolCT_t molecule = orgMol.deepClone (true);
    
    w.write ("Entry " + index + nl);
    // Program and date line, then an empty comment line, filling the three header lines that read
    // expects.
    w.write ("Pp JUME2    " + Convert.shortDate () + "2D 1   1.00000     0.00000     0" + nl);
    w.write (nl);

    int nSuperAtoms = molecule.getNumSuperAtoms ();
    // Superatoms are expanded before counting, so the counts line includes their atoms and bonds.
    if (nSuperAtoms > 0) {
      superAtoms = new Molfile_SA (nSuperAtoms);
      superAtoms.expand (molecule, nSuperAtoms);
    }

    int atoms = molecule.getNumAtoms ();
    int bonds = molecule.getNumBonds ();
    w.write (Convert.int2fixStrR (atoms, 3, " ") + Convert.int2fixStrR (bonds, 3, " ")
        + "  0  0  0  0  0  0  0  0  0 V2000" + nl);

    // Runs after the counts line is already written, so w may hold a partial entry when this
    // throws.
    if (atoms > MAX_ATOMS || bonds > MAX_ATOMS) {
      throw new MolfileException ("Too many atoms or bonds to write molecule");
    }

    for (int i = 0; i < atoms; i++) {
      Atom_t atom = molecule.getAtom (i);

      int charge = atom.getCharge ();
      int mass_d = atom.getIsotopeD ();
      // Same clamp as on reading.
      if (mass_d < -3 || mass_d > 4)
        mass_d = 0; // isotope of 12C for example

      // Inverse of the charge mapping in readNext.
      switch (charge) {
        case -3:
          charge = 7;
          break;
        case -2:
          charge = 6;
          break;
        case -1:
          charge = 5;
          break;
        case 1:
          charge = 3;
          break;
        case 2:
          charge = 2;
          break;
        case 3:
          charge = 1;
          break;
        default:
          charge = 0;
          break;
      }
      String asym = atom.getSymbol ();
      // Alias symbols are written as C in the atom block; the real symbol follows in an A record
      // after the bonds.
      if (useAlias (asym))
        asym = "C";

      // Reverses the read scaling, and y is negated back below.
      double bfac = molecule.getBondFactor () / MolCT_t.GETBONDLENGTH ();
      // Columns match the substrings in readNext: three 10-wide coordinates, a space, the symbol
      // padded to 3 at 31-34, mass at 34-36, charge at 36-39 and stereo at 39-42.
      w.write (Convert.float2fixStrR (atom.x * bfac, 10, 4)
               + Convert.float2fixStrR ( -atom.y * bfac, 10, 4)
               + Convert.float2fixStrR (atom.z * bfac, 10, 4)
               + " " + Convert.str2fixStrL (asym, 3, " ")
               + Convert.int2fixStrR (mass_d, 2, " ")
               + Convert.int2fixStrR (charge, 3, " "));

      int stereo;
      // Inverse of the atom stereo mapping on reading; other values write 0.
      switch (atom.getStereo ()) {
        case 7:
          stereo = 1; // out
          break;
        case 8:
          stereo = 2; // in
          break;
        case 9:
          stereo = 3; // unknown
          break;
        default:
          stereo = 0; // no stereo
          break;
      }

      w.write (Convert.int2fixStrR (stereo, 3, " ") + "  0  0  0  0  0  0  0  0  0" + nl);
    }

    for (int i = 0; i < bonds; i++) {
      Bond_t bond = molecule.getBond (i);

      int bd_type;
      // Inverse of the bond type mapping; any unlisted type is written as single.
      switch (bond.bond_type) {
        case 1:
          bd_type = 1; // single
          break;
        case 2:
          bd_type = 2; // double
          break;
        case 3:
          bd_type = 3; // triple
          break;
        case 5:
          bd_type = 4; // aromatic
          break;
        case 15:
          bd_type = 8;
          break;
        default:
          bd_type = 1;
          break;
      }

      int draw;
      // Draw direction and stereo both come from bond_attr, so a bond writes one or the other.
      switch (bond.bond_attr) {
        case 2:
          draw = 2; // left
          break;
        case 3:
          draw = 3; // right
          break;
        default:
          draw = 0;
          break;
      }

      int stereo;
      // 4 gives wedged 1, 5 gives hashed 6, and both 6 and 8 give crossed 4.
      switch (bond.bond_attr) {
        case 4:
          stereo = 1;
          break;
        case 5:
          stereo = 6;
          break;
        case 6:
          stereo = 4;
          break;
        case 8:
          stereo = 4;
          break;
        default:
          stereo = 0;
          break;
      }

      // Endpoints are written as uids, so uids are expected to be the 1-based positions used in
      // the atom block.
      w.write (Convert.int2fixStrR (bond.atom1.uid, 3, " ")
               + Convert.int2fixStrR (bond.atom2.uid, 3, " ")
               + Convert.int2fixStrR (bd_type, 3, " ")
               + Convert.int2fixStrR (stereo, 3, " ")
               + Convert.int2fixStrR (draw, 3, " ")
               + nl);
    }

    // must be choosen to fit the characteristics of the drawing
    for (int a = 0; a < molecule.getNumAtoms (); a++) {
      Atom_t at = molecule.getAtom (a);
      if (useAlias (at.getSymbol ())) {
        // The alias record is A plus the uid at width 5, then the symbol on its own line, as
        // readNext parses it.
        w.write ("A" + Convert.int2fixStrR (at.uid, 5, " ") + nl);
        w.write (at.getSymbol () + nl);
      }
    }

    // Each property record counts first, checks the 64 limit, then writes the atom and value
    // pairs.
    int nAtoms = 0;
    for (int i = 0; i < atoms; i++) {
      Atom_t atom = molecule.getAtom (i);
      if (atom.getCharge () != 0)
        nAtoms++;
    }
    if (nAtoms > MAX_PROPERTIES)
      throw new MolfileException ("Too many charged atoms in molecule (maximum is 64)");
    if (nAtoms > 0) {
      // Charges are written raw, matching how readNext stores M CHG values.
      w.write ("M  CHG" + Convert.int2fixStrR (nAtoms, 3, " "));
      for (int i = 0; i < atoms; i++) {
        Atom_t atom = molecule.getAtom (i);
        if (atom.getCharge () != 0)
          w.write (Convert.int2fixStrR (atom.uid, 4, " ")
                   + Convert.int2fixStrR (atom.getCharge (), 4, " "));
      }
      w.write (nl);
    }

    nAtoms = 0;
    for (int i = 0; i < atoms; i++) {
      Atom_t atom = molecule.getAtom (i);
      // Atoms are selected by a non-zero isotope difference, but the value written is getIsotope.
      if (atom.getIsotopeD () != 0)
        nAtoms++;
    }
    if (nAtoms > MAX_PROPERTIES)
      throw new MolfileException ("Too many isotopes in molecule (maximum is 64)");
    if (nAtoms > 0) {
      w.write ("M  ISO" + Convert.int2fixStrR (nAtoms, 3, " "));
      for (int i = 0; i < atoms; i++) {
        Atom_t atom = molecule.getAtom (i);
        if (atom.getIsotopeD () != 0)
          w.write (Convert.int2fixStrR (atom.uid, 4, " ")
                   + Convert.int2fixStrR (atom.getIsotope (), 4, " "));
      }
      w.write (nl);
    }

    nAtoms = 0;
    for (int i = 0; i < atoms; i++) {
      Atom_t atom = molecule.getAtom (i);
      if (atom.getRadical () != 0)
        nAtoms++;
    }
    if (nAtoms > MAX_PROPERTIES)
      throw new MolfileException ("Too many radicals in molecule (maximum is 64)");
    if (nAtoms > 0) {
      w.write ("M  RAD" + Convert.int2fixStrR (nAtoms, 3, " "));
      for (int i = 0; i < atoms; i++) {
        Atom_t atom = molecule.getAtom (i);
        if (atom.getRadical () != 0) {
          int radical;
          // Same swap as on reading: 1 and 2 exchange, and others write 0.
          switch (atom.getRadical ()) {
            case 1:
              radical = 2; // doublet
              break;
            case 2:
              radical = 1; // singulet
              break;
            default:
              radical = 0; // nothing
              break;
          }
          w.write (Convert.int2fixStrR (atom.uid, 4, " ")
                   + Convert.int2fixStrR (radical, 4, " "));
        }
      }
      w.write (nl);
    }

    if (nSuperAtoms > 0) {
      int nSA = nSuperAtoms;
      // Splits into lines of at most 64: for 70 superatoms, the first line lists 1..64, then
      // nStart = 64, nEnd = 70, and the second line lists 65..70.
      for (; nSA > 0;) {
        w.write ("M  STY");
        if (nSA > MAX_PROPERTIES)
          nEnd += MAX_PROPERTIES;
        else
          nEnd += nSA;
        w.write (Convert.int2fixStrR (nEnd - nStart, 3, " "));
        for (int i = nStart; i < nEnd; i++) {
          w.write (Convert.int2fixStrR (i + 1, 4, " ") + " SUP");
          nSA--;
        }
        nStart += MAX_PROPERTIES;
        w.write (nl);
      }
      // atom and bond lists are stored in blocks of 16 entries per superatom
      for (int i = 0; i < nSuperAtoms; i++) {
        // atomLists uses a stride of 16 per superatom: slot i*16 holds the count, followed by that
        // many atom numbers.
        w.write ("M  SAL" + Convert.int2fixStrR (i + 1, 4, " "));
        nAtoms = superAtoms.atomLists[i * 16];
        w.write (Convert.int2fixStrR (nAtoms, 3, " "));
        for (int j = 0; j < nAtoms; j++) {
          w.write (Convert.int2fixStrR (superAtoms.atomLists[i * 16 + 1 + j], 4, " "));
        }
        w.write (nl);
      }
      for (int i = 0; i < nSuperAtoms; i++) {
        // Same layout for bond lists.
        w.write ("M  SBL" + Convert.int2fixStrR (i + 1, 4, " "));
        nAtoms = superAtoms.bondLists[i * 16];
        w.write (Convert.int2fixStrR (nAtoms, 3, " "));
        for (int j = 0; j < nAtoms; j++) {
          w.write (Convert.int2fixStrR (superAtoms.bondLists[i * 16 + 1 + j], 4, " "));
        }
        w.write (nl);
      }
      for (int i = 0; i < nSuperAtoms; i++) {
        // readNext turns this name back into a code through SuperAtoms.findSymbol.
        w.write ("M  SMT" + Convert.int2fixStrR (i + 1, 4, " ") + " " + superAtoms.names[i] + nl);
      }
      for (int i = 0; i < nSuperAtoms; i++) {
        // The connecting bond and its vector, divided by GETBONDLENGTH only, not by the bond
        // factor.
        w.write ("M  SBV" + Convert.int2fixStrR (i + 1, 4, " ")
                 + Convert.int2fixStrR (superAtoms.cnctBonds[i], 4, " ")
                 + Convert.float2fixStrR (superAtoms.xVector[i] / MolCT_t.GETBONDLENGTH (), 10, 4)
                 + Convert.float2fixStrR (superAtoms.yVector[i] / MolCT_t.GETBONDLENGTH (), 10, 4)
                 + nl);
      }
    }

    // Closes the entry; no $$$$ separator is written here.
    w.write ("M  END" + nl);
  }

  /**
   * Symbols that write emits through A alias records; the match is case-sensitive, with both HT
   * and Ht listed.
   */
  private static boolean useAlias (String sym) {
    return (sym.equals ("Z") || sym.equals ("HT") || sym.equals ("Ht") ||
            sym.equals ("Q"));
  }
}
