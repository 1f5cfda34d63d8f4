package patcher;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Mode 0 is an absolute distance and 1 is relative to here. Modes 2..1+d add to a recent distance,
 * and the next h modes index a 256-entry table by one byte. Defaults: recent 2..5, table 6..8.
 */
final class DistanceDecoder {
	
	private final int[]	recentPositions;
	private final int[]	hashTable;
	private int			head;
	
	protected DistanceDecoder() {
		this((short) 4, (short) 3);
	}
	
	protected DistanceDecoder(final short recentCount, final short tableCount) {
		recentPositions = new int[recentCount];
		hashTable = new int[tableCount << 8];
	}
	
	private final short firstTableMode() {
		return (short) (2 + recentPositions.length);
	}
	
	public final void reset() {
		Arrays.fill(recentPositions, 0);
		Arrays.fill(hashTable, 0);
		head = 0;
	}
	
	public final int decodeDistance(final int here, final short mode, final ByteBuffer input) {
		int distance;
		// Returns -2 on empty or incomplete input. Reading goes through a duplicate, so input
		// advances only on success.
		if (input.remaining() == 0) return -2;
		final ByteBuffer in = input.duplicate();
		if (((mode >= firstTableMode()) && (mode <= (byte) (firstTableMode() + (hashTable.length / 256) - 1)))) {
			final short n = (short) (0xFF & in.get());
			distance = hashTable[((mode - firstTableMode()) << 8) + n];
		} else {
			int value;
			try {
				value = FrameHeader.readVarint(in);
			} catch (final ShortInputException ex) {
				return -2;
			}
			if (mode == 0) {
				distance = value;
			} else if (mode == 1) {
				distance = here - value;
			} else if ((mode >= 2) && (mode < firstTableMode())) {
				distance = value + recentPositions[mode - 2];
			} else {
				throw new IllegalArgumentException();
			}
		}
		// Every decoded distance enters the ring and the table, so later codes depend on this
		// exact update order.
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
