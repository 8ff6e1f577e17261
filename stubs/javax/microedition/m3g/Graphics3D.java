/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members that the game calls; it draws nothing. */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;
	private Object target;

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		if (target == null)
			throw new NullPointerException();
		this.target = target;
	}

	public void render(World world) {
		// A null world passes here; M3G throws NullPointerException for it.
		if (target == null)
			throw new IllegalStateException();
	}

	public void releaseTarget() { target = null; }
}
