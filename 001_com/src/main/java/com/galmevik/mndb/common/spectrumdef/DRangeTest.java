/*
 * Unit tests for DRange: bounds are read back as given, a NaN bound is expected to leave that side
 * open, and the no-argument range accepts every value.
 */
package com.galmevik.mndb.common.spectrumdef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DRangeTest {

    @Test
    void testRange() {
        assertEquals(-5.0, new DRange(-5.0, 20.0).getMin());
        assertEquals(20.0, new DRange(-5.0, 20.0).getMax());
        assertTrue(new DRange().contains(-25.9));
    }

    @Test
    void testOpenRange() {
        assertTrue(new DRange(-5.0, 20.0).contains(10.0));
        assertTrue(new DRange(Double.NaN, 20.0).contains(10.0));
        assertTrue(new DRange(-5.0, Double.NaN).contains(10.0));
        assertTrue(new DRange(Double.NaN, Double.NaN).contains(10.0));
        assertTrue(new DRange().contains(10.0));
    }

    @Test
    void testNaN() {
        // Ranges built with at least one real bound must reject a NaN value, while the default
        // range accepts it.
        assertFalse(new DRange(-5.0, 20.0).contains(Double.NaN));
        assertFalse(new DRange(Double.NaN, 20.0).contains(Double.NaN));
        assertFalse(new DRange(-5.0, Double.NaN).contains(Double.NaN));
        assertTrue(new DRange().contains(Double.NaN));
    }
}
