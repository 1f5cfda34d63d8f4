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
	private final AtomicInteger	sourceLength	= new AtomicInteger(0);
	private ByteBuffer			instructions;
	private ByteBuffer			data;
	private ByteBuffer			addresses;
	private int					remaining;
	private Integer				blockEnd;
	private final StreamDecoder		context;
	private int					baseSize;
	private boolean				headerRead;
	private boolean				hasChecksum;
	private ByteBuffer			sourceSegment;
	private final AtomicInteger	checksumValue	= new AtomicInteger(0);
	private final Adler32		checksum		= new CountingAdler32();
	private CommandDecoder		instructionDecoder		= new CommandDecoder();
	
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
		sourceSegment = null;
		sourceLength.set(0);
		instructions = null;
		data = null;
		addresses = null;
		remaining = 0;
		hasChecksum = false;
		checksumValue.set(0);
	}
	
	public final void setDictionary(final Dictionary dict) {
		instructionDecoder = new CommandDecoder(dict);
	}
	
	public final int decode(final ByteBuffer in) throws IOException {
		int result;
		if (!headerRead) {
			BlockHeader hdr;
			final BufferStream w = context.getWindow();
			final ChunkCursor block = new ChunkCursor(in.slice());
			final MatchInfo status = block.readBlock(context.getSource().limit(), w.size());
			if (status == null) {
				result = block.getStatus();
			} else {
				sourceLength.set(status.segmentLength);
				hasChecksum = context.allowsChecksums() && ((status.flags & 4) != 0);
				blockEnd = block.readLengthPair();
				if (blockEnd == null) {
					result = block.getStatus();
				} else {
					block.readDeltaIndicator();
					if ((hdr = block.readHeader(hasChecksum)) == null) {
						result = block.getStatus();
					} else {
						if (hasChecksum) checksumValue.set(hdr.checksum);
						// With no data or address bytes, one buffer serves all three roles and
						// may span several calls, tracked by remaining.
						if (context.allowsInterleaving() && (hdr.dataBytes == 0) && (hdr.addressBytes == 0)) {
							remaining = hdr.instructionBytes;
							setInterleavedBuffers(block.asReadOnlyView());
							instructionDecoder.setInput(instructions);
							result = 0;
						} else if (block.asReadOnlyView().remaining() < (hdr.dataBytes + hdr.instructionBytes + hdr.addressBytes)) return -2;
						else {
							// Sections are consecutive. Example: 10, 20 and 5 bytes give [0,10),
							// [10,30) and [30,35). instructionDecoder reads codes from instructions,
							// copy and fill take bytes from data, and distances come from addresses.
							data = block.asReadOnlyView().slice();
							data.position(hdr.dataBytes);
							instructions = data.slice();
							instructions.position(hdr.instructionBytes);
							addresses = instructions.slice();
							addresses.position(hdr.addressBytes);
							data.flip();
							instructions.flip();
							addresses.flip();
							instructionDecoder.setInput(instructions);
							result = 0;
						}
					}
					if (result == 0) {
						// Bit 1 selects earlier output and bit 2 the window as the source for
						// match positions below sourceLength, starting at the segment position.
						if ((status.flags & 1) != 0) {
							sourceSegment = (ByteBuffer) context.getSource().duplicate().rewind();
							sourceSegment.position(status.segmentPosition);
						} else if ((status.flags & 2) != 0) {
							sourceSegment = w.toReadOnlyBuffer();
							sourceSegment.position(status.segmentPosition);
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
			// A later call continues an interleaved block, so the pending command survives the
			// buffer swap.
			setInterleavedBuffers(in);
			instructionDecoder.restoreInput(instructions);
		}
		technique: for (;;) {
			if (bytesWritten() >= blockEnd) {
				if (hasChecksum) {
					checksum.update(context.getWindow().getBuffer(), baseSize, blockEnd);
					final int computed = (int) checksum.getValue();
					checksum.reset();
					if (computed != checksumValue.get()) throw new IOException();
				}
				// A sectioned block skips all three sections at once, but an interleaved one skips
				// only what was read.
				if (!isInterleaved()) {
					in.position(in.position() + instructions.limit() + data.limit() + addresses.limit());
				} else {
					skipConsumed(in);
				}
				result = 0;
				break technique;
			}
			final AtomicInteger count = new AtomicInteger(0);
			final AtomicInteger idx = new AtomicInteger(0);
			switch (instructionDecoder.nextCommand(count, idx)) {
				case 1:
					if (count.get() > data.remaining()) {
						result = -2;
					} else {
						copyBytes(data, count.get());
						result = 0;
					}
					break;
				case 5:
					skipConsumed(in);
					result = -2;
					break technique;
				case 2:
					if (!data.hasRemaining()) {
						result = -2;
					} else {
						fillBytes(data.get(), count.get());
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
					instructionDecoder.rewind();
					skipConsumed(in);
					result = -2;
					break technique;
			}
		}
		switch (result) {
			case -2:
				// Only an unfinished interleaved block may wait for more input. A sectioned block
				// was already fully present.
				if (isInterleaved() && (remaining > 0)) return -2;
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
	 * Positions below sourceLength come from sourceSegment and the rest from this block's output.
	 * Example: sourceLength 100, start 90, length 20 copies 10 bytes from sourceSegment, then 10
	 * from offset 0.
	 */
	private int copyMatch(final int length, final short d) {
		final int written = bytesWritten();
		final int dist = sourceLength.get() + written;
		int start = context.getProps().decodeDistance(dist, d, addresses);
		if (start == -2) return -2;
		int matchLength = length;
		if (start + matchLength <= sourceLength.get()) {
			copyBytes((ByteBuffer) this.sourceSegment.slice().position(start), matchLength);
		} else {
			if (start < sourceLength.get()) {
				final int n = sourceLength.get() - start;
				copyBytes((ByteBuffer) this.sourceSegment.slice().position(start), n);
				start += n;
				matchLength -= n;
			}
			start -= sourceLength.get();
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
		// Only interleaved blocks advance in piecemeal and track remaining.
		if (!isInterleaved()) return;
		final int read = instructions.position();
		remaining -= read;
		in.position(in.position() + read);
	}
	
	private void setInterleavedBuffers(final ByteBuffer slice) {
		instructions = slice.slice();
		// Caps the view at remaining so reads stop at the block's end.
		if (instructions.remaining() > remaining) {
			instructions.limit(remaining);
		}
		addresses = data = instructions;
	}
	
	private boolean isInterleaved() {
		return (addresses == instructions) && (data == instructions);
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
