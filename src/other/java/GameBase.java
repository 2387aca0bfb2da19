/*
 * Shared static toolkit for the game. It covers screen metrics, a byte-array save slot persisted
 * to a record store, command labels taken from string tables, a 20-slot image cache, sprite-sheet
 * frame drawing, screen transitions and one MIDI track. init must run first: it sizes saveData and
 * fills it from the store, builds the commands, reads the player name and loads frameInfo, which
 * drawFrame and the size getters index. Images come through getCachedImage, which may swap in
 * palette-recolored PNGs for the current Platform.variant. playSound and queueSound only set
 * pendingSound; playPending is what starts the player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameBase {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();

	private static Random random = new Random();
	
	public static int screenWidth;
	public static int screenHeight;
	public static int statusY;
	public static GameCanvas gameScreen;
	
	public static int state;
	public static int phase;
	
	/**
	 * A 2151-byte state image saved and loaded as one record. The player name sits at offset 10 as
	 * a UTF string, and sound requests are accepted only while byte 5 is zero.
	 */
	public static byte[] saveData;
	public static int frameCount;
	public static int speed;
	public static int mode;
	public static Command cmdOk;
	public static Command cmdCancel;
	public static Command cmdBack;
	public static Command cmdHelp;
	public static Command cmdUp;
	public static Command cmdDown;
	public static Command cmdLeft;
	public static Command cmdRight;
	public static Command cmdMenu;
	public static Command cmdSave;
	public static Command cmdLoad;
	public static Command cmdExit;
	public static Command blankCommand = new Command("", Command.SCREEN, 2);
	public static Command continueCommand = new Command("继续", Command.SCREEN, 2);
	public static Command uploadCommand = new Command("上传", Command.SCREEN, 2);
	public static Command reviveCommand = new Command("复活", Command.SCREEN, 2);
	public static Command[] softKeys;
	/**
	 * Parallel 20-slot arrays holding the image, the variant it was built for (-1 for plain PNGs),
	 * the resource index it came from, and its age counted in calls since last use.
	 */
	private static Image[] images;
	private static int[] imageVariants;
	private static int[] imageIds;
	private static int[] imageLruOrder;
	/**
	 * The current string table; each load replaces it, so needed entries must be read before the
	 * next load.
	 */
	public static String[] dictionary;
	/**
	 * A value of 0 or less means no fade; startFade sets it to 1 and stepFade advances it.
	 */
	public static int fadeStep;
	public static Image logoImage;

	public static final void init(int width, int height, GameCanvas screen) {
		screenWidth = width;
		screenHeight = height;
		// Leaves room for a status line at least 15 px tall plus 2 px; for example, height 320 and
		// fontHeight 18 give 300.
		statusY = screenHeight - Math.max(fontHeight, 15) - 2;
		gameScreen = screen;
		
		// A fresh array is all zero; loadRecord then copies in as many stored bytes as fit.
		saveData = new byte[2151];
		loadRecord();
		loadDictionary2("command_labels.txt");
		// The labels must be taken now, because the name fallback below loads another table over
		// this one.
		cmdOk = new Command(getDictionaryEntry(0), Command.SCREEN, 2);
		cmdCancel = new Command(getDictionaryEntry(1), Command.SCREEN, 2);
		cmdBack = new Command(getDictionaryEntry(2), Command.SCREEN, 1);
		cmdHelp = new Command(getDictionaryEntry(3), Command.SCREEN, 1);
		cmdUp = new Command(getDictionaryEntry(4), Command.SCREEN, 1);
		cmdDown = new Command(getDictionaryEntry(5), Command.SCREEN, 1);
		cmdLeft = new Command(getDictionaryEntry(6), Command.SCREEN, 1);
		cmdRight = new Command(getDictionaryEntry(7), Command.SCREEN, 1);
		cmdMenu = new Command(getDictionaryEntry(8), Command.SCREEN, 1);
		cmdSave = new Command(getDictionaryEntry(9), Command.SCREEN, 2);
		cmdLoad = new Command(getDictionaryEntry(10), Command.SCREEN, 2);
		cmdExit = new Command(getDictionaryEntry(11), Command.SCREEN, 1);
		
		// The name is read within a 26-byte window at offset 10. An empty name, or one longer than
		// 8 characters, is replaced by entry 4 of the high_scores table.
		PlayerProfile.playerName = readString(10, 26).trim();
		if (PlayerProfile.playerName.length() == 0 || PlayerProfile.playerName.length() > 8) {
			loadDictionary2("high_scores.txt");
			PlayerProfile.playerName = getDictionaryEntry(4);
		}
		
		// Read as a signed two-column table, so a -1 in column 1 can mark an entry that is a whole
		// image.
		frameInfo = readTable("framesInfo.bin", 2, true);
	}

	public static final String readString(int startIndex, int length) {
		String result = "";
		// readUTF expects a 2-byte big-endian length followed by that many modified UTF-8 bytes,
		// all inside the window; any failure yields the empty string.
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(saveData, startIndex, length));
		try {
			result = dataIn.readUTF();
			dataIn.close();
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Produces the 2-byte length prefix plus the bytes that readString expects. The copy stops
	 * only at the end of saveData, so a value meant for the name slot must encode to at most 26
	 * bytes.
	 */
	public static final void writeString(String value, int startIndex) {
		ByteArrayOutputStream dataOutArray = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(dataOutArray);
		try {
			dataOut.writeUTF(value);
			dataOut.close();
		} catch (Exception e) {
		}
		byte[] bytes = dataOutArray.toByteArray();
		System.arraycopy(bytes, 0, saveData, startIndex, bytes.length);
	}
	
	public static final void setSoftKeys(Command left, Command right) {
		if(softKeys == null) {
			softKeys = new Command[2];
		}
		// Index 0 holds the right-hand command and index 1 the left-hand one.
		softKeys[1] = left;
		softKeys[0] = right;
	}
	
	// Loads an image through a 20-entry cache, evicting least recently used entries when needed
	public static final Image getCachedImage(int index) {
		Image image = null;
		boolean freeEntrySlot = false;
		int freeEntrySlotPos = 0;
		int oldestEntrySlotPos = 0;
		if (images == null) {
			images = new Image[20];
			imageVariants = new int[20];
			imageIds =  new int[20];
			imageLruOrder = new int[20];
		}
		// freeEntrySlot starts true, meaning still searching. After the scan it stays true only
		// when the index is not cached and no slot is empty.
		freeEntrySlot = true;
		// One pass finds the slot holding the index, or else the first empty slot, and ages every
		// slot. A hit is reset to 0 first, so it ends the pass at 1 while the others climb toward
		// the 65000 cap.
		for (int i = 0; i < 20; i++) {
			if (imageIds[i] == index && images[i] != null) {
				freeEntrySlot = false;
				freeEntrySlotPos = i;
				imageLruOrder[i] = 0;
			} else if (freeEntrySlot && images[i] == null) {
				freeEntrySlot = false;
				freeEntrySlotPos = i;
			}
			if (imageLruOrder[i] < 65000) {
				imageLruOrder[i] += 1;
			}
		}
		if (imageIds[freeEntrySlotPos] == index && images[freeEntrySlotPos] != null) {
			// A recolored image built for a different Platform.variant is dropped and rebuilt in
			// the same slot; plain PNGs carry -1 and are reused whatever the variant.
			if (imageVariants[freeEntrySlotPos] >= 0 && imageVariants[freeEntrySlotPos] != Platform.variant) {
				images[freeEntrySlotPos] = null;
			} else {
				image = images[freeEntrySlotPos];
			}
		}
		if (image == null) {
			// When the cache is full or less than 20000 bytes are free, the collector is asked to
			// run first.
			if (freeEntrySlot || Runtime.getRuntime().freeMemory() < 20000) {
				System.gc();
				try {
					Thread.yield();
					Thread.sleep(40);
				} catch (Exception e) {
				}
				Thread.yield();
				// While the cache is full and memory stays low, the image with the largest age is
				// dropped each round. The loop ends when memory recovers or no image is left.
				while (freeEntrySlot && Runtime.getRuntime().freeMemory() < 20000) {
					freeEntrySlot = false;
					for (int i = 0; i < 20; i++) {
						if (images[i] != null && (!freeEntrySlot || imageLruOrder[freeEntrySlotPos] < imageLruOrder[i])) {
							freeEntrySlotPos = i;
							freeEntrySlot = true;
						}
					}
					if (freeEntrySlot) {
						images[freeEntrySlotPos] = null;
						System.gc();
						try {
							Thread.yield();
							Thread.sleep(40);
						} catch (Exception e) {
						}
						Thread.yield();
					}
				}
			}
			int tryCount = 0;
			while (tryCount == 0) {
				try {
					// The presence of a <index>_0.plte resource marks an image that has palette
					// variants.
					if (readResource(index + "_0.plte") == null) {
						images[freeEntrySlotPos] = Application.getImage(index);
						imageVariants[freeEntrySlotPos] = -1;
					} else {
						images[freeEntrySlotPos] = loadPaletteImage(index);
						imageVariants[freeEntrySlotPos] = Platform.variant;
					}
				} catch (Exception e) {
					System.out.println("getImage exception e = " + e);
					tryCount = 0;
				}
				// When the load leaves the slot empty, the oldest cached image is dropped and the
				// load is retried; tryCount becomes 1 only once an image is stored.
				if (images[freeEntrySlotPos] != null) {
					tryCount = 1;
				} else {
					oldestEntrySlotPos = 0;
					int maximumLruValueSeen = 0;
					for (int i = 0; i < 20; i++) {
						if (images[i] != null && maximumLruValueSeen < imageLruOrder[i]) {
							maximumLruValueSeen = imageLruOrder[i];
							oldestEntrySlotPos = i;
						}
					}
					images[oldestEntrySlotPos] = null;
					System.gc();
					try {
						Thread.yield();
						Thread.sleep(40);
					} catch (Exception e2) {
					}
				}
			}
			imageIds[freeEntrySlotPos] = index;
			// The new entry starts at age 0.
			imageLruOrder[freeEntrySlotPos] = 0;
			image = images[freeEntrySlotPos];
		}
		return image;
	}
	
	public static final byte[] readResource(String name) {
		byte[] results = null;
		try {
			// Any exception from Application.getResource2 becomes a null result.
			results = Application.getResource2(name);
		} catch (Exception e) {
		}
		return results;
	}
	
	public static final int[][] readTable(String str, int cols, boolean allowNegReads) {
		byte[] bytes = readResource(str);
		// The row count is bytes.length / cols, so leftover bytes are ignored; for example, 10
		// bytes with cols 4 give 2 rows.
		int count = bytes.length / cols;
		int[][] results = new int[count][cols];
		for (int i = 0; i < results.length; i++) {
			results[i] = new int[cols];
			for (int j = 0; j < cols; j++) {
				// With allowNegReads false, bytes are read unsigned, so 0xFF gives 255 rather than
				// -1.
				if (allowNegReads || bytes[(i * cols) + j] >= 0) {
					results[i][j] = bytes[(i * cols) + j];
				} else {
					results[i][j] = bytes[(i * cols) + j] + 256;
				}
			}
		}
		return results;
	}
	
	public static final void loadDictionary2(String resourceName) {
		System.out.println("loadDictionary() " + resourceName + " In");
		// The part before the first dot, upper-cased, names the table, so command_labels.txt
		// becomes STR_COMMAND_LABELS. A name without a dot makes substring throw.
		int endIndex = resourceName.indexOf(".");
		String s = "STR_" + resourceName.substring(0, endIndex).toUpperCase();
		System.out.println("r:" + s);
		dictionary = StringTable.load(s);
		System.out.println("loadDictionary() " + resourceName + " Out");		
	}
	
	public static final void loadTextDictionary(String resourceName) {
		System.out.println("loadDictionaryFromTXT: " + resourceName + " IN");
		// The bytes are decoded with the platform default encoding.
		String txt = new String(readResource(resourceName));
		int ndx = 0;
		String[] results = (String[]) null;
		while (ndx >= 0 && ndx < txt.length()) {
			// Each entry ends at a '|', and any text after the last '|' is dropped. So a|b|c
			// yields a and b, and text with no '|' leaves dictionary null.
			int newNdx = txt.indexOf('|', ndx);
			if (newNdx >= 0) {
				if (results != null) {
					// The array grows by one slot per entry, copying the earlier entries each
					// time.
					String[] newResults = results;
					results = new String[(results.length + 1)];
					for (int i = newResults.length - 1; i >= 0; i--) {
						results[i] = newResults[i];
					}
				} else {
					results = new String[1];
				}
				results[results.length - 1] = txt.substring(ndx, newNdx);
				ndx = newNdx + 1;
			} else {
				ndx = -1;
			}
		}
		dictionary = results;
		System.out.println("loadDictionaryFromTXT: " + resourceName + " OUT");		
	}
	
	public static final String getDictionaryEntry(int id) {
		// Out-of-range ids return null instead of throwing.
		if (id < 0 || id >= dictionary.length) {
			return null;
		}
		return dictionary[id];
	}
	
	/**
	 * An empty default that does nothing unless a subclass overrides it; the same holds for paint,
	 * reset, onKey and tick.
	 */
	public void update() {
		
	}
	
	public void paint(Graphics g) {
		
	}
	
	public void reset() {
		
	}
	
	public void onKey(int key) {
		
	}
	
	public void tick() {
	}

	public static final void startFade() {
		fadeStep = 1;
	}

	public static final void drawFade(Graphics g) {
		if (state == 101 || state == 102 || state == 0) {
			return;
		}
		// Two black bars close in from both sides, each fadeStep tenths of the width wide. For
		// example, width 240 at step 3 gives a 72 px left bar and a 73 px right bar starting at x
		// 168; at step 6 the bars overlap and cover the screen.
		if (fadeStep > 0) {
			g.setColor(0x0);
			g.fillRect(0, 0, (screenWidth * fadeStep) / 10, screenHeight);
			g.fillRect(screenWidth - (screenWidth * fadeStep) / 10, 0, (screenWidth * fadeStep) / 10 + 1, screenHeight);
		}
	}

	public static final boolean stepFade() {
		// Starting from 1, five calls return false while the step climbs to 6. The sixth call
		// returns true and sets -1, which stops drawFade from drawing.
		if (fadeStep > 5) {
			fadeStep = -1;
			return true;
		} else {
			fadeStep++;
			return false;
		}
	}
	

	public static final void drawLabel(Graphics g, String text, int x, int y) {
		int stringWidth = font.stringWidth(text);
		// The height comes from LayoutMetrics.fontHeight, while the width comes from this class's
		// font.
		int height = LayoutMetrics.fontHeight;
		int i;

		g.setColor(0xffffaa);
		// Five 1-pixel columns of height i*height/6 form a slope up to the top edge; the second
		// loop mirrors it on the right.
		for (i = 1; i < 6; i++) {
			g.fillRect(x + i, y + height - ((i * height) / 6), 1, (i * height) / 6);
		}
		g.fillRect((x + 7) - 1, y, stringWidth + 2, 1);
		for (i = 1; i < 6; i++) {
			g.fillRect(((x + 14) + stringWidth) - i - 1, y + height - ((i * height) / 6), 1, (i * height) / 6);
		}
		g.setColor(0xffffff);
		g.fillRect((x + 7) - 1, y + 1, stringWidth + 2, height - 1);
		g.setColor(0xff0000);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT. The colour is left at 0xffffaa on return.
		g.drawString(text, x + 7, y + 2, 20);
		g.setColor(0xffffaa);
	}
	
	public static final void drawCenterWipeDown(Graphics g, int x, int y, int width, int height) {
		// Fills a triangle row by row, each row (width*i)/height wide and centered. For example,
		// width 100 and height 4 give rows 25, 50, 75 and 100 wide at x offsets 37, 25, 12 and 0,
		// narrow at the top.
		for (int i = 1; i <= height; i++) {
			g.fillRect(x + ((width - ((width * i) / height)) / 2), (y + i) - 1, (width * i) / height, 1);
		}
	}
	
	public static final void drawCenterWipeUp(Graphics g, int x, int y, int width, int height) {
		// The same triangle drawn from the bottom row upward, so the narrow end sits at the
		// bottom.
		for (int i = 1; i <= height; i++) {
			g.fillRect(x + ((width - ((width * i) / height)) / 2), (y + height) - i, (width * i) / height, 1);
		}
	}
	
	public static final void drawWipeRight(Graphics g, int x, int y, int width, int height) {
		// Column version of the triangle: column i is (height*i)/width tall and centered
		// vertically, so the shape widens to the right.
		for (int i = 1; i <= width; i++) {
			g.fillRect(x + i - 1, y + ((height - ((height * i) / width)) / 2), 1, (height * i) / width);
		}
	}
	
	public static final void drawWipeLeft(Graphics g, int x, int y, int width, int height) {
		// Mirror of drawWipeRight, widening toward the left edge.
		for (int i = 1; i <= width; i++) {
			g.fillRect((x + width) - i, y + ((height - ((height * i) / width)) / 2), 1, (height * i) / width);
		}
	}
	
	/**
	 * For each frame set, rows of [source x, source y, width, height] within the set's image,
	 * loaded on demand.
	 */
	private static int[][][] frameRects;
	
	public static final void loadFrameRects(int frameSet) {
		// A set that is already loaded returns at once. Otherwise the outer array grows to
		// frameSet + 1, keeping the loaded sets, and <frameSet>.bin is read unsigned, so each
		// value lies in 0..255.
		if(frameRects != null && frameRects.length > frameSet && frameRects[frameSet] != null) {
			return;
		}
		if(frameRects == null) {
			frameRects = new int[frameSet + 1][][];
		} else if(frameRects.length <= frameSet) {
			int[][][] frameRectsOld = frameRects;
			frameRects = new int[frameSet + 1][][];
			System.arraycopy(frameRectsOld, 0, frameRects, 0, frameRectsOld.length);
		}
		String frameName = Integer.toString(frameSet);
		frameRects[frameSet] = readTable(frameName + ".bin", 4, false);
	}
	
	/**
	 * One row per drawable index: [image or frame set, frame within it]. A -1 in the second column
	 * means draw the whole cached image.
	 */
	private static int[][] frameInfo;
	
	public static final void drawFrame(Graphics g, int index, int x, int y, int anchor) {
		// Index 10001 draws /100.png, which is loaded once; failures are ignored.
		if (index == 10001) {
			try {
				if (logoImage == null) {
					logoImage = Image.createImage("/100.png");
				}
				g.drawImage(logoImage, x, y, anchor);
			} catch(Exception e) {	
			}
		} else if (frameInfo[index][1] == -1) {
			g.drawImage(getCachedImage(frameInfo[index][0]), x, y, anchor);
		} else {
			int frameSet = frameInfo[index][0];
			int frame = frameInfo[index][1];
			loadFrameRects(frameSet);
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// The anchor bits are Graphics.RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2; x and y
			// are moved to the frame's top-left corner.
			if ((anchor & 8) != 0) {
				x -= frameRects[frameSet][frame][2];
			} else if ((anchor & 1) != 0) {
				x -= frameRects[frameSet][frame][2] / 2;
			}
			if ((anchor & 32) != 0) {
				y -= frameRects[frameSet][frame][3];
			} else if ((anchor & 2) != 0) {
				y -= frameRects[frameSet][frame][3] / 2;
			}
			// The clip is narrowed to the frame and the whole sheet is drawn shifted so the
			// frame's source corner lands at x, y. For example, rect [32, 0, 16, 16] with
			// HCENTER|BOTTOM at (100, 200) clips to (92, 184, 16, 16) and draws the sheet at (60,
			// 184).
			g.clipRect(x, y, frameRects[frameSet][frame][2], frameRects[frameSet][frame][3]);
			g.drawImage(getCachedImage(frameSet), x - frameRects[frameSet][frame][0], y - frameRects[frameSet][frame][1], 20);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	public static final int getFrameHeight(int index) {
		// Whole images report the cached image's height; frames report column 3 of their rect.
		if (frameInfo[index][1] == -1) {
			return getCachedImage(frameInfo[index][0]).getHeight();
		}
		loadFrameRects(frameInfo[index][0]);
		return frameRects[frameInfo[index][0]][frameInfo[index][1]][3];
	}
	
	public static final int getFrameWidth(int index) {
		// Whole images report the cached image's width; frames report column 2 of their rect.
		if (frameInfo[index][1] == -1) {
			return getCachedImage(frameInfo[index][0]).getWidth();
		}
		loadFrameRects(frameInfo[index][0]);
		return frameRects[frameInfo[index][0]][frameInfo[index][1]][2];
	}

	public static final int randomInt(int max) {
		// The result lies in 0..max-1; a max of 0 or less returns 0.
		if(max <= 0) {
			return 0;
		} else {
			return Math.abs(random.nextInt()) % max;
		}
	}
	
	public static final void writeInt24(int val, int ndx) {
		// Stores the low 24 bits little-endian, and higher bits are lost. For example, 70000
		// (0x011170) is stored as 0x70, 0x11, 0x01.
		for (int i = 0; i < 3; i++) {
			saveData[ndx + i] = (byte) ((val >> (i * 8)) & 255);
		}

	}
	
	public static final int readInt24(int ndx) {
		int res = 0;
		for (int i = 0; i < 3; i++) {
			// Masking with 255 keeps each byte unsigned, so the result lies in 0..16777215.
			res += (((int) saveData[ndx + i]) & 255) << (i * 8);
		}
		return res;
	}
	
	public static final void saveRecord() {
		byte[] dat = GameBase.saveData;
		try {
			// Store a holds one record. Once a record exists, the id just below getNextRecordID,
			// which is the last one added, is overwritten; all failures are ignored.
			RecordStore records = RecordStore.openRecordStore("a", true);
			if (records.getNumRecords() > 0) {
				records.setRecord(records.getNextRecordID() - 1, dat, 0, dat.length);
			} else {
				records.addRecord(dat, 0, dat.length);
			}
			records.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	private static void loadRecord() {
		try {
			// Opening without create throws when no store exists, and the catch leaves saveData
			// unchanged.
			RecordStore records = RecordStore.openRecordStore("a", false);
			byte[] dat2 = records.getRecord(records.getNextRecordID() - 1);
			records.closeRecordStore();
			// Only the shorter of the two lengths is copied, so a shorter stored record leaves the
			// tail of saveData untouched.
			for (int i = Math.min(saveData.length, dat2.length) - 1; i >= 0; i--) {
				saveData[i] = dat2[i];
			}
		} catch (Exception e) {		
		}
	}

	public static final int readInt32(byte[] data, int ndx) {
		// Big-endian, as PNG chunk fields are stored; for example, bytes 00 00 01 02 give 258.
		return ((data[ndx] & 255) << 24) | ((data[ndx + 1] & 255) << 16) | ((data[ndx + 2] & 255) << 8) | (data[ndx + 3] & 255);
	}

	// Replaces the PNG chunk of type chunkType with the one from the variant's palette file
	public static final Image loadPaletteImage(int index) {
		try {
			byte[] imageData = readResource(index + ".png");
			// Variant 1 uses the PNG as it is.
			if (Platform.variant != 1) {
				byte[] palette = readResource(index + "_" + Platform.variant + ".plte");
				// Chunks start after the 8-byte PNG signature. Each chunk is a 4-byte length, a
				// 4-byte type, the data and a 4-byte CRC, so the next one starts 12 + length bytes
				// on.
				int ndx = 8;
				int chunkLength = readInt32(imageData, ndx);
				while (readInt32(imageData, 4 + ndx) != chunkType) {
					ndx += 12 + chunkLength;
					chunkLength = readInt32(imageData, ndx);
				}
				// Skips the length and type, then overwrites the chunk data and its CRC with the
				// palette file's bytes from offset 8. The palette file's chunk must therefore have
				// the same length.
				ndx += 8;
				for (int i = 0; i < chunkLength + 4; i++) {
					imageData[ndx + i] = palette[8 + i];
				}
			}
			return Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			// Any failure, including a missing palette file, falls back to the unmodified PNG.
			byte[] imageData = readResource(index + ".png");
			return Image.createImage(imageData, 0, imageData.length);
		}
	}

	/**
	 * The type field of the chunk that loadPaletteImage replaces, compared as the big-endian int
	 * that readInt32 returns.
	 */
	public static int chunkType = 1347179589;
	public static long lastSoundTime;
	private static byte[][] midiData;
	/**
	 * Indexed by sound id, and a lower number wins: a request is dropped when the playing or
	 * pending sound has a smaller value.
	 */
	public static byte[] soundPriorities = new byte[]{10,9,9,0,1,2};
	public static Player midiPlayer;
	private static int currentSound;
	public static PlayerListener playerListener;
	/**
	 * The sound id waiting for playPending; -1 means none.
	 */
	public static int pendingSound = -1;
	
	public static final void loadSounds2() {
		System.out.println("BaseClass loadSounds() Method In");
		midiData = new byte[1][];
		// Only one track is loaded, and the player is built on it.
		midiData[0] = readResource("5.mid");
		try {
			if(playerListener == null) {
				playerListener = new PlayerListener() {

					@Override
					public final void playerUpdate(Player player, String event, Object eventData) {
						// At end of media, currentSound is cleared to -1 for this player, except
						// when currentSound is 0.
						if(event == PlayerListener.END_OF_MEDIA && GameBase.getCurrentSound() != 0) {
							System.out.println("Event:"+event);
							if(player == midiPlayer) {
								setCurrentSound(-1);
							}
						}
					}
					
				};
			}
			midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData[0]), "audio/midi");
			midiPlayer.addPlayerListener(playerListener);
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("BaseClass loadSounds() Method Out");
	}
	
	public static final void playPending() {
		// Only sound 5 is played. The player is stopped and rewound first, then started unless the
		// app is paused, and the request is cleared either way.
		if (pendingSound == 5) {
			stopSound();
			setCurrentSound(pendingSound);
			if (!Application.paused) {
				try {
					midiPlayer.start();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
			pendingSound = -1;
		}
	}

	public final void playSound(int soundId) {
		// Only sound id 5 is accepted, and only while saveData[5] is zero.
		if(soundId != 5) {
			return;
		}
		System.out.println("PlaySound:" + soundId);
		if (saveData[5] == 0) {
			if (midiPlayer != null && getCurrentSound() >= 0 && soundPriorities[getCurrentSound()] < soundPriorities[soundId]) {
				return;
			}
			if (pendingSound >= 0 && soundPriorities[pendingSound] < soundPriorities[soundId]) {
				return;
			}
			long timeNow = System.currentTimeMillis();
			// Requests within 300 ms of the last accepted one are dropped. An accepted request is
			// only stored in pendingSound for playPending to start.
			if (lastSoundTime + 300 > timeNow) {
				return;
			}
			lastSoundTime = timeNow;
			pendingSound = soundId;
		}
	}
	
	public final void queueSound(int soundId) {
		if(soundId != 5) {
			return;
		}
		if (saveData[5] == 0) {
			if (soundId == 0) {
				long timeNow = System.currentTimeMillis();
			}
			// Unlike playSound, this also ignores a request for the sound already playing.
			if (midiPlayer != null && getCurrentSound() >= 0 && (soundPriorities[getCurrentSound()] < soundPriorities[soundId] || getCurrentSound() == soundId)) {
				return;
			}
			if(!Application.paused)		playSound(soundId);
		}
	}
	
	public static final void stopSound() {
		if(midiPlayer != null) {
			// Stop and rewind are tried separately, so a failed stop still rewinds to the start.
			try {
				midiPlayer.stop();
			} catch(Exception e) {				
			}
			try {
				midiPlayer.setMediaTime(0);
			} catch(Exception e) {				
			}
			setCurrentSound(-1);
		}
	}
	/**
	 * Holds the playing sound id, or -1 for none; it starts at 0.
	 */
	public static final int getCurrentSound() {
		return currentSound;
	}
	public static final void setCurrentSound(int currentSound) {
		GameBase.currentSound = currentSound;
	}
	
}
