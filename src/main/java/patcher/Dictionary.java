package patcher;

/**
 * The instruction code table of a delta (RFC 3284, section 5). For each opcode it holds the type,
 * size and mode of the first instruction and of the second one that may follow it. Types are 0 for
 * none, 1 ADD, 2 RUN and 3 COPY; a size of 0 means the size follows as a varint.
 */
final class Dictionary {
	
	// bytes of a table as stored in a delta: six arrays of 256
	static final int			MIN_SIZE	= 6 * 256;
	
	/**
	 * A single table shared by every caller. Its arrays are final but still writable, so it must
	 * not be changed.
	 */
	static final Dictionary		standard	= new Dictionary();
	
	final byte[]				types				= new byte[256];
	final byte[]				firstValues			= new byte[256];
	final byte[]				secondValues		= new byte[256];
	final byte[]				pendingTypes		= new byte[256];
	final byte[]				pendingFirstValues	= new byte[256];
	final byte[]				pendingSecondValues	= new byte[256];
	
	/**
	 * The default table of RFC 3284, section 5.6.
	 */
	Dictionary() {
		// Codes are handed out in order: 0 is RUN, and 1-18 are ADD sizes 0-17. Then come 9 modes
		// × 16 COPY sizes (0 and 4-18) = 144, 72 ADD+COPY pairs for modes 0-5, 12 for modes 6-8,
		// and 9 COPY+ADD. That is 1+18+144+72+12+9 = 256.
		int code = 0;
		set(code++, 2, 0, 0, 0, 0, 0);
		for (int size = 0; size <= 17; size++)
			set(code++, 1, size, 0, 0, 0, 0);
		for (int mode = 0; mode <= 8; mode++) {
			set(code++, 3, 0, mode, 0, 0, 0);
			for (int size = 4; size <= 18; size++)
				set(code++, 3, size, mode, 0, 0, 0);
		}
		for (int mode = 0; mode <= 5; mode++)
			for (int addSize = 1; addSize <= 4; addSize++)
				for (int copySize = 4; copySize <= 6; copySize++)
					set(code++, 1, addSize, 0, 3, copySize, mode);
		for (int mode = 6; mode <= 8; mode++)
			for (int addSize = 1; addSize <= 4; addSize++)
				set(code++, 1, addSize, 0, 3, 4, mode);
		for (int mode = 0; mode <= 8; mode++)
			set(code++, 3, 4, mode, 1, 1, 0);
	}
	
	/**
	 * Reads a table in the order of RFC 3284, section 7: first types, second types, first sizes,
	 * second sizes, first modes, second modes.
	 */
	Dictionary(final byte[] data) {
		// Reads only the first MIN_SIZE bytes; a shorter array makes arraycopy throw.
		final byte[][] arrays = order();
		for (int i = 0; i < arrays.length; i++)
			System.arraycopy(data, i * 256, arrays[i], 0, 256);
	}
	
	final byte[] data() {
		final byte[][] arrays = order();
		final byte[] data = new byte[MIN_SIZE];
		for (int i = 0; i < arrays.length; i++)
			System.arraycopy(arrays[i], 0, data, i * 256, 256);
		return data;
	}
	
	private byte[][] order() {
		// Both the byte constructor and data() walk this one order, so a table written by data()
		// reads back unchanged.
		return new byte[][] { types, pendingTypes, firstValues, pendingFirstValues, secondValues, pendingSecondValues };
	}
	
	/**
	 * Sizes are stored in firstValues and modes in secondValues; the pending arrays hold the
	 * second instruction of the opcode.
	 */
	private void set(final int code, final int type, final int size, final int mode, final int pendingType,
			final int pendingSize, final int pendingMode) {
		types[code] = (byte) type;
		firstValues[code] = (byte) size;
		secondValues[code] = (byte) mode;
		pendingTypes[code] = (byte) pendingType;
		pendingFirstValues[code] = (byte) pendingSize;
		pendingSecondValues[code] = (byte) pendingMode;
	}
}
