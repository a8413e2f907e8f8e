/*
 * Loads an exchange stream into a LibDef, reading the lines either from memory (a file, a list or
 * a string) or from a live Protocol connection. The stream holds an optional header, method and
 * field definitions, then per-compound field data and binary pages. parseXchg is the entry point
 * and reads these sections in that order, since fields refer to methods and data refers to fields.
 * Every read goes through getLine or getBytes, which advance the shared line_count. The fields
 * line and vsn carry the current line and the format version from one reader method to the next.
 */
package com.galmevik.mndb.common.libdef;

import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.ProtocolException;
import com.galmevik.mndb.common.asgn.NmrAsgn;
import com.galmevik.mndb.common.asgn.NmrAsgnInfo;
import com.galmevik.mndb.common.asgn.NmrGroupInfo;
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
import com.galmevik.mndb.server.MnServer;
import com.jalnenor.chemistry.MolCT.MolCT_t;
import com.jalnenor.chemistry.MolCT.Molfile;
import com.jalnenor.chemistry.MolCT.MolfileException;
import com.jalnenor.lego.files.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to parse the data received from exporter exe when importing data
 * into library
 */

public class XchgParser 
{

    /**
     * Logger named by the simple class name; several readers build debug strings eagerly, even
     * when debug output is off.
     */
    private static Logger logger = LogManager.getLogger(XchgParser.class.getSimpleName());
	
    /**
     * Count of in-memory lines; -1 in protocol mode, where getLine never consults it.
     */
    private int num_lines;
    private List<String> input;
    private LibDef lib_def;
    private Protocol p;
    /**
     * Lines consumed so far in either mode; parseXchg resets it to 0, and the undefined-type skip
     * in readOneField measures field length with it.
     */
    int line_count;
    /**
     * Current line shared by readFieldData and readOneField: readOneField re-tokenizes it and may
     * leave the next section marker in it for the loop to handle.
     */
    String line;
    /**
     * Format version string from the first input line, compared lexicographically to pick which
     * optional lines are present.
     */
    String vsn = null;

//+---------------------------------------------------------------------------+
//|  XchgParser                                                               |
//+---------------------------------------------------------------------------+

    public XchgParser (File file) throws FileNotFoundException, IOException
    {
    	// Reads the whole file up front, so parsing later runs in list mode with no protocol.
    	List<String> input = FileUtil.readFileIntoList (file);
        num_lines = input.size();
        this.input = input;
    }
    
    public XchgParser (List<String> input)
    {
        // Keeps the caller's list itself rather than a copy, so changes to it before parsing are
        // seen by the parser.
        num_lines = input.size ();
        this.input = input;
    }

    public XchgParser (String input)
    {
        // Limit -1 keeps trailing empty strings, so "a\nb\n" gives three lines: "a", "b" and "".
        String[] lines = input.split ("(\r\n|\r|\n)",-1);
        this.input = new ArrayList<String> (Arrays.asList (lines));
        num_lines = this.input.size();
    }

    public XchgParser (Protocol protocol)
    {
        p = protocol;
        // With num_lines -1 and input null, getLine must take every line from the protocol.
        num_lines = -1;
        input = null;
    }

//+---------------------------------------------------------------------------+
//|  Private Methods                                                          |
//+---------------------------------------------------------------------------+

    /**
     * Check if a given compound ID is in range.
     * Currently every compound ID is accepted.
     * 
     * @param cid
     * @return boolean
     */
    private boolean inRange (int cid)
    {
        // Every compound therefore counts as in range, so readFieldData reads its fields and stops
        // at the first line that is not a section marker.
        return true;
    }

    /**
     * Get a new input line
     * @exception java.io.IOException
     * @return A String containing the next line
     */
    
