package unnamed;

/**
 * A position or a velocity: x in a, y in b, both fixed point.
 */
final class Vector2
{
    Coord a = new Coord();
    Coord b = new Coord();

    final void a(final short x, final short y) {
        this.a.set(x);
        this.b.set(y);
    }

    /**
     * Rotates by the given degrees, from +x toward +y.
     */
    final void a(final short degrees) {
        final double angle = Math.toRadians(degrees);
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        final int x = this.a.a;
        final int y = this.b.a;
        this.a.a = (int)(x * cos - y * sin);
        this.b.a = (int)(x * sin + y * cos);
    }

    /**
     * Scales to the given length in px; a zero vector stays zero.
     */
    final void b(final short length) {
        final double size = Math.sqrt((double)this.a.a * this.a.a + (double)this.b.a * this.b.a);
        if (size == 0.0) {
            return;
        }
        this.a.a = (int)(this.a.a * (length << 8) / size);
        this.b.a = (int)(this.b.a * (length << 8) / size);
    }

    final void a(final Vector2 v) {
        this.a.a += v.a.a;
        this.b.a += v.b.a;
    }

    final void c(final Vector2 v) {
        this.a.a = v.a.a;
        this.b.a = v.b.a;
    }

    final void a(final Coord x, final Coord y) {
        this.a.a = x.a;
        this.b.a = y.a;
    }
}
