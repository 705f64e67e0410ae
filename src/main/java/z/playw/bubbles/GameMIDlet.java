/*
 * Starts the game once. It reads the saved language, player name, device ID and play time from the
 * record store, turns online mode on from the Highscore-URL property, and loads texts, fonts and
 * assets. It then shows the GameScreen and runs its game loop on a new thread. Static helpers load
 * UTF-8 line lists, replace substrings and patch PNG palettes so one bubble image can be
 * recolored.
 */
package z.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.Callback;
import game.GameScreen;
import game.ResourceCache;
import game.Settings;

/**
 * Hauptklasse: startet den Bildschirm und die Spielschleife.
 */
public final class GameMIDlet extends MIDlet {

	// Name des Datensatzes mit den Einstellungen
	private static final String STORE = "settings";

	public static Random random = new Random();
	public static GameScreen screen;
	public static String[] texts;
	public static String[] onlineTexts;
	public static StringBuffer playerName = new StringBuffer();
	public static Callback bodyFont;
	public static Callback titleFont;

	// Farbtabellen der Kugeln: Tabelle 0 die Palettenfarben von blueBubble.png, Tabelle i deren Ersatz
	public static short[][] colorTables = {
		{ 0x99, 0xcc, 0xff,  0x33, 0x66, 0xff,  0x00, 0x00, 0x99 },
		{ 0xff, 0x99, 0x99,  0xff, 0x33, 0x33,  0x99, 0x00, 0x00 },
		{ 0x99, 0xff, 0x99,  0x33, 0xcc, 0x33,  0x00, 0x66, 0x00 },
		{ 0xff, 0xff, 0x99,  0xff, 0xcc, 0x00,  0x99, 0x66, 0x00 },
		{ 0xff, 0x99, 0xff,  0xcc, 0x33, 0xcc,  0x66, 0x00, 0x66 }
	};

	public String appVersion;

	public GameMIDlet() {

		appVersion = getAppProperty("MIDlet-Version");
	}

