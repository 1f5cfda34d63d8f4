/*
 * Checks Disc.decodeByMethod for each method word, the LZSS encoder in round trips, and that zlib
 * inflating refuses cut data.
 */
package patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class DiscTest {
	@Test
	public void decodesEachMethod() throws IOException {
		final byte[] text = "RANGE CODED TEXT!".getBytes();
		assertArrayEquals(text, Disc.decodeByMethod(text, 0));
		assertArrayEquals(text, Disc.decodeByMethod(Disc.encodeLzss(text), 0x01000000));
		// Method 2 decodes the range-coded sample that Fixture.RANGE holds.
		assertArrayEquals(text, Disc.decodeByMethod(Fixture.RANGE, 0x02000000));
		// Method 3 on the range sample must equal LZSS-decoding the text that method 2 yields, so
		// it applies both decodings in turn.
		assertArrayEquals(Disc.decodeByMethod(text, 0x01000000), Disc.decodeByMethod(Fixture.RANGE, 0x03000000));
		assertEquals(0, Disc.decodeByMethod(text, 0x04000000).length);
		// The low bits 0x11 leave the LZSS choice unchanged.
		assertArrayEquals(text, Disc.decodeByMethod(Disc.encodeLzss(text), 0x01000011));
	}
	
	/**
	 * The timeout fails the test if cut input makes inflating hang; dropping 6 bytes removes the
	 * 4-byte Adler-32 trailer and part of the deflate data.
	 */
	@Test(timeout = 10000)
	public void inflateRefusesCutData() throws IOException {
		final byte[] packed = Fixture.zlib("RANGE CODED TEXT!".getBytes());
		assertEquals(null, Disc.inflateZlib(Arrays.copyOf(packed, packed.length - 6)));
	}
	
	@Test
	public void lzssRoundTripsRepeatsAndLongInput() throws IOException {
		final byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251 < 40 ? 0 : i * 7 / 3);
		final byte[] packed = Disc.encodeLzss(data);
		assertArrayEquals(data, Disc.decodeByMethod(packed, 0x01000000));
		assertEquals(true, packed.length < data.length / 2);
		// Empty input packs to nothing, and 5 bytes still round trip.
		assertArrayEquals(new byte[0], Disc.encodeLzss(new byte[0]));
		assertArrayEquals(Arrays.copyOf(data, 5), Disc.decodeByMethod(Disc.encodeLzss(Arrays.copyOf(data, 5)), 0x01000000));
	}
}
