/*
 * Parses a JCAMP text stream record by record and reports what it finds to registered
 * JcampListener objects as begin, note, data and end events. parse() loops over parseRecord(),
 * which takes each record name from the JcampReader and dispatches on it. TITLE opens a new
 * Context on a stack and END closes it, DATATYPE fixes the block's type and creates its first
 * Spectrum, header records fill that spectrum, and the data records are decoded into points, peaks
 * or patterns and sent out with fireData. Notes seen before a block's begin event are buffered in
 * its Context and replayed right after begin, so listeners always get begin first.
 */
package com.jalnenor.chemistry.chemlib.jcamp;

import com.jalnenor.chemistry.chemlib.models.PatternModel;
import com.jalnenor.chemistry.chemlib.models.PeakModel;
import com.jalnenor.chemistry.chemlib.models.PointModel;
import com.jalnenor.chemistry.chemlib.models.SpectrumModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

public class JcampParser
{
	/**
	 * Bit flags for the consistency checks in ParseCurve; a check runs only while its bit is set
	 * in check_mask.
	 */
	public static final int NPOINTS       = 0x0001;
	public static final int FIRSTX        = 0x0002;
	public static final int LASTX         = 0x0004;
	public static final int XSEQUENCE     = 0x0008;
	public static final int YSEQUENCE     = 0x0010;
	/**
	 * Static, so every parser shares it; the default has all bits set, and clearing one, for
	 * example check_mask &= ~LASTX, turns that check off for all later parses.
	 */
	public static int       check_mask    = 0xFFFF;

	public static class Note
	{
		public String name;
		public String value;
		
		protected Note(String name, String value)
		{
			this.name = null;
			this.value = null;
			
			this.name = name;
			this.value = value;
		}
	}
	public static class Point extends PointModel
	{
		protected Point() { }
	}	
	public static class Peak extends PeakModel
	{
		protected Peak() { }
	}
	public static class Pattern extends PatternModel
	{
		protected Pattern() { }
	}	
	public static class Spectrum extends SpectrumModel
	{
		/**
		 * Header values for the block; firstx and lastx are compared in scaled units, while XYDATA
		 * x values are read unscaled and multiplied by xfactor only at the end.
		 */
		public String data_type = null;
		public int npoints = 0;
		public double xfactor = 1.0;
		public double yfactor = 1.0;
		public double firstx = 0.0;
		public double lastx = 0.0;
		/**
		 * sw and offset only feed the derived reference point, (sw - offset) times the
		 * spectrometer frequency, used when no $REFERENCEPOINT was read.
		 */
		public double sw = 0.0;
		public double offset = 0.0;
		/**
		 * symbol is matched against the DATATABLE coding to choose the receiving spectrum; format
		 * holds the letters from parseFormat and gives the column order of peak tables.
		 */
		public String symbol   = "Y";
		public String format   = "";
		public String data     = "";

		/**
		 * Derives contents and origin from keywords in the upper-case data type: c comes from the
		 * first matching technique word and t from the first matching kind word, tested in the
		 * order written. For "INFRARED SPECTRUM" c is 512 and t is 1, so contents becomes 513 with
		 * origin 4; for "NMR FID" c is 256 and t is 16, giving 272 with origin 3.
		 */
		protected Spectrum(String data_type)
		{
			// lets see what we can set up for ourselves
			// c: data class, t: data type, o: origin code
			int    c = 256;
			int    t = 1;
			int o = 4;
			this.data_type = data_type;
			if (data_type.indexOf("NMR") > -1)
				c = 256;
			else if (data_type.indexOf("INFRARED") > -1)
				c = 512;
			else if (data_type.indexOf("RAMAN") > -1)
				c = 1024;
			else if (data_type.indexOf("UV") > -1)
				c = 2048;
			else if (data_type.indexOf("MS") > -1)
				c = 4096;
			else if (data_type.indexOf("MASS") > -1)
				c = 4096;

			if (data_type.indexOf("SPECTRUM") > -1)
				t = 1;
			else if (data_type.indexOf("TABLE") > -1)
				t = 2;
			else if (data_type.indexOf("ASSIGNM") > -1)
				t = 4;
			else if (data_type.indexOf("FID") > -1)
				t = 16;
			
			// A mass spectrum takes the same t as a TABLE, so "MASS SPECTRUM" ends as 4096 | 2 =
			// 4098 with origin 3.
			if (c == 4096 && t == 1)
				{ t = 2; o = 3; }
			else if (t == 16)
				{ o = 3; }
			
			contents = c | t;
			setOrigin(o);
		}

