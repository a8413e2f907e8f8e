/*
 * Turns a peak list into a binned spectrum. Each peak's position is rounded to the nearest whole
 * bin, and intensities that fall in the same bin are summed. The bins are stored as parallel
 * position and intensity arrays in ascending position order. norm is the sum of the squared binned
 * intensities.
 */
package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.spectrumdef.Peak1b;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MassSpectrumCacheEntry {
    int cid;
    short snr;
    short[] binned_posx;
    float[] binned_intensities;
    float norm = 0.0F;

    public MassSpectrumCacheEntry(int cid, short snr, Peak1b[] peaks) {
        this.cid = cid;
        this.snr = snr;
        // This sorts the caller's array in place.
        Arrays.sort(peaks, new Peak1b.PosComparator());
        Map<Short,Float> intensities = new TreeMap<>();
        for (int i = 0; i < peaks.length; i++) {
            // Peaks at 99.6 and 100.4 both round to bin 100, so their intensities are added
            // together.
            Short bin_pos = new Short((short) Math.round(peaks[i].getPosX()));
            intensities.put(bin_pos, intensities.getOrDefault(bin_pos, 0F) + peaks[i].getIntensity());
        }
        binned_posx = new short[intensities.size()];
        binned_intensities = new float[intensities.size()];
        short index = 0;
        Set<Map.Entry<Short,Float>> entries = intensities.entrySet();
        // TreeMap iterates its keys in ascending order, which keeps binned_posx sorted and aligned
        // with binned_intensities.
        for (Map.Entry<Short, Float> entry : entries) {
            short posx = (short) entry.getKey();
            float intensity = (float) entry.getValue();
            binned_posx[index] = posx;
            binned_intensities[index] = intensity;
            index ++;
        }
        for (int i = 0; i < binned_intensities.length; i++) {
            // norm stays a squared length; no square root is taken.
            norm += binned_intensities[i] * binned_intensities[i];
        }
    }
}
