/*
 * Stores a coordinate as whole pixels times 256. get shifts right and rounds down, so value 900
 * gives 3 and value -100 gives -1.
 */
package unnamed;

/**
 * A fixed-point number: value holds it in 1/256 px.
 */
final class Coord
{
    int value;

    final int get() {
        return this.value >> 8;
    }

    final void set(final short pixels) {
        this.value = pixels << 8;
    }

    final void negate() {
        this.value = -this.value;
    }
}
