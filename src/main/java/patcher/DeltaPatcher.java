/*
 * Patches a source array in memory: a StreamDecoder reads the source and decodes the whole patch
 * into a byte stream, then finish runs before the bytes are returned.
 */
package patcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class DeltaPatcher {
	public static byte[] apply(final byte[] source, final byte[] patch) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final StreamDecoder s = new StreamDecoder();
		s.setInput(ByteBuffer.wrap(source));
		s.decode(ByteBuffer.wrap(patch), out);
		s.finish();
		return out.toByteArray();
	}
}
