package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One shot in flight: b its position (the bottom for the player's, the top for the enemies'),
 * c its velocity. While it has a target d and h is false it turns toward d; h is set once it
 * has passed the target or the target is gone.
 */
final class Missile
{
    short a;
    Vector2 b = new Vector2();
    Vector2 c = new Vector2();
    Shot d;
    boolean e;
    Weapon f;
    boolean g;
    boolean h;
    short l;

    final void a() {
        if (this.d != null && !this.h) {
            if (!this.d.c || this.d.b.c.b.a > this.b.b.a) {
                this.h = true;
            }
            else {
                final long dx = this.d.b.c.a.a - this.b.a.a;
                final long dy = this.d.b.c.b.a - this.b.b.a;
                final long cross = this.c.a.a * dy - this.c.b.a * dx;
                this.c.a((short)(cross > 0 ? this.f.e[4] : -this.f.e[4]));
            }
        }
        this.b.a(this.c);
        final int x = this.b.a.get();
        final int y = this.b.b.get();
        if (x < -16 || x > 256 || y < -16 || y > 336) {
            this.e = false;
        }
    }

    final void b() {
        this.e = false;
    }

    final void a(final int[] box) {
        box[2] = this.f.e[2];
        box[3] = this.f.e[3];
        box[0] = this.b.a.get() - box[2] / 2;
        box[1] = this.g ? this.b.b.get() - box[3] : this.b.b.get();
    }

    final void a(final Graphics graphics, final int anchor) {
        final Image image = GameScreen.instance.loadImage(this.f.image);
        final int w = this.f.e[2];
        graphics.drawRegion(image, GameScreen.angleIndex(this.c) * w, 0, w, this.f.e[3], 0, this.b.a.get(), this.b.b.get(), anchor);
    }
}
