/*
 * Ticks the one-disc option and checks that the patched disc 1 image holds both discs' patched
 * files, the new length in index.bin of the LZSS-packed disc 2 file, and a changed header word.
 */
package patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeJobTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void mergesBothDiscsIntoOneImage() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		final byte[] one = "only on disc 1".getBytes(), two = "only on disc 2".getBytes();
		f.file(1, 0x60003000, one, 0, one.length);
		// The disc 2 file is stored LZSS-packed, with its unpacked length in the record.
		f.file(2, 0x70004003, Disc.encodeLzss(two), 0x01000000, two.length);
		f.patch("atria", 0x60003000, one, "disc 1, patched".getBytes());
		f.patch("atria", 0x70004003, two, "disc 2, patched".getBytes());
		final File disc1 = f.image("disc1.iso", 1);
		f.image("disc2.iso", 2);
		f.apply("Entire game on one disc");
		
		final File out = Fixture.patched(disc1);
		assertArrayEquals("disc 1, patched".getBytes(), Fixture.entry(out, "FILE_60003000"));
		assertArrayEquals("disc 2, patched".getBytes(),
				Disc.decodeByMethod(Fixture.entry(out, "FILE_70004003"), 0x01000000));
		// 15 is the length of "disc 2, patched".
		assertEquals(15, Fixture.record(out, 0x70004003)[1]);
		// Fixture.image writes 0xA5C7 here for disc 1.
		assertEquals(0xCE4D, ByteBuffer.wrap(Fixture.read(out, 0x428, 4)).getInt());
		// Both inputs and a single patched image; disc 2 gets no output.
		assertEquals(3, f.dir.list().length);
	}
}