    private String getLine () throws IOException
    {
    	String ll;
        // A protocol, when set, takes precedence over any in-memory list.
        if (p != null)
        {
            ll = p.receiveLine ();
        }
        else
        {
            // Reading past the list end is an IOException, which parseXchg turns into a return of
            // -1.
            if (line_count >= num_lines)
                throw new IOException ("not enough lines, lc=" + line_count + " nl=" + num_lines);
            ll = input.get (line_count);
        }
        // Counted in both modes, so the skip loops in the readers also work over a protocol.
        line_count += 1;
        return ll;
    }
    
    
    /**
     * Read the input as an array of bytes. Without a protocol object
     * the bytes are read as one Base64 encoded line.
     * @param num_bytes
     * @return the bytes read, or null if the protocol failed
     * @throws IOException
     */
    
    private byte[] getBytes(int num_bytes) throws IOException {
    	byte[] data = null;
        if (p != null)
        {
            // Reads the payload and then one further byte that is discarded; on ProtocolException
            // the warning is logged and null is returned, so readOneField stores nothing for that
            // field.
            try {
                data = receiveByteChunks (num_bytes);
                p.receiveBytes(1);
            } catch (ProtocolException e) {
                logger.warn(e);
            }

        } else {

        	// In list mode the payload is one Base64 line; num_bytes is only logged and does not
        	// limit or check the decoded length.
        	String ll = getLine();
        	data = Base64.decodeBase64(ll);
        	logger.debug(String.format("Bytes expected: %d received: %d",num_bytes,data.length));
        }

        return data;
    }

    /**
     * Receive bytes from the protocol in blocks, so that storage grows
     * with the data actually received.
     */
    private byte[] receiveByteChunks (int num_bytes) throws IOException, ProtocolException
    {
        // The buffer starts at no more than one block, so a large declared count does not allocate
        // that much before data arrives.
        final int block = 8192;
        // A zero or negative count gives initial capacity 0, skips the loop and returns an empty
        // array.
        ByteArrayOutputStream buf = new ByteArrayOutputStream (Math.max (0, Math.min (num_bytes, block)));
        int remaining = num_bytes;
        while (remaining > 0)
        {
            // Example: num_bytes 20000 reads 8192, 8192, then 3616 bytes.
            int n = Math.min (remaining, block);
            byte[] chunk = p.receiveBytes (n);
            // A null or short chunk ends reading early, so the result can be shorter than
            // num_bytes and still holds everything received.
            if (chunk == null)
                break;
            buf.write (chunk, 0, chunk.length);
            if (chunk.length < n)
                break;
            remaining -= n;
        }
        return buf.toByteArray ();
    }

//+---------------------------------------------------------------------------+
//| parseXchg                                                                 |
//+---------------------------------------------------------------------------+

    /**
     * Read input received from remote, setting up fields
     * and reading methods in.
     * @param ld
     * @param create (use definitions received, not default ones)
     * @return int
     */

    public int parseXchg(LibDef ld, boolean create)
    {

        // Kept in a field so the definition and data readers can all add to the same LibDef.
        lib_def = ld;
        // Restarts at the first line, so a list-mode parser can be parsed again; in protocol mode
        // it only resets the count.
        line_count = 0;
        // With create true the received definitions replace the existing ones; otherwise they are
        // read and discarded, and the LibDef must already hold matching methods and fields.
        if (create)
            lib_def.removeAllMethods();
        try
        {

            // Read preamble
            
            vsn = getLine ();
            logger.debug("vsn='" + vsn + "'");
            
            // read VSN and other info if present
            
            if (vsn.compareTo("20100501") >= 0)
            {
                // The header is five lines in fixed order: user, date, client version, server
                // version and comment.
                lib_def.setUser(getLine());
                
                String d = getLine();
                // "NOW" is replaced by the current time in Timestamp text form.
                if (d.equals("NOW"))
                {
                	Calendar cal = Calendar.getInstance();
                	Timestamp datetime = new Timestamp(cal.getTimeInMillis());

                	lib_def.setDate(datetime.toString());
                }
                else
                {
                	lib_def.setDate(d);
                }
                    
                lib_def.setCappVsn(getLine());
                
                String sv = getLine();
                // "?" is replaced by this server's own version string.
                if (sv.equals("?"))
                {
                	lib_def.setSappVsn(MnServer.getVersionString());
                }
                else
                {
                	lib_def.setSappVsn(sv);
                }
                
                lib_def.setComment(getLine());
            }
        
            // read num methods and num field as one line
        
            line = getLine ();
  
            // A single line carries both counts, for example "3 12" for three methods and twelve
            // fields.
            StringTokenizer tok = new StringTokenizer (line);
            int num_methods = Integer.parseInt (tok.nextToken ());
            int num_fields  = Integer.parseInt (tok.nextToken ());

            // create the methods
              
            for (int i = 0; i < num_methods; i++)
                readMethodDefinition(create);
      
            // create the field definitions, and save them in memory
        
            for (int i = 0; i < num_fields; i++)
                readFieldDefinition(create);
            
            // sanity check methods and field definitions counts
            
            if (lib_def.numMethods() != num_methods)
                throw new IOException (
                        String.format("XchParser.parseXchg: Expected %d methods but read %d",
                        num_methods,
                        lib_def.numMethods())); 
            
            if (lib_def.numFields () != num_fields)
                throw new IOException (
                        String.format("XchParser.parseXchg: Expected %d fields but read %d",num_fields,lib_def.numFields()));
        
            // Runs only after both checks pass, because storing data looks fields up by id.
            readFieldData ();

        }
        catch (IOException | NumberFormatException ex)
        {
            logger.error ("parseXchg error", ex);
            return -1;
        }
        
        // 0 means every section was read; -1 means an error was logged and the LibDef may be only
        // partly filled.
        return 0;

    }
    
