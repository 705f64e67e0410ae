package game;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

/**
 * Das Spiel: eine Kugelkette rollt auf einem Pfad zum Pinguin.
 * Positionen auf dem Pfad zählen in Sechsteln eines Abschnitts (9 Pixel), eine Kugel ist sechs lang.
 */
public final class Playfield {

	// Farbe des Jokers
	public static final int JOKER = -1;

	// Höhe der Abschussrampe
	private static final int LAUNCH = 118;

	// Pfade der Level: Eckpunkte als Spalte ('a' = x 4, je 9 Pixel) und Zeile ('0' = y 26, je 9 Pixel)
	private static final String[] PATHS = {
		"`0n0n4a4a8j8",
		"o0a0a4n4n8b8",
		"`0n0n3a3a6n6n8f8",
		"o0a0a3n3n6a6a8l8",
		"`0n0n8a8a3k3k6c6",
		"o0a0a8n8n3c3c6l6",
		"`0n0n2a2a4n4n6a6a8j8",
		"o0a0a2n2n4a4a6n6n8d8",
		"`0n0n8a8a2l2l6c6c4i4",
		"o0a0a8n8n2c2c6l6l4e4"
	};

	private static final byte[] NONE = new byte[0];

	public static int level = -1;
	public static boolean needsInit;
	public static int lives = 3;
	public static int[] path;
	public static Layer firstLayer;
	public static long gameTime;
	public static long lastTime;
	public static long waveEndTime;
	public static long shakeEndTime;
	public static int reachedPosition;
	public static int pendingState;

	public long score;
	public int state;
	public boolean paused;
	public int health;
	public int ballX;
	public int ballY;
	public int ballColor;
	public int nextBallColor;
	public int coinCount;
	public long[] coinTimes;
	public int[] coinPositions;
	public int messageX;
	public int messageY;
	public int messageWidth;
	public String messageText;
	public int bonusX;
	public int bonusY;
	public StringBuffer bonusText = new StringBuffer();
	public int pointsX;
	public int pointsY;
	public StringBuffer pointsText = new StringBuffer();
	public int waveColor;
	public int[] explosionPositions;
	public int stepCounter;

	// Geschwindigkeit der Kette (1/256 Position je Schritt) und Rest
	private int speed;
	private int shift;

	// Bewegung der Rampe je Schritt, Kombos seit dem letzten Schuss
	private int move;
	private int combo;

	public Playfield() {

		score = GameScreen.score;
		gameTime = 0;
		if (needsInit) {
			level++;
			needsInit = false;
		}
		coinCount = 2;
		coinTimes = new long[2];
		coinPositions = new int[4];
		explosionPositions = new int[6];
		ballX = 64;
		startLevel();
	}

	/**
	 * Neues Spiel.
	 */
	public static void reset() {

		level = -1;
		lives = 3;
		GameScreen.score = 0;
	}

	/**
	 * Linear von a nach b, während t von t0 nach t1 läuft; außerhalb a bzw. b.
	 */
	public static int lerp(int a, int b, long t0, long t1, long t) {

		if (t <= t0)
			return a;
		if (t >= t1)
			return b;
		return (int) (a + (b - a) * (t - t0) / (t1 - t0));
	}

	public static long fromFixed(long v, int bits) {
		return v >> bits;
	}

	public static void exitGame() {

		GameMIDlet.saveSettings();
		GameScreen.midlet.notifyDestroyed();
	}

	/**
	 * Punkt des Pfads an Position p: k = 0 x, k = 1 y.
	 */
	static int at(int p, int k) {

		int i = p / 6 << 1;
		return lerp(path[i + k], path[i + 2 + k], 0, 6, p % 6);
	}

	public void pause() {

		paused = true;
		move = 0;
		GameScreen.subState = 13;
		GameMIDlet.screen.setupMenu();
	}

	public void resume() {

		paused = false;
	}