		/**
		 * Copies header values and symbol but leaves format and data at their initial empty
		 * strings; every data-parsing path sets format again before decoding.
		 */
		protected Spectrum(Spectrum s)	// copy constructor
		{
			super(s);
			data_type = s.data_type;

			npoints = s.npoints;
			xfactor = s.xfactor;
			yfactor = s.yfactor;
			firstx = s.firstx;
			lastx = s.lastx;
			symbol = s.symbol;
			sw = s.sw;
			offset = s.offset;
		}
	}
	public static class Molecule
	{
		protected Molecule(String data_type) { }
		protected Molecule(Molecule s) { }	// copy constructor
	}	

// ------------------------------------------------------------------------------------
	protected static class Context
	{
		/**
		 * Stack depth when the block's TITLE was read: 0 for an outer block, 1 for a block nested
		 * inside it.
		 */
		public 	int 						level;
		/**
		 * Each flag is cleared once its event has gone out, so begin and end reach listeners at
		 * most once per context.
		 */
		public  boolean				fire_end	= true;
		public  boolean				fire_begin	= true;
		public  String 				data_type	= null;
		public  String 				title 		= null;
		/**
		 * Grown only by addMolecule; null stands for none, as getNumMolecules shows.
		 */
		public  Molecule[]     		molecules 	= null;
		/**
		 * Set by parseNTuple when VARNAME lists variables; parseDataTable ignores DATATABLE
		 * records unless it is true.
		 */
		public 	boolean 			is_ntuple	= false;
		
		/**
		 * Index 0 is created by DATATYPE and receives every header parameter; further entries come
		 * from NTUPLES columns.
		 */
		public  Spectrum[]    		spectra 	= null;
		/**
		 * Records read before the begin event are parked here and handed out by fireBegin.
		 */
		public  Vector<Note>        notes       = new Vector<Note>();


		/* constructor */
		public Context(int level)
		{
		  this.level = level;
		}

		/* number of molecules in the context */
		public int getNumMolecules()
		{
		  return this.molecules == null ? 0 : this.molecules.length;
		}

		/* number of spectra in the context */
		public int getNumSpectra()
		{
		  return this.spectra == null ? 0 : this.spectra.length;
		}

		/* add a note to the context. */
		public void addNote(Note note)
		{
			this.notes.addElement(note);
		}

		/* add a molecule to the context. This creates a copy of the molecule. */
		public Molecule addMolecule(Molecule m)
		{
			// Copies into a new array one slot longer on every call; the stored entry is a new
			// Molecule built from m, while m itself is returned.
			Molecule[] old = this.molecules;
			int num_molecules = this.getNumMolecules();
			
			this.molecules = new Molecule[num_molecules + 1];
			for (int i = 0; i < num_molecules; i++)
			this.molecules[i] = old[i];
			this.molecules[num_molecules] = new Molecule(m);
			old = null;
			return m;
		}

		/* add a spectrum to the context. This creates a copy of the spectrum. */
		public Spectrum addSpectrum(Spectrum s)
		{
			// Grows like addMolecule, but the stored copy gets the context title and is what is
			// returned, so callers keep filling the entry that is actually in the array.
			Spectrum[] old = this.spectra;
			int num_spectra = this.getNumSpectra();
			this.spectra = new Spectrum[num_spectra + 1];
			for (int i = 0; i < num_spectra; i++)
			this.spectra[i] = old[i];
			this.spectra[num_spectra] = new Spectrum(s);
			if (this.title != null)
			this.spectra[num_spectra].setTitle(this.title);
			old = null;
			return this.spectra[num_spectra];
		}	  
	}	
// ------------------------------------------------------------------------------------

	protected Stack<Context>       stack = new Stack<Context>();
	/**
	 * Top of the stack while a block is open; after the outermost END it still points at the
	 * popped context, whose end event has already been sent.
	 */
	protected Context           context     = null;
	protected JcampReader       reader      = null;					// my JCAMP reader
	/**
	 * Listeners in registration order; every fire method walks a clone, so a listener may add or
	 * remove listeners while it is being called.
	 */
	protected Vector<JcampListener> listeners   = new Vector<JcampListener>();	// listeners who care about me

 // ------------------------------------------------------------------------------------
 /*
  * Create the parser, attached to an input stream.
   * On input, this can be any InputStream or Reader
  */
  public JcampParser() { }
  /**
   * InputStreamReader without a charset uses the platform default encoding.
   */
  public JcampParser(InputStream	input_stream)
  {
    this(new InputStreamReader(input_stream));
  }	  
  public JcampParser(Reader input_stream)
  {
    this.reader = new JcampReader(input_stream);
  }

