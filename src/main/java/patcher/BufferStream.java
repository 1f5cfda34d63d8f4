/*
 * Byte output stream that exposes its backing array: toReadOnlyBuffer views only the count bytes
 * written, while getBuffer returns the whole array.
 */
package patcher;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class BufferStream extends ByteArrayOutputStream {
	public BufferStream() {
		super();
	}
	
	BufferStream(final int size) {
		super(512);
	}
	
	public final synchronized ByteBuffer toReadOnlyBuffer() {
		return ByteBuffer.wrap(buf, 0, count).asReadOnlyBuffer();
	}
	
	public final byte[] getBuffer() {
		return buf;
	}
}
