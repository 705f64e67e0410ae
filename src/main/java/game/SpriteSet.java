package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animationen aus einer .aej-Datei.
 *
 * Aufbau: ein Byte Anzahl der Animationen, je Animation ein Byte Anzahl der
 * Bilder und deren Nummern (je ein Byte); ein Byte Bildbreite; danach ein PNG,
 * in dem die Bilder nebeneinander liegen.
 */
public final class SpriteSet {

	private final byte[][] anims;
	private final Image image;
	private final int frameWidth;
	private final int frameHeight;
	private final boolean centered;
	private final int duration;

	/**
	 * @param data     Inhalt der .aej-Datei
	 * @param image    Bilderstreifen, null: das PNG der Datei
	 * @param centered Bilder mittig auf x, y zeichnen
	 * @param duration Dauer eines Animationsdurchlaufs in ms
	 */
	public SpriteSet(byte[] data, Image image, boolean centered, int duration) {

		int pos = 0;
		anims = new byte[data[pos++]][];
		for (int i = 0; i < anims.length; i++) {

			anims[i] = new byte[data[pos++]];
			for (int j = 0; j < anims[i].length; j++)
				anims[i][j] = data[pos++];
		}
		frameWidth = data[pos++] & 0xff;

		this.image = image != null ? image : Image.createImage(data, pos, data.length - pos);
		frameHeight = this.image.getHeight();
		this.centered = centered;
		this.duration = duration;
	}

	/**
	 * Bild der Animation zur Zeit zeichnen.
	 *
	 * @return Nummer des Bildes, -1 wenn eine nicht wiederholte Animation vorbei ist
	 */
	public int draw(Graphics g, int anim, long time, int x, int y, byte transform, boolean loop) {

		byte[] frames = anims[anim];
		long index = (time < 0 ? 0 : time) * frames.length / duration;

		if (loop)
			index %= frames.length;
		else if (index >= frames.length)
			return -1;

		drawStill(g, frames[(int) index], x, y, transform);
		return frames[(int) index];
	}

	public int drawLooped(Graphics g, int anim, long time, int x, int y, boolean loop) {

		return draw(g, anim, time, x, y, (byte) 0, loop);
	}

	public void drawStill(Graphics g, int frame, int x, int y, byte transform) {

		g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, transform, x, y,
				centered ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT);
	}
}
