/*
 * Scores stored mass spectra against a query spectrum by cosine similarity over unit-width m/z
 * bins, scaled to 0..1000. The constructor parses the query peaks once and precomputes their
 * ascending bins and squared norm. searchField compares the query either with the entries
 * MassSpectrumCache holds for a field, filled beforehand by initializeCache, or with every row
 * read from the field's peak table. It keeps hits scoring at least min_hitq, sorts them by score
 * and cuts them to the maximum count.
 */
package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.Hitlist;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.SearchParameters;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.spectrumdef.Peak1b;
import com.galmevik.mndb.common.spectrumdef.PeakInterface;
import com.galmevik.mndb.common.spectrumdef.Spectrum;
import com.galmevik.mndb.server.License;
import com.galmevik.mndb.server.MnServerConfig;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.LibReader;
import com.galmevik.mndb.server.db.LibUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

public class MassPeakSearcher extends Searcher
{
	private Peak1b[] m_query_peaks = null;
	private double m_query_max_pos_x;
	/**
	 * Query bins in ascending order, with the summed intensity of each bin at the same index in
	 * m_query_binned_intensities.
	 */
	private short[] m_query_binned_posx = null;
	private float[] m_query_binned_intensities = null;
	/**
	 * Holds the sum of squared binned intensities, not its root; compare(entry) takes the root of
	 * the product of both norms.
	 */
	private float m_query_norm = 0;

	public MassPeakSearcher(SearchParameters sp, Protocol p, MnServerConfig c)
	{		
		super(sp, p, c);

		StringBuilder sb = new StringBuilder();
		// Query lines from index 1 on are joined with spaces and read as a peak count followed by
		// that many m/z and intensity pairs; Locale.US makes '.' the decimal separator. Too few or
		// non-numeric tokens make Scanner throw.
		for (int i=1; i<sp.numQueryLines(); i++) {
			if (i>1) sb.append(" ");
			sb.append(sp.queryLine(i));
		}
		Scanner sc = new Scanner(sb.toString());
		sc.useLocale(Locale.US); 

		int numPeaks = sc.nextInt();
		if (numPeaks < 0) {
			sc.close();
			throw new IllegalArgumentException("Invalid number of peaks: " + numPeaks);
		}

		List<Peak1b> peakList = new ArrayList<Peak1b>();

		for (int i=0; i<numPeaks; i++) {
			float mz = sc.nextFloat();
			float intensity = sc.nextFloat();

			// Peaks are numbered from 1 in input order.
			peakList.add(new Peak1b(i+1, mz, intensity));
		} 

		sc.close();
		Peak1b[] peaks = peakList.toArray(new Peak1b[0]);
		m_query_peaks = peaks;
		// Taken before sorting; it is -1 when the query has no peaks.
		m_query_max_pos_x = maxPosX(peaks);

		// Sort query peaks
		Arrays.sort(m_query_peaks, new Peak1b.PosComparator());		

		// Add intensities for repeated m/z
		Map<Short, Float> intensities = new TreeMap<Short, Float>();
		for (int i=0; i<m_query_peaks.length; ++i) {
			// Each m/z is rounded to the nearest integer bin and intensities in one bin are
			// summed, e.g. peaks 99.6 (3) and 100.4 (2) both land in bin 100 with 5. The TreeMap
			// keeps bins ascending, which the two-pointer walk in compare(entry) depends on.
			Short bin_pos = new Short((short)Math.round(m_query_peaks[i].getPosX()));
			intensities.put(bin_pos, intensities.getOrDefault(bin_pos, 0f) + m_query_peaks[i].getIntensity());
		}

		// Query intensities and query norm
		m_query_binned_posx = new short[intensities.size()];
		m_query_binned_intensities = new float[intensities.size()];
		int index = 0;
		for (Map.Entry<Short, Float> entry : intensities.entrySet()) {
			short posx  = entry.getKey();
			float intensity = entry.getValue();
			m_query_binned_posx[index] = posx;
			m_query_binned_intensities[index] = intensity;
		  ++index;	
		}

		for (int i = 0; i < m_query_binned_intensities.length; i++) {
			// For that single bin of 5 the norm would be 25.
			m_query_norm += m_query_binned_intensities[i] * m_query_binned_intensities[i];
		}      

		logger.debug("Query peaks: " + m_query_peaks.length);
	}

		@Override
		public Hitlist searchFields(Db db, short lib_index, MethodDef md, List<FieldDef> fds, List<String> aExcludedProductIds) throws IOException, SQLException {
			Hitlist h = new Hitlist(searchparameters);

			for (FieldDef fd : fds) {
				Hitlist h2 = searchField(db, lib_index, md, fd, License.getInvalidProductIds());
				if (h2 != null) h.storeHits(h2);
			}
			return h;
		}

