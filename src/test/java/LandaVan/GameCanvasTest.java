package LandaVan;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {

  static MainPRG game;

  static GameCanvas canvas;

  @BeforeClass
  public static void startGame() throws Exception {
    game = MainPRGTest.start();
    canvas = new GameCanvas(game);
    canvas.initCanvas(true, game);
  }

  @AfterClass
  public static void endGame() {
    game.destroyApp(true);
  }

  @Test
  public void packedResourcesByTheNameAfterTheLastSlash() {
    canvas.loadFileTable("/res.bin");
    byte[] png = canvas.loadResourceBytes("/any/folder/player.png");
    assertEquals(0x89, png[0] & 0xFF);
    assertEquals('P', png[1]);
    assertNull(canvas.loadResourceBytes("/player"));
    canvas.loadBob(5, "/player.png");
    assertEquals(40, canvas.bobs[5].getWidth());
    canvas.clearImage(5);
    assertNull(canvas.bobs[5]);
  }
}
