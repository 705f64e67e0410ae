/*
 * Boots without a highscore URL and checks that the main menu then offers no highscores entry.
 */
package game;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The JAD names no highscore server. */
public class NoUrlTest {

	@Test
	public void noHighscoresInTheMenu() throws Exception {
		OnlineTest.begin(null);
		assertFalse(Arrays.asList(GameScreen.menuItems).contains(OnlineTest.t(23)));
	}
}
