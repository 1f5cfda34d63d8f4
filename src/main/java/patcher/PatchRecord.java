/*
 * Holds one patch descriptor built from eight ints in a fixed order: code, source and patched
 * lengths, delta offset and length, then three CRCs.
 */
package patcher;

final class PatchRecord {
	final int code;
	final int sourceLength;
	final int patchedLength;
	final int deltaOffset;
	final int deltaLength;
	final int sourceCrc;
	final int patchedCrc;
	final int deltaCrc;
	int found = 0;
	
	PatchRecord(final int[] params) {
		code = params[0];
		sourceLength = params[1];
		patchedLength = params[2];
		deltaOffset = params[3];
		deltaLength = params[4];
		sourceCrc = params[5];
		patchedCrc = params[6];
		deltaCrc = params[7];
	}

	/**
	 * Equality and hash use only code, so records with the same code count as equal.
	 */
	@Override
	public final boolean equals(Object object) {
		return object != null && object instanceof PatchRecord && ((PatchRecord) object).code == code;
    }

	@Override
	public final int hashCode() {
		return code;
	}
}
