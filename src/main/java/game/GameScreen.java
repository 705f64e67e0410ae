package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.bubbles.GameMIDlet;

public final class GameScreen extends FullCanvas {
	
	///////////////////////////////////////
	
	// Bildschirmgröße
	static final int GAME_WIDTH  = 128;
	static final int GAME_HEIGHT = 128;
	
	// Szenenkonstanten
	static final int SCREEN_SPLASH        = 0;
	static final int SCREEN_MENU          = 1;
	static final int SCREEN_GAME          = 2;
	static final int SCREEN_FINISHED      = 3;
	
	// Variablendeklaration
	
	// Zifferncode für den Cheat
	public static final int[] cheatCode = {
	    8, 7, 8, 7, 8, 4, 8, 6, 7 };
	public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
	public static boolean firstStart = false;
	public static long score;
	public static int screenState = -1;
	public static int nextState = SCREEN_SPLASH;
	public static int menuSelection;
	public static int subState;
	public static int language;
	public static Prompt overlay;
	public static GameMIDlet midlet;
	public static Playfield playfield;
	public static boolean running;
	public long lastFrameTime;
	public static Image wayImage;
	public static Image backgroundImage;
	public Image arrowImage;
	public SpriteSet coinSprites;
	public static Image offscreenImage;
	public static Image okCancelImage;
	public static Image blueBubbleImage;
	public static Image headImage;
	public static Image arrowIcon;
	public static boolean waitForKey;
	public static boolean statusVisible;
	public volatile boolean loading = false;
	public static long lastTapTime = -1L;
	public static String[] menuItems;
	public static String headerText;
	public static String pendingText;
	public static String titleLine1;
	public static String statusText;
	public static String titleLine2;
	public long splashStartTime;
	public long lastPaintTime;
	public long frameDelta;
	public static Image multiColorImage;
	public static Image[] bubbleImages;
	public static int bubbleImageCount = GameMIDlet.colorTables.length;
	public static SpriteSet explosionSprites;
	public static SpriteSet itemSprites;
	public static SpriteSet bombSprites;
	public static SpriteSet penguinSprites;
	public int accumulatedTicks;
	public int lastBallX;
	public int lastBallY;
	public StringBuffer scratchBuffer = new StringBuffer();
	
	// Splashscreen (Werte teilweise in Festkomma mit 10 Bit)
	public int splashX;
	public int splashY;
	public int logoWidth;
	public int logoHeight;
	public int logoX;
	public int logoY;
	public int camOffsetX;
	public int zoomX;
	public int zoomY;
	public int slideX;
	public long slideStep;
	public Image splashImage;
	public Image logoImage;
	
	public static int totalProgress;
	public static int progress;
	public static int mode;
	public static int penguinY;
	public static int pieceY1;
	public static int pieceY2;
	public static int pieceY3;
	public static boolean penguinLoops;
	public static long modeStartTime;
	public static boolean languageChosen;
	
	public int cheatIndex;
	public static boolean cheatUnlocked = false;
	public static boolean cheatFlag = false;
	
	public int[] waveA = new int[GAME_HEIGHT]; // first candidate X per Y line
	public int[] waveB = new int[GAME_HEIGHT]; // second candidate X per Y line
	public int[] waveC = new int[GAME_HEIGHT]; // third candidate X per Y line
	public int scrollPos;
	public int scrollMax;
	public static int textScroll = 0;
	public int shakeX = 0;
	public int shakeY = 0;
	public static String newName;
	public RecordEntry[] records;
	public static int listKind;
	public int recordOffset;
	public int recordCount;
	
	public GameScreen(GameMIDlet m) {
		DeviceControl.setLights(0,100);
		
		// Spiel (Hauptklasse) setzen
		midlet = m;
		
		// Applikationsstatus setzen 
		applyState();
	}

	public final void hideNotify() {
		
		if (playfield != null && !loading)
			playfield.pause();
	}
	
	public final void showNotify() {
		
		// Applikation im Vordergrund
	}

	public final void keyPressed(int keyCode) {
		
		// Tastendruck speichern
		keyMap.press(keyCode);
	}
	
	public final void keyReleased(int keyCode) {
		
		// Tastendruck entfernen
		keyMap.release(keyCode);
	}
	
	private static void drawLayers(Graphics g, boolean reversed) {
		
		Layer layer = Playfield.firstLayer;
		
		// Alle Ebenen auf den Screen malen
		while (layer != null) {
			
			layer.draw(g, reversed);
			
			// Nächste Ebene
			layer = layer.next;
		}
	}

	private void buildWaves() {
		
		// get random values
		waveA[0] = Math.abs(GameMIDlet.random.nextInt() % GAME_WIDTH);
		waveB[0] = waveA[0];
		waveC[0] = waveA[0];
		
		int startB = Math.abs(GameMIDlet.random.nextInt() % (GAME_WIDTH - 2)) + 2;
		int startC = Math.abs(GameMIDlet.random.nextInt() % (GAME_WIDTH - 2)) + 2;

		int endB = startB + (Math.abs(GameMIDlet.random.nextInt() % GAME_WIDTH) >> 1) + 1;
		int endC = startC + (Math.abs(GameMIDlet.random.nextInt() % GAME_WIDTH) >> 1) + 1;

		// first wave all the way
		for (int i = 1; i < GAME_WIDTH; i++) {
			waveA[i] = waveA[i - 1] + (GameMIDlet.random.nextInt() % 2);
			waveB[i] = -1;
			waveC[i] = -1;
		}
		
		// second and third wave branch off the first one
		waveB[startB] = waveA[startB];
		for (int i = startB + 1; i < GAME_WIDTH; i++) {
			waveB[i] = waveB[i-1] + (GameMIDlet.random.nextInt() % 2);
		}

		waveC[startC] = waveA[startC];
		for (int i = startC + 1; i < GAME_WIDTH; i++) {
			waveC[i] = waveC[i-1] + (GameMIDlet.random.nextInt() % 2);
		}
		
		// cut the branches off at their end positions
		for (int i = endB; i < GAME_WIDTH; i++) {
			waveB[i] = -1;
		}
		for (int i = endC; i < GAME_WIDTH; i++) {
			waveC[i] = -1;
		}
		
	}
	
	private void drawWaves(Graphics g, int outline) {

		for (int i = 1; i < GAME_WIDTH; i++) {
			// only draw wave points inside the screen
			if (waveA[i] >= 2 && waveA[i] < GAME_WIDTH - 2) {
				g.setColor(outline);
				
				// outline
				g.drawLine(waveA[i] - 2, i, waveA[i] - 2, i);
				g.drawLine(waveA[i] + 2, i, waveA[i] + 2, i);
				
				g.setColor(outline);
				g.drawLine(waveA[i] - 1, i, waveA[i] - 1, i);
				g.drawLine(waveA[i] + 1, i, waveA[i] + 1, i);
				
				
				g.setColor(0xffffff);
				g.drawLine(waveA[i], i, waveA[i], i);
			}

			if (waveB[i] >= 2 && waveB[i] < GAME_WIDTH - 2) {
				g.setColor(outline);
				g.drawLine(waveB[i] - 2, i, waveB[i] - 2, i);
				g.drawLine(waveB[i] + 2, i, waveB[i] + 2, i);

				g.setColor(outline);
				g.drawLine(waveB[i] - 1, i, waveB[i] - 1, i);
				g.drawLine(waveB[i] + 1, i, waveB[i] + 1, i);
				
				
				g.setColor(0xffffff);
				g.drawLine(waveB[i], i, waveB[i], i);
			}

			if (waveC[i] >= 2 && waveC[i] < GAME_WIDTH - 2) {
				g.setColor(outline);
				g.drawLine(waveC[i] - 2, i, waveC[i] - 2, i);
				g.drawLine(waveC[i] + 2, i, waveC[i] + 2, i);

				g.setColor(outline);
				g.drawLine(waveC[i] - 1, i, waveC[i] - 1, i);
				g.drawLine(waveC[i] + 1, i, waveC[i] + 1, i);
				
				g.setColor(0xffffff);
				g.drawLine(waveC[i], i, waveC[i], i);
			}
		}

	}

	private void checkCheat(int num) {
		
		if (!cheatUnlocked) {
			if (subState == 0) {
			
				if (cheatCode[cheatIndex] == num) {
				
					cheatIndex++;
					if (cheatIndex == cheatCode.length)
						cheatUnlocked = true;
				}
				else
					cheatIndex = 0;
			}
		}
	}

	private static byte[] loadBytes(String resource, boolean reload) {
		
		byte[] result;
		result = null;
		
		// Herunterladen
		if (reload)
			ResourceCache.getInstance().prefetch(new String[] { resource });
		
		int counter = 0;
		
		do {
			
			try {
				
				// Datei laden
				result = ResourceCache.getInstance().loadBytes(resource);
				break;
			}
			
			// Garbage Collection
			catch (OutOfMemoryError e) {
				
				collectGarbage();
				counter++;
			}
			
			// Ungültige Daten
			catch (IllegalArgumentException e) {
				
				collectGarbage();
				counter++;
			}
			
		} while (counter < 10);
		
		// Datei nicht länger benötigt
		ResourceCache.getInstance().release(resource);
		
		// Fortschritt erweitern
		progress++;
		
		return result;
	}
	