 /*
  * Attach a JCAMP reader to this parser so that tokens can be
   * read from a new source.
  */
  public void setInputStream(Reader input_stream)
  {
    // Replaces the reader and drops every open context so a new stream starts with an empty stack;
    // listeners stay registered. The no-argument constructor leaves reader null, so this must be
    // called before parse in that case.
    this.reader = new JcampReader(input_stream);
    this.stack.removeAllElements();
    this.context = null;
  }	
 
 /*
  * Set up listeners to receive information about JCAMP-spectra that have been read.
  * @param listener the listener to be added
  */
  public void addJcampListener(JcampListener listener)
  {
    this.listeners.addElement(listener);
  }

 /*
  * Stop receiving JCAMP updates
  * @param listener the listener to be removed
  */
  public void removeJcampListener(JcampListener listener)
  {
    this.listeners.removeElement(listener);
  }

 /*
  * This fires an jcampBegin event to all listeners.
  */
  protected void fireBegin(Context context)
  {
    // Does nothing for a missing context or one whose begin has already gone out.
    if ((context == null) || (context.fire_begin == false))
      return;
      
    Vector<?> list = (Vector<?>) this.listeners.clone();
    
    for (int i = 0; i < list.size(); i++)
    {
      JcampListener l = (JcampListener) list.elementAt(i);
      l.jcampBegin(context.data_type);
      
      // Each listener gets begin followed by all buffered notes before the next listener is
      // called, so notes always follow the data type they belong to.
      for (int j = 0; j < context.notes.size(); j++)
         l.jcampNote(context.notes.elementAt(j));
    }
    // With the buffer and flag cleared, later notes for this context go straight out through
    // fireNote.
    context.notes.removeAllElements();
    context.fire_begin = false;
  }	  
  
 /*
  * This fires an jcampEnd event to all listeners
  */
  protected void fireEnd(Context context)
  {
    // Sends begin first if it never went out, for example for a block with TITLE but no DATATYPE,
    // so no listener sees an end without a begin.
    this.fireBegin(context);
    if ((context == null) || (context.fire_end == false))
    return;
    Vector<?> list = (Vector<?>) this.listeners.clone();
    for (int i = 0; i < list.size(); i++)
      ((JcampListener) list.elementAt(i)).jcampEnd(context.data_type);
    context.fire_end = false;
  }	  

 /*
  * Fire a note event
  */
  protected void fireNote(Note note)
  {
    // Unlike fireBegin this sends at once and buffers nothing; parseRecord uses it only after
    // begin has gone out.
    Vector<?> list = (Vector<?>) this.listeners.clone();

    for (int i = 0; i < list.size(); i++)
    ((JcampListener) list.elementAt(i)).jcampNote(note);
  }	  

 /*
  * This fires an jcampData event to all listeners.
  * The type of the data depends on the kind of event. 
  * @param data The data information that is being sent to the listeners... a Spectrum
  */
  protected void fireData(Object data)
  {
    Vector<?> list = (Vector<?>) this.listeners.clone();

    for (int i = 0; i < list.size(); i++)
    ((JcampListener) list.elementAt(i)).jcampData(data);
  }	  

  /**
   * Writes the header values of s to standard output; nothing is changed.
   */
  public void print(Spectrum s)
  {
	  System.out.println("DataType:  "+s.data_type);
	  if (s.isCurve()) System.out.println("DataClass: Curve");
	  if (s.isPeak()) System.out.println("DataClass: PeakTable");
	  if (s.isPattern()) System.out.println("DataClass: PeakAssignments");
	  System.out.println("Symbol:    "+s.symbol);
	  System.out.println("Format:    "+s.format);
	  System.out.println("XUnits:    "+s.getUnitsX());
	  System.out.println("YUnits:    "+s.getUnitsY());
	  System.out.println("Npoints:   "+s.npoints);
	  System.out.println("Xfactor:   "+s.xfactor);
	  System.out.println("Yfactor:   "+s.yfactor);
	  System.out.println("FirstX:    "+s.firstx);
	  System.out.println("LastX:     "+s.lastx);
	  System.out.println("Frequency: "+s.getSpectrometerFrequency());
	  System.out.println("Offset:    "+s.offset);
	  System.out.println("Sw:        "+s.sw);
	  System.out.println("Reference: "+s.getReferencePoint());
	}	
 
