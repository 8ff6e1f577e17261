package LandaVan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import LandaVan.settings.Settings;

public class MainPRG extends MIDlet implements Runnable {

  public static LanguageLoader textTable;

  public static String[] helpLines = new String[5];

  public static int helpLineCount;

  public static int textOffset;

  public static boolean soundToggle = Settings.SOUND_ON;

  static final String STORE_NAME = "LandaVan";

  static final String MUSIC = "/music.mid";

  static final int FRAME_TIME = 50;

  GameCanvas canvas;

  Thread frameThread;

  boolean running;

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
    if (this.canvas.openStore(STORE_NAME) && this.canvas.getRecordCount() > 0)
      soundToggle = this.canvas.readLastRecord(0).equals("1"); 
    this.canvas.replaceSound(0, MUSIC);
    if (soundToggle)
      this.canvas.playSound(0, -1, 100); 
    this.canvas.menuOff = false;
    this.canvas.showMenu = true;
    this.canvas.startTime = System.currentTimeMillis();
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
      boolean pauseKey = this.canvas.consumeFlag(Canvas.KEY_STAR) | this.canvas.consumeFlag(Settings.CODE_MINUS_SIX);
      boolean soundKey = this.canvas.consumeFlag(Canvas.KEY_NUM2);
      boolean exitKey = this.canvas.consumeFlag(Canvas.KEY_POUND) | this.canvas.consumeFlag(Settings.CODE_MINUS_SEVEN);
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
      this.canvas.clearScreen();
      this.canvas.render(this.canvas.graphics);
      this.canvas.repaintRegion(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
      long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);
      if (wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (InterruptedException interruptedException) {}
      } 
    } 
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
    this.canvas.worldGroup.setRenderingEnable(false);
  }
}
