/* Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members that the game calls; it draws nothing. */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Loader {
	private static final byte[] M3G_ID = { (byte)0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte)0xBB, 0x0D, 0x0A, 0x1A, 0x0A };
	private static final byte[] PNG_ID = { (byte)0x89, 0x50, 0x4E, 0x47 };

	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("No resource " + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0;)
			out.write(buffer, 0, read);
		in.close();
		byte[] data = out.toByteArray();
		if (startsWith(data, PNG_ID))
			return new Object3D[] { new Image2D(99, javax.microedition.lcdui.Image.createImage(data, 0, data.length)) };
		// In this stub any M3G file yields one World holding one empty Mesh; the real Loader
		// builds the objects the file describes.
		if (startsWith(data, M3G_ID)) {
			World world = new World();
			world.addChild(new Mesh());
			return new Object3D[] { world };
		}
		throw new IOException("Not an M3G or PNG file: " + name);
	}

	private static boolean startsWith(byte[] data, byte[] id) {
		if (data.length < id.length)
			return false;
		for (int i = 0; i < id.length; i++)
			if (data[i] != id[i])
				return false;
		return true;
	}
}
