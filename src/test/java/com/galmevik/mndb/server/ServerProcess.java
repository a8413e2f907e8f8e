/*
 * Runs the server under test as a separate JVM in a working folder prepared by the constructor,
 * which copies the settings and the SuperAtoms file and writes a free port to MnServer.conf. run
 * and runMain start short-lived JVMs there (such as an -import), feed them standard input and wait
 * for them. start launches the long-running server and polls its port until it accepts
 * connections, and close destroys that server. Calls go in this order: constructor, any run,
 * start, then connect and finally close. Client frames each request and reads each reply through
 * Protocol.
 */
package com.galmevik.mndb.server;

import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.Security;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs MnServer as the README starts it: its own JVM, in a working folder that holds copies of
 * the shipped settings and resources, on a free loopback port (written to MnServer.conf).
 */
final class ServerProcess implements AutoCloseable {

	final Path dir;
	final int port;
	private Process process;

	ServerProcess(Path dir) throws IOException {
		this.dir = dir;
		Path run = Paths.get("002_server/run");
		Files.createDirectories(dir.resolve("resources"));
		Files.createDirectories(dir.resolve("db"));
		Files.copy(run.resolve("MnServer.properties.default"), dir.resolve("MnServer.properties.default"));
		Files.copy(run.resolve("resources/SuperAtoms.txt"), dir.resolve("resources/SuperAtoms.txt"));
		// Port 0 makes the system pick a free port; the socket is closed again so that the server
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// writeString creates or truncates the file, and tests may append further settings to it
		// afterwards.
		Files.writeString(dir.resolve("MnServer.conf"), "MN_PORT=" + port + "\n");
	}

	/** Runs MnServer with arguments (the CLI) to its end, with the given standard input. */
	String run(String input, String... args) throws Exception {
		return runMain(input, "com.galmevik.mndb.server.MnServer", args);
	}

	/** Runs a main class (of the program or of the tests) to its end, with the given standard input. */
	String runMain(String input, String main, String... args) throws Exception {
		Process p = builder(main, args).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input lets a program that reads it see end of input. The output, which
		// includes stderr, is read to the end before waitFor, so the child never blocks on a full
		// pipe.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(120, TimeUnit.SECONDS);
		return out;
	}

	/** Starts the server and waits until it listens. */
	ServerProcess start() throws Exception {
		process = builder("com.galmevik.mndb.server.MnServer").redirectOutput(dir.resolve("server.log").toFile()).start();
		// Up to 300 tries at 100 ms intervals, about 30 s in all. The first successful connect
		// proves the server listens, and that connection is closed at once. If the process has
		// died, its log is thrown with the error instead of waiting out the loop.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return this;
			} catch (IOException e) {
				if (!process.isAlive()) {
					throw new IllegalStateException("server ended: " + Files.readString(dir.resolve("server.log")));
				}
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not start");
	}

	private ProcessBuilder builder(String main, String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classPath(main.startsWith("com.galmevik.mndb.server.MnServer")), main));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
	}

	/** @param program the program's own classes and libraries only, without the tests of src/test */
	private static String classPath(boolean program) {
		List<String> cp = new ArrayList<>();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!program || !e.endsWith("test-classes")) {
				// Entries are made absolute because the child JVM runs in dir, where relative
				// entries would not resolve.
				cp.add(Paths.get(e).toAbsolutePath().toString());
			}
		}
		return String.join(File.pathSeparator, cp);
	}

	/** A client connection; the server's greeting is read. */
	Client connect() throws IOException {
		Client c = new Client(new Protocol(new Socket("127.0.0.1", port)));
		// The greeting is consumed here so that the first request's reply is not mistaken for it.
		c.reply();
		return c;
	}

	@Override
	public void close() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** The client side of a connection, through Protocol. */
	static final class Client implements AutoCloseable {
		final Protocol p;

		Client(Protocol p) {
			this.p = p;
		}

		/** Sends one request: header, command, argument lines, end line. */
		void send(String cmd, String... lines) throws IOException {
			p.sendHeader("REQUEST");
			p.sendLine(cmd, false);
			for (String line : lines) {
				p.sendLine(line, false);
			}
			p.sendEnd();
		}

		/** Reads one reply: its lines after the header up to the end line. */
		List<String> reply() throws IOException {
			String header = p.receiveLine();
			if (header == null) {
				// A null header means the server closed the connection.
				return null;
			}
			List<String> lines = new ArrayList<>();
			p.consumeRequest(lines);
			return lines;
		}

		List<String> request(String cmd, String... lines) throws IOException {
			send(cmd, lines);
			return reply();
		}

		List<String> login(String mode, String user, String pw) throws IOException {
			// The password is encrypted with the user name by Security.encryptPW before it is
			// sent.
			return request("LOGIN", mode, "USER", user, Security.encryptPW(user, pw));
		}

		@Override
		public void close() throws IOException {
			p.close();
		}
	}
}
