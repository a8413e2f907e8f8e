/*
 * Unit tests for NMRPeakType.fromString: full names and one-letter codes, in any case, map to the
 * shared type constants, while null, empty or unrecognized text maps to UNKNOWN.
 */
package com.galmevik.mndb.common.spectrumdef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class NMRPeakTypeTest {
    @Test
    void testReadPeakType() {
        assertEquals(NMRPeakType.COMPOUND, NMRPeakType.fromString("Compound"));
        assertEquals(NMRPeakType.ARTIFACT, NMRPeakType.fromString("Artifact"));
        assertEquals(NMRPeakType.IMPURITY, NMRPeakType.fromString("Impurity"));
        assertEquals(NMRPeakType.SOLVENT, NMRPeakType.fromString("Solvent"));
        assertEquals(NMRPeakType.SREF, NMRPeakType.fromString("CS_Ref"));
        assertEquals(NMRPeakType.QREF, NMRPeakType.fromString("Quantification_Ref"));

        assertEquals(NMRPeakType.COMPOUND, NMRPeakType.fromString("C"));
        assertEquals(NMRPeakType.ARTIFACT, NMRPeakType.fromString("A"));
        assertEquals(NMRPeakType.IMPURITY, NMRPeakType.fromString("I"));
        // S and Q give Solvent and QRef because one-letter type codes are tested before the
        // multiplet-style codes sharing those letters.
        assertEquals(NMRPeakType.SOLVENT, NMRPeakType.fromString("S"));
        assertEquals(NMRPeakType.SREF, NMRPeakType.fromString("R"));
        assertEquals(NMRPeakType.QREF, NMRPeakType.fromString("Q"));

        // Types differ because equality compares their int codes.
        assertNotEquals(NMRPeakType.COMPOUND, NMRPeakType.IMPURITY);
        assertNotEquals(NMRPeakType.fromString("Compound"), NMRPeakType.fromString("Artifact"));

        assertEquals(NMRPeakType.UNKNOWN, NMRPeakType.fromString(null));
        assertEquals(NMRPeakType.UNKNOWN, NMRPeakType.fromString(""));
        // X and XX match nothing, so they are logged as unknown and give UNKNOWN.
        assertEquals(NMRPeakType.UNKNOWN, NMRPeakType.fromString("X"));
        assertEquals(NMRPeakType.UNKNOWN, NMRPeakType.fromString("XX"));
    }
}
