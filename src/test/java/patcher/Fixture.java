package patcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import com.davidehrmann.vcdiff.VCDiffEncoderBuilder;

/**
 * Writes the input of the jobs into a folder: synthetic disc images of the layout that
 * PatchFile.open reads, and the patch data (pdat.bin, the .pinf tables, gc.bin) in a folder of its
 * own that a class loader without parent serves. Also presses the program's controls.
 */
final class Fixture {
	/**
	 * Written into every image header: the executable offset at 0x420 and the file table offset at
	 * 0x424.
	 */
	static final int		TOC		= 0x260000, EXE = 0x2440;
	/**
	 * Each table gets a .pinf from write(), including the ones with no rows.
	 */
	private static final String[]	TABLES	= "atria bgm sheliak vega de12 de12_d1 de12_d2 de12_bk2 de12_bko de12_d1_bk2 de12_d1_bko de12_d2_bk2 de12_d2_bko"
			.split(" ");
	// "RANGE CODED TEXT!" stored as method 0x02000000
	static final byte[]		RANGE	= hex(zeros(64) + "eb75" + zeros(62) + "750075ebff0075000000000000757500007500eb00000075"
			+ zeros(334) + "c441d08ea3d17a773ced00");
	
	final File				dir, data;
	/**
	 * index.bin records of four ints: code, unpacked length, method, 0.
	 */
	private final List<int[]>	index	= new ArrayList<int[]>();
	private final Map<String, List<int[]>>	tables	= new LinkedHashMap<String, List<int[]>>();
	private final List<Map<String, byte[]>>	discs	= Arrays.asList(new LinkedHashMap<String, byte[]>(),
			new LinkedHashMap<String, byte[]>());
	/**
	 * All deltas back to back; each row keeps its offset and length into this stream.
	 */
	private final ByteArrayOutputStream		deltas	= new ByteArrayOutputStream();
	
	Fixture(final File root) {
		dir = new File(root, "images");
		data = new File(root, "data");
		dir.mkdirs();
		data.mkdirs();
		for (final String table : TABLES)
			tables.put(table, new ArrayList<int[]>());
	}
	
	/**
	 * Two hex digits per byte; an odd last digit is dropped.
	 */
	private static byte[] hex(final String s) {
		final byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
	
	private static String zeros(final int n) {
		return new String(new char[n]).replace('\0', '0');
	}
	
	/**
	 * CRC32 cut to a signed int, the form the .pinf columns hold.
	 */
	private static int crc(final byte[] b) {
		final CRC32 c = new CRC32();
		c.update(b);
		return (int) c.getValue();
	}
	
	static byte[] delta(final byte[] source, final byte[] target, final boolean interleaved, final boolean checksum)
			throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		VCDiffEncoderBuilder.builder().withDictionary(source).withInterleaving(interleaved).withChecksum(checksum)
				.buildSimple().encode(target, out);
		return out.toByteArray();
	}
	
	/** Puts FILE_code on the given discs (1, 2 or 3 for both) and its record into index.bin. */
	void file(final int onDiscs, final int code, final byte[] stored, final int method, final int unpacked) {
		// Bit 0 of onDiscs is disc 1 and bit 1 is disc 2.
		for (int d = 0; d < 2; d++)
			if ((onDiscs & (1 << d)) != 0)
				discs.get(d).put(String.format("FILE_%08X", code), stored);
		// The record goes into the shared index.bin of both images, even for a file on one disc
		// only.
		index.add(new int[] { code, unpacked, method, 0 });
	}
	
	/** A delta from source to target under code in the table; the row can be changed before write(). */
	int[] patch(final String table, final int code, final byte[] source, final byte[] target) throws IOException {
		final byte[] d = delta(source, target, true, true);
		// Columns: code, source and target lengths, offset and length in pdat.bin, then the CRC32
		// of source, target and delta.
		final int[] row = { code, source.length, target.length, deltas.size(), d.length, crc(source), crc(target), crc(d) };
		deltas.write(d);
		tables.get(table).add(row);
		return row;
	}
	
