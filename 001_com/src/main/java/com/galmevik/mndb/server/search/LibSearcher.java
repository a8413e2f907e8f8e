/*
 * Runs a client search request across several libraries and can preload mass spectrum caches. A
 * searcher is chosen from the search type, then for each requested library the definition is read,
 * the connection is switched to that library's database, and the method and field name filters
 * plus a type-compatibility check decide which fields go to the searcher. All hits are merged into
 * one hitlist, written to the user's temp directory, and only the hit count is sent back. Client
 * replies go through Protocol: header and ACCEPTED first, ERROR lines for problems, then the count
 * and the end marker.
 */
package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.Hitlist;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.SearchParameters;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.server.License;
import com.galmevik.mndb.server.MnServerConfig;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.LibReader;
import com.galmevik.mndb.server.db.SystemLibrary;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LibSearcher
{
	private final Db db;
	private final MnServerConfig mn_config;

	private final String user_temp_dir;
	private static final Logger logger = LogManager.getRootLogger();

	public LibSearcher(Db db, String user_temp_dir, MnServerConfig c) {
		this.user_temp_dir = user_temp_dir;
		this.db = db;
		mn_config = c;
	}
	
	// Mass spectrum cache initialization
	public static void initializeCaches(Db db) throws SQLException {
		LibReader lib_reader;
		
		// Each library's definition is read with its own LibReader, and db is switched to the
		// library's internal database before its PEAKLIST1B fields are cached; unreadable
		// libraries are logged and skipped.
		List<String> libraries = SystemLibrary.getLibraryList(db, 1);		
		for (String lib_name : libraries) {			
			// I. Read library definition (from tables of the given database)
			lib_reader = new LibReader(db);
			LibDef ld = lib_reader.readLibraryDefinition(lib_name);
			lib_reader.close();
			if (ld == null) {
				logger.warn("ERROR: cannot open library '" + lib_name + "'");
				continue;
			}

			logger.debug("LS.searchLibs: use database " + ld.getLibName() + " ["
					+ ld.getInternalName() + "]");

			int im, ii;
			db.useDatabase(ld.getInternalName());

			//list of methods
			for (im=0; im<ld.numMethods(); im++) {
				MethodDef md = ld.getMethod(im);
				//list of fields 
				for (ii=0; ii<md.numFields(); ++ii) {
					FieldDef fd = md.getIField(ii);
					// mass peak list fields
					if (fd.getType() == FieldDef.PEAKLIST1B) {
						// Cache initialization
						MassPeakSearcher.initializeCache(db, md, fd, License.getInvalidProductIds());
					}
				}
			}
		}
	}	

	/**
	 * IOException and SQLException from searchLibs are reported to the client as an ERROR line,
	 * '-1' and the end marker instead of propagating; only I/O errors while sending that report
	 * escape.
	 */
	public void searchLibraries(SearchParameters sp, Protocol p) throws IOException {
		try {
			searchLibs(sp, p);
		} catch (IOException | SQLException e) {
		    e.printStackTrace();
		    
			p.sendLine("ERROR: " + e.toString());
			p.sendLine("-1");			
			p.sendEnd();
		}
	}
	
	// Search for all records in all the given libraries, excluding invalid products
	private void searchLibs(SearchParameters sp, Protocol p) throws SQLException, IOException {
		LibReader lib_reader;
		Searcher searcher;

		try {
			// The four peak-list types share PeakSearcher. MassPeakSearcher parses the query peaks
			// in its constructor, so a malformed peak query throws here. An unknown type makes
			// failRequest answer the client, and the method returns before ACCEPTED is sent.
			switch (sp.type) {
				case "NUMERIC":
					searcher = new NumericSearcher(sp, p, mn_config); break;
				case "DATETIME":
					searcher = new DateTimeSearcher(sp, p, mn_config); break;
				case "TEXT":
					searcher = new TextSearcher(sp, p, mn_config); break;
				case "MOLFORM":
					searcher = new MolformSearcher(sp, p, mn_config); break;
				case "CHEMSTRC":
					searcher = new ChemstrcSearcher(sp, p, mn_config); break;
				case "SPECTRUM":
					searcher = new SpectrumSearcher(sp, p, mn_config); break;
				case "PEAKLIST1A":
				case "PEAKLIST1AGSD":
				case "PEAKLIST2A":
				case "MULTIPLETLIST1A":
					searcher = new PeakSearcher(sp, p, mn_config); break;
				case "MASSDATA":
					searcher = new MassPeakSearcher(sp, p, mn_config); break;
				default:
					throw new QueryException("Unknown search type '" + sp.type + "'");
			}
		} catch (QueryException e) {
			// failRequest sends message
			p.failRequest(e.getMessage());
			return;
		}

	  // Header and ACCEPTED go out before any library is opened, so a library that cannot be read
	  // becomes an ERROR line inside an accepted response while the remaining libraries are still
	  // searched.
	  p.sendHeader("TEXT");
	  p.sendLine("ACCEPTED", false);
		
		Hitlist h = new Hitlist(sp);
		// One hitlist collects hits from every library; lib_index tags each hit with the library
		// it came from.
		for (short lib_index = 0; lib_index < sp.getNumLibraries(); lib_index++) 
		{
			// I. Read library definition (from tables of the given database)
			String lib_name = sp.getLibraryName(lib_index);						
			lib_reader = new LibReader(db);
			LibDef ld = lib_reader.readLibraryDefinition(lib_name);

			if (ld == null) {
				p.sendLine("ERROR: cannot open library '" + lib_name + "'");
				continue;
			}

			logger.debug("LS.searchLibs: use database " + ld.getLibName() + " ["
					+ ld.getInternalName() + "]");

			int im, ii;
			db.useDatabase(ld.getInternalName());

			// II. For each library, for each method: search hits

			//list of methods
			for (im=0; im<ld.numMethods(); im++)
			{
				MethodDef md = ld.getMethod(im);
				// An empty method_name or field_name means no filter, otherwise names must match
				// exactly; a method is only searched when at least one field passes both filters.
				if (sp.method_name.length()==0 || md.getName().equals(sp.method_name))
				{
					//list of fields to search in
					List<FieldDef> fieldsToSearch = new ArrayList<FieldDef>();
					for (ii=0; ii<md.numFields(); ++ii)
					{
						FieldDef fd = md.getIField(ii);

						if(sp.field_name.length()!=0 && !fd.getName().equals(sp.field_name))
							continue;
			
						if( !fieldTypeIsCompatible(fd.getType(), sp) )
							continue;
												
						fieldsToSearch.add(fd);
					}
					//search for all fields in this method
					if(!fieldsToSearch.isEmpty()){
						Hitlist h2 = searcher.searchFields(db, lib_index, md, fieldsToSearch, License.getInvalidProductIds());
						if (h2 != null) h.storeHits(h2);
					}
				}
			}
			lib_reader.close();
		}

		// The merged hits are written under user_temp_dir with the hitlist's own server file name,
		// and the client gets only the count.
		String fname = user_temp_dir + "/" + h.getServerFileName();
		h.writeToDisk(fname);

		p.sendLine("numhits: " + h.getNumHits());
		p.sendEnd();
	} //Search for all records in all the given libraries

  /**
   * TEXT, NUMERIC, MASSDATA and SPECTRUM accept fixed sets of field type codes. Any other search
   * type, the peak-list ones included, matches only when FieldDef.getTypeString of the code equals
   * sp.type exactly.
   */
  boolean fieldTypeIsCompatible(int ftype, SearchParameters sp)
  {
		if (sp.type.equals("TEXT")) {
			return ( ftype == 1 || ftype == 6 );
		}
		if (sp.type.equals("NUMERIC")) {
			return ( ftype == 2 || ftype == 3 );
		}
		if (sp.type.equals("MASSDATA")) {
			return ( ftype == 61 );
		}
		if (sp.type.equals("SPECTRUM")) {
			return ( ftype == 71 
					|| ftype == 72 );
		}
		return sp.type.equals(FieldDef.getTypeString(ftype));
  }

}
