/*
 * Keeps JAR resources in memory as byte arrays behind one lazily created shared instance. prefetch
 * stores the named files in a table, loadBytes serves from that table or reads the file again, and
 * release drops an entry.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Hält Dateien aus dem JAR im Speicher.
 */
public final class ResourceCache {

	private static ResourceCache instance;

	// Name -> Inhalt
	private final Hashtable files = new Hashtable();

	public static synchronized ResourceCache getInstance() {

		if (instance == null)
			instance = new ResourceCache();
		return instance;
	}

	public void prefetch(String[] names) {

		for (int i = 0; i < names.length; i++) {

			byte[] data = read(names[i]);
			if (data != null)
				files.put(names[i], data);
		}
	}

	public byte[] loadBytes(String name) {

		byte[] data = (byte[]) files.get(name);
		// A name that was not prefetched is read from the JAR on every call and never stored, so
		// only prefetched files stay in memory.
		return data != null ? data : read(name);
	}

	public Image loadImage(String name) {

		byte[] data = loadBytes(name);
		return Image.createImage(data, 0, data.length);
	}

	public void release(String name) {

		files.remove(name);
	}

	private byte[] read(String name) {

		InputStream in = getClass().getResourceAsStream("/" + name);
		// A missing resource or an IOException gives null, and prefetch then skips that name.
		if (in == null)
			return null;

		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}

		// Ausnahmebehandlung
		catch (IOException e) { return null; }
	}
}
