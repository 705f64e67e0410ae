package game;

import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

/** Das Telefon verdeckt das Spiel: es hält an, im Pausenmenü. */
public class HideTest {

	@Test
	public void hidingPauses() throws Exception {
		Phone.menu(null);
		Playfield p = Phone.play();
		GameMIDlet.screen.hideNotify();
		assertTrue(p.paused);
		assertEquals(13, GameScreen.subState);
		long time = Playfield.gameTime;
		Thread.sleep(200);
		assertEquals(time, Playfield.gameTime);
	}
}