 /*
  * Parse the JCAMP-stream.
  */  
  public void parse() throws IOException, NumberFormatException, JcampException
  {
    while (this.parseRecord());
    // Sends end for whatever context is current when input runs out, covering a stream without a
    // final END; if END was already handled the flag makes this a no-op, and with no TITLE at all
    // context is null and nothing is sent.
    this.fireEnd(this.context);
   }
 
// ------------------------------------------------------------------------------------
 /*
  * Check for the type of JCAMP record we are currently at and call the appropriate sub-parsing routine.
  * Returns true if another record is to be parsed, false when EOF is reached.
  */
  protected boolean parseRecord() throws IOException, NumberFormatException, JcampException
  {
    String name;

    // A null name means the reader reached the end of input.
    if ((name = this.reader.nextRecord()) == null)
      return false;

    if (name.equals("TITLE"))
    {  
      // Every TITLE opens a new nested context with its own spectra, notes and events. A TITLE
      // must come before any record that uses context, which is null until then.
      this.stack.push(new Context(this.stack.size()));
      this.context = this.stack.peek();
      
      this.context.title = this.reader.readData().trim();
      this.context.addNote(new Note(name, this.context.title));
    }
    else if (name.equals("END"))
    {
      // An END with no open context is ignored.
      if (!this.stack.empty())
      {
        this.fireEnd(this.context);
        this.stack.pop();
        // When the outermost block closes, context keeps the popped entry instead of becoming
        // null.
        if (!this.stack.empty())
          this.context = this.stack.peek();
      }
    }
    else if (name.equals("JCAMPCS"))
    {
      // Marks the block as structure data and sends begin with that type.
      this.context.data_type = "STRUCTURE";
      this.fireBegin(this.context);
    }
    else if (name.equals("DATATYPE"))
    {
      // Begin goes out here, so notes read earlier arrive right after it and later records are
      // sent as they come.
      String type = this.reader.readString().toUpperCase();
      this.context.data_type = type;
      this.fireBegin(this.context);	      
      
      // A spectrum is created only for these kinds; without one, parseSpectrumParameters declines
      // every record and header values become notes.
      if ((type.indexOf("SPECTRUM") > -1) || (type.indexOf("FID") > -1) || type.indexOf("TABLE") > -1  || type.indexOf("ASSIGNMENTS") > -1)
        this.context.addSpectrum(new Spectrum(type));
    }
    else if ((name.equals("NTUPLES") || (name.equals("VARNAME"))) )
       return this.parseNTuple(name);

    else if (this.parseSpectrumParameters(name))
      return true;
    
    else if (this.context.fire_begin)
      this.context.addNote(new Note(name, this.reader.readData().trim()));
    else
      this.fireNote(new Note(name, this.reader.readData().trim()));
    
    // Any record short of end of input lets parsing continue.
    return true;
  }	  
	
  protected boolean parseSpectrumParameters(String  name)  throws IOException, NumberFormatException, JcampException
  {
	// Without a spectrum every record is left to the note handling in parseRecord.
	if (this.context.getNumSpectra() == 0)
	  return false;
    boolean  consumed = true;
    Spectrum s = this.context.spectra[0];
    // Plain header records set a field on spectra[0]; the frequency and reference-point records
    // still report false, so parseRecord records them as notes as well.
    if (name.equals("XUNITS"))
      s.setUnitsX(this.reader.readString().toUpperCase());
    else if (name.equals("YUNITS"))
      s.setUnitsY(this.reader.readString().toUpperCase());
    else if (name.equals("NPOINTS"))
      s.npoints = this.reader.readInt();
    else if (name.equals("XFACTOR"))
      s.xfactor = this.reader.readDouble();
    else if (name.equals("YFACTOR"))
      s.yfactor = this.reader.readDouble();
    else if (name.equals("FIRSTX"))
      s.firstx = this.reader.readDouble();
    else if (name.equals("LASTX"))
      s.lastx = this.reader.readDouble();
    else if (name.equals(".OBSERVEFREQUENCY") || name.equals(".OBSERVEDFREQUENCY"))
      { s.setSpectrometerFrequency(this.reader.readDouble()); consumed = false; }
    else if (name.equals("$REFERENCEPOINT"))
      { s.setReferencePoint(this.reader.readDouble()); consumed = false; }
    else if (name.equals("$OFFSET"))
      s.offset = this.reader.readDouble();
    else if (name.equals("$SW"))
      s.sw = this.reader.readDouble();
    else if (name.equals("XYDATA") && this.context.data_type.indexOf("MASS") < 0)
       { Spectrum t = this.context.spectra[0];
         s = t;
         // The format letters come from the variable list, for example "(X++(Y..Y))" gives "X".
         s.format = this.parseFormat(this.reader.readString());
         // A reference point of 0.0 counts as unset; with sw = 10, offset = 2 and frequency 400 it
         // becomes (10 - 2) * 400 = 3200.
         if (s.getReferencePoint() == 0.0)
           s.setReferencePoint((s.sw - s.offset) * s.getSpectrometerFrequency());
         consumed = this.ParseCurve(s);
         // Listeners receive the same Spectrum object that stays in the context.
         if (consumed) { this.fireData(s); }
       }	    	    	    
    else if (name.equals("XYPOINTS") || name.equals("PEAKTABLE") || 
             (name.equals("XYDATA") && this.context.data_type.indexOf("MASS") > -1 && this.context.data_type.indexOf("SPECTRUM") > 0))
       { Spectrum t = this.context.spectra[0];
         // For a mass data type, XYDATA lands here only when SPECTRUM appears after position 0, as
         // in "MASS SPECTRUM"; a mass type without it matches neither XYDATA branch and becomes a
         // note.
         s = t;
         s.format = this.parseFormat(this.reader.readString());
         if (s.getReferencePoint() == 0.0)
           s.setReferencePoint((s.sw - s.offset) * s.getSpectrometerFrequency());
         // Peak records use the format letters, for example "(XYW..XYW)" gives "XYW", read in that
         // order for each peak.
         consumed = this.parsePeakTable(s);
         if (consumed) { this.fireData(s); }
       }	    	    	    
	  else if (name.equals("PEAKASSIGNMENTS"))
       { Spectrum t = this.context.spectra[0];
         s = t;
         s.format = this.parseFormat(this.reader.readString());
         if (s.getReferencePoint() == 0.0)
           s.setReferencePoint((s.sw - s.offset) * s.getSpectrometerFrequency());
         consumed = this.parsePeakAssignments(s);
         if (consumed) { this.fireData(s); }
       }
    else if (name.equals("DATATABLE"))
    { for (int i = 0; i < this.context.getNumSpectra(); i++)
      { s = this.context.spectra[i];
        // Every NTUPLES spectrum gets its reference point derived here, since the table may feed
        // any of them.
        if (s.getReferencePoint() == 0.0)
          s.setReferencePoint((s.sw - s.offset) * s.getSpectrometerFrequency());
      }	    	    
      // parseDataTable chooses the spectrum itself and fires the data event.
      consumed = this.parseDataTable(name);
    }
    else
      consumed = false;
    return consumed;
  }	  
	

