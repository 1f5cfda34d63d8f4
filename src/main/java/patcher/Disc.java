package patcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * 
 * abstract representation of an archive entry on the disc,
 * which holds up to three parts
 * 
 *
 */
class Disc {
	
	/**
	 * Static state shared by the LZSS and range coder routines; none of it is thread safe.
	 */
	private static InputStream input;
	private static ByteArrayOutputStream output;
	
	// LZSS window with room for the longest match past its end
	private static byte[] window;
	
	// position and length of the longest match found by insertNode
	private static short matchPos, matchLen;
	
	// arrays for binary tree
	private static short[] parent, smaller, larger;

	
	// decode data by the compression method given in the flags
	static final byte[] decodeByMethod(final byte[] input, final int methodFlags) throws IOException {
		// Only the high byte of the flags selects the method; a high byte above 3 gives an empty
		// array.
		switch(methodFlags & 0xFF000000) {
			
		// no decoding needed
		case 0x00000000: return input;
		
		// only LZSS
		case 0x01000000: return decodeLzss(input);
		
		// only range coding
		case 0x02000000: return decodeRangeCoder(input);
		
		// range coding and LZSS
		case 0x03000000: return decodeLzss(decodeRangeCoder(input));
		
		default: return new byte[0];
		}
	}
	
	// range decoder
	private static final byte[] decodeRangeCoder(final byte[] input) {
		// Sized to the input length as a first guess; it grows by 1 MiB when full.
		byte[] output = new byte[input.length];
		
		// cumulative symbol frequencies; the frequencies are the first 256 input bytes
		byte[] histogram = new byte[256 * 2 + 2];
		
		// Entry n+1 holds the sum of the frequencies of the symbols below n+1; frequencies 2,3
		// give 0,2,5.
		for(int bin = 0; bin < 256; ++bin)
			writeShortBE(histogram, (bin + 1) * 2,
					readShortBE(histogram, bin * 2) + (input[bin] & 0xff));
		
		final int totalFrequency = readShortBE(histogram, 256 * 2);
		
		// lookup table from a cumulative frequency to its symbol
		byte[] lookupTable = new byte[totalFrequency];
		int lookupIndex = 0;
		int cumulativeFrequency = 0;
		
		for(int bin = 0; bin < 256; ++bin) {
			final int f = readShortBE(histogram, (bin + 1) * 2);
			while(lookupIndex < f)
				lookupTable[lookupIndex++] = (byte) cumulativeFrequency;
			cumulativeFrequency += 1;
		}
		
		// Decoding starts after the 256 frequencies and the 4 byte initial code.
		int
		inPos = 256 + 4,
		outPos = 0,
		low = 0,
		range = 0xffffffff,
		code = Main.readBigEndianInt(input, 256),
		lowestSymbolFrequency;
		
		for(;;) {
			// Renormalize when the top bytes of low and low+range differ, or when the input is
			// used up.
			if(Integer.compareUnsigned(low ^ (low + range), 0x01000000) >= 0
					|| Integer.compareUnsigned(inPos, input.length) >= 0) {
				// widen a range that has become too small
				while(Integer.compareUnsigned(range, 0x00002000) < 0 && inPos < input.length) {
					code = (code << 8) + (input[inPos] & 0xff);
					inPos += 1;
					range = -low << 8 & 0x001fff00;
					low <<= 8;
				}
				
				// The end of the input is the only stop condition; there is no stored output
				// length.
				if(inPos >= input.length)
					return Arrays.copyOf(output, outPos);
				
				lowestSymbolFrequency = Integer.divideUnsigned(range, totalFrequency);
				final byte c = lookupTable[Integer.divideUnsigned(code - low, lowestSymbolFrequency)];
				
				low += readShortBE(histogram, (c & 0xff) * 2) * lowestSymbolFrequency;
				range = lowestSymbolFrequency * (input[c & 0xff] & 0xff);
				
				if(outPos >= output.length)
					output = Arrays.copyOf(output, output.length + 0x100000);
				output[outPos++] = c;
			} else {
				// the top bytes of low and low + range are equal: shift in the next byte
				code = (code << 8) + (input[inPos] & 0xff);
				inPos += 1;
				range <<= 8;
				low <<= 8;
			}
		}
	}
	
