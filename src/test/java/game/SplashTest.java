package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest {

	@Test
	public void keyEndsSplash() throws Exception {
		Phone.start(null);
		assertEquals(0, GameScreen.screenState);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameScreen.screenState == 1, 500);
	}
}
