package patcher;

/**
 * Block descriptor from readBlock: PatchDecoder reads flag bits 1, 2 and 4 and
 * the segment's length and position.
 */
final class MatchInfo {
	final byte	flags;
	final int	segmentLength;
	final int	segmentPosition;
	
	MatchInfo(final byte flags, final int segmentLength, final int segmentPosition) {
		this.flags = flags;
		this.segmentLength = segmentLength;
		this.segmentPosition = segmentPosition;
	}
}
