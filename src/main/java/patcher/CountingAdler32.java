/*
 * Computes an Adler-32 whose two sums start at zero instead of one, by letting the standard
 * checksum run while counting the bytes fed in, then correcting both sums in getValue.
 */
package patcher;

import java.util.zip.Adler32;

final class CountingAdler32
extends Adler32 {
    /**
     * Bytes fed since reset, kept modulo 65521 because the second sum gains one extra per byte.
     */
    private volatile int count = 0;

    CountingAdler32() {
    }

    @Override
    public final void update(int b) {
        super.update(b);
        this.addCount(1);
    }

    @Override
    public final void update(byte[] b, int off, int len) {
        super.update(b, off, len);
        this.addCount(len);
    }

    @Override
    public final void update(byte[] b) {
        // Calls the parent's ranged update directly, so the count is added only once.
        super.update(b, 0, b.length);
        this.addCount(b.length);
    }

    @Override
    public final void reset() {
        super.reset();
        this.count = 0;
    }

    @Override
    public final long getValue() {
        long combined = super.getValue();
        int s1 = (int)combined & 65535;
        int s2 = (int)combined >>> 16;
        // Recompute both sums as if they had started at zero instead of one.
        s1 = (s1 - 1) % 65521;
        s2 = (s2 - this.count) % 65521;
        // Java's % can return a negative result, so it is lifted into range: s1 of 0 gives -1,
        // which becomes 65520.
        if (s2 < 0) {
            s2 += 65521;
        }
        if (s1 < 0) {
            s1 += 65521;
        }
        // For the single byte 5, the parent gives s1 6 and s2 6, and the result has both sums at
        // 5.
        return (long)(s2 << 16 | s1) & 0xFFFFFFFFL;
    }

    private final void addCount(int delta) {
        this.count = (int)(((long)this.count + (long)delta) % 65521L);
    }
}
