package com.galmevik.mndb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SEARCH and GETHITLIST of the real server on the test library (test.xchg: 1 Ethanol, 2 Benzene,
 * 3 Phenol, 4 Toluene), stored through -import before the server starts.
 */
class SearchJobsTest {

	@TempDir
	static Path dir;
	static ServerProcess server;
	static ServerProcess.Client c;
	static int hitlist = 0;

	@BeforeAll
	static void start() throws Exception {
		server = new ServerProcess(dir);
		Files.copy(Paths.get("src/test/resources/test.xchg"), dir.resolve("test.xchg"));
		server.run("", "-import", "test.xchg");
		server.start();
		c = server.connect();
		c.login("MAIN", "Test", "database");
	}

	@AfterAll
	static void stop() throws Exception {
		c.close();
		server.close();
	}

	/** Runs a search over all methods and fields and returns the reply lines. */
	static List<String> search(ServerProcess.Client c, String type, String category, String field, String limits, String... query) throws Exception {
		List<String> lines = new ArrayList<>(List.of("" + (++hitlist), "1", "test", "", field, limits, type + " " + category, "test search"));
		lines.addAll(Arrays.asList(query));
		return c.request("SEARCH", lines.toArray(new String[0]));
	}

	static List<String> search(String type, String field, String limits, String... query) throws Exception {
		return search(c, type, "NEW", field, limits, query);
	}

	static List<String> hits(String type, String field, String limits, String... query) throws Exception {
		return hits(c, type, field, limits, query);
	}

	/** Searches and returns the hits of the hitlist, as "cid:hitq", best first as the file holds them. */
	static List<String> hits(ServerProcess.Client c, String type, String field, String limits, String... query) throws Exception {
		List<String> reply = search(c, type, "NEW", field, limits, query);
		assertEquals("ACCEPTED", reply.get(0), reply.toString());
		int num = Integer.parseInt(reply.get(reply.size() - 1).replace("numhits: ", ""));
		List<String> file = c.request("GETHITLIST", "" + hitlist);
		assertEquals("ACCEPTED", file.get(0));
		int start = file.lastIndexOf("") + 1;
		assertEquals(num, Integer.parseInt(file.get(start)));
		List<String> hits = new ArrayList<>();
		for (String hit : file.subList(start + 1, file.size())) {
			String[] v = hit.split(" ");
			hits.add(v[0] + ":" + v[4]);
		}
		return hits;
	}

	@Test
	void text() throws Exception {
		assertEquals(List.of("3:1000"), hits("TEXT", "Name", "100", "Phenol"));
		assertEquals(List.of("1:1000", "3:1000"), hits("TEXT", "", "100", "%ol"));
		assertEquals(List.of("1:1000"), hits("TEXT", "Name", "100", "Eth_nol"));
		// every row matches through its User field "tester"; a Name field is a hit only if the whole name matches
		assertEquals(List.of("1:1000", "2:1000", "2:1000", "3:1000", "4:1000"), hits("TEXT", "", "100", "_e%"));
	}

	@Test
	void numeric() throws Exception {
		assertEquals(List.of("3:1000"), hits("NUMERIC", "Weight", "100", "94"));
		assertEquals(List.of("1:1000"), hits("NUMERIC", "Weight", "100", "<50"));
		assertEquals(List.of("2:1000", "3:1000", "4:1000"), hits("NUMERIC", "Count", "100", ">=6"));
		assertEquals(List.of("1:1000", "2:1000"), hits("NUMERIC", "Count", "100", "<=6").subList(0, 2));
		assertEquals(List.of("4:1000"), hits("NUMERIC", "Count", "100", ">6"));
		assertEquals(List.of("2:1000", "4:1000"), hits("NUMERIC", "Weight", "100", "78<93"));
	}

	@Test
	void dateTime() throws Exception {
		assertEquals(List.of("2:1000"), hits("DATETIME", "Date", "100", "2010-06-15"));
		assertEquals(List.of("1:1000", "2:1000"), hits("DATETIME", "Date", "100", "<2011-01-01"));
		assertEquals(List.of("3:1000", "4:1000"), hits("DATETIME", "Date", "100", "2012-01-01<2021-01-01"));
	}

