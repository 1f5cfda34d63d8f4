/*
 * Turns a byte stream of instruction codes into commands, using dictionary tables that map each
 * byte to a command type, a size and a second value. One byte can stand for two commands; the
 * second is held in pending and returned by the next call. nextCommand sets a mark so that rewind
 * can undo a command whose size varint was cut short. setInput must be called before nextCommand.
 */
package patcher;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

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
		// 256 lies outside any byte value, so it marks that no second command is waiting.
		pending = 256;
		savedPending = 256;
	}
	
	public final byte nextCommand(final AtomicInteger siz, final AtomicInteger off) {
		byte code;
		byte size1;
		byte off1;
		mark = input.position();
		savedPending = pending;
		do {
			if (pending != 256) {
				final byte sym = (byte) pending;
				code = dict.pendingTypes[0xFF & sym];
				size1 = dict.pendingFirstValues[0xFF & sym];
				off1 = dict.pendingSecondValues[0xFF & sym];
				pending = 256;
				break;
				// we have a second found operation..
			}
			if (input.hasRemaining()) {
				final byte sym = input.get();
				// A nonzero pending type means this byte also encodes a follow-up command, which
				// is served before the next byte is read.
				if (dict.pendingTypes[0xFF & sym] != 0) {
					pending = sym;
				}
				code = dict.types[0xFF & sym];
				size1 = dict.firstValues[0xFF & sym];
				off1 = dict.secondValues[0xFF & sym];
				if (code != 0) break;
			} else return 5;
		} while (true);
		try {
			// A table size of 0 means the real size follows as a varint. If the varint is
			// incomplete, position and pending are rewound and 5 signals that more input is
			// needed.
			if (size1 == 0) {
				siz.set(FrameHeader.readVarint(input));
			} else {
				siz.set(size1);
			}
		} catch (final ShortInputException ex) {
			rewind();
			return 5;
		}
		off.set(off1);
		return code;
	}
	
	public final void rewind() {
		if (mark >= 0) {
			input.position(mark);
			pending = savedPending;
		}
	}
	
	/**
	 * Swaps in a new buffer but keeps pending, so a second command left over from the previous
	 * buffer still comes first.
	 */
	final void restoreInput(final ByteBuffer input) {
		this.input = input;
		mark = -1;
		savedPending = pending;
	}
}
