/*
 * Thrown when a varint runs past its buffer's end.
 */
package patcher;

public final class ShortInputException
extends Exception {
    protected ShortInputException() {
    }
}
