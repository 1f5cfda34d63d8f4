package patcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

/**
 * Decodes one block per header. It returns -2 when more input is needed, and headerRead carries
 * the block across calls.
 */
final class PatchDecoder {
	private final AtomicInteger	windowPos	= new AtomicInteger(0);
	private ByteBuffer			literals;
	private ByteBuffer			commands;
	private ByteBuffer			extras;
	private int					remaining;
	private Integer				blockEnd;
	private final StreamDecoder		context;
	private int					baseSize;
	private boolean				headerRead;
	private boolean				hasChecksum;
	private ByteBuffer			pendingOutput;
	private final AtomicInteger	checksumValue	= new AtomicInteger(0);
	private final Adler32		checksum		= new CountingAdler32();
	private CommandDecoder		commands2		= new CommandDecoder();
	
	public PatchDecoder(final StreamDecoder context) {
		this.context = context;
		reset();
	}
	
	public final void reset() {
		headerRead = false;
		// baseSize is the window size at block start, so bytesWritten counts only this block's
		// output.
		baseSize = (context != null) ? context.getWindow().size() : 0;
		blockEnd = 0;
		pendingOutput = null;
		windowPos.set(0);
		literals = null;
		commands = null;
		extras = null;
		remaining = 0;
		hasChecksum = false;
		checksumValue.set(0);
	}
	
	public final void setDictionary(final Dictionary dict) {
		commands2 = new CommandDecoder(dict);
	}
	
	public final int decode(final ByteBuffer in) throws IOException {
		int result;
		if (!headerRead) {
			BlockHeader hdr;
			final BufferStream w = context.getWindow();
			final ChunkCursor block = new ChunkCursor(in.slice());
			final MatchInfo status = block.readBlock(context.getOutput().limit(), w.size());
			if (status == null) {
				result = block.getStatus();
			} else {
				windowPos.set(status.distance);
				hasChecksum = context.isSuccessful() && ((status.flags & 4) != 0);
				blockEnd = block.readLengthPair();
				if (blockEnd == null) {
					result = block.getStatus();
				} else {
					block.readEndMarker();
					if ((hdr = block.readHeader(hasChecksum)) == null) {
						result = block.getStatus();
					} else {
						if (hasChecksum) checksumValue.set(hdr.checksum);
						// With no command or extra bytes, one buffer serves all three roles and
						// may span several calls, tracked by remaining.
						if (context.isValid() && (hdr.commandBytes == 0) && (hdr.extraBytes == 0)) {
							remaining = hdr.literalBytes;
							setLiteralBuffers(block.asReadOnlyView());
							commands2.setInput(literals);
							result = 0;
						} else if (block.asReadOnlyView().remaining() < (hdr.commandBytes + hdr.literalBytes + hdr.extraBytes)) return -2;
						else {
							// Sections are consecutive. Example: 10, 20 and 5 bytes give [0,10),
							// [10,30) and [30,35). commands2 reads codes from literals, copy and
							// fill take bytes from commands, and distances come from extras.
							commands = block.asReadOnlyView().slice();
							commands.position(hdr.commandBytes);
							literals = commands.slice();
							literals.position(hdr.literalBytes);
							extras = literals.slice();
							extras.position(hdr.extraBytes);
							commands.flip();
							literals.flip();
							extras.flip();
							commands2.setInput(literals);
							result = 0;
						}
					}
					if (result == 0) {
						// Bit 1 selects earlier output and bit 2 the window as the source for
						// match positions below windowPos, starting at status.length.
						if ((status.flags & 1) != 0) {
							pendingOutput = (ByteBuffer) context.getOutput().duplicate().rewind();
							pendingOutput.position(status.length);
						} else if ((status.flags & 2) != 0) {
							pendingOutput = w.toReadOnlyBuffer();
							pendingOutput.position(status.length);
						}
						headerRead = true;
						in.position(in.position() + block.asReadOnlyView().position());
						context.addPosition(blockEnd);
					}
				}
			}
			if (result == -2) return -2;
			context.getProps().reset();
		} else {
			// A later call continues an all-literal block, so the pending command survives the
			// buffer swap.
			setLiteralBuffers(in);
			commands2.restoreInput(literals);
		}
		technique: for (;;) {
			if (bytesWritten() >= blockEnd) {
				if (hasChecksum) {
					checksum.update(context.getWindow().getBuffer(), baseSize, blockEnd);
					final int computed = (int) checksum.getValue();
					checksum.reset();
					if (computed != checksumValue.get()) throw new IOException();
				}
				// A sectioned block skips all three sections at once, but an all-literal one skips
				// only what was read.
				if (!isAllLiteral()) {
					in.position(in.position() + literals.limit() + commands.limit() + extras.limit());
				} else {
					skipConsumed(in);
				}
				result = 0;
				break technique;
			}
			final AtomicInteger count = new AtomicInteger(0);
			final AtomicInteger idx = new AtomicInteger(0);
			switch (commands2.nextCommand(count, idx)) {
				case 1:
					if (count.get() > commands.remaining()) {
						result = -2;
					} else {
						copyBytes(commands, count.get());
						result = 0;
					}
					break;
				case 5:
					skipConsumed(in);
					result = -2;
					break technique;
				case 2:
					if (!commands.hasRemaining()) {
						result = -2;
					} else {
						fillBytes(commands.get(), count.get());
						result = 0;
					}
					break;
				case 3:
					result = copyMatch(count.get(), (short) idx.get());
					break;
				default:
					throw new IOException();
			}
			// On -2 the command is rewound so the retry rereads it from the start.
			switch (result) {
				case -2:
					commands2.rewind();
					skipConsumed(in);
					result = -2;
					break technique;
			}
		}
		switch (result) {
			case -2:
				// Only an unfinished all-literal block may wait for more input. A sectioned block
				// was already fully present.
				if (isAllLiteral() && (remaining > 0)) return -2;
				throw new IOException();
		}
		// Clears state so the next call reads a new header.
		reset();
		return 0;
	}
	