	private static Image loadImage(String resource, boolean reload) {
		
		Image result;
		result = null;
		
		// Datei neu laden
		if (reload)
			ResourceCache.getInstance().prefetch(new String[] { resource });
		
		int counter = 0;
		
		do {
			
			try {
				
				// Datei laden
				result = ResourceCache.getInstance().loadImage(resource);
				break;
			}
			
			// Garbage Collection
			catch (OutOfMemoryError e) {
				
				collectGarbage();
				counter++;
			}
			
			// Ungültige Daten
			catch (IllegalArgumentException e) {
				
				collectGarbage();
				counter++;
			}
			
		} while (counter < 10);
		
		// Datei nicht länger benötigen
		if (reload)
			ResourceCache.getInstance().release(resource);
		
		// Fortschritt erweitern
		progress++;
		
		return result;
	}
	
	private static void collectGarbage() {
		
		System.gc();
		
		// Kurz warten
		try {
			
			Thread.sleep(50L);
		}
		
		// Ausnahmebehandlung
		catch (Exception e) { e.printStackTrace(); };
	}
	
	private void releaseState() {
		
		switch (screenState) {
		
	    case SCREEN_SPLASH:
			// Logo freigeben
			splashImage = null;
			logoImage = null;
			break;
			
	    case SCREEN_MENU:
	    	
			// Hintergrundgrafik
			backgroundImage = null;
			
			// Richtungspfeil
			arrowImage = null;
			
			// Menütitel freigeben
			headerText = null;
			
			// Menü freigeben
			menuItems = null;
			
			// Benachrichtigung
			pendingText = null;
			break;
			
	    case SCREEN_GAME:
	    	
			// Animationen und Bilder freigeben
			coinSprites = null;
			headImage = null;
			penguinSprites = null;
			arrowIcon = null;
			explosionSprites = null;
			bombSprites = null;
			bubbleImages = null;
			wayImage = null;
			multiColorImage = null;
			offscreenImage = null;
			
			// Spielfeld freigeben
			playfield = null;
			break;
			
	    default:
	    	break;
	    }
	    
	    // Garbage Collection
	    collectGarbage();
	}

	private void drawCredits(Graphics g) {
		
		// Volle Größe
		g.setColor(0x000000);
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		drawPanel(g, null, -6, 21, 139, 82, false, true, true);
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		
		// Bildlaufleiste
	    g.setColor(0xd6c49a);
	    g.fillRect(113, 41, 5, 42);
	    g.setColor(0x000000);
	    int barHeight;
	    if ((barHeight = 42 - scrollMax) <= 0) {
	    	barHeight = 1;
	    }
	    g.fillRect(114, 41 + 42 * scrollPos / (scrollMax + 10), 3, barHeight);
	    g.setColor(scrollPos <= 0 ? 0x000000 : 0xd6c49a);
	    g.fillRect(112, 36, 7, 1);
	    g.fillRect(113, 35, 5, 1);
	    g.fillRect(114, 34, 3, 1);
	    g.fillRect(115, 33, 1, 1);
	    g.setColor(scrollPos >= scrollMax ? 0x000000 : 0xd6c49a);
	    g.fillRect(112, 88, 7, 1);
	    g.fillRect(113, 89, 5, 1);
	    g.fillRect(114, 90, 3, 1);
	    g.fillRect(115, 91, 1, 1);

		// Creditliste
		g.setClip(3, 26, 121, 72);

		// Credits, durch '~' getrennt
		StringBuffer sb = new StringBuffer();
		int credit = 0;
		
	    String s = GameMIDlet.texts[35];
	    
		int y = 26 - scrollPos;
		
	    for (int i = 0; i < s.length() && y < 99; i++) {
	    	
	      char c = s.charAt(i);
	      if (c != '~' && i != s.length() - 1) {
	    	  
	    	sb.append(c);
	      }
	      else {
	        if (!sb.toString().equals("")) {
	        	  // Nur anzeigen, was noch innerhalb der Liste liegt.
	        	  if (y + 35 > 26) {
			          int icon = -1;
			          switch (credit) {
				          case 1:
				        	  icon = 1;
				        	  break;			        	  
				          case 2:
				        	  icon = 2;
				        	  break;			        	  
				          case 3:
				        	  icon = 0;
				        	  break;			        	  
				          case 4:
				        	  icon = 4;			        	  
				        	  break;
				          case 5:
				        	  icon = 3;			        	  			        	  
				        	  break;
				          case 6:
				        	  icon = 7;
				        	  break;
				          case 7:
				        	  icon = 8;
				        	  break;
				          default:
				        	  break;
			          }
			          
			          if (icon >= 0) {
			        	  // Icons
			        	  g.drawImage(blueBubbleImage, 58, y, Graphics.HCENTER | Graphics.VCENTER);
								  						
			              itemSprites.draw(g, icon, System.currentTimeMillis(), 58, y, (byte) 0, true);
			          }
		        
			          // Text
		        	  GameMIDlet.bodyFont.drawText(g, sb.toString(), 5, y + 12, 107, 55, Graphics.HCENTER | Graphics.VCENTER);
	        	  }
          
	          ++credit;
	          y += 73;
	        }
	        sb.delete(0, sb.length());
	      }
	    }
		
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		
		drawBackButton(g, 126, 114);
		
		if (headerText != null)
			drawPanel(g, headerText, 21, 1, 85, 20, true, true, false);
		
    }
	
	private void drawHighScores(Graphics g) {

		// Volle Größe
		drawPanel(g, null, 1, 21, 125, 82, false, true, true);
		
		// Highscoreliste
	    g.setClip(3, 26, 121, 72);
	
	    int y = 26 - scrollPos;
	    int lastRank = 0;
	    for (int i = 0; i < recordCount && y < 99; i++, y += 35) {

	      // Leeren Platz zwischen die beiden einsetzen.
	      int currentRank = records[i].rank;
	      if (currentRank > lastRank + 1) {
	    	  
	    	GameMIDlet.bodyFont.drawText(g, ". . .", 1, y + 3, 125, 29, Graphics.HCENTER | Graphics.VCENTER);
	    	
	        y += 35;
	      }

	      if (y + 35 > 26) {
	        // Nur anzeigen, was innerhalb der Liste liegt.
	        String code = records[i].code;
	        String name = records[i].name;
	        long score = records[i].score;
	        StringBuffer rankText = new StringBuffer("").append(currentRank)
	            .append(".").append("\n").append(code); 
			StringBuffer nameText = new StringBuffer("").append(name).append("\n").append(score); 
			  
	        // Der Nickname des Spielers wird hervorgehoben
	        if (GameMIDlet.playerName.toString().equals(name)) {
		        g.setColor(0x993399);
		        g.fillRect(5, y + 2, 39, 31);
		        g.fillRect(36, y + 2, 86, 31);
	        }
	        g.setColor(0xffffff);
	        g.drawRect(5, y + 2, 35, 31);
	        GameMIDlet.bodyFont.drawText(g, rankText.toString(), 11, y + 5, 29, 29, Graphics.VCENTER | Graphics.LEFT);
	        g.drawRect(40, y + 2, 82, 31);

			GameMIDlet.bodyFont.drawText(g, nameText.toString(), 40, y + 5, 76, 29, Graphics.VCENTER | Graphics.RIGHT);

	    	g.setColor(0x000000);
	        g.drawRect(6, y + 3, 33, 29);
	        g.drawRect(41, y + 3, 80, 29);  
	      }

	      lastRank = currentRank;
	    }
	
	    // Bildlaufpfeile
	    g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
	    g.setColor(0xffff00);
	    g.fillRect(60, 105, 7, 1);
	    g.fillRect(61, 106, 5, 1);
	    g.fillRect(62, 107, 3, 1);
	    g.fillRect(63, 108, 1, 1);
	    
	    g.fillRect(60, 19, 7, 1);
	    g.fillRect(61, 18, 5, 1);
	    g.fillRect(62, 17, 3, 1);
	    g.fillRect(63, 16, 1, 1);
	    
	    drawBackButton(g, 126, 114);

	}
	
