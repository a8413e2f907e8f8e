package com.galmevik.mndb.common.libdef;

import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.asgn.NmrAsgn;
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
import com.galmevik.mndb.common.spectrumdef.Spectrum;
import com.galmevik.mndb.server.License;
import com.jalnenor.chemistry.MolCT.MolCT_t;
import com.jalnenor.chemistry.MolCT.Molfile;
import com.jalnenor.chemistry.MolCT.MolfileException;
import com.jalnenor.lego.text.Convert;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supports writing a Libdef structure in XCHG format.
 * <p>Output goes to a {@link Writer} or to a {@link Protocol}.<br/>
 * First, the header and the layout definitions (methods and fields) are
 * written. Next, the data for one compound at a time is written. For each
 * compound, its ID line is followed by data for its spectra grouped by method.</p>
 */
public class XchgWriter
{
	private int num_lines;
	private boolean create;
	private boolean simulate = false;
	private int byte_count;
	PrintWriter pw = null;
	Protocol p = null;
	private static final Logger logger = LogManager.getLogger(XchgWriter.class.getSimpleName());


	/**
	 * Create a writer that sends its output to the given {@link Protocol} object.
	 * @param protocol	a Protocol
	 */

	public XchgWriter (Protocol protocol) {
		this.p = protocol;
	}


	public XchgWriter (Writer w) {
		pw = new PrintWriter(w);
	}

	/**
	 * Write a Libdef object.
	 * @param ld		a libdef object
	 * @return		-- (ignore)
	 */

	public int writeXchg (LibDef ld) {
		return writeXchg (ld, false);
	}


	/**
	 * Write a Libdef object, or simulate its output (= count bytes).
	 * @param ld		a Libdef object
	 * @param simulate	if true, don't write file, just simulate
	 * @return			-- (ignore)
	 */

	private int writeXchg (LibDef ld, boolean simulate)
	{
		this.simulate = simulate;
		int rv = writeLayoutDefinitions (ld);
		if (rv != 0) {
			return rv;
		}
		rv = writeFieldData (ld);
		return rv;
	}


	/**
	 * This runs the full writing path in simulation, so the count follows the same branches, raw
	 * or Base64, as a real write with this target.
	 */
	public int countBytes (LibDef ld) {
		byte_count = 0;
		writeXchg (ld, true);
		this.simulate = false;
		return byte_count;
	}

	public int writeDefinitions (LibDef ld) {
		return writeLayoutDefinitions (ld);
	}

	public int writeData (LibDef ld) {
		return writeFieldData (ld);
	}


	/**
	 * Print a line of text and terminate it with a single newline (LF) byte.
	 * @param line
	 */

	private void printLine (String line) {
		printLine (line, false);
	}

	/**
	 * Print a line of text and optionally terminate it with a single newline (LF) byte.
	 * @param line
	 * @param no_lf	if true, don't print the newline.
	 */

	private void printLine (String line, boolean no_lf)
	{
		if (simulate) {
			// Simulation counts the line's UTF-8 bytes, as Protocol sends them, plus one per LF.
			byte_count += line.getBytes(StandardCharsets.UTF_8).length + (no_lf ? 0 : 1);
			return;
		}

		// Each constructor sets exactly one of pw and p.
		if (pw != null) {
			if (no_lf) {
				pw.print(line);
			}
			else {
				pw.println(line);
			}
		}

		if (p != null) {
			try {
				if (no_lf) {
					p.sendLineNoLF(line);
				}
				else {
					p.sendLine(line);
				}
			} catch (IOException e) {
				// Protocol failures are logged and output continues with the next line.
				logger.warn(e);
			}
		}
	}


	/**
	 * Send a byte array through the protocol.
	 * @param bytes
	 * @throws IOException
	 */

	private void sendBytes (byte[] bytes) throws IOException
	{
		if (simulate) {
			byte_count += bytes.length;
			return;
		}

		// This is only reached when p is set; the writer-only path uses Base64 instead.
		p.sendBytes(bytes);
	}


	/**
	 * Write the layout and all other meta information the Libdef contains itself.
	 * @param ld	Libdef to be written
	 * @return		-- (ignore)
	 */

