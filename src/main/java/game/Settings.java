package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public final class Settings implements Runnable {

	public static boolean onlineEnabled;
	public static byte clientType;
	public static byte clientVersion;
	public static long deviceId;
	public static String nickname = "";
	public static String url;
	public static long playTime;

	public int status;
	public InputStream input;
	public HttpConnection connection;
	public ByteArrayOutputStream output;

	public Settings(int mode, ByteArrayOutputStream out) {
		output = out;
	}

	public static void refresh() {
	}

	public static void addPlayTime(long ms) {
	}

	public static String readString(InputStream in) {
		return "";
	}

	public void run() {
	}
}
