package com.galmevik.mndb.common.spectrumdef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds exactly one peak type; the codes are distinct powers of two.
 */
public class NMRPeakType {
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_COMPOUND = 1;   //!< Peaks coming from the main compound being analyzed
    private static final int TYPE_ARTIFACT = 2;   //!< Peak from a non-existing molecule, like T1 noise, spinning artifacts (sidebands), ADC ringing...
    private static final int TYPE_IMPURITY = 4;   //!< Peaks coming from impurities of the sample
    private static final int TYPE_SOLVENT = 8;    //!< Solvent peaks (primary or secondary Solvent peaks)
    private static final int TYPE_SREF = 16;       //!< The frequency reference (usually TMS or DSS)
    private static final int TYPE_QREF = 32;       //!< The quantification reference (usually TMSP or similar)

    private int m_type = 0;

    private static Logger logger = LogManager.getLogger(NMRPeakType.class.getSimpleName());

    public static final NMRPeakType UNKNOWN = new NMRPeakType(TYPE_UNKNOWN);
    public static final NMRPeakType COMPOUND = new NMRPeakType(TYPE_COMPOUND);
    public static final NMRPeakType ARTIFACT = new NMRPeakType(TYPE_ARTIFACT);
    public static final NMRPeakType IMPURITY = new NMRPeakType(TYPE_IMPURITY);
    public static final NMRPeakType SOLVENT = new NMRPeakType(TYPE_SOLVENT);
    public static final NMRPeakType SREF = new NMRPeakType(TYPE_SREF);
    public static final NMRPeakType QREF = new NMRPeakType(TYPE_QREF);

    /**
     * A value outside the known codes is logged but still stored. Equality compares the stored
     * int, so such an instance equals none of the constants.
     */
    public NMRPeakType(int type) {
        if ((type != TYPE_UNKNOWN) && (type != TYPE_COMPOUND) && (type != TYPE_ARTIFACT) &&
                (type != TYPE_IMPURITY) && (type != TYPE_SOLVENT) && (type != TYPE_SREF) &&
                (type != TYPE_QREF)) {
            logger.error(String.format("Invalid peak type %d", type));
        }
        m_type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof NMRPeakType))
            return false;
        NMRPeakType peaktype = (NMRPeakType) o;
        return peaktype.m_type == this.m_type;
    }

    @Override
    public int hashCode() {
        return m_type;
    }

    /**
     * Input is trimmed and upper-cased before matching, so case and surrounding spaces don't
     * matter. Full names are tried first, then one-letter codes. This never returns null.
     */
    public static NMRPeakType fromString(String str) {
        // Null is accepted and maps to UNKNOWN without logging.
        if (str == null) return UNKNOWN;
        String s = str.trim().toUpperCase();
        if (s.equals("COMPOUND")) return COMPOUND;
        if (s.equals("ARTIFACT")) return ARTIFACT;
        if (s.equals("SOLVENT")) return SOLVENT;
        if (s.equals("IMPURITY")) return IMPURITY;
        if (s.equals("CS_REF")) return SREF;
        if (s.equals("QUANTIFICATION_REF")) return QREF;

        // A blank or whitespace-only string is UNKNOWN and is not logged.
        if (s.isEmpty()) return UNKNOWN;
        if (s.equals("C")) return COMPOUND;
        if (s.equals("A")) return ARTIFACT;
        if (s.equals("S")) return SOLVENT;
        if (s.equals("I")) return IMPURITY;
        if (s.equals("R")) return SREF;
        if (s.equals("Q")) return QREF;

        // Multiplicity codes map to UNKNOWN without logging an error.
        if (s.equals("S")) return UNKNOWN;
        if (s.equals("D")) return UNKNOWN;
        if (s.equals("DD")) return UNKNOWN;
        if (s.equals("DDD")) return UNKNOWN;
        if (s.equals("TD")) return UNKNOWN;
        if (s.equals("TDD")) return UNKNOWN;
        if (s.equals("QD")) return UNKNOWN;
        if (s.equals("T")) return UNKNOWN;
        if (s.equals("TTT")) return UNKNOWN;
        if (s.equals("DT")) return UNKNOWN;
        if (s.equals("Q")) return UNKNOWN;
        if (s.equals("DQ")) return UNKNOWN;
        if (s.equals("M")) return UNKNOWN;


        // Any other text is logged and treated as UNKNOWN.
        logger.error(String.format("Unknown peak type '%s'", str));
        return UNKNOWN;
    }

    /**
     * Indicates whether a peak of one type is to be excluded
     * @param peak_type The type field for the peak to check
     * @param peak_flags The flags field for the peak to check
     * @return the negation of {@link #included(String, String)}
     */
    public boolean excluded(String peak_type, String peak_flags) {
        return !included(peak_type, peak_flags);
    }

    /**
     * Indicates whether a peak of one type is to be included
     * @param peak_type The type field for the peak to check
     * @param peak_flags The flags field for the peak to check
     * @return always false
     */
    public boolean included(String peak_type, String peak_flags) {
        return false;
    }
}
