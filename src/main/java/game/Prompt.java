package game;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

/**
 * Modale Dialoge: halten die Spielschleife an, bis sie beantwortet sind.
 */
public final class Prompt {

	// Hintergrund hinter dem Feld
	private static final int BACKGROUND = 0xd6c49a;

	final String text;
	private final Callback font;
	private final int color;
	private final int type;
	private final int width;
	private final int height;
	private final boolean scroll;
	private final boolean clearBG;
	private final boolean drawBG;

	private int scrollPos;
	private int answer;

	// Namenseingabe
	private StringBuffer name;
	private int min;
	private int max;
	private char lastKey;
	private long lastKeyTime;

	private Prompt(String text, Callback font, int color, int type, int width, int height,
			boolean scroll, boolean clearBG, boolean drawBG) {

		this.text = text;
		this.font = font;
		this.color = color;
		this.type = type;
		this.width = width;
		this.height = height;
		this.scroll = scroll;
		this.clearBG = clearBG;
		this.drawBG = drawBG;
	}

	/**
	 * Text in einem Feld zeigen. Typ 0: 1 auf OK oder zurück; Typ 1: 1 auf OK (ja), 2 auf zurück (nein).
	 */
	public static int show(String text, Callback font, int color, int type, int width, int height,
			boolean scroll, boolean clearBG, boolean drawBG) {

		return new Prompt(text, font, color, type, width, height, scroll, clearBG, drawBG).run(null);
	}

	public static int ask(String text, Callback font, int color, int type) {

		return show(text, font, color, type, 118, 64, false, true, false);
	}

	/**
	 * Namen mit den Zifferntasten eingeben; "" wenn mit leerer Eingabe abgebrochen.
	 */
	public static String input(String text, Callback font, int color, int min, int max) {

		Prompt p = new Prompt(text, font, color, 2, 118, 64, false, true, false);
		p.name = new StringBuffer();
		p.min = min;
		p.max = max;
		p.run(null);
		return p.name.toString();
	}

	/**
	 * Text zeigen, bis der Thread beendet ist.
	 */
	public static void waitFor(String text, Callback font, int color, Thread t) {

		new Prompt(text, font, color, 3, 118, 64, false, true, false).run(t);
	}

	private int run(Thread t) {

		GameScreen.overlay = this;
		while (answer == 0 && (t == null || t.isAlive())) {

			GameMIDlet.screen.pollKeys();
			GameMIDlet.screen.refresh();

			try { Thread.sleep(20L); }

			// Ausnahmebehandlung
			catch (InterruptedException e) { e.printStackTrace(); }
		}
		GameScreen.overlay = null;
		return answer;
	}

	public void handleKey(char key) {

		switch (key) {

			// OK
			case '\0':
			case '\u0002':
			case '5':
				if (type == 2 && key == '5')
					enterDigit(key);
				else if (type < 2 || type == 2 && name.length() >= min)
					answer = 1;
				return;

			// Zurück
			case '\u0001':
				if (type < 2)
					answer = type + 1;
				else if (type == 2 && name.length() == 0)
					answer = 2;
				return;

			// Links: löschen
			case '\u0003':
				if (type == 2 && name.length() > 0) {
					name.deleteCharAt(name.length() - 1);
					lastKey = 0;
				}
				return;

			// Hoch, runter
			case '\u0005':
				scrollPos = Math.max(scrollPos - 10, 0);
				return;
			case '\u0006':
				scrollPos += 10;
				return;

			default:
				if (type == 2 && key >= '0' && key <= '9')
					enterDigit(key);
		}
	}

	private void enterDigit(char key) {

		String letters = GameScreen.keyMap.letters(key);
		long now = System.currentTimeMillis();

		// Dieselbe Taste innerhalb einer Sekunde: nächster Buchstabe
		if (key == lastKey && now - lastKeyTime < 1000L && name.length() > 0) {

			int i = letters.indexOf(name.charAt(name.length() - 1));
			name.setCharAt(name.length() - 1, letters.charAt((i + 1) % letters.length()));
		}
		else if (name.length() < max)
			name.append(letters.charAt(0));
		else
			key = 0;

		lastKey = key;
		lastKeyTime = now;
	}

	public void draw(Graphics g) {

		g.setClip(0, 0, GameScreen.GAME_WIDTH, GameScreen.GAME_HEIGHT);
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, GameScreen.GAME_WIDTH, GameScreen.GAME_HEIGHT);

		if (GameScreen.headerText != null)
			GameScreen.drawPanel(g, GameScreen.headerText, 21, 1, 85, 20, true, true, false);

		int x = (GameScreen.GAME_WIDTH - width) / 2;
		int y = (GameScreen.GAME_HEIGHT - height) / 2;
		GameScreen.drawPanel(g, null, x, y, width, height, scroll, clearBG, drawBG);

		String shown = name == null ? text : text + "\n\n" + name + (type == 2 ? "_" : "");
		short[][] lines = font.measure(shown.toCharArray(), width - 4);
		int textHeight = lines.length * font.height;

		// Nicht weiter rollen als der Text reicht
		scrollPos = Math.min(scrollPos, Math.max(textHeight - height + 4, 0));

		g.setClip(x, y + 2, width, height - 4);
		int oldColor = font.color;
		font.color = color;
		font.drawText(g, shown, x + 2, (textHeight > height ? y + 2 : y) - scrollPos, width - 4,
				textHeight > height ? textHeight : height, Graphics.HCENTER | Graphics.VCENTER);
		font.color = oldColor;

		g.setClip(0, 0, GameScreen.GAME_WIDTH, GameScreen.GAME_HEIGHT);
		if (type != 3)
			GameScreen.drawOkButton(g, 1, 114);
		if (type == 1)
			GameScreen.drawCancelButton(g, 126, 114);
		else if (type != 3)
			GameScreen.drawBackButton(g, 126, 114);
	}
}