	// writes the low 16 bits of value in big endian byte order
	private static final void writeShortBE(byte[] to, int beginIndex, int value) {
		final short s = (short) value;
		to[beginIndex + 1] = (byte) s;
		to[beginIndex] = (byte) (s >> 8);
	}
	
	// reads an unsigned 16bit integer in big endian byte order
	private static final int readShortBE(byte[] from, int beginIndex) {
		// Returns 0 to 65535.
		return ((0xff & from[beginIndex]) << 8 | 0xff & from[beginIndex + 1]) & 0xffff;
	}
	
	
	// tree nodes: one per window position plus the null node
	private static final int LZSS_TREE_NODE_COUNT = 4097;
	
	// tree based LZSS compression, the inverse of decodeLzss
	static final byte[] encodeLzss(final byte[] data) throws IOException {
		// match lengths are stored minus 3 in 4 bits, so they range from 0x03 to 0x12
		initStreams(data);
		
		final int
		windowSize = 0x1000,
		maxMatchLength = 0x12;
		
		// Writing starts 0x12 bytes before the end of the window; the area before it is preset to
		// zero, the same as decodeLzss expects.
		short
		currentPosition = (short)(windowSize - maxMatchLength),
		nextWindowPosition = 0,
		currentEntryCodeCount = 1;
		
		// one flag byte and up to eight codes of at most 2 bytes
		final byte[] currentEntryCodeBuffer = new byte[1 + 8 * 2];
		
		byte bitMask = 1;
		
		int inputByte;
		
		initTree();
		
		currentEntryCodeBuffer[0] = 0;
		
		Arrays.fill(window, 0, windowSize - maxMatchLength, (byte) 0);
		
		// Preloads the lookahead; empty input gives empty output.
		if((inputByte = input.read(window, windowSize - maxMatchLength, maxMatchLength)) <= 0)
			return output.toByteArray();
		
		short byteCount = (short) inputByte;
		
		// Inserts the 18 zero positions before the start so that the initial zeros can be matched.
		for(short i = 1; i <= maxMatchLength; ++i)
			insertNode((short)(currentPosition - i));
		
		insertNode(currentPosition);
		
		for(;;) {
			if(matchLen > byteCount)
				matchLen = byteCount;
			
			// a match shorter than 3 bytes is stored as a literal byte
			if(matchLen < 3) {
				matchLen = 1;
				
				currentEntryCodeBuffer[0] |= bitMask;
				currentEntryCodeBuffer[currentEntryCodeCount++] = window[currentPosition];
			} else {
				// a match is stored as 12 bit position and 4 bit length - 3
				currentEntryCodeBuffer[currentEntryCodeCount++] = (byte) matchPos;
				// The high nibble takes bits 8 to 11 of the position; the low nibble is the length
				// minus 3. Position 0x123, length 5 gives the bytes 23 12.
				currentEntryCodeBuffer[currentEntryCodeCount++] = (byte)(((matchPos >> 4) & 0xf0)| (matchLen - 3));
			}
			
			// if the bit mask is full, flush entry
			if((bitMask <<= 1) == 0) {
				output.write(currentEntryCodeBuffer, 0, currentEntryCodeCount);
				currentEntryCodeBuffer[0] = 0;
				currentEntryCodeCount = 1;
				bitMask = 1;
			}
			
			int inputShort;
			
			// insertNode changes matchLen, so keep the length of the code just written
			final short lastMatchLen = matchLen;
			
			// move the window over the encoded bytes while reading new input
			short i;
			for(i = 0; i < lastMatchLen; ++i)
				if((inputShort = input.read()) == -1)
					break;
				else {
				final byte inputByte1 = (byte) inputShort;
				deleteNode(nextWindowPosition);
				window[nextWindowPosition] = inputByte1;
				// The first 0x11 bytes are mirrored past the end of the window, so comparisons at
				// the end don't need a wrap.
				if(nextWindowPosition < maxMatchLength - 1)
					window[nextWindowPosition + windowSize] = inputByte1;
				nextWindowPosition = (short)((nextWindowPosition + 1) & (windowSize - 1));
				currentPosition = (short)((currentPosition + 1) & (windowSize - 1));
				insertNode(currentPosition);
			}
			
			// at the end of the input, keep moving the window without reading
			while(i++ < lastMatchLen) {
				deleteNode(nextWindowPosition);
				nextWindowPosition = (short)((nextWindowPosition + 1) & (windowSize - 1));
				currentPosition = (short)((currentPosition + 1) & (windowSize - 1));
				// byteCount counts the lookahead bytes that are left; at zero everything has been
				// encoded.
				if(--byteCount != 0)
					insertNode(currentPosition);
			}
			
			if(byteCount <= 0)
				break;
		}
		
		if(currentEntryCodeCount > 1)
			output.write(currentEntryCodeBuffer, 0, currentEntryCodeCount);
		
		return output.toByteArray();
	}
	
	
	// LZSS decoding without tree
	private static final byte[] decodeLzss(byte[] data) throws IOException {
		initStreams(data);
		byte[] dst = new byte[18];
		int l = 0, r = 0x1000 - 0x12, count, _byte;
		// The initial zero area must match the one the encoder uses.
		Arrays.fill(window, 0, 0x1000 - 0x12, (byte) 0x00);
		byte flag = 0;
		int flagBitsLeft = 0;
		for(;;) {
			// each flag byte holds the kinds of the next eight codes
			if(flagBitsLeft > 0) {
				flag >>= 1;
				flagBitsLeft--;
			} else {
				if((_byte = input.read()) != -1)
					flag = (byte) _byte;
				else
					break;
				flagBitsLeft = 7;
			}
			if((flag & 0x01) != 0) {
				if((count = input.read(dst, 0, 1)) != 1)
					break;
				output.write(dst[0]);
				window[r] = dst[0];
				r = (r + 1) & 0x0fff;
			} else {
				if((count = input.read(dst, 0, 2)) != 2)
					break;
				// 12 bit position; copy length = low nibble + 3, because the loop runs count+1
				// times.
				l = ((dst[0] & 0xff) | ((dst[1] & 0xf0) << 4));
				count = (dst[1] & 0x0f) + 2;
				for(int j = 0; j <= count; j++) {
					// Copying byte by byte lets a match overlap the bytes it is writing.
					dst[j] = window[(l + j) & 0x0fff];
					window[r] = dst[j];
					r = (r + 1) & 0x0fff;
				}
				output.write(dst, 0, count + 1);
			}
		}
		return output.toByteArray();
	}
	
	
	
