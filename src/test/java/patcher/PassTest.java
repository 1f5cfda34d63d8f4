/*
 * Builds one pair of disc images for the whole class and opens them as PatchFile, then tests
 * open's return codes, the state probe and DiscPass's evaluate, verify and process directly,
 * without the window. Main.disc1 and Main.disc2 are static and changed by the open test, so the
 * probe test sets them itself before it runs.
 */
package patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on: open's refusals, the probe's states, and DiscPass's checks and edits. */
public class PassTest {
	@ClassRule
	public static final TemporaryFolder	tmp		= new TemporaryFolder();
	/**
	 * SOURCE is 16 zero bytes, the source of every patch here.
	 */
	private static final byte[]			SOURCE	= new byte[16], TARGET = "patched".getBytes();
	private static Fixture				f;
	private static PatchFile			disc1, disc2;
	
	@BeforeClass
	public static void openDiscs() throws Exception {
		f = new Fixture(tmp.getRoot());
		// Codes and files pair up by index; each file goes on disc 1 with an unpacked length of 16
		// in its record and gets an atria patch from SOURCE to TARGET.
		final int[] codes = { 0xE00077E7, 0xE00077EE, 0x600021CF, 0xE00073F7, 0xE00079BC, 0x70004F8B, 0x7000414E,
				0x60003000, 0x500010A1 };
		final byte[][] files = { SOURCE, SOURCE, SOURCE, TARGET, TARGET, "sixteen bytes!!!".getBytes(), SOURCE,
				new byte[3], SOURCE };
		for (int i = 0; i < codes.length; i++) {
			f.file(1, codes[i], files[i], 0, 16);
			f.patch("atria", codes[i], SOURCE, TARGET);
		}
		// A file only on disc 2, and next a patch whose code has no file or index record.
		f.file(2, 0x70004002, SOURCE, 0, 16);
		f.patch("atria", 0x70004002, SOURCE, TARGET);
		f.patch("atria", 0x500010A4, SOURCE, TARGET);
		// Column 7 holds the delta's CRC; flipping its low bit makes this second row for
		// 0x500010A1 fail, while the first, sound row passes.
		f.patch("atria", 0x500010A1, SOURCE, TARGET)[7] ^= 1;
		// Vega rows with no file on the disc, used only by verify.
		f.patch("vega", 0x60006009, SOURCE, TARGET);
		f.patch("vega", 0x60006001, SOURCE, TARGET);
		// The patch data is served through the context class loader, as Fixture.start does for the
		// program thread.
		Thread.currentThread().setContextClassLoader(f.write());
		disc1 = new PatchFile(f.image("disc1.iso", 1));
		disc2 = new PatchFile(f.image("disc2.iso", 2));
		assertEquals(1, disc1.open());
		assertEquals(1, disc2.open());
	}
	
	@Test
	public void openRefusesForeignBrokenAndRepeatedImages() throws Exception {
		// Each triple is offset, value written there, and expected open code; 0xA663 at 0x428 is
		// the disc 2 value in a disc 1 image, 1634 at TOC + 8 is one more than the disc 1 count,
		// and TOC + 20 is the size field of entry 1, index.bin, cut from 0x1C3C0 to 0x1C3B0.
		final int[][] pokes = { { 0, 0x474B344A, 6 }, { 0, 0x474B4245, 5 }, { 4, 0x30310200, 5 }, { 0x428, 0xA663, 7 },
				{ Fixture.TOC, 0x02000000, 7 }, { Fixture.TOC + 8, 1634, 7 }, { Fixture.TOC + 20, 0x1C3B0, 8 },
				{ 0x424, 0x7FFFFFF0, 3 } };
		Main.disc1 = Main.disc2 = null;
		for (final int[] poke : pokes) {
			// Each poke starts from a freshly written image, which rewrites every poked field, so
			// only one field differs.
			final File image = f.image("bad.iso", 1);
			Fixture.poke(image, poke[0], poke[1]);
			// The hex offset names the failing poke.
			assertEquals(Integer.toHexString(poke[0]), poke[2], new PatchFile(image).open());
		}
		// With a disc 1 already set, opening another disc 1 image returns 10.
		Main.disc1 = new PatchFile(new File("found"));
		assertEquals(10, new PatchFile(f.image("again.iso", 1)).open());
	}
	
