package de.obvovan.tools.datatypes;

/**
 * Immutable pair of two values of any type.
 *
 * @param <X> Type of the first value
 * @param <Y> Type of the second value
 */
public class Tuple<X, Y> {

    /**
     * Either value may be null; without equals or hashCode, tuples compare by identity.
     */
    private final X x;
    private final Y y;

    public Tuple(final X x, final Y y) {
        this.x = x;
        this.y = y;
    }

    public X getX() {
        return x;
    }

    public Y getY() {
        return y;
    }

}
