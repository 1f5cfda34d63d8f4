/*
 * Reads a disc image, checks its header and table of contents, and writes a patched copy beside
 * it. open parses the image into entries and loads index.bin into a record table held statically
 * for every instance; linkEntries ties FILE_ entries to those records by disc part. mergeFrom can
 * append another image's missing entries. applyPatch then writes the header, the processed
 * executable block, the grouped entries and a rebuilt TOC, and flushTable writes the updated
 * record table back and closes the output. initStates separately folds how patch records evaluate
 * against the loaded discs into summary states.
 */
package patcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

final class PatchFile {
	private static final boolean localized = Main.germanLocale;

	/**
	 * Summary states filled by initStates: 1 when every evaluated record gave 1, 3 when every one
	 * gave 2, 2 when both results occurred, and 4 once any other result appeared.
	 */
	static int versionState;
	static int languageState;
	static int musicState;
	static int voicesState;
	static int crossState;

	private final String path;
	private final String patchedPath;
	/**
	 * Set by open to 1 or 2 from the header's disc byte; stays 0 until then.
	 */
	int discNumber = 0;

	/**
	 * Header values read at 0x420 by open: start of the executable block, TOC position and TOC
	 * size.
	 */
	private int dataStart;
	private int tocOffset;
	private int tocSize;
	private int entryCount;
	/**
	 * Executable block of 0x25BE20 bytes read from dataStart; applyPatch writes its processed form
	 * right after the copied header.
	 */
	private byte[] exeData;

	RandomAccessFile inputFile;
	/**
	 * Second image set by mergeFrom; when non-null, applyPatch copies the header from it and reads
	 * shared entries from it.
	 */
	RandomAccessFile sourceFile;
	/**
	 * Opened by applyPatch and closed only by flushTable, so flushTable has to follow a successful
	 * applyPatch.
	 */
	private RandomAccessFile outputFile;

	/**
	 * Position of index.bin: open stores its input offset, and applyPatch replaces it with the
	 * output offset that flushTable writes to.
	 */
	private int indexOffset;
	private int indexSize;

	private ArchiveEntry[] entries;
	private static boolean tablesLoaded = false;
	private static byte[] tableBytes;
	/**
	 * Parsed from the first index.bin loaded and static, so both discs share one set of records
	 * and their part links.
	 */
	private static Disc[] tableRecords;
	/**
	 * Raw NUL-separated entry names, written back unchanged after the TOC records.
	 */
	private byte[] nameTable;

	/**
	 * Inserts _patched before the extension, or appends it when there is no dot after the last
	 * separator; for example /x/game.iso gives /x/game_patched.iso.
	 */
	PatchFile(File file) {
		path = file.getAbsolutePath();
		// Only the last dot of the file name counts, so "a.b.iso" becomes "a.b_patched.iso".
		if (path.lastIndexOf('.') > path.lastIndexOf(File.separatorChar)) {
			int dotIndex = path.lastIndexOf('.');
			patchedPath = path.substring(0, dotIndex) + "_patched" + path.substring(dotIndex);
		} else
			patchedPath = path + "_patched";
	}

	/**
	 * Linear search of the shared table by record index; returns null when none matches, and needs
	 * open to have loaded the table first.
	 */
	final static Disc findRecord(final int id) {
		for (Disc obj : tableRecords)
			if (obj.index == id)
				return obj;
		return null;
	}

