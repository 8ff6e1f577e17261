/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members that the game calls; it draws nothing. */
package javax.microedition.m3g;

public abstract class Node extends Object3D {
	Group parent;
	float[] translation = new float[3];

	/**
	 * Ignored here; in M3G a disabled node is left out of rendering.
	 */
	public void setRenderingEnable(boolean enable) {}

	public void setPickingEnable(boolean enable) {}

	public void setAlphaFactor(float alpha) {}

	public void setTranslation(float x, float y, float z) {
		translation[0] = x;
		translation[1] = y;
		translation[2] = z;
	}

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}
}
