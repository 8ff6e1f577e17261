/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members that the game calls; it draws nothing. */
package javax.microedition.m3g;

public class Mesh extends Node {
	public void setAppearance(int index, Appearance appearance) {}
}
