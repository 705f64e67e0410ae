/*
 * Enters the nine-key cheat in the main menu, then pushes the chain to the penguin at health 25.
 * It checks that losing all health leaves the three lives untouched.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Mit dem Cheat im Hauptmenü kostet der Pinguin kein Leben. */
public class CheatTest {

	@Test
	public void cheatKeepsLives() throws Exception {
		Phone.menu(null);
		Phone.press('8', '7', '8', '7', '8', '4', '8', '6', '7');
		assertTrue(GameScreen.cheatUnlocked);
		Playfield p = Phone.play();
		Phone.rig(() -> {
			Playfield.firstLayer.position = Playfield.path.length * 3 - 7;
			p.health = 25;
		});
		Phone.waitFor(() -> p.state == 4, 3000);
		Phone.waitFor(() -> p.state == 0, 5000);
		assertEquals(3, Playfield.lives);
	}
}
