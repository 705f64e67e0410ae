package game;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import z.playw.bubbles.GameMIDlet;

/**
 * Startet das Spiel headless in MicroEmulator und drückt seine Tasten.
 */
public final class Phone {

	public static final int FIRE = -5, BACK = -7, OK = -6, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

	/** Startet GameMIDlet; url: der Highscore-Server oder null. */
	public static void start(String url) throws Exception {

		File jad = File.createTempFile("bubbles", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Bubbles,,z.playw.bubbles.GameMIDlet\nMIDlet-Version: 1.2.3\n"
				+ (url != null ? "Highscore-URL: " + url + "\n" : ""));
		w.close();
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
				"z.playw.bubbles.GameMIDlet" });
		waitFor(() -> GameMIDlet.screen != null && GameScreen.running, 10000);
	}

	/** Taste drücken und loslassen, dann warten, bis die Spielschleife sie genommen hat. */
	public static void press(int... codes) throws Exception {

		for (int code : codes) {
			GameMIDlet.screen.keyPressed(code);
			GameMIDlet.screen.keyReleased(code);
			waitFor(() -> !GameScreen.keyMap.hasEvents, 5000);
			Thread.sleep(60);
		}
	}

	/** Wartet, bis die Bedingung gilt; sonst AssertionError. */
	public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {

		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Menü ansteuern: Eintrag mit diesem Text wählen. */
	public static void select(String item) throws Exception {

		for (int i = 0; i < 10 && !GameScreen.menuItems[GameScreen.menuSelection].equals(item); i++)
			press(RIGHT);
		press(OK);
	}

	/** Startet das Spiel (url: Highscore-Server oder null) bis ins Hauptmenü (beim ersten Start Englisch). */
	public static void menu(String url) throws Exception {

		start(url);
		waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_MENU && GameScreen.menuItems != null, 15000);
		if (GameScreen.subState == 6)
			press(OK);
	}

	/** Play im Hauptmenü: wartet auf das Spielfeld. */
	public static Playfield play() throws Exception {

		select("Play");
		waitFor(() -> GameScreen.playfield != null, 10000);
		return GameScreen.playfield;
	}

	/** Ändert den Spielstand, während die Spielschleife ruht. */
	public static void rig(Runnable r) throws Exception {

		Playfield p = GameScreen.playfield;
		p.paused = true;
		Thread.sleep(60);
		r.run();
		p.paused = false;
	}

	/** Ein Stück Kette: Position der vordersten Kugel, die Farben. */
	public static Layer layer(int position, int... colors) {

		byte[] c = new byte[colors.length];
		for (int i = 0; i < c.length; i++)
			c[i] = (byte) colors[i];
		return new Layer(c, position);
	}

	/** Die Kette als Text, Stücke durch '|' getrennt, z.B. "12|3". */
	public static String chain() {

		StringBuilder s = new StringBuilder();
		for (Layer l = Playfield.firstLayer; l != null; l = l.next) {
			for (byte c : l.colors)
				s.append(c);
			s.append(l.next != null ? "|" : "");
		}
		return s.toString();
	}
}
