/*
 * Holds a 2D vector as two Coord raw values and changes it in place. scale's length << 8 treats
 * raw values as px × 256, while rotate, add and the copies work on raw values directly.
 */
package unnamed;

/**
 * A position or a velocity, both coordinates fixed point.
 */
final class Vector2
{
    Coord x = new Coord();
    Coord y = new Coord();

    final void set(final short x, final short y) {
        this.x.set(x);
        this.y.set(y);
    }

    /**
     * Rotates by the given degrees, from +x toward +y.
     */
    final void rotate(final short degrees) {
        final double angle = Math.toRadians(degrees);
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        // x and y are saved first so the new y is built from the old x. The int casts truncate
        // toward zero.
        final int x = this.x.value;
        final int y = this.y.value;
        this.x.value = (int)(x * cos - y * sin);
        this.y.value = (int)(x * sin + y * cos);
    }

    /**
     * Scales to the given length in px; a zero vector stays zero.
     */
    final void scale(final short length) {
        // Each product is taken in double so squaring large raw values cannot overflow int.
        final double size = Math.sqrt((double)this.x.value * this.x.value + (double)this.y.value * this.y.value);
        if (size == 0.0) {
            return;
        }
        // For raw (768, 1024), size is 1280. Length 10 gives 768 × 2560 / 1280 = 1536 and 1024 ×
        // 2560 / 1280 = 2048, that is (6, 8) px.
        this.x.value = (int)(this.x.value * (length << 8) / size);
        this.y.value = (int)(this.y.value * (length << 8) / size);
    }

    final void add(final Vector2 v) {
        this.x.value += v.x.value;
        this.y.value += v.y.value;
    }

    final void set(final Vector2 v) {
        this.x.value = v.x.value;
        this.y.value = v.y.value;
    }

    final void set(final Coord x, final Coord y) {
        this.x.value = x.value;
        this.y.value = y.value;
    }
}
