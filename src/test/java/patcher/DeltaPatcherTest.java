/*
 * Checks DeltaPatcher.apply on deltas that the VCDIFF encoder library builds from a fixed random
 * source, in every mix of interleaving and checksums, and expects an IOException for cut or
 * foreign input and for a checksummed delta given the wrong source.
 */
package patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class DeltaPatcherTest {
	private static final byte[]	SOURCE	= new byte[20000];
	private static final byte[]	TARGET;
	
	static {
		new Random(7).nextBytes(SOURCE);
		// The target keeps the source, grown to 26000 bytes, and the edits below add a moved
		// block, a run of 400 equal bytes, new text, a repeat of its own start and scattered
		// changes.
		final byte[] t = Arrays.copyOf(SOURCE, 26000);
		System.arraycopy(SOURCE, 9000, t, 100, 3000);
		Arrays.fill(t, 15000, 15400, (byte) 'x');
		System.arraycopy("new text".getBytes(), 0, t, 18000, 8);
		// Runs after the edits at 100 and 15000, so bytes 20000 to 25999 repeat the already edited
		// t[0] to t[5999].
		System.arraycopy(t, 0, t, 20000, 6000);
		// k starts at 16, 17 or 18 by i % 3; for i = 1024, 1024 % 3 is 1, so bytes 1041 to 1055
		// are flipped, 15 of the group's 32.
		for (int i = 1024; i < 9000; i += 32)
			for (int k = 16 + i % 3; k < 32; k++)
				t[i + k] ^= 0x55;
		TARGET = t;
	}
	
	@Test
	public void appliesAnInterleavedDeltaWithChecksums() throws IOException {
		assertArrayEquals(TARGET, DeltaPatcher.apply(SOURCE, Fixture.delta(SOURCE, TARGET, true, true)));
	}
	
	@Test
	public void appliesPlainAndSectionedDeltas() throws IOException {
		assertArrayEquals(TARGET, DeltaPatcher.apply(SOURCE, Fixture.delta(SOURCE, TARGET, false, false)));
		assertArrayEquals(TARGET, DeltaPatcher.apply(SOURCE, Fixture.delta(SOURCE, TARGET, false, true)));
		assertArrayEquals(TARGET, DeltaPatcher.apply(SOURCE, Fixture.delta(SOURCE, TARGET, true, false)));
	}
	
	@Test
	public void refusesCutAndForeignDeltas() throws IOException {
		// A delta cut by 3 bytes, a delta cut to 4 bytes and bytes that are no delta at all must
		// each throw.
		final byte[] delta = Fixture.delta(SOURCE, TARGET, false, false);
		for (final byte[] bad : new byte[][] { Arrays.copyOf(delta, delta.length - 3), Arrays.copyOf(delta, 4),
				"PK\3\4 not a delta".getBytes() }) {
			try {
				DeltaPatcher.apply(SOURCE, bad);
				fail();
			} catch (final IOException expected) {
			}
		}
		// A single flipped bit at 5000 must make the checksummed delta fail.
		final byte[] otherSource = SOURCE.clone();
		otherSource[5000] ^= 1;
		try {
			DeltaPatcher.apply(otherSource, Fixture.delta(SOURCE, TARGET, true, true));
			fail();
		} catch (final IOException expected) {
		}
	}
	
	@Test
	public void checksumOfWholeArrayEqualsItsRange() {
		// update(byte[]) and update(byte[], 0, length) must yield the same checksum.
		final CountingAdler32 whole = new CountingAdler32(), range = new CountingAdler32();
		whole.update(TARGET);
		range.update(TARGET, 0, TARGET.length);
		assertEquals(range.getValue(), whole.getValue());
	}
}