	public final boolean isHeaderRead() {
		return headerRead;
	}
	
	private int bytesWritten() {
		return context.getWindow().size() - baseSize;
	}
	
	/**
	 * Positions below windowPos come from pendingOutput and the rest from this block's output.
	 * Example: windowPos 100, start 90, length 20 copies 10 bytes from pendingOutput, then 10 from
	 * offset 0.
	 */
	private int copyMatch(final int length, final short d) {
		final int written = bytesWritten();
		final int dist = windowPos.get() + written;
		int start = context.getProps().decodeDistance(dist, d, extras);
		if (start == -2) return -2;
		int matchLength = length;
		if (start + matchLength <= windowPos.get()) {
			copyBytes((ByteBuffer) this.pendingOutput.slice().position(start), matchLength);
		} else {
			if (start < windowPos.get()) {
				final int n = windowPos.get() - start;
				copyBytes((ByteBuffer) this.pendingOutput.slice().position(start), n);
				start += n;
				matchLength -= n;
			}
			start -= windowPos.get();
			int capacity = bytesWritten();
			ByteBuffer out = context.getWindow().toReadOnlyBuffer();
			out.position(baseSize);
			// A match may overlap bytes it is producing, so it copies what exists and refetches
			// the view because writes can reallocate the buffer. Example: start 0, capacity 3,
			// length 7 copies 3, 3, then 1.
			while (matchLength > (capacity - start)) {
				final int n = capacity - start;
				copyBytes((ByteBuffer) out.slice().position(start), n);
				capacity += n;
				start += n;
				matchLength -= n;
				out = context.getWindow().toReadOnlyBuffer();
				out.position(baseSize);
			}
			copyBytes((ByteBuffer) out.slice().position(start), matchLength);
		}
		return 0;
	}
	
	private void skipConsumed(final ByteBuffer in) {
		// Only all-literal blocks advance in piecemeal and track remaining.
		if (!isAllLiteral()) return;
		final int read = literals.position();
		remaining -= read;
		in.position(in.position() + read);
	}
	
	private void setLiteralBuffers(final ByteBuffer slice) {
		literals = slice.slice();
		// Caps the view at remaining so reads stop at the block's end.
		if (literals.remaining() > remaining) {
			literals.limit(remaining);
		}
		extras = commands = literals;
	}
	
	private boolean isAllLiteral() {
		return (extras == literals) && (commands == literals);
	}
	
	private void copyBytes(final ByteBuffer buf, int len) {
		while (len-- > 0) {
			context.getWindow().write(buf.get());
		}
	}
	
	private void fillBytes(final byte value, final int count) {
		for (int i = 0; i < count; i++) {
			context.getWindow().write(value);
		}
	}
}
