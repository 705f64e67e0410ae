/*
 * Drives the highscore dialogues end to end. @BeforeClass starts a local HighscoreServer on a free
 * port and boots the game against it. @Before gives each test a fresh device id, empty server
 * tables and seven seeded players. Server and client state are shared statics, so every test must
 * end back at the main menu.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;

import javax.microedition.lcdui.Image;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

import server.HighscoreServer;
import z.playw.bubbles.GameMIDlet;

/** Online highscores against the stand-in; a queued answer stands in for one it never gives (null: its own). */
public class OnlineTest {

	/**
	 * Raw replies, taken one per HTTP request in queue order.
	 */
	static final LinkedList<byte[]> answers = new LinkedList<>();

	@BeforeClass
	public static void start() throws Exception {
		HttpServer server = HighscoreServer.start(0);
		server.removeContext("/");
		// poll() returns null both for an empty queue and for a queued null, so both fall through
		// to the server's own handler.
		server.createContext("/", x -> {
			byte[] a = answers.poll();
			if (a == null) {
				new HighscoreServer().handle(x);
				return;
			}
			x.sendResponseHeaders(200, a.length);
			x.getResponseBody().write(a);
			x.close();
		});
		begin("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the game with this server URL (or none) and takes English. */
	static void begin(String url) throws Exception {
		Phone.menu(url);
		atMenu();
	}

	@Before
	public void newDevice() throws Exception {
		atMenu();
		assertTrue(Arrays.asList(GameScreen.menuItems).contains(t(23)));
		HighscoreServer.players.clear();
		HighscoreServer.scores.clear();
		GameMIDlet.playerName.setLength(0);
		// A new random device id has no entry in the just-cleared players map, so the server sees
		// an unregistered device.
		Settings.deviceId = GameMIDlet.random.nextLong();
		// Seeds devices 1 to 7 as PBQ to PHQ with 1000 to 7000 points dated today, so a new player
		// with 0 points ranks 8th.
		for (int i = 1; i <= 7; i++)
			seed(i, "P" + "BCDEFGH".charAt(i - 1) + "Q", 1000 * i);
	}

	static String t(int i) {
		return GameMIDlet.texts[i];
	}

	static String o(int i) {
		return GameMIDlet.onlineTexts[i];
	}

	/**
	 * The failure prompt text; a status 6 reply shows it behind its error code and a colon.
	 */
	static String failed() {
		return o(7) + ". " + o(14);
	}

	static void seed(long device, String name, long score) {
		HighscoreServer.players.put(device, name);
		HighscoreServer.scores.add(new long[] { device, score, LocalDate.now().toEpochDay() });
	}

	static void atMenu() throws Exception {
		Phone.waitFor(() -> GameScreen.subState == 0 && GameScreen.menuItems != null && GameScreen.overlay == null, 5000);
	}

	/** Waits for the prompt with this text, then presses the keys. */
	static void answer(String text, int... keys) throws Exception {
		Phone.waitFor(() -> GameScreen.overlay != null && GameScreen.overlay.text.equals(text), 20000);
		Phone.press(keys);
	}

	/** Name entry: multi-tap, no two letters in a row on one key. */
	static void name(String name) throws Exception {
		answer(o(5));
		for (char c : name.toCharArray()) {
			char d = '0';
			// Finds the first key from '0' whose letter list holds c, then presses that key index
			// + 1 times.
			while (GameScreen.keyMap.letters(d).indexOf(c) < 0)
				d++;
			for (int i = GameScreen.keyMap.letters(d).indexOf(c); i >= 0; i--)
				Phone.press(d);
		}
		Phone.press(Phone.OK);
	}

	static void bestPlayers() throws Exception {
		Phone.select(t(23));
		Phone.select(t(69));
		answer(o(2), Phone.OK);
	}

	/** Play, then lose the last life with this score. */
	static void gameOver(long score) throws Exception {
		Phone.select(t(19));
		Phone.waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_GAME && GameScreen.playfield != null, 20000);
		Playfield.lives = 1;
		GameScreen.playfield.score = score;
		GameScreen.playfield.health = 0;
	}

	/** Rank and name of list entry i, once the list shows. */
	static String entry(int i) throws Exception {
		// Waits until records is loaded and no overlay covers it, so the entry read below is
		// complete.
		Phone.waitFor(() -> GameScreen.subState >= 15 && GameScreen.headerText != null && GameScreen.overlay == null
				&& GameMIDlet.screen.records != null, 20000);
		Object e = GameMIDlet.screen.records[i];
		// getField finds only public fields; setAccessible lets get() read them even when the
		// record class itself is not public.
		Field rank = e.getClass().getField("rank"), name = e.getClass().getField("name");
		rank.setAccessible(true);
		name.setAccessible(true);
		return rank.get(e) + ". " + name.get(e);
	}

	static void registered(String name) throws Exception {
		assertEquals(name, GameMIDlet.playerName.toString());
		assertEquals(name, HighscoreServer.players.get(Settings.deviceId));
		Phone.press(Phone.BACK);
		atMenu();
	}

	@Test
	public void newPlayerRegistersAndSeesBothLists() throws Exception {
		// An older 9000 for device 1 makes PBQ best overall, but it is left out of today's list.
		HighscoreServer.scores.add(new long[] { 1, 9000, LocalDate.now().toEpochDay() - 1 });
		bestPlayers();
		name("MAX");
		assertEquals("1. PBQ", entry(0));
		assertEquals("5. PEQ", entry(4));
		// Six rows are shown: ranks 1 to 5, then, since own rank 8 is beyond six, the own entry in
		// the last row.
		assertEquals("8. MAX", entry(5)); // noch 0 Punkte
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(20, GameMIDlet.screen.scrollPos);
		Phone.press(Phone.UP);
		assertEquals(10, GameMIDlet.screen.scrollPos);
		Phone.press(Phone.BACK);
		Phone.select(t(23));
		Phone.select(t(70));
		assertEquals("1. PHQ", entry(0)); // heute
		assertEquals(6, GameMIDlet.screen.recordCount);
		registered("MAX");
	}

	@Test
	public void takenNameTakesTheProposal() throws Exception { // 3
		// Device 9 already holds MAX, so the server answers status 3 with MAXA, the name plus A.
		seed(9, "MAX", 50);
		bestPlayers();
		name("MAX");
		answer(o(11) + " MAXA", Phone.OK);
		assertEquals("9. MAXA", entry(5));
		registered("MAXA");
	}

	@Test
	public void takenNameRefusedTypesAnother() throws Exception { // 3
		seed(9, "MAX", 50);
		bestPlayers();
		name("MAX");
		answer(o(11) + " MAXA", Phone.BACK);
		name("ZOE");
		assertEquals("9. ZOE", entry(5));
		registered("ZOE");
	}

	@Test
	public void deviceWithNameGetsItBack() throws Exception { // 4
		// Registering this device beforehand makes the server answer status 4 with its name
		// instead of asking for one.
		seed(Settings.deviceId, "ANNA", 8000);
		bestPlayers();
		answer(o(13) + " ANNA", Phone.OK);
		assertEquals("1. ANNA", entry(0));
		registered("ANNA");
	}

	@Test
	public void gameOverSubmitsAndShowsTheRank() throws Exception {
		seed(Settings.deviceId, "MAX", 0);
		GameMIDlet.playerName.append("MAX");
		gameOver(1500);
		assertEquals("7. MAX", entry(5));
		assertEquals(1500, HighscoreServer.scores.get(HighscoreServer.scores.size() - 1)[1]);
		registered("MAX");
	}

	@Test
	public void shortListWithOwnRankBehindIt() throws Exception { // scrolled to its end, the list still draws
		// A hand-built status 0 list: three entries and own rank 10, each entry a length-3 name,
		// the code ABC and 100 points.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream a = new DataOutputStream(b);
		a.write(new byte[] { 0, 3 });
		a.writeInt(10);
		for (String n : new String[] { "PBQ", "PCQ", "MAX" }) {
			a.writeByte(3);
			a.writeBytes(n + "ABC");
			a.writeLong(100);
		}
		answers.add(b.toByteArray());
		GameMIDlet.playerName.append("MAX");
		Phone.select(t(23));
		Phone.select(t(69));
		assertEquals("10. MAX", entry(2));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		GameMIDlet.screen.paint(Image.createImage(128, 128).getGraphics());
		Phone.press(Phone.BACK);
		atMenu();
	}

	@Test
	public void busyServerLeadsToTheMenu() throws Exception { // 1
		// Status byte 1, busy, which the server itself never sends.
		answers.add(new byte[] { 1 });
		bestPlayers();
		answer(o(9), Phone.OK);
		atMenu();
		assertEquals("", GameMIDlet.playerName.toString());
	}

	@Test
	public void nameNotAllowedAsksAgain() throws Exception { // 2
		bestPlayers();
		// The digit breaks the rule of 3 to 8 letters A-Z, so the server answers status 2.
		name("MAX1");
		answer(o(10), Phone.OK);
		name("MAX");
		assertEquals("8. MAX", entry(5));
		registered("MAX");
	}

	@Test
	public void refusedRegistrationLeadsToTheMenu() throws Exception { // 5
		// The first request gets the server's own reply, the second gets status 5, refused.
		answers.add(null);
		answers.add(new byte[] { 5 });
		bestPlayers();
		name("MAX");
		answer(o(12), Phone.OK);
		atMenu();
		assertEquals("", GameMIDlet.playerName.toString());
	}

	@Test
	public void serverErrorShowsItsCodeAndRetries() throws Exception { // 6
		answers.add(new byte[] { 6, 3 });
		bestPlayers();
		answer("3: " + failed(), Phone.OK);
		answer(o(5), Phone.BACK);
		atMenu();
	}

	@Test
	public void unknownNameRegistersAgain() throws Exception { // 7
		// The server has no player for this device, so the submit gets status 7 and a new name has
		// to be entered.
		GameMIDlet.playerName.append("MAX");
		gameOver(1500);
		answer(o(1), Phone.OK);
		name("ZOE");
		assertEquals("8. ZOE", entry(5));
		registered("ZOE");
	}
}
