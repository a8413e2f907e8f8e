package com.galmevik.mndb.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * The line protocol of one connection, used by the server and by a client alike.
 * <p>Lines are UTF-8 text ending in LF. A request is a header line, the command, its argument
 * lines and an end line holding only "\u0004". A reply is a header line ("TEXT", or
 * "BINARY 0 0 n" when n bytes follow, end line included), then ACCEPTED, DENIED or FAILED, the
 * reply lines and the end line. Binary data is sent as raw bytes between lines.</p>
 */
public class Protocol
{
	/** The line that ends every request and reply. */
	public static final String END = "\u0004";

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	/** true while the last line received was the end line, so the request is read completely. */
	private boolean request_read = false;

	public Protocol(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new BufferedInputStream(socket.getInputStream());
		this.out = new BufferedOutputStream(socket.getOutputStream());
	}

	public Socket getSocket() {
		return socket;
	}

	public void close() throws IOException {
		socket.close();
	}

	public void sendHeader(String type) throws IOException {
		sendLine(type, false);
	}

	public void sendHeader(String type, int seq_nr, int num_packets, int num_bytes) throws IOException {
		sendLine(type + " " + seq_nr + " " + num_packets + " " + num_bytes, false);
	}

	public void sendLine(String line) throws IOException {
		sendLine(line, true);
	}

	public void sendLine(String line, boolean flush) throws IOException {
		sendLineNoLF(line);
		out.write('\n');
		if (flush) {
			out.flush();
		}
	}

	public void sendLineNoLF(String line) throws IOException {
		out.write(String.valueOf(line).getBytes(StandardCharsets.UTF_8));
	}

	public void sendBytes(byte[] bytes) throws IOException {
		out.write(bytes);
	}

	public void sendEnd() throws IOException {
		sendLine(END, true);
	}

