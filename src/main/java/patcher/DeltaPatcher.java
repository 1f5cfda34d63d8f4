package patcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class DeltaPatcher {
	private final StreamDecoder state;
	
	private DeltaPatcher(final StreamDecoder out) {
		state = out;
	}
	
	/**
	 * The source is set as the decoder's input before the patch is decoded, and the result is
	 * everything written to out.
	 */
	public static byte[] apply(final byte[] source, final byte[] patch) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final StreamDecoder s = new StreamDecoder();
		final DeltaPatcher out1 = new DeltaPatcher(s);
		s.setInput(ByteBuffer.wrap(source));
		s.decode(ByteBuffer.wrap(patch), out);
		s.finish();
		return out.toByteArray();
	}
}
