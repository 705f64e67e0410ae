/*
 * Runs one live game: checks loading and the first level message, then moves the ramp. It rigs a
 * chain and fires into it to see a burst, a combo and a coin hit.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Play ohne laufendes Spiel: Laden, Level 1, Rampe, Schuss, Platzen, Kombo, Münze. */
public class PlayTest {

	@Test
	public void playShootsIntoTheChain() throws Exception {
		Phone.menu(null);
		Playfield p = Phone.play();
		assertEquals(15, GameScreen.totalProgress);
		assertEquals(0, Playfield.level);
		assertTrue(p.messageText.startsWith("Level 1") && p.messageY > 0);
		int x = p.ballX;
		Phone.press(Phone.RIGHT);
		assertTrue(p.ballX > x);
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertTrue(p.ballX < x);

		// Kette am Anfang des Pfads: die Zweien platzen, dann treffen sich die Einsen
		Phone.rig(() -> {
			// A 2 fired into 2,2 makes three 2s burst. The 1,1 then closes onto the following 1,
			// so three 1s burst as well, leaving 3 and 4.
			Playfield.firstLayer = Phone.layer(36, 3, 1, 1, 2, 2, 1, 4);
			p.ballColor = 2;
			p.ballX = Playfield.at(18, 0) + 4;
		});
		int next = p.nextBallColor;
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> p.pointsY > 0, 2000);
		assertEquals(next, p.ballColor);
		// The test accepts any next colour still in the chain, or the joker.
		assertTrue(Phone.chain().contains("" + p.nextBallColor) || p.nextBallColor == Playfield.JOKER);
		assertTrue(p.pointsText.toString().startsWith("+"));
		Phone.waitFor(() -> GameScreen.score == p.score, 2000);
		Phone.waitFor(() -> p.bonusText.toString().startsWith("Combo"), 5000);
		assertTrue(Playfield.waveEndTime > 0 && Playfield.shakeEndTime > 0);
		assertEquals(0xff3333, p.waveColor);
		assertEquals("34", Phone.chain().replace("|", ""));

		// Münze über der Rampe
		Phone.rig(() -> {
			// A coin at the ramp's x, valid for five more seconds of gameTime, lies in the next
			// shot's way.
			p.coinPositions[0] = p.ballX;
			p.coinPositions[1] = 100;
			p.coinTimes[0] = Playfield.gameTime + 5000;
		});
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> p.bonusText.toString().startsWith("Coin bonus"), 2000);
	}
}
