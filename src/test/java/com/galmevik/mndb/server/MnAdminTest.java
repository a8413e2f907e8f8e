/*
 * Runs MnAdminDriver as a separate program in a fresh temp folder for every test and asserts on
 * what it prints: FIELD lines, MESSAGE lines from the dialogs it closed, and ROW lines of the user
 * table. Each test is skipped when the environment is headless. The tests cover saving and
 * reloading the configuration, the database connection check, edits in the user table, and the
 * maintenance menu, which is fed through standard input.
 */
package com.galmevik.mndb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.galmevik.mndb.common.Security;

import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin window, worked through its components by MnAdminDriver in a working folder with the
 * shipped settings (needs a display: Xvfb in .ci/run).
 */
class MnAdminTest {

	@TempDir
	Path dir;
	ServerProcess admin;

	@BeforeEach
	void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		admin = new ServerProcess(dir);
	}

	String drive(String input, String... steps) throws Exception {
		return admin.runMain(input, "com.galmevik.mndb.server.MnAdminDriver", steps);
	}

	@Test
	void saveAndReload() throws Exception {
		// DB_QUALIFIER is only appended to MnServer.conf, so finding it in MnServer.properties
		// shows that saving keeps a setting the steps never typed.
		Files.writeString(dir.resolve("MnServer.conf"), "DB_QUALIFIER=encrypted\n", StandardOpenOption.APPEND);
		String out = drive("", "set:Server Port=6001", "set:Database User=dbuser", "set:User Password=secret", "open:Save");
		assertTrue(out.contains("MESSAGE: Configuration saved successfully."), out);
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve("MnServer.properties").toFile())) {
			saved.load(in);
		}
		assertEquals("6001", saved.getProperty("MN_PORT"));
		assertEquals("encrypted", saved.getProperty("DB_QUALIFIER"));
		// The stored password must not contain the plain text, yet decryptPW with the database
		// user name must give the typed text back.
		assertFalse(saved.getProperty("DB_PASS").contains("secret"));
		assertEquals("secret", Security.decryptPW("dbuser", saved.getProperty("DB_PASS")));

		// A second run starts from the saved file; Database Name still shows its untouched value,
		// db.
		out = drive("", "print:Server Port", "print:User Password", "print:Database Name");
		assertTrue(out.contains("FIELD Server Port=6001\nFIELD User Password=secret\nFIELD Database Name=db\n"), out);
	}

	@Test
	void connectionTest() throws Exception {
		// The first check uses the shipped database name and succeeds; once the name points to a
		// folder that does not exist, the same button reports an SQLException.
		String out = drive("", "open:Test DB connection", "set:Database Name=nofolder", "open:Test DB connection");
		assertTrue(out.matches("(?s).*MESSAGE: SUCCEDED: SQLite \\d+\\.\\d+ User=.*"), out);
		assertTrue(out.contains("MESSAGE: FAILED: java.sql.SQLException"), out);
	}

	@Test
	void users() throws Exception {
		// The second Alice, added before the second Update User Database, duplicates the stored
		// one, so that update is refused; the rows printed before it and after Refresh must both
		// show the state of the first update.
		String out = drive("", "open:Manage Users...", "click:Add User", "cell:new:0=Alice", "cell:Alice:1=pw",
				"role:Alice=EDITOR", "cell:TestReader:4=changed", "select:TestAuthor", "click:Delete Selected Users",
				"open:Update User Database",
				"open:Manage Users...", "rows", "click:Add User", "cell:new:0=Alice", "open:Update User Database",
				"click:Refresh", "rows", "click:Cancel");
		assertTrue(out.contains("MESSAGE: User database successfully updated"), out);
		// Exactly one duplicate message must split the output into two parts, each holding one
		// rows listing.
		String[] parts = out.split("MESSAGE: Duplicate Usernames: Alice");
		assertEquals(2, parts.length, out);
		for (String rows : parts) {
			// Alice has an empty description, hence the space before the newline.
			assertTrue(rows.contains("ROW: Alice EDITOR \n"), rows);
			assertTrue(rows.contains("ROW: TestReader READER changed\n"), rows);
			assertFalse(rows.contains("ROW: TestAuthor"), rows);
		}
	}

	@Test
	void maintenanceMenu() throws Exception {
		// Input l makes the menu report that a fresh folder has no libraries, and q ends it.
		String out = drive("l\nq\n", "click:Server Maintenance Menu");
		assertTrue(out.contains("MnServer Maintenance Menu:"), out);
		assertTrue(out.contains("No libraries could be found."), out);
	}
}
