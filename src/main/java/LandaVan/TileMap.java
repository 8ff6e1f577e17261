/*
 * Loads byte tile grids into tiles[layer][row][col], either as one of several maps packed in the
 * "/map" resource or from a single map file. In the packed form, each map starts with two shorts,
 * rows and cols, and the caller supplies the layer count. In a single file, the layer count is
 * derived from the file size. getTile and setTile turn pixel coordinates into indices by dividing
 * by TILE_SIZE.
 */
package LandaVan;

import java.io.DataInputStream;
import java.io.IOException;

public class TileMap
{
	private GameCanvas canvas;
	public static final float TILE_SIZE = 70.0F;
	public int spawnX;
	public int lastX;
	public int lastY;
	public int lastLayer;
	public byte[][][] tiles;
	private int layers;
	public int currentLayer;
	public int rows;
	public int cols;

	public TileMap(GameCanvas gc, int i1, int i2, int i3, int i4)
	{
		canvas = gc;
		currentLayer = 0;
		rows = 0;
		cols = 0;
		layers = 0;
		tiles = null;
		lastX = -1;
		lastY = -1;
		lastLayer = -1;
	}

	public int tileToPixelX(int i)
	{
		return (int)(i * TILE_SIZE);
	}

	public int tileToPixel(int i)
	{
		return (int)(i * TILE_SIZE);
	}

	/**
	 * x picks the row and y the column, so (150, 75) reads [layer][2][1]. An index past either end
	 * yields -1, but x or y between -70 and 0 truncates to index 0.
	 */
	public int getTile(float x, float y, int layer)
	{
		int toReturn;
		try
		{
			toReturn = tiles[layer][(int)(x / TILE_SIZE)][(int)(y / TILE_SIZE)];
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			toReturn = -1;
		}
		return toReturn;
	}

	public void unloadTiles()
	{
		tiles = null;
		System.gc();
	}

	public int loadMap(String filename, int mapIndex, int toLoad)
	{
		int sz = 0;
		int layer, col, row;
		byte[] t = null;
		Class loaderClass;

		loaderClass = getClass();

		// The packed stream is used only when "/map" exists and toLoad is nonzero, otherwise
		// filename is read alone. Returns are -1 for a missing file, -2 for a read failure, and
		// the layer count on success.
		if(canvas.resourceExists("/map") && toLoad != 0)
		{
			layers = toLoad;
			DataInputStream is = new DataInputStream(loaderClass.getResourceAsStream("/map"));
			try
			{
				rows = is.readShort();
				cols = is.readShort();

				// skip over the maps stored before the requested one
				for(int i = 1; i != mapIndex; i++)
				{
					long skipAmount = layers * rows * cols;
					while(skipAmount>0)
					{
						skipAmount -= is.skip(skipAmount);
					}

					rows = is.readShort();
					cols = is.readShort();
				}

				System.out.println("Loading stream map " + filename + " (" + layers + "," + rows + "," + cols + ")");

				System.gc();
				t = new byte[layers*rows*cols];
				is.readFully(t,0,layers*rows*cols);
				is.close();
			}
			catch (IOException e)
			{
				try
				{
					is.close();
				}
				catch (Exception ex)
				{

				}
				System.out.println("Unable to load " + filename + " from map stream");
				return -2;
			}
		}
		else
		{
			sz = canvas.getResourceSize(filename);

			if(sz == -1) { return -1; }

			DataInputStream is = new DataInputStream(loaderClass.getResourceAsStream(filename));
			try
			{
				rows = is.readShort();
				cols = is.readShort();
				// The file is 4 header bytes plus layers*rows*cols tiles. For example, 10 rows, 20
				// cols and size 604 give (604-4)/200 = 3 layers.
				layers = (sz - 4) / (rows * cols);

				System.out.println("Loading map " + filename + " (" + layers + "," + rows + "," + cols + ")");
				t = new byte[layers*rows*cols];
				is.readFully(t);
				is.close();
			}
			catch (Exception e)
			{
				try
				{
					is.close();
				}
				catch (Exception ex)
				{

				}
				System.out.println("Unable to load map " + filename);
				return -2;
			}
		}

		tiles = null;
		tiles = new byte[layers][rows][cols];
		int pos;
		pos = 0;
		// Row varies fastest in the file, so each run of rows bytes fills one column of a layer.
		for(layer = 0;layer<layers;layer++)
		{
			for(col = 0;col<cols;col++)
			{
				for(row = 0;row<rows;row++)
				{
					tiles[layer][row][col] = t[pos];
					pos++;
				}
			}
		}

		t = null;

		System.gc();
		return layers;
	}

	public int getLayers()
	{
		return layers;
	}

	public void setTile(int val, int x, int y, int layer)
	{
		int tx, ty;
		tx = (int)(x / TILE_SIZE);
		ty = (int)(y / TILE_SIZE);
		try
		{
			// Writes that fall outside the grid are silently dropped.
			tiles[layer][tx][ty] = (byte) val;
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{

		}
	}
	
	/***
	 * returns the total width of the map in pixels
	 */
	public float getWidthPx(){
		// Width uses rows because the first grid index follows x.
		return rows * TILE_SIZE;
	}
	
	/**
	 * returns the total height of the map in pixels.
	 */
	public  float getHeightPx(){
		return cols * TILE_SIZE;
	}

}
