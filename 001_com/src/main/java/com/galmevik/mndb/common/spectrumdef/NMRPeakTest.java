/*
 * Checks that a peak line parsed by Peak1a and written back reproduces the input exactly, leading
 * spaces and newline included.
 */
package com.galmevik.mndb.common.spectrumdef;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NMRPeakTest {

    @Test
    void testReadWritePeak() {
        String line_in = "   1 7.77846 0.00173932 17.0035 Impurity Weak None\n";
        Peak1a peak = Peak1a.readPeakFromLine(line_in);
        String line_out = peak.writePeakToLine();
        assertEquals(line_out, line_in);
    }

}