  /**
   * Collects the NTUPLES variable lists, then turns each INDEPENDENT column followed by DEPENDENT
   * columns into one spectrum per dependent column, with x settings from the independent column
   * and y settings from the dependent one.
   */
  protected boolean parseNTuple(String  name)   throws IOException, NumberFormatException, JcampException
  {
    String[] varname = null;
    String[] vartype = null;
    String[] symbol  = null;
    String[] units   = null; 
    double[]  first   =  null;
    double[]  last    =   null;
    double[]  factor  = null;
    int[]     vardim  = null;
    
    // An ENDNTUPLES name closes the table without any other work.
    if ((name != null ) && (name.equals("ENDNTUPLES")))
      return true;
          
    // Reads records until a page or data table starts or the table ends; names not listed, such as
    // NTUPLES itself, are passed over by fetching the next record.
    while ((name != null) && !name.equals("PAGE") && !name.equals("DATATABLE")  &&  !name.equals("ENDNTUPLES"))
    { if (name.equals("VARNAME"))
         varname = this.reader.readStringList(",");
      else if (name.equals("VARTYPE"))
         vartype = this.reader.readStringList(",");
      else if (name.equals("SYMBOL"))
         symbol = this.reader.readStringList(",");
      else if (name.equals("UNITS"))
         units = this.reader.readStringList(",");
      else if (name.equals("VARDIM"))
         vardim = this.reader.readIntList(",");
      else if (name.equals("FIRST"))
         first = this.reader.readDoubleList(",");
      else if (name.equals("LAST"))
         last = this.reader.readDoubleList(",");
      else if (name.equals("FACTOR"))
         factor = this.reader.readDoubleList(",");	      
      
      name = this.reader.nextRecord();
    }	  

    // VARNAME, VARTYPE, SYMBOL, UNITS, VARDIM, FIRST, LAST and FACTOR must all have been read, and
    // DATATYPE must have created spectra[0]; each list is indexed by column number.
    if (varname.length > 0) this.context.is_ntuple = true;	    
    Spectrum s = this.context.spectra[0];
    int j = 0; int n = 0;
    
    // Example: VARTYPE INDEPENDENT, DEPENDENT, DEPENDENT fills spectra[0] for column 1 and a copy
    // added by addSpectrum for column 2, both taking x settings from column 0.
    for (int i = 0; i < vartype.length; i++)
    { if (vartype[i].equals("INDEPENDENT"))
      { for (j = i+1; j < vartype.length && vartype[j].equals("DEPENDENT"); j++)
        { if (n == 0) s = this.context.spectra[0];
          else if (n  > 0) s = this.context.addSpectrum(s);
          s.setUnitsX(units[i]);
          s.setUnitsY(units[j]);
          s.symbol  = symbol[j];
          // The point count is the dimension of the independent column, so all its dependents
          // share it.
          s.npoints = vardim[i];
          s.firstx  = first[i];
          s.lastx   = last[i];
          s.xfactor = factor[i];
          s.yfactor = factor[j];
          n++;
        }	          
            // Moves i past the dependent run; in the example j stops at 3, i becomes 2 and the
            // loop's i++ ends at 3.
            i = j - 1;	      
      }	      
    }	    
    return true;
  }	  