	public final void setupMenu() {
		
		textScroll = 0;
		headerText = null;
		menuItems = null;
		menuSelection = (subState != 6 ? 0 : language);

		switch (subState) {
		
			case 0:
				
				cheatIndex = 0;
				
				// Menüeinträge sammeln
				Vector entries = new Vector();
				entries.insertElementAt(GameMIDlet.texts[19], entries.size());
				entries.insertElementAt(GameMIDlet.texts[12], entries.size());
				
				if (Settings.onlineEnabled)
					entries.insertElementAt(GameMIDlet.texts[23], entries.size());		

				entries.insertElementAt(GameMIDlet.texts[25], entries.size());		
				entries.insertElementAt(GameMIDlet.texts[29], entries.size());		
				entries.insertElementAt(GameMIDlet.texts[2], entries.size());		
				
				// Menü aufbauen
				menuItems = new String[entries.size()];
				for (int i = 0; i < menuItems.length; i++)
					menuItems[i] = (String) entries.elementAt(i);

				break;
				
			case 1:
				
				// Abfragen, ob das Spiel fortgesetzt werden soll
				if (Playfield.level > -1) {
					menuItems = new String[] {
							GameMIDlet.texts[0],
							GameMIDlet.texts[20]
					};
					break;
				}
				
				if (Playfield.level < 0)
					Playfield.needsInit = true;
				
				// Spielstatus ändern
				nextState = SCREEN_GAME;
				
				break;
				
			case 2:
				
				break;
				
			case 4:
				
				menuItems = new String[] {
						GameMIDlet.texts[69],
						GameMIDlet.texts[70]
				};
				
				break;
				
			case 5:
				
				runJoinFlow(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.bodyFont, 0x6a5136);
				if (subState != 0) {

					listKind = 1;

					try {
						
						runSubmitFlow(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.bodyFont, 0x6a5136);
						if (subState != 0) subState = 15;

					} catch (Exception e) { subState = 0; }
				}
				
				Playfield.reset();
				Playfield.needsInit = true;
				
				if (subState != 15)
					subState = 0;
				
				setupMenu();
				
				break;
				
			case 6:
				
				if (!languageChosen)
					headerText = GameMIDlet.texts[12];
				
				menuItems = new String[] {
						GameMIDlet.texts[13],
						GameMIDlet.texts[14],
						GameMIDlet.texts[15],
						GameMIDlet.texts[16],
						GameMIDlet.texts[17]
				};
				
				break;
				
			case 8:
				
				menuItems = new String[] {
						GameMIDlet.texts[26],
						GameMIDlet.texts[27],
						GameMIDlet.texts[28]
				};
				
				break;
				
			case 9:
				
				headerText = GameMIDlet.texts[25];
				Prompt.show(GameMIDlet.texts[33], GameMIDlet.bodyFont, 0x6a5136, 
									 0, 125, 82, false, true, false);
				subState = 8;
				
				setupMenu();
				break;
				
			case 10:
				
				headerText = GameMIDlet.texts[25];
				Prompt.show(GameMIDlet.texts[34], GameMIDlet.bodyFont, 0x6a5136, 
									 0, 125, 82, false, true, false);
				subState = 8;
				
				setupMenu();
				break;
				
			case 11:

				headerText = GameMIDlet.texts[25];
				scrollPos = 0;
				scrollMax = 511;
				
				break;
				
			case 12:
				
				headerText = GameMIDlet.texts[29];
				pendingText = GameMIDlet.replace(GameMIDlet.texts[36], "~", midlet.appVersion);
				Prompt.show(pendingText, GameMIDlet.bodyFont, 0x6a5136, 
									 0, 118, 64, false, true, false);
				pendingText = null;
				
				subState = 0;
				setupMenu();
				
				break;
				
			case 13:
				
				menuItems = new String[] {
						GameMIDlet.texts[0],
						GameMIDlet.texts[25],
						GameMIDlet.texts[2]
				};
				
				break;
			
			case 15:
				
				runJoinFlow(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.bodyFont, 0x6a5136);
				if (subState != 0) {
					
					listKind = 1;
					
					try {
						
						runFetchFlow(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.bodyFont, 0x6a5136);
						
						if (records != null) {
							scrollMax = 35 * (records.length + recordOffset - 2);
							if (scrollMax < 0)
								scrollMax = 0;
							scrollPos = 0;
						}
						
						if (subState != 0) headerText = GameMIDlet.texts[23];
						
					} catch (Exception e) { subState = 0; setupMenu(); }
			
				}
				break;
				
			case 16:
				
				runJoinFlow(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.bodyFont, 0x6a5136);
				if (subState != 0) {
					try {
						listKind = 2;
						
						runFetchFlow(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.bodyFont, 0x6a5136);
						
						if (records != null) {
							scrollMax = 35 * (records.length + recordOffset - 2);
							if (scrollMax < 0)
								scrollMax = 0;
							scrollPos = 0;
						}
						
						if (subState != 0) headerText = GameMIDlet.texts[23];
						
					} catch (Exception e) { subState = 0; setupMenu(); }
					
				}
				break;
				
			default:
				break;
		}
	}
	
	private void loadSplash() {

		// Bilder
		splashImage = loadImage("zed.png", true);
		logoImage = loadImage("logo.png", true);
    
		splashX = -13;
		splashY = 29;
		if (splashY < splashImage.getHeight()) {
			splashY = splashImage.getHeight() + 4;
		}
		logoWidth = 131;
		logoHeight = 79;

		// Festkommawerte (10 Bit)
		camOffsetX = logoWidth << 10;

		slideStep = camOffsetX / 50L;

		logoX = (127 - logoImage.getWidth()) / 2;
		if (logoX < 0) {
			logoX = 0;
		}
    
		logoY = splashY + (logoHeight - logoImage.getHeight()) / 2;

		splashStartTime = System.currentTimeMillis();
	
	}
	
	public static void loadCoreAssets() {

		// Dateinamen setzen
		String[] bubbleAssets = { 
			"blueBubble.png", 
			"okCancel.png",
			"items.aej"
		};
		
		// Assets herunterladen
		ResourceCache.getInstance().prefetch(bubbleAssets);
		blueBubbleImage = loadImage(bubbleAssets[0], false);
		okCancelImage = loadImage(bubbleAssets[1], false);
		itemSprites = new SpriteSet(loadBytes(bubbleAssets[2], false), null, true, 1300);
	}
	
	public static final void finishLoading() {
		
		keyMap.clear();
		progress = totalProgress;
		statusText = GameMIDlet.texts[38];
		
		// Warten, bis der Ladebildschirm beendet ist
		while (GameMIDlet.screen.loading) {
			
			// Blinken
			if (lastTapTime == -1L) {
				
				if (((System.currentTimeMillis() / 500L) & 1L) == 1L)
					statusVisible = true;
				else
					statusVisible = false;
			}
		}
		
		// Ingame-Zeiten zurücksetzen
		Playfield.lastTime = Playfield.gameTime;
		Playfield.waveEndTime = -10000L;
		Playfield.shakeEndTime = -10000L;
		
		if (playfield != null && playfield.coinTimes != null) {
			
			for (int i = 0; i < playfield.coinCount; i++)
				playfield.coinTimes[i] = -10000L;
		}
		
		statusText = null;
		
		if (playfield != null) {
			
			playfield.resume();
		}
	}
	
	public static String formatText(int i, int finalScore, String text) {
	    
		StringBuffer buffer = new StringBuffer();
		String s;
		
		while ((s = GameMIDlet.texts[i]).equals(""))
			i++;

		while (s.charAt(0) != '%') {
			
			/*** special formatting ***
			 * $0 is replaced by the score, $1 by the given text
			 */
			if (s.charAt(0) == '$') {
				
				switch (s.charAt(1) - '0') {
					case 0:
						
						// Score
						buffer.append(" ").append(finalScore).append(" ");
						break;
					case 1:
						
						// Customizable string value
						buffer.append(" ").append(text).append(" ");
						break;
					default:
						break;
				}
			}
			else {
				
				// Append the text
				buffer.append(s);
			}
			
			// Next
			do { i++; } while ((s = GameMIDlet.texts[i]).equals(""));
		}
		
		// Revert to a string and return it
		return buffer.toString();
	}
	
	public final void startLoading(int progress, boolean waitForKey) {
		
		keyMap.clear();
		statusVisible = true;
		GameScreen.waitForKey = waitForKey;
		totalProgress = progress;
		GameScreen.progress = 0;
		loading = true;
		lastTapTime = -1L;
		
		if (GameMIDlet.texts != null)
			statusText = GameMIDlet.texts[37];

		(new Thread() {
			public final void run() {
				while (loading) {
					if (waitForKey) {
						if (lastTapTime != -1L && 
							lastTapTime + 1500L < System.currentTimeMillis()) {
							
							loading = false;
							keyMap.clear();
						}
						else
							pollKeys();
					
						if (loading && GameMIDlet.screen != null)
							GameMIDlet.screen.refresh();
					}
					else {
						if (GameScreen.progress >= totalProgress)
							loading = false;
					}

					// Thread freigeben
					try { Thread.yield(); }

					// Ausnahmebehandlung
					catch (Exception ex) { ex.printStackTrace(); }
				}
			}
		}).start();
	}
	
	public final void onEnterState() {
		
		switch (screenState) {
			
			case SCREEN_SPLASH:
				
				loadSplash();
				break;
				
			case SCREEN_MENU:
				
				// Assets sammeln
				ResourceCache.getInstance().prefetch(new String[] { 
						"splash.png", 
						"arrows.png"
					}
				);
				
				// Ladebalken starten
				startLoading(3, false);
				
				// Hintergrundgrafik
				backgroundImage = loadImage("sb.png", false);
				
				// Richtungspfeil anzeigen
				arrowImage = loadImage("arrows.png", false);
        	
				finishLoading();
        
				setupMenu();
				break;
				
			case SCREEN_GAME:
				
				// Bubble-Assets sammeln
				ResourceCache.getInstance().prefetch(new String[] { 
				  "menuButton.png",
				  "coin.aej", 
				  "explosions.aej", 
				  "bombs.aej", 
				  "pingu.aej", 
				  "head.png",  
				  "arrow.png",  
				  "blueBubble.png", 
				  "way.png", 
				  "multiColor.png"
				}); 
				
				// Ladebalken starten
				startLoading(15, false);
				
				// Animationen laden
				coinSprites = new SpriteSet(loadBytes("coin.aej", false), null, true, 1300);
				explosionSprites = 
					new SpriteSet(loadBytes("explosions.aej", false), null, true, 1300);
				bombSprites = 
					new SpriteSet(loadBytes("bombs.aej", false), null, true, 1300);
				headImage = loadImage("head.png", false);
				arrowIcon = loadImage("arrow.png", false);

				penguinSprites = new SpriteSet(loadBytes("pingu.aej", false), null, true, 1300);
				byte[] bluePng = loadBytes("blueBubble.png", false);
				wayImage = loadImage("way.png", false);
				multiColorImage = loadImage("multiColor.png", false);
				bubbleImages = new Image[bubbleImageCount];
				
				// Standard Bubble
				bubbleImages[0] = blueBubbleImage;
				
				// create the other bubble images by recoloring the blue one
				int colors = GameMIDlet.colorTables[0].length;
			
				short[][] colorPairs = new short[colors / 3][4];
			
				for (int i = 1; i < bubbleImageCount; i++) {
					
					int j = 0;
					int k = 0;
					while (j < colors) {
						
						colorPairs[k][0] = GameMIDlet.findColor(bluePng, new short[] {
								GameMIDlet.colorTables[0][j],
								GameMIDlet.colorTables[0][j + 1], 
								GameMIDlet.colorTables[0][j + 2] 
						});
						colorPairs[k][1] = GameMIDlet.colorTables[i][j];
						colorPairs[k][2] = GameMIDlet.colorTables[i][j + 1];
						colorPairs[k][3] = GameMIDlet.colorTables[i][j + 2];
						
						j += 3;
						k++;
					}
			
					byte[] recolored = GameMIDlet.recolor(bluePng, colorPairs);
					if (recolored != null) {
						bubbleImages[i] = Image.createImage(recolored, 0, recolored.length);
					}
				}

				// offscreen image for the status bar
				offscreenImage = Image.createImage(GAME_WIDTH, GAME_HEIGHT);
				finishLoading();
				
				// Spielfeld starten
				playfield = new Playfield();
				break;

			case SCREEN_FINISHED:
				
				splashStartTime = System.currentTimeMillis() + 5000L;
				break;
				
			default:
				break;
		}
	}
	
