package patcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Decodes a framed stream bit by bit. Bytes not yet usable are carried into the next decode call.
 * frameEnd holds the frame end position, or -3 when none is set.
 */
final class StreamDecoder {
  private ByteBuffer source;
  private final BufferStream window = new BufferStream(512);
  private byte version;
  private final PatchDecoder blockParser;
  private boolean started;
  private StreamDecoder inner;
  private long position;
  private int frameEnd;
  private DistanceDecoder props;
  private Dictionary codeTable;
  private final ByteArrayOutputStream collected = new ByteArrayOutputStream(1024);
  private ByteBuffer carry = ByteBuffer.allocate(0);
  private int flushed;

  public StreamDecoder() {
    this.blockParser = new PatchDecoder(this);
    this.reset();
  }

  private void reset() {
    this.started = false;
    this.source = null;
    this.version = 0;
    this.frameEnd = -3;
    this.position = 0L;
    this.props = null;
    this.codeTable = null;
    this.inner = null;
    this.blockParser.reset();
    this.flushed = 0;
  }

  private void feedArray(byte[] data) {
    this.setInput(ByteBuffer.wrap(data));
  }

  /**
   * Input can be set only once per run. Either finish or a decode error clears started.
   */
  public final void setInput(ByteBuffer buffer) {
    if (this.started)
      {
          throw new IllegalStateException();
      }
    this.carry = ByteBuffer.allocate(0);
    this.window.reset();
    this.reset();
    this.source = buffer;
    this.started = true;
  }

  private void feedRange(byte[] data, int offset, int length, OutputStream out) throws IOException {
    this.decode(ByteBuffer.wrap(data, offset, length), out);
  }

  public final void decode(ByteBuffer input, OutputStream out) throws IOException {
    if (!this.started) {
      this.reset();
      throw new IOException();
    }
    // Joining the carried bytes with the new ones lets a header or block split across calls be
    // parsed as one piece. The buffer is allocated on the heap because later steps use its backing
    // array.
    ByteBuffer combined = ByteBuffer.allocate(this.carry.remaining() + input.remaining());
    combined.put(this.carry);
    combined.put(input);
    combined.flip();
    this.carry = combined.duplicate();
    try {
      int result = this.readFrameHeader(combined);
      if (result == 0)
        {
            result = this.decodeInner(combined);
        }
      if (result == 0) {
        // Blocks are parsed until input runs out, the parser returns nonzero, or the frame end is
        // reached.
        do {
          if (!combined.hasRemaining())
            {
                break;
            }
          if (this.blockParser.decode(combined) != 0)
            {
                break;
            }
        } while (!this.atFrameEnd());
      }
    } catch (IOException e) {
      // Any error discards all progress, and decode keeps failing until setInput is called again.
      this.reset();
      throw e;
    }
    // Only the unconsumed tail is kept for the next call.
    this.carry = combined;
    this.flushWindow(out);
  }

  public final void finish() throws IOException {
    boolean complete;
    try {
      if (this.started) {
        // Before the header is done, the stream is complete only with nothing buffered. After
        // that, the code table must be finished and no block header half-read, and either the
        // frame end is reached or no bytes are left.
        complete = !this.hasProps() ? !this.carry.hasRemaining() : this.inner == null && !this.blockParser.isHeaderRead() && (this.atFrameEnd() || !this.carry.hasRemaining());
      } else {
        throw new IOException();
      }
      if (!complete) {
        throw new IOException();
      }
    }
    finally {
      // Reset happens even on failure, so new input must be set before reuse.
      this.reset();
    }
  }

  public final boolean allowsInterleaving() {
    return this.version == 83;
  }

  public final boolean allowsChecksums() {
    return this.version == 83;
  }

  private boolean hasFrameStarted() {
    return this.frameEnd != -3;
  }

  public final void addPosition(int bytes) {
    this.position += (long) bytes;
  }

  private boolean atFrameEnd() {
    if (!this.hasFrameStarted()) {
      return false;
    }
    return this.position == (long) this.frameEnd;
  }

  public final ByteBuffer getSource() {
    return this.source;
  }

  final DistanceDecoder getProps() {
    return this.props;
  }

