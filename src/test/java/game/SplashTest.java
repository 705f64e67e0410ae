/*
 * Checks that pressing FIRE on the splash reaches the main menu within half a second.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest {

	@Test
	public void keyEndsSplash() throws Exception {
		Phone.start(null);
		assertEquals(GameScreen.SCREEN_SPLASH, GameScreen.screenState);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_MENU, 500);
	}
}
