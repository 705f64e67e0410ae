package game;

public final class Playfield {

	public static int level = -1;
	public static boolean needsInit;
	public static int lives;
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

	public static void reset() {
	}

	public static int lerp(int a, int b, long t0, long t1, long t) {
		return a;
	}

	public static long fromFixed(long v, int bits) {
		return v >> bits;
	}

	public static void exitGame() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void update() {
	}
}
