/*
 * Pushes the chain to the end of the path twice in one game. From health 50 it costs one life.
 * With one life left it ends the game, and level, lives and score are reset in the main menu.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Die Kette erreicht den Pinguin: Gesundheit, Leben, Game over, Hauptmenü. */
public class PenguinTest {

	static Playfield p;

	/** Die Kette ans Ende des Pfads schieben. */
	static void push(int health) throws Exception {
		Phone.rig(() -> {
			// path.length * 3 - 7 puts the front ball at the same spot near the path's end that
			// RulesTest uses.
			Playfield.firstLayer.position = Playfield.path.length * 3 - 7;
			p.health = health;
		});
	}

	@Test
	public void chainAtThePenguinCostsLivesUntilGameOver() throws Exception {
		Phone.menu(null);
		p = Phone.play();
		push(50);
		Phone.waitFor(() -> p.health == 25, 3000);
		assertEquals(1, GameScreen.mode);
		Phone.waitFor(() -> p.state == 4, 3000);
		assertEquals(2, GameScreen.mode);
		// Lives drop only once state returns to 0, not when state 4 begins.
		assertEquals(3, Playfield.lives);
		Phone.waitFor(() -> p.state == 0, 5000);
		assertEquals(2, Playfield.lives);
		assertEquals(100, p.health);
		assertEquals(0, Playfield.level);
		assertEquals(0, GameScreen.mode);

		Playfield.lives = 1;
		push(25);
		Phone.waitFor(() -> p.state == 4, 3000);
		assertEquals(1, Playfield.lives);
		Phone.waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_MENU && GameScreen.menuItems != null, 6000);
		assertEquals(0, GameScreen.subState);
		assertEquals(-1, Playfield.level);
		assertEquals(3, Playfield.lives);
		assertEquals(0, GameScreen.score);
	}
}