	private void startLevel() {

		// Pfad aus den Eckpunkten, Punkte 9 Pixel auseinander
		String s = PATHS[level];
		int[] p = new int[400];
		int x = s.charAt(0) - 'a';
		int y = s.charAt(1) - '0';
		int n = 0;
		for (int i = 2; i < s.length(); i += 2) {

			int tx = s.charAt(i) - 'a';
			int ty = s.charAt(i + 1) - '0';
			do {
				p[n++] = 4 + 9 * x;
				p[n++] = 26 + 9 * y;
				x += tx > x ? 1 : tx < x ? -1 : 0;
				y += ty > y ? 1 : ty < y ? -1 : 0;
			} while (x != tx || y != ty);
		}
		p[n++] = 4 + 9 * x;
		p[n++] = 26 + 9 * y;
		path = new int[n];
		System.arraycopy(p, 0, path, 0, n);

		// Kette: länger, bunter und schneller mit dem Level, nie drei gleiche hintereinander
		byte[] c = new byte[20 + 4 * level];
		int colors = 3 + level / 4;
		for (int i = 0; i < c.length; i++) {

			int color = i > 0 && GameMIDlet.random.nextInt(2) == 0 ? c[i - 1] : GameMIDlet.random.nextInt(colors);
			if (i > 1 && color == c[i - 1] && color == c[i - 2])
				color = (color + 1) % colors;
			c[i] = (byte) color;
		}
		firstLayer = new Layer(c, 0);
		speed = 20 + 4 * level;
		shift = 0;

		state = 0;
		health = 100;
		reachedPosition = 0;
		GameScreen.resetPlayfield();

		// Hintergrund mit Pfad und dem Kopf der Lebensanzeige
		Graphics g = GameScreen.offscreenImage.getGraphics();
		GameScreen.drawBackground(g);
		g.drawImage(GameScreen.headImage, 13, 7, Graphics.TOP | Graphics.LEFT);

		// Titel
		messageText = GameScreen.formatText(39, level + 1, null);
		messageX = 0;
		messageY = 50;
		messageWidth = GameScreen.GAME_WIDTH;
		lastTime = gameTime;

		ballY = LAUNCH;
		ballColor = pickColor();
		nextBallColor = pickColor();
	}

