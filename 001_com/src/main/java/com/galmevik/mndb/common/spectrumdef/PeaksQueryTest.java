/*
 * Verifies that PeaksQuery.readQuery builds the same query from a legacy text form, an equivalent
 * JSON form, both joined into one string, and the same text split into a list of lines. Both
 * fixtures feed one shared checker, checkQuery1, so a field read differently by either parser
 * fails every read test alike. Further tests change the nucleus by string replacement and read
 * x-ranges from the legacy xmin/xmax keys and from the JSON xrange object.
 */
package com.galmevik.mndb.common.spectrumdef;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import org.junit.jupiter.api.Test;

class PeaksQueryTest {

  // A legacy query: header line followed by one line per peak clause
  String legacy1 = String.join("\n",
          "2 MODE: STANSIM nuc: 1H lox: 1.0 hix: 2.0 xtol: 0.8 ythr: 0.9 inc: Compound|Impurity|Solvent exc: Hidden|Weak|C13_Sat",
          "1  Px: 1.01 1.02 Wx: 0.001 0.002 I: 10.1 10.2",
          "2  Px: 3.50 3.55 Wx: 0.1 0.2 I: 100.0 200.0"
  );

  // Same query as legacy1 but in JSON
  String json1 = String.join("\n",
          "{",
          "    \"clauses\": [",
          "        {",
          "            \"I\": {",
          "                \"max\": 10.2,",
          "                \"min\": 10.1",
          "            },",
          "            \"Px\": {",
          "                \"max\": 1.02,",
          "                \"min\": 1.01",
          "            },",
          "            \"Wx\": {",
          "                \"max\": 0.002,",
          "                \"min\": 0.001",
          "            }",
          "        },",
          "        {",
          "            \"I\": {",
          "                \"max\": 200.0,",
          "                \"min\": 100.0",
          "            },",
          "            \"Px\": {",
          "                \"max\": 3.55,",
          "                \"min\": 3.50",
          "            },",
          "            \"Wx\": {",
          "                \"max\": 0.2,",
          "                \"min\": 0.1",
          "            }",
          "        }",
          "    ],",
          "    \"exclude\": \"Hidden|Weak|C13_Sat\",",
          "    \"hix\": 2.0,",
          "    \"include\": \"Compound|Impurity|Solvent\",",
          "    \"lox\": 1.0,",
          "    \"mode\": \"STANSIM\",",
          "    \"nucleus\": [",
          "        \"1H\"",
          "    ],",
          "    \"numClauses\": 43,",
          "    \"xtol\": 0.8,",
          "    \"ythr\": 0.9",
          "}"
  );

  // Checks that the query of legacy1 / json1 has been read correctly
  void checkQuery1(PeaksQuery query) {
    // Every expected value here matches both legacy1 and json1, so a change to one fixture must be
    // mirrored in the other.
    assertEquals("STANSIM", query.getQMode());
    assertEquals(1.0, query.lox);
    assertEquals(2.0, query.hix);
    assertEquals(0.8, query.xtol);
    assertEquals(0.9, query.ythr);
    assertEquals("1H", query.getNucleus(1));

    // json1 declares numClauses 43 but lists two clauses, and two peaks are expected, so the count
    // must come from the clauses list itself.
    assertEquals(2, query.getQPeaks().length);
    assertEquals(1.01, query.getQPeaks()[0].getPosX1() );
    assertEquals(1.02, query.getQPeaks()[0].getPosX2() );
    assertEquals(0.001, query.getQPeaks()[0].getWidthX1() );
    assertEquals(0.002, query.getQPeaks()[0].getWidthX2() );
    assertEquals(10.1, query.getQPeaks()[0].getIntensity1() );
    assertEquals(10.2, query.getQPeaks()[0].getIntensity2() );

    // The include list Compound|Impurity|Solvent must set these three flag values and, as the
    // message below says, leave the Artifact value 2 clear.
    assertTrue(query.getPeaksFilter().isFlagSet(1));
    assertTrue(query.getPeaksFilter().isFlagSet(4));
    assertTrue(query.getPeaksFilter().isFlagSet(8));
    assertFalse(query.getPeaksFilter().isFlagSet(2), "Include Type=Artifact should be false.");

    // The exclude list Hidden|Weak|C13_Sat must set 65536, 131072 and 262144, while 16, 32, 524288
    // and 1048576 must stay clear.
    assertFalse(query.getPeaksFilter().isFlagSet(16));
    assertFalse(query.getPeaksFilter().isFlagSet(32));
    assertTrue(query.getPeaksFilter().isFlagSet(65536));

    assertTrue(query.getPeaksFilter().isFlagSet(131072));
    assertTrue(query.getPeaksFilter().isFlagSet(262144));

    assertFalse(query.getPeaksFilter().isFlagSet(1048576));
    assertFalse(query.getPeaksFilter().isFlagSet(524288));
  }

