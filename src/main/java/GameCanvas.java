/*
 * Runs a J2ME racing game's startup, menus and save data around the race view held in activeView.
 * run() loads everything in stages: the splash, the packed resource stream of level data, images
 * and sounds, the fonts, saved progress, the available languages and the texts. It then builds the
 * main and pause menus. paint() picks what to draw from the state field: the splash, the intro
 * image, the running GameLoop, or the current Screen with extra drawing for the car, shop and
 * track screens. Key presses go either to the game or to screen-specific handling, and chosen menu
 * items come back through handleMenuAction, which builds the next screen or starts a race.
 * saveProgress writes settings, scrambled save slots and scores as one record, and loadProgress
 * reads them back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by the constructor so that static helpers such as requestRepaint and drawSprite can
	 * reach the canvas.
	 */
	public static GameCanvas instance = null;

	/**
	 * Values of state. run() goes from -2 to -3 (after 2 s) to -1 (after 4 s, or when loading
	 * ends). setCurrentScreen moves from -1 to 2 when the main or language screen appears, from 1
	 * to 2 on any screen, and back to 1 when it is given no screen.
	 */
	public static final byte GAME_INTRO = -3;
	public static final byte GAME_SPLASH = -2;
	public static final byte GAME_READY = -1;
	public static final byte GAME_PLAYING = 1;
	public static final byte GAME_FOCUSED = 2;

	private static final String SAVE_FILE = "op";

	/**
	 * Price of one upgrade level per shop row, taken on a purchase and refunded in full on a sale
	 * in keyPressed.
	 */
	private static final short[] COST_TABLE = {600, 600, 600, 600};
	private static final byte[] UPGRADE_ICON_ROWS = {3, 1, 2, 0};
	/**
	 * Indexed by drawUpgradeRow: 0 marks an installed level, 1 a bought level not yet installed, 2
	 * an empty box.
	 */
	private static final int[] UPGRADE_BOX_COLORS = {
		0xF5E4A7, 0xC05804, 0x545F62, 0
	};

	/**
	 * Long.MAX_VALUE means no pending window. throttleInput sets it to one second after the canvas
	 * reappears, and the first key pressed after that instant resets it and, with no game running,
	 * restarts sound 0.
	 */
	public long inputBlockUntil = Long.MAX_VALUE;
	public long shownAt;
	public long hiddenAt;
	/**
	 * Monitor used only for the timed waits in throttleInput.
	 */
	private final Object lock = new Object();

	/**
	 * Set when save slot 0 is loaded, so that the retry path does not reload that slot a second
	 * time.
	 */
	public static boolean autosaveLoaded;
	private static TextItem scoreLabel;
	private static TextItem moneyLabel;
	private static byte selectedSlot;
	/**
	 * 0 draws the centred header with the loading indicator. 1 is set once images[2] has replaced
	 * images[1], and draws the header left-aligned between two lines. 2 draws no header.
	 */
	private static byte paintMode = 0;
	/**
	 * Subtracted from the selector's y position on displays shorter than 208 pixels.
	 */
	public static int cameraOffsetX = 5;
	public static String[] strings;
	public static GMIDlet midlet;
	public static GameLoop activeView;
	public final Display display;

	public TextItem newGameItem, continueItem, playItem, quickRaceItem, saveItem;
	public TextItem quitItem, retryItem, infoItem, creditsItem, scoresItem, quitRaceItem;
	public TextItem backLink, resumeItem, settingsItem;
	private TextItem loadSlotItem, saveSlotItem;
	public TextItem trackItem, playMenuItem, shopItem;
	private TextItem notesItem, resetScoresItem, soundOptionItem, vibrationItem, returnItem, languageItem;

	/**
	 * Both stay -1 until run() has checked the languages; languageIndex may already be set earlier
	 * by loadProgress.
	 */
	public static int languageCount = -1;
	public static int languageIndex = -1;
	public static String[] languageCodes;
	/**
	 * Serialized GameLoop state for five save slots. Index 0 is the autosave written by
	 * saveCurrentSlot, and 1 to 4 are chosen on the save screen. A null entry is an empty slot.
	 */
	private byte[][] slotData = new byte[5][];
	public Screen mainScreen;
	public Screen pauseScreen;
	public Screen currentScreen;
	private Screen languageSelectScreen;
	public int state = -1;
	private Screen loadScreen;
	private Screen saveScreen;
	public static int levelIndex;
	private Image splashImage;
	/**
	 * run() does its loading only while this is 0.
	 */
	private int initStage = 0;
	private String playerName;
	private String playerTag;
	public static String[] labels;
	public static String[] levelDescs;
	public static String defaultTag;
	public static int loadedLang;
	public static Random random;
	private boolean cheatsEnabled;
	public String note = "";
	public static long totalPlayTime;
	public static boolean showLevelSprite = false;
	public static int levelCount = 10;
	/**
	 * Five best scores in descending order, with scoreNames as the parallel array of player names.
	 * A zero score marks an unused entry.
	 */
	private long[] scores;
	private String[] scoreNames;
	private long scoreTotal;
	private Screen pendingScreen;
	private static int requiredRank;
	/**
	 * Maps each save-slot index to its selectable item so that a chosen item can be traced back to
	 * its slot. It is dropped whenever a screen other than the load or save screen is shown.
	 */
	private TextItem[] slotItems;
	public static int carIndex = 0;
	public static int carCount = 3;
	public Screen carScreen;
	public Screen shopScreen;
	public static byte[] baseStats = {60, 80, 80, 60};
	public int maxLevelReached = -1;
	public Screen trackScreen;
	private String lockedText;
	public static boolean newGameMode;
	public static int[] statValues = new int[GameLoop.STAT_COUNT];
	public static long careerScore;
	public boolean lastResult;
	public Screen playMenuScreen;
	/**
	 * keyPrefix is set by '#', and keyBuffer then collects the next two key codes as characters.
	 */
	private StringBuffer keyBuffer = new StringBuffer(3);
	private boolean keyPrefix;
	/**
	 * Pages of the help screen, swapped into the screen's item list by keyPressed; slotPage is the
	 * page shown.
	 */
	private Vector[] slotVectors;
	private int slotPage = 0;
	/**
	 * Index into barOffsets, advanced by advanceAnim and reset by createMessageScreen.
	 */
	private static int animFrame;
	public static Image logoImage = null;
	private SelectionPanel selector = null;
	/**
	 * Command id carried by the confirm item of the quit-race screen and matched at the end of
	 * handleMenuAction.
	 */
	private static int quitRaceCommand = 0;
	/**
	 * Vertical shift applied to the car, shop and track layouts; the constructor leaves it at 24.
	 */
	public int cameraOffsetY = 0;
	public static int transitionType = 0;
	public Image backgroundImage;
	public Image tileImage;
	/**
	 * Truncated millisecond time of the last indicator step; advanceAnim compares it with a value
	 * truncated the same way.
	 */
	private int lastFrameTime;
	// Offsets of the spinning loading indicator, one per animation frame
	private final int[][] barOffsets = {
		{0, -6},
		{4, -4},
		{6, 0},
		{4, 4},
		{0, 6},
		{-4, 4},
		{-6, 0},
		{-4, -4}
	};
	public static int cameraX, cameraY;
	private static int panelX, panelY;
	private static int columns;
	private static int rows;
	public static int tileWidth, tileHeight;
	private static int clipX, clipY, clipW, clipH;
	public static Image spriteSheet;
	/**
	 * Each track picture is a 65 by 46 cell, and the cells are stacked vertically in spriteSheet;
	 * selectSprite chooses the cell.
	 */
	private static int spriteWidth = 65;
	private static int spriteHeight = 46;
	private static int srcX, srcY, regionWidth, regionHeight;

	public GameCanvas(GMIDlet midlet) {
		GameCanvas.midlet = midlet;
		display = Display.getDisplay(midlet);
		playerTag = "";
		playerName = "";
		random = new Random(System.currentTimeMillis());
		instance = this;
		Screen.itemGap = 64;
		cameraOffsetY = 0;
		cameraOffsetY = 24;
		// Starts the 100 ms throttle of advanceAnim from construction time.
		lastFrameTime = (int) System.currentTimeMillis();
	}

	// Draws one upgrade row: icon, five level boxes and optionally its cost
	private final int drawUpgradeRow(int slot, int selected, int x, int y, int cost, boolean showCost) {
		// Each car owns four consecutive upgrade bytes. The low three bits hold the installed
		// level and the bits from bit 4 up hold the bought count, so byte 0x23 means level 3 with
		// 2 bought, which fills all five boxes.
		int index = carIndex * 4 + slot;
		int highlighted = slot == selected ? 1 : 0;
		int level = GameLoop.upgrades[index] & 7;
		int bought = GameLoop.upgrades[index] >> 4;
		y++;

		// The highlighted flag selects the icon frame for the chosen row.
		GMIDlet.drawImageFrame(12, x, y, 2, 4, highlighted, UPGRADE_ICON_ROWS[slot]);
		y -= 2;
		x += 40;

		// Frames the five boxes (5 × 11 px) of the selected row.
		if (slot == selected) {
			GMIDlet.graphics.setColor(0xBDCFE4);
			GMIDlet.graphics.drawRect(x - 2, y + 1, 58, 8);
		}
		for (int bar = 0; bar < 5; bar++) {
			int colorIdx = 2;
			// Boxes are coloured in order: installed, then bought, then empty. Level 1 with 2
			// bought colours box 0 with colour 0, boxes 1 and 2 with colour 1, and the rest with
			// colour 2.
			if (bar < level + bought) {
				colorIdx = 1;
			}
			if (bar < level) {
				colorIdx = 0;
			}
			GMIDlet.graphics.setColor(UPGRADE_BOX_COLORS[colorIdx]);
			GMIDlet.graphics.fillRect(x + 3, y + 3, 5, 5);
			x += 11;
		}

		// The car screen passes -1, so prices appear only in the shop.
		if (cost > 0) {
			GMIDlet.drawNumber(11, cost, 3, x + 15, y + 2, 0, false);
			GMIDlet.drawImageFrame(13, x + 15 + 1, y + 2, 5, 1, 4, 0);
		}
		// Returns the total of installed and bought levels, which keyPressed keeps at 5 or below.
		return level + bought;
	}

	public final void paint(Graphics g) {
		GMIDlet.graphics = g;
		// Resets the translation and clip, so every frame starts drawing from the screen origin.
		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
		GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());

		if (state == GAME_SPLASH) {
			drawSplash();
		} else if (state == GAME_PLAYING) {
			if (activeView != null) {
				activeView.renderFrame();
			}
		} else if (state == GAME_INTRO) {
			if (splashImage != null) {
				GMIDlet.graphics.setColor(0xFFFFFF);
				GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
				GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else if (currentScreen != null) {
			if (state != GAME_READY) {
				GMIDlet.graphics.setColor(0);
				GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
			} else {
				GMIDlet.graphics.setColor(0);
				GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
			}

			// No header is drawn until image 1 has been loaded.
			if (GMIDlet.images[1] != null) {
				int y = 0;

				// The car and shop screens use header image 16, and all other screens use image 0.
				// Flag 0x1000 hides the header but still reserves its height.
				if (currentScreen != carScreen && currentScreen != shopScreen) {
					if (GMIDlet.images[0] != null) {
						if ((currentScreen.flags & 0x1000) == 0) {
							GMIDlet.drawImageAt(0, getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
						}
						y += GMIDlet.getImageHeight(0);
					}
				} else if (GMIDlet.images[16] != null) {
					if ((currentScreen.flags & 0x1000) == 0) {
						GMIDlet.drawImageAt(16, getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
					}
					y += GMIDlet.getImageHeight(16);
				}

				// Once images[2] exists and the main menu has been built, it replaces images[1]
				// for good and paintMode switches to 1.
				if (GMIDlet.images[2] != null && mainScreen != null) {
					GMIDlet.images[1] = null;
					GMIDlet.images[1] = GMIDlet.images[2];
					GMIDlet.images[2] = null;
					paintMode = 1;
				}

				// Flag 0x200 suppresses the header art, as set on message screens by
				// createMessageScreen.
				if ((currentScreen.flags & 0x200) == 0) {
					switch (paintMode) {
						case 1: {
							GMIDlet.drawImageAt(1, 6, y + 10, Graphics.TOP | Graphics.LEFT);
							GMIDlet.graphics.setColor(0x545F62);
							int x1 = getWidth() - 6;
							int y1 = GMIDlet.getImageHeight(1) + 20;

							GMIDlet.graphics.drawLine(6, y + 2, x1, y + 2);
							GMIDlet.graphics.drawLine(6, y + y1, x1, y + y1);
							break;
						}
						case 2:
							break;
						default: {
							GMIDlet.drawImageAt(1, getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
							advanceAnim();
							// Puts the loading indicator near the lower edge of the header, next
							// to the logo.
							int cy = y + GMIDlet.getImageHeight(1) - (logoImage.getHeight() >> 1);
							drawCursor(4 + ((getWidth() - GMIDlet.getImageWidth(1)) >> 1) + (logoImage.getWidth() >> 1), cy - 5);
							break;
						}
					}
				}
			}

			// Screens are built 2 pixels narrower than the canvas, so they are drawn 1 pixel in
			// from the left edge.
			GMIDlet.graphics.translate(1 - GMIDlet.graphics.getTranslateX(), 0);

			currentScreen.paint(GMIDlet.graphics);

			// Set while the unlock message from showLevelResult is shown, so the new track's
			// picture appears under the text.
			if (showLevelSprite) drawSprite(0, cameraOffsetY);

			if (currentScreen == shopScreen) {
				// The selector draws the car preview first, and the screen is painted again on top
				// before the shop overlay.
				selector.update();

				GMIDlet.graphics.translate(1 - GMIDlet.graphics.getTranslateX(), 0 - GMIDlet.graphics.getTranslateY());
				currentScreen.paint(GMIDlet.graphics);

				int sy = 21 + cameraOffsetY;
				int mh = GMIDlet.getImageHeight(16);

				GMIDlet.drawString(2, strings[47], -19, -GMIDlet.graphics.getTranslateY() + mh + 4, Graphics.TOP | Graphics.HCENTER);
				// Title of the selected upgrade row, taken from strings 43 to 46.
				GMIDlet.drawString(2, strings[43 + selectedSlot], -19, sy + 53 + 4, Graphics.TOP | Graphics.HCENTER);

				for (int a = 0; a < 4; a++) {
					// Four rows spaced 8 pixels apart; the selected row is framed and every row
					// shows its price.
					drawUpgradeRow(a, selectedSlot, -74, sy + 19 + 1 + 8 * a, COST_TABLE[a], true);
				}

				GMIDlet.drawString(2, strings[42], -34, sy + 62 + 4, Graphics.TOP | Graphics.LEFT);
				GMIDlet.graphics.setColor(0xBDCFE4);
				GMIDlet.graphics.fillRect(-2, sy + 60 + 4, 40, 7);
				// Coin balance, drawn over a light box.
				GMIDlet.drawNumber(11, Player2.coins, 6, 28, sy + 61 + 4, 0, false);
				GMIDlet.drawImageFrame(13, 28, sy + 61 + 4, 5, 1, 4, 0);
			} else if (currentScreen == carScreen) {
				// The camera translation is saved and restored around selector.update, so any
				// translation it leaves does not affect the drawing below.
				saveCamera();

				selector.update();

				restoreCamera();

				GMIDlet.graphics.translate(1 - GMIDlet.graphics.getTranslateX(), 0 - GMIDlet.graphics.getTranslateY());
				currentScreen.paint(GMIDlet.graphics);

				int sy = 21 + cameraOffsetY;

				GMIDlet.drawImageFrame(13, -77, sy - 4 + 15, 5, 1, 0, 0);
				GMIDlet.drawImageFrame(13, 8, sy - 4 + 15, 5, 1, 1, 0);
				GMIDlet.graphics.setColor(0x545F62);

				GMIDlet.graphics.drawLine(-82, sy + 18, 40, sy + 18);

				// The colour picker moves up as cameraOffsetY grows: with 24 it is drawn at sy -
				// 6, and at 4 or below at sy + 4.
				if (cameraOffsetY > 4) drawColourPicker(-24, sy - (cameraOffsetY >> 2));
				else drawColourPicker(-24, sy + 4);

				int mh = GMIDlet.getImageHeight(16);

				GMIDlet.drawString(2, strings[34], -19, -GMIDlet.graphics.getTranslateY() + mh + 4, Graphics.VCENTER | Graphics.HCENTER);
				GMIDlet.drawString(2, strings[48], -19, sy + 22, Graphics.TOP | Graphics.HCENTER);

				for (int a = 0; a < 4; a++) {
					// Passing -1 for the selected row and the cost draws unframed rows without
					// prices.
					drawUpgradeRow(a, -1, -60, sy + 32 + 8 * a, -1, false);
				}
			} else if (currentScreen == trackScreen) {
				GMIDlet.graphics.translate(0, -75);
				drawSprite(0, cameraOffsetY);
				GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());

				int sy = 68 + cameraOffsetY;
				// Centres a 128-pixel-wide layout; on a 176-pixel-wide display sx = 27 + 24 = 51.
				// The two arrows sit 71 px apart.
				int sx = 27 + ((getWidth() - 128) >> 1);

				GMIDlet.drawImageFrame(13, sx, sy, 5, 1, 0, 0);
				GMIDlet.drawImageFrame(13, sx + 71, sy, 5, 1, 1, 0);
			} else if ((currentScreen.flags & 0x40) != 0 || (currentScreen.flags & 0x4000) != 0) {
				drawStatusPanel();
			}
		}

		// Leaves the Graphics untranslated for the next user.
		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
	}

	public final void showNotify() {
		shownAt = System.currentTimeMillis();
		// A race in progress continues when the canvas becomes visible again.
		if (state == GAME_PLAYING && activeView != null) {
			activeView.resume();
		}
	}

	public final void hideNotify() {
		hiddenAt = System.currentTimeMillis();
		shownAt = 0L;
		// Hiding during a race pauses it and puts up the pause menu, so the player comes back to a
		// menu.
		if (state == GAME_PLAYING && activeView != null) {
			activeView.pause();
			repaint();
			setCurrentScreen(pauseScreen, 0);
		}
		// Keeps the current sound id across stopSound, so the id is still recorded after the sound
		// stops.
		int sound = GMIDlet.currentSound;
		GMIDlet.stopSound();
		GMIDlet.currentSound = sound;
	}

	/**
	 * Builds a scrolling text screen from one section of the language's text file. A section is a
	 * short count followed by that many length-prefixed strings. Section 3 becomes the paged help
	 * screen and section 7 gets a version line. Any read failure leaves the current screen
	 * unchanged.
	 */
	private final void buildTextScreen(int sectionIndex, Screen parent) {
		transitionType = 3;

		try {
			// The help pages need image 14, which is loaded on demand and freed again by
			// setCurrentScreen when the help screen is left.
			if (sectionIndex == 3 && GMIDlet.images[14] == null) {
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/hi"));

				GMIDlet.readImage(in, 14);
				in.close();
			}

			// The same stream is read as a section count followed by readUTF strings, so skipping
			// a readShort length skips one string.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));

			Screen s = new Screen(getWidth() - 2, getHeight(), -1, -1);

			// Flag 0x1000 reserves the header space without drawing the header.
			s.flags = 4736;
			s.alignment = Graphics.TOP | Graphics.LEFT;
			s.anchorX = 1;
			s.anchorY = 8;
			s.viewHeight = s.height - s.anchorY - 2;

			// Back item leading to the screen the text was opened from.
			s.backItem = new TextItem(3, 14, parent);

			// Skip the sections before the requested one
			for (int a = 0; a < sectionIndex; a++) {
				short c = in.readShort();

				for (int b = 0; b < c; b++) {
					in.skipBytes(in.readShort());
				}
			}

			int n = in.readShort();

			while (n-- > 0) {
				s.addItem(2, in.readUTF());
			}

			// The help section is split into pages browsed with left/right
			if (sectionIndex == 3) {
				// Adds flag 0x800, which keyPressed and setCurrentScreen treat as the paged help
				// screen; starting on page 0, only a right arrow is shown.
				s.flags = 6784;
				s.rightArrow = true;
				// Page 0 holds the lines just read, and three more pages follow. The image frame
				// numbers continue from page to page through the returned slot value.
				slotVectors = new Vector[4];
				slotPage = 0;

				slotVectors[0] = s.items;
				byte slot = readSlotRecords(in, s, (byte) 0);
				slotVectors[1] = s.items;
				slot = readSlotRecords(in, s, slot);
				slotVectors[2] = s.items;
				readSlotRecords(in, s, slot);
				slotVectors[3] = s.items;

				s.items = slotVectors[0];
			}

			in.close();

			if (sectionIndex == 7) {
				// The credits section ends with the version taken from the application descriptor.
				s.addItem(2, strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
			}

			s.layout();
			setCurrentScreen(s, 3);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads one help page into a new item list. After the count come a title and then pairs of
	 * strings, each pair giving an image-and-heading row and a paragraph. A count of 5 yields a
	 * title and two pairs. Returns the next frame number.
	 */
	private byte readSlotRecords(DataInputStream in, Screen s, byte slot) throws IOException {
		s.items = new Vector();

		int n = in.readShort();

		s.addItem(1, in.readUTF());
		n--;

		for (; n > 0; n--) {
			TextItem[] items = new TextItem[2];
			// Each row's image item uses image 14, with the running frame number as its last
			// value.
			items[0] = new TextItem(4, -1, new byte[]{14, 1, 15, 0, slot++});
			items[1] = new TextItem(1, -1, in.readUTF());

			s.addItems(9, items);

			// Each pair takes two entries off the count.
			n--;

			s.addItem(2, in.readUTF());
		}

		return slot;
	}

	public final void saveProgress() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(150);
			DataOutputStream dos = new DataOutputStream(bos);

			// The field order here must match loadProgress exactly.
			dos.writeByte(GMIDlet.audioFlags);

			dos.writeUTF(playerName);
			dos.writeUTF(playerTag);
			dos.writeBoolean(cheatsEnabled);
			dos.writeUTF(note);
			dos.writeByte(languageIndex);
			dos.writeByte(maxLevelReached);
			dos.writeBoolean(GameLoop.championshipWon);

			// A random key is drawn for each save: x from 1 to 253 and y from 1 to 7. Both are
			// written in clear, so loadProgress can replay the same sequence.
			int x = 1 + Math.abs(random.nextInt() % 253);
			int y = 1 + Math.abs(random.nextInt() % 7);

			dos.writeByte(x);
			dos.writeByte(y);

			// Slots are written from 4 down to 0, each with its bytes reversed, and loadProgress
			// walks the same order so that the key stream lines up. After every byte, x steps up
			// (wrapping as a byte) and y cycles modulo 8.
			for (int a = slotData.length - 1; a >= 0; a--) {
				byte[] s = slotData[a];

				if (s != null) {
					dos.writeShort(s.length);

					for (int i = s.length - 1; i >= 0; i--) {
						dos.writeByte((byte) rotateEncode(x, y, s[i]));

						x = (byte) (x + 1);
						y = (byte) ((y + 1) % 8);
					}
				} else {
					// An empty slot is stored as length 0 and read back as null.
					dos.writeShort(0);
				}
			}

			for (int a = 0; a < 5; a++) {
				dos.writeLong(scores[a]);

				if (scoreNames[a] != null) {
					dos.writeUTF(scoreNames[a]);
				} else {
					// Unused score names are stored as empty strings.
					dos.writeUTF("");
				}
			}

			bos.close();
			dos.close();

			byte[] data = bos.toByteArray();

			boolean error = false;
			RecordStore rs = null;

			try {
				// The store holds one record: the first save adds record 1 and later saves
				// overwrite it.
				rs = RecordStore.openRecordStore(SAVE_FILE, true);

				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} catch (Exception e) {
				error = true;
			} finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
					// Any failure while writing deletes the whole store, so the next load starts
					// from defaults.
					if (error) RecordStore.deleteRecordStore(SAVE_FILE);
				} catch (RecordStoreException e) {
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Restores the fields written by saveProgress. With no store, or unreadable data, the read
	 * fails at its first step; the score table is then cleared and maxLevelReached becomes 2,
	 * unlocking tracks 0 to 2. Fields read before a failure keep their values.
	 */
	public final void loadProgress() {
		DataInputStream dis = null;
		RecordStore rs = null;
		boolean error = false;

		try {
			// The store is not created here; when it is missing, dis stays null and the first read
			// below throws into the default branch.
			rs = RecordStore.openRecordStore(SAVE_FILE, false);
			dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} catch (Exception e) {
			error = true;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
			if (error) {
				try {
					RecordStore.deleteRecordStore(SAVE_FILE);
				} catch (RecordStoreException e) {
				}
			}
		}

		scores = new long[5];
		scoreNames = new String[5];

		try {
			GMIDlet.audioFlags = dis.readByte();
			playerName = dis.readUTF();
			playerTag = dis.readUTF();
			cheatsEnabled = dis.readBoolean();
			note = dis.readUTF();
			languageIndex = dis.readByte();
			maxLevelReached = dis.readByte();
			GameLoop.championshipWon = dis.readBoolean();
			byte x = dis.readByte();
			byte y = dis.readByte();

			// Decodes with the stored x and y, stepping them exactly as saveProgress did.
			for (int a = slotData.length - 1; a >= 0; a--) {
				short n = dis.readShort();

				byte[] s = null;

				if (n > 0) {
					s = new byte[n];
					for (int i = s.length - 1; i >= 0; i--) {
						s[i] = (byte) rotateDecode(x, y, dis.readByte());

						x++;
						y = (byte) ((y + 1) % 8);
					}
				}

				slotData[a] = s;
			}

			for (int a = 0; a < 5; a++) {
				scores[a] = dis.readLong();
				scoreNames[a] = dis.readUTF();
			}
		} catch (Exception e) {
			for (int a = 0; a < 5; a++) {
				scores[a] = 0L;
				scoreNames[a] = null;
			}
			maxLevelReached = 2;
		} finally {
			try {
				if (dis != null) dis.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Chooses the screens that follow a race. In career mode a win advances levelIndex, and a
	 * newly reached level is saved and announced. Clearing the last level in the top three adds a
	 * championship message. The result screen gets its OK and back items, and the chain is shown
	 * with the win or loss sound.
	 */
	public final void showLevelResult(Screen gameScreen, Screen confirm, boolean success) {
		GMIDlet.stopSound();
		lastResult = success;

		if (newGameMode && success) {
			levelIndex++;

			// Before the last level the confirm screen offers the shop by default and saving to a
			// slot as its back item.
			if (levelIndex < levelCount) {
				confirm.defaultItem = shopItem;
				confirm.backItem = saveSlotItem;
				confirm.listener = this;
			} else {
				confirm.defaultItem = backLink;
				if (levelCount == 1) {
					confirm.backItem = retryItem;
					confirm.listener = this;
				}
			}

			gameScreen.backItem = retryItem;
			gameScreen.listener = this;

			// A newly reached level is unlocked and announced
			if (levelIndex > maxLevelReached && levelIndex < levelCount) {
				maxLevelReached = levelIndex;
				saveProgress();

				Screen msg = new Screen(getWidth() - 2, getHeight(), -1, -1);

				msg.flags = 4608;
				msg.alignment = Graphics.TOP | Graphics.HCENTER;
				msg.anchorX = (getWidth() - 2) >> 1;
				msg.anchorY = 8;
				msg.addItem(2, strings[41]);

				TextItem item = new TextItem(1, 36, null);

				// Item 36 displays strings[36], so it is overwritten with the track's name;
				// levelDescs keeps names at even indices.
				strings[36] = levelDescs[levelIndex << 1];
				item.y = 6;
				msg.addItem(item);
				selectSprite(levelIndex);
				showLevelSprite = true;
				msg.defaultItem = new TextItem(3, 0, gameScreen);
				msg.layout();
				msg.listener = this;

				gameScreen = msg;
			}
		} else if (newGameMode && !success) {
			confirm.defaultItem = backLink;
			confirm.backItem = retryItem;
			confirm.listener = this;
		} else {
			confirm.defaultItem = backLink;
			confirm.backItem = retryItem;
			confirm.listener = this;
		}

		// Reached only after the final level, when levelIndex equals levelCount, with a standing
		// of 1 to 3.
		if (newGameMode && success && levelIndex == levelCount && GameLoop.playerStanding < 4) {
			Screen msg = new Screen(getWidth() - 2, getHeight(), -1, -1);

			msg.flags = 4736;
			msg.alignment = Graphics.TOP | Graphics.HCENTER;
			msg.anchorX = (getWidth() - 2) >> 1;
			msg.anchorY = 8;

			// The image is added only for first place, and only when image 19 was loaded.
			if (GameLoop.playerStanding == 1 && GMIDlet.images[19] != null) {
				msg.addItem(new TextItem(4, null, new byte[]{19, 17}));
			}
			msg.addItem(new TextItem(1, -1, " "));
			// labels 13 to 15 hold the text for standings 1 to 3.
			msg.addItem(2, labels[13 + GameLoop.playerStanding - 1]);

			// The extra message appears once; the flag reaches storage at the next saveProgress.
			if (!GameLoop.championshipWon) {
				msg.addItem(new TextItem(1, -1, " "));
				msg.addItem(2, labels[16]);
				GameLoop.championshipWon = true;
			}
			msg.defaultItem = new TextItem(3, 0, gameScreen);
			msg.layout();
			msg.listener = this;

			gameScreen = msg;
		}

		setCurrentScreen(gameScreen, 3);
		// Sound 2 follows a win and sound 3 a loss.
		GMIDlet.playSound(success ? 2 : 3);
	}

	/**
	 * Moves the startup phases on by time since startTime: splash to intro after 2 s, intro to
	 * ready after 4 s. Returns true once ready. run() calls it between loading steps, so phases
	 * change only at those points.
	 */
	private boolean updateSplash(long startTime) {
		long elapsed = System.currentTimeMillis() - startTime;
		if (state == GAME_SPLASH && elapsed > 2000L) {
			state = GAME_INTRO;

			clearSplash();
			repaint();
			serviceRepaints();
			return false;
		}
		if (state == GAME_INTRO && elapsed > 4000L) {
			state = GAME_READY;
			splashImage = null;
			repaint();
			serviceRepaints();
			return true;
		}
		if (state == GAME_READY) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the one-time startup. It shows the splash and reads the packed resource stream (key
	 * table, level data, images, sounds), then the fonts, saved progress, languages and texts. It
	 * builds the main and pause menus and waits until three seconds after start. It then opens the
	 * language choice or the main menu.
	 */
	public final void run() {
		long splashEnd = 0L;
		long t = System.currentTimeMillis();
		boolean langDetected = false;

		if (initStage == 0) {
			try {
				if (display.getCurrent() != this) {
					display.setCurrent(this);
				}

				loadSplash();
				state = GAME_SPLASH;

				repaint();
				serviceRepaints();

				try {
					// If the intro image cannot be created it stays null, and the intro phase then
					// paints only the background colour.
					splashImage = Image.createImage("/br");
				} catch (Exception e) {
				}

				// Menus appear no sooner than three seconds after this point; see the sleep
				// further down.
				splashEnd = System.currentTimeMillis() + 3000L;

				Screen.owner = this;

				updateSplash(t);

				logoImage = Image.createImage("/lb");

				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/l"));
				in.readShort();

				// Fills GMIDlet.buffer, whose entries keyPressed later compares key codes against.
				in.readFully(GMIDlet.buffer);

				in.readByte();

				try {
					RacingTrack.readLevelData(in);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The number of tracks is taken from the level data rather than kept at its
				// default of 10.
				levelCount = RacingTrack.levelTileSet.length;

				byte b, c;

				b = c = in.readByte();

				GMIDlet.allocateImages(b, c);
				updateSplash(t);
				updateSplash(t);

				int i = 0;

				// The first two images (the header art) are read before the wait screen, so that
				// screen can draw its header and indicator.
				GMIDlet.readImage(in, i++);
				GMIDlet.readImage(in, i++);
				updateSplash(t);

				Screen wait = new Screen(getWidth() - 2, getHeight(), -1, -1);
				wait.anchorX = (getWidth() - 2) / 2;
				wait.anchorY = 0;
				wait.layout();

				if (display.getCurrent() != this) {
					display.setCurrent(this);
				}
				setCurrentScreen(wait, 0);

				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				updateSplash(t);

				// Reads the remaining images one by one, stepping the indicator so the wait screen
				// shows progress.
				while (i < GMIDlet.imageLimit) {
					GMIDlet.readImage(in, i++);

					advanceAnim();

					repaint();
				}

				GMIDlet.readSounds(in);
				updateSplash(t);
				in.close();

				GMIDlet.readFonts(new DataInputStream(getClass().getResourceAsStream("/font")));
				advanceAnim();

				repaint();
				updateSplash(t);

				advanceAnim();
				repaint();
				Screen.owner = this;
			} catch (IOException e) {
			}
			// Runs after the resources are in, and may restore languageIndex and the audio flags.
			loadProgress();

			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lang"));

			try {
				languageCodes = GMIDlet.readStringArray(in);
				in.close();
				languageCount = 0;

				// Keep only the languages whose text file is present
				for (int a = 0; a < languageCodes.length; a++) {
					try {
						DataInputStream res = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[a] + ".txt"));
						res.close();
						System.gc();
					} catch (Exception e) {
						languageCodes[a] = null;
						continue;
					}
					languageCodes[languageCount++] = languageCodes[a];
					updateSplash(t);
				}
			} catch (Exception e) {
			}

			// No saved language: the first code that prefixes the device locale is chosen, so
			// locale "de-DE" matches code "de". Otherwise index 0 is used. The player is then
			// offered the language screen.
			if (languageIndex < 0) {
				String s = System.getProperty("microedition.locale");
				if (s == null) {
					languageIndex = 0;
				} else {
					languageIndex = 0;
					while (languageIndex < languageCount && !s.startsWith(languageCodes[languageIndex])) {
						languageIndex++;
					}
					if (languageIndex >= languageCount) {
						languageIndex = 0;
					}
				}
				langDetected = true;
			}

			loadTexts();
			advanceAnim();

			repaint();

			state = GAME_READY;
			splashImage = null;
			mainScreen = new Screen(getWidth() - 2, getHeight(), -1, -1);
			mainScreen.scrollable = false;
			mainScreen.flags = 0;

			// Menu items built with a string id; a string id shared by several items shows the
			// same text.
			quickRaceItem = new TextItem(0, 55);
			playItem = new TextItem(0, 38);
			newGameItem = new TextItem(0, 10);
			continueItem = new TextItem(0, 6);
			trackItem = new TextItem(0, 6);
			shopItem = new TextItem(0, 6);
			loadSlotItem = new TextItem(0, 26);
			saveSlotItem = new TextItem(0, 27);
			settingsItem = new TextItem(0, 3);
			infoItem = new TextItem(0, 7);
			creditsItem = new TextItem(0, 8);
			quitItem = new TextItem(0, 1);
			scoresItem = new TextItem(0, 28);
			notesItem = new TextItem(0, 29);
			playMenuItem = new TextItem(0, 4);

			mainScreen.addItem(playMenuItem);
			mainScreen.addItem(settingsItem);
			mainScreen.addItem(infoItem);
			mainScreen.addItem(creditsItem);
			mainScreen.addItem(quitItem);
			mainScreen.layout();
			mainScreen.listener = this;
			resumeItem = new TextItem(0, 17);

			saveItem = new TextItem(0, 6);
			backLink = new TextItem(3, 2, mainScreen);
			retryItem = new TextItem(0, 5);
			quitRaceItem = new TextItem(0, 13);

			pauseScreen = new Screen(getWidth() - 2, getHeight(), -1, -1);
			pauseScreen.scrollable = false;
			pauseScreen.addItem(resumeItem);
			pauseScreen.addItem(settingsItem);
			pauseScreen.addItem(infoItem);
			pauseScreen.addItem(quitRaceItem);
			pauseScreen.scrollable = false;
			pauseScreen.layout();
			pauseScreen.listener = this;

			advanceAnim();
			repaint();

			int[] vibrationIds = {22, 21};

			soundOptionItem = new TextItem(0, new int[]{22, 50, 51, 52}, null);
			soundOptionItem.iconIndex = 18;
			vibrationItem = new TextItem(0, vibrationIds, null);
			vibrationItem.iconIndex = 19;

			// The language selector exists only when more than one language is available, so code
			// that uses it checks languageCount first.
			if (languageCount > 1) {
				int[] ids = new int[languageCount];

				for (int a = 0; a < languageCount; a++) {
					ids[a] = 12;
				}

				languageItem = new TextItem(0, ids, null);
				languageItem.iconIndex = 11;
			}

			advanceAnim();
			repaint();

			// Keeps the splash up until the three-second minimum.
			long remaining = splashEnd - System.currentTimeMillis();
			if (remaining > 0L) {
				try {
					Thread.sleep(remaining);
				} catch (InterruptedException e) {
				}
			}

			if (langDetected && languageCount > 1) {
				languageSelectScreen = new Screen(getWidth() - 2, getHeight(), -1, -1);
				languageSelectScreen.scrollable = false;

				languageItem.index = languageIndex;
				languageItem.y = languageSelectScreen.height >> 2;

				languageSelectScreen.addItem(languageItem);
				returnItem = new TextItem(3, 0, mainScreen);
				languageSelectScreen.backItem = returnItem;
				languageSelectScreen.layout();
				languageSelectScreen.listener = this;

				setCurrentScreen(languageSelectScreen, 0);
			} else setCurrentScreen(mainScreen, 0);

			// Sound 0 starts the menu when the sounds were loaded; otherwise sound 6 is requested.
			if (GMIDlet.sounds != null && GMIDlet.sounds[0] != null) {
				GMIDlet.playSound(0);
			} else {
				GMIDlet.playSound(6);
			}
		}
		Scene.resize(getWidth(), getHeight());
	}

	public static final String formatLong(long l) {
		String s = Long.toString(l);
		return s;
	}

	public final void keyPressed(int keyCode) {

		// May block until the canvas is visible again after being hidden.
		throttleInput();

		if (System.currentTimeMillis() > inputBlockUntil) {
			inputBlockUntil = Long.MAX_VALUE;
			if (activeView == null) {
				GMIDlet.playSound(0);
			}
		}

		// '#' followed by "57" or "58" clears the stored data
		if (keyPrefix) {
			keyBuffer.append((char) keyCode);

			if (keyBuffer.length() == 2) {
				String s = keyBuffer.toString();

				if (s.equals("57")) { // scores & settings
					clearRecords(0);
				} else if (s.equals("58")) { // levels
					clearRecords(1);
				}
				keyBuffer.setLength(0);
				keyPrefix = false;
			}
		} else if (keyCode == 35) {
			keyPrefix = true;
		}

		if (state == GAME_PLAYING) {
			// The pause key works only once the race has finished loading; every other key goes to
			// the race.
			if (keyCode == GMIDlet.buffer[11] && activeView.loaded) {
				activeView.pause();
				pauseScreen.layout();
				setCurrentScreen(pauseScreen, 0);
				GMIDlet.stopSound();
				return;
			}
			activeView.keyPressed(keyCode);
			return;
		}

		if (currentScreen != null) {
			boolean refresh = false;

			if (currentScreen == shopScreen) {
				// Up and down (the mapped keys or '2' and '8') move between the four rows,
				// wrapping at both ends.
				if (keyCode == GMIDlet.buffer[7] || keyCode == 50) {
					selectedSlot--;
					if (selectedSlot < 0) selectedSlot = 3;
					refresh = true;
				} else if (keyCode == GMIDlet.buffer[8] || keyCode == 56) {
					selectedSlot++;
					if (selectedSlot >= 4) selectedSlot = 0;
					refresh = true;
				} else if (keyCode == GMIDlet.buffer[10] || keyCode == 54) {
					int index = carIndex * 4 + selectedSlot;
					int level = GameLoop.upgrades[index] & 7;
					int unlockedCount = GameLoop.upgrades[index] >> 4;
					if (level + unlockedCount < 5 && Player2.coins >= COST_TABLE[selectedSlot]) {
						unlockedCount++;
						Player2.coins -= COST_TABLE[selectedSlot];
						GameLoop.upgrades[index] = (byte) ((unlockedCount << 4) + level);
						refresh = true;
					}
				} else if (keyCode == GMIDlet.buffer[9] || keyCode == 52) {
					int index = carIndex * 4 + selectedSlot;
					int level = GameLoop.upgrades[index] & 7;
					int unlockedCount = GameLoop.upgrades[index] >> 4;
					if (unlockedCount > 0) {
						unlockedCount--;
						Player2.coins += COST_TABLE[selectedSlot];
						GameLoop.upgrades[index] = (byte) ((unlockedCount << 4) + level);
						refresh = true;
					}
				} else if (keyCode == GMIDlet.buffer[11] || keyCode == GMIDlet.buffer[12] || keyCode == GMIDlet.buffer[3]) {
					currentScreen.handleKey(keyCode);
				}
			} else if (currentScreen == carScreen) {
				// Up and down cycle the colour from 0 to 3; left and right switch the car and
				// repaint at once.
				if (keyCode == GMIDlet.buffer[7] || keyCode == 50) {
					if (--GameLoop.colourIndex < 0) {
						GameLoop.colourIndex = 3;
					}
					if (selector != null) selector.setColour(GameLoop.colourIndex);

					refresh = true;
				} else if (keyCode == GMIDlet.buffer[8] || keyCode == 56) {
					if (++GameLoop.colourIndex >= 4) {
						GameLoop.colourIndex = 0;
					}
					if (selector != null) selector.changeColour(GameLoop.colourIndex);
					refresh = true;
				} else if (keyCode == GMIDlet.buffer[9] || keyCode == 52) {
					if (selector != null) selector.switchCar(true);
					repaint();
					serviceRepaints();
					refresh = true;
				} else if (keyCode == GMIDlet.buffer[10] || keyCode == 54) {
					if (selector != null) selector.switchCar(false);
					repaint();
					serviceRepaints();
					refresh = true;
				} else if (keyCode == GMIDlet.buffer[11] || keyCode == GMIDlet.buffer[12] || keyCode == GMIDlet.buffer[3]) {
					currentScreen.handleKey(keyCode);
				}
			} else if (currentScreen == trackScreen) {
				// Left and right step through the tracks, wrapping at both ends. A track above
				// maxLevelReached shows the locked text and gets no default item, so it cannot be
				// started.
				if (keyCode == GMIDlet.buffer[9] || keyCode == GMIDlet.buffer[10] || keyCode == 52 || keyCode == 54) {
					if (keyCode != GMIDlet.buffer[9] && keyCode != 52) {
						if (++levelIndex >= levelCount) {
							levelIndex = 0;
						}
					} else if (--levelIndex < 0) {
						levelIndex = levelCount - 1;
					}
					selectSprite(levelIndex);

					GameCanvas.strings[36] = levelDescs[levelIndex << 1];

					if (levelIndex <= maxLevelReached) {
						GameCanvas.strings[37] = "";
						trackScreen.defaultItem = saveItem;
					} else {
						GameCanvas.strings[37] = lockedText;
						trackScreen.defaultItem = null;
					}
					trackScreen.layout();

					refresh = true;
				} else if (keyCode == GMIDlet.buffer[11] || keyCode == GMIDlet.buffer[12] || keyCode == GMIDlet.buffer[3]) {
					currentScreen.handleKey(keyCode);
				}
			} else if ((currentScreen.flags & 0x800) != 0) {
				// Paged help screen
				if (keyCode == GMIDlet.buffer[10] || keyCode == GMIDlet.buffer[9] || keyCode == 52 || keyCode == 54) {
					// Left moves back a page and right moves forward. The arrows show whether more
					// pages lie that way: with four pages, moving right onto page 3 clears the
					// right arrow.
					if (keyCode != GMIDlet.buffer[10] && keyCode != 54) {
						if (currentScreen.leftArrow) {
							currentScreen.rightArrow = true;
							if (--slotPage == 0) {
								currentScreen.leftArrow = false;
							} else {
								currentScreen.leftArrow = true;
							}
						}
					} else if (currentScreen.rightArrow) {
						currentScreen.leftArrow = true;
						if (++slotPage == slotVectors.length - 1) {
							currentScreen.rightArrow = false;
						} else {
							currentScreen.rightArrow = true;
						}
					}
					currentScreen.items = slotVectors[slotPage];
					currentScreen.layout();

					refresh = true;
				} else currentScreen.handleKey(keyCode);
			} else currentScreen.handleKey(keyCode);

			// Only key handling that changed something asks for a repaint.
			if (refresh) {
				repaint();
			}
		}
	}

	public final void keyReleased(int keyCode) {
		// Releases matter only to a running race.
		if (state == GAME_PLAYING) {
			activeView.keyReleased(keyCode);
		}
	}

	/**
	 * Acts on a chosen menu item. It builds and shows the next screen, changes settings, loads or
	 * saves slots, or stops and starts races. The checks run in three separate chains, so the
	 * scores item and the quit-race command are tested after the first chain too.
	 */
	public final void handleMenuAction(TextItem item, Screen screen) {

		if (item == null) return;
		// the new track's picture belongs to the unlock message only
		showLevelSprite = false;

		if (item == playMenuItem) {
			// The play menu is rebuilt each time it is opened.
			playMenuScreen = new Screen(getWidth() - 2, getHeight(), -1, -1);
			playMenuScreen.addItem(quickRaceItem);
			playMenuScreen.addItem(playItem);
			playMenuScreen.addItem(newGameItem);
			playMenuScreen.addItem(loadSlotItem);
			playMenuScreen.addItem(scoresItem);
			playMenuScreen.backItem = new TextItem(3, 14, mainScreen);
			playMenuScreen.layout();
			playMenuScreen.scrollable = false;
			playMenuScreen.listener = this;
			setCurrentScreen(playMenuScreen, 0);
		} else if (item == playItem || item == newGameItem) {
			// A wait screen is shown while the level texts and car screen are prepared.
			setCurrentScreen(createMessageScreen(false, false), 0);

			levelIndex = 0;

			// loadedLang 1 means bundled resources are used. loadLanguage reloads the level texts
			// only when the previous value differed.
			int lang = loadedLang;
			newGameMode = item == newGameItem;
			loadedLang = 1;
			loadLanguage(lang);

			carScreen = new Screen(getWidth() - 2, getHeight(), -1, -1);
			carScreen.flags = 520;
			Screen.owner = this;
			carScreen.alignment = Graphics.TOP | Graphics.HCENTER;
			carScreen.anchorX = (carScreen.width >> 1) + 20;

			// Every new game starts from the default upgrades.
			System.arraycopy(GameLoop.defaultUpgrades, 0, GameLoop.upgrades, 0, GameLoop.upgrades.length);

			// Career mode starts with 600 coins and leads to the shop; a single race has no coins
			// and leads to track choice.
			if (newGameMode) {
				carScreen.defaultItem = shopItem;
				if (levelIndex == 0) Player2.coins = 600;
			} else {
				Player2.coins = 0;
				carScreen.defaultItem = trackItem;
			}

			carScreen.backItem = new TextItem(3, 14, playMenuScreen);
			carScreen.layout();
			carScreen.listener = this;

			setCurrentScreen(carScreen, 0);
		} else if (item == shopItem) {
			// The first visit shows a wait screen while setCurrentScreen creates the selector.
			if (selector == null) {
				setCurrentScreen(createMessageScreen(false, false), 0);
			}
			shopScreen = new Screen(getWidth() - 2, getHeight(), -1, -1);
			shopScreen.flags = 768;
			Screen.owner = this;
			shopScreen.alignment = Graphics.TOP | Graphics.HCENTER;
			shopScreen.anchorX = (shopScreen.width >> 1) + 20;
			// On the first level the shop continues straight into the race; later it saves before
			// racing. Both items reach the race branch below.
			if (levelIndex == 0) {
				shopScreen.defaultItem = continueItem;
			} else {
				shopScreen.defaultItem = saveItem;
			}
			shopScreen.backItem = backLink;
			shopScreen.layout();
			shopScreen.listener = this;
			setCurrentScreen(shopScreen, 0);
		} else if (item == trackItem) {
			// carScreen is dropped once the track screen takes over.
			carScreen = null;
			trackScreen = new Screen(getWidth() - 2, getHeight(), -1, -1);
			trackScreen.flags = 1552;
			trackScreen.anchorY = 20 + cameraOffsetY + 2;
			trackScreen.anchorX = trackScreen.width >> 1;
			trackScreen.alignment = Graphics.TOP | Graphics.HCENTER;
			// Items 35 to 37 display strings that keyPressed rewrites as the player browses the
			// tracks.
			TextItem titleItem = new TextItem(1, 35, null);
			trackScreen.addItem(titleItem);
			TextItem nameItem = new TextItem(1, 36, null);
			trackScreen.addItem(nameItem);
			selectSprite(levelIndex);
			TextItem lockItem = new TextItem(1, 37, null);
			lockItem.y = 57;
			trackScreen.addItem(lockItem);
			trackScreen.viewHeight = 160;
			strings[36] = levelDescs[levelIndex << 1];
			trackScreen.backItem = new TextItem(3, 14, playMenuScreen);
			if (levelIndex <= maxLevelReached) {
				strings[37] = "";
				trackScreen.defaultItem = saveItem;
			} else {
				strings[37] = lockedText;
				trackScreen.defaultItem = null;
			}
			trackScreen.layout();
			trackScreen.listener = this;
			setCurrentScreen(trackScreen, 0);
		} else if (item == resumeItem) {
			// Passing no screen hands control back to the race.
			GameLoop.dirtyFlags = 1;
			setCurrentScreen(null, 0);
			GMIDlet.playSound(1);
		} else if (item == creditsItem) {
			buildTextScreen(7, screen);
		} else if (item == infoItem) {
			buildTextScreen(3, screen);
		} else if (item == notesItem) {
			// Confirmation screen for clearing the high scores, with the wrapped text of string
			// 30.
			Screen s = new Screen(getWidth() - 2, getHeight(), -1, -1);
			s.anchorX = s.width * 2 / 3;
			s.alignment = Graphics.TOP | Graphics.HCENTER;

			String[] notes = Screen.wrapText(strings[30], s.width / 2, 2);

			for (int i = 0; i < notes.length; i++) {
				s.addItem(new TextItem(1, null, notes[i]));
			}
			if (resetScoresItem == null) resetScoresItem = new TextItem(0, 23);
			s.defaultItem = resetScoresItem;
			s.backItem = new TextItem(3, 24, screen);

			s.listener = this;
			s.layout();
			setCurrentScreen(s, 0);
		} else if (item == resetScoresItem) {
			// Clears the table and saves at once, then shows the empty score screen.
			scores = new long[5];
			scoreNames = new String[5];
			scoreTotal = 0L;

			saveProgress();

			Screen s = createScoreScreen(-1, -1);

			s.defaultItem = new TextItem(3, 0, playMenuScreen);
			s.backItem = null;

			setCurrentScreen(s, 0);
		} else if (item == continueItem || item == saveItem || item == retryItem || item == quickRaceItem) {
			trackScreen = null;

			if (item == quickRaceItem) setupQuickRace();
			// Career progress is written to autosave slot 0 before each race.
			if ((item == saveItem || item == continueItem) && newGameMode) {
				saveCurrentSlot();
			}

			if (activeView != null) activeView.stopGame(2);
			// A retry keeps the current GameLoop instance; every other start builds a new one.
			if (item != retryItem) activeView = null;
			// Continue, a one-track set, or a retry on track 0 resets to track 0 with default
			// state. Otherwise default state is loaded only outside career mode, which keeps a
			// career's loaded state.
			if (item != continueItem && levelCount != 1 && (item != retryItem || levelIndex != 0)) {
				if (!newGameMode) {
					try {
						GameLoop.readState(null);
					} catch (IOException e) {
					}
				}
			} else {
				levelIndex = 0;
				try {
					GameLoop.readState(null);
				} catch (IOException e) {
				}
			}

			if (item == retryItem) {
				// A retry restores the coins held at the race's start, and in career mode reloads
				// the autosave unless it was just loaded.
				Player2.coins = GameLoop.startCoins;
				if (newGameMode && !autosaveLoaded) {
					loadCurrentSlot();
				}
			}

			setCurrentScreen(createMessageScreen(true, false), 0);

			if (activeView == null || item != retryItem) {
				activeView = new GameLoop(this);
			}
			activeView.setupLayout(getWidth(), getHeight(), levelCount);
			activeView.start();
		}

		if (item == scoresItem) {
			Screen s = createScoreScreen(-1, -1);
			s.backItem = new TextItem(3, 14, playMenuScreen);

			// The reset option appears only when there is at least one score.
			if (scores[0] == 0L) {
				s.defaultItem = null;
			} else {
				s.defaultItem = notesItem;
			}

			setCurrentScreen(s, 0);
		}

		if (item == quitItem) {
			midlet.exit();
		} else if (item == quitRaceItem) {
			Screen s = createConfirmScreen(pauseScreen);

			s.layout();
			setCurrentScreen(s, 0);
		} else if (item == settingsItem) {
			Screen s = new Screen(getWidth() - 2, getHeight(), -1, -1);
			s.scrollable = false;

			s.viewHeight = 80;

			soundOptionItem.index = GMIDlet.getAudioOption(3);
			s.addItem(soundOptionItem);
			vibrationItem.index = GMIDlet.getAudioOption(4);
			s.addItem(vibrationItem);

			// Language can only be changed outside a race, and only when there is more than one.
			if (activeView == null && languageCount > 1) {
				languageItem.index = languageIndex;
				s.addItem(languageItem);
			}
			returnItem = new TextItem(3, 14, screen);
			s.backItem = returnItem;
			s.listener = this;
			s.layout();
			setCurrentScreen(s, 0);
		} else if (item == soundOptionItem) {
			GMIDlet.setAudioOption(3, soundOptionItem.index);
		} else if (item == vibrationItem) {
			GMIDlet.setAudioOption(4, vibrationItem.index);
		} else if (languageCount > 1 && item == languageItem) {
			// Reloads all texts and shows the current screen again, so its items pick up the new
			// strings.
			languageIndex = (byte) languageItem.index;
			loadTexts();
			currentScreen.show();
		} else if (item == returnItem) {
			returnItem = null;
			if (languageItem != null) {
				languageItem.y = 0;
			}
			saveProgress();
		} else if (item == loadSlotItem) {
			loadScreen = createSlotScreen(true, screen);
			setCurrentScreen(loadScreen, 0);
		} else if (item == saveSlotItem) {
			saveScreen = createSlotScreen(false, screen);
			setCurrentScreen(saveScreen, 0);
		} else if (loadScreen != null && screen == loadScreen && item.type != 3) {
			int i = 0;
			while (item != slotItems[i]) i++;

			if (item != null) {
				int lang = loadedLang;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotData[i]));
				try {
					GameLoop.readState(in);
				} catch (Exception e) {
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				newGameMode = true;
				loadLanguage(lang);
				// Slot 0 holds the automatic save of a game in progress
				if (i == 0) {
					autosaveLoaded = true;
					handleMenuAction(retryItem, screen);
				} else {
					handleMenuAction(shopItem, screen);
				}
			}
		} else if (saveScreen != null && screen == saveScreen && item.type != 3) {
			int i = 0;
			while (item != slotItems[i]) i++;

			if (item != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				try {
					GameLoop.writeState(dos);

					// Saving to a numbered slot also clears the autosave.
					slotData[0] = null;
					slotData[i] = bos.toByteArray();
				} catch (IOException e) {
				} finally {
					try {
						dos.close();
					} catch (IOException e) {
					}
				}

				saveProgress();
				// Returns to the screen behind the back item, with its back item now leading to
				// the main menu.
				Screen confirm = (Screen) screen.backItem.content;

				confirm.backItem = backLink;
				setCurrentScreen(confirm, 0);
			}
		}

		// Confirming the quit-race screen returns to the main menu and stops the race.
		if (item.commandId == quitRaceCommand) {
			setCurrentScreen(mainScreen, 0);

			activeView.stopGame(2);
			activeView = null;
			GMIDlet.playSound(0);
		}
	}

	/**
	 * Called with the loadedLang value from before the caller changed it. When that differs from
	 * the current value, levelDescs and labels are reloaded through openLevelData(-1). A failed
	 * reload leaves both arrays null.
	 */
	private void loadLanguage(int lang) {
		if (loadedLang != 1) {
			levelDescs[0] = defaultTag;
		}

		if (loadedLang != lang) {
			labels = null;
			levelDescs = null;
			try {
				DataInputStream in = openLevelData(-1);
				levelDescs = GMIDlet.readStringArray(in);
				levelDescs[0] = levelDescs[0];
				labels = GMIDlet.readStringArray(in);
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Wait screen used while loading a race or shop: menuScreen selects flag 0x40, otherwise
	 * 0x4000, and both include 0x200 to hide the header. paint draws the status panel on it.
	 */
	private final Screen createMessageScreen(boolean menuScreen, boolean headerSpacing) {
		Screen s = new Screen(getWidth() - 2, getHeight(), -1, -1);

		if (menuScreen) s.flags = 576;
		else s.flags = 16896;
		Screen.owner = this;
		s.alignment = Graphics.TOP | Graphics.HCENTER;
		s.anchorX = (getWidth() - 2) / 2;
		s.anchorY = 16;
		// Restarts the loading indicator from its first frame.
		animFrame = 0;
		s.scrollable = false;
		s.listener = this;
		s.layout();
		return s;
	}

	/**
	 * Shows screen with the given transition type, or with null returns control to the running
	 * race. Leaving the help screen frees its image and pages. Showing the car or shop screen
	 * creates the shared selector once and reuses it afterwards.
	 */
	public final void setCurrentScreen(Screen screen, int type) {
		transitionType = type;
		if (currentScreen != null && (currentScreen.flags & 0x800) != 0 && (screen.flags & 0x800) == 0) {
			GMIDlet.images[14] = null;
			slotVectors = null;
		}

		if (pendingScreen == screen) pendingScreen = null;

		if (screen != loadScreen && screen != saveScreen) slotItems = null;

		if (screen != null && (screen == carScreen || screen == shopScreen)) {
			if (selector == null) {
				int x = screen.anchorX;
				int y = screen.anchorY - 1;

				// On displays under 208 pixels tall the selector is moved up by cameraOffsetX.
				if (getHeight() < 208) y -= cameraOffsetX;
				selector = new SelectionPanel(screen.width, screen.height, x, y);

				selector.init();
			}
			selector.show();
			if (screen == carScreen) {
				carScreen.scrollable = true;
			} else {
				shopScreen.scrollable = true;
			}
		}

		if (screen != null) {
			currentScreen = screen;
			if (state == GAME_READY && (screen == mainScreen || screen == languageSelectScreen)) {
				state = GAME_FOCUSED;
			}

			if (state == GAME_PLAYING) {
				state = GAME_FOCUSED;
			}

			currentScreen.show();

			if (screen != loadScreen) {
				loadScreen = null;
			} else if (screen != saveScreen) {
				saveScreen = null;
			}

			repaint();
			return;
		}

		// No screen: hand control back to the running game
		currentScreen = null;
		Screen.active = null;
		state = GAME_PLAYING;
		GameLoop.dirtyFlags = 1;
		activeView.resume();
	}

	/**
	 * Inserts score into the top five when it is positive and beats the fifth entry or that entry
	 * is empty. Each entry it beats is swapped down, so [500,300,0,0,0] plus 400 becomes
	 * [500,400,300,0,0]. Returns the new index, here 1, or -1. A tie ranks below the existing
	 * score.
	 */
	public final int insertScore(long score) {
		int position = Integer.MAX_VALUE;

		if (score > 0 && (score > scores[4] || scores[4] == 0)) {
			String name = playerName;

			for (int i = 0; i < 5; i++) {
				if (score > scores[i]) {
					long temp = scores[i];
					scores[i] = score;
					score = temp;

					String tempName = scoreNames[i];
					scoreNames[i] = name;
					name = tempName;

					position = Math.min(i, position);
				}
			}
		}

		if (position == Integer.MAX_VALUE) return -1;

		return position;
	}

	public final Screen createScoreScreen(int index, int flags) {
		Screen widget = new Screen(getWidth() - 2, getHeight(), flags, -1);
		widget.viewHeight = 90;

		// An empty table shows string 33 in the centre.
		if (scores[0] == 0L) {
			widget.anchorX = getWidth() >> 1;
			widget.alignment = Graphics.TOP | Graphics.HCENTER;
			widget.addItem(1, 33, null);
		} else {
			widget.anchorX = getWidth() - 64;

			// Rows stop at the first zero score.
			for (int a = 0; a < 5 && scores[a] != 0L; a++) {
				String s = scoreNames[a];
				TextItem item = new TextItem(7, (a + 1) + ":", (s != null ? s : "") + " " + formatLong(scores[a]), 48);
				item.font = 2;

				widget.addItem(item);
			}
		}
		widget.layout();
		widget.listener = this;

		return widget;
	}

	/**
	 * Lists the save slots for loading or saving. Loading shows filled slots 0 to 4, and those
	 * whose rank does not fit are shown but cannot be selected. Saving shows slots 1 to 4, with
	 * empty slots as selectable string 20. Slot data that cannot be read is discarded.
	 */
	public final Screen createSlotScreen(boolean forLoad, Screen screen) {

		Screen s = new Screen(getWidth() - 2, getHeight(), -1, -1);
		s.scrollable = true;
		s.viewHeight = 90;

		try {
			slotItems = new TextItem[5];

			int count = 0;

			for (int a = 0; a < 5; a++) {
				if (slotData[a] != null && (forLoad || a > 0)) {
					String[] sa = new String[2];
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotData[a]));
					int n;

					try {
						n = GameLoop.readSaveInfo(in, sa);
					} catch (IOException e) {
						slotData[a] = null;
						if (!forLoad && a > 0) {
							slotItems[a] = s.addItem(0, 20, null);
						}
						continue;
					} finally {
						in.close();
					}

					count++;

					// Only slots whose recorded value equals requiredRank or 1 can be loaded.
					if (!forLoad || n == requiredRank || n == 1) {
						if (a == 0) {
							// The autosave is titled with string 53, and its own info moves to the
							// second line.
							sa[1] = sa[0];
							sa[0] = strings[53];
						}
						slotItems[a] = s.addItem(8, sa);
						continue;
					}
					s.addItem(2, sa);
				} else if (!forLoad && a > 0) {
					slotItems[a] = s.addItem(0, 20, null);
				}
			}

			// When nothing can be loaded, string 20 is shown and the back item is added after the
			// try block.
			if (forLoad && count == 0) {
				s.addItem(1, 20, null);
			} else {
				s.backItem = new TextItem(3, 14, screen);
			}

			((TextItem) s.items.elementAt(0)).y = 3;
		} catch (IOException e) {
		}

		if (s.backItem == null) {
			s.backItem = new TextItem(3, 14, screen);
		}

		s.layout();
		s.listener = this;
		return s;
	}

	// Scrambles a saved byte: XOR with x, then rotate right by y bits
	public static final int rotateEncode(int x, int y, int p) {
		int mixed = p ^ x;
		// With x=1, y=1, p=3: mixed is 2, 2>>1 is 1, 2<<7 is 256, and masking 257 gives 1.
		return 0xff & ((0xff & mixed) >> y | mixed << 8 - y);
	}

	// Reverses rotateEncode: rotate left by y bits, then XOR with x
	public static final int rotateDecode(int x, int y, int p) {
		// Decoding 1 with x=1, y=1: 1>>7 is 0, 1<<1 is 2, and 2^1 gives back 3.
		int rotated = 0xff & ((0xff & p) >> 8 - y | p << y);
		return rotated ^ x;
	}

	/**
	 * 0 deletes the save store; a positive value also deletes the store that openLevelData reads.
	 */
	public static final void clearRecords(int b) {
		try {
			RecordStore.deleteRecordStore(SAVE_FILE);
		} catch (RecordStoreException e) {
		}
		if (b > 0) {
			try {
				RecordStore.deleteRecordStore("le");
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Opens track data (level 0 or above) or the level texts (-1). With loadedLang 1 these come
	 * from bundled resources, and the text file is positioned past its first section so the next
	 * arrays are the level names and labels. Otherwise they come from record 3 plus the level, or
	 * record 2. Failure returns null.
	 */
	public static final DataInputStream openLevelData(int level) throws IOException {
		if (loadedLang == 1) {
			if (level >= 0) {
				return new DataInputStream(midlet.getClass().getResourceAsStream("/l" + level));
			}
			DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));

			for (int a = 0; a < 1; a++) {
				short n = in.readShort();
				for (int i = 0; i < n; i++) {
					in.skipBytes(in.readShort());
				}
			}

			return in;
		}

		boolean error = false;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("le", false);

			// getRecord returns a copy of the bytes, so the stream stays readable after the store
			// is closed in finally.
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(level >= 0 ? 3 + level : 2)));
		} catch (Exception e) {
			error = true;
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
					if (error) RecordStore.deleteRecordStore("le");
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	/**
	 * Reads the three arrays of the chosen language in order: general strings, level names and
	 * labels. It also fills the race's name labels and keeps the locked-track text, because
	 * strings[37] is overwritten while browsing tracks.
	 */
	private final synchronized void loadTexts() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));

			strings = null;
			strings = GMIDlet.readStringArray(in);
			levelDescs = null;
			levelDescs = GMIDlet.readStringArray(in);
			labels = null;
			labels = GMIDlet.readStringArray(in);
			GameLoop.labels[0] = strings[9];
			GameLoop.labels[1] = new String("Aisha");
			GameLoop.labels[2] = new String("Frankie");
			GameLoop.labels[3] = new String("Eric");

			lockedText = strings[37];

			in.close();
		} catch (Exception e) {
			// Fall back to the first language
			if (languageIndex != 0) {
				languageIndex = 0;
				loadTexts();
			}
		}
	}

	/**
	 * Fills white, centres the background and repeats the tile along the top and bottom edges.
	 * After clearSplash only the white fill remains.
	 */
	public final void drawSplash() {
		int w = getWidth();
		int h = getHeight();

		GMIDlet.graphics.setColor(255, 255, 255);
		GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());

		if (backgroundImage == null || tileImage == null) {
			return;
		}

		GMIDlet.graphics.setClip(0, 0, w, h);

		int bw = backgroundImage.getWidth();
		int bh = backgroundImage.getHeight();
		GMIDlet.graphics.drawImage(backgroundImage, (w - bw) >> 1, (h - bh) >> 1, Graphics.TOP | Graphics.LEFT);

		int iw = tileImage.getWidth();
		int ih = tileImage.getHeight();

		for (int x = 0; x < w; x += iw) {
			GMIDlet.graphics.drawImage(tileImage, x, 0, Graphics.TOP | Graphics.LEFT);
		}

		int y = h - ih;

		for (int x = 0; x < w; x += iw) {
			GMIDlet.graphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void clearSplash() {
		backgroundImage = null;
		tileImage = null;
	}

	public final void loadSplash() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lm"));

			backgroundImage = GMIDlet.readImage(in, -1);
			tileImage = GMIDlet.readImage(in, -1);
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the result screen after a race. It totals the bonuses and, in career mode, adds them
	 * to careerScore, may enter the top five, and on the last track turns the remaining coins into
	 * score. It then adds the coin, score and bonus rows.
	 */
	public final void buildStatsScreen(Screen s) {

		if (newGameMode && levelIndex == levelCount - 1) {
			s.flags |= 0x20;
			s.scrollable = false;
		}

		int width = getWidth() - 4;

		// Stars give 100 each and medals and perfect runs 1500 each, plus 6000 when the streak
		// equals the best streak. For example, 3 stars and 1 medal with a full streak give 300 +
		// 1500 + 6000.
		GameLoop.bonusStars = Player2.starCount * 100;
		GameLoop.bonusMedals = Player2.medalCount * 1500;
		GameLoop.bonusTrophies = Player2.perfectRuns * 1500;

		if (Player2.streakCount == Player2.bestStreak) {
			GameLoop.perfectBonus = 6000;
		} else GameLoop.perfectBonus = 0;

		int value = GameLoop.positionBonus + GameLoop.bonusStars + GameLoop.bonusMedals + GameLoop.pickupBonus + GameLoop.bonusTrophies + GameLoop.perfectBonus;

		if (newGameMode) {
			careerScore += value;

			scoreTotal = careerScore;

			// On the final level the remaining coins count toward the score
			if ((s.flags & 0x20) != 0) {
				// On the last track each remaining coin adds 100 to the saved total.
				scoreTotal += Player2.coins * 100;
			}

			// With bundled data, the total goes into the score table after a lost race or when the
			// final track is done.
			if (newGameMode && loadedLang == 1 && (!lastResult || (lastResult && levelIndex == levelCount - 1)) && insertScore(scoreTotal) >= 0) {
				saveProgress();
			}
		}

		int indent;

		// Rows get a wider indent when a career race ended without a wreck and outside fourth
		// place.
		if (newGameMode && !GameLoop.wrecked && Player2.finalPlace != 4) {
			indent = 6;
		} else {
			indent = 2;
		}

		if ((s.flags & 0x20) != 0) {
			// Converts the coins into careerScore and zeroes them, so the coin row below shows 0
			// on the last track.
			addCoinsToScore();
		}

		moneyLabel = new TextItem(7, strings[42], Integer.toString(Player2.coins), width);
		moneyLabel.font = 2;
		moneyLabel.y = indent;
		moneyLabel.y++;
		s.addItem(moneyLabel);

		scoreLabel = new TextItem(7, strings[32], Integer.toString((int) careerScore), width);
		scoreLabel.font = 2;
		scoreLabel.y = indent;
		s.addItem(scoreLabel);

		TextItem item = new TextItem(1, null, " ");
		item.font = 2;
		s.addItem(item);

		item = new TextItem(7, labels[3], Integer.toString(GameLoop.positionBonus), width);
		item.font = 2;
		item.y = indent;
		s.addItem(item);

		item = new TextItem(7, labels[2], Integer.toString(GameLoop.bonusStars), width);
		item.font = 2;
		item.y = indent;
		s.addItem(item);

		item = new TextItem(7, labels[6], Integer.toString(GameLoop.bonusMedals), width);
		item.font = 2;
		item.y = indent;
		s.addItem(item);

		item = new TextItem(7, labels[4], Integer.toString(GameLoop.pickupBonus), width);
		item.font = 2;
		item.y = indent;
		s.addItem(item);

		item = new TextItem(7, labels[8], Integer.toString(GameLoop.bonusTrophies), width);
		item.font = 2;
		item.y = indent;
		s.addItem(item);

		item = new TextItem(7, labels[7], Integer.toString(GameLoop.perfectBonus), width);
		item.font = 2;
		item.y = indent;
		s.addItem(item);

		s.layout();
	}

	/**
	 * Advances the indicator by at most one frame every 100 ms and wraps after the eighth frame.
	 */
	private void advanceAnim() {
		int now = (int) System.currentTimeMillis();

		if (now < lastFrameTime + 100) { return; }

		lastFrameTime = now;
		if (++animFrame >= barOffsets.length) { animFrame = 0; }
	}

	/**
	 * Draws the logo with a red hand pointing to the current barOffsets entry, in screen
	 * coordinates whatever the current translation, which is restored afterwards.
	 */
	private void drawCursor(int x, int y) {
		int px = GMIDlet.graphics.getTranslateX();
		int py = GMIDlet.graphics.getTranslateY();
		GMIDlet.graphics.translate(-px, -py);
		GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());

		if (logoImage != null) GMIDlet.drawImage(logoImage, x, y, Graphics.VCENTER | Graphics.HCENTER);

		y += 2;

		GMIDlet.graphics.setColor(255, 0, 0);
		GMIDlet.graphics.drawLine(x, y, x + barOffsets[animFrame][0], y + barOffsets[animFrame][1]);

		GMIDlet.graphics.translate(px, py);
	}

	/**
	 * Sums installed and bought levels over the current car's four rows.
	 */
	public final static int upgradeCount() {
		int count = 0;
		for (int i = carIndex * 4; i < carIndex * 4 + 4; i++) {
			count += (GameLoop.upgrades[i] & 7) + (GameLoop.upgrades[i] >> 4);
		}

		return count;
	}

	public static final void saveCamera() {
		cameraX = GMIDlet.graphics.getTranslateX();
		cameraY = GMIDlet.graphics.getTranslateY();
	}

	public static final void clearCamera() {
		GMIDlet.graphics.translate(0 - GMIDlet.graphics.getTranslateX(), 0 - GMIDlet.graphics.getTranslateY());
	}

	public static final void restoreCamera() {
		GMIDlet.graphics.translate(cameraX - GMIDlet.graphics.getTranslateX(), cameraY - GMIDlet.graphics.getTranslateY());
	}

	/**
	 * Repaints at once, but only for a message screen (flag 0x40 or 0x4000) and only while no
	 * loaded race is running.
	 */
	public static final void requestRepaint() {
		if (instance == null) { return; }
		if (instance.currentScreen == null) { return; }
		if ((instance.currentScreen.flags & 0x40) == 0 &&
			(instance.currentScreen.flags & 0x4000) == 0) { return; }
		if (activeView != null && activeView.loaded) { return; }
		instance.repaintNow();
	}

	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Tile size comes from image 17 once images[0] is loaded, otherwise 16 by 16. One extra column
	 * covers a partial tile, so a width of 40 with 16-pixel tiles gives 3 columns.
	 */
	public static final void setGrid(int x, int y, int locwidth, int locheight) {
		if (GMIDlet.images[0] != null) {
			tileWidth = GMIDlet.getImageWidth(17);
			tileHeight = GMIDlet.getImageHeight(17);
		} else {
			tileWidth = 16;
			tileHeight = 16;
		}
		columns = locwidth / tileWidth + 1;
		rows = locheight / tileHeight;
		panelX = x;
		panelY = y;
	}

	/**
	 * Tiles image 17 over the grid set by setGrid, offset 30 px right and 2 px down from the panel
	 * origin.
	 */
	public final void drawGrid() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				GMIDlet.drawImageAt(17, panelX + 30 + col * tileWidth, panelY + 2 + row * tileHeight, 0);
			}
		}
	}

	/**
	 * Draws the wait-screen panel in screen coordinates: the header image, the tile grid, the
	 * spinning indicator and caption string 31. Menu-type screens (0x40) also show the current
	 * track name.
	 */
	public final void drawStatusPanel() {
		GMIDlet.graphics.translate(0 - GMIDlet.graphics.getTranslateX(), 0 - GMIDlet.graphics.getTranslateY());
		GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());

		GMIDlet.drawImageAt(1, panelX, panelY + 14, 0);
		drawGrid();
		advanceAnim();
		drawCursor(panelX + 60, panelY + 60);

		GMIDlet.drawString(2, strings[31], panelX + 40, panelY + 9, 0);
		if ((currentScreen.flags & 0x40) != 0) {
			GMIDlet.drawString(2, levelDescs[levelIndex << 1], panelX + 60 - 17, panelY + 19 + 15, 0);
		}
	}

	public final Screen createConfirmScreen(Screen screen) {
		// The quit-race question (string 54) is wrapped to 82 pixels.
		String[] notes = Screen.wrapText(strings[54], 82, 2);

		Screen s = new Screen(getWidth() - 2, getHeight(), -1, -1);
		s.anchorX = getWidth() - 96 + 45 - 1;
		s.alignment = Graphics.TOP | Graphics.HCENTER;

		for (int i = 0; i < notes.length; i++) {
			s.addItem(new TextItem(1, null, notes[i]));
		}

		// The confirm item carries quitRaceCommand, which handleMenuAction matches to end the
		// race.
		s.defaultItem = new TextItem(0, 23, quitRaceCommand);
		s.backItem = new TextItem(3, 24, screen);

		if ((s.flags & 0x200) == 0) {
			s.listener = this;
			s.layout();
		}

		return s;
	}

	public static final void saveClip() {
		clipX = GMIDlet.graphics.getClipX();
		clipY = GMIDlet.graphics.getClipY();
		clipW = GMIDlet.graphics.getClipWidth();
		clipH = GMIDlet.graphics.getClipHeight();
	}

	public static final void restoreClip() {
		GMIDlet.graphics.setClip(clipX, clipY, clipW, clipH);
	}

	// Sets up a quick race with a random level, panel and world
	public final void setupQuickRace() {
		Player2.coins = 0;
		Player2.streakCount = 0;

		newGameMode = false;

		Random rng = new Random();
		levelIndex = rng.nextInt(levelCount);
		GameLoop.colourIndex = rng.nextInt(4);
		carIndex = rng.nextInt(carCount);

		setGrid(0, -5, 2, 4);
	}

	/**
	 * Draws four colour swatches of the current car in a frame, outlines the chosen one in white,
	 * and adds arrows above and below.
	 */
	public final void drawColourPicker(int x, int y) {
		GMIDlet.graphics.setColor(0x777777);
		y += 11;
		GMIDlet.graphics.drawRect(x + 56 - 2, y - 34, 10, 31);
		for (int i = 0; i < 4; i++) {
			if (i == GameLoop.colourIndex) {
				GMIDlet.graphics.setColor(0xFFFFFF);
				GMIDlet.graphics.drawRect(x + 56 - 2, y - 32 + i * 8 - 2, 10, 7);
			}
			int c = MascotData.carColours[carIndex * 4 + i];
			// Pure black is drawn as dark grey so the swatch shows on the black menu background.
			if (c == 0xFF000000) { c = 0xFF505050; }
			GMIDlet.graphics.setColor(c);
			GMIDlet.graphics.fillRect(x + 56, y - 32 + i * 8, 7, 4);
		}
		GMIDlet.drawImageFrame(13, x + 56 + 1, y - 38, 5, 1, 2, 0);
		GMIDlet.drawImageFrame(13, x + 56 + 1, y - 2, 5, 1, 3, 0);
	}

	/**
	 * Makes an immutable copy of image 20 the first time, then selects the 65 by 46 cell whose row
	 * is given by the track's entry in levelTileSet.
	 */
	public static final void selectSprite(int index) {
		if (spriteSheet == null) {
			try {
				spriteSheet = Image.createImage(GMIDlet.images[20]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		byte frame = RacingTrack.levelTileSet[index];

		srcX = 0;
		srcY = frame * spriteHeight;
		regionWidth = spriteWidth;
		regionHeight = spriteHeight;
	}

	public static final void drawSprite(int x, int y) {
		// Roughly centres the 65-pixel picture horizontally, drawn in screen coordinates whatever
		// the current translation.
		int left = x + (instance.getWidth() >> 1) - 32;
		int top = y + 70 - 24;

		saveCamera();
		clearCamera();

		GMIDlet.graphics.drawRegion(spriteSheet, srcX, srcY, regionWidth, regionHeight, 0, left, top, Graphics.TOP | Graphics.LEFT);

		restoreCamera();
	}

	// After the canvas was hidden, waits until it is shown again
	public final boolean throttleInput() {
		if (hiddenAt > 0L) {
			hiddenAt = 0L;
			while (shownAt <= 0L && !isShown()) {
				synchronized (lock) {
					try {
						lock.wait(100L);
					} catch (InterruptedException e) {
					}
				}
			}
			if (state == GAME_FOCUSED && activeView == null) {
				inputBlockUntil = shownAt + 1000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Turns coins into score at 100 points each, in chunks of 50: 120 coins give 5000 + 5000 +
	 * 2000 = 12000, leaving 0 coins.
	 */
	public final void addCoinsToScore() {
		while (Player2.coins > 0) {
			if (Player2.coins > 50) {
				Player2.coins -= 50;
				careerScore += 5000L;
				continue;
			}
			careerScore += Player2.coins * 100;
			Player2.coins = 0;
		}
	}

	/**
	 * Records the bought levels, writes the race state into autosave slot 0 and stores the whole
	 * save at once.
	 */
	private void saveCurrentSlot() {
		GameLoop.addBoughtLevels();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			GameLoop.writeState(dos);
			slotData[0] = bos.toByteArray();
		} catch (IOException e) {
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
			}
		}

		saveProgress();
	}

	/**
	 * Reloads the autosave into the race state. It then rereads the stored progress, replacing the
	 * settings, save slots and score table in memory with the stored copies.
	 */
	private void loadCurrentSlot() {

		int lang = loadedLang;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotData[0]));

		try {
			GameLoop.readState(in);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		newGameMode = true;
		loadLanguage(lang);

		loadProgress();
	}
}
