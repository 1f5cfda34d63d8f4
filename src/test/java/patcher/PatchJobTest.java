/*
 * Runs the full two-disc job with no option ticked and checks, in each patched image, a plain, an
 * LZSS-packed and a range-coded file with their index.bin records, and ten bytes written into the
 * executable.
 */
package patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchJobTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void patchesBothDiscsBesideTheirImages() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		final byte[] plain = "plain file of disc 1, stored as it is".getBytes(), lzss = new byte[3000];
		final byte[] range = "RANGE CODED TEXT!".getBytes(), newPlain = "plain file, now patched".getBytes();
		final byte[] newLzss = "disc 2 file, patched and packed again, packed again".getBytes();
		f.file(1, 0x60003000, plain, 0, plain.length);
		// On disc 2 only, 3000 zeros packed by LZSS.
		f.file(2, 0x70004002, Disc.encodeLzss(lzss), 0x01000000, lzss.length);
		// Value 3 puts the range-coded file on both discs.
		f.file(3, 0x500010AB, Fixture.RANGE, 0x02000000, range.length);
		f.patch("atria", 0x60003000, plain, newPlain);
		f.patch("atria", 0x70004002, lzss, newLzss);
		f.patch("atria", 0x500010AB, range, "RANGED".getBytes());
		final File disc1 = f.image("disc1.iso", 1), disc2 = f.image("disc2.iso", 2);
		f.apply();
		
		final File out1 = Fixture.patched(disc1), out2 = Fixture.patched(disc2);
		assertArrayEquals(newPlain, Fixture.entry(out1, "FILE_60003000"));
		// The record takes the new length and keeps method 0.
		assertArrayEquals(new int[] { 0x60003000, newPlain.length, 0, 0 }, Fixture.record(out1, 0x60003000));
		assertArrayEquals(newLzss, Disc.decodeByMethod(Fixture.entry(out2, "FILE_70004002"), 0x01000000));
		for (final File out : new File[] { out1, out2 }) {
			// The patched range-coded file is read back as LZSS, method 0x01000000, on both
			// images.
			assertArrayEquals("RANGED".getBytes(), Disc.decodeByMethod(Fixture.entry(out, "FILE_500010AB"), 0x01000000));
			// index.bin is on both images, so each must carry the new record of the disc 2 file.
			assertArrayEquals(new int[] { 0x70004002, newLzss.length, 0x01000000, 0 }, Fixture.record(out, 0x70004002));
			// Only the first four and the last two of the ten bytes are checked.
			final byte[] id = Fixture.read(out, Fixture.EXE + 0x25B208, 10);
			assertEquals("GKBE", new String(id, 0, 4));
			assertEquals("AF", new String(id, 8, 2));
		}
		assertEquals(true, Fixture.log().contains("Done!"));
	}
}
