/*
 * Drives the patch-selection dialog from the test thread while the job runs on its own thread,
 * then checks which patches reached disc 1 and which game id the executable holds; the job thread
 * is joined only after the last accepted answer.
 */
package patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelectionJobTest {
	@Rule
	public final TemporaryFolder	tmp	= new TemporaryFolder();
	
	@Test
	public void appliesTheChosenPatchesAndGameId() throws Exception {
		final Fixture f = new Fixture(tmp.getRoot());
		// Each name gets its own file on disc 1 whose four zero bytes a patch of that name turns
		// into the name's bytes, so the output shows which patches ran.
		final String[] tables = { "de12", "de12_d1_bk2", "de12_bko", "sheliak", "vega", "bgm" };
		for (int i = 0; i < tables.length; i++) {
			f.file(1, 0x60003100 + i, new byte[4], 0, 4);
			f.patch(tables[i], 0x60003100 + i, new byte[4], tables[i].getBytes());
		}
		final File disc1 = f.image("disc1.iso", 1);
		f.image("disc2.iso", 2);
		final Thread run = f.start(f.write());
		final JDialog dialog = Fixture.dialog("Select patches to apply");
		for (final String box : new String[] { "German Translation by Lumaris/Kestrel v1.2",
				"Sick kids in Sheliak: Japanese voices", "Cross at Vega Building Site", "Battle BGM Chaotic Dance 2",
				"Unlock with other game:" })
			Fixture.click(dialog, box);
		// Both options are refused at their warning; the assertion further down expects the
		// one-disc box to end up unticked.
		Fixture.click(dialog, "Entire game on one disc");
		Fixture.answer("Warning", "No");
		Fixture.click(dialog, "Save all files uncompressed");
		Fixture.answer("Warning", "No");
		final JTextField id = Fixture.find(dialog, JTextField.class, null);
		// Each step types an id, applies and answers the dialog that follows; only the last step,
		// galj01 accepted at the warning, lets the job go on, and it is stored upper-cased as
		// GALJ.
		for (final String[] step : new String[][] { { "ab-12x", "Error", "OK" }, { "GK4E01", "Error", "OK" },
				{ "zzzz99", "Warning", "No" }, { "galj01", "Warning", "Yes" } }) {
			type(id, step[0]);
			Fixture.click(dialog, "Apply Patches");
			Fixture.answer(step[1], step[2]);
		}
		run.join();
		
		assertEquals(false, Fixture.button(dialog, "Entire game on one disc").isSelected());
		final File out = Fixture.patched(disc1);
		// Index 2, de12_bko, has no box of its own and must stay zero, while de12_d1_bk2 is
		// expected to follow the German box.
		for (int i = 0; i < tables.length; i++)
			assertArrayEquals(tables[i], i == 2 ? new byte[4] : tables[i].getBytes(),
					Fixture.entry(out, String.format("FILE_%08X", 0x60003100 + i)));
		final byte[] exe = Fixture.read(out, Fixture.EXE + 0x25B208, 10);
		assertEquals("GALJ", new String(exe, 0, 4));
		assertEquals("01", new String(exe, 8, 2));
		assertEquals(true, Fixture.patched(new File(f.dir, "disc2.iso")).exists());
	}
	
	/**
	 * Sets the text on the Swing event thread and waits, so the field holds it before the next
	 * click.
	 */
	private static void type(final JTextField field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				field.setText(text);
			}
		});
	}
}
