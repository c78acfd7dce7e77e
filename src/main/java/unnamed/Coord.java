package unnamed;

/**
 * A fixed-point number: a holds the value in 1/256 px.
 */
final class Coord
{
    int a;

    final int get() {
        return this.a >> 8;
    }

    final void set(final short pixels) {
        this.a = pixels << 8;
    }

    final void negate() {
        this.a = -this.a;
    }
}
