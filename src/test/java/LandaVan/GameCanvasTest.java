/*
 * Exercises GameCanvas helpers on a second canvas set up beside a running game: packed-resource
 * lookup, image slots, trigonometry tables, random ranges, palette replacement and model loading.
 * The game starts once for the class and is destroyed after all tests.
 */
package LandaVan;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.m3g.Group;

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
    // Lookup uses only the name after the last slash, so the folder is ignored; a name without its
    // extension finds nothing.
    byte[] png = canvas.loadResourceBytes("/any/folder/player.png");
    assertEquals(0x89, png[0] & 0xFF);
    assertEquals('P', png[1]);
    assertNull(canvas.loadResourceBytes("/player"));
    canvas.loadBob(5, "/player.png");
    assertEquals(40, canvas.bobs[5].getWidth());
    canvas.clearImage(5);
    assertNull(canvas.bobs[5]);
  }

  @Test
  public void sineAndCosineTable() {
    canvas.initSineTable();
    // Angles are in whole degrees and results are scaled by 100.
    assertEquals(0, canvas.sine(0));
    assertEquals(100, canvas.sine(90));
    assertEquals(0, canvas.sine(180));
    assertEquals(-100, canvas.sine(270));
    assertEquals(100, canvas.cosine(0));
    assertEquals(0, canvas.cosine(90));
    assertEquals(-100, canvas.cosine(180));
    assertEquals(0, canvas.cosine(270));
    assertEquals(50, canvas.sine(30), 3);
    assertEquals(50, canvas.cosine(300), 3);
    assertEquals(0, canvas.sine(360));
    assertEquals(0, canvas.cosine(-1));
  }

  @Test
  public void arcsineAndArctangentOnBothSidesOfZero() {
    assertEquals(0.0F, canvas.asin(0.0F), 0.0F);
    assertEquals(Math.PI / 6, canvas.asin(0.5F), 0.01);
    assertEquals(-Math.PI / 6, canvas.asin(-0.5F), 0.01);
    assertEquals(Math.PI / 2, canvas.asin(1.0F), 0.0001);
    assertEquals(-Math.PI / 2, canvas.asin(-1.0F), 0.0001);
    // Near zero the result snaps to 0 or PI by sign, and atan(-1) is 3π/4, so results lie between
    // 0 and PI.
    assertEquals(0.0F, canvas.atan(0.0005F), 0.0F);
    assertEquals(GameCanvas.PI, canvas.atan(-0.0005F), 0.0F);
    assertEquals(Math.PI / 4, canvas.atan(1.0F), 0.01);
    assertEquals(3 * Math.PI / 4, canvas.atan(-1.0F), 0.01);
  }

  @Test
  public void randomIntStaysInRangeForTheSmallestInt() {
    Random random = canvas.random;
    canvas.random = new Random() {
      public int nextInt() {
        return Integer.MIN_VALUE;
      }
    };
    try {
      // Integer.MIN_VALUE % 10 is -8 in Java; the expected 8 is that remainder made positive.
      assertEquals(8, canvas.randomInt(10));
    } finally {
      canvas.random = random;
    }
  }

  @Test
  public void paletteImages() {
    // The six bytes are two RGB entries, 0x0000FF and 0xFFFF00, which replace the image's palette.
    canvas.loadBobFromBytes(6, "/indexed.png", new byte[] { 0, 0, (byte)255, (byte)255, (byte)255, 0 });
    int[] pixels = new int[2];
    canvas.bobs[6].getRGB(pixels, 0, 2, 0, 0, 2, 1);
    assertEquals(0x0000FF, pixels[0] & 0xFFFFFF);
    assertEquals(0xFFFF00, pixels[1] & 0xFFFFFF);
    // a truecolour image has no palette to replace
    canvas.loadBobFromBytes(7, "/van.png", new byte[] { 0, 0, 0 });
    assertNull(canvas.bobs[7]);
  }

  @Test
  public void modelWithNoWorldAddsNothing() {
    canvas.initScene();
    Group parent = new Group();
    // A PNG loads as an image with no world, so nothing is added and the mesh slot stays null.
    canvas.loadM3G(1, "/van.png", "/van.png", parent, false);
    assertEquals(0, parent.getChildCount());
    assertNull(canvas.meshes[1]);
    canvas.loadM3G(1, "/van.m3g", "/van.png", parent, false);
    assertEquals(1, parent.getChildCount());
  }
}
