package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.spectrumdef.Peak1a;
import com.galmevik.mndb.common.spectrumdef.QueryPeak;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// This class provides functions for peak search
public class StanSimPeakSearch {
    /**
     * A Lorentzian with height h and full width at half maximum w has area h * w * pi/2.
     */
    public static final double PI_HALF = Math.PI/2.0;

    private static boolean DEBUG_COMPARE = true;
    private static boolean DEBUG_ARRAYS = false;
    private static boolean DEBUG_FILTERING = false;
    private static boolean DEBUG = true;

    private static Logger logger = LogManager.getLogger(Searcher.class.getSimpleName());

    // Use following named constants for xu, xc, and xl:
    static final double xu_default = 0.2;
    static final double xc_default = 0.15;
    static final double xl_default = 0.025;

    // Compare two peak sets of P1a format for similarity
    //
    // lox: low end of the field to compare
    // hix: high end of the field to compare
    // xtol: tolerance window around the reference peaks
    // ythr: threshold below which profile differences are ignored
    //
    // lox, hix, xtol, and ythr are parameters for Stansim
    //
    // Return 0 on error, or otherwise 0-1000 (1000 = exact)
    public static short compare_peaks_P1a( QueryPeak[] query_peaks, Peak1a[] ref_peaks, double lox, double hix, double xtol, double ythr, String nucleus) {
        logger.debug(String.format("nuc=%s, lox=%f hix=%f xtol=%f ythr=%f", nucleus, lox, hix, xtol, ythr));

        // Convert incoming QueryPeak[] to Peak1a[]
        Peak1a[] query_peaks_converted = query_peaks_to_peaks(query_peaks);

        Peak1a[] ref_peaks_filtered = ref_peaks;
        Peak1a[] query_peaks_filtered = query_peaks_converted;

        // Reference peaks become profile A, which the metric widens by xtol. Query peaks become
        // profile B, which is not widened.
        double[] xA = new double[ref_peaks_filtered.length];
        double[] yA = new double[ref_peaks_filtered.length];
        for (int i=0; i<ref_peaks_filtered.length; i++) {
            Peak1a peak = ref_peaks_filtered[i];

            xA[i] = peak.getPosX();
            // For 13C every peak weighs 1, so only positions count. Other nuclei weigh each peak
            // by its area.
            yA[i] = nucleus.equals("13C")
                    ? 1.0
                    : peak.getIntensity() * peak.getWidthX() * PI_HALF; // use Lorentzian area instead of height
        }

        double[] xB = new double[query_peaks_filtered.length];
        double[] yB = new double[query_peaks_filtered.length];
        for (int i=0; i<query_peaks_filtered.length; i++) {
            Peak1a peak = query_peaks_filtered[i];

            xB[i] = peak.getPosX();
            yB[i] = nucleus.equals("13C")
                    ? 1.0
                    : peak.getIntensity() * peak.getWidthX() * PI_HALF; // use Lorentzian area instead of height
        }

        if (DEBUG_ARRAYS) {
            logger.debug(String.format("xA = %s", Arrays.toString(xA)));
            logger.debug(String.format("yA = %s", Arrays.toString(yA)));
            logger.debug(String.format("xB = %s", Arrays.toString(xB)));
            logger.debug(String.format("yB = %s", Arrays.toString(yB)));
        }

        // calculate comparison statistics
        double distance = StansMetricAB(xA, yA, xB, yB, lox, hix, xtol, ythr);
        // A negative distance only comes from null or mismatched arrays.
        if (distance < 0.0) {
            logger.error(String.format("Stansim distance: %f", distance));
            return 0;
        }

        // Probability rises with distance. With default bounds it is 0 at distance 0, 0.05 at
        // 0.025, 0.5 at 0.15 and 0.95 at 0.2.
        double probability = StansMetricProbability(distance);
        double sqrt_probability = Math.sqrt(probability);

        if (DEBUG_COMPARE)
            logger.debug(String.format("Stansim distance: %f Probability: %f Sqrt: %f", distance, probability, sqrt_probability));

        if (probability < 0.0)
            return 0;

        // returned score is an integer in the 0-1000 range
        double similarity = 1.0 - sqrt_probability;

        // Example: distance 0.15 gives probability 0.5, sqrt 0.7071, similarity 0.2929 and score
        // 293. Distance 0 gives score 1000.
        short score = (short)Math.round(similarity * 1000.0);
        return score;
    }