  protected boolean parseDataTable(String  name)   throws IOException, NumberFormatException, JcampException
  {
    // Only data tables of an NTUPLES block are handled; otherwise the record is reported
    // unconsumed.
    if (!((name.equals("DATATABLE") && this.context.is_ntuple)))
      return false;
      
    boolean consumed = false;
    String coding = this.reader.readString().toUpperCase();
    int i;
    // A coding such as "(X++(R..R)), XYDATA" is split at the first comma into the variable list
    // and the part after it.
    if ((i = coding.indexOf(",")) > 0)
    {
      name   = coding.substring(i+1).trim();
      coding = coding.substring(0, i).trim();
    }	    
    Spectrum s = null;
    for (i = 0; i < this.context.getNumSpectra() && s == null; i++)
    if (coding.indexOf(this.context.spectra[i].symbol) >= 0)
      s = this.context.spectra[i];
    
    // If no symbol matches, the table is not parsed here.
    if (s == null) return false;

    // parseFormat keeps only the first run of letters, so that coding yields "X".
    s.format = this.parseFormat(coding);
    consumed = this.ParseCurve(s);
    if (consumed) this.fireData(s);
    return consumed;
  }	  
  
// ------------------------------------------------------------------------------------
	
  protected String parseFormat(String format)
    throws IOException
  {
//   Skip all characters before the first alphabetic character.
 
    format = format.toUpperCase();
    // Example: "(XYW..XYW)" becomes "XYW", as the '(' is skipped and copying stops at the first
    // '.'; a string with no letters gives an empty format.
    int i = 0;
    int n = format.length();
    StringBuffer buffer = new StringBuffer();
 
    for (; i < n && !Character.isLetter(format.charAt(i)); i++);
 
// Copy all characters until a non-alphabetic character is found.
 
    for (; i < n && Character.isLetter(format.charAt(i)); i++)
      buffer.append(format.charAt(i));
 
    return buffer.toString();

  }
  /**
   * Throws when writing count more points from index n would pass the array end; with length 100,
   * n = 98 and count 3 it fails because 3 > 2.
   */
  private static void checkRoom(int n, int count, int length) throws JcampException
  {
    if (count > length - n)
      throw new JcampException("Found more than " + length + " data points, expected " + length);
  }

