/*
 * Runs the game as a MIDlet: startApp builds one GameCanvas, loads the images, van model, tile map
 * and stored sound choice, then starts a thread whose run loop drives everything. Each frame reads
 * the key flags, handles the pause menu, and moves the player against the map unless paused. It
 * then places the van mesh at the player's position and draws the 3D scene, tiles and player
 * sprite before copying the frame to the screen. The canvas holds the shared key, pause and
 * drawing state. The static help lines are filled when the canvas paints its menu and are drawn by
 * drawPanel.
 */
package LandaVan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import LandaVan.settings.Settings;

public class MainPRG extends MIDlet implements Runnable {

  public static LanguageLoader textTable;

  /**
   * Only the first helpLineCount entries are in use.
   */
  public static String[] helpLines = new String[5];

  public static int helpLineCount;

  public static int textOffset;

  /**
   * Replaced by the stored choice in startApp; being static, it outlives one MIDlet instance in
   * the same JVM.
   */
  public static boolean soundToggle = Settings.SOUND_ON;

  static final String STORE_NAME = "LandaVan";

  static final String MUSIC = "/music.mid";

  static final int FRAME_TIME = 50;

  static final int TILES_BOB = 0;

  static final int PLAYER_BOB = 1;

  static final int PLAYER_SIZE = 40;

  static final float START_X = 85.0F;

  static final float START_Y = 85.0F;

  static final short[][] PLAYER_FRAMES = new short[][] { { 0, 0, PLAYER_SIZE, PLAYER_SIZE } };

  GameCanvas canvas;

  Thread frameThread;

  /**
   * Written by destroyApp and read by the frame thread; volatile so the loop sees the change.
   */
  volatile boolean running;

  TileMap map;

  Entity player;

  protected void startApp() {
    if (this.canvas != null) {
      // Back from pauseApp: the game stays paused with its menu
      Display.getDisplay(this).setCurrent(this.canvas);
      return;
    } 
    this.canvas = new GameCanvas(this);
    this.canvas.setFullScreenMode(true);
    Display.getDisplay(this).setCurrent(this.canvas);
    this.canvas.initCanvas(true, this);
    this.canvas.initSineTable();
    textTable = new LanguageLoader(this.canvas);
    this.canvas.initScene();
    this.canvas.loadFileTable("/res.bin");
    this.canvas.loadBob(TILES_BOB, "/tiles.png");
    this.canvas.loadBob(PLAYER_BOB, "/player.png");
    this.canvas.loadM3G(0, "/van.m3g", "/van.png", this.canvas.worldGroup, false);
    this.map = new TileMap(this.canvas, 0, 0, 0, 0);
    this.map.loadMap("/level01.map", 1, 0);
    // The stored choice counts only when the store opens and already holds a record; otherwise the
    // default stays.
    if (this.canvas.openStore(STORE_NAME) && this.canvas.getRecordCount() > 0)
      soundToggle = this.canvas.readLastRecord(0).equals("1"); 
    this.canvas.replaceSound(0, MUSIC);
    if (soundToggle)
      this.canvas.playSound(0, -1, 100); 
    this.canvas.menuOff = false;
    this.canvas.showMenu = true;
    this.canvas.startTime = System.currentTimeMillis();
    this.player = new Entity(0L);
    restart();
    this.running = true;
    this.frameThread = new Thread(this);
    this.frameThread.start();
  }

  protected void pauseApp() {
    this.canvas.pause();
  }

  protected void destroyApp(boolean unconditional) {
    this.running = false;
    this.canvas.unloadSound(0);
    this.canvas.closeStore(STORE_NAME);
  }

  public void run() {
    while (this.running) {
      long frameStart = System.currentTimeMillis();
      // Every key is read each frame, so a press while playing does not act later in the menu
      boolean pauseKey = this.canvas.consumeFlag(Canvas.KEY_STAR) | this.canvas.consumeFlag(Settings.LEFT_SOFT_KEY);
      boolean restartKey = this.canvas.consumeFlag(Canvas.KEY_NUM1);
      boolean soundKey = this.canvas.consumeFlag(Canvas.KEY_NUM2);
      boolean exitKey = this.canvas.consumeFlag(Canvas.KEY_POUND) | this.canvas.consumeFlag(Settings.RIGHT_SOFT_KEY);
      // A pause press wins for that frame, and any menu key read with it is dropped.
      if (pauseKey) {
        if (this.canvas.paused) {
          this.canvas.resume();
        } else {
          this.canvas.pause();
        } 
      } else if (this.canvas.paused) {
        if (exitKey) {
          destroyApp(true);
          notifyDestroyed();
          return;
        } 
        if (restartKey) {
          this.canvas.resume();
          restart();
        } 
        if (soundKey) {
          soundToggle = !soundToggle;
          if (soundToggle) {
            this.canvas.playSound(0, -1, 100);
          } else {
            this.canvas.stopSound(0);
          } 
          this.canvas.saveRecord("sound", soundToggle ? "1" : "0");
        } 
      } 
      if (!this.canvas.paused)
        movePlayer(); 
      // Map x becomes world x and map y becomes world z, every frame, even while paused.
      this.canvas.meshes[0].setTranslation(this.player.x, 0.0F, this.player.y);
      this.canvas.clearScreen();
      this.canvas.render(this.canvas.graphics);
      drawMap();
      this.canvas.repaintRegion(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
      // A frame that took 20 ms sleeps 30; one that took 60 ms gives a negative wait, and the next
      // frame starts at once.
      long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);
      if (wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (InterruptedException interruptedException) {}
      } 
    } 
  }

