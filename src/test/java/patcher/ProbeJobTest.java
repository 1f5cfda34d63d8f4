/*
 * Starts the program on disc 1 files in several states and checks, in order, the warning and the
 * information message shown before the selection dialog, which options the dialog enables and
 * labels, and that Cancel ends the job without writing an image.
 */
package patcher;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProbeJobTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void warnsAndDisablesWhatIsAppliedOrIncompatible() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		final byte[] source = new byte[16], target = "patched".getBytes();
		// Sixteen bytes that match neither the patch source nor its target.
		f.file(1, 0xE00077E7, "changed by hand!".getBytes(), 0, 16);
		f.file(1, 0x600021CF, source, 0, 16);
		// Two files that already hold the target, and next one of the wrong length.
		f.file(1, 0xE00073F7, target, 0, target.length);
		f.file(1, 0xE00079BC, target, 0, target.length);
		f.file(1, 0x70004F8B, new byte[3], 0, 3);
		// All five share the same atria patch from source to target.
		for (final int code : new int[] { 0xE00077E7, 0x600021CF, 0xE00073F7, 0xE00079BC, 0x70004F8B })
			f.patch("atria", code, source, target);
		f.image("disc1.iso", 1);
		f.image("disc2.iso", 2);
		final Thread run = f.start(f.write());
		// Each message must be answered before the next dialog appears.
		assertEquals(true, message("Warning").contains("Battlefield"));
		Fixture.answer("Warning", "OK");
		assertEquals(true, message("Information").contains("partially applied"));
		Fixture.answer("Information", "OK");
		final JDialog dialog = Fixture.dialog("Select patches to apply");
		
		assertEquals(true, Fixture.button(dialog, "German Translation by Lumaris/Kestrel v1.2").isEnabled());
		assertEquals(false, Fixture.button(dialog, "Cross at Vega Building Site").isEnabled());
		assertEquals(false, Fixture.button(dialog, "Battle BGM Chaotic Dance 2").isEnabled());
		assertEquals(true, Fixture.button(dialog, "Sick kids in Sheliak: Japanese voices").isEnabled());
		final String labels = texts(dialog);
		// The labels must note one patch as applied and one as not compatible.
		assertEquals(true, labels.contains("Patch already applied") && labels.contains("Image not compatible"));
		Fixture.click(dialog, "Cancel");
		run.join();
		assertEquals(true, Fixture.log().contains("You may close the window now."));
		// Only the input images remain.
		assertEquals(2, f.dir.list().length);
	}
	
	private static String message(final String title) throws InterruptedException {
		// Waits for the dialog, then reads the message of its option pane.
		return Fixture.find(Fixture.dialog(title), JOptionPane.class, null).getMessage().toString();
	}
	
	private static String texts(final Container c) {
		final StringBuilder b = new StringBuilder();
		for (final Component child : c.getComponents())
			b.append(child instanceof JLabel ? ((JLabel) child).getText() : "")
					.append(child instanceof Container ? texts((Container) child) : "");
		return b.toString();
	}
}
