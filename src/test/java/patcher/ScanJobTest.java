/*
 * Builds one image for each refusal case the scan can hit, runs the job to the end, then checks
 * that the log names each file with its reason and that no output appears.
 */
package patcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanJobTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void reportsWhyEachImageIsRefused() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		Fixture.poke(f.image("japanese.iso", 1), 0, 0x474B344A);
		Fixture.poke(f.image("other.iso", 1), 0, 0x474B4245);
		Fixture.poke(f.image("marker.iso", 2), 0x428, 0xA5C7);
		Fixture.poke(f.image("index.iso", 1), Fixture.TOC + 20, 0x1C3B0);
		Fixture.poke(f.image("cut.iso", 2), 0x424, 0x7FFFFFF0);
		// small.iso is only resized, with nothing poked into it, so the scan is expected to skip
		// it without any log line.
		final RandomAccessFile small = new RandomAccessFile(f.image("small.iso", 1), "rw");
		small.setLength(999999999L);
		small.close();
		f.start(f.write()).join();
		
		final String log = Fixture.log();
		for (final String line : new String[] { "The Japanese version is not supported: japanese.iso",
				"image: other.iso", "File system invalid: marker.iso", "Index file invalid: index.iso",
				"Error while reading: cut.iso", "No images found in current folder.", "You may close the window now." })
			assertEquals(line, true, log.contains(line));
		assertEquals(false, log.contains("small.iso"));
		// Six images were created, so six entries means the run wrote no patched files into the
		// folder.
		assertEquals(6, f.dir.list().length);
	}
}
