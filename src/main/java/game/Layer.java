package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ein Stück der Kugelkette.
 */
public final class Layer {

	// Nächstes Stück (weiter hinten auf dem Pfad)
	public Layer next;

	// Farben der Kugeln, vorderste zuerst
	public byte[] colors;

	// Position der vordersten Kugel auf dem Pfad (Sechstel eines Abschnitts)
	public int position;

	public Layer(byte[] colors, int position) {

		this.colors = colors;
		this.position = position;
	}

	/**
	 * Kugeln malen, die auf dem Pfad liegen; reversed: die vorderste zuletzt.
	 */
	public void draw(Graphics g, boolean reversed) {

		int n = colors.length;
		int end = Playfield.path.length * 3 - 6;
		for (int i = 0; i < n; i++) {

			int k = reversed ? n - 1 - i : i;
			int p = position - 6 * k;
			if (p >= 0 && p < end)
				drawBubble(g, Playfield.at(p, 0), Playfield.at(p, 1), colors[k]);
		}
	}

	/**
	 * Eine Kugel mittig auf x, y malen, den Joker bunt.
	 */
	public static void drawBubble(Graphics g, int x, int y, int color) {

		Image image = color == Playfield.JOKER ? GameScreen.multiColorImage : GameScreen.bubbleImages[color];
		g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
