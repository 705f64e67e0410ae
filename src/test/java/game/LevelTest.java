/*
 * Plays through level changes on one running emulator. clear() rigs a two-ball chain and fires a
 * matching ball into it. The test waits out the transition to the next level, then clears the last
 * level to reach the finished screen and the restart with the score kept.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

/** Geschaffte Level: Level complete, das nächste, nach dem letzten der Abschluss und wieder Level 1. */
public class LevelTest {

	static Playfield p;

	/** Die letzten beiden Kugeln abschießen. */
	static void clear() throws Exception {
		Phone.rig(() -> {
			Playfield.firstLayer = Phone.layer(40, 1, 1);
			p.ballColor = 1;
			p.ballX = Playfield.at(40, 0);
		});
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> p.state == 3, 2000);
		assertTrue(p.bonusText.toString().startsWith("Level bonus"));
	}

	@Test
	public void clearedLevelsLeadOn() throws Exception {
		Phone.menu(null);
		p = Phone.play();
		clear();
		Phone.waitFor(() -> p.explosionPositions[1] < Playfield.reachedPosition, 2000);
		Phone.waitFor(() -> p.state == 0, 5000);
		assertEquals(1, Playfield.level);
		assertTrue(p.messageText.startsWith("Level 2"));
		assertEquals(24, Phone.chain().length());

		// Index 9 acts as the last level here, so this clear leads to the finished screen instead
		// of another level.
		Playfield.level = 9;
		clear();
		long score = p.score;
		Phone.waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_FINISHED, 5000);
		assertTrue(GameMIDlet.texts[68].startsWith("Congratulations"));
		Phone.waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_GAME && GameScreen.playfield != null, 8000);
		assertEquals(0, Playfield.level);
		assertEquals(score, GameScreen.playfield.score);
	}
}
