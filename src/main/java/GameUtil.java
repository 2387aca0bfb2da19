/*
 * Static helpers for a MIDP game. They load text, frame tables and images, persist a fixed-size
 * save record, draw fades and simple shapes, and play MIDI and vibration. init must run first: it
 * reads the saved record, the command labels and the frame table that getImage, createFrameImage
 * and the frame size queries index into. Frame images are rebuilt as in-memory indexed PNGs by
 * encodePng, whose chunk checksums come from the shared running CRC in crcValue. They are held in
 * a 60-slot cache ordered by least recent use. recordData is the single buffer that the string and
 * 24-bit helpers edit and that saveRecord and loadRecord move to and from the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameUtil {
  public static Font defaultFont;
  public static int fontHeight;
  private static Random random;
  
  public static int screenWidth;
  public static int screenHeight;
  public static int savedHeight;
  
  public static GameCanvas2 owner;
  
  public static int stage;
  public static int nextStage;
  
  public static byte[] recordData;
  
  /**
   * Stamp written into imageCacheAge on each cache hit or fill; the smallest stamp marks the least
   * recently used slot.
   */
  public static int frameCounter;
  
  public static int heldKey;
  public static int pressedKey;
  
  public static Command cmdSelect;
  public static Command cmdBack;
  public static Command cmdNext;
  public static Command cmdMenu;
  public static Command cmdSound;
  public static Command cmdVibrate;
  public static Command cmdHelp;
  public static Command cmdAbout;
  public static Command cmdExit;
  public static Command cmdSave;
  public static Command cmdLoad;
  public static Command cmdRetry;
  
  public static Command cmdBlank;
  public static Command cmdContinue;
  public static Command cmdUpload;
  public static Command cmdRevive;
  
  public static Command[] softKeys;
  
  /**
   * Parallel 60-slot arrays: the image, the frame id it was built for, and the frameCounter value
   * when it was last used.
   */
  private static Image[] imageCache;
  private static int[] imageCacheIds;
  public static int[] imageCacheAge;
  /**
   * Frame groups whose palette depends on GameScreen.levelKind; their cached images are dropped
   * when the level kind changes.
   */
  public static int[] levelPaletteGroups;
  /**
   * Level kind the cached images were built for. It starts at 4, which createFrameImage treats as
   * the kind with no per-level palette.
   */
  public static int cachedLevelKind;
  
  public static String[] strings;
  
  public static int fadeStep;
  
  /**
   * Two signed columns per frame id: column 0 is the frame group (negative means no image), column
   * 1 is the row in that group's frameData, or -1 for a frame stored as a whole image.
   */
  private static int[][] frameInfo;
  private static int[][][] frameData;
  
  public static final byte[] PNG_SIGNATURE = {(byte)137, 80, 78, 71, 13, 10, 26, 10};
  
  public static final byte[] PNG_IHDR = {73, 72, 68, 82};
  public static final byte[] PNG_PLTE = {80, 76, 84, 69};
  public static final byte[] PNG_IDAT = {73, 68, 65, 84};
  public static final byte[] PNG_IEND = {73, 69, 78, 68};
  
  public static final byte[] PNG_TRNS = {116, 82, 78, 83};
  
  /**
   * Running CRC shared by every crcUpdate method; crcFinish returns its complement and resets it,
   * so only one checksum can be built at a time.
   */
  public static int crcValue = -1; // 0xffffffff
  public static final int[] crcTable;
  
  public static long lastPlayTime;
  private static Player[] players;
  /**
   * Indexed by track; playTrack leaves a started track playing when its value is below the new
   * track's.
   */
  public static byte[] trackPriority;
  public static Player currentPlayer;
  /**
   * -1 when nothing has been started. Whenever currentPlayer is non-null it holds a valid track
   * index, so the priority lookups never index with -1.
   */
  private static int currentTrack;
  
  public static long lastVibrateTime;
    
  static {
    GameUtil.defaultFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    GameUtil.fontHeight       = GameUtil.defaultFont.getHeight();
    GameUtil.random           = new Random();
    
    GameUtil.cmdBlank         = new Command("", Command.SCREEN, 2);
    GameUtil.cmdContinue      = new Command("\u7ee7\u7eed", Command.SCREEN, 2);
    GameUtil.cmdUpload        = new Command("\u4e0a\u4f20", Command.SCREEN, 2);
    GameUtil.cmdRevive        = new Command("\u590d\u6d3b", Command.SCREEN, 2);
    
    GameUtil.levelPaletteGroups = new int[] {1, 15, 16};
    GameUtil.cachedLevelKind    = 4;
    
    // CRC-32 table; the polynomial is built from its list of exponents
    crcTable       = new int[256];
    // Each exponent e sets bit 31 - e. exponents[0] keeps its default 0 for the x^0 term, giving
    // the reflected CRC-32 polynomial that PNG chunk CRCs use.
    int polynomial          = 0;
    byte[] exponents        = new byte[14];
    exponents[1]            = 1;
    exponents[2]            = 2;
    exponents[3]            = 4;
    exponents[4]            = 5;
    exponents[5]            = 7;
    exponents[6]            = 8;
    exponents[7]            = 10;
    exponents[8]            = 11;
    exponents[9]            = 12;
    exponents[10]           = 16;
    exponents[11]           = 22;
    exponents[12]           = 23;
    exponents[13]           = 26;
    for (int term = 0; term < 14; ++term) {
      polynomial |= 1 << 31 - exponents[term];
    }
    
    for (int entry = 0; entry < 256; ++entry) {
      int value = entry;
      for (int bit = 0; bit < 8; ++bit) {
        // Masking the sign bit makes the arithmetic shift behave like an unsigned shift, so the
        // table entries match the standard reflected algorithm.
        int shifted = value >> 1 & Integer.MAX_VALUE;
        value = (value & 1) != 0 ? polynomial ^ shifted : shifted;
      }
    
      GameUtil.crcTable[entry] = value;
    }
    
    GameUtil.trackPriority  = new byte[] {10, 9, 9, 1, 2};
    GameUtil.currentTrack   = -1;
    
    GameUtil.lastVibrateTime = 0;
  }
  
  public static final void init(int width, int height, GameCanvas2 owner) {
    GameUtil.screenWidth = width;
    GameUtil.screenHeight = height;
    GameUtil.owner = owner;
    
    // Zero-filled save buffer; loadRecord overwrites it only if a stored record exists. Byte 5
    // nonzero mutes music, byte 6 nonzero disables vibration, and bytes 10 to 23 hold the player
    // name.
    GameUtil.recordData = new byte[1359];
    
    loadRecord();
    
    // The twelve command labels must be read before the possible high_scores load below replaces
    // strings.
    loadStrings("command_labels.txt");
    
    GameUtil.cmdSelect        = new Command(getString(0), Command.SCREEN, 2);
    GameUtil.cmdBack        = new Command(getString(1), Command.SCREEN, 2);
    GameUtil.cmdNext        = new Command(getString(2), Command.SCREEN, 1);
    GameUtil.cmdMenu        = new Command(getString(3), Command.OK, 1);
    GameUtil.cmdSound       = new Command(getString(4), Command.SCREEN, 1);
    GameUtil.cmdVibrate     = new Command(getString(5), Command.SCREEN, 1);
    GameUtil.cmdHelp        = new Command(getString(6), Command.SCREEN, 1);
    GameUtil.cmdAbout       = new Command(getString(7), Command.SCREEN, 1);
    GameUtil.cmdExit        = new Command(getString(8), Command.SCREEN, 1);
    GameUtil.cmdSave        = new Command(getString(9), Command.SCREEN, 2);
    GameUtil.cmdLoad        = new Command(getString(10), Command.SCREEN, 2);
    GameUtil.cmdRetry       = new Command(getString(11), Command.SCREEN, 1);
    
    // The name field is 14 bytes: a 2-byte UTF length prefix and up to 12 bytes of text. An empty
    // or overlong name falls back to entry 4 of the high score strings.
    GameCanvas.playerName   = readString(10, 14).trim();
    if (GameCanvas.playerName.length() == 0 || GameCanvas.playerName.length() > 4) {
      loadStrings("high_scores.txt");
      GameCanvas.playerName = getString(4);
    }
    
    // Both columns are read signed so that -1 and negative groups survive.
    GameUtil.frameInfo = loadFrameTable("framesInfo.bin", 2, true);
    
    GameUtil.savedHeight = GameUtil.screenHeight;
    
    Application.loadData();
  }
  
  /**
   * readUTF takes a 2-byte big-endian length and then that many modified-UTF-8 bytes from inside
   * the given span. Any read failure, such as a prefix longer than the span, yields the empty
   * string.
   */
  public static final String readString(int offset, int length) {
    String str = "";
    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(recordData, offset, length));
    try {
      str = ds.readUTF();
      ds.close();
    }
    catch (Exception e) {}
    return str;
  }
  
  /**
   * Copies 2 + encoded length bytes starting at offset. The caller must keep the string short
   * enough to stay inside its field and inside recordData.
   */
  public static final void writeString(String str, int offset) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(os);
    try {
      ds.writeUTF(str);
      ds.close();
    }
    catch (Exception e) {}
    byte[] src = os.toByteArray();
    System.arraycopy(src, 0, recordData, offset, src.length);
  }
  
  /**
   * The arguments are stored in reverse, so softKeys[0] holds cmd2 and softKeys[1] holds cmd1.
   */
  public static final void setSoftKeys(Command cmd1, Command cmd2) {
    if (softKeys == null) softKeys = new Command[2];
    softKeys[0] = cmd2;
    softKeys[1] = cmd1;
  }
  
  public static final Image getImage(int id) {
    // Id 1 is loaded straight from a resource and never cached; only if that load fails does it
    // fall through to the cache path.
    if (1 == id) {
      try {
        return Image.createImage("/2.png");
      } catch (IOException e) {
        e.printStackTrace();
      }
    } 
    int usedSlots = 0;
    int leastRecentSlots = 0;
    if (imageCache == null) {
      imageCache  = new Image[60];
      imageCacheIds = new int[60];
      imageCacheAge = new int[60];
    }
    
    // Level-dependent frames are recoloured per level, so drop them when the level changes
    if (GameScreen.levelKind != cachedLevelKind) {
      for (int slot = 0; slot < 60; ++slot) {
        if (imageCache[slot] != null) {
          int k = 0;
          // Looks up the slot's group in levelPaletteGroups; k equal to the array length means it
          // was not found, so the image is kept.
          while (k < levelPaletteGroups.length && frameInfo[imageCacheIds[slot]][0] != levelPaletteGroups[k]) {
            ++k;
          }
          if (k < levelPaletteGroups.length) imageCache[slot] = null;
        }
      }
      cachedLevelKind = GameScreen.levelKind;
    }
    
    int targetSlot = -1;
    // One pass both returns a cache hit, refreshing its age, and remembers the first empty slot
    // for a miss.
    for (int slot = 0; slot < 60; ++slot) {
      if (imageCacheIds[slot] == id && imageCache[slot] != null) {
        imageCacheAge[slot] = frameCounter;
        return imageCache[slot];
      }
      if (targetSlot < 0 && imageCache[slot] == null) targetSlot = slot;
    }
    
    if (targetSlot > 0) imageCache[targetSlot] = createFrameImage(id);
    // Recovery path, taken when there was no free slot, when free memory is under 20000 bytes, or
    // when the image could not be built.
    if (targetSlot < 0 || Runtime.getRuntime().freeMemory() < 20000L || imageCache[targetSlot] == null) {
      System.gc();
      Thread.yield();
          
      if (targetSlot < 0) {
        // On a full cache, picks the slot with the smallest age stamp, the least recently used
        // one, and frees it for the new image.
        for (int slot = 0; slot < 60; ++slot)
          if (targetSlot < 0 || imageCacheAge[targetSlot] > imageCacheAge[slot]) targetSlot = slot;
        imageCache[targetSlot] = null;
        System.gc();
        Thread.yield();
      }
          
      if (imageCache[targetSlot] == null) imageCache[targetSlot] = createFrameImage(id);
          
      // Evict least recently used images until memory suffices or nothing is left to evict
      int victim = 0;
      // Each pass frees one more image other than the target and retries the build. The loop ends
      // once memory is enough and the image exists, or when no other image remains, in which case
      // the slot may hold null.
      while (victim >= 0 && (Runtime.getRuntime().freeMemory() < 20000L || imageCache[targetSlot] == null)) {
        victim = -1;
        for (int slot = 0; slot < 60; ++slot) {
          if (imageCache[slot] != null && slot != targetSlot && (victim < 0 || imageCacheAge[victim] > imageCacheAge[slot])) {
            victim = slot;
          }
        }
        if (victim >= 0) imageCache[victim] = null;
        System.gc();
        Thread.yield();
        if (imageCache[targetSlot] == null) imageCache[targetSlot] = createFrameImage(id);
      }
    }
    imageCacheIds[targetSlot] = id;
    imageCacheAge[targetSlot] = frameCounter;
    
    return imageCache[targetSlot];
  }
  
  /**
   * Drops every cached image and the arrays themselves; the next getImage reallocates them, and
   * they start empty.
   */
  public static final void clearImageCache() {
    if (imageCache != null) {
      for (int slot = 0; slot < imageCache.length; ++slot) {
        imageCache[slot] = null;
      }
    }
    
    imageCache = null;
    imageCacheIds = null;
    imageCacheAge = null;
    
    System.gc();
  }
  
  /**
   * Any read failure becomes null, so callers that dereference the result need the asset to exist.
   */
  public static final byte[] loadAsset(String path) {
    try {
      return Application.readResource(path);
    } catch (Exception e) {}
    return null;
  }
  
  /**
   * Reads rows of columns bytes, and trailing bytes that do not fill a row are ignored. With
   * signed false a byte -1 becomes 255, with signed true it stays -1.
   */
  public static final int[][] loadFrameTable(String path, int columns, boolean signed) {
    byte[] src = loadAsset(path);
    
    int[][] tbl = new int[src.length / columns][columns];
    
    for (int row = 0; row < tbl.length; ++row) {
      tbl[row] = new int[columns];
      for (int col = 0; col < columns; ++col) {
        if (!signed && src[row * columns + col] < 0)
          tbl[row][col] = ((int) src[row * columns + col]) + 256;
        else
          tbl[row][col] = src[row * columns + col];
      }
    }
    
    return tbl;
  }
  
  /**
   * Builds the lookup key from the name before the first dot, for example "command_labels.txt"
   * gives "STR_COMMAND_LABELS". On any failure, including a name with no dot, the error is logged
   * and strings is left unchanged.
   */
  public static final void loadStrings(String path) {
    try {
      int dotIdx = path.indexOf(".");
      String ns = new StringBuffer("STR_").append(path.substring(0, dotIdx).toUpperCase()).toString();
      strings = StringResources.lookup(ns);
    } catch (Exception e) {
      logMessage(new StringBuffer("Error: ").append(e).toString());
    }
  }
  
  /**
   * Splits the asset text on '|' and keeps only the pieces that end with a separator. "a|b|c"
   * gives {"a", "b"}, "|x|" gives {"", "x"}, and text with no '|' leaves strings null. The array
   * grows by one copy per piece.
   */
  public static final void splitStrings(String path) {
    String fc = new String(loadAsset(path));
    
    String[] parts = null;
    int count = 0;
    int pos = 0;
    while (pos >= 0 && pos < fc.length()) {
      int sep = fc.indexOf('|', pos);
      if (sep >= 0) {
        if (parts != null) {
          String[] old = parts;
          parts = new String[parts.length + 1];
          for (int k = old.length - 1; k >= 0; --k)
            parts[k] = old[k];
        } else {
          parts = new String[1];
        }
        parts[parts.length - 1] = fc.substring(pos, sep);
        pos = sep + 1;
      } else {
        pos = -1;
      }
    }
  
    strings = parts;
  }
  
  /**
   * An index outside the current table gives null; strings must already be loaded.
   */
  public static final String getString(int idx) {
    if (idx >= 0 && idx < strings.length) return strings[idx];
    return null;
  }
      
  public void onEnter() {}
  public void onPaint(Graphics g) {}
  public void onTick() {}
  public void onKey(int code) {}
  public void onKeyRelease() {}

  public static final void resetFade() {
    GameUtil.fadeStep = 1;
  }
  
  /**
   * Two black bars grow in from the left and right edges, each screenWidth * fadeStep / 10 wide.
   * On a 240-pixel screen, step 3 draws 72-pixel bars, and from step 5 on they meet and cover the
   * screen. A negative step draws nothing, and stages 0, 101 and 102 are never faded.
   */
  public static final void drawFade(Graphics g) {
    if (GameUtil.stage == 101 || GameUtil.stage == 102 || GameUtil.stage == 0) return;
    
    if (GameUtil.fadeStep > 0) {
      g.setColor(0);
      g.fillRect(0, 0, GameUtil.screenWidth*GameUtil.fadeStep/10, GameUtil.screenHeight);
      g.fillRect(GameUtil.screenWidth-GameUtil.screenWidth*GameUtil.fadeStep/10, 0,
             GameUtil.screenWidth*GameUtil.fadeStep/10+1, GameUtil.screenHeight);
    }
  }
  
  /**
   * After resetFade, the fifth call moves the step from 5 to 6 and the sixth call returns true and
   * sets the step to -1, which stops drawFade.
   */
  public static final boolean stepFade() {
    if (GameUtil.fadeStep > 5) {
      GameUtil.fadeStep = -1;
      return true;
    }
    
    GameUtil.fadeStep++;
    return false;
  }
  
  /**
   * Draws a tab textWidth + 14 wide. Five one-pixel columns rise in steps of height / 6 on each
   * side, a top edge spans the text, and the text is red on a white fill. With height 18 the side
   * columns are 3, 6, 9, 12 and 15 pixels tall.
   */
  public static final void drawLabel(Graphics g, String str, int x, int y) {
    int textWidth = GameUtil.defaultFont.stringWidth(str);
    int height = Layout.layoutHeight;
    
    g.setColor(0xFFFFAA);
    for (int step = 1; step < 6; ++step) {
      g.fillRect(x + step, y + height - (height * step) / 6, 1, (height * step) / 6);
    }
    
    g.fillRect(x + 7 - 1, y, textWidth + 2, 1);
    
    for (int step = 1; step < 6; ++step) {
      g.fillRect(x + textWidth + 14 - step - 1, y + height - (height * step) / 6, 1, (height * step) / 6);
    }
    
    g.setColor(0xFFFFFF);
    g.fillRect(x + 7 - 1, y + 1, textWidth + 2, height - 1);
    
    g.setColor(0xFF0000);
    g.drawString(str, x + 7, y + 2, Graphics.TOP|Graphics.LEFT);
    
    g.setColor(0xFFFFAA);
  }
  
  /**
   * Draws a centred shape one row at a time, the row at index row being width * row / height wide:
   * width 10 and height 5 go from 2 pixels at the top to 10 at the bottom. A height of 0 or less
   * draws nothing, so there is no division by zero. The three methods below use the same rule from
   * the other sides.
   */
  public static final void fillBarTop(Graphics g, int x, int y, int width, int height) {
    for (int row = 1; row <= height; ++row)
      g.fillRect(x + (width - (width * row) / height) / 2, y + row - 1,
             (width * row) / height, 1);
  }
  
  public static final void fillBarBottom(Graphics g, int x, int y, int width, int height) {
    for (int row = 1; row <= height; ++row)
      g.fillRect(x + (width - (width * row) / height) / 2, y + height - row,
             (width * row) / height, 1);
  }
  
  public static final void fillBarLeft(Graphics g, int x, int y, int width, int height) {
    for (int col = 1; col <= width; ++col)
      g.fillRect(x + col - 1, y + (height - (height * col) / width) / 2,
             1, (height * col) / width);
  }
  
  public static final void fillBarRight(Graphics g, int x, int y, int width, int height) {
    for (int col = 1; col <= width; ++col)
      g.fillRect(x + width - col, y + (height - (height * col) / width) / 2,
             1, (height * col) / width);
  }
  
  /**
   * Loads "<group>.bin" once per group, growing the array to group + 1 and keeping existing
   * entries. Each row is 4 unsigned bytes; columns 2 and 3 are read as width and height.
   */
  public static final void loadFrameData(int group) {
    // Groups already loaded return at once, so repeated size queries do not reread the file.
    if (GameUtil.frameData != null && GameUtil.frameData.length > group &&
      GameUtil.frameData[group] != null) return;
    
    if (GameUtil.frameData == null) {
      GameUtil.frameData = new int[group + 1][][];
    } else {
      if (GameUtil.frameData.length <= group) {
        int[][][] old = GameUtil.frameData;
        GameUtil.frameData = new int[group + 1][][];
        System.arraycopy(old, 0, GameUtil.frameData, 0, old.length);
      }
    }
    
    GameUtil.frameData[group] = GameUtil.loadFrameTable(new StringBuffer(Integer.toString(group)).append(".bin").toString(), 4, false);
  }
  
  /**
   * Frames with a negative group have no image and are skipped.
   */
  public static final void drawFrame(Graphics g, int id, int x, int y, int flags) {
    if (GameUtil.frameInfo[id][0] >= 0)
      g.drawImage(GameUtil.getImage(id), x, y, flags);
  }
  
  /**
   * A whole-image frame has to be built or fetched through the cache just to be measured, which
   * can evict other images. A table frame reads column 3 of its group's row.
   */
  public static final int frameHeight(int id) {
    if (GameUtil.frameInfo[id][0] < 0) return 0;
    if (GameUtil.frameInfo[id][1] == -1) return GameUtil.getImage(id).getHeight();
   
    GameUtil.loadFrameData(GameUtil.frameInfo[id][0]);
    return GameUtil.frameData[GameUtil.frameInfo[id][0]][GameUtil.frameInfo[id][1]][3];
  }
  
  /**
   * Same lookup as frameHeight, reading column 2 of the row instead.
   */
  public static final int frameWidth(int id) {
    if (GameUtil.frameInfo[id][0] < 0) return 0;
    if (GameUtil.frameInfo[id][1] == -1) return GameUtil.getImage(id).getWidth();
    
    GameUtil.loadFrameData(GameUtil.frameInfo[id][0]);
    return GameUtil.frameData[GameUtil.frameInfo[id][0]][GameUtil.frameInfo[id][1]][2];
  }
  
  /**
   * A limit of 0 or less returns 0; otherwise the value comes from the absolute random value
   * modulo limit.
   */
  public static final int randomInt(int limit) {
    if (limit <= 0) return 0;
    return Math.abs(GameUtil.random.nextInt()) % limit;
  }
  
  /**
   * Little-endian, low byte first: 0x012345 is stored as 0x45, 0x23, 0x01. Only the low 24 bits
   * are kept.
   */
  public static final void writeInt24(int value, int offset) {
    for (int k = 0; k < 3; ++k)
      GameUtil.recordData[offset + k] = (byte)(value >> 8 * k & 0xFF);
  }
    
  /**
   * Reassembles the three bytes written by writeInt24 as an unsigned value from 0 to 16777215.
   */
  public static final int readInt24(int offset) {
    int result = 0;
    for (int k = 0; k < 3; ++k)
      result += (GameUtil.recordData[offset + k] & 0xFF) << 8 * k;
      
    return result;
  }
  
  /**
   * Store "a" keeps a single record; the newest record id is overwritten in place. Failures are
   * ignored, and the store is closed either way.
   */
  public static final void saveRecord() {
    byte[] src = GameUtil.recordData;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("a", true);
      if (store.getNumRecords() > 0)
        store.setRecord(store.getNextRecordID() - 1, src, 0, src.length);
      else
        store.addRecord(src, 0, src.length);
    }
    catch (Exception e) {}
    finally {
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
  }
    
  /**
   * Opens without creating, so with no saved store the call throws and recordData keeps its zeros.
   * A shorter stored record fills only its own length, and a longer one is cut to 1359 bytes.
   */
  private static void loadRecord() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("a", false);
      byte[] dst = store.getRecord(store.getNextRecordID() - 1);
      
      int count = Math.min(GameUtil.recordData.length, dst.length);
      for (int k = count - 1; k >= 0; --k)
        GameUtil.recordData[k] = dst[k];
    }
    catch (Exception e) {}
    finally {
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
  }

  public static final Image createFrameImage(int id) {
    try {
      // A row index of -1 means the bytes between offsets 29 + id and 30 + id are a complete image
      // that the platform can decode directly.
      if (GameUtil.frameInfo[id][1] == -1) {
        return Image.createImage(Application.data, Application.offsets[29 + id],
                       Application.offsets[29 + id + 1] - Application.offsets[29 + id]);
      } else {
        GameUtil.loadFrameData(GameUtil.frameInfo[id][0]);
        
        // By default the palette is the offset entry whose index equals the frame's group number.
        int colorIdx = GameUtil.frameInfo[id][0];
        // Below level kind 4, frames of group levelPaletteGroups[k] use a per-level palette at
        // 17 + 4 * k + levelKind, so k 1 at level 2 uses offset entry 23.
        if (GameScreen.levelKind < 4) {
          int k = 0;
          while (k < GameUtil.levelPaletteGroups.length && GameUtil.frameInfo[id][0] != GameUtil.levelPaletteGroups[k]) {
            ++k;
          }
          if (k < GameUtil.levelPaletteGroups.length)
            colorIdx = 17 + 4 * k + GameScreen.levelKind;
        }
        
        // Arguments are width and height from the group's row, the frame's pixel span, and the
        // palette span in 2-byte entries. A 32-byte palette span gives 16 entries.
        byte[] result = GameUtil.encodePng(GameUtil.frameData[GameUtil.frameInfo[id][0]][GameUtil.frameInfo[id][1]][2],
                           GameUtil.frameData[GameUtil.frameInfo[id][0]][GameUtil.frameInfo[id][1]][3],
                           Application.data, Application.offsets[29 + id],
                           Application.offsets[29 + id + 1] - Application.offsets[29 + id],
                           Application.data, Application.offsets[colorIdx],
                           (Application.offsets[colorIdx + 1] - Application.offsets[colorIdx]) / 2);
        return Image.createImage(result, 0, result.length);
      }
    } catch (Throwable e) {
      System.out.println(new StringBuffer("Cannot make ").append(id).append("  //").append(GameUtil.frameInfo[id][0]).append(",").append(GameUtil.frameInfo[id][1]).toString());
      return null;
    }
  }

  // Builds an 8-bit indexed PNG; each palette entry is a 16-bit ARGB4444 word
  public static final byte[] encodePng(int width, int height, byte[] data, int dataOffset, 
                     int dataLength, byte[] palette, int paletteOffset, 
                     int paletteLength) throws Throwable {
    // The pixel bytes become the IDAT body unchanged, so they must already be a zlib stream of
    // filtered 8-bit scanlines, as PNG requires.
    if (dataLength == -1) dataLength = data.length - dataOffset;
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(bs);
    
    // Discards whatever an earlier partial checksum left behind, so the first chunk starts from a
    // fresh CRC.
    crcFinish();
    
    ds.write(GameUtil.PNG_SIGNATURE);
    
    // Each chunk is a length, a type and a body. The CRC covers the type and the body but not the
    // length, which is why the length is written without a crcUpdate call.
    ds.writeInt(13);
    ds.write(GameUtil.PNG_IHDR);
    crcUpdate(GameUtil.PNG_IHDR);
    
    ds.writeInt(width);
    crcUpdateInt(width);
    ds.writeInt(height);
    crcUpdateInt(height);
    // Bit depth 8, colour type 3 (indexed), and compression, filter and interlace all 0.
    ds.writeByte(8);
    crcUpdateByte(8);
    ds.writeByte(3);
    crcUpdateByte(3);
    ds.writeByte(0);
    crcUpdateByte(0);
    ds.writeByte(0);
    crcUpdateByte(0);
    ds.writeByte(0);
    crcUpdateByte(0);
    
    ds.writeInt(crcFinish());
    
    ds.writeInt(paletteLength * 3);
    ds.write(GameUtil.PNG_PLTE);
    crcUpdate(GameUtil.PNG_PLTE);
    
    for (int entry = 0; entry < paletteLength; ++entry) {
      // Shift binds tighter than the mask, so the first byte becomes the high byte of the word.
      int word = 0xff00 & palette[paletteOffset + 2 * entry] << 8;
      word |= 0xff & palette[paletteOffset + 2 * entry + 1];
      
      // Each 4-bit channel is widened by repeating the nibble: 0xA becomes 0xAA and 0xF becomes
      // 0xFF, so full intensity stays full.
      int red = (0xf & word >> 8) | (0xf & word >> 8) << 4;
      int green = (0xf & word >> 4) | (0xf & word >> 4) << 4;
      int blue = (0xf & word) | (0xf & word) << 4;
      
      ds.writeByte((byte)red);
      crcUpdateByte((byte)red);
      ds.writeByte((byte)green);
      crcUpdateByte((byte)green);
      ds.writeByte((byte)blue);
      crcUpdateByte((byte)blue);
    }
    
    ds.writeInt(crcFinish());
        
    // tRNS carries one alpha byte per palette entry, taken from the top nibble of the word.
    ds.writeInt(paletteLength);
    ds.write(GameUtil.PNG_TRNS);
    crcUpdate(GameUtil.PNG_TRNS);
    
    for (int entry = 0; entry < paletteLength; ++entry) {
      int word = 0xff00 & palette[paletteOffset + 2 * entry] << 8;
      word |= 0xff & palette[paletteOffset + 2 * entry + 1];
      int nibble = 0xf & word >> 12;
      int alpha = nibble | nibble << 4;
      ds.writeByte((byte)alpha);
      crcUpdateByte((byte)alpha);
    }
        
    ds.writeInt(crcFinish());
    
    ds.writeInt(dataLength);
    ds.write(GameUtil.PNG_IDAT);
    crcUpdate(GameUtil.PNG_IDAT);
    ds.write(data, dataOffset, dataLength);
    crcUpdateRange(data, dataOffset, dataLength);
    ds.writeInt(crcFinish());
    
    // IEND has an empty body, so its CRC covers only the type bytes.
    ds.writeInt(0);
    ds.write(GameUtil.PNG_IEND);
    crcUpdate(GameUtil.PNG_IEND);
    ds.writeInt(crcFinish());
    ds.close();
    
    return bs.toByteArray();
  }

  public static final int crcFinish() {
    int tmp = ~GameUtil.crcValue;
    GameUtil.crcValue = 0xFFFFFFFF;
    return tmp;
  }

  /**
   * Standard table-driven reflected CRC step. The 24-bit mask makes the arithmetic shift act as an
   * unsigned one.
   */
  public static final void crcUpdateByte(int value) {
    GameUtil.crcValue = GameUtil.crcTable[(GameUtil.crcValue ^ ((byte) value)) & 0xff]
              ^ (GameUtil.crcValue >> 8 & 0xFFFFFF);
  }
    
  public static final void crcUpdate(byte[] src) {
    GameUtil.crcUpdateRange(src, 0, src.length);
  }
    
  public static final void crcUpdateRange(byte[] src, int offset, int count) {
    for (int k = 0; k < count; ++k)
      crcUpdateByte(src[k + offset]);
  }
    
  /**
   * Feeds the value big-endian, the same byte order DataOutputStream.writeInt uses for IHDR.
   */
  public static final void crcUpdateInt(int value) {
    crcUpdateByte((byte) (value >> 24));
    crcUpdateByte((byte) (value >> 16));
    crcUpdateByte((byte) (value >> 8));
    crcUpdateByte((byte) (value));
  }
    
  /**
   * players has four slots, but the bound of 4 - 3 means only slot 0 is filled, from 0.mid. A
   * failed load leaves that slot null.
   */
  public static final void loadMusic() {
    GameUtil.players = new Player[4];
    for (int track = 0; track < GameUtil.players.length - 3; ++track) {
      try {
        GameUtil.players[track] = Manager.createPlayer(new ByteArrayInputStream(GameUtil.loadAsset(new StringBuffer().append(track).append(".mid").toString())), "audio/midi");
      }
      catch (Exception e) {}
    }                           
  }
    
  public static final void playTrack(int track) {
    // Nothing plays while byte 5 of the record is nonzero, and only track 0 is accepted.
    if (GameUtil.recordData[5] != 0 || track != 0) return;
    
    // A started track keeps playing when it is the same track, or when its priority value is lower
    // than the requested one's. With the current table, track 3 (value 1) would hold off track 0
    // (value 10).
    if (GameUtil.currentPlayer != null &&
      (GameUtil.trackPriority[GameUtil.currentTrack] < GameUtil.trackPriority[track] ||
       GameUtil.currentTrack == track) && GameUtil.currentPlayer.getState() == Player.STARTED)
      return;
      
    long now = System.currentTimeMillis();
    // Requests within 100 ms of the last start are dropped, which stops rapid restarts.
    if (GameUtil.lastPlayTime + 100L > now) return;
        
    GameUtil.lastPlayTime = now;
    GameUtil.stopCurrentTrack();
        
    GameUtil.currentTrack = track;
    try {
      GameUtil.currentPlayer = GameUtil.players[track];
      GameUtil.currentPlayer.start();
    } catch (Exception e) {}
  }
    
  /**
   * Applies the same mute and priority checks as playTrack before delegating, so a track that is
   * not allowed to start never reaches the time check.
   */
  public static final void maybePlayTrack(int track) {
    if (GameUtil.recordData[5] != 0) return;
    
    if (GameUtil.currentPlayer != null && 
      (GameUtil.trackPriority[GameUtil.currentTrack] < GameUtil.trackPriority[track] ||
       GameUtil.currentTrack == track) && GameUtil.currentPlayer.getState() == Player.STARTED) {
      return;
    } else {
      GameUtil.playTrack(track);
    }
  }
    
  public static final void stopCurrentTrack() {
    GameUtil.stopTrack(GameUtil.currentTrack);
  }
    
  /**
   * Acts only on the track that is current. Rewinding to 0 makes the next start play from the
   * beginning.
   */
  public static final void stopTrack(int track) {
    if (GameUtil.currentPlayer == null || track != GameUtil.currentTrack) return;
    
    try {
      GameUtil.currentPlayer.stop();
      GameUtil.currentPlayer.setMediaTime(0);
    }
    catch (Exception e) {}
    GameUtil.currentPlayer = null;
    GameUtil.currentTrack = -1;
  }
  
  /**
   * Disabled while byte 6 of the record is nonzero. A new 200 ms pulse starts only when more than
   * 300 ms have passed since the last one.
   */
  public static final void vibrate() {
    try {
      if (GameUtil.recordData[6] != 0 || GameUtil.lastVibrateTime +
        300L >= System.currentTimeMillis()) return;
      Display.getDisplay(Application.instance).vibrate(200);
      GameUtil.lastVibrateTime = System.currentTimeMillis();
    } catch (Throwable e) {}
  }
    
  public static final void stopVibrate() {
    try {
      // A duration of 0 stops any vibration in progress.
      Display.getDisplay(Application.instance).vibrate(0);
    } catch (Exception e) {
    }
  }
  
  public static final void logMessage(String str) {
    System.out.println(str);
  }
}
