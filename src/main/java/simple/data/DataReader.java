/*
 * Wraps a stream in a DataInputStream and turns every checked read failure into an unchecked one.
 * Callers can then read a file as a flat sequence of calls without try blocks.
 */
package simple.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads big-endian values from a resource. A failed read throws a RuntimeException.
 */
public final class DataReader {

	private DataInputStream in;

	public DataReader(InputStream stream) {
		in = new DataInputStream(stream);
	}

	public final byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			// Only the exception's text is kept; running out of data (EOFException) also ends up
			// here.
			throw new RuntimeException(e.toString());
		}
	}

	public final short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final boolean readBoolean() {
		try {
			// Any nonzero byte reads as true.
			return in.readBoolean();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/* A string in modified UTF-8 with a two-byte length */
	public final String readString() {
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final void close() {
		try {
			// A failure to close is ignored.
			in.close();
		} catch (IOException e) {
		}
	}
}
