package patcher;

/**
 * The patches chosen in the selection dialog. patchTable holds the six bytes of the Game ID that
 * unlocks the sidequest, and strict, set by the uncompressed option, makes every file with an index
 * record be rebuilt.
 */
final class PatchOptions {
	final boolean	de12;
	final boolean	bk2;
	final boolean	sheliak;
	final boolean	vega;
	final boolean	bgm;
	/**
	 * Stored as given; the caller's array is shared, not copied.
	 */
	final byte[]	patchTable;
	final boolean	mergeDiscs;
	final boolean	uncompressed;
	final boolean	strict;
	
	PatchOptions(final boolean de12, final boolean bk2, final boolean sheliak, final boolean vega, final boolean bgm,
			final byte[] patchTable, final boolean mergeDiscs, final boolean uncompressed) {
		this.de12 = de12;
		this.bk2 = bk2;
		this.sheliak = sheliak;
		this.vega = vega;
		this.bgm = bgm;
		this.patchTable = patchTable;
		this.mergeDiscs = mergeDiscs;
		this.uncompressed = uncompressed;
		// strict is always equal to uncompressed here.
		strict = uncompressed;
	}
}