		/**
		 * rv is cosine times 1000 rounded, so min_hitq is compared on that scale.
		 */
		public Hitlist searchField(Db db, short lib_index, MethodDef md, FieldDef fd, List<String> aExcludedProductIds) throws IOException, SQLException {		
			logger.debug("MsPeaks min_hitq="+searchparameters.min_hitq);
			Hitlist hits = new Hitlist(searchparameters);
			long start_time = System.currentTimeMillis();
			// Use cache
			int count = 0;
			boolean use_cache = this.mn_config.mss_use_cache;
			// With the cache, entries come from MassSpectrumCache for fd and use the sparse
			// compare(entry). Without it, every peak-table row is parsed and scored by the dense
			// compare(Spectrum), with a progress line to the client every 10000 rows.
			if (use_cache) {
				List<MassSpectrumCacheEntry> entries = MassSpectrumCache.getEntries(fd);
				for (MassSpectrumCacheEntry entry : entries) {
					short rv = compare(entry);
					if (rv < searchparameters.min_hitq) continue;
					hits.storeHit(entry.cid, entry.snr, lib_index, fd.getId(), rv);
				}
				count = entries.size();
			} 
			else {
				int table_id = fd.getMethod().getId();
				String table_name_text = db.fullTableName(LibUtil.constructTableName(table_id, fd.getId(), "_peaktable"));
				String sql = "SELECT cid, snr, peaks FROM " + table_name_text;
				Statement stmt = db.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {
					count++;
					String peakStr = rs.getString("peaks");
					Spectrum spec = LibReader.readPeaks(FieldDef.PEAKLIST1B, -1, peakStr); 
					short rv = compare(spec);
					if (rv >= searchparameters.min_hitq) {
						int cid = rs.getInt("cid");
						short snr = rs.getShort("snr");
						hits.storeHit(cid, snr, lib_index, fd.getId(), rv);
					}

					if (count % 10000 == 0) protocol.sendLine(count + " compared");
				}
				stmt.close();
			}

			logger.info("MsPeaks: " + count + " searched, " + hits.getNumHits() + " hits in " + (System.currentTimeMillis() - start_time) + " ms");

			// Re-sort hits by hitq
			hits.sortByHitq();			

			// Keep only the first max hits
			hits.truncateToMaxHits();

			return hits;
		}
  
	/**
	 * Builds the MassSpectrumCache entries for one field from its peak table. When the exclusion
	 * clause is non-empty, the peak table is joined with the method table on cid and snr so the
	 * clause can filter by the method table's rows. If the SELECT fails, a warning is logged and
	 * no entries are stored for the field.
	 */
	public static void initializeCache(Db db, MethodDef md, FieldDef fd, List<String> aExcludedProductIds) throws SQLException {
		// Access the related tables
		int table_id = fd.getMethod().getId();
		String table_name = db.fullTableName(LibUtil.constructTableName(table_id, fd.getId(), "_peaktable"));
		String table_name_method = db.fullTableName(LibUtil.constructTableName(md.getId()));	

		
		List<MassSpectrumCacheEntry> spectra = new ArrayList<MassSpectrumCacheEntry>();
		
		String where_clause = "";
		
		//excluded products clause
		String exclude_products_clause = "";
		if (!aExcludedProductIds.isEmpty()) {
			exclude_products_clause = getExcludeSpecProductsClause(md, aExcludedProductIds, "");
			if(!exclude_products_clause.isEmpty()) {
				if (!where_clause.isEmpty()) where_clause += " AND ";
	      where_clause +=  exclude_products_clause;
			}
		}		

		if (!where_clause.isEmpty()) where_clause = " WHERE "+where_clause;
	
		logger.info(String.format("Building cache for %s...", table_name));
		String sql = "SELECT s.cid, s.snr, s.peaks ";
    sql += " FROM " + table_name + " s";
    if (!exclude_products_clause.isEmpty()) {
    	sql +=  " INNER JOIN " + table_name_method + " x ON (s." + "cid" + "=x." + "cid" + " and s." + "snr" + "=x." + "snr" + ")";
    }
    sql +=  where_clause;
    
		logger.debug(sql);
		Statement stmt = db.createStatement();
		ResultSet rs;
		try {
		  rs = stmt.executeQuery(sql);
		} catch (SQLException e) {
			// Skip the cache for this field if the table cannot be read
		  logger.warn(e); return;
		}
		int count = 0;
		while (rs.next()) {
			int col_index_peaks = rs.findColumn("peaks");
			int col_index_cid = rs.findColumn("cid");
			int col_index_snr = rs.findColumn("snr");

			count++;
			String peakStr = rs.getString(col_index_peaks);
			Spectrum spec = LibReader.readPeaks(FieldDef.PEAKLIST1B, -1, peakStr); 
			PeakInterface[] pi = spec.getPeaks();
			// Relies on getPeaks returning an array created as Peak1b[] for PEAKLIST1B data; any
			// other array type throws ClassCastException and ends the cache build.
			Peak1b[] peaks = (Peak1b[])pi;
			int cid = rs.getInt(col_index_cid);
			short snr = rs.getShort(col_index_snr);
			
			MassSpectrumCacheEntry entry = new MassSpectrumCacheEntry(cid, snr, peaks);
			spectra.add(entry);
			if (count % 100000 == 0) logger.debug(String.format(" ...%d spectra prepared", count));
		}
		
		stmt.close();
		
	  logger.info(String.format("Cache built with %d spectra.", spectra.size()));
		
		MassSpectrumCache.putEntries(fd, spectra);
	}


