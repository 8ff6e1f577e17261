/*
 * A moving object whose position is a linear function of time. updatePosition derives x and y from
 * the start point, the velocity and the time elapsed since startTime. set, reset and restartAt
 * each re-anchor that start point and time. overlaps tests a horizontal span against a hit box
 * placed relative to the current position.
 */
package LandaVan;

public class Entity
{
	static final int FLAG_32 = 32;
	static final int FLAG_256 = 256;
	static final int FLAG_64 = 64;
	static final int FLAG_NONE = 0;
	static final int FLAG_128 = 128;
	static final int FLAG_16 = 16;
	static final int FLAG_512 = 512;
	static final int FLAG_1024 = 1024;
	static final int FLAG_2048 = 2048;

	Entity parent, child;
	public long startTime;
	public int state = 0;
	public boolean active;
	/**
	 * left, top, right and bottom are offsets from x and y, not absolute coordinates, since
	 * overlaps adds them to the position.
	 */
	public float left, top, right, bottom, velX, velY;
	public float x = 0, y, startX = 0, startY;
	public float srcX, srcY, srcW, srcH;
	public int mode;
	public int flags;
	public int phase;
	public int frames;
	public int type;
	
	public void set(int state, float x, float y, float velX, float velY, int type, int flags, int mode, long startTime)
	{
		this.state = state;
		this.x = x;
		this.y = y;
		startX = x;
		startY = y;
		this.velX = velX;
		this.velY = velY;
		this.type = type;
		this.flags = flags;
		this.mode = mode;
		this.startTime = startTime;
		active = false;
		parent = child = null;
		frames = 1;
	}
	
	public void setHitBox(int l, int t, int r, int b)
	{
		left = l;
		top = t;
		right = r;
		bottom = b;
	}
	
	public void setSourceRect(int x, int y, int w, int h)
	{
		srcX = x;
		srcY = y;
		srcW = w;
		srcH = h;
	}
	
	/**
	 * The test is inclusive and accepts the span ends in either order. With x=10, left=0 and
	 * right=20, the span 35..25 gives min 25 and max 35, and since 25 <= 30 it overlaps.
	 */
	public boolean overlaps(int l, int r, int y)
	{
		if (y < this.y + top || y > this.y + bottom)
			return false;
		
		int max, min;
		if(l>r)
		{
			max = l;
			min = r;
		}
		else
		{
			max = r;
			min = l;
		}
		if (max < x + left || min > x + right)
			return false;
		
		return true;
	}
	
	/**
	 * Resets the entity's state, position, velocity and type.
	 * @param time - the new start time for timer updates
	 */
	public void reset(long time)
	{
		state = 0;
		x = y = startX = startY = velX = velY = 0;
		type = 0;
		startTime = time;
		frames = 1;
	}
	
	/**
	 * Copying the current x and y into the start point lets later updatePosition calls continue
	 * from here instead of jumping back along the old path.
	 */
	public void restartAt(long time, int phase)
	{
		startTime = time;
		this.startX = this.x;
		this.startY = this.y;
		this.phase = phase;
		frames = 1;
	}
	
	public void setTime(long time)
	{
		startTime = time;
	}
	
	public void updatePosition(long time)
	{
		// Only the elapsed time is cast to int before scaling. With 500 elapsed and velX 40, x =
		// 500*40/1000 + startX = startX + 20.
		x = (int)(time - startTime) * velX / 1000 + startX;
		y = (int)(time - startTime) * velY / 1000 + startY;
	}
	
	/**
	 * Unlike reset, which sets type to 0, this constructor leaves type at -1.
	 */
	Entity(long startTime) // for construction
	{
		x = startX = y = startY = velX = velY = 0;
		type = -1;
		flags = FLAG_NONE;
		mode = 0;
		this.startTime = startTime;
		active = false;
		parent = child = null;
		frames = 1;
	}
}
