/*
 * Unit tests for NMRPeaksFilter: only listed types pass, and a peak carrying an excluded flag is
 * rejected.
 */
package com.galmevik.mndb.common.spectrumdef;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NMRPeaksFilterTest {

    @Test
    void testFilter1() {
        NMRPeaksFilter filter = new NMRPeaksFilter("Compound|Impurity", "None");
        // None excludes nothing, so Hidden peaks of included types still pass.
        assertTrue(filter.included("Compound", "Hidden"));
        assertTrue(filter.included("Impurity", "Hidden"));
        assertFalse(filter.included("Artifact", "Hidden"));
        assertFalse(filter.included("CS_Ref", "Hidden"));
        assertFalse(filter.included("Quantification_Ref", "Hidden"));
        assertFalse(filter.included("Solvent", "Hidden"));
    }

    @Test
    void testFilter2() {
        NMRPeaksFilter filter = new NMRPeaksFilter("Compound|Impurity", "Hidden|Weak|C13_Sat");
        assertFalse(filter.included("Compound", "Hidden"));
        assertFalse(filter.included("Impurity", "Hidden"));
        assertFalse(filter.included("Solvent", "Hidden"));
        assertTrue(filter.included("Compound", "None"));
        assertTrue(filter.included("Impurity", "None"));
        assertFalse(filter.included("Solvent", "None"));
        // A null type becomes UNKNOWN, which no type check rejects, and Labile is not excluded, so
        // the peak passes; null flags give an empty set.
        assertTrue(filter.included((String) null, "Labile"));
        assertTrue(filter.included("Compound", null));
        assertTrue(filter.included((String) null, null));
    }

}