 /*
  * Special code for parsing a possibly large block of spectral intensities
  */
  protected boolean ParseCurve(Spectrum s) throws IOException, NumberFormatException, JcampException
  {
	// Tolerance, as a fraction of one x step, for the FIRSTX, LASTX and sequence checks.
	double eps = 0.5; 
	double xcheck = 0;
	double x0, y0;
	double xstep, ystep;
 
//	  clear any previous curve
	s.setCurve(null);  
 
	// Zero points gives an empty array, so any data value then fails checkRoom.
	if (s.npoints < 0)
	  throw new JcampException("Invalid number of data points: " + s.npoints);
	Point[] p = new Point[s.npoints];
	double   xfactor = s.xfactor;
	double   yfactor = s.yfactor;  
	// k counts lines from 1, so it is 2 on the first data line, which is when the FIRSTX check
	// runs.
	int     k         = 1;
	int     n         = 0;
	// mode keeps the class of the last y token across lines, so the next line can tell whether the
	// previous one ended in DIF or DUP form.
	int     mode      = 0;
	int     dup       = 1;
	int     c;
 
 // Main parsing loop
 
	xstep = (s.lastx - s.firstx) / (s.npoints - 1)/ xfactor;
	// xstep is the x distance between points in unscaled file units: firstx 0, lastx 99, 100
	// points and xfactor 0.1 give 99 / 99 / 0.1 = 10. epsx allows half a step.
	double epsx = (eps * Math.abs(xstep));
  
	// Each pass reads one line, an x value followed by y values, and the loop ends once peek
	// reports no further character.
	while ((c = this.reader.peek()) > 0)
	{
//   skip all white-space
	    if (Character.isWhitespace(c))
	    { for (; (c > 0) && Character.isWhitespace(c); )
	        c = this.reader.read();
 
	      // The first non-blank character is pushed back so readDouble sees the whole x value.
	      this.reader.unread(c);
	    }
	    
// EOF encountered
	  if (c < 0) break;
 
//  Read x-value.
	  x0 = this.reader.readDouble();
	  // ny counts points written for the current y token and nx the points written on this line,
	  // which gives each point's x offset from x0.
	  int ny = 0;
	  int nx = 0;
 	
//   check on the first x value
	  if ((++k == 2) && ((check_mask & FIRSTX) != 0))
	  { if (Math.abs(x0 * xfactor - s.firstx) > epsx) throw new JcampException("First x-value found in spectrum does not coincide with the value specified in the header.");}
	
//   from the second line on, check the x sequence and step back over the repeated y-value after dif/dup codes
	  if (k > 2)
	  { if ((check_mask & XSEQUENCE) != 0)
	    { if (!this.reader.isDIF(mode) && !this.reader.isDUP(mode))
	        xcheck += xstep;
	               
	      // After a line without a DIF or DUP ending, the next line must start one step past the
	      // previous line's last x; after one, it must repeat that last x.
	      if (Math.abs(x0 - xcheck) > epsx)
	      throw new JcampException("X-Sequence check failed, found " + x0 + ", expected " +  xcheck + ". Data may be corrupted.");  
	    }
	      	          	    
	    // In DIF form a line's first y repeats the previous line's last point, so stepping n back
	    // makes that point be written again instead of counted twice; this runs whether or not the
	    // sequence check is on.
	    if ((this.reader.isDIF(mode)) || (this.reader.isDUP(mode)))
	      n--;
	  }		  

//   Jump to the beginning of the y-values.
	  for (c = this.reader.read(); ((c > 0) && ((c == 32) || (c == 44) || (c == 10))); )
	    c = this.reader.read();
	    
	  // Separators after the x value (space, comma, newline) are skipped and the first y character
	  // is pushed back.
	  this.reader.unread(c);  
	  // Reads y tokens until the newline; each branch writes dup points, where a DUP code after a
	  // value means it occurs that many times in total.
	  for (c = this.reader.peek(); (c > 0) && (c != 10); )
	  { y0 = 0.0; mode = this.reader.peekASDFClass(); dup = 1;
	
//     we have a new first y-value. Store it
	    if (this.reader.isSQUEEZED(mode))
	    { y0 = this.reader.readPseudoDigit();

//         check for duplicate codes after the y-value
	      if (this.reader.isDUP(this.reader.peekASDFClass()))
	        dup = this.reader.readPseudoDigit();
	      checkRoom(n, dup, p.length);

	      for (ny = 0; ny < dup; )
	      { p[n] = new Point();
	        // With x0 = 100, xstep = 2 and three values on a line, the points get x = 100, 102 and
	        // 104.
	        p[n].x = x0 + nx * xstep;
	        p[n].y = y0;
	        ny++;
	        nx++;
	        n++;
	      }	        
 
	    }
	    else if (this.reader.isDIF(mode))
	    { ystep = this.reader.readPseudoDigit();
	      // A difference needs a previous point to add to.
	      if (n == 0)
	        throw new JcampException("Difference value found before the first y-value.");

//         check for duplicate codes after the y-value
	      if (this.reader.isDUP(this.reader.peekASDFClass()))
	        dup = this.reader.readPseudoDigit();
	      checkRoom(n, dup, p.length);

	      for (ny = 0; ny < dup; )
	      { p[n] = new Point();
	        p[n].x = x0 + nx * xstep;
	        // Each duplicated difference is applied again: from y = 10 with ystep 5 and dup 3 the
	        // points are 15, 20 and 25.
	        p[n].y = p[n-1].y + ystep;
	        ny++;
	        nx++;
	        n++;
	      }	        
 
	    }
	    else if (this.reader.isPACKED(mode))
	    { y0 = this.reader.readDouble();

//         check for duplicate codes after the first y-value
	      if (this.reader.isDUP(this.reader.peekASDFClass()))
	        dup = this.reader.readPseudoDigit();
	      checkRoom(n, dup, p.length);

	      for (ny = 0; ny < dup; )
	      { p[n] = new Point();
	        p[n].x = x0 + nx * xstep;
	        p[n].y = y0;
	        ny++;
	        nx++;
	        n++;
	      }	        
 
	    }	  
	    else if (this.reader.isMISSING(mode))
	    { 
          // A missing value repeats the last y, or 0.0 at the start of the curve.
          y0 = (n > 0 ? p[n-1].y : 0.0);
 
          if (this.reader.isDUP(this.reader.peekASDFClass()))
           dup = this.reader.readPseudoDigit();
          checkRoom(n, dup, p.length);
             
	      for (ny = 0; ny < dup; )
	      { p[n] = new Point();
	        p[n].x = x0 + nx * xstep;
	        p[n].y = y0;
	        ny++;
	        nx++;
	        n++;
	      }
     	}	      
	    else
	    {
	    	// Also writes ERROR to standard output before throwing.
	    	System.out.println("ERROR");
	        throw new JcampException("Illegal character encountered");
	    }	    	    	    
	    // Skips spaces and commas between y tokens; the last character read is pushed back, so a
	    // newline ends the inner loop at the next test.
	    for (c = this.reader.read(); ((c > 0) && (c == 32) || (c == 44)); )
	      c = this.reader.read();
 
	    this.reader.unread(c);
	  } 
 
	  // End of input inside a line ends the curve; the final checks below still run.
	  if (c < 0) break;
 
	  // The last x written becomes the base for the next line's sequence check.
	  if (k >= 2 && n > 0) xcheck = p[n-1].x;
	}
 
// Last checks
 
   if (((check_mask & NPOINTS) != 0) && (s.npoints != n))
   throw new JcampException("Found " + n + " data points, expected " + s.npoints);  
    
// check the last x value
   if (((check_mask & LASTX) != 0) && (n == 0 || Math.abs(p[n-1].x * xfactor - s.lastx) > epsx))
   throw new JcampException("Last x-value found in spectrum does not coincide with the value specified in the header.");
 
 // finally set the spectrum
   for (int i = 0; i < n; i++)
   { p[i].x *= xfactor;
     // Points stay in file units until the count and last-x checks have passed; only then are x
     // and y multiplied by their factors.
     p[i].y *= yfactor;
   }	
   // Because the curve was cleared at the start, any exception above leaves s without a curve.
   s.setCurve(p);		
   return true;
  }	  
// ------------------------------------------------------------------------------------	  
 /*
  * Special code for parsing the possibly large block of peak tables
  */
  protected boolean parsePeakTable(Spectrum s) throws IOException, NumberFormatException, JcampException
  {
    // n is the number of format letters, each naming one value read per peak.
    int n = s.format.length();	 
 
    // Clearing old peaks first means a failure below leaves none.
    s.setPeaks(null);
    if (s.npoints < 0)
      throw new JcampException("Invalid number of data points: " + s.npoints);
    Peak[] p = new Peak[s.npoints]; 

    // Reads exactly npoints peaks; with format "XYW" each peak takes an x, a y and a half width in
    // that order, and letters other than I, M, W, X and Y read nothing.
    for (int i = 0; i < s.npoints; i++)
    { p[i] = new Peak();
      for (int j = 0; j < n; j++)
      { switch(s.format.charAt(j))
        { case 'I' : p[i].integral     = this.reader.readDouble();       break;
          case 'M' : p[i].multiplicity = this.reader.readLetterOrDigit(); break;
          case 'W' : p[i].half_width   = this.reader.readDouble();       break;
          case 'X' : p[i].x            = this.reader.readDouble();       break;
          case 'Y' : p[i].y            = this.reader.readDouble();       break;
          default  : ;     
        }	
      }	     
    }	    
  
    for (int i = 0; i < s.npoints; i++)
    { p[i].x          *= s.xfactor;
      p[i].y          *= s.yfactor;
      // Half widths scale with x and integrals with y.
      p[i].half_width *= s.xfactor;
      p[i].integral   *= s.yfactor;
    }	    
	
    s.setPeaks(p);
    return true;
  }	  
    
