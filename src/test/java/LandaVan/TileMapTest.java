/*
 * Checks TileMap's map loading and its tile lookup by pixel position, on a map made for the
 * running game's canvas. The map files are written into the test class path at run time, so
 * loadMap finds them as resources.
 */
package LandaVan;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {

  static MainPRG game;

  static TileMap map;

  @BeforeClass
  public static void startGame() throws Exception {
    game = MainPRGTest.start();
    map = new TileMap(game.canvas, 0, 0, 0, 0);
  }

  @AfterClass
  public static void endGame() {
    game.destroyApp(true);
  }

  /** Writes a resource into the test class path. */
  static File resource(String name, byte[] data) throws Exception {
    // The root folder of the test class path.
    File file = new File(new File(TileMapTest.class.getResource("/").toURI()), name);
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.close();
    return file;
  }

  @Test
  public void oneFileGivesItsLayersFromItsSize() throws Exception {
    // rows 2, cols 3, two layers, rows fastest within each column
    resource("two.map", new byte[] { 0, 2, 0, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
    // 16 bytes are 4 of header and 12 tiles, so 12 / (2 × 3) gives 2 layers.
    assertEquals(2, map.loadMap("/two.map", 1, 0));
    assertEquals(2, map.getLayers());
    // Rows fastest: layer 0 holds 1 at row 0 col 0, 2 at row 1 col 0 and 3 at row 0 col 1.
    assertEquals(2, map.tiles[0][1][0]);
    assertEquals(3, map.tiles[0][0][1]);
    assertEquals(12, map.tiles[1][1][2]);
    // 2 by 3 tiles give 140 by 210 pixels, so each tile is 70 pixels.
    assertEquals(140.0F, map.getWidthPx(), 0.0F);
    assertEquals(210.0F, map.getHeightPx(), 0.0F);
    assertEquals(-1, map.loadMap("/missing.map", 1, 0));
    resource("short.map", new byte[] { 0, 2, 0 });
    assertEquals(-2, map.loadMap("/short.map", 1, 0));
  }

  @Test
  public void mapStreamSkipsTheEarlierMaps() throws Exception {
    // two maps of one layer: 1 by 2, then 2 by 2
    File stream = resource("map", new byte[] { 0, 1, 0, 2, 1, 1, 0, 2, 0, 2, 5, 6, 7, 8 });
    try {
      // With a layer count the named stream is read and the second map, rows 2 and cols 2, is
      // taken; the first map's 2 tiles are skipped.
      assertEquals(1, map.loadMap("second", 2, 1));
      assertEquals(2, map.rows);
      assertEquals(6, map.tiles[0][1][0]);
      assertEquals(7, map.tiles[0][0][1]);
      // The stream holds only two maps.
      assertEquals(-2, map.loadMap("third", 3, 1));
      // with no layer count the stream is not used
      assertEquals(1, map.loadMap("/level01.map", 1, 0));
      assertEquals(8, map.rows);
    } finally {
      stream.delete();
    }
  }

  @Test
  public void tilesOutsideTheMap() {
    map.loadMap("/level01.map", 1, 0);
    // Lookup is by pixel: (0, 0) is a border tile, and a point left of the map, at 560 (past 8
    // tiles) or on layer 1 gives -1.
    assertEquals(1, map.getTile(0, 0, 0));
    assertEquals(0, map.getTile(70, 139, 0));
    assertEquals(-1, map.getTile(-70, 70, 0));
    assertEquals(-1, map.getTile(560, 70, 0));
    assertEquals(-1, map.getTile(70, 70, 1));
    // Writes the tile that also holds (150, 100); writes outside the map or its layers change
    // nothing.
    map.setTile(3, 140, 70, 0);
    assertEquals(3, map.getTile(150, 100, 0));
    map.setTile(3, 560, 70, 0);
    map.setTile(3, 70, 70, 1);
    assertEquals(0, map.getTile(70, 70, 0));
  }
}