    /**
     * Merges the two halves of a query peak into one by averaging position, intensity and width.
     * The three string fields are left empty.
     */
    public static Peak1a query_peak_to_peak(int id, QueryPeak qpeak) {
        double pos = (qpeak.getPosX1() + qpeak.getPosX2()) / 2.0;
        double intensity = (qpeak.getIntensity1() + qpeak.getIntensity2()) / 2.0;
        double width = (qpeak.getWidthX1() + qpeak.getWidthX2()) / 2.0;

        // create a P1a instance
        Peak1a result = new Peak1a(id, pos, width, intensity, "", "", "");

        return result;
    }

    /**
     * Ids are 1-based and follow the array order.
     */
    public static Peak1a[] query_peaks_to_peaks(QueryPeak[] query_peaks) {
        Peak1a[] result = new Peak1a[query_peaks.length];

        for (int i=0; i<query_peaks.length; i++) {
            result[i] = query_peak_to_peak(i+1, query_peaks[i]);
        }

        return result;
    }

    // Filter out peaks that are not of type compound, impurity or none
    public static Peak1a[] filter_peaks(Peak1a[] peaks) {
        // Only the types C, COMPOUND, I, IMPURITY, NONE or empty are kept, in any case. Order is
        // preserved and the result is trimmed to the kept count.
        Peak1a[] peaks_filtered;

        int peaks_count = 0;
        Peak1a[] peaks_tmp = new Peak1a[peaks.length];

        for (int i=0; i<peaks.length; i++) {
            boolean filtered = false;

            // type can be: C (compound), S or B (solvent), and M or I (impurity)
            String peaktype = peaks[i].getType().toUpperCase();
            if (!peaktype.equals("C") && !peaktype.equals("COMPOUND")
                    && !peaktype.equals("I") && !peaktype.equals("IMPURITY")
                    && !peaktype.equals("") && !peaktype.equals("NONE")) filtered = true;

            if (!filtered) {
                peaks_tmp[peaks_count++] = peaks[i];
            }

            if (DEBUG_FILTERING)
                logger.debug(String.format("    RP %d: %s %s",i,peaks[i].toString(),(filtered ? "(filtered)" : "(ok)")));
        }

        peaks_filtered = new Peak1a[peaks_count];
        System.arraycopy(peaks_tmp,0,peaks_filtered,0,peaks_count);

        return peaks_filtered;
    }

    // Filter out invalid peaks and peaks of type solvent
    public static QueryPeak[] filter_peaks(QueryPeak[] peaks) {
        // A peak is dropped if either half has a NaN width or intensity, or if its type is S or
        // SOLVENT. A null type is kept.
        QueryPeak[] peaks_filtered;

        int peaks_count = 0;
        QueryPeak[] peaks_tmp = new QueryPeak[peaks.length];

        for (int i=0; i<peaks.length; i++) {
            boolean filtered = false;

            // values of NaN mean an invalid peak
            if (Double.isNaN(peaks[i].getWidthX1()) || Double.isNaN(peaks[i].getWidthX2())) {
                filtered = true;
            }

            if (Double.isNaN(peaks[i].getIntensity1()) || Double.isNaN(peaks[i].getIntensity2())) {
                filtered = true;
            }

            if (peaks[i].getType() != null) {
                // type can be: C (compound), S or B (solvent), and M or I (impurity)
                String peaktype = peaks[i].getType().toUpperCase();

                if (peaktype.equals("S") || peaktype.equals("SOLVENT")) filtered = true;
            }

            if (!filtered) {
                peaks_tmp[peaks_count++] = peaks[i];
            }

            if (DEBUG_FILTERING)
                logger.debug(String.format("    QP %d: %s %s",i,peaks[i].toString(),(filtered ? "(filtered)" : "(ok)")));
        }

        peaks_filtered = new QueryPeak[peaks_count];
        System.arraycopy(peaks_tmp,0,peaks_filtered,0,peaks_count);

        return peaks_filtered;
    }

