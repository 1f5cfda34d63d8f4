package patcher;

/**
 * The section lengths of one delta window, in the order they are stored: data for ADD and RUN,
 * instructions, then COPY addresses, followed by the window checksum (0 when none is stored).
 */
final class BlockHeader {
	final int	dataBytes;
	final int	instructionBytes;
	final int	addressBytes;
	final int	checksum;
	
	/**
	 * Takes the three section lengths in their stored order, then the checksum; no value is
	 * checked here.
	 */
	BlockHeader(final int dataBytes, final int instructionBytes, final int addressBytes, final int checksum) {
		this.dataBytes = dataBytes;
		this.instructionBytes = instructionBytes;
		this.addressBytes = addressBytes;
		this.checksum = checksum;
	}
}
