/*
 * Decides whether an NMR peak passes a filter of included peak types and excluded peak flags,
 * packed into one int. Types use the low 16 bits and flags bits 16 to 20, with the same values as
 * the NMRPeakFlags constants so a peak's flags are tested against them directly. Setup strings
 * separated by '|' are parsed through NMRPeakType and NMRPeakFlags, and every included overload
 * converts its input and ends in the typed one. Each setter resets only its own half, so they can
 * be called in either order.
 */
package com.galmevik.mndb.common.spectrumdef;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This class is used to filter peaks with a set
 * of rules to both just need/want and exclude certain types of
 * peaks.
 */

public class NMRPeaksFilter {
    public static final int FLAGS_NONE = 0;
    public static final int TYPE_COMPOUND = 1 << 0;
    public static final int TYPE_ARTIFACT = 1 << 1;
    public static final int TYPE_IMPURITY = 1 << 2;
    public static final int TYPE_SOLVENT = 1 << 3;
    public static final int TYPE_SREF = 1 << 4;
    public static final int TYPE_QREF = 1 << 5;

    /**
     * Separates the type half from the flag half, letting each setter clear one without touching
     * the other.
     */
    private static final int TYPES_MASK =  0xffff;
    private static final int FLAGS_MASK = ~0xffff;

    /**
     * Must keep the bit values of the matching NMRPeakFlags constants, since included tests a
     * peak's flags with these.
     */
    public static final int FLAG_HIDDEN    = 1 << 16;
    public static final int FLAG_WEAK      = 1 << 17;
    public static final int FLAG_C13SAT    = 1 << 18;
    public static final int FLAG_ROTATIONAL= 1 << 19;
    public static final int FLAG_LABILE    = 1 << 20;

    private static Logger logger = LogManager.getLogger(NMRPeaksFilter.class.getSimpleName());

    private int m_flags = 0;

    /**
     * Accepts all six types and excludes no flags.
     */
    public NMRPeaksFilter() {
        m_flags = TYPE_COMPOUND | TYPE_ARTIFACT | TYPE_IMPURITY
                | TYPE_SOLVENT | TYPE_SREF | TYPE_QREF;
    }

    /**
     * Starts from zero, so only listed types pass. Example: Compound|Impurity with
     * Hidden|Weak|C13_Sat gives 1 | 4 plus 0x70000, i.e. 0x70005.
     */
    public NMRPeaksFilter(String included, String excluded) {
        setPeakTypesIncluded(included);
        setPeakFlagsExcluded(excluded);
    }

    public void setPeakTypesIncluded(String included) {
        m_flags &= ~TYPES_MASK;
        final String separator = "\\|";
        // included must not be null; an empty string gives one empty token, which becomes UNKNOWN,
        // is logged as unhandled and leaves no type included.
        String[] inc_parts = included.split(separator);

        for (int p = 0; p < inc_parts.length; p++) {
            NMRPeakType peaktype = NMRPeakType.fromString(inc_parts[p]);
            if (peaktype.equals(NMRPeakType.COMPOUND)) m_flags |= TYPE_COMPOUND;
            else if (peaktype.equals(NMRPeakType.ARTIFACT)) m_flags |= TYPE_ARTIFACT;
            else if (peaktype.equals(NMRPeakType.IMPURITY)) m_flags |= TYPE_IMPURITY;
            else if (peaktype.equals(NMRPeakType.SOLVENT))  m_flags |= TYPE_SOLVENT;
            else if (peaktype.equals(NMRPeakType.SREF))     m_flags |= TYPE_SREF;
            else if (peaktype.equals(NMRPeakType.QREF))     m_flags |= TYPE_QREF;
            else {
                logger.error(String.format("Unhandled peak type '%s' in '%s'.", inc_parts[p], included));
            }
        }
    }

    /**
     * Sets the list of peak flags that need to be excluded
     * @param excluded A list of strings separated by '|'
     */
    public void setPeakFlagsExcluded(String excluded) {
        // Only the five flags below reach the filter; NONE or any other parsed flag, such as
        // SECONDARYSOLVENT, has no effect.
        m_flags &= TYPES_MASK;    // Low 16 bits for peak types

        final String separator = "\\|";
        NMRPeakFlags flags = NMRPeakFlags.fromString(excluded, separator);

        if (flags.isFlagSet(NMRPeakFlags.HIDDEN)) m_flags |= FLAG_HIDDEN;
        if (flags.isFlagSet(NMRPeakFlags.WEAK)) m_flags |= FLAG_WEAK;
        if (flags.isFlagSet(NMRPeakFlags.C13SAT)) m_flags |= FLAG_C13SAT;
        if (flags.isFlagSet(NMRPeakFlags.ROTATIONAL)) m_flags |= FLAG_ROTATIONAL;
        if (flags.isFlagSet(NMRPeakFlags.LABILE)) m_flags |= FLAG_LABILE;
    }