    // This metric looks at the region of interest (x between lox and hix) and
    // measures non-overlap between peaks. With ythr, small differences can be ignored in the
    // integration (maximum of non-overlap area in 1D spectrum is 1). xtol is the broadening of
    // the reference peaks for overlap determination
    //
    // Range of metric output = 0 - 1, or -1 for invalid input
    //
    // This metric allows for multiple compounds in sample. It requires a good choice of the
    // parameters lox, hix, xtol and ythr.
    public static double StansMetricAB(double[] xA, double[] yA, double[] xB, double[] yB, double lox, double hix, double xtol, double ythr) {
        double distance = 0.0;

        // check input array lengths for validity
        if (xA == null || yA == null || xA.length != yA.length || xA.length < 0)
            return -1;

        // An invalid array pair returns -1, which compare_peaks_P1a turns into score 0.
        if (xB == null || yB == null || xB.length != yB.length || xB.length < 0)
            return -1;

        int nA = xA.length;
        int nB = xB.length;

        // make sure lo < hi

        if (lox > hix) {
            double aux = lox;
            lox = hix;
            hix = aux;
        }

        // An empty window compares nothing and counts as no difference.
        if (lox == hix) {
            return distance;
        }

        // need some additional conditioning of xtol and ythr if xtol < 0 then make it abs value of xtol
        if (xtol < 0.0)
            xtol = -xtol;

        if (ythr < 0.0)
            ythr = 0.0;

        // After normalization every curve lies in [0, 1], so a threshold of 1 or more can never be
        // exceeded.
        if (ythr >= 1.0)
            return distance;

        int size = 1000;	// the size of the compare window
        // Maps x to one of 1000 bins: bin = round(xfac * (x - lox)). Example: lox 0 and hix 10
        // give xfac 100, so x 4.0 falls in bin 400.
        double xfac = size / (hix - lox);

        double[] efunc = new double[size]; // the cumulative profile of spectrum B
        double[] lfunc = new double[size]; // the lower bound curve of spectrum A
        double[] ufunc = new double[size]; // the upper bound curve of spectrum A

        // first form spectrum A profile - this is done at the K(design) resolution

        int k, n, i;
        double x, y;

        for (k=0; k<nA; k++) {
            x = xA[k];
            y = yA[k];
            if (y == 0.0)
                continue; // skip 0.0 peaks
            if (x < lox || x > hix)
                continue; // skip peaks out of range
            // add to upper spectrum
            n = (int)Math.floor(xfac * (x - 0.5 * xtol - lox) + 0.5);
            // The upper curve starts xtol/2 early and the lower curve xtol/2 late, so ufunc >=
            // lfunc everywhere. Example with xfac 100, x 4.0 and xtol 0.1: upper from bin 395,
            // lower from bin 405. Only the early start can fall below bin 0.
            if (n < 0)
                n = 0;

            for (i=n; i<size; i++) {
                ufunc[i] += y;
            }

            // lower spectrum
            n = (int)Math.floor(xfac * (x + 0.5 * xtol - lox) + 0.5);

            // A start at or past bin 1000 adds nothing, so peaks within xtol/2 of hix never enter
            // lfunc.
            for (i=n; i<size; i++) {
                lfunc[i] += y;
            }
        }

        // The curves are cumulative, so the last bin holds the total weight that entered.
        double normA = ufunc[size-1];

        // now do spectrum B profile
        for (k=0; k<nB; k++) {
            x = xB[k];
            y = yB[k];

            if (y == 0.0)
                continue; // skip 0.0 peaks
            if (x < lox || x > hix)
                continue; // skip peaks out of range

            n = (int)Math.floor(xfac * (x - lox) + 0.5);

            for (i=n; i<size; i++) {
                efunc[i] += y;
            }
        }

        double normB = efunc[size-1];

        if (normA == 0 && normB == 0) {
            // if both peak sets empty: -> 0.0
            distance = 0.0;
            return distance;
        }

        if (normA == 0 || normB == 0) {
            // if one is empty, the other not: -> 1.0
            distance = 1.0;
            return distance;
        }

        // normalize to same area for both spectra
        normA = 1.0 / normA;
        for (k=0; k<size; k++) {
            lfunc[k] *= normA;
            ufunc[k] *= normA;
        }

        normB = 1.0 / normB;
        for (k=0; k<size; k++) {
            efunc[k] *= normB;
        }

        // compute metric
        distance = 0.0;
        // Once B leaves the band [lfunc - ythr, ufunc + ythr], the whole gap to the band edge is
        // added, not just the part beyond ythr.
        for (k=0; k<size; k++) {
            // look for peaks beyond ythr from each other
            if (efunc[k] > ufunc[k] + ythr) {
                distance += efunc[k] - ufunc[k];
            } else if (efunc[k] < lfunc[k] - ythr) {
                distance += lfunc[k] - efunc[k];
            }
        }

        // This is the mean gap per bin. With non-negative weights each gap is at most 1, so the
        // result stays in [0, 1].
        distance = distance / size;
        return distance;
    }


