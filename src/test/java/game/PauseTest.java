/*
 * Pauses a running game with BACK, visits help from the pause menu and continues. It then exits to
 * the main menu and resumes the saved game through Play.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Zurück im Spiel: Pausenmenü mit Hilfe; Exit, dann Continue im Hauptmenü. */
public class PauseTest {

	/**
	 * Pause menu items are reached with DOWN, at most five presses, where Phone.select uses RIGHT.
	 * OK then picks whatever is selected, even if item never came up.
	 */
	static void pick(String item) throws Exception {
		for (int i = 0; i < 5 && !GameScreen.menuItems[GameScreen.menuSelection].equals(item); i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
	}

	@Test
	public void backPausesAndExitKeepsTheGame() throws Exception {
		Phone.menu(null);
		Playfield p = Phone.play();
		Phone.press(Phone.BACK);
		assertTrue(p.paused);
		assertArrayEquals(new String[] { "Continue", "Help", "Exit" }, GameScreen.menuItems);
		long time = Playfield.gameTime;
		pick("Help");
		assertEquals(8, GameScreen.subState);
		pick("How to play");
		assertNotNull(GameScreen.overlay);
		Phone.press(Phone.OK, Phone.BACK);
		assertEquals(13, GameScreen.subState);
		// gameTime stays frozen for the whole help detour while the game is paused.
		assertEquals(time, Playfield.gameTime);
		pick("Continue");
		assertFalse(p.paused);
		Phone.waitFor(() -> Playfield.gameTime > time, 1000);

		Phone.rig(() -> p.score = 1230);
		Phone.press(Phone.BACK);
		pick("Exit");
		Phone.waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_MENU && GameScreen.menuItems != null, 5000);
		assertEquals(0, GameScreen.subState);
		Phone.select("Play");
		// An unfinished game makes Play open a choice; OK takes Continue, the first item.
		assertArrayEquals(new String[] { "Continue", "New game" }, GameScreen.menuItems);
		Phone.press(Phone.OK);
		Phone.waitFor(() -> GameScreen.playfield != null, 10000);
		assertEquals(0, Playfield.level);
		assertEquals(1230, GameScreen.playfield.score);
	}
}
