/*
 * A Canvas that MainPRG drives: 2D drawing goes into an off-screen back buffer through graphics,
 * and repaintRegion asks paint to copy that buffer to the screen, turned by rotatedSprite when
 * rotated is set. initScene builds an M3G World with two cameras and two groups, which render
 * draws in two passes. Images come from plain resources or from a packed file indexed by
 * loadFileTable; loadPaletteImage can swap a PNG palette and rewrite its CRC. Sounds live in
 * numbered player slots, and playingSound tracks the one started last. initCanvas must run before
 * any drawing, initScene before render, loadFileTable before packed reads, initSineTable before
 * sine or cosine, and openStore before the record calls.
 */
package LandaVan;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas {
  
  public boolean enabled;
  /**
   * Image slots filled by loadBob and loadBobFromBytes and drawn by drawBob, drawSprite and
   * drawVerticalStrip; an empty slot holds null.
   */
  public Image[] bobs;
  /**
   * Class whose getResourceAsStream opens every resource read by the loaders.
   */
  Class ownerClass;
  /**
   * Sine times 100 for each whole degree, 361 entries; index 360 exists only as an interpolation
   * end point.
   */
  int[] sineTable;
  /**
   * Slot of the last started player; stopPlayer and a failed start reset it to 0, so slot 0 also
   * stands for no current sound.
   */
  int playingSound;
  /**
   * Base time for getElapsedTime; resume moves it forward by the length of each pause.
   */
  public long startTime;
  Player[] players;
  InputStream[] streams;
  static final float FAR_PLANE = 1000.0F;
  static final float FOV = 60.0F;
  /**
   * Set by repaintRegion and cleared by paint after the back buffer is copied; repaintRegion spins
   * on it, so paint must run before that method can return.
   */
  static boolean repaintPending;
  /**
   * The four clip values are inclusive edges; applyClip adds one to each span to get width and
   * height.
   */
  public int clipLeft;
  public int clipRight;
  public int clipTop;
  public int clipBottom;
  /**
   * Graphics.TOP (16) plus Graphics.LEFT (4).
   */
  static final int ANCHOR_TOP_LEFT = 20;
  /**
   * Indexed by the game action of a key; MIDP game action codes run up to 12, so 20 entries cover
   * them.
   */
  public boolean[] keyStates;

  static final int FLAG_COUNT = 300;

  /**
   * Flags for zero and negative key codes, indexed by the key's negation; positiveFlags holds keys
   * above zero. Both cover magnitudes below FLAG_COUNT.
   */
  private boolean[] negativeFlags;
  
  private boolean[] positiveFlags;
  
  static final int MAX_SOUNDS = 10;

  /**
   * Logical screen size, after the 146 to 160 height change and the swap for rotated mode.
   */
  public int screenWidth;

  public int centerX;

  public int screenHeight;

  public int centerY;

  static final float NEAR_PLANE = 0.5F;

  public static final float PI = 3.1415927F;

  public boolean paused;

  public long pauseStartTime;

  /**
   * Bit in the draw methods' flags: intersect the current clip with the clip fields.
   */
  static final int CLIP_FLAG = 1;

  /**
   * Bit in the draw methods' flags: draw the image mirrored left to right, one column at a time.
   */
  static final int MIRROR_FLAG = 2;

  /**
   * When true the logical screen is the device screen turned a quarter: initCanvas swaps width and
   * height, and paint draws through rotatedSprite.
   */
  static boolean rotated = false;

  /**
   * Set once any player has been prefetched; drawMenu offers the sound line only then.
   */
  static boolean soundLoaded = false;

  public static final float RAD_TO_DEG = 57.295776F;

  public static final float DEG_TO_RAD = 0.017453292F;

  public boolean showMenu;

  /**
   * When true, drawMenu shows only the single pause line.
   */
  public boolean menuOff;

  /**
   * Set when the device reports a height of 146, which initCanvas then treats as 160.
   */
  static boolean smallScreen = false;

  /**
   * Null in any slot whose player gave no VolumeControl; startSound then plays without setting a
   * level.
   */
  VolumeControl[] volumeControls = new VolumeControl[MAX_SOUNDS];
  
  public World world;
  
  public Camera perspectiveCamera;

  /**
   * CRC-32 lookup table, built on the first updateCrc call. It is static, but crcReady belongs to
   * each instance, so every new canvas rebuilds it once.
   */
  private static long[] crcTable = new long[256];

  private boolean crcReady;

  /**
   * Drawn in green at the screen centre by drawDebug while non-null.
   */
  String debugMessage;
  
  public Graphics graphics;
  
  public Graphics3D graphics3D;

  public static final Transform SHARED_TRANSFORM = new Transform();
  
  Image2D[] images2D;

  Font largeFont;
  
  MainPRG mainGame;
  Mesh[] meshes;
  
  /**
   * Clears neither colour nor depth, so the second render pass draws over the first and is
   * depth-tested against it.
   */
  public Background overlayBackground;
  
  /**
   * Parallel camera, active only while render calls MainPRG.drawCameraPreview.
   */
  public Camera orthoCamera;
  
  /**
   * Off-screen image that all 2D drawing targets; paint copies it to the display.
   */
  public Image backBuffer;
  
  /**
   * One-frame sprite over the whole back buffer, turned by TRANS_ROT270 for rotated mode.
   */
  Sprite rotatedSprite;
  
  /**
   * Scene drawn in render's first pass; overlayGroup is drawn in the second.
   */
  public Group worldGroup;
  
  Random random;
  
  /**
   * Resource name of the packed file; fileNames, fileOffsets and fileSizes are parallel arrays
   * read from its header.
   */
  String resourcePath;

  int[] fileSizes;

  String[] fileNames;

  int[] fileOffsets;
  
  /**
   * Opened by openStore; the other record methods swallow the exception thrown while it is null.
   */
  RecordStore recordStore;

  Font smallFont;
  
  /**
   * Clears the colour buffer to black before render's first pass.
   */
  public Background clearBackground;
  
  public Group overlayGroup;

  /**
   * Four x,y pairs: the corners of a unit square.
   */
  public static short[] cornerOffsets = new short[] { 0, 0, 0, 1, 1, 0, 1, 1 };
  
  /**
   * Allocates the fixed-size slot arrays only. Screen size, graphics and mainGame are set later by
   * initCanvas.
   */
  public GameCanvas(MainPRG game) {
    this.players = new Player[MAX_SOUNDS];
    this.streams = new InputStream[MAX_SOUNDS];
    this.playingSound = 0;
    this.random = new Random();
    this.sineTable = new int[361];
    this.debugMessage = null;
    this.positiveFlags = new boolean[FLAG_COUNT];
    this.negativeFlags = new boolean[FLAG_COUNT];
    this.keyStates = new boolean[20];
    this.bobs = new Image[100];
    this.ownerClass = getClass();
    this.crcReady = false;
    this.meshes = new Mesh[400];
    this.images2D = new Image2D[50];
    this.clearBackground = null;
    this.overlayBackground = null;
    this.enabled = true;
    this.paused = false;
    this.menuOff = true;
    this.startTime = 0L;
    this.backBuffer = null;
    this.graphics = null;
  }
  
  /**
   * The negation of Integer.MIN_VALUE overflows back to itself, so that one input comes back
   * negative.
   */
  public int abs(int value) {
    if (value >= 0)
      return value;
    return -value;
  }
  
  /**
   * A second call while paused is ignored, so the first pause time is kept.
   */
  public void pause() {
    if (!this.paused) {
      this.paused = true;
      this.pauseStartTime = getElapsedTime();
    } 
  }
  
  /**
   * PNG-style CRC-32: starts with all bits set and flips all bits of the result; end is exclusive.
   */
  private long crc32(byte[] data, int start, int end) {
    return updateCrc(4294967295L, data, start, end) ^ 0xFFFFFFFFL;
  }
  
  /**
   * Centres the text on x, with its top at y moved down by MainPRG.textOffset.
   */
  public void drawCenteredText(int textId, int x, int y, String text) {
    this.graphics.drawString(text, x, y + MainPRG.textOffset, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Uses clipRect, which intersects with the current clip instead of replacing it; left 10 and
   * right 19 give a width of 10.
   */
  public void applyClip() {
    this.graphics.clipRect(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft + 1, this.clipBottom - this.clipTop + 1);
  }
  
  public void clearScreen() {
    this.graphics.setColor(0, 0, 0);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }
  
  /**
   * Result is in hundredths: sine(30) interpolates between 37 at 22 and 70 at 45, 37 + 33*8/23 =
   * 48. Callers must wrap angles, because 360 and negatives give 0.
   */
  public int sine(int angle) {
    if (angle < 360 && angle >= 0)
      return this.sineTable[angle]; 
    return 0;
  }
  
  /**
   * Keeps rising during a pause; resume shifts startTime so the pause time drops out.
   */
  public long getElapsedTime() {
    return System.currentTimeMillis() - this.startTime;
  }
  
  /**
   * Example: paused when elapsed was 5000, resumed when it reads 8000; startTime grows by 3000, so
   * elapsed reads 5000 again.
   */
  public void resume() {
    if (this.paused) {
      this.paused = false;
      this.startTime += getElapsedTime() - this.pauseStartTime;
    } 
  }
  
  /**
   * Leaves world empty and graphics3D null, so initScene must run again before render.
   */
  public void clearScene() {
    removeAllChildren(this.world);
    this.graphics3D = null;
    System.gc();
  }
  
  /**
   * Drawing calls need graphics, so none work again until initCanvas rebuilds the buffer.
   */
  public void releaseGraphics() {
    this.graphics = null;
    this.backBuffer = null;
    System.gc();
  }
  
  /**
   * Sets the colour back to black afterwards, so later drawing isn't green.
   */
  public void drawDebug() {
    if (this.debugMessage == null)
      return; 
    this.graphics.setColor(0, 255, 0);
    this.graphics.drawString(this.debugMessage, this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
    this.graphics.setColor(0, 0, 0);
  }

  private void drawMenu(Graphics screen) {
    int lineCount = 0;
    LanguageLoader textTable = MainPRG.textTable;
    String[] lines = MainPRG.helpLines;
    String pauseText = MainPRG.textTable.getLine(43);
    if (pauseText.equals("NULL") || this.menuOff) {
      if (pauseText.equals("NULL"))
        pauseText = "Pause - Press *"; 
      lines[0] = pauseText;
      MainPRG.helpLineCount = 1;
    }
    else {
      lines[lineCount++] = textTable.getLine(13);
      lines[lineCount++] = "* - " + textTable.getLine(42);
      lines[lineCount++] = "1 - " + textTable.getLine(5);

      if (soundLoaded)
        lines[lineCount++] = "2 - " + textTable.getLine(8) + " " + textTable.getLine(MainPRG.soundToggle ? 9 : 10); 
      lines[lineCount++] = "# - " + textTable.getLine(7);

      MainPRG.helpLineCount = lineCount;
    } 
    this.mainGame.drawPanel(screen); 
  }

  /**
   * Opens the resource only to test it and closes it straight away; a failed close still counts as
   * found.
   */
  public boolean resourceExists(String path) {
    InputStream inputStream = getClass().getResourceAsStream(path);
    if (inputStream == null)
      return false; 
    try {
      inputStream.close();
    } catch (IOException iOException) {}
    return true;
  }

  public void clearImage(int index) {
    this.bobs[index] = null;
  }
  
  /**
   * Always takes child 0, so the loop ends when the group is empty. Nested groups are emptied
   * before they are detached, which clears the whole subtree.
   */
  void removeAllChildren(Group group) {
    if (group == null)
      return; 
    while (group.getChildCount() != 0) {
      Node node = group.getChild(0);
      if (node instanceof Group)
        removeAllChildren((Group)node); 
      group.removeChild(node);
      node = null;
    } 
  }
  
  /**
   * Any exception is swallowed, and fields not yet cleared keep their values.
   */
  public void unloadSound(int slot) {
    if (this.players[slot] != null) {
      try {
        stopSound(slot);
        this.players[slot].deallocate();
        this.players[slot].close();
        this.players[slot] = null;
        this.streams[slot].close();
        this.streams[slot] = null;
        System.gc();
      } catch (Exception exception) {}
    } 
  }
  
  /**
   * Top-left anchored text at y plus MainPRG.textOffset.
   */
  public void drawLeftText(int textId, int x, int y, String text) {
    this.graphics.drawString(text, x, y + MainPRG.textOffset, ANCHOR_TOP_LEFT);
  }
  
  /**
   * Fills indices strictly between the two anchors by linear interpolation, with integer division
   * truncating toward zero. From 0 (0) to 22 (37), angle 11 gets 37*11/22 = 18.
   */
  private void interpolateSine(int from, int to) {
    int startValue = this.sineTable[from];
    int endValue = this.sineTable[to];

    int span = to - from;
    
    for (int angle = from + 1; angle < to; angle++)
      this.sineTable[angle] = startValue + (endValue - startValue) * (angle - from) / span; 
  }
  
  /**
   * Counts bytes by reading the whole stream, because a resource stream gives no length. An empty
   * resource gives 0. A missing resource makes the read throw, and that case returns -1.
   */
  public int getResourceSize(String path) {
    DataInputStream in = new DataInputStream(this.ownerClass.getResourceAsStream(path));
    int total = 0;
    byte[] buffer = new byte[4096];
    try {
      while (true) {
        int read = in.read(buffer);
        if (read > 0) {
          total += read;
          continue;
        } 
        in.close();
        in = null;
        return total;
      } 
    } catch (Exception exception) {
      try {
        in.close();
        in = null;
      } catch (Exception exception1) {}
      return -1;
    } 
  }
  
  /**
   * Builds the World with both cameras and both groups, all with rendering on. Which group is
   * drawn in which pass is chosen later by render.
   */
  public void initScene() {
    this.graphics3D = null;
    this.graphics3D = Graphics3D.getInstance();
    this.world = new World();
    this.perspectiveCamera = new Camera();
    this.orthoCamera = new Camera();
    this.world.addChild(this.perspectiveCamera);
    this.world.addChild(this.orthoCamera);
    // The float cast keeps the aspect ratio fractional; 240 by 320 gives 0.75, not 0.
    this.perspectiveCamera.setPerspective(FOV, (float)this.screenWidth / this.screenHeight, NEAR_PLANE, FAR_PLANE);
    // For a parallel camera the first value is the view volume's height in world units, so here 60
    // means 60 units, not degrees.
    this.orthoCamera.setParallel(FOV, (float)this.screenWidth / this.screenHeight, NEAR_PLANE, FAR_PLANE);
    this.clearBackground = new Background();
    this.clearBackground.setColorClearEnable(true);
    this.clearBackground.setColor(0);
    this.overlayBackground = new Background();
    this.overlayBackground.setColorClearEnable(false);
    this.overlayBackground.setDepthClearEnable(false);
    this.world.setBackground(this.clearBackground);
    this.world.setActiveCamera(this.perspectiveCamera);
    this.world.setAlphaFactor(1.0F);
    this.world.setPickingEnable(false);
    this.world.setRenderingEnable(true);
    this.worldGroup = new Group();
    this.overlayGroup = new Group();
    this.world.addChild(this.worldGroup);
    this.world.addChild(this.overlayGroup);
    this.worldGroup.setRenderingEnable(true);
    this.overlayGroup.setRenderingEnable(true);
  }

  /**
   * Builds a table of sine(angle) * 100 in whole degrees. Index 360 repeats index 0 only so that
   * the last segment can be interpolated.
   */
  public void initSineTable() {
    this.sineTable[0] = 0;
    this.sineTable[22] = 37;
    this.sineTable[45] = 70;
    this.sineTable[68] = 92;
    this.sineTable[90] = 100;
    this.sineTable[112] = 92;
    this.sineTable[135] = 70;
    this.sineTable[158] = 37;
    this.sineTable[180] = 0;
    this.sineTable[202] = -37;
    this.sineTable[225] = -70;
    this.sineTable[248] = -92;
    this.sineTable[270] = -100;
    this.sineTable[292] = -92;
    this.sineTable[315] = -70;
    this.sineTable[338] = -37;
    this.sineTable[360] = 0;
    // Each call fills the gap after one anchor; the anchors are 22 or 23 degrees apart, and their
    // values are sine times 100 rounded.
    interpolateSine(0, 22);
    interpolateSine(22, 45);
    interpolateSine(45, 68);
    interpolateSine(68, 90);
    interpolateSine(90, 112);
    interpolateSine(112, 135);
    interpolateSine(135, 158);
    interpolateSine(158, 180);
    interpolateSine(180, 202);
    interpolateSine(202, 225);
    interpolateSine(225, 248);
    interpolateSine(248, 270);
    interpolateSine(270, 292);
    interpolateSine(292, 315);
    interpolateSine(315, 338);
    interpolateSine(338, 360);
  }
  
  /**
   * The back buffer is made only when none exists, so a later call keeps the earlier buffer size.
   * graphics is always fetched again. With initClip false, the clip fields keep their previous
   * values.
   */
  public void initCanvas(boolean initClip, MainPRG game) {
    this.mainGame = game;
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();

    if(this.screenHeight == 146){
        this.screenHeight = 160;
        smallScreen = true;
    }
    if (rotated) {
      int width = this.screenWidth;
      this.screenWidth = this.screenHeight;
      this.screenHeight = width;
    } 
    this.centerX = this.screenWidth / 2;
    this.centerY = this.screenHeight / 2;
    System.out.println(this.screenWidth + ", " + this.screenHeight);
    if (this.backBuffer == null)
      this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight); 
    if (rotated) {
      // The frame size equals the whole buffer, so the sprite has a single frame.
      this.rotatedSprite = new Sprite(this.backBuffer, this.screenWidth, this.screenHeight);
      // The reference point is set for the rotation that TRANS_ROT270 applies, so the turned
      // image lands at the screen origin.
      this.rotatedSprite.setRefPixelPosition(0, this.screenWidth - 1);
      this.rotatedSprite.setTransform(Sprite.TRANS_ROT270);
    } 
    this.graphics = null;
    this.graphics = this.backBuffer.getGraphics();
    fillRectColor(0, 0, this.screenWidth, this.screenHeight, 0, 0, 0);
    this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
    this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.graphics.setFont(this.smallFont);
    if (!initClip)
      return; 
    this.clipLeft = 0;
    this.clipTop = 0;
    this.clipRight = this.screenWidth;
    this.clipBottom = this.screenHeight;
  }
  
  /**
   * Key 0 reads negativeFlags[0]; keys with magnitude 300 or more read as false.
   */
  public boolean getFlag(int key) {
    if (abs(key) >= FLAG_COUNT)
      return false; 
    if (key > 0)
      return this.positiveFlags[key]; 
    return this.negativeFlags[-key];
  }
  
  /**
   * Keys outside -299..299 are ignored without error.
   */
  public void setFlag(int key, boolean value) {
    if (abs(key) >= FLAG_COUNT)
      return; 
    if (key > 0) {
      this.positiveFlags[key] = value;
    } else {
      this.negativeFlags[-key] = value;
    } 
  }
  
  /**
   * Tries a plain resource first; only an IOException leads to the packed file. On any failure the
   * slot keeps its previous image.
   */
  public void loadBob(int index, String path) {
    try {
      this.bobs[index] = Image.createImage(path);
      System.out.println("LoadBob Successful: " + path);
    } catch (IOException iOException) {
      byte[] data = loadResourceBytes(path);
      if (data != null) {
        try {
          this.bobs[index] = Image.createImage(data, 0, data.length);
          System.out.println("LoadBob Successful From Res: " + path);
        } catch (Exception exception) {
          System.out.println("LoadBob Failed From Res: " + path);
        } 
      } else {
        System.out.println("LoadBob Failed From Res: " + path);
      } 
    } 
  }
  
  /**
   * The slot becomes null when loadPaletteImage fails.
   */
  void loadBobFromBytes(int index, String path, byte[] palette) {
    this.bobs[index] = loadPaletteImage(path, palette);
  }
  
  /**
   * Reads an image either from a plain resource or, when none exists at that path, from the packed
   * resource file. It then overwrites the colours in the PLTE chunk before decoding. It returns
   * null if reading or decoding fails, or if the image has no palette.
   */
  Image loadPaletteImage(String path, byte[] palette) {
    byte[] data;
    int length;
    // A path with no plain resource is read from the packed file; otherwise the size is counted
    // first, because readFully needs a sized array.
    if (!resourceExists(path)) {
      data = loadResourceBytes(path);
      if (data == null)
        return null; 
      length = data.length;
    } else {
      length = getResourceSize(path);
      if (length == -1)
        return null; 
      DataInputStream in = new DataInputStream(this.ownerClass.getResourceAsStream(path));
      data = new byte[length];
      try {
        in.readFully(data);
        in.close();
      } catch (Exception exception) {
        try {
          in.close();
        } catch (Exception exception1) {}
        System.out.println("Error Creating Image1");
        System.out.println(exception.getMessage());
        return null;
      } 
    } 
    // Find the PLTE chunk; the two bytes before it give the palette length
    int matched = 0;
    int paletteEntries = 0;
    int pos = 0;
    // At each position paletteEntries is recomputed from the two bytes before it, read big-endian.
    // Only the low half of the four-byte chunk length is used; bytes 0x00 0x30 give 48 / 3 = 16
    // entries. On a full match, the value in place comes from the bytes just before 'P'.
    while (pos < data.length && matched < 4) {
      matched = 0;
      if (pos > 1)
        paletteEntries = ((data[pos - 1] & 0xFF) + ((data[pos - 2] & 0xFF) << 8)) / 3; 
      if (data[pos] == 'P') {
        matched++;
        if (data[++pos] == 'L') {
          matched++;
          if (data[++pos] == 'T') {
            matched++;
            if (data[++pos] == 'E')
              matched++; 
          } 
        } 
      } 
      pos++;
    } 
    // After a full match pos is one past the 'E', which is the first palette byte.
    int paletteStart = pos;
    if (matched < 4) {
      System.out.println("Error, file " + path + " doesn't contain a palette!");
      return null;
    } else {
      // Copies RGB triples until either the given palette or the chunk's entries run out. With 16
      // entries and a 12-byte palette, only the first 4 colours change.
      for (int k = 0; k < palette.length && k / 3 < paletteEntries; k += 3) {
        data[pos] = palette[k];
        pos++;
        data[pos] = palette[k + 1];
        pos++;
        data[pos] = palette[k + 2];
        pos++;
      }
    }
    // Rewrite the chunk CRC over the chunk type and the new palette
    long crc = crc32(data, paletteStart - 4, paletteStart + paletteEntries * 3);
    pos = paletteStart + paletteEntries * 3;
    data[pos] = (byte)((crc & ~0xFFFFFFL) >> 24L);
    data[pos + 1] = (byte)((crc & 0xFF0000L) >> 16L);
    data[pos + 2] = (byte)((crc & 0xFF00L) >> 8L);
    data[pos + 3] = (byte)(crc & 0xFFL);
    Image image = null;
    try {
      image = Image.createImage(data, 0, length);
    } catch (Exception exception) {
      return null;
    } 
    data = null;
    System.gc();
    return image;
  }
  
  void loadImage2D(int index, String path) {
    try {
      // Takes the first root object the Loader returns and casts it to Image2D.
      this.images2D[index] = (Image2D)Loader.load(path)[0];
      System.out.println("LoadImage2D Successful: " + path);
    } catch (IOException iOException) {
      System.out.println("LoadImage2D Failed: " + path);
    } 
  }
  
  /**
   * Takes the first Mesh found in the file's World and detaches it from the World. It then gives
   * the mesh a fresh Appearance and an optional texture. If no World or Mesh is found, a message
   * is printed and nothing is added.
   */
  public void loadM3G(int index, String modelPath, String texturePath, Group parent, boolean additive) {
    World world = null;
    Object3D[] objects = null;
    try {
      objects = Loader.load(modelPath);
    } catch (IOException iOException) {
      System.out.println("ERROR loading m3g file " + modelPath);
      return;
    } 
    // If the file holds more than one World, the last one found is used.
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] instanceof World)
        world = (World)objects[i]; 
    } 
    if (world == null) {
      System.out.println("ERROR!!!! We haven't found a valid World node!!!"); 
      return;
    } 
    // findMesh detaches the mesh, since an M3G node can have only one parent and addChild refuses
    // a node that already has one.
    this.meshes[index] = findMesh(world);
    if (this.meshes[index] == null) {
      System.out.println("ERROR!!!! We haven't found a valid Mesh node!!!"); 
      return;
    } 
    // Only the translation is reset; rotation and scale from the file are kept.
    this.meshes[index].setTranslation(0.0F, 0.0F, 0.0F);
    try {
      if (parent != null)
        parent.addChild(this.meshes[index]); 
      this.meshes[index].setRenderingEnable(true);
      this.meshes[index].setPickingEnable(false);
      // Replaces the appearance of submesh 0 only.
      Appearance appearance = new Appearance();
      PolygonMode polygonMode = new PolygonMode();
      polygonMode.setPerspectiveCorrectionEnable(true);
      appearance.setPolygonMode(polygonMode);
      CompositingMode compositingMode = new CompositingMode();
      // REPLACE relies on the 0.5 alpha threshold for cut-outs.
      if (additive) {
        compositingMode.setBlending(CompositingMode.ALPHA_ADD);
      } else {
        compositingMode.setAlphaThreshold(0.5F);
        compositingMode.setBlending(CompositingMode.REPLACE);
      } 
      appearance.setCompositingMode(compositingMode);
      Image image = null;
      try {
        image = Image.createImage(texturePath);
      } catch (Exception exception) {}
      if (image != null) {
        Texture2D texture2D = new Texture2D(new Image2D(Image2D.RGBA, image));
        texture2D.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        texture2D.setBlending(Texture2D.FUNC_REPLACE);
        texture2D.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        appearance.setTexture(0, texture2D);
      } 
      this.meshes[index].setAppearance(0, appearance);
    } catch (Exception exception) {
      System.out.println("Add OBJ Failed");
      exception.printStackTrace();
    } 
    System.out.println("LoadM3G Successful: " + modelPath);
  }
  
  /**
   * Depth-first search in child order. It returns straight after the removal, so the shift in
   * child indices does no harm.
   */
  private Mesh findMesh(Group group) {
    Mesh mesh = null;
    int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++) {
      Node node = group.getChild(i);
      if (node instanceof Mesh) {
        mesh = (Mesh)node;
        group.removeChild(mesh);
        return mesh;
      } 
      if (node instanceof Group) {
        mesh = findMesh((Group)node);
        if (mesh != null)
          return mesh; 
      } 
    } 
    return null;
  }
  
  /**
   * Unloading first closes the old player and stream before the slot is filled again.
   */
  public void replaceSound(int slot, String path) {
    unloadSound(slot);
    loadSound(slot, path);
  }
  
  /**
   * Opens the resource twice, because the sniffing reads consume the first stream. The second
   * stream stays open for the player's life and is closed by unloadSound. Any other file is
   * treated as MIDI, and soundLoaded is set only after prefetch succeeds.
   */
  private void loadSound(int slot, String path) {
    String mimeType = "audio/midi";
    try {
      // AMR files start with "#!AMR"
      InputStream inputStream = this.ownerClass.getResourceAsStream(path.toLowerCase());
      inputStream.read();
      inputStream.read();
      if (inputStream.read() == 'A' && 
        inputStream.read() == 'M' && 
        inputStream.read() == 'R')
        mimeType = "audio/amr"; 
      inputStream.close();
      this.streams[slot] = this.ownerClass.getResourceAsStream(path.toLowerCase());
      try {
        this.players[slot] = Manager.createPlayer(this.streams[slot], mimeType);
        this.players[slot].realize();
      } catch (Exception exception) {
        this.streams[slot].close();
      }
      this.volumeControls[slot] = null;
      try {
        this.volumeControls[slot] = (VolumeControl)this.players[slot].getControl("VolumeControl");
      } catch (Exception exception) {}
      this.players[slot].prefetch();
      soundLoaded = true;
    } catch (Exception exception) {
      System.out.println("NoSound " + path + " " + exception.toString());
    } 
  }
  
  void playSound(int slot, int loopCount, int volume) {
    startSound(slot, loopCount, volume);
  }
  
  /**
   * Stops the current sound first, so only one slot plays at a time. A loop count of -1 repeats
   * forever, and the volume goes to VolumeControl on its 0 to 100 scale.
   */
  private boolean startSound(int slot, int loopCount, int volume) {
    if (this.players[slot] == null)
      return false; 
    stopSound(this.playingSound);
    try {
      if (this.volumeControls[slot] != null)
        this.volumeControls[slot].setLevel(volume); 
      this.players[slot].setLoopCount(loopCount);
      this.players[slot].start();
      this.playingSound = slot;
    } catch (Exception exception) {
      this.playingSound = 0;
      return false;
    } 
    return true;
  }
  
  /**
   * The clip is not reset here, so any clip left by earlier calls still applies. An empty slot
   * only prints a message.
   */
  public void drawBob(int index, int x, int y, int flags) {
    if ((flags & CLIP_FLAG) != 0)
      applyClip(); 
    try {
      this.graphics.drawImage(this.bobs[index], x, y, ANCHOR_TOP_LEFT);
    } catch (NullPointerException nullPointerException) {
      System.out.println("Error putting bob " + index);
    } 
  }
  
  /**
   * Each frame is {sourceX, sourceY, width, height} in the sheet. The sheet is shifted so that
   * rectangle lands at x,y, and setClip replaces the clip to show only it.
   */
  public void drawSprite(int index, int x, int y, int frame, short[][] frames, int flags) {
    short offsetX = frames[frame][0];
    short offsetY = frames[frame][1];
    short width = frames[frame][2];
    short height = frames[frame][3];
    if ((flags & MIRROR_FLAG) != 0) {
      // Mirrored: draw one pixel column at a time
      for (int column = 0; column < width; column++) {
        this.graphics.setClip(x + column, y, 1, height);
        if ((flags & CLIP_FLAG) != 0)
          applyClip(); 
        // Screen column x+c shows source column offsetX+width-1-c; with width 4, column 0 shows
        // offsetX+3, which mirrors the frame.
        this.graphics.drawImage(this.bobs[index], x - offsetX + (column * 2 - (width - 1)), y - offsetY, ANCHOR_TOP_LEFT);
      } 
    } else {
      this.graphics.setClip(x, y, width, height);
      if ((flags & CLIP_FLAG) != 0)
        applyClip(); 
      this.graphics.drawImage(this.bobs[index], x - offsetX, y - offsetY, ANCHOR_TOP_LEFT);
    } 
  }
  
  public void drawVerticalStrip(int index, int x, int y, int frame, int width, int flags) {
    // Frames sit side by side, each width pixels wide, so shifting the sheet left by width*frame
    // puts frame's left edge at x. The clip covers the full screen height.
    int sourceX = x - width * frame;
    if ((flags & MIRROR_FLAG) != 0) {
      for (int column = 0; column < width; column++) {
        this.graphics.setClip(x + column, 0, 1, this.screenHeight + 1);
        if ((flags & CLIP_FLAG) != 0)
          applyClip(); 
        // As in drawSprite, column x+c shows sheet column width*frame+width-1-c, mirroring the
        // frame.
        this.graphics.drawImage(this.bobs[index], sourceX + (column * 2 - (width - 1)), y, ANCHOR_TOP_LEFT);
      } 
    } else {
      this.graphics.setClip(x, 0, width, this.screenHeight + 1);
      if ((flags & CLIP_FLAG) != 0)
        applyClip(); 
      this.graphics.drawImage(this.bobs[index], sourceX, y, ANCHOR_TOP_LEFT);
    } 
  }
  
  public void fillRectColor(int x, int y, int width, int height, int red, int green, int blue) {
    this.graphics.setColor(red, green, blue);
    this.graphics.fillRect(x, y, width, height);
  }
  
  public void fillRectGray(int x, int y, int width, int height, int gray) {
    fillRectColor(x, y, width, height, gray, gray, gray);
  }
  
  /**
   * The negation of Integer.MIN_VALUE stays negative, so the remainder is made positive too.
   * bound must be non-zero.
   */
  public int randomInt(int bound) {
    int value = this.random.nextInt();
    if (value < 0)
      value = -value; 
    // Java's % keeps the sign of the dividend, so a negative bound still gives 0 to |bound|-1;
    // bound 6 gives 0 to 5.
    return abs(value % bound);
  }
  
  /**
   * Drops any directory part and matches the bare name exactly; with duplicate names the last
   * entry wins. A name not in the table gives null, while a read error still returns the array
   * with whatever was read. loadFileTable must have run first.
   */
  public byte[] loadResourceBytes(String path) {
    int fileIndex = -1;
    int nameStart = 0;
    for (int i = 0; i < path.length(); i++) {
      if (path.charAt(i) == '/')
        nameStart = i + 1; 
    } 
    String name = path.substring(nameStart);
    for (int i = 0; i < this.fileNames.length; i++) {
      if (this.fileNames[i].equals(name))
        fileIndex = i; 
    } 
    if (fileIndex < 0)
      return null; 
    byte[] data = new byte[this.fileSizes[fileIndex]];
    DataInputStream in = new DataInputStream(this.ownerClass.getResourceAsStream(this.resourcePath));
    int offset = 0;
    int remaining = data.length;
    int read = 0;
    try {
      in.skip(this.fileOffsets[fileIndex]);
      // Reads until one read call returns exactly the bytes still needed.
      while ((read = in.read(data, offset, remaining)) != remaining) {
        remaining -= read;
        offset += read;
      } 
      in.close();
    } catch (Exception exception) {
      try {
        in.close();
      } catch (Exception exception1) {}
    } 
    return data;
  }
  
  /**
   * Also clears keyStates, so every held key reads as released.
   */
  public void clearFlags() {
    for (int i = 0; i < this.keyStates.length; i++)
      this.keyStates[i] = false; 
    for (int i = 0; i < this.positiveFlags.length; i++)
      this.positiveFlags[i] = false; 
    for (int i = 0; i < this.negativeFlags.length; i++)
      this.negativeFlags[i] = false; 
  }
  
  /**
   * Pass one draws worldGroup after a black clear. Pass two draws overlayGroup over it without
   * clearing. With the target still bound, MainPRG.drawCameraPreview then runs under the parallel
   * camera. The perspective camera is restored before the target is released, which must follow
   * every bindTarget.
   */
  public void render(Graphics target) {
    this.graphics3D.bindTarget(target);
    this.world.setBackground(this.clearBackground);
    this.worldGroup.setRenderingEnable(true);
    this.overlayGroup.setRenderingEnable(false);
    this.graphics3D.render(this.world);
    this.world.setBackground(this.overlayBackground);
    this.worldGroup.setRenderingEnable(false);
    this.overlayGroup.setRenderingEnable(true);
    this.graphics3D.render(this.world);
    this.world.setActiveCamera(this.orthoCamera);
    this.overlayGroup.setRenderingEnable(false);
    this.mainGame.drawCameraPreview();
    this.world.setActiveCamera(this.perspectiveCamera);
    this.graphics3D.releaseTarget();
  }
  
  public void resetClip() {
    // One pixel past each edge, which the drawing surface bounds anyway.
    this.graphics.setClip(0, 0, this.screenWidth + 1, this.screenHeight + 1);
  }
  
  public void setGray(int gray) {
    this.graphics.setColor(gray, gray, gray);
  }
  
  /**
   * Opens the file twice. The first pass reads only the first entry's offset, at byte 32, because
   * the data starts where the table ends; an offset of 400 means 10 entries. The second pass reads
   * each entry as 32 name bytes and then two big-endian ints.
   */
  public void loadFileTable(String path) {
    byte[] nameBytes = new byte[32];
    this.resourcePath = path;
    DataInputStream in = new DataInputStream(this.ownerClass.getResourceAsStream(this.resourcePath));
    if (in == null)
      return; 
    try {
      // Entries are 40 bytes: a space-padded 32-byte name, an offset and a size.
      // The first entry's offset ends the table, so it gives the entry count.
      in.skip(32L);
      int count = in.readInt() / 40;
      in.close();
      this.fileNames = new String[count];
      this.fileOffsets = new int[count];
      this.fileSizes = new int[count];
      in = new DataInputStream(this.ownerClass.getResourceAsStream(this.resourcePath));
      for (int entry = 0; entry < count; entry++) {
        int offset = 0;
        int remaining = 32;
        int read;
        // Loops until one read call returns all the name bytes still missing.
        while ((read = in.read(nameBytes, offset, remaining)) != remaining) {
          remaining -= read;
          offset += read;
        } 
        int nameLength = 32;
        // Trims trailing spaces only. The scan stops at the first other byte, so spaces
        // inside a name are kept and a name of all spaces becomes empty.
        for (int i = nameBytes.length - 1; i >= 0; i--) {
          if (nameBytes[i] == ' ') {
            nameLength = i;
          } else {
            i = -1;
          } 
        } 
        this.fileNames[entry] = new String(nameBytes, 0, nameLength);
        this.fileOffsets[entry] = in.readInt();
        this.fileSizes[entry] = in.readInt();
      } 
      in.close();
    } catch (Exception exception) {
      try {
        System.out.println("Error resource file!");
        in.close();
      } catch (Exception exception1) {}
    } 
  }
  
  public float sign(float value) {
    if (value > 0.0F)
      return 1.0F; 
    if (value < 0.0F)
      return -1.0F; 
    return 0.0F;
  }
  
  /**
   * Reads the table 90 degrees ahead, wrapping at 360. Angle 0 reads index 90 (100), and angle
   * 300 reads index 30. Angles outside 0..359 give 0.
   */
  public int cosine(int angle) {
    if (angle < 360 && angle >= 0) {
      angle += 90;
      if (angle >= 360)
        angle -= 360; 
      return this.sineTable[angle];
    } 
    return 0;
  }
  
  /**
   * Returns the flag and clears it, so a key press is seen once. Key 0 is never read or cleared.
   */
  public boolean consumeFlag(int key) {
    if (key == 0)
      return false; 
    boolean value = getFlag(key);
    setFlag(key, false);
    return value;
  }
  
  void stopSound(int slot) {
    stopPlayer(slot);
  }
  
  /**
   * realize() after stop() keeps the player reusable for the next start().
   */
  private void stopPlayer(int slot) {
    // Clears playingSound only when this slot is the current one.
    if (this.players[slot] != null) {
      if (this.playingSound == slot)
        this.playingSound = 0; 
      try {
        if (this.players[slot].getState() == Player.STARTED) {
          this.players[slot].stop();
          this.players[slot].realize();
        } 
      } catch (MediaException mediaException) {}
    } 
  }
  
  /**
   * Appends a new record on each call, using the platform's default encoding.
   */
  public void saveRecord(String name, String value) {
    byte[] bytes = value.getBytes();
    try {
      this.recordStore.addRecord(bytes, 0, bytes.length);
    } catch (Exception exception) {}
  }
  
  public void closeStore(String name) {
    try {
      this.recordStore.closeRecordStore();
    } catch (Exception exception) {}
  }
  
  /**
   * Returns -1 when the store isn't open or the count fails.
   */
  public int getRecordCount() {
    int count = -1;
    try {
      count = this.recordStore.getNumRecords();
    } catch (Exception exception) {}
    return count;
  }
  
  /**
   * Creates the store when it doesn't exist yet.
   */
  public boolean openStore(String name) {
    try {
      this.recordStore = RecordStore.openRecordStore(name, true);
    } catch (Exception exception) {
      return false;
    } 
    return true;
  }
  
  /**
   * Reads the record with ID one below getNextRecordID, which is the newest one added. Each byte
   * becomes one char without decoding. Any error, including a deleted newest record, gives "".
   */
  public String readLastRecord(int index) {
    String text = "";
    try {
      byte[] record = this.recordStore.getRecord(this.recordStore.getNextRecordID() - 1);
      for (int i = 0; i < record.length; i++)
        text = text + (char)record[i]; 
    } catch (Exception exception) {}
    return text;
  }
  
  /**
   * Sets the back-buffer clip to the region, then waits until paint has copied the frame. For
   * rotated mode the axes are swapped and the clip is reset afterwards; in upright mode the region
   * clip stays on graphics.
   */
  public void repaintRegion(int left, int top, int right, int bottom) {
    repaintPending = true;
    if (rotated) {
      if (this.graphics != null)
        this.graphics.setClip(top, left, bottom - top + 1, right - left + 1); 
      repaint(top, left, bottom, right);
    } else {
      if (this.graphics != null)
        this.graphics.setClip(left, top, right - left + 1, bottom - top + 1); 
      repaint(left, top, right, bottom);
    } 
    serviceRepaints();
    // Wait until paint() has copied the back buffer
    while (repaintPending);
    if (rotated)
      resetClip(); 
  }

  /**
   * The first half interval is chosen by the sign of value, then 8 bisection steps follow. cos
   * falls on 0..pi, so a value above cos(angle) means angle is too large. The error is at most
   * (pi/2)/256, about 0.006 radians.
   */
  public float acos(float value) {
    float angle = 1.5707964F;
    if (value == 0.0F)
      return angle; 
    if (value > 0.9999F)
      return 0.0F; 
    if (value < -0.9999F)
      return PI; 
    float high;
    float low;
    if (value < 0.0F) {
      high = PI;
      low = 1.5707964F;
    } else {
      high = 1.5707964F;
      low = 0.0F;
    } 
    // Bisection search
    for (int i = 0; i < 8; i++) {
      angle = (high + low) / 2.0F;
      if (value > Math.cos(angle)) {
        high = angle;
      } else {
        low = angle;
      } 
    } 
    return angle;
  }

  /**
   * For values at or near ±1 it returns ±pi/2.
   */
  public float asin(float value) {
    float angle = 0.0F;
    if (value == 0.0F)
      return angle; 
    if (value > 0.9999F)
      return 1.5707964F; 
    if (value < -0.9999F)
      return -1.5707964F; 
    float high;
    float low;
    if (value < 0.0F) {
      high = 0.0F;
      low = -1.5707964F;
    } else {
      high = 1.5707964F;
      low = 0.0F;
    } 
    // sin rises on -pi/2..pi/2, so a value below sin(angle) means angle is too large.
    for (int i = 0; i < 8; i++) {
      angle = (high + low) / 2.0F;
      if (value < Math.sin(angle)) {
        high = angle;
      } else {
        low = angle;
      } 
    } 
    return angle;
  }

  /**
   * Values within 0.001 of zero give 0 when positive and pi when negative.
   */
  public float atan(float value) {
    // Results lie in 0..pi, not -pi/2..pi/2: negative values are searched in (pi/2, pi), where tan
    // is negative. Magnitudes of 100000 or more give pi/2.
    float angle = 1.5707964F;
    if (Math.abs(value) >= 100000.0F)
      return angle; 
    if (value > 0.0F && value < 0.001F)
      return 0.0F; 
    if (value < 0.0F && value > -0.001F)
      return PI; 
    float high;
    float low;
    if (value < 0.0F) {
      high = PI;
      low = 1.5707964F;
    } else {
      high = 1.5707964F;
      low = 0.0F;
    } 
    // tan rises within each half, so a value below tan(angle) means angle is too large.
    for (int i = 0; i < 8; i++) {
      angle = (high + low) / 2.0F;
      if (value < Math.tan(angle)) {
        high = angle;
      } else {
        low = angle;
      } 
    } 
    return angle;
  }
  
  /**
   * The game time stops while the canvas is hidden; showNotify does not resume it.
   */
  protected void hideNotify() {
    System.out.println("hideNotify");
    pause();
  }
  
  /**
   * keyStates is indexed by game action and the flags by raw key code, so negative device codes go
   * into negativeFlags. Exceptions are swallowed here; in keyReleased they propagate.
   */
  protected void keyPressed(int keyCode) {
    try {
      this.keyStates[getGameAction(keyCode)] = true;
      setFlag(keyCode, true);
    } catch (Exception exception) {}
  }
  
  protected void keyReleased(int keyCode) {
    this.keyStates[getGameAction(keyCode)] = false;
    setFlag(keyCode, false);
  }
  
  /**
   * Standard CRC-32 table for the reflected polynomial 0xEDB88320, one 8-bit step per entry.
   */
  private void initCrcTable() {
    for (int i = 0; i < 256; i++) {
      long value = i;
      for (int bit = 0; bit < 8; bit++) {
        if ((value & 0x1L) != 0L) {
          value = 0xEDB88320L ^ value >> 1L;
        } else {
          value >>= 1L;
        } 
      } 
      crcTable[i] = value;
    } 
    this.crcReady = true;
  }
  
  public int max(int first, int second) {
    if (first > second)
      return first; 
    return second;
  }
  
  public int min(int first, int second) {
    if (first < second)
      return first; 
    return second;
  }
  
  /**
   * Copies the back buffer only when repaintRegion asked for it, so system repaints draw just the
   * menu. In rotated mode the clip uses device size, and setImage refreshes the sprite from the
   * current buffer. The pause menu is drawn straight onto the screen afterwards.
   */
  protected void paint(Graphics screen) {
    if (repaintPending) {
      if (this.graphics != null)
        if (rotated) {
          screen.setClip(0, 0, this.screenHeight, this.screenWidth);
          this.rotatedSprite.setImage(this.backBuffer, this.screenWidth, this.screenHeight);
          this.rotatedSprite.paint(screen);
        } else {
          screen.drawImage(this.backBuffer, 0, 0, ANCHOR_TOP_LEFT);
        }  
      repaintPending = false;
    } 
    if (this.paused && this.showMenu)
      drawMenu(screen); 
  }
  
  protected void showNotify() {
    System.out.println("showNotify");
  }

  /**
   * Processes bytes start to end-1 from the given running value, building the table on first use.
   * The byte is masked after the XOR, so the index stays in 0..255.
   */
  private long updateCrc(long crc, byte[] data, int start, int end) {
    long value = crc;
    if (!this.crcReady)
      initCrcTable(); 
    for (int i = start; i < end; i++)
      value = crcTable[(int)((value ^ data[i]) & 0xFFL)] ^ value >> 8L; 
    return value;
  }
}
