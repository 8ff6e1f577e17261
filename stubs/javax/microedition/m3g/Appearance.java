/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members that the game calls; it draws nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	public void setPolygonMode(PolygonMode polygonMode) {}

	public void setCompositingMode(CompositingMode compositingMode) {}

	public void setTexture(int index, Texture2D texture) {}
}
