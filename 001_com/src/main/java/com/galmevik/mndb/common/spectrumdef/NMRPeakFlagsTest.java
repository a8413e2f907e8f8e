/*
 * Unit tests for NMRPeakFlags: an empty set equals the zero set, a set flag tests true and equals
 * a set built from that bit, and parsing names yields the expected bits.
 */
package com.galmevik.mndb.common.spectrumdef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NMRPeakFlagsTest {

    @Test
    void testFlags() {
        NMRPeakFlags flags = new NMRPeakFlags();
        assertEquals(new NMRPeakFlags(0), flags);

        assertFalse(flags.isFlagSet(NMRPeakFlags.HIDDEN));
        assertFalse(flags.isFlagSet(NMRPeakFlags.WEAK));
        assertFalse(flags.isFlagSet(NMRPeakFlags.ROTATIONAL));
        assertFalse(flags.isFlagSet(NMRPeakFlags.C13SAT));
        assertFalse(flags.isFlagSet(NMRPeakFlags.LABILE));

        flags.setFlag(NMRPeakFlags.ROTATIONAL);
        assertTrue(flags.isFlagSet(NMRPeakFlags.ROTATIONAL));
        assertEquals(new NMRPeakFlags(NMRPeakFlags.ROTATIONAL), flags);
    }
    @Test
    void testReadFlags1() {
        // Adding equals ORing here because each constant has its own bit: 0x10000 + 0x20000 +
        // 0x80000 = 0xB0000.
        NMRPeakFlags expected = new NMRPeakFlags(NMRPeakFlags.HIDDEN
                + NMRPeakFlags.WEAK + NMRPeakFlags.ROTATIONAL);
        // Names match in any case; the escaped plus is needed because the separator is a regex.
        NMRPeakFlags parsed = NMRPeakFlags.fromString("Hidden+Weak+Rotational", "\\+");
        assertEquals(expected, parsed);

        assertEquals(new NMRPeakFlags(), new NMRPeakFlags(0));
        // Empty and null input must both give the empty set.
        assertEquals(new NMRPeakFlags(), NMRPeakFlags.fromString("", "\\|"));
        assertEquals(new NMRPeakFlags(), NMRPeakFlags.fromString(null, "\\|"));
    }
}