  /**
   * The player back on its start tile, standing.
   */
  void restart() {
    // Velocity is zero and the origin time is now, so updatePosition measures from here.
    this.player.set(0, START_X, START_Y, 0.0F, 0.0F, 0, 0, 0, this.canvas.getElapsedTime());
  }

  /**
   * The arrows give about a tile a second; a step that puts a corner on a wall is taken back.
   */
  void movePlayer() {
    long time = this.canvas.getElapsedTime();
    float velX = 0.0F;
    float velY = 0.0F;
    // Left wins over right and up over down; the speed is TILE_SIZE pixels per second of elapsed
    // time.
    if (this.canvas.keyStates[Canvas.LEFT]) {
      velX = -TileMap.TILE_SIZE;
    } else if (this.canvas.keyStates[Canvas.RIGHT]) {
      velX = TileMap.TILE_SIZE;
    } 
    if (this.canvas.keyStates[Canvas.UP]) {
      velY = -TileMap.TILE_SIZE;
    } else if (this.canvas.keyStates[Canvas.DOWN]) {
      velY = TileMap.TILE_SIZE;
    } 
    // Taken before any update, so a step into a wall can be undone, including the step at a change
    // of velocity.
    float lastX = this.player.x;
    float lastY = this.player.y;
    // updatePosition works from the origin, so the old velocity is first applied up to now and the
    // origin is moved here. Without this, the new velocity would count for all the time since the
    // old origin.
    if (velX != this.player.velX || velY != this.player.velY) {
      // Goes on from where it stands
      this.player.updatePosition(time);
      this.player.restartAt(time, 0);
      this.player.velX = velX;
      this.player.velY = velY;
    } 
    this.player.updatePosition(time);
    // The four corner offset pairs are scaled by PLAYER_SIZE - 1. Any non-zero tile blocks,
    // including -1 off the map.
    for (int i = 0; i < 8; i += 2) {
      if (this.map.getTile(this.player.x + GameCanvas.cornerOffsets[i] * (PLAYER_SIZE - 1), this.player.y + GameCanvas.cornerOffsets[i + 1] * (PLAYER_SIZE - 1), 0) != 0) {
        this.player.x = lastX;
        this.player.y = lastY;
        this.player.velX = 0.0F;
        this.player.velY = 0.0F;
        this.player.restartAt(time, 0);
        return;
      } 
    } 
  }

  /**
   * The tiles in view and the player, the view centred on the player.
   */
  void drawMap() {
    int viewX = (int)this.player.x + PLAYER_SIZE / 2 - this.canvas.centerX;
    int viewY = (int)this.player.y + PLAYER_SIZE / 2 - this.canvas.centerY;
    int size = (int)TileMap.TILE_SIZE;
    // viewX - viewX % size rounds towards zero, so for a negative view it lands right of viewX;
    // the extra -size covers that. viewX = -30 with size 70 gives 0 - 70 = -70, the tile holding
    // -30.
    for (int x = viewX - viewX % size - size; x < viewX + this.canvas.screenWidth; x += size) {
      for (int y = viewY - viewY % size - size; y < viewY + this.canvas.screenHeight; y += size) {
        int tile = this.map.getTile(x, y, 0);
        if (tile >= 0)
          this.canvas.drawVerticalStrip(TILES_BOB, x - viewX, y - viewY, tile, size, 0); 
      } 
    } 
    this.canvas.drawSprite(PLAYER_BOB, (int)this.player.x - viewX, (int)this.player.y - viewY, 0, PLAYER_FRAMES, 0);
    this.canvas.resetClip();
  }

  /**
   * A filled box behind the help lines, one under another, centred on the screen.
   */
  public void drawPanel(Graphics screen) {
    Font font = screen.getFont();
    int lineHeight = font.getHeight();
    int width = 0;
    for (int i = 0; i < helpLineCount; i++)
      width = this.canvas.max(width, font.stringWidth(helpLines[i])); 
    // Centres the lines vertically; the box adds 4 pixels on each side, so with no lines it is an
    // 8 by 8 square.
    int top = this.canvas.centerY - lineHeight * helpLineCount / 2;
    screen.setColor(0, 0, 96);
    screen.fillRect(this.canvas.centerX - width / 2 - 4, top - 4, width + 8, lineHeight * helpLineCount + 8);
    screen.setColor(255, 255, 255);
    for (int i = 0; i < helpLineCount; i++)
      screen.drawString(helpLines[i], this.canvas.centerX, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER); 
  }

  /**
   * The ortho-camera pass of render(): the world group drawn through the ortho camera.
   */
  public void drawCameraPreview() {
    this.canvas.worldGroup.setRenderingEnable(true);
    this.canvas.graphics3D.render(this.canvas.world);
    // Left off outside this call, so the group shows only in renders made while it is enabled.
    this.canvas.worldGroup.setRenderingEnable(false);
  }
}
