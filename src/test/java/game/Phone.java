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
}