    /**
     * Maps x to [0, 1] around xc: 0 near x = 0, 0.5 at xc, rising towards 1 above xc. Sharpness
     * sets the value at the bounds: with 3, delta^2 = 9 gives 0.05 at xl and 0.95 at xu.
     */
    private static double ThresholdL(double x, double xl, double xc, double xu, double sharpness) {
        double y = 1.0;

        // check parameters - use absolute values to ensure correctness
        if (xc < 0.0)		xc = -xc;
        if (xl < 0.0)		xl = -xl;
        if (xu < 0.0)		xu = -xu;

        if (xl > xu)	{y = xl; xl =xu; xu = y;}
        // xc is clamped into [xl, xu].
        if (xc < xl)		xc = xl;
        if (xc > xu)		xc = xu;

        // Within (xu - xl)/1000 of xc the result is exactly 0.5. With defaults that window is
        // 0.000175.
        if (1000.0 * Math.abs(x - xc) <= xu - xl)
            return 0.5;		// guard against silly division

            if (x < xc) {
                // The zero zone lies below xc*xl / (1000*(xc - xl) + xl), about 0.00003 with
                // defaults. It also catches x <= 0 before 1/x is formed.
                if (x * (1000.0 * (xc - xl) + xl) < xc * xl)
                    y = 0.0;
                else {
                    double delta = sharpness * (1.0 / x - 1.0 / xc) / (1.0 / xl - 1.0 / xc);
                    delta *= delta;
                    y = y - delta / (1.0 + delta);
                }
            } else if (x > xc) {
                // The upper cut-off is xc + 1000*(xu - xc), which is 50.15 with defaults and gives
                // 1.
                if (x > xc + 1000.0 * (xu - xc))
                    y = 2.0;
                else {
                    double delta = sharpness * (x - xc) / (xu - xc);
                    delta *= delta;
                    y += delta / (1.0 + delta);
                }
            }

        return 0.50 * y;
    }

    private static double ThresholdL(double x, double xl, double xc, double xu) {
        return ThresholdL(x, xl, xc, xu, 3.0);
    }

    // Defines the frequency distribution of the distance metric above.
    // This function has a "zero" and a "grey" zone to protect against probability
    // values that are too small or too large.
    public static double StansMetricProbability(double distance, double xl, double xc, double xu) {

        return ThresholdL(distance, xl, xc, xu);
    }

    public static double StansMetricProbability(double distance) {
        // These are the same values as xl_default, xu_default and xc_default.
        double xl = 0.025;
        double xu = 0.2;
        double xc = 0.15;

        return StansMetricProbability(distance, xl, xc, xu);
    }
}
