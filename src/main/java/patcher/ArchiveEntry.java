/*
 * Describes one named byte range of a PatchFile archive and loads its bytes on demand. A shared
 * entry takes its name, offset and length from a master entry but keeps its own name offset.
 * readData reads a shared entry from the archive's sourceFile, and any other entry from its
 * inputFile.
 */
package patcher;

import java.io.IOException;

/**
 * equals compares names only, so nameOffset, offset and shared are ignored.
 */
final class ArchiveEntry {
	
	private final PatchFile	archive;
	
	final String			name;
	final int				nameOffset;
	final int				offset;
	final int				length;
	boolean					raw		= true;
	int						outOffset;
	int						outSize;
	Disc					disc;
	final boolean			shared;
	
	ArchiveEntry(final PatchFile archive, final String name, final int nameOffset, final int offset, final int length) {
		this.archive = archive;
		this.name = name;
		this.nameOffset = nameOffset;
		this.offset = offset;
		this.length = length;
		shared = false;
	}
	
	ArchiveEntry(final PatchFile archive, final ArchiveEntry master, final int nameOffset) {
		this.archive = archive;
		name = master.name;
		this.nameOffset = nameOffset;
		offset = master.offset;
		length = master.length;
		shared = true;
	}
	
	/**
	 * Allocates exactly length bytes and seeks to offset before reading, so each call reads the
	 * same range again.
	 */
	final byte[] readData() throws IOException {
		final byte[] out = new byte[length];
		if (shared) {
			archive.sourceFile.seek(offset);
			archive.sourceFile.read(out);
		} else {
			archive.inputFile.seek(offset);
			archive.inputFile.read(out);
		}
		return out;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if ((o == null) || !(o instanceof ArchiveEntry)) return false;
		return name.equals(((ArchiveEntry) o).name);
	}
}
