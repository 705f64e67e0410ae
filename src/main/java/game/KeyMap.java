package game;

import java.util.Vector;

/**
 * Tastenereignisse vom Canvas an die Spielschleife.
 */
public final class KeyMap {

	// Buchstaben je Zifferntaste, durch '^' getrennt
	private final String[] letters = new String[10];

	// Ereignisse: Zeichen und Art (0 gedrückt, 1 losgelassen)
	private final Vector events = new Vector();

	public volatile boolean hasEvents;
	public int eventType;

	public KeyMap(String table) {

		int start = 0;
		for (int i = 0; i < letters.length; i++) {

			int end = table.indexOf('^', start);
			if (end < 0)
				end = table.length();
			letters[i] = table.substring(start, end);
			start = end + 1;
		}
	}

	/**
	 * Buchstaben der Zifferntaste, für die Namenseingabe.
	 */
	public String letters(char digit) {

		return letters[digit - '0'];
	}

	public void press(int keyCode) {

		add(keyCode, 0);
	}

	public void release(int keyCode) {

		add(keyCode, 1);
	}


	public synchronized char next() {

		int[] event = (int[]) events.elementAt(0);
		events.removeElementAt(0);
		hasEvents = !events.isEmpty();
		eventType = event[1];
		return (char) event[0];
	}

	public synchronized void clear() {

		events.removeAllElements();
		hasEvents = false;
	}

	private synchronized void add(int keyCode, int type) {

		int key;
		switch (keyCode) {
			case -5: key = '\0'; break;     // Auswahl / Feuer
			case -7: key = '\u0001'; break; // rechte Softtaste: zurück
			case -6: key = '\u0002'; break; // linke Softtaste: OK
			case -3: key = '\u0003'; break; // links
			case -4: key = '\u0004'; break; // rechts
			case -1: key = '\u0005'; break; // hoch
			case -2: key = '\u0006'; break; // runter
			default:
				if ((keyCode < '0' || keyCode > '9') && keyCode != '*' && keyCode != '#')
					return;
				key = keyCode;
		}
		events.addElement(new int[] { key, type });
		hasEvents = true;
	}
}