	private int writeLayoutDefinitions (LibDef ld)
	{
		// This is the fixed first line of the header, followed by user, date, the two version
		// strings, comment, and the counts line.
		printLine ("20100501");
		printLine (ld.getUser());
		printLine (ld.getDate());
		printLine (ld.getCappVsn());
		printLine (ld.getSappVsn());
		printLine (ld.getComment());
		// This gives the number of methods followed by the number of fields. Each method then
		// takes 4 lines and each field takes 5 lines.
		printLine (ld.numMethods() + " " + ld.numFields());

		// write method IDs and names
		// -----------------------------------

		for (int i = 0; i < ld.numMethods(); i++) {
			MethodDef md = ld.getMethod(i);
			printLine (""+md.getId());
			printLine (md.getName());
			printLine (md.getTypeName());
			printLine (md.getComment());
		}


		// write the field definitions of each method
		// -----------------------------------

		for (int i = 0; i < ld.numMethods(); i++) {
			MethodDef md = ld.getMethod(i);
			for (int ii = 0; ii < md.numFields(); ii++) {
				FieldDef fd = md.getIField (ii);
				// The field ID is paired with the ID of the method that owns it.
				printLine (fd.getId() + " " + md.getId());
				printLine (fd.getName());
				printLine (fd.getTypeName() + " " + fd.getSizeHint() + " [" + fd.getFlags() + "]");
				printLine (fd.getDescription());
				printLine (fd.getComment());
			}
		}
		return 0;
	}


	/**
	 * Write data for each compound and its methods.
	 * @param ld	Libdef with data
	 * @return		-- (ignore)
	 */

	private int writeFieldData (LibDef ld)
	{
		List<Integer> cid_vec = ld.fetchCompoundIds ();

		for (int cid : cid_vec) {
			writeOneCid (ld, cid);
		}
		return 0; // OK
	}


	/**
	 * Write data for one compound and its methods.
	 * @param ld	Libdef with data
	 * @param cid	compound id
	 * @return		-- (ignore)
	 */

	private int writeOneCid (LibDef ld, int cid)
	{
		// This "#C" line is the compound boundary that XchgSplitter splits on.
		printLine ("#C " + cid);

		// for each spectrum, write field data

		for (int i = 0; i < ld.numMethods(); i++) {
			MethodDef md = ld.getMethod(i);
			List<Short> spec_ids = md.fetchSpecNumbers(cid);
			logger.debug (String.format ("Spec IDs: %s", spec_ids));

			for (short spec_nr : spec_ids) {
				writeOneSpec (ld, md, cid, spec_nr);
			}
		}
		return 0; // OK
	}


	/**
	 * Write data for one spectrum (ie a number of field values).
	 * @param ld	Libdef with data
	 * @param md	it's method
	 * @param cid	it's compound ID
	 * @param spec_nr spectrum number
	 * @return	-- (ignore)
	 */

