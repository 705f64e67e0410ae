/*
 * Walks through the menus in one emulator session. @BeforeClass boots the game once without a
 * highscore URL, and the tests a_ to g_ run in name order. Each test starts on the screen the
 * previous one left, so running one alone or reordering them breaks the rest. The run goes splash,
 * language list, main menu, help, about, cheat code and exit.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.GameMIDlet;

/** Die Menüs, nacheinander in einem Spiel: erster Start ohne gespeicherte Einstellungen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the emulator without waiting for the menu, so a_ still sees the splash.
		Phone.start(null);
	}

	@Test
	public void a_splashEndsInLanguageChoice() throws Exception {
		assertEquals(GameScreen.SCREEN_SPLASH, GameScreen.screenState);
		Phone.waitFor(() -> GameScreen.screenState == GameScreen.SCREEN_MENU && GameScreen.menuItems != null, 15000);
		assertEquals(6, GameScreen.subState);
		assertEquals("English", GameScreen.menuItems[0]);
	}

	@Test
	public void b_movingThroughLanguagesSwitchesTexts() throws Exception {
		// Moving the selection swaps both string tables before OK is pressed; two steps down from
		// English load the German files.
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertArrayEquals(GameMIDlet.loadStrings("langde.dat"), GameMIDlet.texts);
		assertArrayEquals(GameMIDlet.loadStrings("HighScoresde.dat"), GameMIDlet.onlineTexts);
		Phone.press(Phone.OK);
		assertEquals(0, GameScreen.subState);
		assertEquals(GameMIDlet.texts[19], GameScreen.menuItems[0]);
	}

	@Test
	public void c_languageFromMainMenu() throws Exception {
		Phone.select(GameMIDlet.texts[12]);
		assertEquals(6, GameScreen.subState);
		Phone.press(Phone.RIGHT);
		assertArrayEquals(GameMIDlet.loadStrings("langit.dat"), GameMIDlet.texts);
		Phone.press(Phone.OK);
		assertEquals(GameMIDlet.texts[19], GameScreen.menuItems[0]);
	}

	@Test
	public void d_helpPages() throws Exception {
		Phone.select(GameMIDlet.texts[25]);
		Phone.select(GameMIDlet.texts[26]);
		assertSame(GameMIDlet.texts[33], GameScreen.overlay.text);
		Phone.press(Phone.OK);
		Phone.select(GameMIDlet.texts[27]);
		assertSame(GameMIDlet.texts[34], GameScreen.overlay.text);
		Phone.press(Phone.BACK);
		Phone.select(GameMIDlet.texts[28]);
		assertEquals(11, GameScreen.subState);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
		// Each scroll key moves scrollPos by 10: down, down, up gives 10, 20, 10.
		assertEquals(10, GameMIDlet.screen.scrollPos);
		Phone.press(Phone.BACK, Phone.BACK);
		assertEquals(0, GameScreen.subState);
	}

	@Test
	public void e_aboutShowsVersion() throws Exception {
		Phone.select(GameMIDlet.texts[29]);
		// The version comes from the MIDlet-Version line that Phone.start writes into the JAD.
		assertTrue(GameScreen.overlay.text.endsWith("1.2.3"));
		Phone.press(Phone.OK);
		assertEquals(0, GameScreen.subState);
	}

	@Test
	public void f_cheatCode() throws Exception {
		Phone.press('8', '7', '8', '7', '8', '4', '8', '6');
		assertFalse(GameScreen.cheatUnlocked);
		Phone.press('7');
		assertTrue(GameScreen.cheatUnlocked);
	}

	@Test
	public void g_exitSavesSettings() throws Exception {
		Phone.press(Phone.RIGHT);
		Phone.select(GameMIDlet.texts[2]);
		Phone.waitFor(() -> !GameScreen.running, 2000);
		// Opening with createIfNecessary false throws if exiting did not create the settings
		// store, so this also checks that the store exists.
		RecordStore store = RecordStore.openRecordStore("settings", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(3, in.readByte());
	}
}
