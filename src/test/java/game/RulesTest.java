/*
 * Steps a paused level-1 game by hand. @BeforeClass pauses play with BACK so the game loop leaves
 * the playfield alone. @Before resets level, state and health and parks the coins. Each test
 * builds a chain with Phone.layer and calls update() until a condition holds.
 */
package game;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Die Spielregeln, Schritt für Schritt an einem angehaltenen Spiel in Level 1. */
public class RulesTest {

	static Playfield p;

	@BeforeClass
	public static void start() throws Exception {
		Phone.menu(null);
		p = Phone.play();
		Phone.press(Phone.BACK);
		assertTrue(p.paused);
	}

	@Before
	public void noCoins() {
		Playfield.level = 0;
		p.state = 0;
		p.health = 100;
		p.coinTimes = new long[] { Long.MAX_VALUE, Long.MAX_VALUE };
		p.coinPositions = new int[] { -99, -99, -99, -99 };
	}

	/** Schritte, bis die Bedingung gilt. */
	static void run(Callable<Boolean> until) throws Exception {
		for (int i = 0; !until.call(); i++) {
			// More than 2000 steps without the condition fails the test instead of looping
			// forever.
			assertTrue(i < 2000);
			p.update();
		}
	}

	/** Schuss aus der Rampe auf die Kugel an Position pos der ersten Reihe. */
	static void shoot(int color, int pos) throws Exception {
		p.ballColor = color;
		p.ballX = Playfield.at(pos, 0);
		// Stepping stops when ballY reads 118; if it never does, run() fails after 2000 steps.
		p.ballY = 117;
		run(() -> p.ballY == 118);
	}

	@Test
	public void shotJoinsAndThreeOfAColourBurst() throws Exception {
		Playfield.firstLayer = Phone.layer(60, 1, 2, 2, 3);
		// A 1 fired at position 42 joins the four-ball layer at 60 without any burst, making five
		// balls.
		shoot(1, 42);
		assertEquals(5, Phone.chain().length());
		long score = p.score;
		// The 2 at 54 makes three 2s, which burst for +30 and split the chain, with the joined 1
		// on either side of the 3.
		shoot(2, 54);
		assertTrue(Phone.chain().matches("1\\|(31|13)"));
		assertEquals(30, p.score - score);
		assertEquals("+30", p.pointsText.toString());
		assertTrue(p.pointsY > 0);
		Playfield.firstLayer = Phone.layer(60, 1, 2, 2, 3);
		shoot(Playfield.JOKER, 54);
		assertEquals("1|3", Phone.chain());
	}

	@Test
	public void gapClosesAndMatchingPiecesBurstAsCombo() throws Exception {
		Playfield.firstLayer = Phone.layer(90, 1, 2);
		// There is a gap between the back piece at 60 and the front one at 90, and only the back
		// piece moves until they meet.
		Playfield.firstLayer.next = Phone.layer(60, 2, 2, 3);
		long score = p.score;
		run(() -> Playfield.firstLayer.next.position > 70);
		assertEquals(90, Playfield.firstLayer.position);
		run(() -> Playfield.firstLayer.colors.length == 1);
		assertEquals("1|3", Phone.chain());
		// The front piece's 2 meets the back piece's 2,2, so three burst as a combo, with the wave
		// and shake timers running.
		assertTrue(p.bonusText.toString().startsWith("Combo 30"));
		assertEquals(60, p.score - score);
		assertTrue(Playfield.waveEndTime > Playfield.gameTime && Playfield.shakeEndTime > Playfield.gameTime);
		run(() -> Playfield.firstLayer.next == null);
		assertEquals("13", Phone.chain());
		int front = Playfield.firstLayer.position;
		run(() -> Playfield.firstLayer.position > front);
	}

	@Test
	public void clearedLevelLeadsToALongerFasterOne() throws Exception {
		Playfield.firstLayer = Phone.layer(60, 1, 1);
		// 256 steps measure how far the chain moves at this level, for comparison after the level
		// change.
		for (int i = 0; i < 256; i++)
			p.update();
		int slow = Playfield.firstLayer.position - 60;
		shoot(1, 60 + slow);
		assertEquals(3, p.state);
		assertTrue(p.bonusText.toString().startsWith("Level bonus"));
		run(() -> p.explosionPositions[0] > 0 && p.explosionPositions[0] < Playfield.reachedPosition);
		run(() -> p.state == 0);
		assertEquals(1, Playfield.level);
		assertTrue(p.messageText.startsWith("Level 2") && p.messageY > 0);
		assertEquals(24, Phone.chain().length());
		Playfield.firstLayer = Phone.layer(60, 1, 1);
		for (int i = 0; i < 256; i++)
			p.update();
		assertTrue(Playfield.firstLayer.position - 60 > slow);
	}

	@Test
	public void penguinHitsCostHealthThenALife() throws Exception {
		// end - 1 is the same spot PenguinTest pushes to; the front ball is taken off there,
		// leaving 21.
		int end = Playfield.path.length * 3 - 6;
		Playfield.firstLayer = Phone.layer(end - 1, 1, 2, 1);
		p.health = 50;
		run(() -> p.health < 50);
		assertEquals("21", Phone.chain());
		assertEquals(1, GameScreen.mode);
		run(() -> p.state == 4);
		assertEquals(2, GameScreen.mode);
		int lives = Playfield.lives;
		int level = Playfield.level;
		run(() -> p.state == 0);
		assertEquals(lives - 1, Playfield.lives);
		assertEquals(level, Playfield.level);
		assertEquals(100, p.health);
		assertEquals(20 + 4 * level, Phone.chain().length());
	}
}
