package patcher;

/**
 * Block descriptor from readBlock: PatchDecoder reads flag bits 1, 2 and 4, distance and length.
 */
final class MatchInfo {
	final byte	flags;
	final int	distance;
	final int	length;
	
	MatchInfo(final byte flags, final int distance, final int length) {
		this.flags = flags;
		this.distance = distance;
		this.length = length;
	}
}
