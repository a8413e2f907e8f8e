/*
 * Keeps a set of NMR peak flags as bits of one int, starting at bit 16 so the low 16 bits stay
 * free, and builds the set from separator-delimited names; sets compare and hash by that int.
 */
package com.galmevik.mndb.common.spectrumdef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A bit field to encode all of the flags known for an NMR peak */
public class NMRPeakFlags {
    public static final int NONE = 0;
    public static final int HIDDEN = 1 << 16;
    public static final int WEAK = 1 << 17;
    public static final int C13SAT = 1 << 18;
    public static final int ROTATIONAL = 1 << 19;
    public static final int LABILE = 1 << 20;

    public static final int SECONDARYSOLVENT = 1 << 24;

    private static Logger logger = LogManager.getLogger(NMRPeaksFilter.class.getSimpleName());

    private int m_flags = 0;

    public NMRPeakFlags() {
        m_flags = 0;
    }

    public NMRPeakFlags(int flags) {
        m_flags = flags;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof NMRPeakFlags))
            return false;

        NMRPeakFlags peakflags = (NMRPeakFlags) o;
        return peakflags.m_flags == this.m_flags;
    }

    @Override
    public int hashCode() {
        return m_flags;
    }

    /**
     * Bits are ORed in, so setting a flag already present changes nothing, and a combined mask
     * sets several at once.
     */
    public void setFlag(int flag)
    {
        m_flags |= flag;
    }

    public void unsetFlag(int flag)
    {
        m_flags &= ~flag;
    }

    /**
     * True only if every bit of flag is set, so a combined mask needs all its members and NONE
     * always tests true.
     */
    public boolean isFlagSet(int flag)
    {
        return (m_flags & flag) == flag;
    }

    public boolean hasAll(NMRPeakFlags aFlags)
    {
        return (m_flags & aFlags.m_flags) == aFlags.m_flags;
    }

    private static int stringToFlag(String str)
    {
        // Case is ignored but surrounding spaces are not, so a token like ' Weak' is not
        // recognized.
        String s = str.toUpperCase();
        if (s.equals("NONE")) return NONE;
        if (s.equals("HIDDEN")) return HIDDEN;
        if (s.equals("WEAK")) return WEAK;
        if (s.equals("C13SAT") || s.equals("C13SATELLITE") || s.equals("C13_SAT") || s.equals("C13_SATELLITE")) return C13SAT;
        if (s.equals("ROTATIONAL")) return ROTATIONAL;
        if (s.equals("LABILE")) return LABILE;
        if (s.equals("SOLVENT2ARY") || s.equals("2ARY_SOLVENT")) return SECONDARYSOLVENT;

        // Unknown names, including the empty string, are logged and add NONE rather than failing
        // the parse.
        logger.error(String.format("Unknown flag value '%s'.", str));
        return NONE;
    }

    public static NMRPeakFlags fromString(String str, String separator) {
        NMRPeakFlags flags = new NMRPeakFlags();
        if (str != null) {
            // The separator is a regular expression, so + or | must be escaped. Null gives an
            // empty set; an empty string gives one empty token that adds nothing.
            String[] parts = str.split(separator);
            for (int p = 0; p < parts.length; p++) {
                flags.setFlag(stringToFlag(parts[p]));
            }
        }
        return flags;
    }
}
