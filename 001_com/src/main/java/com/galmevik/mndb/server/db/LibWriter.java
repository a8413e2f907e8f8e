/*
 * Stores one library definition's compounds, spectrum fields and pages into database tables named
 * after its methods and fields. setLibraryDefinition must run first: it fixes ld and points db at
 * the library's internal database, and every other writer reads ld. writeAllData runs one
 * transaction. Each compound id from ld gets a database cid, each method's spectra for it go field
 * by field through writeOneSpec, pages pointing at a renumbered compound are repointed, and every
 * page is then stored as numbered chunks. Scalar fields share one row per spectrum in the method's
 * table, while structured fields go to per-field tables, and peak lists are stored both as one
 * serialized row and as one row per peak.
 */
package com.galmevik.mndb.server.db;

import com.galmevik.mndb.common.ProtocolException;
import com.galmevik.mndb.common.asgn.NmrAsgn;
import com.galmevik.mndb.common.libdef.DbData;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.libdef.Page;
import com.galmevik.mndb.common.spectrumdef.Multiplet1a;
import com.galmevik.mndb.common.spectrumdef.Peak1a;
import com.galmevik.mndb.common.spectrumdef.Peak1aGsd;
import com.galmevik.mndb.common.spectrumdef.Peak1b;
import com.galmevik.mndb.common.spectrumdef.Peak1c;
import com.galmevik.mndb.common.spectrumdef.Peak2a;
import com.galmevik.mndb.common.spectrumdef.PeakInterface;
import com.galmevik.mndb.common.spectrumdef.PeakUVIR;
import com.galmevik.mndb.common.spectrumdef.Points1D;
import com.galmevik.mndb.common.spectrumdef.Points2D;
import com.galmevik.mndb.common.spectrumdef.PointsInterface;
import com.galmevik.mndb.common.spectrumdef.Spectrum;
import com.galmevik.mndb.server.MnServer;
import com.galmevik.mndb.server.MnServerConfig;
import com.galmevik.mndb.server.search.MassSpectrumCache;
import com.jalnenor.chemistry.MolCT.CycleManager;
import com.jalnenor.chemistry.MolCT.CycleManagerException;
import com.jalnenor.chemistry.MolCT.MolCT_t;

import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All SQL goes through the single Db given to the constructor, so the auto-commit setting and
 * table locks that writeAllData puts on it cover every helper below. The only state kept between
 * calls is ld.
 */
public class LibWriter {
   /**
    * Library being written. It stays null until setLibraryDefinition, so every writer here depends
    * on that call having succeeded first.
    */
   private LibDef ld;
   private final Db db;
   /**
    * Only its mss_use_cache flag is read, to decide whether newly written mass-spectrum peak lists
    * are also pushed into MassSpectrumCache.
    */
   private final MnServerConfig mn_config;
   private static final Logger logger = LogManager.getLogger(LibWriter.class.getName());

   /**
    * Only stores the references. No database work happens until setLibraryDefinition.
    */
   public LibWriter(Db db, MnServerConfig mn_config) {
      this.db = db;
      this.mn_config = mn_config;
   }

   public void close() {

   }

   /**
    * The reserved-name check runs before anything is assigned, so if it throws, the previous ld
    * and the current database selection stay as they were.
    */
   public void setLibraryDefinition(LibDef ld) throws ProtocolException, SQLException {
      SystemLibrary.checkReservedNames(ld.getLibName());
      this.ld = ld;
      db.useDatabase(ld.getInternalName());
   }

