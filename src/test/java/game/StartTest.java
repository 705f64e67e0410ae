package game;

import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

public class StartTest {

	@Test
	public void splashLeadsToLanguageChoiceOnFirstStart() throws Exception {
		Phone.start(null);
		assertEquals(0, GameScreen.screenState);
		Phone.waitFor(() -> GameScreen.screenState == 1, 15000);
		assertEquals(6, GameScreen.subState);
		assertEquals("English", GameScreen.menuItems[0]);
	}
}
