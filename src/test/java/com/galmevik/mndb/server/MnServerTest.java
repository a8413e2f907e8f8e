/*
 * Starts one server process for the whole class in a shared temp folder and opens fresh client
 * connections per scenario, so users, sequences and sessions made by one test remain on the server
 * for the tests after it. Tests log in as Test unless they check refusals, and every connection is
 * closed through try-with-resources.
 */
package com.galmevik.mndb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galmevik.mndb.common.MnUser;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.Security;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Session and administration jobs of the real server, through Protocol.
 */
class MnServerTest {

	@TempDir
	static Path dir;
	static ServerProcess server;

	@BeforeAll
	static void start() throws Exception {
		server = new ServerProcess(dir).start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void loginFeaturesPropertiesQuit() throws Exception {
		try (ServerProcess.Client c = server.connect()) {
			List<String> r = c.login("MAIN", "Test", "database");
			assertEquals("ACCEPTED", r.get(0));
			assertTrue(Files.isDirectory(dir.resolve("users/Test/temp" + r.get(2))));
			assertEquals(List.of("ACCEPTED", "YES"), c.request("GETFEATURE", "USER_MANAGEMENT"));
			assertEquals(List.of("ACCEPTED", "NO"), c.request("GETFEATURE", "SOMETHING"));
			JsonNode props = new ObjectMapper().readTree(String.join("\n", c.request("GETPROPERTIES").subList(1, 6)));
			assertEquals("MnDB-MyData", props.get("PRODUCT_NAME").asText());
			assertEquals("sqlite", props.get("DB_ENGINE").asText());

			try (ServerProcess.Client s = server.connect()) {
				// This login sends the password already encrypted together with the user name,
				// followed by the session value from the MAIN login.
				assertEquals("ACCEPTED", s.request("LOGIN", "SEARCH", "USER", "TestSearcher",
						Security.encryptPW("TestSearcher", "database"), r.get(2)).get(0));
			}
			c.send("QUIT");
			// After QUIT the server closes the connection, so the next read gives null.
			assertNull(c.p.receiveLine());
		}
	}

	@Test
	void refusedRequests() throws Exception {
		try (ServerProcess.Client c = server.connect()) {
			// Without a login, requests are denied.
			assertEquals("DENIED", c.request("GETFEATURE", "USER_MANAGEMENT").get(0));
		}
		try (ServerProcess.Client c = server.connect()) {
			assertEquals(List.of("DENIED", "User or password incorrect"), c.login("MAIN", "Test", "wrong"));
			// A failed login ends the connection as well.
			assertNull(c.p.receiveLine());
		}
		try (ServerProcess.Client c = server.connect()) {
			assertEquals("ACCEPTED", c.login("MAIN", "TestReader", "database").get(0));
			// TestReader may log in but may not add users, an unknown command is denied too, and
			// USER_MANAGEMENT reads NO for this user while it reads YES for Test.
			assertEquals("DENIED", c.request("ADDUSER", "{\"NAME\":\"x\"}").get(0));
			assertEquals("DENIED", c.request("NOSUCHCOMMAND", "x").get(0));
			assertEquals(List.of("ACCEPTED", "NO"), c.request("GETFEATURE", "USER_MANAGEMENT"));
		}
	}

	@Test
	void users() throws Exception {
		try (ServerProcess.Client c = server.connect()) {
			c.login("MAIN", "Test", "database");
			List<String> r = c.request("GETUSERS", "-1");
			assertEquals("ACCEPTED", r.get(0));
			assertTrue(Integer.parseInt(r.get(1)) >= 7);

			MnUser user = new MnUser(0, "Alice", "secret", MnUser.Role.EDITOR, "new user", 2, null, null);
			StringBuilder json = new StringBuilder();
			assertTrue(Protocol.userToJson(user, json, null, new StringBuilder()));
			r = c.request("ADDUSER", json.toString());
			assertEquals("ACCEPTED", r.get(0));
			String id = r.get(1);

			r = c.request("GETUSERS", id);
			JsonNode stored = new ObjectMapper().readTree(r.get(2)).get(0);
			MnUser read = new MnUser();
			assertTrue(Protocol.userFromJson(read, stored.toString(), null, new StringBuilder()));
			// The password comes back readable through userFromJson, and the server has filled in
			// the creation time.
			assertEquals("secret", read.getPw());
			assertEquals(MnUser.Role.EDITOR, read.getRole());
			assertTrue(read.getCreated() != null);

			// read carries the state just stored, so this first update is accepted; the JSON built
			// here is then kept for the refused retry.
			read.setDescription("changed");
			json.setLength(0);
			Protocol.userToJson(read, json, null, new StringBuilder());
			assertEquals("ACCEPTED", c.request("UPDATEUSER", json.toString()).get(0));
			r = c.request("GETUSERS", id);
			assertEquals("changed", new ObjectMapper().readTree(r.get(2)).get(0).get("DESCRIPTION").asText());
			// the stored user has been modified since: an update from the old state is refused
			assertEquals("FAILED", c.request("UPDATEUSER", json.toString()).get(0));

			try (ServerProcess.Client a = server.connect()) {
				assertEquals("ACCEPTED", a.login("MAIN", "Alice", "secret").get(0));
				// A user may change their own password but not another user's.
				assertEquals("ACCEPTED", a.request("CHANGEPASSWORD", "Alice", "", Security.encryptPW("Alice", "better")).get(0));
				assertEquals("DENIED", a.request("CHANGEPASSWORD", "Test", "", Security.encryptPW("Test", "x")).get(0));
			}
			try (ServerProcess.Client a = server.connect()) {
				assertEquals("ACCEPTED", a.login("MAIN", "Alice", "better").get(0));
			}

			assertEquals("ACCEPTED", c.request("DELETEUSER", id).get(0));
			// After deletion, GETUSERS for that id counts zero.
			assertEquals("0", c.request("GETUSERS", id).get(1));
		}
	}

	@Test
	void sequences() throws Exception {
		try (ServerProcess.Client c = server.connect()) {
			c.login("MAIN", "Test", "database");
			// With INCREMENT 5 and MAX_VALUE 10 the values go 5, then 10, and a third increase
			// would pass 10, so it fails.
			assertEquals("ACCEPTED", c.request("ADDSEQUENCE", "{\"NAME\":\"sample\",\"INCREMENT\":5,\"MAX_VALUE\":10}").get(0));
			assertEquals(List.of("ACCEPTED", "5", "Sequence 'sample' increased"), c.request("INCSEQUENCE", "sample"));
			assertEquals("10", c.request("INCSEQUENCE", "sample").get(1));
			assertEquals(List.of("FAILED", "The sequence has reached the maximum value"), c.request("INCSEQUENCE", "sample"));
			assertEquals("ACCEPTED", c.request("DELETESEQUENCE", "sample").get(0));
			// Once deleted, the sequence is unknown, so increasing it fails.
			assertEquals("FAILED", c.request("INCSEQUENCE", "sample").get(0));
		}
	}
}