   /**
    * Returns the database cid of the last compound written, or 0 without touching the database
    * when ld lists no compounds. The same overwrite flag is passed to writeData for every
    * compound.
    */
   public int writeAllData(boolean overwrite) throws SQLException {
      List<Integer> comp_id_list = ld.fetchCompoundIds();
      logger.debug(comp_id_list);
      int db_cid = 0;
      if (comp_id_list.size() == 0) {
         return db_cid;
      }
      try {
         long start_time = System.currentTimeMillis();
         // Auto-commit is switched off so that all compounds and pages commit or roll back
         // together. Both the success path and the failure path switch it back on.
         db.setAutoCommit(false);
         // Only the MyISAM driver takes a write lock on all tables here. With InnoDB, single
         // tables are locked instead, around the per-peak and binary writes.
         if (db.getDriverType() == DbDriverType.drvMySqlMyisam) {
            db.lockAllTables("WRITE");
         }
         // One flag per page makes sure a page is repointed at most once. Example: compounds 5 and
         // 7, where 5 is stored as 7 and 7 as 8. A page with cid 5 is set to 7 and flagged, so
         // when compound 7 is handled next, that page is not moved on to 8 by mistake.
         boolean[] page_remapped = new boolean[ld.numPages()];
         for (Integer cid : comp_id_list) {
            db_cid = writeData(cid.intValue(), overwrite);
            if (cid != db_cid) { //compound was stored under another cid: update the pages referring to it
               for (int p = 0; p < ld.numPages(); p++) {
                  Page page = ld.getPage(p);
                  if (!page_remapped[p] && page.getCid() == cid) {
                     page.setCid(db_cid);
                     page_remapped[p] = true;
                  }
               }
            }
         }
         for (int p = 0; p < ld.numPages(); p++) {
            Page page = ld.getPage(p);
            // A fresh LibReader on the same db checks whether the page already exists. Page items
            // are looked up with id 0 and their name; other pages use their own id and name.
            LibReader lr = new LibReader(db);
            DbPageInfo page_info;
            if (page.isPageItem()) {
               page_info = lr.getPageInfo(0, page.getName());
            } else {
               page_info = lr.getPageInfo(page.getId(), page.getName());
            }
            if (page_info == null) {  //page could not be found: create a new page
               logger.debug("Page " + page.getId() + " (" + page.getName() + ") not found -- Creating new page.");
               // The new number taken from page_numbers becomes the page id, and the chunk rows
               // written below are keyed by it.
               page.setId(createNewPageNr(page.getNumBytes(), page.getName()));
            } else {
               logger.debug("Replacing existing page " + page_info.page_nr + " (" + page.getName() + ").");
               // The size and name are updated first. Then every old chunk row of that page is
               // deleted, so that the new chunks, numbered again from 1, never mix with stale
               // ones. The page keeps its existing number.
               replacePageNr(page_info.page_nr, page.getNumBytes(), page.getName());
               removePage(page_info.page_nr);
               page.setId(page_info.page_nr);
            }
            // Example: a page of 2,500,000 bytes is written as chunks of 1,024,000, 1,024,000 and
            // 452,000 bytes, with seq_nr 1, 2 and 3. A page of 0 bytes gets its page_numbers row
            // but no chunk rows.
            int chunk_size = 1000 * 1024; //page data is written in chunks of this size
            int bytes_to_write = page.getNumBytes();
            int i = 0;
            for (; bytes_to_write > 0; ) {
               int bytes_to_read = Math.min(chunk_size, bytes_to_write);
               byte[] chunk = page.getBytes(i * chunk_size, bytes_to_read);
               writePageChunk(page.getId(), i + 1, chunk);
               bytes_to_write -= chunk.length;
               i++;
            }
         }
         // Tables are unlocked before the commit. This call runs for every driver type, not only
         // MyISAM.
         db.unlockTables();
         db.commit();
         db.setAutoCommit(true);
         logger.debug("Finished writeData: used time=" + (System.currentTimeMillis() - start_time) + " ms");
         return db_cid;
      } catch (SQLException | RuntimeException e) {
         logger.warn("SQLException:", e);
         logger.warn("   rollback transaction");
         db.unlockTables();
         db.rollback();
         db.setAutoCommit(true);
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Without overwrite a new cid is always reserved, and an overwrite of cid 0 or of a negative
    * cid (a new compound) is treated the same way. Otherwise the given cid is reused and its
    * cid_table row created if missing. Specs are read under the incoming cid but stored under
    * db_cid.
    */
   private int writeData(int cid, boolean overwrite) throws SQLException {
      logger.debug("enter writeData: cid=" + cid + " overwrite=" + overwrite);
      int db_cid = overwrite ? cid : 0;
      if (db_cid <= 0) { //should be a new compound
         db_cid = reserveNewCid();
      } else {
         ensureCidEntry(db_cid);
      }
      // Every method in the library is visited. A method with no spectra for this compound writes
      // nothing, so a reserved cid can end up with no spectrum rows.
      for (int nm = 0; nm < ld.numMethods(); nm++) {
         MethodDef md = ld.getMethod(nm);
         List<Short> specnr_vec = md.fetchSpecNumbers(cid);
         // The same short spectrum number is used as the snr key in every table this spectrum
         // touches.
         for (short spec_nr : specnr_vec) {
            writeOneSpec(md, cid, spec_nr, db_cid);
         }
      }
      return db_cid;
   }

   /**
    * Structured fields are written to their own tables right away, inside the loop. Scalar fields
    * are collected and stored together at the end as one row of the method's table. Each
    * structured writer returns the cid it was given, so the repeated reassignments of db_cid leave
    * it unchanged.
    */
   private void writeOneSpec(MethodDef md, int cid, short spec_nr, int db_cid) throws SQLException {
      logger.debug(String.format("LibWriter.writeOneSpec: md=%s cid=%d db_cid=%d snr=%d", md.getName(), cid, db_cid, spec_nr));
      List<DbTableValue> value_list = new ArrayList<>();
      for (int ii = 0; ii < md.numFields(); ii++) {
         FieldDef fd = md.getIField(ii);
         logger.debug(String.format("\tLibWriter.writeOneSpec: fid=%d fn=%s", fd.getId(), fd.getName()));
         // A field with no DbData, or with null data, is skipped entirely. On an update of an
         // existing row, its column is simply not in the value list, and no per-field table entry
         // is removed.
         DbData db_data = fd.getDbData(cid, spec_nr);
         if (db_data != null) {
            Object data = db_data.getData();
            if (data != null) {
               logger.debug("    Data is not null");
               // Scalar columns are named "f" plus the field id, so field 7 goes to column f7. The
               // byte tag follows the field kind: 3 for the text-like kinds, 2 numeric, 1 integer
               // and 4 datetime. Field types not listed in this switch are ignored.
               switch (fd.getType()) {
                  case FieldDef.TEXT:
                  case FieldDef.MOLFORM:
                  case FieldDef.MARKUPTEXT:
                  case FieldDef.LINK:
                     value_list.add(new DbTableValue("f" + fd.getId(), ((String) data), (byte) 3));
                     break;
                  case FieldDef.NUMERIC:
                     // handleNumber returns null for blank or non-numeric input. Integer fields
                     // pass through the same float check, so "3.5" is accepted for them as well.
                     value_list.add(new DbTableValue("f" + fd.getId(), handleNumber(data), (byte) 2));
                     break;
                  case FieldDef.INTEGER:
                     value_list.add(new DbTableValue("f" + fd.getId(), handleNumber(data), (byte) 1));
                     break;
                  case FieldDef.DATETIME:
                     value_list.add(new DbTableValue("f" + fd.getId(), ((String) data), (byte) 4));
                     break;
                  case FieldDef.CHEMSTRC:
                     db_cid = writeChemstrcTable(db_cid, md.getId(), fd.getId(), spec_nr, (MolCT_t) data);
                     break;
                  case FieldDef.PEAKLIST1A:
                     db_cid = writePeakTable1a(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     // Each peak-list kind is stored twice: once as the serialized peak table and
                     // once as one row per peak in the _peaks table, which receives the field type
                     // to pick how each peak is mapped.
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     break;
                  case FieldDef.PEAKLIST1AGSD:
                     db_cid = writePeakTable1aGsd(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     break;
                  case FieldDef.MULTIPLETLIST1A:
                     db_cid = writeMultipletTable1a(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     break;
                  case FieldDef.PEAKLIST2A:
                     db_cid = writePeakTable2a(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     break;
                  case FieldDef.INTEGRAL1A:
                     db_cid = writeIntegralTable1a(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     break;
                  case FieldDef.INTEGRAL2A:
                     db_cid = writeIntegralTable2a(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     break;
                  case FieldDef.ASGN:
                     db_cid = writeAssignTable(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (NmrAsgn) data);
                     break;
                  case FieldDef.PEAKLIST1B:
                     db_cid = writePeakTable1b(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     // The cache is updated only after both database writes for this spectrum have
                     // succeeded, under db_cid and the same snr, so the cache entry and the stored
                     // rows share one key.
                     if (mn_config.mss_use_cache) {
                        //add the newly written entry to the cache
                        Spectrum spectrum = ((Spectrum) data);
                        PeakInterface[] pi = spectrum.getPeaks();
                        // This cast needs the peaks array to have the runtime type Peak1b[].
                        // Otherwise it throws a ClassCastException, which makes writeAllData roll
                        // back.
                        Peak1b[] peaks = ((Peak1b[]) pi);
                        MassSpectrumCache.addOrUpdateEntry(fd, db_cid, spec_nr, peaks);
                     }
                     break;
                  case FieldDef.PEAKLIST1C:
                     db_cid = writePeakTable1c(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     break;
                  case FieldDef.PEAKLIST_UVIR:
                     db_cid = writePeakTableUVIR(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Spectrum) data);
                     db_cid = writePeaksTable(db_cid, md.getId(), md.getType(), fd.getId(), fd.getType(), spec_nr, (Spectrum) data);
                     break;
                  case FieldDef.POINTS1D:
                     db_cid = writePointsTable(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Points1D) data);
                     break;
                  case FieldDef.POINTS2D:
                     db_cid = writePointsTable(db_cid, md.getId(), md.getType(), fd.getId(), spec_nr, (Points2D) data);
                     break;
                  case FieldDef.SVGPICT:
                     db_cid = writeSvg(db_cid, md.getId(), fd.getId(), spec_nr, (String) data);
                     break;
                  case FieldDef.BINARY:
                     db_cid = writeBinary(db_cid, md.getId(), fd.getId(), spec_nr, (byte[]) data);
                     break;
               }
            }
         }
      }
      // When no scalar field had data, the method's table is not touched at all. Otherwise the row
      // for this cid and snr is updated if it exists and inserted if not.
      if (value_list.size() > 0) {
         writeToTable(LibUtil.constructTableName(md.getId()), value_list, db_cid, spec_nr, true);
      }
   }

   /**
    * An empty molecule (zero atoms) removes the stored row for this cid and snr instead of writing
    * one. Otherwise the compact structure and the source data are stored together with search
    * columns derived from the formula and the ring analysis.
    */
   private int writeChemstrcTable(int cid, int mindex, int findex, short spec_nr, MolCT_t mol) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_chemstrc");
      if (mol == null || (mol.getNumAtoms() == 0)) {
         removeEntry(table_name, cid, spec_nr);
         return cid;
      }
      List<DbTableValue> value_list = new ArrayList<>();
      StringWriter sw = new StringWriter();
      String compact_mol = MolCT_t.toCompactString(mol);
      int nmwgt = mol.getNominalMolecularWeight();
      String molform = mol.getMolecularFormula();
      // The x column adds up the counts extractElement gives for F, Cl, Br and I. For example, a
      // formula with one Br and one Cl gives x = 2, and c holds the carbon count on its own.
      int num_c = MolCT_t.extractElement(molform, "C");
      int num_x = MolCT_t.extractElement(molform, "F");
      num_x += MolCT_t.extractElement(molform, "Cl");
      num_x += MolCT_t.extractElement(molform, "Br");
      num_x += MolCT_t.extractElement(molform, "I");
      value_list.add(new DbTableValue("chemstrc", compact_mol, (byte) 3));
      value_list.add(new DbTableValue("srcdata", mol.getSrcData(), (byte) 3));
      value_list.add(new DbTableValue("nmwgt", "" + nmwgt, (byte) 1));
      value_list.add(new DbTableValue("molform", "" + molform, (byte) 3));
      value_list.add(new DbTableValue("c", "" + num_c, (byte) 1));
      value_list.add(new DbTableValue("x", "" + num_x, (byte) 1));
      try {
         CycleManager cm = mol.findRingAtoms();
         value_list.add(new DbTableValue("num_rings", "" + cm.numRings(), (byte) 1));
         value_list.add(new DbTableValue("num_cycles", "" + cm.numCycles(), (byte) 1));
         value_list.add(new DbTableValue("num_3cycles", "" + cm.numCycles(3), (byte) 1));
         value_list.add(new DbTableValue("num_4cycles", "" + cm.numCycles(4), (byte) 1));
         value_list.add(new DbTableValue("num_5cycles", "" + cm.numCycles(5), (byte) 1));
         value_list.add(new DbTableValue("num_6cycles", "" + cm.numCycles(6), (byte) 1));
      } catch (CycleManagerException ex) {
         value_list.add(new DbTableValue("num_rings", "-1", (byte) 1));
         value_list.add(new DbTableValue("num_cycles", "-1", (byte) 1));
         value_list.add(new DbTableValue("num_3cycles", "-1", (byte) 1));
         value_list.add(new DbTableValue("num_4cycles", "-1", (byte) 1));
         value_list.add(new DbTableValue("num_5cycles", "-1", (byte) 1));
         value_list.add(new DbTableValue("num_6cycles", "-1", (byte) 1));
      }
      cid = writeToTable(table_name, value_list, cid, spec_nr, true);
      return cid;
   }

   /**
    * A null or empty SVG string deletes the stored picture for this cid and snr. Any other string
    * overwrites the picture in place or inserts it.
    */
   private int writeSvg(int cid, int mindex, int findex, short snr, String specpict) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_svgpict");
      if (specpict == null || specpict.length() == 0) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("specpict", specpict, (byte) 3));
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * Null or zero-length data deletes the stored blob. This guarantees that writeToBinaryTable
    * always gets at least one byte and writes at least one chunk.
    */
   private int writeBinary(int cid, int mindex, int findex, short snr, byte[] data) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_binary");
      if (data == null || data.length == 0) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      cid = writeToBinaryTable(table_name, cid, snr, data);
      return cid;
   }

   /**
    * Chooses the per-peak mapping by the numeric field-type code and casts each peak to the
    * matching class. If the code does not fit the peak's real class, a ClassCastException is
    * thrown. Any other code is logged and gives an empty list, which writePeaksTable skips.
    */
   private List<DbTableValue> peaksTableValues(int field_type, PeakInterface pi) {
      if (field_type == 21) {
         return peaksTableValues((Peak1a) pi);
      } else if (field_type == 22) {
         return peaksTableValues((Peak1aGsd) pi);
      } else if (field_type == 23) {
         return peaksTableValues((Multiplet1a) pi);
      } else if (field_type == 31) {
         return peaksTableValues((Peak2a) pi);
      } else if (field_type == 63) {
         return peaksTableValues((PeakUVIR) pi);
      } else if (field_type == 41) {
         return peaksTableValues((Peak1a) pi);
      } else if (field_type == 42) {
         return peaksTableValues((Peak2a) pi);
      } else if (field_type == 61) {
         return peaksTableValues((Peak1b) pi);
      } else if (field_type == 62) {
         return peaksTableValues((Peak1c) pi);
      } else {
         logger.warn("Unhandled field type " + field_type);
         return new ArrayList<DbTableValue>();
      }
   }

   private List<DbTableValue> peaksTableValues(Peak1a peak) {
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("pnr", "" + peak.getId(), (byte) 1));
      value_list.add(new DbTableValue("posx", "" + peak.getPosX(), (byte) 2));
      value_list.add(new DbTableValue("widthx", "" + peak.getWidthX(), (byte) 2));
      value_list.add(new DbTableValue("intensity", "" + peak.getIntensity(), (byte) 2));
      value_list.add(new DbTableValue("ptype", peak.getType(), (byte) 3));
      value_list.add(new DbTableValue("pflags", peak.getFlags(), (byte) 3));
      value_list.add(new DbTableValue("pmultiplicity", peak.getMultiplicity(), (byte) 3));
      return value_list;
   }

   private List<DbTableValue> peaksTableValues(Peak1aGsd peak) {
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("pnr", "" + peak.getId(), (byte) 1));
      value_list.add(new DbTableValue("posx", "" + peak.getPosX(), (byte) 2));
      value_list.add(new DbTableValue("widthx", "" + peak.getWidthX(), (byte) 2));
      value_list.add(new DbTableValue("intensity", "" + peak.getIntensity(), (byte) 2));
      value_list.add(new DbTableValue("ptype", peak.getType(), (byte) 3));
      value_list.add(new DbTableValue("pflags", peak.getFlags(), (byte) 3));
      value_list.add(new DbTableValue("pmultiplicity", peak.getMultiplicity(), (byte) 3));
      return value_list;
   }

   /**
    * Multiplets have no explicit width, so widthx is upper minus lower. For example, lower 1.20
    * and upper 1.32 give 0.12, apart from floating-point rounding. The integral fills the
    * intensity column and the multiplet class fills ptype.
    */
   private List<DbTableValue> peaksTableValues(Multiplet1a peak) {
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("pnr", "" + peak.getId(), (byte) 1));
      value_list.add(new DbTableValue("posx", "" + peak.getPos(), (byte) 2));
      value_list.add(new DbTableValue("widthx", "" + (peak.getUpper() - peak.getLower()), (byte) 2));
      value_list.add(new DbTableValue("intensity", "" + peak.getIntegral(), (byte) 2));
      value_list.add(new DbTableValue("ptype", peak.getMultClass(), (byte) 3));
      return value_list;
   }

   private List<DbTableValue> peaksTableValues(Peak2a peak) {
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("pnr", "" + peak.getId(), (byte) 1));
      value_list.add(new DbTableValue("posx", "" + peak.getPosX(), (byte) 2));
      value_list.add(new DbTableValue("posy", "" + peak.getPosY(), (byte) 2));
      value_list.add(new DbTableValue("widthx", "" + peak.getWidthX(), (byte) 2));
      value_list.add(new DbTableValue("widthy", "" + peak.getWidthY(), (byte) 2));
      value_list.add(new DbTableValue("intensity", "" + peak.getIntensity(), (byte) 2));
      value_list.add(new DbTableValue("ptype", peak.getType(), (byte) 3));
      value_list.add(new DbTableValue("pflags", peak.getFlags(), (byte) 3));
      value_list.add(new DbTableValue("pmultiplicity", peak.getMultiplicity(), (byte) 3));
      return value_list;
   }

   private List<DbTableValue> peaksTableValues(PeakUVIR peak) {
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("pnr", "" + peak.getId(), (byte) 1));
      value_list.add(new DbTableValue("posx", "" + peak.getPosX(), (byte) 2));
      value_list.add(new DbTableValue("widthx", "" + peak.getWidthX(), (byte) 2));
      value_list.add(new DbTableValue("intensity", "" + peak.getIntensity(), (byte) 2));
      return value_list;
   }