	/**
	 * Folds evaluate results over fixed groups of record codes into the static states, starting
	 * from whatever values those fields already hold.
	 */
	static final void initStates() {
		// pass1 targets disc 1 when it is loaded and disc 2 otherwise, and pass2 does the reverse,
		// so both passes work with only one disc present.
		final DiscPass pass1 = new DiscPass(new PatchOptions(true, true, true, true, true, null, true, true), Main.disc1 != null ? 1 : 2);
		final DiscPass pass2 = new DiscPass(new PatchOptions(true, true, true, true, true, null, true, true), Main.disc2 != null ? 2 : 1);

		// Checks the seven codes from 0xE00077E7 to 0xE0007811 in steps of 7. Result 1 sets the
		// state to 1, or to 2 if a 2 was seen. Result 2 sets it to 3, or to 2 if a 1 was seen. Any
		// other result sets 4 and stops. For example, results 1, 1, 2 give states 1, 1, 2.
		versionLoop: for (int i = 0xE00077E7; i <= 0xE0007811; i += 0x7) {
			for (PatchRecord rec : pass1.entries)
				if (rec.code == i)
					switch (pass1.evaluate(rec)) {
						case 1:
							switch (versionState) {
								case 2:
								case 3:
									versionState = 2;
									break;
								default:
									versionState = 1;
									break;
							}
							break;
						case 2:
							switch (versionState) {
								case 1:
								case 2:
									versionState = 2;
									break;
								default:
									versionState = 3;
									break;
							}
							break;
						default:
							versionState = 4;
							break versionLoop;
					}
		}

		// Each list gets its own base added below, for example 0x21CF + 0x60000000 = 0x600021CF,
		// and all four feed languageState by the version-loop rules; a result of 4 stops only the
		// list being scanned, and later lists still update the state.
		short[] ids = { 0x21CF, 0x2300, 0x2301, 0x2302, 0x2400, 0x3001, 0x3004, 0x3008, 0x3009, 0x300A, 0x300B, 0x300C };
		short[] idsB = { 0x03F7, 0x08C0, 0x08C7, 0x08CE, 0x08D5, 0x08DC, 0x08E3, 0x08EA, 0x08F1 };
		short[] idsC = { 0x0007, 0x0069, 0x0070, 0x0085, 0x00AF, 0x00C4, 0x00CB, 0x0111, 0x013B, 0x01A4, 0x01AB, 0x0222,
				0x02FB, 0x0309, 0x0317, 0x031E, 0x0325, 0x032C, 0x0348, 0x03A3, 0x03CD, 0x041A, 0x0428, 0x042F, 0x0444,
				0x0491 };
		short[] idsD = { 0x0007, 0x002A, 0x0031, 0x0069, 0x007E, 0x009A, 0x00EE, 0x019D, 0x01B2, 0x01E3, 0x0214, 0x025A,
				0x028B, 0x0292, 0x02A7 };

		idLoop: for (short id : ids) {
			for (PatchRecord rec : pass1.entries) {
				if (rec.code == id + 0x60000000)
					switch (pass1.evaluate(rec)) {
						case 1:
							switch (languageState) {
								case 2:
								case 3:
									languageState = 2;
									break;
								default:
									languageState = 1;
									break;
							}
							break;
						case 2:
							switch (languageState) {
								case 1:
								case 2:
									languageState = 2;
									break;
								default:
									languageState = 3;
									break;
							}
							break;
						default:
							languageState = 4;
							break idLoop;
					}
			}
		}

		idLoop: for (short id : idsB) {
			for (PatchRecord rec : pass1.entries) {
				if (rec.code == id + 0xE0007000)
					switch (pass1.evaluate(rec)) {
						case 1:
							switch (languageState) {
								case 2:
								case 3:
									languageState = 2;
									break;
								default:
									languageState = 1;
									break;
							}
							break;
						case 2:
							switch (languageState) {
								case 1:
								case 2:
									languageState = 2;
									break;
								default:
									languageState = 3;
									break;
							}
							break;
						default:
							languageState = 4;
							break idLoop;
					}
			}
		}

		idLoop: for (short id : idsC) {
			for (PatchRecord rec : pass1.entries) {
				if (rec.code == id + 0xC0008000)
					switch (pass1.evaluate(rec)) {
						case 1:
							switch (languageState) {
								case 2:
								case 3:
									languageState = 2;
									break;
								default:
									languageState = 1;
									break;
							}
							break;
						case 2:
							switch (languageState) {
								case 1:
								case 2:
									languageState = 2;
									break;
								default:
									languageState = 3;
									break;
							}
							break;
						default:
							languageState = 4;
							break idLoop;
					}
			}
		}

		// Only this list is evaluated through pass2, the pass aimed at the other disc.
		idLoop: for (short id : idsD) {
			for (PatchRecord rec : pass2.entries) {
				if (rec.code == id + 0xA0008000)
					switch (pass2.evaluate(rec)) {
						case 1:
							switch (languageState) {
								case 2:
								case 3:
									languageState = 2;
									break;
								default:
									languageState = 1;
									break;
							}
							break;
						case 2:
							switch (languageState) {
								case 1:
								case 2:
									languageState = 2;
									break;
								default:
									languageState = 3;
									break;
							}
							break;
						default:
							languageState = 4;
							break idLoop;
					}
			}
		}

		// In each single-code check the first matching record decides: result 1 gives 1, 2 gives 3
		// and anything else gives 4; the state is left unchanged when no record has the code.
		for (PatchRecord rec : pass1.entries)
			if (rec.code == 0xE00079BC) {
				switch (pass1.evaluate(rec)) {
					case 1:
						crossState = 1;
						break;
					case 2:
						crossState = 3;
						break;
					default:
						crossState = 4;
						break;
				}
				break;
			}
		for (PatchRecord rec : pass1.entries)
			if (rec.code == 0x70004F8B) {
				switch (pass1.evaluate(rec)) {
					case 1:
						musicState = 1;
						break;
					case 2:
						musicState = 3;
						break;
					default:
						musicState = 4;
						break;
				}
				break;
			}
		for (PatchRecord rec : pass1.entries)
			if (rec.code == 0x7000414E) {
				switch (pass1.evaluate(rec)) {
					case 1:
						voicesState = 1;
						break;
					case 2:
						voicesState = 3;
						break;
					default:
						voicesState = 4;
				}
				break;
			}
	}

