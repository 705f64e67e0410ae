package game;

import javax.microedition.lcdui.Graphics;

public final class Layer {

	public Layer next;

	public void draw(Graphics g, boolean reversed) {
	}

	public static void drawBubble(Graphics g, int x, int y, int color) {
	}
}
