/*
 * Runs the server's maintenance commands through a ServerProcess in a fresh temporary folder per
 * test, each holding a copy of the shared test exchange file. The tests import that file, then
 * check the printed output and the files left behind: exports compared record by record, the
 * per-library database under db, and the system database. The records helper cuts an exchange file
 * down to its lines from the first compound marker on, turning JSON lines into trees so that they
 * compare by content rather than by text.
 */
package com.galmevik.mndb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The maintenance commands, through MnServer.main with arguments in its own working folder.
 */
class MnServerCLITest {

	@TempDir
	Path dir;
	ServerProcess cli;

	@BeforeEach
	void setUp() throws Exception {
		cli = new ServerProcess(dir);
		Files.copy(Paths.get("src/test/resources/test.xchg"), dir.resolve("test.xchg"));
	}

	/** the lines of an Xchg file after its header: the records and pages (JSON lines as trees) */
	static List<Object> records(Path file) throws Exception {
		List<Object> records = new ArrayList<>();
		List<String> lines = Files.readAllLines(file);
		// The file must contain a "#C 1" line, or indexOf gives -1 and subList throws; everything
		// above it, the header, is left out of every comparison.
		for (String line : lines.subList(lines.indexOf("#C 1"), lines.size())) {
			// Lines starting with {" are parsed as JSON objects; the rest stay strings, so the "#P
			// " and "#C " markers can still be matched by prefix.
			records.add(line.startsWith("{\"") ? new ObjectMapper().readTree(line) : line);
		}
		return records;
	}

	@Test
	void importListExportDelete() throws Exception {
		String out = cli.run("", "-import", "./test.xchg");
		assertTrue(out.contains("After import: 4 entries in library 'test'"), out);
		// A second import into the same library adds to it rather than replacing it: 4 + 4 = 8
		// entries.
		out = cli.run("", "-import", "-db", "test", "test.xchg");
		assertTrue(out.contains("After import: 8 entries in library 'test'"), out);

		out = cli.run("", "-list");
		assertTrue(out.contains("1 Libraries:"), out);
		// The listing must hold a line of id, tab, library name, tab and a timestamp down to the
		// second.
		assertTrue(out.matches("(?s).*\n1\ttest\t\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"), out);

		out = cli.run("", "-export", "-file", "out.xchg", "test");
		assertTrue(out.contains("8 records, 8 items") || out.contains("8 records"), out);
		List<Object> exported = records(dir.resolve("out.xchg"));
		assertEquals(2, exported.stream().filter(l -> l.toString().startsWith("#P ")).count());

		// the exported file imports again to the same records
		cli.run("", "-import", "-db", "copy", "out.xchg");
		cli.run("", "-export", "-file", "copy.xchg", "copy");
		// Starting both lists at "#C 1" keeps the two headers out of the comparison, so only the
		// records must match.
		assertTrue(exported.equals(records(dir.resolve("copy.xchg"))), "the records differ");

		out = cli.run("", "-delete", "test");
		assertTrue(out.contains("Database 'test' (1) has been deleted."), out);
		// Library id 1 is stored as db/mn_l1.db, so deleting it must remove that file.
		assertFalse(Files.exists(dir.resolve("db/mn_l1.db")));
		assertFalse(cli.run("", "-list").contains("\ttest\t"));
	}

	@Test
	void importMovesPagesWithTheirCompounds() throws Exception {
		List<String> lines = Files.readAllLines(dir.resolve("test.xchg"));
		// one.xchg keeps the header and only compound 1, everything before the "#C 2" line.
		Files.write(dir.resolve("one.xchg"), lines.subList(0, lines.indexOf("#C 2")));
		cli.run("", "-import", "-db", "test", "one.xchg");
		// records 1-4 are stored as 2-5, and the page item of record 1 goes with it to 2
		cli.run("", "-import", "-db", "test", "test.xchg");
		cli.run("", "-export", "-file", "out.xchg", "test");
		List<Object> exported = records(dir.resolve("out.xchg"));
		assertTrue(exported.contains("PageItem:A:2:2:1"), exported.toString());
	}

	@Test
	void libraryOfAnOlderServerIsRenamed() throws Exception {
		cli.run("", "-import", "test.xchg");
		// before version 1.0.7 a library was stored under its own name
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("db/mn_sysdb.db"))) {
			// Setting the recorded version to 1.0.6 and renaming the file to the library name
			// recreate the older layout, which export must still find.
			c.createStatement().executeUpdate("UPDATE server_table SET version = '1.0.6'");
		}
		Files.move(dir.resolve("db/mn_l1.db"), dir.resolve("db/test.db"));
		String out = cli.run("", "-export", "-file", "out.xchg", "test");
		assertFalse(out.contains("failed"), out);
		// One import of test.xchg gives four compound markers.
		assertEquals(4, records(dir.resolve("out.xchg")).stream().filter(l -> l.toString().startsWith("#C ")).count());
	}

	@Test
	void importRefusals() throws Exception {
		String out = cli.run("", "-import", "-db", "missing", "-overwrite", "test.xchg");
		assertTrue(out.contains("Overwrite specified but library 'missing' does not exist."), out);
		cli.run("", "-import", "test.xchg");
		List<String> other = Files.readAllLines(dir.resolve("test.xchg"));
		// Renaming the "MS" line changes one library definition, so a second import into 'test'
		// must conflict.
		other.set(other.indexOf("MS"), "MassSpec");
		Files.write(dir.resolve("other.xchg"), other);
		out = cli.run("", "-import", "-db", "test", "other.xchg");
		assertTrue(out.contains("inconsistent library definitions"), out);
		assertTrue(cli.run("", "-unknown").contains("Unknown command '-unknown'"));
		assertTrue(cli.run("", "-help").contains("-import [-db <db>] [-overwrite] <filename> : Import data"));
	}

	@Test
	void exportOfUnknownLibrary() throws Exception {
		cli.run("", "-import", "test.xchg");
		// An unknown name, an id above the only library and id 0 must each end without an
		// exception and without writing the file.
		for (String lib : new String[] {"nosuchlib", "9", "0"}) {
			String out = cli.run("", "-export", "-file", "nx.xchg", lib);
			assertFalse(out.contains("Exception"), out);
			assertFalse(Files.exists(dir.resolve("nx.xchg")));
		}
	}

	@Test
	void menu() throws Exception {
		// Each line of this input answers one menu prompt in turn, including empty lines that
		// accept defaults, and it ends with the invalid command x and then q.
		String out = cli.run("i\ntest.xchg\n\nn\nl\ne\n\n" + dir.resolve("m.xchg") + "\n\nx\nq\n", "-menu");
		assertTrue(out.contains("MnServer Maintenance Menu:"), out);
		assertTrue(out.contains("Import to library (Default: test): "), out);
		assertTrue(out.contains("1\ttest\t"), out);
		assertTrue(out.contains("Library to export: "), out);
		assertTrue(out.contains("Invalid command: x"), out);
		assertTrue(out.contains("Bye."), out);
	}

	@Test
	void unitTests() throws Exception {
		String out = cli.run("", "-test");
		// At least one test must start and at least one succeed, while failures may be any count.
		assertTrue(out.matches("(?s).*Tests started: [1-9]\\d*\nTests failed: \\d+\nTests succeeded: [1-9]\\d*\n.*"), out);
	}
}
