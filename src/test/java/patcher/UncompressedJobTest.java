/*
 * Puts one compressed file on each disc, one LZSS-encoded and one from a fixed range-coded buffer,
 * applies only the uncompressed-storage option and checks that the raw bytes come back.
 */
package patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UncompressedJobTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void storesEveryIndexedFileUncompressed() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		final byte[] packed = new byte[2000];
		f.file(1, 0x60003000, Disc.encodeLzss(packed), 0x01000000, packed.length);
		f.file(2, 0x70004002, Fixture.RANGE, 0x02000000, 17);
		final File disc1 = f.image("disc1.iso", 1), disc2 = f.image("disc2.iso", 2);
		f.apply("Save all files uncompressed");
		
		final File out1 = Fixture.patched(disc1), out2 = Fixture.patched(disc2);
		assertArrayEquals(packed, Fixture.entry(out1, "FILE_60003000"));
		assertArrayEquals("RANGE CODED TEXT!".getBytes(), Fixture.entry(out2, "FILE_70004002"));
		for (final File out : new File[] { out1, out2 }) {
			// Both outputs must list both files with their plain length and zeroed last two
			// fields, with the executable byte set to 1.
			assertArrayEquals(new int[] { 0x60003000, packed.length, 0, 0 }, Fixture.record(out, 0x60003000));
			assertArrayEquals(new int[] { 0x70004002, 17, 0, 0 }, Fixture.record(out, 0x70004002));
			assertEquals(1, Fixture.read(out, Fixture.EXE + 0x113C53, 1)[0]);
		}
	}
}
