/*
 * Immutable inclusive integer range; count includes both ends, so 3..5 gives 3.
 */
package nl.ixvilor.app;

public final class IntRange {
    public final int start;
    public final int end;
    public final int count;

    public IntRange(int start, int end) {
        this.start = start;
        this.end = end;
        this.count = end - start + 1;
    }
}
