package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.LinkedList;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

import server.HighscoreServer;
import z.playw.bubbles.GameMIDlet;

/** Online highscores against the stand-in server; a queued answer stands in for one the stand-in never gives. */
public class OnlineTest {

	static final LinkedList<byte[]> answers = new LinkedList<>();
	static String[] texts, online;

	@BeforeClass
	public static void start() throws Exception {
		HttpServer server = HighscoreServer.start(0);
		server.removeContext("/");
		server.createContext("/", x -> {
			byte[] a = answers.poll();
			if (a == null) {
				new HighscoreServer().handle(x);
				return;
			}
			x.getRequestBody().skip(99);
			x.sendResponseHeaders(200, a.length);
			x.getResponseBody().write(a);
			x.close();
		});
		Phone.start("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		Phone.waitFor(() -> GameScreen.subState == 6 && GameScreen.menuItems != null, 15000);
		Phone.press(Phone.OK);
		texts = GameMIDlet.texts;
		online = GameMIDlet.onlineTexts;
	}

	@Before
	public void newDevice() throws Exception {
		Phone.waitFor(() -> GameScreen.subState == 0 && GameScreen.menuItems != null && GameScreen.overlay == null, 5000);
		assertTrue(java.util.Arrays.asList(GameScreen.menuItems).contains(texts[23]));
		HighscoreServer.players.clear();
		HighscoreServer.scores.clear();
		GameMIDlet.playerName.setLength(0);
		Settings.deviceId = GameMIDlet.random.nextLong();
		for (int i = 1; i <= 7; i++)
			seed(i, "P" + "BCDEFGH".charAt(i - 1) + "Q", 1000 * i);
	}

	static void seed(long device, String name, long score) {
		HighscoreServer.players.put(device, name);
		HighscoreServer.scores.add(new long[] { device, score, LocalDate.now().toEpochDay() });
	}

	/** Waits for the prompt whose text starts so, then presses the keys. */
	static void answer(String text, int... keys) throws Exception {
		Field f = Prompt.class.getDeclaredField("text");
		f.setAccessible(true);
		Phone.waitFor(() -> GameScreen.overlay != null && ((String) f.get(GameScreen.overlay)).startsWith(text), 10000);
		Phone.press(keys);
	}

	/** Types with multi-tap; no two letters in a row on one key. */
	static void type(String name) throws Exception {
		for (char c : name.toCharArray()) {
			char d = '0';
			while (GameScreen.keyMap.letters(d).indexOf(c) < 0)
				d++;
			for (int i = GameScreen.keyMap.letters(d).indexOf(c); i >= 0; i--)
				Phone.press(d);
		}
	}

	static void bestPlayers() throws Exception {
		Phone.select(texts[23]);
		Phone.select(texts[69]);
		answer(online[2], Phone.OK);
	}

	static void name(String name) throws Exception {
		answer(online[5]);
		type(name);
		Phone.press(Phone.OK);
	}

	/** Rank and name of list entry i, once the list shows. */
	static String entry(int i) throws Exception {
		Phone.waitFor(() -> GameScreen.subState >= 15 && GameScreen.overlay == null && GameMIDlet.screen.records != null, 10000);
		Object e = GameMIDlet.screen.records[i];
		Field rank = e.getClass().getField("rank"), name = e.getClass().getField("name");
		rank.setAccessible(true);
		name.setAccessible(true);
		return rank.get(e) + ". " + name.get(e);
	}

	void backToMenu() throws Exception {
		Phone.press(Phone.BACK);
		Phone.waitFor(() -> GameScreen.subState == 0, 5000);
	}

	@Test
	public void newPlayerRegistersAndSeesTheList() throws Exception {
		bestPlayers();
		name("MAX");
		assertEquals("5. PDQ", entry(4));
		assertEquals("8. MAX", entry(5)); // noch 0 Punkte
		assertEquals("MAX", GameMIDlet.playerName.toString());
		assertEquals("MAX", HighscoreServer.players.get(Settings.deviceId));
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(20, GameMIDlet.screen.scrollPos);
		Phone.press(Phone.UP);
		assertEquals(10, GameMIDlet.screen.scrollPos);
		backToMenu();
	}
}
