/*
 * Decodes match positions for copy commands and keeps two caches of earlier results: a ring of
 * recent positions and a table indexed by position modulo its size. Each decoded distance is
 * stored in both caches, so later codes can refer back to it. reset clears both.
 */
package patcher;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class DistanceDecoder {
	
	private final int[]	recentPositions;
	private final int[]	hashTable;
	private int			head;
	
	protected DistanceDecoder() {
		this((short) 4, (short) 3);
	}
	
	protected DistanceDecoder(final short d, final short h) {
		recentPositions = new int[d];
		hashTable = new int[h << 8];
	}
	
	private final short firstShortCode() {
		return (short) (2 + recentPositions.length);
	}
	
	public final void reset() {
		Arrays.fill(recentPositions, 0);
		Arrays.fill(hashTable, 0);
		head = 0;
	}
	
	/**
	 * Reads from a duplicate and moves input forward only on success, so -2 (input too short)
	 * leaves input untouched. Codes from 2+d to 2+d+h-1 read one byte that indexes the table. Code
	 * 0 uses the value itself, 1 uses bytesWritten minus the value, and 2 to 1+d add the value to
	 * a recent position. Any other code throws IllegalArgumentException. Example with the defaults
	 * d=4 and h=3: codes 6 to 8 use the table, and code 7 with byte 5 reads hashTable[261].
	 */
	public final int decodeDistance(final int bytesWritten, final short code, final ByteBuffer input) {
		int distance;
		if (input.remaining() == 0) return -2;
		final ByteBuffer in = input.duplicate();
		if (((code >= firstShortCode()) && (code <= (byte) (firstShortCode() + (hashTable.length / 256) - 1)))) {
			final short n = (short) (0xFF & in.get());
			distance = hashTable[((code - firstShortCode()) << 8) + n];
		} else {
			int value;
			try {
				value = FrameHeader.readVarint(in);
			} catch (final ShortInputException ex) {
				return -2;
			}
			if (code == 0) {
				distance = value;
			} else if (code == 1) {
				distance = bytesWritten - value;
			} else if ((code >= 2) && (code < firstShortCode())) {
				distance = value + recentPositions[code - 2];
			} else {
				throw new IllegalArgumentException();
			}
		}
		// The ring overwrites its oldest slot, so slot order follows head rather than age.
		if (recentPositions.length > 0) {
			recentPositions[head] = distance;
			head = (head + 1) % recentPositions.length;
		}
		if (hashTable.length > 0) {
			hashTable[distance % hashTable.length] = distance;
		}
		input.position(in.position());
		return distance;
	}
}
