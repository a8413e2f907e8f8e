/*
 * Checks the JCAMP-DX parser on examples/example.jdx and on variants made by text replacement, and
 * checks RangeModel1D's mapping between world and view coordinates. parse collects every Spectrum
 * that the parser passes to jcampData and ignores headers, footers and notes. worldToView covers
 * both mapping directions, reversal, scrolling and zooming.
 */
package com.jalnenor.chemistry.chemlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.jcamp.JcampException;
import com.jalnenor.chemistry.chemlib.jcamp.JcampListener;
import com.jalnenor.chemistry.chemlib.jcamp.JcampParser;
import com.jalnenor.chemistry.chemlib.util.RangeModel1D;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The JCAMP-DX parser on examples/example.jdx, and the world-to-view mapping of the viewers.
 */
class ChemlibTest {

	static List<JcampParser.Spectrum> parse(String jcamp) throws Exception {
		List<JcampParser.Spectrum> spectra = new ArrayList<>();
		JcampParser parser = new JcampParser(new StringReader(jcamp));
		parser.addJcampListener(new JcampListener() {
			public void jcampBegin(String header) { }
			public void jcampEnd(String footer) { }
			public void jcampNote(JcampParser.Note note) { }
			// Every data object is cast to Spectrum, so any other kind of data would throw a
			// ClassCastException.
			public void jcampData(Object data) { spectra.add((JcampParser.Spectrum) data); }
		});
		parser.parse();
		return spectra;
	}

	@Test
	void compressedData() throws Exception {
		String jcamp = Files.readString(Paths.get("examples/example.jdx"));
		JcampParser.Spectrum s = parse(jcamp).get(0);
		assertTrue(s.isNMR() && s.isCurve());
		assertEquals("HZ", s.getUnitsX());
		assertEquals(400.0, s.getSpectrometerFrequency());
		// SQZ first values, DIF differences with DUP repeats, and the y check at the line start
		double[] raw = {10, 20, 30, 30, 30, 25, 20, 15, 10, 10, 10, 12, 14, 16, 18, 20};
		PointInterface[] p = s.getCurve();
		assertEquals(raw.length, p.length);
		for (int i = 0; i < raw.length; i++) {
			assertEquals(100.0 * i, p[i].getX(), 1e-9, "x " + i);
			// X steps by 100 and YFACTOR 0.5 halves each raw value: point 3, for example, lies at
			// x 300 with y 15.
			assertEquals(0.5 * raw[i], p[i].getY(), 1e-9, "y " + i);
		}
		// the header's point count must match the data
		assertThrows(JcampException.class, () -> parse(jcamp.replace("##NPOINTS= 16", "##NPOINTS= 17")));
		// AFFN data, blank separated, with a missing value
		JcampParser.Spectrum affn = parse(jcamp.replace("0A0J0J0%TnV\n8A0%TKW", "0 0 1 2 3 ? 5 6 7\n8 8 9 10 11 12 13 14 15")
				.replace("##YFACTOR= 0.5", "##YFACTOR= 1")).get(0);
		// In "0 0 1 2 3 ? 5 6 7", the first token is x and the rest are y[0] to y[7]. The missing
		// value at index 4 takes 3.0, the same as index 3, and the second line's y values run from
		// 8 to 15.
		assertEquals(3.0, affn.getCurve()[3].getY());
		assertEquals(3.0, affn.getCurve()[4].getY());
		assertEquals(15.0, affn.getCurve()[15].getY());
	}

	@Test
	void worldToView() {
		RangeModel1D m = new RangeModel1D(0.0, 10.0, 0, 100, 0, 100, 0);
		// World 0..10 maps onto view 0..100. The double overload maps world to view, and the int
		// overload maps view back to world.
		assertEquals(25, m.transform(2.5));
		assertEquals(2.5, m.transform(25), 1e-9);
		m.setDirection(2);
		// Direction 2 reverses the view, so 2.5 maps to 100 - 25 = 75.
		assertEquals(75, m.transform(2.5));
		assertEquals(2.5, m.transform(75), 1e-9);
		m.setDirection(1);
		// zoomed to 200 %, scrolled to the second half: 5..10 fills the view
		m.setScroll(100, 200);
		// After setScroll(100, 200), view 0..100 covers world 5..10, so 7.5 lands at 50. The
		// slider then starts at 50 and has length 50.
		assertEquals(50, m.transform(7.5));
		assertEquals(5.0, m.transform(0), 1e-9);
		assertTrue(m.inside(6.0) && !m.inside(4.0));
		assertEquals(50, m.getSliderPos());
		assertEquals(50, m.getSliderLength());
		// the view part 25..75 (world 6.25..8.75) fills the view at 4 times the whole world
		RangeModel1D.ScrolleeCoords sc = m.zoomVtoS(25, 50);
		// World 6.25..8.75 is a quarter of the world, so zoom is 400. Its start, 6.25, at 40 view
		// units per world unit gives a position of 250.
		assertEquals(400, sc.zoom);
		assertEquals(250, sc.position);
	}
}