	/**
	 * @return the next line without its LF (and CR), or null at the end of the stream
	 */
	public String receiveLine() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(80);
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (buf.size() == 0) {
					return null;
				}
				break;
			}
			buf.write(c);
		}
		String line = buf.toString(StandardCharsets.UTF_8);
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		request_read = END.equals(line);
		return line;
	}

	/**
	 * Receives exactly n bytes.
	 * @throws ProtocolException if the stream ends before
	 */
	public byte[] receiveBytes(int n) throws IOException, ProtocolException {
		byte[] data = in.readNBytes(Math.max(n, 0));
		if (data.length < n) {
			throw new ProtocolException("connection closed after " + data.length + " of " + n + " bytes");
		}
		request_read = false;
		return data;
	}

	/**
	 * Reads up to len bytes, like InputStream.read.
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	public int read(byte[] buf, int off, int len) throws IOException {
		int n = in.read(buf, off, len);
		if (n > 0) {
			request_read = false;
		}
		return n;
	}

	/** Reads and drops the rest of the current request, up to its end line. */
	public void consumeRequest() throws IOException {
		consumeRequest(null);
	}

	/**
	 * Reads the rest of the current request up to its end line.
	 * @param rest receives the lines read (end line excluded); may be null
	 */
	public void consumeRequest(List<String> rest) throws IOException {
		String line;
		while (!request_read && (line = receiveLine()) != null && !END.equals(line)) {
			if (rest != null) {
				rest.add(line);
			}
		}
	}

	private void reply(String status, String msg) throws IOException {
		sendHeader("TEXT");
		sendLine(status, false);
		sendLine(msg, false);
		sendEnd();
	}

	public void acceptRequest(String msg) throws IOException {
		reply("ACCEPTED", msg);
	}

	public void denyRequest(String msg) throws IOException {
		reply("DENIED", msg);
	}

	public void failRequest(String msg) throws IOException {
		reply("FAILED", msg);
	}

	@Override
	public String toString() {
		return "Protocol[" + socket.getRemoteSocketAddress() + "]";
	}

	/**
	 * Reads a time as the database or a request holds it: milliseconds since 1970, JDBC text
	 * (yyyy-mm-dd hh:mm:ss[.f...]) or a date (yyyy-mm-dd); "NOW" is the current time.
	 * @return the time, or null for null, "", "NULL" and text that is no time
	 */
	public static Timestamp stringToTimeStamp(String text) {
		if (text == null || text.isEmpty() || text.equalsIgnoreCase("NULL")) {
			return null;
		}
		try {
			if (text.equals("NOW")) {
				return new Timestamp(System.currentTimeMillis());
			}
			if (text.matches("-?\\d+")) {
				return new Timestamp(Long.parseLong(text));
			}
			if (text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
				return Timestamp.valueOf(text + " 00:00:00");
			}
			return Timestamp.valueOf(text.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** @return the JDBC text of the time (yyyy-mm-dd hh:mm:ss.f), or null */
	public static String timeStampToString(Timestamp ts) {
		return ts == null ? null : ts.toString();
	}

	/**
	 * Writes a user as JSON with the properties ID, NAME, DESCRIPTION, MAX_CONNECTIONS, PASSWORD
	 * (as Security.encryptPW makes it), ROLE (its number), CREATED and MODIFIED.
	 * @param columns the properties to write, or null for all
	 */
	public static boolean userToJson(MnUser user, StringBuilder json, List<String> columns, StringBuilder err) {
		ObjectNode node = new ObjectMapper().createObjectNode();
		node.put("ID", user.getId());
		node.put("NAME", user.getName());
		node.put("DESCRIPTION", user.getDescription());
		node.put("MAX_CONNECTIONS", user.getMaxConnections());
		node.put("PASSWORD", Security.encryptPW(user.getName(), user.getPw()));
		node.put("ROLE", user.getRole().intValue());
		node.put("CREATED", timeStampToString(user.getCreated()));
		node.put("MODIFIED", timeStampToString(user.getModified()));
		if (columns != null) {
			node.retain(columns);
		}
		try {
			json.append(new ObjectMapper().writeValueAsString(node));
			return true;
		} catch (IOException e) {
			err.append("Can't write user ").append(user.getName()).append(": ").append(e.getMessage());
			return false;
		}
	}

	/**
	 * Reads the properties that userToJson writes; each one present is set in the user.
	 * @param columns receives the names of the properties present; may be null
	 */
	public static boolean userFromJson(MnUser user, String json, List<String> columns, StringBuilder err) {
		try {
			JsonNode node = new ObjectMapper().readTree(json);
			if (node == null || !node.isObject()) {
				err.append("Invalid user: ").append(json);
				return false;
			}
			if (node.has("ID")) user.setId(node.get("ID").asInt());
			if (node.has("NAME")) user.setName(node.get("NAME").asText());
			if (node.has("DESCRIPTION")) user.setDescription(node.get("DESCRIPTION").asText());
			if (node.has("MAX_CONNECTIONS")) user.setMaxConnections(node.get("MAX_CONNECTIONS").asInt());
			if (node.has("ROLE")) user.setRole(MnUser.Role.fromInt(node.get("ROLE").asInt()));
			if (node.has("CREATED")) user.setCreated(stringToTimeStamp(node.get("CREATED").asText(null)));
			if (node.has("MODIFIED")) user.setModified(stringToTimeStamp(node.get("MODIFIED").asText(null)));
			if (node.has("PASSWORD")) {
				String pw = Security.decryptPW(user.getName(), node.get("PASSWORD").asText());
				if (pw == null) {
					err.append("Invalid password of user ").append(user.getName());
					return false;
				}
				user.setPw(pw);
			}
			if (columns != null) {
				for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
					columns.add(it.next());
				}
			}
			return true;
		} catch (IOException | IllegalArgumentException e) {
			err.append("Invalid user: ").append(e.getMessage());
			return false;
		}
	}

	/**
	 * Reads a sequence from JSON with the properties NAME, MIN_VALUE, MAX_VALUE, INCREMENT and
	 * LAST_VALUE; the ones missing keep their defaults.
	 */
	public static boolean sequenceFromJson(Sequence sequence, String json, StringBuilder err) {
		try {
			JsonNode node = new ObjectMapper().readTree(json);
			if (node == null || !node.isObject()) {
				err.append("Invalid sequence: ").append(json);
				return false;
			}
			if (node.has("NAME")) sequence.setName(node.get("NAME").asText());
			if (node.has("MIN_VALUE")) sequence.setMinValue(node.get("MIN_VALUE").asInt());
			if (node.has("MAX_VALUE")) sequence.setMaxValue(node.get("MAX_VALUE").asInt());
			if (node.has("INCREMENT")) sequence.setIncrement(node.get("INCREMENT").asInt());
			if (node.has("LAST_VALUE")) sequence.setLastValue(node.get("LAST_VALUE").asInt());
			return true;
		} catch (IOException e) {
			err.append("Invalid sequence: ").append(e.getMessage());
			return false;
		}
	}
}
