package app.util;

/** Builds a hash code from int values: start with an odd seed, multiply by an odd factor per value. */
public class HashBuilder {

    final int factor;
    int total;

    public HashBuilder(int seed, int factor) {
        this.total = seed;
        this.factor = factor;
    }

    public HashBuilder append(int value) {
        total = total * factor + value;
        return this;
    }

    public int toHashCode() {
        return total;
    }
}
