package patcher;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One input byte can yield two commands, and the second waits in pending for the next call. 256
 * marks none pending, being outside the byte range.
 */
final class CommandDecoder {
	
	private final Dictionary	dict;
	private short				pending;
	private ByteBuffer			input;
	private int					mark			= -1;
	private short				savedPending;
	
	public CommandDecoder() {
		dict = Dictionary.standard;
	}
	
	public CommandDecoder(final Dictionary dictionary) {
		dict = dictionary;
	}
	
	public final void setInput(final ByteBuffer input) {
		this.input = input;
		mark = -1;
		pending = 256;
		savedPending = 256;
	}
	
	public final byte nextCommand(final AtomicInteger size, final AtomicInteger mode) {
		byte type;
		byte tableSize;
		byte tableMode;
		// mark and savedPending let rewind undo a call whose size varint turns out incomplete.
		mark = input.position();
		savedPending = pending;
		do {
			if (pending != 256) {
				final byte sym = (byte) pending;
				type = dict.pendingTypes[0xFF & sym];
				tableSize = dict.pendingSizes[0xFF & sym];
				tableMode = dict.pendingModes[0xFF & sym];
				pending = 256;
				break;
				// we have a second found operation..
			}
			if (input.hasRemaining()) {
				final byte sym = input.get();
				// A byte can set pending even when its own type is 0 and it is skipped.
				if (dict.pendingTypes[0xFF & sym] != 0) {
					pending = sym;
				}
				type = dict.types[0xFF & sym];
				tableSize = dict.sizes[0xFF & sym];
				tableMode = dict.modes[0xFF & sym];
				if (type != 0) break;
			} else return 5;
		} while (true);
		try {
			// A table size of 0 means the size follows as a varint.
			if (tableSize == 0) {
				size.set(FrameHeader.readVarint(input));
			} else {
				size.set(tableSize);
			}
		} catch (final ShortInputException ex) {
			rewind();
			return 5;
		}
		mode.set(tableMode);
		return type;
	}
	
	public final void rewind() {
		if (mark >= 0) {
			input.position(mark);
			pending = savedPending;
		}
	}
	
	/**
	 * Unlike setInput, this keeps a pending second command across a buffer swap.
	 */
	final void restoreInput(final ByteBuffer input) {
		this.input = input;
		mark = -1;
		savedPending = pending;
	}
}
