/*
 * Looks resources up through this class. exists only probes and closes the stream, while open
 * hands it to a DataReader.
 */
package simple.display;

import java.io.IOException;
import java.io.InputStream;
import simple.core.Engine;
import simple.data.DataReader;

/**
 * Opens the application's resources (level files and other data) from its jar.
 */
public final class Display2 {

	private Engine core = null;

	public Display2(Engine core) {
		this.core = core;
	}

	public static boolean exists(String path) {
		final InputStream in = Display2.class.getResourceAsStream(path);
		if (in == null) {
			return false;
		}
		// A failure to close the probe stream is ignored; the answer is still true.
		try {
			in.close();
		} catch (IOException e) {
		}
		return true;
	}

	/* Returns null when there is no such resource */
	public final DataReader open(String path) {
		final InputStream in = Display2.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		// The caller owns the reader and should close it.
		return new DataReader(in);
	}
}
