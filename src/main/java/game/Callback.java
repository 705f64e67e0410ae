package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Schrift des Spiels: ein Systemfont in eigener Farbe.
 */
public final class Callback {

	public final Font font;
	public int color;
	public final int height;

	public Callback(Font font, int color) {

		this.font = font;
		this.color = color;
		height = font.getHeight();
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {

		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Text mit Zeilenumbruch in ein Feld setzen, nach dem Anker ausgerichtet.
	 */
	public void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor) {

		char[] text = s.toCharArray();
		short[][] lines = measure(text, w);

		// Senkrecht: oben oder mittig
		int lineY = y;
		if ((anchor & Graphics.VCENTER) != 0)
			lineY = y + (h - lines.length * height) / 2;

		g.setFont(font);
		g.setColor(color);
		for (int i = 0; i < lines.length; i++, lineY += height) {

			int lineX = x;
			if ((anchor & Graphics.HCENTER) != 0)
				lineX = x + (w - lines[i][2]) / 2;
			else if ((anchor & Graphics.RIGHT) != 0)
				lineX = x + w - lines[i][2];

			g.drawChars(text, lines[i][0], lines[i][1] - lines[i][0], lineX, lineY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Text in Zeilen höchstens maxWidth breit umbrechen: je Zeile {Anfang, Ende, Breite}.
	 */
	public short[][] measure(char[] text, int maxWidth) {

		Vector lines = new Vector();
		int start = 0;

		while (start <= text.length) {

			int end = start;
			int lastSpace = -1;
			while (end < text.length && text[end] != '\n') {

				if (text[end] == ' ')
					lastSpace = end;
				if (font.charsWidth(text, start, end + 1 - start) > maxWidth && end > start) {

					// Am letzten Leerzeichen umbrechen, sonst mitten im Wort
					if (lastSpace > start)
						end = lastSpace;
					break;
				}
				end++;
			}

			lines.addElement(new short[] { (short) start, (short) end,
					(short) font.charsWidth(text, start, end - start) });

			// Leerzeichen oder Zeilenende überspringen
			start = end < text.length && (text[end] == ' ' || text[end] == '\n') ? end + 1 : end;
			if (end == text.length)
				break;
		}

		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}
}