  protected boolean parsePeakAssignments(Spectrum s) throws IOException, NumberFormatException, JcampException
  {
    // Same layout as parsePeakTable, with an extra 'A' column.
    int n = s.format.length();	 
 
    s.setPattern(null);
    if (s.npoints < 0)
      throw new JcampException("Invalid number of data points: " + s.npoints);
    Pattern[] p = new Pattern[s.npoints]; 

    for (int i = 0; i < s.npoints; i++)
    { p[i] = new Pattern();
      for (int j = 0; j < n; j++)
      { switch(s.format.charAt(j))
        { case 'I' : p[i].integral     = this.reader.readDouble();       break;
          case 'M' : p[i].multiplicity = this.reader.readLetterOrDigit(); break;
          case 'W' : p[i].half_width   = this.reader.readDouble();       break;
          case 'X' : p[i].x            = this.reader.readDouble();       break;
          case 'Y' : p[i].y            = this.reader.readDouble();       break;
          // The assignment text is read to move past it; its value is not stored.
          case 'A' : this.reader.readString();    break;
          default  : ;     
        }	
      }	     
    }	    
  
    for (int i = 0; i < s.npoints; i++)
    { p[i].x          *= s.xfactor;
      p[i].y          *= s.yfactor;
      p[i].half_width *= s.xfactor;
      p[i].integral   *= s.yfactor;
    }	    
	
    s.setPattern(p);
    return true;
  }	  
}