	public void update() {

		gameTime += 20;
		stepCounter++;

		// Anzeige zählt zum Punktestand hoch
		GameScreen.score += (score - GameScreen.score + 3) / 4;

		// Texte steigen auf, die Punkte langsamer
		if (pointsY > 0 && (stepCounter & 1) == 0)
			pointsY--;
		if (bonusY > 0)
			bonusY--;
		if (gameTime > lastTime + 2000)
			messageY = 0;

		// Tasten
		KeyMap keys = GameScreen.keyMap;
		while (keys.hasEvents) {

			char key = keys.next();
			boolean down = keys.eventType == 0;
			switch (key) {

				// Links, rechts: auch ein kurzer Druck bewegt die Rampe
				case '\u0003':
				case '4':
					move = down ? -2 : 0;
					moveLauncher();
					break;
				case '\u0004':
				case '6':
					move = down ? 2 : 0;
					moveLauncher();
					break;

				// Feuer
				case '\0':
				case '\u0002':
				case '5':
					if (down && state == 0 && ballY == LAUNCH) {
						ballY--;
						combo = 0;
					}
					break;

				// Zurück: Pause
				case '\u0001':
					if (down) {
						pause();
						return;
					}
					break;

				default:
					break;
			}
		}
		moveLauncher();

		switch (state) {

			// Level geschafft: Explosionen laufen den Pfad entlang bis reachedPosition
			case 3:
			{
				int t = (int) (gameTime - lastTime) / 6;
				for (int i = 0; i < explosionPositions.length; i++) {

					int e = t - 24 * i;
					explosionPositions[i] = e < 0 ? reachedPosition : e;
				}
				if (t - 24 * explosionPositions.length >= reachedPosition && gameTime > lastTime + 2000) {

					if (++level < PATHS.length)
						startLevel();
					else {

						// Alle Level geschafft
						GameScreen.score = score;
						GameScreen.nextState = GameScreen.SCREEN_FINISHED;
						state = 5;
					}
				}
				return;
			}

			// Leben verloren: warten, bis der Pinguin gefallen ist
			case 4:
				if (gameTime > lastTime + 3000) {

					if (!GameScreen.cheatUnlocked)
						lives--;
					if (lives > 0)
						startLevel();
					else {

						// Spiel vorbei: ins Menü, online zum Eintragen
						GameScreen.score = score;
						state = 5;
						GameScreen.nextState = GameScreen.SCREEN_MENU;
						GameScreen.subState = 5;
						if (!Settings.onlineEnabled) {
							reset();
							GameScreen.subState = 0;
						}
					}
				}
				return;

			default:
				break;
		}

		// Münze erscheinen lassen
		int i = GameMIDlet.random.nextInt(500);
		if (i < coinCount && coinTimes[i] < gameTime) {

			coinPositions[2 * i] = 12 + GameMIDlet.random.nextInt(104);
			coinPositions[2 * i + 1] = 34 + GameMIDlet.random.nextInt(60);
			coinTimes[i] = gameTime + 10000;
		}

		// Fliegende Kugel
		if (ballY < LAUNCH) {

			ballY -= 6;
			for (i = 0; i < coinCount; i++) {

				if (coinTimes[i] >= gameTime && near(coinPositions[2 * i], coinPositions[2 * i + 1])) {

					coinTimes[i] = -10000;
					bonus(45, 100 * (level + 1));
				}
			}
			if (hit() || ballY < 20) {

				ballY = LAUNCH;
				ballColor = nextBallColor;
				nextBallColor = pickColor();
			}
		}

		if (firstLayer != null) {

			// Das hinterste Stück wird geschoben, beim Einrollen schneller
			Layer l = firstLayer;
			while (l.next != null)
				l = l.next;
			shift += l.position < 6 * l.colors.length ? 4 * speed : speed;
			l.position += shift >> 8;
			shift &= 255;

			// Stücke, die sich erreichen, schließen sich zusammen; gleiche Farben platzen: Kombo
			l = firstLayer;
			while (l != null && l.next != null) {

				Layer b = l.next;
				int n = l.colors.length;
				if (b.position + 6 < l.position - 6 * (n - 1)) {
					l = b;
					continue;
				}
				l.colors = cut(l.colors, 0, n, b.colors);
				l.position = b.position + 6 * n;
				l.next = b.next;
				int points = burst(l, n - 1);
				if (points > 0) {

					combo++;
					bonus(42, points * combo);
					waveEndTime = gameTime + 800;
					shakeEndTime = gameTime + 500;
				}
				l = firstLayer;
			}

			// Die vorderste Kugel am Ende des Pfads trifft den Pinguin
			int end = path.length * 3 - 6;
			while (firstLayer != null && firstLayer.position >= end) {

				l = firstLayer;
				l.colors = cut(l.colors, 1, l.colors.length, NONE);
				l.position -= 6;
				if (l.colors.length == 0)
					firstLayer = l.next;
				health -= 25;
				GameScreen.penguinLoops = false;
				GameScreen.setMode(1);
			}
		}

		if (health <= 0) {

			// Leben verloren: der Pinguin fällt in drei Teilen
			health = 0;
			state = 4;
			lastTime = gameTime;
			GameScreen.setMode(2);
		}
		else if (firstLayer == null) {

			// Keine Kugel mehr: Level geschafft, Bonus für den Abstand zum Pinguin
			state = 3;
			lastTime = gameTime;
			ballY = LAUNCH;
			bonus(48, (path.length * 3 - 6 - reachedPosition) / 6 * 10 * (level + 1));
		}
		else if (firstLayer.position > reachedPosition)
			reachedPosition = firstLayer.position;
	}

	private void moveLauncher() {

		if (ballY == LAUNCH)
			ballX = Math.max(5, Math.min(122, ballX + move));
	}

	private boolean near(int x, int y) {

		x -= ballX;
		y -= ballY;
		return x * x + y * y < 81;
	}