    public boolean isFlagSet(int flag) {
        return (m_flags & flag) == flag;
    }

    /**
     * Rejects a peak whose type is one of the six known types but not included, or that carries an
     * excluded flag; UNKNOWN passes every type check, so only its flags can reject it.
     */
    public boolean included(NMRPeakType peaktype, NMRPeakFlags peakflags) {
        if (peaktype.equals(NMRPeakType.COMPOUND) && !isFlagSet(TYPE_COMPOUND))
            return false;
        if (peaktype.equals(NMRPeakType.ARTIFACT) && !isFlagSet(TYPE_ARTIFACT))
            return false;
        if (peaktype.equals(NMRPeakType.IMPURITY) && !isFlagSet(TYPE_IMPURITY))
            return false;
        if (peaktype.equals(NMRPeakType.SOLVENT) && !isFlagSet(TYPE_SOLVENT))
            return false;
        if (peaktype.equals(NMRPeakType.SREF) && !isFlagSet(TYPE_SREF))
            return false;
        if (peaktype.equals(NMRPeakType.QREF) && !isFlagSet(TYPE_QREF))
            return false;

        // A flag rejects a peak only if the filter excludes it and the peak carries it; other peak
        // flags are ignored.
        if (isFlagSet(FLAG_HIDDEN) && peakflags.isFlagSet(FLAG_HIDDEN))
            return false;
        if (isFlagSet(FLAG_WEAK) && peakflags.isFlagSet(FLAG_WEAK))
            return false;
        if (isFlagSet(FLAG_C13SAT) && peakflags.isFlagSet(FLAG_C13SAT))
            return false;
        if (isFlagSet(FLAG_ROTATIONAL) && peakflags.isFlagSet(FLAG_ROTATIONAL))
            return false;
        if (isFlagSet(FLAG_LABILE) && peakflags.isFlagSet(FLAG_LABILE))
            return false;

        return true;
    }

    /**
     * Bad or null type text becomes UNKNOWN and unknown flag names add no bit, so malformed text
     * alone never rejects a peak.
     */
    public boolean included(String peaktype, String peakflags, String flag_separator) {
        return included(NMRPeakType.fromString(peaktype),
                NMRPeakFlags.fromString(peakflags, flag_separator));
    }

    /**
     * Peak flag text separates names with +, unlike the | used to configure the filter.
     */
    public boolean included(String peaktype, String peakflags) {
        return included(peaktype, peakflags, "\\+");
    }

    public boolean included(Peak1a peak) {
        return included(peak.getType(), peak.getFlags(), "\\+");
    }

    public boolean included(Peak2a peak) {
        return included(peak.getType(), peak.getFlags(), "\\+");
    }

    public boolean included(QueryPeak peak) {
        return included(peak.getType(), peak.getFlags(), "\\+");
    }

    @Override
    public String toString() {
        List<String> included = new ArrayList<String>();
        if (isFlagSet(TYPE_COMPOUND)) included.add("Compound");
        if (isFlagSet(TYPE_ARTIFACT)) included.add("Artifact");
        if (isFlagSet(TYPE_IMPURITY)) included.add("Impurity");
        if (isFlagSet(TYPE_SOLVENT)) included.add("Solvent");
        if (isFlagSet(TYPE_SREF)) included.add("SRef");
        if (isFlagSet(TYPE_QREF)) included.add("QRef");

        List<String> excluded = new ArrayList<String>();
        if (isFlagSet(FLAG_HIDDEN)) excluded.add("Hidden");
        if (isFlagSet(FLAG_WEAK)) excluded.add("Weak");
        if (isFlagSet(FLAG_C13SAT)) excluded.add("C13Satellite");
        if (isFlagSet(FLAG_ROTATIONAL)) excluded.add("Rotational");
        if (isFlagSet(FLAG_LABILE)) excluded.add("Labile");

        // E.g. inc: Compound,Impurity exc:Hidden,Weak; the labels SRef and QRef differ from the
        // CS_Ref and Quantification_Ref spellings the setter parses.
        return String.format("inc: %s exc:%s", String.join(",", included), String.join(",", excluded));
    }
}