	/**
	 * Parses the bytes as 16-byte records of four big-endian ints, ignoring any bytes past the
	 * last full record. After the first load it only compares the new bytes with the stored ones
	 * and reports whether they are identical, leaving the records untouched.
	 */
	private static boolean loadTable(byte[] oTable) throws IOException {
		if (!tablesLoaded) {
			tableBytes = oTable;
			tableRecords = new Disc[oTable.length / 16];
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(oTable));
			for (int i = 0; i < oTable.length / 16; i++) {
				int index = s.readInt();
				int length = s.readInt();
				int compression = s.readInt();
				int flags = s.readInt();
				tableRecords[i] = new Disc(index, length, compression, flags);
			}
			tablesLoaded = true;
			return true;
		} else {
			if (oTable.length != tableBytes.length)
				return false;
			for (int i = 0; i < oTable.length; i++)
				if (oTable[i] != tableBytes[i])
					return false;
			return true;
		}
	}

	final void markEntries(int part) {
		linkEntries(entries, part);
	}

	/**
	 * Links each FILE_ entry to the first record whose index equals the eight hex digits after the
	 * prefix, storing the entry as part 1, 2 or 3 and pointing the entry back at the record; other
	 * names and unmatched hashes are skipped.
	 */
	private static void linkEntries(ArchiveEntry[] entries, int part) {
		for (ArchiveEntry entry : entries) {
			if (entry.name.startsWith("FILE_")) {
				// Parsing as long and then narrowing keeps hashes above 0x7FFFFFFF, so FFFFFFFF
				// becomes -1 and matches the signed record index; names shorter than 13 characters
				// or holding non-hex digits throw.
				int hash = (int) Long.parseLong(entry.name.substring(5, 13), 16);
				for (Disc obj : tableRecords) {
					if (hash == obj.index) {
						switch (part) {
							case 1:
								obj.part1 = entry;
								break;
							case 2:
								obj.part2 = entry;
								break;
							case 3:
								obj.part3 = entry;
								break;
						}
						entry.disc = obj;
						break;
					}
				}
			}
		}
	}

	/**
	 * Adds every entry of the other image not already in this one, giving each a name offset after
	 * the existing table, and makes that image the source for header and shared data; the whole
	 * list is then relinked with new entries as part 3.
	 */
	final void mergeFrom(PatchFile externalFile) throws IOException {
		ArrayList<ArchiveEntry> newEntries = new ArrayList<ArchiveEntry>();
		ArrayList<ArchiveEntry> internalEntries = new ArrayList<ArchiveEntry>(Arrays.asList(entries));
		ArrayList<ArchiveEntry> externalEntries = new ArrayList<ArchiveEntry>(Arrays.asList(externalFile.entries));
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(s);
		// 0x593B is the disc-1 name table size 0x593A plus the zero byte left between the old and
		// new names below.
		int newNameOffset = 0x593B;
		for (ArchiveEntry entry : externalEntries) {
			if (!internalEntries.contains(entry)) {
				newEntries.add(new ArchiveEntry(this, entry, newNameOffset));
				os.write(entry.name.getBytes());
				os.write(0);
				// Each name takes its length plus a terminating zero, so names of 5 and 7
				// characters get offsets 0x593B and 0x5941.
				newNameOffset += entry.name.length();
				newNameOffset += 1;
			}
		}
		os.flush();
		ArchiveEntry[] uniqueEntries = newEntries.toArray(new ArchiveEntry[] {});
		ArchiveEntry[] entryRecords = new ArchiveEntry[entries.length + uniqueEntries.length];
		byte[] newTable = s.toByteArray();
		byte[] nameArray = new byte[nameTable.length + newTable.length + 1];
		int i;
		for (i = 0; i < entries.length; i++)
			entryRecords[i] = entries[i];
		for (; i < entryRecords.length; i++)
			entryRecords[i] = uniqueEntries[i - entries.length];
		for (i = 0; i < nameTable.length; i++)
			nameArray[i] = nameTable[i];
		// Skips one index so that a zero byte separates the old table from the appended names.
		i++;
		for (; i < nameArray.length; i++)
			nameArray[i] = newTable[i - nameTable.length - 1];
		entries = entryRecords;
		// entryCount stays one below the TOC count, matching the decrement in open.
		entryCount += uniqueEntries.length;
		sourceFile = externalFile.inputFile;
		nameTable = nameArray;
		linkEntries(entries, 3);
	}

	/**
	 * Rewrites every record at indexOffset, which applyPatch has moved to index.bin's output
	 * position, so lengths and compression values changed during patching reach the output; then
	 * closes it.
	 */
	final void flushTable() throws IOException {
		outputFile.seek(indexOffset);
		for (Disc obj : tableRecords) {
			outputFile.writeInt(obj.index);
			outputFile.writeInt(obj.length);
			outputFile.writeInt(obj.compression);
			outputFile.writeInt(obj.flags);
		}
		outputFile.close();
	}

	/**
	 * Returns 1 on success, a verify status other than 1 as soon as an entry fails, or 4 on any
	 * exception.
	 */
	final int applyPatch(DiscPass pass) {
		// A record's part for this pass is copied raw unless the pass holds a record with the same
		// code.
		for (int i = 0; i < tableRecords.length; i++) {
			final Disc obj = tableRecords[i];
			if (obj.getPart(pass.variant) != null) {
				final Disc finalObj = obj;
				boolean isRemoved = false;
				for (PatchRecord rec : pass.entries) {
					if (rec.code == finalObj.index) {
						isRemoved = true;
						break;
					}
				}
				if (isRemoved)
					tableRecords[i].getPart(pass.variant).raw = false;
				else
					tableRecords[i].getPart(pass.variant).raw = true;
			}
		}
		boolean isOpening = false;
		for (PatchRecord rec : pass.entries) {
			// Code -2 in the pass marks opening.bnr for processing.
			if (rec.code == -2) {
				isOpening = true;
				break;
			}
		}
		final boolean openingFlag = isOpening;
		try {
			outputFile = new RandomAccessFile(patchedPath, "rw");
			// The header copy comes from the merge source when one is set, otherwise from this
			// image.
			RandomAccessFile sourceFile = this.sourceFile != null ? this.sourceFile : inputFile;
			sourceFile.seek(0);
			outputFile.seek(0);
			outputFile.setLength(0);
			byte[] lastPart = new byte[dataStart];
			sourceFile.read(lastPart);
			outputFile.write(lastPart);
			// The executable block goes directly after the header bytes and is processed under
			// index -1.
			outputFile.write(pass.process(-1, exeData));
			if (this.sourceFile != null) {
				// For merged output, overwrites the TOC size field read at 0x428 in open and the
				// field after it.
				outputFile.seek(0x428);
				outputFile.writeInt(0xCE4D);
				outputFile.writeInt(0xCE4D);
			}
			// Entry data is laid out from 0x800000 onward, wherever the executable block ended.
			long offset = 0x800000;
			// entries are written grouped by category, in the order of these cases
			for (int o = 1; o < 41; o++)
				for (ArchiveEntry entry : entries) {
					final ArchiveEntry finalEntry = entry;
					final int finalI = o;
					boolean checkBool = false;
					// Group tests are substring matches, with numbers compared in decimal form
					// through containsId; for example FILE_60001001 falls in group 4, and group 16
					// takes names containing 600060 except 60006009.
					switch (finalI) {
						case 1:
							checkBool = finalEntry.name.contains("opening.bnr");
							break;
						case 2:
							checkBool = finalEntry.name.contains("debug_font");
							break;
						case 3:
							checkBool = finalEntry.name.contains("index.bin");
							break;
						case 4:
							checkBool = containsId(finalEntry.name, 60001001);
							break;
						case 5:
							checkBool = containsId(finalEntry.name, 60003102);
							break;
						case 6:
							checkBool = containsId(finalEntry.name, 60003103);
							break;
						case 7:
							checkBool = containsId(finalEntry.name, 60001002);
							break;
						case 8:
							checkBool = containsId(finalEntry.name, 60003000);
							break;
						case 9:
							checkBool = containsId(finalEntry.name, 60003001);
							break;
						case 10:
							checkBool = containsId(finalEntry.name, 60003006);
							break;
						case 11:
							checkBool = containsId(finalEntry.name, 60006009);
							break;
						case 12:
							checkBool = containsId(finalEntry.name, 70004000);
							break;
						case 13:
							checkBool = containsId(finalEntry.name, 70004002);
							break;
						case 14:
							checkBool = containsId(finalEntry.name, 70004011);
							break;
						case 15:
							checkBool = containsId(finalEntry.name, 70004020);
							break;
						case 16:
							checkBool = containsId(finalEntry.name, 600060) && !containsId(finalEntry.name, 60006009);
							break;
						case 17:
							checkBool = containsId(finalEntry.name, 600062);
							break;
						case 18:
							checkBool = containsId(finalEntry.name, 500061);
							break;
						case 19:
							checkBool = containsId(finalEntry.name, 300061);
							break;
						case 20:
							checkBool = containsId(finalEntry.name, 500010);
							break;
						case 21:
							checkBool = containsId(finalEntry.name, 300010);
							break;
						case 22:
							checkBool = finalEntry.name.contains("E0008");
							break;
						case 23:
							checkBool = finalEntry.name.contains("C0008");
							break;
						case 24:
							checkBool = finalEntry.name.contains("A0008");
							break;
						case 25:
							checkBool = containsId(finalEntry.name, 700040)
									&& !containsId(finalEntry.name, 70004000)
									&& !containsId(finalEntry.name, 70004002)
									&& !containsId(finalEntry.name, 70004011)
									&& !containsId(finalEntry.name, 70004020);
							break;
						case 26:
							checkBool = containsId(finalEntry.name, 700041);
							break;
						case 27:
							checkBool = containsId(finalEntry.name, 500040);
							break;
						case 28:
							checkBool = containsId(finalEntry.name, 500041);
							break;
						case 29:
							checkBool = containsId(finalEntry.name, 300040);
							break;
						case 30:
							checkBool = containsId(finalEntry.name, 300041);
							break;
						case 31:
							checkBool = finalEntry.name.contains("E00020");
							break;
						case 32:
							checkBool = finalEntry.name.contains("C00020");
							break;
						case 33:
							checkBool = finalEntry.name.contains("A00020");
							break;
						case 34:
							checkBool = finalEntry.name.contains("E000A000");
							break;
						case 35:
							checkBool = containsId(finalEntry.name, 600010)
									&& !containsId(finalEntry.name, 60001001) && !containsId(finalEntry.name, 60001002);
							break;
						case 36:
							checkBool = finalEntry.name.contains("A0007");
							break;
						case 37:
							checkBool = finalEntry.name.contains("E0007");
							break;
						case 38:
							checkBool = finalEntry.name.contains("60002");
							break;
						case 39:
							checkBool = finalEntry.name.contains("70004F");
							break;
						case 40:
							checkBool = containsId(finalEntry.name, 60003)
									&& !containsId(finalEntry.name, 60003000)
									&& !containsId(finalEntry.name, 60003001)
									&& !containsId(finalEntry.name, 60003006)
									&& !containsId(finalEntry.name, 60003102)
									&& !containsId(finalEntry.name, 60003103);
							break;
					}
					if (checkBool) {
						// A -2 record in the pass forces opening.bnr through processing, using a
						// placeholder record of length 0x1960.
						if (openingFlag && entry.name.equals("opening.bnr")) {
							entry.raw = false;
							entry.disc = new Disc(-2, 0x1960, 0, 0);
						}
						// Entries marked shared are read from the merge source, and all others
						// from this image.
						RandomAccessFile input = entry.shared ? this.sourceFile : inputFile;
						entry.outOffset = (int) offset;
						input.seek(entry.offset);
						outputFile.seek(offset);
						byte[] data = new byte[entry.length];
						input.read(data);
						// Raw entries are copied as they are unless a rebuild is needed and a
						// record exists.
						if (entry.raw && (!pass.needsRebuild() || entry.disc == null)) {
							Main.setStatus(entry.name, true);
							outputFile.write(data);
							entry.outSize = entry.length;
							offset += entry.length;
						} else {
							Main.setStatus(entry.name, false);
							// On the processed path the data is decoded by the record's method,
							// patched and verified, and the record's length becomes the patched
							// size.
							data = Disc.decodeByMethod(data, entry.disc.method);
							byte[] patchedData = pass.process(entry.disc.index, data);
							// Any nonzero compression is set to 1 here so the check after verify
							// can tell that the entry was compressed.
							if (entry.disc.compression != 0)
								entry.disc.compression = 1;
							entry.disc.length = patchedData.length;
							int status;
							switch (status = pass.verify(entry.disc.index, patchedData)) {
								case 1:
									Main.appendText(entry.name + " \u2713 ");
									break;
								case 0x10:
									Main.logFormat(localized ? "L\u00E4nge falsch nach Patchen von %s"
											: "Length mismatch after patching %s", new Object[] { entry.name });
									break;
								case 0x11:
									Main.logFormat(localized ? "Pr\u00FCfsumme falsch nach Patchen von %s"
											: "Checksum mismatch after patching %s", new Object[] { entry.name });
									break;
								default:
									Main.logFormat(localized ? "Unbekannter Fehler beim Patchen von %s"
											: "Unknown error while patching %s", new Object[] { entry.name });
									break;
							}
							if (status != 1)
								return status;
							// When the pass needs a rebuild the data is stored uncompressed;
							// otherwise data that was compressed is LZSS-encoded again and tagged
							// 0x1000000.
							if (pass.needsRebuild())
								entry.disc.compression = 0;
							if (entry.disc.compression != 0) {
								entry.disc.compression = 0x1000000;
								patchedData = Disc.encodeLzss(patchedData);
							}
							outputFile.write(patchedData);
							entry.outSize = patchedData.length;
							offset += entry.outSize;
						}
						// keep entries 4-byte aligned
						while (offset % 4 != 0)
							offset++;
					}
				}
			Main.setStatus(null, true);
			// TOC header: byte 1, seven skipped bytes and a count that includes this 12-byte
			// header, hence entryCount + 1. One 12-byte record per entry follows, then the name
			// table.
			outputFile.seek(tocOffset);
			outputFile.writeByte(1);
			outputFile.skipBytes(7);
			outputFile.writeInt(entryCount + 1);
			for (ArchiveEntry entry : entries) {
				outputFile.writeInt(entry.nameOffset);
				outputFile.writeInt(entry.outOffset);
				outputFile.writeInt(entry.outSize);
				// flushTable later writes the record table at index.bin's new position.
				if (entry.name.equals("index.bin"))
					indexOffset = entry.outOffset;
			}
			outputFile.write(nameTable);
			// Pads the image length to a multiple of 2048; for example an offset of 0x800001 grows
			// to 0x800800.
			while (offset % 2048 != 0)
				offset++;
			outputFile.setLength(offset);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 4;
		}
		return 1;
	}

	/**
	 * Matches the decimal digits of id anywhere in the name, so 600060 also matches 60006009.
	 */
	private final static boolean containsId(final String str, final int id) {
		return str.contains(String.valueOf(id));
	}

	/**
	 * Returns 1 when the image is valid, 2 when the file is missing, 3 on a read error, 5 or 6 for
	 * an unsupported ident or disc, 7 for a layout mismatch, 8 for a bad index, 9 for a count
	 * of 2032, and 10 when the same disc is already loaded.
	 */
	final int open() {
		// Only an accepted image stays open.
		boolean accepted = false;
		try {
			inputFile = new RandomAccessFile(path, "r");
			// Only one ident value is parsed; another recognised value gives 6 and anything else
			// 5.
			int ident = inputFile.readInt();
			switch (ident) {
				case 0x474B3445:
					short makerCode = inputFile.readShort();
					byte discByte = inputFile.readByte();
					// Maker code "01" with disc byte 0 or 1 gives disc 1 or 2.
					if (makerCode == 0x3031 && discByte >= 0 && discByte <= 1)
						discNumber = discByte + 1;
					else
						return 5;
					// Refuses a disc number that Main already holds.
					if (discNumber == 1 && Main.disc1 != null || discNumber == 2 && Main.disc2 != null)
						return 10;
					// Four header ints at 0x420: data start, TOC offset, TOC size and a value that
					// is skipped.
					inputFile.seek(0x420);
					dataStart = inputFile.readInt();
					tocOffset = inputFile.readInt();
					tocSize = inputFile.readInt();
					inputFile.readInt();
					if (discNumber == 1 && tocSize != 0xA5C7
							|| discNumber == 2 && tocSize != 0xA663)
						return 7;
					inputFile.seek(dataStart);
					exeData = new byte[0x25BE20];
					inputFile.read(exeData);
					inputFile.seek(tocOffset);
					// The TOC starts with a 12-byte header whose first byte must be 1 and whose
					// count includes the header itself.
					entryCount = inputFile.readByte();
					if (entryCount != 1)
						return 7;
					inputFile.skipBytes(7);
					entryCount = inputFile.readInt();
					// The expected counts are 1633 for disc 1 and 1639 for disc 2, header
					// included.
					if (entryCount == 2032)
						return 9;
					else if (discNumber == 1 && entryCount != 1633 || discNumber == 2 && entryCount != 1639)
						return 7;
					// Name table sizes are fixed for each disc rather than taken from the TOC
					// size.
					nameTable = discNumber == 1 ? new byte[0x593A] : new byte[0x598E];
					// The name table follows the 12-byte TOC records and is read with a fixed size
					// for each disc.
					inputFile.seek(tocOffset + entryCount * 12);
					inputFile.read(nameTable);
					String nt = new String(nameTable, StandardCharsets.UTF_8);
					// split drops trailing empty strings, so the table's final zero adds no name;
					// the name count must then equal the entry count without the header.
					String[] names = nt.split("\0");
					inputFile.seek(tocOffset + 12);
					// From here on entryCount excludes the header record.
					entryCount--;
					entries = new ArchiveEntry[entryCount];
					if (names.length != entryCount)
						return 7;
					for (int i = 0; i < entryCount; i++) {
						// Each record holds a name offset, a data offset and a size.
						int nameOffset = inputFile.readInt();
						int offset = inputFile.readInt();
						int size = inputFile.readInt();
						entries[i] = new ArchiveEntry(this, names[i], nameOffset, offset, size);
						if (names[i].equals("index.bin")) {
							indexOffset = offset;
							indexSize = size;
						}
					}
					// index.bin must exist and be exactly 0x1C3C0 bytes, which is 7228 records of
					// 16 bytes.
					if (indexOffset == 0 || indexSize != 0x1C3C0)
						return 8;
					byte[] table = new byte[indexSize];
					inputFile.seek(indexOffset);
					inputFile.read(table);
					// The first disc opened fills the shared table, and later ones are only
					// compared against it.
					loadTable(table);
					// Entries are linked as part 1 or 2 according to the disc number.
					linkEntries(entries, discNumber);
					break;
				case 0x474B344A:
					return 6;
				default:
					return 5;
			}
			accepted = true;
			return 1;
		} catch (FileNotFoundException e) {
			return 2;
		} catch (IOException e) {
			return 3;
		} finally {
			if (!accepted && inputFile != null)
				try {
					inputFile.close();
				} catch (IOException e) {
				}
		}
	}
}