	public static final void drawBackground(Graphics g) {

		for (int i = 0; i < GAME_HEIGHT; i++) {
			
			g.setColor(Playfield.lerp(0, 0, 0L, GAME_HEIGHT, i),
					   Playfield.lerp(96, 152, 0L, GAME_HEIGHT, i),
					   Playfield.lerp(188, 238, 0L, GAME_HEIGHT, i));
			g.fillRect(0, i, GAME_WIDTH, 1);
		}

		int step = -1;
		int col = 1;
		for (int i = 0; i < Playfield.path.length; i += 2) {
			int iX = 0 + Playfield.path[i] - 4;
			int iY = 0 + Playfield.path[i + 1] - 6;

			// Nur ein Feld der Grafik zeigen
			g.clipRect(iX, iY, 9, 12);
			if ((col += step) >= 5) {
				step = -1;
				col--;
			}
			else if (col < 0) {
				step = 1;
				col += 2;
			}

			g.drawImage(wayImage, iX - 9 * col, iY, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		}

		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
	}

	private void drawLives(Graphics g) {

		scratchBuffer.delete(0, scratchBuffer.length());
		scratchBuffer.append("x");
		scratchBuffer.append(Playfield.lives);
	    GameMIDlet.bodyFont.drawString(g, scratchBuffer.toString(), 26, 8, Graphics.TOP | Graphics.LEFT);

	}
	
	private void drawCoins(Graphics g) {
		
		for (int s = 0; s < playfield.coinCount; s++) {
			if (playfield.coinTimes[s] >= Playfield.gameTime &&
					 (playfield.coinTimes[s] - 5000L >= Playfield.gameTime || 
					 (((System.currentTimeMillis() / 500L) & 1L) == 1L))) {
				int p = s << 1;
				int coinX = playfield.coinPositions[p];
				int coinY = playfield.coinPositions[p + 1];

				coinSprites.drawLooped(g, 0, 
						  			 Playfield.gameTime, 
						  			 coinX, 
						  			 coinY, 
						  			 true);
			}
		}
	}
	
	public static final void setMode(int m) {
		
		mode = m;
		modeStartTime = System.currentTimeMillis();
	}
	
	public static final void resetPlayfield() {
		
		if (Playfield.path != null) {
			penguinY = Playfield.path[Playfield.path.length - 1] << 10;
			pieceY1 = penguinY + 10;
			pieceY2 = pieceY1;
			pieceY3 = pieceY1;
		}
		penguinLoops = true;
		setMode(0);
		
		Playfield.waveEndTime = -10000L;
		Playfield.shakeEndTime = -10000L;
	
		if (playfield != null) {
			if (playfield.coinTimes != null) {
				for (int i = 0; i < playfield.coinCount; i++)
					playfield.coinTimes[i] = -10000L;
			}
			playfield.stepCounter = 0;
		}
	}
	
	private void drawPenguin(Graphics g) {
		
		int penguinX = Playfield.path[Playfield.path.length - 2];
		
		switch (mode) {
				
			case 2: // Drei Teile fallen herunter
			{
				pieceY1 = (int) (pieceY1 + 280L * frameDelta);
				pieceY2 = (int) (pieceY2 + 300L * frameDelta);
				pieceY3 = (int) (pieceY3 + 260L * frameDelta);
				
				int fallen = 0;
				
				int y1 = (int) Playfield.fromFixed(pieceY1, 10);
				if (y1 > GAME_WIDTH - 1) {
				
					fallen++;
				}
				else {
				
					penguinSprites.drawStill(g, 13, penguinX - 12, y1, (byte) 0);
				}

				int y2 = (int) Playfield.fromFixed(pieceY2, 10);
				if (y2 > GAME_WIDTH - 1) {
					
					fallen++;
				}
				else {
				
					penguinSprites.drawStill(g, 14, penguinX - 5, y2, (byte) 0);
				}

				int y3 = (int) Playfield.fromFixed(pieceY3, 10);
				if (y3 > GAME_WIDTH - 1) {
					
					fallen++;
				}
				else {
				
					penguinSprites.drawStill(g, 15, penguinX + 5, y3, (byte) 0);
				}
				
				// Alle drei aus dem Bild
				if (fallen >= 3) {
				
					penguinLoops = true;
					setMode(3);
				}
				
				break;
			}
				
			case 3:
				
				penguinY = (int) (penguinY + 200L * frameDelta);
				break;
				
			default:
				break;
		}
		
		// Grafik malen
		int y = (int) Playfield.fromFixed(penguinY, 10);
		int result = penguinSprites.draw(g, 
									mode,
									System.currentTimeMillis() - modeStartTime,  
									penguinX, y, (byte) 0, penguinLoops);

		if (result == -1) {
			
			switch (mode) {
				case 0:
					return;
				case 1:
					
					// Animation beendet
					penguinLoops = true;
					setMode(0);
					break;
				default:
					break;
			}
		}
	}
	
	private static void drawHud(Graphics g) {
		
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);

		if (playfield.messageY > 0) {
			GameMIDlet.titleFont.drawText(g, playfield.messageText, playfield.messageX, 
					playfield.messageY, playfield.messageWidth, GAME_HEIGHT, Graphics.TOP | Graphics.HCENTER);
		}

		if (playfield.bonusY > 0 && 
			(playfield.bonusY > 32 || ((128 / playfield.bonusY) & 1) == 1)) {
			
			GameMIDlet.titleFont.drawString(g, playfield.bonusText.toString(),
							playfield.bonusX, playfield.bonusY, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (playfield.pointsY > 0) {
			GameMIDlet.titleFont.drawString(g, playfield.pointsText.toString(), 
									playfield.pointsX, playfield.pointsY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private void drawStatusBar(Graphics g) {
		
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		
		g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		scratchBuffer.delete(0, scratchBuffer.length());
		int scoreDiv = 100000;
		
		// Punktzahl sechsstellig mit führenden Nullen
		if (score == 0L)
			scratchBuffer.append("000000");
		else {
			while (score / scoreDiv == 0L) {
				scoreDiv /= 10;
				scratchBuffer.append("0");
			}
			scratchBuffer.append(score);
		}
		GameMIDlet.titleFont.drawString(g, scratchBuffer.toString(), 82, 9, Graphics.TOP | Graphics.LEFT);
		Layer.drawBubble(g, 64, 12, playfield.nextBallColor);
		
		g.drawImage(arrowIcon, 64, 12, Graphics.VCENTER | Graphics.RIGHT);
		
		drawLives(g);
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
}

	private void updateSplash() {
		
		if (splashY + 5 - (zoomY >> 10) > 0) {
		
			if (camOffsetX > 0) {
			
				camOffsetX = (int) (camOffsetX - slideStep);
				if (camOffsetX < 0) {
					camOffsetX = 0;
				}
			}
			else {
				
				if (System.currentTimeMillis() - splashStartTime > 2000L) {
				
					if (splashX + logoWidth + (zoomX >> 10) < 138) {
						zoomX = (int) (zoomX + (slideStep >> 1));
					}
					else {
						zoomY = (int) (zoomY + (slideStep >> 1));
					}
				}
			}
		}
		else {
			
			slideX = (int) (slideX + (slideStep << 1));
			if (logoX - (camOffsetX >> 10) + (slideX >> 10) > GAME_WIDTH) {
			
				nextState = SCREEN_MENU;
				
				if (firstStart) {
					firstStart = false;
					
					language = 0;
					subState = 6;
					
					languageChosen = false;
				}
				else {
					
					languageChosen = true;
					subState = 0;
				}
			}
		}
	}
	
	/**
	 * Menüknopf zeichnen
	 */
	public static void drawOkButton(Graphics g, int iX, int iY) {
		
		// Clippen
		g.setClip(iX, iY, 11, 11);
		
		// Bild malen
		g.drawImage(okCancelImage, iX, iY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Menüknopf zeichnen
	 */
	public static void drawCancelButton(Graphics g, int iX, int iY) {
		
		// Clippen
		g.setClip(iX - 11, iY, 11, 11);
		
		// Bild malen
		g.drawImage(okCancelImage, iX - 11 - 11 + 1, iY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Menüknopf zeichnen
	 */
	public static void drawBackButton(Graphics g, int iX, int iY) {
		
		// Clippen
		g.setClip(iX - 11, iY, 11, 11);
		
		// Bild malen
		g.drawImage(okCancelImage, iX - 11 - 22, iY, Graphics.TOP | Graphics.LEFT);	
	}
	
	
	private void drawArrows(Graphics g) {
		
		boolean draw = ((System.currentTimeMillis() / 350L) & 1L) == 1L;
		
		// Pfeil links anzeigen
		int iX = 15;
		if (draw)
			iX -= 3;
		
		g.setClip(iX, 118, 6, 9);
		g.drawImage(arrowImage, iX, 118, Graphics.TOP | Graphics.LEFT);
		
		// Pfeil rechts anzeigen
		iX = 104;
		if (draw)
			iX += 3;
		
		g.setClip(iX, 118, 6, 9);
		g.drawImage(arrowImage, iX - 6, 118, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawPanel(Graphics g, String title,
			int iX, int iY, int iWidth, int iHeight, boolean scroll, boolean clearBG, boolean drawBG) {

		g.setClip(iX, iY, iWidth, iHeight);
		
		if (!clearBG) {
			
			// Panel anzeigen
			g.setColor(0x000000);
			g.drawLine(iX, iY, iX + iWidth, iY);
			g.setColor(0xffffff);
			g.drawLine(iX, iY + 1, iX + iWidth, iY + 1);
			g.setColor(0x006699);
			g.fillRect(iX, iY + 2, iWidth, iHeight - 4);
			g.setColor(0xffffff);
			g.drawLine(iX, iY + iHeight - 2, iX + iWidth, iY + iHeight - 2);
			g.setColor(0x000000);
			g.drawLine(iX, iY + iHeight - 1, iX + iWidth, iY + iHeight - 1);
		}
		else if(drawBG) {
			
			g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
			
			for (int i = 0; i <= GAME_HEIGHT; i++) {
				
				g.setColor(Playfield.lerp(0, 0, 0L, GAME_HEIGHT, i),
						   Playfield.lerp(96, 152, 0L, GAME_HEIGHT, i),
						   Playfield.lerp(188, 238, 0L, GAME_HEIGHT, i));
				g.fillRect(0, i, GAME_WIDTH, 1);
			}
			
			g.setClip(iX, iY, iWidth, iHeight);
		}

		if (title != null) {
			
			if (scroll) {
				
				iX += 5;
				iWidth -= 10;
				
				// Bildlaufband, wenn der Titel zu breit ist
				short[][] lines;
				short titleWidth;
				if ((titleWidth = (lines = GameMIDlet.titleFont.
						measure(title.toCharArray(), Integer.MAX_VALUE))[0][2]) > 
					(iWidth - 4)) {
					
					int textY = iY + (2 + (GameMIDlet.titleFont.height >> 1));
					
					// Breite eines Durchlaufs inklusive Trenner
					int loopWidth = titleWidth + GameMIDlet.titleFont.measure(" - ".toCharArray(), GAME_WIDTH)[0][2];
					
					g.setClip(iX, textY, iWidth, iHeight);
					
					// Erst nach kurzer Pause losscrollen
					int scrollWidth = (int) Playfield.fromFixed(textScroll, 10);
					if (scrollWidth < 80)
						scrollWidth = 0;
					else
						scrollWidth -= 80;
					int scrollDelta = iX - scrollWidth % loopWidth;
					
					// Menüeintrag bildlaufend anzeigen
					GameMIDlet.titleFont.drawString(g, title, scrollDelta, textY, Graphics.TOP | Graphics.LEFT);
					
					GameMIDlet.titleFont.drawString(g, new StringBuffer().append(" - ").append(title).toString(), scrollDelta + lines[0][2], textY, Graphics.TOP | Graphics.LEFT);
					
					g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
					return;
				}
				
				// Normale Textanzeige:
				g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
				GameMIDlet.titleFont.drawText(g, title,
						iX + 2, iY + 2, iWidth - 4, iHeight - 4,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				
				g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
				GameMIDlet.titleFont.drawText(g, title,
					iX + 2, iY + 2, iWidth - 4, iHeight - 4,
					Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	private void drawPauseMenu(Graphics g) {
		
		// Bild initialisieren
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		g.setColor(0x000000);
		g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
		
		switch (subState) {
		
			case 9:
			case 10:
				
				return;
				
			case 11:
				
				drawCredits(g);
				return;

			default:
				
				g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
				if (menuItems != null) {
					int panelHeight = menuItems.length * 18 + 10;
					drawPanel(g, null, 
							  21, 31, 
							  85, panelHeight, false, false, false);
					
					g.setClip(21, 31, 85, panelHeight);
					
					int menuY = 36;
					for (int i = 0; i < menuItems.length; i++) {
						GameMIDlet.titleFont.drawText(g, menuItems[i], 
										 21, menuY, 
										 85, 18, Graphics.HCENTER | Graphics.VCENTER);
						if (i == menuSelection) {
							// Auswahl unterstreichen
							g.setColor(0xd6c49a);
		        			g.drawLine(26, menuY + 5, 101, menuY + 5);
		        			g.drawLine(26, menuY + GameMIDlet.titleFont.height + 5, 101, menuY + GameMIDlet.titleFont.height + 5);
						}
						
						menuY += 18;
					}
				}
				
				// Menü-Hinweise anzeigen
				drawOkButton(g, 1, 114);
				drawBackButton(g, 126, 114);
				return;
		}
	}
	
	private void drawMenuScreen(Graphics g) {
	
		// Volle Größe und Titelgrafik bringen 
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);

		for (int i = 0; i <= GAME_HEIGHT; i++) {
			
			g.setColor(Playfield.lerp(0, 0, 0L, GAME_HEIGHT, i),
					   Playfield.lerp(96, 152, 0L, GAME_HEIGHT, i),
					   Playfield.lerp(188, 238, 0L, GAME_HEIGHT, i));
			g.fillRect(0, i, GAME_WIDTH, 1);

			if (subState != 9 && 
				subState != 10 &&
				subState != 11 &&
				subState != 12) {
					g.drawImage(backgroundImage, 0, 10, Graphics.TOP | Graphics.LEFT);	
			}
		}
		
		// Titel
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		
		if (headerText != null) {

			drawPanel(g, headerText,
					  21, 1,
					  85, 20, true, true, false);
		}
		
		// Menü zeichnen
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		if (menuItems != null) {
			if (menuSelection >=0 && menuSelection < menuItems.length) {
				
				drawPanel(g, null,
						  0, 112,
						  GAME_WIDTH, 20, true, false, false);

				// Regulärer Text, eventuell scrollend
				drawPanel(g, menuItems[menuSelection],
						  21, 112,
						  85, 20, true, true, false);

				// Pfeiltasten zeichnen
				drawArrows(g);
			}
		}
		
		switch (subState) {
		
			case 0:
				drawOkButton(g, 1, 114);
				return;
				
			case 15:
			case 16:
				
				break;
				
			default:
				
				drawOkButton(g, 1, 114);
				break;
		}
		
		// Back button
		drawBackButton(g, 126, 114);
	}

	private void drawScreen(Graphics g) {
		
		switch (subState) {
		
			case 2:
				break;
				
			case 6:
				if (!languageChosen) {
					
					// Bild initialisieren
					g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
					g.setColor(0x000000);
					g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
					
					// Zeilenhöhe ermitteln
					int lineHeight = (GAME_HEIGHT - 1) / (menuItems.length + 2);
					
					if (headerText !=null)
						GameMIDlet.titleFont.drawText(g, headerText, 
									0, 0, GAME_WIDTH, 40, Graphics.HCENTER | Graphics.VCENTER);
					
					int menuY = (GAME_HEIGHT * 2) / (menuItems.length + 2);
					if (menuItems != null) {
						for (int i = 0; i < menuItems.length; i++) {
							
							if (menuSelection == i) {
								g.setColor(0x0000ff);
								g.fillRect(0, menuY, GAME_WIDTH, lineHeight);
							}
							GameMIDlet.bodyFont.drawText(g, menuItems[i],
									0, menuY, 
									GAME_WIDTH, lineHeight + 5, Graphics.HCENTER | Graphics.VCENTER);
							menuY += lineHeight;
						}
					}
					
					drawOkButton(g, 1, 114);
					return;
				}
				break;
				
			case 9:
			case 10:
			case 12:
				
				return;	
				
			case 11:
				
				drawCredits(g);
				return;

			case 15:
			case 16:
				if (records != null) {
					drawHighScores(g);
					
					// Titel
					if (headerText != null) {

						drawPanel(g, headerText,
								  21, 1,
								  85, 20, true, true, false);
					}
					return;
				}
				break;
			
			case 17:
				
				g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
				g.setColor(0x000000);
				g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
				
				GameMIDlet.bodyFont.drawText(g, GameMIDlet.texts[18],
					  0, 0, 
					  GAME_WIDTH, GAME_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
				
				GameMIDlet.bodyFont.drawString(g, GameMIDlet.texts[31],
						2, 108, Graphics.TOP | Graphics.LEFT);
				
				GameMIDlet.bodyFont.drawString(g, GameMIDlet.texts[32],
						126, 108, Graphics.TOP | Graphics.RIGHT);
				return;
				
			default:
				break;
		}
		
		drawMenuScreen(g);
	}

	private static void drawHealthBar(Graphics g) {
		
		int fillStrength = playfield.health * GAME_WIDTH / 100; 
		
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		for (int i = 0; i < fillStrength; i++) {
			
			// Von Rot nach Gelb verlaufend
			g.setColor(0xff0000 + (0xff00 & Playfield.lerp(255, 0, 0L, GAME_WIDTH, i) << 8));
			g.drawLine(0 + i, 0, 0 + i, 3);
		}
	}
	
	private void drawGame(Graphics g) {
		
		switch (playfield.state) {
			
			case 3:
				
				// Textfeld anzeigen
				drawStatusBar(g);

				drawCoins(g);
				drawPenguin(g);
				
				// Ebenen
				drawLayers(g, true);

				// Lebensbalken anzeigen
				drawHealthBar(g);				
				
				if (Playfield.firstLayer == null) {
					for (int p = 0; p < playfield.explosionPositions.length; p++) {
						
						int point = playfield.explosionPositions[p];
						if (point < Playfield.reachedPosition) {
							
							// Position auf dem Pfad ermitteln
							int col = (point % 6 << 10) / 6;
							int idx = point / 6 << 1;

							int iX = 0 + Playfield.lerp(Playfield.path[idx], Playfield.path[idx + 2],
							    0L, 1024L, col);
							int iY = 0 + Playfield.lerp(Playfield.path[idx + 1], Playfield.path[idx + 3],
							    0L, 1024L, col);
							
							explosionSprites.draw(g, 
										  0, 
										  Playfield.gameTime, 
										  iX, iY, (byte) 0, true);
						}
					}
				}
				
				// Textfeld anzeigen
				drawHud(g);
				if (((System.currentTimeMillis() / 500L) & 1L) == 1L) {
					GameMIDlet.titleFont.drawText(g, GameMIDlet.texts[11], 10, 50, 108, 36, Graphics.HCENTER | Graphics.VCENTER);
					return;
				}
				break;
			case 4:
				
				// Textfeld anzeigen
				drawStatusBar(g);
				
				drawCoins(g);
				drawPenguin(g);
				
				// Ebenen
				drawLayers(g, false);
				
				if (Playfield.lives <= 1) {
					GameMIDlet.titleFont.drawText(g, GameMIDlet.texts[10], 10, 50, 108, 36, Graphics.HCENTER | Graphics.VCENTER);
					return;
				}
				break;
			default:
				if (Playfield.level >= 0) {
					// Bildschirm wackeln lassen
					if (Playfield.shakeEndTime >= Playfield.gameTime) {
						shakeX = GameMIDlet.random.nextInt() % 3;
						shakeY = GameMIDlet.random.nextInt() % 3;
	
						g.translate(shakeX, shakeY);
					}
	
					// Textfeld anzeigen
					drawStatusBar(g);
					
					// Lebensbalken anzeigen
					drawHealthBar(g);
		
					g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
					
					drawCoins(g);
					drawPenguin(g);
					
					// Ebenen
					drawLayers(g, true);

					// Kugel malen
					Layer.drawBubble(g, playfield.ballX, playfield.ballY, playfield.ballColor);
					
					if (Math.abs(playfield.ballX - lastBallX) > 15 || 
						playfield.ballY - lastBallY > 15) {
						
						lastBallX = playfield.ballX; 
						lastBallY = playfield.ballY - 10;
					}
					
					// Wellen berechnen und malen
					if (Playfield.waveEndTime >= Playfield.gameTime) {
						buildWaves(); 
						drawWaves(g, playfield.waveColor); 
					}
					
					// Textfeld anzeigen
					drawHud(g);
				}
				break;
		}
	}
	
	private void drawSplash(Graphics g) {
		
		// Volle Größe und Titelgrafik bringen
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		g.setColor(0xff99cc00);
		g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
		
		// Grafik mit dem Rahmen nach oben schieben
		int nY = 0;
		if (splashY + 5 - (zoomY >> 10) < 0 + splashImage.getHeight()) {
			nY = splashY + 5 - (zoomY >> 10) - splashImage.getHeight();
		}
		g.drawImage(splashImage, logoX - (camOffsetX >> 10) + (slideX >> 10), nY, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(0xff000000);
		g.fillRoundRect(splashX - (camOffsetX >> 10), 
						splashY + 5 - (zoomY >> 10), 
						logoWidth + (zoomX >> 10), 
						logoHeight + (zoomY >> 10 << 1),
						19, 
						19);
		 
		g.drawImage(logoImage, logoX - (camOffsetX >> 10) + (slideX >> 10), 
				  logoY, 0);
	}

	private static void drawProgress(Graphics g) {
		
		if (progress >= totalProgress)
			return;
		 
		int barSize = (84 * progress) / totalProgress;
		g.setColor(0x00ff00);
		g.fillRect(22, 124, barSize, 2);
	}

	private void drawLoading(Graphics g) {
		 
		// Volle Größe und Ladescreen laden
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		g.setColor(0x006ec2);
		g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
		
		// Überschrift
		if (titleLine1 != null) {
			 
			g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
			GameMIDlet.titleFont.drawText(g, titleLine1,
			   21, 20,
			   85, 20, Graphics.HCENTER | Graphics.VCENTER);
		}
		 
		// Ladebalken
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		drawProgress(g);
		 
		if (titleLine2 != null) {
			  
			GameMIDlet.bodyFont.drawText(g, titleLine2,
					21, 36,
					85, 36, Graphics.HCENTER | Graphics.VCENTER);
		}
		 
		// Blinkender Hinweis
		if (statusText != null && statusVisible && lastTapTime == -1L) {
			GameMIDlet.bodyFont.drawText(g, statusText,
					21, 74, 85, 40, Graphics.HCENTER | Graphics.VCENTER);
		} 
		 
		// Effekt für Balkenende
		if (lastTapTime + 1500L >= System.currentTimeMillis()) {
			
			int step = Playfield.lerp(0, 25, lastTapTime, lastTapTime + 500L, System.currentTimeMillis());
			
			g.setColor(0x000000);
			g.fillRect(0, 0, GAME_WIDTH, step);
			g.fillRect(0, GAME_HEIGHT - 1 - step, GAME_WIDTH, step);

			g.setColor(0xffffff);
			g.drawLine(0, 0      + step, GAME_WIDTH, 0      + step);
			g.drawLine(0, GAME_HEIGHT - 1 - step, GAME_WIDTH, GAME_HEIGHT - 1 - step);
		}
	}

	private static void drawFinished(Graphics g) {
		
		// Volle Größe
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		
		g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
		GameMIDlet.bodyFont.drawText(g, GameMIDlet.texts[68],
		  10, 10, 108, 38, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void paint(Graphics g) {
		
		if (shakeX != 0 || shakeY != 0) {
			g.translate(-shakeX, -shakeY);

			shakeX = 0;
			shakeY = 0;
		}

		if (loading) {
			drawLoading(g);
		}
		else if (overlay != null) {
			overlay.draw(g);
		}
		else {
			
			// Zeit seit letztem Frame ermitteln
			frameDelta = System.currentTimeMillis() - lastPaintTime;
			lastPaintTime = System.currentTimeMillis();

			switch (screenState) {
				
				case SCREEN_SPLASH:
					drawSplash(g);
					break;
				
				case SCREEN_MENU:
					drawScreen(g);
					break;
				
				case SCREEN_GAME:
					if (!playfield.paused)
						drawGame(g);
					else
						drawPauseMenu(g);
					break;
				
				case SCREEN_FINISHED:
					drawFinished(g);
					break;
					
				default:
					break;
			}
		}
	}
	
	public final void pollKeys() {
		
		while (keyMap.hasEvents) {
			
			// Tastendruck holen
			char key = keyMap.next();
			
			switch (keyMap.eventType) {
				
				case 0:
				{
					// Ladebildschirm: Taste beendet das Warten
					if (loading) {
						if (progress >= totalProgress && lastTapTime + 1500L < System.currentTimeMillis()) {
							lastTapTime = System.currentTimeMillis();
							statusVisible = false;
						}
						continue;
					}
					
					if (overlay != null) {
						
						overlay.handleKey(key);
						continue;
					}

					int newState;
					switch (screenState) {
					
						case SCREEN_SPLASH:
							
							// Wechsel in Hauptmenü
							nextState = SCREEN_MENU;
							
							if (firstStart) {
								
								firstStart = false;
								language = 0;
								subState = 6;
								
								languageChosen = false;
								continue;
							}
							
							languageChosen = true;
							newState = 0;
							break;

						case SCREEN_MENU:
							
							if (subState == 0)
								checkCheat(key - '0');

							switch (key) {
							
								// Auswahl
								case '\0':
								case '\u0002':
								case '5':
									handleSelect();
									continue;
									
								// Zurück
								case '\u0001':
									
									if (subState == 11)
										subState = 8;
									else if (subState != 0)
										subState = 0;
									else
										continue;
									break;
									
								// Links
								case '\u0003':
								case '4':
									if (menuItems != null && menuItems.length > 1) {
									
										// Text zurückdrehen
										textScroll = 0;
										
										menuSelection = (menuSelection - 1 + menuItems.length) %
								        										  menuItems.length;
										if (subState == 6) {
											loadLanguage(menuSelection);
											break;
										}
									}
									continue;
									
								// Rechts
								case '\u0004':
								case '6':
									if (menuItems != null && menuItems.length > 1) {
									
										// Text zurückdrehen
										textScroll = 0;
										
										menuSelection = (menuSelection + 1) % 
						                        						  menuItems.length;
										
										if (subState == 6) {
											loadLanguage(menuSelection);
											break;
										}
									}
									continue;
									
								// Hoch
								case '\u0005':
								case '2':
								
									if (subState != 15 &&
										subState != 16 &&
									    subState != 11) {
										
										// Nur in der Sprachauswahl
										if (!languageChosen && subState == 6) {
											menuSelection = (menuSelection - 1 + menuItems.length) %
													menuItems.length;
											
											loadLanguage(menuSelection);
											break;
										}
										continue;
									}
									
									scrollPos -= 10;
									if (scrollPos < 0)
										scrollPos = 0;
									continue;
									
								// Runter
								case '\u0006':
								case '8':

									if (subState != 15 &&
										subState != 16 &&
									    subState != 11) {
										
										// Nur in der Sprachauswahl
										if (!languageChosen && subState == 6) {
											menuSelection = (menuSelection + 1) %
													menuItems.length;
											
											loadLanguage(menuSelection);
											break;
										}
										continue;
									}
									
									scrollPos += 10;
									if (scrollPos > scrollMax)
										scrollPos = scrollMax;
									continue;
									
								default:
									
									continue;
							}				

							// Menü konfigurieren
							setupMenu();
							continue;
	
						default:
							
							switch (key) {
							
								// Auswahl
								case '\0':
								case '\u0002':
								case '5':
									handleSelect();
									continue;
								
								// Zurück
								case '\u0001':
									
									switch (subState) {

										case 11:
											newState = 8;
											break;

										case 13:
											playfield.resume();
											continue;
											
										default:
											newState = 13;
											break;
									}
									break;
									
								// Hoch
								case '\u0005':
								case '2':

									if (menuItems != null)
										menuSelection = (menuSelection - 1 + menuItems.length) % 
								        								  menuItems.length;
									
									if (subState == 11) {
										scrollPos -= 10;
										if (scrollPos < 0)
											scrollPos = 0;
									}
									continue;
									
								// Runter
								case '\u0006':
								case '8':

									if (menuItems != null)
										menuSelection = (menuSelection + 1) % 
										                  		  menuItems.length;
                                
									if (subState == 11) {
										scrollPos += 10;
										if (scrollPos > scrollMax)
											scrollPos = scrollMax;
									}
									continue;
									
								default:
									continue;
							}
							break;
					}
					
					subState = newState;
					setupMenu();
					continue;
				}
				
				default:
					continue;
			}
		}
	}
	
	private void handleSelect() {
		
		switch (screenState) {
		
			case SCREEN_MENU:
			{
				int newState;
				switch (subState) {
				
				case 0:
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[19])) {
						newState = 1;
						break;
					}
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[22])) {
						newState = 3;
						break;
					}
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[12])) {
						newState = 6;
						break;
					}
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[23])) {
						
						if (Settings.onlineEnabled) {
							newState = 4;
							break;
						}
						return;
					}
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[25])) {
						newState = 8;
						break;
					}
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[29])) {
						newState = 12;
						break;
					}
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[2])) {
						
						// Spiel verlassen
						running = false;
						Playfield.exitGame();
					}
					return;
					
				case 1:
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[0])) {
						
						Playfield.level--;
						Playfield.needsInit = true;
						
						// Spiel starten
						nextState = SCREEN_GAME;
						return;
					}
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[20])) {
						newState = 2;
						break;
					}
					return;
					
				case 2:
					
					Playfield.reset();
					Playfield.needsInit = true;
					nextState = SCREEN_GAME;
					return;
					
				case 4:
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[69])) {
						newState = 15;
						break;
					}
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[70])) {
						newState = 16;
						break;
					}
					return;
					
				case 6:
					
					languageChosen = true;
					newState = 0;
					break;
					
				case 8:
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[26])) {
						newState = 9;
						break;
					}
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[27])) {
						newState = 10;
						break;
					}
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[28])) {
						newState = 11;
						break;
					}
					return;
					
				case 15:
				case 16:
					
					newState = 0;
					break;
					
				default:
					return;
				}
				
				subState = newState;
				
				// Menü konfigurieren
				setupMenu();
				return;
			}
				
			default:
				switch (subState) {
				
				case 8:
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[26])) {
						subState = 9;
						setupMenu();
						return;
					}
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[27])) {
						subState = 10;
						setupMenu();
						return;
					}
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[28])) {
						subState = 11;
						setupMenu();
						return;
					}
					break;
					
				case 11:
					
					subState = 8;
					setupMenu();
					return;
					
				default:
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[0])) {
						
						// Spiel fortsetzen
						playfield.resume();
						return;
					}
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[25])) {
						
						subState = 8;

						// Menü konfigurieren
						setupMenu();
						return;
					}
					
					if (menuItems[menuSelection].startsWith(GameMIDlet.texts[2])) {
						
						// Spiel verlassen
						score = playfield.score;
						Playfield.pendingState = 5;
						nextState = SCREEN_MENU;
						subState = 0;
					}
					break;
				}
				
				break;
		}
	}
	
	private void runJoinFlow(StringBuffer sb, String[] translations, Callback font, int color) {
		
		// Nur ohne gespeicherten Spielernamen
		if (!GameMIDlet.playerName.toString().equals("")) {
			
			return;
		}

		if (Prompt.ask(GameMIDlet.onlineTexts[2], GameMIDlet.bodyFont, 0x6a5136, 1) == 2) {
			
			Playfield.reset();
			Playfield.needsInit = true;
			subState = 0;
	        setupMenu();
	        return;
		}
		
		try {
			
			boolean done = false;

			while (!done) {
	
	            Settings transfer = new Settings(3, new ByteArrayOutputStream());
				
				Thread t = new Thread(transfer);
				t.start();
				
				// Warten ...
				Prompt.waitFor(translations[8], font, color, t);

				if (transfer.status == 0) {
					
					done = true;
					
                    sb.delete(0, sb.length());
					
					// Netzwerkresourcen schließen
					if (transfer.input != null)
					    transfer.input.close();
				    if (transfer.connection != null)
				      transfer.connection.close();
				    System.gc();

                    promptName(GameMIDlet.playerName,
                    			  GameMIDlet.onlineTexts,
								  GameMIDlet.bodyFont,
								  0x6a5136);
                    continue;
				}
				
				// Ergebnis behandeln
				try {
				done = handleTransferResult(sb, transfer, translations, font, color);
			
				} finally {
				// Netzwerkresourcen schließen
				if (transfer.input != null)
				    transfer.input.close();
			    if (transfer.connection != null)
			     transfer.connection.close();
			    System.gc();
				}
			}
		} catch (Exception e) {
	
			Prompt.ask(new StringBuffer().append("-6: ").append(translations[7]).toString(),
						    font,
						    color,
						    0);
			Playfield.needsInit = true;
			subState = 0;
			setupMenu();
		}
	}
	
	private void runRegisterFlow(StringBuffer sb, String[] translations,
			  						  Callback font, int color) {
		
		try {
			boolean done = false;
	
			while (!done) {
				
				Settings transfer = new Settings(2, new ByteArrayOutputStream());
				
				Thread t = new Thread(transfer);
				
				// Sende neuen Namen
				transfer.output.write(newName.getBytes());
					
				t.start();
					
				// Warten ...
				Prompt.waitFor(translations[6], font, color, t);
				
				try {
				if (transfer.status == 0) {

                    sb.delete(0, sb.length());
                    sb.insert(0, newName);
                    GameMIDlet.saveSettings();
                    done = true;
				}
				else {
					
					// Ergebnis behandeln
                    done = handleTransferResult(sb, transfer, translations, font, color);
				}
				
				} finally {
				// Netzwerkresourcen schließen
				if (transfer.input != null)
				    transfer.input.close();
			    if (transfer.connection != null)
			     transfer.connection.close();
			    System.gc();
				}
			}
		} catch (Exception e) {
			
			Prompt.ask(new StringBuffer().append("-6: ").append(translations[7]).toString(),
						    font,
						    color,
						    0);
		}
	}

	private boolean handleTransferResult(StringBuffer sb, Settings transfer, String[] translations, Callback font, int color) throws Exception {
		
		switch (transfer.status) {
			
			case 1:
				Prompt.ask(translations[9], font, color, 0);
				subState = 0;
				setupMenu();
				return true;
				
			case 2:
				Prompt.ask(translations[10], font, color, 0);
				promptName(sb, translations, font, color);
				return true;
				
			case 3:
			{
				String proposal = Settings.readString(transfer.input).toUpperCase();
				if (Prompt.ask(new StringBuffer().append(translations[11]).append(" ").append(proposal).toString(), 
						font, color, 1) == 2) {
					promptName(sb, translations, font, color);
					return true;
				}
				newName = proposal;
				break;
			}
				
			case 4:
			{
				String name = Settings.readString(transfer.input).toUpperCase();
				Prompt.ask(new StringBuffer().append(translations[13]).append(" ").append(name).toString(), 
						font, color, 0);
				sb.delete(0, sb.length());
				sb.insert(0, name);
				GameMIDlet.saveSettings();
				return true;
			}
				
			case 5:
				Prompt.ask(translations[12], font, color, 0);
				newName = "";
				subState = 0;
				setupMenu();
				return true;
				
			case 6:
				// Fehlercode vom Server
				if (Prompt.ask(new StringBuffer().append(String.valueOf((byte) transfer.input.read())).append(": ")
						.append(translations[7]).append(". ").append(translations[14]).toString(), 
						font, color, 1) == 2) {
					newName = "";
					subState = 0;
					setupMenu();
					return true;
				}
				break;
				
			case 7:
				if (Prompt.ask(translations[1], font, color, 1) == 1) {
					sb.delete(0, sb.length());
					GameMIDlet.saveSettings();
					promptName(sb, translations, font, color);
				}
				else {
					newName = "";
					sb.delete(0, sb.length());
					GameMIDlet.saveSettings();
					subState = 0;
					setupMenu();
				}
				return true;
				
			default:
				if (Prompt.ask(new StringBuffer().append(translations[7]).append(". ").append(translations[14]).toString(), 
						font, color, 1) == 2) {
					newName = "";
					subState = 0;
					setupMenu();
					return true;
				}
				break;
		}
		
		return false;
	}
	
	private void runSubmitFlow(StringBuffer sb, String[] translations,
			  						Callback font, int color) throws Exception {
		
		try {
			boolean done = false;
	
			while (!done) {
				
				Settings transfer = new Settings(0, new ByteArrayOutputStream());
				
				Thread t = new Thread(transfer);
				DataOutputStream os = new DataOutputStream(transfer.output);
				writeScore(os);
				
				t.start();
					
				// Warten ...
				Prompt.waitFor(translations[6], font, color, t);
				
				// Strom schließen
				os.close();
					
				try {
				if (transfer.status == 0) {
						
					// Highscores abholen
					readRecords(new DataInputStream(transfer.input), transfer);
                    GameMIDlet.saveSettings();
                    done = true;
				}
				else {
					
					// Ergebnis behandeln
                    done = handleTransferResult(sb, transfer, translations, font, color);
				}
				
				} finally {
				// Netzwerkresourcen schließen
				if (transfer.input != null)
				    transfer.input.close();
			    if (transfer.connection != null)
			     transfer.connection.close();
			    System.gc();
				}
			}
		} catch (Exception e) {
			
			Prompt.ask(new StringBuffer().append("-6: ").append(translations[7]).toString(),
						    font,
						    color,
						    0);
			throw e;
		}
	}
	
	private void runFetchFlow(StringBuffer sb, String[] translations,
							   Callback font, int color) throws Exception {
		
		try {
			boolean done = false;
	
			while (!done) {
				
				Settings transfer = new Settings(1, new ByteArrayOutputStream());
				
				Thread t = new Thread(transfer);
				DataOutputStream os = new DataOutputStream(transfer.output);
				writeListRequest(os);
				
				t.start();
					
				// Warten ...
				Prompt.waitFor(translations[6], font, color, t);
				
				// Strom schließen
				os.close();
					
				try {
				if (transfer.status == 0) {
						
					// Highscores abholen
					DataInputStream in = new DataInputStream(transfer.input);
					if (transfer.status == 0) {
						readRecords(in, transfer);
					}
					else handleTransferResult(sb, transfer, translations, font, color);
					
					done = true;
				}
				else {
					
					// Ergebnis behandeln
                    done = handleTransferResult(sb, transfer, translations, font, color);
				}
				
				} finally {
				// Netzwerkresourcen schließen
				if (transfer.input != null)
				    transfer.input.close();
			    if (transfer.connection != null)
			     transfer.connection.close();
			    System.gc();
				}
			}
		} catch (Exception e) {
			
			Prompt.ask(new StringBuffer().append("-6: ").append(translations[7]).toString(),
						    font,
						    color,
						    0);
			throw e;
		}
	}

	private void promptName(StringBuffer buffer, String[] translations,
			                 Callback font, int color) {
		
		// Name
		newName = Prompt.input(translations[5], font, color, 3, 8);
		
		if (!newName.equals("")) {
			// Name eintragen!
			runRegisterFlow(buffer, translations, font, color);
			return;
		}
			
		// Zurück ins Hauptmenü
		subState = 0;
		setupMenu();
	}
	
	private static void writeScore(DataOutputStream os) throws IOException {

		os.writeByte(1); // command
		
		Settings.refresh();
		
		os.writeByte(Settings.clientType);
		os.writeByte(Settings.clientVersion);

		os.writeLong(Settings.deviceId);
		
		os.writeByte(5);
		
		// Nickname
		os.writeByte(Settings.nickname.length());
		os.write(Settings.nickname.getBytes());
		
		os.writeLong(score);
	}

	private static void writeListRequest(DataOutputStream os) throws IOException {
		
		os.writeByte(2); // command
		os.writeByte(listKind);
		os.writeByte(5);
	}

	private void readRecords(DataInputStream is, Settings transfer) throws IOException {
		
		recordOffset = 0;
		
		// Anzahl der Einträge
		byte maxRecords = is.readByte();
		if (maxRecords == 0) {
			
			records = null;
			
			return;
		}

		recordCount = 0;
		int ownRank = is.readInt();
		
		records = new RecordEntry[maxRecords];
		
		for(int i = 0; i < records.length; i++) {

			// Eintrag ermitteln
			records[i] = new RecordEntry();

			// Rang ermitteln
			records[i].rank = i + 1;

			// Nickname ermitteln
			records[i].name = Settings.readString(transfer.input);
			
			byte[] buffer = new byte[3];
			is.read(buffer);
			
			records[i].code = new String(buffer);
				
			records[i].score = is.readLong();
			
			// Zählt
			recordCount++;
		}

		// Eigener Rang liegt hinter der Liste: letzten Eintrag umnummerieren
		if (ownRank > maxRecords) {

			records[maxRecords - 1].rank = ownRank;
			recordOffset++;
			recordCount = maxRecords;
		}
	}
	
	/**
	 * Ermittelt die abgelaufene Zeit seit letztem Frame.
	 *
	 * @return Zeit seit letztem Frame in Millisekunden, höchstens 60
	 */
	private long elapsedMillis() {
		
		long now = System.currentTimeMillis();
		long elapsedTime = now - lastFrameTime;
		
		if (loading) elapsedTime = 0L;
		
		lastFrameTime = now;
		
		return elapsedTime < 60L ? elapsedTime : 60L;
	}
	
	private void applyState() {
		
		if (screenState != nextState) {
			
			// Tastendruck entfernen
			keyMap.clear();
			
			// Spielzeit übernehmen
			if (screenState == SCREEN_GAME) {
				
				Settings.addPlayTime(Playfield.gameTime);
			}
			
			// Altzustand aufräumen
			releaseState();
			 
			// Aktuelle Applikationsszene ändern
			screenState = nextState;
			 
			// Szene initialisieren
			onEnterState();
		}
	}
	
	public final void refresh() {
		
		// Bild malen
		this.repaint();
		
		// Bilder zwingen 
		this.serviceRepaints();
	}
	
	public final void gameLoop() {
		
		running = true;
		lastFrameTime = System.currentTimeMillis();
		splashStartTime = lastFrameTime;
		 
		accumulatedTicks = 0;
		
		// Hauptspielschleife
		while (running) {
			
			// Applikationsszenen
			switch (screenState) {
			
				case SCREEN_SPLASH:
					
					// Tastendruck prüfen
					pollKeys();
					updateSplash();
					break;
					
				case SCREEN_MENU:
					
					// Textanzeige
					textScroll += frameDelta * 50L;
					
					// Tastendruck prüfen
					pollKeys();
					break;

				case SCREEN_FINISHED:
					
					if (splashStartTime <= System.currentTimeMillis()) {
						
						Playfield.level = -1;
						Playfield.needsInit = true;
						nextState = SCREEN_GAME;
					}
					break;
					
				default:
					if (!playfield.paused) {
						
						accumulatedTicks += elapsedMillis();
						
						// Spielfeld in festen Schritten von 20 ms simulieren
						for(; 
							accumulatedTicks > 20 && 
							playfield.state != 5 && 
							running && !playfield.paused;
							accumulatedTicks -= 20) {

							playfield.update();
						}
					}
					else {
						
						// Polling Tastendruck
						pollKeys();
					}
					
					break;
					
			} // switch (screenState)
			
			// Zustände ändern
			applyState();
			
			// Grafik
			if (running)
				refresh();
			
			try {
				 
				// Thread freigeben
				Thread.sleep(10L);
			}
			 
			// Ausnahmebehandlung
			catch (InterruptedException ex) { ex.printStackTrace(); }
		}
	}

	public static final void loadLanguage(int langId) {
		
		language = langId;
		
		String onlineFile;
		
		// Sprachdateien wählen
		switch (langId) {
		
			case 0:
				GameMIDlet.texts = GameMIDlet.loadStrings("langen.dat");
				onlineFile = "HighScoresen.dat";
				
				break;
				
			case 1:
				GameMIDlet.texts = GameMIDlet.loadStrings("langes.dat");
				onlineFile = "HighScoreses.dat";
				
				break;
				
			case 2:
				GameMIDlet.texts = GameMIDlet.loadStrings("langde.dat");
				onlineFile = "HighScoresde.dat";
				
				break;
				
			case 3:
				GameMIDlet.texts = GameMIDlet.loadStrings("langit.dat");
				onlineFile = "HighScoresit.dat";
				
				break;
				
			default:
				GameMIDlet.texts = GameMIDlet.loadStrings("langfr.dat");
				onlineFile = "HighScoresfr.dat";
				
				break;
		} // switch
		
		// Highscore-Texte laden
		GameMIDlet.onlineTexts = GameMIDlet.loadStrings(onlineFile);
	}
	
	private static class RecordEntry {
		public int rank;
		public String code;
		public String name;
		public long score;
	}
}
