/*
 * Gives the program two disc 2 images and no disc 1, answers Yes to go on, then checks the
 * selection dialog, the log and the one patched image.
 */
package patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OneDiscJobTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void goesOnWithDiscTwoAloneAfterYes() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		final byte[] text = "a file of disc 2".getBytes();
		f.file(1, 0x600021CF, new byte[8], 0, 8);
		f.file(2, 0x60003001, text, 0, text.length);
		f.patch("atria", 0x600021CF, new byte[8], new byte[9]);
		f.patch("atria", 0x60003001, text, "patched".getBytes());
		f.file(2, 0x7000414E, text, 0, text.length);
		f.patch("sheliak", 0x7000414E, text, "voices".getBytes());
		f.image("disc2.iso", 2);
		// A second disc 2 image: the log names the one used and reports the other as ignored.
		f.image("copy.iso", 2);
		final Thread run = f.start(f.write());
		Fixture.answer("Warning", "Yes");
		final JDialog dialog = Fixture.dialog("Select patches to apply");
		// Without disc 1 the one-disc option is disabled, while the disc 2 voices patch stays
		// enabled.
		assertEquals(false, Fixture.button(dialog, "Entire game on one disc").isEnabled());
		assertEquals(true, Fixture.button(dialog, "Sick kids in Sheliak: Japanese voices").isEnabled());
		Fixture.click(dialog, "Apply Patches");
		run.join();
		
		final String log = Fixture.log();
		assertEquals(true, log.contains("Found Disc 2 image") && log.contains("Ignoring additional Disc 2 image"));
		// Either image may be found first, so the test takes the choice from the log.
		final File found = new File(f.dir, log.contains("Found Disc 2 image: copy.iso") ? "copy.iso" : "disc2.iso");
		assertArrayEquals("patched".getBytes(), Fixture.entry(Fixture.patched(found), "FILE_60003001"));
		// Two inputs plus one patched image.
		assertEquals(3, f.dir.list().length);
	}
}