	public short compare(Spectrum ref) {
		PeakInterface[] pi = ref.getPeaks();
		Peak1b[] peaks = (Peak1b[])pi;
		return compare(peaks);
	}

	public short compare(Peak1b[] ref) {
		// Both spectra are binned densely from 0 to the larger maximum m/z rounded, e.g. maxima
		// 250.3 and 180.0 give max_mz 250 and 251 bins each. The cosine is then scaled and
		// rounded, so 0.9876 becomes 988.
		int max_mz = (int)(Math.max(m_query_max_pos_x, MassPeakSearcher.maxPosX(ref)) + 0.5);
		float[] binned_query = binnedIntensities(m_query_peaks, 0, max_mz);
		float[] binned_spec = binnedIntensities(ref, 0, max_mz);
		double cosine = cosine_similarity(binned_query, binned_spec);
				
	  return (short)(cosine*1000 + 0.5);
	}

	/**
	 * Two-pointer walk over ascending bins that advances the side with the smaller bin and
	 * multiplies intensities where bins match. Example: query bins 50 and 100 with 2 and 5 (norm
	 * 29), reference bins 100 and 120 with 4 and 1 (norm 17) share bin 100, so scalar 20, cosine
	 * 20/sqrt(493) ≈ 0.9007, score 901.
	 */
	public short compare(MassSpectrumCacheEntry entry) {
		double query_norm = m_query_norm;
		double ref_norm = entry.norm; 
		double scalar = 0;
		int q = 0, r = 0;
		short[] query_posx = m_query_binned_posx;
		float[] query_intensities = m_query_binned_intensities;
		short[] ref_posx = entry.binned_posx;
		float[] ref_intensities = entry.binned_intensities;
		while (q<query_posx.length && r<ref_posx.length) {
			short qpos = query_posx[q];
			short rpos = ref_posx[r];
			if (qpos < rpos) {
				q++;
				continue;
			}
			if (qpos > rpos) {
				r++;
				continue;
			}
			scalar += query_intensities[q] * ref_intensities[r];
			// Only r moves on a match; the next pass then advances q once its bin is below the new
			// reference bin.
			r++;
		}
		double cosine = scalar / Math.sqrt(query_norm * ref_norm);
		
		return (short)(cosine*1000 + 0.5);
	}

	/**
	 * Returns -1 for an empty array, so an empty spectrum does not widen the bin range.
	 */
	static float maxPosX(Peak1b[] peaks) {
		float max = -1;
		for(int i=0; i< peaks.length;  i++) {
			float posx = peaks[i].getPosX();
			if (posx > max) max = posx;
		}
		return max;
	}

	public static float centerOfMass_UNUSED(Peak1b[] peaks) {        
		float sum_pos = 0;
		float sum_intensities = 0;
		for(int i=0; i< peaks.length;  i++) {
			float posx = peaks[i].getPosX();
			float intensity = peaks[i].getIntensity();
			sum_pos += posx * intensity;
			sum_intensities += intensity ; 
		} 
		return sum_pos / sum_intensities;
	}

	public static float[] binnedIntensities(Peak1b[] peaks, int from, int to) {
		// Each peak goes to index rounded m/z minus from, so to must be at least the largest
		// rounded position; peaks sharing a bin add up.
		float[] intensities = new float[to-from+1];
		for (int i=0; i<peaks.length; ++i) {
			float posx = peaks[i].getPosX();
			int rounded = Math.round(posx);
			intensities[rounded - from] += peaks[i].getIntensity();
		}
		return intensities;      
	}

	static double cosine_similarity(float[] v1, float[] v2){
		// Returns -1 as a marker for vectors of different or zero length; compare(Peak1b[]) builds
		// both vectors with the same length.
		if(v1.length != v2.length || v1.length == 0)
			return -1.f;
		double scalar=0, norm1=0, norm2=0;
		for (int i = 0; i < v1.length; i++){
			scalar += v1[i]*v2[i];
			norm1 += v1[i]*v1[i];
			norm2 += v2[i]*v2[i];
		}
		return scalar/Math.sqrt(norm1*norm2);
	}

	static double cosine_similarity_UNUSED(short[] posx_query, float[] intensities_query, short[] posx_ref, float[] intensities_ref) {
		float scalar=0, norm1=0, norm2=0;
		for (int i = 0; i < intensities_query.length; i++){
			norm1 += intensities_query[i]*intensities_query[i];
		}
		for (int i = 0; i < intensities_ref.length; i++){
			norm2 += intensities_ref[i]*intensities_ref[i];
		}
	
		int q = 0, r = 0;
		while (q<posx_query.length && r<posx_ref.length) {
			if (posx_query[q] < posx_ref[r]) {
				q++;
				continue;
			}
			if (posx_query[q] > posx_ref[r]) {
				r++;
				continue;
			}
			scalar += intensities_query[q] * intensities_ref[r];
			r++;
		}		
		return scalar / Math.sqrt(norm1*norm2);
	}

} //class MassPeakSearcher
