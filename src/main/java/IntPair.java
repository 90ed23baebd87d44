/**
 * Holds two mutable int values, first and second, both set by the constructor.
 */
public final class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