    private void readMethodDefinition (boolean create) throws IOException
    {
        // read data for one method
        int method_id = Integer.parseInt (getLine ());
        // Each method takes three lines (id, name, type text), plus a comment line for versions
        // after "20080501".
        String method_name = getLine ();
        // MethodDef.getType maps the type text to an int code.
        int method_type = MethodDef.getType (getLine ());
        // type 0 is the compound method, which must have id 1
        if (method_type == 0 && method_id != 1)
            throw new IOException ("ParseError: COMP method id != 1");
        // Older versions carry no comment line and get the placeholder "XXX".
        String method_comment = (vsn.compareTo("20080501") <= 0)? "XXX" : getLine();
        // All lines are read even when create is false, so the stream stays aligned for the next
        // definition.
        if (create)
            lib_def.addMethod (method_id, method_name, method_type, method_comment);
    }

    /**
     * Each field takes three lines, plus description and comment lines for versions after
     * "20080501".
     */
    private void readFieldDefinition (boolean create) throws IOException
    {
        // read data for one field
        
        StringTokenizer tok = new StringTokenizer (getLine ());
        int field_id = Integer.parseInt (tok.nextToken ());
        int method_id = Integer.parseInt (tok.nextToken ());
        String field_name = getLine ();
        // Third line is the type token, then an optional size hint and optional flags; for example
        // "<type> 80 [xy]" gives size hint 80 and flags "xy".
        tok = new StringTokenizer (getLine ());
        int field_type = FieldDef.getType (tok.nextToken ());
        int size_hint = 0;
        if (tok.hasMoreTokens ())
            size_hint = Integer.parseInt (tok.nextToken ());
        String flags = "";
        if (tok.hasMoreTokens())
        {
            String token = tok.nextToken();
            // A flags token lacking either bracket is ignored and the flags stay "".
            if (token.startsWith("[") && token.endsWith("]"))
                flags = token.substring(1, token.length() - 1);
        }
        String descr = (vsn.compareTo("20080501") <= 0)? "" : getLine();
        String comment = (vsn.compareTo("20080501") <= 0) ? "" : getLine();    
        
        if (!create)
            return;
        
        // The owning method must already be defined, which is why parseXchg reads all methods
        // before any field.
        MethodDef md = lib_def.findMethod (method_id);
        if (md == null)
            throw new IOException ("ParseError: method not found: id=" + method_id);
        
        md.addField (field_name, field_type, field_id, size_hint, descr, comment, flags);
    
    }