	private int writeOneSpec (LibDef ld, MethodDef md, int cid, short spec_nr)
	{
		// Check the valdity of the license before saving any data
		boolean isLicensed = true;
		// If the method has an MnProdID field whose value, braces stripped ("{X}" becomes "X"), is
		// in the invalid list, then no field of this spectrum is written.
		FieldDef fdProductId = md.findField("MnProdID");
		DbData productData = (fdProductId == null) ? null : fdProductId.getDbData(cid, spec_nr);
		// A spectrum stored without a product id has no value here and is written.
		if (productData != null && productData.getData() != null) {
			// This is a method with a product ID field.
			String productId = productData.getData().toString().replace("{", "").replace("}", "");
			if (License.getInvalidProductIds().contains(productId)) {
				isLicensed = false;
			}
		}
		
		for (int ii = 0; ii < md.numFields(); ii++) {
			FieldDef fd = md.getIField (ii);
			String fieldName = fd.getName();

			if (isLicensed) {
				logger.debug("XchgWriter.writeOneSpec: " + fieldName);

				DbData db_data = fd.getDbData (cid, spec_nr);
				if (db_data == null) {
					continue;
				}

				Object data = db_data.getData();

				// Only values marked changed are written; unchanged or missing fields produce no
				// "#F" record.
				if (db_data.hasChanged()) {
					// Every field record here is written as page 0.
					int page_nr = 0;
					String fdata = "";
					byte[] bdata = null;

					switch (fd.getType()) {
					case FieldDef.TEXT:
					case FieldDef.NUMERIC:
					case FieldDef.INTEGER:
					case FieldDef.MOLFORM:
					case FieldDef.DATETIME:
					case FieldDef.MARKUPTEXT:
					case FieldDef.LINK:
					case FieldDef.SVGPICT:
						fdata = writeTextField (data); break;
					case FieldDef.CHEMSTRC:
						fdata = writeChemstrcField (data); break;
					case FieldDef.PEAKLIST1A:
						fdata = writePeakTable1aField (data); break;
					case FieldDef.PEAKLIST1AGSD:
						fdata = writePeakTable1aGsdField (data); break;
					case FieldDef.MULTIPLETLIST1A:
						fdata = writeMultipletTable1aField (data); break;
					case FieldDef.PEAKLIST2A:
						fdata = writePeakTable2aField (data); break;
					case FieldDef.INTEGRAL1A:
						fdata = writeIntegral1aField (data); break;
					case FieldDef.INTEGRAL2A:
						fdata = writeIntegral2aField (data); break;
					case FieldDef.ASGN:
						fdata = writeAssignField (data); break;
					case FieldDef.PEAKLIST1B:
						fdata = writePeakTable1bField (data); break;
					case FieldDef.PEAKLIST1C:
						fdata = writePeakTable1cField (data); break;
					case FieldDef.PEAKLIST_UVIR:
						fdata = writePeakTableUVIRField (data); break;
					case FieldDef.POINTS1D:
						fdata = writePoints1DField (data); break;
					case FieldDef.POINTS2D:
						fdata = writePoints2DField (data); break;
					case FieldDef.BINARY:
						bdata = writeBinaryField (data); break;
					// An unknown type leaves fdata empty, which gives a header with 0 lines and no
					// body.
					default:
						break;
					}

					// A text body already ends in LF, so it is printed without an extra newline.
					// The header gives its line count.
					if (bdata == null) {
						int num_lines = countStringLines (fdata);
						printLine ("#F " + fd.getId() + ":" + spec_nr + ":" + page_nr + " " + num_lines);
						printLine (fdata, true); // data incl terminating 'LF'
					}
					else if (p != null) {
						printLine ("#F " + fd.getId() + ":" + spec_nr + ":" + page_nr + " " + bdata.length);
						try {
							sendBytes (bdata);
						} catch (IOException e) {
							logger.warn(e);
						}
						printLine ("");
					}
					else {
						// For a Writer, the bytes go as one Base64 line, but the header still
						// gives the unencoded byte length.
						printLine ("#F " + fd.getId() + ":" + spec_nr + ":" + page_nr + " " + bdata.length);
						printLine (Base64.encodeBase64String(bdata));
					}
				}
			}
		}
		return 0; // OK
	}


	/**
	 * Count the number of lines in a text
	 */

	private static int countStringLines (String s)
	{
        int count = 0;
        int pos = 0;

        for (;;) {
            // Only LF-terminated lines are counted: "a\nb\n" gives 2, "a\nb" gives 1, and "" gives
            // 0.
            pos = s.indexOf('\n', pos);
            if (pos < 0) {
            	return count;
            }
            count++;
            pos++;
            if (pos == s.length()) {
            	return count;
            }
        }
	}



	/**
	 * Write a text record.
	 * @param data the text
	 * @return text plus terminating newline
	 */

	private String writeTextField (Object data)
	{
		String text_data = (String)data;
		return text_data + "\n";
	}


	/**
	 * Write binary data.
	 * @param data binary bytes
	 * @return the raw bytes
	 */

	private byte[] writeBinaryField (Object data)
	{
		byte[] binary_data = (byte[])data;
		return binary_data;
	}


	/**
	 * Write a chemical structure.
	 * @param data	a structure
	 * @return		the 'srcData' property of the structure if present, otherwise a MolFile
	 */

	private String writeChemstrcField (Object data)
	{
		MolCT_t mol = (MolCT_t) data;
		String srcData = mol.getSrcData();
		// Non-blank source data is written as it stands; otherwise a Molfile is generated. On a
		// Molfile error the result is empty.
		if (srcData != null && !srcData.trim().isEmpty()) {
			return srcData;
		}
		try
		{
			StringWriter sw = new StringWriter();
			Molfile.write(mol, sw);
			return sw.toString();
		}
		catch (MolfileException | IOException e)
		{
			logger.error(e);
			return "";
		}
	}


	/**
	 * Write a table of 1D peaks.
	 * @param data Spectrum with peaks
	 * @return a peak table as described by {@link Peak1a}
	 */

