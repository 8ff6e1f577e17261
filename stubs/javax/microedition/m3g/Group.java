/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members that the game calls; it draws nothing. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private Vector children = new Vector();

	public void addChild(Node child) {
		// A null child gives IllegalArgumentException here; M3G throws NullPointerException.
		if (child == null || child == this || child.parent != null)
			throw new IllegalArgumentException();
		children.addElement(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		if (child != null && children.removeElement(child))
			child.parent = null;
	}

	public int getChildCount() { return children.size(); }

	public Node getChild(int index) { return (Node)children.elementAt(index); }
}
