/*
 * Selects the patch records for one disc variant, checks source files against them and applies
 * them. The constructor builds a list of .pinf resource names from the PatchOptions and the
 * variant, then parses each resource into PatchRecord rows. Every record points into the shared,
 * zlib-inflated pdat.bin, which holds the delta bytes. check runs evaluate on every record and
 * logs length and checksum problems. process applies each matching delta to a file's bytes and
 * then writes fixed byte edits chosen by code and options. verify compares a result with the
 * record's expected length and CRC.
 */
package patcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

final class DiscPass {
	private static final boolean	german	= Main.germanLocale;
	
	final PatchRecord[]				entries;
	
	final int						variant;
	private final ArrayList			records	= new ArrayList();
	private final PatchOptions		options;
	
	private static final byte[]		patchData;
	
	static {
		byte[] loadedData = null;
		// Runs once per class load; an IOException here ends the process with exit code -1.
		try {
			loadedData = Disc.inflateZlib(Main.readStream(Thread.currentThread().getContextClassLoader().getResourceAsStream("pdat.bin")));
		} catch (final IOException ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
		patchData = loadedData;
	}
	
	// BK2 only
	private static final int[]	offsetsA	= {
			0x24d3ba,
			0x24d3ea															};
	
	// BK2 only
	private static final int[]	offsetsB	= new int[] {
			0x45201,
			0x45388,
			0x4545f,
			0x45500,
			0x455c3,
			0x4567d,
			0x45a40															};
	
	DiscPass(final PatchOptions options, final int variant) {
		this.variant = variant;
		this.options = options;
		String[] names = null;
		final ArrayList d1 = new ArrayList();
		final ArrayList d2 = new ArrayList();
		// s collects names loaded for every variant, while d1 and d2 hold names for variant 1 or 2
		// only. When de12 is set, bk2 chooses between the _bk2 and _bko names.
		final ArrayList s = new ArrayList();
		s.add("atria");
		if (options.bgm) s.add("bgm");
		if (options.sheliak) s.add("sheliak");
		if (options.de12) {
			d1.add("de12_d1");
			d2.add("de12_d2");
			s.add("de12");
			if (options.bk2) {
				d1.add("de12_d1_bk2");
				d2.add("de12_d2_bk2");
				s.add("de12_bk2");
			} else {
				d1.add("de12_d1_bko");
				d2.add("de12_d2_bko");
				s.add("de12_bko");
			}
		}
		if (options.vega) s.add("vega");
		switch (variant) {
			case 1:
				d1.addAll(s);
				names = (String[]) d1.toArray(new String[0]);
				break;
			case 2:
				d2.addAll(s);
				names = (String[]) d2.toArray(new String[0]);
				break;
			default:
				// Any other variant merges the shared names with both disc lists but drops
				// de12_d2_bk2 and de12_d2_bko. It still keeps de12_d2.
				s.addAll(d1);
				s.addAll(d2);
				s.remove("de12_d2_bk2");
				s.remove("de12_d2_bko");
				names = (String[]) s.toArray(new String[0]);
				break;
		}
		try {
			// A null patchData takes the same error path as a failed resource read.
			if (patchData == null) throw new IOException();
			for (final String name : names) {
				parseEntries(Main.readStream(Thread.currentThread().getContextClassLoader().getResourceAsStream(name + ".pinf")));
			}
		} catch (final IOException e) {
			Main.logLine("");
			Main.logLine(german ? "Fehler beim Laden der Patchdaten." : "Error while loading patch data.");
			Main.finish();
			// entries is final, so the error path still assigns the records parsed before the
			// failure.
			entries = (PatchRecord[]) records.toArray(new PatchRecord[0]);
			return;
		}
		entries = (PatchRecord[]) records.toArray(new PatchRecord[0]);
		records.clear();
	}
	
	final boolean needsRebuild() {
		return options.strict;
	}
	
	/**
	 * For each offset, writes 'I' twice, then shifts the following bytes down by five until a zero
	 * byte has been copied, so the terminating zero moves as well. Example: start 100 copies
	 * data[107] into data[102], data[108] into data[103], and so on.
	 */
	private static void applyPatchBytes(final byte[] data, final int[] offsets) {
		for (final int start : offsets) {
			data[start] = 'I';
			data[start + 1] = 'I';
			for (int i = start + 2, b = -1; b != 0; ++i) {
				b = data[i + 5];
				data[i] = (byte) b;
			}
		}
	}
	
	/**
	 * Rows are stored column by column, and each field is a big-endian int. Each 32-byte row
	 * yields 8 ints, with field c of row r at 4*r + 4*c*rows. Example: with 10 rows, field 2 of
	 * row 3 is read at 12 + 80 = 92. Bytes short of a full row are ignored.
	 */
	private final void parseEntries(final byte[] data) {
		final int rows = data.length / 32;
		final int[][] table = new int[rows][8];
		for (int column = 0; column < 8; column++) {
			for (int row = 0; row < rows; row++) {
				table[row][column] = Main.readBigEndianInt(data, (row << 2) + (column << 2) * rows);
			}
		}
		for (int i = 0; i < rows; i++) {
			records.add(new PatchRecord(table[i]));
		}
	}
	
	/**
	 * Every record with a matching code applies its delta in turn, so several records for one code
	 * chain, each taking the previous output as its source. The fixed edits that follow index data
	 * at set offsets, so a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	final byte[] process(final int code, byte[] data) throws IOException {
		for (final PatchRecord patch : entries) {
			if (patch.code == code) {
				data = DeltaPatcher.apply(data, Arrays.copyOfRange(patchData, patch.deltaOffset, patch.deltaOffset + patch.deltaLength));
			}
		}
		if ((code == 0x60006009) && options.de12) {
			if (options.bk2) {
				applyPatchBytes(data, offsetsB);
			}
			if (!options.vega) {
				data[0x189119] = 'e';
				data[0x18911a] = 'r';
				data[0x189124] = 'B';
				data[0x189125] = 'l';
				data[0x189126] = 'o';
				data[0x189127] = 'c';
				data[0x189128] = 'k';
				data[0x18912f] = 'e';
				data[0x189130] = 'n';
			}
		}
		if ((code == 0x60006001) && options.de12) {
			data[0x6BEE1] = ')';
			data[0x6BEE2] = ' ';
		}
		// For this code, uncompressed chooses between two sets of byte values, and de12 changes
		// the non-uncompressed edits. The six patchTable bytes go to two places: four start at
		// 0x25B208 and two at 0x25B210.
		if (code == 0xFFFFFFFF) {
			if (options.uncompressed) {
				data[0x113C53] = 1;
				data[0x156307] = 1;
				data[0x157790] = 'A';
				data[0x1ED0EC] = ' ';
				data[0x1ED0ED] = 0;
			} else {
				data[0x113C53] = 0;
				data[0x156307] = 0;
				data[0x157790] = '@';
				if (options.de12) {
					data[0x1ED0ED] = ' ';
				} else {
					data[0x1ED0EC] = 'G';
					data[0x1ED0ED] = 'a';
				}
			}
			if (options.de12 && options.bk2) {
				applyPatchBytes(data, offsetsA);
			}
			for (int i = 0; i < 4; i++) {
				data[i + 0x25B208] = options.patchTable[i];
			}
			data[0x25B210] = options.patchTable[4];
			data[0x25B211] = options.patchTable[5];
		}
		if ((code == 0xFFFFFFFE) && options.uncompressed) {
			if (options.bk2) {
				data[0x182F] = 0;
				data[0x186F] = 0;
			} else {
				data[0x1834] = 0;
				data[0x1874] = 0;
			}
		}
		return data;
	}
	
	/**
	 * Returns 1 if content is accepted, 16 on a length mismatch and 17 on a CRC mismatch. A code
	 * with no record returns 1 under strict and 15 otherwise. Only the first record with a
	 * matching code is checked.
	 */
	final int verify(final int code, final byte[] content) {
		// Code 0xFFFFFFFE is accepted without any length or CRC check.
		if (code == 0xFFFFFFFE) return 1;
		for (final PatchRecord e : entries) {
			if (e.code == code) {
				if (e.patchedLength != content.length) return 16;
				final int crc = crc32(content);
				if (crc == e.patchedCrc) return 1;
				else if (e.code == 0x60006009) {
					if (options.bk2) return 1;
					if (options.vega && options.de12 && (crc == 0xFA2AA31D)) return 1;
					if (options.vega && !options.de12 && (crc == 0x76BE1C8C)) return 1;
					if (!options.vega && options.de12 && (crc == 0x5969D810)) return 1;
					if (!options.vega && !options.de12 && (crc == 0xAD9616FC)) return 1;
				} else if (e.code == 0x60006001) {
					return 1;
				}
				return 17;
			}
		}
		return options.strict ? 1 : 15;
	}
	
	/**
	 * Returns false if any record evaluates to 11, 12, 13 or 14, and logs each of them. An already
	 * patched source (2) is logged but still passes. Codes 1, 15, 16, 17 and any others pass
	 * silently.
	 */
	final boolean check() {
		boolean result = true;
		for (final PatchRecord entry : entries) {
			switch (evaluate(entry)) {
				default:
				case - 1:
				case 15:
				case 17:
				case 16:
					break;
				case 14:
					Main.logFormat(german ? "Fehler beim Pr\u00fcfen der Datei %08X." : "Error while checking file %08X.", entry.code);
					result = false;
					break;
				case 13:
					Main.logFormat(german ? "Patchdatei %08X hat falsche Pr\u00fcfsumme: %08X, erwartet: %08X" : "Patch file %08X has wrong checksum: %08X, expected: %08X", entry.code, entry.found, entry.deltaCrc);
					result = false;
					break;
				case 12:
					Main.logFormat(german ? "Quelldatei %08X hat falsche Pr\u00fcfsumme: %08X, erwartet: %08X" : "Source file %08X has wrong checksum: %08X, expected: %08X", entry.code, entry.found, entry.sourceCrc);
					result = false;
					break;
				case 11:
					Main.logFormat(german ? "Quelldatei %08X hat falsche L\u00e4nge: %d, erwartet: %d" : "Source file %08X has wrong length: %d, expected: %d", entry.code, entry.found, entry.sourceLength);
					result = false;
					break;
				case 2:
					Main.logFormat(german ? "Quelldatei bereits gepatched: %08X" : "Source file has already been patched: %08X", entry.code);
					break;
				case 1:
					break;
			}
		}
		return result;
	}
	
	/**
	 * The delta's own checksum is checked first, then the source. found is overwritten to carry the
	 * value that check logs.
	 */
	final int evaluate(final PatchRecord e) {
		final int crc = crc32(Arrays.copyOfRange(patchData, e.deltaOffset, e.deltaOffset + e.deltaLength));
		if (crc != e.deltaCrc) {
			// bad checksum
			e.found = crc;
			return 13;
		}
		final Disc record = PatchFile.findRecord(e.code);
		if (record == null || record.getPart(variant) == null) {
			// not found
			return 15;
		}
		try {
			final byte[] extract = record.extractPart(variant);
			// The source may have either the unpatched or the patched length.
			if ((extract.length != e.sourceLength) && (extract.length != e.patchedLength)) {
				// wrong size
				e.found = extract.length;
				return 11;
			}
			final int actual = crc32(extract);
			// The patched CRC is tested before the source CRC, so an already patched file reports 2.
			if (actual == e.patchedCrc) {
				// patched already
				return 2;
			} else if (actual == e.sourceCrc) {
				// unmodified
				return 1;
			} else {
				// bad checksum
				e.found = actual;
				return 12;
			}
		} catch (final IOException e1) {
			return 14;
		}
	}
	
	/**
	 * CRC32 returns an unsigned 32-bit value in a long. The cast keeps its low 32 bits, so the
	 * result compares directly with the int CRCs stored in records.
	 */
	private static final int crc32(final byte[] data) {
		final CRC32 function = new CRC32();
		function.update(data);
		return (int) function.getValue();
	}
}
