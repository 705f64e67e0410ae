/*
 * Plain stand-in for the game's online highscore server (the real one is the game maker's, not at hand):
 * Java SE, listens on 127.0.0.1 only, keeps its players and scores in memory and answers from them.
 * Start: mvn -q compile exec:exec@server (port 8765, as bubbles.jad names it), or
 * java -cp target/classes server.HighscoreServer PORT (0: any free port; tests call start(0)).
 *
 * Protocol, as game.GameScreen and game.Settings speak it (one HTTP POST a request, numbers big-endian):
 * request: mode byte, device id long, then per mode
 *   0 submit a score: 1, client type, client version, device id long, 5, nickname string, score long
 *   1 fetch a list:   2, kind (1 each player's best, 2 today's scores), 5
 *   2 register a name: the name's bytes, nothing else
 *   3 may this device register: nothing
 * answer: status byte, then per status
 *   0 OK; for modes 0 and 1 a list: count byte, own rank int (1-based, 0 without an entry),
 *     per entry name string, 3-byte code, score long; best first, at most 6 (outside them: top 5 and own last)
 *   2 name not allowed (not 3-8 letters A-Z)   3 name taken, then a free name string
 *   4 this device has a name already (to modes 2 and 3), then it   7 nickname unknown for this device
 *   6 malformed request, then error byte 1. (1 busy and 5 refused: this stand-in never is.)
 * A string is a length byte and that many bytes.
 */
package server;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class HighscoreServer implements HttpHandler {

	/** Players: device id to name. */
	public static final Map<Long, String> players = new HashMap<>();

	/** Scores as submitted: {device id, score, day (epoch day)}. */
	public static final List<long[]> scores = new ArrayList<>();

	/** Starts a server on 127.0.0.1 (port 0: any free one, see getAddress().getPort()). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HighscoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Highscore stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int c; (c = in.read()) >= 0;)
			body.write(c);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			answer(new DataInputStream(new ByteArrayInputStream(body.toByteArray())), out);
		} catch (IOException e) {
			// too short, unknown mode or command: malformed
			bytes.reset();
			out.writeByte(6);
			out.writeByte(1);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	private static synchronized void answer(DataInputStream in, DataOutputStream out) throws IOException {
		int mode = in.readByte();
		long device = in.readLong();
		String own = players.get(device);
		if (own != null && (mode == 2 || mode == 3)) {
			out.writeByte(4);
			writeString(out, own);
			return;
		}
		switch (mode) {
			case 0:
				if (in.readByte() != 1)
					throw new IOException("command");
				in.skipBytes(1 + 1 + 8 + 1); // client type, client version, device id once more, 5
				String nickname = readString(in);
				long score = in.readLong();
				if (!nickname.equals(own)) {
					out.writeByte(7);
					return;
				}
				scores.add(new long[] { device, score, LocalDate.now().toEpochDay() });
				writeList(out, device, 1);
				return;
			case 1:
				int command = in.readByte(), kind = in.readByte(); // then 5
				if (command != 2 || kind != 1 && kind != 2)
					throw new IOException("command");
				writeList(out, device, kind);
				return;
			case 2:
				byte[] b = new byte[in.available()];
				in.readFully(b);
				String name = new String(b, "ISO-8859-1");
				if (!name.matches("[A-Z]{3,8}"))
					out.writeByte(2);
				else if (players.containsValue(name)) {
					out.writeByte(3);
					writeString(out, propose(name));
				} else {
					players.put(device, name);
					out.writeByte(0);
				}
				return;
			case 3:
				out.writeByte(0);
				return;
			default:
				throw new IOException("mode");
		}
	}

	/** Kind 1: every player's best (0 before a first score); kind 2: each score of today. */
	private static void writeList(DataOutputStream out, long device, int kind) throws IOException {
		List<long[]> list = new ArrayList<>();
		long today = LocalDate.now().toEpochDay();
		if (kind == 1)
			for (long d : players.keySet())
				list.add(new long[] { d, scores.stream().filter(s -> s[0] == d).mapToLong(s -> s[1]).max().orElse(0) });
		else
			scores.stream().filter(s -> s[2] == today).forEach(list::add);
		list.sort((a, b) -> Long.compare(b[1], a[1]));
		int rank = 0;
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i)[0] == device)
				rank = i + 1;
		int count = Math.min(list.size(), 6);
		out.writeByte(0);
		out.writeByte(count);
		out.writeInt(rank);
		for (int i = 0; i < count; i++) {
			long[] entry = list.get(i == 5 && rank > 6 ? rank - 1 : i);
			String name = players.get(entry[0]);
			writeString(out, name);
			// the code: the first three letters of the nickname the client sent
			out.write(name.substring(0, 3).getBytes("ISO-8859-1"));
			out.writeLong(entry[1]);
		}
	}

	/** A free name: the taken one with A, B ... Z, AA, AB ... at its end (cut to stay at most 8 long). */
	private static String propose(String name) {
		for (int i = 0;; i++) {
			String tail = "";
			for (int n = i;; n = n / 26 - 1) {
				tail = (char) ('A' + n % 26) + tail;
				if (n < 26)
					break;
			}
			String free = name.substring(0, Math.min(name.length(), 8 - tail.length())) + tail;
			if (!players.containsValue(free))
				return free;
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeByte(s.length());
		out.write(s.getBytes("ISO-8859-1"));
	}
}