    private void readFieldData () throws IOException
    {
        // State carried across sections: the current compound and whether its data is read.
        int comp_id = -1;
        boolean in_range = false;
        // True when line already holds an unhandled marker left by readOneField, so the next pass
        // must use it instead of reading a new line.
        boolean started = false;

        // In protocol mode the loop runs while a line is held; in list mode it allows one extra
        // pass when started, because the held marker was read from the last counted line.
        while ( (p != null && this.line != null) 
        		|| (line_count < num_lines + (started ? 1 : 0)))
        {

            if (!started)
            {
                line = getLine();
            }
            logger.trace("Line: " + (line == null ? "null" : line));
            
            // first check to see if line is a section marker or not.
            // if it is NOT, then it MUST be field data (text or binary)
            
            // ...so check first for compound id
            
            if (line.startsWith ("#C"))
            {
                // Skips "#C" and one separator character, so "#C 42" gives compound 42.
                comp_id = Integer.parseInt (line.substring (3));
                // A compound marker resets started, so the next pass reads a fresh line.
                started = false;
                
                in_range = inRange (comp_id);
                continue;
            }
            
            // check for page id
            
            if (line.startsWith ("#P"))
            {
                // Spaces, colons, newlines and tabs all separate, so "#P 3" and "#P:3" both give
                // page 3.
                StringTokenizer tok = new StringTokenizer (line, " :\n\t");
                tok.nextToken (); // skip "#P"
                int page_id = Integer.parseInt (tok.nextToken());
                if (in_range)
                    started = readOnePage (page_id);
                continue;
            }
        
            // check for field id
            
            if (line.startsWith("#F"))
            {
                if (in_range)
                    started = readOneField(comp_id);
                continue;
            }
            
            // only need this if searching for next section marker
            
            if (in_range)
                break;
        }
            
        // Send a consume only if a protocol object has been created
            
        if (p != null && !"\004".equals(line))
            p.consumeRequest();

    }

    private boolean readOnePage (int page_id) throws IOException
    {
        // A page is three lines (name, type, byte count) followed by its binary payload.
        String page_name = getLine ();
        getLine ();	// ignore page type (unused)
        int num_bytes = Integer.parseInt(getLine());
        byte[] data = readBinaryData(num_bytes);
        
        Page page = new Page (page_id, page_name, data);
        lib_def.storePage (page);
        // Always false, as the page reader leaves no marker pending.
        return false;
    }
    
    private boolean readOneField (int comp_id) throws IOException
    {
        Object lib_data = null;
        boolean ret_val = false;

        // Marker format is "#F field spec page [lines]"; for example "#F 5 1 0 3" is field 5,
        // spectrum 1, page 0, three lines.
        StringTokenizer tok = new StringTokenizer (line, " :\n\t");
        tok.nextToken (); // skip "#F"
        int field_id = Integer.parseInt (tok.nextToken ());
        int spec_nr = Integer.parseInt (tok.nextToken ());
        int page_nr = Integer.parseInt (tok.nextToken ());
        // This local shadows the instance field of the same name; for binary fields it is a byte
        // count, not a line count.
        int num_lines = 1; // default: one line
        if (tok.hasMoreTokens ())
            num_lines = Integer.parseInt (tok.nextToken ());
        logger.debug(String.format("readOneField: cid=%d, fid=%d, snr=%d, page_nr=%d, num_line=%d",
        		comp_id,field_id,spec_nr,page_nr,num_lines));
        logger.debug("readOneField: line_count=" + line_count);
        
        FieldDef fd = lib_def.findField (field_id);
        // A field id missing from the LibDef gets type -1, which falls to the skip branch.
        int  type = (fd == null) ? -1 : fd.getType();
             
        // unknown fields (type -1) are skipped as undefined type
        if (type <= 7 && type != -1)
            lib_data = readText(num_lines);
        else if (type == 7)
            lib_data = readText (num_lines);
        else if (type == 11)
            lib_data = readChemstrc (num_lines );
        else if (type == 101)
            lib_data = readSpecPict (num_lines);
        else if (type == 21)
            lib_data = readPeaklist1a (num_lines);
        else if (type == 22)
            lib_data = readPeaklist1aGsd (num_lines);
        else if (type == 61)
            lib_data = readPeaklist1b (num_lines);
        else if (type == 62)
            lib_data = readPeaklist1c (num_lines);
        else if (type == 23)
            lib_data = readMultipletlist1a (num_lines);
        else if (type == 31)
            lib_data = readPeaklist2a (num_lines);
        else if (type == 63)
            lib_data = readPeaklistUVIR (num_lines);
        else if (type == 71)
            lib_data = readPoints1D (num_lines);
        else if (type == 72)
            lib_data = readPoints2D (num_lines);
        else if (type == 41)
            lib_data = readIntegral1a (num_lines);
        else if (type == 42)
            lib_data = readIntegral2a (num_lines);
        else if (type == 151)
            lib_data = readBinaryData (num_lines);
        else if (type == 51) 
            lib_data = readAssignment (num_lines);
        else
        {
            // undef type, skip this field
            int line_count_start = line_count;
            while (line_count < line_count_start + num_lines)
            {
                logger.debug("UNDEF_TYPE");
                line = getLine();
                if (line.startsWith("#F") || line.startsWith("#C"))
                {
                    ret_val = true;
                    break;
                }
            }
        }
        // Null results, such as an unreadable Molfile or failed binary data, are not stored.
        if (lib_data!=null)
        {
            int rv = lib_def.storeData (comp_id, field_id, spec_nr, lib_data);
            // A nonzero store result is only logged at debug level and parsing continues.
            if (rv!=0)
                logger.debug("XchgParser.readOneField: " + "ld.storeData(fid=" + field_id + ") returns " + rv);
        }
        return ret_val;
    }