	/**
	 * MIDP may call startApp again after pauseApp, so the screen check keeps setup and the loop
	 * thread from running twice.
	 */
	protected void startApp() {

		// Nur beim ersten Aufruf
		if (screen != null)
			return;

		int language = 0;
		try {

			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// An empty store means first launch, so a random device ID is made here; it is written
			// only when saveSettings runs.
			if (store.getNumRecords() == 0) {

				// Erster Start: Sprachauswahl nach dem Splash
				GameScreen.firstStart = true;
				Settings.deviceId = random.nextLong();
			}
			else {

				// Fields are read in the order saveSettings writes them (language, name, device
				// ID, play time), so both sides must change together.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				language = in.readByte();
				playerName.append(in.readUTF());
				Settings.deviceId = in.readLong();
				Settings.playTime = in.readLong();
			}
			store.closeRecordStore();
		}

		// Ausnahmebehandlung
		catch (Exception e) { e.printStackTrace(); }

		Settings.url = getAppProperty("Highscore-URL");
		Settings.onlineEnabled = Settings.url != null;

		GameScreen.loadLanguage(language);
		bodyFont = new Callback(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff);
		titleFont = new Callback(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff);
		GameScreen.loadCoreAssets();

		screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(screen);

		// The loop gets its own thread so that startApp returns and the display thread stays free
		// for keys and painting.
		new Thread() {
			public void run() {
				screen.gameLoop();
			}
		}.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {

		saveSettings();
	}

	/**
	 * Einstellungen speichern: Sprache, Spielername, Geräte-ID, Spielzeit.
	 */
	public static void saveSettings() {

		try {

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(GameScreen.language);
			out.writeUTF(playerName.toString());
			out.writeLong(Settings.deviceId);
			out.writeLong(Settings.playTime);
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The first save adds record 1 and later saves overwrite it, so the store holds a
			// single record.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}

		// Ausnahmebehandlung
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Textdatei (UTF-8) laden, eine Zeile je Text.
	 */
	public static String[] loadStrings(String name) {

		Vector lines = new Vector();
		try {

			// A missing file makes loadBytes return null, and the resulting exception is caught,
			// which leaves an empty array.
			String s = new String(ResourceCache.getInstance().loadBytes(name), "UTF-8");
			int start = 0;
			// The <= test gives a trailing empty line when the text ends in a newline; for
			// example, "a\n" yields "a" and "".
			while (start <= s.length()) {

				int end = s.indexOf('\n', start);
				if (end < 0)
					end = s.length();
				String line = s.substring(start, end);
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				lines.addElement(line);
				start = end + 1;
			}
		}

		// Ausnahmebehandlung
		catch (Exception e) { e.printStackTrace(); }

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Replaces each non-overlapping match from left to right; for example, replace("aaa", "aa",
	 * "b") gives "ba".
	 */
	public static String replace(String s, String from, String to) {

		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		while ((i = s.indexOf(from, start)) >= 0) {

			sb.append(s.substring(start, i)).append(to);
			start = i + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/**
	 * Position des PLTE-Chunks im PNG, -1 ohne.
	 */
	private static int findPalette(byte[] png) {

		// Skips the 8-byte PNG signature and then walks the chunks. Each chunk is 4 length bytes,
		// 4 type bytes, the data and a 4-byte CRC, hence length + 12.
		int pos = 8;
		while (pos + 8 <= png.length) {

			int length = readInt(png, pos);
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E')
				return pos;
			pos += length + 12;
		}
		return -1;
	}

	/**
	 * Index der Farbe in der Palette des PNG, -1 wenn nicht vorhanden.
	 */
	public static short findColor(byte[] png, short[] rgb) {

		int pos = findPalette(png);
		if (pos >= 0) {

			// PLTE data holds 3 bytes (R, G, B) per entry, starting 8 bytes after the chunk start.
			int count = readInt(png, pos) / 3;
			for (int i = 0; i < count; i++) {

				int p = pos + 8 + i * 3;
				if ((png[p] & 0xff) == rgb[0] && (png[p + 1] & 0xff) == rgb[1] && (png[p + 2] & 0xff) == rgb[2])
					return (short) i;
			}
		}
		return -1;
	}

	/**
	 * Kopie des PNG mit ersetzten Palettenfarben {Index, R, G, B}; null ohne Palette.
	 */
	public static byte[] recolor(byte[] png, short[][] pairs) {

		int pos = findPalette(png);
		if (pos < 0)
			return null;

		byte[] result = new byte[png.length];
		System.arraycopy(png, 0, result, 0, png.length);

		int length = readInt(png, pos);
		for (int i = 0; i < pairs.length; i++) {

			// A negative index, which findColor returns for an absent color, skips that pair.
			if (pairs[i][0] < 0)
				continue;
			int p = pos + 8 + pairs[i][0] * 3;
			result[p] = (byte) pairs[i][1];
			result[p + 1] = (byte) pairs[i][2];
			result[p + 2] = (byte) pairs[i][3];
		}

		// Prüfsumme über Typ und Daten neu berechnen
		int crc = 0xffffffff;
		// Recomputes the bit-reflected CRC-32 over the type and data bytes and stores it
		// big-endian after the data. PNG checks this value for each chunk, so a changed palette
		// needs a new one.
		for (int i = pos + 4; i < pos + 8 + length; i++) {

			crc ^= result[i] & 0xff;
			for (int k = 0; k < 8; k++)
				crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
		}
		crc = ~crc;
		int p = pos + 8 + length;
		result[p] = (byte) (crc >>> 24);
		result[p + 1] = (byte) (crc >>> 16);
		result[p + 2] = (byte) (crc >>> 8);
		result[p + 3] = (byte) crc;
		return result;
	}

	private static int readInt(byte[] b, int pos) {

		// Reads a big-endian 32-bit value, the byte order PNG uses for chunk lengths.
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}
}