	private static final void initStreams(final byte[] data) {
		// 0x11 extra bytes hold the mirrored start of the window.
		window = new byte[0x1000 + 0x11];
		parent = new short[LZSS_TREE_NODE_COUNT];
		smaller = new short[LZSS_TREE_NODE_COUNT];
		// The extra 256 entries are the tree roots, one per first byte value (node 4097 + byte).
		larger = new short[LZSS_TREE_NODE_COUNT + 0x100];
		
		input = new ByteArrayInputStream(data);
		output = new ByteArrayOutputStream(2048);
	}
	
	private static final void initTree() {
		final short nullPos = LZSS_TREE_NODE_COUNT - 1;
		Arrays.fill(parent, 0, parent.length, nullPos);
		Arrays.fill(smaller, 0, smaller.length, nullPos);
		Arrays.fill(larger, 0, larger.length, nullPos);
	}
	
	// inserts the string at position into the tree and records the longest match
	private static final void insertNode(final short position) {
		final short nullPos = LZSS_TREE_NODE_COUNT - 1;
		
		short tempCompare, tempNode, tempMatchLen;
		
		// The search starts at the root for the first byte of the string.
		tempNode = (short)(LZSS_TREE_NODE_COUNT + (window[position] & 0xff));
		
		larger[position] = smaller[position] = nullPos;
		matchLen = 0;
		
		for(tempCompare = 1; ; ) {
			if(tempCompare >= 0) {
				if(larger[tempNode] != nullPos)
					tempNode = larger[tempNode];
				else {
					larger[tempNode] = position;
					parent[position] = tempNode;
					return;
				}
			} else {
				if(smaller[tempNode] != nullPos)
					tempNode = smaller[tempNode];
				else {
					smaller[tempNode] = position;
					parent[position] = tempNode;
					return;
				}
			}
			
			// The first byte always matches, because it picked the root, so the comparison starts
			// at offset 1.
			for(tempMatchLen = 1; tempMatchLen < 0x12; ++tempMatchLen)
				if((tempCompare = (short)((window[position + tempMatchLen] & 0xff) - (window[tempNode + tempMatchLen] & 0xff))) != 0)
					break;
			
			if(tempMatchLen > matchLen) {
				matchPos = tempNode;
				if((matchLen = tempMatchLen) >= 0x12)
					break;
			}
		}
		
		// full match: the new node replaces the old one
		parent[position] = parent[tempNode];
		smaller[position] = smaller[tempNode];
		larger[position] = larger[tempNode];
		
		parent[smaller[tempNode]] = position;
		parent[larger[tempNode]] = position;
		
		if(larger[parent[tempNode]] == tempNode)
			larger[parent[tempNode]] = position;
		else
			smaller[parent[tempNode]] = position;
		
		parent[tempNode] = nullPos;
	}
	