    private String readText (int num_lines) throws IOException
    {
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < num_lines; i++)
        {
            // Lines are joined with "\n" and no trailing newline; zero lines give "".
            if (i > 0)
                buf.append ("\n");
            buf.append (getLine());
        }
        return buf.toString ();
    }

    /** 
     * Read a chemical structure in Molfile format.
     * @param num_lines
     * @return the molecule, or null if the Molfile could not be read
     * @throws IOException
     */

    private MolCT_t readChemstrc (int num_lines) throws IOException
    {
        String mol_str = readText (num_lines);
        // readText drops the final newline, so one is added before handing the text to the Molfile
        // reader.
        if (!mol_str.endsWith("\n"))
            mol_str = mol_str + "\n";
        StringReader sr = new StringReader (mol_str);
        MolCT_t mol = null;
        try
        {
        	mol = Molfile.read (sr, false);
        	// The raw Molfile text is kept on the molecule along with the parsed structure.
        	mol.setSrcData (mol_str);
        }
        catch (MolfileException e)
        {
            // On a Molfile error the warning is logged and null is returned, so no data is stored
            // for the field.
            logger.warn ("Error in Molfile", e);
        }
        sr.close();
        return mol;
    }
    
    private String readSpecPict (int num_lines) throws IOException
    {
        return readText (num_lines);
    }
    
    private Object readPeaklist1a (int num_lines) throws IOException
    {
        logger.debug("XP.readPeaklist1a(): enter");
        int lcount = 0;
        // First line is the peak count, then one line per peak, and any remaining lines up to
        // num_lines are skipped.
        int num_peaks = Integer.parseInt (getLine().trim());
        lcount += 1;

        Spectrum spec = new Spectrum("NMR PEAKTABLE");
        // With zero peaks no peak array is set on the spectrum.
        if (num_peaks > 0)
        {
            List<PeakInterface> pk_list = new ArrayList<PeakInterface>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;

                pk_list.add(Peak1a.readPeakFromLine(line));
            }
            spec.setPeaks(pk_list.toArray(new Peak1a[0]));
        }

        // Keeps the stream aligned with the field's declared length; for example num_lines 5 with
        // two peaks reads three lines and skips two. If num_lines is smaller, nothing is skipped
        // and no error is raised.
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }
        return spec;
    }

    private Object readPeaklist1b (int num_lines) throws IOException
    {
    	logger.debug("XP.readPeaklist1b(): enter");
        int lcount = 0;
        // First line is "metadataLines peaks"; the metadata lines come before the peak lines.
        line = getLine ().trim();
        lcount += 1;
        StringTokenizer tok = new StringTokenizer (line);
        int num_md_lines = Integer.parseInt (tok.nextToken());
        int num_peaks = Integer.parseInt (tok.nextToken());
        Spectrum spec = new Spectrum("MS PEAKTABLE");
        for (int i = 0; i < num_md_lines; i++)
        {
            // Each metadata line is passed to setMetaData in stream order.
            spec.setMetaData (getLine());
            lcount += 1;
        }
        if (num_peaks > 0)
        {
            List<PeakInterface> pk_list = new ArrayList<PeakInterface>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;
                pk_list.add(Peak1b.read(line));
            }
            spec.setPeaks(pk_list.toArray(new Peak1b[0]));
        }
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }
        return spec;
    }

    private Object readPeaklist1c (int num_lines) throws IOException
    {
    	logger.debug("XP.readPeaklist1c(): enter");
        int lcount = 0;
        line = getLine ().trim();
        lcount += 1;
        StringTokenizer tok = new StringTokenizer (line);
        // Header is "version metadataLines peaks"; the version is passed to every Peak1c so it can
        // read its line format.
        int version = Integer.parseInt (tok.nextToken());
        int num_md_lines = Integer.parseInt (tok.nextToken());
        int num_peaks = Integer.parseInt (tok.nextToken());
        Spectrum spec = new Spectrum("MS CHROMATOGRAM");
        for (int i = 0; i < num_md_lines; i++)
        {
            spec.setMetaData (getLine());
            lcount += 1;
        }
        if (num_peaks > 0)
        {
            List<PeakInterface> pk_list = new ArrayList<PeakInterface>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;
                pk_list.add(new Peak1c (line, version));
            }
            spec.setPeaks(pk_list.toArray(new Peak1c[0]));
        }
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }
        return spec;
    }

    private Object readIntegral1a (int num_lines) throws IOException
    {
    	logger.debug("XP.readIntegral1a(): enter");
        int lcount = 0;
        // Same layout as readPeaklist1a, but each line holds exactly these five numbers and is
        // built here rather than by Peak1a.
        int num_peaks = Integer.parseInt (getLine().trim());
        lcount += 1;
        
        Spectrum spec = new Spectrum("NMR PEAKTABLE");
        if (num_peaks > 0)
        {
            List<PeakInterface> pk_list = new ArrayList<PeakInterface>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;
                StringTokenizer tok = new StringTokenizer (line);
                // A line with fewer than five tokens throws NoSuchElementException, which
                // parseXchg does not catch.
                int   index    = Integer.parseInt (tok.nextToken ());
                double shift   = Double.valueOf (tok.nextToken ()).doubleValue();
                double width   = Double.valueOf (tok.nextToken ()).doubleValue();
                double absval  = Double.valueOf (tok.nextToken ()).doubleValue();
                double relval  = Double.valueOf (tok.nextToken ()).doubleValue();
                
                pk_list.add(new Peak1a(index, shift, width, absval, relval));
            }
            spec.setPeaks(pk_list.toArray(new Peak1a[0]));
        }
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }

        return spec;
    }

    private Object readPeaklist1aGsd (int num_lines) throws IOException
    {
        logger.debug("XP.readPeaklist1aGsd(): enter");
        int lcount = 0;
        int num_peaks = Integer.parseInt (getLine().trim());
        lcount += 1;

        Spectrum spec = new Spectrum("NMR PEAKTABLE");
        if (num_peaks > 0)
        {
        	List<PeakInterface> pk_list = new ArrayList<PeakInterface>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;
                StringTokenizer tok = new StringTokenizer (line);
                int   index    = Integer.parseInt (tok.nextToken ());
                double shift   = Double.valueOf (tok.nextToken ()).doubleValue();
                double width   = Double.valueOf (tok.nextToken ()).doubleValue();
                // Each peak line has seven tokens: index, shift, width, intensity, a type word,
                // phase and a flags word.
                double intensity  = Double.valueOf (tok.nextToken ()).doubleValue();
                String type  = tok.nextToken();
                double phase = Double.parseDouble (tok.nextToken());
                String flags = tok.nextToken();
                
                pk_list.add(new Peak1aGsd(index, shift, width, intensity, type, phase, flags));
            }
            spec.setPeaks(pk_list.toArray(new Peak1aGsd[0]));
        }
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }

        return spec;
    }

    private Object readMultipletlist1a (int num_lines) throws IOException
    {
        logger.debug("XP.readMultipletlist1a(): enter");
        int lcount = 0;
        line = getLine (); lcount += 1;
        // Unlike the other peak readers, the count line is also kept in the shared line field.
        int num_peaks = Integer.parseInt (line.trim());
        
        Spectrum spec = new Spectrum("NMR MULTIPLETTABLE"); 
        if (num_peaks > 0)
        {
        	List<Multiplet1a> pk_list = new ArrayList<Multiplet1a>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;
                StringTokenizer tok = new StringTokenizer (line);
                int    id       = Integer.parseInt (tok.nextToken ());
                double shift    = Double.valueOf (tok.nextToken ()).doubleValue();
                double lower    = Double.valueOf (tok.nextToken ()).doubleValue();
                double upper    = Double.valueOf (tok.nextToken ()).doubleValue();
                int    num_h    = Integer.parseInt (tok.nextToken ());
                double integral = Double.valueOf(tok.nextToken()).doubleValue();
                // The last two tokens are optional and default to "", so a six-token line is
                // valid.
                String mclass   = tok.hasMoreTokens () ? tok.nextToken () : "";
                String couplings = tok.hasMoreTokens () ? tok.nextToken () : "";
                
                pk_list.add(new Multiplet1a(id, shift, lower, upper, num_h, integral, mclass, couplings));
            }
            spec.setPeaks(pk_list.toArray(new Multiplet1a[0]));
        }
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }
        
        return spec;
    }
    
    private Object readPeaklist2a (int num_lines) throws IOException
    {
        int lcount = 0;
        int num_peaks = Integer.parseInt (getLine().trim());
        lcount += 1;

        Spectrum spec = new Spectrum("NMR PEAKTABLE 2D");
        if (num_peaks > 0)
        {
            List<PeakInterface> pk_list = new ArrayList<PeakInterface>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;
                pk_list.add(Peak2a.readPeakFromLine (line));
            }
            spec.setPeaks(pk_list.toArray(new Peak2a[0]));
        }
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }
        return spec;
    }

    private Object readPeaklistUVIR (int num_lines) throws IOException
    {
    	logger.debug("XP.readPeaklistUVIR(): enter");
        int lcount = 0;
        int num_peaks = Integer.parseInt (getLine().trim());
        lcount += 1;

        Spectrum spec = new Spectrum("UVIR PEAKTABLE");
        if (num_peaks > 0)
        {
            List<PeakInterface> pk_list = new ArrayList<PeakInterface>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;
                pk_list.add(PeakUVIR.readPeakFromLine(line));
            }
            spec.setPeaks(pk_list.toArray(new PeakUVIR[0]));
        }
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }
        return spec;
    }
    
    
    private Object readPoints1D (int num_lines) throws IOException
    {
    	logger.debug("XP.readPoints1D(): enter");

    	// All num_lines lines are joined and parsed as one JSON text.
    	String text = readText (num_lines);
    	
        Points1D points = Points1D.readFromJSON (text);
        
        // toJSONString runs on every call, even when debug output is off.
        logger.debug("Points: " + points.toJSONString());
        	
        return points;
    }

    private Object readPoints2D (int num_lines) throws IOException
    {
    	logger.debug("XP.readPoints2D(): enter");

    	String text = readText (num_lines);
    	
        Points2D points = Points2D.readFromJSON (text);
        	
        return points;
    }

    
    private Object readIntegral2a (int num_lines) throws IOException
    {
        int lcount = 0;
        int num_peaks = Integer.parseInt (getLine().trim());
        lcount += 1;

        Spectrum spec = new Spectrum("NMR PEAKTABLE 2D");
        if (num_peaks > 0)
        {
            List<PeakInterface> pk_list = new ArrayList<PeakInterface>();
            for (int i = 0; i < num_peaks; i++)
            {
                line = getLine ();
                lcount += 1;
                StringTokenizer tok = new StringTokenizer (line);
                // Each line has seven numbers: index, x shift and width, y shift and width,
                // absolute and relative value.
                int    index    = Integer.parseInt (tok.nextToken ());
                double shiftx   = Double.valueOf (tok.nextToken ()).doubleValue();
                double widthx   = Double.valueOf (tok.nextToken ()).doubleValue();
                double shifty   = Double.valueOf (tok.nextToken ()).doubleValue();
                double widthy   = Double.valueOf (tok.nextToken ()).doubleValue();
                double absval   = Double.valueOf (tok.nextToken ()).doubleValue();
                double relval   = Double.valueOf (tok.nextToken ()).doubleValue();
                pk_list.add(new Peak2a(index, shiftx, widthx, shifty, widthy, absval, relval));
            }
            spec.setPeaks(pk_list.toArray(new Peak2a[0]));
        }
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }
        return spec;
    }
    
    private byte[] readBinaryData (int num_bytes) throws IOException
    {
        // num_bytes comes from the "#F" marker's count or a page's byte line.
        return getBytes (num_bytes);
    }

    private Object readBinaryData_ORIG (int num_bytes) throws IOException
    {
        byte[] data = new byte[num_bytes];
        try {
            data = p.receiveBytes (num_bytes);
            p.receiveBytes(1);
        } catch (ProtocolException e) {
            logger.warn(e);
        }
        return data;
    }
    
    private Object readAssignment (int num_lines) throws IOException
    {
        int lcount = 0;
        
        NmrAsgn asgn = new NmrAsgn();
        
        // Header is "x assignments [groups]"; the first number must parse as an int but is not
        // used, and groups default to 0.
        StringTokenizer tok = new StringTokenizer (getLine());
        lcount += 1;
        
        Integer.parseInt (tok.nextToken());
        int num_asgn = Integer.parseInt (tok.nextToken());
        int num_groups = 0;
        
        if (tok.hasMoreTokens())
        {
            num_groups = Integer.parseInt (tok.nextToken());
        }
        
        // get Assignment records
        
        for (int i = 0; i < num_asgn; i++)
        {
            line = getLine (); 
            lcount += 1;
            tok = new StringTokenizer (line);
            // Each assignment line is "assignmentId atomId peakId".
            int asgn_id = Integer.parseInt (tok.nextToken ());
            int atom_id = Integer.parseInt (tok.nextToken ());
            int peak_id = Integer.parseInt (tok.nextToken ());
            
            NmrAsgnInfo nai = new NmrAsgnInfo(asgn_id, atom_id, peak_id);

            asgn.addAsgn(nai);
        }
        
        // get Group records
        
        for (int i = 0; i < num_groups; i++)
        {
            line = getLine (); 
            lcount += 1;
            tok = new StringTokenizer (line);
            // Group line format is "id mult count peak...", for example "4 d 2 7 8" gives group 4,
            // multiplicity "d" and peaks 7 and 8.
            int group_id = Integer.parseInt (tok.nextToken ());
            String mult = tok.nextToken ();
            int num_peaks = Integer.parseInt (tok.nextToken());
            // countTokens counts what is left after the count, so more listed peaks than declared
            // are allowed and ignored.
            if (num_peaks > tok.countTokens())
                throw new IOException ("ParseError: group " + group_id + " lists fewer peaks than " + num_peaks);
            int[] peaks = new int[num_peaks];
            // The int loop variable p shadows the protocol field within this loop.
            for (int p = 0; p < num_peaks; p++)
                peaks[p] = Integer.parseInt(tok.nextToken());
  
            NmrGroupInfo ngi = new NmrGroupInfo(group_id, peaks);
            ngi.setMult(mult);
            asgn.addGroup(ngi);
        }
        
        // Assignment and group lines are read even past num_lines; the skip only pads a shorter
        // body up to the declared length.
        while (lcount < num_lines)
        {
            getLine ();
            lcount += 1;
        }

        return asgn;
    }
    
}
