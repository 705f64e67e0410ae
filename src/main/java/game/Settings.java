package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.bubbles.GameMIDlet;

/**
 * Online-Highscores: Einstellungen und eine Anfrage an den Server.
 */
public final class Settings implements Runnable {

	// Server aus dem JAD (Highscore-URL)
	public static boolean onlineEnabled;
	public static String url;
	
	// Kennung des Clients
	public static byte clientType = 1;
	public static byte clientVersion = 1;
	
	// Gerät und Spieler
	public static long deviceId;
	public static String nickname = "";
	public static long playTime;

	// Anfrage und Antwort
	public int status;
	public InputStream input;
	public HttpConnection connection;
	public ByteArrayOutputStream output;
	private final int mode;

	public Settings(int mode, ByteArrayOutputStream out) {
		
		this.mode = mode;
		output = out;
	}

	/**
	 * Spielernamen übernehmen
	 */
	public static void refresh() {
		
		nickname = GameMIDlet.playerName.toString();
	}

	/**
	 * Spielzeit aufaddieren (wird mit den Einstellungen gespeichert)
	 */
	public static void addPlayTime(long ms) {
		
		playTime += ms;
	}

	/**
	 * Zeichenkette lesen: Längenbyte, dann die Bytes
	 */
	public static String readString(InputStream in) throws IOException {
		
		byte[] b = new byte[in.read() & 0xff];
		new DataInputStream(in).readFully(b);
		return new String(b);
	}

	/**
	 * Anfrage senden: Modus, Geräte-ID, Daten; Status ist das erste Byte der Antwort
	 */
	public void run() {
		
		try {
			
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			
			DataOutputStream os = connection.openDataOutputStream();
			os.writeByte(mode);
			os.writeLong(deviceId);
			os.write(output.toByteArray());
			os.close();
			
			// Rest der Antwort bleibt im Strom
			input = connection.openInputStream();
			status = input.read();
		}
		
		// Verbindungsfehler
		catch (Exception e) { status = -1; }
	}
}
