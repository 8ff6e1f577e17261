/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members that the game calls; it draws nothing. */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;

	public Texture2D(Image2D image) {
		// Any size passes here; M3G throws IllegalArgumentException for a side that is not a power
		// of two.
		if (image == null)
			throw new NullPointerException();
	}

	public void setWrapping(int wrapS, int wrapT) {}

	public void setBlending(int func) {}

	public void setFiltering(int levelFilter, int imageFilter) {}
}