	private String writePeakTable1aField (Object data)
	{
		StringWriter sw = new StringWriter();
		if (data == null) {
			return "0\n";
		}
		Spectrum spec = (Spectrum) data;
		PeakInterface[] pia = spec.getPeaks();
		// This cast succeeds only if getPeaks returned an array created as Peak1a[]. Any other
		// runtime array type throws ClassCastException, and the same holds for the other
		// peak-table writers.
		Peak1a[] peaks = (Peak1a[]) pia;
		sw.write (pia.length + "\n");
		for (Peak1a peak : peaks) {
			sw.write (peak.writePeakToLine());
		}
		return sw.toString();
	}


	private String writePeakTable1bField (Object data)
	{
		StringWriter sw = new StringWriter();
		if (data == null) {
			return "0 0\n";
		}
		Spectrum spec = (Spectrum) data;
		PeakInterface[] pia = spec.getPeaks();
		Peak1b[] peaks = (Peak1b[]) pia;
		// write metadata
		int num_md_lines = 1;
		sw.write (num_md_lines + " " + pia.length + "\n");
		// The metadata is written as a single line, matching num_md_lines of 1.
		sw.write (spec.getMetaData() + "\n");
		// write peaks
		for (Peak1b peak : peaks) {
			String id = Convert.int2fixStrR (peak.getId(), 4, " ");
			String shift = Convert.float2fixStrR (peak.getPosX(), 10, 4);
			String intens = Convert.float2fixStrR (peak.getIntensity(), 12, 4);
			sw.write (id + " " + shift + " " +  intens + "\n");
		}
		return sw.toString();
	}


	private String writePeakTable1cField (Object data)
	{
		final int version = 20151116;

		if (data == null) {
			return version + " 0 0\n";
		}
		StringWriter sw = new StringWriter();
		Spectrum spec = (Spectrum) data;
		PeakInterface[] pia = spec.getPeaks();
		Peak1c[] peaks = (Peak1c[]) pia;

		// write metadata header

		int num_md_lines = 1;
		// This literal must equal the version value, which is also passed to toStorageLine so the
		// header and the peak lines agree.
		sw.write ("20151116 " + num_md_lines + " " + pia.length + "\n");
		sw.write (spec.getMetaData() + "\n");

		// write peaks

		for (int i = 0; i < pia.length; i++) {
			sw.write (peaks[i].toStorageLine(version)); // @see Peak1c.toStorageLine()
		}
		return sw.toString();
	}


	private String writeIntegral1aField (Object data)
	{
		StringWriter sw = new StringWriter();
		if (data == null) {
			return "0\n";
		}
		Spectrum spec = (Spectrum) data;
		PeakInterface[] pia = spec.getPeaks();
		Peak1a[] peaks = (Peak1a[]) pia;
		sw.write (pia.length + "\n");
		for (int i = 0; i < pia.length; i++) {
			String id = Convert.int2fixStrR (peaks[i].getId(), 4, " ");
			String shift = Convert.float2fixStrR (peaks[i].getPosX(), 10, 4);
			String width = Convert.float2fixStrR (peaks[i].getWidthX(), 10, 4);
			String absval = Convert.float2fixStrR (peaks[i].getAbsVal(), 12, 4);
			String relval = Convert.float2fixStrR (peaks[i].getRelVal(), 12, 4);
			sw.write (id + " " + shift + " " + width + " " + absval + " " + relval + "\n");
		}
		return sw.toString();
	}


	private String writePeakTable1aGsdField (Object data)
	{
		StringWriter sw = new StringWriter();
		if (data == null) {
			return "0\n";
		}
		Spectrum spec = (Spectrum) data;
		PeakInterface[] pia = spec.getPeaks();
		Peak1aGsd[] peaks = (Peak1aGsd[]) pia;
		sw.write (pia.length + "\n");
		for (Peak1aGsd peak : peaks) {
			String id = Convert.int2fixStrR (peak.getId(), 4, " ");
			String shift = Convert.float2fixStrR (peak.getPosX(), 10, 4);
			String width = Convert.float2fixStrR (peak.getWidthX(), 10, 4);
			String intens = Convert.float2fixStrR (peak.getIntensity(), 12, 4);
			String type = peak.getType();
			String phase = Convert.float2fixStrR (peak.getPhase(), 12, 4);
			String flags = peak.getFlags();
			sw.write (id + " " + shift + " " + width + " " + intens + " " + type + " " + phase + " " + flags + "\n");
		}
		return sw.toString();
	}