  final BufferStream getWindow() {
    return this.window;
  }

  private int readFrameHeader(ByteBuffer buffer) throws IOException {
    if (this.hasProps()) {
      return 0;
    }
    int remaining = buffer.remaining();
    ByteBuffer headerBuf = ByteBuffer.allocate(5);
    ByteBuffer slice = buffer.slice();
    headerBuf.put((ByteBuffer)slice.limit(Math.min(5, buffer.remaining())));
    headerBuf.rewind();
    FrameHeader header = new FrameHeader(headerBuf);
    boolean invalid = false;
    // Only the header bytes that have already arrived are checked.
    switch (remaining) {
      case 0: {
        break;
      }
      // Cases fall through. Four or more bytes check the version and then every magic byte,
      // three bytes check magic3 down to magic1, and so on.
      default: {
        this.version = header.version;
        if (this.version != 0 && this.version != 83) {
          throw new IOException();
        }
      }
      case 3: {
        if (header.magic3 != -60)
        {
            invalid = true;
        }
      }
      case 2: {
        if (header.magic2 != -61)
        {
            invalid = true;
        }
      }
      case 1: {
        if (header.magic1 != -42)
          {
              invalid = true;
          }
      }
    }
    if (invalid) {
      throw new IOException();
    }
    // The header is incomplete, so nothing is consumed and it is checked again on the next call.
    if (remaining < 5) {
      return -2;
    }
    // Flag bit 2 means code table parameters follow the five header bytes.
    if ((header.flags & 2) != 0) {
      int consumed = this.initInner(buffer.array(), buffer.arrayOffset() + buffer.position() + 5, buffer.remaining() - 5);
      if (consumed == -2) {
        return -2;
      }
      buffer.position(buffer.position() + 5 + consumed);
    } else {
      this.props = new DistanceDecoder();
      buffer.position(buffer.position() + 5);
    }
    return 0;
  }

  private boolean hasProps() {
    return this.props != null;
  }

  /**
   * Returns -2 if either varint is cut off, otherwise the bytes both took. The nested decoder is
   * fed the built-in code table, and its frame ends at that data's length.
   */
  private int initInner(byte[] data, int offset, int length) throws IOException {
    ChunkCursor cursor = new ChunkCursor(ByteBuffer.wrap(data, offset, length).slice());
    Integer recentCount = cursor.readVarint();
    if (recentCount == null) {
      return cursor.getStatus();
    }
    Integer tableCount = cursor.readVarint();
    if (tableCount == null) {
      return cursor.getStatus();
    }
    this.codeTable = new Dictionary();
    this.collected.reset();
    this.props = new DistanceDecoder(recentCount.shortValue(), tableCount.shortValue());
    this.inner = new StreamDecoder();
    byte[] dictData = Dictionary.standard.data();
    this.inner.feedArray(dictData);
    this.inner.frameEnd = dictData.length;
    return cursor.asReadOnlyView().position();
  }

  private int decodeInner(ByteBuffer buffer) throws IOException {
    if (this.inner == null) {
      return 0;
    }
    this.inner.feedRange(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(), this.collected);
    // There is not enough output yet. All input is taken, because the nested decoder holds its
    // unused bytes in its own carry.
    if (this.collected.size() < Dictionary.MIN_SIZE) {
      buffer.position(buffer.limit());
      return -2;
    }
    // finish throws if the nested stream is incomplete. Its reset leaves carry alone, so the bytes
    // it did not use can still be handed back to this buffer.
    this.inner.finish();
    this.codeTable = new Dictionary(this.collected.toByteArray());
    this.collected.reset();
    buffer.position(buffer.limit() - this.inner.carry.remaining());
    this.inner = null;
    this.blockParser.setDictionary(this.codeTable);
    return 0;
  }

  /**
   * Writes only the window bytes added since the last flush.
   */
  private void flushWindow(OutputStream out) throws IOException {
    ByteBuffer view = this.window.toReadOnlyBuffer();
    view.position(this.flushed);
    while (view.hasRemaining()) {
      out.write(view.get());
    }
    this.flushed = view.limit();
  }
}