	@Test
	public void probeFollowsFirstMixedAndFailedResults() {
		Main.disc1 = disc1;
		Main.disc2 = disc2;
		PatchFile.initStates();
		assertEquals(1, PatchFile.versionState);
		assertEquals(2, PatchFile.languageState);
		assertEquals(3, PatchFile.crossState);
		assertEquals(4, PatchFile.musicState);
		assertEquals(1, PatchFile.voicesState);
	}
	
	@Test
	public void evaluateReportsEachCheck() {
		final DiscPass pass = new DiscPass(options(false, false, false, false), 1);
		final int[] results = new int[pass.entries.length];
		for (int i = 0; i < results.length; i++)
			results[i] = pass.evaluate(pass.entries[i]);
		// unmodified, already patched, wrong checksum, wrong length, only on disc 2, in no index record, bad delta
		assertArrayEquals(new int[] { 1, 1, 1, 2, 2, 12, 1, 11, 1, 15, 15, 13 }, results);
	}
	
	@Test
	public void verifyAcceptsOnlyThePatchedFile() {
		// The options set vega true, so the vega rows count.
		final DiscPass pass = new DiscPass(options(false, false, true, false), 1);
		// 1 accepts the patched bytes, 16 means the file is still the source, 17 that it is
		// neither, and 15 that the code has no row.
		assertEquals(1, pass.verify(0x60003000, TARGET));
		assertEquals(16, pass.verify(0x60003000, SOURCE));
		assertEquals(17, pass.verify(0x60003000, "PATCHED".getBytes()));
		assertEquals(15, pass.verify(0x12345678, SOURCE));
		assertEquals(1, pass.verify(0xFFFFFFFE, SOURCE));
		// With uncompressed set, a code without a row is accepted.
		assertEquals(1, new DiscPass(options(false, false, false, true), 1).verify(0x12345678, SOURCE));
		assertEquals(17, pass.verify(0x60006009, "PATCHES".getBytes()));
		// Adding bk2 makes the same vega bytes acceptable.
		assertEquals(1, new DiscPass(options(false, true, true, false), 1).verify(0x60006009, "PATCHES".getBytes()));
		assertEquals(1, pass.verify(0x60006001, "PATCHES".getBytes()));
	}
	
	@Test
	public void processMakesTheTranslationEdits() throws Exception {
		final DiscPass pass = new DiscPass(options(true, false, false, false), 1);
		// The file is zero-filled, so every nonzero byte read back comes from process; "en" at
		// 0x18912F ends the 0x189131-byte file.
		final byte[] file = pass.process(0x60006009, new byte[0x189131]);
		assertEquals("er", new String(file, 0x189119, 2));
		assertEquals("Block", new String(file, 0x189124, 5));
		assertEquals("en", new String(file, 0x18912F, 2));
		// 0x6BEE3 - 2 = 0x6BEE1, so ") " fills the last two bytes.
		assertEquals(") ", new String(pass.process(0x60006001, new byte[0x6BEE3]), 0x6BEE1, 2));
		final byte[] bk2 = new byte[0x189131];
		bk2[0x45201 + 7] = 'x';
		// With bk2, "II" is expected at 0x45201 and the 'x' placed at 0x45208 ends up five bytes
		// earlier, at 0x45203.
		assertEquals("IIx", new String(new DiscPass(options(true, true, false, false), 1).process(0x60006009, bk2), 0x45201, 3));
		// Without de12 the same byte stays zero.
		assertEquals(0, new DiscPass(options(false, false, false, false), 1).process(0x60006009, new byte[0x189131])[0x189119]);
	}
	
	/**
	 * Sheliak, BGM and merging stay off.
	 */
	private static PatchOptions options(final boolean de12, final boolean bk2, final boolean vega, final boolean uncompressed) {
		return new PatchOptions(de12, bk2, false, vega, false, "GKBEAF".getBytes(), false, uncompressed);
	}
}