   private List<DbTableValue> peaksTableValues(Peak1b peak) {
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("pnr", "" + peak.getId(), (byte) 1));
      value_list.add(new DbTableValue("posx", "" + peak.getPosX(), (byte) 2));
      value_list.add(new DbTableValue("intensity", "" + peak.getIntensity(), (byte) 2));
      return value_list;
   }

   /**
    * For this peak kind the intensity column takes the peak height. No multiplicity column is
    * written.
    */
   private List<DbTableValue> peaksTableValues(Peak1c peak) {
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("pnr", "" + peak.getId(), (byte) 1));
      value_list.add(new DbTableValue("posx", "" + peak.getPosX(), (byte) 2));
      value_list.add(new DbTableValue("widthx", "" + peak.getWidthX(), (byte) 2));
      value_list.add(new DbTableValue("intensity", "" + peak.getHeight(), (byte) 2));
      value_list.add(new DbTableValue("ptype", peak.getType(), (byte) 3));
      value_list.add(new DbTableValue("pflags", peak.getFlags(), (byte) 3));
      return value_list;
   }

   /**
    * Rebuilds the per-peak rows for one spectrum: all existing rows for this cid and snr are
    * deleted, then one row is inserted per peak. If the table is missing, a warning is logged and
    * nothing is deleted or written.
    */
   private int writePeaksTable(int cid, int mindex, int mtype, int findex, int ftype, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaks");
      String full_table_name = db.fullTableName(table_name);
      if (!db.tableExists(table_name, ld.getInternalName())) {
         logger.warn("writePeaksTable: Cannot find table " + table_name + ".");
         return cid;
      }
      try {
         if (db.getDriverType() == DbDriverType.drvMySqlInnodb) {
            // Only the InnoDB path locks this table, so the delete and the inserts for the
            // spectrum happen under one write lock.
            db.lockTable(full_table_name, "WRITE");
         }
         // The delete runs even when the spectrum or its peak array is null, so a spectrum without
         // peaks ends up with no per-peak rows.
         removeEntry(table_name, cid, snr);
         if (spec != null && spec.getPeaks() != null) {
            PeakInterface[] pia = spec.getPeaks();
            for (PeakInterface pi : pia) {
               List<DbTableValue> value_list = peaksTableValues(ftype, pi);
               if (value_list.size() > 0) {
                  // unique is false because many rows share the same cid and snr, one for each
                  // peak, so every call inserts.
                  cid = writeToTable(table_name, value_list, cid, snr, false);
               }
            }
         }
         if (db.getDriverType() == DbDriverType.drvMySqlInnodb) {
            db.unlockTables();
         }
         return cid;
      } catch (SQLException e) {
         // Only SQLException is caught here to release the InnoDB lock. A runtime exception leaves
         // without this unlock, and writeAllData's handler unlocks the tables in that case.
         if (db.getDriverType() == DbDriverType.drvMySqlInnodb) {
            db.unlockTables();
         }
         throw e;
      }
   }

   /**
    * Serialized format: a header line "1 <peak count>", then one line per peak from
    * writePeakToLine. The columns r0 to r17 count peaks per position bin, nump holds the peak
    * count, and the row is upserted for this cid and snr.
    */
   private int writePeakTable1a(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getPeaks() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      PeakInterface[] pia = spec.getPeaks();
      spec_str.append("1 " + pia.length + "\n");
      for (PeakInterface pi : pia) {
         Peak1a peak = (Peak1a) pi;
         spec_str.append(peak.writePeakToLine());
         addToRegion(regions, peak.getPosX(), mtype);
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));
      for (int i = 0; i < 18; i++) {
         value_list.add(new DbTableValue("r" + i, "" + regions[i], (byte) 1));
      }
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * Example of the text this builds for two peaks: "1 2 1", then the metadata line, then "1 41.0
    * 100.0" and "2 43.0 55.5", each followed by a newline. The third header number is the count of
    * metadata lines, always 1 here. No region columns are written for this kind.
    */
   private int writePeakTable1b(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getPeaks() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      PeakInterface[] pia = spec.getPeaks();
      int num_md_lines = 1;
      spec_str.append("1 " + pia.length + " " + num_md_lines + "\n");
      spec_str.append(spec.getMetaData() + "\n");
      for (PeakInterface pi : pia) {
         Peak1b peak = (Peak1b) pi;
         int idx = peak.getId();
         double position = peak.getPosX();
         double intensity = peak.getIntensity();
         spec_str.append(idx + " " + position + " " + intensity + "\n");
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * Same layout as the variant above, except that the header starts with the storage version
    * instead of 1, and each peak line comes from toStorageLine with that version. The cast of the
    * whole array needs its runtime type to be Peak1c[].
    */
   private int writePeakTable1c(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      int version = 20151116;  //storage format version, also passed to Peak1c.toStorageLine()
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getPeaks() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      PeakInterface[] pia = spec.getPeaks();
      Peak1c[] peaks = ((Peak1c[]) pia);
      int num_md_lines = 1;
      spec_str.append(version + " " + pia.length + " " + num_md_lines + "\n");
      spec_str.append(spec.getMetaData() + "\n");
      for (Peak1c peak : peaks) {
         spec_str.append(peak.toStorageLine(version));
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * Each line holds id, position, width, absolute value and relative value, separated by single
    * spaces. Positions also feed the r0 to r17 bins, as for plain peak lists.
    */
   private int writeIntegralTable1a(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getPeaks() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      PeakInterface[] pia = spec.getPeaks();
      spec_str.append("1 " + pia.length + "\n");
      for (PeakInterface pi : pia) {
         Peak1a peak = (Peak1a) pi;
         int idx = peak.getId();
         double position = peak.getPosX();
         double width = peak.getWidthX();
         double absval = peak.getAbsVal();
         double relval = peak.getRelVal();
         spec_str.append(idx + " " + position + " " + width + " " + absval + " " + relval + "\n");
         addToRegion(regions, position, mtype);
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));
      for (int i = 0; i < 18; i++) {
         value_list.add(new DbTableValue("r" + i, "" + regions[i], (byte) 1));
      }
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * Each line holds seven space-separated values: id, position, width, intensity, type, phase and
    * flags. The type and flags strings are inserted exactly as they are.
    */
   private int writePeakTable1aGsd(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getPeaks() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      PeakInterface[] pia = spec.getPeaks();
      spec_str.append("1 " + pia.length + "\n");
      for (PeakInterface pi : pia) {
         Peak1aGsd peak = (Peak1aGsd) pi;
         int idx = peak.getId();
         double position = peak.getPosX();
         double width = peak.getWidthX();
         double intensity = peak.getIntensity();
         String type = peak.getType();
         double phase = peak.getPhase();
         String flags = peak.getFlags();
         spec_str.append(idx + " " + position + " " + width + " " + intensity + " " + type + " " + phase + " " + flags + "\n");
         addToRegion(regions, position, mtype);
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));
      for (int i = 0; i < 18; i++) {
         value_list.add(new DbTableValue("r" + i, "" + regions[i], (byte) 1));
      }
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * Reads the multiplet array, not the peak array. If it is null, the stored row is removed, and
    * both the header count and nump count multiplets. Each multiplet's centre position decides its
    * region bin.
    */
   private int writeMultipletTable1a(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getMultiplets() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      Multiplet1a[] pia = spec.getMultiplets();
      spec_str.append("1 " + pia.length + "\n");
      for (Multiplet1a multiplet1a : pia) {  //one line per multiplet
         int idx = multiplet1a.getId();
         double position = multiplet1a.getPos();
         double lower = multiplet1a.getLower();
         double upper = multiplet1a.getUpper();
         int numh = multiplet1a.getNumH();
         double integral = multiplet1a.getIntegral();
         String mclass = multiplet1a.getMultClass();
         String couplings = multiplet1a.getCouplings();
         spec_str.append(idx + " " + position + " " + lower + " " + upper + " " + numh + " " + integral + " " + mclass + " " + couplings + "\n");
         addToRegion(regions, position, mtype);
      }

      logger.debug("multiplet: \n" + spec_str.toString());
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));     //number of multiplets
      for (int i = 0; i < 18; i++) {
         value_list.add(new DbTableValue("r" + i, "" + regions[i], (byte) 1));
      }
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * 2D peaks are binned by their x position only. posy is passed along but does not affect the
    * bin.
    */
   private int writePeakTable2a(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getPeaks() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      PeakInterface[] pia = spec.getPeaks();
      spec_str.append("1 " + pia.length + "\n");
      for (PeakInterface pi : pia) {
         Peak2a peak = (Peak2a) pi;
         spec_str.append(peak.writePeakToLine());
         addToRegion2(regions, peak.getPosX(), peak.getPosY(), mtype);
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));
      for (int i = 0; i < 18; i++) {
         value_list.add(new DbTableValue("r" + i, "" + regions[i], (byte) 1));
      }
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   private int writePeakTableUVIR(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getPeaks() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      PeakInterface[] pia = spec.getPeaks();
      spec_str.append("1 " + pia.length + "\n");
      for (PeakInterface pi : pia) {
         PeakUVIR peak = (PeakUVIR) pi;
         spec_str.append(peak.writePeakToLine());
         addToRegion(regions, peak.getPosX(), mtype);
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));
      for (int i = 0; i < 18; i++) {
         value_list.add(new DbTableValue("r" + i, "" + regions[i], (byte) 1));
      }
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * Stores the point count and the JSON text of the points in one row. A null points object
    * deletes the row for this cid and snr.
    */
   private int writePointsTable(int cid, int mindex, int mtype, int findex, short snr, PointsInterface points) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_points");
      if (points == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("numpoints", "" + points.getNumPoints(), (byte) 1));
      value_list.add(new DbTableValue("points", points.toJSONString(), (byte) 3));
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   private int writeIntegralTable2a(int cid, int mindex, int mtype, int findex, short snr, Spectrum spec) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_peaktable");
      if (spec == null || spec.getPeaks() == null) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      int[] regions = new int[18];
      StringBuilder spec_str = new StringBuilder();
      PeakInterface[] pia = spec.getPeaks();
      spec_str.append("1 " + pia.length + "\n");
      for (PeakInterface pi : pia) {
         Peak2a peak = (Peak2a) pi;
         spec_str.append(peak.writeIntegralToLine());
         addToRegion2(regions, peak.getPosX(), peak.getPosY(), mtype);
      }
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("peaks", spec_str.toString(), (byte) 3));
      value_list.add(new DbTableValue("nump", "" + pia.length, (byte) 1));
      for (int i = 0; i < 18; i++) {
         value_list.add(new DbTableValue("r" + i, "" + regions[i], (byte) 1));
      }
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   /**
    * Rounds the position to the nearest integer bin. Anything below 0 goes to r0 and anything
    * above 16 to r17. Example: 7.26 goes to r7, 1.5 to r2 (Math.round rounds halves up), 0.4 to
    * r0, -0.1 to r0, 16.0 to r16 and 16.3 to r17.
    */
   private void addToRegion(int[] regions, double position, int method_type) {
      if (position < 0) {
         regions[0]++;
      } else if (position > 16) {
         regions[17]++;
      } else {
         regions[(int) Math.round(position)]++;
      }
   }

   /**
    * Uses the same bins as addToRegion, applied to posx alone.
    */
   private void addToRegion2(int[] regions, double posx, double posy, int method_type) {
      if (posx < 0) {
         regions[0]++;
      } else if (posx > 16) {
         regions[17]++;
      } else {
         regions[(int) Math.round(posx)]++;
      }
   }

   /**
    * An assignment with no assigned objects is treated like a missing one, so the stored row is
    * deleted. Otherwise its compact string is upserted.
    */
   private int writeAssignTable(int cid, int mindex, int mtype, int findex, short snr, NmrAsgn asgn) throws SQLException {
      String table_name = LibUtil.constructTableName(mindex, findex, "_asgn");
      if (asgn == null || asgn.getNumAssignedObjects() == 0) {
         removeEntry(table_name, cid, snr);
         return cid;
      }
      String asgn_string = asgn.toCompactString();
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("asgn", asgn_string, (byte) 3));
      cid = writeToTable(table_name, value_list, cid, snr, true);
      return cid;
   }

   private String handleNumber(Object data) {
      String str = (String) data;
      int index = str.indexOf("@");
      if (index >= 0) {
         str = str.substring(0, index);
      }
      str = str.trim();
      if (str.length() == 0) {
         return null;
      }
      try {
         Float.parseFloat(str);
         return str;
      } catch (NumberFormatException e) {
         return null;
      }
   }

   /**
    * Deletes every row of the table that matches both cid and snr. For the _peaks and binary
    * tables this can be many rows; for the others at most one is expected.
    */
   public void removeEntry(String aTableName, int cid, short snr) throws SQLException {
      List<DbCondition> condition_list = new ArrayList<>();
      condition_list.add(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue("cid", String.valueOf(cid), (byte) 1)));
      condition_list.add(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue("snr", String.valueOf(snr), (byte) 1)));
      db.delete(aTableName, condition_list);
   }

   /**
    * Adds cid and snr in front of the given columns, so callers pass only the payload columns.
    */
   private void insertIntoTable(String aTableName, List<DbTableValue> aValueList, int cid, short spec_nr) throws SQLException {
      List<DbTableValue> valueList = new ArrayList<>();
      valueList.add(new DbTableValue("cid", cid));
      valueList.add(new DbTableValue("snr", spec_nr));
      valueList.addAll(aValueList);
      db.insert(aTableName, valueList);
   }

   /**
    * Only the columns in aValueList are set. Columns of the existing row that are not in the list
    * keep their values.
    */
   private void updateTable(String aTableName, List<DbTableValue> aValueList, int cid, short spec_nr) throws SQLException {
      List<DbCondition> whereList = new ArrayList<>();
      whereList.add(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue("cid", cid)));
      whereList.add(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue("snr", spec_nr)));
      db.update(aTableName, whereList, aValueList);
   }


   /**
    * With unique set, this first checks whether a row exists and then updates or inserts it, which
    * keeps one row per cid and snr. Without unique it always inserts. The cid is returned
    * unchanged.
    */
   private int writeToTable(String table_name, List<DbTableValue> value_list, int cid, short spec_nr, boolean unique)
         throws SQLException {
      if (unique && cidSnrExists(cid, spec_nr, table_name)) {
         updateTable(table_name, value_list, cid, spec_nr);
      } else {
         insertIntoTable(table_name, value_list, cid, spec_nr);
      }
      return cid;
   }

   /**
    * Takes the next cid from cid_table but never returns one at or below the last cid recorded in
    * MnServer.lastCid for this library. Example: autoInc gives 40 and lastCid holds 41, so 42 is
    * used. The chosen cid is recorded in lastCid and inserted into cid_table at once, so later
    * reservations move past it.
    */
   private int reserveNewCid() throws SQLException {
      String cid_table = db.fullTableName("cid_table");
      int new_cid = db.autoInc("cid", cid_table);
      Integer last_used_cid = MnServer.lastCid.get(ld.getLibName());
      if ((last_used_cid != null) && (last_used_cid >= new_cid)) {
         logger.debug("cid " + new_cid + " was used by another Thread. Using new cid = " + (last_used_cid + 1));
         new_cid = last_used_cid + 1;
      }
      MnServer.lastCid.put(ld.getLibName(), new_cid);
      List<DbTableValue> value_list = new ArrayList<>();
      value_list.add(new DbTableValue("cid", String.valueOf(new_cid), (byte) 1));
      db.insert("cid_table", value_list);
      logger.debug("new cid = " + new_cid);
      return new_cid;
   }

   /**
    * Used on overwrite so that a cid supplied by the caller always has its cid_table row. An
    * existing row is left alone. Closing the statement also closes its ResultSet, as JDBC
    * requires.
    */
   private void ensureCidEntry(int cid) throws SQLException {
      String cid_table = db.fullTableName("cid_table");
      Statement stmt = db.createStatement();
      String sql = "SELECT " + "cid" + " FROM " + cid_table + " WHERE " + "cid" + " = " +
            cid;
      ResultSet rs = stmt.executeQuery(sql);
      if (!rs.next()) {
         sql = "INSERT INTO " + cid_table + " ( " + "cid" + " ) VALUES ( " + cid + " )";
         stmt.executeUpdate(sql);
      }
      stmt.close();
   }

   /**
    * Returns true when at least one row has this cid and snr. writeToTable uses it to choose
    * between update and insert.
    */
   public boolean cidSnrExists(int cid, short snr, String table_name) throws SQLException {
      table_name = db.fullTableName(table_name);
      Statement stmt = db.createStatement();
      String sql = "SELECT " + "cid" + ", " + "snr" + " FROM " + table_name + " WHERE " +
            "cid" + " = " + cid + " AND " + "snr" + " = " + snr;
      ResultSet rs = stmt.executeQuery(sql);
      boolean result = rs.next();
      rs.close();
      stmt.close();
      return result;
   }


   /**
    * Replaces the stored blob: the old chunk rows for this cid and snr are deleted, then the data
    * is written in chunks of up to 1,024,000 bytes with seq_nr counting from 1. Example: 2,100,000
    * bytes give chunks of 1,024,000, 1,024,000 and 52,000 bytes, and every chunk row carries
    * num_bytes 2,100,000, the total length, not the chunk length.
    */
   private int writeToBinaryTable(String table_name, int cid, short snr, byte[] data) throws SQLException {
      try {
         String full_table_name = db.fullTableName(table_name);
         if (db.getDriverType() == DbDriverType.drvMySqlInnodb) {
            db.lockTable(full_table_name, "WRITE");
         }
         List<DbCondition> condition_list = new ArrayList<>();
         condition_list.add(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue("cid", String
               .valueOf(cid), (byte) 1)));
         condition_list.add(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue("snr", String
               .valueOf(snr), (byte) 1)));
         db.delete(table_name, condition_list);
         int chunk_size = 1000 * 1024;  //binary data is written in chunks of this size
         int bytes_to_write = data.length;
         int bytes_written = 0;
         int i = 0;
         for (; bytes_to_write > 0; ) {
            int bytes_to_copy = Math.min(chunk_size, bytes_to_write);
            byte[] chunk = new byte[bytes_to_copy];
            System.arraycopy(data, bytes_written, chunk, 0, bytes_to_copy);
            bytes_written += bytes_to_copy;
            bytes_to_write -= bytes_to_copy;
            writeBinaryChunk(table_name, cid, snr, i + 1, data.length, chunk);
            i++;
         }
         if (db.getDriverType() == DbDriverType.drvMySqlInnodb) {
            db.unlockTables();
         }
         return cid;
      } catch (SQLException e) {
         if (db.getDriverType() == DbDriverType.drvMySqlInnodb) {
            db.unlockTables();
         }
         throw e;
      }
   }

   /**
    * Requires exactly one matching row. No row, or more than one, throws an SQLException. The
    * column is read as a string through rs.getString.
    */
   public static String getOneString(Db aDb, String field_name, String full_table_name, int cid, short snr) throws SQLException {
      Statement stmt = aDb.createStatement();
      String sql = "SELECT " + field_name + " FROM " + full_table_name + " WHERE " + "cid" + " = " + cid +
            " AND " + "snr" + " = " + snr;
      ResultSet rs = stmt.executeQuery(sql);
      if (!rs.next()) {
         throw new SQLException("Row not found: table=" + full_table_name + " cid=" + cid + "snr=" + snr);
      }
      String result = rs.getString(field_name);
      if (rs.next()) {
         throw new SQLException("Multiple rows found: table=" + full_table_name + " cid=" + cid + "snr=" + snr);
      }
      rs.close();
      stmt.close();
      return result;
   }

   /**
    * Holds a write lock on page_numbers while taking the next page number and inserting its row,
    * so the number is taken and recorded under one lock. The lock is released on both success and
    * failure, and the new number is returned as the page id.
    */
   public int createNewPageNr(int size, String name) throws SQLException {
      String pagenr_table = db.fullTableName("page_numbers");
      try {
         db.lockTable(pagenr_table, "WRITE");
         int new_pagenr = db.autoInc("page_nr", pagenr_table);
         String sql = "INSERT INTO " + pagenr_table + " ( " + "page_nr" + ", " + "psize" +
               ", " + "pname" + ") VALUES ( ?, ?, ? )";
         PreparedStatement pstmt = db.prepareStatement(sql);
         pstmt.setInt(1, new_pagenr);
         pstmt.setInt(2, size);
         pstmt.setString(3, name);
         pstmt.executeUpdate();
         db.unlockTables();
         pstmt.close();
         return new_pagenr;
      } catch (SQLException e) {
         db.unlockTables();
         throw e;
      }
   }

   /**
    * One row per chunk. num_bytes is the length of the whole blob, so a reader can size its buffer
    * from any one chunk.
    */
   private void writeBinaryChunk(String table_name, int cid, int snr, int chunk_nr, int dlen, byte[] chunk) throws SQLException {
      String sql = "INSERT INTO " + db.fullTableName(table_name) + " ( cid, snr, seq_nr, num_bytes, data ) VALUES ( ?, ?, ?, ?, ? )";
      PreparedStatement pstmt = db.prepareStatement(sql);
      pstmt.setInt(1, cid);
      pstmt.setInt(2, snr);
      pstmt.setInt(3, chunk_nr);
      pstmt.setInt(4, dlen);
      pstmt.setBytes(5, chunk);
      pstmt.executeUpdate();
      pstmt.close();
   }

   /**
    * Stores one chunk of a page. Callers must number chunks from 1 in order and must remove any
    * old chunks of the page before writing, as writeAllData does.
    */
   public void writePageChunk(int page_nr, int chunk_nr, byte[] chunk) throws SQLException {
      String sql = "INSERT INTO " + db.fullTableName("page_table") + " ( " + "page_nr" + ", " +
            "seq_nr" + ", " + "data" + " ) VALUES ( ?, ?, ? )";
      PreparedStatement pstmt = db.prepareStatement(sql);
      pstmt.setInt(1, page_nr);
      pstmt.setInt(2, chunk_nr);
      pstmt.setBytes(3, chunk);
      pstmt.executeUpdate();
      pstmt.close();
   }

   /**
    * Updates the size and name of an existing page number. If no row was changed, the row is
    * inserted with the given number, so the page keeps the number it already had. Both paths run
    * under a write lock on page_numbers.
    */
   public void replacePageNr(int page_nr, int size, String name) throws SQLException {
      String pagenr_table = db.fullTableName("page_numbers");
      try {
         db.lockTable(pagenr_table, "WRITE");
         String sql = "UPDATE " + pagenr_table + " SET " + "psize" + " = ?, " +
               "pname" + " = ? WHERE " + "page_nr" + " = ?";
         PreparedStatement pstmt = db.prepareStatement(sql);
         pstmt.setInt(1, size);
         pstmt.setString(2, name);
         pstmt.setInt(3, page_nr);
         int rv = pstmt.executeUpdate();
         pstmt.close();
         if (rv == 0) {
            sql = "INSERT INTO " + pagenr_table + " ( " + "page_nr" + ", " + "psize" + ", " + "pname" + ") VALUES ( ?, ?, ? )";
            pstmt = db.prepareStatement(sql);
            pstmt.setInt(1, page_nr);
            pstmt.setInt(2, size);
            pstmt.setString(3, name);
            pstmt.executeUpdate();
            pstmt.close();
         }
         db.unlockTables();
      } catch (SQLException e) {
         db.unlockTables();
         throw e;
      }
   }

   /**
    * Deletes every chunk row of the page. The page_numbers entry is left in place, so the number
    * can be reused.
    */
   public void removePage(int page_nr) throws SQLException {
      String sql = "DELETE FROM " + db.fullTableName("page_table") + " WHERE " + "page_nr" +
            " = " + page_nr;
      db.executeUpdate(sql);
   }
}
