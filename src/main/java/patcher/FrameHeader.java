/*
 * Decodes base-128 varints with the most significant group first, and holds the five bytes of a
 * frame header.
 */
package patcher;

import java.nio.ByteBuffer;

class FrameHeader {
  public final byte magic3;
  public final byte magic2;
  public final byte magic1;
  public final byte flags;
  public final byte version;

  public static int readVarint(ByteBuffer buffer) throws ShortInputException {
    int result = 0;
    byte b;
    do {
      // Running out of bytes mid-value throws with the position already advanced; the caller has
      // to reset it.
      if (!buffer.hasRemaining())
        {
            throw new ShortInputException();
        }
      b = buffer.get();
      // Each byte adds its low seven bits, and a set high bit shifts the total left by seven for
      // the next byte: bytes 0x81 0x00 give 128.
      result += b & 127;
      if ((b & 128) == 0)
        {
            break;
        }
      result <<= 7;
    } while (true);
    return result;
  }

  public static long readVarintLong(ByteBuffer buffer) throws ShortInputException {
    long result = 0L;
    byte b;
    do {
      if (!buffer.hasRemaining())
        {
            throw new ShortInputException();
        }
      b = buffer.get();
      result += (long)(b & 127);
      if ((b & 128) == 0)
        {
            break;
        }
      result <<= 7;
    } while (true);
    if (result < 0L)
      {
          new Exception().printStackTrace();
      }
    return result;
  }

  /**
   * Needs five bytes, read as magic1, magic2, magic3, version, flags.
   */
  public FrameHeader(ByteBuffer buffer) {
    this.magic1 = buffer.get();
    this.magic2 = buffer.get();
    this.magic3 = buffer.get();
    this.version = buffer.get();
    this.flags = buffer.get();
  }
}