	private String writeMultipletTable1aField (Object data)
	{
		StringWriter sw = new StringWriter();
		if (data == null) {
			return "0\n";
		}
		Spectrum spec = (Spectrum) data;
		Multiplet1a[] ma = spec.getMultiplets();
		sw.write (ma.length + "\n");
		for (Multiplet1a multiplet1a : ma) {
			String id = Integer.toString(multiplet1a.getId());
			// Unlike the peak tables, multiplet values use plain toString output rather than
			// fixed-format conversion.
			String shift = Double.toString(multiplet1a.getPos());
			String lower = Double.toString(multiplet1a.getLower());
			String upper = Double.toString(multiplet1a.getUpper());
			String nh = Integer.toString(multiplet1a.getNumH());
			String integral = Double.toString(multiplet1a.getIntegral());
			String mclass = multiplet1a.getMultClass();
			String couplings = multiplet1a.getCouplings();
			sw.write (id + " " + shift + " " + lower + " " + upper + " "
					+ nh + " " + integral + " " + mclass + " " + couplings + "\n");
		}
		return sw.toString();
	}


	private String writePeakTable2aField (Object data)
	{
		StringWriter sw = new StringWriter();
		if (data == null) {
			return "0\n";
		}
		Spectrum spec = (Spectrum) data;
		PeakInterface[] pia = spec.getPeaks();
		Peak2a[] peaks = (Peak2a[]) pia;
		sw.write (pia.length + "\n");
		for (int i = 0; i < pia.length; i++) {
			sw.write (peaks[i].writePeakToLine());
		}
		return sw.toString();
	}


	private String writePeakTableUVIRField (Object data)
	{
		StringWriter sw = new StringWriter();
		if (data == null) {
			return "0\n";
		}
		Spectrum spec = (Spectrum) data;
		PeakInterface[] pia = spec.getPeaks();
		PeakUVIR[] peaks = (PeakUVIR[]) pia;
		sw.write (pia.length + "\n");
		for (int i = 0; i < pia.length; i++) {
			sw.write (peaks[i].writePeakToLine());
		}
		return sw.toString();
	}


	private String writeIntegral2aField (Object data)
	{
		StringWriter sw = new StringWriter();
		if (data == null) {
			return "0\n";
		}
		Spectrum spec = (Spectrum) data;
		PeakInterface[] pia = spec.getPeaks();
		Peak2a[] peaks = (Peak2a[]) pia;
		sw.write (pia.length + "\n");
		for (int i = 0; i < pia.length; i++) {
			sw.write (peaks[i].writeIntegralToLine());
		}
		return sw.toString();
	}


	private String writePoints1DField (Object data)
	{
		Points1D points = (Points1D) data;
		// This is counted as one line as long as the JSON holds no newline.
		return points.toJSONString () + "\n";
	}


	private String writePoints2DField (Object data)
	{
		Points2D points = (Points2D) data;
		return points.toJSONString () + "\n";
	}


	private String writeAssignField (Object data)
	{
		if (data == null) {
			return "1 0\n";
		}
		NmrAsgn asgn = (NmrAsgn) data;
		return asgn.toCompactString ();
	}


	/*=============================================================

	Split a file by pages.

	=============================================================*/

	/**
	 * Print information about a 'page' (= a single data entry): its number,
	 * its name, the type 'BINARY' and its size in bytes.
	 * <p>This function is intended to prefix the data written
	 * by {@link #printPageChunk(byte[])}.</p>
	 * @see XchgWriter#printPageChunk
	 * @param page_nr
	 * @param page_name
	 * @param num_bytes
	 */

	public void printPageInfo (int page_nr, String page_name, int num_bytes)
	{
		// This writes four lines: "#P" with the page number, the page name, "BINARY", and the byte
		// count of the unencoded data.
		printLine ("#P " + page_nr);
		printLine (page_name);
		printLine ("BINARY");
		printLine (String.format("%d", num_bytes));
	}

	/**
	 * Output a chunk of page data, Base64-encoded and without a terminating newline.
	 */

	public void printPageChunk (byte[] data) {
		// No newline is added, so successive chunks join into one Base64 text. This decodes as a
		// whole only if every chunk but the last has a length that is a multiple of 3, since
		// otherwise padding appears mid-stream.
		printLine (Base64.encodeBase64String(data), true);
	}
}
