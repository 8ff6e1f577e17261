/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members that the game calls; it draws nothing. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	public void setBlending(int mode) {}

	public void setAlphaThreshold(float threshold) {}
}
