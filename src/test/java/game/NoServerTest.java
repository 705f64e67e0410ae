/*
 * Runs the online menu, a score submit and a new game against a loopback port that nothing listens
 * on. Each of the three online steps ends in the failure prompt, BACK returns to the main menu,
 * and play still starts afterwards.
 */
package game;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

/** The JAD names a server, but none runs there. */
public class NoServerTest {

	@Test
	public void connectionErrorThenMenuAndTheGameGoesOn() throws Exception {
		// Binding port 0 and closing again yields a free loopback port with no listener, so every
		// connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		OnlineTest.begin("http://127.0.0.1:" + socket.getLocalPort() + "/");
		OnlineTest.bestPlayers();
		OnlineTest.answer(OnlineTest.failed(), Phone.BACK);
		OnlineTest.atMenu();
		GameMIDlet.playerName.append("MAX");
		Phone.select(OnlineTest.t(23));
		Phone.select(OnlineTest.t(69));
		OnlineTest.answer(OnlineTest.failed(), Phone.BACK);
		OnlineTest.atMenu();
		Thread.sleep(500);
		assertNull(GameScreen.headerText); // kein Titel im Hauptmenü
		OnlineTest.gameOver(1500);
		OnlineTest.answer(OnlineTest.failed(), Phone.BACK);
		OnlineTest.atMenu();
		Thread.sleep(500);
		assertNull(GameScreen.overlay); // der Fehler nur einmal
		Phone.select(OnlineTest.t(19));
		Phone.waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_GAME, 20000);
	}
}