	/**
	 * Die fliegende Kugel trifft die Kette und reiht sich dort ein.
	 */
	private boolean hit() {

		for (Layer l = firstLayer; l != null; l = l.next) {

			for (int k = 0; k < l.colors.length && l.position - 6 * k >= 0; k++) {

				int p = l.position - 6 * k;
				int x = at(p, 0);
				int y = at(p, 1);
				if (near(x, y)) {

					// Hinter der getroffenen Kugel einfügen, wenn die Kugel auf deren Rückseite liegt
					int j = p / 6 << 1;
					if ((ballX - x) * (path[j + 2] - path[j]) + (ballY - y) * (path[j + 3] - path[j + 1]) < 0)
						k++;

					// Die Kugeln davor rücken eins vor
					l.colors = cut(l.colors, 0, k, cut(new byte[] { (byte) ballColor }, 0, 1,
							cut(l.colors, k, l.colors.length, NONE)));
					l.position += 6;
					burst(l, k);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drei oder mehr einer Farbe um Kugel i platzen (der Joker passt zu jeder);
	 * das Stück teilt sich an der Lücke. Gibt die Punkte zurück.
	 */
	private int burst(Layer l, int i) {

		byte[] c = l.colors;
		int a = i;
		int b = i;
		int color = c[i];
		for (int d = -1; d < 2; d += 2) {

			// Farbe der Reihe: die Kugel selbst, beim Joker die nächste Farbe daneben
			int f = c[i];
			for (int k = i; f == JOKER && k >= 0 && k < c.length; k += d)
				f = c[k];
			int s = i;
			int e = i;
			while (s > 0 && (c[s - 1] == f || c[s - 1] == JOKER))
				s--;
			while (e < c.length - 1 && (c[e + 1] == f || c[e + 1] == JOKER))
				e++;
			if (e - s > b - a) {
				a = s;
				b = e;
				color = f;
			}
		}
		if (b - a < 2)
			return 0;

		// Hinter der Lücke ein eigenes Stück
		Layer rest = l.next;
		if (b + 1 < c.length) {
			Layer r = new Layer(cut(c, b + 1, c.length, NONE), l.position - 6 * (b + 1));
			r.next = rest;
			rest = r;
		}
		if (a > 0) {
			l.colors = cut(c, 0, a, NONE);
			l.next = rest;
		}
		else if (firstLayer == l)
			firstLayer = rest;
		else {
			Layer f = firstLayer;
			while (f.next != l)
				f = f.next;
			f.next = rest;
		}

		// Punkte an der Stelle, Farbe der Blitze
		int points = (b - a + 1) * 10 * (level + 1);
		score += points;
		pointsText.setLength(0);
		pointsText.append('+').append(points);
		int p = Math.max(l.position - 6 * i, 0);
		pointsX = at(p, 0);
		pointsY = at(p, 1);
		short[] rgb = GameMIDlet.colorTables[color == JOKER ? 0 : color];
		waveColor = rgb[3] << 16 | rgb[4] << 8 | rgb[5];
		return points;
	}

	private void bonus(int text, int points) {

		score += points;
		bonusText.setLength(0);
		bonusText.append(GameScreen.formatText(text, points, null));
		bonusX = 64;
		bonusY = 100;
	}

	/**
	 * Farbe einer Kugel der Kette, etwa jedes zehnte Mal der Joker.
	 */
	private static int pickColor() {

		int n = 0;
		for (Layer l = firstLayer; l != null; l = l.next)
			n += l.colors.length;
		int i = GameMIDlet.random.nextInt(n + n / 9 + 1);
		for (Layer l = firstLayer; l != null; l = l.next) {

			if (i < l.colors.length)
				return l.colors[i];
			i -= l.colors.length;
		}
		return JOKER;
	}

	/**
	 * a[from..to) gefolgt von b.
	 */
	private static byte[] cut(byte[] a, int from, int to, byte[] b) {

		byte[] r = new byte[to - from + b.length];
		System.arraycopy(a, from, r, 0, to - from);
		System.arraycopy(b, 0, r, to - from, b.length);
		return r;
	}
}