  @Test
  void testReadLegacy1() {
    PeaksQuery query = PeaksQuery.readQuery(legacy1);
    // Prints the parsed query for inspection only; the assertions do not depend on it.
    System.out.println(query.toString());

    checkQuery1(query);
  }

  @Test
  void testReadJson1() {
    checkQuery1(PeaksQuery.readQuery(json1));
  }

  @Test
  void testReadMixed1() {
    // Legacy text followed by JSON in one string; both describe the same query, so the result must
    // pass the same checks whichever part the reader uses.
    String mixed = legacy1+"\n"+json1;
    checkQuery1(PeaksQuery.readQuery(mixed));
  }

  @Test
  void testReadLines() {
    // Splitting on newlines exercises the list overload with each fixture and with the mixed form.
    checkQuery1(PeaksQuery.readQuery(Arrays.asList(legacy1.split("\n"))));
    checkQuery1(PeaksQuery.readQuery(Arrays.asList(json1.split("\n"))));
    String mixed = legacy1+"\n"+json1;
    checkQuery1(PeaksQuery.readQuery(Arrays.asList(mixed.split("\n"))));
  }

  @Test
  void testReadNucleus() {
    // Each precondition assert confirms that replace actually changed the fixture, so a later pass
    // cannot come from unchanged input.
    assertTrue(legacy1.contains("nuc: 1H"));
    assertEquals("1H",PeaksQuery.readQuery(Arrays.asList(legacy1.split("\n"))).getNucleus(1) );
    String legacy13C = legacy1.replace("nuc: 1H", "nuc: 13C");
    assertTrue(legacy13C.contains("nuc: 13C"));
    assertEquals("13C",PeaksQuery.readQuery(Arrays.asList(legacy13C.split("\n"))).getNucleus(1) );

    // (?s) lets the dot match newlines, because json1 writes the nucleus array across several
    // lines.
    assertTrue(json1.matches("(?s).*\"nucleus\": \\[\n\\s*\"1H\".*"));
    assertEquals("1H",PeaksQuery.readQuery(Arrays.asList(json1.split("\n"))).getNucleus(1) );
    String json13C = json1.replace("\"1H\"", "\"13C\"");
    assertTrue(json13C.matches("(?s).*\"nucleus\": \\[\n\\s*\"13C\".*"));
    assertEquals("13C",PeaksQuery.readQuery(Arrays.asList(json13C.split("\n"))).getNucleus(1) );
  }

  @Test
  void testReadRanges() {
    String legacy = String.join("\n",
            "2 MODE: PURITY nuc: 1H xmin: -5.0 xmax: 13.5",
            "1  Px: 1.01 1.02 Wx: 0.001 0.002 I: 10.1 10.2",
            "2  Px: 3.50 3.55 Wx: 0.1 0.2 I: 100.0 200.0"
    );

    // Legacy ranges come from xmin: and xmax: on the header line; each assert parses the text
    // again.
    assertEquals(-5.0,PeaksQuery.readQuery(legacy).getXRange().getMin() );
    assertEquals(13.5,PeaksQuery.readQuery(legacy).getXRange().getMax() );

    String json = String.join("\n",
            "{",
            "    \"clauses\": [",
            "        {",
            "            \"I\": {",
            "                \"max\": 10.2,",
            "                \"min\": 10.1",
            "            },",
            "            \"Px\": {",
            "                \"max\": 1.02,",
            "                \"min\": 1.01",
            "            },",
            "            \"Wx\": {",
            "                \"max\": 0.002,",
            "                \"min\": 0.001",
            "            }",
            "        }",
            "    ],",
            "    \"xrange\": {",
            "         \"min\": -50.0,",
            "         \"max\": 200.5",
            "    },",
            "    \"mode\": \"PURITY\"",
            "}"
    );
    // In JSON the range is an xrange object with min and max, here -50.0 and 200.5.
    assertEquals(-50.0,PeaksQuery.readQuery(json).getXRange().getMin() );
    assertEquals(200.5,PeaksQuery.readQuery(json).getXRange().getMax() );
  }
}
