/*
 * Runs the whole program on two disc images where the disc 2 file is shorter than its patch
 * source, and expects the check to stop the job before any image is written.
 */
package patcher;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckJobTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void writesNothingWhenACheckFails() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		f.file(1, 0x60003000, new byte[8], 0, 8);
		f.file(2, 0x70004002, new byte[5], 0, 5);
		f.patch("atria", 0x60003000, new byte[8], new byte[9]);
		// Both patches take an 8-byte source, so disc 1 passes its check while the 5-byte file on
		// disc 2 fails it.
		f.patch("atria", 0x70004002, new byte[8], new byte[9]);
		f.image("disc1.iso", 1);
		f.image("disc2.iso", 2);
		f.apply();
		
		final String log = Fixture.log();
		assertEquals(true, log.contains("Checking Disc 1... OK."));
		assertEquals(true, log.contains("Source file 70004002 has wrong length: 5, expected: 8"));
		assertEquals(false, log.contains("Patching"));
		// Only the two input images remain.
		assertEquals(2, f.dir.list().length);
	}
}
