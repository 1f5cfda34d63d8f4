/*
 * Starts the program with only a disc 1 image, answers No to its warning, and expects it to end
 * without writing an image.
 */
package patcher;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeclineOneDiscTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void endsOnNo() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		f.image("disc1.iso", 1);
		final Thread run = f.start(f.write());
		Fixture.answer("Warning", "No");
		run.join();
		assertEquals(true, Fixture.log().endsWith("You may close the window now.\n"));
		// The input image is still alone in the folder.
		assertEquals(1, f.dir.list().length);
	}
}