	@Test
	void molform() throws Exception {
		assertEquals(List.of("3:1000"), hits("MOLFORM", "Formula", "100", "C6H6O"));
		assertEquals(List.of("2:1000", "3:1000", "4:1000"), hits("MOLFORM", "Formula", "100", "C6,7"));
		assertEquals(List.of("2:1000", "4:1000"), hits("MOLFORM", "Formula", "100", "C6,7 H5,8!"));
		assertEquals(List.of("1:1000", "3:1000"), hits("MOLFORM", "Formula", "100", "Ht1,"));
	}

	@Test
	void malformedQuery() throws Exception {
		assertEquals("FAILED", search("NUMERIC", "Weight", "100", "abc").get(0));
		assertEquals("FAILED", search("NOSUCHTYPE", "", "100", "x").get(0));
		assertEquals("FAILED", search("MASSDATA", "MassPeaks", "100", "title", "x").get(0));
		assertEquals("FAILED", search("PEAKLIST1A", "Peaks", "100", "no peaks").get(0));
		assertEquals("FAILED", search("SPECTRUM", "Spectrum", "100", "{\"method\":\"NONE\"}").get(0));
		assertEquals(List.of("3:1000"), hits("TEXT", "Name", "100", "Phenol"));
	}

	/** The Molfile of a record of test.xchg (its Structure field). */
	static String[] molfile(int cid) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("src/test/resources/test.xchg"));
		int start = lines.indexOf("#C " + cid);
		while (!lines.get(start).startsWith("#F 6:")) {
			start++;
		}
		int n = Integer.parseInt(lines.get(start).split(" ")[2]);
		return lines.subList(start + 1, start + 1 + n).toArray(new String[0]);
	}

	@Test
	void chemicalStructure() throws Exception {
		// min_hitq 1000: exact search; anything else: substructure search
		assertEquals(List.of("2:1000"), hits("CHEMSTRC", "Structure", "100 1000", molfile(2)));
		assertEquals(List.of("3:1000"), hits("CHEMSTRC", "Structure", "100", molfile(3)));
		// toluene is stored with the Ph super atom, which is expanded for the comparison
		assertEquals(List.of("2:1000", "3:1000", "4:1000"), hits("CHEMSTRC", "Structure", "100 0", molfile(2)));
		assertEquals(List.of("1:1000"), hits("CHEMSTRC", "Structure", "100 0", molfile(1)));
		// two fragments, O~C and R~R: ethanol, compared first, holds only O~C, and phenol holds both
		String atom = "    0.0000    0.0000    0.0000 %-3s 0  0  0  0  0  0  0  0  0  0  0  0";
		assertEquals(List.of("3:1000"), hits("CHEMSTRC", "Structure", "100 0", "Fragments", "  test    2D", "",
				"  4  2  0  0  0  0  0  0  0  0999 V2000", String.format(atom, "O"), String.format(atom, "C"),
				String.format(atom, "R"), String.format(atom, "R"), "  1  2  8  0  0  0  0", "  3  4  8  0  0  0  0", "M  END"));
	}

	/** The value of field fid in spectrum snr of record cid of test.xchg (one line). */
	static String field(int cid, int fid, int snr) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("src/test/resources/test.xchg"));
		int start = lines.indexOf("#C " + cid);
		while (!lines.get(start).startsWith("#F " + fid + ":" + snr + ":")) {
			start++;
		}
		return lines.get(start + 1);
	}

	/** A PointsQuery from the JSON of a stored Points1D or Points2D value. */
	static String pointsQuery(String method, String points) throws Exception {
		ObjectNode query = (ObjectNode) new ObjectMapper().readTree(points);
		query.put("method", method);
		query.put("itemType", query.has("numPointsX") ? "2D" : "1D");
		if (query.has("numPointsX")) {
			ArrayNode flat = query.arrayNode();
			query.get("points").forEach(row -> flat.addAll((ArrayNode) row));
			query.set("points", flat);
		}
		return query.toString();
	}

	/** 8 x 8 points with a Gaussian at each centre, as the 2D spectra of test.xchg. */
	static String grid(double[][] centres) {
		double[][] g = new double[8][8];
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				for (double[] c : centres) {
					g[i][j] += Math.round(Math.exp(-((i - c[0]) * (i - c[0]) + (j - c[1]) * (j - c[1])) / 2.0) * 10000) / 10000.0;
				}
			}
		}
		ObjectNode node = new ObjectMapper().createObjectNode();
		node.put("numPointsX", 8);
		node.put("numPointsY", 8);
		node.set("points", new ObjectMapper().valueToTree(g));
		return node.toString();
	}

	@Test
	void spectrum() throws Exception {
		String toluene = field(4, 8, 1);
		assertEquals(List.of("4:1000", "3:588", "2:579"), hits("SPECTRUM", "Spectrum", "100 500", pointsQuery("COSINE", toluene)));
		assertEquals(List.of("4:1000"), hits("SPECTRUM", "Spectrum", "100 500", pointsQuery("STANSIM", toluene)));
		// a tree similarity stays below 1000 even for the same spectrum; the best is ranked first
		assertTrue(hits("SPECTRUM", "Spectrum", "100 0", pointsQuery("TREESIM", toluene)).get(0).startsWith("4:"));
		// the licence stand-in refuses every product: the spectrum with a product id is not found
		assertEquals(List.of(), hits("SPECTRUM", "Spectrum", "100 900", pointsQuery("COSINE", field(4, 8, 2))));

		String phenol = field(3, 12, 1);
		assertEquals(List.of("3:1000", "4:437"), hits("SPECTRUM", "Spectrum2D", "100 400", pointsQuery("COSINE", phenol)));
		assertTrue(hits("SPECTRUM", "Spectrum2D", "100 0", pointsQuery("TREESIM", phenol)).get(0).startsWith("3:"));
		// cumulative distributions over the whole grid: a near match keeps a high score
		assertEquals(List.of("3:979"), hits("SPECTRUM", "Spectrum2D", "100 500",
				pointsQuery("STANSIM", grid(new double[][] {{5.0, 2.0}, {1.5, 6.0}}))));
	}

	@Test
	void spectrumStanSimBounded() throws Exception {
		// all intensity in the first point: benzene and phenol score about -45 and -37, which is no hit
		ObjectNode spike = (ObjectNode) new ObjectMapper().readTree(field(2, 8, 1));
		double[] points = new double[64];
		points[0] = 1;
		spike.set("points", new ObjectMapper().valueToTree(points));
		assertEquals(List.of(), hits("SPECTRUM", "Spectrum", "100 1", pointsQuery("STANSIM", spike.toString())));
	}

	/** The peak searches, with the legacy text query and with the JSON query. */
	static void peakSearches(ServerProcess.Client c) throws Exception {
		assertEquals(List.of("4:1000"), hits(c, "PEAKLIST1A", "Peaks", "100 500", "2", "1 Px: 2.30 2.40", "2 Px: 7.10 7.20"));
		assertEquals(List.of("4:1000"), hits(c, "PEAKLIST1A", "Peaks", "100 500",
				"{\"clauses\":[{\"Px\":{\"min\":2.3,\"max\":2.4}},{\"Px\":{\"min\":7.1,\"max\":7.2}}]}"));
		// PURITY: 2 x matched / (library + query peaks); MIXTURE: matched / library peaks
		assertEquals(List.of("4:666", "3:500"), hits(c, "PEAKLIST1A", "Peaks", "100 100", "1 MODE: PURITY", "1 Px: 6.90 7.30"));
		assertEquals(List.of("4:500", "3:333"), hits(c, "PEAKLIST1A", "Peaks", "100 100",
				"{\"mode\":\"MIXTURE\",\"clauses\":[{\"Px\":{\"min\":6.9,\"max\":7.3}}]}"));
		assertEquals(List.of("4:1000"), hits(c, "PEAKLIST1AGSD", "GSD", "100 500", "2", "1 Px: 2.30 2.40", "2 Px: 7.10 7.20"));
		assertEquals(List.of("4:1000"), hits(c, "MULTIPLETLIST1A", "Multiplets", "100 500", "1", "1 Px: 7.10 7.20"));
		assertEquals(List.of("4:1000"), hits(c, "PEAKLIST2A", "Peaks2D", "100 500", "1", "1 Px: 1.9 2.1 Py: 49 51"));
		// the spectrum of the unlicensed product is not searched
		assertEquals(List.of(), hits(c, "PEAKLIST1A", "Peaks", "100 500", "1", "1 Px: 9.0 9.2"));
	}

	@Test
	void peaks() throws Exception {
		peakSearches(c);
		List<String> stansim = hits("PEAKLIST1A", "Peaks", "100 0", "2 MODE: STANSIM nuc: 1H", "1 Px: 2.35 2.35 Wx: 0.01 0.01 I: 100 100", "2 Px: 7.17 7.17 Wx: 0.01 0.01 I: 50 50");
		assertEquals(List.of("4:1000", "1:293", "3:16", "2:5"), stansim);
		// a max_hits of 0 means no limit
		assertEquals(List.of("4:1000"), hits("PEAKLIST1A", "Peaks", "0 500", "2", "1 Px: 2.30 2.40", "2 Px: 7.10 7.20"));
	}

	@Test
	void peakMultiplicity() throws Exception {
		// phenol's peaks are d, t and s: a query peak without a multiplicity accepts any, one with it needs the same
		String[] query = {"3", "1 Px: 6.90 6.95", "2 Px: 7.20 7.30", "3 Px: 8.00 8.10"};
		assertEquals(List.of("3:666"), hits("PEAKLIST1A", "Peaks", "100 300", query));
		query[1] += " C: s";
		assertEquals(List.of("3:333"), hits("PEAKLIST1A", "Peaks", "100 300", query));
	}

	@Test
	void restrictionToHitlist() throws Exception {
		hits("TEXT", "Name", "100", "Phenol");
		int restriction = hitlist;
		assertEquals("ACCEPTED", search(c, "TEXT", "HITLIST " + restriction, "Name", "100", "Phenol").get(0));
		List<String> file = c.request("GETHITLIST", "" + hitlist);
		assertTrue(file.stream().anyMatch(l -> l.matches("TEXT HITLISTusers/Test/temp\\d+/Hitlist\\." + restriction)), file.toString());
	}

	static final String[] TOLUENE_MS = {"Toluene", "3", "91 999", "92 700", "65 100"};

	@Test
	void massData() throws Exception {
		assertEquals(List.of("4:1000", "3:15"), hits("MASSDATA", "MassPeaks", "100 10", TOLUENE_MS));
		// a record stored after start-up is in the cache too
		List<String> lines = Files.readAllLines(Paths.get("src/test/resources/test.xchg"));
		List<String> xchg = new ArrayList<>(lines.subList(0, lines.indexOf("#C 1")));
		xchg.add(0, "test");
		xchg.addAll(List.of("#C -1", "#F 1:1:0 1", "Xylene", "#F 15:1:0 5", "1 3", "EI", "1 91.0 999.0", "2 106.0 600.0", "3 65.0 100.0"));
		assertEquals("ACCEPTED", c.request("STORECOMPOUND", xchg.toArray(new String[0])).get(0));
		assertEquals(List.of("4:1000", "5:704", "3:15"), hits("MASSDATA", "MassPeaks", "100 10", TOLUENE_MS));
	}

	/** PEAK_SEARCH_METHOD 2 and MSS_USE_CACHE off give the same hits. */
	@Test
	void otherSearchSettings(@TempDir Path other) throws Exception {
		try (ServerProcess server2 = new ServerProcess(other)) {
			Files.writeString(other.resolve("MnServer.conf"), "PEAK_SEARCH_METHOD=2\nMSS_USE_CACHE=false\n", StandardOpenOption.APPEND);
			Files.copy(Paths.get("src/test/resources/test.xchg"), other.resolve("test.xchg"));
			server2.run("", "-import", "test.xchg");
			server2.start();
			try (ServerProcess.Client c2 = server2.connect()) {
				c2.login("MAIN", "Test", "database");
				peakSearches(c2);
				assertEquals(List.of("4:1000", "3:15"), hits(c2, "MASSDATA", "MassPeaks", "100 10", TOLUENE_MS));
			}
		}
	}
}
