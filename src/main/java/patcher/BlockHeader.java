package patcher;

/**
 * The section lengths of one delta window, in the order they are stored: data for ADD and RUN,
 * instructions, then COPY addresses, followed by the window checksum (0 when none is stored).
 */
final class BlockHeader {
	final int	commandBytes;
	final int	literalBytes;
	final int	extraBytes;
	final int	checksum;
	
	BlockHeader(final int commandBytes, final int literalBytes, final int extraBytes, final int checksum) {
		this.commandBytes = commandBytes;
		this.literalBytes = literalBytes;
		this.extraBytes = extraBytes;
		this.checksum = checksum;
	}
}
