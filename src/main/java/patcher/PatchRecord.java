package patcher;

/**
 * One patch rule. Identity is decided by code alone.
 */
final class PatchRecord {
	final int code;
	final int offset;
	final int size;
	final int flags;
	final int extra;
	final int part;
	final int type;
	final int link;
	int hits = 0;
	
	PatchRecord(final int[] params) {
		code = params[0];
		offset = params[1];
		size = params[2];
		flags = params[3];
		extra = params[4];
		part = params[5];
		type = params[6];
		link = params[7];
	}

	@Override
	public final boolean equals(Object object) {
		return object != null && object instanceof PatchRecord && ((PatchRecord) object).code == code;
    }

	@Override
	public final int hashCode() {
		return code;
	}
}
