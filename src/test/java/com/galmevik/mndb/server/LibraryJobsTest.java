package com.galmevik.mndb.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.XchgParser;
import com.galmevik.mndb.common.spectrumdef.PointsInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library, compound, page and file jobs of the real server, through Protocol, with the test
 * library src/test/resources/test.xchg.
 */
class LibraryJobsTest {

	@TempDir
	static Path dir;
	static ServerProcess server;
	/** the definition lines and the data lines (without the page) of test.xchg */
	static List<String> definitions, data;

	@BeforeAll
	static void start() throws Exception {
		server = new ServerProcess(dir).start();
		List<String> lines = Files.readAllLines(Paths.get("src/test/resources/test.xchg"));
		int c = lines.indexOf("#C 1");
		definitions = lines.subList(0, c);
		data = new ArrayList<>(lines.subList(0, lines.indexOf("#P 1")));
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static ServerProcess.Client admin() throws Exception {
		ServerProcess.Client c = server.connect();
		c.login("MAIN", "Test", "database");
		return c;
	}

	static List<String> create(ServerProcess.Client c, String name) throws Exception {
		return create(c, name, definitions);
	}

	static List<String> create(ServerProcess.Client c, String name, List<String> libraryDefinitions) throws Exception {
		List<String> lines = new ArrayList<>(libraryDefinitions);
		lines.add(0, name);
		return c.request("CREATELIBRARY", lines.toArray(new String[0]));
	}

	static List<String> store(ServerProcess.Client c, String name, List<String> xchg) throws Exception {
		List<String> lines = new ArrayList<>(xchg);
		lines.add(0, name);
		return c.request("STORECOMPOUND", lines.toArray(new String[0]));
	}

	static List<String> storePage(ServerProcess.Client c, String lib, String name, byte[] page) throws Exception {
		c.p.sendHeader("REQUEST");
		for (String line : List.of("STOREPAGE", lib, "0", name, "BINARY", "" + page.length)) {
			c.p.sendLine(line, false);
		}
		c.p.sendBytes(page);
		c.p.sendLine("");
		c.p.sendEnd();
		return c.reply();
	}

	/** GETPAGE: the reply as the bytes its header counts. */
	static byte[] getPage(ServerProcess.Client c, String lib, String nr, String name) throws Exception {
		c.send("GETPAGE", lib, nr, name);
		String[] header = c.p.receiveLine().split(" ");
		return c.p.receiveBytes(Integer.parseInt(header[3]));
	}

	/** GETCOMPOUND: reads the BINARY reply by its byte count and parses the Xchg in it. */
	static LibDef getCompounds(ServerProcess.Client c, String lib, String ids, String method) throws Exception {
		c.send("GETCOMPOUND", lib, "", ids, method, "");
		String[] header = c.p.receiveLine().split(" ");
		if (!header[0].equals("BINARY")) {
			List<String> reply = new ArrayList<>();
			c.p.consumeRequest(reply);
			assertEquals("BINARY", header[0], reply.toString());
		}
		String text = new String(c.p.receiveBytes(Integer.parseInt(header[3])), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("ACCEPTED\n") && text.endsWith("\n\u0004\n"), text);
		LibDef ld = new LibDef(lib, -1);
		String xchg = text.substring("ACCEPTED\n".length(), text.length() - 2);
		assertEquals(0, new XchgParser(xchg).parseXchg(ld, true));
		return ld;
	}

	static String text(Object value) {
		return value instanceof PointsInterface ? ((PointsInterface) value).toJSONString() : String.valueOf(value);
	}

	@Test
	void libraries() throws Exception {
		try (ServerProcess.Client c = admin()) {
			assertEquals(List.of("ACCEPTED", "Library 'Lib1' created"), create(c, "Lib1"));
			assertEquals("FAILED", create(c, "Lib1").get(0));
			assertEquals("FAILED", create(c, "mn_sysdb").get(0));

			List<String> list = c.request("GETLIBRARYLIST");
			assertTrue(list.contains("Lib1 1") || list.stream().anyMatch(s -> s.startsWith("Lib1 ")), list.toString());
			String id = list.stream().filter(s -> s.startsWith("Lib1 ")).findFirst().get().substring(5);
			assertTrue(Files.exists(dir.resolve("db/mn_l" + id + ".db")));

			List<String> info = c.request("GETLIBRARYINFO", "Lib1");
			assertEquals("ACCEPTED", info.get(0));
			assertEquals(List.of("ACCEPTED", "0", "20100501", "tester"), info.subList(0, 4));
			assertEquals(definitions.subList(6, definitions.size()), info.subList(8, info.size()));

			JsonNode props = new ObjectMapper().readTree(String.join("\n", c.request("GETLIBRARYPROPERTIES", "Lib1", "").subList(1, 7)));
			assertEquals(id, props.get("LIBRARY_ID").asText());
			assertEquals("0", props.get("RECORD_NUM").asText());

			assertEquals("ACCEPTED", c.request("MODIFYLIBRARY", "Lib1", "CHANGE LIBRARYNAME", "Lib1b").get(0));
			assertEquals("ACCEPTED", c.request("MODIFYLIBRARY", "Lib1b", "CHANGE METHODNAME", "MS", "Mass").get(0));
			assertEquals("ACCEPTED", c.request("MODIFYLIBRARY", "Lib1b", "CHANGE METHODCOMMENT", "Mass", "EI spectra").get(0));
			assertEquals("ACCEPTED", c.request("MODIFYLIBRARY", "Lib1b", "CHANGE FIELDNAME", "Compound", "Count", "Atoms").get(0));
			assertEquals("ACCEPTED", c.request("MODIFYLIBRARY", "Lib1b", "CHANGE FIELDCOMMAND", "Compound", "Atoms", "number of atoms").get(0));
			assertEquals("ACCEPTED", c.request("MODIFYLIBRARY", "Lib1b", "CHANGE FIELDCOMMENT", "Compound", "Atoms", "heavy and light").get(0));
			assertEquals("FAILED", c.request("MODIFYLIBRARY", "Lib1b", "CHANGE FIELDNAME", "Compound", "Nothing", "X").get(0));
			assertEquals("FAILED", c.request("MODIFYLIBRARY", "Lib1b", "RENAME LIBRARYNAME", "Lib1c").get(0));
			String def = String.join("\n", c.request("GETLIBRARYINFO", "Lib1b"));
			assertTrue(def.contains("\nMass\nMS\nEI spectra\n"), def);
			assertTrue(def.contains("\nAtoms\nINTEGER 0 []\nnumber of atoms\nheavy and light\n"), def);

			assertEquals("ACCEPTED", c.request("DELETELIBRARY", "Lib1b").get(0));
			assertFalse(Files.exists(dir.resolve("db/mn_l" + id + ".db")));
			assertEquals("FAILED", c.request("GETLIBRARYINFO", "Lib1b").get(0));
		}
	}

	@Test
	void compounds() throws Exception {
		try (ServerProcess.Client c = admin()) {
			create(c, "Lib2");
			List<String> r = store(c, "Lib2", data);
			assertEquals("ACCEPTED", r.get(0));

			LibDef ld = getCompounds(c, "Lib2", "1-4", "");
			assertEquals(List.of(1, 2, 3, 4), ld.fetchCompoundIds().stream().sorted().toList());
			assertEquals("Phenol", ld.findField(1).getData(3, (short) 1));
			assertEquals("94.11", ld.findField(2).getData(3, (short) 1));
			assertEquals("2001-02-03 04:05:06.0", ld.findField(5).getData(1, (short) 1));
			LibDef sent = new LibDef("Lib2", -1);
			List<String> local = new ArrayList<>(data);
			local.set(4, "1.0");
			new XchgParser(String.join("\n", local)).parseXchg(sent, true);
			for (int fid = 6; fid <= 15; fid++) {
				if (fid == 14) continue;
				assertEquals(text(sent.findField(fid).getData(4, (short) 1)),
						text(ld.findField(fid).getData(4, (short) 1)), "field " + fid);
			}

			// a new compound (negative cid) gets the next free cid
			List<String> one = new ArrayList<>(definitions);
			one.addAll(List.of("#C -1", "#F 1:1:0 1", "Methanol"));
			assertEquals(List.of("ACCEPTED", "5"), store(c, "Lib2", one));
			assertEquals("Methanol", getCompounds(c, "Lib2", "5", "Compound").findField(1).getData(5, (short) 1));

			assertEquals(List.of("ACCEPTED", "2 items deleted"), c.request("DELETEITEM", "Lib2", "COMPOUND", "2"));
			assertEquals(List.of(1, 3, 4, 5), getCompounds(c, "Lib2", "1-5", "").fetchCompoundIds().stream().sorted().toList());
			assertEquals("ACCEPTED", c.request("DELETEITEM", "Lib2", "METHOD 1H NMR", "3", "ALL").get(0));
			LibDef after = getCompounds(c, "Lib2", "3", "");
			assertEquals(null, after.findField(7).getData(3, (short) 1));
			assertEquals("Phenol", after.findField(1).getData(3, (short) 1));

			// errors: unknown library, a definition that differs from the stored one
			assertEquals("FAILED", store(c, "NoSuchLib", data).get(0));
			List<String> other = new ArrayList<>(data);
			other.set(other.indexOf("MS"), "MassSpec");
			assertEquals("FAILED", store(c, "Lib2", other).get(0));
			// a library of the vendor stays protected, whatever user the sent definition names
			List<String> vendor = new ArrayList<>(definitions);
			vendor.set(1, "Example Research Co.");
			assertEquals("ACCEPTED", create(c, "Lib5", vendor).get(0));
			assertEquals("FAILED", store(c, "Lib5", data).get(0));
			assertEquals(List.of("ACCEPTED", "YES"), c.request("GETFEATURE", "USER_MANAGEMENT"));
		}
	}

	@Test
	void nonAsciiTexts() throws Exception {
		try (ServerProcess.Client c = admin()) {
			create(c, "Lib4");
			List<String> one = new ArrayList<>(definitions);
			one.addAll(List.of("#C -1", "#F 1:1:0 1", "\u03b1-Pinene"));
			store(c, "Lib4", one);
			// the byte count of the reply covers its two-byte character: the end line and the next reply follow
			assertEquals("\u03b1-Pinene", getCompounds(c, "Lib4", "1", "Compound").findField(1).getData(1, (short) 1));
			assertEquals(List.of("ACCEPTED", "YES"), c.request("GETFEATURE", "USER_MANAGEMENT"));

			storePage(c, "Lib4", "Spektrum_\u00c4thanol.jdx", "x".getBytes(StandardCharsets.UTF_8));
			String reply = new String(getPage(c, "Lib4", "0", "Spektrum_\u00c4thanol.jdx"), StandardCharsets.UTF_8);
			assertTrue(reply.endsWith("\nSpektrum_\u00c4thanol.jdx\n1\nBINARY\n1\nx\u0004\n"), reply);
			assertEquals(List.of("ACCEPTED", "YES"), c.request("GETFEATURE", "USER_MANAGEMENT"));
		}
	}

	@Test
	void pagesAndFiles() throws Exception {
		try (ServerProcess.Client c = admin()) {
			create(c, "Lib3");
			byte[] page = "page\ncontent\u0004".getBytes(StandardCharsets.UTF_8);
			List<String> r = storePage(c, "Lib3", "notes.txt", page);
			assertEquals("ACCEPTED", r.get(0));
			String nr = r.get(1);

			for (String[] key : new String[][] {{nr, ""}, {"0", "notes.txt"}}) {
				byte[] reply = getPage(c, "Lib3", key[0], key[1]);
				String head = "ACCEPTED\n" + nr + "\nnotes.txt\n1\nBINARY\n" + page.length + "\n";
				assertEquals(head, new String(reply, 0, head.length(), StandardCharsets.UTF_8));
				byte[] body = java.util.Arrays.copyOfRange(reply, head.length(), head.length() + page.length);
				assertArrayEquals(page, body);
				assertEquals("\u0004\n", new String(reply, reply.length - 2, 2, StandardCharsets.UTF_8));
			}
			assertEquals("ACCEPTED", c.request("DELETEPAGE", "Lib3", nr, "").get(0));
			assertEquals("FAILED", c.request("GETPAGE", "Lib3", nr, "").get(0));
			assertEquals("FAILED", c.request("DELETEPAGE", "Lib3", nr, "").get(0));

			c.p.sendHeader("REQUEST");
			for (String line : List.of("SAVEFILE", "data.bin", "BINARY", "" + page.length)) {
				c.p.sendLine(line, false);
			}
			c.p.sendBytes(page);
			c.p.sendEnd();
			assertEquals(List.of("ACCEPTED"), c.reply());
			assertEquals(List.of("ACCEPTED"), c.request("SAVEFILE", "query.txt", "ASCII", "line 1", "line 2"));
			assertEquals("FAILED", c.request("SAVEFILE", "../../escape.txt", "ASCII", "x").get(0));
			try (var files = Files.walk(dir.resolve("users/Test"))) {
				List<Path> saved = files.filter(f -> f.getFileName().toString().equals("data.bin")).toList();
				assertEquals(1, saved.size());
				assertArrayEquals(page, Files.readAllBytes(saved.get(0)));
				assertEquals(List.of("line 1", "line 2"), Files.readAllLines(saved.get(0).resolveSibling("query.txt")));
			}
			assertFalse(Files.exists(dir.resolve("users/escape.txt")));
		}
	}
}
