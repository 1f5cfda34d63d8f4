/*
 * Reads varint fields, block headers and match blocks of a patch from a buffer, stopping when
 * input runs short so the caller can retry with more bytes. Each primitive read first checks
 * status, which becomes -2 once a read finds too few bytes and then makes later reads return null,
 * and pendingError, which once set is rethrown. Varint reads mark the position and reset to it on
 * short input, so a partial value is not consumed. readLengthPair must run before readHeader,
 * because the header check counts bytes from the position it records.
 */
package patcher;

import java.io.IOException;
import java.nio.ByteBuffer;

final class ChunkCursor {
  private short status = 0;
  private final ByteBuffer buffer;
  private IOException pendingError;
  /**
   * Copy taken right after the total length is read, so its position is where the length check
   * starts counting; non-null also means readLengthPair already ran.
   */
  private ByteBuffer bodyStart;
  /**
   * Total byte count from readLengthPair, which readHeader compares against.
   */
  private Integer expectedLength = Integer.valueOf(0);

  public ChunkCursor(ByteBuffer buffer) {
    // Duplicating gives the cursor its own position and mark, so reads do not move the caller's
    // buffer.
    this.buffer = buffer.duplicate();
  }

  private Byte readByte() throws IOException {
    if (this.status != 0) {
      return null;
    }
    if (this.pendingError != null) {
      throw this.pendingError;
    }
    if (!this.buffer.hasRemaining()) {
      this.status = -2;
      return null;
    }
    return Byte.valueOf(this.buffer.get());
  }

  public final Integer readVarint() throws IOException {
    if (this.status != 0) {
      return null;
    }
    if (this.pendingError != null) {
      throw this.pendingError;
    }
    this.buffer.mark();
    try {
      return Integer.valueOf(FrameHeader.readVarint(this.buffer));
    } catch (ShortInputException shortInput) {
      this.buffer.reset();
      this.status = -2;
    }
    return null;
  }

  private Integer readVarint32() throws IOException {
    long result;
    if (this.status != 0) {
      return null;
    }
    if (this.pendingError != null) {
      throw this.pendingError;
    }
    try {
      this.buffer.mark();
      result = FrameHeader.readVarintLong(this.buffer);
    } catch (ShortInputException ex) {
      this.status = -2;
      this.buffer.reset();
      return null;
    }
    // Rejects any value needing more than 32 bits, such as 2^32, after rewinding to the value's
    // start.
    if ((result & -4294967296L) != 0L) {
      this.buffer.reset();
      throw new IOException();
    }
    // The cast keeps the low 32 bits, so values from 2^31 up come back negative.
    return (int) result;
  }

  public final MatchInfo readBlock(int sourceLimit, int targetLimit) throws IOException {
    Byte indicator = this.readByte();
    if (indicator == null) {
      return null;
    }
    // The low two bits pick the form. 0 has no body, 1 and 2 carry a length and a position checked
    // against different limits, and 3 is rejected.
    int type = indicator & 3;
    switch (type) {
      default: {
        return new MatchInfo(indicator, 0, 0);
      }
      case 2: {
        return this.readBlockBody((long) targetLimit, indicator);
      }
      case 1: {
        return this.readBlockBody((long) sourceLimit, indicator);
      }
      case 3: 
    }
    throw new IOException();
  }

  public final Integer readLengthPair() throws IOException {
    if (this.bodyStart != null) {
      // A second call stores the error, so every later primitive read rethrows it.
      this.pendingError = new IOException();
      throw this.pendingError;
    }
    this.expectedLength = this.readVarint();
    if (this.expectedLength == null) {
      return null;
    }
    // Snapshot taken just after the total length varint.
    this.bodyStart = this.buffer.duplicate();
    return this.readVarint();
  }

  public final boolean readDeltaIndicator() throws IOException {
    Byte b = this.readByte();
    if (b == null) {
      return false;
    }
    // Only bytes whose low three bits are clear are accepted: 8 passes, 9 fails.
    if ((b & 7) != 0) {
      throw new IOException();
    }
    return true;
  }

  public final BlockHeader readHeader(boolean hasChecksum) throws IOException {
    Integer firstLength = this.readVarint();
    Integer secondLength = this.readVarint();
    Integer thirdLength = this.readVarint();
    Integer checksum = null;
    if (hasChecksum) {
      checksum = this.readVarint32();
    }
    // Checked after all reads, so a short read at any of them yields null.
    if (this.status != 0) {
      return null;
    }
    if (this.pendingError != null) {
      throw this.pendingError;
    }
    if (this.bodyStart == null) {
      throw new IOException();
    }
    // Header bytes since bodyStart plus the three lengths must equal the total, summed as longs;
    // with total 20, 4 header bytes and lengths 10, 4 and 2 it passes.
    long actual = (long) (this.buffer.position() - this.bodyStart.position()) + (long) firstLength.intValue() + (long) secondLength.intValue() + (long) thirdLength.intValue();
    if (actual != (long) this.expectedLength.intValue()) {
      throw new IOException();
    }
    return new BlockHeader(firstLength, secondLength, thirdLength, checksum != null ? checksum.intValue() : 0);
  }

  public final short getStatus() {
    return this.status;
  }

  public final ByteBuffer asReadOnlyView() {
    // The view keeps the cursor's position, so callers can see how far reading got.
    return this.buffer.duplicate().asReadOnlyBuffer();
  }

  private MatchInfo readBlockBody(long maxWindowSize, byte indicator) throws IOException {
    Integer segmentLength = this.readVarint();
    if (segmentLength == null) {
      return null;
    }
    // A block needs a length no larger than the limit, a position reaching the limit only when the
    // length is 0, and a sum no larger than the limit. With limit 16, length 4 and position 12
    // pass, but position 13 fails.
    if ((long) segmentLength > maxWindowSize) {
      throw new IOException();
    }
    Integer segmentPosition = this.readVarint();
    if (segmentPosition == null) {
      return null;
    }
    if ((long) segmentPosition >= maxWindowSize && segmentLength > 0) {
      throw new IOException();
    }
    if ((long) (segmentPosition + segmentLength) > maxWindowSize) {
      throw new IOException();
    }
    return new MatchInfo(indicator, segmentLength, segmentPosition);
  }
}
