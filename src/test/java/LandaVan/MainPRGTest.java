/*
 * Runs the whole game in MicroEmulator's headless host inside the test JVM and checks it through
 * the real frame loop. Each test starts a fresh MIDlet with an empty record store and the default
 * sound setting. It sends key events to the canvas, waits for frames, and reads back player state,
 * menu lines, sound player state and pixels of the host's display. A key press relies on the loop
 * consuming its flag, so press waits for that before releasing. exitGame leaves through the menu
 * unless a test has already stopped the game.
 */
package LandaVan;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import LandaVan.settings.Settings;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, in this JVM, and drives it by its keys.
 */
public class MainPRGTest {

  MainPRG game;

  GameCanvas canvas;

  static MainPRG start() throws Exception {
    // The file-based record store is the one startGame deletes before each test.
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "LandaVan.MainPRG" });
    // Polls for up to 100 × 50 ms = 5 s; running is set just before the frame thread starts.
    for (int i = 0; i < 100; i++) {
      if (MIDletBridge.getCurrentMIDlet() instanceof MainPRG && ((MainPRG)MIDletBridge.getCurrentMIDlet()).running)
        return (MainPRG)MIDletBridge.getCurrentMIDlet();
      Thread.sleep(50);
    }
    throw new AssertionError("MainPRG did not start");
  }

  @Before
  public void startGame() throws Exception {
    // Together with the next line, makes each start see no saved choice, even though the static
    // survives between tests.
    new File(System.getProperty("user.home"), ".microemulator/suite-null/" + MainPRG.STORE_NAME + ".rs").delete();
    MainPRG.soundToggle = Settings.SOUND_ON;
    this.game = start();
    this.canvas = this.game.canvas;
    frames();
  }

  @After
  public void exitGame() throws Exception {
    if (!this.game.running)
      return;
    // # acts only in the menu, so the game is paused first.
    if (!this.canvas.paused)
      press(Canvas.KEY_STAR);
    press(Canvas.KEY_POUND);
  }

  /** Lets the frame loop run a few frames. */
  static void frames() throws InterruptedException {
    Thread.sleep(4 * MainPRG.FRAME_TIME);
  }

  /** Holds a key until the frame loop has read it (at most a second), then a few frames more. */
  void press(int keyCode) throws InterruptedException {
    this.canvas.keyPressed(keyCode);
    // The flag stays set until run() consumes it.
    for (int i = 0; i < 100 && this.canvas.getFlag(keyCode); i++)
      Thread.sleep(10);
    frames();
    this.canvas.keyReleased(keyCode);
  }

  static int screenPixel(int x, int y) {
    int[] pixel = new int[1];
    // Reads the host's display, so it sees only what a repaint has copied there.
    DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixel, 0, 1, x, y, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  @Test
  public void startShowsTheGameFullScreenAndFramesReachTheScreen() throws Exception {
    assertSame(this.canvas, Display.getDisplay(this.game).getCurrent());
    assertEquals(this.canvas.getWidth(), this.canvas.screenWidth);
    assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), this.canvas.screenHeight);
    assertEquals(this.canvas.screenWidth, this.canvas.backBuffer.getWidth());
    // the host's screen starts white: the frame loop cleared the back buffer and copied it there
    assertEquals(0, screenPixel(1, 1));
  }

  @Test
  public void arrowsMoveThePlayerByElapsedTimeUntilAWall() throws Exception {
    int right = this.canvas.getKeyCode(Canvas.RIGHT);
    long from = this.canvas.getElapsedTime();
    this.canvas.keyPressed(right);
    Thread.sleep(1000);
    this.canvas.keyReleased(right);
    long held = this.canvas.getElapsedTime() - from;
    frames();
    float moved = this.game.player.x - MainPRG.START_X;
    // A 1000 ms hold expects TILE_SIZE pixels of movement, within 15 for frames that ran before or
    // after the key was seen.
    assertTrue("moved " + moved + " in " + held + " ms", Math.abs(moved - held * TileMap.TILE_SIZE / 1000) < 15);
    assertEquals(MainPRG.START_Y, this.game.player.y, 0.0F);
    float[] mesh = new float[3];
    this.canvas.meshes[0].getTranslation(mesh);
    assertEquals(this.game.player.x, mesh[0], 0.0F);
    // the view follows the player, drawn at the centre of the screen
    assertEquals(0xE0C020, screenPixel(this.canvas.centerX, this.canvas.centerY));

    // the border wall is one tile up
    int up = this.canvas.getKeyCode(Canvas.UP);
    this.canvas.keyPressed(up);
    Thread.sleep(1000);
    this.canvas.keyReleased(up);
    frames();
    // Within 4 pixels, because the last step into the wall is taken back.
    assertEquals(TileMap.TILE_SIZE, this.game.player.y, 4.0F);
    assertEquals(0, this.game.map.getTile(this.game.player.x, this.game.player.y, 0));
    // let go while the last step went into the wall: that step is taken back too
    press(Canvas.KEY_STAR);
    // While paused, the frame loop leaves the player alone. The origin is 50 ms back at TILE_SIZE
    // + 1 moving up, so the update at the change of velocity lands at TILE_SIZE + 1 -
    // TILE_SIZE/20, in the wall row, and must be undone.
    this.game.player.set(0, this.game.player.x, TileMap.TILE_SIZE + 1, 0.0F, -TileMap.TILE_SIZE, 0, 0, 0, this.canvas.getElapsedTime() - 50);
    this.game.movePlayer();
    assertEquals(TileMap.TILE_SIZE + 1, this.game.player.y, 0.0F);
  }

  @Test
  public void restartInTheMenuPutsThePlayerBackAtItsStart() throws Exception {
    press(this.canvas.getKeyCode(Canvas.DOWN));
    assertTrue(this.game.player.y > MainPRG.START_Y);
    press(Canvas.KEY_NUM1);
    // While playing, 1 is consumed and ignored.
    assertTrue("1 only restarts from the menu", this.game.player.y > MainPRG.START_Y);
    press(Canvas.KEY_STAR);
    assertEquals("1 - Restart", MainPRG.helpLines[2]);
    press(Canvas.KEY_NUM1);
    assertFalse(this.canvas.paused);
    assertEquals(MainPRG.START_X, this.game.player.x, 0.0F);
    assertEquals(MainPRG.START_Y, this.game.player.y, 0.0F);
  }

  @Test
  public void starPausesWithTheMenuAndResumesWithoutCountingThePause() throws Exception {
    press(Canvas.KEY_STAR);
    assertTrue(this.canvas.paused);
    long pausedAt = this.canvas.getElapsedTime();
    float x = this.game.player.x;
    // Holds the arrow by its key state alone while paused.
    this.canvas.keyStates[Canvas.RIGHT] = true;
    Thread.sleep(500);
    assertEquals(x, this.game.player.x, 0.0F);
    this.canvas.keyStates[Canvas.RIGHT] = false;
    assertEquals(5, MainPRG.helpLineCount);
    assertEquals("Paused", MainPRG.helpLines[0]);
    assertEquals("* - Continue", MainPRG.helpLines[1]);
    assertEquals("2 - Sound Off", MainPRG.helpLines[3]);
    assertEquals("# - Exit", MainPRG.helpLines[4]);
    // the menu's box is on the screen, beside its text
    assertEquals(0x000060, screenPixel(this.canvas.centerX - 40, this.canvas.centerY));
    press(Canvas.KEY_STAR);
    assertFalse(this.canvas.paused);
    // The pause lasted well over 500 ms, so a gap under 400 ms shows the paused time is not
    // counted.
    assertTrue(this.canvas.getElapsedTime() - pausedAt < 400);
    // the left soft key and the host hiding the game pause too
    press(Settings.LEFT_SOFT_KEY);
    assertTrue(this.canvas.paused);
    press(Settings.LEFT_SOFT_KEY);
    // Called just after the soft key resumed the game.
    this.game.pauseApp();
    assertTrue(this.canvas.paused);
  }

  @Test
  public void soundChoiceSwitchesTheMusicAndIsReadBackAtTheNextStart() throws Exception {
    // With an empty store the default from Settings.SOUND_ON holds, which must be off for this
    // test.
    assertFalse(MainPRG.soundToggle);
    assertNotEquals(Player.STARTED, this.canvas.players[0].getState());
    press(Canvas.KEY_STAR);
    press(Canvas.KEY_NUM2);
    assertTrue(MainPRG.soundToggle);
    assertEquals(Player.STARTED, this.canvas.players[0].getState());
    assertEquals("2 - Sound On", MainPRG.helpLines[3]);
    press(Canvas.KEY_NUM2);
    assertNotEquals(Player.STARTED, this.canvas.players[0].getState());
    press(Canvas.KEY_NUM2);
    press(Canvas.KEY_POUND);

    // Reset so that only the stored record can turn sound on at this second start.
    MainPRG.soundToggle = Settings.SOUND_ON;
    this.game = start();
    this.canvas = this.game.canvas;
    assertTrue(MainPRG.soundToggle);
    assertEquals(Player.STARTED, this.canvas.players[0].getState());
  }

  @Test
  public void exitInTheMenuReleasesTheSoundAndClosesTheStore() throws Exception {
    press(Canvas.KEY_POUND);
    assertTrue("# only exits from the menu", this.game.running);
    press(Canvas.KEY_STAR);
    press(Settings.RIGHT_SOFT_KEY);
    assertFalse(this.game.running);
    // run() returned after notifyDestroyed, so the thread has ended.
    assertFalse(this.game.frameThread.isAlive());
    assertNull(this.canvas.players[0]);
    // -1 once closeStore has run.
    assertEquals(-1, this.canvas.getRecordCount());
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
  }

  @Test
  public void menuShortFormAndSoundLine() throws Exception {
    // A separate canvas painted into an off-screen image, so the running game's screen is
    // untouched.
    GameCanvas menuCanvas = new GameCanvas(this.game);
    menuCanvas.initCanvas(true, this.game);
    menuCanvas.paused = true;
    menuCanvas.showMenu = true;
    Image screen = Image.createImage(menuCanvas.screenWidth, menuCanvas.screenHeight);
    LanguageLoader texts = MainPRG.textTable;
    try {
      menuCanvas.menuOff = true;
      menuCanvas.paint(screen.getGraphics());
      assertEquals(1, MainPRG.helpLineCount);
      assertEquals("Pause - Press *", MainPRG.helpLines[0]);

      menuCanvas.menuOff = false;
      MainPRG.textTable = new LanguageLoader(menuCanvas) {
        public String getLine(int index) {
          return index == 43 ? "NULL" : super.getLine(index);
        }
      };
      menuCanvas.paint(screen.getGraphics());
      assertEquals(1, MainPRG.helpLineCount);
      assertEquals("Pause - Press *", MainPRG.helpLines[0]);

      MainPRG.textTable = texts;
      GameCanvas.soundLoaded = false;
      menuCanvas.paint(screen.getGraphics());
      // Without sound the sound line is left out, so # moves up to index 3.
      assertEquals(4, MainPRG.helpLineCount);
      assertEquals("# - Exit", MainPRG.helpLines[3]);
    } finally {
      MainPRG.textTable = texts;
      GameCanvas.soundLoaded = true;
    }
  }

  @Test
  public void keyFlagsForPositiveAndNegativeCodes() throws Exception {
    GameCanvas keys = new GameCanvas(this.game);
    keys.keyPressed(Canvas.KEY_NUM5);
    keys.keyPressed(Settings.LEFT_SOFT_KEY);
    keys.keyPressed(keys.getKeyCode(Canvas.UP));
    assertTrue(keys.getFlag(Canvas.KEY_NUM5));
    assertTrue(keys.getFlag(Settings.LEFT_SOFT_KEY));
    // A negative code has its own flag, separate from the positive one.
    assertFalse(keys.getFlag(-Canvas.KEY_NUM5));
    assertTrue(keys.keyStates[Canvas.UP]);
    assertTrue(keys.consumeFlag(Settings.LEFT_SOFT_KEY));
    assertFalse(keys.consumeFlag(Settings.LEFT_SOFT_KEY));
    keys.keyReleased(Canvas.KEY_NUM5);
    assertFalse(keys.getFlag(Canvas.KEY_NUM5));
    keys.setFlag(300, true);
    keys.setFlag(-300, true);
    // Codes of ±300 are outside the flag range and are dropped.
    assertFalse(keys.getFlag(300));
    assertFalse(keys.getFlag(-300));
    keys.setFlag(0, true);
    assertTrue(keys.getFlag(0));
    assertFalse(keys.consumeFlag(0));
    // Clears both the key flags and the arrow states.
    keys.clearFlags();
    assertFalse(keys.getFlag(0));
    assertFalse(keys.keyStates[Canvas.UP]);
  }
}