	/** Writes the patch data and returns the class loader that serves it. */
	ClassLoader write() throws IOException {
		write(new File(data, "pdat.bin"), zlib(deltas.toByteArray()));
		// One Game ID per line, a tab, then a title; lines end in CRLF.
		write(new File(data, "gc.bin"), zlib("GKBEAF\tFirst\r\nGALJ01\tSecond".getBytes()));
		for (final Map.Entry<String, List<int[]>> t : tables.entrySet()) {
			final List<int[]> rows = t.getValue();
			final ByteBuffer b = ByteBuffer.allocate(32 * rows.size());
			// The rows are stored column by column: all codes first, then all source lengths, and
			// so on, 32 bytes per row.
			for (int column = 0; column < 8; column++)
				for (final int[] row : rows)
					b.putInt(row[column]);
			write(new File(data, t.getKey() + ".pinf"), b.array());
		}
		// A null parent means resources come only from the data folder, not from the test class
		// path.
		return new URLClassLoader(new URL[] { data.toURI().toURL() }, null);
	}
	
	static byte[] zlib(final byte[] b) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DeflaterOutputStream z = new DeflaterOutputStream(out);
		z.write(b);
		z.close();
		return out.toByteArray();
	}
	
	private static void write(final File f, final byte[] b) throws IOException {
		final FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
	}
	
	/** A sparse image of disc 1 or 2 holding index.bin, its files and name fillers. */
	File image(final String name, final int disc) throws IOException {
		// count includes the root entry at TOC, so files fill entries 1 to count - 1.
		final int count = disc == 1 ? 1633 : 1639, namesSize = disc == 1 ? 0x593A : 0x598E;
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		// index.bin is always 0x1C3C0 bytes, room for 7228 records of 16, zero after the last one
		// added.
		final ByteBuffer table = ByteBuffer.allocate(0x1C3C0);
		for (final int[] r : index)
			for (final int v : r)
				table.putInt(v);
		files.put("index.bin", table.array());
		files.putAll(discs.get(disc - 1));
		// Empty fillers pad the entries so the TOC count holds.
		for (int i = files.size(); i < count - 1; i++)
			files.put("f" + i, new byte[0]);
		final File f = new File(dir, name);
		final RandomAccessFile out = new RandomAccessFile(f, "rw");
		// The Game ID, then the disc byte, 0 or 1, at offset 6.
		out.write("GK4E01".getBytes());
		out.write(disc - 1);
		out.seek(0x420);
		out.writeInt(EXE);
		out.writeInt(TOC);
		// A per-disc value at 0x428; putting disc 2's value into disc 1 makes open refuse it.
		out.writeInt(disc == 1 ? 0xA5C7 : 0xA663);
		out.seek(TOC);
		out.writeByte(1);
		out.seek(TOC + 8);
		out.writeInt(count);
		final ByteArrayOutputStream names = new ByteArrayOutputStream();
		// File data starts at 0x300000, each file padded to 4 bytes: 15 bytes take 16.
		long at = 0x300000;
		for (final Map.Entry<String, byte[]> e : files.entrySet()) {
			out.writeInt(names.size());
			out.writeInt((int) at);
			out.writeInt(e.getValue().length);
			names.write(e.getKey().getBytes());
			names.write(0);
			// Remember the TOC position, write the data, then return for the next entry.
			final long toc = out.getFilePointer();
			out.seek(at);
			out.write(e.getValue());
			at += (e.getValue().length + 3) & ~3;
			out.seek(toc);
		}
		// The name table is cut or zero-padded to namesSize.
		out.write(Arrays.copyOf(names.toByteArray(), namesSize));
		// Extends the file to 1000000000 bytes without writing them.
		out.setLength(1000000000L);
		out.close();
		return f;
	}
	
	/**
	 * Overwrites one big-endian int, to spoil a single header field.
	 */
	static void poke(final File f, final long at, final int value) throws IOException {
		final RandomAccessFile out = new RandomAccessFile(f, "rw");
		out.seek(at);
		out.writeInt(value);
		out.close();
	}
	
	/** Runs the program in this folder, with the patch data as the context class loader; needs a display. */
	Thread start(final ClassLoader loader) {
		// Skips the test, rather than failing it, when there is no display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("user.dir", dir.getPath());
		final Thread t = new Thread() {
			@Override
			public void run() {
				Main.main(new String[0]);
			}
		};
		// The patch data is reached only through this thread's context class loader.
		t.setContextClassLoader(loader);
		t.start();
		return t;
	}
	
	/** Runs the program, ticks each box and confirms its warning, presses Apply and waits for the end. */
	void apply(final String... boxes) throws Exception {
		final Thread run = start(write());
		final JDialog dialog = dialog("Select patches to apply");
		for (final String box : boxes) {
			click(dialog, box);
			answer("Warning", "Yes");
		}
		click(dialog, "Apply Patches");
		run.join();
	}
	
	/** Waits for the showing dialog of this title. */
	static JDialog dialog(final String title) throws InterruptedException {
		// Polls every 50 ms, up to 600 times, so about 30 seconds.
		for (int i = 0; i < 600; i++) {
			for (final Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && title.equals(((Dialog) w).getTitle()))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}
	
	static <T extends Component> T find(final Container c, final Class<T> type, final String text) {
		for (final Component child : c.getComponents()) {
			// With text null, the first component of the type is taken. A text may only be given
			// for button types, or the cast throws.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				final T found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}
	
	static AbstractButton button(final Container c, final String text) {
		return find(c, AbstractButton.class, text);
	}
	
	/** Clicks the control as a user would, on the event thread, without waiting for it to end. */
	static void click(final Container c, final String text) {
		final AbstractButton b = button(c, text);
		// Posted to the event thread and not awaited, so a modal dialog the click opens does not
		// block the test.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				b.doClick();
			}
		});
	}
	
	/**
	 * Presses a button of the dialog of this title and waits until the dialog is gone. An option
	 * pane clears its answer when its shown event arrives, so the press waits for that first.
	 */
	static void answer(final String title, final String button) throws InterruptedException {
		final JDialog d = dialog(title);
		Thread.sleep(200);
		click(d, button);
		// Wait until the dialog is gone, so the next step finds the window that follows.
		while (d.isShowing())
			Thread.sleep(20);
	}
	
	static String log() {
		for (final Window w : Window.getWindows())
			if (w instanceof Main) return find((Main) w, JTextArea.class, null).getText();
		return "";
	}
	
	/** The bytes of an entry of a written image, found by the name offsets of its TOC. */
	static byte[] entry(final File image, final String name) throws IOException {
		final RandomAccessFile in = new RandomAccessFile(image, "r");
		in.seek(0x424);
		final int toc = in.readInt();
		in.seek(toc + 8);
		final int count = in.readInt();
		// The name table is read as up to 0x10000 bytes.
		final byte[] names = new byte[0x10000];
		in.seek(toc + count * 12);
		in.read(names);
		byte[] b = null;
		// Starts at 1 to skip the root entry; the first match wins; null when none matches.
		for (int i = 1; i < count && b == null; i++) {
			in.seek(toc + i * 12);
			final int at = in.readInt(), offset = in.readInt(), length = in.readInt();
			// The terminating zero is compared too, so a longer name with the same start does not
			// match.
			if (new String(names, at, name.length() + 1).equals(name + "\0")) {
				b = new byte[length];
				in.seek(offset);
				in.readFully(b);
			}
		}
		in.close();
		return b;
	}
	
	/** The index.bin record of code in a written image. */
	static int[] record(final File image, final int code) throws IOException {
		final ByteBuffer b = ByteBuffer.wrap(entry(image, "index.bin"));
		// Steps 16 bytes per record; a code with no record runs off the buffer and throws.
		while (b.getInt() != code)
			b.position(b.position() + 12);
		return new int[] { code, b.getInt(), b.getInt(), b.getInt() };
	}
	
	static File patched(final File image) {
		return new File(image.getPath().replace(".iso", "_patched.iso"));
	}
	
	static byte[] read(final File f, final long at, final int length) throws IOException {
		final RandomAccessFile in = new RandomAccessFile(f, "r");
		final byte[] b = new byte[length];
		in.seek(at);
		in.readFully(b);
		in.close();
		return b;
	}
}
