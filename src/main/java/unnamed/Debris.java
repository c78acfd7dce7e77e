package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A pickup: a its kind (0 bomb, 1 power), b its position, c its velocity, d its two frames,
 * e the box it bounces in, f bounce ticks, h entry ticks, g true while the slot is free.
 */
final class Debris
{
    byte a;
    Vector2 b = new Vector2();
    Vector2 c = new Vector2();
    Image[] d = new Image[2];
    short[] e = new short[4];
    short f;
    boolean g = true;
    short h;

    /**
     * Once placed, the piece starts inside the bounce box's width.
     */
    final void a() {
        if (this.b.x.get() < this.e[0]) {
            this.b.x.set(this.e[0]);
        }
        if (this.b.x.get() > this.e[2]) {
            this.b.x.set(this.e[2]);
        }
    }
}
