/*
 * Before every test, starts a fresh in-memory directory from ActiveDirectoryStandIn and points the
 * shared MnServerConfig at it; after every test, shuts that directory down. ADAuthenticator is
 * then checked three ways: as a separate command-line program, through getADMnGroups mapping roles
 * to group names, and through its result cache.
 */
package com.galmevik.mndb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import activedirectory.ActiveDirectoryStandIn;

import com.galmevik.mndb.common.MnUser.Role;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ADAuthenticator against the Active Directory stand-in of stubs/ on a free loopback port.
 */
class ADAuthenticatorTest {

	InMemoryDirectoryServer directory;
	MnServerConfig config = new MnServerConfig();

	@BeforeEach
	void start() throws Exception {
		// Port 0 asks for a free port, so the port actually used is read back from getListenPort
		// into the config.
		directory = ActiveDirectoryStandIn.start(0);
		config.auth_ad_server = "localhost";
		config.auth_ad_port = "" + directory.getListenPort();
		config.auth_ad_domain = ActiveDirectoryStandIn.DOMAIN;
	}

	@AfterEach
	void stop() {
		directory.shutDown(true);
	}

	@Test
	void commandLine(@TempDir Path dir) throws Exception {
		ServerProcess process = new ServerProcess(dir);
		// APPEND without CREATE needs an existing file, the MnServer.conf that new
		// ServerProcess(dir) leaves in the folder; only the port is added, since the directory's
		// port changes on every run.
		Files.writeString(dir.resolve("MnServer.conf"), "AUTH_AD_PORT=" + config.auth_ad_port + "\n", StandardOpenOption.APPEND);
		String ad = "com.galmevik.mndb.server.ADAuthenticator";
		String out = process.runMain("", ad, "alice", "secret");
		// All four groups are printed, including those that map to no role, while a wrong password
		// gives zero groups and a single argument gives the usage line.
		assertTrue(out.contains("User belongs to 4 Groups: \n    MnDB Authenticated\n    MnDB Editor\n    Chemists\n    MnDB Reader\n"), out);
		assertTrue(process.runMain("", ad, "alice", "wrong").contains("User belongs to 0 Groups: \n"));
		assertTrue(process.runMain("", ad, "alice").contains("Usage: ADAuthenticator <username> <password>"));
	}

	@Test
	void roles() throws Exception {
		// A name with a domain suffix and a plain name both bind; only groups that map to a Role
		// appear, so 'MnDB Authenticated' and 'Chemists' from the command-line output are absent
		// here.
		assertEquals(Map.of(Role.READER, "MnDB Reader", Role.EDITOR, "MnDB Editor"),
				ADAuthenticator.getADMnGroups("alice@mndb.test", "secret", config));
		assertEquals(Map.of(Role.ADMIN, "MnDB Administrator"), ADAuthenticator.getADMnGroups("bob", "secret", config));
		assertEquals(Map.of(), ADAuthenticator.getADMnGroups("bob", "wrong", config));
	}

	@Test
	void cache() throws Exception {
		config.auth_ad_use_cache = true;
		Map<Role, String> roles = ADAuthenticator.getADMnGroups("alice", "secret", config);
		// From here on the directory is down, so any answer that needs a bind comes back as an
		// empty map.
		directory.shutDown(true);
		// a cached result needs no directory; another password is not cached
		assertEquals(roles, ADAuthenticator.getADMnGroups("alice", "secret", config));
		assertEquals(Map.of(), ADAuthenticator.getADMnGroups("alice", "other", config));
		// With the cache off, even the correct password must reach the stopped directory and so
		// gets no roles.
		config.auth_ad_use_cache = false;
		assertEquals(Map.of(), ADAuthenticator.getADMnGroups("alice", "secret", config));
	}
}