	/**
	 * 
	 * removes a node from the current tree
	 * 
	 * @param position window position of the node
	 */
	private static final void deleteNode(final short position) {
		final short nullPos = LZSS_TREE_NODE_COUNT - 1;
		short tempNode;
		
		// the node isn't in the tree
		if(parent[position] == nullPos)
			return;
		
		// only a smaller child: it takes the node's place
		if(larger[position] == nullPos)
			tempNode = smaller[position];
		
		// same as before but for the other child
		else if(smaller[position] == nullPos)
			tempNode = larger[position];
		
		// both children exist: the largest node of the smaller subtree takes the node's place
		else {
			tempNode = smaller[position];
			if(larger[tempNode] != nullPos) {
				do {
					tempNode = larger[tempNode];
				} while(larger[tempNode] != nullPos);
				// The predecessor is taken out of its place before it replaces the deleted node.
				larger[parent[tempNode]] = smaller[tempNode];
				parent[smaller[tempNode]] = parent[tempNode];
				smaller[tempNode] = smaller[position];
				parent[smaller[position]] = tempNode;
			}
			larger[tempNode] = larger[position];
			parent[larger[position]] = tempNode;
		}
		
		parent[tempNode] = parent[position];
		
		if(larger[parent[position]] == position)
			larger[parent[position]] = tempNode;
		else
			smaller[parent[position]] = tempNode;
		
		parent[position] = nullPos;
	}
	
	// inflate zlib compressed data; null if the data is invalid
	static final byte[] inflateZlib(byte[] input) throws IOException {
		final Inflater decompresser = new Inflater();
		decompresser.setInput(input);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);
		byte[] buf = new byte[1024];
		int n;
		
		// Input that is cut off, or that asks for a preset dictionary, makes inflate return 0
		// without finishing, so it counts as invalid.
		while(!decompresser.finished()) {
			try {
				n = decompresser.inflate(buf);
				if(n == 0 && !decompresser.finished() && (decompresser.needsInput() || decompresser.needsDictionary()))
					throw new DataFormatException();
			} catch(DataFormatException dfe) {
				decompresser.end();
				return null;
			} 
			baos.write(buf, 0, n);
		}
		
		decompresser.end();
		baos.close();
		return baos.toByteArray();
	}
	
	
	final int method;
	int length, compression;
	
	// up to 3 parts of the entry
	ArchiveEntry part1, part2, part3;
	
	final int index, flags;
	
	Disc(int loadedIndex, int loadedLength, int loadedMethod, int loadedFlags) {
		index = loadedIndex;
		length = loadedLength;
		// compression starts equal to the method; extractPart passes it to decodeByMethod as the
		// method flags.
		compression = method = loadedMethod;
		flags = loadedFlags;
	}
	
	ArchiveEntry getPart(int partNumber) {
		switch(partNumber) {
			case 1: return part1;
			case 2: return part2;
			case 3: return part3;
			default: return null;
		}
	}
	
	byte[] extractPart(int partNumber) throws IOException {
		ArchiveEntry entry;
		// Returns null for a part number outside 1 to 3 or for a part that is absent.
		if((entry = getPart(partNumber)) == null)
			return null;
		else
			return decodeByMethod(entry.readData(), compression);
	}
	
}
